/*
 * Runs every level object through one class. A constructor turns a per-kind parameter array into
 * position, flags and the vars scratch array and registers the object with GameScreen. think then
 * advances the object's state machine by kind once per tick, and draw renders it. Coordinates are
 * fixed point with 8 fractional bits; a grid cell is 4096 units (coordinate >> 12), and drawSprite
 * scales world units by 5/8 to screen pixels. Static fields carry what objects share: the player,
 * the grid origin, the two enemies beside the player chosen each player tick, the camera shift and
 * the combo plan. Player, enemy, rope and trap code read and write each other's fields and vars
 * directly, so each vars index means something different for each kind.
 */
import javax.microedition.lcdui.Graphics;

// Game object: player, enemies, traps, ropes, triggers and effects share this class; "kind" selects the behaviour.
final class Sprite
{
  /**
   * Position and per-frame motion offset, both fixed point with 8 fractional bits. deltaX and
   * deltaY hold the offset last added by applyMotion, so it can be taken back before the next one
   * is applied.
   */
  int posX, posY, deltaX, deltaY;
  /**
   * Screen-pixel shift added by drawSprite, drawChain and drawShadow after a world position has
   * been scaled to the screen.
   */
  static int cameraX, cameraY;
  /**
   * collisionFlags is rebuilt by updateCollision: bit 1 marks an object close enough to take part,
   * and the value 15 (bits 1, 2, 4 and 8) marks one whose bounds fall inside the origin-relative
   * window, which is what hasFlag(4) tests elsewhere. mode starts as 1 before the level has
   * started and 2 after, and several kinds overwrite it.
   */
  int mode, kind, flags, param0, collisionFlags, id;
  /**
   * state and substate drive each kind's state machine. substate also serves as a countdown
   * (plates, traps), a saved event or animation number, or a palette index for kinds 19 and 20.
   * health doubles as a counter for spawners, event zones and switches.
   */
  int state, substate, health;
  BitmapFont spriteSet;
  /**
   * Animation position. A negative subFrame marks a sprite drawn without frame animation:
   * drawSprite then draws anim as an image part, or frame as a glyph when anim is also negative,
   * and advanceFrame leaves it alone.
   */
  int anim, frame, subFrame;
  /**
   * getBounds fills boundsBuf and normally returns boundsCopy, so a caller may widen or shift the
   * returned box for one test without changing the cached box.
   */
  int[] boundsBuf, boundsCopy;
  /**
   * Cache key for getBounds: the position and animation state at the last bounds computation.
   */
  int lastX, lastY, lastAnim, lastFrame, lastSub;
  /**
   * Per-kind parameters and scratch values; each constructor branch sizes the array, and the
   * update methods fix what each index means.
   */
  int[] vars;
  /**
   * Set by steerPlayer on the tick the player stands up from low posture and kept for one more
   * tick; stoodUpThisTick marks that first tick so the next steerPlayer call knows when to clear
   * justStoodUp.
   */
  boolean justStoodUp = false;
  boolean stoodUpThisTick = false;
  /**
   * Two-way link to another object: the rope the player hangs on, the enemy a spawner produced,
   * or, for kind 131080, a marker that the landing dust has already been spawned.
   */
  Sprite partner;

  /**
   * origin offsets positions in the window test of updateCollision. leftNeighbour and
   * rightNeighbour are chosen by pickNeighbours and then swapped to mean behind and in front of
   * the player's facing, not screen left and right.
   */
  static Sprite origin, player, leftNeighbour, rightNeighbour;
  /**
   * stanceCheck is set by a dying flyer and consumed by updateMovement, which then lets
   * checkPlayerFreed end fight mode.
   */
  static boolean cheatMode = false, stanceCheck = false;
  /**
   * Input history of the current combo. setPlan writes the input code at plan[step] and a 0 after
   * it, so step may be at most 2. Call sites mostly pass 4 with back, 5 with attack, 6 with
   * forward and 8 with down; updateMovement reads plan[0] to allow the down-then-attack move 61.
   */
  static int[] plan = new int[4];
  /**
   * Index of the next plan slot, -1 when no combo runs. A value of 1 or more means a combo is
   * under way: hitPlayer and chooseAttack then do nothing and isInterruptible returns false.
   */
  static int planIndex;
  /**
   * True when the queued state differs from the current stance; updateAi then writes 1 at
   * plan[planIndex].
   */
  static boolean planFlag;
  /**
   * Bit mask of unlocked moves, tested through ifUnlocked and directly: 0x2 move 61, 0x4 and 0x8
   * the longer close-range chains, 0x10 move 81, 0x40 the hop over an enemy from animation 31.
   */
  static int modeMask = 1;
  /**
   * Counts of consecutive setPlan calls with input 5 and with input 6; a different input resets
   * each. Five or more, with GameScreen.assistMode set, forces a counter in checkCounter.
   */
  static int pressCount, pressCountB;
  /**
   * waitTimer is the grace period in ticks around queued moves and the crouch. cooldown is shared
   * by all enemies: performAttack and combat set it to 6 after an attack and updatePlayerSpot
   * counts it down, so two enemies do not strike back to back. lastTimer records the tick of the
   * last counter.
   */
  static int waitTimer, cooldown, lastTimer;
  /**
   * Table indexed by whole degrees 0 to 180 through cosDeg; it must be filled before any rope or
   * chain code runs.
   */
  static short[] sinTable = null;

  Sprite() {}

  /**
   * A negative index yields no sprite set, and drawSprite then draws nothing for the object.
   */
  static BitmapFont spriteSetAt(int i)
  {
    if (i < 0) return null;
    return GameScreen.hudSheets[i];
  }

  /**
   * x and y are world pixels, shifted to fixed point here. Distance parameters are converted by
   * shifting and scaling by 8/5, the same factor applyMotion uses: 10 gives (10 << 8) * 8 / 5 =
   * 4096, exactly one grid cell.
   */
  Sprite(int kind, int setIndex, int x, int y, int[] params)
  {
    this.posX = x << 8;
    this.posY = y << 8;
    this.mode = GameScreen.levelStarted == 0 ? 1 : 2;
    this.kind = kind;
    this.spriteSet = spriteSetAt(setIndex);

    this.boundsBuf = new int[4];
    this.boundsCopy = new int[4];

    // Each branch reads a fixed number of params entries, so params must be at least that long;
    // only kind 12 accepts null.
    switch (this.kind) {
      case 0x000006:
      case 0x020008:
        this.setupFrames(params);
        break;
      // Spawner. vars receives params[1..] and is later passed whole as the parameter array of
      // each enemy it creates, so its layout follows the 0x070002 branch below.
      case 0x000005:
        this.param0 = params[0];
        this.vars = new int[params.length - 1];
        for (int j = 1; j < params.length; ++j) this.vars[j - 1] = params[j];

        this.subFrame = -1;
        // A negative vars[4] marks a spawner that waits for onEvent: its magnitude is kept in
        // substate as the event run when the wave is used up, state 1 skips the immediate spawn,
        // and flags 0xC0000000 are set. E.g. vars[4] = -7 leaves substate 7 and vars[4] 0.
        if (this.vars[0x4] < 0) {
          this.substate = -this.vars[0x4];
          this.vars[0x4] = 0;
          this.state = 1;
          this.flags |= 0xC0000000;
        } else {
          this.state = 0;
        }
        break;
      // Kind 15, handled by updateSwitch: vars keeps params[1] and params[2], substate picks the
      // behaviour (0 restores the player's health and energy, 2 works once), and values below 3
      // double as the animation shown.
      case 0x00000F:
        this.vars = new int[2];
        this.vars[0] = params[1];
        this.vars[1] = params[2];
        this.substate = params[0];
        if (this.substate < 3) {
          this.state = 0;
          this.setAnim(this.substate);
        }
        this.mode = 1;
        break;
      // Kind 19, drawn as a single glyph: anim and subFrame are -1, so drawSprite takes the glyph
      // path with params[1] as the glyph.
      case 0x000013:
        this.param0 = params[0];
        this.subFrame = -1;
        this.anim = -1;
        this.frame = params[1];
        // Flags 0x20800000: 0x800000 hides it in draw and 0x20000000 stops advanceFrame. onEvent
        // sets or clears 0x800000 later.
        if (params[2] == 0)
        {
          this.flags = 545259520;
        }
        this.mode = 1;
        break;
      // Pressure plate: vars[0] is the event number, vars[1] the variant (2 selects event
      // arguments 2 and 3 instead of 0 and 1), vars[2] the release delay in ticks.
      case 0x000009:
        this.vars = new int[4];
        this.vars[0] = params[0];
        this.vars[1] = params[1];
        this.vars[2] = params[2];
        this.state = 0;
        this.substate = -1;
        this.anim = -1;
        // Two frames per variant, chosen by state. Variant 1 in state 1 shows frame 3.
        // updatePlate recomputes the same formula every tick.
        this.frame = (this.vars[1] << 1) + this.state;
        this.subFrame = -1;
        this.mode = 1;
        break;
      // Rope: vars[0] is the length in links of half a cell, vars[1] the link at which the partner
      // hangs, vars[2] the swing speed and vars[3] the angle. Bit 0x01 of params[2] sets flag
      // 0x400000, a chain that hangs straight, never swings and is drawn vertically.
      case 0x00000A:
        this.vars = new int[6];
        this.vars[0] = params[0];
        this.vars[1] = 7;
        this.vars[2] = 0;
        // The angle is kept in degrees shifted left by 8 (see sinDeg(angle >> 8) in updateRope).
        // params[1] is in whole degrees.
        this.vars[3] = params[1] << 8;
        if ((params[2] & 0x01) != 0) this.flags |= 0x00400000;
        this.state = 0;
        this.substate = 1;
        this.subFrame = -1;
        break;
      // Effect: params[0] is the animation, params[1] extra flags (callers pass 0x40000000, adding
      // bit 1 to mirror), params[2] the mode. A null params keeps animation 0.
      case 0x00000C:
        this.state = 0;
        this.substate = 0;
        if (params != null) {
          this.setAnim(params[0]);
          this.flags |= params[1];
          this.mode = params[2];
        }
        break;
      // Kind 11: params[0] picks one of sprite sets 0 to 12, params[3] and params[4] the animation
      // and frame, and bits 0x02 and 0x04 of params[5] mirror horizontally and vertically through
      // flags 1 and 2.
      case 0x00000B:
        if (params[0] > 12) { return; } // sprite set out of range: the object is not registered
        else this.spriteSet = spriteSetAt(params[0]);
        this.setAnim(params[3]);
        this.frame = params[4];
        if ((params[5] & 0x02) != 0) this.flags |= 0x00000001;
        if ((params[5] & 0x04) != 0) this.flags |= 0x00000002;
        this.mode = 0;
        this.flags |= 0x00000020;
        break;
      // Flyer: two hits kill it (health 2). vars[3] keeps its starting height as the home point it
      // returns to, and vars[4] receives the home x when it first wakes in updateFlyer. params[0]
      // == 1 sets flag 1, facing -x.
      case 0x03000D:
        this.mode = 1;
        this.health = 2;
        this.flags = 1073741824;
        if (params[0] == 1) this.flags |= 0x00000001;
        this.vars = new int[5];
        this.vars[3] = this.posY;
        this.vars[1] = (params[1] << 8) * 8 / 5;
        this.vars[2] = (params[2] << 8) * 8 / 5;
        this.state = 0;
        break;
      // Player: flags 0xC2000000 include 0x2000000, which makes setAnim and advanceFrame apply
      // per-frame root motion. placeAt sets the rest of its state.
      case 0x040001:
        this.vars = new int[15];
        this.mode = 2;
        this.flags = -1040187392;
        break;
      // Enemy. vars[3] and vars[4] are patrol limits (swapped below so vars[3] <= vars[4]),
      // vars[5] and vars[6] the waits at those ends, vars[8] the type 1 to 10 that sets maxHealth
      // and palette, vars[12] the counter chance, vars[13] the attack chance, vars[16] and
      // vars[17] the step-in and back-off chances, and vars[15] the sight range.
      case 0x070002:
        this.mode = 1;
        this.vars = new int[18];
        this.vars[3] = (params[0] << 8) * 8 / 5;
        this.vars[4] = (params[1] << 8) * 8 / 5;
        this.vars[5] = params[2];
        this.vars[6] = params[3];
        this.vars[7] = params[4] >> 1;
        // Type from the last digit plus 1, sight range from the whole value: params[5] = 13 gives
        // type 4 (maxHealth 200) and range 12800, while params[5] = 3 gives type 4 and range
        // 38400.
        this.vars[8] = 1 + params[5] % 10;
        this.vars[12] = params[6];
        this.vars[13] = params[7];
        // params[8] packs two percentages: 2530 gives vars[16] = 30 and vars[17] = 25.
        this.vars[16] = params[8] % 100;
        this.vars[17] = params[8] / 100;
        if (params[5] > 10) this.vars[15] = 12800; else this.vars[15] = 38400;
        this.health = this.maxHealth();
        if (this.vars[3] > this.vars[4]) {
          int swap = this.vars[3];
          this.vars[3] = this.vars[4];
          this.vars[4] = swap;
        }
        this.flags = 33554432;
        if ((params[4] & 0x01) != 0) this.flags |= 0x00000001;
        this.vars[7] = 0;
        // vars[0] is still 0 in the fresh array, so findFloor runs and drops the enemy onto its
        // floor; vars[11] then records that height, which patrol substate 4 compares with the
        // current height to drop its limits after the enemy has moved vertically.
        this.findFloor();
        this.setAnim(0);
        this.state = 1;
        this.substate = 4;
        this.vars[11] = this.posY;
        break;
      // Event zone: the rectangle runs from the position to vars[0], vars[1]. vars[2] is the event
      // (600 hurts, 255 waits while enemies are near, 254 also sets the camera offset), vars[3]
      // its argument and vars[4] a notify switch.
      case 0x080010:
        this.vars = new int[5];
        this.vars[0] = this.posX + (params[0] << 8) * 8 / 5;
        this.vars[1] = this.posY + (params[1] << 8) * 8 / 5;
        this.substate = 0;
        this.vars[2] = params[2];
        this.vars[3] = params[3];
        this.vars[4] = params[4];
        // A mode of 2 is stored as 1 plus flag 0x100000, which makes updateEventZone ignore the
        // zone while hints are off.
        if (this.vars[4] == 2) {
          this.vars[4] = 1;
          this.flags |= 0x100000;
        }
        break;
      // Camera checkpoint: the same rectangle as an event zone. vars[2] and vars[3] are scaled by
      // 8/5 without the shift, and vars[5] selects the snap rule used in updateCheckpoint.
      case 0x080011:
        this.vars = new int[6];
        this.vars[0] = this.posX + (params[0] << 8) * 8 / 5;
        this.vars[1] = this.posY + (params[1] << 8) * 8 / 5;
        this.substate = 0;
        this.vars[2] = params[2] * 8 / 5;
        this.vars[3] = params[3] * 8 / 5;
        this.vars[5] = params[4];
        this.vars[4] = params[5];
        break;
      // Camera zone: vars[2] and vars[3] keep the spawn point where the optional sprite is drawn
      // while the player is inside. The zone starts at the spawn point moved by params[0..1] and
      // extends by params[2..3].
      case 0x080012:
        this.vars = new int[5];
        this.vars[2] = this.posX;
        this.vars[3] = this.posY;
        this.posX += (params[0] << 8) * 8 / 5;
        this.posY += (params[1] << 8) * 8 / 5;
        this.vars[0] = this.posX + (params[2] << 8) * 8 / 5;
        this.vars[1] = this.posY + (params[3] << 8) * 8 / 5;
        this.substate = 0;
        // A negative animation means no sprite; otherwise flag 0x20 is set and the animation
        // started.
        if (params[4] < 0)
        {
          this.spriteSet = null;
        }
        else
        {
          this.flags |= 0x20;
          this.setAnim(params[4]);
        }
        this.vars[4] = params[5];
        break;
    }

    GameScreen.addSprite(this);
  }

  /**
   * Trap setup for kinds 6 and 0x020008. vars[4] picks a group of four animations, one per phase 0
   * to 3 (variant 2 uses 8 to 11). vars[0] and vars[2] are the hold times of phases 0 and 2, while
   * vars[1] and vars[3] take the frame counts of phases 1 and 3. vars[5] is the cycle's tick
   * offset or the trigger count target, vars[6] the number of copies and vars[7] their spacing.
   */
  private void setupFrames(int[] params)
  {
    this.vars = new int[9];
    this.param0 = params[0];
    this.vars[4] = params[1];
    this.state = params[2];
    this.vars[0] = params[3];
    this.vars[2] = params[4];
    this.vars[5] = params[5];
    this.vars[6] = params[6];
    this.vars[7] = (params[7] << 8) * 8 / 5;
    // These frame counts double as the phase durations in updateCycle, which shows one frame per
    // tick.
    this.vars[1] = this.spriteSet.getStyle(4 * this.vars[4] + 1);
    this.vars[3] = this.spriteSet.getStyle(4 * this.vars[4] + 3);
    // The countdown starts with the hold time of the initial phase; the moving phases start at 0.
    switch (this.state) {
      case 1: this.substate = 0; break;
      case 2: this.substate = this.vars[2]; break;
      case 0: this.substate = this.vars[0]; break;
      case 3: this.substate = 0; break;
    }
    this.flags = 32;
    this.setAnim(4 * this.vars[4] + this.state);
  }

  /**
   * Builds a kind 20 object at the given point, showing animation 0 from its first frame with flag
   * 0x20, and does not register it.
   */
  Sprite(int kind, int setIndex, int x, int y, int mode) {
    this.posX = x << 8;
    this.posY = y << 8;
    this.mode = mode;
    this.kind = 0x000014;
    this.spriteSet = spriteSetAt(setIndex);
    this.anim = 0;
    this.frame = 0;
    this.subFrame = 0;
    this.flags = 32;
  }

  /**
   * Ignores animations the sprite set lacks. Restarting only on a change lets update code call
   * setAnim with the same value every tick without rewinding the animation.
   */
  void setAnim(int newAnim)
  {
    if (newAnim < 0 || this.spriteSet.glyphStyles == null || newAnim >= this.spriteSet.glyphStyles.length) return;
    if (newAnim != this.anim) {
      this.anim = newAnim;
      this.frame = 0;
      this.subFrame = 0;
      // Clearing the deltas before applyMotion keeps the old animation's offset in the position
      // instead of subtracting it again.
      this.deltaX = this.deltaY = 0;
    }

    // Only objects with flag 0x2000000, such as the player and enemies, are moved by the
    // animation's own offsets.
    if ((this.flags & 0x2000000) != 0) this.applyMotion();
  }

  /**
   * Moves the sprite by the current frame's offset, replacing the previous frame's offset. Because
   * advanceFrame clears the deltas when an animation wraps, the last frame's offset stays in the
   * position, so a walk cycle carries the sprite forward on each loop.
   */
  void applyMotion()
  {
    this.posX -= this.deltaX;
    this.posY -= this.deltaY;
    // Frame data holds five values per frame. Entries 2 and 3 are x and y offsets in screen
    // pixels, converted to world fixed point by x 256 x 8 / 5: an offset of 5 gives 2048, half a
    // cell. Flags 1 and 2 mirror them.
    int i = (this.spriteSet.charToGlyph[this.anim] + this.frame) * 5;
    this.deltaX = (this.spriteSet.frameData[i + 2] << 8 << 3) / 5;
    if ((this.flags & 0x01) != 0) this.deltaX = -this.deltaX;
    this.deltaY = (this.spriteSet.frameData[i + 3] << 8 << 3) / 5;
    if ((this.flags & 0x02) != 0) this.deltaY = -this.deltaY;
    this.posX += this.deltaX;
    this.posY += this.deltaY;
  }

  /**
   * True only on the last tick of the last frame: the frame must be the final one, and either its
   * tick count is 0 (it never advances on its own) or subFrame has reached count - 1.
   */
  boolean atAnimEnd()
  {
    if (this.frame != this.spriteSet.getStyle(this.anim) - 1) return false;
    int i = this.spriteSet.getFrameOffset(this.anim, this.frame);
    return i == 0 || this.subFrame == i - 1;
  }

  /**
   * The screen position is the world position in pixels times 5/8 plus the camera shift, with 10
   * more pixels vertically: posX 0x10000 (256 world pixels) draws at 160 + cameraX.
   */
  private void drawSprite(Graphics g)
  {
    if (this.spriteSet == null) return;
    int i = 0 + ((this.posX >> 8) * 5 >> 3) + cameraX;
    int j = 10 + ((this.posY >> 8) * 5 >> 3) + cameraY;
    if (this.subFrame >= 0) {
      this.spriteSet.drawFrame(g, this.anim, this.frame, i, j, this.flags, 0, 0);
    } else if (this.anim >= 0) {
      this.spriteSet.drawImagePart(g, this.anim, i, j, this.flags);
    } else if (this.frame >= 0) {
      this.spriteSet.drawGlyphFrames(g, this.frame, i, j, this.flags, 0, 0);
    }

    // health bar above enemies
    if ((this.kind == 458754) && (this.vars[8] >= 2) && (this.anim != 79) && (this.anim != 78) && (this.anim != 71) && (this.anim != 72)) {
      int[] bounds = this.getBounds();
      // Centres the bar on the bounds: (left + right) >> 9 is their midpoint in world pixels,
      // which is converted to the screen and moved left by half the bar; the bar sits 16 pixels
      // above the top of the bounds.
      int k = i - ((this.posX >> 8) * 5 >> 3) + ((bounds[0] + bounds[2] >> 9) * 5 >> 3) - 16;
      int m = j - ((this.posY >> 8) * 5 >> 3) + ((bounds[1] >> 8) * 5 >> 3) - 16;
      g.setColor(-16777216);
      g.drawRect(k - 1, m - 1, 33, 4);
      if (this.health < this.maxHealth() / 3) g.setColor(-65536); else if (this.health > 2 * this.maxHealth() / 3) g.setColor(-16711936); else g.setColor(-256);
      g.fillRect(k, m, this.health * 32 / this.maxHealth(), 3);
      // Animation 75 also shows two stacked red boxes 90 pixels above the sprite's point.
      if (this.anim == 75) {
        int top = j - 90;
        g.setColor(-16777216);
        g.drawRect(i, top, 4, 12);
        g.drawRect(i, top + 16, 4, 4);
        g.setColor(-65536);
        g.fillRect(i + 1, top + 1, 3, 11);
        g.fillRect(i + 1, top + 17, 3, 3);
      }
    }
  }

