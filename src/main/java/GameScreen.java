import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class GameScreen extends GameCanvas implements Runnable {
    static GameScreen instance;
    static Random random = new Random();
    static Backdrop backdrop;
    static long lastInputTime;
    static boolean demoMode = false;
    static boolean chinese = false;
    static boolean shifted = false;
    static int panelHeight;
    static int panelTop;
    static int rowHeight;
    static int listTop;
    static int titleY;
    static int gapUnit;
    static int enMenuTop;
    static int menuTop;
    static int lineHeight;
    static int centerY;
    static int boxWidth;
    static int boxHeight;
    static int boxX;
    static int boxY;
    public static String VERSION_KEY = "MIDlet-Version";
    private static String recordName = "POPWW";
    static int gameState;
    static int returnState;
    static int savedState;
    static int menuTick = 0;
    public static boolean renderPaused = false;
    static boolean spareFlag = false;
    static boolean painting = false;
    static BitmapFont tempFont;
    static BitmapFont logoFont;
    static BitmapFont textFont;
    static BitmapFont[] uiSheets;
    static BitmapFont[] paletteSheets;
    static BitmapFont[] hudSheets;
    static Sprite origin;
    static Sprite player;
    private static int[] flagMasks = {262144, 524288, 2, 8};
    private static int spareIndex = 0;
    private static long spareTime = 0L;
    private static boolean cheatsEnabled = false;
    static int levelOutcome = 0;
    static int grabState = 1;
    static Sprite grabbedSprite = null;
    static boolean hintsOn = true;
    static int redrawFlags = -1;
    static int[][] menuTable = {
            {35, 35, 33},
            {35, 1, 2, 3, 4, 5, 6, 35, 29},
            {1, 8, 7, 28, 29},
            {2, 9, 13, 28, 29},
            {4, 15, 16, 17, 28, 29},
            {35, 19, 2, 17, 20, 21, 6, 28, 29},
            {22, 23, 24, 28, 29},
            {25, 26, 27, 35, 29}};
    static int menuPad = 20;
    static int rowStep = 16;
    static byte[][] resourceData;
    static ByteArrayInputStream[] audioStreams;
    static Player[] players = new Player[10];
    static int currentTrack = -1;
    static long spareStamp = 0L;
    static boolean soundOn = true;
    static boolean vibrationOn = true;
    static int tickCount;
    static long frameStartTime;
    static boolean pendingReset;
    static int assistMode;
    static boolean cameraMoved;
    static int hurtCounter;
    static int hurtTimer;
    static int shadowMode;
    long now = 0L;
    long lastPing = 0L;
    boolean firstRun = true;
    long frameTime;
    static Graphics paintGraphics;
    static long spareTimer = 0L;
    static int spareSlot = -1;
    static int[] stateStack = new int[8];
    static int[] menuIdStack = new int[8];
    static int[] cursorStack = new int[8];
    static int stackTop = -1;
    static int menuId;
    static int menuCursor;
    static int[] menuItems;
    static int menuCount;
    static int selectableCount;
    static int rangeStart = 0;
    static int rangeEnd = 1;
    static int pageIndex;
    private static int textKind = 0;
    private static int textArg = 0;
    String[] spellTitles = {"Sand Storm!", "Blade Dervish!", "Heart Render!", "Crescent Moon!", "Banish!", "Wall Dance!"};
    String[] groupNames = {"MOVEMENT", "CHAINS", "COMBAT"};
    String[] spellNames = {"Sand Storm", "Blade Dervish", "Heart Render", "Crescent Moon", "Banish", "Wall Dance"};
    private static boolean menuOk;
    private static int helpLine = 0;
    static int unlockedLevel;
    static int selectedLevel;
    static int elapsedTicks;
    static int bonusCount;
    static int killCount;
    static int deathCount;
    static int score;
    static int[] bestScores = new int[8];
    static short[] lowThresholds = {110, 1670, 2630, 4040, 5450, 6110, 7070, 8330, 9490, 8750};
    static short[] highThresholds = {610, 2170, 3130, 4540, 5950, 6610, 7570, 8830, 9990, 9250};
    static boolean clearNext;
    static int spellFrame;
    static int spellIndex;
    static int spellStep;
    static final int[] textBases;
    static final int[] spellHolds;
    static boolean skipIntro;
    static boolean newBest;
    static boolean gameWon;
    private static String messageText;
    private static long messageDuration;
    private static long messageStart;
    static int dirtyFlags;
    static int[] lastIcons;
    static int unlockMask;
    static int hudIcon;
    static int lastHudIcon;
    static int hudIconTimer;
    static int lastHealthBar;
    static int healthFlashTimer;
    static int flashFrom;
    static int flashTo;
    static int lastStaminaBar;
    static int staminaFlashTimer;
    static int staminaFrom;
    static int staminaTo;
    static boolean lastCheatMode;
    static int fadeTick;
    static int fadeMode;
    static int bannerValue;
    static Sprite[] reserveSprites;
    static int reserveCount;
    static Sprite[] groundSprites;
    static int groundCount;
    static Sprite[] sprites;
    static int spriteCount;
    static Sprite[] signSprites;
    static int signCount;
    static Sprite[] enemySprites;
    static int enemyCount;
    static int sensorCount;
    static Sprite[] ropeSprites;
    static int ropeCount;
    static byte[] tileTypeData;
    static int mapWidth;
    static int mapHeight;
    static int mapCells;
    static short[] tileIndexA;
    static byte[] mapTilesA;
    static short[] tileIndexB;
    static byte[] mapTilesB;
    static short[] cellImageIndex;
    static byte[] cellTypes;
    static int uniqueCount;
    static int[] cellKeys;
    static Image[] cellImages;
    static int loadedLevel;
    static byte[] levelResIds;
    private static int levelToLoad;
    private static String levelTitle;
    private static boolean introActive;
    private static int loadTotal;
    static int[][] savedSprites;
    static int savedCount;
    static int savedLevel;
    static int savedTick;
    static int targetX;
    static int targetY;
    static boolean snapCamera;
    static int pendingAction;
    static boolean spawning;
    static int spawnIdCounter;
    static int idCount;
    static int[] liveIds;
    static int savedIdCount;
    static int[] savedIds;
    static int levelStarted;
    static byte[] spawnData;
    static byte[] scriptData;
    static boolean scripting;
    static int scriptPhase;
    static int scriptSection;
    static int scriptPos;
    static int scriptEnd;
    static int scriptCursor;
    static int scriptSteps;
    static int scriptWait;
    static int panX;
    static int panY;
    static int panDeltaX;
    static int panDeltaY;
    static int panSteps;
    static Sprite[] scriptActors;
    static int[] scriptVars;
    static int markerX;
    static int messageTimer;
    static int hintIndex;
    static boolean lockCamera;
    static int camOffsetX;
    static int camOffsetY;
    static int holdLeft;
    static int holdRight;
    static int holdUp;
    static int holdDown;
    static int viewX;
    static int viewY;
    static int mapPixelX;
    static int mapPixelY;
    static int windowCol;
    static int windowRow;
    static int wrapCol;
    static int wrapRow;
    static boolean windowDirty;
    static Image frameBuffer;
    static Graphics bufferGraphics;
    static int[][] colorTables;
    static byte[] cellPixels;
    static int[] cellColors;
    static int shakeTicks;
    static int lastCamCellX;
    static int lastCamCellY;
    static boolean camBoundsSet;
    static int camMinX;
    static int camMinY;
    static int camCellX;
    static int camCellY;
    static int heldFlags;
    static int newKeys;
    static int releasedKeys;
    static int keyState;
    static int pendingReleases;
    static int inputCooldown;
    static int tapStage;
    static long tapTime;
    static byte[][] charData;
    static short[][] charOffsets;

    static {
        unlockedLevel = 1;
        selectedLevel = 0;
        clearNext = false;
        spellFrame = 0;
        spellIndex = 0;
        spellStep = 0;
        textBases = new int[]{10, 12, 15, 17, 21};
        spellHolds = new int[]{2, 3, 2, 4, 3};
        skipIntro = false;
        gameWon = false;
        dirtyFlags = -1;
        lastIcons = new int[]{0, 0, 0};
        unlockMask = 0;
        hudIcon = -1;
        lastHudIcon = -1;
        hudIconTimer = 0;
        lastHealthBar = -1;
        healthFlashTimer = 0;
        lastStaminaBar = -1;
        staminaFlashTimer = 0;
        lastCheatMode = false;
        fadeTick = 0;
        fadeMode = 0;
        bannerValue = -1;
        tileTypeData = null;
        mapWidth = 0;
        mapHeight = 0;
        mapCells = 0;
        tileIndexA = null;
        mapTilesA = null;
        tileIndexB = null;
        mapTilesB = null;
        cellImageIndex = null;
        cellTypes = null;
        loadedLevel = -1;
        levelResIds = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        introActive = false;
        savedLevel = -1;
        targetX = -1;
        targetY = -1;
        snapCamera = false;
        pendingAction = 0;
        liveIds = new int[128];
        savedIds = new int[128];
        levelStarted = 0;
        spawnData = null;
        scripting = false;
        lockCamera = false;
        holdLeft = 0;
        holdRight = 0;
        holdUp = 0;
        holdDown = 0;
        mapPixelX = 0;
        mapPixelY = 0;
        windowCol = 0;
        windowRow = 0;
        wrapCol = 0;
        wrapRow = 0;
        windowDirty = false;
        frameBuffer = null;
        bufferGraphics = null;
        frameBuffer = Image.createImage(140, 150);
        bufferGraphics = frameBuffer.getGraphics();
        cellPixels = new byte[100];
        cellColors = new int[100];
        shakeTicks = 0;
        lastCamCellX = -1;
        lastCamCellY = -1;
        camBoundsSet = false;
        camCellX = 0;
        camCellY = 0;
        heldFlags = 0;
        newKeys = 0;
        releasedKeys = 0;
        keyState = 0;
        pendingReleases = 0;
        inputCooldown = 0;
        tapStage = 0;
        tapTime = 0L;
        charData = new byte[5][];
        charOffsets = new short[5][];
    }

    GameScreen() {
        super(false);
        instance = this;
        backdrop = new Backdrop(cMIDlet.instance);
        String locale = System.getProperty("microedition.locale");
        if (locale != null && locale.startsWith("zh")) {
            chinese = true;
            rowStep = 16;
            panelHeight = 54;
            rowHeight = 16;
            listTop = 31;
            titleY = 5;
            gapUnit = 6;
            menuTop = 17;
            lineHeight = 15;
            centerY = 74;
            boxWidth = 108;
            boxHeight = 116;
            boxX = (128 - boxWidth) / 2;
            boxY = 74 - boxHeight / 2;
        } else {
            chinese = false;
            rowStep = 10;
            panelHeight = 38;
            rowHeight = 10;
            listTop = 35;
            titleY = 9;
            gapUnit = 6;
            enMenuTop = 42;
            menuTop = enMenuTop + 3;
            lineHeight = 9;
            centerY = 74;
            boxWidth = 90;
            boxHeight = 80;
            boxX = (128 - boxWidth) / 2;
            boxY = 74 - boxHeight / 2;
        }
        panelTop = 149 - panelHeight;
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    public void resumeRendering() {
        if (renderPaused) {
            renderPaused = false;
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }
    }

    public void pauseRendering() {
        renderPaused = true;
    }

    public void clearDisplay() {
        Display.getDisplay(cMIDlet.instance).setCurrent(null);
    }

    protected void hideNotify() {
        // the host also sends a hide after setting this canvas current again, while it is still shown
        if (isShown()) {
            return;
        }
        renderPaused = true;
        redrawFlags = -1;
        dirtyFlags = -1;
        switch (gameState) {
            case 16:
                // leaving the game while playing opens the pause menu
                if (levelOutcome != 1) {
                    lastInputTime = 0L;
                    pushState();
                    gameState = 17;
                    setMenu(5, 1);
                }
                break;
            default:
                break;
        }
    }

    protected void showNotify() {
        try {
            if (menuId == 6) {
                menuCursor = 1;
            }
        } catch (Exception ex) {}
        renderPaused = false;
        redrawFlags = -1;
        dirtyFlags = -1;
    }

    // Reads a packed resource: a 16-bit count, a table of 32-bit offsets, then the blocks.
    private static boolean loadResourceBlock(String name) {
        releaseResourceData();
        try {
            System.gc();
            InputStream stream = "a".getClass().getResourceAsStream(name);
            System.gc();
            int count = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
            int[] offsets = new int[count];
            for (int i = 0; i < count; i++) {
                offsets[i] = stream.read() & 0xff;
                offsets[i] += (stream.read() & 0xff) << 8;
                offsets[i] += (stream.read() & 0xff) << 16;
                offsets[i] += (stream.read() & 0xff) << 24;
            }
            resourceData = new byte[count][];
            for (int i = 0; i < count - 1; i++) {
                int size = offsets[i + 1] - offsets[i];
                if (size > 0) {
                    resourceData[i] = new byte[size];
                    new DataInputStream(stream).readFully(resourceData[i]);
                }
            }
            stream.close();
        } catch (Exception ex) {
            return false;
        }
        System.gc();
        return true;
    }

    private static void releaseResourceData() {
        resourceData = null;
        System.gc();
    }

    private static void releaseResource(int index) {
        resourceData[index] = null;
    }

    private static byte[] getResource(int index) {
        return resourceData[index];
    }

    static void loadSounds() {
        audioStreams = new ByteArrayInputStream[10];
        for (int i = 0; i < 10; i++) {
            try {
                byte[] data = getResource(4 + i);
                audioStreams[i] = new ByteArrayInputStream(data);
                audioStreams[i].reset();
                if (i >= 8) {
                    players[i] = Manager.createPlayer(audioStreams[i], "audio/x-wav");
                } else {
                    players[i] = Manager.createPlayer(audioStreams[i], "audio/midi");
                }
                audioStreams[i].close();
            } catch (Exception ex) {}
        }
    }

    static void playSound(int track) {
        if (soundOn && track >= 0 && players[track].getState() != 400) {
            try {
                stopSound();
                players[track].prefetch();
                ((VolumeControl) ((Controllable) players[track]).getControl("VolumeControl")).setLevel(60);
                players[track].start();
                currentTrack = track;
            } catch (Exception ex) {}
            return;
        }
    }

    public static void stopSound() {
        if (currentTrack < 0) {
            return;
        }
        try {
            if (players[currentTrack] != null) {
                players[currentTrack].deallocate();
            }
        } catch (Exception ex) {}
        currentTrack = -1;
    }

    public void loadAssets() {
        try {
            BitmapFont.cacheState[0] = 0;
            System.gc();
            loadResourceBlock("/d1");
            BitmapFont.charMap = getResource(0);
            logoFont = new BitmapFont();
            logoFont.load(getResource(2));
            textFont = new BitmapFont();
            textFont.load(getResource(3));
            textFont.setLineSpacing(1);
            textFont.cacheImages(0, 0, -1, -1);
            new SplashCanvas(cMIDlet.instance, 128, 149, true).start2();
            while (SplashCanvas.started) {
                Thread.yield();
            }
            this.frameTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - this.frameTime < 500L) {
                Thread.yield();
            }
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
            gameState = 1;
            repaintAndWait();
            loadSounds();
            tileTypeData = getResource(14);
            Sprite.sinTable = new short[181];
            byte[] table = getResource(15);
            for (int i = 0; i <= 180; i++) {
                Sprite.sinTable[i] = (short) ((table[2 * i + 1] & 0xff) << 8 | table[2 * i] & 0xff);
            }
            releaseResourceData();
            if (chinese) {
                loadResourceBlock("/strings_cs");
            } else {
                loadResourceBlock("/strings_en");
            }
            loadCharSet(0, getResource(0), getResource(1));
            releaseResource(0);
            releaseResource(1);
            loadCharSet(1, getResource(2), getResource(3));
            releaseResource(2);
            releaseResource(3);
            releaseResourceData();
        } catch (Exception ex) {}
    }

    public void showSplash() {
        this.setFullScreenMode(true);
        loadAssets();
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        gameState = 2;
        tempFont = null;
        long start = System.currentTimeMillis();
        pageIndex = 0;
        repaintAndWait();
        while (System.currentTimeMillis() - start < 2000L) {
            Thread.yield();
        }
        if (chinese) {
            long chineseStart = System.currentTimeMillis();
            pageIndex = 1;
            repaintAndWait();
            while (System.currentTimeMillis() - chineseStart < 2000L) {
                Thread.yield();
            }
        }
        long secondStart = System.currentTimeMillis();
        pageIndex = 2;
        repaintAndWait();
        while (System.currentTimeMillis() - secondStart < 1300L) {
            Thread.yield();
        }
        long thirdStart = System.currentTimeMillis();
        pageIndex = 3;
        repaintAndWait();
        while (System.currentTimeMillis() - thirdStart < 1300L) {
            Thread.yield();
        }
        System.currentTimeMillis();
        gameState = 4;
    }

    private void loadLevelAssets() {
        if (!demoMode) {
            saveSettings(false);
        }
        System.gc();
        try {
            loadResourceBlock("/s0");
            uiSheets = new BitmapFont[4];
            uiSheets[0] = new BitmapFont();
            uiSheets[0].load(getResource(0));
            releaseResource(0);
            redrawFlags = -1;
            uiSheets[2] = new BitmapFont();
            uiSheets[2].load(getResource(2));
            uiSheets[2].cacheImages(0, 0, -1, -1);
            releaseResource(2);
            redrawFlags = -1;
            Image image = Image.createImage(128, 149);
            Graphics graphics = image.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 149);
            uiSheets[0].drawGlyphFrames(graphics, 0, 64, 54, 0, 0, 0);
            uiSheets[2].drawGlyphFrames(graphics, 0, 64, 0, 0, 0, 0);
            uiSheets[2].drawGlyphFrames(graphics, 1, 64, 149, 0, 0, 0);
            Backdrop.setBackground(image);
            Backdrop.setTotal(34);
            refreshBackdrop();
            uiSheets[1] = new BitmapFont();
            uiSheets[1].load(getResource(1));
            releaseResource(1);
            refreshBackdrop();
            releaseResourceData();
        } catch (Exception ex) {}
        refreshBackdrop();
        uiSheets[1].cacheImages(0, 0, -1, -1);
        try {
            loadResourceBlock("/s2");
            hudSheets = new BitmapFont[15];
            for (int i = 0; i < 15; i++) {
                hudSheets[i] = new BitmapFont();
                hudSheets[i].load(getResource(i));
                releaseResource(i);
                refreshBackdrop();
            }
            byte[][] extraPalettes = new byte[4][];
            for (int i = 0; i < 4; i++) {
                extraPalettes[i] = getResource(15 + i);
            }
            releaseResourceData();
            BitmapFont sheet = hudSheets[0];
            sheet.paletteCount = 5;
            sheet.cacheImages(0, 0, -1, -1);
            for (int i = 0; i < 4; i++) {
                sheet.cacheImages(i + 1, 0, -1, 0);
                sheet.linkImages(i + 1, 0, extraPalettes[i]);
            }
            sheet.pixelIndices = null;
            sheet.pixelOffsets = null;
            sheet.palettes = null;
            System.gc();
            refreshBackdrop();
            for (int i = 1; i < 15; i++) {
                hudSheets[i].cacheImages(0, 0, -1, -1);
                hudSheets[i].pixelIndices = null;
                hudSheets[i].pixelOffsets = null;
                hudSheets[i].palettes = null;
                System.gc();
                refreshBackdrop();
            }
        } catch (Exception ex) {}
        reserveSprites = new Sprite[48];
        groundSprites = new Sprite[48];
        sprites = new Sprite[128];
        signSprites = new Sprite[128];
        enemySprites = new Sprite[128];
        ropeSprites = new Sprite[128];
        origin = new Sprite();
        Sprite.origin = origin;
        player = new Sprite(262145, 0, 0, 0, null);
        Sprite.player = player;
        resetLevelData();
        refreshBackdrop();
        frameStartTime = System.currentTimeMillis();
        System.gc();
        waitUntil(400L);
    }

    private void updateState() {
        switch (gameState) {
            case 4: {
                Backdrop.reset();
                loadLevelAssets();
                gameState = 6;
                int cursor = soundOn ? 1 : 2;
                soundOn = false;
                setMenu(7, cursor);
                blockInput(10);
                Backdrop.stop();
                System.gc();
                break;
            }
            case 23: {
                Backdrop.reset();
                drawLevelIntro();
                Backdrop.stop();
                gameState = savedState;
                System.gc();
                break;
            }
            default:
                break;
        }
    }

    private static void waitUntil(long duration) {
        while (System.currentTimeMillis() - frameStartTime < duration) {
            Thread.yield();
        }
    }

    public void run() {
        if (this.firstRun) {
            Thread.yield();
            showSplash();
            tickCount = 0;
            this.firstRun = false;
        }
        while (gameState != 0) {
            this.now = System.currentTimeMillis();
            if (this.now - this.lastPing > 2000L && this.now - lastInputTime > 2000L && !scripting) {
                this.lastPing = this.now;
                hideNotify();
                showNotify();
            }
            this.lastPing = this.now;
            Thread.yield();
            if (inputCooldown > 0) {
                inputCooldown--;
            }
            this.frameTime = System.currentTimeMillis();
            if (pendingReset) {
                int frameDuration = (int) (this.frameTime - frameStartTime);
                pendingReset = false;
            }
            frameStartTime = this.frameTime;
            if (!renderPaused) {
                updateState();
                repaintAndWait();
            }
            while (System.currentTimeMillis() - this.frameTime < grabState * 1000 / 14) {
                Thread.yield();
            }
            tickCount++;
        }
        saveSettings(true);
        cMIDlet.instance.destroyApp(true);
    }

    private void repaintAndWait() {
        while (renderPaused) {
            Thread.yield();
        }
        this.repaint();
        this.serviceRepaints();
    }

    public void paint(Graphics graphics) {
        if (painting) {
            return;
        }
        painting = true;
        newKeys = ~heldFlags & keyState;
        releasedKeys = heldFlags & ~keyState;
        heldFlags = keyState;
        if (renderPaused) {
            painting = false;
            return;
        }
        paintGraphics = graphics;
        clipLayer(0, 0, 128, 149);
        switch (gameState) {
            case 1:
                paintGraphics.setColor(0);
                paintGraphics.fillRect(0, 0, 128, 149);
                try {
                    graphics.drawImage(Image.createImage("/logo.png"), 64, 74, 3);
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            case 2:
                paintGraphics.setColor(-16777216);
                paintGraphics.fillRect(0, 0, 128, 149);
                textFont.setPalette(3);
                if (pageIndex == 3) {
                    logoFont.drawGlyphFrames(paintGraphics, 0, 64, 94, 0, 0, 0);
                    boolean wasChinese = chinese;
                    chinese = false;
                    textFont.drawMultiline(paintGraphics, readString(1, 77 + pageIndex), 64, 106, 17);
                    chinese = wasChinese;
                    break;
                }
                textFont.drawMultiline(paintGraphics, readString(1, 77 + pageIndex), 64, 74, 3);
                break;
            case 4:
            case 23: {
                paintGraphics.setColor(-16777216);
                paintGraphics.fillRect(0, 0, 128, 149);
                Backdrop.drawProgress(paintGraphics);
                break;
            }
            case 5:
                if (redrawFlags != 0) {
                    redrawFlags = 0;
                    paintGraphics.setColor(0);
                    paintGraphics.fillRect(0, 0, 128, 149);
                    uiSheets[0].drawGlyphFrames(paintGraphics, 0, 64, 54, 0, 0, 0);
                    uiSheets[2].drawGlyphFrames(paintGraphics, 0, 64, 0, 0, 0, 0);
                    uiSheets[2].drawGlyphFrames(paintGraphics, 1, 64, 149, 0, 0, 0);
                    uiSheets[2].drawGlyphFrames(paintGraphics, 2, 64, 15, 0, 0, 0);
                }
                textFont.setPalette(tickCount / 5 % 2 == 0 ? 4 : 5);
                textFont.drawText(paintGraphics, readString(1, 76), 64, 117, 33);
                if (heldFlags != 0) {
                    gameState = 6;
                    setMenu(1, 1);
                    menuTick = 0;
                    redrawFlags = -1;
                    blockInput(10);
                }
                break;
            case 6:
                updateMenuScreen();
                break;
            case 7:
                updateOptionsScreen();
                break;
            case 8:
                updateLevelSelect();
                break;
            case 9:
                updateHelpScreen();
                break;
            case 10:
                updateTitleScreen();
                break;
            case 12:
                updateRecordsScreen();
                break;
            case 15:
                updateStoryScreen();
                break;
            case 16:
                updateGameplay();
                break;
            case 17:
                updatePauseScreen();
                break;
            case 18:
                updateIntroScreen();
                break;
            case 19:
                updateResultScreen();
                break;
            case 20:
                updateCreditsScreen();
                break;
            case 21:
                updateMessageScreen();
                break;
            case 24:
                beginTextScreen(textKind, textArg);
                break;
            case 100:
                // end of the demo: offer the full version
                if (redrawFlags != 0) {
                    redrawFlags = 0;
                    paintGraphics.setColor(0, 0, 0);
                    paintGraphics.fillRect(0, 0, 128, 149);
                    paintGraphics.setColor(255, 255, 255);
                    if (!chinese) {
                        uiSheets[0].drawGlyphFrames(paintGraphics, 0, 64, 34, 0, 0, 0);
                    }
                    uiSheets[2].drawGlyphFrames(paintGraphics, 0, 64, 0, 0, 0, 0);
                    uiSheets[2].drawGlyphFrames(paintGraphics, 1, 64, 149, 0, 0, 0);
                    uiSheets[2].drawGlyphFrames(paintGraphics, 2, 64, 15, 0, 0, 0);
                    textFont.drawMultiline(paintGraphics, readString(1, 81), 64, chinese ? 18 : 75, 17);
                    drawSoftKeys(paintGraphics, 33, 36);
                }
                if ((newKeys & 0x8000) != 0) {
                    unlockedLevel = 1;
                    while (menuId != 1) {
                        popState();
                    }
                    break;
                }
                if ((newKeys & 0x14020) != 0) {
                    try {
                        String url = ((MIDlet) cMIDlet.instance).getAppProperty("Full-Version-URL");
                        System.out.println(url);
                        ((MIDlet) cMIDlet.instance).platformRequest(url);
                    } catch (Exception ex) {
                        System.out.println("Can't Lunch URL: " + ex);
                    }
                }
                break;
            default:
                break;
        }
        if (pendingReleases != 0) {
            keyState = 0;
        }
        pendingReleases = 0;
        paintGraphics = null;
        painting = false;
    }

    private void refreshBackdrop() {
        Backdrop.advance();
        repaintAndWait();
    }

    private static void drawSoftKeys(Graphics graphics, int leftLabel, int rightLabel) {
        if (shifted) {
            graphics.translate(0, -129);
        }
        if (leftLabel != 35) {
            textFont.setPalette(0);
            textFont.drawText(graphics, (chinese ? "\u0001\f" : "") + readString(0, leftLabel), 2, 148, 36);
        }
        if (rightLabel != 35) {
            textFont.setPalette(0);
            textFont.drawText(graphics, (chinese ? "\u0001\f" : "") + readString(0, rightLabel), 126, 148, 40);
        }
        if (shifted) {
            graphics.translate(0, 129);
            graphics.setColor(16777215);
        }
    }

    static void pushState() {
        stackTop++;
        stateStack[stackTop] = gameState;
        menuIdStack[stackTop] = menuId;
        cursorStack[stackTop] = menuCursor;
        menuCursor = 1;
        menuTick = 0;
    }

    static void popState() {
        if (stackTop < 0) {
            return;
        }
        gameState = stateStack[stackTop];
        setMenu(menuIdStack[stackTop], cursorStack[stackTop]);
        if (stackTop > 0) {
            stackTop--;
        }
        menuTick = 0;
    }

    private static void pushAndSetMenu(int id) {
        pushState();
        setMenu(id, 1);
    }

    // Menu items: bit 0x10000 = locked, bit 0x20000 = hidden; the last two entries are the soft keys.
    private static void setMenu(int id, int cursor) {
        menuId = id;
        menuCursor = cursor;
        menuItems = menuTable[id];
        menuCount = 0;
        selectableCount = 0;
        for (int i = 1; i <= menuItems.length - 3; i++) {
            if ((menuItems[i] & 0x20000) == 0) {
                menuCount++;
                if ((menuItems[i] & 0x10000) == 0) {
                    selectableCount++;
                }
            }
        }
        if (selectableCount > 0) {
            while ((menuItems[menuCursor] & 0x30000) != 0) {
                menuCursor++;
                if (menuCursor > menuItems.length - 3) {
                    menuCursor = 1;
                }
            }
        }
    }

    static String getMenuLabel(int id) {
        if (id == 9) {
            return readString(0, soundOn ? id : id + 1);
        }
        if (id == 13) {
            return readString(0, hintsOn ? id : id + 1);
        }
        return readString(0, id);
    }

    private static void drawMenuItems(Graphics graphics, int centre) {
        clipGraphics(graphics, 0, 0, 128, 149);
        int height = menuCount * rowStep;
        int top = centre - height / 2;
        if ((menuItems[0] & 0xffff) != 35) {
            top += menuPad - menuPad / 2;
            textFont.setPalette(0);
            textFont.drawText(graphics, getMenuLabel(menuItems[0] & 0xffff), 64, top - menuPad, 17);
            uiSheets[2].drawGlyphFrames(bufferGraphics, 2, 64, top - 4, 0, 0, 0);
        }
        int base = top - (rowStep - 3);
        textFont.setPalette(0);
        int row = 1;
        for (int i = 1; i <= menuItems.length - 3; i++) {
            int item = menuItems[i];
            if ((item & 0x20000) == 0) {
                if ((item & 0x10000) != 0 && (item & 0xffff) != 8) {
                    textFont.drawText(bufferGraphics, readString(1, 9), 64, base + row * rowStep, 17);
                } else if (!demoMode || (item & 0xffff) != 8) {
                    textFont.drawText(bufferGraphics, getMenuLabel(item & 0xffff), 64, base + row * rowStep - (chinese ? 4 : 0), 17);
                }
                row++;
            }
        }
    }

    private static void drawMenuCursor(Graphics graphics, int centre) {
        if (selectableCount <= 0) {
            return;
        }
        int height = menuCount * rowStep;
        int base = centre - height / 2 - (rowStep - 3);
        if ((menuItems[0] & 0xffff) != 35) {
            base += menuPad - menuPad / 2;
        }
        int row = menuCursor;
        for (int i = 1; i < menuCursor; i++) {
            if ((menuItems[i] & 0x20000) != 0) {
                row--;
            }
        }
        textFont.setPalette(0);
        uiSheets[2].drawGlyphFrames(paintGraphics, 2, 64, base + row * rowStep + 3, 0, 0, 0);
        uiSheets[2].drawGlyphFrames(paintGraphics, 2, 64, base + row * rowStep + 5, 0, 0, 0);
        textFont.drawText(graphics, getMenuLabel(menuItems[menuCursor] & 0xffff), 64, base + row * rowStep - (chinese ? 4 : 0), 17);
        clipGraphics(graphics, 0, 0, 128, 149);
    }

    private void handleMenuInput() {
        if (selectableCount > 0) {
            if ((newKeys & 0x404) != 0) {
                playSound(7);
                do {
                    menuCursor--;
                    if (menuCursor <= 0) {
                        menuCursor = menuItems.length - 3;
                    }
                } while ((menuItems[menuCursor] & 0x30000) != 0);
            } else if ((newKeys & 0x900) != 0) {
                playSound(7);
                do {
                    menuCursor++;
                    if (menuCursor > menuItems.length - 3) {
                        menuCursor = 1;
                    }
                } while ((menuItems[menuCursor] & 0x30000) != 0);
            }
        }
        if ((newKeys & 0x8000) != 0) {
            blockInput(0);
            playSound(7);
            activateMenuItem(menuItems[menuItems.length - 2]);
        } else if ((newKeys & 0x10000) != 0) {
            blockInput(0);
            playSound(7);
            activateMenuItem(menuItems[menuItems.length - 1]);
        } else if ((newKeys & 0x4020) != 0 && selectableCount > 0) {
            playSound(7);
            activateMenuItem(menuItems[menuCursor]);
        }
    }

    private void activateMenuItem(int item) {
        if ((item & 0x10000) != 0) {
            return;
        }
        switch (item & 0xffff) {
            case 0:
            case 33:
                pushAndSetMenu(1);
                break;
            case 1:
                if (unlockedLevel > 1 && !demoMode) {
                    menuTable[2][1] &= ~0x10000;
                } else {
                    menuTable[2][1] |= 0x10000;
                }
                pushAndSetMenu(2);
                break;
            case 2:
                pushAndSetMenu(3);
                break;
            case 3:
                pushState();
                gameState = 7;
                break;
            case 4:
                pushAndSetMenu(4);
                break;
            case 5:
                pushState();
                gameState = 10;
                rangeStart = 0;
                rangeEnd = 4;
                pageIndex = 0;
                break;
            case 6:
                pushAndSetMenu(6);
                menuCursor = 2;
                break;
            case 7:
                pushState();
                gameState = 12;
                break;
            case 8:
                pushState();
                gameState = 15;
                break;
            case 9:
                soundOn = !soundOn;
                if (soundOn) {
                    playSound(7);
                } else {
                    stopSound();
                }
                saveSettings(true);
                menuTick = 0;
                break;
            case 11:
                vibrationOn = !vibrationOn;
                if (vibrationOn) {
                    playSound(-1);
                }
                saveSettings(true);
                menuTick = 0;
                break;
            case 13:
                if (hintsOn) {
                    clearCameraOffset();
                    redrawFlags = -1;
                }
                hintsOn = !hintsOn;
                saveSettings(true);
                menuTick = 0;
                break;
            case 15:
                pushState();
                beginTextScreen(0, -1);
                break;
            case 16:
                pushState();
                beginTextScreen(1, -1);
                break;
            case 17:
                pushState();
                gameState = 9;
                rangeStart = 0;
                if (chinese) {
                    rangeEnd = 5;
                } else {
                    rangeEnd = 2;
                }
                pageIndex = 0;
                break;
            case 19:
                blockInput(10);
                dirtyFlags = -1;
                popState();
                redrawFlags |= 1;
                redrawFlags |= 2;
                break;
            case 20:
                blockInput(10);
                popState();
                applyResetFlags(255);
                break;
            case 21:
                blockInput(10);
                resetLevelData();
                popState();
                popState();
                popState();
                popState();
                break;
            case 23:
                gameState = 0;
                break;
            case 24:
            case 28:
                redrawFlags |= 1;
                redrawFlags |= 2;
                popState();
                break;
            case 26:
                soundOn = true;
                playSound(0);
                saveSettings(true);
                gameState = 5;
                redrawFlags = -1;
                tickCount = 1;
                blockInput(10);
                break;
            case 27:
                soundOn = false;
                saveSettings(true);
                gameState = 5;
                redrawFlags = -1;
                tickCount = 1;
                blockInput(10);
                break;
            case 29:
                if (selectableCount > 0) {
                    activateMenuItem(menuItems[menuCursor]);
                }
                break;
            default:
                break;
        }
    }

    private void updateMenuScreen() {
        menuTick++;
        if (menuTick == 1) {
            System.gc();
            clipBuffer(0, 0, 128, 149);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 128, 149);
            if (uiSheets[0] != null) {
                uiSheets[0].drawGlyphFrames(bufferGraphics, 0, 64, 4, 0, 0, 0);
            }
            if (!chinese) {
                uiSheets[2].drawGlyphFrames(bufferGraphics, 0, 64, 35, 0, 0, 0);
                uiSheets[2].drawGlyphFrames(bufferGraphics, 2, 64, 47, 0, 0, 0);
            }
            uiSheets[2].drawGlyphFrames(bufferGraphics, 0, 64, 138, 0, 0, 0);
            drawMenuItems(bufferGraphics, 90);
            clipBuffer(0, 0, 128, 149);
            drawSoftKeys(bufferGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
        }
        clipLayer(0, 0, 128, 149);
        paintGraphics.drawImage(frameBuffer, 0, 0, 20);
        drawMenuCursor(paintGraphics, 90);
        handleMenuInput();
    }

    private static void updateOptionsScreen() {
        menuTick++;
        if ((newKeys & 0x8000) != 0) {
            playSound(7);
            popState();
            redrawFlags = -1;
            return;
        }
        if (menuTick == 1) {
            clipBuffer(0, 0, 128, 149);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, 0, 128, 149);
            if (!chinese) {
                uiSheets[2].drawGlyphFrames(bufferGraphics, 0, 64, 0, 0, 0, 0);
                uiSheets[2].drawGlyphFrames(bufferGraphics, 2, 64, 26, 0, 0, 0);
            }
            textFont.setPalette(1);
            textFont.drawText(bufferGraphics, readString(0, 3), 64, 12 + (chinese ? -10 : 0), 17);
            textFont.setPalette(0);
            if (chinese) {
                bufferGraphics.translate(0, -10);
            }
            for (int i = 0; i < 8; i++) {
                boolean wasChinese = chinese;
                chinese = false;
                textFont.drawText(bufferGraphics, "" + (i / 8 + 1), 8, listTop + i * rowHeight, 17);
                textFont.drawText(bufferGraphics, ".", 16, listTop + i * rowHeight, 17);
                textFont.drawText(bufferGraphics, "" + (i % 8 + 1), 22, listTop + i * rowHeight, 17);
                textFont.drawText(bufferGraphics, "" + bestScores[i], 65, listTop + i * rowHeight, 24);
                chinese = wasChinese;
                int rank;
                if (bestScores[i] < lowThresholds[i]) {
                    rank = 68;
                } else if (bestScores[i] < highThresholds[i]) {
                    rank = 69;
                } else {
                    rank = 70;
                }
                textFont.drawText(bufferGraphics, readString(1, rank), 100, listTop + i * rowHeight, 17);
            }
            if (chinese) {
                bufferGraphics.translate(0, 10);
                shifted = true;
                drawSoftKeys(bufferGraphics, 28, 35);
                shifted = false;
            } else {
                uiSheets[2].drawGlyphFrames(bufferGraphics, 2, 64, 139, 0, 0, 0);
                drawSoftKeys(bufferGraphics, 28, 35);
            }
        }
        paintGraphics.drawImage(frameBuffer, 0, 0, 20);
    }

    private void beginTextScreen(int kind, int spell) {
        if (loadedLevel != 8 && !introActive) {
            textKind = kind;
            textArg = spell;
            frameStartTime = System.currentTimeMillis();
            levelToLoad = 8;
            if (textArg != -1) {
                String title = readString(1, 60 + spell - 7);
                if (chinese) {
                    levelTitle = title.substring(0, title.indexOf("\\n"));
                } else {
                    levelTitle = this.spellNames[spell - 7];
                }
                loadTotal = Tables.tutorialLoadSteps[spell - 7 - 1];
            } else {
                if (kind == 0) {
                    levelTitle = readString(0, 15);
                } else {
                    levelTitle = readString(0, 16);
                }
                loadTotal = 80;
            }
            loadTotal = 44;
            savedState = 24;
            gameState = 23;
            menuTick = 0;
            return;
        }
        menuTick++;
        if (introActive && heldFlags == 0) {
            paintGraphics.drawImage(Backdrop.renderBuffer(), 0, 0, 20);
            paintGraphics.setColor(-16777216);
            paintGraphics.fillRect(0, 127, 128, 22);
            if (menuTick % 8 < 4) {
                textFont.setPalette(0);
                textFont.drawText(paintGraphics, readString(1, 76), 64, 144, 33);
            }
            return;
        }
        viewX = 0;
        viewY = -4096;
        origin.posX = viewX;
        origin.posY = viewY;
        Sprite.cameraX = (origin.posX >> 8) * 5 / 8;
        Sprite.cameraY = (origin.posY >> 8) * 5 / 8;
        if (kind == 0) {
            rangeStart = 0;
            rangeEnd = 6;
        } else {
            rangeStart = 7;
            rangeEnd = 12;
        }
        if (spell != -1) {
            rangeStart = spell;
            rangeEnd = spell;
            playSound(3);
        }
        pageIndex = rangeStart;
        gameState = 8;
        menuTick = 0;
        introActive = false;
        startLevel(pageIndex);
    }

    private static void updateLevelSelect() {
        menuTick++;
        if (!scripting) {
            startLevel(pageIndex);
        }
        if (rangeStart == rangeEnd) {
            if ((newKeys & 0x10000) != 0) {
                playSound(7);
                endScript();
                selectedLevel++;
                gameState = 15;
                menuTick = 0;
                return;
            }
        } else {
            if ((newKeys & 0x8000) != 0) {
                playSound(7);
                endScript();
                popState();
                return;
            }
            if ((newKeys & 0x1010) != 0) {
                playSound(7);
                endScript();
                pageIndex--;
                if (pageIndex < rangeStart) {
                    pageIndex = rangeEnd;
                }
                startLevel(pageIndex);
                menuTick = 1;
            } else if ((newKeys & 0x2040) != 0) {
                playSound(7);
                endScript();
                pageIndex++;
                if (pageIndex > rangeEnd) {
                    pageIndex = rangeStart;
                }
                startLevel(pageIndex);
                menuTick = 1;
            }
        }
        if (scripting) {
            scriptPhase = 0;
            runScriptSection();
        }
        if (menuTick == 1) {
            menuOk = true;
            bufferGraphics.setClip(0, 0, 128, 149);
            bufferGraphics.setColor(0, 0, 0);
            bufferGraphics.fillRect(0, 0, 128, 149);
            if (loadedLevel == 8) {
                for (int row = 1; row < mapHeight; row++) {
                    int cell = row * mapWidth;
                    int y = row * 10;
                    for (int col = 0; col < mapWidth; col++) {
                        drawCell(bufferGraphics, cell, col * 10, y);
                        cell++;
                    }
                }
            }
            if (!chinese) {
                uiSheets[2].drawGlyphFrames(bufferGraphics, 0, 64, 0, 0, 0, 0);
                uiSheets[2].drawGlyphFrames(bufferGraphics, 2, 64, 12, 0, 0, 0);
            }
            if (pageIndex >= 0 && pageIndex < 7) {
                textFont.drawMultiline(bufferGraphics, readString(1, 47 + pageIndex), 64, 30, 3);
            } else if (pageIndex >= 7 && pageIndex <= 12) {
                int mask = 0;
                switch (pageIndex) {
                    case 7:
                        mask = 1;
                        break;
                    case 8:
                        mask = 2;
                        break;
                    case 9:
                        mask = 4;
                        break;
                    case 10:
                        mask = 8;
                        break;
                    case 11:
                        mask = 16;
                        break;
                    case 12:
                        mask = 64;
                        break;
                    default:
                        break;
                }
                if ((Sprite.modeMask & mask) == 0) {
                    menuOk = false;
                } else {
                    textFont.setPalette(0);
                    textFont.drawMultiline(bufferGraphics, readString(1, 60 + pageIndex - 7), 64, 30, 3);
                }
            }
            if (!menuOk) {
                textFont.setPalette(0);
                textFont.drawMultiline(bufferGraphics, readString(1, 66), 64, 50, 3);
            }
            if (rangeStart == rangeEnd) {
                textFont.setPalette(0);
                drawSoftKeys(bufferGraphics, 35, 31);
            } else {
                drawBottomBar();
            }
        }
        paintGraphics.drawImage(frameBuffer, 0, 0, 20);
        clipLayer(0, 48, 128, 101);
        if (scripting && menuOk) {
            drawAllActors();
            clipLayer(0, 0, 128, 149);
        }
    }

    private static void updateHelpScreen() {
        menuTick++;
        if ((newKeys & 0x8000) != 0) {
            playSound(7);
            popState();
            redrawFlags = -1;
            return;
        }
        if ((newKeys & 0x1010) != 0) {
            playSound(7);
            pageIndex--;
            helpLine = 0;
            if (pageIndex < rangeStart) {
                pageIndex = rangeEnd;
            }
            menuTick = 1;
        } else if ((newKeys & 0x2040) != 0) {
            playSound(7);
            pageIndex++;
            helpLine = 0;
            if (pageIndex > rangeEnd) {
                pageIndex = rangeStart;
            }
            menuTick = 1;
        }
        if (menuTick == 1) {
            clipBuffer(0, 0, 128, 149);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, 0, 128, 149);
            uiSheets[2].drawGlyphFrames(bufferGraphics, 0, 64, 0, 0, 0, 0);
            textFont.drawMultiline(bufferGraphics, readString(1, 41 + pageIndex), 64, 74, 3);
            drawBottomBar();
        }
        paintGraphics.drawImage(frameBuffer, 0, 0, 20);
    }

    private static void drawBottomBar() {
        hudSheets[6].drawGlyphFrames(bufferGraphics, 4, 44, 143, 0, 0, 0);
        hudSheets[6].drawGlyphFrames(bufferGraphics, 0, 84, 143, 0, 0, 0);
        textFont.setPalette(0);
        textFont.drawText(bufferGraphics, (chinese ? "*" : "") + (pageIndex - rangeStart + 1) + " / " + (rangeEnd - rangeStart + 1), 64, 139, 17);
        drawSoftKeys(bufferGraphics, 28, 35);
    }

    private static void updateTitleScreen() {
        menuTick++;
        if ((newKeys & 0x8000) != 0) {
            blockInput(0);
            playSound(7);
            pageIndex--;
            if (pageIndex < rangeStart) {
                popState();
                redrawFlags = -1;
                return;
            }
            menuTick = 1;
        } else if ((newKeys & 0x10000) != 0) {
            blockInput(0);
            playSound(7);
            pageIndex++;
            if (pageIndex > rangeEnd) {
                popState();
                redrawFlags = -1;
                return;
            }
            menuTick = 1;
        }
        if (menuTick == 1) {
            clipBuffer(0, 0, 128, 149);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, 0, 128, 149);
            textFont.setPalette(0);
            textFont.drawMultiline(bufferGraphics, readString(1, 71 + pageIndex), 64, 15, 17);
            if (pageIndex == 0) {
                if (demoMode) {
                    textFont.drawText(bufferGraphics, "v " + ((MIDlet) cMIDlet.instance).getAppProperty(VERSION_KEY) + " demo", 64, 35 + (chinese ? 13 : 0), 17);
                } else {
                    textFont.drawText(bufferGraphics, "v " + ((MIDlet) cMIDlet.instance).getAppProperty(VERSION_KEY), 64, 35 + (chinese ? 13 : 0), 17);
                }
            }
            drawSoftKeys(bufferGraphics, 28, pageIndex < rangeEnd ? 31 : 33);
        }
        paintGraphics.drawImage(frameBuffer, 0, 0, 20);
    }

    private static void updateRecordsScreen() {
        int first = 0;
        int last = 8;
        if (last > unlockedLevel - 1) {
            last = unlockedLevel - 1;
        }
        if (menuTick == 0) {
            if (selectedLevel < first) {
                selectedLevel = first;
            }
            if (selectedLevel > last) {
                selectedLevel = last;
            }
        }
        if ((newKeys & 0x14020) != 0) {
            playSound(7);
            pushState();
            savedLevel = -1;
            gameState = 15;
            return;
        }
        if ((newKeys & 0x8000) != 0) {
            playSound(7);
            popState();
            return;
        }
        if ((newKeys & 0x404) != 0) {
            playSound(7);
            selectedLevel--;
            if (selectedLevel < first) {
                selectedLevel = last;
            }
        }
        if ((newKeys & 0x900) != 0) {
            playSound(7);
            selectedLevel++;
            if (selectedLevel > last) {
                selectedLevel = first;
            }
        }
        menuTick++;
        if (menuTick == 1) {
            clipBuffer(0, 0, 128, 149);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 128, 149);
            if (chinese) {
                uiSheets[2].drawGlyphFrames(bufferGraphics, 0, 64, 2, 0, 0, 0);
                uiSheets[2].drawGlyphFrames(bufferGraphics, 0, 64, 144, 2, 0, 0);
            } else {
                textFont.setPalette(0);
                textFont.drawText(bufferGraphics, readString(1, 0), 64, titleY, 17);
                uiSheets[2].drawGlyphFrames(bufferGraphics, 2, 64, titleY + lineHeight + 2, 0, 0, 0);
                uiSheets[2].drawGlyphFrames(bufferGraphics, 0, 64, titleY + lineHeight + 10, 0, 0, 0);
            }
            for (int i = 0; i < 8; i++) {
                textFont.setPalette(0);
                if (i + first > last) {
                    textFont.drawText(bufferGraphics, readString(1, 9), 64, menuTop + lineHeight * i, 17);
                } else {
                    textFont.drawText(bufferGraphics, readString(1, 1 + i), 64, menuTop + lineHeight * i, 17);
                }
            }
        }
        paintGraphics.drawImage(frameBuffer, 0, 0, 20);
        uiSheets[2].drawGlyphFrames(paintGraphics, 2, 64, menuTop + lineHeight * selectedLevel + 3, 0, 0, 0);
        uiSheets[2].drawGlyphFrames(paintGraphics, 2, 64, menuTop + lineHeight * selectedLevel + 5, 0, 0, 0);
        textFont.drawText(paintGraphics, readString(1, 1 + selectedLevel), 64, menuTop + lineHeight * selectedLevel, 17);
        drawSoftKeys(paintGraphics, 28, 29);
    }

    private static void updateStoryScreen() {
        menuTick++;
        frameStartTime = System.currentTimeMillis();
        if (!introActive) {
            frameStartTime = System.currentTimeMillis();
            levelToLoad = 0 + selectedLevel;
            levelTitle = readString(1, 1 + selectedLevel);
            savedState = gameState;
            gameState = 23;
            loadTotal = Tables.levelLoadSteps[0 + selectedLevel];
            menuTick = 0;
        } else {
            if (menuTick == 2) {
                applyResetFlags(2);
                saveSettings(true);
                blockInput(10);
            }
            if (menuTick > 2) {
                paintGraphics.drawImage(Backdrop.renderBuffer(), 0, 0, 20);
                paintGraphics.setColor(-16777216);
                paintGraphics.fillRect(0, 121, 128, 28);
                if (menuTick % 8 < 4) {
                    textFont.setPalette(0);
                    textFont.drawText(paintGraphics, readString(1, 76), 64, 144, 33);
                }
                if (heldFlags != 0) {
                    applyResetFlags(4);
                    introActive = false;
                }
            }
        }
    }

    // Bit 1: drop the saved progress and actors, bit 2: spawn actors and reset counters, bit 4: start playing.
    private static void applyResetFlags(int flags) {
        if ((flags & 1) != 0) {
            unloadLevelCache();
            clearActorLists();
        }
        if ((flags & 2) != 0) {
            resetScores();
            deathCount = 0;
            bonusCount = 0;
            killCount = 0;
            elapsedTicks = 0;
        }
        if ((flags & 4) != 0) {
            blockInput(10);
            windowDirty = true;
            clearNext = true;
            gameState = 16;
        }
    }

    private static void updateGameplay() {
        if (cheatsEnabled && levelOutcome == 0 && (newKeys & 0x40000) != 0) {
            player.health = 100;
            player.vars[5] = 100;
            Sprite.cheatMode = true;
        }
        if (!scripting && levelOutcome == 0 && (newKeys & 0x10000) != 0) {
            blockInput(0);
            playSound(7);
            pushState();
            gameState = 17;
            setMenu(5, 1);
            redrawFlags = -1;
            return;
        }
        if (cheatsEnabled && (newKeys & 0x80000) != 0) {
            showResults(0);
            return;
        }
        updateActors();
        if (gameState != 16) {
            return;
        }
        updateCamera();
        updateViewport();
        if (scripting) {
            drawHudPhase();
        } else {
            drawHud();
            if (levelOutcome == 0) {
                elapsedTicks++;
            }
        }
        updateActorsList();
        if (clearNext) {
            clearNext = false;
            paintGraphics.setColor(0);
            paintGraphics.fillRect(0, 0, 128, 149);
            dirtyFlags = -1;
        }
        if (levelOutcome == 0 && player.state == 9 && player.atAnimEnd()) {
            levelOutcome = 1;
            playSound(2);
        }
        if (levelOutcome == 1) {
            paintGraphics.setColor(0);
            paintGraphics.fillRect(0, 91, 128, 58);
            paintGraphics.setColor(7829367);
            paintGraphics.drawLine(0, 90, 128, 90);
            paintGraphics.setColor(16777215);
            paintGraphics.drawLine(0, 89, 128, 89);
            textFont.setPalette(0);
            textFont.drawMultiline(paintGraphics, readString(1, 40), 64, 116, 3);
            drawSoftKeys(paintGraphics, 21, 34);
            if ((newKeys & 0x8000) != 0) {
                playSound(7);
                blockInput(10);
                resetLevelData();
                popState();
                popState();
                popState();
                popState();
            } else if ((newKeys & 0x10000) != 0) {
                deathCount++;
                blockInput(10);
                clearActorLists();
                resetScores();
                applyResetFlags(4);
                lastInputTime = System.currentTimeMillis();
                if (selectedLevel == 7 && deathCount == 2) {
                    startLevel(1);
                }
            }
        }
    }

    private static void updateActorsList() {
        for (int i = 0; i < groundCount; i++) {
            if (groundSprites[i].hasFlag(1)) {
                groundSprites[i].advanceFrame();
            }
        }
        for (int i = 0; i < spriteCount; i++) {
            if ((sprites[i].flags & 0x40000000) != 0 || sprites[i].hasFlag(1)) {
                sprites[i].advanceFrame();
            }
        }
    }

    private void updatePauseScreen() {
        menuTick++;
        if (menuTick == 1 || redrawFlags != 0) {
            System.gc();
            if (redrawFlags != 0) {
                redrawFlags = 0;
                updateViewport();
                redrawFlags |= 1;
                redrawFlags |= 2;
                if (scripting) {
                    drawHudPhase();
                }
                redrawFlags = 0;
            }
            drawHud();
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            drawMenuItems(bufferGraphics, centerY);
            if (chinese) {
                paintGraphics.setColor(0);
                paintGraphics.fillRect(0, 0, 128, 149);
            }
            drawSoftKeys(paintGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            windowDirty = true;
            dirtyFlags = -1;
        }
        clipLayer(boxX, boxY, boxWidth, boxHeight);
        paintGraphics.drawImage(frameBuffer, 0, 0, 20);
        drawMenuCursor(paintGraphics, centerY);
        handleMenuInput();
    }

    static void showResults(int reason) {
        if (scripting) {
            endScript();
        }
        int mask = 0;
        switch (selectedLevel) {
            case 0:
                mask = 2;
                break;
            case 1:
                mask = 4;
                break;
            case 2:
                mask = 8;
                break;
            case 3:
                mask = 16;
                break;
            case 4:
                mask = 64;
                break;
            default:
                break;
        }
        Sprite.modeMask |= mask;
        saveSettings(true);
        gameState = 18;
        menuTick = -1;
    }

    private static void updateIntroScreen() {
        menuTick++;
        if (menuTick == 0) {
            spellStep = 0;
            spellIndex = 0;
            spellFrame = -1;
            switch (selectedLevel) {
                case 0:
                    spellFrame = 0;
                    spellIndex = 0;
                    break;
                case 2:
                    spellFrame = 0;
                    spellIndex = 1;
                    break;
                case 3:
                    spellFrame = 1;
                    spellIndex = 2;
                    break;
                case 6:
                    spellFrame = 1;
                    spellIndex = 3;
                    break;
                case 7:
                    spellFrame = 0;
                    spellIndex = 4;
                    break;
                default:
                    break;
            }
            if (spellFrame < 0) {
                gameState = 19;
                blockInput(0);
                menuTick = -1;
                return;
            }
            clipBuffer(0, 0, 128, 149);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, 0, 128, 149);
            resetLevelData();
            loadResourceBlock("/s0");
            uiSheets[3] = new BitmapFont();
            uiSheets[3].load(getResource(3));
            releaseResourceData();
            uiSheets[3].drawGlyphFrames(bufferGraphics, spellFrame, 64, 60, 0, 0, 0);
            uiSheets[3] = null;
            System.gc();
            uiSheets[2].drawGlyphFrames(bufferGraphics, 0, 64, 0, 0, 0, 0);
            if (!chinese) {
                uiSheets[2].drawGlyphFrames(bufferGraphics, 1, 64, 149, 0, 0, 0);
            }
        }
        if (menuTick == 1) {
            playSound(0);
        }
        if (newKeys != 0) {
            spellStep++;
            if (spellStep >= spellHolds[spellIndex]) {
                blockInput(0);
                gameState = 19;
                menuTick = -1;
                return;
            }
            menuTick = 1;
        }
        if (menuTick == 1 || redrawFlags != 0) {
            paintGraphics.drawImage(frameBuffer, 0, 0, 20);
            textFont.setPalette(0);
            if (chinese) {
                textFont.drawMultiline(paintGraphics, readString(1, textBases[spellIndex] + spellStep), 64, 147, 33);
            } else {
                textFont.drawMultiline(paintGraphics, readString(1, textBases[spellIndex] + spellStep), 64, 135, 33);
            }
            shifted = chinese;
            drawSoftKeys(paintGraphics, 35, 31);
            shifted = false;
        }
    }

    private static void drawLabelValue(Graphics graphics, int y, String label, int value) {
        graphics.setColor(16777215);
        textFont.drawText(graphics, label, 2, y, 20);
        if (chinese) {
            graphics.setColor(16711680);
            graphics.drawString("" + value, 126, y, 24);
        } else {
            textFont.drawText(graphics, "" + value, 126, y, 24);
        }
    }

    private void updateResultScreen() {
        menuTick++;
        if (menuTick == 0) {
            score = 1000 * (1 + selectedLevel) + 50 * bonusCount + 100 * killCount - elapsedTicks / 10 - 500 * deathCount;
            if (score < 0) {
                score = 0;
            }
            newBest = false;
            if (score > bestScores[selectedLevel]) {
                bestScores[selectedLevel] = score;
                newBest = true;
                saveSettings(true);
            }
            if (!demoMode & unlockedLevel <= selectedLevel + 1) {
                unlockedLevel = selectedLevel + 2;
            }
            if (unlockedLevel > 8) {
                unlockedLevel = 8;
            }
            clipBuffer(0, 0, 128, 149);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 128, 149);
            if (!chinese) {
                uiSheets[2].drawGlyphFrames(bufferGraphics, 0, 64, 0, 0, 0, 0);
                uiSheets[2].drawGlyphFrames(bufferGraphics, 2, 64, 15, 0, 0, 0);
                uiSheets[2].drawGlyphFrames(bufferGraphics, 2, 64, 130, 0, 0, 0);
                uiSheets[2].drawGlyphFrames(bufferGraphics, 1, 64, 149, 0, 0, 0);
            } else {
                uiSheets[2].drawGlyphFrames(bufferGraphics, 0, 64, 22, 0, 0, 0);
            }
            textFont.setPalette(12);
            textFont.drawText(bufferGraphics, readString(1, 26), 64, 20 + (chinese ? -17 : 0), 17);
            textFont.setPalette(0);
            drawLabelValue(bufferGraphics, listTop + rowHeight * 0, readString(1, 27), 1000 * (1 + selectedLevel));
            drawLabelValue(bufferGraphics, listTop + rowHeight * 1, readString(1, 28) + bonusCount, 50 * bonusCount);
            drawLabelValue(bufferGraphics, listTop + rowHeight * 2, readString(1, 29) + killCount, 100 * killCount);
            int timePenalty = elapsedTicks / 10;
            if (chinese) {
                drawLabelValue(bufferGraphics, listTop + rowHeight * 3, readString(1, 30), -timePenalty);
            } else {
                drawLabelValue(bufferGraphics, listTop + rowHeight * 3, readString(1, 30) + timePenalty + readString(1, 31), -timePenalty);
            }
            drawLabelValue(bufferGraphics, listTop + rowHeight * 4, readString(1, 32) + deathCount, -500 * deathCount);
            drawLabelValue(bufferGraphics, listTop + rowHeight * 5, readString(1, 33), score);
            if (newBest && !chinese) {
                textFont.setPalette(12);
                textFont.drawText(bufferGraphics, readString(1, 34), 64, listTop + rowHeight * 6, 17);
            }
            int rank;
            if (score < lowThresholds[selectedLevel]) {
                rank = 68;
            } else if (score < highThresholds[selectedLevel]) {
                rank = 69;
            } else {
                rank = 70;
            }
            if (chinese) {
                textFont.drawText(bufferGraphics, readString(1, rank), 64, 130, 17);
            } else {
                textFont.drawText(bufferGraphics, readString(1, rank), 64, 116, 17);
            }
            drawSoftKeys(bufferGraphics, 35, 31);
            redrawFlags = -1;
        }
        if (redrawFlags != 0) {
            redrawFlags = 0;
            paintGraphics.drawImage(frameBuffer, 0, 0, 20);
        }
        if ((newKeys & 0x14020) != 0) {
            int mask = 0;
            int spell = 0;
            switch (selectedLevel) {
                case 0:
                    mask = 2;
                    spell = 8;
                    break;
                case 1:
                    mask = 4;
                    spell = 9;
                    break;
                case 2:
                    mask = 8;
                    spell = 10;
                    break;
                case 3:
                    mask = 16;
                    spell = 11;
                    break;
                case 4:
                    mask = 64;
                    spell = 12;
                    break;
                default:
                    break;
            }
            if (demoMode) {
                redrawFlags = -1;
                gameState = 100;
            } else {
                if ((unlockMask & mask) != 0) {
                    mask = 0;
                }
                unlockMask |= mask;
                saveSettings(true);
                if (mask != 0) {
                    beginTextScreen(1, spell);
                } else if (selectedLevel == 7) {
                    while (menuId != 1) {
                        popState();
                    }
                    menuTick = -1;
                    gameWon = true;
                } else {
                    selectedLevel++;
                    gameState = 15;
                    menuTick = 0;
                }
            }
        }
    }

    private static void drawBand(int top, int bottom) {
        paintGraphics.setColor(-61167);
        paintGraphics.fillRect(0, top, 128, bottom - top);
        paintGraphics.setColor(-16777216);
        paintGraphics.drawLine(0, top, 128, top);
        paintGraphics.drawLine(0, bottom, 128, bottom);
    }

    private static void updateCreditsScreen() {
        if ((redrawFlags & 2) != 0) {
            redrawFlags &= ~2;
            paintGraphics.setColor(0);
            paintGraphics.fillRect(0, 0, 128, 149);
        }
        if (messageStart < 0L) {
            paintGraphics.setColor(11154227);
            for (int y = 0; y < 149; y += 2) {
                for (int x = 0; x < 128; x += 2) {
                    paintGraphics.drawLine(x, y, x + 1, y + 1);
                }
            }
        }
        if ((redrawFlags & 1) != 0) {
            redrawFlags &= ~1;
            textFont.layoutText(paintGraphics, messageText, 0, 0, true);
            drawBand(74 - BitmapFont.baseline / 2 - 20, 74 + BitmapFont.baseline / 2 + 20);
            textFont.setPalette(0);
            textFont.drawMultiline(paintGraphics, messageText, 64, 74, 3);
        }
        long currentTime = System.currentTimeMillis();
        if (messageStart < 0L) {
            messageStart = currentTime;
        }
        if (newKeys != 0 && currentTime - messageStart >= 1000L || currentTime - messageStart >= messageDuration) {
            gameState = returnState;
            redrawFlags = -1;
        }
    }

    private static void updateMessageScreen() {
        if (redrawFlags != 0) {
            clipBuffer(0, 0, 128, 149);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, 0, 128, 149);
            uiSheets[2].drawGlyphFrames(bufferGraphics, 0, 64, 0, 0, 0, 0);
            uiSheets[2].drawGlyphFrames(bufferGraphics, 1, 64, 149, 0, 0, 0);
            textFont.setPalette(12);
            textFont.drawMultiline(bufferGraphics, messageText, 64, 74, 3);
            drawSoftKeys(bufferGraphics, 35, 31);
        }
        if (redrawFlags != 0) {
            redrawFlags = 0;
            paintGraphics.drawImage(frameBuffer, 0, 0, 20);
        }
        if ((newKeys & 0x14020) != 0) {
            playSound(7);
            gameState = returnState;
            redrawFlags = -1;
            if (gameWon) {
                gameWon = false;
            }
        }
    }

    static void onSpecialMove(int icon) {
        killCount++;
        playSound(5);
        hudIcon = icon;
        hudIconTimer = 30;
    }

    static void setCameraTarget(int banner) {
        bannerValue = banner;
        dirtyFlags |= 0xffff0000;
    }

    static void clearCameraOffset() {
        bannerValue = -1;
        dirtyFlags |= 0xffff0000;
    }

    private static void drawHud() {
        if (hudIconTimer > 0) {
            hudIconTimer--;
        } else {
            hudIcon = -1;
        }
        if (lastHudIcon != hudIcon) {
            dirtyFlags |= 3;
        }
        int health = player.health * 92 / 100;
        if (health < 0) {
            health = 0;
        }
        if (health > 92) {
            health = 92;
        }
        if (lastHealthBar != health) {
            dirtyFlags |= 0x20000;
            if (lastHealthBar >= 0) {
                if ((healthFlashTimer & 1) != 0) {
                    healthFlashTimer = 5;
                } else {
                    healthFlashTimer = 6;
                }
                flashFrom = 0;
                flashTo = health;
            }
        }
        if (healthFlashTimer > 0) {
            healthFlashTimer--;
            dirtyFlags |= 0x20000;
        }
        int stamina = player.vars[5] * 92 / 100;
        if (stamina < 0) {
            stamina = 0;
        }
        if (stamina > 92) {
            stamina = 92;
        }
        if (lastStaminaBar != stamina) {
            dirtyFlags |= 0x40000;
            if (lastStaminaBar >= 0 && Math.abs(lastStaminaBar - stamina) > 4) {
                if ((staminaFlashTimer & 1) != 0) {
                    staminaFlashTimer = 5;
                } else {
                    staminaFlashTimer = 6;
                }
                staminaFrom = 0;
                staminaTo = stamina;
            }
        }
        if (staminaFlashTimer > 0) {
            staminaFlashTimer--;
            dirtyFlags |= 0x40000;
        }
        if (lastCheatMode != Sprite.cheatMode) {
            dirtyFlags |= 0x80000;
        }
        clipLayer(0, 0, 128, 149);
        if (fadeMode != 0) {
            if (fadeMode == 1) {
                fadeTick++;
                if (fadeTick >= 4) {
                    fadeMode = 2;
                }
            }
            if (fadeMode == 3) {
                fadeTick--;
                if (fadeTick <= 0) {
                    fadeMode = 0;
                    dirtyFlags |= 0xffff0000;
                }
            }
            if (fadeTick > 0) {
                int barHeight = fadeTick * 6;
                int bottomY = 139 - barHeight;
                paintGraphics.setColor(0);
                paintGraphics.fillRect(0, 10, 128, barHeight);
                if (bannerValue >= 0) {
                    barHeight = panelTop - bottomY;
                }
                if (barHeight > 0) {
                    paintGraphics.fillRect(0, bottomY, 128, barHeight);
                }
            }
        }
        BitmapFont hud = uiSheets[1];
        if ((dirtyFlags & 1) != 0) {
            hud.drawGlyphFrames(paintGraphics, 1, 64, 0, 0, 0, 0);
        }
        for (int i = 0; i < 3; i++) {
            int icon = 0;
            if (Sprite.planIndex >= i) {
                icon = Sprite.plan[i];
            }
            if ((dirtyFlags & 1) != 0) {
                lastIcons[i] = -1;
            }
            if (icon != lastIcons[i]) {
                hud.drawImagePart(paintGraphics, 1, 3 + i * 11, 0, 0);
                BitmapFont icons = hudSheets[6];
                switch (icon) {
                    case 1: {
                        // animated icon, redrawn every frame
                        icon = -1;
                        int frame = tickCount % 4;
                        if (frame > 2) {
                            frame = 4 - frame;
                        }
                        hudSheets[12].drawGlyphFrames(paintGraphics, frame, 9 + i * 11, 5, 0, 0, 0);
                        break;
                    }
                    case 2:
                        icons.drawGlyphFrames(paintGraphics, 2, 9 + i * 11, 5, 0, 0, 0);
                        break;
                    case 4:
                        icons.drawGlyphFrames(paintGraphics, 4, 9 + i * 11, 5, 0, 0, 0);
                        break;
                    case 5:
                        icons.drawGlyphFrames(paintGraphics, 8, 9 + i * 11, 5, 0, 0, 0);
                        break;
                    case 6:
                        icons.drawGlyphFrames(paintGraphics, 0, 9 + i * 11, 5, 0, 0, 0);
                        break;
                    case 8:
                        icons.drawGlyphFrames(paintGraphics, 6, 9 + i * 11, 5, 0, 0, 0);
                        break;
                    case 9:
                        icons.drawGlyphFrames(paintGraphics, 3, 9 + i * 11, 5, 0, 0, 0);
                        break;
                    case 10:
                        icons.drawGlyphFrames(paintGraphics, 1, 9 + i * 11, 5, 0, 0, 0);
                        break;
                    default:
                        break;
                }
                lastIcons[i] = icon;
            }
        }
        if ((dirtyFlags & 2) != 0) {
            if ((dirtyFlags & 1) == 0) {
                paintGraphics.setColor(2826511);
                paintGraphics.fillRect(79, 0, 40, 11);
            }
            if (hudIcon >= 0 && !chinese) {
                textFont.setPalette(13);
                textFont.drawText(paintGraphics, readString(1, hudIcon), 79, 0, 17);
            }
            lastHudIcon = hudIcon;
        }
        hud.drawGlyphFrames(paintGraphics, 0, 64, 0, 0, 0, 0);
        if (bannerValue >= 0) {
            if ((dirtyFlags & 0x10000) != 0) {
                int textOffset = 0;
                if (chinese) {
                    String text = readString(3, bannerValue);
                    int lines = 1;
                    for (int i = 0; i < text.length(); i++) {
                        if (text.charAt(i) == '\\' && text.charAt(i + 1) == 'n') {
                            lines++;
                        }
                    }
                    if (lines > 2) {
                        panelHeight = 54;
                        panelTop = 149 - panelHeight;
                        textOffset = -24;
                    } else {
                        panelHeight = 38;
                        panelTop = 149 - panelHeight;
                        textOffset = -17;
                    }
                }
                paintGraphics.setColor(2826511);
                paintGraphics.fillRect(0, panelTop, 128, panelHeight);
                paintGraphics.setColor(6112796);
                paintGraphics.drawLine(0, panelTop + 1, 128, panelTop + 1);
                paintGraphics.setColor(0);
                paintGraphics.drawLine(0, panelTop, 128, panelTop);
                textFont.setPalette(0);
                if (chinese) {
                    textFont.drawMultiline(paintGraphics, readString(3, bannerValue), 64, 149 - panelHeight / 2 + textOffset, 17);
                } else {
                    textFont.drawMultiline(paintGraphics, readString(3, bannerValue), 64, 149 - panelHeight / 2 - 6, 3);
                }
            }
        } else {
            if ((dirtyFlags & 0x10000) != 0) {
                hud.drawGlyphFrames(paintGraphics, 3, 64, 149, 0, 0, 0);
            }
            if ((dirtyFlags & 0x20000) != 0) {
                if (health > 0) {
                    paintGraphics.setColor(12255232);
                    paintGraphics.drawLine(26, 141, 26 + health, 141);
                    paintGraphics.setColor(16056320);
                    paintGraphics.drawLine(26, 142, 26 + health, 142);
                }
                paintGraphics.setColor(5177344);
                paintGraphics.drawLine(26 + health, 141, 118, 141);
                paintGraphics.setColor(8781824);
                paintGraphics.drawLine(26 + health, 142, 118, 142);
                if (healthFlashTimer % 2 == 1) {
                    paintGraphics.setColor(13421772);
                    paintGraphics.drawLine(26 + flashFrom, 141, 26 + flashTo + 0, 141);
                    paintGraphics.setColor(16777215);
                    paintGraphics.drawLine(26 + flashFrom, 142, 26 + flashTo + 0, 142);
                }
                lastHealthBar = health;
            }
            if ((dirtyFlags & 0x40000) != 0) {
                if (stamina > 0) {
                    paintGraphics.setColor(47093);
                    paintGraphics.drawLine(26, 144, 26 + stamina, 144);
                    paintGraphics.setColor(36027);
                    paintGraphics.drawLine(26, 145, 26 + stamina, 145);
                }
                paintGraphics.setColor(18822);
                paintGraphics.drawLine(26 + stamina, 144, 118, 144);
                paintGraphics.setColor(11087);
                paintGraphics.drawLine(26 + stamina, 145, 118, 145);
                if (staminaFlashTimer % 2 == 1) {
                    paintGraphics.setColor(13421772);
                    paintGraphics.drawLine(26 + staminaFrom, 144, 26 + staminaTo + 0, 144);
                    paintGraphics.setColor(16777215);
                    paintGraphics.drawLine(26 + staminaFrom, 145, 26 + staminaTo + 0, 145);
                }
                lastStaminaBar = stamina;
            }
            hud.drawGlyphFrames(paintGraphics, 2, 64, 149, 0, 0, 0);
        }
        dirtyFlags = 0;
    }

    private static int writeShort(byte[] array, int offset, short value) {
        array[offset++] = (byte) (value & 0xff);
        array[offset++] = (byte) (value >>> 8 & 0xff);
        return offset;
    }

    private static int writeInt(byte[] array, int offset, int value) {
        array[offset++] = (byte) (value & 0xff);
        array[offset++] = (byte) (value >>> 8 & 0xff);
        array[offset++] = (byte) (value >>> 16 & 0xff);
        array[offset++] = (byte) (value >>> 24 & 0xff);
        return offset;
    }

    private static short readShort(byte[] array, int offset) {
        return (short) (array[offset++] & 0xff | (array[offset++] & 0xff) << 8);
    }

    private static int readInt(byte[] array, int offset) {
        return array[offset++] & 0xff | (array[offset++] & 0xff) << 8 | (array[offset++] & 0xff) << 16 | (array[offset++] & 0xff) << 24;
    }

    private static void saveSettings(boolean save) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
            if (save) {
                byte[] data = new byte[57];
                int pos = 0;
                data[pos++] = soundOn ? (byte) 1 : (byte) 0;
                data[pos++] = hintsOn ? (byte) 1 : (byte) 0;
                data[pos++] = vibrationOn ? (byte) 1 : (byte) 0;
                pos = writeShort(data, writeShort(data, pos, (short) Sprite.modeMask), (short) unlockMask);
                data[pos++] = (byte) unlockedLevel;
                data[pos++] = (byte) selectedLevel;
                for (int i = 0; i < 8; i++) {
                    pos = writeInt(data, pos, bestScores[i]);
                }
                if (records.hasNextElement()) {
                    recordStore.setRecord(records.nextRecordId(), data, 0, data.length);
                } else {
                    recordStore.addRecord(data, 0, data.length);
                }
            } else if (records.hasNextElement()) {
                byte[] record = recordStore.getRecord(records.nextRecordId());
                int pos = 0;
                soundOn = record[pos++] != 0;
                hintsOn = record[pos++] != 0;
                vibrationOn = record[pos++] != 0;
                Sprite.modeMask = readShort(record, pos);
                pos += 2;
                unlockMask = readShort(record, pos);
                pos += 2;
                unlockedLevel = record[pos++] & 0xff;
                selectedLevel = record[pos++] & 0xff;
                for (int i = 0; i < 8; i++) {
                    bestScores[i] = readInt(record, pos);
                    pos += 4;
                }
            }
            records.destroy();
        } catch (Exception ex) {}
        if (unlockedLevel < 1) {
            unlockedLevel = 1;
        }
        if (unlockedLevel > 8) {
            unlockedLevel = 8;
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (Exception ex) {}
        System.gc();
    }

    static void addSprite(Sprite actor) {
        if (spawning) {
            actor.id = spawnIdCounter++;
            // actors removed before the last checkpoint are not spawned again
            for (int i = 0; i < savedIdCount; i++) {
                if (actor.id == savedIds[i]) {
                    return;
                }
            }
        } else {
            actor.id = -1;
        }
        if (actor.mode == -1) {
            if (reserveCount < 48) {
                reserveSprites[reserveCount] = actor;
                reserveCount++;
            }
        } else if (actor.mode == 0) {
            if (groundCount < 48) {
                groundSprites[groundCount] = actor;
                groundCount++;
            }
        } else if (actor.mode == 3) {
            if (signCount < 128) {
                signSprites[signCount] = actor;
                signCount++;
            }
        } else if (spriteCount < 128) {
            sprites[spriteCount] = actor;
            spriteCount++;
            if (actor.kind == 458754) {
                enemySprites[enemyCount] = actor;
                enemyCount++;
            }
            if (actor.kind == 196621) {
                sensorCount++;
            }
            if (actor.kind == 10) {
                ropeSprites[ropeCount] = actor;
                ropeCount++;
            }
        }
    }

    static void notifySprite(Sprite actor) {
        if (actor == null) {
            return;
        }
        if (actor.id != -1 && idCount < liveIds.length) {
            liveIds[idCount++] = actor.id;
        }
        if (actor.mode == -1) {
            reserveCount = removeFromList(actor, reserveSprites, reserveCount);
        } else if (actor.mode == 0) {
            groundCount = removeFromList(actor, groundSprites, groundCount);
        } else if (actor.mode == 3) {
            signCount = removeFromList(actor, signSprites, signCount);
        } else {
            if (actor.kind == 458754) {
                for (int i = 0; i < enemyCount; i++) {
                    if (enemySprites[i] == actor) {
                        enemySprites[i] = enemySprites[enemyCount - 1];
                        enemySprites[enemyCount - 1] = null;
                        enemyCount--;
                        break;
                    }
                }
            }
            if (actor.kind == 196621) {
                sensorCount--;
            }
            if (actor.kind == 10) {
                for (int i = 0; i < ropeCount; i++) {
                    if (ropeSprites[i] == actor) {
                        ropeSprites[i] = ropeSprites[ropeCount - 1];
                        ropeSprites[ropeCount - 1] = null;
                        ropeCount--;
                        break;
                    }
                }
            }
            spriteCount = removeFromList(actor, sprites, spriteCount);
        }
    }

    static int removeFromList(Sprite actor, Sprite[] list, int count) {
        for (int i = 0; i < count; i++) {
            if (list[i] == actor) {
                list[i] = null;
                for (int j = i + 1; j < count; j++) {
                    list[j - 1] = list[j];
                }
                count--;
                list[count] = null;
                i--;
            }
        }
        return count;
    }

    private static void resetLevelData() {
        origin.posX = 0;
        origin.posY = 0;
        Sprite.cameraX = 0;
        Sprite.cameraY = 0;
        viewX = 0;
        viewY = 0;
        camBoundsSet = false;
        tileIndexA = null;
        mapTilesA = null;
        tileIndexB = null;
        mapTilesB = null;
        cellImageIndex = null;
        cellTypes = null;
        cellKeys = null;
        cellImages = null;
        scriptData = null;
        spawnData = null;
        releaseCharSet(3);
        loadedLevel = -1;
        if (savedLevel != selectedLevel) {
            unloadLevelCache();
        }
        System.gc();
        clearActorLists();
    }

    private static void clearActorLists() {
        for (int i = 0; i < 48; i++) {
            reserveSprites[i] = null;
        }
        reserveCount = 0;
        for (int i = 0; i < 48; i++) {
            groundSprites[i] = null;
        }
        groundCount = 0;
        for (int i = 0; i < 128; i++) {
            sprites[i] = null;
        }
        spriteCount = 0;
        for (int i = 0; i < 128; i++) {
            signSprites[i] = null;
        }
        signCount = 0;
        for (int i = 0; i < 128; i++) {
            enemySprites[i] = null;
        }
        enemyCount = 0;
        sensorCount = 0;
        for (int i = 0; i < 128; i++) {
            ropeSprites[i] = null;
        }
        ropeCount = 0;
        resetPlayState();
    }

    private static void resetPlayState() {
        levelOutcome = 0;
        grabState = 1;
        grabbedSprite = null;
        fadeTick = 0;
        fadeMode = 0;
        dirtyFlags = -1;
        windowDirty = true;
        pendingReset = false;
        scripting = false;
        hudIconTimer = 0;
        hudIcon = -1;
        hintIndex = -1;
        bannerValue = -1;
        lockCamera = false;
        System.gc();
    }

    private void loadLevel(int level) {
        System.out.println("LoadLevel(" + level + ")...");
        loadedLevel = level;
        refreshBackdrop();
        System.gc();
        loadResourceBlock("/m");
        mapTilesA = getResource(levelResIds[level]);
        releaseResourceData();
        refreshBackdrop();
        loadResourceBlock("/lm");
        mapTilesB = getResource(levelResIds[level]);
        releaseResourceData();
        refreshBackdrop();
        loadResourceBlock("/l");
        byte[] layoutA = getResource(levelResIds[level]);
        refreshBackdrop();
        byte[] layoutB = getResource(levelResIds[level] + 9);
        refreshBackdrop();
        scriptData = getResource(levelResIds[level] + 18);
        refreshBackdrop();
        spawnData = getResource(levelResIds[level] + 27);
        refreshBackdrop();
        refreshBackdrop();
        releaseResourceData();
        if (chinese) {
            loadResourceBlock("/strings_cs");
        } else {
            loadResourceBlock("/strings_en");
        }
        loadCharSet(3, getResource(4 + levelResIds[level] * 2), null);
        releaseResourceData();
        refreshBackdrop();
        try {
            mapWidth = layoutA[0] & 0xff;
            mapHeight = layoutA[1] & 0xff;
            mapCells = mapWidth * mapHeight;
            refreshBackdrop();
            int countA = layoutA[2] & 0xff;
            refreshBackdrop();
            tileIndexA = new short[countA];
            int pos = 3;
            for (int i = 0; i < countA; i++) {
                tileIndexA[i] = (short) ((layoutA[pos++] & 0xff) + ((layoutA[pos++] & 0xff) << 8));
            }
            System.gc();
            refreshBackdrop();
            int countB = layoutB[2] & 0xff;
            refreshBackdrop();
            tileIndexB = new short[countB];
            int posB = 3;
            for (int i = 0; i < countB; i++) {
                tileIndexB[i] = (short) ((layoutB[posB++] & 0xff) + ((layoutB[posB++] & 0xff) << 8));
                refreshBackdrop();
            }
            System.gc();
        } catch (Exception ex) {}
        refreshBackdrop();
        origin.posX = 0;
        origin.posY = 0;
        Sprite.cameraX = 0;
        Sprite.cameraY = 0;
        paletteSheets = new BitmapFont[2];
        refreshBackdrop();
        loadPaletteSheet(0);
        refreshBackdrop();
        loadPaletteSheet(1);
        refreshBackdrop();
        buildColorTables();
        refreshBackdrop();
        buildTileImages();
        refreshBackdrop();
    }

    private void drawLevelIntro() {
        Image image = Image.createImage(128, 149);
        Graphics graphics = image.getGraphics();
        menuTick++;
        resetLevelData();
        System.gc();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 149);
        textFont.setPalette(0);
        textFont.drawText(graphics, readString(1, 37), 123, 144, 40);
        textFont.setPalette(8);
        textFont.drawText(graphics, levelTitle, 64, 74, 3);
        if (savedState == 24 && textArg != -1) {
            textFont.drawText(graphics, readString(1, 67), 64, 84 + (chinese ? -45 : 0), 3);
        }
        Backdrop.setBackground(image);
        Backdrop.setTotal(loadTotal);
        loadLevel(levelToLoad);
        introActive = true;
    }

    private static void loadPaletteSheet(int index) {
        try {
            loadResourceBlock("/" + index);
            paletteSheets[index] = new BitmapFont();
            paletteSheets[index].load(getResource(0));
            releaseResourceData();
        } catch (Exception ex) {}
    }

    // Combines both map layers into unique cells, sorted by frequency, and renders one image per cell.
    private void buildTileImages() {
        short[] tilesA = new short[mapCells];
        short[] tilesB = new short[mapCells];
        short[] counts = new short[mapCells];
        int unique = 0;
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                int cell = col + row * mapWidth;
                short tileA = tileIndexA[mapTilesA[cell] & 0xff];
                short tileB = tileIndexB[mapTilesB[cell] & 0xff];
                int slot = -1;
                for (int k = 0; k < unique; k++) {
                    if (tilesA[k] == tileA && tilesB[k] == tileB) {
                        slot = k;
                        break;
                    }
                }
                if (slot < 0) {
                    slot = unique;
                    unique++;
                    tilesA[slot] = tileA;
                    tilesB[slot] = tileB;
                }
                counts[slot]++;
            }
        }
        refreshBackdrop();
        for (int i = 0; i < unique; i++) {
            int best = i;
            for (int k = i; k < unique; k++) {
                if (counts[k] > counts[best]) {
                    best = k;
                }
            }
            if (best != i) {
                short count = counts[i];
                counts[i] = counts[best];
                counts[best] = count;
                short tileA = tilesA[i];
                tilesA[i] = tilesA[best];
                tilesA[best] = tileA;
                short tileB = tilesB[i];
                tilesB[i] = tilesB[best];
                tilesB[best] = tileB;
            }
        }
        refreshBackdrop();
        uniqueCount = unique;
        int running = 0;
        for (int i = 0; i < unique; i++) {
            running += counts[i];
            int share = counts[i] * 100 / mapCells;
            int cumulative = running * 100 / mapCells;
            if (i >= 256) {
                uniqueCount = i;
                break;
            }
        }
        refreshBackdrop();
        try {
            System.gc();
            cellKeys = new int[unique];
            for (int i = 0; i < unique; i++) {
                cellKeys[i] = tilesA[i] | tilesB[i] << 16;
            }
            System.gc();
            refreshBackdrop();
            for (int i = 0; i < uniqueCount; i++) {
                int smallest = i;
                for (int k = i; k < uniqueCount; k++) {
                    if (cellKeys[k] < cellKeys[smallest]) {
                        smallest = k;
                    }
                }
                if (smallest != i) {
                    int key = cellKeys[i];
                    cellKeys[i] = cellKeys[smallest];
                    cellKeys[smallest] = key;
                }
            }
            refreshBackdrop();
            cellImages = new Image[unique];
        } catch (Exception ex) {}
        try {
            cellImageIndex = new short[mapCells];
            cellTypes = new byte[unique];
            for (int cell = 0; cell < mapCells; cell++) {
                short tileA = tileIndexA[mapTilesA[cell] & 0xff];
                int key = tileA | tileIndexB[mapTilesB[cell] & 0xff] << 16;
                int slot = -1;
                int k = 0;
                while (k < unique) {
                    if (cellKeys[k] != key) {
                        k++;
                        continue;
                    }
                    slot = k;
                    if (tileA >= 0) {
                        cellTypes[k] = tileTypeData[tileA];
                    }
                    break;
                }
                cellImageIndex[cell] = (short) slot;
            }
            refreshBackdrop();
            mapTilesA = null;
            mapTilesB = null;
            tileIndexA = null;
            tileIndexB = null;
            System.gc();
        } catch (Exception ex) {}
        try {
            for (int i = 0; i < uniqueCount; i++) {
                short tileA = (short) (cellKeys[i] & 0xffff);
                short tileB = (short) (cellKeys[i] >> 16);
                if (tileA < 0) {
                    cellImages[i] = null;
                } else {
                    if (tileB < 0) {
                        tileB = 0;
                    }
                    cellImages[i] = buildCellImage(tileA, tileB);
                }
            }
            refreshBackdrop();
            cellKeys = null;
        } catch (Exception ex) {}
        paletteSheets[0] = null;
        paletteSheets[1] = null;
        System.gc();
    }

    static int cellTypeAt(int col, int row) {
        if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
            short slot = cellImageIndex[col + row * mapWidth];
            if (slot < 0) {
                return 0;
            }
            return cellTypes[slot];
        }
        return -1;
    }

    static void unloadLevelCache() {
        targetX = -1;
        targetY = -1;
        snapCamera = false;
        pendingAction = 0;
        savedSprites = null;
        idCount = 0;
        savedCount = 0;
        savedIdCount = 0;
    }

    static void saveLevelSnapshot() {
        savedLevel = selectedLevel;
        savedCount = 0;
        savedSprites = new int[128][];
        System.gc();
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].kind != 458754 && sprites[i].kind != 10 && sprites[i].kind != 262145) {
                savedSprites[savedCount] = sprites[i].saveState();
                savedCount++;
            }
        }
        for (int i = 0; i < idCount; i++) {
            savedIds[i] = liveIds[i];
        }
        savedIdCount = idCount;
        savedTick = tickCount;
    }

    static void restoreLevelSnapshot() {
        if (savedLevel != selectedLevel) {
            return;
        }
        for (int i = 0; i < savedIdCount; i++) {
            liveIds[i] = savedIds[i];
        }
        idCount = savedIdCount;
        for (int i = 0; i < spriteCount; i++) {
            for (int k = 0; k < savedCount; k++) {
                if (savedSprites[k][0] == sprites[i].id) {
                    sprites[i].loadState(savedSprites[k]);
                }
            }
        }
        tickCount = savedTick;
    }

    static void setPendingCamera(int x, int y, boolean snap, int action) {
        targetX = x << 8;
        targetY = y << 8;
        snapCamera = snap;
        pendingAction = action;
        saveLevelSnapshot();
    }

    // Spawns the level's actors from the spawn table.
    static void resetScores() {
        spawnIdCounter = 0;
        spawning = true;
        int pos = 0;
        int[] values = new int[17];
        int[] params = new int[14];
        byte[] data = spawnData;
        levelStarted = 0;
        while (pos < data.length) {
            for (int i = 0; i < 17; i++) {
                values[i] = 0;
            }
            int count = data[pos++] & 0xff;
            for (int i = 0; i < count; i++) {
                values[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
            int type = values[0];
            int x = (values[1] << 3) / 5;
            int y = (values[2] << 3) / 5;
            for (int i = 0; i < 14; i++) {
                params[i] = values[i + 3];
            }
            int kind = -1;
            int sheet = -1;
            switch (type) {
                case 0: {
                    levelStarted = 1;
                    if (targetX == -1 && targetY == -1) {
                        targetX = x << 8;
                        targetY = y << 8;
                        snapCamera = params[0] != 0;
                    }
                    addSprite(player);
                    player.placeAt(targetX, targetY, snapCamera);
                    updateCamera();
                    origin.posX = viewX;
                    origin.posY = viewY;
                    Sprite.cameraX = (origin.posX >> 8) * 5 / 8;
                    Sprite.cameraY = (origin.posY >> 8) * 5 / 8;
                    windowDirty = true;
                    break;
                }
                case 1:
                    kind = 458754;
                    sheet = 0;
                    break;
                case 4:
                    kind = 5;
                    sheet = -1;
                    break;
                case 6:
                    kind = 6;
                    sheet = 2;
                    break;
                case 7:
                    kind = 131080;
                    sheet = 3;
                    break;
                case 8:
                    kind = 9;
                    sheet = 8;
                    break;
                case 9:
                    kind = 10;
                    sheet = 7;
                    break;
                case 10:
                    kind = 11;
                    sheet = -1;
                    break;
                case 11:
                    kind = 524304;
                    sheet = -1;
                    break;
                case 12:
                    kind = 524305;
                    sheet = -1;
                    break;
                case 13:
                    kind = 524306;
                    sheet = 6;
                    break;
                case 14:
                    kind = 19;
                    sheet = 6;
                    break;
                case 15:
                    kind = 196621;
                    sheet = 14;
                    break;
                case 16:
                    kind = 15;
                    sheet = 13;
                    break;
                case 17: {
                    int marker = params[0];
                    break;
                }
                default:
                    break;
            }
            if (kind >= 0) {
                new Sprite(kind, sheet, x, y, params);
            }
        }
        spawning = false;
        restoreLevelSnapshot();
        if (pendingAction != 0) {
            runEvent(pendingAction, 1);
        }
        System.gc();
    }

    // Starts the given section of the level's cutscene script.
    static void startLevel(int section) {
        scripting = true;
        scriptPhase = 14;
        scriptSection = 0;
        scriptPos = 1;
        scriptEnd = (scriptData[scriptPos] & 0xff) + ((scriptData[scriptPos + 1] & 0xff) << 8);
        while (scriptSection < section) {
            scriptSection++;
            scriptPos += 2 + scriptEnd;
            scriptEnd = (scriptData[scriptPos] & 0xff) + ((scriptData[scriptPos + 1] & 0xff) << 8);
        }
        scriptPos += 2;
        scriptEnd += scriptPos;
        scriptCursor = scriptPos;
        scriptSteps = 0;
        scriptWait = 0;
        player.flags |= 0x20000000;
        panX = origin.posX & ~0xff;
        panY = origin.posY & ~0xff;
        panDeltaX = 0;
        panDeltaY = 0;
        panSteps = 0;
        scriptActors = new Sprite[16];
        scriptVars = new int[32];
        dirtyFlags = -1;
        if (section == 0 && (loadedLevel == 0 || loadedLevel == 2 || loadedLevel == 5)) {
            scriptPhase = 8;
            runScriptSection();
            scriptPhase = 7;
            runScriptSection();
        }
    }

    static void endScript() {
        if (!scripting) {
            return;
        }
        scripting = false;
        hintIndex = -1;
        Sprite.planIndex = -1;
        player.flags |= 0x80000000;
        player.flags &= 0xdfffffff;
        player.flags &= ~0x800000;
        player.flags &= ~0x80000;
        player.state = 1;
        if ((player.flags & 0x40000) != 0) {
            player.setAnim(32);
        } else {
            player.setAnim(0);
        }
        for (int i = 0; i < enemyCount; i++) {
            enemySprites[i].flags &= ~0x800000;
        }
        if (scriptActors != null && scriptActors[0] != null) {
            // the player takes over the position of the scripted stand-in
            if ((scriptActors[0].flags & 1) != 0) {
                player.flags |= 1;
            } else {
                player.flags &= ~1;
            }
            player.posX = scriptActors[0].posX;
            player.posY = scriptActors[0].posY - 2048;
            int animation = scriptActors[0].anim;
            if (animation == 48 || animation == 49 || animation == 50) {
                player.flags |= 0x80000;
                player.state = 27;
                player.substate = 48;
                player.vars[7] = -1;
                player.vars[6] = -1;
                player.vars[11] = -1;
                player.vars[12] = -1;
                player.setAnim(player.substate);
            }
        }
        scriptActors = null;
        scriptVars = null;
    }

    static void runScriptSection() {
        if (scriptPhase == 8) {
            player.flags &= 0x7fffffff;
            player.flags |= 0x800000;
            for (int i = 0; i < enemyCount; i++) {
                enemySprites[i].flags |= 0x800000;
            }
        }
        if (scriptPhase >= 8) {
            return;
        }
        if (scriptPhase == 0 && messageTimer > 0) {
            messageTimer--;
            if (messageTimer == 0) {
                hintIndex = -1;
                redrawFlags |= 2;
            }
        }
        if (scriptCursor == scriptEnd && scriptWait == 0) {
            endScript();
            return;
        }
        if ((heldFlags & 0x10020) != 0 && scriptActors[0] != null) {
            endScript();
            if (selectedLevel == 1 && scriptSection == 0 || selectedLevel == 3 && scriptSection == 0 || selectedLevel == 4 && scriptSection == 2 || selectedLevel == 7 && scriptSection == 0) {
                runEvent(255, 0);
            }
            return;
        }
        if (panSteps > 0) {
            panX = ((panSteps - 1) * panX + panDeltaX) / panSteps;
            panY = ((panSteps - 1) * panY + panDeltaY) / panSteps;
            panSteps--;
        }
        for (int i = 0; i < 16; i++) {
            Sprite actor = scriptActors[i];
            if (actor != null && (actor.flags & 0x20000000) == 0) {
                if ((actor.flags & 0x8000000) != 0 && actor.atAnimEnd()) {
                    actor.applyMotion();
                    actor.deltaX = 0;
                    actor.deltaY = 0;
                }
                actor.advanceFrame();
            }
        }
        while (true) {
            if (scriptWait > 0) {
                scriptWait--;
                return;
            }
            if (scriptCursor >= scriptEnd) {
                break;
            }
            int commandStart = scriptCursor;
            byte command = scriptData[scriptCursor++];
            scriptSteps++;
            switch (command) {
                case 11: {
                    // pan the camera
                    int rawX = (scriptData[scriptCursor++] & 0xff) + ((scriptData[scriptCursor++] & 0xff) << 8);
                    int rawY = (scriptData[scriptCursor++] & 0xff) + ((scriptData[scriptCursor++] & 0xff) << 8);
                    int x = (rawX << 3) / 5;
                    int y = (rawY << 3) / 5;
                    int steps = scriptData[scriptCursor++] & 0xff;
                    panDeltaX = -(x << 8);
                    panDeltaY = -(y << 8);
                    if (steps == 0) {
                        panX = panDeltaX;
                        panY = panDeltaY;
                    }
                    panSteps = steps;
                    break;
                }
                case 21: {
                    // create an actor
                    int slot = scriptData[scriptCursor++] & 0xff;
                    int kind = scriptData[scriptCursor++] & 0xff;
                    int sheet = scriptData[scriptCursor++] & 0xff;
                    int rawX = (scriptData[scriptCursor++] & 0xff) + ((scriptData[scriptCursor++] & 0xff) << 8);
                    int rawY = (scriptData[scriptCursor++] & 0xff) + ((scriptData[scriptCursor++] & 0xff) << 8);
                    int x = (rawX << 3) / 5;
                    int y = (rawY << 3) / 5;
                    int animation = scriptData[scriptCursor++] & 0xff;
                    scriptActors[slot] = new Sprite(kind, sheet, x, y, animation);
                    if (sheet == 0) {
                        scriptActors[slot].flags |= 0x4000000;
                    }
                    break;
                }
                case 22: {
                    System.out.println("task delete used");
                    int slot = scriptData[scriptCursor++] & 0xff;
                    scriptActors[slot] = null;
                    break;
                }
                case 23: {
                    int slot = scriptData[scriptCursor++] & 0xff;
                    int mask = (scriptData[scriptCursor++] & 0xff) + ((scriptData[scriptCursor++] & 0xff) << 8) + ((scriptData[scriptCursor++] & 0xff) << 16)
                            + ((scriptData[scriptCursor++] & 0xff) << 24);
                    scriptActors[slot].flags |= mask;
                    break;
                }
                case 24: {
                    int slot = scriptData[scriptCursor++] & 0xff;
                    int mask = (scriptData[scriptCursor++] & 0xff) + ((scriptData[scriptCursor++] & 0xff) << 8) + ((scriptData[scriptCursor++] & 0xff) << 16)
                            + ((scriptData[scriptCursor++] & 0xff) << 24);
                    scriptActors[slot].flags &= ~mask;
                    break;
                }
                case 25: {
                    int slot = scriptData[scriptCursor++] & 0xff;
                    int animation = scriptData[scriptCursor++] & 0xff;
                    if (animation == 255) {
                        animation = -1;
                    }
                    int next = scriptData[scriptCursor++] & 0xff;
                    if (next == 255) {
                        next = -1;
                    }
                    if (animation < 0 && next < 0) {
                        scriptActors[slot].subFrame = 0;
                        break;
                    }
                    scriptActors[slot].anim = animation;
                    scriptActors[slot].frame = next;
                    scriptActors[slot].subFrame = -1;
                    break;
                }
                case 26: {
                    int slot = scriptData[scriptCursor++] & 0xff;
                    int animation = scriptData[scriptCursor++] & 0xff;
                    scriptActors[slot].setAnim(animation);
                    break;
                }
                case 27: {
                    int slot = scriptData[scriptCursor++] & 0xff;
                    int base = scriptData[scriptCursor++] & 0xff;
                    int variable = scriptData[scriptCursor++] & 0xff;
                    scriptActors[slot].setAnim(base + scriptVars[variable]);
                    break;
                }
                case 29: {
                    int slot = scriptData[scriptCursor++] & 0xff;
                    scriptActors[slot].applyMotion();
                    break;
                }
                case 30: {
                    int slot = scriptData[scriptCursor++] & 0xff;
                    int rawX = (scriptData[scriptCursor++] & 0xff) + ((scriptData[scriptCursor++] & 0xff) << 8);
                    int rawY = (scriptData[scriptCursor++] & 0xff) + ((scriptData[scriptCursor++] & 0xff) << 8);
                    int x = (rawX << 3) / 5;
                    int y = (rawY << 3) / 5;
                    scriptActors[slot].posX = x << 8;
                    scriptActors[slot].posY = y << 8;
                    break;
                }
                case 33: {
                    int slot = scriptData[scriptCursor++] & 0xff;
                    int substate = scriptData[scriptCursor++] & 0xff;
                    scriptActors[slot].substate = substate;
                    break;
                }
                case 41: {
                    // wait until the actor's animation has finished
                    int slot = scriptData[scriptCursor++] & 0xff;
                    if (!scriptActors[slot].atAnimEnd()) {
                        scriptCursor = commandStart;
                        scriptSteps--;
                        return;
                    }
                    break;
                }
                case 42:
                    scriptWait = scriptData[scriptCursor++] & 0xff;
                    break;
                case 43:
                    runEvent(scriptData[scriptCursor++] & 0xff, scriptData[scriptCursor++] & 0xff);
                    break;
                case 46: {
                    int variable = scriptData[scriptCursor++] & 0xff;
                    int value = scriptData[scriptCursor++] & 0xff;
                    scriptVars[variable] = value;
                    break;
                }
                default:
                    break;
            }
            if (scriptCursor == scriptEnd) {
                return;
            }
        }
    }

    static void drawAllActors() {
        if (scriptPhase >= 8) {
            return;
        }
        for (int i = 15; i >= 0; i--) {
            if (scriptActors[i] != null) {
                scriptActors[i].draw(paintGraphics);
            }
        }
    }

    // Draws the letterbox bars of a cutscene, sliding them in while the phase counts down.
    static void drawHudPhase() {
        clipLayer(0, 0, 128, 149);
        int top = 15;
        int bottom = 30;
        if (scriptPhase > 0) {
            scriptPhase -= 2;
            if (scriptPhase < 0) {
                scriptPhase = 0;
            }
            int size = (scriptPhase >= 8 ? 14 - scriptPhase : scriptPhase) * 9;
            if (scriptPhase >= 8) {
                top = size;
                bottom = size;
            } else {
                if (size > top) {
                    top = size;
                }
                if (size > bottom) {
                    bottom = size;
                }
            }
            redrawFlags |= 1;
            redrawFlags |= 2;
        }
        if ((redrawFlags & 1) != 0) {
            redrawFlags &= ~1;
            paintGraphics.setColor(0);
            paintGraphics.fillRect(0, 0, 128, 10 + top);
            paintGraphics.setColor(-3407872);
            paintGraphics.drawLine(0, 9 + top, 128, 9 + top);
            paintGraphics.setColor(-8978432);
            paintGraphics.fillRect(0, 7 + top, 128, 2);
        }
        if ((redrawFlags & 2) != 0) {
            redrawFlags &= ~2;
            paintGraphics.setColor(0);
            paintGraphics.fillRect(0, 139 - bottom, 128, bottom + 10);
            paintGraphics.setColor(-3407872);
            paintGraphics.drawLine(0, 139 - bottom, 128, 139 - bottom);
            paintGraphics.setColor(-8978432);
            paintGraphics.fillRect(0, 140 - bottom, 128, 1);
            if (hintIndex != -1) {
                textFont.setPalette(0);
                if (markerX >= 0) {
                    textFont.drawText(paintGraphics, "^", markerX, 112, 17);
                }
                textFont.setPalette(2);
                textFont.drawMultiline(paintGraphics, readString(3, hintIndex), 64, 124 + (chinese ? 4 : 0), 3);
            }
        }
        if (scriptActors != null && scriptActors[0] != null) {
            shifted = chinese;
            drawSoftKeys(paintGraphics, 35, 32);
            shifted = false;
        }
    }

    static void runEvent(int event, int value) {
        if (event == 1) {
            markerX = value;
            redrawFlags |= 2;
        } else if (event == 2) {
            messageTimer = value;
        } else if (event == 3) {
            hintIndex = value;
            redrawFlags |= 2;
        } else if (event >= 100 && event <= 199) {
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i].param0 == event) {
                    sprites[i].onEvent(value);
                }
            }
            for (int i = 0; i < signCount; i++) {
                if (signSprites[i].param0 == event) {
                    signSprites[i].onEvent(value);
                }
            }
        } else if (event == 241) {
            player.health -= value;
            if (player.health < 0) {
                player.health = 0;
            }
        } else if (event == 251) {
            startLevel(value);
        } else if (event == 255) {
            showResults(value);
        } else if (event == 254) {
            lockCamera = value == 1;
        }
        if (event >= 400 && event <= 450) {
            startLevel(event - 400);
        }
        if (event == 500) {
            showResults(0);
        }
    }

    private static void updateActors() {
        if (scripting) {
            runScriptSection();
            return;
        }
        player.flags &= ~0x100000;
        player.vars[0] = 0;
        for (int i = 0; i < enemyCount; i++) {
            enemySprites[i].vars[0] = 0;
        }
        for (int i = 0; i < spriteCount; i++) {
            if ((sprites[i].flags & 0x40000000) != 0 || sprites[i].hasFlag(1)) {
                sprites[i].think();
            }
        }
    }

    static void updateCamera() {
        if (lockCamera) {
            if (Math.abs(viewX + camOffsetX) > 1024) {
                if (viewX < -camOffsetX) {
                    viewX += 1024;
                } else {
                    viewX -= 1024;
                }
            } else {
                viewX = -camOffsetX;
            }
            if (Math.abs(viewY + camOffsetY) > 1024) {
                if (viewY < -camOffsetY) {
                    viewY += 1024;
                } else {
                    viewY -= 1024;
                }
            } else {
                viewY = -camOffsetY;
            }
            return;
        }
        Sprite target = player;
        if (grabbedSprite != null) {
            target = grabbedSprite;
        }
        if (grabbedSprite == null && ((target.flags & 0x80000) == 0 || Sprite.leftNeighbour == null || Sprite.rightNeighbour == null)) {
            viewX = -target.posX + ((target.flags & 1) == 0 ? 17408 : 34816);
        } else {
            viewX = -target.posX + 26112;
        }
        viewY = -target.posY + 35072;
        if (grabbedSprite == null && (target.flags & 0x20000) != 0) {
            viewY -= 8192;
        }
        if (!lockCamera && player.health <= 0) {
            viewX = -target.posX + 26112;
            viewY -= 12288;
        }
        if ((heldFlags & 0x1010) != 0) {
            holdLeft++;
        } else {
            holdLeft = 0;
        }
        if ((heldFlags & 0x2040) != 0) {
            holdRight++;
        } else {
            holdRight = 0;
        }
        if ((heldFlags & 0x404) != 0) {
            holdUp++;
        } else {
            holdUp = 0;
        }
        if ((heldFlags & 0x900) != 0) {
            holdDown++;
        } else {
            holdDown = 0;
        }
        // holding a direction gradually shifts the view that way
        viewX += holdLeft < 6 ? 12288 * holdLeft / 6 : 12288;
        viewX -= holdRight < 6 ? 12288 * holdRight / 6 : 12288;
        viewY += holdUp < 6 ? 4096 * holdUp / 6 : 4096;
        viewY -= holdDown < 6 ? 12288 * holdDown / 6 : 12288;
    }

    // Scrolls the 14x15 cell window of the wrap-around buffer, redrawing only the newly exposed cells.
    static void updateWindow(int x, int y) {
        boolean redrawAll = windowDirty;
        if (!redrawAll) {
            int dx = x - (windowCol << 4);
            if (dx < 0) {
                int cols = -dx + 15 >> 4;
                if (cols >= 14) {
                    redrawAll = true;
                } else {
                    windowCol -= cols;
                    wrapCol -= cols;
                    if (wrapCol < 0) {
                        wrapCol += 14;
                    }
                    drawWindowCells(windowCol, windowRow, cols, 15);
                }
            } else if (dx > 20) {
                int cols = dx - 1 >> 4;
                if (cols >= 14) {
                    redrawAll = true;
                } else {
                    windowCol += cols;
                    wrapCol += cols;
                    if (wrapCol >= 14) {
                        wrapCol -= 14;
                    }
                    drawWindowCells(windowCol + 14 - cols, windowRow, cols, 15);
                }
            }
        }
        if (!redrawAll) {
            int dy = y - (windowRow << 4);
            if (dy < 0) {
                int rows = -dy + 15 >> 4;
                if (rows >= 15) {
                    redrawAll = true;
                } else {
                    windowRow -= rows;
                    wrapRow -= rows;
                    if (wrapRow < 0) {
                        wrapRow += 15;
                    }
                    drawWindowCells(windowCol, windowRow, 14, rows);
                }
            } else if (dy > 34) {
                int rows = dy - 17 >> 4;
                if (rows >= 15) {
                    redrawAll = true;
                } else {
                    windowRow += rows;
                    wrapRow += rows;
                    if (wrapRow >= 15) {
                        wrapRow -= 15;
                    }
                    drawWindowCells(windowCol, windowRow + 15 - rows, 14, rows);
                }
            }
        }
        if (redrawAll) {
            windowCol = x >> 4;
            windowRow = y >> 4;
            wrapCol = 0;
            wrapRow = 0;
            if (windowCol > mapWidth - 14) {
                wrapCol = windowCol - (mapWidth - 14);
                windowCol = mapWidth - 14;
            }
            if (windowRow > mapHeight - 15) {
                wrapRow = windowRow - (mapHeight - 15);
                windowRow = mapHeight - 15;
            }
            drawWindowCells(windowCol, windowRow, 14, 15);
        }
        windowDirty = false;
        mapPixelX = x;
        mapPixelY = y;
    }

    static void drawWindowCells(int col, int row, int cols, int rows) {
        int endCol = col + cols;
        int endRow = row + rows;
        if (col < windowCol) {
            col = windowCol;
        }
        if (endCol > windowCol + 14) {
            endCol = windowCol + 14;
        }
        if (row < windowRow) {
            row = windowRow;
        }
        if (endRow > windowRow + 15) {
            endRow = windowRow + 15;
        }
        if (col < endCol && row < endRow) {
            clipBuffer(0, 0, 140, 150);
            int rowCell = row * mapWidth;
            int startX = (col + (wrapCol - windowCol)) % 14 * 10;
            int startY = (row + (wrapRow - windowRow)) % 15 * 10;
            if (cols == 1) {
                int y = startY;
                for (int r = row; r < endRow; r++) {
                    if (y >= 150) {
                        y -= 150;
                    }
                    drawCell(bufferGraphics, col + rowCell, startX, y);
                    rowCell += mapWidth;
                    y += 10;
                }
            } else if (rows == 1) {
                int x = startX;
                for (int c = col; c < endCol; c++) {
                    if (x >= 140) {
                        x -= 140;
                    }
                    drawCell(bufferGraphics, c + rowCell, x, startY);
                    x += 10;
                }
            } else {
                int x = startX;
                for (int c = col; c < endCol; c++) {
                    if (x >= 140) {
                        x -= 140;
                    }
                    int cell = rowCell;
                    int y = startY;
                    for (int r = row; r < endRow; r++) {
                        if (y >= 150) {
                            y -= 150;
                        }
                        drawCell(bufferGraphics, c + cell, x, y);
                        cell += mapWidth;
                        y += 10;
                    }
                    x += 10;
                }
            }
            return;
        }
    }

    // Copies the wrap-around buffer to the screen, in up to four pieces.
    static void drawCameraBounds() {
        int baseX = wrapCol * 10;
        int baseY = wrapRow * 10;
        int x = wrapCol * 10 + ((mapPixelX - (windowCol << 4)) * 5 >> 3);
        int y = wrapRow * 10 + ((mapPixelY - (windowRow << 4)) * 5 >> 3);
        if (x > 140) {
            x -= 140;
        }
        if (y > 150) {
            y -= 150;
        }
        boolean wholeWidth = !(x >= baseX && x > 12);
        boolean wholeHeight = !(y >= baseY && y > 21);
        if (wholeWidth) {
            if (wholeHeight) {
                drawWrapped(0, 10, 128, 129, 0 - x, 10 - y);
            } else {
                int height = 150 - y;
                drawWrapped(0, 10, 128, height, 0 - x, 10 - y);
                drawWrapped(0, 10 + height, 128, 129 - height, 0 - x, 10 + height);
            }
        } else if (wholeHeight) {
            int width = 140 - x;
            drawWrapped(0, 10, width, 129, 0 - x, 10 - y);
            drawWrapped(0 + width, 10, 128 - width, 129, 0 + width, 10 - y);
        } else {
            int width = 140 - x;
            int height = 150 - y;
            drawWrapped(0, 10, width, height, 0 - x, 10 - y);
            drawWrapped(0 + width, 10, 128 - width, height, 0 + width, 10 - y);
            drawWrapped(0, 10 + height, width, 129 - height, 0 - x, 10 + height);
            drawWrapped(0 + width, 10 + height, 128 - width, 129 - height, 0 + width, 10 + height);
        }
    }

    static void drawWrapped(int clipX, int clipY, int clipW, int clipH, int imageX, int imageY) {
        if (scripting && scriptPhase == 0) {
            if (clipY + clipH < 25) {
                return;
            }
            if (clipY < 25) {
                clipH -= 25 - clipY;
                clipY = 25;
            }
            if (clipY > 109) {
                return;
            }
            if (clipY + clipH > 109) {
                clipH = 109 - clipY;
            }
        }
        if (bannerValue >= 0) {
            if (clipY > panelTop) {
                return;
            }
            if (clipY + clipH > panelTop) {
                clipH = panelTop - clipY;
            }
        }
        clipLayer(clipX, clipY, clipW, clipH);
        paintGraphics.drawImage(frameBuffer, imageX, imageY, 0);
    }

    private static int blendChannel(int value, int light) {
        if (light == 255) {
            return 255;
        }
        int result = (value << 8) / (255 - light);
        return result > 255 ? 255 : result;
    }

    private static void buildColorTables() {
        if (colorTables != null) {
            return;
        }
        int[] basePalette = paletteSheets[0].palettes[0];
        int[] lightPalette = paletteSheets[1].palettes[0];
        int baseLength = basePalette.length;
        int lightLength = lightPalette.length;
        colorTables = new int[lightLength][];
        for (int i = 0; i < lightLength; i++) {
            colorTables[i] = new int[baseLength];
        }
        for (int i = 0; i < lightLength; i++) {
            for (int k = 0; k < baseLength; k++) {
                int alpha = basePalette[k] & ~0xffffff;
                int red = blendChannel((basePalette[k] & 0xff0000) >> 16, (lightPalette[i] & 0xff0000) >> 16) << 16;
                int green = blendChannel((basePalette[k] & 0xff00) >> 8, (lightPalette[i] & 0xff00) >> 8) << 8;
                int blue = blendChannel(basePalette[k] & 0xff, lightPalette[i] & 0xff);
                colorTables[i][k] = alpha | red | green | blue;
            }
        }
    }

    private static Image buildCellImage(int tileA, int tileB) {
        int offsetA = paletteSheets[0].pixelOffsets[tileA] & 0xffff;
        System.arraycopy(paletteSheets[0].pixelIndices, offsetA, cellPixels, 0, 100);
        byte[] shades = paletteSheets[1].pixelIndices;
        int offsetB = paletteSheets[1].pixelOffsets[tileB] & 0xffff;
        for (int i = 0; i < 100; i++) {
            cellColors[i] = colorTables[shades[offsetB] & 0xf][cellPixels[i] & 0xff];
            offsetB++;
        }
        if (loadedLevel == 8) {
            for (int i = 0; i < 100; i++) {
                int grey = (((cellColors[i] & 0xff0000) >> 16) + ((cellColors[i] & 0xff00) >> 8) + (cellColors[i] & 0xff)) / 3;
                cellColors[i] = cellColors[i] & ~0xffffff | grey << 16;
            }
        }
        boolean hasAlpha = false;
        for (int i = 0; i < 100; i++) {
            if ((cellColors[i] & ~0xffffff) != -16777216) {
                hasAlpha = true;
                break;
            }
        }
        return Image.createRGBImage(cellColors, 10, 10, hasAlpha);
    }

    private static void drawCell(Graphics graphics, int cell, int x, int y) {
        if (cell >= 0 && cell <= mapCells) {
            if (cell > cellImageIndex.length) {
                return;
            }
            short slot = cellImageIndex[cell];
            if (slot >= 0 && cellImages[slot] != null) {
                graphics.drawImage(cellImages[slot], x, y, 0);
            }
            return;
        }
    }

    private static void updateViewport() {
        if (!camBoundsSet) {
            camMinX = (-(mapWidth * 10 - 128 << 8) << 3) / 5;
            camMinY = (-(mapHeight * 10 - 129 << 8) << 3) / 5;
            camBoundsSet = true;
        }
        if (scripting) {
            origin.posX = panX;
            origin.posY = panY;
        } else {
            if (viewX > 0) {
                viewX = 0;
            }
            if (viewX < camMinX) {
                viewX = camMinX;
            }
            if (viewY > 0) {
                viewY = 0;
            }
            if (viewY < camMinY) {
                viewY = camMinY;
            }
            origin.posX = 3 * origin.posX + viewX >> 2;
            origin.posY = 3 * origin.posY + viewY >> 2;
            if (shakeTicks > 0) {
                origin.posY += shakeTicks % 2 == 0 ? shakeTicks << 7 : -(shakeTicks << 7);
                shakeTicks--;
            }
        }
        // snap the camera to whole screen pixels
        origin.posX = origin.posX * 5 >> 3;
        origin.posX &= ~0xff;
        origin.posX = (origin.posX << 3) / 5;
        origin.posY = origin.posY * 5 >> 3;
        origin.posY &= ~0xff;
        origin.posY = (origin.posY << 3) / 5;
        if (origin.posX > 0) {
            origin.posX = 0;
        }
        if (origin.posX < camMinX) {
            origin.posX = camMinX;
        }
        if (origin.posY > 0) {
            origin.posY = 0;
        }
        if (origin.posY < camMinY) {
            origin.posY = camMinY;
        }
        Sprite.cameraX = (origin.posX >> 8) * 5 / 8;
        Sprite.cameraY = (origin.posY >> 8) * 5 / 8;
        camCellX = origin.posX >> 8;
        camCellY = origin.posY >> 8;
        if (camCellX != lastCamCellX || camCellY != lastCamCellY) {
            lastCamCellX = camCellX;
            lastCamCellY = camCellY;
            for (int i = 0; i < groundCount; i++) {
                groundSprites[i].updateCollision();
            }
        }
        for (int i = 0; i < spriteCount; i++) {
            sprites[i].updateCollision();
        }
        updateWindow(-camCellX, -camCellY);
        drawCameraBounds();
        int clipX = 0;
        int clipY = 10;
        int clipW = 128;
        int clipH = 129;
        if (scripting && scriptPhase == 0) {
            if (clipY < 25) {
                clipY = 25;
            }
            if (clipY + clipH > 109) {
                clipH = 109 - clipY;
            }
        }
        if (bannerValue >= 0 && clipY + clipH > panelTop) {
            clipH = panelTop - clipY;
        }
        clipLayer(clipX, clipY, clipW, clipH);
        for (int i = 0; i < groundCount; i++) {
            if (groundSprites[i].hasFlag(1)) {
                groundSprites[i].draw(paintGraphics);
            }
        }
        for (int layer = 1; layer <= 2; layer++) {
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i].kind != 5 && sprites[i].kind != 524304 && sprites[i].kind != 524305 && sprites[i].kind != 524306 && sprites[i].kind != 20
                        && sprites[i].mode == layer && ((sprites[i].flags & 0x80000000) != 0 || sprites[i].hasFlag(1))) {
                    sprites[i].draw(paintGraphics);
                }
            }
        }
        if (scripting) {
            drawAllActors();
        }
    }

    static void blockInput(int cooldown) {
        inputCooldown = cooldown;
        heldFlags = 0;
        newKeys = 0;
        keyState = 0;
    }

    protected void keyPressed(int keyCode) {
        if (inputCooldown > 0) {
            return;
        }
        keyState = keyToMask(keyCode);
        // double taps within half a second are recorded per direction
        if ((keyState & 0x404) != 0) {
            long currentTime = System.currentTimeMillis();
            if (tapStage == 1 && currentTime - tapTime < 500L) {
                tapStage = 2;
                tapTime = 0L;
            } else {
                tapStage = 1;
                tapTime = currentTime;
            }
        }
        if ((keyState & 0x1010) != 0) {
            long currentTime = System.currentTimeMillis();
            if (tapStage == 3 && currentTime - tapTime < 500L) {
                tapStage = 4;
                tapTime = 0L;
            } else {
                tapStage = 3;
                tapTime = currentTime;
            }
        }
        if ((keyState & 0x2040) != 0) {
            long currentTime = System.currentTimeMillis();
            if (tapStage == 5 && currentTime - tapTime < 500L) {
                tapStage = 6;
                tapTime = 0L;
            } else {
                tapStage = 5;
                tapTime = currentTime;
            }
        }
    }

    protected void keyRepeated(int keyCode) {
        if (inputCooldown > 0) {
            return;
        }
        keyState = keyToMask(keyCode);
    }

    protected void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        if ((heldFlags & mask) != 0) {
            keyState &= ~mask;
        } else {
            pendingReleases |= mask;
        }
    }

    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -22:
                return 65536;
            case -21:
                return 32768;
            case -20:
                return 16384;
            case -6:
                return 2048;
            case -5:
                return 8192;
            case -2:
                return 4096;
            case -1:
                return 1024;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    static boolean loadCharSet(int index, byte[] text, byte[] offsets) {
        if (index >= 0 && index < 5 && text != null) {
            if (charData[index] != null) {
                return false;
            }
            charData[index] = text;
            if (offsets != null) {
                int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
                charOffsets[index] = new short[count];
                for (int i = 0; i < count; i++) {
                    charOffsets[index][i] = (short) ((offsets[i * 2 + 2] & 0xff) + ((offsets[i * 2 + 3] & 0xff) << 8));
                }
            } else {
                buildCharOffsets(index);
            }
            return true;
        }
        throw new IllegalArgumentException();
    }

    static boolean releaseCharSet(int index) {
        if (index >= 0 && index < 5) {
            if (charOffsets[index] != null) {
                charOffsets[index] = null;
            }
            if (charData[index] == null) {
                return false;
            }
            charData[index] = null;
            return true;
        }
        throw new IllegalArgumentException();
    }

    // Strings are zero-terminated; each offset points just past a terminator.
    static void buildCharOffsets(int index) {
        int count = 0;
        for (int i = 0; i < charData[index].length; i++) {
            if (charData[index][i] == 0) {
                count++;
            }
        }
        charOffsets[index] = new short[count];
        int next = 0;
        for (int i = 0; i < charData[index].length; i++) {
            if (charData[index][i] == 0) {
                charOffsets[index][next++] = (short) (i + 1);
            }
        }
    }

    static String readString(int index, int id) {
        if (index >= 0 && index < 5 && charData[index] != null) {
            if (id >= 0 && id < charOffsets[index].length) {
                int start = id == 0 ? 0 : charOffsets[index][id - 1] & 0xffff;
                int length = (charOffsets[index][id] & 0xffff) - start - 1;
                if (length == 0) {
                    return "";
                }
                StringBuffer buffer = new StringBuffer(length);
                int end = start + length;
                for (int i = start; i < end; i++) {
                    buffer.append((char) (charData[index][i] & 0xff));
                }
                return buffer.toString();
            }
            return "";
        }
        return "";
    }

    private static void clipGraphics(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    private static void clipLayer(int x, int y, int width, int height) {
        paintGraphics.setClip(x, y, width, height);
    }

    private static void clipBuffer(int x, int y, int width, int height) {
        bufferGraphics.setClip(x, y, width, height);
    }
}
