/*
 * Each Actor is one game object whose integer type picks its constructor setup and its branch in
 * update, render, takeDamage and onStep. Positions are fixed point with 8 fractional bits, and
 * tile lookups shift by 12, so one map tile spans 4096 position units. Static fields hold what the
 * actors share: the camera and hero references, the two nearest actors to the hero (rebuilt by
 * findNeighbours), a shared cooldown and timing stamp, and the label being shown. Type 262145 runs
 * a keyboard-driven state machine from updateChaser, and type 458754 runs an AI in updateMonster
 * that reads and writes the hero and the static neighbours. saveState and loadState pack the
 * per-frame fields and the data array into an int array.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {
	/**
	 * Fixed point with 8 fractional bits. The constructor shifts its x and y left by 8, and (pos
	 * >> 12) yields a tile column or row.
	 */
	public int posX;
	public int posY;
	/**
	 * Offset applied by the last moveByAnim call. moveByAnim subtracts it before adding the new
	 * frame's offset. setAnim and the wrap in animate zero it without moving the actor, so the
	 * last offset stays in the position.
	 */
	public int velX;
	public int velY;
	public int stepSize;
	/**
	 * Selects the constructor branch and the dispatch in update, render, takeDamage, onStep and
	 * getBounds. Types without a case get only the default fields.
	 */
	public int type;
	public int flags;
	public int ref;
	public int collisionFlags;
	public int serial;
	public int state;
	public int subState;
	public int health;
	/**
	 * Sprite index from lookupAttr, or -1 when the constructor got a negative index. drawSprite,
	 * animate and the sprite part of getBounds all skip -1.
	 */
	public short attr;
	public int anim;
	public int frame;
	/**
	 * Ticks spent on the current frame. A negative value marks a non-animated actor: animate
	 * returns at once, and drawSprite and getBounds fall back to a whole animation or a single
	 * parts frame.
	 */
	public int frameTimer;
	public int[] bounds;
	/**
	 * Per-type slots whose meaning depends on type. The constructor sizes them, for example 18
	 * slots for type 262145 and 15 for type 458754.
	 */
	public int[] data;
	/**
	 * For type 5, the actor it spawned in onStep. despawn clears it so that a later onStep can
	 * spawn again.
	 */
	public Actor spawned;
	public static Actor camera;
	public static Actor hero;
	/**
	 * Set by findNeighbours after a swap on the hero's facing bit, so rightNeighbour is the
	 * nearest candidate on the side the hero faces and leftNeighbour the nearest behind.
	 */
	public static Actor leftNeighbour;
	public static Actor rightNeighbour;
	/**
	 * Set when a type 17 actor in state 2 is struck. updateWalkState clears it after the current
	 * animation ends and then calls releaseHeroIfClear.
	 */
	public static boolean spawnPending = false;
	public static int playerFlags = 0;
	/**
	 * Only reset to zero and compared with 5 in this class. tryBump forces a bump when either one
	 * reaches 5.
	 */
	public static int comboA;
	public static int comboB;
	/**
	 * Countdown in updateAi before the stance in data[9] is re-applied. queueAction zeroes it, and
	 * taking a queued action sets it to 5.
	 */
	public static int cooldown;
	/**
	 * Decremented once per chaser update. tryAttackHit does nothing while it is positive and sets
	 * it to 6 when an attack ends, so attacks from different monsters are spaced out.
	 */
	public static int hitCooldown;
	/**
	 * GameCanvas.frameNumber when a counter window opened. updateAi and isNearAnimEnd accept the
	 * follow-up input only within 10 frames of it.
	 */
	public static int stampTime;
	public static Graphics graphics;
	/**
	 * Recomputed in each chaser update. It shifts the hero's drawn x in drawSprite and the hit box
	 * in hitTarget by one tile.
	 */
	public static boolean climbing = false;
	/**
	 * Column of the last ladder grabbed while in state 7 or 8. A second mid-air grab in the same
	 * column is refused until solid floor resets it to -1.
	 */
	public static int ladderCol = -1;
	/**
	 * String index of the label drawn by prepareLabel, or -1 when none. labelImage holds the
	 * pre-rendered text.
	 */
	public static int activeLabel = -1;
	public static String labelText;
	public static int labelLines;
	public static Image labelImage;

	public Actor() {
	}

	/**
	 * A negative index gives -1, which every drawing and animation path treats as no sprite.
	 */
	public static final short lookupAttr(int a) {
		if (a < 0) return -1;
		return GameCanvas.spriteTable[a];
	}

	/**
	 * x and y arrive in whole pixels and are shifted into fixed point. The cfg layout depends on
	 * type, and every type, including one without a case, ends by registering with
	 * GameCanvas.addObject.
	 */
	public Actor(int type, int attr, int x, int y, int[] cfg) {
		this.posX = x << 8;
		this.posY = y << 8;
		stepSize = 2;
		this.type = type;
		this.attr = lookupAttr(attr);
		bounds = new int[4];
		switch (this.type) {
		// cfg[0] is the event id, cfg[1] the visual variant and cfg[2] the release delay, as read
		// by updateAlert. frameTimer -1 draws the parts frame stored in frame.
		case 9: {
			data = new int[4];
			data[0] = cfg[0];
			data[1] = cfg[1];
			data[2] = cfg[2];
			state = 0;
			subState = -1;
			anim = -1;
			// Two parts frames per variant, picked by state. Variant 1 starts on frame 2 and shows
			// frame 3 while pressed.
			frame = state + (data[1] << 1);
			frameTimer = -1;
			stepSize = 1;
			break;
		}
		// cfg[0] goes to ref and the rest becomes data, which onStep later hands to a new type
		// 458754 actor as its cfg. That constructor reads up to index 8, so this cfg needs at
		// least ten entries.
		case 5: {
			ref = cfg[0];
			data = new int[cfg.length - 1];
			for (int i = 1; i < cfg.length; i++)
				data[i - 1] = cfg[i];
			frameTimer = -1;
			break;
		}
		// cfg[0] is the pickup kind kept in subState. Kinds 0 to 2 also pick the animation. cfg[1]
		// and cfg[2] are passed to GameCanvas.onEvent by kind 1.
		case 17:
			data = new int[2];
			data[0] = cfg[1];
			data[1] = cfg[2];
			subState = cfg[0];
			if (subState < 3) {
				state = 0;
				setAnim(subState);
			}
			stepSize = 1;
			break;
		case 19: {
			ref = cfg[0];
			frameTimer = -1;
			anim = -1;
			frame = cfg[1];
			// 0x800000 makes render return and 0x20000000 makes animate return, so a zero cfg[2]
			// leaves the actor hidden and still.
			if (cfg[2] == 0) this.flags = 0x20800000;
			stepSize = 1;
			break;
		}
		case 12: {
			data = new int[5];
			// data[0] and data[1] hold the box's far corner. The offsets are shifted to fixed
			// point and doubled, so cfg[0] of 10 adds 5120 units. getBounds returns posX, posY and
			// this corner.
			data[0] = posX + (cfg[0] << 8) * 2 / 1;
			data[1] = posY + (cfg[1] << 8) * 2 / 1;
			data[2] = cfg[2];
			data[3] = cfg[3];
			data[4] = cfg[4];
			subState = 0;
			// The parameter named attr shadows the field here, so state takes the raw constructor
			// argument, which updateTrigger reads as -1 (event) or -2 (camera).
			state = attr;
			break;
		}
		// cfg[4] >> 1 goes to data[3], and a nonzero value leaves the monster in state 0, where
		// updateMonster returns at once. Bit 0 of cfg[4] sets the facing flag.
		case 458754: {
			stepSize = 1;
			data = new int[15];
			data[3] = cfg[4] >> 1;
			// The level in data[4] drives getMaxHealth and the palette row in render. For example,
			// cfg[5] of 13 gives level 4, and because 13 > 10 the reach in data[12] becomes 12800
			// instead of 38400.
			data[4] = 1 + cfg[5] % 10;
			data[9] = cfg[6];
			data[10] = cfg[7];
			// Splits one config value into two percent bands for updateStrike. For example, 2530
			// gives data[13] = 30 and data[14] = 25. data[10] is a third band and data[9] is the
			// push chance read by tryBump.
			data[13] = cfg[8] % 100;
			data[14] = cfg[8] / 100;
			if (cfg[5] > 10) data[12] = 12800;
			else data[12] = 38400;
			// Must come after data[4] is set, because getMaxHealth reads it.
			this.health = getMaxHealth();
			if ((cfg[4] & 1) != 0) flags |= 0x1;
			if (data[3] == 0) {
				snapToGround();
				setAnim(0);
				state = 1;
				subState = 1;
			}
			// The first seek target is the spawn point. updateSeek walks toward data[7] and
			// data[8].
			data[7] = posX;
			data[8] = posY;
			break;
		}
		case 262145: {
			data = new int[18];
			stepSize = 2;
			flags = 0xc0000000;
			break;
		}
		case 7:
		case 131082: {
			initCycler(cfg);
			break;
		}
		// data[2] and data[3] keep the given spot, where render draws the label sprite. The
		// position then moves by cfg[0..1], and data[0..1] become the far corner of the proximity
		// box. data[5] is the string index, and a negative value means no text.
		case 13:
			data = new int[6];
			data[2] = posX;
			data[3] = posY;
			posX += cfg[0] << 8;
			posY += cfg[1] << 8;
			data[0] = posX + (cfg[2] << 8);
			data[1] = posY + (cfg[3] << 8);
			setAnim(cfg[4]);
			data[5] = cfg[5];
			subState = 0;
			flags = 0x20800000;
			break;
		// cfg may be null, which keeps state 0 and stepSize 2. Otherwise cfg gives the animation,
		// extra flag bits and the step size.
		case 14:
			state = subState = 0;
			if (cfg != null) {
				setAnim(cfg[0]);
				flags |= cfg[1];
				stepSize = cfg[2];
			}
			break;
		}
		GameCanvas.addObject(this);
	}

	/**
	 * Sets up four phases that use the animation row data[4]: anim row*4+phase. Phases 0 and 2
	 * wait for data[0] and data[2] ticks, and phases 1 and 3 play animations whose frame counts go
	 * to data[1] and data[3]. data[6] copies are drawn data[7] units apart, and data[5] is a clock
	 * offset or an event threshold.
	 */
	private final void initCycler(int[] cfg) {
		data = new int[9];
		ref = cfg[0];
		data[4] = cfg[1];
		state = cfg[2];
		data[0] = cfg[3];
		data[2] = cfg[4];
		data[5] = cfg[5];
		data[6] = cfg[6];
		// Spacing in pixels, shifted to fixed point and doubled like the other world offsets.
		data[7] = (cfg[7] << 8) * 2 / 1;
		data[1] = GameCanvas.getPartId(attr, data[4] * 4 + (1));
		data[3] = GameCanvas.getPartId(attr, data[4] * 4 + (3));
		// The starting phase takes its countdown. The animated phases 1 and 3 start from zero.
		switch (state) {
		case 0:
			subState = data[0];
			break;
		case 1:
			subState = 0;
			break;
		case 2:
			subState = data[2];
			break;
		case 3:
			subState = 0;
			break;
		}
		flags = 0x20;
		setAnim(data[4] * 4 + (state));
	}

	/**
	 * Ignores indices outside the sprite's animation table. Re-setting the running animation does
	 * not restart it. A new one zeroes frame, timer and velocity, so the last moveByAnim offset
	 * becomes part of the position.
	 */
	public final void setAnim(int i) {
		if (i < 0 || GameCanvas.spriteParts[attr] == null || i >= GameCanvas.spriteParts[attr].length) return;
		if (i != anim) {
			anim = i;
			frame = 0;
			frameTimer = velX = velY = 0;
		}
	}

	/**
	 * Each frame has five entries in frameParts, and entries 2 and 3 are its x and y offset. Flag
	 * bits 0 and 1 mirror them. For example, an entry of 3 gives 3 << 8 = 768, doubled to 1536
	 * units.
	 */
	public final void moveByAnim() {
		posX -= velX;
		posY -= velY;
		int i = (GameCanvas.partIndex[attr][anim] + frame) * 5;
		velX = (GameCanvas.frameParts[attr][(i + 2)] << 8) * 2 / 1;
		if ((flags & 0x1) != 0) {
			velX = -velX;
		}
		velY = (GameCanvas.frameParts[attr][(i + 3)] << 8) * 2 / 1;
		if ((flags & 0x2) != 0) {
			velY = -velY;
		}
		posX += velX;
		posY += velY;
	}

	/**
	 * getPartId returns the frame count of an animation, as animate's wrap shows. Done means
	 * sitting on the last frame and, when that frame has a nonzero duration, having reached its
	 * final tick.
	 */
	public final boolean isAnimDone() {
		if (frame != GameCanvas.getPartId(attr, anim) - 1) return false;
		int i = 0;
		if ((i = GameCanvas.getFrameFlags(attr, anim, frame)) != 0) {
			if (frameTimer != i - 1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Screen position is half the world pixel position plus half the camera's, so one screen pixel
	 * covers two world pixels.
	 */
	private final void drawSprite() {
		if (attr == -1) return;
		int x = 0;
		int y = 0;
		x += (posX >> 8) * 1 / 2;
		y += (posY >> 8) * 1 / 2;
		x += (camera.posX >> 8) * 1 / 2;
		y += (camera.posY >> 8) * 1 / 2;
		// While climbing, the hero is drawn 4 or 6 pixels aside, except during anims 30 to 35, the
		// range startStrike and startLeap choose from.
		if (climbing && this == hero && !(anim >= 30 && anim <= 35)) x += (flags & 1) == 0 ? 4 : 6;
		// The same three-way choice as getBounds: an animation frame, a whole animation, or a
		// parts frame.
		if (frameTimer >= 0) GameCanvas.drawPartAt(attr, graphics, anim, frame, x, y, flags, 0, 0);
		else if (anim >= 0) GameCanvas.drawFrame(attr, graphics, anim, x, y, flags);
		else if (frame >= 0) GameCanvas.drawFrameParts(attr, graphics, frame, x, y, flags, 0, 0);
	}

	/**
	 * A frame with duration n advances after n calls. With n of 3, the timer goes 1 and 2, and on
	 * the third call it resets and frame moves on. A zero duration holds the frame forever.
	 */
	public final void animate() {
		if (attr == -1) return;
		if (frameTimer < 0) return;
		// While GameCanvas.paused or GameCanvas.ok is set, only actors carrying flag 0x10000000
		// keep animating.
		if (GameCanvas.paused || GameCanvas.ok) if ((flags & 0x10000000) == 0) return;
		if ((flags & 0x20000000) != 0) return;
		int i = 0;
		i = GameCanvas.getFrameFlags(attr, anim, frame);
		if (i == 0) return;
		frameTimer++;
		if (i > frameTimer) return;
		frameTimer = 0;
		frame++;

		if (frame >= GameCanvas.getPartId(attr, anim)) {
			frame = 0;
			velX = velY = 0;
		}
	}

	/**
	 * Returns the actor's own array and overwrites it on every call, so a caller that edits it, as
	 * hitTarget does, changes what later reads see.
	 */
	public final int[] getBounds() {
		if (bounds == null) {
			bounds = new int[4];
		}
		// Type 12 uses its stored rectangle. Sprite actors take the part box, double it like the
		// other offsets, and add the position.
		if (type == 12) {
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = data[0];
			bounds[3] = data[1];
		} else if (attr != -1) {
			if (frameTimer >= 0) GameCanvas.getPartBounds(attr, bounds, anim, frame, 0, 0, flags, 0, 0);
			else if (anim >= 0) GameCanvas.computeFrameBounds(attr, bounds, anim, 0, 0, flags);
			else if (frame >= 0) GameCanvas.computePartPos(attr, bounds, frame, 0, 0, flags, 0, 0);
			bounds[0] *= 2;
			bounds[0] /= 1;
			bounds[0] += posX;
			bounds[1] *= 2;
			bounds[1] /= 1;
			bounds[1] += posY;
			bounds[2] *= 2;
			bounds[2] /= 1;
			bounds[2] += posX;
			bounds[3] *= 2;
			bounds[3] /= 1;
			bounds[3] += posY;
			// These two types are drawn 2048 units lower in render, so their box moves with the
			// drawing.
			if (type == 262145 || type == 458754) {
				bounds[1] += 2048;
				bounds[3] += 2048;
			}
		}
		return bounds;
	}

	/**
	 * Boxes are [left, top, right, bottom] with inclusive edges. Touching edges count as overlap.
	 */
	public final static boolean intersects(int[] a, int[] b) {
		if (a[0] > b[2]) return false;
		if (a[2] < b[0]) return false;
		if (a[1] > b[3]) return false;
		if (a[3] < b[1]) return false;
		return true;
	}

	public final static boolean containsPoint(int x, int y, int[] r) {
		if (x < r[0]) return false;
		if (x > r[2]) return false;
		if (y < r[1]) return false;
		if (y > r[3]) return false;
		return true;
	}

	/**
	 * Sets 15 when the box overlaps the view, which is 49152 units wide and 28672 tall, starting
	 * at minus the camera position. Otherwise it sets only bit 1, and only within 49152 by 14336
	 * units of the hero. Type 13 always gets 15.
	 */
	public final void updateCollision() {
		if (type == 13) {
			collisionFlags = 15;
			return;
		}
		int[] b = getBounds();
		if (type == 7 || type == 131082) {
			if (data[7] > 0) {
				b[2] += (data[6] - 1) * data[7];
			} else {
				b[0] += (data[6] - 1) * data[7];
			}
		}
		// Only the left and top edges take the view size, so each test below compares one box edge
		// with one view edge.
		b[0] += camera.posX - 49152;
		b[1] += camera.posY - 28672;
		b[2] += camera.posX;
		b[3] += camera.posY;
		collisionFlags = 0;
		if (b[0] < 0 && b[2] >= 0 && b[1] < 0 && b[3] >= 0) {
			collisionFlags = 15;
			return;
		}
		if (Math.abs(hero.posX - posX) < 49152 && Math.abs(hero.posY - posY) < 14336) {
			collisionFlags |= 1;
		}
	}

	public final boolean hasCollision(int i) {
		if ((collisionFlags & i) != 0) return true;
		return false;
	}

	/**
	 * x and y are already fixed point here, unlike in the constructor. The actor is lifted half a
	 * tile before snapToGround, and data[3], the fall start, is reset to the landing height.
	 */
	public final void respawnAt(int x, int y, boolean flip) {
		health = 100;
		data[6] = 100;
		state = 1;
		subState = 0;
		flags = flip ? 1 : 0;
		setAnim(0);
		spawned = null;
		posX = x;
		posY = y - 2048;
		snapToGround();
		data[3] = posY;
	}

	/**
	 * Always returns true. Only types 262145 and 458754 react, and each has its own health rules.
	 */
	public final boolean takeDamage(int i) {
		switch (type) {
		case 262145:
			reduceHealth(i);
			break;
		case 458754:
			loseHealth(i);
			break;
		}
		return true;
	}

	/**
	 * A hit does nothing in death state 9 or during anims 50 and 51. The reaction animation
	 * depends on flag 0x80000, which also routes updateChaser into updateWalkState.
	 */
	private final boolean reduceHealth(int d) {
		if (state == 9) return true;
		if (anim == 51 || anim == 50) return true;
		health -= d;
		if (health <= 0) {
			state = 9;
		} else if ((flags & 0x80000) == 0) setAnim(42);
		else setAnim(58);
		return true;
	}

	/**
	 * Runs on the hero with a monster as argument. It tests the column behind the hero relative to
	 * facing, and only when that tile is not solid does it knock the hero back to the stance in
	 * data[9] and play the monster's anim 56.
	 */
	public final void bumpInto(Actor mon) {
		if (mon.state == 4 || mon.anim == 59 || mon.anim == 63) return;
		if (!isSolidTile(tileAt((posX >> 12) + ((flags & 1) == 0 ? -2 : 1), posY >> 12))) {
			subState = 57;
			state = data[9];
			setAnim(subState);
			data[7] = -1;
			mon.setAnim(56);
			GameCanvas.vibrate();
			GameCanvas.playSound(4);
		}
	}

	/**
	 * In state 6 health can drop to zero without changing state, and updateMonster handles that
	 * when the knock-down ends.
	 */
	public final void loseHealth(int damage) {
		if (health <= 0) return;
		health -= damage;
		if (state != 6) if (health <= 0) {
			state = 5;
			flags |= 0xc0000000;
		} else {
			setAnim(58);
			// Frame and timer are reset here because setAnim leaves them alone when anim 58 is
			// already playing, so a new hit restarts the flinch.
			frame = frameTimer = 0;
		}
	}

	/**
	 * Types 5, 14 and 19 have no per-frame logic. Type 5 acts only through onStep.
	 */
	public final void update() {
		switch (type) {
		case 7:
		case 131082:
			updateAll();
			break;
		case 262145:
			updateChaser();
			break;
		case 458754: {
			updateMonster();
			break;
		}
		case 17:
			updatePickupState();
			break;
		case 13:
			prepareLabel();
			break;
		case 9:
			updateAlert();
			break;
		case 12:
			updateTrigger();
		}
	}

	private final void updateChaser() {
		// The position before this frame's moves. revertIfBlocked and restorePosition copy it
		// back, and pushTargetAside reads data[16] to tell which side the hero came from.
		data[16] = posX;
		data[17] = posY;
		if (hitCooldown > 0) --hitCooldown;
		findNeighbours();
		flags |= 0xc0000000;
		// The energy in data[6] refills one point every other frame up to 100. dealDamage adds to
		// it and canBreakWall spends it.
		if (GameCanvas.frameNumber % 2 == 0) {
			++data[6];
			if (data[6] > 100) data[6] = 100;
		}
		// Anim 52 plays to its end with movement and blocking checks. If health ran out during it,
		// the actor drops into death state 9 at frame 5 of anim 29.
		if (anim == 52) if (!isAnimDone()) {
			moveByAnim();
			revertIfBlocked();
			if (anim != 52) snapToGround();
			return;
		} else {
			if (health <= 0) {
				state = 9;
				setAnim(29);
				frame = 5;
			}
		}
		// The hit reactions from reduceHealth lock out all input until they finish.
		if (anim == 42 || anim == 58) if (!isAnimDone()) return;
		// Falling more than three rows below the map bottom kills. With mapHeight 20, that happens
		// when the row reaches 23.
		if (state != 9) if (state != 7) if (health <= 0 || ((posY >> 12) - 3) >= GameCanvas.mapHeight) {
			health = 0;
			setAnim(29);
			state = 9;
		}
		if (state == 27) flags |= 0x80000;
		if (state != 9) if ((flags & 0x80000) != 0) {
			updateWalkState();
			return;
		}
		climbing = false;
		// The actor spans tile columns col-1 and col, with col taken from posX + 2048. The tile
		// ahead is col+1 when facing increasing x and col-2 otherwise.
		int dx = (flags & 1) == 0 ? 1 : -2;
		int i = (posX + 2048) >> 12;
		int x = i + dx;
		int y = posY >> 12;
		// align to a ladder tile (5) while jumping or falling next to it
		if (x < GameCanvas.mapWidth && y < GameCanvas.mapHeight) if (state == 8 || state == 7) {
			if (tileAt(x, y) == 5) posX += ((flags & 1) == 0 ? 1 : -1) * ((Math.abs(dx) * 8 - (posX * 1 / 2) % 8) * 2 / 1 << 8);
			else if ((flags & 1) != 0 && tileAt(x + 1, y) == 5) posX += -(((8 - (posX * 1 / 2) % 8)) * 2 / 1 << 8);
		}
		i = (posX + 2048) >> 12;
		x = 0;
		// Standing on solid floor, outside state 8, forgets the last ladder column. On a ladder
		// tile with solid floor below, the actor is lifted one row.
		if (isSolidTile(tileAt(i, y + 1)) && state != 8) ladderCol = -1;
		else if (y < GameCanvas.mapHeight) {
			if (tileAt(i, y) == 5) {
				if (isSolidTile(tileAt(i, (y) + 1))) posY -= (4096);
				climbing = (true);
			}
			if (climbing) {
				if (state == 8 || state == 7) {
					// Grabbing the same ladder column again in the air is refused, so a fall past
					// a ladder just grabbed does not hook onto it on every tick.
					if (i != ladderCol) {
						ladderCol = i;
						state = 1;
						setAnim(39);
						GameCanvas.setDelay(5);
					} else {
						climbing = false;
					}
				}
			} else ladderCol = -1;
		}
		// State 12 plays a movement animation and then returns to the state stored in subState,
		// which is how startStrike, startLeap and tryClimbTo chain back.
		switch (state) {
		case 12:
			moveByAnim();
			if (isAnimDone()) state = subState;
			break;
		case 7: {
			updateFalling();
			break;
		}
		case 9: {
			updateFall();
			break;
		}
		case 10:
			updatePushWait();
			break;
		case 8:
			updateWallJump();
			break;
		case 1:
			updateStanding();
			break;
		case 2:
			updateRunning();
			break;
		case 3:
			updateWalking();
			break;
		case 4:
			updateSlide();
			break;
		case 5:
			updateBrake();
			break;
		case 0:
			if (isAnimDone()) state = 1;
			break;
		case 6:
			updatePivot();
			break;
		}
	}

	/**
	 * Skipped while flag 0x100000 is set, which updateMonster sets on the hero on contact.
	 * Otherwise the last move is undone when either floor tile under the two columns is missing.
	 */
	private final void restorePosition() {
		if ((flags & 0x100000) != 0) return;
		int col = (posX + 2048) >> 12;
		int row = posY >> 12;
		boolean stFloorLeft = isSolidTile(tileAt(col, row + 1));
		boolean stFloorRight = isSolidTile(tileAt(col - 1, row + 1));
		if (stFloorLeft && stFloorRight) return;
		posX = data[16];
		posY = data[17];
	}

	/**
	 * Works in pixels: tileAtCoarse divides pixel coordinates by 16, checking the pixel just below
	 * the feet on either side of x.
	 */
	private final void checkFloor() {
		boolean floorLeft = isSolidTile(tileAtCoarse((posX >> 8) - 1, (posY >> 8) + 1));
		boolean floorRight = isSolidTile(tileAtCoarse(posX >> 8, (posY >> 8) + 1));
		if (floorLeft || floorRight) snapToGround();
	}

	/**
	 * Does nothing when data[0] is nonzero. The first loop walks down to the first row where
	 * either column is solid, and the second climbs back up through solid rows, ending on the free
	 * row above the floor.
	 */
	private final void snapToGround() {
		if (data[0] != 0) return;
		int col = (posX + 2048) >> 12;
		int row = posY >> 12;
		boolean floorLeft;
		boolean floorRight;
		do {
			floorLeft = isSolidTile(tileAt(col - 1, row));
			floorRight = isSolidTile(tileAt(col, row));
		} while (!floorLeft && !floorRight && ++row < GameCanvas.mapHeight - 1);
		do {
			floorLeft = isSolidTile(tileAt(col - 1, row));
			floorRight = isSolidTile(tileAt(col, row));
		} while ((floorLeft || floorRight) && --row > 0);
		// Puts the feet 3840 units, 15 pixels, into the free row. For example, free row 6 above
		// solid row 7 gives posY = 6*4096 + 3840.
		posY = (row << 12) + 3840;
	}

	/**
	 * State 40 skips the head-height row when checking. A blocked move restores the saved
	 * position, cancels any queued action, and in state 40 switches to anim 14.
	 */
	private final void revertIfBlocked() {
		if (!isPathClear(state != 40)) {
			posX = data[16];
			posY = data[17];
			if (state == 40) {
				subState = 14;
				setAnim(subState);
			}
			data[7] = -1;
			data[8] = -1;
		}
	}

	/**
	 * Runs only in the 0x80000 mode. It returns true when a held direction queued a step animation
	 * this frame, and updateWalkState then skips updateAi. Anim 66 acts as the resting animation
	 * that every finished move returns to.
	 */
	private final boolean chooseAction() {
		if (state == 45 || anim == 51) return false;
		int queued = -1;
		if (isForwardHeld()) {
			if (leftNeighbour == null || leftNeighbour.state == 4 || leftNeighbour.state == 5 || data[14] != 1) if (anim == 5) {
				queued = 7;
			} else if (data[15] == 1 && hasFloorRun(5, false)) {

			} else if (data[0] == posY || hasFloorRun(3, false)) {
				queued = 45;
			}
		} else if (isBackwardHeld()) {
			if (isSolidTile(tileAt((posX >> 12) + ((flags & 1) == 0 ? 1 : -2), posY >> 12))) {
				setAnim(66);
			} else if (!(rightNeighbour != null) || rightNeighbour.state == 4 || rightNeighbour.state == 5 || data[15] != 1) if (anim != 44 && anim != 5) {
				queued = 44;
			} else {
				queued = 5;
			}
		} else if (anim == 5) {
			queued = 7;
			setAnim(66);
		}
		// Only these step animations carry movement, so only they are moved by their frame
		// offsets.
		if (anim == 44 || anim == 45 || anim == 5) moveByAnim();
		// While on anim 5 with no solid tile under the column ahead, the move is cancelled and x
		// snaps to a whole tile column.
		if (anim == 5) if (data[0] != posY) if (!isSolidTile(tileAt(((posX + 2048) >> 12) + ((flags & 1) == 0 ? 1 : -2), (posY >> 12) + 1))) {
			queued = 7;
			setAnim(66);
			posX = ((posX + 2048) >> 12) << 12;
		}
		if (queued != -1) {
			revertIfBlocked();
			if (anim == 66 || isAnimDone()) {
				// Asking for anim 45 while it already plays, or in state 27, turns it into the
				// opposite step 44 and flips facing.
				if (queued == 45) if (anim == queued || state == 27) {
					queued = 44;
					flags ^= 0x1;
				}
				if (data[0] != posY) snapToGround();
				subState = queued;
				setAnim(subState);
			}
			data[7] = -1;
			data[8] = -1;
			return true;
		} else if (isAnimDone() && (anim == 44 || anim == 45 || anim == 5)) {
			if (data[0] != posY) snapToGround();
			setAnim(subState = 66);
		}
		return false;
	}

	/**
	 * Returns true when the actor rests on anim 66, or when its animation just ended on one of the
	 * step animations 66, 45 or 44. Any other animation that ended is replaced by 66, and the
	 * method returns false for this frame.
	 */
	private final boolean checkGrounded() {
		if (anim == 66) return true;
		if (isAnimDone()) {
			checkFloor();
			if (anim == 66 || anim == 45 || anim == 44) return true;
			setAnim(66);
		}
		return false;
	}

	/**
	 * data[10] and data[11] hold the power sent to leftNeighbour and rightNeighbour by the current
	 * animation, where negative values knock down. Anim 43 pushes only neighbours facing the hero.
	 */
	private final void setPushAmounts(int anim) {
		data[10] = 0;
		data[11] = 0;
		switch (anim) {
		case 49:
		case 65:
			data[11] = -10;
			break;
		case 46:
		case 47:
		case 50:
			data[11] = 10;
			break;
		case 48:
			data[10] = -10;
			break;
		case 43: {
			if (leftNeighbour != null && leftNeighbour.isAheadOf(hero)) data[10] = 10;
			if (rightNeighbour != null && rightNeighbour.isAheadOf(hero)) data[11] = 10;
			break;
		}
		}
		// A side gets no power unless its distance class is 1, within 50 pixels.
		if (data[14] != 1) data[10] = 0;
		if (data[15] != 1) data[11] = 0;
	}

	private final boolean isNotGuarding(int anim) {
		if (anim == 51 || anim == 49 || anim == 65) return false;
		return true;
	}

	/**
	 * True when the argument stands on the side this actor faces. Bit 0 set faces decreasing x,
	 * and equal x is never ahead.
	 */
	public final boolean isAheadOf(Actor hero) {
		if ((flags & 0x1) != 0) {
			if (hero.posX < posX) return true;
		} else if (hero.posX > posX) return true;
		return false;
	}

	public final void turnTowards(Actor that) {
		if (!isAheadOf(that)) flags ^= 0x1;
	}

	/**
	 * A push lands when the anim is not one of 49, 51 or 65 and a percent roll passes the target's
	 * data[9], or when a combo counter reached 5. Either way the target must face this actor.
	 */
	private final void tryBump(Actor that) {
		boolean bump = false;
		if (isNotGuarding(anim) && rollChance(that.data[9])) bump = true;
		if (comboA >= 5 || comboB >= 5) bump = true;
		if (bump && that.isAheadOf(this)) bumpInto(that);
	}

	private final void applyPushes() {
		setPushAmounts(anim);
		if (data[10] != 0) {
			tryBump(leftNeighbour);
		}
		if (data[11] != 0) {
			tryBump(rightNeighbour);
		}
	}

	/**
	 * The target must be within 50 pixels (stance 1) and not already downed, knocked down or in
	 * state 10. The anim 47 hit also misses a target in state 14.
	 */
	private final void dealDamage(Actor that, int stance, int power) {
		if (power == 0) return;
		if (that == null) return;
		if (that.state == 5 || that.state == 10 || that.state == 6) return;
		if (that.state == 14 && anim == 47) return;
		if (stance != 1) return;
		int damageToYou = 0;
		// A power of 1000 takes its fixed branch: half the target's remaining health goes to
		// energy before the blow.
		if (power == 1000) {
			data[6] += that.health >> 1;
			if (data[6] > 100) data[6] = 100;
			that.loseHealth(power);
			return;
		}
		if (that.state == 4 || that.anim == 59 || that.anim == 63) return;
		// a negative power knocks the target down
		if (power < 0) {
			power = -power;
			that.state = 6;
			flags |= 0xc0000000;
			if (anim == 48 || anim == 49) that.setTimer(21);
			else that.setTimer(70);
			if (anim == 49 || anim == 48) that.turnTowards(this);
		}
		// Damage is capped at the target's health, and half of it becomes energy capped at 100.
		// For example, power -10 against health 6 knocks down, caps to 6 and adds 3 energy.
		if (power > that.health) power = that.health;
		data[6] += power >> 1;
		if (data[6] > 100) data[6] = 100;
		// A target whose data[4] is 5 takes no damage unless it is in state 14 or this actor is on
		// anim 51.
		if (that.data[4] == 5 && that.state != 14 && anim != 51) power = 0;
		that.loseHealth(power);
	}

	/**
	 * Recomputed from the current animation each time, so both sides take the damage for this
	 * frame only.
	 */
	private final void resolveNeighbours() {
		data[10] = 0;
		data[11] = 0;
		setPushAmounts(anim);
		dealDamage(leftNeighbour, data[14], data[10]);
		dealDamage(rightNeighbour, data[15], data[11]);
	}

	/**
	 * data[7] is the next state and data[8] the next subState and animation. -1 in data[7] means
	 * nothing is queued. updateAi takes the queued values when checkGrounded allows.
	 */
	private final void queueAction(int action, int next) {
		data[7] = action;
		data[8] = next;
		cooldown = 0;
	}

	/**
	 * The same two key groups swap roles with facing bit 0, so forward and backward follow the
	 * direction faced. The Held forms read heldKeys and the Tapped forms read pressedKeys.
	 */
	private final boolean isForwardHeld() {
		if ((flags & 0x1) == 0) {
			if ((GameCanvas.heldKeys & (0x1000 | 0x10)) != 0) return true;
		} else {
			if ((GameCanvas.heldKeys & (0x2000 | 0x40)) != 0) return true;
		}
		return false;
	}

	private final boolean isBackwardHeld() {
		if ((flags & 0x1) != 0) {
			if ((GameCanvas.heldKeys & (0x1000 | 0x10)) != 0) return true;
		} else {
			if ((GameCanvas.heldKeys & (0x2000 | 0x40)) != 0) return true;
		}
		return false;
	}

	private final boolean isForwardTapped() {
		if ((flags & 0x1) == 0) {
			if ((GameCanvas.pressedKeys & (0x1000 | 0x10)) != 0) return true;
		} else {
			if ((GameCanvas.pressedKeys & (0x2000 | 0x40)) != 0) return true;
		}
		return false;
	}

	private final boolean isActionTapped() {
		if ((GameCanvas.pressedKeys & (0x4000 | 0x20)) != 0) return true;
		return false;
	}

	private final boolean isBackTapped() {
		if ((flags & 0x1) != 0) {
			if ((GameCanvas.pressedKeys & 0x2) != 0) return true;
		} else {
			if ((GameCanvas.pressedKeys & 0x8) != 0) return true;
		}
		return false;
	}

	private final boolean isFrontTapped() {
		if ((flags & 0x1) != 0) {
			if ((GameCanvas.pressedKeys & 0x8) != 0) return true;
		} else {
			if ((GameCanvas.pressedKeys & 0x2) != 0) return true;
		}
		return false;
	}

	/**
	 * Decides when new input is read. With anim 65 the window is the 10 frames after stampTime.
	 * Otherwise input is read when action 44 is queued, or when nothing is queued and the actor
	 * rests or is within 5 frames of the end; a 12-frame animation accepts input from frame 7.
	 */
	private final boolean isNearAnimEnd() {
		if (anim == 65) {
			if (GameCanvas.frameNumber - stampTime < 10) return true;
			else return false;
		} else {
			if (data[7] == 44) return true;
			if (data[7] != -1) return false;
			if (anim == 66) return true;
			if (frame + 5 >= GameCanvas.getPartId(attr, anim)) return true;
			return false;
		}
	}

	/**
	 * In stance 27, repeated taps chain states 27, 28 and 29. A tap away from or toward a side
	 * with no neighbour in reach leaves the 0x80000 mode and tries a climb, jumping with state 8
	 * when nothing is climbable.
	 */
	private final void handleLanding() {
		switch (state) {
		case 27:
			if (isActionTapped()) queueAction(28, 46);
			break;
		case 28:
			if (isActionTapped()) queueAction(29, 47);
			break;
		}
		if (isBackTapped() && data[15] == 3) {
			flags &= ~0x80000;
			if (tryClimbStart() == 0) {
				state = 8;
				subState = 1;
			}
		} else if (isFrontTapped() && data[14] == 3) {
			flags ^= 0x1;
			flags &= ~0x80000;
			if (tryClimbStart() == 0) {
				state = 8;
				subState = 1;
			}
		}
	}

	/**
	 * A neighbour in state 4 can be grabbed with the action key. If it is behind, the two
	 * neighbours swap and facing flips, so the grabbed one always becomes rightNeighbour. Its
	 * timer data[6] is set to 30 to keep it down meanwhile.
	 */
	private final boolean tryGrabNeighbour() {
		refreshNeighbours();
		if (rightNeighbour != null && rightNeighbour.state == 4 && rightNeighbour.anim != 59 && data[15] != 3) {
			if (isActionTapped()) {
				subState = 50;
				state = 45;
				rightNeighbour.data[6] = 30;
				data[7] = data[8] = -1;
				return true;
			}
		}
		if (leftNeighbour != null && data[15] != 1 && leftNeighbour.state == 4 && leftNeighbour.anim != 59 && data[14] != 3) {
			if (isActionTapped()) {
				data[14] = data[15];
				data[15] = 1;
				Actor aux = leftNeighbour;
				leftNeighbour = rightNeighbour;
				rightNeighbour = aux;
				rightNeighbour.data[6] = 30;
				flags ^= 0x1;
				subState = 50;
				state = 45;
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks run in priority order: a close neighbour in state 14 with backward held, a neighbour
	 * facing away, a forward tap with a close neighbour behind, then chains by state. A forward
	 * tap with nobody close behind queues evasion state 41.
	 */
	private final void chooseCombatMove() {
		if (rightNeighbour != null && data[15] == 1) if (rightNeighbour.state == 14) if (isBackwardHeld()) {
			queueAction(31, 49);
			return;
		}
		if (isActionTapped() || isBackwardHeld()) if (!rightNeighbour.isAheadOf(this)) {
			queueAction(31, 49);
			return;
		}
		if (leftNeighbour != null && data[14] == 1) if (isForwardTapped()) {
			queueAction(31, 48);
			return;
		}
		if (leftNeighbour != null && data[14] == 1 || !isForwardTapped()) {
			switch (state) {
			case 33:
				if (isActionTapped()) {
					queueAction(31, 51);
					return;
				}
				break;
			case 34:
				if (isActionTapped()) {
					queueAction(37, 47);
					return;
				}
				break;
			case 32:
				if (isActionTapped()) {
					// With bit 0x2 of playerFlags, the second hit of the chain upgrades to state
					// 33 and counts a perfect.
					if ((playerFlags & 0x2) != 0) {
						queueAction(33, 47);
						GameCanvas.perfectCount++;
						return;
					}
					queueAction(31, 47);
					return;
				}
				break;
			}
			if (isActionTapped()) queueAction(32, 46);
			else if (isBackwardHeld()) queueAction(34, 47);
		} else queueAction(41, 45);
	}

	/**
	 * In evasion stance 41, the first matching input wins.
	 */
	private final void chooseEvasion() {
		if (isActionTapped()) queueAction(41, 46);
		else if (isForwardTapped()) queueAction(41, 48);
		else if (isBackwardHeld()) queueAction(41, 44);
	}

	/**
	 * Distance classes go in data[14] and data[15]: 1 within 50 pixels of the hero, 2 within 90,
	 * and 3 otherwise or when no neighbour exists. A neighbour is dropped when any floor tile
	 * between it and this actor is not solid.
	 */
	private final void refreshNeighbours() {
		data[14] = 3;
		data[15] = 3;
		if (leftNeighbour != null) {
			int min = leftNeighbour.posX >> 12;
			int max = posX >> 12;
			int row = posY >> 12;
			if (min > max) {
				int aux = min;
				min = max;
				max = aux;
			}
			// Covers columns min to max-1, so a neighbour standing in the same column is never
			// dropped.
			for (int i = min; i < max; i++) {
				if (tileAt(i, row + 1) != 8) {
					leftNeighbour = null;
				}
			}
		}
		if (leftNeighbour != null) {
			int diff;
			if ((diff = Math.abs(leftNeighbour.posX - hero.posX) >> 8) < 50) data[14] = 1;
			else if (diff < 90) data[14] = 2;
		}
		if (rightNeighbour != null) {
			int min = rightNeighbour.posX >> 12;
			int max = posX >> 12;
			int row = posY >> 12;
			if (min > max) {
				int aux = min;
				min = max;
				max = aux;
			}
			for (int i = min; i < max; i++) {
				if (tileAt(i, row + 1) != 8) {
					rightNeighbour = null;
				}
			}
		}
		if (rightNeighbour != null) {
			int diff;
			if ((diff = Math.abs(rightNeighbour.posX - hero.posX) >> 8) < 50) {
				data[15] = 1;
				return;
			}
			if (diff < 90) data[15] = 2;
		}
	}

	/**
	 * A downed neighbour counts as out of reach. The stance in data[9] becomes 31 whenever the
	 * front neighbour is close, 41 when only the rear one is close, and 27 otherwise.
	 */
	private final void updateStanceTable() {
		if (leftNeighbour != null) if (leftNeighbour.state == 4) data[14] = 3;
		if (rightNeighbour != null) if (rightNeighbour.state == 4) data[15] = 3;
		// data[12] and data[13] keep the previous classes, and a change cancels whatever was
		// queued.
		if (data[12] != data[14] || data[13] != data[15]) data[7] = data[8] = -1;
		data[12] = data[14];
		data[13] = data[15];
		switch (data[14]) {
		case 1: {
			switch (data[15]) {
			case 1:
				data[9] = 31;
				break;
			case 2:
			case 3:
				data[9] = 41;
				break;
			}
			break;
		}
		case 2: {
			switch (data[15]) {
			case 1:
				data[9] = 31;
				break;
			case 2:
			case 3:
				data[9] = 27;
				break;
			}
			break;
		}
		case 3: {
			switch (data[15]) {
			case 1:
				data[9] = 31;
				break;
			case 2:
			case 3:
				data[9] = 27;
				break;
			}
			break;
		}
		}
	}

	/**
	 * Runs the 0x80000 mode after chooseAction declined. The order is: contact hits on anim 43,
	 * recoil from a parry, grabbing, animation movement, the grab approach, guarding, hit frames,
	 * then taking a queued action or the stance, and finally reading new input inside the window
	 * from isNearAnimEnd.
	 */
	private final void updateAi() {
		if (anim == 43) {
			applyPushes();
			resolveNeighbours();
		}
		// State 46, set by tryAttackHit on a parry, plays recoil anim 56 and then returns to
		// stance 27 on anim 55, opening a counter window at stampTime.
		if (state == 46) {
			setAnim(subState = 56);
			moveByAnim();
			data[7] = data[8] = -1;
			if (isAnimDone()) {
				state = 27;
				setAnim(55);
				stampTime = GameCanvas.frameNumber;
			}
			return;
		}
		if (state != 45 && anim != 51) {
			tryGrabNeighbour();
		}
		switch (anim) {
		case 47:
		case 46:
		case 57:
		case 56:
		case 48:
		case 51:
		case 65:
			moveByAnim();
			break;
		}
		// While holding a grabbed neighbour in state 4, the actor steps toward it beyond 50
		// pixels, steps back within one tile, and otherwise plays anim 50. When that ends the
		// neighbour goes to state 10 and the actor gains 10 energy.
		if (state == 45) {
			if (rightNeighbour != null) if (rightNeighbour.state == 4) {
				if (Math.abs(posX - rightNeighbour.posX) > (50 << 8)) {
					setAnim(44);
					moveByAnim();
					return;
				}
				if (Math.abs(posX - rightNeighbour.posX) < 1 << 12) {
					setAnim(45);
					moveByAnim();
					return;
				}
				setAnim(50);
				if (isAnimDone()) {
					subState = 66;
					state = 31;
					data[7] = -1;
					setAnim(subState);
					data[6] += 10;
					if (data[6] > 100) data[6] = 100;
					rightNeighbour.state = 10;
				}
				return;
			}
		}
		// Keeping either key of 0x400 or 0x4 held holds the guard on anim 55, and pressing one
		// from rest starts it. Both reset the combo counters.
		if (anim == 55) if ((GameCanvas.heldKeys & (0x400 | 0x4)) != 0) {
			data[7] = -1;
			subState = 55;
			setAnim(subState);
			comboA = comboB = 0;
			return;
		}
		if (checkGrounded()) {
			if ((GameCanvas.pressedKeys & (0x400 | 0x4)) != 0) {
				data[7] = -1;
				subState = 55;
				setAnim(subState);
				comboA = comboB = 0;
				return;
			}
		}
		if (subState == 45) {
			if (data[14] == 3) {
			} else if (data[15] == 1) {
			} else {
				flags ^= 0x1;
				data[7] = -1;
				subState = 66;
				setAnim(subState);
				return;
			}
		}
		updateStanceTable();
		// Damage is applied only on the first tick of a given frame: frame 0 for anim 50, frame 4
		// for anim 65, frame 2 otherwise. Each blow therefore lands once.
		if (frameTimer == 0) {
			if (anim == 50) {
				if (frame == 0) resolveNeighbours();
			} else if (anim == 65) {
				if (frame == 4) {
					applyPushes();
					resolveNeighbours();
				}
			} else if (frame == 2) {
				applyPushes();
				resolveNeighbours();
			}
		}
		if (checkGrounded()) {
			if (data[7] == -1) {
				subState = 66;
				if (cooldown <= 0) {
					state = data[9];
					cooldown = 5;
				} else --cooldown;
			} else {
				state = (data[7]);
				subState = (data[8]);
				cooldown = 5;
				// For the throw (anim 51) the neighbour goes to state 12 and is placed 14336 units
				// in front. If it would be blocked there, the neighbour stays put and the actor
				// moves to the same distance on its own side instead.
				if (subState == 51) {
					rightNeighbour.state = 12;
					int x = rightNeighbour.posX;
					if ((flags & 0x1) != 0) {
						rightNeighbour.posX = posX - 14336;
					} else {
						rightNeighbour.posX = posX + 14336;
					}
					if (!rightNeighbour.isPathClear(true)) {
						if (posX < rightNeighbour.posX) posX = (x) - 14336;
						else posX = (x) + 14336;
						rightNeighbour.posX = x;
					}
				}
				data[7] = data[8] = -1;
			}
			setAnim(subState);
		}
		// A tap within 10 frames of stampTime, with bit 0x20 of playerFlags, starts counter anim
		// 65 and counts a perfect. stampTime is zeroed so the window closes.
		if (isNearAnimEnd()) {
			if (GameCanvas.frameNumber - stampTime < 10) {
				if (isActionTapped()) {
					if ((playerFlags & 0x20) != 0) {
						GameCanvas.perfectCount++;
						queueAction(state, 65);
						stampTime = 0;
						return;
					}
				}
			}
			switch (data[9]) {
			case 27:
				handleLanding();
				break;
			case 31:
				chooseCombatMove();
				break;
			case 41:
				chooseEvasion();
				break;
			}
		}
	}

	/**
	 * Needs three free rows overhead. It enters the 0x80000 mode in stance 27, opening with anim
	 * 43 when a close front neighbour faces away and anim 46 otherwise.
	 */
	private final void beginLeap() {
		if (!isPathClear(true)) return;
		refreshNeighbours();
		flags &= ~0x20000;
		flags |= 0x80000;
		state = 27;
		if (data[15] == 1 && !rightNeighbour.isAheadOf(this)) {
			subState = 43;
		} else subState = 46;
		data[8] = subState;
		data[7] = -1;
		// The previous distance classes are set to -1 so that the next updateStanceTable sees a
		// change.
		data[12] = -1;
		data[13] = -1;
		setAnim(subState);
	}

	/**
	 * Entered when flag 0x80000 is set. Losing floor, bit 0x1 in pressedKeys, or an ended spawn
	 * wait can drop the actor back to the normal states.
	 */
	private final void updateWalkState() {
		if (spawnPending && isAnimDone()) {
			spawnPending = false;
			releaseHeroIfClear();
			if ((flags & 0x80000) == 0) return;
		}
		boolean animDone = false;
		if (anim == 47) animDone = true;
		// Bit 0x1 leaves the mode from rest through anim 43, and from anim 14 through the
		// crouching anim 13 with flag 0x20000.
		if (anim == 66) {
			if ((GameCanvas.pressedKeys & 0x1) != 0) {
				flags &= ~0x80000;
				state = 0;
				setAnim(43);
				return;
			}
		}
		if (anim == 14) {
			if ((GameCanvas.pressedKeys & 0x1) != 0) {
				flags &= ~0x80000;
				flags |= 0x20000;
				state = 0;
				setAnim(13);
				return;
			}
		}
		int col = (posX + 2048) >> 12;
		int row = posY >> 12;
		if (state == 47) {
			setAnim(44);
			moveByAnim();
			if (!isAnimDone()) {
				return;
			} else {
				state = 27;
				subState = (66);
			}
		}
		// When the animation ends with either floor column missing, tryLand decides between
		// falling and stepping back, and the mode is left unless a step back into state 47 starts.
		if (!animDone) if (isAnimDone()) if (!isSolidTile(tileAt(col, row + 1)) || !isSolidTile(tileAt(col - 1, row + 1))) if (data[0] != posY) {
			if (tryLand(true)) if (state == 2) {
				state = 47;
				return;
			}
			state = 1;
			flags &= ~0x80000;
			return;
		}
		refreshNeighbours();
		// A key in 0x900 starts the state 40 sequence: subState 10, then 14, with directions
		// choosing 16, 18 or 19, and the action key or 0x400|0x4 choosing 12, which returns to the
		// stance when done.
		if ((GameCanvas.pressedKeys & (0x900)) != 0) if (state != 40) {
			setAnim(66);
			queueAction(40, 10);
		}
		if (state == 40) {
			if (cooldown > 0) --cooldown;
			if (isAnimDone()) {
				switch (subState) {
				case 10:
					subState = 14;
					break;
				case 12:
					state = ((data[9]));
					data[8] = data[7] = -1;
					break;
				default:
					subState = 14;
					break;
				}
				if (isForwardHeld()) {
					subState = 16;
					flags ^= 0x1;
				} else if (isBackwardHeld()) subState = 18;
				else if ((GameCanvas.pressedKeys & (0x400 | 0x4)) != 0) {
					if (isPathClear(true)) subState = 12;
				}
				if (isActionTapped()) {
					if (isPathClear(true)) {
						state = ((data[9]));
						subState = 12;
						data[8] = data[7] = -1;
					}
				}
			}
			if (isBackwardHeld()) if (anim == 18) if (frame >= 1) subState = 19;
			setAnim(subState);
			moveByAnim();
		}
		if (state != 40) {
			if (!chooseAction()) updateAi();
		}
		revertIfBlocked();
		// After anim 47 the move is undone unless both floor tiles are solid.
		if (animDone) restorePosition();
	}

	/**
	 * Handles state 1 in three modes: on a ladder (climbing), crouched (flag 0x20000), or upright.
	 * Tapped keys start moves and held keys turn or walk.
	 */
	private final void updateStanding() {
		boolean up, down, shift, strike, skate;
		up = (GameCanvas.pressedKeys & (0x400 | 0x4)) != 0;
		down = (GameCanvas.pressedKeys & (0x900)) != 0;
		shift = (GameCanvas.heldKeys & (0x1000 | 0x10)) != 0;
		skate = (GameCanvas.heldKeys & (0x2000 | 0x40)) != 0;
		strike = (GameCanvas.pressedKeys & (0x4000 | 0x20 | 0x1)) != 0;
		boolean front = false;
		boolean back = false;
		front = checkMovingFlags(GameCanvas.pressedKeys, flags);
		back = checkMovingFlags(GameCanvas.pressedKeys, flags ^ 0x1);
		// snap to the nearest tile column
		posX = (posX + 2048) & ~0xfff;
		// Worked example: posX 10000 becomes 8192 after the snap, so col is 2.
		int col = posX >> 12;
		int row = (posY >> 12) - 2;
		int rowUp = ((posY - 16) >> 12) - 2;
		// bFront and bBack test two rows above the feet, one column to each side. bUp tests the
		// floor row in the column tryClimbStart checks ahead.
		boolean bFront = isSolidTile(tileAt(col + ((flags & 1) == 0 ? -1 : 1), row));
		boolean bBack = isSolidTile(tileAt(col + ((flags & 1) == 0 ? 1 : -1), row));
		boolean bUp = isSolidTile(tileAt(col + ((flags & 1) == 0 ? 0 : -2), row + 2));
		// Off a ladder, the feet are lifted out of any solid half tile first, and tryLand may
		// start a fall or a step and end the update.
		if (!climbing) {
			settleDepth();
			if (tryLand(true)) return;
		} else {
			if (front && bFront) return;
			if (back && bBack) return;
			if ((GameCanvas.heldKeys & (0x400 | 0x4)) != 0) {
				if (!bFront) {
					int result = tryClimbStart();
					if (result != 0 && result != 6) return;
				} else if (!bBack) flags ^= 0x1;
				if (!isSolidTile(tileAt(col, row))) {
					setAnim(40);
					moveByAnim();
					return;
				}
				setAnim(39);
				return;
			} else if ((GameCanvas.heldKeys & (0x900)) != 0) {
				setAnim(41);
				if ((GameCanvas.lastHeld & (0x900)) != 0) posY += (1 << 11);
				return;
			} else {
				if (anim == 41 || anim == 40) {
					if (isSolidTile(tileAt(col, rowUp)) && anim == 40) {
						posY += (1 << 11);
						setAnim(39);
					} else {
						moveByAnim();
						if (isAnimDone()) setAnim(39);
					}
				} else setAnim(39);
			}
		}
		// Upright: anim 1 shows while a neighbour is on screen (collision bit 4), and anim 0
		// otherwise.
		if ((flags & 0x20000) == 0) {
			if (!climbing) if (leftNeighbour != null && leftNeighbour.hasCollision(4) || rightNeighbour != null && rightNeighbour.hasCollision(4)) {
				setAnim(1);
			} else setAnim(0);
			if (strike) {
				beginLeap();
				return;
			}
			// A front tap first tries a climb. When there is nothing to climb and no floor ahead,
			// a jump in state 8 starts.
			if (front) {
				if (tryClimbStart() == 0) if (!bUp) {
					state = 8;
					subState = 1;
					return;
				}
				return;
			}
			if (back) {
				flags ^= 0x1;
				state = 8;
				subState = 1;
				return;
			}
			if (down) {
				flags |= 0x20000;
				setAnim(9);
				state = 0;
				return;
			}
			if (skate) {
				if ((flags & 0x1) != 0 || climbing) {
					if (climbing) flags ^= 0x1;
					else flags &= ~0x1;
					if (climbing) GameCanvas.setDelay(5);
					else {
						setAnim(2);
						state = 0;
					}
				} else if (!climbing) {
					state = 2;
					subState = 0;
				}
			} else if (shift) {
				if ((flags & 0x1) == 0 || climbing) {
					if (climbing) flags ^= 0x1;
					else flags |= 0x1;
					if (climbing) GameCanvas.setDelay(5);
					else {
						setAnim(2);
						state = 0;
					}
				} else if (!climbing) {
					state = 2;
					subState = 0;
				}
			}
		} else {
			// Crouched: up and direction taps stand up only when headroom exists, and down tries
			// to hang from the edge.
			setAnim(13);
			if (strike) {
				beginLeap();
				return;
			}
			if (up) {
				if (isPathClear(true)) {
					flags &= ~0x20000;
					setAnim(11);
					state = 0;
					return;
				}
			} else if (front) {
				if (isPathClear(true)) {
					flags &= ~0x20000;
					if (tryClimbStart() == 0) {
						state = 8;
						subState = 1;
					}
					return;
				}
			} else if (back) {
				if (isPathClear(true)) {
					flags ^= 0x1;
					flags &= ~0x20000;
					if (tryClimbStart() == 0) {
						state = 8;
						subState = 1;
					}
					return;
				}
			} else if (down) {
				tryLedgeGrab();
				return;
			} else if (skate) {
				if ((flags & 0x1) != 0) {
					flags &= ~0x1;
					setAnim(15);
					state = 0;
					return;
				}
				state = 4;
			} else if (shift) {
				if ((flags & 0x1) == 0) {
					flags |= 0x1;
					setAnim(15);
					state = 0;
					return;
				}
				state = 4;
			}
		}
	}

	/**
	 * Tries dropping over the edge behind the side faced, then the other side, flipping facing if
	 * that one works. It does nothing when data[0] is nonzero.
	 */
	private final boolean tryLedgeGrab() {
		if (data[0] != 0) return false;
		int col = (posX + 2048) >> 12;
		int row = posY >> 12;
		if (tryClimbTo(col, col + ((flags & 1) != 0 ? 0 : -1), col + ((flags & 1) != 0 ? 1 : -2), row)) return true;
		if (tryClimbTo(col, col + ((flags & 1) != 0 ? -1 : 0), col + ((flags & 1) != 0 ? -2 : 1), row)) {
			flags ^= 0x1;
			return true;
		}
		return false;
	}

	/**
	 * Needs a blocking tile under floorCol and six free rows in wallCol, from one above the feet
	 * to four below. It then plays anim 37, whose state 12 leads to hanging in state 10.
	 */
	private final boolean tryClimbTo(int col, int floorCol, int wallCol, int row) {
		if (!isBlockingTile(tileAt(floorCol, row + 1))) return false;
		for (int k = -1; k <= 4; k++) {
			if (isBlockingTile(tileAt(wallCol, row + k))) return false;
		}
		posX = col << 12;
		setAnim(37);
		state = 12;
		subState = 10;
		flags &= ~0x20000;
		return true;
	}

	/**
	 * d of 1 to 3 gives anims 30 to 32. On a ladder the animation starts 9 frames before its end,
	 * and afterwards state 12 returns to 1.
	 */
	private final int startStrike(int d) {
		setAnim(30 + d - 1);
		if (climbing) frame = GameCanvas.getPartId(attr, anim) - 9;
		state = 12;
		subState = 1;
		return d;
	}

	/**
	 * d of 4 or 5 gives anims 33 or 34, starting 2 frames before the end on a ladder, and returns
	 * to hanging state 10.
	 */
	private final int startLeap(int d) {
		setAnim(33 + d - 4);
		if (climbing) frame = GameCanvas.getPartId(attr, anim) - 2;
		state = 12;
		subState = 10;
		flags &= ~0x20000;
		return d;
	}

	/**
	 * A blocking tile in any of the three rows of the column ahead stops the move with anim 8 and
	 * returns 6.
	 */
	private final int checkWallHit() {
		int col = (posX + 2048) >> 12;
		int checkCol = col + ((flags & 1) == 0 ? 1 : -2);
		int row = posY >> 12;
		int dy = 0;
		for (int i = 0; i < 3; ++i) {
			if (isBlockingTile(tileAt(checkCol, row - i))) dy |= 1 << i;
		}
		if (dy == 0) return 0;
		posX = col << 12;
		setAnim(8);
		state = 0;
		return 6;
	}

	/**
	 * The action key or bit 0x1 leaps. Holding forward past frame 2 goes on to state 3, and
	 * releasing returns to standing when the animation ends.
	 */
	private final void updateRunning() {
		if ((GameCanvas.pressedKeys & (0x4000 | 0x20 | 0x1)) != 0) {
			beginLeap();
			return;
		}
		setAnim(3);
		moveByAnim();
		if (checkWallHit() != 0) return;
		if (tryLand(isAnimDone())) return;
		boolean forward = false;
		if ((flags & 1) == 0) forward = (GameCanvas.heldKeys & (0x2000 | 0x40)) != 0;
		else forward = (GameCanvas.heldKeys & (0x1000 | 0x10)) != 0;
		if (forward) {
			// Frame 2 is the earliest point where continuing forward switches to state 3.
			if (frame >= 2) {
				state = 3;
				subState = 0;
			}
		} else if (isAnimDone()) state = 1;
	}

	private final void updateWalking() {
		if ((GameCanvas.pressedKeys & (0x4000 | 0x20 | 0x1)) != 0) {
			beginLeap();
			return;
		}
		setAnim(4);
		moveByAnim();
		if (checkWallHit() != 0) return;
		if (tryLand(isAnimDone())) return;
		boolean back = false;
		back = checkMovingFlags(GameCanvas.pressedKeys, flags);
		if (back) {
			state = 8;
			subState = 0;
			return;
		}
		int col = (posX + 2048) >> 12;
		// With no floor under the column ahead, the actor stops on a whole column with anim 6
		// instead of walking off.
		if (data[0] == 0) if (!isSolidTile(tileAt(col + ((flags & 1) == 0 ? 1 : -2), (posY >> 12) + 1))) {
			posX = col << 12;
			setAnim(6);
			state = 0;
			return;
		}
		boolean forward = false;
		if ((flags & 1) == 0) forward = (GameCanvas.heldKeys & (0x2000 | 0x40)) != 0;
		else forward = (GameCanvas.heldKeys & (0x1000 | 0x10)) != 0;
		if (!forward) {
			posX = col << 12;
			setAnim(6);
			state = 0;
		}
	}

	/**
	 * Checks only the feet row and the row above it, lower than checkWallHit's three rows.
	 */
	private final boolean tryWallBump() {
		int col = (posX + 2048) >> 12;
		int checkCol = col + ((flags & 1) == 0 ? 1 : -2);
		int row = posY >> 12;
		if (isBlockingTile(tileAt(checkCol, row)) || isBlockingTile(tileAt(checkCol, row - 1))) {
			posX = col << 12;
			setAnim(20);
			state = 0;
			return true;
		}
		return false;
	}

	/**
	 * State 4 from the crouch plays anim 17, continues into state 5 when forward is still held
	 * after frame 0, and otherwise stands when done.
	 */
	private final void updateSlide() {
		setAnim(17);
		moveByAnim();
		if (tryWallBump()) return;
		if (tryLand(isAnimDone())) return;
		boolean forward = false;
		if ((flags & 1) == 0) forward = (GameCanvas.heldKeys & (0x2000 | 0x40)) != 0;
		else forward = (GameCanvas.heldKeys & (0x1000 | 0x10)) != 0;
		if (forward) {
			if (frame >= 1) {
				state = 5;
			}
		} else if (isAnimDone()) state = 1;
	}

	private final void updateBrake() {
		setAnim(19);
		moveByAnim();
		if (tryWallBump()) return;
		if (tryLand(isAnimDone())) return;
		if (isAnimDone()) state = 1;
	}

	/**
	 * Records the current height as the fall start on every call. Both floor tiles solid pins y to
	 * the bottom of the row and returns false. Neither solid starts state 7 and runs the first
	 * fall step.
	 */
	private final boolean tryLand(boolean pivot) {
		data[3] = posY;
		if (data[0] != 0) return false;
		int col = (posX + 2048) >> 12;
		int row = posY >> 12;
		// More than three rows below the map, it returns false with nothing else changed, leaving
		// the death to the caller's checks.
		if (row - 3 >= GameCanvas.mapHeight) return false;
		boolean stFloorLeft = isSolidTile(tileAt(col, row + 1));
		boolean stFloorRight = isSolidTile(tileAt(col - 1, row + 1));
		if (stFloorLeft && stFloorRight) {
			posY = (row << 12) + 3840;
			return false;
		}
		if (!stFloorLeft && !stFloorRight) {
			data[4] = 0;
			state = 7;
			flags &= ~0x20000;
			updateFalling();
			return true;
		}
		if (!pivot) return false;
		// With one floor tile missing, a supported column ahead resumes state 2, and a missing one
		// ahead plays the state 6 pivot before falling.
		if (stFloorRight == ((flags & 1) != 0)) {
			posX = col << 12;
			state = 2;
			subState = 0;
		} else {
			posX = (col) << 12;
			state = 6;
			subState = 0;
			updatePivot();
		}
		return true;
	}

	private final void updatePivot() {
		setAnim(24);
		moveByAnim();
		if (isAnimDone()) {
			data[3] = posY;
			data[4] = 0;
			state = 7;
			flags &= ~0x20000;
		}
	}

	/**
	 * The fall in tiles is d = (posY - data[3]) >> 12. Above 5 tiles the device vibrates and each
	 * tile over 5 costs 16 health, so 8 tiles cost 48. Above 10 tiles, or with zero health, the
	 * fall kills.
	 */
	private final void updateLandingImpact() {
		int d = posY - data[3];
		d >>= 12;
		if (d > 5) GameCanvas.vibrate();
		if (d <= 10 && health != 0) {
			if (d > 1) {
				if (d > 5) takeDamage((d - 5) * 16);
				setAnim(28);
				state = 0;
			} else {
				setAnim(27);
				state = 0;
			}
		} else {
			health = 0;
			setAnim(29);
			state = 9;
			GameCanvas.playSound(2);
		}
	}

	/**
	 * Speed in data[4] grows by 512 per tick up to 3072, and each step moves speed+256. The steps
	 * go 256, 768, 1280 and on up to 3328, always less than one 4096-unit tile, so no floor row is
	 * skipped.
	 */
	private final void updateFalling() {
		if (data[0] != 0) {
			updateLandingImpact();
			return;
		}
		if (anim != 29) {
			setAnim(26);
		}
		int vy = data[4];
		posY += vy + 256;
		vy += 512;
		if (vy > 3072) vy = 3072;
		data[4] = vy;
		int col = (posX + 2048) >> 12;
		int row = posY >> 12;
		if (row - 3 >= GameCanvas.mapHeight) {
			health = 0;
			setAnim(29);
			state = 9;
			return;
		} else {
			boolean floorLeft = isSolidTile(tileAt(col - 1, row));
			boolean floorRight = isSolidTile(tileAt(col, row));
			// Landing needs both columns solid. With one column solid the actor is shoved a tile
			// away from it and keeps falling.
			if (floorLeft && floorRight) {
				snapToGround();
				updateLandingImpact();
				return;
			}
			if (floorLeft) posX = (++col) << 12;
			if (floorRight) posX = (--col) << 12;
		}
		// Ledges are caught only within 24576 units, 6 tiles, of the fall start. The three
		// candidate columns are checked nearest first and lead to hanging in state 10.
		int fallDist = posY - data[3];
		if (fallDist > 24576) {
			return;
		}
		int dir = 999;
		if ((flags & 1) != 0) {
			if (isLedgeBlocked(col - 1, col, row - 2, row - 3)) {
				dir = 1;
			} else if (isLedgeBlocked(col - 2, col - 1, row - 2, row - 3)) {
				dir = 0;
			} else if (isLedgeBlocked(col - 3, col - 2, row - 2, row - 3)) {
				dir = -1;
			}
		} else {
			if (isLedgeBlocked(col + 0, col - 1, row - 2, row - 3)) {
				dir = -1;
			} else if (isLedgeBlocked(col + 1, col + 0, row - 2, row - 3)) {
				dir = 0;
			} else if (isLedgeBlocked(col + 2, col + 1, row - 2, row - 3)) {
				dir = 1;
			}
		}
		if (dir != 999) {
			posX = (col + dir) << 12;
			posY = ((row + 1) << 12) + 3840;
			flags &= ~0x20000;
			state = 10;
		}
	}

	/**
	 * A dead actor keeps tryLand so its body still drops, while anim 29 stays shown.
	 */
	private final void updateFall() {
		if (tryLand(false)) return;
		setAnim(29);
	}

	/**
	 * Returns 0 when there is nothing to climb, 6 when a wall stops the move (anim 8 unless
	 * climbing), or the climb height d passed on to startStrike or startLeap.
	 */
	private final int tryClimbStart() {
		int col = (posX + 2048) >> 12;
		int stTileCol = col + ((flags & 1) == 0 ? 1 : -2);
		int stTileLeft = col + ((flags & 1) == 0 ? 0 : -1);
		int stTileRight = col + ((flags & 1) == 0 ? -1 : 0);
		int row = posY >> 12;
		boolean ladderClimbMode = (((GameCanvas.pressedKeys & (0x8)) != 0) && (flags & 1) == 0) || (((GameCanvas.pressedKeys & (0x2)) != 0) && (flags & 1) != 0);
		// On a ladder, with no tap toward the facing side, a ladder tile three rows up in the
		// column used for this check returns 0.
		if (climbing) if (!ladderClimbMode) if (tileAt((flags & 1) != 0 ? stTileRight : stTileLeft, row - 3) == 5) return 0;
		// one bit per tile row above the feet: wall ahead, own column, column behind
		int sideFlags = 0, checkFlagsFront = 0, checkFlagsBack = 0, dy;
		for (dy = 0; dy < 6; ++dy) {
			int tile = tileAt(stTileCol, row - dy);
			if (isBlockingTile(tile)) sideFlags |= 1 << dy;
			tile = tileAt(stTileLeft, row - dy);
			if (isBlockingTile(tile)) checkFlagsFront |= 1 << dy;
			tile = tileAt(stTileRight, row - dy);
			if (isBlockingTile(tile)) checkFlagsBack |= 1 << dy;
		}
		dy = 0;
		// Each test looks for a ledge top: one blocking row with free rows above it, and the own
		// column free at those rows. For example, a wall three rows tall ahead gives sideFlags
		// 0b111, which fails the 0x70 and 0x38 masks and matches 0x1c, so d is 3.
		if ((sideFlags & 0x70) == (0x1 << 4) && (checkFlagsFront & 0x70) == 0) dy = 5;
		else if ((checkFlagsFront & 0x70) == (0x1 << 4) && (checkFlagsBack & 0x70) == 0) dy = -5;
		else if ((sideFlags & 0x38) == (0x1 << 3) && (checkFlagsFront & 0x38) == 0) dy = 4;
		else if ((checkFlagsFront & 0x38) == (0x1 << 3) && (checkFlagsBack & 0x38) == 0) dy = -4;
		else if ((sideFlags & 0x1c) == (0x1 << 2) && (checkFlagsFront & 0x1c) == 0) dy = 3;
		else if ((sideFlags & 0x1c) == (0x1 << 2) + (0x1 << 3) && (checkFlagsFront & 0x1c) == (0x1 << 2) + (0x1 << 3)) {
			dy = 4;
			col += 2;
		} else if ((sideFlags & 0xe) == 0x02 && (checkFlagsFront & 0xe) == 0) dy = 2;
		else if ((sideFlags & 0x07) == 0x01 && (checkFlagsFront & 0x07) == 0) dy = 1;
		else {
			// Returns 0 when the two lowest rows are open ahead and in the own column, or in the
			// own column and behind.
			if ((sideFlags & 0x03) == 0 && (checkFlagsFront & 0x03) == 0 || (checkFlagsFront & 0x03) == 0 && (checkFlagsBack & 0x03) == 0) return 0;
			if (!climbing) {
				setAnim(8);
				state = 0;
			}
			return 6;
		}
		// A negative d means the ledge is in the actor's own half. The target moves one column
		// back and the height is made positive.
		if (dy < 0) {
			if ((flags & 1) == 0) col -= 1;
			else col += 1;
			dy = -dy;
		}

		posX = col << 12;

		if (dy < 4) return startStrike(dy);
		else return startLeap(dy);
	}

	/**
	 * One airborne tick of state 8. anim 23 ends on a floor eight pixels below. Otherwise the code
	 * searches three columns, starting ahead, for a ledge two rows up, and anims 21 and 22 also
	 * try one row higher and wall tops.
	 */
	private final void updateLeapTarget(int anim) {
		setAnim(anim);
		moveByAnim();
		if (anim == 23) if (isSolidTile(tileAtCoarse(posX >> 8, (posY >> 8) + 8))) {
			state = 1;
			return;
		}
		int col = (posX + 2048) >> 12;
		int stTileCol = col + ((flags & 1) == 0 ? 1 : -2);
		int row = posY >> 12;
		int dx = 999, dy = 2;
		if ((flags & 1) != 0) {
			if (isLedgeBlocked(col, col + 1, row - 2, row - 3)) {
				dx = 2;
			} else if (isLedgeBlocked(col - 1, col, row - 2, row - 3)) {
				dx = 1;
			} else if (isLedgeBlocked(col - 2, col - 1, row - 2, row - 3)) {
				dx = 0;
			} else if (anim == 22 || anim == 21) {
				if (isLedgeBlocked(col, col + 1, row - 3, row - 4)) {
					dx = 2;
					dy = 1;
				} else if (isLedgeBlocked(col - 1, col, row - 3, row - 4)) {
					dx = 1;
					dy = 1;
				} else if (isLedgeBlocked(col - 2, col - 1, row - 3, row - 4)) {
					dx = 0;
					dy = 1;
				} else if (isWallBlock(col, col + 1, row - 1, row - 2)) {
					dx = 2;
					dy = 0;
				} else if (isWallBlock(col - 1, col, row - 1, row - 2)) {
					dx = 1;
					dy = 0;
				} else if (isWallBlock(col - 2, col - 1, row - 1, row - 2)) {
					dx = 0;
					dy = 0;
				}
			}
		} else {
			if (isLedgeBlocked(col - 1, col - 2, row - 2, row - 3)) {
				dx = -2;
			} else if (isLedgeBlocked(col, col - 1, row - 2, row - 3)) {
				dx = -1;
			} else if (isLedgeBlocked(col + 1, col, row - 2, row - 3)) {
				dx = 0;
			} else if (anim == 22 || anim == 21) {
				if (isLedgeBlocked(col - 1, col - 2, row - 3, row - 4)) {
					dx = -2;
					dy = 1;
				} else if (isLedgeBlocked(col, col - 1, row - 3, row - 4)) {
					dx = -1;
					dy = 1;
				} else if (isLedgeBlocked(col + 1, col, row - 3, row - 4)) {
					dx = 0;
					dy = 1;
				} else if (isWallBlock(col - 1, col - 2, row - 1, row - 2)) {
					dx = -2;
					dy = 0;
				} else if (isWallBlock(col, col - 1, row - 1, row - 2)) {
					dx = -1;
					dy = 0;
				} else if (isWallBlock(col + 1, col, row - 1, row - 2)) {
					dx = 0;
					dy = 0;
				}
			}
		}
		// A ledge found places the actor at its corner, 256 units above the row line, in hanging
		// state 10. When dy is 0 it climbs at once with startStrike(1).
		if (dx != 999) {
			posX = (col + dx) << 12;
			posY = ((row + dy) << 12) - 256;
			state = 10;
			flags &= ~0x20000;
			if (dy == 0) startStrike(1);
			return;
		}
		// A wall ahead ends the jump standing. A floor under either column lands with anim 27.
		boolean wallLeft = isBlockingTile(tileAt(stTileCol, row));
		boolean wallCrnLeft = isBlockingTile(tileAt(stTileCol, row - 1));
		if (wallLeft || wallCrnLeft) {
			posX = col << 12;
			state = (1);
			return;
		}
		boolean floorLeft = isSolidTile(tileAt(col, row));
		boolean floorRight = isSolidTile(tileAt(col - 1, row));
		if (!floorLeft && !floorRight) {

		} else {
			posX = col << 12;
			posY = ((row) << 12) - 256;
			setAnim(27);
			state = 0;
			return;
		}
		// When the jump animation ends mid-air, it goes on to the wall-breaking subState 5 if
		// allowed, and to descent anim 23 otherwise.
		if (isAnimDone()) {
			if (anim == 23) {
				state = 1;
				return;
			}
			if (canBreakWall()) subState = 5;
			else subState = 2;
		}
	}

	/**
	 * True for keys 0x400|0x4, or for the one direction bit that matches facing bit 0: 0x8 when
	 * clear, 0x2 when set.
	 */
	private final static boolean checkMovingFlags(int keys, int mFlags) {
		if ((keys & (0x400 | 0x4)) != 0 || (keys & 0x8) != 0 && (mFlags & 1) == 0 || (keys & 0x2) != 0 && (mFlags & 1) != 0) return true;
		else return false;
	}

	/**
	 * Needs the facing or up input held, at least 10 energy, and tile 6 under the actor's
	 * position.
	 */
	private final boolean canBreakWall() {
		if (checkMovingFlags(GameCanvas.heldKeys, flags)) if (data[6] >= 10) if (6 == tileAt(posX >> 12, posY >> 12)) return true;
		return false;
	}

	/**
	 * When either column has a lip two rows up with a free row below it, y drops to 256 units
	 * above the next row line so the following ledge search lines up.
	 */
	private final void snapFrontEdge() {
		int col = (posX + 2048) >> 12;
		int row = posY >> 12;
		if (isBlockingTile(tileAt(col, row - 2)) && !isBlockingTile(tileAt(col, row - 1)) || isBlockingTile(tileAt(col - 1, row - 2)) && !isBlockingTile(tileAt(col - 1, row - 1))) posY = ((row + 1) << 12) - 256;
	}

	/**
	 * SubStates 1 and 0 pick the jump anims 21 and 22, 2 the descent anim 23, 5 a wall break that
	 * costs 10 energy, and 6 the anim 53 to anim 54 sequence that updateMonster sets on the hero.
	 */
	private final void updateWallJump() {
		switch (subState) {
		case 1:
			snapFrontEdge();
			updateLeapTarget(21);
			break;
		case 0:
			snapFrontEdge();
			updateLeapTarget(22);
			break;
		case 2:
			updateLeapTarget(23);
			break;
		case 5:
			if (canBreakWall()) {
				data[6] -= 10;
				updateLeapTarget(38);
				break;
			}
			subState = 2;
			break;
		case 6:
			setAnim(53);
			moveByAnim();
			if (isAnimDone()) {
				setAnim(54);
				subState = 2;
			}
			break;
		}
	}

	/**
	 * Hanging shows anim 35. Up or the facing key climbs through anim 36 and state 12, the down
	 * group lets go (onto a ladder tile ahead if there is one), and any other input keeps hanging.
	 */
	private final void updatePushWait() {
		setAnim(35);
		// These three empty branches send their inputs past the else, to the climb at the end.
		if ((GameCanvas.pressedKeys & (0x400 | 0x4)) != 0);
		else if ((GameCanvas.pressedKeys & 0x8) != 0 && (flags & 1) == 0);
		else if ((GameCanvas.pressedKeys & 0x2) != 0 && (flags & 1) != 0);
		else {
			if ((GameCanvas.pressedKeys & (0x900)) != 0) {
				int col = (posX + 2048) >> 12;
				int checkCol = col + ((flags & 1) == 0 ? 1 : -2);
				if (tileAt(checkCol, posY >> 12) == 5) {
					setAnim(39);
					posX = checkCol << 12;
				}
				state = 1;
			}
			return;
		}
		setAnim(36);
		state = 12;
		subState = 1;
	}

	/**
	 * Cyclers with both waits non-negative follow the global clock. A negative wait makes them
	 * counter-driven, changed only by onEvent.
	 */
	private final void updateAll() {
		int oldState = state;
		if (data[0] >= 0 && data[2] >= 0) pickRandomState();
		else updateCycle();
		resolveCollisions();
		// Type 131082 vibrates, plays a sound and shakes the screen each time it re-enters phase
		// 0.
		if (type == 131082) {
			if (state == 0) if (oldState != 0) {
				GameCanvas.vibrate();
				GameCanvas.playSound(8);
				GameCanvas.setShake(8);
			}
		}
	}

	/**
	 * A countdown moves only while positive. A wait of 0 or below, such as -1, holds its phase
	 * until onEvent moves it.
	 */
	private final void updateCycle() {
		switch (state) {
		case 0:
			if (subState > 0) {
				--subState;
				if (subState == 0) state = 1;
			}
			break;
		case 1:
			if (isAnimDone()) {
				state = 2;
				subState = data[2];
			}
			break;
		case 2:
			if (subState > 0) {
				--subState;
				if (subState == 0) state = 3;
			}
			break;
		case 3:
			if (isAnimDone()) {
				state = 0;
				subState = data[0];
			}
			break;
		}
		setAnim((data[4] << 2) + state);
	}

	/**
	 * The phase is computed from GameCanvas.frameNumber rather than stored, so cyclers with equal
	 * data stay in step and data[5] offsets them. With durations 10, 4, 20 and 4, a clock of 12
	 * gives phase 1 on frame 2.
	 */
	private final void pickRandomState() {
		int wait = data[0];
		int anim1 = wait + data[1];
		int anim2 = anim1 + data[2];
		int total = anim2 + data[3];
		// A total of zero would make this remainder fail, so data[0..3] are expected to sum above
		// zero.
		int s = (GameCanvas.frameNumber + data[5]) % total;
		int phaseFrame = 0;
		if (s < wait) state = 0;
		else if (s < anim1) {
			state = 1;
			phaseFrame = s - wait;
		} else if (s < anim2) {
			state = 2;
		} else {
			state = 3;
			phaseFrame = s - anim2;
		}
		setAnim((data[4] << 2) + state);
		// Set after setAnim because setAnim keeps the frame when the animation does not change.
		// The animated phases follow elapsed ticks, and wait phases show frame 0.
		frame = phaseFrame;
	}

	/**
	 * Type 7 hurts only in phase 0. Type 131082 always pushes, trims 1024 units from each side,
	 * and deals 1000 damage in phase 3.
	 */
	private final void resolveCollisions() {
		int[] box;
		switch (type) {
		case 7:
			if (state == 0) {
				box = getBounds();
				// The box covers all data[6] copies. With 3 copies 4096 apart, the right edge
				// grows by 8192, and a negative spacing grows the left edge instead.
				if (data[7] > 0) box[2] += (data[6] - 1) * data[7];
				else box[0] += (data[6] - 1) * data[7];
				hitTarget(box, hero);
				for (int i = 0; i < GameCanvas.pickupCount; ++i) {
					hitTarget(box, GameCanvas.pickups[i]);
				}
			}
			break;
		case 131082: {
			box = getBounds();
			if (data[7] > 0) box[2] += (data[6] - 1) * data[7];
			else box[0] += (data[6] - 1) * data[7];
			box[0] += 1024;
			box[2] -= 1024;
			pushTargetAside(box, hero);
			for (int i = 0; i < GameCanvas.pickupCount; ++i) {
				pushTargetAside(box, GameCanvas.pickups[i]);
			}
			break;
		}
		}
	}

	private final void hitTarget(final int[] b0, Actor target) {
		if (target.health <= 0) return;

		final int b1[] = target.getBounds();
		// The target's own bounds array is reused with a fixed span of -2560 to +3584 around its
		// x, and its top and bottom are trimmed.
		b1[0] = target.posX - 2560;
		b1[2] = target.posX + 3584;
		b1[1] += 2048;
		b1[3] -= 1536;

		// The shared climbing flag shifts the span one tile toward the target's facing.
		if (climbing) {
			if ((target.flags & 0x1) != 0) {
				b1[0] += 1 << 12;
				b1[2] += 1 << 12;
			} else {
				b1[0] -= 1 << 12;
				b1[2] -= 1 << 12;
			}
		}
		if (intersects(b0, b1)) target.takeDamage(10);
	}

	/**
	 * Uses a narrow span of 2048 each side of the target. Unless in phase 3, the target is moved
	 * one tile past the nearer edge.
	 */
	private final void pushTargetAside(int[] b0, Actor target) {
		if (target.health <= 0) return;

		final int b1[] = target.getBounds();
		b1[0] = target.posX - (1 << 11);
		b1[2] = target.posX + (1 << 11);

		if (intersects(b0, b1)) {
			if (state == 3) {
				target.takeDamage(1000);
				return;
			}
			// The hero is pushed back out the side it came from, using its previous x. Coming from
			// 8000 into a box spanning 10000 to 20000 at x 12000, cx becomes 20000, so x is set to
			// 10000 - 4096 = 5904.
			int cx = b0[0] + b0[2] >> 1;
			if (target == hero) {
				if (hero.data[16] > target.posX) cx = b0[0];
				if (hero.data[16] < target.posX) cx = b0[2];
			}
			if (target.posX > cx) {
				if (target.posX < b0[2] + 0x1000) target.posX = (b0[2] + 0x1000);
			} else if (target.posX > b0[0] - 0x1000) {
				target.posX = (b0[0] - 0x1000);
			}
		}
	}

	/**
	 * The parameter named flags shadows the field. Codes 0 and 1 open or close a counter-driven
	 * cycler, and codes 2 and 3 count data[8] up or down, firing 0 at data[5] and 1 at 0.
	 */
	private final void onEvent(int flags) {
		int r = 0;
		// A wait of -2 reacts to the code in any phase, while -1 reacts only while the cycler
		// rests in the matching wait.
		switch (flags) {
		case 0: {
			if (data[0] == -2) {
				r = 2;
				break;
			}
			if (data[2] == -2) {
				r = 1;
				break;
			}
			if (state == 0) {
				if (data[0] == -1) {
					r = 2;
					break;
				}
			} else if (state == 2) if (data[2] == -1) {
				r = 1;
				break;
			}
			break;
		}
		case 1: {
			if (data[0] == -2) {
				r = 1;
				break;
			}
			if (data[2] == -2) {
				r = 2;
				break;
			}
			break;
		}
		case 2: {
			++data[8];
			if (data[8] == data[5]) onEvent(0);
			break;
		}
		case 3: {
			--data[8];
			if (data[8] == 0) onEvent(1);
			break;
		}
		}
		switch (r) {
		case 1: {
			switch (state) {
			case 2:
				subState = (0);
				state = (3);
				setAnim(data[4] * 4 + (state));
				break;
			case 1: {
				subState = (0);
				state = (3);
				int i = frame;
				setAnim(data[4] * 4 + (state));
				// Reversing mid-animation mirrors the frame so the reverse animation resumes at
				// the same point. Frame 1 of 6 becomes frame 4.
				frame = GameCanvas.getPartId(attr, anim) - i - 1;
				break;
			}
			}
			break;
		}
		case 2: {
			switch (state) {
			case 0:
				subState = (0);
				state = (1);
				setAnim(data[4] * 4 + (state));
				break;
			case 3: {
				subState = (0);
				state = (1);
				int i = frame;
				setAnim(data[4] * 4 + (state));
				frame = GameCanvas.getPartId(attr, anim) - i - 1;
				break;
			}
			}
			break;
		}
		}
	}

	/**
	 * A solid tile at (col, row), with free tiles above it and at both rows of the right column.
	 */
	public final static boolean isWallBlock(int col, int right, int row, int up) {
		if (isSolidTile(tileAt(col, row))) if (!isSolidTile(tileAt(col, up))) if (!isSolidTile(tileAt(right, row))) if (!isSolidTile(tileAt(right, up))) return true;
		return false;
	}

	/**
	 * Adds three free rows below row in the right column, so the wall top sits above a drop.
	 */
	public final static boolean isLedgeBlocked(int col, int right, int row, int up) {
		if (isWallBlock(col, right, row, up)) if (!isSolidTile(tileAt(right, row + 1))) if (!isSolidTile(tileAt(right, row + 2))) if (!isSolidTile(tileAt(right, row + 3))) return true;
		return false;
	}

	/**
	 * this.state -1 fires GameCanvas.onEvent, and -2 moves the camera. Both act only on the tick
	 * the hero enters, when subState goes from 0 to 1. An odd data[4] removes the trigger after
	 * firing.
	 */
	private final void updateTrigger() {
		// With effects off, a data[4] of 2 disables every trigger except camera triggers.
		if (!GameCanvas.effectsOn) if (data[4] == 2) if (state != -2) return;
		// The local state is the proximity flag from before this tick and hides the field, so the
		// field appears below as this.state.
		int state = subState;
		updateHeroProximity();
		switch (this.state) {
		case -1:
			if (state == 0 && subState == 1) {
				// An event id of 0xFF is held back while either neighbour is within 4 tiles of the
				// hero: health counts 30 ticks, and resetting subState repeats the entry edge each
				// tick until the count runs out.
				if (data[2] == 0xFF) if (leftNeighbour != null && Math.abs(leftNeighbour.posX - hero.posX) < (1 << 14) || rightNeighbour != null && Math.abs(rightNeighbour.posX - hero.posX) < (1 << 14)) health = 30;
				if (health > 0) {
					--health;
					subState = 0;
					return;
				}
				GameCanvas.onEvent(data[2], data[3]);
			}
			break;
		case -2:
			if (state == 0 && subState == 1) {
				boolean fx = false;
				switch (data[4]) {
				case 0:
				case 1:
					fx = (hero.flags & 0x1) != 0;
					break;
				case 2:
				case 3:
					fx = true;
					break;
				case 4:
				case 5:
					fx = false;
					break;
				}
				GameCanvas.setCamera(data[2] * 2 / 1, data[3] * 2 / 1, fx);
			}
			break;
		}
		// Again this compares the previous and current proximity, so removal also happens only on
		// the entry tick.
		if (state == 0 && subState == 1) if (data[4] % 2 != 0) GameCanvas.removeObject(this);
	}

	/**
	 * On entry the text is rendered once into an offscreen image. On leaving, activeLabel clears
	 * and every dirty flag is set.
	 */
	private final void prepareLabel() {
		if (!GameCanvas.effectsOn) return;
		int state = subState;
		updateHeroProximity();
		if (state == 0 && subState == 1) {
			frame = frameTimer = 0;
			if (data[5] >= 0) {
				activeLabel = data[5];
				labelText = GameCanvas.getString(3, data[5]);
				labelLines = GameCanvas.countLines(labelText);
				// 96 pixels wide and 8 pixels per line plus one, so three lines make 96 by 25.
				labelImage = Image.createImage(96, labelLines * 8 + 1);
				// screenGraphics is swapped to the image so drawTextBlock draws into it, then
				// restored.
				Graphics gg = GameCanvas.screenGraphics;
				GameCanvas.screenGraphics = labelImage.getGraphics();
				GameCanvas.screenGraphics.setColor(0x2b210f);
				GameCanvas.screenGraphics.fillRect(0, 0, 96, labelLines * 8 + 1);
				GameCanvas.drawTextBlock(labelText, 48, 0, 17);
				GameCanvas.screenGraphics = gg;
			}
		} else if (state == 1) if (subState == 0) if (data[5] >= 0) {
			activeLabel = -1;
			GameCanvas.dirtyFlags = -1;
		}
	}

	private final void updateHeroProximity() {
		if (hero.health <= 0) {
			subState = 0;
			return;
		}
		int hb[] = hero.getBounds();
		int selfX = data[0];
		int selfY = data[1];
		// Entering needs overlap with the box from posX, posY to data[0], data[1]. Leaving needs
		// the hero to be more than 4096 units outside, so jitter at the border does not
		// re-trigger.
		if (subState != 0) {
			if (hb[0] > selfX + 0x1000 || hb[2] < posX - 0x1000 || hb[1] > selfY + 0x1000 || hb[3] < posY - 0x1000) {
				subState = 0;
				return;
			}
		} else if (!(hb[0] > selfX)) if (!(hb[2] < posX)) if (!(hb[1] > selfY)) {
			if (!(hb[3] < posY)) subState = 1;
		}
	}

	/**
	 * The hero's or any pickup's position inside the box presses it. Leaving starts a countdown of
	 * data[2] ticks, after which the release event fires.
	 */
	private final void updateAlert() {
		int[] bb = getBounds();
		boolean trigger = false;
		if (containsPoint(hero.posX, hero.posY, bb)) trigger = true;
		for (int i = 0; i < GameCanvas.pickupCount && !trigger; ++i) {
			Actor o = GameCanvas.pickups[i];
			if (containsPoint(o.posX, o.posY, bb)) {
				trigger = true;
			}
		}
		// Only the first press fires, with code 2 for variant 2 and 0 otherwise. While pressed,
		// subState stays -1 so the countdown waits.
		if (trigger) {
			if (state == 0) {
				state = 1;
				subState = -1;
				GameCanvas.onEvent(data[0], data[1] == 2 ? 2 : 0);
				GameCanvas.playSound(3);
			} else subState = -1;
		} else if (state == 1) if (subState < 0) subState = data[2];
		// With data[2] of 5, the release counts 5 down to 0 over five ticks and fires code 3 or 1
		// on the sixth.
		if (state == 1) if (subState >= 0) {
			if (subState == 0) {
				state = 0;
				GameCanvas.onEvent(data[0], data[1] == 2 ? 3 : 1);
			}
			--subState;
		}
		// Shows the pressed or released frame of this variant, matching the constructor's layout.
		frame = (data[1] << 1) + state;
	}

	/**
	 * State 0 waits for contact, 1 hides a used respawning item for 100 ticks, 2 waits for a
	 * strike with anim 46, and 3 fades over 10 ticks before removal.
	 */
	private final void updatePickupState() {
		switch (state) {
		case 0:
			if (intersects(hero.getBounds(), getBounds())) {
				GameCanvas.playSound(7);
				if (subState == 0) {
					GameCanvas.flashTimer = 20;
					hero.health = 100;
					hero.data[6] = 100;
				} else if (subState == 2) {
					hero.data[6] = 100;
				}
				// A kind 2 item with zero health respawns: it hides through flag 0x800000 and
				// counts down in state 1 instead of being removed.
				if (health == 0 && subState == 2) {
					health = 100;
					flags |= 0x40800000;
					state = 1;
					return;
				}
				GameCanvas.removeObject(this);
				return;
			}
			break;
		case 1: {
			--health;
			if (health <= 0) {
				health = 0;
				flags &= ~0x40800000;
				state = 0;
				return;
			}
			break;
		}
		case 2:
			if (hero.anim == 46) if (intersects(hero.getBounds(), getBounds())) {
				if (subState == 1) {
					GameCanvas.onEvent(data[0], data[1]);
				} else {
					int[] aa = {subState, data[0], data[1]};
					// Struck kinds other than 1 leave a new type 17 actor of the same kind at this
					// spot, with health -1.
					Actor a = new Actor(17, 4, posX >> 8, posY >> 8, aa);
					a.health = (-1);
				}

				spawnPending = true;
				health = 10;
				flags |= 0x40000000;
				state = 3;
				return;
			}
			break;
		case 3:
			--health;
			if (health <= 0) {
				GameCanvas.removeObject(this);
			}
			break;
		}
	}

	/**
	 * False when any of the four tiles in the two columns at the feet row and the row above
	 * blocks. checkTop adds the row above those, for three rows in all.
	 */
	private final boolean isPathClear(boolean checkTop) {
		int col = ((posX + 2048) >> 12);
		int row = (posY >> 12);
		if (isBlockingTile(tileAt(col, row)) || isBlockingTile(tileAt(col, row - 1)) || isBlockingTile(tileAt(col - 1, row)) || isBlockingTile(tileAt(col - 1, row - 1))) return false;
		if (checkTop) if (isBlockingTile(tileAt(col, row - 2)) || isBlockingTile(tileAt(col - 1, row - 2))) return false;
		return true;
	}

	/**
	 * For monsters, data[1] and data[2] hold the position from the start of this tick. When
	 * blocked, it restores them and escapes sideways or moves into strike state 3, and a dead
	 * monster goes to state 10.
	 */
	private final void updateReposition() {
		if (!isPathClear(true)) {
			posX = data[1];
			posY = data[2];
			int col = ((posX + 2048) >> 12);
			int row = (posY >> 12);
			if (state == 6 || state == 4 || state == 12) {
				state = (4);
				if (isBlockingTile(tileAt(col, row))) {
					state = (10);
					return;
				} else if (isBlockingTile(tileAt(col - 1, row))) {
					// Moves a whole tile at a time, away from the blocked column, until the body
					// fits, ignoring head height.
					while (!isPathClear(false))
						posX += (1 << 12);
				} else {
					while (!isPathClear(false))
						posX -= (1 << 12);
				}
				snapToGround();
				setTimer(2 * 7);
			} else {
				state = (3);
				subState = (0);
				data[6] = (1);
			}
			if (health <= 0) {
				state = (10);
				checkFloor();
			}
		}
	}

	/**
	 * Records the current height as the fall start. With one floor tile missing, it shifts a tile
	 * toward the gap and starts falling, so the monster never stands half on an edge. Returns true
	 * when a fall began.
	 */
	private final boolean checkSlideEdge() {
		int col = ((posX + 2048) >> 12);
		int row = (posY >> 12);
		boolean stFloorLeft = isBlockingTile(tileAt(col, row + 1));
		boolean stFloorRight = isBlockingTile(tileAt(col - 1, row + 1));
		data[0] = posY;
		if (stFloorLeft & !stFloorRight) {
			posX -= (1 << 12);
			state = (7);
			return true;
		}
		if (!stFloorLeft & stFloorRight) {
			posX += (1 << 12);
			state = (7);
			return true;
		}
		if (!stFloorLeft & !stFloorRight) {
			state = (7);
			return true;
		}
		return false;
	}

	/**
	 * Clearing spawned on every type 5 object that produced this one lets it spawn again on the
	 * next onStep.
	 */
	private final void despawn() {
		GameCanvas.removeObject(this);
		GameCanvas.bonusCount++;
		releaseHeroIfClear();
		for (int i = 0; i < GameCanvas.objectCount; ++i) {
			if (GameCanvas.objects[i].type == 5 && GameCanvas.objects[i].spawned == this) GameCanvas.objects[i].spawned = null;
		}
	}

	/**
	 * Does nothing in state 0. The state switch handles each special state fully and returns,
	 * except state 14, which continues into the contact checks and the state 1 to 3 AI below.
	 */
	private final void updateMonster() {
		if (state == 0) return;
		data[1] = posX;
		data[2] = posY;
		// Three rows below the map bottom removes the monster through despawn.
		if (((posY >> 12) - 3) >= GameCanvas.mapHeight) {
			despawn();
			return;
		}
		// Health running out during seek, retreat or strike gives state 4 for 7 ticks before state
		// 10.
		if (state == 1 || state == 2 || state == 3) if (health <= 0) {
			state = (4);
			setTimer(0x07);
		}
		switch (state) {
		case 14: {
			setAnim(61);
			--data[6];
			flags |= 0xc0000000;
			if (data[6] < 0) {
				if (health <= 0) {
					state = (10);
				} else {
					state = (2);
					subState = (0);
					data[6] = (1);
					flags &= ~0xc0000000;
				}
			}
			checkSlideEdge();
			updateReposition();
			break;
		}
		case 7:
			if (anim != 59 && anim != 62 && anim != 52) setAnim(26);
			flags |= 0xc0000000;
			posY += (1 << 11);
			if ((posY >> 12) >= GameCanvas.mapHeight) {
				despawn();
				return;
			}
			// Tests the tile one pixel below the feet.
			if (isSolidTile(tileAt(posX >> 12, ((posY >> 8) + 1) >> 4))) {
				// A monster that lands more than 5 tiles below data[0], where its fall began, is
				// knocked out instead of recovering.
				if ((posY - data[0]) > (1 << 12) * 5) {
					state = (4);
					health = 0;
				} else {
					state = (2);
					subState = (0);
				}
				data[6] = (7);
				return;
			}
			updateReposition();
			return;
		// State 10 slides off any edge first, then plays anim 64 and despawns when it ends.
		case 10:
			if (checkSlideEdge()) {
				posY += (1 << 11);
				setAnim(64);
				return;
			}

			setAnim(64);
			if (isAnimDone()) {
				despawn();
			}
			return;
		case 6: {
			setAnim(59);
			moveByAnim();
			flags |= 0xc0000000;
			if (isAnimDone()) {
				if (health <= 0) {
					state = (10);
				} else {
					state = (4);
				}
			}
			checkSlideEdge();
			updateReposition();
			return;
		}
		// A thrown monster has zero health, lies down for 35 ticks, and once the throw ends
		// returns the hero to stance 27.
		case 12: {
			setAnim(52);
			moveByAnim();
			health = (0);
			if (isAnimDone()) {
				state = (4);
				setTimer(0x07 * 5);
			}
			updateReposition();
			if (state != (12)) {
				hero.state = (27);
				hero.subState = (66);
				hero.setAnim(66);
			}
			return;
		}
		case 16:
			setAnim(59);
			moveByAnim();
			health = (0);
			if (isAnimDone()) {
				despawn();
			}
			return;
		case 4: {
			if (checkSlideEdge()) {
				posY += (1 << 11);
			}

			if (health <= 0) data[6] = (0);
			--data[6];
			setAnim(62);
			if (data[6] <= 0) {
				if (health <= 0) state = (10);
				else {
					state = (2);
					subState = (0);
					data[6] = (1);
					flags &= ~0xc0000000;
				}
			}
			checkSlideEdge();
			updateReposition();
			return;
		}
		case 5: {
			setAnim(63);
			if (isAnimDone()) {
				despawn();
			}
			return;
		}
		// State 8 tracks the hero's anim 53. From frame 2 it turns opposite to the hero's facing
		// and goes to state 16, which despawns after anim 59.
		case 8:
			if (hero.anim == 53) {
				if (hero.frame >= 2) {
					flags &= ~0x1;
					flags |= ~hero.flags & 0x1;
					state = 16;
					return;
				}
			} else {
				state = (2);
				subState = (0);
			}
			return;
		}
		if (checkSlideEdge()) {
			return;
		}
		// Anim 56 moves only when the tile two columns away on the far side is solid, so a
		// knocked-back monster stops at an edge.
		if (anim == 60) moveByAnim();
		if (anim == 56) {
			int col = (posX >> 12);
			int row = (posY >> 12);
			if (isSolidTile(tileAt(col + ((flags & 1) != 0 ? 2 : -2), row + 1))) moveByAnim();
		}
		// When flinch anim 58 or recoil anim 56 ends, the monster goes to strike state 3 at rest.
		if (anim == 58 || anim == 56) {
			if (!isAnimDone()) {
				checkSlideEdge();
				updateReposition();
				return;
			}
			state = (3);
			subState = (0);
			setAnim(66);
			if (data[6] < 0) data[6] = (1);
		}
		int heroAnim = hero.anim;
		// Contact counts within 10240 units vertically and 8192 horizontally. The hero gets flag
		// 0x100000 whenever getHitType is nonzero, even out of range.
		int type = getHitType();
		if (type != 0) {
			boolean inRange = false;
			hero.getBounds();
			getBounds();
			inRange = Math.abs(hero.posY - posY) < (1 << 12) * 2 + (1 << 11) && Math.abs(posX - hero.posX) < (1 << 12) * 2;
			if (inRange) {
				// The hero on anim 38 with bit 0x80 of playerFlags starts the takedown: the
				// monster enters state 8 and the hero state 8 with subState 6.
				if (heroAnim == 38) if ((playerFlags & 0x80) != 0) {
					GameCanvas.perfectCount++;
					state = (8);
					hero.state = 8;
					hero.subState = 6;
					updateReposition();
					return;
				}
				// Knocked down by the hero on anim 23 more than 6144 units below its data[0] while
				// this monster faces away, by anims 26 or 24, or by running or walking more than
				// 6144 units above this monster.
				if (((heroAnim == 23 && hero.posY - hero.data[0] > (1 << 11) * 3 && !isAheadOf(hero)) || heroAnim == 26 || heroAnim == 24 || (heroAnim == 3 || heroAnim == 4) && (posY - hero.posY) > (1 << 11) * 3) && anim != 26) {
					state = (6);
					setTimer(0x07);
					turnTowards(hero);
					updateReposition();
					return;
				}
				if (type == 1) {
					// push the hero out of the way
					int x = hero.posX;
					int push = 8192;
					if (hero.posX < posX) push = -8192;
					hero.posX = posX + push;
					int col = ((hero.posX + 2048) >> 12);
					int row = (hero.posY >> 12);
					if (!isSolidTile(tileAt(col - 1, row + 1)) || !isSolidTile(tileAt(col, row + 1))) {
						hero.posX += push >> 1;
						hero.flags &= ~0x80000;
						hero.setAnim(26);
						hero.state = 0;
					}
					if (!hero.isPathClear(true)) hero.posX = (x);
				} else if (type == 2) {
					// step away from the hero
					int x = posX;
					int push = 8192;
					if (hero.posX > posX) push = -8192;
					posX = hero.posX + push;
					if (!isPathClear(true)) posX = (x);
				}
			}
			hero.flags |= 0x100000;
		}
		switch (state) {
		case 1:
			updateSeek();
			break;
		case 2:
			updateRetreat();
			break;
		case 3:
			updateStrike();
			break;
		}
		if (anim == 66) {
			checkSlideEdge();
		}
		updateReposition();
	}

	/**
	 * u must be within radius horizontally, 10240 units vertically, and on the side faced. Equal x
	 * counts as in front.
	 */
	private final boolean isInRangeOf(Actor u, int radius) {
		if (Math.abs(posX - u.posX) > radius) return false;
		if (Math.abs(posY - u.posY) > 10 * 1024) return false;
		if ((flags & 1) == 0) {
			if (u.posX < posX) return false;
		} else if (u.posX > posX) return false;
		return true;
	}

	/**
	 * Reaching the player within data[5] switches to strike state 3 with a one-tick timer.
	 */
	private final boolean isInReach() {
		if (isInRangeOf(GameCanvas.player, data[5])) {
			state = (3);
			subState = (0);
			data[6] = (1);
			return true;
		}
		return false;
	}

	/**
	 * subState 0 idles, 2 waits out data[6] and then walks, and 1 walks toward data[7], data[8]
	 * until within one tile.
	 */
	private final void updateSeek() {
		flags &= ~0xc0000000;
		data[5] = data[(12)];
		if (isInReach()) return;
		switch (subState) {
		case 0:
			setAnim(0);
			break;
		case 2: {
			--data[6];
			if (data[6] <= 0) {
				subState = (1);
			}
			setAnim(0);
			break;
		}
		case 1: {
			// A target on another row is replaced by the current position, so the walk only
			// follows targets on its own height.
			if (data[8] != posY) {
				data[7] = posX;
				data[8] = posY;
				subState = (0);
				break;
			}
			if (Math.abs(posX - data[7]) < (1 << 12)) {
				subState = (0);
				return;
			}
			if (posX < data[7]) {
				flags &= ~0x1;
			} else flags |= 0x1;
			setAnim(3);
			moveByAnim();
			break;
		}
		}
	}

	/**
	 * The reach is twice data[12]. subState 0 waits, 1 backs off while within reach, and 2 waits
	 * 14 ticks before seeking again.
	 */
	private final void updateRetreat() {
		Actor pl = GameCanvas.player;
		data[5] = data[(12)] * 2;
		switch (subState) {
		case 0:
			setAnim(66);
			turnTowards(hero);
			--data[6];
			if (data[6] <= 0) {
				if (!isInRangeOf(pl, data[5])) {
					state = (1);
					subState = (1);
					break;
				}
				subState = (1);
			}
			break;
		case 1:
			turnTowards(hero);
			// 50 << 8 is 50 pixels, the same close range that gives distance class 1.
			if (isInRangeOf(pl, 50 << 8)) {
				state = (3);
				subState = (0);
				data[6] = (1);
				break;
			}
			if (!isInRangeOf(pl, data[5])) {
				subState = (2);
				setTimer(0x07 * 2);
				break;
			}
			// Backs off with anim 44 only while hasFloorRun finds three columns of floor and
			// headroom. Otherwise it waits 7 ticks.
			if (hasFloorRun(3, true)) {
				setAnim(44);
				moveByAnim();
			} else {
				subState = 0;
				setTimer(7);
			}
			break;
		case 2:
			--data[6];
			if (data[6] > 0) setAnim(66);
			if (data[6] <= 0) {
				if (!isInRangeOf(pl, data[5])) {
					state = (1);
					subState = (1);
				}
			}
			break;
		}
	}

	/**
	 * A hero guarding on anim 55 and facing the monster takes nothing, and a hit needs the hero
	 * within 50 pixels.
	 */
	private final void hitHero(int damage) {
		if (hero.anim == 55) if (hero.isAheadOf(this)) return;
		if (Math.abs(hero.posX - posX) <= 50 * 256) hero.takeDamage(damage);
	}

	private final void tryAttackHit(int anim, int frame, int damage) {
		// Only the hero's two current neighbours may attack. Any other monster goes back to the
		// close-range check in subState 3.
		if (!(this == leftNeighbour || this == rightNeighbour)) {
			subState = (3);
			return;
		}
		if (hero.health <= 0) return;
		if (hitCooldown > 0) return;
		setAnim(anim);
		// The hit lands on the first tick of the given frame. A hero on anim 55 or 56 facing the
		// monster parries: it enters recoil state 46, the monster staggers in subState 4, and
		// stampTime opens the counter window.
		if (this.frame == frame) if (frameTimer == 0) {
			if (hero.isAheadOf(this) && hero.isStrikeAction()) {
				hero.state = 46;
				hero.data[7] = -1;
				subState = 4;
				stampTime = GameCanvas.frameNumber;
				GameCanvas.vibrate();
				GameCanvas.playSound(4);
			} else {
				hitHero(damage);
			}
		}
		// The shared cooldown of 6 applies to all monsters, so the next attack from either side
		// waits.
		if (isAnimDone()) {
			subState = (3);
			hitCooldown = (0x07 - 1);
		}
	}

	/**
	 * data[6] is the monster's general countdown, read by every timed state.
	 */
	public final void setTimer(int time) {
		data[6] = (time);
	}

	/**
	 * Enters the attack subState with a 7-tick timer, except when it is already attacking.
	 */
	public final void startWaiting() {
		if (subState != (1)) {
			state = (3);
			subState = (1);
			setTimer(0x07);
		}
	}

	/**
	 * True when that actor is already in the attack subState, so at most one neighbour starts an
	 * attack at a time.
	 */
	private final boolean isWaitingTarget(Actor that) {
		if (that == null) return false;
		if (that.state == (3)) if (that.subState == (1)) return true;
		return false;
	}

	/**
	 * subState 1 attacks with anim 60, landing 30 damage on frame 7. 0 waits and chooses, 3 checks
	 * range after an attack, and 4 staggers after a parry.
	 */
	private final void updateStrike() {
		Actor pl = GameCanvas.player;
		data[5] = data[(12)] * 2;
		switch (subState) {
		case 1:
			tryAttackHit(60, 7, 30);
			break;
		case 0:
			--data[6];
			moveByAnim();
			if (data[6] > 0) setAnim(66);
			turnTowards(hero);
			// Beyond 50 << 9 (25600 units) the monster retreats instead.
			if (!isInRangeOf(pl, 50 << 9)) {
				state = (2);
				subState = (0);
				setTimer(0x07 * 2);
			}
			// A branch that sets no new timer leaves data[6] at or below zero, so another roll
			// happens on the next tick.
			if (data[6] <= 0) {
				// The roll is split into bands. With data[10] 30, data[14] 25 and data[13] 30, a
				// roll of 40 steps in (anim 45), 70 steps back (anim 44), and 90 waits 7 ticks.
				int i = randomPercent();
				int dist = Math.abs(hero.posX - posX);
				if (i < data[10]) {
					if (hitCooldown <= 0) if (!isWaitingTarget(leftNeighbour) && !isWaitingTarget(rightNeighbour)) startWaiting();
					else break;
				} else if (i < data[10] + data[14]) {
					if (dist < 24 * 1024) if (hasFloorRun(4, false)) if (isAnimDone() || anim == 66) {
						setAnim(45);
						break;
					}
				} else if (i < data[10] + data[14] + data[13]) {
					if (dist > 12 * 1024) if (hasFloorRun(4, true)) if (isAnimDone() || anim == 66) {
						setAnim(44);
						break;
					}
				} else setTimer(0x07);
				break;
			}
			break;
		case 3:
			if (isInRangeOf(pl, 50 << 8)) {
				setAnim(66);
				subState = (0);
				setTimer(0x07);
				break;
			}
			state = (2);
			subState = (1);
			break;
		case 4:
			setAnim(57);
			moveByAnim();
			if (isAnimDone()) {
				subState = (0);
				setTimer(0x07);
			}
			break;
		}
	}

	public final void onStep(int from) {
		switch (type) {
		case 7:
		case 131082:
			onEvent(from);
			break;
		case 5:
			if (spawned == null) {
				GameCanvas.playSound(6);
				// Spawns 8 pixels above this object, passing its stored config, and only while its
				// previous monster is gone.
				spawned = new Actor(458754, 5, posX >> 8, (posY >> 8) - 8, data);
			}
			break;
		}
	}

	/**
	 * Flag 0x800000 hides any actor. Several types move their position temporarily for the draw
	 * and put it back afterwards.
	 */
	public final void render() {
		if ((flags & 0x800000) != 0) return;
		int x0;
		switch (type) {
		case 7:
		case 131082: {
			x0 = posX;
			// Draws data[6] copies, shifting x by data[7] each time, and then restores x.
			for (int i = 0; i < data[6]; ++i) {
				drawSprite();
				posX += data[7];
			}
			posX = x0;
			return;
		}
		// Drawn at the stored spot data[2], data[3] only while the hero is inside the trigger box.
		case 13: {
			if (subState == 1) {
				int x = posX;
				posX = data[2];
				int y = posY;
				posY = data[3];
				drawSprite();
				posX = x;
				posY = y;
			}
			return;
		}
		case 262145: {
			posY += 2048;
			drawSprite();
			posY -= 2048;
			return;
		}
		case 19:
			if (!GameCanvas.effectsOn) return;
			break;
		case 458754:
			// The palette row is data[4]-1 for this draw only, then reset to -1 so other sprites
			// with the same sprite index draw normally.
			GameCanvas.paletteState[attr] = data[4] - 1;
			posY += 2048;
			drawSprite();
			posY -= 2048;
			GameCanvas.paletteState[attr] = -1;
			return;
		}
		drawSprite();
	}

	private final static int tileAt(int col, int row) {
		return GameCanvas.tileAt(col, row);
	}

	/**
	 * Half-tile coordinates, as from pos >> 11, become tile coordinates.
	 */
	private final static int tileAtHalf(int col, int row) {
		return GameCanvas.tileAt(col >> 1, row >> 1);
	}

	/**
	 * Pixel coordinates, as from pos >> 8, become tile coordinates; there are 16 pixels per tile.
	 */
	private final static int tileAtCoarse(int col, int row) {
		return GameCanvas.tileAt(col >> 4, row >> 4);
	}

	/**
	 * Only tile 8 is solid floor. The ladder tile 5 and tile 6 checked by canBreakWall are not.
	 */
	private final static boolean isSolidTile(int tile) {
		if (tile == 8) return true;
		else return false;
	}

	/**
	 * Tile 8 and the value -1 block movement.
	 */
	private final static boolean isBlockingTile(int tile) {
		if (tile == 8) return true;
		if (tile == -1) return true;
		return false;
	}

	/**
	 * Lifts the actor one pixel at a time while the half-tile at its feet, just left of x or at x,
	 * is solid floor. It returns the pixels raised, so feet 3 pixels into the floor give 3.
	 */
	private final int settleDepth() {
		final int col = (posX >> 8) - 1 >> 3;
		final int colWide = posX >> 11;
		final int row = posY >> 11;
		int i = 0;
		boolean check = false;
		boolean floorLeft = false;
		boolean floorRight = false;
		int tile = tileAtHalf(col, row);
		floorLeft = isSolidTile(tile);
		tile = tileAtHalf(colWide, row);
		floorRight = isSolidTile(tile);
		check = floorLeft || floorRight;
		if (check) {
			do {
				++i;
				posY -= 1 << 8;
				check = false;
				tile = tileAtHalf(col, posY >> 11);
				floorLeft = isSolidTile(tile);
				tile = tileAtHalf(colWide, posY >> 11);
				floorRight = isSolidTile(tile);
				if (floorLeft || floorRight) check = true;
			} while (check);
			return i;
		}
		return i;
	}

	/**
	 * The layout is serial, position, velocity, flags, state, subState, health, anim, frame,
	 * timer, then the data slots. type, attr and the static fields are not saved.
	 */
	public final int[] saveState() {
		int n = 0;
		if (this.data != null) n = this.data.length;
		int[] r = new int[12 + n];
		r[0] = serial;
		r[1] = posX;
		r[2] = posY;
		r[3] = velX;
		r[4] = velY;
		r[5] = flags;
		r[6] = state;
		r[7] = subState;
		r[8] = health;
		r[9] = anim;
		r[10] = frame;
		r[11] = frameTimer;
		for (int i = 0; i < n; ++i) r[12 + i] = this.data[i];
		return r;
	}

	/**
	 * Slot 0 is skipped. Every trailing slot is written into data, so the target must have a data
	 * array at least as long, as an actor of the same type does.
	 */
	public final void loadState(int[] r) {
		posX = r[1];
		posY = r[2];
		velX = r[3];
		velY = r[4];
		flags = r[5];
		state = r[6];
		subState = r[7];
		health = r[8];
		anim = r[9];
		frame = r[10];
		frameTimer = r[11];
		int n = r.length - 12;
		for (int i = 0; i < n; ++i) this.data[i] = r[12 + i];
	}

	/**
	 * Candidates are the live entries of GameCanvas.pickups carrying flag 0x40000000 or collision
	 * bit 1, within one tile of the hero's height. The closest one on each side is kept, and an
	 * equal x counts on the right side.
	 */
	public static final void findNeighbours() {
		leftNeighbour = null;
		rightNeighbour = null;
		for (int i = 0; i < GameCanvas.pickupCount; ++i) {
			Actor a = GameCanvas.pickups[i];
			if ((a.flags & 0x40000000) != 0 || a.hasCollision(1)) if (a.health > 0) {
				int diff = Math.abs(hero.posY - a.posY);
				if (diff > 0x1000) continue;
				if (hero.posX > a.posX) {
					if (leftNeighbour == null || leftNeighbour.posX < a.posX) leftNeighbour = a;
				} else {
					if (rightNeighbour == null || rightNeighbour.posX > a.posX) rightNeighbour = a;
				}
			}
		}
		// The swap makes rightNeighbour the one in front of the hero whichever way it faces.
		if ((hero.flags & 0x1) != 0) {
			Actor aux = leftNeighbour;
			leftNeighbour = rightNeighbour;
			rightNeighbour = aux;
		}
	}

	/**
	 * The hero leaves the 0x80000 mode with anim 43 only when no pickup is within 6144 units
	 * vertically and 46080 horizontally, and no visible type 17 actor outside state 3 remains.
	 */
	public final static void releaseHeroIfClear() {
		for (int i = 0; i < GameCanvas.pickupCount; ++i) {
			Actor a = GameCanvas.pickups[i];
			if (Math.abs(hero.posY - a.posY) <= ((1 << 11) * 3)) if (Math.abs(hero.posX - a.posX) <= 46080) return;
		}
		for (int i = 0; i < GameCanvas.objectCount; ++i) {
			Actor a = GameCanvas.objects[i];
			if (a.type == 17) if (a.state != 3) if (a.hasCollision(4)) return;
		}
		if ((hero.flags & 0x80000) != 0) {
			hero.flags &= ~0x80000;
			hero.setAnim(43);
			hero.state = 0;
		}
	}

	/**
	 * Anims 55 and 56 are the stances tryAttackHit treats as a parry.
	 */
	public final boolean isStrikeAction() {
		if (anim == 55 || anim == 56) return true;
		return false;
	}

	/**
	 * 0 means no push, 1 pushes the hero aside, and 2 makes the monster step away. A monster on
	 * anim 48 or 61 never pushes, and hero anim 48 returns 0 only for the monster behind the hero.
	 */
	public final int getHitType() {
		if (this.anim == 48 || (this.anim == 61)) return 0;
		int heroAnim = hero.anim;
		if (heroAnim == 36) return 2;
		if (hero.state == 45 || heroAnim == 53 || heroAnim == 54 || heroAnim == 35 || heroAnim == 36 || heroAnim == 29 || heroAnim == 37) return 0;
		if (heroAnim == 47 || heroAnim == 46 || heroAnim == 49 || heroAnim == 51) return 0;
		if (heroAnim == 48) {
			if (this == leftNeighbour) return 0;
			return 2;
		}
		return 1;
	}

	/**
	 * Steps from the own column toward decreasing x when bit 0 is clear, reversed by invert or by
	 * facing. Each of steps columns needs solid floor and three free rows above it.
	 */
	public final boolean hasFloorRun(int steps, boolean invert) {
		int col = (posX >> 12);
		int dir = ((flags & 1) == 0 ? -1 : 1);
		int row = (posY >> 12) + 1;
		if (invert) dir = -dir;
		for (int step = 0; step < steps; ++step) {
			if (!isSolidTile(tileAt(col, row))) return false;
			if (isBlockingTile(tileAt(col, row - 1))) return false;
			if (isBlockingTile(tileAt(col, row - 2))) return false;
			if (isBlockingTile(tileAt(col, row - 3))) return false;
			col += dir;
		}
		return true;
	}

	/**
	 * The level in data[4] maps 1 to 50 and 2 to 75. Every other level gets 100.
	 */
	private final int getMaxHealth() {
		switch (data[4]) {
		case 1:
			return 50;
		case 2:
			return 75;
		}
		return 100;
	}

	/**
	 * The absolute value of the next random int, taken modulo 100 to feed the percent bands.
	 */
	public static final int randomPercent() {
		return Math.abs(GameCanvas.random.nextInt()) % 100;
	}

	/**
	 * True when the roll falls below the chance, so a chance of 0 never passes.
	 */
	public final static boolean rollChance(int actionChance) {
		if (randomPercent() < actionChance) return true;
		return false;
	}

}