  /**
   * Counts ticks within a frame up to the frame's tick count, then moves to the next frame and
   * wraps to 0 after the last. A tick count of 0 holds the frame, as do flag 0x20000000 and a
   * negative subFrame.
   */
  void advanceFrame()
  {
    if (this.spriteSet == null) 
      return; 
    if (this.subFrame < 0) 
      return; 
    if ((this.flags & 0x20000000) != 0)
      return; 
    int i = this.spriteSet.getFrameOffset(this.anim, this.frame);
    if (i == 0) 
      return; 
    this.subFrame += 1;
    if (i > this.subFrame) 
      return; 
    this.subFrame = 0;
    this.frame += 1;
    // On the wrap the deltas are cleared, so applyMotion adds the first frame's offset on top of
    // the last one and the motion accumulates.
    if (this.frame >= this.spriteSet.getStyle(this.anim)) {
      this.frame = 0;
      this.deltaX = this.deltaY = 0;
    }
    if ((this.flags & 0x2000000) != 0)
      this.applyMotion(); 
  }

  /**
   * Returns the world box as left, top, right, bottom. A cached box is reused while position and
   * animation state are unchanged, except for ropes, flyers, enemies and zone kinds (bit 0x80000),
   * whose box depends on other fields and is rebuilt on every call.
   */
  int[] getBounds()
  {
    if ((this.lastX == this.posX) && (this.lastY == this.posY) && (this.lastAnim == this.anim) && (this.lastFrame == this.frame) && (this.lastSub == this.subFrame) && (this.kind != 10) && (this.kind != 196621) && (this.kind != 458754) && ((this.kind & 0x80000) == 0))
    {
      System.arraycopy(this.boundsBuf, 0, this.boundsCopy, 0, 4);
      return this.boundsCopy;
    }
    this.lastX = this.posX;
    this.lastY = this.posY;
    this.lastAnim = this.anim;
    this.lastFrame = this.frame;
    this.lastSub = this.subFrame;
    // Rope box: it reaches down from the anchor by the chain length (vars[0] half cells, so 10
    // links give 20480) and half that length to either side. A fixed chain is one cell wide and
    // half a cell longer. For ropes, boundsBuf itself is returned rather than the copy.
    if (this.kind == 10) {
      int i = this.vars[0] * 2048;
      this.boundsBuf[1] = this.posY;
      this.boundsBuf[3] = (this.posY + i);
      if ((this.flags & 0x400000) == 0) {
        this.boundsBuf[0] = (this.posX - (i >> 1) - 1);
        this.boundsBuf[2] = (this.posX + (i >> 1) + 1);
      } else {
        this.boundsBuf[0] = (this.posX - 2048);
        this.boundsBuf[2] = (this.posX + 2048);
        this.boundsBuf[3] += 2048;
      }
      return this.boundsBuf;
    }
    // Zone kinds keep the far corner of their rectangle in vars[0] and vars[1].
    if ((this.kind & 0x80000) != 0) {
      this.boundsBuf[0] = this.posX;
      this.boundsBuf[1] = this.posY;
      this.boundsBuf[2] = this.vars[0];
      this.boundsBuf[3] = this.vars[1];
    }
    else if (this.spriteSet != null) {
      // The sprite set fills the box relative to the sprite's point. Each edge is then scaled by
      // 8/5 and offset by the position.
      if (this.subFrame >= 0) this.spriteSet.computeFrameRegion(this.boundsBuf, this.anim, this.frame, 0, 0, this.flags, 0, 0); else if (this.anim >= 0) this.spriteSet.computeBounds(this.boundsBuf, this.anim, 0, 0, this.flags); else if (this.frame >= 0) this.spriteSet.computeFrameCorners(this.boundsBuf, this.frame, 0, 0, this.flags, 0, 0);
      this.boundsBuf[0] = (this.boundsBuf[0] << 3);
      this.boundsBuf[0] /= 5;
      this.boundsBuf[0] += this.posX;
      this.boundsBuf[1] = (this.boundsBuf[1] << 3);
      this.boundsBuf[1] /= 5;
      this.boundsBuf[1] += this.posY;
      this.boundsBuf[2] = (this.boundsBuf[2] << 3);
      this.boundsBuf[2] /= 5;
      this.boundsBuf[2] += this.posX;
      this.boundsBuf[3] = (this.boundsBuf[3] << 3);
      this.boundsBuf[3] /= 5;
      this.boundsBuf[3] += this.posY;
      // Player and enemies are drawn 2048 below their point (see draw), so their box is moved the
      // same way.
      if ((this.kind == 262145) || (this.kind == 458754)) {
        this.boundsBuf[1] += 2048;
        this.boundsBuf[3] += 2048;
      }
    }
    System.arraycopy(this.boundsBuf, 0, this.boundsCopy, 0, 4);
    return this.boundsCopy;
  }

  /**
   * Inclusive on every edge: boxes that only touch count as overlapping.
   */
  static boolean overlaps(int[] a, int[] b)
  {
    if (a[0] > b[2]) return false;
    if (a[2] < b[0]) return false;
    if (a[1] > b[3]) return false;
    if (a[3] < b[1]) return false;
    return true;
  }

  static boolean containsPoint(int x, int y, int[] box)
  {
    if (x < box[0]) return false;
    if (x > box[2]) return false;
    if (y < box[1]) return false;
    if (y > box[3]) return false;
    return true;
  }

  /**
   * Decides whether an object takes part this tick. The player (kind 262145) keeps whatever bits
   * it had and gains bit 1. Objects with a box are tested against the origin-relative window; all
   * others by their point against a wider margin.
   */
  void updateCollision()
  {
    if (this.kind == 262145) {
      this.collisionFlags |= 1;
      return;
    }
    this.collisionFlags = 0;
    // Traps, ropes, flyers, enemies and zones use their bounds. Traps first stretch the box over
    // every copy: 3 copies 4096 apart add 8192 to the right edge, or to the left edge when the
    // spacing is negative.
    if ((this.kind == 10) || (this.kind == 6) || (this.kind == 131080) || (this.kind == 196621) || (this.kind == 458754) || ((this.kind & 0x80000) != 0))
    {
      int[] bounds = this.getBounds();
      if ((this.kind == 6) || (this.kind == 131080)) {
        if (this.vars[7] > 0) bounds[2] += ((this.vars[6] - 1) * this.vars[7]);
        else bounds[0] += ((this.vars[6] - 1) * this.vars[7]);
      }
      // After shifting by origin, the box overlaps the window exactly when its left edge is below
      // 0xCC00 and its right edge is at least 0, and vertically when the top is below 0xCE00 and
      // the bottom is at least 0. Both tests are made as comparisons with 0.
      bounds[0] = (bounds[0] + origin.posX - 0xCC00);
      bounds[1] = (bounds[1] + origin.posY - 0xCE00);
      bounds[2] = (bounds[2] + origin.posX);
      bounds[3] = (bounds[3] + origin.posY);
      if ((bounds[0] < 0) && (bounds[2] >= 0) && (bounds[1] < 0) && (bounds[3] >= 0)) {
        this.collisionFlags = 15;
      } else {
        // Outside the window, only objects within 52224 horizontally and 26368 vertically of the
        // player stay active, with bit 1 alone.
        if ((Math.abs(player.posX - this.posX) >= 52224) || (Math.abs(player.posY - this.posY) >= 26368)) {
          return;
        }
        this.collisionFlags |= 1;
      }
    } else {
      // Point test for the other kinds: the origin-relative point must lie within -7680..59904
      // horizontally and -2560..55296 vertically.
      int i = this.posX + origin.posX;
      int j = this.posY + origin.posY;
      if ((i < -7680) || (i > 59904) || (j < -2560) || (j > 55296)) {
        return;
      }
      this.collisionFlags |= 1;
    }
  }

  boolean hasFlag(int mask)
  {
    return (this.collisionFlags & mask) != 0;
  }

  /**
   * Respawns the player at x and half a cell above y, with full health and energy (vars[5]),
   * standing in state 1, and facing -x when flip is set. vars[0] = 0 lets findFloor drop it onto
   * the ground. vars[1] and vars[2] then become the last safe position and vars[3] the fall start
   * height.
   */
  void placeAt(int x, int y, boolean flip) {
    this.health = 100;
    this.vars[5] = 100;
    cheatMode = false;
    this.state = 1;
    this.substate = 0;
    this.flags = 33554432;
    if (flip) this.flags |= 0x00000001;
    this.setAnim(0);
    this.partner = null;
    this.posX = x;
    this.posY = (y - 2048);
    this.vars[0] = 0;
    this.findFloor();
    this.vars[1] = this.posX;
    this.vars[2] = this.posY;
    this.vars[3] = this.posY;
  }

  /**
   * Routes damage to the player or enemy handler by kind; other kinds ignore it. Every path
   * returns true.
   */
  boolean takeDamage(int n)
  {
    switch (this.kind) {
      case 262145: this.applyBlockDamage(n); break;
      case 458754: this.takeHit(n, false); break;
    }
    return true;
  }

  /**
   * No damage while dying (state 9) or during animations 60, 62 and 64. Otherwise the reaction
   * depends on flags 0x40000 (on a rope) and 0x80000 (fight mode): 47 plain, 71 fighting, 45 on a
   * rope, 46 on a rope while fighting. Reaching 0 health only sets state 9; updatePlayerSpot plays
   * the death.
   */
  private boolean applyBlockDamage(int damage) {
    if (this.state == 9) return true;
    if ((this.anim == 62) || (this.anim == 60) || (this.anim == 64)) return true;
    this.health -= damage;
    GameScreen.playSound(9);
    if (this.health <= 0) this.state = 9;
    else if ((this.flags & 0x040000) == 0) {
      if ((this.flags & 0x080000) == 0) this.setAnim(47);
      else this.setAnim(71);
    } else if ((this.flags & 0x080000) == 0) this.setAnim(45);
    else this.setAnim(46);

    return true;
  }


  /**
   * Starts a counter: this object takes its stance state vars[8] and plays animation 70 while the
   * other plays 69, and the queued move is cleared. Nothing happens when the other is down (state
   * 4) or in animations 53, 73 or 78.
   */
  void engage(Sprite other) {
     if ( (other.state == 4) || (other.anim == 53) || (other.anim == 73) || (other.anim == 78))
    {
      return;
    }
    this.substate = 70;
    this.state = this.vars[8];
    this.setAnim(this.substate);
    this.vars[6] = -1;
    other.setAnim(69);
    GameScreen.playSound(-1);
    GameScreen.playSound(4);
  }

  /**
   * Enemy reaction to a hit. An enemy with no health left ignores further hits.
   */
  void takeHit(int damage, boolean knockBack) {
    if (this.health <= 0) return;
    GameScreen.playSound(8);

    // Type 4 takes no ordinary damage. The 1000-damage move makes it jump to the mirror position
    // across the player, x' = 2 * playerX - x: at 12000 with the player at 10000 it lands at 8000,
    // turns round, and leaves an effect at both places. If that spot is blocked, it lands on the
    // player's x. While in states 4, 12 or 14, the move sends it to state 5 instead.
    if (this.vars[8] == 4) {
      if (damage == 1000) {
        if ((this.state != 14) && (this.state != 4) && (this.state != 12)) {
          int old = this.posX;
          this.posX = (2 * player.posX - this.posX);
          if (this.isClearSpot(true)) {
            this.flags ^= 0x000001;
            GameScreen.playSound(6);

            // effect at both the old and the new position
            int[] params = { 3, 1073741824, 1 };
            new Sprite(12, 11, old >> 8, (this.posY >> 8) + 8, params);
            params[0] = 2;
            new Sprite(12, 11, this.posX >> 8, (this.posY >> 8) + 8, params);
          } else {
            this.posX = player.posX;
          }
        } else {
          this.state = 5;
        }
      }
      return;
    }

    this.health -= damage;
    // In state 6 the damage still counts, but no new reaction starts.
    if (this.state != 6) {
      if (this.health <= 0) {
        // An enemy killed while hanging on a rope lets go and falls (state 7), with vars[0] as the
        // height where the fall starts.
        if (this.partner != null && this.partner.kind == 10) {
          this.partner.partner = null;
          this.partner.state = 0;
          this.partner = null;
          this.state = 7;
          this.vars[0] = this.posY;
          this.flags |= 0xC0000000;
          return;
        }
        this.state = 5;
        this.flags |= 0xC0000000;
      }
      else
      {
        // Knockback 72 is used only when three cells behind the enemy have floor and head room;
        // otherwise the plain reaction 71 plays. During the player's animation 64, reaction 65
        // plays instead.
        if (player.anim == 64) {
          this.setAnim(65);
        } else
        {
          if (!this.hasFloorRun(3, false)) knockBack = false;
          this.setAnim(knockBack ? 72 : 71);
        }
        this.frame = 0;
        this.subFrame = 0;
      }
    }
  }

  /**
   * Puts the object back at its last saved position (vars[1], vars[2]) when either body column is
   * blocked at foot level. States 0 and 7 are exempt.
   */
  private void snapToGrid()
  {
    if (this.state == 0) return;
    if (this.state == 7) return;
    // The body spans columns i - 1 and i, where i is the x position rounded to the nearest column
    // boundary (2048 is half a cell).
    int i = this.posX + 2048 >> 12;
    int j = this.posY >> 12;
    if ((isBlocked(gridAt(i, j))) || (isBlocked(gridAt(i - 1, j))))
    {
      this.posX = this.vars[1];
      this.posY = this.vars[2];
    }
  }

  /**
   * Per-tick dispatch by kind. For the player and enemies the position is saved into vars[1],
   * vars[2] after the update, so the next tick can revert to it when the new spot turns out to be
   * blocked.
   */
  void think()
  {
    switch (this.kind) {
    case 0x000005: this.updateSpawn(); break;
    case 0x000006:
    case 0x020008: this.updateTrap(); break;
    case 0x000009: this.updatePlate(); break;
    case 0x00000A: this.updateRope(); break;
    case 0x00000C: this.updateEffect(); break;
    case 0x00000F: this.updateSwitch(); break;
    case 0x03000D: this.updateFlyer(); break;
    // snapToGrid runs before and after updatePlayerSpot, so the spot left from the previous tick
    // and the one reached in this update are both checked against the same saved position.
    case 0x040001: this.snapToGrid(); this.updatePlayerSpot(); this.snapToGrid(); this.vars[1] = this.posX; this.vars[2] = this.posY; break;
    case 0x070002: this.updateChase(); this.updateRespawn(); this.vars[1] = this.posX; this.vars[2] = this.posY; break;
    case 0x080010: this.updateEventZone(); break;
    case 0x080011: this.updateCheckpoint(); break;
    case 0x080012: this.updateCameraZone(); break;
    }
  }

  /**
   * Plays once in state 0, then reports itself through notifySprite on every later tick in state
   * 1; state 2 returns to state 0 on the next tick.
   */
  private void updateEffect()
  {
    switch (this.state) {
    case 0:
      if (this.atAnimEnd()) this.state = 1; break;
    case 2: this.state = 0; break;
    case 1: GameScreen.notifySprite(this); break;
    }
  }

  /**
   * Player update. It keeps the player in view while the camera is locked, regenerates energy and
   * chooses the neighbours. It then lets throw and hit animations finish before handing control to
   * fight mode (updateMovement) or to the movement state machine.
   */
  private void updatePlayerSpot()
  {
    // While the camera is locked, the player's point is clamped to a band of the view given by
    // GameScreen.viewX and viewY.
    if (GameScreen.lockCamera) {
      if (this.posX < 6553 - GameScreen.viewX) this.posX = (6553 - GameScreen.viewX);
      if (this.posX > 45875 - GameScreen.viewX) this.posX = (45875 - GameScreen.viewX);
      if (this.posY < 3276 - GameScreen.viewY) this.posY = (3276 - GameScreen.viewY);
      if (this.posY > 49561 - GameScreen.viewY) this.posY = (49561 - GameScreen.viewY);
    }

    if (cooldown > 0) --cooldown;
    pickNeighbours();
    GameScreen.cameraMoved = true;
    this.flags |= 0xC0000000;

    if (GameScreen.tickCount % 2 == 0) {
      // Energy in vars[5] grows by 1 every second tick and stops at 100.
      this.vars[5] += 1;
      if (this.vars[5] > 100) this.vars[5] = 100;
    }

    // Animation 63 is the throw an enemy performs with its attack 62. While it plays, the spot is
    // checked every tick. At its end the player turns round and, if no health is left, jumps to
    // frame 5 of the death animation 22.
    if (this.anim == 63) {
      if (!this.atAnimEnd()) {
        this.abortAction();
        if (this.anim != 63) this.findFloor();
        return;
      }
      player.flags ^= 0x01;
      if (this.health <= 0) {
        this.state = 9;
        this.setAnim(22);
        this.frame = 5;
      }
    }

    // Hit reactions play out before any input is read.
    if ( ((this.anim == 47) || (this.anim == 71) || (this.anim == 45) || (this.anim == 46)) && (!this.atAnimEnd()) )
    {
      return;
    }
    // Death when health is gone or the feet are three or more rows below the map bottom.
    if ((this.state != 9 && this.state != 7) && (this.health <= 0 || (this.posY >> 12) - 3 >= GameScreen.mapHeight)) {
      this.health = 0;
      this.setAnim(22);
      this.state = 9;
    }

    // Fight mode (flag 0x80000): a blocked spot reverts the move, without the head-room test in
    // state 40 or in low posture (flag 0x020000). Animation 49 then rounds x to the nearest column
    // boundary.
    if ((this.state != 9) && ((this.flags & 0x080000) != 0)) {
      boolean checkHead = true;
      if ((this.state == 40) || ((this.flags & 0x020000) != 0)) checkHead = false;
      if (!this.isClearSpot(checkHead)) {
        System.out.println("Reverting to old coordinate in update price...  Result of CheckIfFree");
        this.posX = this.vars[1];
        this.posY = this.vars[2];
      }
      this.updateMovement();
      if (this.anim == 49) this.posX = (this.posX + 2048 >> 12 << 12);
      return;
    }
    // Movement states: 0 waits for an animation to end and then takes substate, 1 standing, 2
    // starting to run, 3 running, 4 and 5 crawling, 6 stepping off an edge, 7 falling, 8 jumping,
    // 9 dying, 10 hanging from a ledge, 11 reaching for a rope.
    switch (this.state) {
    case 0:
      if (this.atAnimEnd()) this.state = this.substate; break;
    case 1: this.steerPlayer(); break;
    case 8: this.updateJump(); break;
    case 2: this.updateRunning(); break;
    case 3: this.updateStop(); break;
    case 4: this.updateCrouch(); break;
    case 5: this.updateWalk(); break;
    case 6: this.updateTurnPrep(); break;
    case 7: this.updateFalling(); break;
    case 9: this.updateDying(); break;
    case 10: this.updateHanging(); break;
    case 11: this.updateGrabRope();
    }
  }

  /**
   * Plays anim once through state 0, after which updatePlayerSpot switches to state sub.
   */
  private void startAnim(int anim, int sub)
  {
    this.setAnim(anim);
    this.state = 0;
    this.substate = sub;
  }

  // reverts the move when there is no floor under both halves of the body
  private void checkWallAhead()
  {
    // Skipped on a rope (0x40000) and while flag 0x100000 is set, which enemy contact in
    // updateChase sets on the player.
    if ((this.flags & 0x40000) != 0) return;
    if ((this.flags & 0x100000) != 0) return;
    int i = this.posX + 2048 >> 12;
    int j = this.posY >> 12;
    if (!isSolid(gridAt(i, j + 1)) || !isSolid(gridAt(i - 1, j + 1))) {
      this.posX = this.vars[1];
      this.posY = this.vars[2];
    }
  }

  // drops the sprite onto the ground below it
  private void findFloor()
  {
    // Does nothing while vars[0] is nonzero; placeLinked and tryStartFall set it.
    if (this.vars[0] != 0) return;
    // First walks down from the foot row until either body column is solid or the row before the
    // map bottom is reached. It then walks back up while solid to the first free row and puts the
    // feet 256 units above that row's lower edge. E.g. free at row 5 and solid at row 6: the first
    // loop stops at 6, the second at 5, and posY becomes 5 * 4096 + 3840 = 24320.
    int i = this.posX + 2048 >> 12;
    int j = this.posY >> 12;
    do {
      int tileLeft = gridAt(i - 1, j);
      int tileRight = gridAt(i, j);
      if (isSolid(tileLeft) || isSolid(tileRight)) break;
      j++;
    } while (j < GameScreen.mapHeight - 1);
    int tileLeft;
    int tileRight;
    do {
      tileLeft = gridAt(i - 1, j);
      tileRight = gridAt(i, j);
    } while ((isSolid(tileLeft) || isSolid(tileRight)) && --j > 0);
    this.posY = (j << 12) + 3840;
  }

  /**
   * If the player's spot is blocked, it reverts to the saved position and drops to a resting
   * stance: animation 9 in state 40, 49 in fight mode and 41 on a rope, with the queued move
   * (vars[6], vars[7]) cleared.
   */
  private void abortAction()
  {
    if (!this.isClearSpot(this.state != 40)) {
      this.posX = this.vars[1];
      this.posY = this.vars[2];
      if (this.state == 40) {
        this.substate = 9;
        this.setAnim(this.substate);
      } else if ((this.flags & 0x40000) == 0) {
        this.substate = 49;
      } else {
        this.substate = 41;
      }
      this.setAnim(this.substate);
      this.state = 27;
      this.vars[6] = -1;
      this.vars[7] = -1;
    }
  }

  /**
   * Stepping in fight mode. Returns true when it took the input, so updateMovement skips the
   * attack logic that tick. Not available on a rope, while walking to a grab (state 45) or in
   * animations 81 and 62.
   */
  private boolean chooseAction()
  {
    if ((this.flags & 0x40000) != 0 || this.state == 45 || this.anim == 81 || this.anim == 62) return false;
    int next = -1;
    // Backward is allowed only when no enemy stands close behind (none, down, dying or not in
    // class 1). It picks 49 to end a forward walk, 53 when an enemy is close in front and five
    // cells behind are walkable, or 52 for a plain step back.
    if (this.isHoldingBackward()) {
      if (leftNeighbour == null || leftNeighbour.state == 4 || leftNeighbour.state == 5 || this.vars[13] != 1) {
        if (this.anim == 7) {
          next = 49;
        } else if (this.vars[14] == 1 && this.hasFloorRun(5, false)) {
          next = 53;
        } else if (this.vars[0] == this.posY || this.hasFloorRun(3, false)) {
          next = 52;
        }
      }
    } else if (this.isHoldingForward()) {
      // Forward is refused when an upright enemy is close in front; 51 starts the step and 7
      // continues it.
      if (rightNeighbour == null || rightNeighbour.state == 4 || rightNeighbour.state == 5 || this.vars[14] != 1) {
        if (this.anim != 51 && this.anim != 7) next = 51; else next = 7;
      }
    } else if (this.anim == 7) {
      next = 49;
      this.setAnim(49);
    }
    // A forward walk that would leave the floor stops on the current column.
    if (this.anim == 7 && this.vars[0] != this.posY) {
      int col = this.posX + 2048 >> 12;
      if (!isSolid(gridAt(col + ((this.flags & 1) == 0 ? 1 : -2), (this.posY >> 12) + 1))) {
        next = 49;
        this.setAnim(49);
        this.posX = col << 12;
      }
    }
    if (next != -1) {
      this.abortAction();
      if (this.anim == 49 || this.atAnimEnd()) {
        if (next == 52) {
          // A step back toward an active flyer close behind (within 16384 horizontally and 12288
          // vertically) becomes the backward strike 58 instead.
          for (int n = 0; n < GameScreen.spriteCount; n++) {
            Sprite other = GameScreen.sprites[n];
            if (other.kind == 196621 && other.hasFlag(4) && !this.isAheadOf(other) && Math.abs(this.posX - other.posX) < 16384
                && Math.abs(this.posY - other.posY) < 12288) {
              this.setPlan(27, 58, 0, 4);
              return true;
            }
          }
        }
        // A second back step in a row, or one taken from stance 27, turns the player round and
        // steps forward instead.
        if (next == 52 && (this.anim == next || this.state == 27)) {
          next = 51;
          this.flags ^= 1;
        }
        if (this.vars[0] != this.posY) this.findFloor();
        this.substate = next;
        this.setAnim(this.substate);
      }
      // Any step cancels the combo and the queued move.
      planIndex = -1;
      planFlag = false;
      this.vars[6] = -1;
      this.vars[7] = -1;
      return true;
    }
    // A step that has played out settles back to idle 49 on the floor.
    if (this.atAnimEnd() && (this.anim == 51 || this.anim == 52 || this.anim == 53 || this.anim == 7)) {
      this.findFloor();
      this.substate = 49;
      this.setAnim(this.substate);
    }
    return false;
  }

