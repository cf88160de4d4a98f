/*
 * Runs the whole game as a state machine keyed on the static byte currentState. Each paint call
 * draws the screen for the current state, and keyPressed handles input for that same state; both
 * often call changeState to move on. changeState resets frameCounter and menuIndex, which most
 * screens reuse as their own timer, page number or cursor, and it records the outgoing state in
 * returnState so that back keys can return to it. Gameplay and inventory work is delegated to one
 * shared GameScreen and one InventoryScreen built in the constructor. After the state is drawn,
 * paint sorts and draws the entries in Collision's sprite list and then empties it, while heldKeys
 * tracks pressed keys as a bitmask through keyToBit.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor stores itself in the static instance field, and most fields are static, so
 * static helpers such as changeState and drawListBox work without a reference to the canvas.
 */
public final class GameCanvas extends Canvas {
	public static byte soundFlag = 0;
      public static final int SCREEN_WIDTH = 240;
      public static final int SCREEN_HEIGHT = 320;
      protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      /**
       * Negative codes that keyPressed and keyReleased receive for the direction, fire and soft
       * keys; keyToBit gives each of them its own bit in heldKeys.
       */
      public static final int KEY_UP = -1;
      public static final int KEY_DOWN = -2;
      public static final int KEY_LEFT = -3;
      public static final int KEY_RIGHT = -4;
      public static final int KEY_SOFT_LEFT = -6;
      public static final int KEY_SOFT_RIGHT = -7;
      public static final int KEY_FIRE = -5;
      /**
       * Digit, star and pound keys use their character codes, so KEY_0 is 48 ('0') and KEY_9 is 57
       * ('9').
       */
      public static final byte KEY_0 = 48;
      public static final byte KEY_1 = 49;
      public static final byte KEY_2 = 50;
      public static final byte KEY_3 = 51;
      public static final byte KEY_4 = 52;
      public static final byte KEY_5 = 53;
      public static final byte KEY_6 = 54;
      public static final byte KEY_7 = 55;
      public static final byte KEY_8 = 56;
      public static final byte KEY_9 = 57;
      public static final byte KEY_STAR = 42;
      public static final byte KEY_POUND = 35;
      /**
       * Byte values that currentState takes; paint and keyPressed switch on the raw numbers rather
       * than on these names.
       */
      protected static final byte STATE_MINUS3 = -3;
      protected static final byte STATE_MINUS2 = -2;
      protected static final byte STATE_MINUS1 = -1;
      protected static final byte STATE_ZERO = 0;
      protected static final byte STATE_ONE = 1;
      protected static final byte STATE_TWO = 2;
      protected static final byte STATE_THREE = 3;
      protected static final byte STATE_FOUR = 4;
      protected static final byte STATE_FIVE = 5;
      protected static final byte STATE_SIX = 6;
      protected static final byte STATE_SEVEN = 7;
      protected static final byte STATE_EIGHT = 8;
      protected static final byte STATE_NINE = 9;
      protected static final byte STATE_TEN = 10;
      protected static final byte STATE_ELEVEN = 11;
      protected static final byte STATE_TWELVE = 12;
      protected static final byte STATE_FOURTEEN = 14;
      protected static final byte STATE_FIFTEEN = 15;
      protected static final byte STATE_SIXTEEN = 16;
      protected static final byte STATE_SEVENTEEN = 17;
      protected static final byte STATE_EIGHTEEN = 18;
      protected static final byte STATE_NINETEEN = 19;
      protected static final byte STATE_TWENTY = 20;
      protected static final byte STATE_TWENTY_ONE = 21;
      protected static final byte STATE_TWENTY_TWO = 22;
      protected static final byte STATE_EIGHTY = 80;
      protected static final byte STATE_EIGHTY_ONE = 81;
      protected static final byte STATE_TWENTY_THREE = 23;
      protected static final byte STATE_TWENTY_FOUR = 24;
      protected static final byte STATE_TWENTY_FIVE = 25;
      protected static final byte STATE_TWENTY_SIX = 26;
      protected static final byte STATE_TWENTY_SEVEN = 27;
      protected static final byte STATE_TWENTY_EIGHT = 28;
      protected static final byte STATE_TWENTY_NINE = 29;
      protected static final byte STATE_FORTY_SIX = 46;
      protected static final byte STATE_FORTY_SEVEN = 47;
      protected static final byte STATE_FORTY_EIGHT = 48;
      protected static final byte STATE_FORTY_NINE = 49;
      protected static final byte STATE_FIFTY_ONE = 51;
      protected static final byte STATE_FIFTY_TWO = 52;
      protected static final byte STATE_THIRTY = 30;
      protected static final byte STATE_THIRTY_ONE = 31;
      protected static final byte STATE_THIRTY_TWO = 32;
      protected static final byte STATE_THIRTY_THREE = 33;
      protected static final byte STATE_THIRTY_FOUR = 34;
      protected static final byte STATE_THIRTY_FIVE = 35;
      protected static final byte STATE_THIRTY_SIX = 36;
      protected static final byte STATE_THIRTY_SEVEN = 37;
      protected static final byte STATE_THIRTY_EIGHT = 38;
      protected static final byte STATE_THIRTY_NINE = 39;
      protected static final byte STATE_FORTY = 40;
      protected static final byte STATE_FORTY_ONE = 41;
      protected static final byte STATE_FORTY_TWO = 42;
      protected static final byte STATE_FORTY_THREE = 43;
      protected static final byte STATE_FORTY_FOUR = 44;
      protected static final byte STATE_FORTY_FIVE = 45;
      protected static final byte STATE_SEVENTY = 70;
      protected static final byte STATE_SEVENTY_ONE = 71;
      String[] systemMenuTabs = new String[]{"属性", "装备", "物品", "任务", "存档"};
      String[] itemActions = new String[]{"查看", "使用", "分解", "丢弃", "取消"};
      String[] equipActions = new String[]{"查看", "丢弃", "取消"};
      /**
       * Starts at -3, the state whose paint calls SplashScreen.drawIntro and whose keys go to
       * SplashScreen.onKey.
       */
      static byte currentState = -3;
      /**
       * State that back keys return to. changeState copies the outgoing state here unless that
       * state is 27, 29 or 38, and paint also overwrites it in states 2, 3 and 7, so screens
       * opened from the menu, pause menu or play go back to them.
       */
      static byte returnState = -3;
      /**
       * Per-screen counter that changeState zeroes. Depending on the state it is an animation
       * frame (intro, loading, transitions), a page number (help) or a cursor row (continue
       * prompt, state 8, state 36).
       */
      static int frameCounter = 0;
      /**
       * Cursor row in the main menu (0 to 6) and the pause menu (0 to 4); changeState resets it to
       * 0.
       */
      static int menuIndex = 0;
      static boolean firstRun = true;
      /**
       * Incremented once at the start of every paint; drawKeyHint derives its blink from it.
       */
      public static int tickCounter = 0;
      public static boolean musicOn = false;
      public static boolean paused = false;
      /**
       * Shared game model; it is ticked and rendered by the play states and read by the loading,
       * transition and tutorial screens.
       */
      static  GameScreen gameData;    // 游戏数据
      static  GameCanvas instance;
      boolean isDevPlatform;
      /**
       * Draws and handles the inventory, equipment, save, shop and enhance screens, and is built
       * on the same gameData.
       */
      static InventoryScreen menuRenderer; 

      protected static final byte STATE_SEVENTY_THREE_ALIAS = 73;
      String[] mainMenuItems = new String[]{"新游戏", "读取存档", "游戏设置", "帮助", "关于", "退出", "更多游戏"};
      static boolean tutorialActive = false;
      String[] pauseMenuItems = new String[]{"返回游戏", "游戏设置", "游戏帮助", "游戏关于", "返回菜单"};
      /**
       * Added to the y of every pause-menu row, the cursor and the stat panel.
       */
      int menuYOffset = 10;
      protected static final byte STATE_SEVENTY_TWO_ALIAS = 72;
      protected static final byte STATE_FIFTY_ALIAS = 50;
      /**
       * Recomputed at the start of every paint as scrollX + 32 and scrollY + 50, the top-left of a
       * 176-wide panel centred on the 240-wide screen.
       */
      int menuX;
      int menuY;
      /**
       * Cleared to null when the story screen is left by key.
       */
      String[] pendingTexts;
      int textScroll;
      boolean skipStory;
      /**
       * Index into gameTips, picked at random whenever changeState enters state 1, so each stage
       * load shows one tip.
       */
      static int tipIndex = 0;
      static String[] gameTips = new String[]{"游戏系统中请及时保存游戏", "7键放必杀,9设置必杀", "打到物品请及时装备", "0号键放大招,满怒气才可以放", "连续按5键,会打出连招", "地上的红瓶是补血的，蓝瓶是补怒气的", "要想轻松过关，等级、装备很重要", "菜单中可以强化武器"};
      /**
       * Indexed [scene][line] and filled by loadDialogData. Each speaker byte also indexes
       * characterNames, so it must stay below that array's length of 8.
       */
      byte[][] dialogSpeakers;
      String[][] dialogTexts;
      public static final String[] characterNames=new String[]{"赵扩","赵云","龙","赵云之影","龙神枪","曹兵","魏兵","旁白"};
      static final int CHAR_COUNT = 9;
      static final int PLAYER_COUNT = 2;
      /**
       * First wrapped text line of the current entry that is shown in the dialog box.
       */
      static int dialogLine;
      /**
       * Selects the row of dialogSpeakers and dialogTexts; advanceDialog also switches on it to
       * decide what to release when a scene ends.
       */
      static byte dialogScene;
      /**
       * Entry within the current scene; drawDialogBox steps it forward until the scene's last
       * entry has been read.
       */
      static byte dialogIndex;
      /**
       * Set by a confirm key in state 10; while it is true, drawDialogBox slides the text up one
       * line over four frames.
       */
      boolean dialogScrolling;
      static final byte SCENE_ONE = 1;
      static boolean dialogDone;
      /**
       * Set by the confirm key in the main menu and consumed by drawMainMenu on the next paint.
       */
      static boolean menuConfirmed;
      /**
       * With tileSize 8 and tileScale 1, the constructor derives tilesPerRow = 240 / 8 = 30,
       * visibleTiles = 320 / 30 + 1 = 11 and tileBufferSize = 11 * 1 + 30 / 2 + 2 = 28.
       */
      byte tileSize;
      byte tileScale;
      byte tileMargin;
      int tilesPerRow;
      int visibleTiles;
      /**
       * One counter per visible row; drawStageTransition advances them in a cascade, one row
       * starting a frame after the row before it.
       */
      int[] rowOffsets;
      int tileBufferSize;
      private static final String[] aboutLines = new String[]{"关 于", "示例游戏", "开发工作室", "联系电话:", "000-", "00000000", "E-mail", "support@studio", ".example"};
      /**
       * Computed by drawHelpPageNav on each paint, and read by the help screen's key handler to
       * wrap page turns.
       */
      private int menuPageCount;
      static final String[] helpLines = new String[]{"按键控制", "数字1,3键斜跳", "中间键攻击", "数字5键攻击", "数字7放技能", "9键设置技能", "0号键放必杀", "方向左,右键左右移动", "数字4,6键左右移动", "数字2键垂直跳跃", "空中按5键:空中攻击", "在系统菜单可以选择", "装备和强化"};
      int scrollX;
      static SoundSystem audio = new SoundSystem();
      boolean dialogPending;
      /**
       * Chosen at the music prompt (state 33) and toggled in settings; playMusic and
       * startMusicFromSave do nothing while it is false.
       */
      static boolean soundEnabled;
      /**
       * State that was active when hideNotify ran; the key handler of state 50 restores it
       * directly.
       */
      byte previousState;
      boolean upPressed;
      boolean rightPressed;
      /**
       * Last key pressed; keyReleased clears it only in states 7 and 43.
       */
      int lastKey;
      /**
       * Direction of the key last pressed in state 44 (0 left, 1 right, 2 up, 3 down), reset to -1
       * on every key release.
       */
      byte lastKeyDir;
      /**
       * Keeps repeated hideNotify calls from overwriting previousState with 50, the pause state
       * itself.
       */
      boolean stateSaved;
      public static final byte MODE_ZERO = 0;
      public static final byte MODE_ONE = 1;
      public static final byte MODE_TWO = 2;
      public static final byte MODE_THREE = 3;
      int[] colorPalette;
      public static final byte DIR_ZERO = 0;
      public static final byte DIR_ONE = 1;
      public static final byte DIR_TWO = 2;
      public static final byte POS_THIRTY = 30;
      public static final byte POS_THIRTY_B = 30;
      public static final byte POS_THIRTY_ONE = 31;
      public static final byte POS_THIRTY_TWO = 32;
      public static final byte POS_THIRTY_THREE = 33;
      public static final byte POS_THIRTY_FOUR = 34;
      public static final byte POS_THIRTY_FIVE = 35;
      public static final byte POS_THIRTY_SIX = 36;
      public static final byte POS_THIRTY_SEVEN = 37;
      public static final byte POS_THIRTY_EIGHT = 38;
      public static final byte POS_THIRTY_NINE = 39;
      public static final byte POS_FORTY = 40;
      public static final byte POS_FORTY_ONE = 41;
      public static final byte POS_FORTY_TWO = 42;
      public static final byte POS_FORTY_THREE = 43;
      public static final byte POS_FORTY_FOUR = 44;
      public static final byte POS_FORTY_FIVE = 45;
      public static final byte POS_FORTY_SIX = 46;
      public static final byte POS_FORTY_SEVEN = 47;
      public static final byte POS_FORTY_EIGHT = 48;
      public static final byte POS_FORTY_NINE = 49;
      public static final byte POS_FIFTY = 50;
      public static final byte POS_FIFTY_ONE = 51;
      public static final byte POS_FIFTY_TWO = 52;
      public static final byte POS_FIFTY_THREE = 53;
      public static final byte POS_FIFTY_FOUR = 54;
      public static final byte POS_FIFTY_FIVE = 55;
      public static final byte POS_FIFTY_SIX = 56;
      public static final byte POS_FIFTY_SEVEN = 57;
      public static final byte POS_FIFTY_EIGHT = 58;
      public static final byte POS_FIFTY_NINE = 59;
      public static final byte POS_SIXTY = 60;
      public static final byte POS_SIXTY_ONE = 61;
      boolean initialized;
      /**
       * openMenu sets this and menuItems together; drawMenu reads both while state 40 shows the
       * list.
       */
      static byte menuNextState;
      static String[] menuItems;
      /**
       * Item index that state 28 passes to drawItemDetail.
       */
      int selectedItem;
      int menuCursor;
      byte[] mapBytes;
      /**
       * Indexed by GameScreen.stage when drawBossAlert shows the stage name, so it needs one entry
       * per stage number in use (22 here, 0 to 21).
       */
      static String[] stageNames = new String[]{"益州郊外", "赵云之墓", "陵墓山路前段", "陵墓山路后段", "八卦阵之生门", "八卦阵之杜门", "八卦阵之惊门", "八卦阵之景门", "八卦阵之开门", "八卦阵出口", "后山前段", "后山后段", "昆仑之境", "长坂坡前段", "长坂坡中段", "长坂坡后段", "长坂桥", "凤鸣山山脚", "凤鸣山山路", "凤鸣山山腰", "凤鸣山山谷", "心之龙穴"};
      /**
       * Set when a stage load finishes, and cleared by drawBossAlert once the name banner has run
       * its 25 frames.
       */
      boolean bannerActive;
      int roleStats;
      /**
       * X of the title image in the intro; it starts at -50 and moves 6 px a frame until it stops
       * at 46, which takes 16 frames.
       */
      int titleScrollX;
      short[][] mapTiles;
      short[][] mapCollision;
      /**
       * Bitmask of keys held down, one bit per key as keyToBit gives it; hideNotify clears it
       * entirely so no key stays held across an interruption.
       */
      static int heldKeys;
      int frameOffset;
      /**
       * Tutorial progress from 0 to 10. advanceTutorial moves it on key presses, and drawTutorial
       * moves it on game events (steps 3, 8 and 9).
       */
      static int tutorialStep;
      String[] tutorialTexts;

