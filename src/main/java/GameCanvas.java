import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

  public static Random random = new Random();
  public static byte[][] chunks = new byte[2][];
  public static int gameState;
  public static int stateTicks = 0;
  public static boolean paused = false;
  public static boolean ok = false;
  public static boolean painting = false;
  public static short[] spriteIds;
  public static short[] backdropSpriteIds;
  public static short[] spriteTable;
  public static Actor camera;
  public static Actor player;
  public static int levelDone = 0;
  public static boolean effectsOn = true;
  public static int lastSelection = -1;
  public static int[][] menuTables = {
    { 33, 26, 29 },
    { 33, 33, 29 },
    { 0, 1, 2, 3, 4, 5, 6, 33, 27 },
    { 1, 8, 7, 26, 27 },
    { 2, 9, 10, 11, 26, 27 },
    { 15, 16, 2, 17, 0, 6, 26, 27 },
    { 21, 22, 23, 26, 27 },
    { 24, 25, 23, 26, 27 },
    { 34, 35, 36, 37, 38, 39, 40, 41, 26, 27 },
    { 18, 19, 20, 33, 27 },
    { 33, 26, 33 },
    { 33, 33, 29 },
    { 33, 26, 29 },
  };
  public static byte[][] assetChunks;
  public static Sound[] sounds;
  public static int currentSound = -1;
  public static boolean sfxEnabled = true;
  public static boolean vibrationEnabled = true;
  public static int frameNumber;
  public static Graphics screenGraphics;
  public static final int[] menuTitles = { 36, 37, 38, 65535, 65535, 65535, 65535 };
  public static final int[] menuFlags = { 2, 32, 128, 0, 0, 0, 0 };
  public static int[] stateStack = new int[8];
  public static int[] menuStack = new int[8];
  public static int[] selectionStack = new int[8];
  public static int stackDepth = -1;
  public static int currentMenu;
  public static int selectedItem;
  public static int[] currentMenuItems;
  public static int choiceCount;
  public static int unlockedLevels = 1;
  public static int currentLevel = 0;
  public static int elapsedTicks;
  public static int bonusCount;
  public static int perfectCount;
  public static int penalties;
  public static int score;
  public static int[] bestScores = new int[7];
  public static short[] lowThresholds = { 110, 1670, 2630, 4040, 5450, 6110, 7070 };
  public static short[] highThresholds = { 610, 2170, 3130, 4540, 5950, 6610, 7570 };
  public static final int[] rowWidths = { 6, 10, 12, 12, 15, 15, 17 };
  public static final int[] rating = { 4, 2, 0, 3, 0, 2, 3 };
  public static final int[] palette = { 0, 1, 255, 0, 255, 1, 0 };
  private static int subState = -1;
  public static boolean newBest;
  public static int dirtyFlags = -1;
  public static int lastBarA = -1;
  public static int lastBarB = -1;
  public static int flashTimer = 0;
  public static byte[] recordBuffer = new byte[35];
  public static Actor[] objects;
  public static int objectCount;
  public static Actor[] pickups;
  public static int pickupCount;
  public static byte[] tileCodes = null;
  public static int mapWidth = 0;
  public static int mapHeight = 0;
  public static short[] tileIndex = null;
  public static byte[] mapData = null;
  public static int[][] savedList;
  public static int savedCount;
  public static int savedLevel = -1;
  public static int savedFrame;
  public static int camTargetX = -1;
  public static int camTargetY = -1;
  public static boolean camSnap = false;
  public static byte[] levelScript = null;
  public static int objectSerial;
  public static int holdLeft = 0;
  public static int holdRight = 0;
  public static int holdUp = 0;
  public static int holdDown = 0;
  public static int targetX;
  public static int targetY;
  public static int scrollPx = 0;
  public static int scrollPy = 0;
  public static int tileViewX = 0;
  public static int tileViewY = 0;
  public static int wrapX = 0;
  public static int wrapY = 0;
  public static boolean viewDirty = false;
  public static Image backBuffer = null;
  public static Graphics backGraphics = null;
  public static int shakeTimer = 0;
  public static int lastCamTileX = -1;
  public static int lastCamTileY = -1;
  public static boolean camMoved = true;
  public static int heldKeys = 0;
  public static int pressedKeys = 0;
  public static int keysNow = 0;
  public static int releasedKeys = 0;
  public static int inputDelay = 0;
  public static int lastHeld = 0;
  public static byte[][] resourceSlots = new byte[5][];
  public static short[] pixelBuffer = new short[6144];
  public static byte[][] spriteFrames = new byte[15][];
  public static byte[][] animFrames = new byte[15][];
  public static short[][] animFrameIndex = new short[15][];
  public static byte[][] partData = new byte[15][];
  public static byte[][] partOffsets = new byte[15][];
  public static byte[][] spriteParts = new byte[15][];
  public static short[][] partIndex = new short[15][];
  public static byte[][] frameParts = new byte[15][];
  public static int[][] paletteMap = new int[2][256];
  public static int[] paletteState = new int[15];
  public static short[][][] paletteData = new short[15][][];
  public static int[] paletteCounts = new int[15];
  public static int[] activeFrames = new int[15];
  public static boolean[] hasTransparency = new boolean[15];
  public static short[] pixelFormat = new short[15];
  public static byte[][] pixelData = new byte[15][];
  public static short[][] rowOffsets = new short[15][];
  public static int textWidth = -1;
  public static int textHeight;
  public static int lineSpacing = 0;
  public static int textStart = -1;
  public static int textEnd = -1;
  public static boolean measuring = false;
  public static byte[] charMap;
  public static int menuCursor;

  public static final int DELAY = 66;

  static {
    backBuffer = Image.createImage(104, 64);
    backGraphics = backBuffer.getGraphics();
  }

  public GameCanvas() {
    Display.getDisplay(cMIDlet.instance).setCurrent(this);
    new Thread(this).start();
  }

  public final void resumeDisplay() {
    if (paused) {
      paused = false;
      Display.getDisplay(cMIDlet.instance).setCurrent(this);
    }
    repaint();
  }

  public final void pause() {
    paused = true;
  }

  public final void shutdown() {
    stopSound();
    Display.getDisplay(cMIDlet.instance).setCurrent(null);
  }

  public final void hideNotify() {
    stopSound();
    lastSelection = -1;
    dirtyFlags = -1;
    if (gameState == 16) {
      enterMenu(5);
      gameState = 17;
    }
  }

  public final void showNotify() {
    stopSound();
  }

  /** Reads a packed resource file: a 16-bit count, 32-bit offsets, then the chunk bytes. */
  private static final boolean loadResources(String path) {
    try {
      System.gc();
      InputStream in_ = "a".getClass().getResourceAsStream(path);
      int numRes = (in_.read() & 0xff) + ((in_.read() & 0xff) << 8);
      int[] offset = new int[numRes];
      for (int l = 0; l < numRes; l++) {
        offset[l] = in_.read() & 0xff;
        offset[l] += (in_.read() & 0xff) << 8;
        offset[l] += (in_.read() & 0xff) << 16;
        offset[l] += (in_.read() & 0xff) << 24;
      }
      assetChunks = new byte[numRes][];
      for (int l = 0; l < numRes - 1; l++) {
        int len;
        if ((len = offset[l + 1] - offset[l]) > 0) {
          assetChunks[l] = new byte[len];
          new DataInputStream(in_).readFully(assetChunks[l]);
        }
      }
      in_.close();
      System.gc();
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  public static final void loadSounds() {
    sounds = new Sound[11];
    for (int l = 0; l < 11; l++) {
      byte[] snd = assetChunks[l + 5];
      sounds[l] = new Sound(snd, 1);
      sounds[l].setGain(100);
    }
    currentSound = -1;
  }

  public static final void playSound(int id) {
    stopSound();

    if (!sfxEnabled) {
      return;
    }
    try {
      sounds[id].play(1);
      currentSound = id;
    } catch (Exception _ex) {}
  }

  public static final void stopSound() {
    if (currentSound >= 0 && sounds[currentSound].getState() == Sound.SOUND_PLAYING) {
      sounds[currentSound].stop();
      currentSound = -1;
    }
  }

  public final void loadStartupAssets() {
    loadResources("/d1");
    charMap = assetChunks[0];
    loadSprite((short) 10, assetChunks[1]);
    loadSprite((short) 11, assetChunks[2]);
    loadSprite((short) 12, assetChunks[3]);
    loadSprite((short) 14, assetChunks[4]);
    loadSounds();
    assetChunks = null;
    loadResources("/d2");

    setResourceSlot(0, assetChunks[0]);
    setResourceSlot(1, assetChunks[1]);

    tileCodes = assetChunks[2];
    assetChunks = null;
    System.gc();
    gameState = 1;

    redraw();
    delay(1500);
    gameState = 100;
    redraw();
    delay(1500);
    spriteFrames[11] = null;
    pixelData[11] = null;
    rowOffsets[11] = null;
    spriteFrames[10] = null;
    pixelData[10] = null;
    rowOffsets[10] = null;
    gameState = 101;
    redraw();
    delay(2500);
    gameState = 102;
    redraw();

    gameState = 4;
    initGameWorld();
    int firstItem = sfxEnabled ? 1 : 2;
    sfxEnabled = false;
    setMenu(9, firstItem);
    gameState = 6;
    stateTicks = 0;
  }

  public static final void loadMenuAssets() {
    loadResources("/d1");
    loadSprite((short) 12, assetChunks[3]);
    assetChunks = null;
    System.gc();
  }

  private final void initGameWorld() {
    persistRecords(false);
    backBuffer = null;
    backGraphics = null;
    loadResources("/s2");

    spriteTable = new short[6];
    for (short i = 0; i < 6; i++) {
      spriteTable[i] = (short) (4 + i);
      loadSprite(spriteTable[i], assetChunks[i]);
      assetChunks[i] = null;
      System.gc();
    }

    for (int i = 0; i < 2; i++) {
      chunks[i] = assetChunks[6 + i];
      buildIndexMap(paletteMap[i], chunks[i]);
    }

    assetChunks = null;
    loadResources("/s0");

    spriteIds = new short[3];
    spriteIds[0] = 0;
    loadSprite(spriteIds[0], assetChunks[0]);
    spriteIds[2] = 2;
    loadSprite(spriteIds[2], assetChunks[2]);
    assetChunks = null;
    System.gc();
    backBuffer = Image.createImage(104, 64);
    backGraphics = backBuffer.getGraphics();

    objects = new Actor[72];
    pickups = new Actor[72];

    camera = new Actor();
    Actor.camera = camera;

    player = new Actor(262145, 5, 0, 0, null);
    Actor.hero = player;

    resetWorld();
    System.currentTimeMillis();
  }

  public final void run() {
    loadStartupAssets();
    frameNumber = 0;

    while (gameState != 0) {
      Thread.yield();

      if (inputDelay > 0) {
        inputDelay--;
      }

      long startMs = System.currentTimeMillis();
      if (!paused) {
        redraw();
      }

      switch (gameState) {
        case 8:
        case 10:
          break;
        default:
          while (System.currentTimeMillis() - startMs < DELAY) {
            Thread.yield();
          }
          break;
      }
      frameNumber++;
    }

    persistRecords(true);

    cMIDlet.instance.destroyApp(true);
  }

  private final void redraw() {
    repaint();
    serviceRepaints();
  }

  public final void paint(Graphics graphics) {
    if (painting) {
      return;
    }
    painting = true;

    pressedKeys = ~heldKeys & keysNow;
    heldKeys = keysNow;

    if (paused) {
      painting = false;
      return;
    }
    screenGraphics = graphics;
    DirectUtils.getDirectGraphics(graphics);

    screenGraphics.setClip(0, 0, 96, 65);

    switch (gameState) {
      case 1:
        fillScreen(0);
        drawFrameParts((short) 10, screenGraphics, 0, 48, 32, 0, 0, 0);
        break;

      case 6:
        updateMenu();
        break;

      case 7:
        updateStats();
        break;

      case 8:
        fillScreen(0);
        if (selectMenuItem(30, 9, 45, true)) {
          handleMenuAction(26);
        }
        break;

      case 10:
        fillScreen(0);
        if (selectMenuItem(48, 10, 45, true)) {
          handleMenuAction(26);
        }
        break;

      case 15:
        updateLevelIntro();
        break;

      case 16:
        updateGame();
        break;

      case 17:
        updateMenu();
        break;

      case 18:
        updateLevelResult();
        break;

      case 21:
        fillScreen(0);
        if (selectMenuItem(2, 4, 45, true)) {
          stateTicks = 0;
          gameState = 15;
        }
        break;

      case 22:
        fillScreen(0);
        if (selectMenuItem(1, 1, 48, true)) {
          handleMenuAction(25);
        }
        break;

      case 23: {
        // Announce a newly earned reward once, then move on to the next level
        if (menuFlags[currentLevel] != 0 && (Actor.playerFlags & menuFlags[currentLevel]) == 0) {
          fillScreen(0);
          drawTextBlock(getString(1, 42), 48, 7, 17);
          String questName = getString(1, menuTitles[currentLevel]);
          drawTextBlock(questName, 48, 25, 17);
          drawSoftKeys(33, 29);

          if ((pressedKeys & 0x10020) != 0) {
            playSound(9);
            Actor.playerFlags |= menuFlags[currentLevel];
            currentLevel++;
            stateTicks = 0;
            gameState = 15;
          }
          break;
        }
        if (currentLevel >= 6) {
          gameState = 22;
          break;
        }
        currentLevel++;
        stateTicks = 0;
        gameState = 15;
        break;
      }

      case 100: {
        fillScreen(0);
        drawFrameParts((short) 11, screenGraphics, 0, 48, 23, 0, 0, 0);
        int lineSpacingOverride = lineSpacing;
        lineSpacing = -1;

        String text2 = "www.\nofficialgame.\nexample";
        drawTextBlock(text2, 48, 41, 1);
        lineSpacing = lineSpacingOverride;
        break;
      }
      case 101: {
        fillScreen(0);
        String text1 = "\u00a9 2004 Nordfeld.\nAll Rights Reserved.\nNordfeld and the\nNordfeld logo are\ntrademarks of Nordfeld\nin the US and/or\nother countries.";
        drawTextBlock(text1, 48, 32, 3);
        break;
      }
      case 102: {
        fillScreen(0);
        String text0 = "POPWW is a registered\ntrademark of Vantor\nin the US and/or\nother countries.";
        drawTextBlock(text0, 48, 32, 3);
        break;
      }
      default:
        break;
    }

    lastHeld = heldKeys;

    if (releasedKeys != 0) {
      keysNow = 0;
    }
    releasedKeys = 0;
    screenGraphics = null;
    painting = false;
  }

  private static final void drawSoftKeys(int leftCmd, int rightCmd) {
    screenGraphics.setClip(0, 0, 96, 65);

    if (leftCmd == 26) {
      screenGraphics.setColor(255, 255, 255);
      screenGraphics.drawLine(2, 60, 2, 61);
      screenGraphics.drawLine(3, 59, 3, 62);
      screenGraphics.drawLine(4, 58, 4, 63);
    } else if (leftCmd != 33) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 57, 50, 8);
      drawText(getString(0, leftCmd), 1, 64, 36);
    }
    if (rightCmd == 29) {
      screenGraphics.setColor(255, 255, 255);
      screenGraphics.drawLine(91, 58, 91, 63);
      screenGraphics.drawLine(92, 59, 92, 62);
      screenGraphics.drawLine(93, 60, 93, 61);
      return;
    }
    if (rightCmd == 27) {
      drawArrowDown(91, 60, (currentMenuItems[selectedItem] & 0x10000) == 0 ? 16777215 : 8421504);
      return;
    }
    if (rightCmd != 33) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(46, 57, 50, 8);
      drawText(getString(0, rightCmd), 95, 64, 40);
    }
  }

  public static final void pushState() {
    stackDepth++;
    stateStack[stackDepth] = gameState;
    menuStack[stackDepth] = currentMenu;
    selectionStack[stackDepth] = selectedItem;
    selectedItem = 1;
    stateTicks = 0;
  }

  public static final void popState() {
    gameState = stateStack[stackDepth];
    if (menuStack[stackDepth] >= 0) {
      setMenu(menuStack[stackDepth], selectionStack[stackDepth]);
    }
    stackDepth--;
    stateTicks = 0;
  }

  private static final void enterMenu(int menuId) {
    pushState();
    setMenu(menuId, 1);
  }

  private static final void setMenu(int menuId, int cursor) {
    currentMenu = menuId;
    selectedItem = cursor;
    currentMenuItems = menuTables[menuId];
  }

  public static final String menuLabel(int item) {
    if (item == 9) {
      return getString(0, sfxEnabled ? item : 12);
    }
    if (item == 10) {
      return getString(0, vibrationEnabled ? item : 13);
    }
    if (item == 11) {
      return getString(0, effectsOn ? item : 14);
    }
    return getString(0, item);
  }

  private static final void drawMenuItem(int slotIndex, int yPos) {
    int menuEntry = currentMenuItems[slotIndex];
    boolean isLocked = (currentMenuItems[slotIndex] & 0x10000) != 0;

    if (isLocked) {
      setActiveFrame((short) 14, 2);
    } else {
      setActiveFrame((short) 14, 0);
      boolean isSelected = slotIndex == selectedItem && choiceCount > 1;
      if (isSelected) {
        screenGraphics.setColor(9469984);
        screenGraphics.fillRect(16, yPos + 1, 64, 7);
      }
    }

    int itemId = menuEntry & 0xFFFF;
    drawText(menuLabel(itemId), 48, yPos, 17);
  }

  private static final void drawMenu() {
    fillScreen(0);
    int menuLen = currentMenuItems.length;

    if (menuLen > 3) {
      screenGraphics.setColor(16777215);
      String title = menuLabel(currentMenuItems[0]);
      int titleLines = countLines(title);

      int panelH = currentMenuItems[0] == 0 ? 0x1C : titleLines * 8 + 1;
      panelH += 24;
      switch (menuLen - 3) {
        case 1:
          panelH += 9;
          choiceCount = 1;
          break;
        case 2:
          panelH += 17;
          choiceCount = 2;
          break;
        default:
          switch (currentMenuItems[0]) {
            case 2:
              panelH += 25;
              choiceCount = 3;
              break;
            default:
              panelH += 9;
              panelH += 8;
              choiceCount = 1;
              break;
          }
          break;
      }
      int topY = (65 - panelH) / 2;
      if (currentMenuItems[0] == 0) {
        drawFrameParts((short) 12, screenGraphics, 0, 0, 1, 0, 0, 0);
        topY += 28;
      } else {
        setActiveFrame((short) 14, 3);
        drawTextBlock(title, 48, topY, 17);
        topY += 8 * titleLines;
        topY++;
      }
      drawTopBar(topY);

      drawFrameParts((short) 2, screenGraphics, 0, 48, topY, 0, 0, 0);
      topY += 12;
      if ((menuLen - 3) > choiceCount) {
        drawArrowUp(48, topY, 16777215);
        topY += 3;
      }

      if (choiceCount == 1) {
        drawMenuItem(selectedItem, topY);
        topY += 8;
      } else {
        for (int j = 0; j < choiceCount; j++) {
          drawMenuItem(j + 1, topY);
          topY += 8;
        }
      }
      topY++;

      if ((menuLen - 3) > choiceCount) {
        drawArrowDown(48, topY, 16777215);
        topY += 3;
      }

      topY++;
      drawBottomBar(topY);
    }
    drawSoftKeys(currentMenuItems[menuLen - 2], currentMenuItems[menuLen - 1]);
  }

  private static final void handleMenuInput() {
    if ((pressedKeys & 0x404) != 0) {
      playSound(10);
      selectedItem--;
      if (selectedItem == 0) {
        selectedItem = currentMenuItems.length - 3;
        return;
      }
    } else if ((pressedKeys & 0x900) != 0) {
      playSound(10);
      selectedItem++;
      if (selectedItem == currentMenuItems.length - 2) {
        selectedItem = 1;
        return;
      }
    } else {
      if ((pressedKeys & 0x8000) != 0 && currentMenuItems[currentMenuItems.length - 2] != 33) {
        playSound(9);
        handleMenuAction(currentMenuItems[currentMenuItems.length - 2]);
        return;
      }
      if ((pressedKeys & 0x10000) != 0 && currentMenuItems[currentMenuItems.length - 1] != 33) {
        playSound(9);
        handleMenuAction(currentMenuItems[currentMenuItems.length - 1]);
        return;
      }
      if ((pressedKeys & 0x4020) != 0 && (currentMenuItems[selectedItem] & 0x10000) == 0) {
        playSound(9);
        handleMenuAction(currentMenuItems[selectedItem]);
      }
    }
  }

  private static final void handleMenuAction(int action) {
    int actionId = action & 0xFFFF;

    switch (actionId) {
      case 0:
      case 31:
        handleMenuAction(25);
        return;

      case 1:
        stateTicks = 0;
        if (unlockedLevels == 1) {
          currentLevel = 0;
          menuCursor = 0;
          enterMenu(12);
          gameState = 21;
          return;
        }
        enterMenu(3);
        return;

      case 2:
        enterMenu(4);
        return;

      case 3:
        enterMenu(10);
        gameState = 7;
        return;

      case 4:
        enterMenu(12);
        gameState = 8;
        menuCursor = 0;
        return;

      case 5:
        enterMenu(12);
        gameState = 10;
        menuCursor = 0;
        return;

      case 6:
        viewDirty = true;
        if (gameState == 16) {
          enterMenu(7);
          gameState = 17;
          return;
        }
        enterMenu(6);
        return;

      case 7:
        enterMenu(8);

        // Lock the levels that have not been unlocked yet
        for (int i = 1; i <= currentMenuItems.length - 3; i++) {
          if (i >= 1 + unlockedLevels) {
            currentMenuItems[i] |= 0x10000;
          } else {
            currentMenuItems[i] &= ~0x10000;
          }
        }
        break;

      case 8:
        pushState();
        currentLevel = unlockedLevels - 1;
        stateTicks = 0;
        gameState = 15;
        return;

      case 9:
        sfxEnabled = !sfxEnabled;
        if (sfxEnabled) {
          playSound(9);
        }
        persistRecords(true);
        stateTicks = 0;
        return;

      case 10:
        vibrationEnabled = !vibrationEnabled;
        vibrate();
        persistRecords(true);
        stateTicks = 0;
        break;

      case 11:
        effectsOn = !effectsOn;
        dirtyFlags = -1;
        persistRecords(true);
        stateTicks = 0;
        return;

      case 16:
        setDelay(10);
        popState();
        dirtyFlags = -1;
        return;

      case 17:
        setDelay(10);
        popState();
        gameState = 15;
        return;

      case 19:
      case 20:
        sfxEnabled = selectedItem - 1 == 0;
        playSound(0);
        stateTicks = 0;
        enterMenu(2);
        gameState = 6;
        return;

      case 22:
        gameState = 0;
        return;

      case 23:
      case 26: {  // BACK
        popState();
        if (gameState == 16) {
          dirtyFlags = -1;
          return;
        }
        break;
      }
      case 25:  // GO_HOME
        while (currentMenuItems[0] != 0) {
          popState();
        }
        resetWorld();
        loadMenuAssets();
        return;

      case 27:
        if ((currentMenuItems[selectedItem] & 0x10000) == 0) {
          handleMenuAction(currentMenuItems[selectedItem]);
          return;
        }
        break;

      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
        currentLevel = selectedItem - 1;
        menuCursor = 0;
        stateTicks = 0;
        if (currentLevel == 0) {
          setMenu(0, 1);
          gameState = 21;
          return;
        }
        gameState = 15;
        return;

      default:
        break;
    }
  }

  private static final void updateMenu() {
    handleMenuInput();
    if (currentMenuItems != null) {
      drawMenu();
    }
  }

  private static final void updateStats() {
    stateTicks++;
    if ((pressedKeys & 0x8000) != 0) {  // back
      playSound(9);
      popState();
      lastSelection = -1;
      return;
    }
    if (stateTicks == 1) {
      fillScreen(0);
      int lineY = 1;
      for (int levelIdx = 0; levelIdx < 7; levelIdx++) {
        drawText("L" + (levelIdx + 1), 1, lineY, 0x14);
        drawText("\u0001" + bestScores[levelIdx], 38, lineY, 0x18);
        int grade;
        if (bestScores[levelIdx] < lowThresholds[levelIdx]) {
          grade = 45;
        } else if (bestScores[levelIdx] < highThresholds[levelIdx]) {
          grade = 46;
        } else {
          grade = 47;
        }
        drawText(getString(1, grade), 40, lineY, 0x14);
        lineY += 8;
      }
    }
    drawSoftKeys(26, 33);
  }

  private static final void updateLevelIntro() {
    stateTicks++;
    if (stateTicks == 1) {
      if (spriteFrames[12] == null) {
        loadMenuAssets();
      }
      resetWorld();
    }

    if (stateTicks == 1 || lastSelection != 0) {
      fillScreen(0);
      setActiveFrame((short) 14, 0);
      drawText(getString(1, 29), 91, 60, 40);

      String levelName = getString(0, 35 + currentLevel);
      drawText(levelName, 48, 32, 17);
    }

    if (stateTicks == 2) {
      Actor.activeLabel = -1;
      penalties = 0;
      bonusCount = 0;
      perfectCount = 0;
      elapsedTicks = 0;
      loadLevel(0 + currentLevel);
      loadLevelScript();
      viewDirty = true;
      persistRecords(true);
      setDelay(1);
    }

    if (stateTicks > 2) {
      screenGraphics.setColor(-16777216);
      screenGraphics.fillRect(0, 51, 96, 14);
      if (stateTicks % 8 > 4) {
        setActiveFrame((short) 14, 0);
        drawTextBlock(getString(1, 58), 48, 60, 0x21);
      }

      if (pressedKeys != 0) {
        playSound(1);
        setDelay(1);
        gameState = 16;
        dirtyFlags = -1;
      }
    }
  }

  /** Main in-game frame update (called in state 16). */
  private static final void updateGame() {
    if (levelDone != 1 && (pressedKeys & 0x10000) != 0) {
      playSound(9);
      pushState();
      gameState = 17;
      setMenu(5, 1);
      return;
    }
    updateObjectsFrame();
    if (gameState == 16) {
      updateCamera();
      updateWorldView();
      drawHud();
      elapsedTicks++;
      updateObjects();
    }

    if (levelDone == 0 && player.state == 9 && player.isAnimDone()) {
      playSound(2);
      levelDone = 1;
      Actor.activeLabel = -1;
    }

    if (levelDone == 1) {
      String msg = getString(1, 43);
      int lineCount = countLines(msg);
      int panelH = (lineCount + 1) * 8;
      int panelTop = 65 - panelH;
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, panelTop - 1, 96, panelH + 1);
      screenGraphics.setColor(7798784);
      screenGraphics.drawLine(0, panelTop - 2, 96, panelTop - 2);
      screenGraphics.setColor(16711680);
      screenGraphics.drawLine(0, panelTop - 3, 96, panelTop - 3);

      setActiveFrame((short) 14, 1);
      drawTextBlock(msg, 48, panelTop - 1, 17);

      setActiveFrame((short) 14, 0);

      drawSoftKeys(6, 32);

      if ((pressedKeys & 0x8000) != 0) {
        playSound(9);
        handleMenuAction(25);  // GO_HOME
        return;
      }
      if ((pressedKeys & 0x10000) != 0) {
        // Retry the level from the last checkpoint
        playSound(9);
        penalties++;
        inputDelay = 10;
        clearObjects();
        loadLevelScript();
        lastCamTileX = -1;
      }
    }
  }

  private static final void updateObjects() {
    for (int i = 0; i < objectCount; i++) {
      if ((objects[i].flags & 0x40000000) != 0 || objects[i].hasCollision(1)) {
        objects[i].animate();
      }
    }
  }

  private static final void updateLevelResult() {
    switch (subState) {
      case -1:
        score = 1000 * (1 + currentLevel) + 50 * bonusCount + 100 * perfectCount - elapsedTicks / 10 - 500 * penalties;
        if (score < 0) {
          score = 0;
        }
        newBest = false;
        if (score > bestScores[currentLevel]) {
          bestScores[currentLevel] = score;
          newBest = true;
        }
        if (unlockedLevels <= currentLevel + 1) {
          unlockedLevels = currentLevel + 2;
        }
        if (unlockedLevels > 7) {
          unlockedLevels = 7;
        }
        persistRecords(true);

        resetWorld();
        loadResources("/s0");
        spriteIds[1] = 1;

        loadSprite(spriteIds[1], assetChunks[1]);
        assetChunks = null;
        System.gc();
        setMenu(11, 1);
        subState = 0;
        menuCursor = 0;
        stateTicks = 0;
        return;

      case 0:
        if (rating[currentLevel] == 0) {
          subState++;
          return;
        }
        fillScreen(0);
        drawFrameParts(spriteIds[1], screenGraphics, palette[currentLevel], 16, 32, 0, 0, 0);

        if (selectMenuItem(rowWidths[currentLevel], rating[currentLevel], 61, false)) {
          setDelay(5);
          subState++;
          return;
        }
        break;
      case 1: {
        spriteFrames[spriteIds[1]] = null;
        pixelData[spriteIds[1]] = null;
        rowOffsets[spriteIds[1]] = null;
        System.gc();
        fillScreen(0);

        int timeTaken = elapsedTicks / 10;
        drawText(getString(1, 20), 48, 2, 0x11);
        drawScoreLine(12, getString(1, 21), 1000 * (1 + currentLevel));
        drawScoreLine(19, getString(1, 22) + bonusCount, 50 * bonusCount);
        drawScoreLine(26, getString(1, 23) + perfectCount, 100 * perfectCount);
        drawScoreLine(33, getString(1, 24) + timeTaken + getString(1, 25), -timeTaken);
        drawScoreLine(40, getString(1, 26) + penalties, -500 * penalties);
        drawScoreLine(47, getString(1, 27), score);
        if (newBest) {
          drawText(getString(1, 28), 48, 54, 0x11);
        }

        int grade;
        if (score < lowThresholds[currentLevel]) {
          grade = 45;
        } else if (score < highThresholds[currentLevel]) {
          grade = 46;
        } else {
          grade = 47;
        }
        drawText(getString(1, grade), 48, 60, 0x11);
        drawSoftKeys(33, 29);
        if ((pressedKeys & 0x10020) != 0) {
          subState++;
          playSound(9);
          setDelay(1);
          return;
        }
        break;
      }
      case 2:
        stateTicks = 0;
        menuCursor = 0;
        setDelay(5);
        gameState = 23;
        return;
      default:
        break;
    }
  }

  private static final void drawScoreLine(int y, String label, int value) {
    drawText(label, 2, y, 0x14);
    drawText("" + value, 94, y, 0x18);
  }

  private static final void drawHud() {
    screenGraphics.setClip(0, 0, 96, 65);
    screenGraphics.drawLine(0, 56, 96, 56);

    int barA = player.health * 78 / 100;
    if (barA < 0) {
      barA = 0;
    }
    if (barA > 78) {
      barA = 78;
    }
    if (lastBarA != barA) {
      dirtyFlags |= 0x20000;
    }

    int barB = player.data[6] * 78 / 100;
    if (barB < 0) {
      barB = 0;
    }
    if (barB > 78) {
      barB = 78;
    }
    if (lastBarB != barB) {
      dirtyFlags |= 0x40000;
    }

    if ((dirtyFlags & 0x10000) != 0) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 56, 96, 9);
      drawFrameParts((short) 0, screenGraphics, 0, 64, 63, 0, 0, 0);
      drawArrowDown(91, 59, 0xFFFFFF);
    }

    if (flashTimer > 0) {
      dirtyFlags |= 0x20000;
      flashTimer--;
    }

    if (Actor.activeLabel >= 0) {
      if (effectsOn) {
        screenGraphics.drawImage(Actor.labelImage, 0, 64, 0x24);
      }
    } else {

      if ((dirtyFlags & 0x20000) != 0) {
        if (flashTimer % 2 == 0) {
          screenGraphics.setColor(-4521984);
          screenGraphics.drawLine(6, 59, 6 + barA, 59);
          screenGraphics.setColor(-720896);
          screenGraphics.drawLine(6, 60, 6 + barA, 60);
          screenGraphics.setColor(-11599872);
          screenGraphics.drawLine(6 + barA, 59, 84, 59);
          screenGraphics.setColor(-7995392);
          screenGraphics.drawLine(6 + barA, 60, 84, 60);
        } else {
          screenGraphics.setColor(-1);
          screenGraphics.drawLine(6, 59, 84, 59);
          screenGraphics.drawLine(6, 60, 84, 60);
        }
        lastBarA = barA;
      }

      if ((dirtyFlags & 0x40000) != 0) {
        screenGraphics.setColor(-16730123);
        screenGraphics.drawLine(6, 61, 6 + barB, 61);
        screenGraphics.setColor(-16741189);
        screenGraphics.drawLine(6, 62, 6 + barB, 62);
        screenGraphics.setColor(-16758394);
        screenGraphics.drawLine(6 + barB, 61, 84, 61);
        screenGraphics.setColor(-16766129);
        screenGraphics.drawLine(6 + barB, 62, 84, 62);
        lastBarB = barB;
      }
    }
    dirtyFlags = 0;
  }

  private static final int readInt(byte[] data, int offset) {
    return data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | (data[offset] & 0xff) << 24;
  }

  private static final void persistRecords(boolean doSave) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(getString(1, 44), true);
      RecordEnumeration records = store.enumerateRecords(null, null, false);
      int pos;
      if (doSave) {
        pos = 0;
        recordBuffer[pos++] = sfxEnabled ? (byte) 1 : (byte) 0;
        recordBuffer[pos++] = effectsOn ? (byte) 1 : (byte) 0;
        recordBuffer[pos++] = vibrationEnabled ? (byte) 1 : (byte) 0;
        recordBuffer[pos++] = (byte) Actor.playerFlags;
        recordBuffer[pos++] = (byte) unlockedLevels;
        recordBuffer[pos++] = (byte) currentLevel;
        for (int li = 0; li < 7; li++) {
          recordBuffer[pos++] = (byte) (bestScores[li] & 0xFF);
          recordBuffer[pos++] = (byte) (bestScores[li] >>> 8 & 0xFF);
          recordBuffer[pos++] = (byte) (bestScores[li] >>> 16 & 0xFF);
          recordBuffer[pos++] = (byte) (bestScores[li] >>> 24 & 0xFF);
        }
        if (records.hasNextElement()) {
          store.setRecord(records.nextRecordId(), recordBuffer, 0, recordBuffer.length);
        } else {
          store.addRecord(recordBuffer, 0, recordBuffer.length);
        }
      } else if (records.hasNextElement()) {
        byte[] rec = store.getRecord(records.nextRecordId());
        pos = 0;
        sfxEnabled = rec[pos++] != 0;
        effectsOn = rec[pos++] != 0;
        vibrationEnabled = rec[pos++] != 0;
        Actor.playerFlags = rec[pos++];
        unlockedLevels = rec[pos++] & 0xFF;
        currentLevel = rec[pos++] & 0xFF;
        for (int li = 0; li < 7; li++) {
          bestScores[li] = readInt(rec, pos);
          pos += 4;
        }
      }
      records.destroy();
    } catch (Exception ex) {}

    if (unlockedLevels < 1) {
      unlockedLevels = 1;
    }
    if (unlockedLevels > 7) {
      unlockedLevels = 7;
    }
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception ignored) {}
  }

  public static final void addObject(Actor objRef) {
    objRef.serial = objectSerial++;
    if (objectCount < 72) {
      objects[objectCount] = objRef;
      objectCount++;
      if (objRef.type == 458754) {
        pickups[pickupCount] = objRef;
        pickupCount++;
      }
    }
  }

  public static final void removeObject(Actor objRef) {
    if (objRef == null) {
      return;
    }
    if (objRef.type == 458754) {
      for (int p = 0; p < pickupCount; p++) {
        if (pickups[p] == objRef) {
          pickups[p] = pickups[pickupCount - 1];
          pickups[pickupCount - 1] = null;
          pickupCount--;
          break;
        }
      }
    }
    objectCount = removeFromArray(objRef, objects, objectCount);
  }

  public static final int removeFromArray(Actor obj, Actor[] arr, int count) {
    for (int l = 0; l < count; l++) {
      if (arr[l] != obj) {
        continue;
      }
      arr[l] = null;
      for (int j = l + 1; j < count; j++) {
        arr[j - 1] = arr[j];
      }
      count--;
      arr[count] = null;
      l--;
    }
    return count;
  }

  private static final void resetWorld() {
    camera.posX = 0;
    camera.posY = 0;
    targetX = 0;
    targetY = 0;
    tileIndex = null;
    mapData = null;
    levelScript = null;
    clearResourceSlot(3);
    camTargetX = -1;
    camTargetY = -1;
    camSnap = false;
    savedList = null;
    savedCount = 0;
    System.gc();
    clearObjects();
  }

  private static final void clearObjects() {
    for (int i = 0; i < 72; i++) {
      objects[i] = null;
    }
    objectCount = 0;
    for (int i = 0; i < 72; i++) {
      pickups[i] = null;
    }
    pickupCount = 0;
    resetFlags();
  }

  private static final void resetFlags() {
    levelDone = 0;
    dirtyFlags = -1;
    viewDirty = true;
    camMoved = true;
  }

  private static final void loadLevel(int idx) {
    backGraphics = null;
    backBuffer = null;
    System.gc();
    loadResources("/m");
    mapData = assetChunks[idx];
    loadResources("/mh");
    byte[] header = assetChunks[idx];
    loadResources("/la");
    levelScript = assetChunks[idx];
    loadResources("/b");
    setResourceSlot(3, assetChunks[idx]);
    assetChunks = null;
    System.gc();

    mapWidth = header[0] & 0xFF;
    mapHeight = header[1] & 0xFF;
    int ne = header[2] & 0xFF;
    tileIndex = new short[ne];
    int offset = 3;
    for (int j = 0; j < ne; j++) {
      tileIndex[j] = (short) ((header[offset++] & 0xFF) + ((header[offset++] & 0xFF) << 8));
    }
    System.gc();

    camera.posX = 0;
    camera.posY = 0;
    backdropSpriteIds = new short[1];
    loadBackdrop();
    backBuffer = Image.createImage(104, 64);
    backGraphics = backBuffer.getGraphics();
  }

  private static final void loadBackdrop() {
    loadResources("/s1bk");
    backdropSpriteIds[0] = 13;
    loadSprite(backdropSpriteIds[0], assetChunks[0]);
    assetChunks = null;
    System.gc();
  }

  public static final int tileAt(int tileX, int tileY) {
    if (tileX < 0 || tileX >= mapWidth || tileY < 0 || tileY >= mapHeight) {
      return -1;
    }
    int tileIdx = mapData[tileX + tileY * mapWidth] & 0xFF;
    short remapped = tileIndex[tileIdx];
    if (remapped < 0) {
      return 0;
    }
    return tileCodes[remapped];
  }

  public static final void saveObjects() {
    savedLevel = currentLevel;
    savedCount = 0;
    savedList = new int[72][];
    System.gc();
    for (int l = 0; l < objectCount; l++) {
      if (objects[l].type == 458754 || objects[l].type == 262145) {
        continue;
      }
      savedList[savedCount] = objects[l].saveState();
      savedCount++;
    }
    savedFrame = frameNumber;
  }

  public static final void restoreObjects() {
    if (savedLevel != currentLevel) {
      return;
    }
    for (int l = 0; l < objectCount; l++) {
      for (int j = 0; j < savedCount; j++) {
        if (savedList[j][0] != objects[l].serial) {
          continue;
        }
        objects[l].loadState(savedList[j]);
      }
    }
    frameNumber = savedFrame;
  }

  /** Stores a respawn position and snapshots the current object states. */
  public static final void setCamera(int x, int y, boolean snap) {
    camTargetX = x << 8;
    camTargetY = y << 8;
    camSnap = snap;
    saveObjects();
  }

  public static final void loadLevelScript() {
    objectSerial = 0;
    int offset = 0;
    int[] vals = new int[17];
    int[] paramsRow = new int[14];
    byte[] scriptData = levelScript;
    final int PARAM_COUNT = 14, OBJ_TYPE_OFFSET = 0, PARAMS_OFFSET = 3;
    while (offset < scriptData.length) {
      for (int i = 0; i < 17; i++) {
        vals[i] = 0;
      }
      int length = scriptData[offset++] & 0xFF;
      for (int j = 0; j < length; j++) {
        vals[j] = (short) ((scriptData[offset++] & 0xFF) + ((scriptData[offset++] & 0xFF) << 8));
      }
      int objKind = vals[OBJ_TYPE_OFFSET];
      int objX = vals[1] * 2 / 1;
      int objY = vals[2] * 2 / 1;
      for (int j = 0; j < PARAM_COUNT; j++) {
        paramsRow[j] = vals[j + PARAMS_OFFSET];
      }
      int objType = -1;
      int objSub = -1;
      switch (objKind) {
        case 0:
          if (camTargetX == -1 && camTargetY == -1) {
            camTargetX = objX << 8;
            camTargetY = objY << 8;
            camSnap = paramsRow[0] != 0;
          }
          addObject(player);
          player.respawnAt(camTargetX, camTargetY, camSnap);
          updateCamera();
          camera.posX = targetX;
          camera.posY = targetY;
          viewDirty = true;
          break;

        case 1:
          objType = 458754;
          objSub = 5;
          break;

        case 4:
          objType = 5;
          objSub = -1;
          break;

        case 6:
          objType = 7;
          objSub = 0;
          break;

        case 7:
          objType = 131082;
          objSub = 1;
          break;

        case 8:
          objType = 9;
          objSub = 3;
          break;

        case 11:
          objType = 12;
          objSub = -1;
          break;

        case 12:
          objType = 12;
          objSub = -2;
          break;

        case 13:
          objType = 13;
          objSub = 2;
          break;

        case 14:
          objType = 19;
          objSub = 2;
          break;

        case 16:
          objType = 17;
          objSub = 4;
          break;

        default:
          break;
      }
      if (objType >= 0) {
        new Actor(objType, objSub, objX, objY, paramsRow);
      }
    }

    restoreObjects();
    System.gc();
  }

  public static final void onEvent(int triggerId, int direction) {
    if (triggerId >= 100 && triggerId <= 199) {
      for (int l = 0; l < objectCount; l++) {
        if (objects[l].ref == triggerId) {
          objects[l].onStep(direction);
        }
      }
    }
    if (triggerId == 255 || triggerId == 500) {
      persistRecords(true);
      subState = -1;
      setMenu(11, 1);
      menuCursor = 0;
      gameState = 18;
      setDelay(10);
    }
  }

  private static final void updateObjectsFrame() {
    player.data[0] = 0;
    player.flags &= ~0x100000;
    for (int i = 0; i < objectCount; i++) {
      if ((objects[i].flags & 0x40000000) != 0 || objects[i].hasCollision(1)) {
        objects[i].update();
      }
    }
  }

  /**
   * Centers the camera on the player with direction lookahead and input-based panning.
   */
  public static final void updateCamera() {
    Actor cameraTarget = player;
    boolean facingLeft = (cameraTarget.flags & 0x1) == 0;

    if (!Actor.climbing && (player.flags & 0x80000) == 0) {
      targetX = -cameraTarget.posX + (facingLeft ? 12288 : 36864);
    } else {
      targetX = -cameraTarget.posX + (facingLeft ? 16384 : 29440);
    }

    // Vertical: keep room for the label rows when they are shown
    int softKeyReserve = Actor.activeLabel == -1 ? 112 : (65 - 8 * Actor.labelLines) * 2 / 1;

    targetY = -cameraTarget.posY + (3 * softKeyReserve / 5 << 8);

    if (player.health <= 0) {
      targetX = -cameraTarget.posX + 24576;
      targetY -= 12288;
    }

    // Track how long directional input is held for view panning
    if ((player.flags & 0x80000) == 0) {
      if ((heldKeys & 0x1010) != 0) {
        holdLeft++;
      } else {
        holdLeft = 0;
      }

      if ((heldKeys & 0x2040) != 0) {
        holdRight++;
      } else {
        holdRight = 0;
      }

      if ((heldKeys & 0x404) != 0) {
        holdUp++;
      } else {
        holdUp = 0;
      }

      if ((heldKeys & 0x900) != 0) {
        holdDown++;
      } else {
        holdDown = 0;
      }
    } else {
      holdLeft = 0;
      holdRight = 0;
      holdUp = 0;
      holdDown = 0;
    }

    targetX += holdLeft < 6 ? (0x3000 * holdLeft / 6) : 0x3000;
    targetX -= holdRight < 6 ? (0x3000 * holdRight / 6) : 0x3000;

    targetY += holdUp < 2 ? (0x2000 * holdUp / 2) : 0x2000;
    if ((player.flags & 0x20000) == 0) {
      targetY -= holdDown < 2 ? (16384 * holdDown / 2) : 16384;
      return;
    }
    targetY -= 0x1800;
  }

  public static final void scrollView(int worldPixelX, int worldPixelY) {
    boolean doFullRedraw = viewDirty;

    if (!doFullRedraw) {
      int offsetFromViewport = worldPixelX - tileViewX * 16;
      if (offsetFromViewport < 0) {
        // Scrolling left — reveal columns from the left
        int tilesScrolled = -offsetFromViewport + 15 >> 4;
        if (tilesScrolled >= 13) {
          doFullRedraw = true;
        } else {
          tileViewX -= tilesScrolled;
          wrapX -= tilesScrolled;
          if (wrapX < 0) {
            wrapX += 13;
          }
          drawTileRegion(tileViewX, tileViewY, tilesScrolled, 8);
        }
      } else if (offsetFromViewport > 16) {
        // Scrolling right — reveal columns from the right
        int tilesScrolled = offsetFromViewport - 1 >> 4;
        if (tilesScrolled >= 13) {
          doFullRedraw = true;
        } else {
          tileViewX += tilesScrolled;
          wrapX += tilesScrolled;
          if (wrapX >= 13) {
            wrapX -= 13;
          }
          drawTileRegion(tileViewX + 13 - tilesScrolled, tileViewY, tilesScrolled, 8);
        }
      }
    }

    if (!doFullRedraw) {
      int offsetFromViewport = worldPixelY - tileViewY * 16;
      if (offsetFromViewport < 0) {
        // Scrolling up
        int tilesScrolled = -offsetFromViewport + 15 >> 4;
        if (tilesScrolled >= 8) {
          doFullRedraw = true;
        } else {
          tileViewY -= tilesScrolled;
          wrapY -= tilesScrolled;
          if (wrapY < 0) {
            wrapY += 8;
          }
          drawTileRegion(tileViewX, tileViewY, 13, tilesScrolled);
        }
      } else if (offsetFromViewport > 16) {
        // Scrolling down
        int tilesScrolled = offsetFromViewport - 1 >> 4;
        if (tilesScrolled >= 8) {
          doFullRedraw = true;
        } else {
          tileViewY += tilesScrolled;
          wrapY += tilesScrolled;
          if (wrapY >= 8) {
            wrapY -= 8;
          }
          drawTileRegion(tileViewX, tileViewY + 8 - tilesScrolled, 13, tilesScrolled);
        }
      }
    }

    if (doFullRedraw) {
      tileViewX = worldPixelX >> 4;
      tileViewY = worldPixelY >> 4;
      wrapX = 0;
      wrapY = 0;
      if (tileViewX > mapWidth - 13) {
        wrapX = tileViewX - (mapWidth - 13);
        tileViewX = mapWidth - 13;
      }
      if (tileViewY > mapHeight - 8) {
        wrapY = tileViewY - (mapHeight - 8);
        tileViewY = mapHeight - 8;
      }
      drawTileRegion(tileViewX, tileViewY, 13, 8);
    }
    viewDirty = false;
    scrollPx = worldPixelX;
    scrollPy = worldPixelY;
  }

  /** Redraws a rectangular region of tiles into the off-screen back buffer. */
  public static final void drawTileRegion(int startCol, int startRow, int colSpan, int rowSpan) {
    if (startCol + colSpan > mapWidth || startRow + rowSpan > mapHeight) {
      return;
    }
    int endCol = startCol + colSpan;
    int endRow = startRow + rowSpan;
    int mapStartCol = startCol < tileViewX ? tileViewX : startCol;
    int mapEndCol = endCol > tileViewX + 13 ? tileViewX + 13 : endCol;
    int mapStartRow = startRow < tileViewY ? tileViewY : startRow;
    int mapEndRow = endRow > tileViewY + 8 ? tileViewY + 8 : endRow;
    if (mapStartCol >= mapEndCol || mapStartRow >= mapEndRow) {
      return;
    }
    backGraphics.setClip(0, 0, 104, 64);
    int tileRow = mapStartRow * mapWidth;
    int wrappedCol = (mapStartCol + (wrapX - tileViewX)) % 13 * 8;
    int wrappedRow = (mapStartRow + (wrapY - tileViewY)) % 8 * 8;
    int screenX = wrappedCol;
    for (int c = mapStartCol; c < mapEndCol; c++) {
      if (screenX >= 104) {
        screenX -= 104;
      }
      int tileOffset = tileRow;
      int screenY = wrappedRow;
      for (int r = mapStartRow; r < mapEndRow; r++) {
        if (screenY >= 64) {
          screenY -= 64;
        }
        drawTile(backGraphics, c + tileOffset, screenX, screenY);
        tileOffset += mapWidth;
        screenY += 8;
      }
      screenX += 8;
    }
  }

  /** Blits the back buffer to screen with horizontal/vertical wrap. */
  public static final void drawScrollBuffer() {
    int wrapOffsetX = wrapX * 8;
    int wrapOffsetY = wrapY * 8;
    int drawX = wrapX * 8 + (scrollPx - tileViewX * 16) * 1 / 2;
    int drawY = wrapY * 8 + (scrollPy - tileViewY * 16) * 1 / 2;
    if (drawX > 104) {
      drawX -= 104;
    }
    if (drawY > 64) {
      drawY -= 64;
    }

    boolean noHSplit = !(drawX >= wrapOffsetX && drawX > 8);
    boolean noVSplit = !(drawY >= wrapOffsetY && drawY > 8);

    if (noHSplit) {
      if (noVSplit) {
        drawBackdropPart(0, 0, 96, 56, 0 - drawX, 0 - drawY);
      } else {
        // Horizontal split
        int topRows = 64 - drawY;
        drawBackdropPart(0, 0, 96, topRows, 0 - drawX, 0 - drawY);
        drawBackdropPart(0, 0 + topRows, 96, 56 - topRows, 0 - drawX, 0 + topRows);
      }
    } else if (noVSplit) {
      // Vertical split
      int leftCols = 104 - drawX;
      drawBackdropPart(0, 0, leftCols, 56, 0 - drawX, 0 - drawY);
      drawBackdropPart(0 + leftCols, 0, 96 - leftCols, 56, 0 + leftCols, 0 - drawY);
    } else {
      // Four-way split at wrap point
      int leftCols = 104 - drawX;
      int topRows = 64 - drawY;
      drawBackdropPart(0, 0, leftCols, topRows, 0 - drawX, 0 - drawY);
      drawBackdropPart(0 + leftCols, 0, 96 - leftCols, topRows, 0 + leftCols, 0 - drawY);
      drawBackdropPart(0, 0 + topRows, leftCols, 56 - topRows, 0 - drawX, 0 + topRows);
      drawBackdropPart(0 + leftCols, 0 + topRows, 96 - leftCols, 56 - topRows, 0 + leftCols, 0 + topRows);
    }
  }

  public static final void drawBackdropPart(int screenX, int screenY, int width, int height, int backdropX, int backdropY) {
    screenGraphics.setClip(screenX, screenY, width, height);
    if ((screenY + height) / 8 >= 6 && screenX / 8 <= 4) {
      dirtyFlags |= 0x100000;
    }
    screenGraphics.drawImage(backBuffer, backdropX, backdropY, 0);
  }

  /** Draws a single tile, or a white square if the tile is empty or invalid. */
  private static final void drawTile(Graphics g, int tileIdx, int screenX, int screenY) {
    if (tileIdx >= 0 && tileIndex[mapData[tileIdx] & 0xFF] != -1) {
      g.setClip(screenX, screenY, 10, 10);
      drawFrame(backdropSpriteIds[0], g, tileIndex[mapData[tileIdx] & 0xFF], screenX, screenY, 0);
      return;
    }
    g.setColor(-1);
    g.fillRect(screenX, screenY, 8, 8);
  }

  /** Starts a screen shake lasting the given number of frames. */
  public static final void setShake(int ticks) {
    shakeTimer = ticks;
  }

  /**
   * Smoothly interpolates camera toward target, applies screen shake, clamps to map bounds, redraws the
   * background and renders the objects.
   */
  private static final void updateWorldView() {
    int maxX = -((mapWidth * 8 - 96) << 8) * 2 / 1;
    int maxY = -((mapHeight * 8 - 56) << 8) * 2 / 1;

    camera.posX = (7 * camera.posX + targetX) / 8;
    camera.posY = (3 * camera.posY + targetY) / 4;

    if (shakeTimer > 0) {
      camera.posY += shakeTimer % 2 == 0 ? shakeTimer << 7 : -(shakeTimer << 7);
      shakeTimer--;
    }
    if (camera.posX > 0) {
      camera.posX = 0;
    }
    if (camera.posX < maxX) {
      camera.posX = maxX;
    }
    if (camera.posY > 0) {
      camera.posY = 0;
    }
    if (camera.posY < maxY) {
      camera.posY = maxY;
    }

    camMoved = (camera.posX >> 8 != lastCamTileX || camera.posY >> 8 != lastCamTileY);

    if (camMoved) {
      lastCamTileX = camera.posX >> 8;
      lastCamTileY = camera.posY >> 8;
    }
    if (camMoved) {
      for (int i = 0; i < objectCount; i++) {
        objects[i].updateCollision();
      }
    }
    scrollView(-(camera.posX >> 8), -(camera.posY >> 8));
    drawScrollBuffer();
    screenGraphics.setClip(0, 0, 96, 56);
    for (int layer = 1; layer <= 2; layer++) {
      for (int i = 0; i < objectCount; i++) {
        if (objects[i].stepSize == layer && ((objects[i].flags & 0x80000000) != 0 || objects[i].hasCollision(4))) {
          Actor.graphics = screenGraphics;
          objects[i].render();
        }
      }
    }
  }

  public static final void setDelay(int delay) {
    inputDelay = delay;
    heldKeys = 0;
    pressedKeys = 0;
    keysNow = 0;
  }

  public final void keyPressed(int key) {
    if (inputDelay > 0) {
      return;
    }
    keysNow = keyToMask(key);
  }

  public final void keyRepeated(int key) {
    if (inputDelay > 0) {
      return;
    }
    keysNow = keyToMask(key);
  }

  public final void keyReleased(int key) {
    int bit = keyToMask(key);
    if ((heldKeys & bit) != 0) {
      keysNow &= ~bit;
      return;
    }
    releasedKeys |= bit;
  }

  private static final int keyToMask(int key) {
    switch (key) {
      case -11:
        return 1 << 21;

      case -10:
        return 1 << 20;

      case -7:
        return 1 << 16;

      case -6:
        return 1 << 15;

      case -5:
        return 1 << 14;

      case -4:
        return 1 << 13;

      case -3:
        return 1 << 12;

      case -2:
        return 1 << 11;

      case -1:
        return 1 << 10;

      case 35:
        return 1 << 19;

      case 42:
        return 1 << 18;

      case 48:
        return 1 << 0;

      case 49:
        return 1 << 1;

      case 50:
        return 1 << 2;

      case 51:
        return 1 << 3;

      case 52:
        return 1 << 4;

      case 53:
        return 1 << 5;

      case 54:
        return 1 << 6;

      case 55:
        return 1 << 7;

      case 56:
        return 1 << 8;

      case 57:
        return 1 << 9;

      default:
        return 0;
    }
  }

  public static final boolean setResourceSlot(int slot, byte[] data) {
    if (resourceSlots[slot] != null) {
      return false;
    }
    resourceSlots[slot] = data;
    return true;
  }

  public static final boolean clearResourceSlot(int slot) {
    if (resourceSlots[slot] == null) {
      return false;
    }
    resourceSlots[slot] = null;
    return true;
  }

  /** Returns the zero-separated string at the given index; "~" is replaced by the MIDlet version. */
  public static final String getString(int slot, int index) {
    int offsetStart = -1;
    int offsetLen = 0;
    for (int l = 0, strIdx = 0; l < resourceSlots[slot].length; l++) {
      if (offsetStart == -1 && strIdx == index) {
        offsetStart = l;
      }
      if (strIdx == index + 1 || l == resourceSlots[slot].length - 1) {
        offsetLen = l - offsetStart;
        break;
      }
      if (resourceSlots[slot][l] == 0) {
        strIdx++;
      }
    }
    String result = new String(resourceSlots[slot], offsetStart, offsetLen);
    final String versionPlaceholder = "~";
    if (result.indexOf(versionPlaceholder) != -1) {
      result = result.substring(0, result.indexOf(versionPlaceholder)) + ((MIDlet) cMIDlet.instance).getAppProperty("MIDlet-Version") +
          result.substring(result.indexOf(versionPlaceholder) + 1, result.length());
    }
    return result;
  }

  public static final void loadSprite(short sprite, byte[] data) {
    int offset = 0;
    offset += 6;
    offset++;
    int framesLow = data[6] & 0xff;
    offset++;
    short numFrames = (short) (framesLow + ((data[7] & 0xff) << 8));

    if (numFrames > 0) {
      spriteFrames[sprite] = new byte[numFrames << 1];
      System.arraycopy(data, 8, spriteFrames[sprite], 0, spriteFrames[sprite].length);
      offset = 8 + spriteFrames[sprite].length;
    }
    short numPartOffsets = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

    if (numPartOffsets > 0) {
      partOffsets[sprite] = new byte[numPartOffsets << 2];
      System.arraycopy(data, offset, partOffsets[sprite], 0, partOffsets[sprite].length);
      offset += partOffsets[sprite].length;
    }
    short numAnimFrames = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

    if (numAnimFrames > 0) {
      animFrames[sprite] = new byte[numAnimFrames];
      animFrameIndex[sprite] = new short[numAnimFrames];
      for (int l = 0; l < numAnimFrames; l++) {
        animFrames[sprite][l] = data[offset++];
        offset++;
        animFrameIndex[sprite][l] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
      }
      int length = numAnimFrames << 2;
      partData[sprite] = new byte[length];
      for (int l = 0; l < length; l++) {
        partData[sprite][l] = data[offset++];
      }
    }
    short numParts = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

    if (numParts > 0) {
      frameParts[sprite] = new byte[numParts * 5];
      System.arraycopy(data, offset, frameParts[sprite], 0, frameParts[sprite].length);
      offset += frameParts[sprite].length;
    }
    short numPartRefs = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

    if (numPartRefs > 0) {
      spriteParts[sprite] = new byte[numPartRefs];
      partIndex[sprite] = new short[numPartRefs];
      for (int l = 0; l < numPartRefs; l++) {
        spriteParts[sprite][l] = data[offset++];
        offset++;
        partIndex[sprite][l] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
      }
    }
    if (numFrames <= 0) {
      return;
    }
    short paletteType = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

    paletteCounts[sprite] = data[offset++] & 0xff;
    int paletteEntryCount = data[offset++] & 0xff;
    paletteData[sprite] = new short[16][];
    for (int p = 0; p < paletteCounts[sprite]; p++) {
      paletteData[sprite][p] = new short[paletteEntryCount];
      switch (paletteType) {
        case -30584:  // 0x8888: four bytes per entry, reduced to 4444
          for (int q = 0; q < paletteEntryCount; q++) {
            int pixelVal = (data[offset++] & 0xf0) >> 4;
            pixelVal += data[offset++] & 0xf0;
            pixelVal += (data[offset++] & 0xf0) << 4;
            pixelVal += (data[offset++] & 0xf0) << 8;
            if ((pixelVal & 0xf000) != 61440) {
              hasTransparency[sprite] = true;
            }
            paletteData[sprite][p][q] = (short) (pixelVal & 0xffff);
          }
          break;
        case 0x4444:
          for (int q = 0; q < paletteEntryCount; q++) {
            int pixelVal2 = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
            if ((pixelVal2 & 0xf000) != 61440) {
              hasTransparency[sprite] = true;
            }
            paletteData[sprite][p][q] = (short) (pixelVal2 & 0xffff);
          }
          break;
        default:
          break;
      }
    }
    pixelFormat[sprite] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
    if (numFrames > 0) {
      rowOffsets[sprite] = new short[numFrames];
      int rowSize = 0;
      int pos = offset;
      for (int l = 0; l < numFrames; l++) {
        short compressedRowSize = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        rowOffsets[sprite][l] = (short) rowSize;
        pos += compressedRowSize;
        rowSize += compressedRowSize;
      }
      pixelData[sprite] = new byte[rowSize];
      for (int l = 0; l < numFrames; l++) {
        short compressedRowSize = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

        System.arraycopy(data, offset, pixelData[sprite], rowOffsets[sprite][l] & 0xffff, compressedRowSize);
        offset += compressedRowSize;
      }
    }
    paletteState[sprite] = -1;
  }

  public static final void buildIndexMap(int[] indexMap, byte[] data) {
    int offset = 0;
    int spriteCount = spriteFrames[9].length >> 1;
    for (int l = 0; l < spriteCount; l++) {
      indexMap[l] = l;
    }
    for (; offset < data.length; ) {
      indexMap[(data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
    }
  }

  public static final int getFrameFlags(short sprite, int mainFrame, int subFrame) {
    return frameParts[sprite][(partIndex[sprite][mainFrame] + subFrame) * 5 + 1] & 255;
  }

  public static final int getPartId(short sprite, int index) {
    return spriteParts[sprite][index] & 255;
  }

  public static final int getPartCount(short sprite, int index) {
    return animFrames[sprite][index] & 255;
  }

  public static final void getPartBounds(short sprite, int[] bounds, int mainFrame, int subFrame, int x, int y, int flip, int anchorX, int anchorY) {
    if (spriteParts[sprite] == null) {
      bounds[3] = bounds[2] = bounds[1] = bounds[0] = 0;
      return;
    }
    int index = (partIndex[sprite][mainFrame] + subFrame) * 5;
    int partId = (frameParts[sprite][index] & 0xFF) | ((frameParts[sprite][index + 4] & 0xC0) << 2);
    if ((flip & 0x20) != 0) {
      if ((flip & 0x1) != 0) {
        anchorX += frameParts[sprite][index + 2];
      } else {
        anchorX -= frameParts[sprite][index + 2];
      }
      if ((flip & 0x2) != 0) {
        anchorY += frameParts[sprite][index + 3];
      } else {
        anchorY -= frameParts[sprite][index + 3];
      }
    }
    computePartPos(sprite, bounds, partId, x, y,
                   flip ^ frameParts[sprite][index + 4] & 0xF, anchorX, anchorY);
  }

  public static final void computePartPos(short sprite, int[] bounds, int partIndex, int x, int y, int flip, int anchorX, int anchorY) {
    int index = partIndex << 2;
    byte originX = partData[sprite][index++];
    byte originY = partData[sprite][index++];
    int partWidth = partData[sprite][index++] & 0xFF;
    int partHeight = partData[sprite][index] & 0xFF;
    int pivotX, pivotY;

    if ((flip & 0x1) != 0) {
      pivotX = anchorX + (originX + partWidth);
    } else {
      pivotX = anchorX - originX;
    }

    if ((flip & 0x2) != 0) {
      pivotY = anchorY + (originY + partHeight);
    } else {
      pivotY = anchorY - originY;
    }

    bounds[0] = x - (pivotX << 8);
    bounds[1] = y - (pivotY << 8);
    bounds[2] = bounds[0] + (partWidth << 8);
    bounds[3] = bounds[1] + (partHeight << 8);
  }

  public static final void computeFrameBounds(short sprite, int[] bounds, int mainFrame, int x, int y, int flip) {
    int index = mainFrame << 1;
    bounds[0] = x;
    bounds[1] = y;
    bounds[2] = x + ((spriteFrames[sprite][index] & 0xFF) << 8);
    bounds[3] = y + ((spriteFrames[sprite][index + 1] & 0xFF) << 8);
  }

  public static final void drawPartAt(short sprite, Graphics g, int mainFrame, int subFrame, int x, int y, int flip, int anchorX, int anchorY) {
    int index = (partIndex[sprite][mainFrame] + subFrame) * 5;

    int partId = (frameParts[sprite][index] & 0xFF) | ((frameParts[sprite][index + 4] & 0xC0) << 2);

    if ((flip & 0x20) != 0) {
      if ((flip & 0x1) != 0) {
        anchorX += frameParts[sprite][index + 2];
      } else {
        anchorX -= frameParts[sprite][index + 2];
      }
      if ((flip & 0x2) != 0) {
        anchorY += frameParts[sprite][index + 3];
      } else {
        anchorY -= frameParts[sprite][index + 3];
      }
    }
    drawFrameParts(sprite, g, partId, x - anchorX, y - anchorY,
                   flip ^ frameParts[sprite][index + 4] & 0xF, anchorX, anchorY);
  }

  public static final void drawFrameParts(short sprite, Graphics g, int mainFrame, int x, int y, int flip, int anchorX, int anchorY) {
    int count = animFrames[sprite][mainFrame] & 0xFF;
    for (int l = 0; l < count; l++) {
      drawPart(sprite, g, mainFrame, l, x, y, flip, anchorX, anchorY);
    }
  }

  public static final void drawPart(short sprite, Graphics g, int mainFrame, int subFrame, int x, int y, int flip, int anchorX, int anchorY) {
    int index = (animFrameIndex[sprite][mainFrame] + subFrame) << 2;
    int flags = partOffsets[sprite][index + 3] & 0xFF;
    int partId = (partOffsets[sprite][index] & 0xFF) | ((flags & 0xC0) << 2);
    int offsetX, offsetY;

    if ((flip & 0x1) != 0) {
      offsetX = x - partOffsets[sprite][index + 1];
    } else {
      offsetX = x + partOffsets[sprite][index + 1];
    }

    if ((flip & 0x2) != 0) {
      offsetY = y - partOffsets[sprite][index + 2];
    } else {
      offsetY = y + partOffsets[sprite][index + 2];
    }

    if ((flags & 0x10) != 0) {
      drawFrameParts(sprite, g, partId, offsetX, offsetY,
                     flip ^ flags & 0xF, anchorX, anchorY);
    } else {
      if ((flip & 0x1) != 0) {
        offsetX -= spriteFrames[sprite][partId << 1] & 0xFF;
      }
      if ((flip & 0x2) != 0) {
        offsetY -= spriteFrames[sprite][(partId << 1) + 1] & 0xFF;
      }
      drawFrame(sprite, g, partId, offsetX, offsetY, flip ^ flags & 0xF);
    }
  }

  public static final void drawFrame(short sprite, Graphics g, int mainFrame, int x, int y, int flip) {
    if (paletteState[sprite] >= 0) {
      mainFrame = paletteMap[paletteState[sprite]][mainFrame];
    }
    int index = mainFrame << 1;
    int frameWidth = spriteFrames[sprite][index] & 0xFF;
    int frameHeight = spriteFrames[sprite][index + 1] & 0xFF;

    if (frameWidth <= 0 || frameHeight <= 0) {
      return;
    }

    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();

    if (x + frameWidth < clipX || y + frameHeight < clipY || x >= clipX + clipW || y >= clipY + clipH) {
      return;
    }

    int mirror;
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
    mirror = ((flip & 0x1) != 0 ? 8192 : 0) + ((flip & 0x2) != 0 ? 16384 : 0);

    short[] pixels = decodePixels(sprite, mainFrame);
    if (pixels == null) {
      return;
    }

    directGraphics.drawPixels(pixelBuffer, hasTransparency[sprite], 0, frameWidth,
                              x, y, frameWidth, frameHeight, mirror, 4444);
  }

  private static final short[] decodePixels(short sprite, int mainFrame) {
    if (pixelData[sprite] == null || rowOffsets[sprite] == null) {
      return null;
    }
    short[] palette = paletteData[sprite][activeFrames[sprite]];

    if (palette == null) {
      return null;
    }

    int index = mainFrame << 1;
    int frameWidth = spriteFrames[sprite][index] & 0xFF;
    int frameHeight = spriteFrames[sprite][index + 1] & 0xFF;
    int i;

    if (pixelFormat[sprite] == 0x0200) {  // 1 bit
      byte[] pixels = pixelData[sprite];
      int src = rowOffsets[sprite][mainFrame] & 0xffff;
      for (int l = 0, l2 = frameWidth * frameHeight; l < l2; src++) {
        pixelBuffer[l++] = palette[pixels[src] >> 7 & 1];
        pixelBuffer[l++] = palette[pixels[src] >> 6 & 1];
        pixelBuffer[l++] = palette[pixels[src] >> 5 & 1];
        pixelBuffer[l++] = palette[pixels[src] >> 4 & 1];
        pixelBuffer[l++] = palette[pixels[src] >> 3 & 1];
        pixelBuffer[l++] = palette[pixels[src] >> 2 & 1];
        pixelBuffer[l++] = palette[pixels[src] >> 1 & 1];
        pixelBuffer[l++] = palette[pixels[src] >> 0 & 1];
      }
    } else if (pixelFormat[sprite] == 0x0400) {  // 2 bit
      byte[] pixels = pixelData[sprite];
      int src = rowOffsets[sprite][mainFrame] & 0xffff;
      for (int l = 0, l2 = frameWidth * frameHeight; l < l2; src++) {
        pixelBuffer[l++] = palette[pixels[src] >> 6 & 3];
        pixelBuffer[l++] = palette[pixels[src] >> 4 & 3];
        pixelBuffer[l++] = palette[pixels[src] >> 2 & 3];
        pixelBuffer[l++] = palette[pixels[src] >> 0 & 3];
      }
    } else if (pixelFormat[sprite] == 0x1600) {  // 4 bit
      byte[] pixels = pixelData[sprite];
      int src = rowOffsets[sprite][mainFrame] & 0xffff;
      for (int l = 0, l2 = frameWidth * frameHeight; l < l2; src++) {
        pixelBuffer[l++] = palette[pixels[src] >> 4 & 15];
        pixelBuffer[l++] = palette[pixels[src] & 15];
      }
    } else if (pixelFormat[sprite] == 0x5602) {  // 8 bit
      byte[] pixels = pixelData[sprite];
      int src = rowOffsets[sprite][mainFrame] & 0xffff;
      for (int l = 0, l2 = frameWidth * frameHeight; l < l2; src++) {
        pixelBuffer[l++] = palette[pixels[src] & 255];
      }
    } else if (pixelFormat[sprite] == 0x27F1) {  // run-length encoded
      byte[] pixels = pixelData[sprite];
      int src = rowOffsets[sprite][mainFrame] & 0xffff;
      for (int l = 0, l2 = frameWidth * frameHeight; l < l2; ) {
        if ((i = (pixels[src++] & 255)) > 127) {
          short repeated = palette[pixels[src++] & 255];
          for (i -= 128; i-- > 0; ) {
            pixelBuffer[l++] = (short) repeated;
          }
        } else {
          pixelBuffer[l++] = palette[i];
        }
      }
    }
    return pixelBuffer;
  }

  public static final void setActiveFrame(short sprite, int palette) {
    activeFrames[sprite] = palette;
  }

  /** Draws text with the font sprite; with {@code measuring} set it only computes the text size. */
  public static final void drawText(String text, int x, int y, int anchor) {
    int startX = x;
    int otherY = y - partOffsets[14][2];
    if ((anchor & (Graphics.HCENTER | Graphics.RIGHT | Graphics.VCENTER | Graphics.BOTTOM)) != 0) {
      measuring = true;
      drawText(text, 0, 0, 0);
      if ((anchor & Graphics.RIGHT) != 0) {
        startX -= textWidth;
      } else if ((anchor & Graphics.HCENTER) != 0) {
        startX -= textWidth >> 1;
      }
      if ((anchor & Graphics.BOTTOM) != 0) {
        otherY -= textHeight;
      } else if ((anchor & Graphics.VCENTER) != 0) {
        otherY -= textHeight >> 1;
      }
      measuring = false;
    }
    if (measuring) {
      textWidth = 0;
      textHeight = spriteFrames[14][1] & 0xFF;
    }
    int drawX = startX, drawY = otherY;
    int savedFrame = activeFrames[14];
    int lines = textStart >= 0 ? textStart : 0;
    int charsUntil = textEnd >= 0 ? textEnd : text.length();
    for (int l = lines; l < charsUntil; l++) {
      char ch = text.charAt(l);
      if (ch == ' ') {
        drawX += (spriteFrames[14][0] & 255) + partOffsets[14][1];
      } else if (ch == '\n') {
        if (measuring) {
          if (drawX > textWidth) {
            textWidth = drawX;
          }
          textHeight += lineSpacing + (spriteFrames[14][1] & 255);
        }
        drawX = startX;
        drawY += lineSpacing + (spriteFrames[14][1] & 255);
      } else if (ch < '\u0020') {
        switch (ch) {
          case 1:
            activeFrames[14] = 1;
            break;
          case 2:
            activeFrames[14] = 0;
            break;
          default:
            break;
        }
      } else {
        int subFrame = charIndex(ch);
        if (subFrame >= getPartCount((short) 14, 0)) {
          subFrame = 0;
        }
        int frameIdx = (partOffsets[14][subFrame << 2] & 0xFF) << 1;
        if (frameIdx >= spriteFrames[14].length) {
          frameIdx = 0;
          subFrame = 0;
        }
        if (!measuring) {
          drawPart((short) 14, screenGraphics, 0, subFrame, drawX, drawY, 0, 0, 0);
        }
        drawX += (spriteFrames[14][frameIdx] & 255) - partOffsets[14][(subFrame << 2) + 1] + partOffsets[14][1];
      }
    }
    if (measuring) {
      if (drawX > textWidth) {
        textWidth = drawX;
      }
      if (textWidth > 0) {
        textWidth -= partOffsets[14][1];
      }
    }
    activeFrames[14] = savedFrame;
  }

  private static final int charIndex(int codePoint) {
    return charMap[codePoint] & 255;
  }

  public static final void drawTextBlock(String text, int x, int y, int anchor) {
    int count = 0;
    int strLen = text.length();
    int[] newline = new int[100];
    for (int l = 0; l < strLen; l++) {
      if (text.charAt(l) == '\n') {
        newline[count++] = l;
      }
    }
    newline[count++] = strLen;

    int lineHeight = lineSpacing + (spriteFrames[14][1] & 255);
    if ((anchor & Graphics.BOTTOM) != 0) {
      y -= (count - 1) * lineHeight;
    } else if ((anchor & Graphics.VCENTER) != 0) {
      y -= (count - 1) * lineHeight >> 1;
    }

    for (int l = 0; l < count; l++) {
      textStart = l > 0 ? newline[l - 1] + 1 : 0;
      textEnd = newline[l];
      drawText(text, x, y + l * lineHeight, anchor);
    }
    textStart = -1;
    textEnd = -1;
  }

  public static final void delay(int millis) {
    long start = System.currentTimeMillis();
    while (System.currentTimeMillis() - start <= millis) {
      Thread.yield();
    }
  }

  public static final void fillScreen(int color) {
    screenGraphics.setClip(0, 0, 96, 65);
    screenGraphics.setColor(color);
    screenGraphics.fillRect(0, 0, 96, 65);
  }

  public static final int countLines(String text) {
    int lines = 1;
    for (int l = 0; l < text.length(); l++) {
      if (text.charAt(l) == '\n') {
        lines++;
      }
    }
    return lines;
  }

  public static final void drawArrowUp(int x, int y, int color) {
    screenGraphics.setColor(color);
    screenGraphics.drawLine(x - 0, y, x + 1, y);
    y++;
    screenGraphics.drawLine(x - 1, y, x + 2, y);
    y++;
    screenGraphics.drawLine(x - 2, y, x + 3, y);
  }

  public static final void drawArrowDown(int x, int y, int color) {
    screenGraphics.setColor(color);
    screenGraphics.drawLine(x - 2, y, x + 3, y);
    y++;
    screenGraphics.drawLine(x - 1, y, x + 2, y);
    y++;
    screenGraphics.drawLine(x - 0, y, x + 1, y);
  }

  public static final void drawCursorHints(int itemCount, int cursor) {
    drawArrowUp(91, 13, 16777215);
    drawArrowDown(91, 49, 16777215);
  }

  private static final boolean selectMenuItem(int title, int items, int ox, boolean backbar) {
    String str;
    if (currentMenuItems != null) {
      if ((pressedKeys & 0x8000) != 0) {
        int leftAction = currentMenuItems[currentMenuItems.length - 2];
        if (leftAction != 33) {
          playSound(9);
          handleMenuAction(leftAction);
          return false;
        }
      } else if ((pressedKeys & 0x10000) == 0 && (pressedKeys & 0x20) == 0) {
        if (items > 1) {
          if ((pressedKeys & 0x900) != 0) {
            if (menuCursor + 1 < items) {
              playSound(10);
              menuCursor++;
            }
          } else if ((pressedKeys & 0x404) != 0 && menuCursor > 0) {
            playSound(10);
            menuCursor--;
          }
        }
      } else {
        int rightAction;
        if ((rightAction = currentMenuItems[currentMenuItems.length - 1]) == 29) {
          if (menuCursor >= items - 1) {
            playSound(9);
            setDelay(1);
            return true;
          }
          if (menuCursor + 1 < items) {
            playSound(10);
            menuCursor++;
          }
        } else if (rightAction != 33) {
          playSound(9);
          handleMenuAction(rightAction);
        }
      }
    }
    if (gameState == 8 && menuCursor >= 6) {
      int level = menuCursor - 6;
      if ((Actor.playerFlags & menuFlags[level]) != 0) {
        str = getString(1, 36 + level);
      } else {
        str = getString(1, 39 + level);
      }
    } else {
      str = getString(1, title + menuCursor);
    }
    int sy = (65 - 8 * countLines(str)) / 2;

    if (backbar) {
      drawTopBar(1);
      drawBottomBar(54);
    }
    if (items > 1) {
      drawCursorHints(items, menuCursor);
    }
    setActiveFrame((short) 14, 0);
    drawTextBlock(str, ox, sy, 17);
    drawSoftKeys(currentMenuItems[currentMenuItems.length - 2], currentMenuItems[currentMenuItems.length - 1]);
    return false;
  }

  public static final void drawTopBar(int y) {
    drawFrameParts((short) 2, screenGraphics, 0, 48, y, 0, 0, 0);
    drawFrameParts((short) 2, screenGraphics, 2, 48, y + 8, 0, 0, 0);
  }

  public static final void drawBottomBar(int y) {
    drawFrameParts((short) 2, screenGraphics, 2, 48, y, 0, 0, 0);
    drawFrameParts((short) 2, screenGraphics, 1, 48, y + 3, 0, 0, 0);
  }

  public static final void vibrate() {
    if (vibrationEnabled) {
      try {
        DeviceControl.startVibra(1, 500L);
      } catch (Exception _ex) {}
    }
  }
}