  // damage of a move against the left (vars[9]) and right (vars[10]) neighbour
  private void loadMoveDamage(int move)
  {
    // Positive entries hurt, negative ones stun in hitTarget, and 1000 is the finisher. An entry
    // is cleared unless that neighbour is in class 1, so the result also tells whether a move can
    // land at all.
    this.vars[9] = 0;
    this.vars[10] = 0;
    switch (move) {
    case 54: this.vars[10] = 10; break;
    case 55:
    case 56: this.vars[10] = 14; break;
    case 57: this.vars[10] = 28; break;
    case 58: this.vars[9] = -4; break;
    case 59: this.vars[10] = -6; break;
    case 60: this.vars[10] = 1000; break;
    case 61: this.vars[9] = -10; this.vars[10] = -10; break;
    case 64: this.vars[10] = 1; break;
    case 80: this.vars[10] = 1; break;
    }
    if (this.vars[13] != 1) this.vars[9] = 0;
    if (this.vars[14] != 1) this.vars[10] = 0;
  }

  /**
   * False mid-combo (planIndex 1 or more) and for moves 59, 61, 62, 64 and 80. Enemies may counter
   * only moves that are interruptible.
   */
  private boolean isInterruptible(int move)
  {
    if (planIndex >= 1) return false;
    if (move != 61 && move != 62 && move != 80 && move != 59 && move != 64) return true;
    return false;
  }

  boolean isAheadOf(Sprite other)
  {
    if ((this.flags & 1) != 0) {
      if (other.posX < this.posX) return true;
    } else if (other.posX > this.posX) {
      return true;
    }
    return false;
  }

  void turnTowards(Sprite other)
  {
    if (!this.isAheadOf(other)) this.flags ^= 1;
  }

  /**
   * attacker is an enemy neighbour. It counters with a chance of vars[12] percent when the
   * player's move is interruptible, or whenever the player has repeated one input five times with
   * assist mode on, but only with the player in front of it. An attacker showing animation 75
   * never counters.
   */
  private void checkCounter(Sprite attacker)
  {
    if (attacker.anim == 75) return;
    boolean counter = false;
    if (this.isInterruptible(this.anim) && chance(attacker.vars[12])) counter = true;
    if ((pressCount >= 5 || pressCountB >= 5) && GameScreen.assistMode != 0) counter = true;
    if (counter && attacker.isAheadOf(this)) this.engage(attacker);
  }

  private void checkCounters()
  {
    this.loadMoveDamage(this.anim);
    if (this.vars[9] != 0) this.checkCounter(leftNeighbour);
    if (this.vars[10] != 0) this.checkCounter(rightNeighbour);
  }

  /**
   * Applies one neighbour's share of a move. reach is that neighbour's distance class and must be
   * 1. Targets in states 5, 6 and 10 are skipped, and one in state 14 ignores move 55.
   */
  private void hitTarget(Sprite target, int reach, int damage, boolean knockBack)
  {
    if (damage == 0) return;
    if (target == null) return;
    if (target.state == 5 || target.state == 10 || target.state == 6) return;
    if (target.state == 14 && this.anim == 55) return;
    if (reach != 1) return;
    // Moves 64 and 80 on the front enemy put it in state 14 for 70 ticks and leave it at least 1
    // health, which opens the follow-ups 81 and 59 in updateCloseCombo.
    if (target == rightNeighbour && (this.anim == 64 || this.anim == 80)) {
      target.state = 14;
      if (target.health <= 0) target.health = 1;
      target.vars[10] = 70;
      return;
    }
    // The finisher skips the checks for downed targets and gives energy equal to half the target's
    // remaining health.
    if (damage == 1000) {
      this.vars[5] += target.health >> 1;
      if (this.vars[5] > 100) this.vars[5] = 100;
      target.takeHit(damage, knockBack);
    } else if (target.state != 4 && target.anim != 53 && target.anim != 73 && target.anim != 78) {
      // A negative value stuns: the target enters state 6 for 70 ticks, 14 after move 59, 21 after
      // move 58 or on a rope, 35 after move 44. Moves 58 and 59 also turn it toward the player.
      if (damage < 0) {
        damage = -damage;
        target.state = 6;
        this.flags |= 0xC0000000;
        if (this.anim != 58 && (this.flags & 0x40000) == 0) {
          if (this.anim == 59) target.setTimer(14); else target.setTimer(70);
        } else {
          target.setTimer(21);
        }
        if (this.anim == 44) target.setTimer(35);
        if (this.anim == 59 || this.anim == 58) target.turnTowards(this);
      }
      // Damage is capped at the remaining health and half of it becomes energy: 10 against 6
      // health deals 6 and gives 3.
      if (damage > target.health) damage = target.health;
      this.vars[5] += damage >> 1;
      if (this.vars[5] > 100) this.vars[5] = 100;
      target.takeHit(damage, knockBack);
    }
    if (this.anim == 57) target.setTimer(21);
  }

  /**
   * Hits both neighbours with the current move, passing knockBack false to both. A landed hit of
   * move 61 or 80 also reports a special move.
   */
  private void applyMoveHits()
  {
    this.vars[9] = 0;
    this.vars[10] = 0;
    boolean knockBack = false;
    this.loadMoveDamage(this.anim);
    this.hitTarget(leftNeighbour, this.vars[13], this.vars[9], knockBack);
    this.hitTarget(rightNeighbour, this.vars[14], this.vars[10], knockBack);
    if (this.vars[13] == 1 && this.vars[9] != 0 || this.vars[14] == 1 && this.vars[10] != 0) {
      switch (this.anim) {
      case 61: GameScreen.onSpecialMove(55); break;
      case 80: GameScreen.onSpecialMove(57); break;
      }
    }
  }

  // queues the next combo state and animation and records the input
  private void setPlan(int nextState, int nextAnim, int step, int input)
  {
    // Queues nextState and nextAnim, which updateAi takes once the current animation is idle, and
    // sets waitTimer to 0. step -1 ends the combo; otherwise the input is recorded at plan[step].
    this.vars[6] = nextState;
    this.vars[7] = nextAnim;
    waitTimer = 0;
    if (step == -1) {
      planIndex = -1;
      planFlag = false;
    } else {
      planIndex = step + 1;
      plan[step] = input;
      plan[planIndex] = 0;
      planFlag = nextState != this.vars[8];
    }
    // Consecutive identical inputs are counted for checkCounter: five attack plans in a row leave
    // pressCount at 5.
    if (input == 5) pressCount++; else pressCount = 0;
    if (input == 6) pressCountB++; else pressCountB = 0;
  }

  /**
   * Backward and forward depend on facing. With flag 1 clear the sprite faces +x, so the 0x1010
   * key group, which moves toward -x, is backward. The held variants read heldFlags, the pressed
   * variants newKeys.
   */
  private boolean isHoldingBackward()
  {
    if ((this.flags & 1) == 0) return (GameScreen.heldFlags & 0x1010) != 0;
    return (GameScreen.heldFlags & 0x2040) != 0;
  }

  private boolean isHoldingForward()
  {
    if ((this.flags & 1) != 0) return (GameScreen.heldFlags & 0x1010) != 0;
    return (GameScreen.heldFlags & 0x2040) != 0;
  }

  private boolean isPressingBackward()
  {
    if ((this.flags & 1) == 0) return (GameScreen.newKeys & 0x1010) != 0;
    return (GameScreen.newKeys & 0x2040) != 0;
  }

  private boolean isPressingForward()
  {
    if ((this.flags & 1) != 0) return (GameScreen.newKeys & 0x1010) != 0;
    return (GameScreen.newKeys & 0x2040) != 0;
  }

  private boolean isPressingAttack()
  {
    return (GameScreen.newKeys & 0x4020) != 0;
  }

  /**
   * Diagonal up keys: 8 is up toward +x and 2 is up toward -x, matching isClimbPressed.
   */
  private boolean isPressingUpForward()
  {
    if ((this.flags & 1) != 0) return (GameScreen.newKeys & 2) != 0;
    return (GameScreen.newKeys & 8) != 0;
  }

  private boolean isPressingUpBackward()
  {
    if ((this.flags & 1) != 0) return (GameScreen.newKeys & 8) != 0;
    return (GameScreen.newKeys & 2) != 0;
  }

  /**
   * A queued forward step (51) is taken at once. Otherwise input is read only when nothing is
   * queued and the player is idle (49, 50) or within the last five frames of an animation, which
   * leaves a window for chaining the next hit.
   */
  private boolean isReadyForInput()
  {
    if (this.vars[6] == 51) return true;
    if (this.vars[6] != -1) return false;
    if (this.anim != 49 && this.anim != 50) {
      if (this.frame + 5 >= this.spriteSet.getStyle(this.anim)) return true;
      return false;
    }
    return true;
  }

  /**
   * Stance 27 (no enemy close): two attack presses give 54 and then 56. An up-diagonal with
   * nothing close on that side leaves fight mode and climbs.
   */
  private void updateFreeCombo()
  {
    switch (this.state) {
    case 27:
      if (this.isPressingAttack()) this.setPlan(28, 54, 0, 5);
      break;
    case 28:
      if (this.isPressingAttack()) this.setPlan(29, 56, 1, 5);
      break;
    }
    if (this.isPressingUpForward() && this.vars[14] == 3) {
      this.clearFlags();
      this.chooseMoveDir();
    } else if (this.isPressingUpBackward() && this.vars[13] == 3) {
      this.flags ^= 1;
      this.clearFlags();
      this.chooseMoveDir();
    }
  }

  /**
   * Grabs a downed enemy (state 4, not type 4, not in animation 73) that is close, on an attack
   * press. For one behind, the player turns and the neighbours and their classes swap. The enemy's
   * timer is set to 30 ticks so it stays down while the player closes in during state 45.
   */
  private boolean tryGrab()
  {
    this.updateNeighbours();
    if (rightNeighbour != null && rightNeighbour.vars[8] != 4 && rightNeighbour.state == 4 && rightNeighbour.anim != 73 && this.vars[14] != 3 && this.isPressingAttack()) {
      this.substate = 60;
      this.state = 45;
      rightNeighbour.vars[10] = 30;
      this.vars[6] = -1;
      this.vars[7] = -1;
      return true;
    }
    if (leftNeighbour != null && leftNeighbour.vars[8] != 4 && this.vars[14] != 1 && leftNeighbour.state == 4 && leftNeighbour.anim != 73 && this.vars[13] != 3 && this.isPressingAttack()) {
      this.vars[13] = this.vars[14];
      this.vars[14] = 1;
      Sprite swap = leftNeighbour;
      leftNeighbour = rightNeighbour;
      rightNeighbour = swap;
      rightNeighbour.vars[10] = 30;
      this.flags ^= 1;
      this.substate = 60;
      this.state = 45;
      return true;
    }
    return false;
  }

  /**
   * Returns value when bit is unlocked in modeMask, otherwise the fallback; used to cut combos
   * short.
   */
  private int ifUnlocked(int value, int otherwise, int bit)
  {
    if ((modeMask & bit) == 0) return otherwise;
    return value;
  }

  /**
   * Stance 31 (an enemy close in front). A front enemy in state 14 allows move 81 on attack when
   * 0x10 is unlocked, or 59 on holding forward.
   */
  private void updateCloseCombo()
  {
    if (rightNeighbour != null && this.vars[14] == 1 && rightNeighbour.state == 14) {
      if ((modeMask & 0x10) != 0 && this.isPressingAttack()) {
        this.setPlan(31, 81, 0, 5);
        GameScreen.onSpecialMove(58);
        return;
      }
      if (this.isHoldingForward()) {
        this.setPlan(31, 59, 0, 6);
        return;
      }
    }
    if (rightNeighbour != null && rightNeighbour.anim == 58) return;
    // The chains below run unless the player attacks or pushes forward into a front enemy facing
    // away; that case uses 59 directly (last line). A backward press with an enemy close behind
    // gives 58.
    if (!this.isPressingAttack() && !this.isHoldingForward() || rightNeighbour.isAheadOf(this)) {
      if (leftNeighbour != null && this.vars[13] == 1 && this.isPressingBackward()) {
        this.setPlan(31, 58, 0, 4);
        return;
      }
      // Chains by state: 32 (after 54) continues with 57 or 56, 33 with 62, 34 (after 56) with 57
      // or 55, 37 with 80. Move 57 leads on to 33 or 37 only when bit 0x4 or 0x8 is unlocked. Any
      // other state starts with 54 on attack or 56 on forward.
      if (rightNeighbour.anim != 75 && this.state != 38 && this.state != 39) {
        switch (this.state) {
        case 32:
          if (this.isPressingAttack()) {
            this.setPlan(this.ifUnlocked(33, 31, 4), 57, 1, 5);
            return;
          }
          if (this.isPressingForward()) {
            this.setPlan(31, 56, 1, 6);
            return;
          }
          break;
        case 33:
          if (this.isPressingAttack()) {
            this.setPlan(31, 62, 2, 5);
            return;
          }
          break;
        case 34:
          if (this.isPressingAttack()) {
            this.setPlan(this.ifUnlocked(37, 31, 8), 57, 1, 5);
            return;
          }
          if (this.isPressingForward()) {
            this.setPlan(31, 55, 1, 6);
            return;
          }
          break;
        case 37:
          if (this.isPressingForward()) {
            this.setPlan(31, 80, 2, 6);
            return;
          }
          break;
        }
        if (this.isPressingAttack()) this.setPlan(32, 54, 0, 5);
        else if (this.isHoldingForward()) this.setPlan(34, 56, 0, 6);
      } else {
        // A front enemy in animation 75, or states 38 and 39, use a shorter chain: 54 then 59, or
        // 56 then 64.
        switch (this.state) {
        case 31:
          if (this.isPressingAttack()) this.setPlan(38, 54, 0, 5);
          else if (this.isPressingForward()) this.setPlan(39, 56, 0, 6);
          return;
        case 38:
          if (this.isPressingForward()) this.setPlan(31, 59, 1, 6);
          return;
        case 39:
          if (this.isPressingAttack()) this.setPlan(31, 64, 1, 5);
          return;
        }
      }
      return;
    }
    this.setPlan(31, 59, 0, 5);
  }

  /**
   * Stance 41 (only an enemy behind is close): attack gives 54, back 58, and holding forward a
   * step 51.
   */
  private void updateRangedCombo()
  {
    if (this.isPressingAttack()) this.setPlan(41, 54, 0, 5);
    else if (this.isPressingBackward()) this.setPlan(41, 58, 0, 4);
    else if (this.isHoldingForward()) this.setPlan(41, 51, 0, 6);
  }

  // distance class of each neighbour: 1 near, 2 middle, 3 far or none
  private void updateNeighbours()
  {
    // Classes: 1 close (under 50 pixels from the player, 12800 units), 2 middle (under 90), 3 far
    // or absent. A neighbour is dropped first when any column between it and this sprite lacks
    // solid floor one row below, so a gap separates them. At 60 pixels the class is 2.
    this.vars[13] = 3;
    this.vars[14] = 3;
    if (leftNeighbour != null) {
      int from = leftNeighbour.posX >> 12;
      int to = this.posX >> 12;
      int row = this.posY >> 12;
      if (from > to) {
        int swap = from;
        from = to;
        to = swap;
      }
      for (int col = from; col < to; col++) {
        if (gridAt(col, row + 1) != 8) leftNeighbour = null;
      }
    }
    if (leftNeighbour != null) {
      int dist = Math.abs(leftNeighbour.posX - player.posX) >> 8;
      if (dist < 50) this.vars[13] = 1;
      else if (dist < 90) this.vars[13] = 2;
    }
    if (rightNeighbour != null) {
      int from = rightNeighbour.posX >> 12;
      int to = this.posX >> 12;
      int row = this.posY >> 12;
      if (from > to) {
        int swap = from;
        from = to;
        to = swap;
      }
      for (int col = from; col < to; col++) {
        if (gridAt(col, row + 1) != 8) rightNeighbour = null;
      }
    }
    if (rightNeighbour != null) {
      int dist = Math.abs(rightNeighbour.posX - player.posX) >> 8;
      if (dist < 50) this.vars[14] = 1;
      else if (dist < 90) this.vars[14] = 2;
    }
  }

  /**
   * Picks the stance vars[8] from the classes, counting downed enemies as far: 31 whenever the
   * front enemy is close, 41 when only the one behind is, otherwise 27. A class change since the
   * last tick drops the queued move.
   */
  private void chooseStance()
  {
    if (leftNeighbour != null && leftNeighbour.state == 4) this.vars[13] = 3;
    if (rightNeighbour != null && rightNeighbour.state == 4) this.vars[14] = 3;
    if (this.vars[11] != this.vars[13] || this.vars[12] != this.vars[14]) {
      this.vars[6] = -1;
      this.vars[7] = -1;
    }
    this.vars[11] = this.vars[13];
    this.vars[12] = this.vars[14];
    switch (this.vars[13]) {
    case 1:
      switch (this.vars[14]) {
      case 1: this.vars[8] = 31; break;
      case 2:
      case 3: this.vars[8] = 41; break;
      }
      break;
    case 2:
      switch (this.vars[14]) {
      case 1: this.vars[8] = 31; break;
      case 2:
      case 3: this.vars[8] = 27; break;
      }
      break;
    case 3:
      switch (this.vars[14]) {
      case 1: this.vars[8] = 31; break;
      case 2:
      case 3: this.vars[8] = 27; break;
      }
      break;
    }
  }

  /**
   * Idle means animation 49, or the end of 50, 51 or 52. Any other animation that ends is replaced
   * by 50, and the player is not idle until that one ends too.
   */
  private boolean isIdleStance()
  {
    if (this.anim == 49) return true;
    if (this.atAnimEnd()) {
      this.findFloor();
      if (this.anim == 50 || this.anim == 52 || this.anim == 51) return true;
      this.setAnim(50);
    }
    return false;
  }

  /**
   * Fight-mode logic of the player, in a fixed order: the countered state 46, grabs, closing in on
   * a grabbed enemy, blocking, turning, stance choice, hit frames, taking a queued move when idle,
   * and finally reading new input.
   */
  private void updateAi()
  {
    // After an enemy's counter (state 46), the player plays 69 and then blocks with 68 in stance
    // 27.
    if (this.state == 46) {
      this.substate = 69;
      this.setAnim(this.substate);
      this.vars[6] = -1;
      this.vars[7] = -1;
      if (this.atAnimEnd()) {
        this.state = 27;
        this.setAnim(68);
        lastTimer = GameScreen.tickCount;
      }
      return;
    }
    if (this.state != 45 && this.anim != 81 && this.anim != 62) this.tryGrab();
    int current = this.anim;
    if (current == 55 || current == 56 || current == 54 || current == 70 || current == 69 || current == 58 || current == 62 || current == 52 || current == 51) {
      this.abortAction();
    }
    // Closing in on a grabbed enemy: steps in from beyond 12800, steps back from under 4096,
    // otherwise plays 60. When 60 ends, the enemy goes to state 10, the player to stance 31 and
    // energy rises by 10.
    if (this.state == 45 && rightNeighbour != null && rightNeighbour.state == 4) {
      if (Math.abs(this.posX - rightNeighbour.posX) > 12800) {
        this.setAnim(51);
      } else if (Math.abs(this.posX - rightNeighbour.posX) < 4096) {
        this.setAnim(52);
      } else {
        this.setAnim(60);
        if (this.atAnimEnd()) {
          this.substate = 49;
          this.state = 31;
          this.vars[6] = -1;
          this.setAnim(this.substate);
          this.vars[5] += 10;
          if (this.vars[5] > 100) this.vars[5] = 100;
          rightNeighbour.state = 10;
        }
      }
      return;
    }
    // Holding up keeps block 68, and a press starts it from idle. Blocking resets both repeat
    // counters.
    if (this.anim == 68 && (GameScreen.heldFlags & 0x404) != 0) {
      this.vars[6] = -1;
      this.substate = 68;
      this.setAnim(this.substate);
      pressCount = 0;
      pressCountB = 0;
      return;
    }
    if (this.isIdleStance() && (GameScreen.newKeys & 0x404) != 0) {
      this.vars[6] = -1;
      this.substate = 68;
      this.setAnim(this.substate);
      pressCount = 0;
      pressCountB = 0;
      return;
    }
    // An interrupted step back with an enemy close only behind turns the player round.
    if (this.substate == 52 && this.vars[13] != 3 && this.vars[14] != 1) {
      this.flags ^= 1;
      this.vars[6] = -1;
      this.substate = 49;
      this.setAnim(this.substate);
      return;
    }
    this.chooseStance();
    // hit frames of the attack animations
    if (this.subFrame == 0) {
      if (this.anim == 60) {
        if (this.frame == 0) this.applyMoveHits();
      } else if (this.anim == 61) {
        if (this.frame == 4) {
          if (leftNeighbour != null) leftNeighbour.turnTowards(this);
          if (rightNeighbour != null) rightNeighbour.turnTowards(this);
          this.checkCounters();
          this.applyMoveHits();
        }
      } else if (this.anim == 64) {
        if (this.frame == 5) {
          this.checkCounters();
          this.applyMoveHits();
        }
      } else if (this.anim == 80) {
        if (this.frame == 4) {
          this.checkCounters();
          this.applyMoveHits();
        }
      } else if (this.anim == 54) {
        if (this.frame == 1) {
          this.checkCounters();
          this.applyMoveHits();
        }
      } else if (this.frame == 2) {
        this.checkCounters();
        this.applyMoveHits();
      }
    }
    if (this.isIdleStance()) {
      // Nothing queued: after 5 idle ticks the player takes the stance, and with an enemy close a
      // new combo starts at plan slot 0.
      if (this.vars[6] == -1) {
        this.substate = 49;
        if (waitTimer <= 0) {
          this.state = this.vars[8];
          if (this.vars[13] != 1 && this.vars[14] != 1) {
            planIndex = -1;
            planFlag = false;
          } else {
            planIndex = 0;
            planFlag = true;
          }
          waitTimer = 5;
        } else {
          waitTimer--;
        }
      } else {
        // Taking the queued move: its state and animation are copied, and waitTimer restarts at 5.
        this.state = this.vars[6];
        this.substate = this.vars[7];
        waitTimer = 5;
        // Move 81: a type 4 enemy breaks free and counters. Any other is held in state 16 for 3
        // ticks and then dies, with the player placed 8192 beside it, or on the other side when
        // that spot is blocked.
        if (this.substate == 81) {
          if (rightNeighbour.vars[8] == 4) {
            rightNeighbour.state = 2;
            rightNeighbour.substate = 0;
            rightNeighbour.vars[10] = 1;
            rightNeighbour.flags &= 0x3fffffff;
            this.engage(rightNeighbour);
          } else {
            GameScreen.grabState = 2;
            GameScreen.grabbedSprite = rightNeighbour;
            if (GameScreen.fadeMode != 2) GameScreen.fadeMode = 1;
            rightNeighbour.state = 16;
            rightNeighbour.vars[10] = 3;
            int oldX = rightNeighbour.posX;
            if ((this.flags & 1) != 0) {
              this.posX = rightNeighbour.posX + 8192;
              rightNeighbour.flags &= ~1;
            } else {
              this.posX = rightNeighbour.posX - 8192;
              rightNeighbour.flags |= 1;
            }
            if (!this.isClearSpot(true)) {
              if (this.posX < rightNeighbour.posX) this.posX = oldX + 8192; else this.posX = oldX - 8192;
              rightNeighbour.posX = oldX;
            }
          }
        }
        // Move 62: the enemy is thrown (state 12) and placed 14336 ahead of the player, or the
        // player is moved instead when that spot is blocked. Non-type-4 enemies lose all health.
        if (this.substate == 62) {
          GameScreen.grabState = 2;
          GameScreen.grabbedSprite = rightNeighbour;
          if (GameScreen.fadeMode != 2) GameScreen.fadeMode = 1;
          rightNeighbour.state = 12;
          if (rightNeighbour.vars[8] != 4) rightNeighbour.health = 0;
          int oldX = rightNeighbour.posX;
          if ((this.flags & 1) != 0) {
            rightNeighbour.posX = this.posX - 14336;
            rightNeighbour.flags |= 1;
          } else {
            rightNeighbour.posX = this.posX + 14336;
            rightNeighbour.flags &= ~1;
          }
          if (!rightNeighbour.isClearSpot(true)) {
            if (this.posX < rightNeighbour.posX) this.posX = oldX - 14336; else this.posX = oldX + 14336;
            rightNeighbour.posX = oldX;
          }
        }
        this.vars[6] = -1;
        this.vars[7] = -1;
      }
      this.setAnim(this.substate);
      if (this.substate == 62) GameScreen.onSpecialMove(56);
    }
    // New input is read only when isReadyForInput allows; the stance decides which combo table
    // applies.
    if (!this.isReadyForInput()) return;
    if (planFlag && planIndex >= 0) plan[planIndex] = 1;
    switch (this.vars[8]) {
    case 27: this.updateFreeCombo(); break;
    case 31: this.updateCloseCombo(); break;
    case 41: this.updateRangedCombo(); break;
    }
  }