    /**
     * The order matters here: instance and gameData are assigned before anything can call
     * changeState or paint, because both reach them through static fields, and menuRenderer is
     * then built on that same gameData.
     */
    public GameCanvas() {
        this.menuX = TileMap.scrollX + 32;
        this.menuY = TileMap.scrollY + 50;
        this.pendingTexts = null;
        this.textScroll = 0;
        this.tileSize = 8;
        this.tileScale = 1;
        this.tileMargin = 3;
        // 240 / 8 gives 30 tiles per row, and 320 / 30 + 1 gives 11 visible rows (integer division
        // rounds 10.67 down to 10).
        this.tilesPerRow = SCREEN_WIDTH / this.tileSize;
        this.visibleTiles = SCREEN_HEIGHT / this.tilesPerRow + 1;
        this.rowOffsets = new int[this.visibleTiles];
        this.tileBufferSize = this.visibleTiles * this.tileScale + this.tilesPerRow / 2 + 2;
        this.scrollX = 0;
        this.lastKey = 0;
        this.lastKeyDir = -1;
        this.colorPalette = new int[]{0, 5998060, 33126, 10944521};
        this.initialized = true;
        this.titleScrollX = -50;
        this.mapTiles = null;
        this.mapCollision = null;
        this.tutorialTexts = new String[]{"按4,6键左右移动", "按2键跳跃", "跳起后按5键攻击", "按7键释放技能", "按9键设置右上角技能", "设置后按7键释放技能", "按0键释放大招"};
        // MIDP full-screen mode, so the drawing code can use the whole 240x320 area it assumes,
        // including the soft-key label row at the bottom.
        this.setFullScreenMode(true);
        instance = this;
        gameData = new GameScreen();
        menuRenderer = new InventoryScreen(gameData);
        this.isDevPlatform = false;
        // isDevPlatform ends up true only when the system property "platform" is absent.
        if (System.getProperty("platform") == null) {
            this.isDevPlatform = true;
        }
        GameCanvas.loadTextFile("num.txt");
        SplashScreen.init();
    }

    /**
     * Every screen change goes through here. returnState captures the outgoing state before
     * currentState is overwritten, so the capture must stay above the assignment. Leaving states
     * 27, 29 or 38 does not update returnState, which keeps those screens from becoming a return
     * target.
     */
    public static void changeState(byte state) {
        frameCounter = 0;
        menuIndex = 0;
        if (currentState != 27 && currentState != 29 && currentState != 38) {
            returnState = currentState;
        }
        if (state == 1) {
            // Entering the loading state picks a new random tip for drawStageLoading to show.
            tipIndex = gameData.randomInt(gameTips.length);
        }
        // While the tutorial runs, every request to resume play (advanceDialog, the pause menu,
        // transitions) lands in the tutorial state 43 instead of 7.
        if (tutorialActive && state == 7) {
            state = 43;
        }

        currentState = state;
        // Entering the system menu, the main menu or play zeroes every InventoryScreen cursor
        // except index 8, so menus reopen at their first row while cursor 8 keeps its value.
        if (state == 23 || state == 2 || state == 7) {
            for (int i = 0; i < InventoryScreen.cursors.length; ++i) {
                if (i == 8) continue;
                InventoryScreen.cursors[i] = 0;
            }
        }
    }

    /**
     * Full-screen background image at the scroll origin, drawn at layer 0 under the menu panel.
     */
    private void drawMenuBackdrop() {
        Draw.drawImage(10, TileMap.scrollX, TileMap.scrollY, 20, (byte)0, 0);
    }

    /**
     * Draws the main menu each frame and carries out a pending selection. The panel's
     * bottom-centre anchor is (120, 305), from SCREEN_WIDTH - 120 and SCREEN_HEIGHT - 15.
     */
    public void drawMainMenu(Graphics g) {
        skipStory = false;
        GameCanvas.clearScreen(g, 0);
        byte[] indexes = new byte[]{0, 1, 2, 3, 4, 5, 6};
        this.drawMenuBackdrop();
        this.drawMenuPanel(SCREEN_WIDTH - 120, SCREEN_HEIGHT - 15,indexes[menuIndex], 10);
        // The confirm key only sets menuConfirmed. The selection is acted on here, during the next
        // paint, and menuIndex and the flag are cleared after any branch runs.
        if (menuConfirmed) {
            switch (menuIndex) {
                case 0: {
                    this.resetGame();
                    // resetGame clears all progress first; new_game then switches the tutorial on
                    // and starts loading stage 0.
                    new_game();
                    break;
                }
                case 1: {
                    this.resetGame();
                    // All four save slots are read before entering the load screen (state 31), so
                    // drawSaveSlots has their contents to list.
                    menuRenderer.loadGame(0, false);
                    menuRenderer.loadGame(1, false);
                    menuRenderer.loadGame(2, false);
                    menuRenderer.loadGame(3, false);
                    GameCanvas.changeState((byte)31);
                    break;
                }
                case 2: {
                    GameCanvas.changeState((byte)4);
                    break;
                }
                case 3: {
                    GameCanvas.changeState((byte)73);
                    break;
                }
                case 4: {
                    GameCanvas.changeState((byte)5);
                    break;
                }
                case 5: {
                    GameCanvas.changeState((byte)6);
                    break;
                }
                case 6: {
                    GameCanvas.changeState((byte)70);
                }
            }
            menuIndex = 0;
            menuConfirmed = false;
        }
    }

    /**
     * (sx, sy) is the bottom-centre anchor of the panel and layer is the base draw layer. Row i
     * sits at sy - 55 - (5 - i)*35. Row 5 therefore lies 55 px above sy, and row 6 lies 35 px
     * below row 5.
     */
    public void drawMenuPanel(int sx, int sy, int selected, int layer) {
        Draw.drawImage(11, sx, sy - 15, 33, (byte)0, layer - 3);
        Draw.drawRegion(153, sx - 90, sy - 264, 0, 0, 24, 24, 33, (byte)0, layer);
        Draw.drawRegion(153, sx + 90 - 20, sy - 264, 50, 0, 75, 30, 33, (byte)0, layer);
        Draw.drawRegion(153, sx - 90, sy - 5, 5, 25, 24, 24, 33, (byte)0, layer);
        Draw.drawRegion(153, sx + 88, sy - 5, 5, 25, 24, 24, 33, (byte)1, layer);
        Draw.drawRect((byte)1, sx - 80 - 5, sy - 18 - 266, 160, 3, true, 33, 10641711, layer - 1);
        Draw.drawRect((byte)1, sx - 80 - 8, sy - 1 - 5, 170, 3, true, 33, 10641711, layer - 1);
        Draw.drawRect((byte)1, sx - 80 - 22, sy - 2 - 5, 3, 278 - 8, true, 33, 10641711, layer - 1);
        Draw.drawRect((byte)1, sx + 80 + 18, sy - 2 - 5, 3, 278 - 8, true, 33, 10641711, layer - 1);
        // Cursor arrow 40 px left of the panel centre, at the selected row's label height. With sy
        // 305 and row 0 selected it lands at y 305 - 60 - 175 = 70.
        Draw.drawRegion(3, sx - 50 + 10, sy - 15 - 45 - (5 - selected) * 35, 0, 0, 21, 13, 40, (byte)0, 20);
        int i = 0;
        while (i < 7) {
            // Each row gets a backing plate from image 78. Unselected labels come from the left
            // column of image 77, 16 px per row, so row 3 is cut from source y 48.
            Draw.drawRegion(78, sx, sy - 10 - 45 - (5 - i) * 35, 0, 0, 130, 26, 33, (byte)0, layer - 1);
            if (i != selected) {
                Draw.drawRegion(77, sx, sy - 15 - 45 - (5 - i) * 35, 0, i * 16, 72, 16, 33, (byte)0, layer);
            }
            ++i;
        }
        // The selected label is cut from the column of image 77 that starts at x 72, with 18 px
        // rows, and is drawn after the loop in place of the plain label the loop skipped.
        Draw.drawRegion(77, sx, sy - 15 - 45 - (5 - selected) * 35, 72, selected * 18, 83, 18, 33, (byte)0, layer);
        // Highlight plate drawn two layers below the panel layer so that the labels stay on top of
        // it.
        Draw.drawRegion(79, sx, sy - 5 - 45 - (5 - selected) * 35, 0, 0, 184, 34, 33, (byte)0, layer - 2);
    }


    /**
     * Five rows 22 px apart, the first at sy + 40 + menuYOffset. With menuY = scrollY + 50 and an
     * offset of 10, that is scrollY + 100. The selected row is redrawn from source x 50 of image
     * 80 instead of x 0, and the cursor is drawn 10 px right of sx.
     */
    private void drawPauseMenu(Graphics g, int sx, int sy) {
        int i = 0;
        while (i < this.pauseMenuItems.length) {
            Draw.drawRegion(82, sx + 44, sy + 40 + 22 * i + this.menuYOffset, 0, 0, 49, 14, 17, (byte)0, 10);
            if (menuIndex != i) {
                Draw.drawRegion(80, sx + 44, sy + 40 + 22 * i + this.menuYOffset, 0, i * 14, 49, 14, 17, (byte)0, 11);
            }
            ++i;
        }
        Draw.drawRegion(3, sx + 10, sy + 40 + menuIndex * 22 + this.menuYOffset, 0, 0, 21, 13, 17, (byte)0, 12);
        Draw.drawRegion(80, sx + 44, sy + 40 + 22 * menuIndex + this.menuYOffset, 50, menuIndex * 14, 49, 14, 17, (byte)0, 11);
        menuRenderer.drawStatPanel(sx, sy, 15, 30, 60, 105, this.menuYOffset, new int[]{8, 8, 8, 79}, new int[]{34, 151, 150, 150},65, 110, 13, 32, 65, 115);
    }

    private void drawQuitConfirm(Graphics g) {
        Draw.drawText((byte)4, "是否返回菜单", TileMap.scrollX + 120, TileMap.scrollY + 160 - 110, 33, 16777215, 0);
        this.drawSoftKeyLabels("是", "否");
    }

    /**
     * Fills the fixed 240x320 area at (0, 0) without adding the scroll offset.
     */
    public static void clearScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Scrolls the ending lines up 5 px per frame from the bottom: on frame 1 the first line is at
     * y 315, and from frame 68 (320 - 5 * 68 = -20) it stays clamped at -20. After frame 100 (40 *
     * 2 + 20) it returns to the main menu.
     */
    private void drawEndingText() {
        String[] lines;
        ++frameCounter;
        int y = SCREEN_HEIGHT - 5 * frameCounter;
        if (y < -20) {
            y = -20;
        }
        if (frameCounter <= 40 * 2 + 20) {
            lines = new String[]{"一道强光过后龙消失", "赵扩回到了现实", "并获得了龙神枪。", "赵扩得到了属于他的", "武器龙神枪", "他能拯救蜀国吗？", "敬请期待续作。。。", "     ", "     ", "     ", "恭喜通关"};
            int i = 0;
            while (i < lines.length) {
                Draw.drawText((byte)4, lines[i], 120, y + i * 20, 33, 16777215, 0);
                ++i;
            }
        } else {
            GameCanvas.changeState((byte)2);
        }
    }