  /**
   * On a rope in fight mode: attack swings 44, and 44 or 46 return to 41 when done.
   */
  private void updateRoute() {
    if (this.atAnimEnd()) {
      int i = this.anim;
      if ((i == 44) || (i == 46)) this.setAnim(41);
    }
    if (this.isPressingAttack()) this.setAnim(44);
  }

  /**
   * Enters fight mode (flag 0x80000) from standing and leaves low posture, as long as the spot is
   * free. The opener is stored in both substate and vars[7].
   */
  private void startEvade() {
    if (!this.isClearSpot(true)) return;
    this.updateNeighbours();
    this.flags &= -131073;
    this.flags |= 524288;
    planIndex = -1;
    this.state = 27;
    // Opens with 48 when an enemy stands close in front facing away, otherwise with attack 54.
    if ((this.vars[14] == 1) && (!rightNeighbour.isAheadOf(this))) this.substate = 48; else this.substate = 54;
    this.vars[7] = this.substate;
    this.vars[6] = -1;
    this.vars[11] = -1;
    this.vars[12] = -1;
    this.setAnim(this.substate);
  }

  /**
   * Leaves fight mode and forgets the whole combo.
   */
  void clearFlags() {
    this.flags &= -524289;
    planIndex = -1;
    planFlag = false;
    plan[0] = 0;
    plan[1] = 0;
    plan[2] = 0;
  }

  /**
   * Fight-mode tick of the player: ways out, the crouch stance 40, loss of floor, stepping and
   * attacking, then a final spot check.
   */
  private void updateMovement()
  {
    // stanceCheck is raised by a dying flyer. Once the current animation ends, the stance is
    // dropped if no enemy is near.
    if ((stanceCheck) && (this.atAnimEnd())) {
      stanceCheck = false;
      checkPlayerFreed();
      if ((this.flags & 0x080000) == 0) return;
    }

    // Key 0x001 leaves fight mode: on a rope through 32, on the ground from idle 49 through 48.
    if (((this.flags & 0x040000) != 0) && ((GameScreen.newKeys & 0x001) != 0)) {
      this.clearFlags();
      this.startAnim(32, 1);
      return;
    }
    // In the crouch (animation 9): up returns to 49 by writing the fields directly, so the frame
    // is not reset. Down tries to drop off a ledge, and key 0x001 leaves fight mode in low
    // posture.
    if (this.anim == 9) {
      if ((GameScreen.newKeys & 0x404) != 0) {
        this.anim = 49;
        this.state = 49;
        return;
      }
      if (((GameScreen.newKeys & 0x900) != 0) && (tryStepAside())) {
        this.clearFlags();
        return;
      }
      if ((GameScreen.newKeys & 0x001) != 0) {
        this.clearFlags();
        this.flags |= 131072;
        this.state = 1;
        this.setAnim(8);
        return;
      }
    }
    if ((this.anim == 49) && ((GameScreen.newKeys & 0x001) != 0)) {
      this.clearFlags();
      this.startAnim(48, 1);
      return;
    }

    int i = this.posX + 2048 >> 12;
    int j = this.posY >> 12;
    // State 47 walks off an edge with 51 before returning to stance 27.
    if (this.state == 47) {
      this.setAnim(51);
      if (!this.atAnimEnd()) return;
      this.state = 27;
      this.substate = 49;
    }
    boolean wallAnim = false;
    if ((this.anim == 56) || (this.anim == 80)) wallAnim = true;
    // Floor missing under either column after an animation ends takes the player out of fight mode
    // (state 1), or, when tryStopAtWall keeps it running, walks it off through state 47. Moves 56
    // and 80 are excluded here; checkWallAhead checks them at the end.
    if ((!wallAnim) && (this.atAnimEnd()) && ((!isSolid(gridAt(i, j + 1))) || (!isSolid(gridAt(i - 1, j + 1))))) {
      if (((this.flags & 0x040000) == 0) && (this.vars[0] != this.posY)) {
        if ((tryStopAtWall(true)) && (this.state == 2)) {
          this.state = 47;
          planIndex = -1;
          return;
        }
        this.state = 1;
        this.clearFlags();
        return;
      }
    }
    this.updateNeighbours();

    // Down from idle queues the crouch: state 40 with animation 9, recorded as input 8.
    if ((this.anim == 49) && ((GameScreen.newKeys & 0x900) != 0) && (this.state != 40) && ((this.flags & 0x040000) == 0)) {
      this.setAnim(49);
      this.setPlan(40, 9, 0, 8);
    }

    // Crouch: back turns round (11), forward starts 13 and then 14, and attack rises into the
    // stance. Down then attack while waitTimer still runs gives move 61 when bit 0x2 is unlocked.
    if (this.state == 40) {
      if (waitTimer <= 0) {
        planIndex = -1;
        planFlag = false;
      } else {
        --waitTimer;
      }
      if (this.atAnimEnd()) {
        this.substate = 9;
        if (this.isHoldingBackward()) {
          this.substate = 11;
          this.flags ^= 0x01;
        } else if (this.isHoldingForward()) {
          this.substate = 13;
        } else if (this.isPressingAttack() && this.isClearSpot(true)) {
          this.state = this.vars[8];
          if ((waitTimer > 0) && (plan[0] == 8) && ((modeMask & 0x002) != 0)) {
            this.setPlan(-1, -1, 1, 5);
            this.substate = 61;
          }
          this.vars[6] = -1;
          this.vars[7] = -1;
        }
      }
      if ((this.isHoldingForward()) && (this.anim == 13) && (this.frame >= 1)) this.substate = 14;
      this.setAnim(this.substate);
    }
    if (this.state != 40) {
      if (!this.chooseAction())
      {
        if ((this.flags & 0x040000) != 0) this.updateRoute();
        else this.updateAi();
      }
    }
    // Final spot check after all moves of this tick.
    this.abortAction();
    if (wallAnim) this.checkWallAhead();
  }

  /**
   * Standing control (state 1). The player is aligned to the nearest column every tick and falls
   * when the floor is gone. Key groups: 0x4021 attack, 0x404 up, 0x900 down, 0x1010 toward -x,
   * 0x2040 toward +x.
   */
  private void steerPlayer() {
    if ((this.flags & 0x040000) != 0) return;
    this.posX = (this.posX + 2048 & 0xFFFFF000);
    if (this.tryStopAtWall(true)) return;
    boolean attack = (GameScreen.newKeys & 0x4021) != 0;
    boolean up = (GameScreen.newKeys & 0x404) != 0;
    boolean down = (GameScreen.newKeys & 0x900) != 0;

    boolean leftHeld = (GameScreen.heldFlags & 0x1010) != 0;
    boolean rightHeld = (GameScreen.heldFlags & 0x2040) != 0;

    boolean climbAhead = isClimbPressed(GameScreen.newKeys, this.flags);
    boolean climbBehind = isClimbPressed(GameScreen.newKeys, this.flags ^ 0x000001);

    this.partner = null;

    // Low posture (flag 0x020000) is forced when there is no head room.
    if ((this.flags & 0x020000) == 0)
    { 
      if (!this.isClearSpot(true)) this.flags |= 0x020000; 
    }
    if ((this.flags & 0x020000) == 0) {
      // justStoodUp stays set for one extra tick after standing up. hitByScan uses it to push the
      // player back down.
      if (!this.stoodUpThisTick) this.justStoodUp = false;
      this.stoodUpThisTick = false;
      // Stands alert (animation 1) while a neighbour is on screen, otherwise idles with 0.
      if (((leftNeighbour != null) && (leftNeighbour.hasFlag(4))) || ((rightNeighbour != null) && (rightNeighbour.hasFlag(4))))
      {
        this.setAnim(1);
      }
      else this.setAnim(0);

      // Priority: attack, climb ahead, climb behind after turning, crouch down, then walking.
      // Pressing against the facing first turns with animation 2.
      if (attack) this.startEvade();
      else if (climbAhead) this.chooseMoveDir();
      else if (climbBehind) {
        this.flags ^= 0x000001;
        this.chooseMoveDir();
      } else if (down) {
        this.flags |= 131072;
        this.state = 1;
      } else if (rightHeld) {
        if ((this.flags & 0x000001) != 0) {
          this.flags &= -2;
          this.startAnim(2, 1);
        } else {
          this.state = 2;
          this.substate = 0;
        }
      } else if (leftHeld) {
        if ((this.flags & 0x000001) == 0) {
          this.flags |= 0x000001;
          this.startAnim(2, 1);
        } else {
          this.state = 2;
          this.substate = 0;
        }
      }
      return;
    }
    // Low posture: up stands only with head room, down drops off a ledge, and left or right turns
    // (animation 10) or crawls (state 4).
    this.setAnim(8);

    if (attack) this.startEvade();
    else
      if (up) {
        if (this.isClearSpot(true)) {
          this.justStoodUp = true;
          this.stoodUpThisTick = true;
          this.flags &= -131073;
          this.state = 1;
        }
      } else if (climbAhead) {
        if (this.isClearSpot(true)) {
          this.flags &= -131073;
          this.chooseMoveDir();
        }
      } else if (climbBehind) {
        if (this.isClearSpot(true)) {
          this.flags ^= 0x000001;
          this.flags &= -131073;
          this.chooseMoveDir();
        }
      } else if (down) this.tryStepAside();
      else if (rightHeld) {
        if ((this.flags & 0x000001) != 0) {
          this.flags &= -2;
          this.startAnim(10, 1);
        } else {
          this.state = 4;
        }
      } else if (leftHeld) {
        if ((this.flags & 0x000001) == 0) {
          this.flags |= 0x000001;
          this.startAnim(10, 1);
        } else {
          this.state = 4;
        }
      }
  }

  /**
   * Drops to hang from the ledge under the feet, trying the faced side first and then the other
   * side, turning toward it. Not while attached (vars[0] nonzero).
   */
  private boolean tryStepAside()
  {
    if (this.vars[0] != 0) return false;
    int i = this.posX + 2048 >> 12;
    int j = this.posY >> 12;
    if (this.canSlideTo(i, i + (((this.flags & 0x000001) != 0) ? 0 : -1), i + (((this.flags & 0x000001) != 0) ? 1 : -2), j)) {
      return true;
    }
    if (this.canSlideTo(i, i + (((this.flags & 0x000001) != 0) ? -1 : 0), i + (((this.flags & 0x000001) != 0) ? -2 : 1), j)) {
      this.flags ^= 0x000001;
      return true;
    }
    return false;
  }

  /**
   * Needs floor under edgeCol at the feet and six free cells in dropCol, from one row above the
   * feet to four below. It then plays 30 and ends hanging (state 10).
   */
  private boolean canSlideTo(int col, int edgeCol, int dropCol, int row) {
    if (!isBlocked(gridAt(edgeCol, row + 1))) return false;
    for (int i = -1; i <= 4; ++i) if (isBlocked(gridAt(dropCol, row + i))) { return false; }
    this.posX = (col << 12);
    this.startAnim(30, 10);
    this.flags &= -131073;
    return true;
  }

  /**
   * Climb of height n, 1 to 3 cells: animations 23 to 25, then standing.
   */
  private int setSideStep(int n) {
    this.startAnim(23 + n - 1, 1);
    return n;
  }

  /**
   * Climb of height 4 or 5: animations 26 and 27, ending in a hang (state 10).
   */
  private int setBackStep(int n) {
    this.startAnim(26 + n - 4, 10);
    this.flags &= -131073;
    return n;
  }

  /**
   * Stops a run at a wall: if any of the three cells ahead, from foot level up, is blocked, the
   * player stands on its column.
   */
  private boolean tryClimb() {
    int i = this.posX + 2048 >> 12;
    int j = i + (((this.flags & 0x000001) == 0) ? 1 : -2);
    int k = this.posY >> 12;
    int m = 0;
    for (int row = 0; row < 3; ++row) {
      if (isBlocked(gridAt(j, k - row))) m |= (1 << row);
    }
    if (m == 0) return false;
    this.posX = (i << 12);
    this.setAnim(0);
    this.state = 1;
    return true;
  }

  /**
   * Run start (animation 4): attack enters fight mode, a wall stops it, and missing floor drops
   * it. Holding forward from frame 2 continues into the full run (state 3); releasing returns to
   * standing when the animation ends.
   */
  private void updateRunning() {
    if ((GameScreen.newKeys & 0x4021) != 0) {
      this.startEvade();
      return;
    }
    this.setAnim(4);
    if (this.tryClimb()) return;
    if (this.tryStopAtWall(this.atAnimEnd())) {
      return;
    }
    boolean held;
    if ((this.flags & 0x1) == 0) {
      held = (GameScreen.heldFlags & 0x2040) != 0;
    } else {
      held = (GameScreen.heldFlags & 0x1010) != 0;
    }
    if (held) {
      if (this.frame >= 2) {
        this.state = 3;
        this.substate = 0;
        this.updateStop();
      }
    }
    else if (this.atAnimEnd())
      this.state = 1;
  }

  /**
   * Full run (animation 6): a climb key jumps (state 8). With no floor ahead, or when forward is
   * released, the player stops on its column with animation 84.
   */
  private void updateStop()
  {
    if ((GameScreen.newKeys & 0x4021) != 0) {
      this.startEvade();
      return;
    }
    this.setAnim(6);
    if (this.tryClimb()) return;
    if (this.tryStopAtWall(this.atAnimEnd())) return;
    if (isClimbPressed(GameScreen.newKeys, this.flags)) {
      this.state = 8;
      this.substate = 0;
      return;
    }
    int i = this.posX + 2048 >> 12;
    if ((this.vars[0] == 0) && (!isSolid(gridAt(i + ((this.flags & 0x000001) == 0 ? 1 : -2), (this.posY >> 12) + 1))))
    {
      this.posX = (i << 12);
      this.startAnim(84, 1);
      return;
    }
    boolean held;
    if ((this.flags & 0x1) == 0) {
      held = (GameScreen.heldFlags & 0x2040) != 0;
    } else {
      held = (GameScreen.heldFlags & 0x1010) != 0;
    }

    if (!held)
    {
      this.posX = (i << 12);
      this.startAnim(84, 1);
    }
  }

  /**
   * Crawling into a wall: if either of the two cells ahead is blocked, the crawl stops in low
   * posture.
   */
  private boolean checkCrouchBlocked()
  {
    int i = this.posX + 2048 >> 12;
    int j = i + (((this.flags & 0x000001) == 0) ? 1 : -2);
    int k = this.posY >> 12;
    if ((isBlocked(gridAt(j, k))) || (isBlocked(gridAt(j, k - 1))))
    {
      System.out.println("CheckCrouchedWayBlocked = // the way is blocked");
      this.posX = (i << 12);
      this.state = 1;
      this.setAnim(8);
      return true;
    }
    return false;
  }

  /**
   * Crawl start (animation 12). Holding forward from frame 1 continues into the crawl (state 5).
   */
  private void updateCrouch() {
    this.setAnim(12);
    if (this.checkCrouchBlocked()) {
      return;
    }
    if (this.tryStopAtWall(this.atAnimEnd())) {
      return;
    }
    boolean held;
    if ((this.flags & 0x1) == 0) {
      held = (GameScreen.heldFlags & 0x2040) != 0;
    } else {
      held = (GameScreen.heldFlags & 0x1010) != 0;
    }
    if (held) {
      if (this.frame >= 1)
        this.state = 5;
    }
    else if (this.atAnimEnd())
      this.state = 1;
  }


  /**
   * One crawl cycle (animation 14), then back to standing in low posture, where holding forward
   * starts the next cycle.
   */
  private void updateWalk()
  {
    this.setAnim(14);

    if (this.checkCrouchBlocked()) {
      return;
    }
    if (this.tryStopAtWall(this.atAnimEnd()))
    {
      return;
    }
    if (this.atAnimEnd()) this.state = 1;
  }

  /**
   * Checks the floor under both body columns and first records the current height in vars[3] as
   * the fall start. Both solid: the feet are snapped to the row and false is returned. Neither: a
   * fall starts and true is returned. Only one: with canTurn, the player keeps running if the
   * faced column has floor, or steps off the edge (state 6) if only the column behind has. Nothing
   * is checked with vars[0] nonzero or three rows below the map.
   */
  private boolean tryStopAtWall(boolean canTurn)
  {
    this.vars[3] = this.posY;
    if (this.vars[0] != 0) return false;
    int i = this.posX + 2048 >> 12;
    int j = this.posY >> 12;
    if (j - 3 >= GameScreen.mapHeight) return false;
    boolean rightSolid = isSolid(gridAt(i, j + 1));
    boolean leftSolid = isSolid(gridAt(i - 1, j + 1));
    if ((rightSolid) && (leftSolid)) {
      this.posY = ((j << 12) + 3840);
      return false;
    }
    if ((!rightSolid) && (!leftSolid)) {
      this.vars[4] = 0;
      this.state = 7;
      this.flags &= -131073;
      this.updateFalling();
      return true;
    }
    if (!canTurn) return false;
    if (leftSolid == ((this.flags & 0x000001) != 0)) {
      this.posX = (i << 12);
      this.posY = ((j << 12) + 3840);
      this.state = 2;
      this.substate = 0;
    } else {
      this.posX = (i << 12);
      this.posY = ((j << 12) + 3840);
      this.state = 6;
      this.substate = 0;
      this.updateTurnPrep();
    }
    return true;
  }

  /**
   * Step-off animation 18; at its end the fall starts from the current height.
   */
  private void updateTurnPrep() {
    this.setAnim(18);
    if (this.atAnimEnd()) {
      this.vars[3] = this.posY;
      this.vars[4] = 0;
      this.state = 7;
      this.flags &= -131073;
    }
  }

  /**
   * Landing after a fall of i rows measured from vars[3]. More than 10 rows, or no health, kills
   * with dust on both sides. 6 to 10 rows cost (i - 5) * 16 health, so 8 rows cost 48. 2 to 5 rows
   * only raise dust. A landing the player survives plays 21.
   */
  private void landHard() {
    int i = this.posY - this.vars[3] >> 12;
    if (i > 5) GameScreen.playSound(-1);
    if ((i > 10) || (this.health == 0)) {
      spawnPair(1, (this.posX >> 8) - 12, (this.posX >> 8) + 12, (this.posY >> 8) + 8 + 2);

      this.health = 0;
      this.setAnim(22);
      this.state = 9;
      return;
    }
    if (i > 5) {
      if (takeDamage((i - 5) * 16)) {
        spawnPair(1, (this.posX >> 8) - 8, (this.posX >> 8) + 8, (this.posY >> 8) + 8);
        this.startAnim(21, 1);
      }
    } else {
      if (i > 1) spawnPair(1, (this.posX >> 8) - 8, (this.posX >> 8) + 8, (this.posY >> 8) + 8 + 2);
      this.startAnim(21, 1);
    }
  }

  // two effect sprites, the second one mirrored
  private static void spawnPair(int effect, int leftX, int rightX, int y)
  {
    // Effect kind 12 from sprite set 11 with mode 2; the second copy gets flag 1 to mirror it.
    int[] params = { effect, 1073741824, 2 };
    new Sprite(12, 11, leftX, y, params);
    params[1] |= 1;
    new Sprite(12, 11, rightX, y, params);
  }

  /**
   * Falling (state 7). The speed vars[4] grows by 512 per tick up to 3072, and the position moves
   * by the old speed plus 256: 256, 768, 1280 and so on. With vars[0] nonzero the landing happens
   * at once.
   */
  private void updateFalling()
  {
    if (this.vars[0] != 0) {
      this.landHard();
      return;
    }
    if (this.anim != 22) this.setAnim(19);

    int i = this.vars[4];
    this.posY += i + 256;
    i += 512;
    if (i > 3072) i = 3072;
    this.vars[4] = i;

    int j = this.posX + 2048 >> 12;
    int k = this.posY >> 12;

    if (k - 3 >= GameScreen.mapHeight) {
      this.health = 0;
      this.setAnim(22);
      this.state = 9;
      return;
    }

    // Floor under both columns lands. Floor under one column moves the player a column toward the
    // free side.
    boolean leftSolid = isSolid(gridAt(j - 1, k));
    boolean rightSolid = isSolid(gridAt(j, k));
    if ((leftSolid) && (rightSolid)) {
      this.findFloor();
      this.landHard();
      return;
    }
    if (this.health <= 0 && (leftSolid || rightSolid)) {
      this.state = 9;
      return;
    }
    if (leftSolid) {
      ++j;
      this.posX = (j << 12);
    }
    if (rightSolid) {
      --j;
      this.posX = (j << 12);
    }

    // Ledges are caught only in the first 24576 (six rows) of the fall, looking one column back,
    // level and one ahead in the facing direction. A catch hangs the player (state 10, animation
    // 28).
    if (this.posY - this.vars[3] > 24576) return;
    // catch a ledge within reach
    int m = 999;
    if ((this.flags & 0x000001) != 0) {
      if (hasClearLane(j - 1, j - 0, k - 2, k - 3)) m = 1;
      else if (hasClearLane(j - 2, j - 1, k - 2, k - 3)) m = 0;
      else if (hasClearLane(j - 3, j - 2, k - 2, k - 3)) m = -1;
    } else {
      if (hasClearLane(j + 0, j - 1, k - 2, k - 3)) m = -1;
      else if (hasClearLane(j + 1, j + 0, k - 2, k - 3)) m = 0;
      else if (hasClearLane(j + 2, j + 1, k - 2, k - 3)) m = 1;
    }
    if (m != 999) {
      this.posX = (j + m << 12);
      this.posY = ((k + 1 << 12) + 3840);
      this.flags &= -131073;
      this.state = 10;
      this.setAnim(28);
    }
  }

  // picks a climb by the height of the step ahead (bit n of a mask: tile n rows up is blocked)
  private int chooseMoveDir() {
    // Reads six rows in three columns: ahead, the player's own and behind. Bit n is set when that
    // column is blocked n rows above the feet. A step of height h needs exactly row h blocked
    // ahead with the rows above free, and the own column free at those rows. Negative steps take a
    // ledge in the own column by moving back a column first. E.g. ahead rows 0 to 3 blocked:
    // aheadMask & 0x38 is 8, so step 4 plays animation 26.
    int i = this.posX + 2048 >> 12;
    int ahead = i + (((this.flags & 0x000001) == 0) ? 1 : -2);
    int here = i + (((this.flags & 0x000001) == 0) ? 0 : -1);
    int behind = i + (((this.flags & 0x000001) == 0) ? -1 : 0);
    int k = this.posY >> 12;
    int aheadMask = 0;
    int hereMask = 0;
    int behindMask = 0;
    for (int row = 0; row < 6; ++row) {
      if (isBlocked(gridAt(ahead, k - row))) aheadMask |= 1 << row;
      if (isBlocked(gridAt(here, k - row))) hereMask |= 1 << row;
      if (isBlocked(gridAt(behind, k - row))) behindMask |= 1 << row;
    }

    int step;
    if ((aheadMask & 0x70) == 16 && (hereMask & 0x70) == 0)
      step = 5;
    else if ((hereMask & 0x70) == 16 && (behindMask & 0x70) == 0)
      step = -5;
    else if ((aheadMask & 0x38) == 8 && (hereMask & 0x38) == 0)
      step = 4;
    else if ((hereMask & 0x38) == 8 && (behindMask & 0x38) == 0)
      step = -4;
    else if ((aheadMask & 0x1C) == 4 && (hereMask & 0x1C) == 0)
      step = 3;
    else if ((aheadMask & 0xE) == 2 && (hereMask & 0xE) == 0)
      step = 2;
    else if ((aheadMask & 0x7) == 1 && (hereMask & 0x7) == 0)
      step = 1;
    else if ((aheadMask & 0x7) == 0 && (hereMask & 0x3) == 0) {
      // Nothing ahead in the three lowest rows and two free rows overhead: jump (state 8).
      // Otherwise the climb is refused and 6 returned.
      this.state = 8;
      this.substate = 1;
      return 0;
    } else {
      this.startAnim(0, 1);
      return 6;
    }
    if (step < 0) {
      if ((this.flags & 0x000001) == 0) --i; else ++i;
      step = -step;
    }
    this.posX = (i << 12);
    this.posY = ((k << 12) + 3840);
    if (step < 4) return setSideStep(step);
    return setBackStep(step);
  }

  /**
   * Jump in progress. Looks in the facing direction for a hold two to three rows up, or, with
   * animation 15, one row higher (n = 1) or a step at row 1 (n = 0, climbed with animation 23). If
   * one is found, the feet move to 256 above the top of row k + n. Otherwise a wall ahead ends the
   * jump standing and floor at foot level lands with 21. When the animation ends, the jump
   * continues boosted (substate 5) if the rear key allows, else descends (2).
   */
  private void updateSearch(int newAnim) {
    this.setAnim(newAnim);
    snapToGrid();
    int i = this.posX + 2048 >> 12;
    int j = i + (((this.flags & 0x000001) == 0) ? 1 : -2);
    int k = this.posY >> 12;
    int m = 999;
    int n = 2;
    if ((this.flags & 0x000001) != 0) {
      if (hasClearLane(i - 0, i + 1, k - 2, k - 3)) m = 2;
      else if (hasClearLane(i - 1, i - 0, k - 2, k - 3)) m = 1;
      else if (hasClearLane(i - 2, i - 1, k - 2, k - 3)) m = 0;
      else if (newAnim == 15) {
        if (hasClearLane(i - 0, i + 1, k - 3, k - 4)) { m = 2; n = 1; }
        else if (hasClearLane(i - 1, i - 0, k - 3, k - 4)) { m = 1; n = 1; }
        else if (hasClearLane(i - 2, i - 1, k - 3, k - 4)) { m = 0; n = 1; }
        else if (hasPathDown(i - 0, i + 1, k - 1, k - 2)) { m = 2; n = 0; }
        else if (hasPathDown(i - 1, i - 0, k - 1, k - 2)) { m = 1; n = 0; }
        else if (hasPathDown(i - 2, i - 1, k - 1, k - 2)) { m = 0; n = 0; }
      }
    } else if (hasClearLane(i - 1, i - 2, k - 2, k - 3)) m = -2;
    else if (hasClearLane(i - 0, i - 1, k - 2, k - 3)) m = -1;
    else if (hasClearLane(i + 1, i - 0, k - 2, k - 3)) m = 0;
    else if (newAnim == 15) {
      if (hasClearLane(i - 1, i - 2, k - 3, k - 4)) { m = -2; n = 1; }
      else if (hasClearLane(i - 0, i - 1, k - 3, k - 4)) { m = -1; n = 1; }
      else
        if (hasClearLane(i + 1, i - 0, k - 3, k - 4)) { m = 0; n = 1; }
        else if (hasPathDown(i - 1, i - 2, k - 1, k - 2)) { m = -2; n = 0; }
        else if (hasPathDown(i - 0, i - 1, k - 1, k - 2)) { m = -1; n = 0; }
        else if (hasPathDown(i + 1, i - 0, k - 1, k - 2)) { m = 0; n = 0; }
    }
    if (m != 999) {
      this.posX = (i + m << 12);
      this.posY = ((k + n << 12) - 256);
      this.flags &= -131073;
      if (n == 0) {
        setSideStep(1);
      } else {
        this.state = 10;
        this.setAnim(28);
      }
      return;
    }

    boolean firstHit = isBlocked(gridAt(j, k));
    boolean secondHit = isBlocked(gridAt(j, k - 1));
    if ((firstHit) || (secondHit)) {
      this.posX = (i << 12);
      this.state = 1;
      return;
    }

    firstHit = isSolid(gridAt(i, k));
    secondHit = isSolid(gridAt(i - 1, k));
    if ((firstHit) || (secondHit))
    {
      this.posX = (i << 12);
      this.posY = ((k << 12) - 256);
      this.startAnim(21, 1);
      return;
    }
    if ((newAnim == 16) || (newAnim == 83)) {
      if (this.atAnimEnd()) {
        this.state = 1;
      }
      else if (this.isPressingRear()) {
        this.substate = 5;
        this.updateJump();
      }
      return;
    }
    if (this.atAnimEnd())
      if (this.isPressingRear()) this.substate = 5; else this.substate = 2;
  }

  /**
   * Up keys always count; a diagonal counts only toward the facing, so 8 climbs while facing +x
   * and 2 while facing -x.
   */
  private static boolean isClimbPressed(int keys, int facing)
  {
    return ((keys & 0x404) != 0) || (((keys & 0x8) != 0) && ((facing & 0x1) == 0)) || (((keys & 0x2) != 0) && ((facing & 0x1) != 0));
  }

  /**
   * Boosted jump: climb key held, at least 10 energy, and grid type 6 at the sprite's point.
   */
  private boolean isPressingRear()
  {
    return (isClimbPressed(GameScreen.heldFlags, this.flags)) && (this.vars[5] >= 10) && (6 == gridAt(this.posX >> 12, this.posY >> 12));
  }


  /**
   * Moves the feet to the bottom of their row when, in either body column, a blocked cell two rows
   * up sits over a free one.
   */
  private void nudgeUp() { int i = this.posX + 2048 >> 12;
    int j = this.posY >> 12;
    boolean ceilingBlocked = isBlocked(gridAt(i, j - 2));
    boolean headBlocked = isBlocked(gridAt(i, j - 1));
    if (((ceilingBlocked) && (!headBlocked)) || ((isBlocked(gridAt(i - 1, j - 2))) && (!isBlocked(gridAt(i - 1, j - 1)))))
    {
      this.posY = ((j + 1 << 12) - 256);
    }
  }

  /**
   * Jump substates: 0 and 1 rise (15), 2 descends (16), 5 is a boosted jump costing 10 energy
   * (31), 6 the hop over an enemy (66 then 67), 7 a drop (83).
   */
  private void updateJump() {
    switch (this.substate) {
    case 0:
    case 1:
      this.nudgeUp();
      this.updateSearch(15); break;
    case 2: this.updateSearch(16); break;
    case 5:
      if (this.isPressingRear()) {
        this.vars[5] -= 10;
        this.updateSearch(31);
      }
      else {
        this.substate = 7;
        this.updateJump();
      }
      break;
    case 6:
      this.setAnim(66);
      if (this.atAnimEnd()) {
        this.setAnim(67);
        this.substate = 2;
      } break;
    case 7:
      this.updateSearch(83);
    }
  }

  /**
   * A player dying on a rope is detached first; a dying player in the air keeps falling until it
   * reaches the floor.
   */
  private void updateDying() {
    if ((this.flags & 0x040000) != 0) {
      this.partner.state = 0;
      this.state = 1;
      this.vars[0] = 0;
      this.flags &= -262145;
    }
    if (tryStopAtWall(false)) return;
    this.setAnim(22);
  }

  /**
   * Hanging from a ledge with x aligned to the column. Up, up-forward or forward climbs up through
   * animation 29.
   */
  private void updateHanging() {
    this.setAnim(28);
    this.posX = (this.posX + 2048 & 0xFFFFF000);

    boolean up = (GameScreen.newKeys & 0x404) != 0;
    boolean upForward = this.isPressingUpForward();
    boolean forward = this.isPressingForward();

    if ((!up) && (!upForward) && (!forward)) {
      if ((GameScreen.newKeys & 0x900) != 0) {
        // Down looks for a free rope within 32 px ahead and 16..48 px above to grab (state 11);
        // otherwise the player lets go.
        for (int i = 0; i < GameScreen.ropeCount; ++i) {
          Sprite rope = GameScreen.ropeSprites[i];
          if ((rope.state == 0) && (this.isAheadOf(rope)) && (Math.abs(this.posX - rope.posX) < 8192) && (this.posY - rope.posY > 4096) && (this.posY - rope.posY < 12288))
          {
            this.state = 11;
            return;
          }
        }
        this.state = 1;
      }
    }
    else {
      this.posX += 8192;
      this.posY -= 16384;
      this.posX -= 8192;
      this.posY += 16384;
      this.startAnim(29, 1);
    }
  }

  /**
   * When the reach animation 39 ends, the player attaches to a free rope within 8192 horizontally
   * and 16384 vertically: both partner links are set, the rope goes to state 1 and the player gets
   * flag 0x40000 and animation 32.
   */
  void updateGrabRope() {
    this.setAnim(39);
    if (this.atAnimEnd()) {
      this.state = 1;
      for (int i = 0; i < GameScreen.ropeCount; ++i) {
        Sprite rope = GameScreen.ropeSprites[i];
        // Ropes out of reach or already in use (state not 0) are skipped.
        if ((rope.state != 0) || (Math.abs(this.posX - rope.posX) >= 8192) || (Math.abs(this.posY - rope.posY) >= 16384))
        {
          continue;
        }
        // vars[1] tells the rope which hold height to use, 0 or 2, by the height difference.
        if (this.posY - rope.posY <= 12288) rope.vars[1] = 0; else rope.vars[1] = 2;
        rope.state = 1;
        rope.partner = this;
        this.partner = rope;
        this.state = 1;
        this.setAnim(32);
        this.flags |= 0x040000;
      }
    }
  }

  /**
   * A released spawner (state 2) makes one enemy whenever it has none. health counts the enemies
   * still to come: onEvent(3) gives three enemies, and the next countdown below 0 runs event
   * substate. removeEnemy clears the partner link, which lets the next one appear.
   */
  private void updateSpawn() {
    if ((this.state == 2) && (this.partner == null)) {
      this.health -= 1;
      if (this.health < 0) {
        GameScreen.runEvent(this.substate, 0);
        this.state = 1;
        return;
      }
      // vars[4] is the spawned enemy's params[4], whose bit 1 sets its facing, so each enemy
      // starts facing a random side.
      if (chance(50)) this.vars[4] = 0; else this.vars[4] = 1;

      this.partner = new Sprite(458754, 0, this.posX >> 8, (this.posY >> 8) - 8, this.vars);

      this.partner.flags |= 0xC0000000;
      // param0 -2 keeps the enemy's high flag bits in updatePatrol. State 1 with substate 5 and
      // timer 10 makes it wait 10 ticks before patrolling.
      this.partner.param0 = -2;
      this.partner.state = 1;
      this.partner.substate = 5;
      this.partner.vars[10] = 10;

      int[] params = { 2, 1073741824, 1 };
      new Sprite(12, 11, this.posX >> 8, this.posY >> 8, params);
    }
  }

  /**
   * Kind 131080 entering state 0 from another state plays a sound and shakes the screen for 8
   * ticks.
   */
  private void updateTrap() {
    int i = this.state;
    // Negative hold durations switch from the timed cycle to trigger-driven changes
    // (advanceTrap).
    if ((this.vars[0] >= 0) && (this.vars[2] >= 0)) updateCycle(); else updateTriggered();
    updateTrapHits();
    if ((this.kind == 131080) && (this.state == 0) && (i != 0)) {
      GameScreen.playSound(-1);
      GameScreen.shakeTicks = 8;
    }
  }

  /**
   * Trigger-driven phases: holds count substate down and then start the next motion (0 to 1, 2 to
   * 3); motions run to their end and then hold (1 to 2, 3 to 0). A hold whose countdown started
   * negative never counts down, so only advanceTrap can end it.
   */
  private void updateTriggered() {
    switch (this.state) {
    case 0:
      if (this.substate > 0) {
        this.substate -= 1;
        if (this.substate == 0) this.state = 1; 
      }
      break;
    case 2:
      if (this.substate > 0) {
        this.substate -= 1;
        if (this.substate == 0) this.state = 3; 
      }
      break;
    case 1:
      if (this.atAnimEnd()) {
        this.state = 2;
        this.substate = this.vars[2];
      } break;
    case 3:
      if (this.atAnimEnd()) {
        this.state = 0;
        this.substate = this.vars[0];
      }
    }
    this.setAnim(this.vars[4] * 4 + this.state);
  }

  /**
   * Timed cycle of four phases: hold vars[0], motion vars[1], hold vars[2] and motion vars[3]
   * ticks, shifted by vars[5]. With 30, 4, 20, 4 and offset 0, tick 32 gives 32 % 58 = 32, phase 1
   * frame 2. The sum must be positive.
   */
  private void updateCycle() {
    int i = this.vars[0];
    int j = i + this.vars[1];
    int k = j + this.vars[2];
    int m = k + this.vars[3];

    int n = (GameScreen.tickCount + this.vars[5]) % m;

    int phaseFrame = 0;
    if (n < i) this.state = 0;
    else if (n < j) {
      this.state = 1;
      phaseFrame = n - i;
    } else if (n < k) this.state = 2;
    else {
      this.state = 3;
      phaseFrame = n - k;
    }

    this.setAnim(this.vars[4] * 4 + this.state);
    this.frame = phaseFrame;
  }

  /**
   * Kind 6 hurts the player and enemies only in phase 0. Kind 131080 tests every phase with a box
   * 1024 narrower on each side, killing in phase 3 and pushing in the others. On entering phase 0
   * it raises dust once, using partner as the marker.
   */
  private void updateTrapHits() {
    switch (this.kind) {
    case 0x000006:
      if (this.state == 0) {
        int[] bounds = this.getBounds();
        if (this.vars[7] > 0) bounds[2] += ((this.vars[6] - 1) * this.vars[7]); else bounds[0] += ((this.vars[6] - 1) * this.vars[7]);
        bumpInto(bounds, player);
        for (int i = 0; i < GameScreen.enemyCount; ++i) bumpInto(bounds, GameScreen.enemySprites[i]);
      }
      break;
    case 131080:
      int[] bounds = this.getBounds();
      if (this.vars[7] > 0) bounds[2] += ((this.vars[6] - 1) * this.vars[7]); else bounds[0] += ((this.vars[6] - 1) * this.vars[7]);
      bounds[0] += 1024;
      bounds[2] -= 1024;

      if (this.state == 0) {
        if (this.partner == null) {
          spawnPair(0, (this.posX >> 8) - 8, (this.posX >> 8) + 40, bounds[3] >> 8);
          this.partner = player;
        }
      }
      else this.partner = null;

      hitByScan(bounds, player);
      for (int j = 0; j < GameScreen.enemyCount; ++j) hitByScan(bounds, GameScreen.enemySprites[j]);
    }
  }

  /**
   * The victim's box spans 3072 either side of its x, starts 1024 lower and ends at most 1536
   * below its point; on a rope it moves 2048 toward the faced side. Overlap costs 20 health.
   */
  private void bumpInto(int[] box, Sprite other)
  {
    if (other.health <= 0) return;
    int[] bounds = other.getBounds();
    bounds[0] = (other.posX - 3072);
    bounds[2] = (other.posX + 3072);
    bounds[1] += 1024;
    if (other.posY + 2048 < bounds[3]) bounds[3] = (other.posY + 2048);
    bounds[3] -= 512;
    if ((other.flags & 0x040000) != 0) {
      if ((other.flags & 0x000001) != 0) {
        bounds[0] += 2048;
        bounds[2] += 2048;
      } else {
        bounds[0] -= 2048;
        bounds[2] -= 2048;
      }
    }
    if (Sprite.overlaps(box, bounds))
      if (other == player) other.takeDamage(0x14); else other.takeDamage(20);
  }

  /**
   * The victim's box spans 2048 either side of its x. In phase 3 it takes 1000 damage. Otherwise
   * it is pushed 4096 past the box edge on the side it came from (its saved x in vars[1]), or on
   * the side of the box centre where it stands when it did not move.
   */
  private void hitByScan(int[] box, Sprite other)
  {
    if (other.health <= 0) return;
    int[] bounds = other.getBounds();
    bounds[0] = (other.posX - 2048);
    bounds[2] = (other.posX + 2048);
    if (Sprite.overlaps(box, bounds))
    {
      if (this.state == 3) {
        other.takeDamage(1000);
      }
      else {
        // A player who stood up on this tick (justStoodUp) is forced back into low posture
        // instead.
        if ((other.justStoodUp) && (other.kind == 262145) && ((other.flags & 0x020000) == 0))
        {
          other.flags |= 0x020000;
          other.setAnim(8);
          other.state = 1;
          this.justStoodUp = false;
        } else {
          int i = box[0] + box[2] >> 1;
          if (other.vars[1] > other.posX) i = box[0];
          if (other.vars[1] < other.posX) i = box[2];
          if (other.posX > i) {
            if (other.posX < box[2] + 4096) other.posX = (box[2] + 4096);
          }
          else if (other.posX > box[0] - 4096) other.posX = (box[0] - 4096);
        }
      }
    }
  }

  /**
   * Commands 0 and 1 move the trap on. 2 and 3 raise and lower the counter vars[8]: 0 fires when
   * it reaches vars[5], 1 when it returns to 0. Result i = 2 heads for phase 1, i = 1 for phase 3.
   * A hold of -2 answers both commands in opposite directions; a hold of -1 answers command 0 only
   * while in that hold.
   */
  private void advanceTrap(int command) {
    int i = 0;
    switch (command) {
    case 0:
      if (this.vars[0] == -2) { i = 2; break; }
      if (this.vars[2] == -2) { i = 1; break; }
      if ((this.state == 0) && (this.vars[0] == -1)) { i = 2; break; }
      if ((this.state == 2) && (this.vars[2] == -1)) i = 1; 
      break;
    case 1:
      if (this.vars[0] == -2) { i = 1; break; }
      if (this.vars[2] == -2) { i = 2; } break;
    case 2:
      this.vars[8] += 1;
      if (this.vars[8] == this.vars[5]) advanceTrap(0); 
      break;
    case 3:
      this.vars[8] -= 1;
      if (this.vars[8] == 0) advanceTrap(1);
    }
    switch (i) {
    case 1:
      switch (this.state) {
      case 1:
        {
          this.substate = 0;
          this.state = 3;
          // Reversing a motion midway keeps its visible progress: frame f of a motion whose last
          // frame is L maps to newLast * (L - f) / L. With L = 3, f = 1 and newLast 3, the reverse
          // starts at frame 2.
          int oldFrame = this.frame;
          int oldLast = this.spriteSet.getStyle(this.anim) - 1;
          this.setAnim(this.vars[4] * 4 + this.state);
          int newLast = this.spriteSet.getStyle(this.anim) - 1;
          if (oldLast == 0) this.frame = newLast; else this.frame = (newLast * (oldLast - oldFrame) / oldLast);
          break;
        }
      case 2:
        this.substate = 0;
        this.state = 3;
        this.setAnim(this.vars[4] * 4 + this.state);
        break;
      }
      break;
    case 2:
      switch (this.state) {
      case 0:
        this.substate = 0;
        this.state = 1;
        this.setAnim(this.vars[4] * 4 + this.state);
        break;
      case 3:
        {
          this.substate = 0;
          this.state = 1;
          int oldFrame = this.frame;
          int oldLast = this.spriteSet.getStyle(this.anim) - 1;
          this.setAnim(this.vars[4] * 4 + this.state);
          int newLast = this.spriteSet.getStyle(this.anim) - 1;
          if (oldLast == 0) this.frame = newLast; else this.frame = (newLast * (oldLast - oldFrame) / oldLast);
          break;
        }
      }
      break;
    }
  }