    /**
     * Shows a logo centred on screen (anchor 3, HCENTER | VCENTER) on frames 1 to 19. From frame
     * 20 it fakes a KEY_0 press, and keyPressed then frees the image and moves on, so the splash
     * ends by itself without input.
     */
    private void drawSplash(Graphics g, int mode) {
        Image img = null;
        GameCanvas.clearScreen(g, 16777215);
        switch (mode) {
            case -2: {
                // Mode -2 shows image 155 on white; mode -1 clears to black and shows image 31.
                img = Collision.getImage(155);
                break;
            }
            case -1: {
                GameCanvas.clearScreen(g, 0);
                img = Collision.getImage(31);
                break;
            }
        }
        if (++frameCounter < 20) {
            g.drawImage(img, 120, 160, 3);
        } else {
            this.keyPressed(KEY_0);
        }
    }

    /**
     * Runs one frame: bump tickCounter, recompute the menu origin, draw the current state, then
     * sort and draw the sprite list. The dialog box for state 10 is drawn straight to g after the
     * sprites, so it lies over them.
     */
    protected void paint(Graphics g) {
        ++tickCounter;
        g.setFont(smallFont);
        // 120 - 88 = 32 and 160 - 110 = 50, so menuX and menuY are the top-left of a 176-wide
        // panel placed 50 px below the top of the view.
        this.menuX = TileMap.scrollX + 120 - 88;
        this.menuY = TileMap.scrollY + 160 - 110;
        switch (currentState) {
            case -3: {
                SplashScreen.drawIntro(g);
                break;
            }
            case -2: {
                this.drawSplash(g, -2);
                break;
            }
            case -1: {
                this.drawSplash(g, -1);
                break;
            }
            case 0: {
                this.drawSplash(g, 0);
                break;
            }
            case 1: {
                this.drawStageLoading(g);
                break;
            }
            case 2: {
                // The menu is drawn at the origin, and returnState is pinned to 2 so that
                // settings, help and about return to the main menu.
                TileMap.setScroll(0, 0);
                returnState = 2;
                GameCanvas.clearScreen(g, 0);
                this.drawMainMenu(g);
                firstRun = true;
                this.textScroll = 0;
                break;
            }
            case 3: {
                // Pins returnState to 3 so that settings, help and about opened from the pause
                // menu come back to it.
                returnState = 3;
                Draw.drawImage(10, TileMap.scrollX, TileMap.scrollY, 20, (byte)0, 5);
                this.drawPauseMenu(g, TileMap.scrollX + 120 - 44, this.menuY);
                break;
            }
            case 4: {
                GameCanvas.clearScreen(g, 0);
                this.drawSettings(g, this.menuX, this.menuY);
                break;
            }
            case 5: {
                GameCanvas.clearScreen(g, 0);
                this.drawHelpPageNav(g, this.menuX, this.menuY);
                break;
            }
            case 6: {
                GameCanvas.clearScreen(g, 0);
                this.drawAboutPage(g, this.menuX, this.menuY);
                break;
            }
            case 7: {
                returnState = 7;
                // Normal play: advance the model one step, then render it. The stage-name banner
                // is overlaid only while no script is running.
                gameData.tick();
                gameData.render(g, true);
                if (!gameData.scripting) {
                    this.drawBossAlert(TileMap.scrollX, TileMap.scrollY, GameScreen.stage);
                }
                break;
            }
            case 10:
                // During dialog the player is held still, except in stage 21 while storyStage is
                // 1.
                if (GameScreen.stage != 21 || gameData.storyStage != 1) {
                    GameScreen.player.standStill();
                }
                gameData.render(g, true);
                break;
            case 11: {
                gameData.render(g, false);
                break;
            }
            case 12: {
                gameData.tick();
                gameData.render(g, true);
                break;
            }
            // First frames after a stage load: the model runs, the player is forced into state 9
            // until script 0 is done, and drawOpeningAnim opens the view over the scene.
            case 14: {
                gameData.tick();
                if (gameData.scriptDone[0] == 0) {
                    GameScreen.player.changeState((byte)9);
                }
                gameData.render(g, true);
                this.drawOpeningAnim(g);
                break;
            }
            case 15: {
                this.drawStageTransition(g);
                break;
            }
            case 16: {
                this.resumePlay(g);
                break;
            }
            case 17: {
                this.drawIntroAnim(g);
                break;
            }
            case 18: {
                GameCanvas.clearScreen(g, 0);
                this.drawEndingText();
                break;
            }
            case 19: {
                gameData.tick();
                gameData.render(g, true);
                this.newGameDelay();
                break;
            }
            case 20: {
                GameCanvas.clearScreen(g, 0);
                this.drawContinuePrompt(g);
                break;
            }
            case 21: {
                GameCanvas.clearScreen(g, 0);
                this.drawThanksPanel(g);
                break;
            }
            case 22: {
                this.drawStoryScroll(g);
                break;
            }
            case 23: {
                GameCanvas.clearScreen(g, 0);
                menuRenderer.drawSystemMenu(TileMap.scrollX + 80 + 15, this.menuY + 30);
                this.drawSoftKeyLabels("", "返回");
                break;
            }
            case 24: {
                GameCanvas.clearScreen(g, 0);
                menuRenderer.drawCharacter(this.menuX + 10, this.menuY + 10);
                this.drawSoftKeyLabels("", "返回");
                break;
            }
            case 25: {
                GameCanvas.clearScreen(g, 0);
                menuRenderer.drawEquipIcons(this.menuX, this.menuY);
                this.drawSoftKeyLabels("装备", "返回");
                break;
            }
            case 26: {
                GameCanvas.clearScreen(g, 0);
                menuRenderer.drawItemGrid(this.menuX + 30, this.menuY + 20, false);
                this.drawSoftKeyLabels("", "返回");
                break;
            }
            // System menu drawn at the menu origin, with everything outside its 176x204 window
            // blacked out.
            case 39: {
                menuRenderer.drawSystemMenu(this.menuX, this.menuY);
                this.maskOutsideRect(this.menuX, this.menuY, 176, 204);
                this.drawSoftKeyLabels("", "返回");
                break;
            }
            case 28: {
                menuRenderer.drawItemDetail(this.menuX, this.menuY, this.selectedItem);
                break;
            }
            case 29: {
                menuRenderer.drawItemActions(this.menuX - 40, this.menuY + 20, true);
                break;
            }
            case 30:
            case 31: {
                GameCanvas.clearScreen(g, 0);
                menuRenderer.drawSaveSlots(this.menuX, this.menuY, 100);
                this.drawSoftKeyLabels(currentState == 30 ? "存档" : "读档", "返回");
                break;
            }
            case 33: {
                this.drawMusicPrompt(g);
                break;
            }
            case 34: {
                this.drawLoadScreen(g);
                break;
            }
            case 35: {
                GameCanvas.clearScreen(g, 0);
                // Shows the first task whose column 0 is not 4; if every task has 4 there, t stays
                // 0 and task 0 is shown.
                int t = 0;
                for (int i = 0; i < TaskManager.taskTable.length; ++i) {
                    if (TaskManager.taskTable[i][0] == 4) continue;
                    t = i;
                    break;
                }
                menuRenderer.drawQuest(this.menuX, this.menuY, t);
                this.drawSoftKeyLabels("", "返回");
                break;
            }
            case 40: {
                this.drawMenu(this.menuX - 0, this.menuY + 50);
                break;
            }
            case 42: {
                this.drawStageScroll(g);
                break;
            }
            case 43: {
                this.drawTutorial(g);
                break;
            }
            case 45: {
                GameCanvas.clearScreen(g, 0);
                break;
            }
            case 46: {
                menuRenderer.drawConfirm(this.menuX + 50, this.menuY + 50);
                break;
            }
            case 47: {
                menuRenderer.drawBuyDone(this.menuX + 50, this.menuY + 50);
                this.drawSoftKeyLabels("", "返回");
                break;
            }
            case 48: {
                menuRenderer.drawBuyFailed(this.menuX + 50, this.menuY + 50);
                this.drawSoftKeyLabels("", "返回");
                break;
            }
            case 49: {
                menuRenderer.drawEnhanceDone(this.menuX + 50, this.menuY + 50);
                this.drawSoftKeyLabels("", "返回");
                break;
            }
            case 50: {
                GameCanvas.clearScreen(g, 0);
                // Pause screen entered through hideNotify; any key leaves it through the state 50
                // key handler.
                Draw.drawText((byte)4, "暂   停", TileMap.scrollX + 120, TileMap.scrollY + 160 - 10, 0x10 | 1, 16777215, 1);
                Draw.drawText((byte)4, "按任意键继续", TileMap.scrollX + 120, TileMap.scrollY + 160 + 20, 0x10 | 1, 16777215, 1);
                break;
            }
            case 51: {
                menuRenderer.drawEnhanceFailed(this.menuX + 50, this.menuY + 50);
                this.drawSoftKeyLabels("", "返回");
                break;
            }
            case 52: {
                menuRenderer.updateEnhance(this.menuX + 50, this.menuY + 50);
                break;
            }
            case 70: {
                SplashScreen.drawMoreGames(g);
                break;
            }
            case 71: {
                SplashScreen.drawExitPrompt(g);
                break;
            }
            case 72: {
                GameCanvas.clearScreen(g, 0);
                this.drawQuitConfirm(g);
                break;
            }
            case 73: {
                SplashScreen.drawHelpLink(g);
                break;
            }
            case 80: {
                GameCanvas.clearScreen(g, 0);
                menuRenderer.drawItemGrid(this.menuX + 30, this.menuY + 20, true);
                this.drawSoftKeyLabels("", "返回");
                break;
            }
            case 81: {
                GameCanvas.clearScreen(g, 0);
                menuRenderer.drawEnhancePanel(this.menuX + 10, this.menuY + 10);
                this.drawSoftKeyLabels("", "返回");
            }
        }
        // Runs for every state, so whatever the state code queued in Collision's sprite list this
        // frame is sorted and drawn here.
        this.drawSprites(g);
        if (currentState == 10) {
            this.drawDialogBox(g, 0, 0);
        }
    }

    /**
     * Two-choice prompt. frameCounter (0 or 1, kept by the state 20 key handler) moves the cursor
     * 20 px per step, so it sits at y 80 beside the first choice or y 100 beside the second. A
     * longer message is used when the boss is not alive on stage 19.
     */
    public void drawContinuePrompt(Graphics g) {
        int x = TileMap.scrollX + 120;
        int y = 160 - 110 + TileMap.scrollY;
        if (!gameData.bossAlive && GameScreen.stage == 19) {
            Collision.drawColoredString(g, "追逐失败！是否继续游戏", x, y, 17, 16777215);
        } else {
            Collision.drawColoredString(g, "是否继续游戏", x, y, 17, 16777215);
        }
        Collision.drawColoredString(g, "是", x, 80 + TileMap.scrollY, 17, 16777215);
        Collision.drawColoredString(g, "否", x, 100 + TileMap.scrollY, 17, 16777215);
        Draw.drawImage(3, 50 + TileMap.scrollX, 80 + 20 * frameCounter + TileMap.scrollY, 20, (byte)0, 10);
    }

    /**
     * Takes control away from a player in state 9 or 21 and holds it in state 21. On the 20th
     * frame it starts the stage transition (state 15).
     */
    public void newGameDelay() {
        if (GameScreen.player.state == 21 || GameScreen.player.state == 9) {
            GameScreen.player.controllable = false;
            GameScreen.player.changeState((byte)21);
        }
        if (++frameCounter == 20) {
            System.out.println("pass");
            GameCanvas.changeState((byte)15);
        }
    }

    /**
     * changeState turns this into 43 while the tutorial is active.
     */
    private void resumePlay(Graphics g) {
        GameCanvas.changeState((byte)7);
    }

    /**
     * Wraps the story text at 9 characters and scrolls it up 4 px per frame from y 310. At frame
     * 50 the first line is at y 110. The black band over y 290 to 320 is drawn last, so text only
     * shows above it. After frame 100 it moves to the intro animation; with skipStory set there is
     * no text to show.
     */
    public void drawStoryScroll(Graphics g) {
        GameCanvas.clearScreen(g, 0);
        g.setColor(16771679);
        String story = skipStory ? "" : "三国末年，邓艾率大军穿过蜀道兵临城下。由于大将军姜维受孔明之托北上伐魏尚在汉中，刘禅只好命赵云的孙子赵扩为镇军将军，统领城中士兵做最后的抵抗。赵扩出兵前前往赵云墓希望他的爷爷能保佑他凯旋归来。";
        Vector lines = GameCanvas.splitText(story, 9);
        int startY = 360 - 50 - frameCounter * 4;
        for (int i = 0; i < lines.size(); ++i) {
            g.drawString((String)lines.elementAt(i), 120, startY + i * 20, 0x10 | 1);
        }
        ++frameCounter;
        if (frameCounter > 100) {
            GameCanvas.changeState((byte)17);
        }
        g.setColor(0);
        g.fillRect(0, 290, SCREEN_WIDTH, 30);
    }

    public void drawSoftKeyLabels(String left, String right) {
        // The test compares references, so only the interned literal "" that callers pass
        // suppresses a label; an empty string built at runtime would still be drawn.
        if (left != "") {
            Draw.drawText((byte)4, left, TileMap.scrollX + 5, TileMap.scrollY + SCREEN_HEIGHT - 1, 36, 16771679, 50);
        }
        if (right != "") {
            Draw.drawText((byte)4, right, TileMap.scrollX + SCREEN_WIDTH - 5, TileMap.scrollY + SCREEN_HEIGHT - 1, 40, 16771679, 50);
        }
    }

    /**
     * Loads a stage over 11 frames, calling gameData.loadStep once per frame with the step number,
     * while a tip and a progress bar are shown. The bar fills 204 / 9, about 22 px, per frame and
     * reaches its full 204 px on frame 9.
     */
    public void drawStageLoading(Graphics g) {
        GameCanvas.clearScreen(g, 0);
        gameData.loadStep(frameCounter);
        Vector lines = GameCanvas.splitText(gameTips[tipIndex], 10);
        for (int i = 0; i < lines.size(); ++i) {
            Draw.drawText((byte)4, (String)lines.elementAt(i), 120 + TileMap.scrollX, TileMap.scrollY + i * 25 + 30, 0x10 | 1, 16777215, 200);
        }
        Draw.drawImage(10, TileMap.scrollX, TileMap.scrollY, 20, (byte)0, 0);
        if (gameData.scriptDone[0] == 0) {
            GameScreen.player.changeState((byte)9);
        }
        int y0 = 90 - 40;
        int x0 = TileMap.scrollX + 120 - 48;
        int y0_ = SCREEN_HEIGHT + TileMap.scrollY - 260;
        Draw.drawRegion(76, x0, y0_, 96, 0, 96, 204, 20, (byte)0, 20);
        int x1 = TileMap.scrollX + 120 - 48;
        int y1 = SCREEN_HEIGHT + TileMap.scrollY - 260;
        // Foreground bar from the left half of image 76, drawn over the full-height background
        // taken from its right half at source x 96.
        Draw.drawRegion(76, x1, y1, 0, 0, 96, frameCounter * 204 / 9, 20, (byte)0, 20);
        // When the count reaches 11 the load is done. The name banner is armed, play opens either
        // through the tutorial (43) or the opening animation (14), and music starts if enabled.
        if (++frameCounter >= 11) {
            this.bannerActive = true;
            if (tutorialActive) {
                changeState((byte) 43);
            } else {
                GameCanvas.changeState((byte)14);
            }
            GameCanvas.startMusicFromSave();
        }
    }

    /**
     * Composes a figure from image 76. Rows 4 to 6 of v are body poses, picked through {0, 1, 0,
     * 2} so that poses 0 and 2 share row 4. Rows 0 to 3 are overlays chosen by id and drawn 22 px
     * higher, one more pixel lower when pose is above 0. pose must be 0 to 3; an id outside 0 to 3
     * adds no overlay.
     */
    public void drawFadeImage(int x, int y, int pose, int id) {
        byte[][] v = new byte[][]{
                {0, 0, 23, 24,},
                {23, 5, 19, 19,},
                {42, 8, 23, 16,},
                {65, 3, 20, 21,},
                {0, 24, 28, 25},
                {28, 25, 28, 24},
                {56, 25, 28, 24},
        };
        Draw.drawPartByte(76, x, y, v[4 + new byte[]{0, 1, 0,2}[pose]], 36, (byte)0, 50);
        switch (id) {
            case 0: {
                Draw.drawPartByte(76, x + (pose == 1 ? 2 : 2), y - 22 + (pose > 0 ? 1 : 0), v[id], 36, (byte)0, 50);
                break;
            }
            case 1: {
                Draw.drawPartByte(76, x + (pose == 1 ? 5 : 5), y - 22 + (pose > 0 ? 1 : 0), v[1], 36, (byte)0, 50);
                break;
            }
            case 2: {
                Draw.drawPartByte(76, x + (pose == 1 ? 3 : 3), y - 22 + (pose > 0 ? 1 : 0), v[2], 36, (byte)0, 50);
                break;
            }
            case 3: {
                Draw.drawPartByte(76, x + 4, y - 22 + (pose > 0 ? 1 : 0), v[3], 36, (byte)0, 50);
            }
        }
    }


    public void drawNameBanner(Graphics g, int dx, int dy) {
        Draw.drawImage(24, dx, dy, 36, (byte)0, 50);
    }

    public void drawStateBlank(int a, int b, int c, int d) {
    }

    /**
     * Reads /dat/dialog.dat: a short with the scene count, then for each scene an unsigned byte
     * with its line count, and for each line a speaker byte, a short byte length and that many
     * UTF-8 bytes. Both arrays are nulled first, so after a failed read they are null or only
     * partly filled; errors are printed and not rethrown.
     */
    public void loadDialogData() {
        InputStream is = this.getClass().getResourceAsStream("/dat/" + "dialog" + ".dat");
        DataInputStream ds = new DataInputStream(is);
        this.dialogSpeakers = null;
        this.dialogTexts = null;

        try {
            int i, j;
            i = ds.readShort();
            this.dialogSpeakers = new byte[i][];
            this.dialogTexts = new String[i][];

            for (j = 0; j < i; ++j) {
                // Draw.unsigned takes the count as 0 to 255 rather than a signed byte, so scenes
                // can hold up to 255 lines.
                int talkCount = Draw.unsigned(ds.readByte());
                this.dialogSpeakers[j] = new byte[talkCount];
                this.dialogTexts[j] = new String[talkCount];
                for (int k = 0; k < talkCount; ++k) {
                    this.dialogSpeakers[j][k] = ds.readByte();    // 说话人
                    int size = ds.readShort();
                    byte[] buf = new byte[size];
                    ds.readFully(buf);
                    this.dialogTexts[j][k] = new  String(buf,"UTF-8");
                }
            }

            ds.close();
        }
        catch (Exception ex) {
            System.out.println("readDialog");
            ex.printStackTrace();
        }
    }

    /**
     * Cuts text into chunks of exactly width characters, without regard to word boundaries. For
     * example, 12 characters with width 10 gives chunks of 10 and 2. An empty string gives an
     * empty Vector.
     */
    public static Vector splitText(String text, int width) {
        Vector stringVector=new Vector();
        String drawStr="";
        while(!text.equals("")){
            if(text.length()>width){
                drawStr=text.substring(0, width);
                text=text.substring(width);
                stringVector.addElement(drawStr);
                drawStr="";
            }else {
                drawStr=text;
                text="";
                stringVector.addElement(drawStr);
            }
        }
        return stringVector;
    }

    public void drawFrame(Graphics g, int x, int y, int speaker) {
        if (speaker == 0) {
            return;
        }
        int[][] pos = new int[][]{
                {0,8,59,69},
                {68,6,57,71},
                {128,0,75,77},
                {0,79,57,75}, 
                {61,87,71,67},
                {137,92,76,62}
        };
        switch (speaker) {
            default: {
                return;
            }
        }
    }

    /**
     * Draws a bar from image 24 in three slices centred at x + 120. The middle is 176 * progress /
     * 8 wide and the end caps sit 176 * progress / 16 to either side, so at progress 8 the middle
     * is 176 px and the caps are at x + 32 and x + 208.
     */
    public void drawBanner(Graphics g, int progress, int x, int y) {
        Collision.drawImageRegion(g, 24, x + 120, y, 6, 0, 176 * progress / 8, 54, 33, 0);
        Collision.drawImageRegion(g, 24, x + 120 - 176 * progress / 16, y, 0, 0, 6, 54, 40, 0);
        Collision.drawImageRegion(g, 24, x + 120 + 176 * progress / 16, y, 234, 0, 6, 54, 36, 0);
    }

    public void drawDialogBox(Graphics g, int sx, int sy) {
        this.drawFrame(g, sx, sy + SCREEN_HEIGHT - 59, this.dialogSpeakers[dialogScene][dialogIndex]);
        g.drawImage(Collision.getImage(24), sx, sy + SCREEN_HEIGHT, 36);
        g.setColor(16771679);
        g.setFont(smallFont);
        Vector lines = GameCanvas.splitText(characterNames[this.dialogSpeakers[dialogScene][dialogIndex]] + ":" + this.dialogTexts[dialogScene][dialogIndex], 10);
        int size = lines.size();
        if (this.dialogScrolling) {
            g.setClip(sx, sy + SCREEN_HEIGHT - 47, SCREEN_WIDTH, 40);
            for (int i = dialogLine; i < dialogLine + 2 + 1; ++i) {
                if (i > size - 1) continue;
                g.drawString((String)lines.elementAt(i), sx + 20, sy + SCREEN_HEIGHT - 46 + (i - dialogLine) * 20 - frameCounter * 5, 20);
            }
            // Checked before any movement, so a press on an entry whose last line is already
            // showing ends the scene (last entry) or moves to the next entry at once, without
            // scrolling.
            if (dialogIndex >= this.dialogTexts[dialogScene].length - 1) {
                if (dialogLine + 1 > size - 1) {
                    this.advanceDialog();
                    this.dialogScrolling = false;
                    return;
                }
            } else if (dialogLine + 1 >= size) {
                ++dialogIndex;
                dialogLine = 0;
                frameCounter = 0;
                this.dialogScrolling = false;
                return;
            }
            ++frameCounter;
            // After the fourth frame the band has moved one full line; the same end-of-entry tests
            // run again before dialogLine is advanced.
            if (frameCounter >= 4) {
                this.dialogScrolling = false;
                if (dialogIndex >= this.dialogTexts[dialogScene].length - 1) {
                    if (dialogLine + 1 > size - 1) {
                        this.advanceDialog();
                        this.dialogScrolling = false;
                        frameCounter = 0;
                        return;
                    }
                    ++dialogLine;
                } else {
                    if (dialogLine + 1 >= size) {
                        ++dialogIndex;
                        dialogLine = 0;
                        frameCounter = 0;
                        this.dialogScrolling = false;
                        return;
                    }
                    ++dialogLine;
                }
                this.dialogScrolling = false;
            }
        } else {
            for (int i = dialogLine; i < dialogLine + 2; ++i) {
                if (i > size - 1) continue;
                g.drawString((String)lines.elementAt(i), sx + 20, sy + SCREEN_HEIGHT - 46 + (i - dialogLine) * 20, 20);
            }
        }
    }

    /**
     * Ends the current dialog scene. Every scene returns to play (43 during the tutorial); scene 4
     * also releases the player from talking and scene 8 unlocks the camera. When
     * gameData.holdAfterDialog is set, state 12 replaces that, and returnState is left as the play
     * state just entered.
     */
    public void advanceDialog() {
        switch (dialogScene) {
            case 4: {
                GameScreen.player.talking = false;
                GameCanvas.changeState((byte)7);
                break;
            }
            case 8: {
                GameCanvas.changeState((byte)7);
                GameScreen.camera.locked = false;
                break;
            }
            case 11: {
                GameCanvas.changeState((byte)7);
                break;
            }
            case 13: {
                GameCanvas.changeState((byte)7);
                break;
            }
            case 17: {
                GameCanvas.changeState((byte)7);
                break;
            }
            default: {
                GameCanvas.changeState((byte)7);
            }
        }
        dialogDone = false;
        if (gameData.holdAfterDialog) {
            GameCanvas.changeState((byte)12);
        }
    }

    /**
     * Closes the view over frames 0 to 10 at an 80 ms frame delay, then decides where to go. A
     * dead player (outside storyStage 1) gets the continue prompt; nextStage 99 or -1 leads to the
     * ending, with -1 also freeing all images; any other value loads that stage.
     */
    private void drawStageTransition(Graphics g) {
        GameMIDlet.frameDelayMs = 80;
        int subDivs = 10;
        if (frameCounter <= subDivs) {
            this.drawSpinner(frameCounter, subDivs, TileMap.scrollX - 200 + 120, TileMap.scrollY - 200 + 160, false);
        } else {
            TileMap.setScroll(0, 0);
            GameScreen.player.controllable = false;
            if (GameScreen.player.health <= 0 && gameData.storyStage != 1) {
                Collision.clearAllImages();
                System.out.println("in");
                GameCanvas.changeState((byte)20);
                return;
            }
            if (gameData.nextStage == 99) {
                GameCanvas.changeState((byte)18);
            } else if (gameData.nextStage == -1) {
                Collision.clearAllImages();
                GameCanvas.changeState((byte)18);
            } else {
                if (GameScreen.stage == 21) {
                    gameData.checkStageExit(true);
                }
                // changeState(1) runs before stage is updated; it only resets counters and picks a
                // tip, so the new stage number is in place before drawStageLoading's first call.
                GameCanvas.changeState((byte)1);
                GameScreen.stage = gameData.nextStage;

            }
        }
        // This increment still runs after the changeState calls above (except the state 20 path,
        // which returns), so the next state begins with frameCounter at 1, not 0.
        ++frameCounter;
        // Cascading row counters: each entry grows once the entry before it exceeds tileScale (1).
        // Frame 1 gives [1, 0, 0], frame 2 gives [2, 1, 0] and frame 3 gives [3, 2, 1], so each
        // row starts one frame after the row above.
        this.rowOffsets[0]++;
        int i = 0;
        while (i < this.rowOffsets.length - 1) {
            if (this.rowOffsets[i] > this.tileScale) {
                ++this.rowOffsets[i + 1];
            }
            ++i;
        }
    }

    /**
     * Opens the view over frames 0 to 10, then enters play (43 during the tutorial) and clears
     * firstRun. The increment after changeState leaves the play state with frameCounter at 1,
     * which drawBossAlert then counts from.
     */
    private void drawOpeningAnim(Graphics g) {
        int subDivs = 10;
        if (frameCounter <= subDivs) {
            this.drawSpinner(frameCounter, subDivs, TileMap.scrollX - 200 + 120, TileMap.scrollY - 200 + 160, true);
        } else {
            GameCanvas.changeState((byte)7);
            firstRun = false;
        }
        ++frameCounter;
    }