  // swinging rope: vars[2] angular speed, vars[3] angle (fixed point)
  private void updateRope() {
    // Pendulum step: the angle moves by twice the speed, and the speed by minus twice the table
    // value at the angle in whole degrees. It loses an eighth each time the rope crosses the
    // vertical, which substate records as the side of the last tick.
    int speed = this.vars[2];
    int angle = this.vars[3];
    if ((speed != 0) || (angle != 0)) {
      angle += (speed << 1);
      speed = speed - (sinDeg(angle >> 8) << 1);
      int lastSide = this.substate;
      this.substate = ((angle > 0) ? 1 : -1);
      if (lastSide != this.substate) speed -= (speed >> 3);
    }
    if (this.state == 1) {
      if (this.partner == player) {
        this.vars[2] = speed;
        this.vars[3] = angle;
        // steerRope may change the rope's angle and speed, so they are read back afterwards.
        player.steerRope();
        speed = this.vars[2];
        angle = this.vars[3];
      }
      if (this.state == 1) placeLinked(this.partner); 
    }
    // A jumping or falling player not already on this rope catches it at the link findRopeLink
    // returns. A swinging rope also gets a push of 2 degrees (512) and 1280 speed toward the
    // player's facing.
    if (((player.state == 8) || (player.state == 7)) && (player.partner != this) && ((player.flags & 0x40000) == 0) && (this.state == 0))
    {
      int j = findRopeLink(player);
      if (j >= 0) {
        GameScreen.playSound(4);
        this.vars[1] = j;
        this.state = 1;
        this.partner = player;
        player.partner = this;
        if ((this.flags & 0x400000) == 0) {
          if ((player.flags & 0x1) != 0) {
            angle -= 512;
            speed -= 1280;
          } else {
            angle += 512;
            speed += 1280;
          }
          this.vars[2] = speed;
          this.vars[3] = angle;
        }
        placeLinked(player);
        player.flags |= 0x40000;
        player.clearFlags();
        player.state = 1;
        player.setAnim(32);
      }
    }
    // The swing is limited to 80 degrees (20480) either way, where it stops.
    if (angle < -20480) {
      angle = -20480;
      speed = 0;
    }
    if (angle > 20480) {
      angle = 20480;
      speed = 0;
    }

    // Angle and speed both within 0..127 count as rest and are zeroed.
    if (((angle & 0xFFFFFF80) == 0) && ((speed & 0xFFFFFF80) == 0)) {
      speed = 0;
      angle = 0;
    }
    this.vars[2] = speed;
    this.vars[3] = angle;
  }

  private void placeLinked(Sprite other) {
    // Hang point: vars[1] links of 2048 along the rope angle from the anchor, with the hanging
    // object 10240 below it. For the player vars[0] takes the resulting height, which stays
    // nonzero while attached and makes findFloor, tryStopAtWall and tryStepAside do nothing.
    int i = this.vars[1] * 2048;
    int j = this.vars[3] >> 8;
    int k = i * sinDeg(j) >> 8;
    int m = i * cosDeg(j) >> 8;
    other.posX = this.posX + k;
    other.posY = this.posY + m + 10240;
    if (other == player) other.vars[0] = other.posY;
  }

  /**
   * Jumps off the rope: both links are cleared, the rope and fight flags dropped, and jump state 8
   * starts at once.
   */
  private void releaseGrab() {
    this.partner.state = 0;
    this.partner.partner = null;
    this.vars[0] = 0;
    this.state = 8;
    this.substate = 0;
    this.flags &= -262145;
    this.clearFlags();
    this.updateJump();
  }

  // player input while hanging on a rope
  private void steerRope()
  {
    // tapStage 4 and 6 only flip facing. Even values are cleared at the end of each call.
    Sprite rope = this.partner;
    // Diagonal up keys jump off toward that side. Holding a direction pumps the swing while the
    // rope is on the opposite side; on a fixed chain it only turns. Up climbs two links at a time
    // at rest and steps onto a nearby ledge from the top; down lowers two links and lets go at the
    // bottom; either one damps a moving swing. Attack enters fight mode.
    if ((GameScreen.tapStage != 4) && (GameScreen.tapStage != 6)) {
      if ((GameScreen.newKeys & 0x002) != 0) {
        this.flags |= 0x000001;
        this.releaseGrab();
      }
      else if ((GameScreen.newKeys & 0x008) != 0) {
        this.flags &= -2;
        this.releaseGrab();
      }
      else if ((GameScreen.heldFlags & 0x2040) != 0) {
        if ((rope.flags & 0x400000) != 0) {
          if ((GameScreen.newKeys & 0x2040) != 0) this.flags ^= 0x000001; 
        }
        else {
          int i = rope.vars[2];
          int j = rope.vars[3];
          if (j <= 0) {
            if (i >= 0) {
              // Example: at rest (0, 0) with +x held, the angle becomes -1280 (5 degrees) and the
              // speed (20480 - 1280) / 80 = 240.
              if (j > -1280) { j = -1280; } else { j += 256; }
              i += (20480 + j) / 80;
            } else if (j < -1280) { j -= (j >> 3); }
            rope.vars[2] = i;
            rope.vars[3] = j;
          }

          if ((this.flags & 0x080000) != 0) this.setAnim((this.flags & 0x1) == 0 ? 42 : 43);
          else this.setAnim((this.flags & 0x1) == 0 ? 35 : 36);

          this.frame = 0;
          this.subFrame = 0;
        }
      } else if ((GameScreen.heldFlags & 0x1010) != 0) {
        if ((rope.flags & 0x400000) != 0) {
          if ((GameScreen.newKeys & 0x1010) != 0) this.flags ^= 0x000001; 
        }
        else {
          int i = rope.vars[2];
          int j = rope.vars[3];
          if (j >= 0) {
            if (i <= 0) {
              if (j < 1280) { j = 1280; } else { j -= 256; }
              i -= (20480 - j) / 80;
            } else if (j > 1280) { j -= (j >> 3); }
            rope.vars[2] = i;
            rope.vars[3] = j;
          }

          if ((this.flags & 0x080000) != 0) this.setAnim((this.flags & 0x1) != 0 ? 42 : 43);
          else this.setAnim((this.flags & 0x1) != 0 ? 35 : 36);

          this.frame = 0;
          this.subFrame = 0;
        }
      } else if ((GameScreen.heldFlags & 0x404) != 0) {
        int i = rope.vars[2];
        int j = rope.vars[3];
        if ((i == 0) && (j == 0)) {
          if ( ((this.anim != 32) && (this.anim != 41)) && ((this.anim != 33) || (this.frame != 0)) )
          {
            if ((this.anim != 33) && (this.atAnimEnd())) {
              if ((this.flags & 0x80000) != 0) this.setAnim(41); else this.setAnim(32); 
            }
          }
          else {
            this.clearFlags();
            // At the top, with the hang link below 2, the player looks for a ledge beside the
            // anchor and steps off toward it with animation 37 (two rows up) or 38 (one row).
            if (rope.vars[1] - 2 >= 0) {
              rope.vars[1] -= 2;
              this.setAnim(33);
            } else {
              int k = rope.posX >> 12;
              int n = rope.posY >> 12;
              int r = 0;
              if ((this.flags & 0x000001) != 0) {
                if (hasPathDown(k, k + 1, n - 2, n - 3)) r = -2;
                else if (hasPathDown(k, k + 1, n - 1, n - 2)) r = -1;
                else if (hasPathDown(k, k - 1, n - 2, n - 3)) r = 2;
                else if (hasPathDown(k, k - 1, n - 1, n - 2)) r = 1;
              } else {
                if (hasPathDown(k, k - 1, n - 2, n - 3)) r = 2;
                else if (hasPathDown(k, k - 1, n - 1, n - 2)) r = 1;
                else if (hasPathDown(k, k + 1, n - 2, n - 3)) r = -2;
                else if (hasPathDown(k, k + 1, n - 1, n - 2)) r = -1;
              }
              if (r != 0) {
                rope.state = 0;
                rope.partner = null;
                this.vars[0] = 0;
                this.flags &= -262145;
                if (r > 0) {
                  this.flags &= -2;
                } else {
                  this.flags |= 0x000001;
                  r = -r;
                }
                this.startAnim(r == 2 ? 37 : 38, 1);
              } else {
                this.setAnim(32);
              }
            }
          }
        } else {
          // Up or down while swinging scales angle and speed by m / (m + 2), where m is the hang
          // link: at link 6 both drop to three quarters.
          int m = rope.vars[1];
          rope.vars[3] = (m * j / (m + 2));
          rope.vars[2] = (m * i / (m + 2));
        }
      } else if ((GameScreen.heldFlags & 0x900) != 0) {
        int i = rope.vars[2];
        int j = rope.vars[3];
        if ((i == 0) && (j == 0)) {
          // The lowest hang link leaves 4 links (6 on a fixed chain) of rope below the player.
          int k = (rope.flags & 0x400000) != 0 ? 6 : 4;
          if (rope.vars[1] + 2 <= rope.vars[0] - k) {
            rope.vars[1] += 2;
            this.setAnim(34);
            this.clearFlags();
          }
          else if (((GameScreen.newKeys & 0x900) != 0) || ((rope.flags & 0x400000) != 0)) {
            rope.state = 0;
            this.state = 1;
            this.vars[0] = 0;
            this.flags &= -262145;
            this.clearFlags();

            // Clearing the new keys stops any later code in this tick from reacting to the same
            // press.
            GameScreen.newKeys = 0;
          } else {
            this.setAnim(32);
          }
        } else {
          int m = rope.vars[1];
          rope.vars[3] = (m * j / (m + 2));
          rope.vars[2] = (m * i / (m + 2));
        }
      } else if ((GameScreen.newKeys & 0x4021) != 0) {
        if (this.anim == 32) {
          this.flags |= 0x080000;
          planIndex = -1;
          this.substate = 40;
          this.vars[7] = 41;
          this.vars[6] = -1;
          this.vars[11] = -1;
          this.vars[12] = -1;
          this.setAnim(this.substate);
        }
      } else if ((this.anim != 32) && (this.anim != 41) && (this.atAnimEnd()))
      {
        if ((this.flags & 0x80000) != 0) this.setAnim(41); else this.setAnim(32); 
      }
    } else {
      this.flags ^= 0x000001;
    }
    // Even tap stages are cleared after one use; odd ones stay.
    if ((GameScreen.tapStage & 0x1) == 0) GameScreen.tapStage = 0;
  }

  /**
   * True when col has floor at row and is free at upperRow, and otherCol is free at both rows.
   */
  static boolean hasPathDown(int col, int otherCol, int row, int upperRow)
  {
    return (isSolid(gridAt(col, row))) && (!isSolid(gridAt(col, upperRow))) && (!isSolid(gridAt(otherCol, row))) && (!isSolid(gridAt(otherCol, upperRow)));
  }


  /**
   * Also needs three free rows below row in otherCol, so the space beside the ledge is open to
   * fall through.
   */
  static boolean hasClearLane(int col, int otherCol, int row, int upperRow)
  {
    return (hasPathDown(col, otherCol, row, upperRow)) && (!isSolid(gridAt(otherCol, row + 1))) && (!isSolid(gridAt(otherCol, row + 2))) && (!isSolid(gridAt(otherCol, row + 3)));
  }

  /**
   * Returns the link the player would grab, as an even number, or -1. The player must be below the
   * anchor, within the rope length sideways and at most length plus 16384 below. A 6144-wide reach
   * box in front of it must also touch the box swept from the anchor to the current hang point.
   */
  private int findRopeLink(Sprite other)
  {
    if (other.posY < this.posY) return -1;
    int i = 2048 * this.vars[0];
    if (other.posX > this.posX + i) return -1;
    if (other.posX < this.posX - i) return -1;
    if (other.posY > this.posY + i + 16384) return -1;
    int[] bounds = other.getBounds();
    if ((other.flags & 0x1) != 0) {
      bounds[0] = (other.posX - 6144);
      bounds[2] = other.posX;
    } else {
      bounds[0] = other.posX;
      bounds[2] = (other.posX + 6144);
    }
    int j = 2048 * this.vars[1];
    int k = this.vars[3] >> 8;
    int m = j * sinDeg(k) >> 8;
    int n = j * cosDeg(k) >> 8;
    if (m > 0) {
      this.boundsBuf[0] = (this.posX - 1024);
      this.boundsBuf[2] = (this.posX + m + 1024);
    } else {
      this.boundsBuf[0] = (this.posX + m - 1024);
      this.boundsBuf[2] = (this.posX + 1024);
    }
    this.boundsBuf[1] = this.posY;
    this.boundsBuf[3] = (this.posY + n + i - j);
    if (!Sprite.overlaps(bounds, this.boundsBuf)) return -1;

    // Link from the depth under the anchor less 6144, capped so 4 (or 6) links stay below, and
    // rounded down to even. 20480 below a 12-link rope gives 7, within the cap of 8, returned as
    // 6.
    int link = (other.posY - this.posY - 6144) / 2048;
    if (link < 0) link = 0;
    int below = (this.flags & 0x400000) != 0 ? 6 : 4;
    if (link > this.vars[0] - below) link = this.vars[0] - below;
    if (link < 0) return -1;
    return link & 0xFFFE;
  }

  private void drawChain(Graphics g)
  {
    // Screen position of the anchor, computed as in drawSprite.
    int i = 0 + ((this.posX >> 8) * 5 >> 3) + cameraX;
    int j = 10 + ((this.posY >> 8) * 5 >> 3) + cameraY;
    // Fixed chain: straight down, one glyph every 5 pixels, glyph 9 on every fifth link and end
    // glyph 10; drawing stops once below y 139.
    if ((this.flags & 0x400000) != 0) {
      int k = this.vars[0];
      for (int m = 1; m <= k; ++m) {
        if (j > 139) return;
        if (j > -2550) this.spriteSet.drawGlyphFrames(g, m % 5 == 0 ? 9 : 4, i, j, 0, 0, 0);
        j += 5;
      }
      this.spriteSet.drawGlyphFrames(g, 10, i, j, 0, 0, 0);
    } else {
      int k = this.vars[3];
      int m = 1280 * sinDeg(k >> 8) >> 8;
      int n = 1280 * cosDeg(k >> 8) >> 8;
      // Link glyph by angle in 22.5-degree sectors counted from -90 degrees: angle 0 gives (0 +
      // 25920) / 5760 = 4, the same glyph 4 used for straight links.
      int glyph = (k + 23040 + 2880) / 5760;
      // The first vars[1] links, down to the hang point, follow the angle; the rest hang straight
      // down from there.
      int angledLinks = this.vars[1];
      int linkCount = this.vars[0];
      int linkX = i << 8;
      int linkY = j << 8;
      if (m == 0) angledLinks = 1;
      for (int link = 1; link <= angledLinks; ++link) {
        this.spriteSet.drawGlyphFrames(g, glyph, linkX >> 8, linkY >> 8, 0, 0, 0);
        linkX += m;
        linkY += n;
      }

      int hangX = linkX >> 8;
      int hangY = linkY >> 8;
      for (int link = angledLinks + 1; link <= linkCount; ++link) {
        this.spriteSet.drawGlyphFrames(g, 4, hangX, hangY, 0, 0, 0);
        hangY += 5;
      }
    }
  }

  /**
   * Tracks whether the player is inside the zone rectangle (substate 1). Entering needs the
   * player's box to reach the rectangle; leaving needs it more than 4096 clear of it, so standing
   * on the edge does not retrigger. A dead player always counts as outside.
   */
  private void updateContact() {
    if (player.health <= 0) {
      this.substate = 0;
      return;
    }
    int[] bounds = player.getBounds();
    // Hurting zones use a narrower player box: 2048 either side of x and 1024 in from top and
    // bottom.
    if ((this.kind == 524304) && (this.vars[2] == 600)) {
      bounds[0] = (player.posX - 2048);
      bounds[2] = (player.posX + 2048);
      bounds[1] += 1024;
      bounds[3] -= 1024;
    }
    int i = this.vars[0];
    int j = this.vars[1];
    if (this.substate != 0) {
      if ((bounds[0] > i + 4096) || (bounds[2] < this.posX - 4096) || (bounds[1] > j + 4096) || (bounds[3] < this.posY - 4096))
      {
        this.substate = 0;
      }
    }
    else if ((bounds[0] <= i) && (bounds[2] >= this.posX) && (bounds[1] <= j) && (bounds[3] >= this.posY))
    {
      this.substate = 1;
    }
  }

  private void updateEventZone() {
    // Zones flagged 0x100000 act only while hints are on.
    if ((!GameScreen.hintsOn) && ((this.flags & 0x100000) != 0)) return;
    // Event 600 costs 1 health per tick inside and, off a rope, knocks the player 1024 away from
    // the zone centre into a fall. Other events fire on the tick of entry.
    int i = this.substate;
    updateContact();
    if (this.vars[2] == 600) {
      if (this.substate == 1) {
        player.takeDamage(1);
        if ((player.flags & 0x040000) == 0) {
          int k = (this.vars[0] + this.posX) / 2;
          if (player.posX < k) player.posX -= 1024; else player.posX += 1024;
          player.vars[1] = this.posX;
          player.vars[2] = this.posY;
          if (player.state != 7) {
            player.vars[4] = 0;
            player.state = 7;
          }
        } 
      }
    }
    else if ((i == 0) && (this.substate == 1)) {
      // Event 255 waits while a neighbour is within 49152 of the player: health is reloaded to 30
      // and counted down, and substate is reset each tick so contact retriggers. The event fires
      // 30 ticks of contact after an enemy was last near.
      if ((this.vars[2] == 255) && (((leftNeighbour != null) && (Math.abs(leftNeighbour.posX - player.posX) < 49152)) || ((rightNeighbour != null) && (Math.abs(rightNeighbour.posX - player.posX) < 49152))))
      {
        this.health = 30;
      }
      if (this.health > 0) { this.health -= 1; this.substate = 0; return; }
      if (this.vars[2] != 0) {
        if (this.vars[2] == 254) { GameScreen.camOffsetX = this.posX; GameScreen.camOffsetY = this.posY; }
        GameScreen.runEvent(this.vars[2], this.vars[3]);
      }
      if (this.vars[4] != 0) GameScreen.notifySprite(this);  
    }
  }

  /**
   * While the player falls, nothing is checked. On entry vars[5] picks the snap: 0 and 1 snap only
   * when the player faces -x, 2 and 3 always, 4 and 5 never. Every value but 0 also notifies.
   */
  private void updateCheckpoint()
    {
      if (player.state == 7)
      {
        return;
      }
      int i = this.substate;
      updateContact();
      if ((i == 0) && (this.substate == 1)) {
        boolean snap = false;
        switch (this.vars[5]) {
        case 0:
        case 1: snap = (player.flags & 0x001) != 0; break;
        case 2:
        case 3: snap = true; break;
        case 4:
        case 5: snap = false;
        }

        if (this.vars[5] != 0) GameScreen.notifySprite(this);
        GameScreen.setPendingCamera(this.vars[2], this.vars[3], snap, this.vars[4]);
      }
  }

  private void updateCameraZone() {
    // With hints off this zone only clears the camera offset.
    if (!GameScreen.hintsOn) {
      GameScreen.clearCameraOffset();
      return;
    }
    // On entry the camera target vars[4] is set when non-negative and the animation restarts; on
    // leaving such a zone the offset is cleared.
    int i = this.substate;
    updateContact();
    if ((i == 0) && (this.substate == 1)) {
      this.frame = 0;
      this.subFrame = 0;
      if (this.vars[4] >= 0) GameScreen.setCameraTarget(this.vars[4]); 
    }
    else {
      if ((i != 1) || (this.substate != 0) || (this.vars[4] < 0)) {
        return;
      }
      GameScreen.clearCameraOffset();
    }
  }

  /**
   * A plate pressed by the player or any enemy whose point lies in its box, widened 2048 to the
   * left. Pressing fires the event once (argument 0, or 2 for variant 2). After the last presser
   * leaves, it waits vars[2] ticks, then fires the release (1, or 3) and pops up. Pressing again
   * during the wait cancels the release.
   */
  private void updatePlate() {
    int[] bounds = this.getBounds();
    bounds[0] -= 2048;
    boolean inside = false;
    if ((!inside) && (containsPoint(player.posX, player.posY, bounds))) inside = true;
    for (int i = 0; (i < GameScreen.enemyCount) && (!inside); ++i) {
      Sprite enemy = GameScreen.enemySprites[i];
      if (containsPoint(enemy.posX, enemy.posY, bounds)) inside = true;
    }
    if (inside) {
      if (this.state == 0) {
        this.state = 1;
        this.substate = -1;
        GameScreen.runEvent(this.vars[0], this.vars[1] == 2 ? 2 : 0);
      } else {
        this.substate = -1;
      }
    } else if ((this.state == 1) && (this.substate < 0)) this.substate = this.vars[2]; 
    if ((this.state == 1) && (this.substate >= 0)) {
      if (this.substate == 0) {
        this.state = 0;
        GameScreen.runEvent(this.vars[0], this.vars[1] == 2 ? 3 : 1);
      }
      this.substate -= 1;
    }
    this.frame = ((this.vars[1] << 1) + this.state);
  }

  /**
   * On touch: a sound and an effect at the player; substate 0 also restores health, energy and the
   * hurt counters. A substate 2 switch with health 0 works once: it hides itself (0x800000) and
   * stops in state 1. Any other switch notifies on every tick of contact.
   */
  private void updateSwitch()
  {
    switch (this.state) {
    case 0:
      if (overlaps(player.getBounds(), this.getBounds())) {
        GameScreen.playSound(1);
        if (this.substate == 0) {
          player.health = 100;
          player.vars[5] = 100;
          GameScreen.hurtCounter = 0;
          GameScreen.hurtTimer = 0;
        }
        int[] params = { 3, 1073741824, 2 };
        new Sprite(12, 12, player.posX >> 8, player.posY >> 8, params);
        if (this.health == 0 && this.substate == 2) {
          this.health = 100;
          this.flags |= 0x40800000;
          this.state = 1;
          break;
        }
        GameScreen.notifySprite(this);
      }
      break;
    }
  }

  /**
   * Free when both body columns are open at the foot row and the row above, and with checkHead
   * also the row above those. Cells outside the grid (-1) count as blocked.
   */
  private boolean isClearSpot(boolean checkHead) { int i = this.posX + 2048 >> 12;
    int j = this.posY >> 12;
    if ((isBlocked(gridAt(i, j))) || (isBlocked(gridAt(i, j - 1))) || (isBlocked(gridAt(i - 1, j))) || (isBlocked(gridAt(i - 1, j - 1))))
    {
      return false;
    }
    if ((checkHead) && ((isBlocked(gridAt(i, j - 2))) || (isBlocked(gridAt(i - 1, j - 2)))))
      return false; 
    return true;
  }

  private void updateRespawn()
  {
    // Enemy spot check after each update. While the camera is locked and the enemy is on screen,
    // it is clamped to a band of the view.
    if (GameScreen.lockCamera && this.hasFlag(4)) {
      if (this.posX < 6553 - GameScreen.viewX) this.posX = (6553 - GameScreen.viewX);
      if (this.posX > 77004 - GameScreen.viewX) this.posX = (77004 - GameScreen.viewX);
      if (this.posY < 3276 - GameScreen.viewY) this.posY = (3276 - GameScreen.viewY);
      if (this.posY > 81100 - GameScreen.viewY) this.posY = (81100 - GameScreen.viewY);
    }
    // A blocked spot reverts to the saved position. A falling enemy then fights (state 3). One
    // that is stunned, held, down or thrown stays down, or dies when stuck inside a wall unless it
    // is type 4. Others fight.
    if (!this.isClearSpot(true)) {
      this.posX = this.vars[1];
      this.posY = this.vars[2];
      if (this.state == 7) {
        this.state = 3;
        this.substate = 0;
        return;
      }
      int i = this.posX + 2048 >> 12;
      int j = this.posY >> 12;
      if (this.state != 6 && this.state != 16 && this.state != 4 && this.state != 12) {
        this.state = 3;
        this.substate = 0;
        this.vars[10] = 1;
      } else {
        this.state = 4;
        this.setAnim(77);
        this.flags |= 0xC0000000;
        if (isBlocked(gridAt(i, j)) || isBlocked(gridAt(i - 1, j))) {
          if (this.vars[8] != 4) {
            this.state = 10;
            this.setAnim(79);
          }
          return;
        }
        this.findFloor();
        this.setTimer(14);
      }
      if (this.health <= 0) {
        this.state = 10;
        this.findFloor();
      }
    }
  }

  // starts a fall when the ground under the sprite is missing
  private boolean tryStartFall() { int i = this.posX + 2048 >> 12;
    // Records vars[0] as the fall start. With floor under one column only, the enemy moves a
    // column toward the missing side; with none it just falls. Returns true when either column
    // lacks floor. Off-grid cells count as floor here.
    int j = this.posY >> 12;
    boolean rightBlocked = isBlocked(gridAt(i, j + 1));
    boolean leftBlocked = isBlocked(gridAt(i - 1, j + 1));
    this.vars[0] = this.posY;
    if ((rightBlocked) & (!leftBlocked)) {
      this.posX -= 4096;
      this.state = 7;
      this.flags |= 0xC0000000;
      return true;
    }
    if ((!rightBlocked) & (leftBlocked)) {
      this.posX += 4096;
      this.state = 7;
      this.flags |= 0xC0000000;
      return true;
    }
    if ((!rightBlocked) & (!leftBlocked)) {
      this.state = 7;
      this.flags |= 0xC0000000;
      return true;
    }
    return false;
  }

  /**
   * Takes an enemy out of play: releases a grab, notifies GameScreen, counts the kill, spawns
   * effect `effect` from sprite set 11 when non-negative, calls showResults for type 4, lets go of
   * ropes and spawners, and unlocks the camera once no type 2 or 3 enemy is on screen.
   */
  private void removeEnemy(int effect)
  {
    if (GameScreen.grabbedSprite == this) {
      GameScreen.grabState = 1;
      GameScreen.grabbedSprite = null;
      if (GameScreen.fadeMode != 0) GameScreen.fadeMode = 3;
    }
    GameScreen.notifySprite(this);
    GameScreen.killCount++;
    GameScreen.playSound(6);
    if (effect >= 0) {
      int[] params = { effect, 1073741824, 1 };
      new Sprite(12, 11, this.posX >> 8, (this.posY >> 8) + 8, params);
    }
    if (this.vars[8] == 4) GameScreen.showResults(0);
    checkPlayerFreed();
    if (this.partner != null && this.partner.kind == 10) {
      this.partner.state = 0;
      this.partner.partner = null;
      this.partner = null;
    }
    for (int n = 0; n < GameScreen.spriteCount; n++) {
      if (GameScreen.sprites[n].kind == 5 && GameScreen.sprites[n].partner == this) {
        GameScreen.sprites[n].partner = null;
      }
    }
    if (this.vars[8] == 2) {
      for (int n = 0; n < GameScreen.enemyCount; n++) {
        if ((GameScreen.enemySprites[n].vars[8] == 3 || GameScreen.enemySprites[n].vars[8] == 2) && GameScreen.enemySprites[n].hasFlag(4)) {
          return;
        }
      }
      GameScreen.lockCamera = false;
    }
  }

  /**
   * Enemy update, in this order: waiting (state 0) does nothing; then the reappearance of state
   * 17; leaving the map and regeneration; the hurt, down, thrown and dying states, which return
   * early; contact with the player; patrol (1), alert (2) or combat (3); and the spot check.
   */
  private void updateChase()
  {
    if (this.state == 0) return;
    // State 17 follows the jump across the player in updateCombat: the enemy stays hidden
    // (0x800000) for vars[10] ticks, then reappears turned round with an effect and fights.
    if (this.state == 17) {
      this.vars[10]--;
      if (this.vars[10] <= 0) {
        this.flags &= ~0x800000;
        this.flags ^= 1;
        int[] params = { 2, 1073741824, 1 };
        new Sprite(12, 11, this.posX >> 8, (this.posY >> 8) + 8, params);
        this.state = 3;
        this.substate = 0;
      }
      return;
    }
    if (this.anim == 0 || this.anim == 49) this.findFloor();
    if ((this.posY >> 12) - 3 >= GameScreen.mapHeight) {
      this.removeEnemy(-1);
      return;
    }
    // Types 2, 3 and 4 regain 2 health per tick while alive.
    if ((this.vars[8] == 2 || this.vars[8] == 4 || this.vars[8] == 3) && this.health > 0) {
      this.health += 2;
      if (this.health > this.maxHealth()) this.health = this.maxHealth();
    }
    // An upright enemy brought to 0 health first goes down (state 4) for 7 ticks.
    if ((this.state == 1 || this.state == 2 || this.state == 3) && this.health <= 0) {
      this.state = 4;
      this.setAnim(77);
      this.flags |= 0xC0000000;
      this.setTimer(7);
    }
    switch (this.state) {
    // Down: lies for vars[10] ticks, falling from edges, then gets up alert (state 2) or, with no
    // health, dies (state 10).
    case 4:
      {
        this.flags |= 0xC0000000;
        if (this.tryStartFall()) {
          this.posY += 2048;
        } else {
          this.findFloor();
        }
        if (this.health <= 0) this.vars[10] = 0;
        this.vars[10]--;
        this.setAnim(77);
        if (this.vars[10] <= 0) {
          if (this.health <= 0) {
            this.state = 10;
          } else {
            this.state = 2;
            this.substate = 0;
            this.vars[10] = 1;
            this.flags &= 0x3fffffff;
          }
        }
        this.tryStartFall();
        this.updateRespawn();
        return;
      }
    case 5:
      {
        // Dying: plays 78 and is removed with effect 4.
        this.setAnim(78);
        this.tryStartFall();
        if (this.atAnimEnd()) this.removeEnemy(4);
        return;
      }
    case 6:
      {
        // Stunned (animation 73): from frame 3 it knocks down every other upright enemy it touches
        // for 15 damage, turned to face the same way, then lies down (state 4) or dies.
        this.setAnim(73);
        this.flags |= 0xC0000000;
        if (this.frame > 2) {
          int[] box = this.getBounds();
          for (int n = 0; n < GameScreen.enemyCount; n++) {
            Sprite other = GameScreen.enemySprites[n];
            if (other.state != 6 && other.state != 12 && other.state != 4 && overlaps(box, other.getBounds())) {
              other.takeHit(15, false);
              other.state = 6;
              if (((this.flags ^ other.flags) & 1) != 0) other.flags ^= 1;
              other.setTimer(7);
            }
          }
        }
        if (this.atAnimEnd()) {
          if (this.health <= 0) {
            this.state = 10;
            this.setAnim(79);
          } else {
            this.state = 4;
            this.setAnim(77);
          }
        }
        this.tryStartFall();
        this.updateRespawn();
        return;
      }
    case 7:
      // Falls 2048 per tick and is removed off the map. On landing, a fall of more than 20480
      // (five rows) from vars[0] kills; otherwise it turns alert with 7 ticks in vars[10].
      if (this.anim != 73 && this.anim != 77 && this.anim != 63) this.setAnim(19);
      this.flags |= 0xC0000000;
      this.posY += 2048;
      if (this.posY >> 12 >= GameScreen.mapHeight) {
        this.removeEnemy(-1);
        return;
      }
      if (isSolid(gridAt(this.posX >> 12, (this.posY >> 12) + 1))) {
        this.findFloor();
        // vars[0] holds the height where the fall started
        if (this.posY - this.vars[0] > 20480) {
          this.state = 4;
          this.setAnim(77);
          this.flags |= 0xC0000000;
          this.health = 0;
        } else {
          this.state = 2;
          this.substate = 0;
        }
        this.vars[10] = 7;
      } else {
        this.updateRespawn();
      }
      return;
    case 8:
      // Hopped over (player animation 66): from the player's frame 2 the enemy faces the other way
      // from the player and enters state 16 with no wait, so it dies on the next tick.
      if (player.anim == 66) {
        if (player.frame >= 2) {
          this.flags &= ~1;
          this.flags |= ~player.flags & 1;
          this.state = 16;
          this.vars[10] = 0;
        }
      } else {
        this.state = 2;
        this.substate = 0;
      }
      return;
    case 10:
      // Falls while unsupported, otherwise lands and is removed with effect 4 after the death
      // animation.
      if (this.tryStartFall()) {
        this.posY += 2048;
        this.setAnim(79);
        return;
      }
      this.findFloor();
      if (this.atAnimEnd()) this.removeEnemy(4);
      return;
    case 12:
      // Thrown (animation 63): from frame 22 it knocks down other enemies it touches, turned to
      // face the opposite way, then lands down for 35 ticks turned round. Leaving this state in
      // any way ends the grab and, in fight mode, returns the player to stance 27.
      this.setAnim(63);
      this.flags |= 0xC0000000;
      if (this.frame > 21) {
        int[] box = this.getBounds();
        for (int n = 0; n < GameScreen.enemyCount; n++) {
          Sprite other = GameScreen.enemySprites[n];
          if (other.state != 6 && other.state != 12 && other.state != 4 && overlaps(box, other.getBounds())) {
            other.takeHit(15, false);
            other.state = 6;
            if (((this.flags ^ other.flags) & 1) == 0) other.flags ^= 1;
            other.setTimer(7);
          }
        }
      }
      if (this.atAnimEnd()) {
        this.state = 4;
        this.setAnim(77);
        this.flags |= 0xC0000000;
        this.flags ^= 1;
        this.setTimer(35);
        GameScreen.grabState = 1;
        GameScreen.grabbedSprite = null;
        if (GameScreen.fadeMode != 0) GameScreen.fadeMode = 3;
      }
      this.updateRespawn();
      if (this.state != 12) {
        GameScreen.grabState = 1;
        GameScreen.grabbedSprite = null;
        if (GameScreen.fadeMode != 0) GameScreen.fadeMode = 3;
        if ((player.flags & 0x80000) != 0) {
          player.state = 27;
          player.substate = 49;
          player.setAnim(49);
        }
      }
      return;
    case 14:
      {
        // Dazed (animation 76) for vars[10] ticks, then alert again, or dying with no health.
        this.setAnim(76);
        this.vars[10]--;
        this.flags |= 0xC0000000;
        if (this.vars[10] < 0) {
          if (this.health <= 0) {
            this.state = 10;
          } else {
            this.state = 2;
            this.substate = 0;
            this.vars[10] = 1;
            this.flags &= 0x3fffffff;
          }
        }
        this.tryStartFall();
        this.updateRespawn();
        break;
      }
    case 16:
      // Held by move 81: after vars[10] ticks it plays 73, loses all health and is removed when
      // that ends.
      this.flags |= 0xC0000000;
      this.vars[10]--;
      if (this.vars[10] >= 0) {
        this.setAnim(76);
        return;
      }
      this.setAnim(73);
      this.health = 0;
      if (this.atAnimEnd()) {
        GameScreen.grabState = 1;
        GameScreen.grabbedSprite = null;
        if (GameScreen.fadeMode != 0) GameScreen.fadeMode = 3;
        this.removeEnemy(4);
      }
      return;
    }
    if (this.tryStartFall()) return;
    // Hit reactions play out; afterwards the enemy fights (state 3) with a 1-tick wait.
    if (this.anim == 71 || this.anim == 72 || this.anim == 46 || this.anim == 69 || this.anim == 65) {
      if (!this.atAnimEnd()) {
        this.tryStartFall();
        this.updateRespawn();
        return;
      }
      this.state = 3;
      this.substate = 0;
      this.setAnim(49);
      if (this.vars[10] < 0) this.vars[10] = 1;
      this.tryStartFall();
      this.updateRespawn();
    }
    int playerAnim = player.anim;
    // Contact with the player: on a rope by box overlap, on the ground within 10240 vertically and
    // 8192 horizontally.
    int contact = this.contactMode();
    if (contact != 0 || (player.flags & 0x40000) != 0) {
      int[] playerBox = player.getBounds();
      this.getBounds();
      boolean touching;
      if ((player.flags & 0x40000) != 0) {
        touching = overlaps(this.boundsBuf, playerBox);
      } else {
        touching = Math.abs(player.posY - this.posY) < 10240 && Math.abs(this.posX - player.posX) < 8192;
      }
      if (touching) {
        // Animation 31 with bit 0x40 unlocked hops over any enemy but type 4.
        if (playerAnim == 31 && (modeMask & 0x40) != 0 && this.vars[8] != 4) {
          this.state = 8;
          player.state = 8;
          player.substate = 6;
          player.updateJump();
          GameScreen.onSpecialMove(59);
          this.updateRespawn();
          return;
        }
        // The player coming down on it (16 from behind after a drop of more than 6144, 18 or 19),
        // or running on a level more than 6144 above it, stuns it for 7 ticks.
        if ((playerAnim == 16 && player.posY - player.vars[0] > 6144 && !this.isAheadOf(player) || playerAnim == 19 || playerAnim == 18
            || (playerAnim == 4 || playerAnim == 6) && this.posY - player.posY > 6144) && this.anim != 19) {
          this.state = 6;
          this.setTimer(7);
          this.turnTowards(player);
          this.updateRespawn();
          return;
        }
        if ((player.flags & 0x40000) != 0) {
          // A player on a rope strikes with swing attack 44 on frame 3 for a 30 stun, doubled when
          // the rope moves faster than 1000. A fast rope alone bumps for 5. The enemy's own 44 on
          // frame 3 costs the player 10.
          int damage = 0;
          if (player.anim == 44 && player.isAheadOf(this)) {
            if (player.frame == 3 && player.subFrame == 0) damage = -30;
            if (Math.abs(player.partner.vars[2]) > 1000) damage = 2 * damage;
          } else if (Math.abs(player.partner.vars[2]) > 1000) {
            this.turnTowards(player);
            damage = -5;
          }
          if (damage != 0) {
            player.hitTarget(this, 1, damage, false);
            this.turnTowards(player);
          }
          if (this.anim == 44 && this.frame == 3 && this.subFrame == 0) player.takeDamage(10);
        } else if (contact == 1) {
          // push the player away
          int oldX = player.posX;
          // Contact 1 pushes the player 8192 away. If that spot is free but has no floor, it is
          // pushed half a step further and made to fall with animation 19.
          int push = 8192;
          if (player.posX < this.posX) push = -push;
          player.posX = this.posX + push;
          if (!player.isClearSpot(true)) {
            player.posX = oldX;
          } else {
            int col = player.posX + 2048 >> 12;
            int row = player.posY >> 12;
            if (!isSolid(gridAt(col - 1, row + 1)) || !isSolid(gridAt(col, row + 1))) {
              player.posX += push >> 1;
              player.clearFlags();
              player.startAnim(19, 1);
            }
          }
        } else if (contact == 2) {
          // step away from the player
          int oldX = this.posX;
          // Contact 2 moves the enemy 8192 to the far side from the player, unless that spot is
          // blocked.
          int push = 8192;
          if (player.posX > this.posX) push = -push;
          this.posX = player.posX + push;
          if (!this.isClearSpot(true)) this.posX = oldX;
        }
        // Marks the contact on the player; checkWallAhead does nothing while this flag is set.
        player.flags |= 0x100000;
      }
    }
    switch (this.state) {
    case 1: this.updatePatrol(); break;
    case 2: this.updateAlert(); break;
    case 3: this.updateCombat(); break;
    }
    if (this.anim == 49) this.tryStartFall();
    this.updateRespawn();
  }

  private boolean isInReach(Sprite other, int range)
  {
    // Within range horizontally, 10240 vertically, and on the side this sprite faces.
    if (Math.abs(this.posX - other.posX) > range) return false;
    if (Math.abs(this.posY - other.posY) > 10240) return false;
    if ((this.flags & 1) == 0) {
      if (other.posX < this.posX) return false;
    } else if (other.posX > this.posX) {
      return false;
    }
    return true;
  }

  private boolean targetInReach(int range)
  {
    return this.isInReach(GameScreen.player, range);
  }

  private boolean tryEngageTarget()
  {
    // Sees the player within vars[9] in front and starts fighting with a 1-tick wait.
    if (this.targetInReach(this.vars[9])) {
      this.state = 3;
      this.substate = 0;
      this.vars[10] = 1;
      return true;
    }
    return false;
  }

  // walks between vars[3] and vars[4], waiting vars[5] / vars[6] ticks at the ends
  private void updatePatrol()
  {
    // Patrol: substates 0 and 1 wait at the right and left limits, 2 and 3 walk right and left, 4
    // decides which, and 5 waits out the spawn timer. A wait of -1 lasts forever. The limits
    // collapse to the current x once the enemy is no longer at the height where it was placed.
    if (this.param0 != -2) this.flags &= 0x3fffffff;
    this.vars[9] = this.vars[15];
    if (this.tryEngageTarget()) return;
    switch (this.substate) {
    case 0:
      this.setAnim(0);
      this.flags &= ~1;
      if (this.vars[10] < 0) break;
      this.vars[10]--;
      if (this.vars[10] > 0) break;
      this.flags |= 1;
      this.substate = 3;
      this.setAnim(2);
      break;
    case 1:
      this.setAnim(0);
      this.flags |= 1;
      if (this.vars[10] < 0) break;
      this.vars[10]--;
      if (this.vars[10] > 0) break;
      this.flags &= ~1;
      this.substate = 2;
      this.setAnim(2);
      break;
    case 2:
      if (this.anim == 2 && !this.atAnimEnd()) break;
      if (this.posX >= this.vars[4]) {
        this.substate = 0;
        this.vars[10] = this.vars[6];
        break;
      }
      this.flags &= ~1;
      this.setAnim(4);
      break;
    case 3:
      if (this.anim == 2 && !this.atAnimEnd()) break;
      if (this.posX <= this.vars[3]) {
        this.substate = 1;
        this.vars[10] = this.vars[5];
        break;
      }
      this.flags |= 1;
      this.setAnim(4);
      break;
    case 4:
      if (this.vars[11] != this.posY) {
        this.vars[3] = this.posX;
        this.vars[4] = this.posX;
        this.vars[5] = -1;
        this.vars[6] = -1;
      }
      if ((this.flags & 1) == 0) {
        if (this.posX < this.vars[4]) {
          this.substate = 2;
          break;
        }
        this.substate = 0;
        this.vars[10] = this.vars[6];
        break;
      }
      if (this.posX > this.vars[3]) {
        this.substate = 3;
        break;
      }
      this.substate = 1;
      this.vars[10] = this.vars[5];
      break;
    case 5:
      this.vars[10]--;
      if (this.vars[10] <= 0) {
        this.substate = 4;
        this.vars[10] = 0;
      }
      break;
    }
  }

  private void updateAlert()
  {
    // Alert, with doubled sight: turns to the player and waits vars[10] ticks, then approaches
    // with 51 while the floor ahead allows, fights within 12800, and returns to patrol after
    // losing sight for 14 ticks.
    this.vars[9] = this.vars[15] << 1;
    switch (this.substate) {
    case 0:
      this.setAnim(49);
      this.turnTowards(player);
      this.vars[10]--;
      if (this.vars[10] <= 0) {
        if (!this.targetInReach(this.vars[9])) {
          this.state = 1;
          this.substate = 4;
          break;
        }
        this.substate = 2;
      }
      break;
    case 2:
      if (this.targetInReach(12800)) {
        this.state = 3;
        this.substate = 0;
        this.vars[10] = 1;
        break;
      }
      if (!this.targetInReach(this.vars[9])) {
        this.substate = 3;
        this.setTimer(14);
        break;
      }
      if (this.hasFloorRun(3, true)) {
        this.setAnim(51);
        break;
      }
      this.substate = 0;
      this.setTimer(7);
      break;
    case 3:
      this.vars[10]--;
      if (this.vars[10] > 0) this.setAnim(49);
      if (this.vars[10] <= 0 && !this.targetInReach(this.vars[9])) {
        this.state = 1;
        this.substate = 4;
      }
      break;
    }
  }

  private void hitPlayer(int damage)
  {
    // No damage during a player combo, while the player blocks (68) facing this enemy, or beyond
    // 12800 horizontally.
    if (planIndex >= 1) return;
    if ((player.anim != 68 || !player.isAheadOf(this)) && Math.abs(player.posX - this.posX) <= 12800) {
      player.takeDamage(damage);
    }
  }