    /**
     * Draws a 400x400 arc whose top-left is at (scrollX - 80, scrollY - 40), so it is centred on
     * the screen centre (scrollX + 120, scrollY + 160) and covers the whole 240x320 view. The x
     * and y arguments are not used for placement.
     */
    public void drawSpinner(int s, int subDivs, int x, int y, boolean opening) {
        int xx=0;
        if(!opening){
            xx=subDivs-s;
        }else {
            xx=s;
        }
        // The swept angle is (subDivs - xx) * (360/subDivs). With subDivs 10 each step adds 36°.
        // opening=false closes the sweep from 360° toward 0; opening=true opens it from 0.
        Draw.drawShape((byte) 2, TileMap.scrollX - 200 + 120, TileMap.scrollY - 200 + 160,
                400, 400, 90, (subDivs - xx) * (360 / subDivs), true,20, 0, 3000);
    }

    /**
     * Four arcs start at 0, 90, 180 and 270 degrees and each grows 9 degrees a frame, so at frame
     * 10 every one covers its 90-degree quarter. On frame 11 play resumes with a script running
     * from step 2 and the camera x reset to 0.
     */
    public void drawStageScroll(Graphics g) {
        if (frameCounter < 11) {
            for (int i = 0; i < 4; ++i) {
                Draw.drawShape((byte) 2, TileMap.scrollX - 200 + 120, TileMap.scrollY - 200 + 160,
                        400, 400, 90 * i, frameCounter * 9, true,20, 0, 3000);
            }
        } else {
            GameCanvas.changeState((byte)7);
            gameData.scripting = true;
            gameData.scriptStep = 2;
            gameData.cameraX = 0;
        }
        ++frameCounter;
    }

    private void drawAboutPage(Graphics g, int sx, int sy) {
        GameCanvas.clearScreen(g, 0);
        g.setFont(smallFont);
        for (int i = 0; i < aboutLines.length; ++i) {
            // With sx = menuX = scrollX + 32, sx + 88 is scrollX + 120, the screen centre; lines
            // are 20 px apart starting at sy + 10.
            Draw.drawText((byte)4, aboutLines[i], sx + 88, sy + 10 + i * 20, 0x10 | 1, 16777215, 1);
        }
        this.drawSoftKeyLabels("", "返回");
    }

    /**
     * Reads the resource /dat/fileName in 2 KB chunks into a byte buffer and decodes it as UTF-8.
     * Returns "" when the resource is absent or reading fails before the decode.
     */
    static String loadTextFile(String fileName) {
        String strReturn = "";
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        byte[] buffer = new byte[2048];
        try {
            // Resolved through String's class with an absolute path, so the lookup does not depend
            // on this class's package.
            InputStream ins = "".getClass().getResourceAsStream("/dat/" + fileName);
            if (ins != null) {
                int len;
                while ((len = ins.read(buffer)) > 0) { // 读取数据
                    dataOut.write(buffer, 0, len); // 输出到byteOut
                }
                byte[] bytes = byteOut.toByteArray(); // 取出数据
                strReturn = new String(bytes, "UTF-8");
                System.out.println("strReturn:" + strReturn + "  " + strReturn.length());
                System.out.println("bbb:" + strReturn.substring(0, 1));
                System.out.println("bbb:" + strReturn.substring(1, 2));
                System.out.println("bbb:" + strReturn.substring(1, 4));
                ins.close(); // 关闭流

            } 
            else {
                System.out.println("null");
            }

            dataOut.close(); // 关闭流
            byteOut.close(); // 关闭流
        } catch (Exception e) {
            System.out.println("txt load error:" + fileName);
            e.printStackTrace();
        }

        return strReturn;
    }

    // 从第二个字符起按分隔符切分，去掉行尾的\r和空行
    public static String[] splitLines(String drStr, String destStr) {
        Vector v = new Vector();
        int a = 1;
        boolean b = false;
        while (!b) {

            int c = drStr.indexOf(destStr, a);
            if (c == -1) {
                c = drStr.length();
                b = true;
            }
            int end = c;
            // Only a \r directly before the separator is removed; end is then one less than c.
            if (c > 0)
                if (drStr.charAt(c - 1) == '\r')
                    end = c - 1;

            String ddd = drStr.substring(a, end).trim();
            if (!ddd.equals("")) {
                v.addElement(ddd);
            }
            // Moves past one character, which skips a one-character separator such as "\n".
            a = c + 1;
        }
        String ret[] = new String[v.size()];
        v.copyInto(ret);
        return (ret);
    }

    private void drawHelpPageNav(Graphics g, int sx, int sy) {
        int linesPerPage = 8;
        this.menuPageCount = (helpLines.length - 1) / linesPerPage + 1;
        if (frameCounter >= this.menuPageCount || frameCounter < 0) {
            frameCounter = (frameCounter + this.menuPageCount) % this.menuPageCount;
        }
        int start = frameCounter * linesPerPage;
        GameCanvas.clearScreen(g, 0);
        Draw.drawText((byte)4, "游戏帮助", 121 + TileMap.scrollX, 30 + TileMap.scrollY, 17, 16777215, 111);
        int i = 0;
        while (i < linesPerPage && start + i < helpLines.length) {
            Draw.drawText((byte)4, helpLines[start + i], TileMap.scrollX + 120, 55 + i * 20 + TileMap.scrollY, 17, 16777215, 111);
            ++i;
        }
        if (frameCounter != 0) {
            Draw.drawText((byte)4, "<<", 119 + TileMap.scrollX, 305 + TileMap.scrollY, 40, 16748544, 111);
        }
        if (frameCounter != this.menuPageCount - 1) {
            Draw.drawText((byte)4, ">>", 121 + TileMap.scrollX, 305 + TileMap.scrollY, 36, 16748544, 111);
        }
        this.drawSoftKeyLabels("", "返回");
    }

    /**
     * Shows a closing line and exits the application once frameCounter passes 30.
     */
    private void drawThanksPanel(Graphics g) {
        TileMap.setScroll(0, 0);
        String[] lines = new String[]{"感谢使用"};
        g.setFont(smallFont);
        for (int i = 0; i < lines.length; ++i) {
            Draw.drawText((byte)4, lines[i], 120, 40 + i * 20, 0x10 | 1, 16777215, 1);
        }
        if (++frameCounter > 30) {
            GameMIDlet.exitGame();
        }
    }

    private void drawSettings(Graphics g, int sx, int sy) {
        GameCanvas.clearScreen(g, 0);
        Draw.drawText((byte)4, "游戏设置", 1 + sx + 88, 30 + sy, 17, 16777215, 1);
        Draw.drawText((byte)4, "声音  " + (soundEnabled ? "开" : "关"), sx + 88, 90 + sy, 0x10 | 1, 16777215, 1);
        this.drawSoftKeyLabels("", "返回");
    }
    
    /**
     * Wraps an index into 0 to sub - 1 by jumping to the opposite end: with sub 5, -1 gives 4 and
     * 5 gives 0. Values already in range come back unchanged.
     */
    public int wrapIndex(int id, int sub) {
        int i = (byte)id;
        if (id < 0) {
            i = sub - 1;
        }
        if (id > sub - 1) {
            i = 0;
        }
        return i;
    }

    /**
     * Plays the stage track gameData.randomInt(4) when sound is on.
     */
    public static void startMusicFromSave() {
        if (!soundEnabled) {
            return;
        }
        SoundSystem.playStage(gameData.randomInt(4));
    }

    public static void playMusic(int id) {
        if (!soundEnabled) {
            return;
        }
        SoundSystem.playStage(id);
    }

    public void stopMusic() {
        if (soundEnabled) {
            return;
        }
        SoundSystem.stop();
    }