  private void performAttack(int attackAnim, int hitFrame, int damage)
  {
    // Only the two neighbours attack; others go back to substate 4. Attack 74 first plays the
    // wind-up 75.
    if (this != leftNeighbour && this != rightNeighbour) {
      this.substate = 4;
      return;
    }
    if (player.health <= 0) return;
    if (cooldown > 0) return;
    if (this.anim != attackAnim && attackAnim == 74) {
      if (!this.targetInReach(12800)) {
        this.substate = 4;
        return;
      }
      this.setAnim(75);
      if (!this.atAnimEnd()) return;
    }
    this.setAnim(attackAnim);
    // On the hit frame a countering player facing the enemy turns the attack into a parry (enemy
    // substate 7, player state 46). Attack 62 instead places the player 14336 ahead of the enemy
    // and starts its animation 63. The rest call hitPlayer.
    if (this.frame == hitFrame && this.subFrame == 0 && Math.abs(player.posX - this.posX) <= 12800) {
      if (player.isAheadOf(this) && player.isCountering()) {
        player.state = 46;
        player.vars[6] = -1;
        this.substate = 7;
        lastTimer = GameScreen.tickCount;
        GameScreen.playSound(-1);
        GameScreen.playSound(4);
      } else if (attackAnim == 62) {
        player.takeDamage(20);
        int oldX = player.posX;
        if ((this.flags & 1) != 0) {
          player.posX = this.posX - 14336;
          player.flags |= 1;
        } else {
          player.posX = this.posX + 14336;
          player.flags &= ~1;
        }
        if (!player.isClearSpot(true)) {
          if (this.posX < player.posX) this.posX = oldX - 14336; else this.posX = oldX + 14336;
          player.posX = oldX;
        }
        player.setAnim(63);
      } else {
        this.hitPlayer(damage);
      }
    }
    // At the end the chain 14 to 15 to 16 continues while the player is within 16384; any attack
    // sets the shared cooldown to 6.
    if (this.atAnimEnd()) {
      if (this.substate == 14) {
        this.substate = 15;
      } else if (this.substate == 15 && Math.abs(this.posX - player.posX) < 16384) {
        this.substate = 16;
      } else {
        this.substate = 4;
      }
      cooldown = 6;
    }
  }

  void setTimer(int ticks)
  {
    this.vars[10] = ticks;
  }

  void chooseAttack()
  {
    // Picks an attack unless one is running or a combo is under way. Type 4 rolls 0 to 99: below
    // 20 gives 13 when seven cells ahead are walkable, below 40 gives 16, below 60 gives 17, below
    // 80 gives 14, otherwise 2. Other types use 2. Then a 7-tick wait.
    if (planIndex >= 1) return;
    if (this.substate != 2 && this.substate != 13 && this.substate != 14) {
      this.state = 3;
      if (this.vars[8] == 4) {
        int roll = randomPercent();
        if (roll < 20 && this.hasFloorRun(7, true)) {
          this.substate = 13;
        } else if (roll < 40) {
          this.substate = 16;
        } else if (roll < 60) {
          this.substate = 17;
        } else if (roll < 80) {
          this.substate = 14;
        } else {
          this.substate = 2;
        }
      } else {
        this.substate = 2;
      }
      this.setTimer(7);
    }
  }

  private boolean isAttacking(Sprite other)
  {
    // An enemy in combat substate 2 is mid-attack.
    if (other == null) return false;
    if (other.state == 3 && other.substate == 2) return true;
    return false;
  }

  private void updateCombat()
  {
    // Combat, with doubled sight. When the player has a close enemy on one side only, and this
    // enemy stands right beside that one (within 512 vertically and 8192 horizontally), it jumps
    // to the mirror position across the player and hides for 7 ticks (state 17).
    this.vars[9] = this.vars[15] << 1;
    if (this.substate == 0) {
      Sprite ally = null;
      if (leftNeighbour == null && rightNeighbour != null && rightNeighbour != this && player.vars[14] == 1) ally = rightNeighbour;
      if (rightNeighbour == null && leftNeighbour != null && leftNeighbour != this && player.vars[13] == 1) ally = leftNeighbour;
      // jump to the other side of the player when standing next to the only other enemy
      if (ally != null && Math.abs(this.posY - ally.posY) < 512 && Math.abs(this.posX - ally.posX) < 8192) {
        int oldX = this.posX;
        this.posX = 2 * player.posX - this.posX;
        if (this.isClearSpot(true)) {
          GameScreen.playSound(6);
          int[] params = { 3, 1073741824, 1 };
          new Sprite(12, 11, oldX >> 8, (this.posY >> 8) + 8, params);
          this.flags |= 0x800000;
          this.state = 17;
          this.setTimer(7);
          return;
        }
        this.posX = oldX;
      }
    }
    // Substate 0 waits vars[10] ticks facing the player, then rolls: below vars[13] it attacks
    // when no neighbour is attacking and the cooldown is over, up to vars[13] + vars[17] it steps
    // back with 52 when close, and up to that plus vars[16] it steps in with 51 when beyond 12288.
    // Leaving 25600 range returns to alert.
    switch (this.substate) {
    case 0:
      this.vars[10]--;
      if (this.vars[10] > 0) this.setAnim(49);
      this.turnTowards(player);
      if (!this.targetInReach(25600)) {
        this.state = 2;
        this.substate = 0;
        this.setTimer(14);
      }
      if (this.vars[10] <= 0) {
        int roll = randomPercent();
        int dist = Math.abs(player.posX - this.posX);
        if (roll < this.vars[13]) {
          if (cooldown <= 0 && !this.isAttacking(leftNeighbour) && !this.isAttacking(rightNeighbour)) this.chooseAttack();
          break;
        }
        if (roll < this.vars[13] + this.vars[17]) {
          if (dist < 24576 && this.hasFloorRun(4, false) && (this.atAnimEnd() || this.anim == 49)) this.setAnim(52);
          break;
        }
        if (roll < this.vars[13] + this.vars[17] + this.vars[16]) {
          if (dist > 12288 && this.hasFloorRun(4, true) && (this.atAnimEnd() || this.anim == 49)) this.setAnim(51);
          break;
        }
        this.setTimer(7);
      }
      break;
    case 2:
      this.performAttack(74, 0, 30);
      break;
    case 4:
      if (this.targetInReach(12800)) {
        this.setAnim(49);
        this.substate = 0;
        this.setTimer(7);
        break;
      }
      this.state = 2;
      this.substate = 2;
      break;
    case 6:
      this.setAnim(53);
      if (this.atAnimEnd()) {
        this.substate = 0;
        this.setTimer(7);
      }
      break;
    case 7:
      this.setAnim(70);
      if (this.atAnimEnd()) {
        this.substate = 0;
        this.setTimer(7);
      }
      break;
    case 12:
      this.setAnim(58);
      if (this.frame == 2 && this.subFrame == 0) this.hitPlayer(30);
      if (this.atAnimEnd()) {
        this.substate = 4;
        cooldown = 6;
      }
      break;
    case 13:
      this.setAnim(49);
      this.turnTowards(player);
      this.substate = 4;
      cooldown = 6;
      break;
    case 14:
      this.performAttack(54, 0, 30);
      break;
    case 15:
      this.performAttack(55, 2, 30);
      break;
    case 16:
      this.performAttack(62, 0, 20);
      break;
    case 17:
      this.performAttack(61, 2, 30);
      break;
    }
  }

  void onEvent(int value)
  {
    // Reactions to GameScreen events. A spawner in state 0 creates its partner at once: a flyer
    // when vars[4] is 4 or more (with params starting vars[4] - 4), otherwise an enemy from vars.
    // In state 1 it begins spawning `value` enemies. Traps take the value as a command, and kind
    // 19 hides on 0 and shows otherwise.
    switch (this.kind) {
    case 5:
      if (this.partner == null) {
        if (this.state == 0) {
          if (this.vars[4] >= 4) {
            int[] params = { this.vars[4] - 4, this.posX >> 8, this.posX >> 8 };
            this.partner = new Sprite(196621, 14, this.posX >> 8, this.posY >> 8, params);
            int[] effect = { 5, 1073741824, 1 };
            new Sprite(12, 11, this.posX >> 8, this.posY >> 8, effect);
          } else {
            this.partner = new Sprite(458754, 0, this.posX >> 8, (this.posY >> 8) - 8, this.vars);
            int[] effect = { 2, 1073741824, 1 };
            new Sprite(12, 11, this.posX >> 8, this.posY >> 8, effect);
          }
        }
        if (this.state == 1) {
          this.state = 2;
          this.health = value;
        }
      }
      break;
    case 6:
    case 131080:
      this.advanceTrap(value);
      break;
    case 19:
      if (value == 0) {
        this.flags |= 0x800000;
        break;
      }
      this.flags &= ~0x800000;
      break;
    }
  }

  private void drawShadow(Graphics g)
  {
    // Finds the ground under the sprite. For kind 20, for objects with vars[0] 0 and on a rope, it
    // searches down for the nearest row with floor under either column and draws nothing if it
    // leaves the grid; for others it takes the row below the point. Frame 1 is used when the
    // sprite is 3584 or more above the ground.
    if ((this.flags & 0x800000) != 0) return;
    int x = this.posX;
    int groundY;
    if (this.kind == 20 || this.vars[0] == 0 || (this.flags & 0x40000) != 0) {
      int col = this.posX + 2048 >> 12;
      int row = (this.posY >> 12) - 1;
      while (true) {
        int tile = gridAt(col, row);
        if (tile == -1) return;
        if (!isSolid(tile)) {
          int tileLeft = gridAt(col - 1, row);
          if (tileLeft == -1) return;
          if (!isSolid(tileLeft)) {
            row++;
            continue;
          }
        }
        groundY = (row << 12) + 2048;
        break;
      }
    } else {
      groundY = (this.posY & ~0xfff) + 4096 + 2048;
    }
    int shadowFrame = groundY - this.posY >= 3584 ? 1 : 0;
    int sx = 0 + ((x >> 8) * 5 >> 3) + cameraX;
    int sy = 10 + ((groundY >> 8) * 5 >> 3) + cameraY;
    GameScreen.hudSheets[9].drawGlyphFrames(g, shadowFrame, sx, sy - 2, 0, 0, 0);
  }

  void draw(Graphics g)
  {
    // Drawing by kind: traps draw every copy vars[7] apart and restore x, ropes draw their chain,
    // zones draw nothing, and the player and enemies get a shadow and are drawn 2048 lower,
    // enemies in their type's palette.
    if ((this.flags & 0x800000) != 0) return;
    switch (this.kind) {
    case 6:
    case 131080:
      {
        int x = this.posX;
        for (int n = 0; n < this.vars[6]; n++) {
          this.drawSprite(g);
          this.posX += this.vars[7];
        }
        this.posX = x;
        return;
      }
    case 10:
      this.drawChain(g);
      return;
    case 11:
      // Kind 11 from sprite set 12 showing animation 2 is hidden while an enemy neighbour is
      // within 49152 of the player.
      if (this.spriteSet == GameScreen.hudSheets[12] && this.anim == 2
          && (leftNeighbour != null && Math.abs(leftNeighbour.posX - player.posX) < 49152 || rightNeighbour != null && Math.abs(rightNeighbour.posX - player.posX) < 49152)) {
        return;
      }
      break;
    case 19:
      if (!GameScreen.hintsOn) return;
      // fall through
    case 20:
      // applyMotion recomputes the current frame's offset before the shadow is drawn; position and
      // deltas are restored afterwards, so drawing leaves the object unchanged.
      if ((this.flags & 0x4000000) != 0 && GameScreen.shadowMode >= 0) {
        int x = this.posX;
        int y = this.posY;
        int dx = this.deltaX;
        int dy = this.deltaY;
        this.applyMotion();
        this.drawShadow(g);
        this.posX = x;
        this.posY = y;
        this.deltaX = dx;
        this.deltaY = dy;
      }
      // substate selects the palette, which is reset to 0 after drawing.
      this.spriteSet.setPalette(this.substate);
      this.drawSprite(g);
      this.spriteSet.setPalette(0);
      return;
    case 262145:
      this.drawShadow(g);
      this.posY += 2048;
      this.drawSprite(g);
      this.posY -= 2048;
      return;
    case 458754:
      this.drawShadow(g);
      this.spriteSet.setPalette(this.vars[8]);
      this.posY += 2048;
      this.drawSprite(g);
      this.posY -= 2048;
      this.spriteSet.setPalette(0);
      return;
    case 524306:
      if (!GameScreen.hintsOn) return;
      if (this.substate == 1 && this.spriteSet != null) {
        int x = this.posX;
        this.posX = this.vars[2];
        int y = this.posY;
        this.posY = this.vars[3];
        this.drawSprite(g);
        this.posX = x;
        this.posY = y;
      }
      // fall through
    case 524304:
    case 524305:
      return;
    }
    this.drawSprite(g);
  }

  private static int gridAt(int col, int row)
  {
    // Cell type from GameScreen. isSolid accepts only 8; isBlocked also accepts -1, which
    // drawShadow treats as outside the grid.
    return GameScreen.cellTypeAt(col, row);
  }

  private static final boolean isSolid(int tile)
  {
    if (tile == 8) return true;
    return false;
  }

  private static final boolean isBlocked(int tile)
  {
    if (tile == 8) return true;
    if (tile == -1) return true;
    return false;
  }

  static int cosDeg(int deg)
  {
    // Angles are reduced to 0..359. The table covers 0..180, and 181..359 reuse it mirrored, since
    // cos(360 - a) = cos(a).
    int a = deg % 360;
    if (a < 0) a += 360;
    if (a <= 180) return sinTable[a];
    return sinTable[360 - a];
  }

  static int sinDeg(int deg)
  {
    // Uses sin(a) = cos(90 - a).
    return cosDeg(90 - deg);
  }

  int[] saveState()
  {
    // Saves id, position, deltas, flags, state, substate, health and animation in the first 12
    // entries, then vars.
    int len = 0;
    if (this.vars != null) len = this.vars.length;
    int[] data = new int[12 + len];
    data[0] = this.id;
    data[1] = this.posX;
    data[2] = this.posY;
    data[3] = this.deltaX;
    data[4] = this.deltaY;
    data[5] = this.flags;
    data[6] = this.state;
    data[7] = this.substate;
    data[8] = this.health;
    data[9] = this.anim;
    data[10] = this.frame;
    data[11] = this.subFrame;
    for (int n = 0; n < len; n++) data[12 + n] = this.vars[n];
    return data;
  }

  void loadState(int[] data)
  {
    // Restores what saveState wrote, except id; vars must be at least as long as the saved copy.
    this.posX = data[1];
    this.posY = data[2];
    this.deltaX = data[3];
    this.deltaY = data[4];
    this.flags = data[5];
    this.state = data[6];
    this.substate = data[7];
    this.health = data[8];
    this.anim = data[9];
    this.frame = data[10];
    this.subFrame = data[11];
    int len = data.length - 12;
    for (int n = 0; n < len; n++) this.vars[n] = data[12 + n];
  }

  // nearest live enemies behind and in front of the player
  static void pickNeighbours()
  {
    // Considers enemies that are not hidden, that are active or flagged 0x40000000, alive and
    // within 4096 vertically of the player. Each side keeps the closest, but a current pick in
    // animation 75 is not replaced.
    leftNeighbour = null;
    rightNeighbour = null;
    for (int n = 0; n < GameScreen.enemyCount; n++) {
      Sprite other = GameScreen.enemySprites[n];
      if ((other.flags & 0x800000) == 0 && ((other.flags & 0x40000000) != 0 || other.hasFlag(1)) && other.health > 0
          && Math.abs(player.posY - other.posY) <= 4096) {
        if (player.posX > other.posX) {
          if (leftNeighbour == null || leftNeighbour.posX < other.posX && leftNeighbour.anim != 75) leftNeighbour = other;
        } else if (rightNeighbour == null || rightNeighbour.posX > other.posX && rightNeighbour.anim != 75) {
          rightNeighbour = other;
        }
      }
    }
    // Facing -x, the sides swap, so leftNeighbour is behind and rightNeighbour in front.
    if ((player.flags & 1) != 0) {
      Sprite swap = leftNeighbour;
      leftNeighbour = rightNeighbour;
      rightNeighbour = swap;
    }
  }

  // leaves fight mode when no enemy is near
  static void checkPlayerFreed()
  {
    // Fight mode lasts while any enemy is within 6144 vertically and 46080 horizontally, or a
    // flyer is attacking (state 2 or 6). Otherwise the player leaves it: from the crouch into low
    // posture, on the ground through 48, on a rope back to 32.
    for (int n = 0; n < GameScreen.enemyCount; n++) {
      Sprite other = GameScreen.enemySprites[n];
      if (Math.abs(player.posY - other.posY) <= 6144 && Math.abs(player.posX - other.posX) <= 46080) return;
    }
    for (int n = 0; n < GameScreen.spriteCount; n++) {
      Sprite other = GameScreen.sprites[n];
      if (other.kind == 196621 && (other.state == 2 || other.state == 6)) return;
    }
    if ((player.flags & 0x80000) != 0) {
      player.clearFlags();
      if ((player.flags & 0x40000) == 0) {
        if (player.state == 40) {
          player.flags |= 0x20000;
          player.setAnim(8);
          player.state = 1;
        } else {
          player.startAnim(48, 1);
        }
      } else {
        player.setAnim(32);
        player.state = 1;
      }
    }
  }

  void updateFlyer()
  {
    // A player attack (a listed attack animation while facing the flyer, or 58 while facing away)
    // costs it 1 health and starts a 7-tick grace in substate. States: 0 perched until on screen,
    // 2 chasing a point 4096 above the player, 1 flying home, 6 recoiling, 4 falling dead, 5
    // notifying when its animation ends.
    int[] playerBox = player.getBounds();
    this.getBounds();
    if (this.substate > 0) this.substate--;
    if (this.substate <= 0 && overlaps(this.boundsBuf, playerBox) && player.isAttackAnim() && (player.isAheadOf(this) ^ (player.anim == 58))) {
      int[] params = { 0, 1073741824, 1 };
      new Sprite(12, 14, this.posX >> 8, this.posY >> 8, params);
      GameScreen.playSound(8);
      this.health--;
      if (this.health > 0) {
        this.state = 6;
        this.substate = 7;
      } else {
        this.state = 4;
      }
    }
    // The player's box is shrunk by 2048 on every side for the flyer's contact hit.
    playerBox[0] += 2048;
    playerBox[2] -= 2048;
    playerBox[1] += 2048;
    playerBox[3] -= 2048;
    switch (this.state) {
    case 0:
      this.setAnim(1);
      if (this.hasFlag(4)) {
        this.vars[4] = this.posX;
        this.state = 2;
      }
      break;
    case 1:
      {
        int dx = 768;
        int dy = 768;
        if (Math.abs(this.vars[4] - this.posX) < 1024 && Math.abs(this.vars[3] - this.posY) < 1024) {
          this.posX = this.vars[4];
          this.posY = this.vars[3];
          this.state = 0;
          break;
        }
        if (this.vars[4] < this.posX) dx = -dx;
        if (this.vars[3] < this.posY) dy = -dy;
        if (dx < 0) this.flags |= 1; else this.flags &= ~1;
        this.posX += dx;
        this.posY += dy;
        break;
      }
    case 2:
      {
        // Touching the player costs it 60 health and sends the flyer home. So does straying beyond
        // 32768 horizontally or 38144 vertically from the target point while moving 1024 per axis
        // each tick.
        if (overlaps(this.boundsBuf, playerBox)) {
          player.takeDamage(60);
          this.state = 1;
          break;
        }
        this.setAnim(1);
        int dx = 1024;
        int dy = 1024;
        int targetY = player.posY - 4096;
        if (player.posX < this.posX) dx = -dx;
        if (targetY < this.posY) dy = -dy;
        if (dx < 0) this.flags |= 1; else this.flags &= ~1;
        this.posX += dx;
        this.posY += dy;
        if (Math.abs(this.posX - player.posX) <= 32768 && Math.abs(this.posY - targetY) <= 38144) break;
        this.state = 1;
        break;
      }
    case 4:
      // A dead flyer drifts back and down until it meets a blocked cell; stanceCheck lets the
      // player's fight mode end once no enemy is near.
      this.setAnim(2);
      if (isBlocked(gridAt(this.posX >> 12, this.posY >> 12))) {
        this.state = 5;
      } else {
        if ((this.flags & 1) == 0) this.posX -= 256; else this.posX += 256;
        this.posY += 2048;
      }
      stanceCheck = true;
      break;
    case 5:
      this.setAnim(2);
      if (this.atAnimEnd()) GameScreen.notifySprite(this);
      break;
    case 6:
      {
        int dx = 1792;
        int dy = -768;
        this.setAnim(1);
        if (this.substate <= 0) this.state = 0;
        if (player.posX > this.posX) dx = -dx;
        this.posX += dx;
        this.posY += dy;
        break;
      }
    }
  }

  boolean isAttackAnim()
  {
    // The attacks that a flyer reacts to.
    int i = this.anim;
    if (i != 54 && i != 58 && i != 55 && i != 56 && i != 61 && i != 57 && i != 44) return false;
    return true;
  }

  boolean isCountering()
  {
    // Blocking animations 68 and 69 count as countering.
    if (this.anim != 68 && this.anim != 69) return false;
    return true;
  }

  // 0: no contact, 1: push the player, 2: step away from the player
  int contactMode()
  {
    // Decides how an enemy meets the player in contact. On a rope the player must be within 8192
    // on both axes. Enemies in 58 or 76, and players grabbing, climbing, hanging, hopping, dying
    // or in most attacks, give 0. Animation 29 gives 2. The backward strike 58 gives 0 for the
    // enemy behind and 2 otherwise. Anything else gives 1.
    if ((player.flags & 0x40000) != 0) {
      if (Math.abs(this.posX - player.posX) > 8192) return 0;
      if (Math.abs(this.posY - player.posY) > 8192) return 0;
    }
    if (this.anim != 58 && this.anim != 76) {
      int i = player.anim;
      if (i == 29) return 2;
      if (player.state != 45 && i != 66 && i != 67 && i != 37 && i != 38 && i != 39 && i != 33 && i != 34 && i != 28
          && i != 29 && i != 61 && i != 22 && i != 80 && i != 30) {
        if (i != 55 && i != 54 && i != 59 && i != 62 && i != 81) {
          if (i == 58) {
            if (this == leftNeighbour) return 0;
            return 2;
          }
          return 1;
        }
        return 0;
      }
      return 0;
    }
    return 0;
  }

  boolean hasFloorRun(int steps, boolean reverse)
  {
    // Checks steps columns starting under the sprite's point: each needs floor one row below the
    // feet and free cells at the feet and two rows above. Without reverse it walks behind the
    // facing, with reverse ahead.
    int col = this.posX >> 12;
    int dir = 1;
    if ((this.flags & 1) == 0) dir = -1;
    int row = (this.posY >> 12) + 1;
    if (reverse) dir = -dir;
    for (int n = 0; n < steps; n++) {
      if (!isSolid(gridAt(col, row))) return false;
      if (isBlocked(gridAt(col, row - 1))) return false;
      if (isBlocked(gridAt(col, row - 2))) return false;
      if (isBlocked(gridAt(col, row - 3))) return false;
      col += dir;
    }
    return true;
  }

  private int maxHealth()
  {
    // Type 1 has 40 health, type 4 200, the others 100.
    switch (this.vars[8]) {
    case 1: return 40;
    case 4: return 200;
    default: return 100;
    }
  }

  static int randomPercent()
  {
    // Percentage roll from GameScreen.random, reduced modulo 100.
    return Math.abs(GameScreen.random.nextInt()) % 100;
  }

  static boolean chance(int percent)
  {
    // chance(50) is true for rolls 0 to 49.
    return randomPercent() < percent;
  }
}