    /**
     * Handles one key press for the current state. In state 7 the key first goes to
     * gameData.keyPress and then, in the switch, to advanceTutorial and the player as well, so a
     * gameplay key reaches all three handlers.
     */
    public void keyPressed(int k) {
        this.lastKey = k;
        if (currentState == 7) {
            gameData.keyPress(k);
        }
        switch (currentState) {
            case -3: {
                SplashScreen.onKey(k);
                break;
            }
            case -2: {
                Collision.clearImage(155);
                // Any key on the first splash frees its image and shows the second splash; a key
                // there frees that image and opens the music prompt (33).
                GameCanvas.changeState((byte)-1);
                break;
            }
            case -1: {
                Collision.clearImage(31);
                GameCanvas.changeState((byte)33);
                break;
            }
            case 0: {
                GameCanvas.changeState((byte)2);
                break;
            }
            case 2: {
                switch (k) {
                    case KEY_FIRE:
                    case KEY_SOFT_LEFT:
                    case KEY_5: {
                        // Only raises the flag; drawMainMenu carries out the choice on the next
                        // paint, and further presses before then have no extra effect.
                        if (menuConfirmed) break;
                        menuConfirmed = true;
                        break;
                    }
                    case KEY_RIGHT:
                    case KEY_6:
                    case KEY_8:
                    case KEY_DOWN: {
                        // Right and down both step forward, wrapping from the last item (6) back
                        // to 0; left and up wrap the other way.
                        this.rightPressed = true;
                        if (menuIndex < this.mainMenuItems.length - 1) {
                            ++menuIndex;
                            break;
                        }
                        menuIndex = 0;
                        break;
                    }
                    case KEY_LEFT:
                    case KEY_2:
                    case KEY_4:
                    case KEY_UP: {
                        this.upPressed = true;
                        if (menuIndex > 0) {
                            --menuIndex;
                            break;
                        }
                        menuIndex = this.mainMenuItems.length - 1;
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (k) {
                    case KEY_FIRE:
                    case KEY_SOFT_LEFT:
                    case KEY_5: 
                    {
                        switch (menuIndex) {
                            case 0: {
                                GameCanvas.changeState((byte)7);
                                break;
                            }
                            case 1: {
                                GameCanvas.changeState((byte)4);
                                break;
                            }
                            case 2: {
                                GameCanvas.changeState((byte)5);
                                break;
                            }
                            case 3: {
                                GameCanvas.changeState((byte)6);
                                break;
                            }
                            case 4: {
                                // Choosing the last pause-menu row asks for confirmation (state
                                // 72) before leaving to the main menu.
                                GameCanvas.changeState((byte)72);
                            }
                        }
                        menuIndex = 0;
                        break;
                    }
                    case KEY_DOWN:
                    case KEY_8: {
                        if (menuIndex < this.pauseMenuItems.length - 1) {
                            ++menuIndex;
                            break;
                        }
                        menuIndex = 0;
                        break;
                    }
                    case KEY_UP:
                    case KEY_2: {
                        if (menuIndex > 0) {
                            --menuIndex;
                            break;
                        }
                        menuIndex = this.pauseMenuItems.length - 1;
                        break;
                    }
                    case KEY_SOFT_RIGHT: {
                        GameCanvas.changeState((byte)7);
                    }
                }
                break;
            }
            case 4: {
                switch (k) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5: {
                        // Flips sound and starts a random track when it is turned on.
                        soundEnabled = !soundEnabled;
                        if (soundEnabled) {
                            GameCanvas.startMusicFromSave();
                            break;
                        }
                        this.stopMusic();
                        break;
                    }
                    case KEY_SOFT_RIGHT: {
                        GameCanvas.changeState(returnState);
                    }
                }
                break;
            }
            case 5: {
                switch (k) {
                    case KEY_6:
                    case KEY_RIGHT: {
                        // Page turns wrap using the menuPageCount that drawHelpPageNav computed on
                        // the last paint.
                        if (frameCounter < this.menuPageCount - 1) {
                            ++frameCounter;
                            break;
                        }
                        frameCounter = 0;
                        break;
                    }
                    case KEY_4:
                    case KEY_LEFT: {
                        if (frameCounter > 0) {
                            --frameCounter;
                            break;
                        }
                        frameCounter = this.menuPageCount - 1;
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_SOFT_RIGHT: {
                        frameCounter = 0;
                        GameCanvas.changeState(returnState);
                    }
                }
                break;
            }
            case 6: {
                switch (k) {
                    case KEY_SOFT_LEFT:
                    case KEY_SOFT_RIGHT: {
                        GameCanvas.changeState(returnState);
                    }
                }
                break;
            }
            case 7:
            case 43: {
                this.advanceTutorial(k);
                GameScreen.player.onKeyPressed(k);
                break;
            }
            case 8: {
                switch (k) {
                    case KEY_DOWN: {
                        // Three-row cursor kept in frameCounter, wrapping 0 to 2 in both
                        // directions.
                        frameCounter = frameCounter + 1 >= 3 ? 0 : frameCounter + 1;
                        break;
                    }
                    case KEY_UP: {
                        frameCounter = frameCounter - 1 <= -1 ? 2 : frameCounter - 1;
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE: {
                        switch (frameCounter) {
                            case 0: {
                                GameCanvas.changeState((byte)1);
                                break;
                            }
                            case 1: {
                                GameCanvas.changeState((byte)2);
                                break;
                            }
                            case 2: {
                                GameCanvas.changeState((byte)21);
                            }
                        }
                    }
                }
                break;
            }
            case 9: {
                switch (k) {
                    case KEY_SOFT_LEFT: {
                        GameCanvas.changeState((byte)7);
                        break;
                    }
                }
                break;
            }
            case 10: {
                switch (k) {
                    case KEY_FIRE:
                    case KEY_DOWN:
                    case KEY_5:
                    case KEY_8: {
                        // A confirm key starts a one-line scroll only when none is running, so
                        // presses during the scroll are ignored. KEY_0 ends the whole scene at
                        // once through advanceDialog.
                        if (this.dialogScrolling) break;
                        this.dialogScrolling = true;
                        frameCounter = 0;
                        break;
                    }
                    case KEY_0: {
                        this.advanceDialog();
                        this.dialogScrolling = false;
                        frameCounter = 0;
                    }
                }
                break;
            }
            case 17: {
                // Keys are ignored until frame 135 of the intro. After that a key frees the
                // images, prepares menu and dialog data and opens the main menu.
                if (frameCounter >= 135) {
                    Collision.clearAllImages();
                    menuRenderer.initData();
                    this.loadDialogData();
                    GameCanvas.changeState((byte)2);
                }
                break;
            }
            case 22: {
                switch (k) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5: {
                        // Keys are ignored for the first 30 frames of the story. With skipStory
                        // set, the key jumps to the ending text; otherwise it goes to the intro
                        // animation.
                        if (frameCounter <= 30) break;
                        if (this.skipStory) {
                            GameCanvas.changeState((byte)18);
                            this.pendingTexts = null;
                            break;
                        }
                        this.pendingTexts = null;
                        GameCanvas.changeState((byte)17);
                    }
                }
                break;
            }
            case 20: {
                switch (k) {
                    case KEY_DOWN:
                    case KEY_8: {
                        if (frameCounter < 1) {
                            ++frameCounter;
                            break;
                        }
                        frameCounter = 0;
                        break;
                    }
                    case KEY_UP:
                    case KEY_2: {
                        if (frameCounter > 0) {
                            --frameCounter;
                            break;
                        }
                        frameCounter = 1;
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5: {
                        // Both choices free all images first. Retrying refills health and power
                        // and reloads the current stage through state 1.
                        Collision.clearAllImages();
                        switch (frameCounter) {
                            case 0: {
                                GameCanvas.changeState((byte)1);
                                GameScreen.player.health = GameScreen.player.maxHealth;
                                GameScreen.player.power = GameScreen.player.maxPower;
                                break;
                            }
                            case 1: {
                                GameCanvas.changeState((byte)2);
                            }
                        }
                        frameCounter = 0;
                    }
                }
                break;
            }
            case 23: {
                menuRenderer.onSystemMenuKey(k);
                break;
            }
            case 24: {
                menuRenderer.onCharacterKey(k);
                break;
            }
            case 25: {
                menuRenderer.onEquipSlotKey(k);
                break;
            }
            case 26: {
                menuRenderer.onBagKey(k, false);
                break;
            }
            case 28: {
                switch (k) {
                    case KEY_SOFT_RIGHT: {
                        GameCanvas.changeState(returnState);
                    }
                }
                break;
            }
            case 29: {
                menuRenderer.onItemAction(k);
                break;
            }
            case 30:
            case 31: {
                menuRenderer.onSaveKey(k);
                break;
            }
            case 33: {
                switch (k) {
                    case KEY_FIRE:
                    case KEY_SOFT_LEFT:
                    case KEY_5: {
                        // The answer to the music prompt sets soundEnabled, and either way the
                        // startup load screen (34) follows.
                        GameCanvas.soundEnabled = true;
                        GameCanvas.changeState((byte)34);
                        break;
                    }
                    case KEY_SOFT_RIGHT: {
                        GameCanvas.soundEnabled = false;
                        GameCanvas.changeState((byte)34);
                    }
                }
                break;
            }
            case 35: {
                switch (k) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5: {
                        GameCanvas.changeState((byte)36);
                        break;
                    }
                    case KEY_SOFT_RIGHT: {
                        GameCanvas.changeState((byte)23);
                    }
                }
                break;
            }
            case 36: {
                switch (k) {
                    case KEY_LEFT:
                    case KEY_4:
                    case KEY_RIGHT:
                    case KEY_6: {
                        // Toggles between 0 and 1 for the two-choice screen of state 36.
                        frameCounter ^= 1;
                        break;
                    }
                    case KEY_SOFT_RIGHT: {
                        GameCanvas.changeState(returnState);
                    }
                }
                break;
            }
            case 39: {
                menuRenderer.onSystemMenuKey(k);
                break;
            }
            case 44: {
                gameData.keyPress(k);
                switch (k) {
                    case KEY_RIGHT:
                    case KEY_6: {
                        this.lastKeyDir = 1;
                        break;
                    }
                    case KEY_LEFT:
                    case KEY_4: {
                        this.lastKeyDir = 0;
                        break;
                    }
                    case KEY_DOWN:
                    case KEY_8: {
                        this.lastKeyDir = 3;
                        break;
                    }
                    case KEY_UP:
                    case KEY_2: {
                        this.lastKeyDir = 2;
                    }
                }
                break;
            }
            case 45: {
                GameCanvas.changeState((byte)7);
                break;
            }
            case 46: {
                menuRenderer.onBuyKey(k);
                break;
            }
            case 48:
            case 47: {
                menuRenderer.onBuyResultKey(k);
                break;
            }
            case 51:
            case 49: {
                menuRenderer.onEnhanceResultKey(k);
                break;
            }
            case 50: {
                GameCanvas.startMusicFromSave();
                // Restores the interrupted state directly rather than through changeState, so
                // frameCounter, menuIndex and returnState keep the values they had when the game
                // was hidden.
                currentState = this.previousState;
                this.stateSaved = false;
                break;
            }
            case 70: {
                switch (k) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5: {
                        GameCanvas.changeState(returnState);
                        break;
                    }
                    case KEY_SOFT_RIGHT: {
                        GameCanvas.changeState((byte)71);
                    }
                }
                break;
            }
            case 71: {
                switch (k) {
                    case KEY_SOFT_RIGHT: {
                        GameMIDlet.exitGame();
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5: {
                        // Asks the MIDlet to open link 1 and then exits.
                        GameMIDlet.openSiteLink(1);
                        GameMIDlet.exitGame();
                    }
                }
                break;
            }
            case 72: {
                switch (k) {
                    case KEY_SOFT_RIGHT: {
                        GameCanvas.changeState((byte)3);
                        break;
                    }
                    case KEY_SOFT_LEFT: {
                        // Leaving play for the main menu frees all loaded images.
                        Collision.clearAllImages();
                        GameCanvas.changeState((byte)2);
                    }
                }
                break;
            }
            case 73: {
                switch (k) {
                    case KEY_SOFT_LEFT: {
                        GameMIDlet.openSiteLink(0);
                        GameMIDlet.exitGame();
                        break;
                    }
                    case KEY_SOFT_RIGHT: {
                        GameCanvas.changeState((byte)2);
                    }
                }
                break;
            }
            case 80: {
                menuRenderer.onBagKey(k, true);
                break;
            }
            case 81: {
                menuRenderer.onEnhanceKey(k);
            }
        }
    }


    public void keyReleased(int key) {
        // Any release cancels the recorded direction, in every state.
        this.lastKeyDir = -1;
        if (currentState == 7 || currentState == 43) {
            GameScreen.player.onKeyReleased(key);
            this.lastKey = 0;
        }
        // The key's bit in heldKeys is cleared on every release, whatever the current state.
        GameCanvas.clearKeyHeld(key);
    }

    public void drawParticleBox(Graphics g, int x, int y, int w, int h) {
        Draw.drawRegion(24, x + 0, y + 0, 0, 0, 177, 47, 20, (byte)0, 100);
    }

    /**
     * Sorts the queued sprite entries by layer, draws them in that order, and empties the queue so
     * the next frame starts with an empty list.
     */
    private void drawSprites(Graphics g) {
        this.sortSprites();
        int i = 0;
        while (i < Collision.spriteCount) {
            Collision.drawSprite(g, Collision.spriteOrder[i]);
            ++i;
        }
        Collision.spriteCount = 0;
    }

    // 按深度插入排序
    private void sortSprites() {
        // With layers [5, 2, 5] for order [0, 1, 2], i = 1 moves entry 1 ahead, giving [1, 0, 2];
        // at i = 2 the layers 5 and 5 are equal, so nothing moves.
        int j = 0;
        int i = 1;
        while (i < Collision.spriteCount) {
            // Stable insertion sort of the spriteOrder entries, in ascending order of spriteLayer.
            // Equal depths keep their queue order.
            if (Collision.spriteLayer[Collision.spriteOrder[i]] < Collision.spriteLayer[Collision.spriteOrder[i - 1]]) {
                int kind = Collision.spriteOrder[i];
                j = i - 1;
                do {
                    Collision.spriteOrder[j + 1] = Collision.spriteOrder[j];
                } while (--j >= 0 && Collision.spriteLayer[kind] < Collision.spriteLayer[Collision.spriteOrder[j]]);
                Collision.spriteOrder[j + 1] = kind;
            }
            ++i;
        }
        return;
    }

    public void showNotify() {
    }

    /**
     * MIDP calls this when the canvas is hidden. It saves the running state once (stateSaved keeps
     * a repeated call from saving 50 itself), shows the pause screen, stops sound and clears
     * heldKeys so no key stays held.
     */
    public void hideNotify() {
        if (!this.stateSaved) {
            this.previousState = currentState;
        }
        this.stateSaved = true;
        currentState = 50;
        SoundSystem.stop();
        GameCanvas.heldKeys = 0;
    }

    public void drawPlaceholder(int sx, int sy) {
        Draw.drawImage(10, sx, sy, 20, (byte)0, 1);
    }

    /**
     * Draws nested rounded boxes, each inset 1 px from the last; with w 61 the three inner layers
     * are 61, 59 and 57 px wide. With windows set, a black rectangle 2 px larger and a rounded box
     * 1 px larger are drawn first as an outer border.
     */
    public static void drawFrameBox(int x, int y, int w, int h, int layer, boolean windows) {
        if (windows) {
            Draw.drawRect((byte)1, x - 2, y - 2, w + 4, h + 4, true, 20, 0, layer);
            Draw.drawShape((byte)0, x - 1, y - 1, w + 2, h + 2, 4, 4, true, 20, 5765631, layer);
        }
        Draw.drawShape((byte)0, x, y, w, h, 4, 4, true, 20, 10820132, layer);
        Draw.drawShape((byte)0, x + 1, y + 1, w - 2, h - 2, 4, 4, true, 20, 16772191, layer);
        Draw.drawRect((byte)1, x + 2, y + 2, w - 4, h - 4, true, 20, 16744448, layer);
    }

    public void drawTitleStub(int a, int b, int c) {
    }

    /**
     * Draws value, a separator and max as digits from image 96; the separator is the 11th cell, at
     * source x digitW * 10. With value 35, max 120 and digitW 8, the digits sit at x and x + 9,
     * the separator at x + 18 and max starting at x + 27.
     */
    public static void drawGaugeBar(int value, int max, int x, int y, int digitW, int digitH, int layer, int anchor) {
        int digitCount = drawNumber(96, value, x, y, digitW, 1, anchor, layer, digitH, 0);
        Draw.drawRegion(96, x + digitW * digitCount + 2, y, digitW * 10, 0, digitW, digitH, anchor, (byte)0, layer);
        drawNumber(96, max, x + digitW * (digitCount + 1) + 3, y, digitW, 1, anchor, layer, digitH, 0);
    }

    /**
     * Looks the tab up by reference, so only a string identical to one of the literals matches;
     * anything else shows tab 0. The frame is centred on a 176-wide panel at sx + 57, since (176 -
     * 61) / 2 = 57, and the label is cut from image 89 at 13 px per row.
     */
    public void drawTab(int sx, int sy, boolean highlight, String shopMenu) {
        String[] tabs = new String[]{"属性", "背包", "装备", "任务", "技能", "菜单", "合成"};
        int t = 0;
        int i = 0;
        while (i < tabs.length) {
            if (shopMenu == tabs[i]) {
                t = i;
                break;
            }
            ++i;
        }
        int w = 61;
        drawFrameBox(sx + (176 - w) / 2, sy + 0, w, 21, 10, false);
        Draw.drawRegion(89, sx + 63, sy + 4, 0, 13 * t, 49, 13, 20, (byte)0, 20);
    }

    public static void openMenu(String[] list, byte nextState) {
        // The list is shown for about 10 frames in state 40, then control passes to nextState. If
        // returnState is 46, state 80 is used instead.
        menuNextState = nextState;
        menuItems = list;
        GameCanvas.changeState((byte)40);
    }

    public void drawMenu(int sx, int sy) {
        // The list box starts 32 px left of sx and spans the full 240 px screen width.
        GameCanvas.drawListBox(sx - 32, sy - 0, SCREEN_WIDTH, 25 * menuItems.length + 1, menuItems, 20);
        if (++frameCounter > 10) {
            if (returnState == 46) {
                GameCanvas.changeState((byte)80);
            } else {
                GameCanvas.changeState(menuNextState);
            }
        }
    }

    /**
     * Draws nothing while gameData.overlayLevel is above 0. The h argument is replaced by 25 px
     * per item plus 1, so 4 items give 101. Each item is drawn twice, the second time 1 px up and
     * to the left in white, over a shadow copy in a darker colour.
     */
    public static void drawListBox(int x, int y, int w, int h, String[] list, int layer) {
        if (gameData.overlayLevel > 0) {
            return;
        }
        h = 25 * list.length + 1;
        Draw.drawRect((byte)1, x - 0, y - 0, w + 0, h + 0, true, 20, 6371384, layer);
        Draw.drawRect((byte)1, x - 0, y - 0 + 1, w + 0, h + 0 - 2, true, 20, 6371384, layer);
        Draw.drawRect((byte)1, x - 0, y - 0 + 2, w + 0, h + 0 - 4, true, 20, 10975064, layer);
        int i = 0;
        while (i < list.length) {
            Draw.drawText((byte)4, list[i], x + w / 2 + 1, y + 3 + 25 * i + 1, 17, 11711407, layer);
            Draw.drawText((byte)4, list[i], x + w / 2, y + 3 + 25 * i, 17, 16777215, layer);
            ++i;
        }
    }

    public final static String intToString(int x) {
        return new Integer(x).toString();
    }

    public void drawTextLine(int layer, boolean bg, int sx, int sy, String string, int color) {
        // With bg set the text drops 1 px; either way it is drawn one layer above layer.
        Draw.drawText((byte)4, string, sx, bg ? sy + 1 : sy + 0, 20, color, layer + 1);
    }

    public void drawDigitsStub(int a, int b, int c) {
    }

    /**
     * Splits value into decimal digits, least significant first, then draws them from the most
     * significant, digitW + gap apart; the do-while makes 0 draw as one digit. For 305 the array
     * holds [5, 0, 3] and 3, 0, 5 is drawn. Each digit selects source column digit * digitW, so
     * value must be non-negative. Returns the digit count, at most 10 for an int.
     */
    public static int drawNumber(int img, int value, int x, int y, int digitW, int gap, int anchor, int layer, int digitH, int srcY) {
        int t = 0;
        int[] digits = new int[10];
        do {
            digits[t++] = value % 10;
        } while ((value /= 10) > 0);
        int i = 0;
        while (i < t) {
            Draw.drawRegion(img, x + i * (digitW + gap), y, digits[t - 1 - i] * digitW, srcY, digitW, digitH, anchor, (byte)0, layer);
            ++i;
        }
        return t;
    }

    /**
     * Counts with the shared frameCounter, which changeState zeroed on entering play. Any other
     * use of frameCounter while this banner runs would change its timing.
     */
    public void drawBossAlert(int x, int y, int stage) {
        if (this.bannerActive) {
            // The banner starts on frame 4, so its phase runs from 0 to 20. It ends and
            // frameCounter is reset at frame 25.
            if (frameCounter > 3) {
                drawBannerText(x, y, frameCounter - 4, stageNames[stage]);
            }
            ++frameCounter;
            if (frameCounter == 25) {
                this.bannerActive = false;
                frameCounter = 0;
            }
        }
    }

    public void drawBannerText(int x, int y, int phase, String text) {
        int barHeight = 30;
        int centerX = 120;
        int centerY = 160;
        // Phases 0 to 4 widen a 1 px line out from the centre: at phase 2 it is 121 px wide starting
        // 60 px left of centre. Phases 5 to 7 grow it to 30 px in height. From phase 8 on, the
        // full bar and the stage name are shown.
        if (phase <= 4) {
            Draw.drawRect((byte)1, (x + centerX) - SCREEN_WIDTH * phase / 8, y + centerY, 1 + SCREEN_WIDTH * phase / 4, 1, true, 20, 470404, 100);
        } else if (phase < 8) {
            Draw.drawRect((byte)1, x, (y + centerY) - (phase - 4) * barHeight / 8, SCREEN_WIDTH, (phase - 4) * barHeight / 4, true, 20, 470404, 100);
        } else {
            // The full bar spans y + 145 to y + 175 and the stage name is centred 3 px below its
            // top edge.
            Draw.drawRect((byte)1, x, y + centerY - barHeight / 2, SCREEN_WIDTH, barHeight, true, 20, 470404, 100);
            Draw.drawText((byte)4, text, x + centerX, y + centerY - barHeight / 2 + 3, 17, 15724416, 100);
        }
    }

    public void drawMusicPrompt(Graphics g) {
        GameCanvas.clearScreen(g, 0);
        Draw.drawImage(93, TileMap.scrollX + 120 - 15, TileMap.scrollY + 160 - 10, 36, (byte)0, 20);
        Draw.drawText((byte)4, "是否开启音乐", 120, 160, 17, 16771679, 50);
        this.drawSoftKeyLabels("是", "否");
    }

    /**
     * Startup loader that does one job on a set frame: menu data on 3, dialog on 4, animation
     * frames on 6 and the four save slots on 8. On frame 11 it moves to the story scroll (22). The
     * progress bar works as in drawStageLoading.
     */
    public void drawLoadScreen(Graphics g) {
        GameCanvas.clearScreen(g, 0);
        Draw.drawImage(10, TileMap.scrollX, TileMap.scrollY, 20, (byte)0, 0);
        int x0 = TileMap.scrollX + 120 - 48;
        int y0_ = SCREEN_HEIGHT + TileMap.scrollY - 260;
        Draw.drawRegion(76, x0, y0_, 96, 0, 96, 204, 20, (byte)0, 20);
        int x1 = TileMap.scrollX + 120 - 48;
        int y1 = SCREEN_HEIGHT + TileMap.scrollY - 260;
        Draw.drawRegion(76, x1, y1, 0, 0, 96, frameCounter * 204 / 9, 20, (byte)0, 20);
        ++frameCounter;
        switch (frameCounter) {
            case 3: {
                menuRenderer.initData();
                break;
            }
            case 4: {
                this.loadDialogData();
                break;
            }
            case 6: {
                // Each loader returns three arrays, which are cast to the field types in order;
                // FrameData.prepare runs only after all three sets are assigned.
                Object[] o = FrameData.loadShortFrames("role.dat");
                FrameData.roleIndex = (short[])o[0];
                FrameData.roleFrames = (short[][])o[1];
                FrameData.roleSizes = (short[])o[2];
                o = FrameData.loadShortFrames("role2.dat");
                FrameData.role2Index = (short[])o[0];
                FrameData.role2Frames = (short[][])o[1];
                FrameData.role2Sizes = (short[])o[2];
                o = FrameData.loadByteFrames("role3.dat");
                FrameData.role3Index = (short[])o[0];
                FrameData.role3Frames = (short[][])o[1];
                FrameData.role3Flags = (byte[])o[2];
                FrameData.prepare();
                break;
            }
            case 8: {
                menuRenderer.loadGame(0, false);
                menuRenderer.loadGame(1, false);
                menuRenderer.loadGame(2, false);
                menuRenderer.loadGame(3, false);
                break;
            }
            case 11: {
                GameCanvas.changeState((byte)22);
                break;
            }
        }
    }

    /**
     * Puts every progress field back to a new-game value: gold 1000, level 1, stage 0, tasks
     * reset, and scripts, bag and equipment emptied. applyStats runs after the level and equipment
     * reset, so the stats it derives match the fresh state.
     */
    public void resetGame() {
        System.out.println("in");
        tutorialActive = false;
        gameData.storyStage = 0;
        gameData.bossActive = false;
        gameData.companionActive = false;
        gameData.bossAlive = true;
        gameData.respawnCount = 0;
        gameData.stepCount = 0;
        InventoryScreen.gold = 1000;
        TaskManager.resetTaskTable();
        GameScreen.player.exp = 0;
        InventoryScreen.saveFlag = 1;
        InventoryScreen.statBonuses = new int[]{0, 0};
        InventoryScreen.quickSlots = new byte[]{0, 1};
        int i = 0;
        while (i < gameData.scriptDone.length) {
            gameData.scriptDone[i] = 0;
            ++i;
        }
        for (i = 0; i < InventoryScreen.bag.length; ++i) {
            InventoryScreen.bag = new byte[40][6 * 2 + 3];
        }
        for (i = 0; i < InventoryScreen.equipped.length; ++i) {
            InventoryScreen.equipped = new byte[5][6 * 2 + 3];
        }
        GameScreen.stage = 0;
        GameScreen.player.level = 1;
        gameData.enemies = null;
        GameScreen.player.upgradePoints = 0;
        menuRenderer.applyStats();
        i = 0;
        // Sets scriptStep to the first script not yet done; since the loop above zeroed them all,
        // this is 0 whenever scriptDone has any entries.
        while (i < gameData.scriptDone.length) {
            if (gameData.scriptDone[i] == 0) {
                gameData.scriptStep = i;
                break;
            }
            ++i;
        }
    }

    /**
     * Plays the intro as a timeline on frameCounter. Frames 1 to 14, 19 to 36, 42 to 56 and 57 to
     * 83 are four scenes; from 84 to 135 the title slides in; after 135 the prompt text is shown;
     * at 170 it opens the main menu by itself. Frame 0 and the gaps between scenes show only the
     * black clear.
     */
    public void drawIntroAnim(Graphics g) {
        GameCanvas.clearScreen(g, 0);
        byte[][] b ={
                {
                    0,0,60,89
                },
                {
                    60,0,48,81
                },
                {
                    109,0,22,27
                }
        };
        byte[][] c ={
                {
                    0,0,15,38
                },
                {
                    15,0,16,29
                },
                {
                    31,0,16,15
                }
        };


        if(frameCounter>0&&frameCounter<=14){
            Draw.drawImage(105, 120 , 160, 3, (byte)0, 1);
            Draw.drawImage(108, 120+60 , 160-10, 3, (byte)0, 2);
            byte[] order={2,1,0};
            if(frameCounter>=1&&frameCounter<2) Draw.drawPartByte(109, 240 , 108, b[order[2]], 3, (byte)0, 1);
            else if(frameCounter>=2&&frameCounter<3) Draw.drawPartByte(109, 220 , 100, b[order[2]], 3, (byte)0, 1);
            else if(frameCounter>=3&&frameCounter<4) Draw.drawPartByte(109, 200 , 100, b[order[2]], 3, (byte)0, 1);
            else if (frameCounter>=4&&frameCounter<=14){
                Draw.drawPartByte(109, 200 , 100, b[order[1]], 3, (byte)0, 1);
                Draw.drawPartByte(109, 200, 130, b[order[0]], 3, (byte)0, 8);
                if(frameCounter>=9&&frameCounter<=14) {
                    // Black bars close in from top and bottom, 32 px a frame from 50: at frame 14
                    // each bar is 50 + 5 * 32 = 210 px tall, so together they cover the 320 px
                    // screen.
                    Draw.drawRect((byte)1, 0,0,SCREEN_WIDTH, 50+(frameCounter-9)*32,true,20,0,10);
                    Draw.drawRect((byte)1, 0, SCREEN_HEIGHT,SCREEN_WIDTH, 50+(frameCounter-9)*32,true,36,0,10);
                }
            }
            else{
                Draw.drawRect((byte)1, 0,0,SCREEN_WIDTH, SCREEN_HEIGHT,true,20,0,9);
            }
        }
        
        if(19<=frameCounter&&frameCounter<=36){
            Draw.drawImage(106, 60 +60 , 160, 3, (byte)0, 1);
            if(19<=frameCounter&&frameCounter<=24){
                Draw.drawImage(123, 150 , 180, 3, (byte)0, 11);
                if(19<=frameCounter&&frameCounter<=23) {
                    // The bars open again: at frame 19 each is 160 - 32 = 128 px tall, and by
                    // frame 23 they are 0.
                    Draw.drawRect((byte)1, 0,0,SCREEN_WIDTH, 160-(frameCounter-18)*32,true,20,0,10);
                    Draw.drawRect((byte)1, 0, SCREEN_HEIGHT,SCREEN_WIDTH, 160-(frameCounter-18)*32,true,36,0,10);
                }
            }
            else if (frameCounter>=25&&frameCounter<26){
                Draw.drawImage(124, 130, 130, 3, (byte)0, 11);
            }
            else if (frameCounter>=26&&frameCounter<27){
                Draw.drawImage(125, 160, 170, 3, (byte)0, 11);
            }
            else if (frameCounter>=27&&frameCounter<28) {
                Draw.drawImage(126, 90, 165, 3, (byte)0, 11);
            }
            else if (frameCounter>=28&&frameCounter<29) {
                Draw.drawImage(127, 120, 130, 3, (byte)0, 11);
            }
            else if (frameCounter>=29&&frameCounter<30) {
                Draw.drawImage(128, 165, 160, 3, (byte)0, 11);
            }
            else if (frameCounter>=30&&frameCounter<31) {
                Draw.drawImage(129, 170, 180, 3, (byte)0, 11);
            }
            else if (frameCounter>=31&&frameCounter<=36){
                Draw.drawImage(123, 150, 180, 3, (byte)0, 9);

                Draw.drawRect((byte)1, 0,0,SCREEN_WIDTH, 50+(frameCounter-31)*32,true,20,0,10);
                Draw.drawRect((byte)1, 0, SCREEN_HEIGHT,SCREEN_WIDTH, 50+(frameCounter-31)*32,true,36,0,10);
            }
            else{
                Draw.drawRect((byte)1, 0,0,SCREEN_WIDTH, SCREEN_HEIGHT,true,20,0,9);
            }
        }
        
        if(frameCounter>=42&& frameCounter <=56){
            Draw.drawImage(107, 60 +60 , 160, 3, (byte)0, 1);
            Draw.drawRect((byte)1, 0,0,SCREEN_WIDTH, 50,true,20,0,10);
            Draw.drawRect((byte)1, 0, SCREEN_HEIGHT,SCREEN_WIDTH, 50,true,36,0,10);


            if(frameCounter>=42&& frameCounter <=48){
                // At frame 42 each bar is 160 - 26 = 134 px, and by frame 48 it has shrunk to 160
                // - 182 = -22, so the bars are gone.
                Draw.drawRect((byte)1, 0,0,SCREEN_WIDTH, 160-(frameCounter-41)*26,true,20,0,10);
                Draw.drawRect((byte)1, 0, SCREEN_HEIGHT,SCREEN_WIDTH, 160-(frameCounter-41)*26,true,36,0,10);
            }
            else if(frameCounter>=49&& frameCounter <=56){
                byte[] order={0,1,2};
                if(frameCounter==49){
                    Draw.drawPartByte(159, 60 +60 , 160-90, c[order[0]], 3, (byte)0, 10);
                }
                else if(frameCounter>=50&& frameCounter <=51) Draw.drawPartByte(159,  60 +60 , 160-50+(frameCounter-50)*30, c[order[1]], 3, (byte)0, 10);
                else if(frameCounter==52)
                    Draw.drawPartByte(159,  60 +60 , 160, c[order[2]], 3, (byte)0, 10);
                else if(frameCounter==53)
                    Draw.drawImage(160,  60 +60 , 160+20, 3, (byte)0, 10);
                else if(frameCounter==54)
                    Draw.drawImage(161,  60 +60 , 160+20, 3, (byte)0, 10);
                else if(frameCounter==55)
                    Draw.drawImage(162,  60 +60 , 160+20, 3, (byte)0, 10);
                else if(frameCounter==56)
                    Draw.drawImage(163,  60 +60 , 160+20, 3, (byte)0, 10);
            }
        }
        if(57<=frameCounter&&frameCounter<=83) {
            Draw.drawImage(107, 60 +60 , 160, 3, (byte)0, 9);
            if (57<=frameCounter&&frameCounter<=60) {
                Draw.drawRect((byte) 1, 0, 0, SCREEN_WIDTH, 50-(frameCounter-56)*21, true, 20, 0, 10);
                Draw.drawRect((byte) 1, 0, SCREEN_HEIGHT, SCREEN_WIDTH, 50-(frameCounter-56)*21, true, 36, 0, 10);
            }
            else if(61<=frameCounter&&frameCounter<=64) Draw.drawImage(104,  0 +(frameCounter-61)*24, 140, 3, (byte)0, 9);
            else if(65<=frameCounter&&66>=frameCounter) Draw.drawImage(104,  60+(frameCounter-65)*12, 140, 3, (byte)0, 9);
            else if(67<=frameCounter&&frameCounter<=71){
                Draw.drawImage(104, 72, 140, 3, (byte)0, 9);
                Draw.drawImage(103, 80, 0+(frameCounter-67)*15, 3, (byte)0, 9);
            }
            else if(72<=frameCounter&&frameCounter<=73){
                Draw.drawImage(104, 72, 140, 3, (byte)0, 9);
                Draw.drawImage(103, 80, 50+(frameCounter-72)*10, 3, (byte)0, 9);
            }
            else if(74<=frameCounter&&frameCounter<=83){
                Draw.drawImage(104, 72, 140, 3, (byte)0, 9);
                Draw.drawImage(103, 80, 60, 3, (byte)0, 9);
                // The image falls toward rest with y = 160 + 210 / (frameCounter - 73): 370 at
                // frame 74, 265 at 75 and 181 at 83, close to the 179 used from frame 84.
                Draw.drawImage(110, 120, 160+210/(frameCounter-73), 3, (byte)0, 9);
            }
        }

        else if(84<=frameCounter&&frameCounter<=135) {
            Draw.drawImage(101, titleScrollX, 160, 3, (byte)0, 10);

            Draw.drawImage(107, 60 +60 , 160, 3, (byte)0, 9);
            Draw.drawImage(104, 72, 140, 3, (byte)0, 9);
            Draw.drawImage(103, 80, 60, 3, (byte)0, 9);
            Draw.drawImage(110, 120, 160+19, 3, (byte)0, 9);
            // Moves 6 px a frame from -50 and stops at 46, the same x the last phase uses.
            titleScrollX+=6;
            if(titleScrollX>=46) titleScrollX=46;
        }
        else if (frameCounter>135){
            Draw.drawImage(101, 46, 160, 3, (byte)0, 10);

            Draw.drawImage(107, 60 +60 , 160, 3, (byte)0, 9);
            Draw.drawImage(104, 72, 140, 3, (byte)0, 9);
            Draw.drawImage(103, 80, 60, 3, (byte)0, 9);
            Draw.drawImage(110, 120, 160+19, 3, (byte)0, 9);

            Draw.drawText((byte)4, "按任意键进入", 110+20, 310, 1 | 0x20, 16777215, 21);
        }
        if(++frameCounter==170){
            GameCanvas.changeState((byte)2);
        }
    }

    // 按键码对应 heldKeys 中的位
    public static int keyToBit(int key) {
        switch (key) {
            case KEY_RIGHT: {
                return 8;
            }
            case KEY_SOFT_LEFT: {
                return 16;
            }
            case KEY_SOFT_RIGHT: {
                return 32;
            }
            case KEY_LEFT: {
                return 4;
            }
            case KEY_UP: {
                return 1;
            }
            case KEY_DOWN: {
                return 2;
            }
            case KEY_FIRE: {
                return 64;
            }
            case KEY_5: {
                return 4096;
            }
            case KEY_6: {
                return 8192;
            }
            case KEY_8: {
                return 32768;
            }
            case KEY_2: {
                return 512;
            }
            case KEY_4: {
                return 2048;
            }
            case KEY_7: {
                return 16384;
            }
            case KEY_3: {
                return 1024;
            }
            case KEY_9: {
                return 65536;
            }
            case KEY_1: {
                return 256;
            }
            case KEY_0: {
                return 128;
            }
        }
        return 0;
    }

    public static boolean isKeyHeld(int key) {
        return (GameCanvas.heldKeys & GameCanvas.keyToBit(key)) != 0;
    }

    public static void setKeyHeld(int key) {
        GameCanvas.heldKeys |= GameCanvas.keyToBit(key);
    }

    public static void clearKeyHeld(int key) {
        GameCanvas.heldKeys &= ~GameCanvas.keyToBit(key);
    }

    /**
     * Blacks out everything outside the window (x, y, w, h) at layer 100. For menuX = scrollX +
     * 32, menuY = scrollY + 50 and a 176x204 window, the top band is 50 px, the bottom band 320 -
     * 254 = 66 px, and the side bands 32 px each.
     */
    public void maskOutsideRect(int x, int y, int w, int h) {
        Draw.drawRect((byte)1, TileMap.scrollX, TileMap.scrollY, SCREEN_WIDTH, y - TileMap.scrollY, true, 20, 0, 100);
        Draw.drawRect((byte)1, TileMap.scrollX, y + h, SCREEN_WIDTH, SCREEN_HEIGHT - (y - TileMap.scrollY + h), true, 20, 0, 100);
        Draw.drawRect((byte)1, TileMap.scrollX, TileMap.scrollY, x - TileMap.scrollX, SCREEN_HEIGHT, true, 20, 0, 100);
        Draw.drawRect((byte)1, x + w, TileMap.scrollY, SCREEN_WIDTH - (x - TileMap.scrollX + w), SCREEN_HEIGHT, true, 20, 0, 100);
    }

    /**
     * Starts the tutorial from its first step on stage 0 and enters loading, which opens into
     * state 43 because tutorialActive is set.
     */
    public void new_game() {
        tutorialStep = 0;
        tutorialActive = true;
        GameScreen.stage = 0;
        GameCanvas.changeState((byte)1);
    }

    /**
     * One tutorial frame. Power is refilled each frame so that skill steps can always be tried,
     * then the model advances. Hints and step checks run only while the player is not in states 11
     * to 14 or 20 and no transition or overlay is active; in every case the scene is rendered.
     */
    public void drawTutorial(Graphics g) {
        GameScreen.player.power = GameScreen.player.maxPower;
        gameData.tick();
        if(GameScreen.player.state!=12&&GameScreen.player.state!=13&&GameScreen.player.state!=11&&GameScreen.player.state!=20&&GameScreen.player.state!=14
                && gameData.transitionTimer <= 0 && gameData.overlayLevel <= 0) {
            if(tutorialStep==0){
                GameCanvas.drawListBox(TileMap.scrollX, TileMap.scrollY + 100, SCREEN_WIDTH, 26, new String[]{"欢迎来到三国的世界", "让我们先熟悉下游戏的操作", "请按照提示操作", "按5键继续"}, 200);
            }
            // Steps 1 to 7 show tutorialTexts[step - 1], so step 1 shows the first prompt; step 7
            // also adds the objective box.
            if(tutorialStep>0&&tutorialStep<8&&gameData.overlayLevel<2) {
                GameCanvas.drawListBox(TileMap.scrollX, TileMap.scrollY + 100, SCREEN_WIDTH, 26, new String[]{tutorialTexts[tutorialStep - 1]}, 200);
            }
            if(tutorialStep==7){
                GameCanvas.drawListBox(TileMap.scrollX, TileMap.scrollY + 100, SCREEN_WIDTH, 26, new String[]{"将前方怪物打死"}, 10);
            }
            // Enemies are loaded once, as soon as the player leaves state 20; the step then moves
            // to 9 so that this runs only once.
            if(tutorialStep==8){
                if(GameScreen.player.state!=20){
                    gameData.loadEnemies(GameScreen.stage);
                    tutorialStep=9;
                }
            }
            if(tutorialStep==9){
                // Step 9 waits for the first enemy to reach state 19 before showing the exit hint.
                if(gameData.enemies[0].state==19){
                    tutorialStep=10;
                }
            }
            if(tutorialStep==10){
                GameCanvas.drawListBox(TileMap.scrollX, TileMap.scrollY + 100, SCREEN_WIDTH, 26, new String[]{"基本功能都应该知道了吧", "下面从右面的箭头处过关"}, 20);
                GameScreen.camera.drawExitArrow(TileMap.mapSize[0] * TileMap.tileWidth - 40,
                        TileMap.mapSize[1] * TileMap.tileHeight - 72, true);
                // Crossing within 30 px of the map's right edge ends the tutorial: the stage
                // transition (15) starts toward stage 1 and tutorialActive is cleared.
                if (GameScreen.player.posX > (short)(TileMap.mapSize[0] * TileMap.tileWidth) - 30) {
                    GameCanvas.changeState((byte)15);
                    gameData.lastStage = GameScreen.stage;
                    gameData.nextStage = 1;
                    tutorialActive = false;
                }
            }
            switch (tutorialStep) {
                case 1: {
                    this.drawKeyHint(GameScreen.player.posX - 28, GameScreen.player.posY, 4);
                    this.drawKeyHint(GameScreen.player.posX + 22, GameScreen.player.posY, 6);

                    break;
                }
                case 2: {
                    this.drawKeyHint(GameScreen.player.posX + 1, GameScreen.player.posY - 30, 2);
                    break;
                }
                case 3: {
                    if (GameScreen.player.state == 6 || GameScreen.player.state == 7) {
                        this.drawKeyHint(GameScreen.player.posX + 1, GameScreen.player.posY + 10 + 10, 5);
                    } else {
                        this.drawKeyHint(GameScreen.player.posX + 1, GameScreen.player.posY - 30, 2);
                    }
                    // Step 3 advances here, when the player reaches state 25, rather than in
                    // advanceTutorial, which has no case for step 3.
                    if (GameScreen.player.state == 25) {
                        tutorialStep = 4;
                    }
                    break;
                }
                case 4: {
                    this.drawKeyHint(GameScreen.player.posX + 1, GameScreen.player.posY - 30, 7);
                    break;
                }
                case 5: {
                    this.drawKeyHint(GameScreen.player.posX + 1, GameScreen.player.posY - 30, 9);
                    break;
                }
                case 6: {
                    this.drawKeyHint(GameScreen.player.posX + 1, GameScreen.player.posY - 30, 7);
                    break;
                }
                case 7: {
                    this.drawKeyHint(GameScreen.player.posX + 1, GameScreen.player.posY - 30, 0);
                    break;
                }
            }
            gameData.render(g, true);
            return;
        }
        gameData.render(g, true);
    }

    /**
     * Moves the tutorial on when the expected key for the current step is pressed; steps 4 to 7
     * also require the player to be in state 9. Returns false in every case.
     */
    public boolean advanceTutorial(int key) {
        switch (tutorialStep) {
            case 0: {
                if (key == KEY_5 || key == KEY_FIRE) {
                    tutorialStep = 1;
                    break;
                }
                break;
            }
            case 1: {
                if (key != KEY_4 && key != KEY_6 && key != KEY_LEFT && key != KEY_RIGHT) break;
                tutorialStep = 2;
                break;
            }
            case 2: {
                if (key != KEY_2 && key != KEY_UP) break;
                tutorialStep = 3;
                break;
            }
            case 4: {
                if (key != KEY_7 || GameScreen.player.state != 9) break;
                tutorialStep = 5;
                break;
            }
            case 5: {
                if (key != KEY_9 || GameScreen.player.state != 9) break;
                tutorialStep = 6;
                break;
            }
            case 6: {
                if (key != KEY_7 || GameScreen.player.state != 9) break;
                tutorialStep = 7;
                break;
            }
            case 7: {
                if (key != KEY_0 || GameScreen.player.state != 9) break;
                tutorialStep = 8;
            }
        }
        return false;
    }

    /**
     * Blinks by skipping the frame whenever tickCounter / 2 is even, so the hint shows on 2 frames
     * out of 4. The digit is found in indices to pick an 18 px column of image 70: 7 is at index
     * 5, so source x 90. A digit not in the list uses column 0.
     */
    public void drawKeyHint(int x, int y, int digit) {
        if (tickCounter / 2 % 2 == 0) {
            return;
        }
        int column = 0;
        byte[] indices = new byte[]{2, 4, 6, 8, 5, 7, 9, 0};
        int i = 0;
        while (i < indices.length) {
            if (indices[i] == digit) {
                column = i;
                break;
            }
            ++i;
        }
        Draw.drawRegion(70, x, y, column * 18, 0, 18, 18, 36, (byte)0, 50);
    }
}
