/*
 * Runs the play screen of a stage. The player, enemies, boss and companion are Hero objects, while
 * enemy shots, hero shots, pickups and effects are int-array records kept in static Vectors.
 * loadStep sets a stage up in steps 2 and 4 to 9. tick advances scripts, enemies, shots, player
 * and camera and ends in checkStageExit. render draws everything, calling runScript first and the
 * collision pass updateAll near the end. Cut-scenes run as timelines: checkScript picks the first
 * zero in scriptDone, triggerScript opens it, runScript acts on exact scriptTicks values and
 * finishScript marks it done.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {

    static GameCanvas game;
    static TileMap camera;
    /**
     * Holds one Hero per spawn record from loadEnemies, or null when the stage has no table or
     * load step 7 skips it. respawnEnemies, allEnemiesDead and several script cases index it
     * without checking for null.
     */
    Hero[] enemies;
    /**
     * Holds the chosen spawn table only while loadEnemies runs; that method sets it back to null
     * before returning.
     */
    short[][] enemySpawns;
    /**
     * Created by spawnBoss on stage 19; checkBossRange, drawBossHud and script steps 22 and 23
     * read it.
     */
    Hero boss;
    /**
     * Replaced on every spawnCompanion call. tick paints it on each stage-16 frame, and script
     * steps 18, 19, 20 and 24 drive it.
     */
    Hero companion;
    /**
     * Holds nine-int records built by addEntry. checkPlayerHits tests them against the player, and
     * drawSpecial appends to this list while drawEntries may be walking it.
     */
    static Vector enemyShots;
    /**
     * Holds ten-int records from addPickup; load step 4 swaps in an empty list through
     * resetPickups.
     */
    static Vector pickups;
    /**
     * Uses the same record layout as enemyShots; checkHeroShotHits tests these records against
     * every enemy still in play.
     */
    static Vector heroShots;
    /**
     * Index of the stage in play. It picks the spawn table, the script steps that may fire and the
     * exit rule. checkStageExit does nothing for 22 or more, and drawCredits sets it back to 0.
     */
    static byte stage = 0;
    static byte stageSub = 0;
    static Random random = new Random();
    static int frameCounter = 0;
    /**
     * The constructor sets this to the GameScreen built most recently.
     */
    static GameScreen instance;
    int timer = 999;
    /**
     * The hero, shared statically. Most checks in this class compare its box, state and frameId
     * against enemies and shots.
     */
    static Hero player;
    static TaskManager taskManager;
    /**
     * Five slots that checkItemHits reads on stage 0 through posX, posY and state. Load step 2
     * sets the array itself to null.
     */
    static SpriteAnimator[] items = new SpriteAnimator[5];
    boolean paused = false;
    /**
     * While this is 1 or more, tick skips enemy, shot and cycle updates, and render skips the HUD
     * and clears the screen. tick lowers it by one per call, and load step 2 resets it to 0.
     */
    int transitionTimer;
    /**
     * Story progress that decides where stages 1, 9 and 21 lead. checkStageExit moves it from 0 up
     * to 5 and sets 6 after stage 20. Script steps 4, 12 and 13 and the stage-9 spawn position
     * also read it.
     */
    byte storyStage = 0;
    boolean bossActive = false;
    boolean companionActive = false;
    /**
     * Load step 5 clears this on stage 19, and script step 23 sets it again when the player
     * reaches the boss. While it is false, checkBossRange ends play once the boss is outside its
     * range.
     */
    boolean bossAlive = true;
    /**
     * Counts respawns on stage 20. tick calls respawnEnemies only while this is at most 40, and
     * one call can add up to four, so it tops out at 44. Script step 25 needs it at 40 or more.
     */
    byte respawnCount = 0;
    /**
     * Load step 5 resets this on stage 21, and render raises it once per call while storyStage is
     * 1 on that stage.
     */
    int stepCount = 0;
    byte menuIndex = 0;
    int[] palette = {16777215, 15724391, 13264879, 3667025, 3429074};
    /**
     * checkStageExit writes lastStage and nextStage together whenever it requests state 15;
     * nextStage 99 is set after the final stage-21 scene.
     */
    byte lastStage;
    byte nextStage;
    int stepTimer = 0;
    byte unused;

    static short unusedShort = 0;
    // HUD frame and bar source rectangles: {x, y, w, h}
    int[][] hudRects = {{0, 0, 134, 47}, {1, 0, 64, 3}, {1, 4, 68, 3}, {1, 8, 53, 3}};
    public static final byte actionRun = 1;
    public static final byte actionHold = 2;
    public static final byte actionDodge = 6;
    public static final byte actionAttack = 8;
    public static final byte actionMenu = 13;
    public static final byte actionReserve15 = 15;
    public static final byte actionGrab = 19;
    public static final byte actionUse = 20;
    public static final byte actionSpecial = 21;
    public static final byte actionCast = 27;
    public static final byte actionHeal = 22;
    public static final byte actionBomb = 23;
    public static final byte actionShield = 24;
    public static final byte actionBurst = 26;
    public static final byte actionDown = 30;
    public static final byte actionPause = 31;
    public static final byte actionGuard = 32;
    public static final byte actionStart = 33;
    public static final byte actionSpin = 34;
    public static final byte actionPush = 35;
    public static final byte actionPull = 36;
    public static final byte actionTurn = 37;
    public static final byte actionRoll = 38;
    public static final byte actionDrop = 39;
    public static final byte actionBack = 40;
    /**
     * Holds effect records from addEffect and addEffectExt. drawScene advances each record one
     * frame per call and removes it when its run ends.
     */
    public static Vector sceneEffects = new Vector();
    static byte keyState = 0;
    public static final byte keyPress = 1;
    public static final byte keyRepeat = 2;
    public static final byte keyM = 12;
    public static final byte keyHold = 13;
    public static final byte keyRelease = 14;
    public static final byte keyHeld = 15;
    public static final byte keyNext = 16;
    public static final byte keyPrev = 3;
    public static final byte keyCode = 4;
    public static final byte keyChar = 5;
    public static final byte keyX = 6;
    public static final byte keyY = 7;
    public static final byte keyQ = 8;
    public static final byte keyZ = 20;
    public static final byte actionWarp = 9;
    public static final byte actionMove = 11;
    public static final byte keyGoto = 17;
    public static final byte keyA2 = 10;
    public static final byte actionKeyA = 52;
    public static final byte actionKeyB = 53;
    public static final byte actionKeyC = 54;
    public static final byte actionKeyD = 55;
    public static final byte actionKeyE = 56;
    public static final byte actionKeyF = 57;
    public static final byte actionKeyG = 58;
    public static final byte actionKeyH = 59;
    /**
     * Index of the active or next script step. checkScript sets it to the first zero in scriptDone
     * and leaves it unchanged when every entry is 1.
     */
    int scriptStep;
    /**
     * Frames since the current step began. It rises by one per runScript or checkScript call made
     * in state 7 and by one in startScene; triggerScript and finishScript reset it to 0.
     */
    int scriptTicks;
    /**
     * One flag per script step, 31 in all. Entries 0 to 19 start at 1, so the first pending step
     * is 20, which checkScript fires only on stage 16. Load step 5 clears entries 22 and 24 so
     * that stages 19 and 20 run those steps again.
     */
    byte[] scriptDone = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * True from triggerScript until finishScript. While it is set, checkScript starts nothing new,
     * render skips checkBossRange and tick stops respawns; load step 7 clears it.
     */
    boolean scripting;

    public static final byte unusedFlag = 0;

    public static final byte actionLeft = 1;
    public static final byte actionRight = 2;
    public static final byte actionJump = 3;
    public static final byte actionFire = 4;
    public static final byte actionSelect = 5;
    public static final byte actionUp = 6;

    public static final byte actionSkill = 7;
    public static final byte actionReserve8 = 8;
    public static final byte actionReserve9 = 9;

    public static final byte nullTable = 35;
    /**
     * Length of the particle arrays; initParticles allocates them with this size.
     */
    public static byte particleCount = 40;
    /**
     * One position pair per particle, next to the matching velocity pairs. Both arrays stay null
     * until initParticles, and updateParticles returns early while they are null.
     */
    public static int[][] particlePos;
    public static int[][] particleVel;
    /**
     * Horizontal drift: 25 when the player faced left at initParticles, otherwise -25.
     */
    public static byte particleDir = 20;
    /**
     * Height used for the starting band of odd particles and for the off-view test in
     * updateParticles.
     */
    int viewHeight = 320;
    int screenHeight = 240;
    /**
     * Particles respawn only while this is above 0; load step 2 sets it to 0.
     */
    int cameraX = 0;
    byte[] particleKind = new byte[particleCount];

    /**
     * Raised by startScene and reset to 0 by resetPlayer.
     */
    int sceneCounter;
    int sceneStep;
    /**
     * When true, updateEnemies returns without updating any enemy; drawing and hit checks still
     * run.
     */
    boolean frozen;
    // While above 0, list boxes and the tutorial's prompts are held back.
    int overlayLevel = 0;
    // When set, a finished dialogue goes on in state 12 instead of play state 7.
    boolean holdAfterDialog = false;
    int flashFrames;
    /**
     * applyShake copies this into TileMap.shakeTimer.
     */
    int shakeFrames;

    /**
     * Current page step of drawCredits, advanced in steps of 10 from 0 to 120.
     */
    byte creditsIndex = 0;
    boolean creditsDone = false;
    /**
     * Lines of the page being shown. drawCredits sets it before drawing it on every call that gets
     * past the isAnimating check.
     */
    String[] creditsLines = null;

    int unusedCounter;

    /**
     * Assigns the static instance, game and camera before building the hero and task manager, each
     * of which gets this screen. Because these fields are static, a later GameScreen replaces them
     * for every static method here, such as drawPickups, which draws through camera.
     */
    public GameScreen() {
        instance = this;
        game = GameCanvas.instance;
        camera = new TileMap(GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, this);
        player = new Hero(this);
        taskManager = new TaskManager(this);
    }


    /**
     * Partial Fisher-Yates shuffle that works in place on values and returns its first n entries.
     * Position i is swapped with a random index in [i, values.length), so the caller's array is
     * reordered too. n must not exceed values.length. Example: n=2 over {5,6,7}: i=0 may swap with
     * index 2, giving {7,6,5}; i=1 then picks index 1 or 2.
     */
    public static int[] shuffle(int n, int[] values) {

        int[] picked = new int[n];
        for (int i = 0; i < n; i++) {
            // i stays below values.length because n may not exceed it, so the range [i, length)
            // always holds at least one index.
            int k = randomRange(i, values.length);

            // picked[i] serves as the temporary for the swap of values[i] and values[k].
            picked[i] = values[i];
            values[i] = values[k];
            values[k] = picked[i];

            // Re-read after the swap so the returned slot matches values[i].
            picked[i] = values[i];
        }
        return picked;
    }

    /**
     * Carries out one numbered setup step for the current stage; steps other than 2 and 4 to 9 do
     * nothing. Later steps use what earlier ones set: step 4 makes the shot and pickup lists that
     * tick and render walk, step 6 places the player, step 7 builds the enemies, and step 8 adds
     * the stage-19 boss before camera.enterLevel.
     */
    public void loadStep(int step) {
        switch (step) {
            case 2:
                this.clearItems();
                // Zeroing the transition lets tick update enemies and lets render draw the HUD
                // from the first frame.
                this.transitionTimer = 0;
                this.cameraX = 0;
                break;
            case 4:
                this.paused = false;
                sceneEffects.removeAllElements();
                Collision.clearAllImages();
                // The Vectors are replaced rather than emptied, so every shot left over from the
                // previous stage is dropped.
                enemyShots = new Vector();
                heroShots = new Vector();
                // Image 58 is the sheet drawPickups uses for health and power pickups.
                Collision.getImage(58);
                this.resetPickups();
                break;
            case 5:
                // Several ids here match draw calls in this class: 13 and 14 for the HUD bars and
                // frame, 68 and 69 for the skill icon, 40 for effects 1 and 2, 57 and 60 for
                // shots, 149 to 152 for the wide and tall entries, and 156 for effect 22. The
                // return value of getImage is dropped, so each call is made only for its effect.
                Collision.getImage(2);
                Collision.getImage(130);
                Collision.getImage(0);
                Collision.getImage(1);
                Collision.getImage(3);
                Collision.getImage(4);
                Collision.getImage(13);
                Collision.getImage(14);
                Collision.getImage(40);
                Collision.getImage(149);
                Collision.getImage(150);
                Collision.getImage(151);
                Collision.getImage(152);
                Collision.getImage(156);
                Collision.getImage(60);
                Collision.getImage(68);
                Collision.getImage(69);
                Collision.getImage(119);
                Collision.getImage(167);
                Collision.getImage(132);
                Collision.getImage(41);
                Collision.getImage(59);
                Collision.getImage(115);
                Collision.getImage(57);
                // stepCount counts render calls on stage 21 while storyStage is 1, so it starts
                // again from 0 here.
                if (stage == 21) {
                    this.stepCount = 0;
                }
                // The chase stage starts with no boss in play and bossAlive false, and script step
                // 22 is armed again; load step 8 then spawns the boss.
                if (stage == 19) {
                    this.bossActive = false;
                    this.bossAlive = false;
                    scriptDone[22] = 0;
                }
                // Stage 20 starts its respawn count over and arms script step 24 again, which
                // loads that stage's four enemies.
                if (stage == 20) {
                    this.respawnCount = 0;
                    scriptDone[24] = 0;
                }
                // A tutorial replayed after a death goes back to its step 8, which brings the
                // practice enemy in again: load step 7 gives stage 0 none.
                if (stage == 0 && GameCanvas.tutorialStep == 9) {
                    GameCanvas.tutorialStep = 8;
                }
                break;
            case 6:
                player.enterStage(stage);
                // The companion is placed at x 420, y 239, the same ground height that stage 16's
                // spawn table uses.
                if (stage == 16) {
                    this.spawnCompanion((short) 420, (short) 239);
                }
                break;
            case 7:
                // Stages 0, 15, 16 and 20 get no enemies here. Their scripts call loadEnemies
                // themselves, or nothing ever does.
                if (stage != 15 && stage != 16 && stage != 20 && stage != 0) {
                    this.loadEnemies(stage);
                } else {
                    this.enemies = null;
                }
                // Ends any script left open, so checkScript can pick a step again on the new
                // stage, and releases the player's state lock.
                this.scripting = false;
                player.forceStateLock = false;
                break;
            case 8:
                // drawBossHud reads boss.posX on every stage-19 render without a null check, so
                // this spawn is what supplies the boss there.
                if (stage == 19) {
                    this.spawnBoss();
                }
                camera.enterLevel(stage);
                this.onTickEnd();
                break;
            case 9:
                // Drops held movement keys and puts the player into state 9, the same sequence
                // that startScene and triggerScript use.
                GameCanvas.heldKeys = 0;
                GameCanvas.clearKeyHeld(GameCanvas.KEY_6);
                GameCanvas.clearKeyHeld(GameCanvas.KEY_RIGHT);
                GameCanvas.clearKeyHeld(GameCanvas.KEY_4);
                GameCanvas.clearKeyHeld(GameCanvas.KEY_LEFT);
                player.changeState((byte) 9);
                // state and nextState are also written directly, so both read 9 whatever
                // changeState does with them.
                player.state = 9;
                player.nextState = 9;
                Collision.getImage(40);
                System.out.println("gameRank:" + stage);
                break;
            default:
                break;
        }

    }

    /**
     * checkItemHits returns false while items is null.
     */
    public void clearItems() {
        items = null;
    }

    public void onTick(int c) {
        switch (c) {
            default:
                return;
        }
    }

    public void onTickEnd() {
    }

    /** Keys in play already reach the hero and the tutorial through GameCanvas; nothing more is done here. */
    public void keyPress(int key) {
    }

    /**
     * render clears the screen while TileMap.shakeTimer is 1 or more, and script step 20
     * overwrites this timer on every frame it runs.
     */
    public void applyShake() {
        TileMap.shakeTimer = shakeFrames;
    }

    /**
     * Builds the stage-19 boss from the record x 50, y 263, type 23, facing 1, last slot 1.
     * initFromSpawn runs first, and state 21 and form 6 are set after it.
     */
    public void spawnBoss() {
        this.boss = new Hero(this);
        this.bossActive = true;
        this.boss.initFromSpawn(new short[]{50, 263, 23, 1, 1});
        this.boss.changeState((byte) 21);
        this.boss.form = 6;
    }

    public void updateBoss() {
        this.boss.updateBoss();
    }

    /**
     * Makes a new companion on each call, dropping any earlier one. It uses a record of type 19,
     * facing 0, at the given point, then sets state 21 and form 8.
     */
    public void spawnCompanion(short x, short y) {
        this.companion = new Hero(this);
        this.companionActive = true;
        this.companion.initFromSpawn(new short[]{x, y, 19, 0, 1});
        this.companion.changeState((byte) 21);
        this.companion.form = 8;
    }

    /**
     * Does nothing until a companion exists. Script steps call it once per frame, both to update
     * the companion and to draw it.
     */
    public void updateCompanion() {
        if (this.companion != null) {
            this.companion.updateState();
            this.companion.paint();
        }
    }

    /**
     * Replaces the enemy list with one Hero per spawn record for the stage. Each record has five
     * shorts, which are handed unchanged to initFromSpawn. Stages with no case are left with
     * enemies null.
     */
    public void loadEnemies(int stageIndex) {

        // Both fields are cleared first, so a stage with no case ends with enemies null after the
        // failure line is printed.
        this.enemies = null;
        this.enemySpawns = null;
        switch (stageIndex) {
            case 0:
                this.enemySpawns = new short[][]{{266, 311, 12, 0, 1}};
                break;
            case 2:
                // Every record in the large tables has type 12, facing 0 and last slot 1; only x
                // and y differ.
                this.enemySpawns = new short[][]{{58, 431, 12, 0, 1}, {390, 767, 12, 0, 1}, {546, 767, 12, 0, 1}, {726, 767, 12, 0, 1}, {670, 695, 12, 0, 1}, {510, 695, 12, 0, 1}, {850, 623, 12, 0, 1}, {434, 623, 12, 0, 1}, {294, 623, 12, 0, 1}, {310, 503, 12, 0, 1}, {454, 503, 12, 0, 1}, {382, 431, 12, 0, 1}, {334, 359, 12, 0, 1}, {490, 359, 12, 0, 1}, {690, 287, 12, 0, 1}, {202, 215, 12, 0, 1}, {398, 215, 12, 0, 1}, {510, 143, 12, 0, 1}, {794, 143, 12, 0, 1}, {701, 287, 12, 0, 1}};
                break;
            case 3:
                this.enemySpawns = new short[][]{{306, 215, 12, 0, 1}, {406, 143, 12, 0, 1}, {514, 143, 12, 0, 1}, {574, 143, 12, 0, 1}, {806, 143, 12, 0, 1}, {742, 287, 12, 0, 1}, {526, 359, 12, 0, 1}, {354, 287, 12, 0, 1}, {234, 287, 12, 0, 1}, {120, 431, 12, 0, 1}, {312, 431, 12, 0, 1}, {492, 431, 12, 0, 1}, {388, 575, 12, 0, 1}, {664, 503, 12, 0, 1}, {808, 503, 12, 0, 1}, {160, 719, 12, 0, 1}, {372, 767, 12, 0, 1}, {504, 767, 12, 0, 1}, {672, 767, 12, 0, 1}};
                break;
            case 4:
                this.enemySpawns = new short[][]{{248, 359, 12, 0, 1}, {104, 239, 12, 0, 1}, {252, 287, 12, 0, 1}, {412, 239, 12, 0, 1}, {572, 239, 12, 0, 1}, {696, 359, 12, 0, 1}, {1020, 263, 12, 0, 1}, {612, 119, 12, 0, 1}, {364, 119, 12, 0, 1}};
                break;
            case 5:
                this.enemySpawns = new short[][]{{240, 359, 12, 0, 1}, {232, 287, 12, 0, 1}, {96, 239, 12, 0, 1}, {184, 167, 12, 0, 1}, {344, 119, 12, 0, 1}, {548, 119, 12, 0, 1}, {400, 239, 12, 0, 1}, {568, 239, 12, 0, 1}, {768, 191, 12, 0, 1}, {920, 191, 12, 0, 1}, {828, 311, 12, 0, 1}, {1008, 263, 12, 0, 1}};
                break;
            case 6:
                this.enemySpawns = new short[][]{{257, 359, 12, 0, 1}, {225, 287, 12, 0, 1}, {113, 239, 12, 0, 1}, {193, 167, 12, 0, 1}, {353, 119, 12, 0, 1}, {569, 119, 12, 0, 1}, {397, 239, 12, 0, 1}, {565, 239, 12, 0, 1}, {685, 287, 12, 0, 1}, {805, 239, 12, 0, 1}, {909, 191, 12, 0, 1}, {1013, 263, 12, 0, 1}};
                break;
            case 7:
                this.enemySpawns = new short[][]{{262, 359, 12, 0, 1}, {238, 287, 12, 0, 1}, {110, 239, 12, 0, 1}, {190, 167, 12, 0, 1}, {362, 119, 12, 0, 1}, {626, 119, 12, 0, 1}, {790, 119, 12, 0, 1}, {722, 239, 12, 0, 1}, {570, 239, 12, 0, 1}, {402, 239, 12, 0, 1}, {866, 287, 12, 0, 1}, {986, 359, 12, 0, 1}};
                break;
            case 8:
                this.enemySpawns = new short[][]{{278, 359, 12, 0, 1}, {238, 287, 12, 0, 1}, {94, 239, 12, 0, 1}, {190, 167, 12, 0, 1}, {362, 119, 12, 0, 1}, {602, 119, 12, 0, 1}, {766, 167, 12, 0, 1}, {722, 287, 12, 0, 1}, {562, 239, 12, 0, 1}, {394, 239, 12, 0, 1}, {730, 359, 12, 0, 1}, {962, 359, 12, 0, 1}, {870, 239, 12, 0, 1}};
                break;
            // Stage 9 has one type 19 enemy; in storyStage 4 it starts at x 150 instead of 300.
            case 9:
                if (this.storyStage == 4) {
                    this.enemySpawns = new short[][]{{150, 263, 19, 0, 1}};
                } else {
                    this.enemySpawns = new short[][]{{300, 263, 19, 0, 1}};
                }
                break;
            case 10:
                this.enemySpawns = new short[][]{{324, 263, 12, 0, 1}, {164, 215, 12, 0, 1}, {340, 167, 12, 0, 1}, {509, 95, 12, 0, 1}, {593, 95, 12, 0, 1}, {737, 95, 12, 0, 1}, {777, 263, 12, 0, 1}, {689, 263, 12, 0, 1}, {573, 311, 12, 0, 1}, {897, 359, 12, 0, 1}, {1041, 311, 12, 0, 1}, {1169, 263, 12, 0, 1}, {1257, 263, 12, 0, 1}, {1029, 191, 12, 0, 1}, {893, 143, 12, 0, 1}, {1081, 95, 12, 0, 1}, {1289, 143, 12, 0, 1}, {1461, 143, 12, 0, 1}, {1501, 263, 12, 0, 1}};
                break;
            case 11:
                this.enemySpawns = new short[][]{{300, 311, 12, 0, 1}, {408, 311, 12, 0, 1}, {616, 311, 12, 0, 1}, {536, 191, 12, 0, 1}, {608, 95, 12, 0, 1}, {1044, 311, 12, 0, 1}, {1180, 263, 12, 0, 1}, {1236, 143, 12, 0, 1}, {1040, 95, 12, 0, 1}, {1412, 215, 12, 0, 1}, {1468, 95, 12, 0, 1}};
                break;
            case 12:
                // Stage 12 has a single type 17 enemy. Its exit and script step 17 wait for this
                // enemy to reach state 19.
                this.enemySpawns = new short[][]{{350, 263, 17, 0, 1}};
                break;
            case 13:
                this.enemySpawns = new short[][]{{122, 119, 12, 0, 1}, {246, 119, 12, 0, 1}, {446, 95, 12, 0, 1}, {566, 95, 12, 0, 1}, {770, 119, 12, 0, 1}, {938, 119, 12, 0, 1}, {962, 311, 12, 0, 1}, {786, 311, 12, 0, 1}, {582, 263, 12, 0, 1}, {490, 263, 12, 0, 1}, {1302, 287, 12, 0, 1}, {1450, 287, 12, 0, 1}, {1230, 191, 12, 0, 1}, {1322, 191, 12, 0, 1}, {1466, 143, 12, 0, 1}, {1586, 143, 12, 0, 1}};
                break;
            case 14:
                this.enemySpawns = new short[][]{{170, 311, 12, 0, 1}, {335, 311, 12, 0, 1}, {303, 143, 12, 0, 1}, {399, 143, 12, 0, 1}, {643, 263, 12, 0, 1}, {783, 287, 12, 0, 1}, {955, 311, 12, 0, 1}, {1111, 311, 12, 0, 1}, {1187, 191, 12, 0, 1}, {1275, 119, 12, 0, 1}, {947, 119, 12, 0, 1}, {1447, 311, 12, 0, 1}, {1591, 311, 12, 0, 1}, {1483, 143, 12, 0, 1}, {1627, 143, 12, 0, 1}, {1771, 143, 12, 0, 1}, {1983, 95, 12, 0, 1}, {1943, 191, 12, 0, 1}, {1859, 311, 12, 0, 1}, {2136, 311, 12, 0, 1}};
                break;
            case 15:
                // A mirrored group: types 23 and 21 on the left facing 0, and 21 and 23 on the
                // right facing 1. Only script step 19 loads it, and it does so twice.
                this.enemySpawns = new short[][]{{80, 263, 23, 0, 1}, {100, 263, 21, 0, 1}, {200, 263, 21, 1, 1}, {220, 263, 23, 1, 1}};
                break;
            case 16:
                this.enemySpawns = new short[][]{{430, 239, 12, 0, 1}, {510, 239, 12, 0, 1}};
                break;
            case 17:
                this.enemySpawns = new short[][]{{406, 1151, 12, 0, 1}, {538, 1151, 12, 0, 1}, {506, 1031, 12, 0, 1}, {226, 1007, 12, 0, 1}, {214, 887, 12, 0, 1}, {530, 887, 12, 0, 1}, {466, 743, 12, 0, 1}, {426, 695, 12, 0, 1}, {106, 743, 12, 0, 1}, {262, 599, 12, 0, 1}, {510, 455, 12, 0, 1}, {50, 95, 12, 0, 1}, {246, 119, 12, 0, 1}};
                break;
            case 18:
                this.enemySpawns = new short[][]{{378, 119, 12, 0, 1}, {455, 287, 12, 0, 1}, {75, 455, 12, 0, 1}, {171, 455, 12, 0, 1}, {363, 503, 12, 0, 1}, {548, 455, 12, 0, 1}, {348, 599, 12, 0, 1}, {180, 551, 12, 0, 1}, {80, 695, 12, 0, 1}, {200, 695, 12, 0, 1}, {468, 743, 12, 0, 1}, {528, 695, 12, 0, 1}, {104, 1031, 12, 0, 1}, {100, 1151, 12, 0, 1}, {232, 1151, 12, 0, 1}, {408, 1007, 12, 0, 1}};
                break;
            case 19:
                this.enemySpawns = new short[][]{{823, 287, 12, 0, 1}, {1497, 263, 12, 0, 1}, {295, 239, 12, 0, 1}, {201, 263, 12, 0, 1}, {2202, 263, 12, 0, 1}, {2138, 263, 12, 0, 1}, {2078, 263, 12, 0, 1}, {1958, 287, 12, 0, 1}, {1790, 239, 12, 0, 1}, {1706, 239, 12, 0, 1}, {1562, 263, 12, 0, 1}, {1454, 263, 12, 0, 1}, {1322, 239, 12, 0, 1}, {1178, 263, 12, 0, 1}, {1098, 263, 12, 0, 1}, {1018, 263, 12, 0, 1}, {886, 287, 12, 0, 1}, {790, 287, 12, 0, 1}, {694, 287, 12, 0, 1}, {574, 239, 12, 0, 1}, {490, 239, 12, 0, 1}, {350, 239, 12, 0, 1}};
                break;
            case 20:
                // Same pattern as stage 15, placed further right. Script step 24 loads it, and
                // respawnEnemies puts each member back at x 10, 30, 450 or 470.
                this.enemySpawns = new short[][]{{240, 263, 23, 0, 1}, {260, 263, 21, 0, 1}, {400, 263, 21, 1, 1}, {420, 263, 23, 1, 1}};
                break;
            case 21:
                // Stage 21's single enemy is type 22, and its record is the only one whose last
                // slot is 10 instead of 1.
                this.enemySpawns = new short[][]{{352, 143, 22, 0, 10}};
                break;
            default:
                break;
        }
        // Each record goes to a fresh Hero, so the array length equals the record count; tick's
        // respawn rule checks for exactly four.
        if (this.enemySpawns != null) {
            this.enemies = new Hero[this.enemySpawns.length];
            for (int i = 0; i < this.enemySpawns.length; i++) {
                this.enemies[i] = new Hero(this);

                this.enemies[i].initFromSpawn(this.enemySpawns[i]);
            }
        } else {
            // Reached for stages that have no case above.
            System.out.println("Load Enemy Data Fail");
        }
        this.enemySpawns = null;
    }

    /**
     * Builds the same five-short record as the spawn tables, with type in slot 2 and facing in slot 3.
     */
    public void setEnemy(byte index, short x, short y, byte facing, byte type) {
        // index must be a valid slot of an existing enemies array; the Hero in that slot is reused
        // and not replaced.
        this.enemies[index].initFromSpawn(new short[]{x, y, type, facing, 1});
    }

    /**
     * Stage 20 keeps its four enemies alive. Each one that reaches state 19 is placed back at a
     * fixed spot, and respawnCount counts the respawns. tick stops calling this once respawnCount
     * passes 40.
     */
    public void respawnEnemies() {
        if (stage == 20) {
            // The four checks are independent, so several respawns can happen in one call.
            // Example: at a count of 39, three enemies in state 19 raise it to 42, and tick stops
            // calling this method from the next frame on.
            if (this.enemies[0].state == 19) {
                this.setEnemy((byte) 0, (short) 10, (short) 263, (byte) 0, (byte) 23);
                respawnCount++;
            }
            if (this.enemies[1].state == 19) {
                this.setEnemy((byte) 1, (short) 30, (short) 263, (byte) 0, (byte) 21);
                respawnCount++;
            }
            if (this.enemies[2].state == 19) {
                this.setEnemy((byte) 2, (short) 450, (short) 263, (byte) 1, (byte) 21);
                respawnCount++;
            }
            if (this.enemies[3].state == 19) {
                this.setEnemy((byte) 3, (short) 470, (short) 263, (byte) 1, (byte) 23);
                respawnCount++;
            }
        }
    }

    public int getStage() {
        int stageId = -1;
        switch (stage) {
            default:
                return stageId;
        }
    }

    /**
     * loadEnemies fills every slot, so the elements are not checked for null here.
     */
    public void updateEnemies() {
        if (frozen) {
            return;
        }
        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; i++) {
                this.enemies[i].updateState();
            }
        }
    }

    public void drawEnemies(Graphics graphics) {
        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; i++) {
                // The rest of this class treats state 19 as out of play: hit checks skip it,
                // respawns and scripts wait for it, and it is not drawn here.
                if (this.enemies[i] != null && this.enemies[i].state != 19) {
                    this.enemies[i].paint();
                }
            }
        }
    }

    /**
     * On stage 19 only, draws three lines of text 25 px apart, a 97 by 40 panel from image 141,
     * and two 7 px markers on that panel.
     */
    public void drawBossHud() {
        if (stage == 19) {
            Draw.drawText((byte) 4, "\u6b64\u5173\u4e3a\u8ffd\u9010\u5173\uff0c\u5728\u9b4f\u5175", TileMap.scrollX + 25, TileMap.scrollY + 90, 20, 15724391, 100);
            Draw.drawText((byte) 4, "\u9003\u5230\u5730\u56fe\u8fb9\u7f18\u4e4b\u524d\u8ffd\u4e0a", TileMap.scrollX + 25, TileMap.scrollY + 115, 20, 15724391, 100);
            Draw.drawText((byte) 4, "\u5219\u4e3a\u80dc\u5229\uff0c\u5426\u5219\u5931\u8d25\u3002", TileMap.scrollX + 25, TileMap.scrollY + 140, 20, 15724391, 100);
            Draw.drawRegion(141, TileMap.scrollX + 143, TileMap.scrollY + 45, 0, 0, 97, 40, 20, (byte) 0, 100);
            // position markers on the chase progress bar
            Draw.drawRegion(141, TileMap.scrollX + 143 + 8 + (player.posX * 89) / (TileMap.mapSize[0] * TileMap.tileWidth), TileMap.scrollY + 45 + 22, 0, 40, 7, 7, 20, (byte) 0, 100);
            // The boss marker uses source x 7 and the player's uses source x 0. Each maps posX
            // onto 89 px. Example: a map of 100 tiles of 24 px is 2400 px wide, so posX 1200 gives
            // 1200*89/2400 = 44 and the marker sits at scrollX + 195.
            Draw.drawRegion(141, TileMap.scrollX + 143 + 8 + (boss.posX * 89) / (TileMap.mapSize[0] * TileMap.tileWidth), TileMap.scrollY + 45 + 22, 7, 40, 7, 7, 20, (byte) 0, 100);
        }
    }

    /**
     * While the stage-19 boss is at least 50 px short of the map's right edge, it is drawn and
     * updated. Example: on a 2400 px map it stays active up to posX 2350.
     */
    public void checkBossRange() {
        if (boss != null) {
            if (stage == 19 && this.boss.posX <= TileMap.mapSize[0] * TileMap.tileWidth - 50) {
                this.boss.paint();
                this.updateBoss();
                return;
            } else if (!bossAlive) {
                // Otherwise, with bossAlive false, the player's health is set to 0 and state 15 is
                // requested. Once script step 23 sets bossAlive, this branch does nothing.
                player.health = 0;
                GameCanvas.changeState((byte) 15);
            }
        }
    }

    /**
     * Draws a frame and also advances state. runScript moves the open script on, drawScene and
     * drawEntries step their animations and drop finished records, and updateAll runs every
     * collision test after the drawing.
     */
    public void render(Graphics g, boolean onlySky) {
        if (stage == 19) {
            // On stage 19 the player's attack is forced to 5000 on every frame.
            player.attack = 5000;
        }
        if (!this.scripting) {
            this.checkBossRange();
        }
        this.drawBossHud();
        // On stage 21 in storyStage 1, enemy 0 is refilled to full health on every frame, so
        // damage from earlier frames does not build up.
        if (this.storyStage == 1 && stage == 21) {
            this.enemies[0].health = this.enemies[0].maxHealth;
            stepCount++;
        }
        frameCounter++;
        this.runScript();
        // During a transition or shake, the map is painted with its last flag false, only when
        // shakeTimer is positive, and clearScreen is then called. Otherwise the map is painted
        // with both flags true.
        if (this.transitionTimer >= 1 || TileMap.shakeTimer >= 1) {
            if (TileMap.shakeTimer > 0) {
                camera.paint(g, true, false);
            }
            GameCanvas.clearScreen(g, 0);
        } else {
            camera.paint(g, true, true);
        }
        if (player != null) {
            player.paint();
        }
        updateParticles();
        drawParticles(g);
        if (this.transitionTimer < 1) {
            this.drawHud(g, TileMap.scrollX, TileMap.scrollY);
        }
        this.drawEnemies(g);
        this.drawEntries(enemyShots);
        this.drawEntries(heroShots);
        drawPickups(g);
        camera.renderCycleSprites(camera.cycleSprites);
        // The collision pass runs after all drawing, so it uses positions as they were drawn in
        // this frame.
        updateAll();
        this.drawScene(g);
    }

    /**
     * Queues a stage change through GameCanvas state 15. Unforced calls come from tick and need
     * play state 7, unlocked camera bounds, storyStage other than 1, and the player within 30 px
     * of the map's right edge: on a 2400 px map, posX 2370 or more. Script steps pass force to
     * skip those checks.
     */
    public void checkStageExit(boolean force) {
        if (!force) {
            if (GameCanvas.currentState != 7 || camera.boundsLocked) {
                return;
            }
            if (player.posX < (short) (TileMap.mapSize[0] * TileMap.tileWidth) - 30 || this.storyStage == 1) {
                return;
            }
        }
        // Stages 22 and above never exit from here.
        if (stage >= 22) {
            return;
        }

        // The story route runs as follows. Stage 1 leads to 21 in storyStage 0, and 21 leads back
        // to 1 once the player's health is gone there. Then 1 leads to 2, and the stages go on one
        // by one to 9, which leads to 21 and back to 9 in storyStage 4, then on to 10. Stage 20
        // returns to 1 in storyStage 6, and that round's visit to 21 ends with nextStage 99.
        // Stages without a case go to the next index.
        switch (stage) {
            // In storyStage 1, 3, 4 or 5, stage 1 has no exit.
            case 1:
                if (this.storyStage == 0) {
                    GameCanvas.changeState((byte) 15);
                    this.lastStage = stage;
                    this.nextStage = 21;
                    this.storyStage = 1;
                    break;
                } else if (this.storyStage == 2) {
                    GameCanvas.changeState((byte) 15);
                    this.lastStage = stage;
                    this.nextStage = 2;
                    this.storyStage = 3;
                    break;
                } else if (this.storyStage == 6) {
                    GameCanvas.changeState((byte) 15);
                    this.lastStage = stage;
                    this.nextStage = 21;
                }
                break;
            case 8:
                GameCanvas.changeState((byte) 15);
                this.lastStage = stage;
                this.nextStage = (byte) (stage + 1);
                this.storyStage = 3;
                break;
            case 9:
                if (this.storyStage == 3) {
                    GameCanvas.changeState((byte) 15);
                    this.lastStage = stage;
                    this.nextStage = 21;
                    this.storyStage = 4;
                    break;
                } else if (this.storyStage == 4) {
                    // In storyStage 4 the exit also needs enemy 0 in state 19 and script step 14
                    // done.
                    if (enemies[0].state == 19 && scriptDone[14] == 1) {
                        GameCanvas.changeState((byte) 15);
                        this.lastStage = stage;
                        this.nextStage = (byte) (stage + 1);
                        this.storyStage = 5;
                    }
                }
                break;
            case 12:
                if (enemies[0].state == 19 && scriptDone[17] == 1) {
                    GameCanvas.changeState((byte) 15);
                    this.lastStage = stage;
                    this.nextStage = (byte) (stage + 1);
                }

                break;
            case 20:
                if (scriptDone[25] == 1) {
                    GameCanvas.changeState((byte) 15);
                    this.lastStage = stage;
                    this.nextStage = 1;
                    this.storyStage = 6;
                }
                break;
            case 21:
                // This branch runs only on a forced call, since the unforced path returns while
                // storyStage is 1.
                if (this.storyStage == 1 && player.health <= 0) {
                    GameCanvas.changeState((byte) 15);
                    this.lastStage = stage;
                    this.nextStage = 1;
                    this.storyStage = 2;
                    break;
                } else if (this.storyStage == 4) {
                    GameCanvas.changeState((byte) 15);
                    this.lastStage = stage;
                    this.nextStage = 9;
                    break;
                } else if (this.storyStage == 6 && enemies[0].state == 19 && scriptDone[28] == 1) {
                    GameCanvas.changeState((byte) 15);
                    this.lastStage = stage;
                    this.nextStage = 99;
                }
                break;
            default:
                GameCanvas.changeState((byte) 15);
                this.lastStage = stage;
                this.nextStage = (byte) (stage + 1);
                break;
        }
    }

    public void onIdle() {
    }

    /**
     * One simulation step. The script check runs first. Enemies and shots then move unless a
     * transition is active, the player updates unless a dialogue in state 10 is open, and the
     * camera follows the player. The exit test comes last, so it sees the position from this step.
     */
    public void tick() {
        if (GameCanvas.currentState == 7) {
            this.checkScript();
        }
        // animateCycle also runs unconditionally further down, so outside transitions the cycle
        // sprites advance twice per tick.
        if (this.transitionTimer < 1) {
            this.updateEnemies();
            this.updateEntries(enemyShots);
            this.updateEntries(heroShots);
            camera.animateCycle(camera.cycleSprites);
        }
        // Any stage whose enemy list has exactly four entries passes this guard; respawnEnemies
        // itself then acts only on stage 20.
        if (this.enemies != null && this.enemies.length == 4 && !this.scripting && this.respawnCount <= 40) {
            this.respawnEnemies();
        }
        // companion must already exist on stage 16. loadStep step 6 spawns it.
        if (stage == 16) {
            this.companion.paint();
            player.form = 6;
        }
        if (this.transitionTimer > 0) {
            this.transitionTimer--;
        }
        camera.updateMovers();
        // State 10 is the dialogue state that startScene sets, so the player is not updated while
        // a scene plays.
        if (GameCanvas.currentState != 10) {
            player.updateState();
        }
        camera.followTarget(player.posX, player.posY, player.facingLeft);
        camera.updateShake();
        camera.animateCycle(camera.cycleSprites);
        camera.paintDecor(camera.zones);

        this.checkStageExit(false);
    }


    /**
     * Opens dialogue scene sceneId by switching GameCanvas to state 10 at its first line. Scene 3
     * leaves the player's state alone, because script step 3 starts that scene while the player is
     * playing state 8.
     */
    public void startScene(int sceneId) {
        GameCanvas.heldKeys = 0;
        GameCanvas.clearKeyHeld(GameCanvas.KEY_6);
        GameCanvas.clearKeyHeld(GameCanvas.KEY_RIGHT);
        GameCanvas.clearKeyHeld(GameCanvas.KEY_4);
        GameCanvas.clearKeyHeld(GameCanvas.KEY_LEFT);
        if (sceneId != 3) {
            player.changeState((byte) 9);
            player.state = 9;
            player.nextState = 9;
        }
        GameCanvas.frameCounter = 0;
        GameCanvas.currentState = 10;
        GameCanvas.dialogScene = (byte) sceneId;
        GameCanvas.dialogIndex = 0;
        GameCanvas.dialogLine = 0;
        // Once the state is 10, this increment is the only thing that moves scriptTicks, because
        // runScript advances it only in state 7. Without it, the tick value that started the scene
        // would still match after the dialogue and open the scene again.
        this.scriptTicks++;
        this.sceneCounter++;
    }


    /**
     * The player is immune while dead or in any of the listed states. A shot is not removed when
     * it hits, so an overlapping shot calls applyDamage on every frame that it overlaps.
     */
    private void checkPlayerHits() {
        if (player.health <= 0 || player.state == 35 || player.state == 17 || player.state == 19 || player.state == 8 || player.state == 45 || player.state == 12 || player.state == 13 || player.state == 11 || player.state == 20) {
            return;
        }
        int[] playerBox = null;
        // The hit box comes from one of three tables chosen by frameId. Below 40 it is heroBoxes0;
        // from 40 to 62 it is heroBoxes40 at frameId - 40; from 63 up it is heroBoxes63 at frameId
        // - 63. Example: frame 50 reads entry 10 of heroBoxes40.
        if (player.frameId < 40) {
            playerBox = player.getBoxBytes(FrameData.heroBoxes0, player.frameId, false, !player.facingLeft);
        } else {
            if (player.frameId >= 40 && player.frameId < 63) {
                playerBox = player.getBoxBytes(FrameData.heroBoxes40, player.frameId - 40, false, !player.facingLeft);
            } else {
                playerBox = player.getBoxBytes(FrameData.heroBoxes63, player.frameId - 63, false, !player.facingLeft);
            }
        }
        for (int i = enemyShots.size() - 1; i >= 0; i--) {
            int[] shot = (int[]) enemyShots.elementAt(i);
            if (!Collision.isRectOverlap(player.posX + playerBox[0], player.posY + playerBox[1], playerBox[2], playerBox[3], shot[0], shot[1], shot[6], shot[7])) {
                continue;
            }
            // The shot type decides the damage. Types 1 and 6 deal 50 with defense 0; types 2 and
            // 12 to 15 deal 100 against player.defense; type 8 deals none; any other type deals 15
            // with defense 0.
            switch (shot[2]) {
                case 1:
                    player.applyDamage(50, 0);
                    break;
                case 2:
                case 12:
                case 13:
                case 14:
                case 15:
                    player.applyDamage(100, player.defense);
                    break;
                case 6:
                    player.applyDamage(50, 0);
                    break;
                case 8:
                    break;
                default:
                    player.applyDamage(15, 0);
                    break;
            }
        }
    }

    /**
     * Runs contact and melee checks between the player and each enemy still in play.
     */
    private void checkEnemyHits() {
        if (this.enemies == null) {
            return;
        }
        for (int i = 0, count = this.enemies.length; i < count; i++) {
            if (this.enemies[i].health <= 0 || this.enemies[i].state == 35 || this.enemies[i].state == 17 || this.enemies[i].state == 19 || this.enemies[i].state == 8 || this.enemies[i].state == 45) {
                continue;
            }
            // canAttackEnemy runs again further down, and on frame 45 each call sets the shake
            // timer.
            if (this.canAttackEnemy(this.enemies[i])) {
                this.enemies[i].struck = true;
            }
            // On the stage-19 chase, body overlap alone damages the player unless the player is in
            // state 11, 12, 13 or 20.
            if (this.overlaps(this.enemies[i]) && player.state != 12 && player.state != 11 && player.state != 13 && player.state != 20 && stage == 19) {
                player.applyDamage(this.enemies[i].attack, player.defense);
            }
            // On stage 21, an enemy in state 13 has a 177 by 168 area at projectileX, projectileY
            // + 168 that damages the player.
            if (this.overlapsRect(this.enemies[i].projectileX, this.enemies[i].projectileY + 168, 177, 168) && player.state != 12 && player.state != 11 && player.state != 13 && player.state != 20 && stage == 21 && this.enemies[i].state == 13) {
                player.applyDamage(this.enemies[i].attack, player.defense);
            }
            // Only one of these three branches applies per enemy per frame. The enemy's attack on
            // the player comes first, then the player's attack on the enemy, then plain contact.
            if (this.canEnemyHitPlayer(this.enemies[i]) && player.state != 12 && player.state != 11 && player.state != 13 && player.state != 20) {
                player.applyDamage(this.enemies[i].attack, player.defense);
            } else if (this.canAttackEnemy(this.enemies[i])) {
                // A normal hit calls takeHit(false, attack). In state 11, 12 or 13, or on frame
                // 43, 44, 45 or 75, the enemy records the player's state and gets takeHit(true,
                // ...) instead, with the attack tripled in state 20. Example: attack 40 on frame
                // 44 in state 20 deals 120.
                if (player.state != 12 && player.state != 11 && player.state != 13 && player.frameId != 43 && player.frameId != 44 && player.frameId != 45 && player.frameId != 75) {
                    this.enemies[i].takeHit(false, player.attack);
                    this.enemies[i].hitFlash = true;
                } else {
                    this.enemies[i].hitState = player.state;
                    this.enemies[i].takeHit(true, player.state == 20 ? player.attack * 3 : player.attack);
                    this.enemies[i].hitFlash = true;
                }
            } else if (this.canTouchPlayer(this.enemies[i])) {
                if (player.state != 20) {
                    player.applyDamage(this.enemies[i].attack, player.defense);
                }
            }
        }
    }

    /**
     * Decides whether touching the enemy hurts the player. Types 20 and 23 never do. Type 19 in
     * state 7 hurts on overlap, with its box shifted by drawOffsetY. Types 17 and 19 otherwise
     * never hurt, and the rest hurt only while in state 10.
     */
    public boolean canTouchPlayer(Hero obj) {
        if (obj.enemyType == 20 || obj.enemyType == 23) {
            return false;
        }
        if (obj.enemyType == 19 && obj.state == 7) {
            return Collision.isRectOverlap(player.posX, player.posY, player.width, player.height, obj.posX, obj.posY + obj.drawOffsetY, obj.width, obj.height);
        } else if (!Collision.isRectOverlap(player.posX, player.posY, player.width, player.height, obj.posX, obj.posY, obj.width, obj.height)) {
            return false;
        } else {
            switch (obj.enemyType) {
                case 17:
                case 19:
                    return false;
            }
            if (obj.state == 10) {
                return true;
            }
            return false;
        }

    }

    /**
     * Tests an enemy's attack box against the player. Types 20, 22 and 23 never hit. Type 17 hits
     * with the half-height rect that starts at posY. The rest hit only in states 10 to 13, using a
     * box from their type's frame table.
     */
    public boolean canEnemyHitPlayer(Hero obj) {
        int[] AABB = null;
        if (obj.enemyType != 20 && obj.enemyType != 22 && obj.enemyType != 23) {
            if (obj.enemyType == 17) {
                if (Collision.isRectOverlap(obj.posX, obj.posY, obj.width, obj.height / 2, player.posX, player.posY, player.width, player.height)) {
                    return true;
                }
                return false;
            } else if (obj.state != 10 && obj.state != 12 && obj.state != 13 && obj.state != 11) {
                return false;
            } else {
                if (obj.enemyType == 16) {
                    AABB = player.getBoxShorts(FrameData.enemyBoxes16, obj.frameId, true, obj.facingLeft);
                } else if (obj.enemyType == 12) {
                    AABB = player.getBoxShorts(FrameData.enemyBoxes12, obj.frameId, true, obj.facingLeft);
                } else if (obj.enemyType == 10) {
                    AABB = player.getBoxShorts(FrameData.enemyBoxes10, obj.frameId, true, obj.facingLeft);
                } else if (obj.enemyType == 21) {
                    AABB = player.getBoxShorts(FrameData.enemyBoxes21, obj.frameId, true, obj.facingLeft);
                } else if (obj.enemyType == 19) {
                    // Type 19 frames are split across two tables at frame 14; for example, frame
                    // 16 reads entry 2 of enemyBoxes19B.
                    if (obj.frameId < 14) {
                        AABB = player.getBoxShorts(FrameData.enemyBoxes19A, obj.frameId, true, obj.facingLeft);
                    } else {
                        AABB = player.getBoxShorts(FrameData.enemyBoxes19B, obj.frameId - 14, true, obj.facingLeft);
                    }
                }
                if (Collision.isRectOverlap(obj.posX + AABB[0], obj.posY + AABB[1], AABB[2], AABB[3], player.posX, player.posY, player.width, player.height)) {
                    return true;
                }
                return false;
            }

        } else {
            return false;
        }
    }

    /**
     * Only skill frames 27, 28 and 31 to 34 count, and both rects are widened by their offsets on
     * both sides. For the player, the left edge moves by offsetLeft when facing left and by
     * offsetRight otherwise. Example: posX 100, offsetLeft 10, offsetRight 20, width 30, facing
     * left gives x 90 and width 60.
     */
    public boolean canHitSpecial(Hero obj) {
        byte[] skillFrames = new byte[]{27, 28, 31, 32, 33, 34};

        for (int i = 0; i < skillFrames.length; i++) {
            if (player.frameId == skillFrames[i]) {
                if (Collision.isRectOverlap((player.posX + (player.facingLeft ? -player.offsetLeft : -player.offsetRight)), player.posY, (player.width + player.offsetRight + player.offsetLeft), player.height, obj.posX + (obj.facingLeft ? -obj.offsetRight : -obj.offsetLeft), obj.posY, (obj.width + obj.offsetRight + obj.offsetLeft), obj.height)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean overlaps(Hero obj) {
        if (Collision.isRectOverlap(obj.posX, obj.posY, obj.width, obj.height, player.posX, player.posY, player.width, player.height)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean overlapsRect(int x, int y, int width, int height) {
        if (Collision.isRectOverlap(x, y, width, height, player.posX, player.posY, player.width, player.height)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Returns true when the player's current frame is an attack frame whose box overlaps the
     * enemy. Repeated entries in the list only repeat the same test.
     */
    public boolean canAttackEnemy(Hero obj) {

        byte[] attackFrames = new byte[]{23, 26, 25, 24, 46, 47, 48, 49, 50, 40, 41, 42, 43, 44, 45, 63, 64, 65, 66, 68, 69, 70, 71, 69, 70,
                71, 72, 69, 70, 72, 73, 75};
        // Frame 45 sets a 4-frame shake on each call, whether or not anything is hit.
        if (player.frameId == 45) {
            TileMap.shakeTimer = 4;
        }
        int[] AABB;
        int[] bodyBox;
        for (int i = 0; i < attackFrames.length; i++) {
            if (player.frameId == attackFrames[i]) {
                if (player.frameId < 40) {
                    AABB = player.getBoxBytes(FrameData.heroBoxes0, player.frameId, true, !player.facingLeft);
                    // A zero-width box means this frame has no attack box, so the enemy cannot be
                    // hit.
                    if (AABB[2] == 0) {
                        return false;
                    }

                    // Most enemy types use a rect centred on posX: posX 200 with width 40 covers x
                    // 180 to 220. Types 17 and 19 use bodyBoxes at their own frame and facing
                    // instead.
                    if (obj.enemyType != 17 && obj.enemyType != 19) {
                        if (Collision.isRectOverlap(player.posX + AABB[0], player.posY + AABB[1], AABB[2], AABB[3], obj.posX - obj.width / 2, obj.posY, obj.width, obj.height)) {
                            return true;
                        }
                        continue;
                    }
                    bodyBox = player.getBoxBytes(FrameData.bodyBoxes, obj.frameId, false, obj.facingLeft);
                    if (Collision.isRectOverlap(player.posX + AABB[0], player.posY + AABB[1], AABB[2], AABB[3], obj.posX + bodyBox[0], obj.posY + bodyBox[1], bodyBox[2], bodyBox[3])) {
                        return true;
                    }
                } else {
                    if (player.frameId >= 40 && player.frameId < 63) {
                        AABB = player.getBoxBytes(FrameData.heroBoxes40, player.frameId - 40, true, !player.facingLeft);
                        if (AABB[2] == 0) {
                            return false;
                        }
                        if (obj.enemyType != 17 && obj.enemyType != 19) {
                            if (Collision.isRectOverlap(player.posX + AABB[0], player.posY + AABB[1], AABB[2], AABB[3], obj.posX - obj.width / 2, obj.posY, obj.width, obj.height)) {
                                return true;
                            }
                            continue;
                        } else {
                            bodyBox = player.getBoxBytes(FrameData.bodyBoxes, obj.frameId, false, obj.facingLeft);
                            if (Collision.isRectOverlap(player.posX + AABB[0], player.posY + AABB[1], AABB[2], AABB[3], obj.posX + bodyBox[0], obj.posY + bodyBox[1], bodyBox[2], bodyBox[3])) {
                                return true;
                            }
                        }
                    } else {
                        AABB = player.getBoxBytes(FrameData.heroBoxes63, player.frameId - 63, true, !player.facingLeft);
                        if (AABB[2] == 0) {
                            return false;
                        }
                        if (obj.enemyType != 17 && obj.enemyType != 19) {
                            if (Collision.isRectOverlap(player.posX + AABB[0], player.posY + AABB[1], AABB[2], AABB[3], obj.posX - obj.width / 2, obj.posY, obj.width, obj.height)) {
                                return true;
                            }
                            continue;
                        } else {
                            bodyBox = player.getBoxBytes(FrameData.bodyBoxes, obj.frameId, false, obj.facingLeft);
                            if (Collision.isRectOverlap(player.posX + AABB[0], player.posY + AABB[1], AABB[2], AABB[3], obj.posX + bodyBox[0], obj.posY + bodyBox[1], bodyBox[2], bodyBox[3])) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public boolean unusedCheck(Hero obj) {
        return false;
    }


    /**
     * The collision pass runs in this order: hero shots on enemies, then melee and contact, then
     * enemy shots on the player, then the camera's hazard and pickup checks.
     */
    public void updateAll() {
        this.checkHeroShotHits();
        this.checkEnemyHits();
        this.checkPlayerHits();
        camera.checkHazards(camera.cycleSprites);
        camera.checkPickups(camera.zones);
    }


    public void checkHeroShotHits() {
        if (this.enemies == null) {
            return;
        }
        for (int i = 0, count = this.enemies.length; i < count; i++) {
            if (this.enemies[i].health <= 0 || this.enemies[i].state == 35 || this.enemies[i].state == 17 || this.enemies[i].state == 19 || this.enemies[i].state == 8 || this.enemies[i].state == 45) {
                continue;
            }
            for (int j = 0; j < heroShots.size(); j++) {
                int[] shot = (int[]) heroShots.elementAt(j);
                if (Collision.isRectOverlap(shot[0], shot[1], shot[6], shot[7], this.enemies[i].posX, this.enemies[i].posY, this.enemies[i].width, this.enemies[i].height)) {
                    // Shots stay in the list after a hit, so every frame of overlap deals
                    // takeHit(true, attack * 2) again, and damage from several shots adds up.
                    this.enemies[i].takeHit(true, player.attack * 2);
                }

            }
        }
    }

    /**
     * Collects at most one touched pickup per call and returns whether one was taken. The player's
     * box is 2 px shorter at the bottom, and each pickup is 20 by 20.
     */
    public boolean updatePickups() {

        for (int i = pickups.size() - 1; i >= 0; i--) {
            int[] pickup = (int[]) pickups.elementAt(i);
            if (Collision.isRectOverlap(player.posX, player.posY, player.width, player.height - 2, pickup[0], pickup[1], 20, 20)) {
                if (pickup[2] == -1) {
                    player.health = player.maxHealth;
                    pickups.removeElementAt(i);
                    return true;
                }
                if (pickup[2] == -2) {
                    player.power = player.maxPower;
                    pickups.removeElementAt(i);
                    return true;
                }
                if (pickup[2] == -3) {
                    // Gold is randomRange(1, level + 1) * 2, so at level 3 it is 2, 4 or 6. Effect
                    // 40 shows the amount, which it reads from slot 7.
                    int amount = randomRange(1, player.level + 1) * 2;
                    InventoryScreen.gold += amount;
                    addEffectExt(player.posX - 20, player.posY - 20, (byte) 40, amount, 0, 0, 0);
                    pickups.removeElementAt(i);
                    return true;
                }
                byte idx = InventoryScreen.countItems(InventoryScreen.bag);
                // A full bag leaves the pickup in place and reports that nothing was taken.
                if (idx == InventoryScreen.bag.length) {
                    return false;
                }
                InventoryScreen.addItem(idx, InventoryScreen.bag, (byte) pickup[2], (byte) pickup[3]);
                // Effect 20 shows the item name from slot 5 and uses slot 6 as the colour index.
                addEffect(0, 0, (byte) 20, 0, pickup[2], pickup[3]);
                pickups.removeElementAt(i);
                return true;
            }

        }
        return false;
    }

    public byte[] getBytes(byte type, byte idx) {
        return new byte[15];
    }


    /**
     * Each bar scales with current value over maximum. The first bar is 64 px wide at full health,
     * so 30 of 120 health gives 16 px. maxHealth and maxPower must be non-zero.
     */
    public void drawHud(Graphics g, int cameraX, int cameraY) {
        Draw.drawPart(14, cameraX, cameraY, hudRects[0], 20, (byte) 0, 100);
        byte[] barX = {56, 55, 54};
        byte[] barY = {4, 16, 24};
        Draw.drawRegion(13, cameraX + barX[0], cameraY + barY[0], hudRects[1][0], hudRects[1][1], hudRects[1][2] * player.health / player.maxHealth, hudRects[1][3], Graphics.TOP | Graphics.LEFT, (byte) 0, 103);
        Draw.drawRegion(13, cameraX + barX[1], cameraY + barY[1], hudRects[2][0], hudRects[2][1], hudRects[2][2] * player.power / player.maxPower, hudRects[2][3], Graphics.TOP | Graphics.LEFT, (byte) 0, 103);
        // The second and third bars both follow power, at 68 px and 53 px full width.
        Draw.drawRegion(13, cameraX + barX[2], cameraY + barY[2], hudRects[3][0], hudRects[3][1], hudRects[3][2] * player.power / player.maxPower, hudRects[3][3], Graphics.TOP | Graphics.LEFT, (byte) 0, 103);
        Draw.drawImage(68, cameraX + GameCanvas.SCREEN_WIDTH - 50, cameraY + 7, Graphics.TOP | Graphics.LEFT, (byte) 0, 103);
        // Picks the 17 px wide icon at source x 17 * skillIndex.
        Draw.drawRegion(69, cameraX + GameCanvas.SCREEN_WIDTH - 35, cameraY + 15, 17 * player.skillIndex, 0, 17, 17, Graphics.TOP | Graphics.LEFT, (byte) 0, 103);
    }

    public void resetPickups() {
        pickups = new Vector();
    }

    /**
     * The record holds x, y, item id and extra. Ids -1, -2 and -3 are the health, power and gold
     * kinds that updatePickups handles; other ids are bag items.
     */
    public void addPickup(int x, int y, int itemId, int extra) {
        int[] info = new int[10];
        info[0] = x;
        info[1] = y;
        info[2] = itemId;
        info[3] = extra;
        // Gold starts a bounce. Slot 4 keeps the resting y, slot 5 flags the bounce, slot 6 is the
        // vertical speed (-8 means up) and slot 7 is the animation frame.
        if (itemId == -3) {
            info[4] = y;
            info[5] = 1;
            info[6] = -8;
            info[7] = 0;
        }
        pickups.addElement(info);
    }

    /**
     * Static, so it draws the current static pickups list. It also moves the pickups, so each call
     * advances them one frame.
     */
    public static void drawPickups(Graphics g) {
        int frame = 0;
        int[] data = null;
        int tileY = 0;
        for (int i = 0; i < pickups.size(); i++) {
            data = (int[]) pickups.elementAt(i);
            if (data[5] == 1) {
                // Bouncing gold moves by its own speed below.
            } else if (!camera.isPassableAt(data[0], data[1] + 10)) {
                tileY = (data[1] + 10) / TileMap.tileHeight;
                data[1] = (short) (tileY * TileMap.tileHeight - 1);
            } else {
                data[1] += 10;
            }

            switch (data[2]) {
                case -3:
                    int[][] bb = {{0, 0, 17, 17}, {17, 0, 11, 17}, {28, 0, 5, 17}, {33, 0, 11, 17}};
                    int PX = data[0];
                    int PY = data[1];
                    // Slot 7 runs 0, 1, 2, 3; at 4 it draws frame 0 and resets, so frame 0 shows
                    // twice in each cycle of five.
                    if (data[7] > 3) {
                        frame = 0;
                        data[7] = 0;
                    } else {
                        frame = data[7]++;
                    }
                    Draw.drawPart(66, PX, PY, bb[frame], 3, (byte) 0, 19);
                    // Example with resting y 300: the coin rises 8 px a frame to 244, the first
                    // value at or below 250, then turns and descends at 8 px. When it passes 300
                    // it is clamped there and the bounce ends, after which it falls like other
                    // pickups.
                    if (data[5] == 1) {
                        data[1] += data[6];
                        if (data[1] <= data[4] - 50) {
                            data[6] = 8;
                        }
                        if (data[1] > data[4]) {
                            data[1] = data[4];
                            data[5] = 0;
                        }

                    }
                    break;
                case -2:
                    Draw.drawRegion(58, data[0], data[1], 23, 69, 23, 23, 3, (byte) 0, 19);
                    break;
                case -1:
                    Draw.drawRegion(58, data[0], data[1], 0, 69, 23, 23, 3, (byte) 0, 19);
                    break;
                default:
                    InventoryScreen.drawItemIcon(data[2], data[0], data[1], 19);
                    break;
            }
        }
    }

    /**
     * Returns the per-step delta from one point to another over count steps, truncated toward
     * zero. Example: (0,0) to (25,5) in 10 steps gives (2,0). When both parts truncate to 0, as
     * for (5,5) in 10, it returns (10,10) instead. count must not be 0.
     */
    public static int[] calcStep(int x1, int y1, int x2, int y2, int count) {
        int[] out = new int[2];
        out[0] = (x2 - x1) / count;
        out[1] = (y2 - y1) / count;
        if (out[0] == 0 && out[1] == 0) {
            out[0] = 10;
            out[1] = 10;
        }
        return out;
    }

    public void noopShot(int x, int y, int type, boolean flag) {

    }

    /**
     * Draws and advances every scene effect. Slot 2 is the frame counter and slot 3 the type; each
     * case draws, increments the counter and removes the record when its run ends. After a
     * removal, i is decremented so the next record is not skipped.
     */
    public void drawScene(Graphics g) {
        byte[] frames = null;
        byte[] xOff = null;
        byte[] yOff = null;
        int[] effect = null;
        short[][] bb = null;
        Vector list = null;
        int f = 0;
        String[] lines = null;
        for (int i = 0; i < sceneEffects.size(); i++) {
            effect = (int[]) sceneEffects.elementAt(i);
            switch (effect[3]) {
                case 1:
                    bb = new short[][]{{28, 0, 9, 10}, {37, 0, 9, 7}, {0, 16, 16, 22}, {16, 16, 22, 23}};
                    frames = new byte[]{0, 1, 2, 3};
                    // A non-zero slot 4 draws the frame mirrored.
                    Draw.drawPartShort(40, effect[0], effect[1], bb[frames[effect[2]]], Graphics.BOTTOM | Graphics.LEFT, effect[4] == 0 ? (byte) 0 : (byte) 1, 50);
                    effect[2]++;
                    if (effect[2] == frames.length) {
                        sceneEffects.removeElementAt(i);
                        i--;
                    }
                    break;
                case 2:
                    bb = new short[][]{{0, 0, 12, 10}, {12, 0, 16, 16}};
                    frames = new byte[]{0, 1};
                    Draw.drawPartShort(40, effect[0], effect[1], bb[frames[effect[2]]], Graphics.BOTTOM | Graphics.LEFT, effect[4] == 0 ? (byte) 0 : (byte) 1, 50);
                    effect[2]++;
                    if (effect[2] == frames.length) {
                        sceneEffects.removeElementAt(i);
                        i--;
                    }
                    break;
                case 8:
                    frames = new byte[]{0, 0, 1, 1};
                    drawToggleFrame(effect[0], effect[1], frames[effect[2]], false);
                    effect[2]++;
                    if (effect[2] == frames.length) {
                        sceneEffects.removeElementAt(i);
                        effect[2] = 0;
                        i--;
                    }
                    break;
                case 13:
                    GameCanvas.menuRenderer.showNotice(0, 0, effect[5], effect[6]);
                    effect[2]++;
                    // The notice stays for 50 frames when slot 5 is 3, and for 15 otherwise.
                    if (effect[2] == ((effect[5] == 3) ? 50 : 15)) {
                        sceneEffects.removeElementAt(i);
                        i--;
                    }
                    break;
                case 15:
                    frames = new byte[]{0, 1, 2, 3, 4, 5, 6};
                    yOff = new byte[]{0, 0, 1, 1, 1, 2, -15};
                    xOff = new byte[]{0, -5, -11, -11, -5, 0, 4};
                    noopEffect(effect[0] + xOff[effect[2]], effect[1] + yOff[effect[2]], frames[effect[2]], true, 21);
                    effect[2]++;
                    if (effect[2] == frames.length) {
                        sceneEffects.removeElementAt(i);
                        effect[2] = 0;
                        i--;
                    }
                    break;
                case 19:
                    // Both text bars show for 20 frames. When slot 5 is under 30 the colour comes
                    // from slot 6 of the palette; otherwise it is colour 0.
                    InventoryScreen.drawButtonBar(TileMap.scrollX, TileMap.scrollY + GameCanvas.SCREEN_HEIGHT - 20, GameCanvas.SCREEN_WIDTH, 20, 200, false, "\u80cc\u5305\u5df2\u6ee1", effect[5] < 30 ? game.colorPalette[effect[6]] : game.colorPalette[0]);
                    effect[2]++;
                    if (effect[2] == 20) {
                        sceneEffects.removeElementAt(i);
                        i--;
                    }
                    break;
                case 20:
                    InventoryScreen.drawButtonBar(TileMap.scrollX, TileMap.scrollY + GameCanvas.SCREEN_HEIGHT - 40, GameCanvas.SCREEN_WIDTH, 40, 200, false, "\u83b7\u5f97"
                            + InventoryScreen.itemNames[effect[5]], effect[5] < 30 ? game.colorPalette[effect[6]] : game.colorPalette[0]);

                    effect[2]++;
                    if (effect[2] == 20) {
                        sceneEffects.removeElementAt(i);
                        i--;
                    }
                    break;
                case 21:
                    // A number that rises 6 px a frame for four frames.
                    effect[1] -= 6;
                    GameCanvas.drawNumber(98, effect[6], effect[0], effect[1], 15, 1, 20, 30, 19, 0);
                    effect[2]++;
                    if (effect[2] == 4) {
                        sceneEffects.removeElementAt(i);
                        effect[2] = 0;
                        i--;
                    }
                    break;
                case 22:
                    frames = new byte[]{0, 1, 2, 3, 4, 5, 6};
                    drawFrame(156, effect[0], effect[1], frames[effect[2]], false, 19);
                    effect[2]++;
                    if (effect[2] == frames.length) {
                        sceneEffects.removeElementAt(i);
                        effect[2] = 0;
                        i--;
                    }
                    break;

                case 26:
                    frames = new byte[]{0, 1, 2, 2};
                    xOff = new byte[]{0, -3, 5, 5};
                    short[] yOffsets = new short[]{89, 101, 263, 263};
                    drawSprite(effect[0] + xOff[effect[2]], effect[1] + yOffsets[effect[2]], frames[effect[2]]);

                    // The check runs before the increment, so frames 2 and 3 of the four can hurt,
                    // each for 100 damage.
                    if (effect[2] > 1 && Collision.checkHitWithOffset(player, effect[0] + xOff[effect[2]], effect[1] + yOffsets[effect[2]], 40, 200)) {
                        player.applyDamage(100, 0);
                    }
                    effect[2]++;
                    if (effect[2] == frames.length) {
                        sceneEffects.removeElementAt(i);
                        i--;
                    }
                    break;
                case 31:
                    // collectReward is told whether this is the first frame. The box is 25 px per
                    // line plus 1, so three lines give 76 px, and it stays for 60 frames.
                    list = taskManager.collectReward(effect[4], effect[2] == 0);
                    lines = new String[list.size()];
                    for (int j = 0; j < list.size(); j++) {
                        lines[j] = (String) list.elementAt(j);
                    }
                    GameCanvas.drawListBox(TileMap.scrollX, TileMap.scrollY + 50, GameCanvas.SCREEN_WIDTH, lines.length * 25 + 1, lines, Graphics.TOP | Graphics.LEFT);
                    effect[2]++;
                    if (effect[2] == 60) {
                        sceneEffects.removeElementAt(i);
                        i--;
                    }
                    break;
                case 32:
                    // A one-shot effect: it calls the player's onHit and is removed in the same
                    // frame.
                    player.onHit(effect[0], effect[1] + Hero.headOffset, 3, effect[4] == 1, 19);

                    sceneEffects.removeElementAt(i);
                    i--;
                    break;
                case 35:
                    // f inverts slot 4, so a slot 4 of 0 draws the frame mirrored.
                    f = effect[4] == 0 ? 1 : 0;
                    frames = new byte[]{0, 1, 2};
                    bb = new short[][]{{0, 0, 29, 123}, {29, 0, 16, 123}, {45, 0, 11, 123}};
                    Draw.drawPartShort(5, effect[0], effect[1], bb[frames[effect[2]]], Graphics.HCENTER | Graphics.BOTTOM, f == 0 ? (byte) 0 : (byte) 1, 30);
                    effect[2]++;
                    if (effect[2] == frames.length) {
                        sceneEffects.removeElementAt(i);
                        effect[2] = 0;
                        i--;
                    }
                    break;
                case 36:
                    f = effect[4] == 0 ? 1 : 0;
                    frames = new byte[]{0, 1, 2, 3, 4, 5};
                    bb = new short[][]{{0, 0, 10, 71}, {10, 0, 11, 71}, {21, 0, 19, 71}, {0, 0, 29, 123}, {29, 0, 16, 123}, {45, 0, 11, 123}};
                    // The first three frames use image 4 and the last three use image 5.
                    Draw.drawPartShort(effect[2] < 3 ? 4 : 5, effect[0], effect[1], bb[frames[effect[2]]], Graphics.HCENTER | Graphics.BOTTOM, f == 0 ? (byte) 0 : (byte) 1, 30);
                    effect[2]++;
                    if (effect[2] == frames.length) {
                        sceneEffects.removeElementAt(i);
                        effect[2] = 0;
                        i--;
                    }
                    break;
                case 38:
                    f = effect[4] == 0 ? 1 : 0;
                    frames = new byte[]{0, 1};
                    bb = new short[][]{{0, 0, 37, 62}, {38, 0, 53, 62}};
                    Draw.drawPartShort(6, effect[0], effect[1], bb[frames[effect[2]]], Graphics.HCENTER | Graphics.BOTTOM, f == 0 ? (byte) 0 : (byte) 1, 23);
                    effect[2]++;
                    if (effect[2] == frames.length) {
                        sceneEffects.removeElementAt(i);
                        effect[2] = 0;
                        i--;
                    }
                    break;
                case 40:
                    Draw.drawImage(67, effect[0], effect[1], 36, (byte) 0, 30);
                    // The amount comes from slot 7 and is drawn 38 px right of the coin icon; both
                    // rise 4 px a frame for 10 frames.
                    InventoryScreen.drawNumberFrom(100, effect[7], effect[0] + 38, effect[1], 12, 1, 36, 30, 14, 0, 0, true);
                    effect[1] -= 4;
                    effect[2]++;
                    if (effect[2] == 10) {
                        sceneEffects.removeElementAt(i);
                        effect[2] = 0;
                        i--;
                    }
                    break;
                default:
                    break;
            }
        }
    }


    public void noopEffect(int x, int y, int type, boolean flag, int frame) {

    }


    /**
     * Draws frame idx as groups of clips from the table; idx must be 0 to 6. Frames 0 to 3 have
     * three groups and frames 4 to 6 have two.
     */
    public void drawFrame(int img, int x, int y, int idx, boolean mirrored, int layer) {
        byte[][] bb = new byte[][]{{0, 0, 30, 24}, {31, 0, 33, 33}, {65, 0, 31, 22}, {97, 0, 33, 56}, {34, 34, 33, 24},
                {0, 26, 29, 39}, {0, 66, 33, 22}, {71, 23, 17, 21}, {34, 59, 33, 24}, {70, 45, 24, 14},
                {73, 62, 17, 13}};
        // groups of five: clip index, x offset, y offset, mirrored x offset, transform
        byte[] bbb = null;
        switch (idx) {
            case 0:
                bbb = new byte[]{0, 0, 0, 30, 0, 0, 30, 0, 0, 1, 1, 14, -11, 13, 0};
                break;
            case 1:
                bbb = new byte[]{2, 0, 0, 31, 0, 2, 31, 0, 0, 1, 3, 14, -12, 15, 0};
                break;
            case 2:
                bbb = new byte[]{4, 0, 0, 33, 0, 4, 33, 0, 0, 1, 5, 18, -40, 19, 0};
                break;
            case 3:
                bbb = new byte[]{6, 0, 0, 33, 0, 6, 33, 0, 0, 1, 7, 24, -62, 25, 0};
                break;
            case 4:
                bbb = new byte[]{8, 0, 0, 33, 0, 8, 33, 0, 0, 1};
                break;
            case 5:
                bbb = new byte[]{9, 0, 0, 26, 0, 9, 26, 0, 0, 1};
                break;
            case 6:
                bbb = new byte[]{10, 0, 0, 32, 0, 10, 32, 0, 0, 1};
                break;
            default:
                break;
        }
        // Example, idx 0 not mirrored: clip 0 at x, clip 0 again at x + 30 with transform 1, and
        // clip 1 at x + 14, y - 11. When mirrored, the first two groups swap offsets and
        // transforms, and clip 1 moves to x + 13 with transform 1.
        for (int i = 0; i < bbb.length; i += 5) {
            // When mirrored, the group uses the mirrored x offset and has bit 0 of the
            // transform flipped.
            Draw.drawPartByte(img, x + bbb[i + (!mirrored ? 1 : 3)], y + bbb[i + 2], bb[bbb[i]], 36, mirrored ? (byte) (bbb[i + 4] ^ 1) : bbb[i + 4], layer);
        }
    }

    private void drawToggleFrame(int x, int y, int frame, boolean isSprite) {
        int[][] bb = new int[][]{{0, 0, 38, 52}, {39, 0, 32, 52}};
        // The layer argument follows y (y + 18) instead of a fixed value. isSprite true draws the
        // frame unmirrored, and false draws it mirrored.
        Draw.drawPart(35, x, y, bb[frame], 36, isSprite ? (byte) 0 : (byte) 1, y + 18);
    }

    /**
     * A seven-slot record: x, y, counter 0, type, frameVal in slot 4, then the two extras.
     */
    public static void addEffect(int x, int y, byte type, int frameVal, int extraA, int extraB) {
        int[] effect = new int[7];
        effect[0] = x;
        effect[1] = y;
        effect[2] = 0;
        effect[3] = type;
        effect[4] = frameVal;
        effect[5] = extraA;
        effect[6] = extraB;
        sceneEffects.addElement(effect);
    }

    /**
     * An eight-slot variant that puts the three extras in slots 4 to 6 and frameVal last, in slot
     * 7; effect 40 reads its amount from there.
     */
    public static void addEffectExt(int x, int y, byte type, int frameVal, int extraA, int extraB, int extraC) {
        int[] effect = new int[8];
        effect[0] = x;
        effect[1] = y;
        effect[2] = 0;
        effect[3] = type;
        effect[4] = extraA;
        effect[5] = extraB;
        effect[6] = extraC;
        effect[7] = frameVal;
        sceneEffects.addElement(effect);
    }

    /**
     * A shot record: x, y, type, direction +1 or -1, dx, dy, box width, box height, and power in
     * slot 8. The update and draw code also use slot 8 as the age or frame counter. For animated
     * types the counter indexes a frame list, so it must start below that list's length.
     */
    public static void addEntry(int x, int y, int type, boolean mirrored, int dx, int dy, int collW, int collH, int power, Vector targetList) {
        int[] entry = new int[9];
        entry[0] = x;
        entry[1] = y;
        entry[2] = type;
        entry[3] = (mirrored ? -1 : 1);
        entry[4] = dx;
        entry[5] = dy;
        entry[6] = collW;
        entry[7] = collH;
        entry[8] = power;
        targetList.addElement(entry);
    }

    /**
     * Draws shots and culls them: a record outside the view plus margins is removed. Animated
     * types step slot 8 here and are removed at the end of their frame list, so their animation
     * runs at render rate even while tick holds them still.
     */
    public void drawEntries(Vector entries) {
        byte[][] bb = null;
        byte[] frames = null;
        boolean mirrored = false;
        for (int i = entries.size() - 1; i >= 0; i--) {
            int[] entry = (int[]) entries.elementAt(i);
            // The margins are 100 px on the left and 40 px on the right, above and below.
            if (entry[0] <= TileMap.scrollX + GameCanvas.SCREEN_WIDTH + 40 && entry[0] >= TileMap.scrollX - 100 && entry[1] <= TileMap.scrollY + GameCanvas.SCREEN_HEIGHT + 40 && entry[1] >= TileMap.scrollY - 40) {
                mirrored = (entry[3] == -1);
                switch (entry[2]) {
                    case 2:
                        Draw.drawPart(19, entry[0], entry[1], new int[]{0, 0, 58, 13}, 36, !mirrored ? (byte) 0 : (byte) 1, 18);
                        break;
                    case 3:
                        frames = new byte[]{17, 18, 19, 20, 21, 22, 17, 18, 19, 20, 21, 22};
                        Draw.drawFrame(0, frames[entry[8]], entry[0], entry[1], FrameData.effectClips, FrameData.effectOffsets, mirrored, false, 20);
                        entry[8]++;
                        if (entry[8] == frames.length) {
                            entries.removeElementAt(i);
                        }
                        break;
                    case 7:
                        frames = new byte[]{0, 1, 1, 1, 1, 2, 2, 2, 3, 4};
                        drawSpecial(entry[0], entry[1], frames[entry[8]], mirrored, 22, true);
                        entry[8]++;
                        if (entry[8] == frames.length) {
                            entries.removeElementAt(i);
                        }
                        break;
                    case 8:
                        frames = new byte[]{0, 1, 2};
                        drawSpecial(entry[0], entry[1] - 20, frames[entry[8]], mirrored, 22, false);
                        entry[8]++;
                        if (entry[8] == frames.length) {
                            entries.removeElementAt(i);
                        }
                        break;
                    case 9:
                        frames = new byte[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 3, 4};
                        drawMinion(entry[0], entry[1], frames[entry[8]], mirrored, 22);
                        entry[8]++;
                        if (entry[8] == frames.length) {
                            entries.removeElementAt(i);
                        }
                        break;
                    case 11:
                        frames = new byte[]{0, 0, 0, 0, 1, 2, 3, 4};
                        drawCreature(entry[0], entry[1], frames[entry[8]], mirrored, 22);
                        entry[8]++;
                        if (entry[8] == frames.length) {
                            entries.removeElementAt(i);
                        }
                        break;
                    case 12:
                        Draw.drawPart(19, entry[0], entry[1], new int[]{0, 13, 58, 27}, 36, !mirrored ? (byte) 0 : (byte) 1, 18);
                        break;
                    case 13:
                        Draw.drawPart(20, entry[0], entry[1], new int[]{0, 0, 45, 23}, 36, !mirrored ? (byte) 0 : (byte) 1, 22);
                        break;
                    case 14:
                        Draw.drawPart(20, entry[0], entry[1], new int[]{0, 23, 45, 9}, 36, !mirrored ? (byte) 0 : (byte) 1, 22);
                        break;
                    case 15:
                        Draw.drawPart(20, entry[0], entry[1], new int[]{0, 32, 45, 23}, 36, !mirrored ? (byte) 0 : (byte) 1, 22);
                        break;
                    case 16:
                        frames = new byte[]{0, 0, 0, 1, 2, 3};
                        drawBeast(entry[0], entry[1], frames[entry[8]], mirrored, 22);
                        entry[8]++;
                        if (entry[8] == frames.length) {
                            entries.removeElementAt(i);
                        }
                        break;
                    case 17:
                        frames = new byte[]{0, 1, 2, 3, 4, 5};
                        drawRunner(entry[0], entry[1], frames[entry[8]], mirrored, 22);
                        entry[8]++;
                        if (entry[8] == frames.length) {
                            entries.removeElementAt(i);
                        }
                        break;
                    case 20:
                        // Type 20's transform is the reverse of the others: the unmirrored case
                        // draws with 1.
                        Draw.drawPart(60, entry[0], entry[1], new int[]{0, 0, 45, 8}, 36, mirrored ? (byte) 0 : (byte) 1, 22);
                        break;
                    case 52:
                        frames = new byte[]{0, 1, 1, 1, 1, 1, 2, 2, 2};
                        bb = new byte[][]{{0, 0, 53, 24}, {0, 24, 53, 19}, {0, 43, 53, 29}, {0, 72, 53, 15}};
                        drawWide(entry[0], entry[1], frames[entry[8]], mirrored, 22);
                        // The overlay uses the counter itself, not the frame list, and only for
                        // the first four frames.
                        if (entry[8] <= 3) {
                            Draw.drawPartByte(150, entry[0] + 30, entry[1], bb[entry[8]], 36, !mirrored ? (byte) 0 : (byte) 1, 22);
                        }
                        entry[8]++;
                        if (entry[8] == frames.length) {
                            entries.removeElementAt(i);
                        }
                        break;
                    case 53:
                        frames = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
                        // Rising entries (negative dy) go to layer 18 and the others to layer 22.
                        if (entry[5] < 0) {
                            drawTall(entry[0], entry[1], frames[entry[8]], mirrored, 18);
                        } else {
                            drawTall(entry[0], entry[1], frames[entry[8]], mirrored, 22);
                        }
                        entry[8]++;
                        if (entry[8] == frames.length) {
                            entries.removeElementAt(i);
                        }
                        break;
                    default:
                        break;
                }
                continue;
            }
            entries.removeElementAt(i);
        }
    }


    /**
     * Frames 0 and 1 are single clips. Frame 2 draws a base clip, then a 53 px piece 77 px up, two
     * pieces at 130 px up with transforms 1 and 0, and one more at 183 px up with transform 1.
     */
    public void drawSprite(int dx, int dy, int frame) {
        int[][] bb = new int[][]{{0, 0, 52, 89}, {54, 0, 58, 101}, {0, 101, 5, 59}, {8, 101, 5, 29}, {15, 101, 32, 53}, {51, 101, 39, 77}};
        switch (frame) {
            case 0:
            case 1:
                Draw.drawPart(19, dx, dy, bb[frame], 36, (byte) 0, 19);
                break;
            case 2:
                Draw.drawPart(19, dx, dy, bb[5], 36, (byte) 0, 19);
                Draw.drawPart(19, dx + 5, dy - 77, bb[4], 36, (byte) 0, 19);
                Draw.drawPart(19, dx + 5, dy - 77 - 53, bb[4], 36, (byte) 1, 19);
                Draw.drawPart(19, dx + 5, dy - 77 - 53, bb[4], 36, (byte) 0, 19);
                Draw.drawPart(19, dx + 5, dy - 77 - 53 - 53, bb[4], 36, (byte) 1, 19);
                break;
            default:
                break;
        }
    }

    /**
     * Moves every shot in the list by its type's rule; some types also expire here by their
     * counter.
     */
    public void updateEntries(Vector entries) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            int[] entry = (int[]) entries.elementAt(i);
            switch (entry[2]) {
                case 2:
                case 12:
                case 13:
                case 14:
                case 15:
                case 20:
                    entry[0] += entry[4];
                    entry[1] += entry[5];
                    entry[8]++;
                    // An entry added with counter 0 lasts 40 updates.
                    if (entry[8] == 40) {
                        entries.removeElementAt(i);
                    }
                    break;

                // These types only move; drawEntries ends them when their frames run out.
                case 3:
                case 8:
                case 16:
                case 52:
                    entry[0] += entry[4];
                    entry[1] += entry[5];
                    break;

                case 4:
                    if (entry[8] > 1) {
                        entry[0] += entry[4];
                        entry[1] += entry[5];
                    }
                    entry[8]++;
                    if (entry[8] == 20) {
                        entries.removeElementAt(i);
                    }
                    break;
                // A falling type: once dy is 0 it turns into effect 24 and is removed.
                case 5:
                    if (entry[5] == 0) {
                        addEffect(entry[0] + 5, entry[1], (byte) 24, 0, 0, 0);
                        entries.removeElementAt(i);
                        break;
                    }
                    entry[1] += entry[5];
                    // snap onto the ground tile once it lands
                    if (!camera.isPassableAt(entry[0], entry[1] + entry[5]) && entry[1] > 200) {
                        // Example with tile height 24: after moving to y 230 with dy 12, the row
                        // is 242 / 24 = 10, so y becomes 239 plus headOffset. dy 0 then ends the
                        // entry on the next update.
                        entry[1] = (short) ((entry[1] + entry[5]) / TileMap.tileHeight * TileMap.tileHeight - 1) + Hero.headOffset;
                        entry[5] = 0;
                    }
                    break;

                case 6:
                    if (entry[8] > 0) {
                        entry[0] += entry[4];
                        entry[1] += entry[5];
                    }
                    entry[8]++;
                    if (entry[8] == 20) {
                        entries.removeElementAt(i);
                    }
                    break;
                // drawEntries advances the counter that drives this type. At 0 the entry lines up
                // 10 px left of the player, at 1 it holds still, and otherwise it falls 15 px per
                // update.
                case 7:
                    if (entry[8] == 0) {
                        entry[0] = player.posX - 10;
                    }
                    if (entry[8] == 1) {
                        entry[5] = 0;
                    } else {
                        entry[5] = 15;
                    }
                    entry[0] += entry[4];
                    entry[1] += entry[5];
                    break;
                case 9:
                    entry[0] += entry[4];
                    // Stops sinking once y reaches 263; x keeps moving.
                    if (entry[1] < 263) {
                        entry[1] += entry[5];
                    }
                    break;
                case 10:
                    // Unlike the other types, dx is multiplied by the direction in slot 3.
                    entry[0] += entry[4] * entry[3];
                    entry[1] += entry[5];
                    entry[8]++;
                    if (entry[8] == 20) {
                        entries.removeElementAt(i);
                    }
                    break;
                case 11:
                    entry[0] += entry[4];
                    break;
                // The box grows with the counter to match drawTall's clips for frames 3 to 7: 53,
                // 57, 48, 57 and 48 px wide, all 92 px high.
                case 53:
                    switch (entry[8]) {
                        case 3:
                            entry[6] = 53;
                            entry[7] = 92;
                            break;
                        case 4:
                            entry[6] = 57;
                            entry[7] = 92;
                            break;
                        case 5:
                            entry[6] = 48;
                            entry[7] = 92;
                            break;
                        case 6:
                            entry[6] = 57;
                            entry[7] = 92;
                            break;
                        case 7:
                            entry[6] = 48;
                            entry[7] = 92;
                            break;
                        default:
                            break;
                    }

                    entry[0] += entry[4];
                    entry[1] += entry[5];

                    break;
                default:
                    break;
            }

        }
    }

    public void drawMinion(int dx, int dy, int frame, boolean mirrored, int layer) {
        short[][] bb = new short[][]{{0, 0, 58, 53}, {58, 0, 90, 74}, {0, 0, 91, 110}, {91, 0, 86, 110}, {177, 0, 71, 110}};
        // Frames 0 and 1 come from image 17, shifted 10 px when mirrored; frames 2 to 4 come from
        // image 18, raised 35 px.
        if (frame <= 1) {
            Draw.drawPartShort(17, dx + (mirrored ? -10 : 0), dy, bb[frame], 36, !mirrored ? (byte) 0 : (byte) 1, layer);
        } else {
            Draw.drawPartShort(18, dx, dy - 35, bb[frame], 36, !mirrored ? (byte) 0 : (byte) 1, layer);
        }

    }

    public void drawCreature(int x, int y, int frame, boolean mirrored, int layer) {
        short[][] bb = new short[][]{{0, 0, 62, 55}, {62, 0, 59, 42}, {121, 0, 57, 40}, {0, 55, 54, 31}, {0, 55, 60, 31}};
        if (frame <= 0) {
            Draw.drawPartShort(50, x + (mirrored ? -10 : 0), y, bb[frame], 36, !mirrored ? (byte) 0 : (byte) 1, layer);
        } else {
            Draw.drawPartShort(50, x + (mirrored ? -10 : 0), y, bb[frame], 36, !mirrored ? (byte) 0 : (byte) 1, layer);
        }
    }

    public void drawBeast(int x, int y, int frame, boolean mirrored, int layer) {
        short[][] bb = new short[][]{{0, 0, 40, 43}, {40, 0, 46, 37}, {0, 43, 58, 63}, {58, 43, 49, 65}};
        Draw.drawPartShort(23, x + (mirrored ? -10 : 0), y, bb[frame], 36, !mirrored ? (byte) 0 : (byte) 1, layer);
    }

    public void drawRunner(int dx, int dy, int frame, boolean mirrored, int layer) {
        short[][] bb = new short[][]{{0, 0, 27, 39}, {27, 0, 40, 39}, {67, 0, 46, 43}, {0, 39, 43, 46}, {43, 43, 39, 41}, {82, 43, 30, 41}};
        Draw.drawPartShort(15, dx + (mirrored ? -10 : 0), dy, bb[frame], Graphics.LEFT | Graphics.TOP, !mirrored ? (byte) 0 : (byte) 1, layer);
    }

    /**
     * isWhite false draws the launcher from image 46, 20 px low. isWhite true draws the falling
     * piece from image 57.
     */
    public void drawSpecial(int dx, int dy, int frame, boolean mirrored, int layer, boolean isWhite) {
        if (!isWhite) {
            short[][] bb = {{0, 0, 19, 16}, {19, 0, 24, 16}, {0, 16, 28, 33}};
            Draw.drawPartShort(46, dx + (mirrored ? -10 : 0), dy + 20, bb[frame], 36, !mirrored ? (byte) 0 : (byte) 1, layer);
            // Frame 2 adds a type 7 enemy shot 100 px above, falling 15 px a step with a 35 by 56
            // box. A type 8 entry passes y - 20, so the shot starts 120 px above that entry. The
            // new record is appended at the end of enemyShots, so a reverse walk already in
            // progress does not visit it.
            if (frame == 2) {
                addEntry(dx, dy - 100, 7, mirrored, 0, 15, 35, 56, 0, enemyShots);
            }
        } else {
            short[][] bb = {{0, 0, 35, 56}, {0, 0, 35, 56}, {0, 0, 35, 56}, {35, 0, 57, 48}, {0, 56, 52, 42}};
            Draw.drawPartShort(57, dx + (mirrored ? -10 : 0), dy, bb[frame], 20, !mirrored ? (byte) 0 : (byte) 1, layer);
        }

    }


    /**
     * Frame 0 is drawn 15 px higher than the other two.
     */
    public void drawWide(int dx, int dy, int frame, boolean mirrored, int layer) {
        short[][] bb = new short[][]{{0, 0, 142, 31}, {0, 31, 142, 65}, {0, 96, 142, 65}};
        if (frame < 1) {
            Draw.drawPartShort(149, dx, dy - 15, bb[frame], 36, !mirrored ? (byte) 0 : (byte) 1, layer);
        } else {
            Draw.drawPartShort(149, dx, dy, bb[frame], 36, !mirrored ? (byte) 0 : (byte) 1, layer);
        }
    }

    /**
     * Frames 0 to 3 come from image 151 and frames 4 to 7 from image 152.
     */
    public void drawTall(int x, int y, int frame, boolean toggleFrame, int layer) {
        byte[][] bb = new byte[][]{{0, 0, 20, 17}, {21, 0, 29, 17}, {21, 0, 29, 17}, {0, 0, 53, 92}, {54, 0, 57, 92}, {112, 0, 48, 92}, {54, 0, 57, 92}, {112, 0, 48, 92}};
        if (frame <= 3) {
            Draw.drawPartByte(151, x, y, bb[frame], 36, (byte) 0, layer);
        } else {
            Draw.drawPartByte(152, x, y, bb[frame], 36, (byte) 0, layer);
        }

    }

    /**
     * Starts a script step when its stage and condition hold. Each call looks only at the first
     * step not yet done, and most conditions also require the step before it to be done.
     */
    public void checkScript() {
        if (this.scripting) {
            return;
        }
        if (GameCanvas.currentState != 7) {
            return;
        } else {
            for (int i = 0; i < this.scriptDone.length; i++) {
                if (this.scriptDone[i] == 0) {
                    this.scriptStep = i;
                    break;
                }
            }
            switch (this.scriptStep) {
                case 0:
                    if (stage == 1) {
                        this.triggerScript();
                    }
                    break;
                case 1:
                    if (stage == 1 && this.scriptDone[0] == 1) {
                        this.triggerScript();
                    }
                    break;
                case 2:
                    if (stage == 21 && this.scriptDone[1] == 1) {
                        this.triggerScript();
                    }
                    break;
                case 3:
                    if (stage == 21 && this.scriptDone[2] == 1) {
                        this.triggerScript();
                    }
                    break;
                case 4:
                    if (stage == 1 && this.storyStage == 2) {
                        this.triggerScript();
                    }
                    break;
                case 5:
                    if (stage == 3 && this.scriptDone[4] == 1) {
                        this.triggerScript();
                    }
                    break;
                case 6:
                    if (stage == 4 && this.scriptDone[5] == 1) {
                        this.triggerScript();
                    }
                    break;
                case 7:
                    if (stage == 5 && this.scriptDone[6] == 1) {
                        this.triggerScript();
                    }
                    break;
                case 8:
                    if (stage == 6 && this.scriptDone[7] == 1) {
                        this.triggerScript();
                    }
                    break;
                case 9:
                    if (stage == 7 && this.scriptDone[8] == 1) {
                        this.triggerScript();
                    }
                    break;
                case 10:
                    if (stage == 8 && this.scriptDone[9] == 1) {
                        this.triggerScript();
                    }
                    break;
                case 11:
                    if (stage == 9 && this.scriptDone[10] == 1) {
                        this.triggerScript();
                    }
                    break;
                case 12:
                    if (stage == 21 && this.scriptDone[11] == 1 && this.storyStage == 4) {
                        this.triggerScript();
                    }
                    break;
                case 13:
                    if (stage == 9 && this.scriptDone[12] == 1 && this.storyStage == 4) {
                        this.triggerScript();
                    }
                    break;
                case 14:
                    if (stage == 9 && this.scriptDone[13] == 1 && this.enemies[0].state == 19) {
                        this.triggerScript();
                    }
                    break;
                case 15:
                    if (stage == 10 && this.scriptDone[14] == 1) {
                        this.triggerScript();
                    }
                    break;
                case 16:
                    if (stage == 12 && this.scriptDone[15] == 1) {
                        this.triggerScript();
                    }
                    break;
                case 17:
                    if (stage == 12 && this.scriptDone[16] == 1 && this.enemies[0].state == 19) {
                        this.triggerScript();
                    }
                    break;
                case 18:
                    if (stage == 13 && this.scriptDone[17] == 1) {
                        this.triggerScript();
                    }
                    break;
                case 19:
                    if (stage == 15 && this.scriptDone[18] == 1) {
                        this.triggerScript();
                    }
                    break;
                case 20:
                    if (stage == 16 && this.scriptDone[19] == 1) {
                        this.triggerScript();
                    }
                    break;
                case 21:
                    if (stage == 17 && this.scriptDone[20] == 1) {
                        this.triggerScript();
                    }
                    break;
                case 22:
                    if (stage == 19 && this.scriptDone[21] == 1) {
                        System.out.println("asdasdasd");
                        this.triggerScript();
                    }
                    break;
                case 23:
                    // Fires when the player is within 5 px of the boss. It restores full health
                    // and sets bossAlive, so checkBossRange stops ending play.
                    if (stage == 19 && this.scriptDone[22] == 1 && Math.abs(player.posX - this.boss.posX) <= 5) {
                        player.health = player.maxHealth;
                        this.bossAlive = true;
                        this.triggerScript();
                    }
                    break;
                case 24:
                    if (stage == 20 && this.scriptDone[23] == 1) {
                        this.triggerScript();
                    }
                    break;
                case 25:
                    // Needs respawnCount at 40 or more, which respawnEnemies builds up by respawning
                    // the four enemies, and all four enemies in state 19 at the same moment.
                    if (stage == 20 && this.scriptDone[24] == 1 && this.respawnCount >= 40 && this.enemies[0].state == 19 && this.enemies[1].state == 19 && this.enemies[2].state == 19 && this.enemies[3].state == 19) {
                        this.triggerScript();
                    }
                    break;
                case 26:
                    if (stage == 1 && this.scriptDone[25] == 1) {
                        this.triggerScript();
                    }
                    break;
                case 27:
                    if (stage == 21 && this.scriptDone[26] == 1) {
                        this.triggerScript();
                    }
                    break;
                case 28:
                    if (stage == 21 && this.scriptDone[27] == 1 && this.enemies[0].state == 19) {
                        this.triggerScript();
                    }
                    break;
                default:
                    break;
            }
            // triggerScript zeroes scriptTicks and this line raises it to 1, so a step triggered
            // here starts its timeline at 1.
            if (GameCanvas.currentState == 7) {
                this.scriptTicks++;
                return;
            }

        }
    }

    /**
     * Opens the step held in scriptStep. It stops checkScript from picking another step, restarts
     * the clock, drops held movement keys and puts the player in state 9.
     */
    public void triggerScript() {
        System.out.println("toScript:" + this.scriptStep);
        this.scripting = true;
        this.scriptTicks = 0;
        GameCanvas.heldKeys = 0;
        GameCanvas.clearKeyHeld(GameCanvas.KEY_6);
        GameCanvas.clearKeyHeld(GameCanvas.KEY_RIGHT);
        GameCanvas.clearKeyHeld(GameCanvas.KEY_4);
        GameCanvas.clearKeyHeld(GameCanvas.KEY_LEFT);
        player.changeState((byte) 9);
        player.state = 9;
        player.nextState = 9;
    }

    /**
     * Marks the step done, so the next checkScript call moves on to the following entry.
     */
    public void finishScript() {
        this.scripting = false;
        this.scriptTicks = 0;
        this.scriptDone[this.scriptStep] = 1;
    }

    /**
     * Plays the open step as a timeline. Most actions test scriptTicks for an exact value, and the
     * clock moves by one per call in state 7, plus one in startScene, so each action fires once.
     * Range tests run on every frame of their range. A step whose finishing value is never reached
     * stays open.
     */
    public void runScript() {
        if (!this.scripting) {
            return;
        }
        switch (this.scriptStep) {
            case 0:
                if (this.scriptTicks == 5) {
                    player.facingLeft = false;
                    player.changeState((byte) 21);
                }

                if (this.scriptTicks == 30) {
                    player.changeState((byte) 9);
                }
                if (this.scriptTicks == 35) {
                    this.startScene(0);
                }
                if (this.scriptTicks == 40) {
                    player.changeState((byte) 10);
                    player.jumpStrength = 20;
                }

                if (this.scriptTicks == 60) {
                    this.finishScript();
                }
                break;
            case 1:
                if (this.scriptTicks == 5) {
                    this.startScene(1);
                }

                // checkStageExit runs before finishScript here, so the stage change is queued while
                // the step is still open.
                if (this.scriptTicks == 20) {
                    this.checkStageExit(true);
                    this.finishScript();
                }
                break;
            case 2:
                if (this.scriptTicks == 5) {
                    this.startScene(2);
                }

                if (this.scriptTicks == 20) {
                    this.finishScript();
                }
                break;
            case 3:
                if (this.scriptTicks == 1) {
                    this.enemies[0].changeState((byte) 9);
                }
                if (this.scriptTicks == 3) {
                    this.enemies[0].changeState((byte) 12);
                }

                if (this.scriptTicks == 15) {
                    this.enemies[0].changeState((byte) 9);
                }

                if (this.scriptTicks == 17) {
                    player.health = -1;
                }

                // Unlike the other actions, this scene start waits on the player's animation
                // rather than on the clock.
                if (player.state == 8 && player.animIndex == 5) {
                    this.startScene(3);
                }
                if (this.scriptTicks == 24) {
                    this.finishScript();
                }
                break;
            case 4:
                if (this.scriptTicks == 5) {
                    this.startScene(4);
                }
                if (this.scriptTicks == 20) {
                    this.finishScript();
                }
                break;
            case 5:
                if (this.scriptTicks == 5) {
                    this.startScene(5);
                }
                if (this.scriptTicks == 20) {
                    this.finishScript();
                }
                break;
            case 6:
                if (this.scriptTicks == 5) {
                    this.startScene(6);
                }
                if (this.scriptTicks == 20) {
                    this.finishScript();
                }
                break;
            case 7:
                if (this.scriptTicks == 5) {
                    this.startScene(7);
                }
                if (this.scriptTicks == 20) {
                    this.finishScript();
                }
                break;
            case 8:
                if (this.scriptTicks == 5) {
                    this.startScene(8);
                }
                if (this.scriptTicks == 20) {
                    this.finishScript();
                }
                break;
            case 9:
                if (this.scriptTicks == 5) {
                    this.startScene(9);
                }
                if (this.scriptTicks == 20) {
                    this.finishScript();
                }
                break;
            case 10:
                if (this.scriptTicks == 5) {
                    this.startScene(10);
                }
                if (this.scriptTicks == 20) {
                    this.finishScript();
                }
                break;
            case 11:
                if (this.scriptTicks == 5) {
                    this.startScene(11);
                }

                if (this.scriptTicks == 20) {
                    this.enemies[0].changeState((byte) 21);
                }
                if (this.scriptTicks == 40) {
                    this.enemies[0].changeState((byte) 9);
                }

                if (this.scriptTicks == 45) {
                    this.startScene(12);
                }

                if (this.scriptTicks == 50) {
                    // This forced exit sends stage 9 in storyStage 3 to stage 21 and sets
                    // storyStage to 4.
                    this.checkStageExit(true);
                    this.finishScript();
                }
                break;
            case 12:
                if (this.scriptTicks == 5) {
                    this.startScene(13);
                }

                if (this.scriptTicks == 10) {
                    // A forced exit on stage 21 in storyStage 4 sets nextStage to 9.
                    this.checkStageExit(true);
                    this.finishScript();
                }
                break;
            case 13:
                if (this.scriptTicks == 5) {
                    this.startScene(14);
                }
                if (this.scriptTicks == 10) {
                    this.finishScript();
                }
                break;
            case 14:
                if (this.scriptTicks == 5) {
                    this.startScene(15);
                }
                if (this.scriptTicks == 10) {
                    this.finishScript();
                }
                break;
            case 15:
                if (this.scriptTicks == 5) {
                    this.startScene(16);
                }
                if (this.scriptTicks == 10) {
                    this.finishScript();
                }
                break;
            case 16:
                if (this.scriptTicks == 5) {
                    this.startScene(17);
                }
                if (this.scriptTicks == 10) {
                    this.enemies[0].changeState((byte) 12);
                }
                if (this.scriptTicks == 18) {
                    player.airDrift = false;
                    player.changeState((byte) 6);
                }
                if (this.scriptTicks == 30) {
                    this.enemies[0].changeState((byte) 21);
                }

                if (this.scriptTicks == 50) {
                    this.enemies[0].changeState((byte) 21);
                }
                if (this.scriptTicks == 60) {
                    this.enemies[0].changeState((byte) 9);
                }
                if (this.scriptTicks == 65) {
                    this.startScene(18);
                }
                if (this.scriptTicks == 70) {
                    this.finishScript();
                }
                break;
            case 17:
                if (this.scriptTicks == 5) {
                    this.startScene(19);
                }
                // Here the order is the reverse of case 1: the step is marked done before
                // checkStageExit(true) runs.
                if (this.scriptTicks == 10) {
                    // The order matters here because stage 12's exit branch also needs
                    // scriptDone[17] to be 1.
                    this.finishScript();
                    this.checkStageExit(true);
                }
                break;
            case 18:
                if (this.scriptTicks == 5) {
                    this.startScene(20);
                }
                // The companion spawns at tick 8, before updateCompanion and the facing changes
                // from tick 10 on need it.
                if (this.scriptTicks == 8) {
                    this.spawnCompanion((short) 200, (short) 311);
                }
                if (this.scriptTicks >= 10) {
                    this.updateCompanion();
                }
                if (this.scriptTicks == 10) {
                    this.companion.facingLeft = true;
                    this.companion.changeState((byte) 21);
                }
                if (this.scriptTicks == 30) {
                    this.companion.changeState((byte) 9);
                }

                if (this.scriptTicks == 35) {
                    this.startScene(21);
                }
                if (this.scriptTicks == 40) {
                    this.companion.facingLeft = false;
                    this.companion.changeState((byte) 21);
                }
                // From tick 40 to 90 the companion is turned to face right on every frame.
                if (this.scriptTicks >= 40 && this.scriptTicks <= 90) {
                    this.companion.facingLeft = false;
                }

                if (this.scriptTicks == 60) {
                    this.companion.facingLeft = false;
                    this.companion.changeState((byte) 21);
                }

                if (this.scriptTicks == 80) {
                    this.companion.facingLeft = false;
                    this.companion.changeState((byte) 21);
                }
                if (this.scriptTicks == 90) {
                    this.startScene(22);
                }
                if (this.scriptTicks == 95) {
                    this.finishScript();
                }
                break;

            case 19:
                if (this.scriptTicks == 5) {
                    player.changeState((byte) 21);
                }
                if (this.scriptTicks == 20) {
                    player.changeState((byte) 9);
                }
                if (this.scriptTicks == 22) {
                    // Stage 15 gets its four enemies only here and again at tick 80, each time as
                    // fresh Hero objects.
                    this.loadEnemies(stage);
                }

                if (this.scriptTicks == 24) {
                    this.enemies[0].changeState((byte) 21);
                    this.enemies[1].changeState((byte) 21);
                    this.enemies[2].changeState((byte) 21);
                    this.enemies[3].changeState((byte) 21);
                }

                if (this.scriptTicks == 26) {
                    this.enemies[0].changeState((byte) 9);
                    this.enemies[1].changeState((byte) 9);
                    this.enemies[2].changeState((byte) 9);
                    this.enemies[3].changeState((byte) 9);
                }

                if (this.scriptTicks == 28) {
                    this.startScene(23);
                }

                if (this.scriptTicks == 30) {
                    player.attack = 3000;
                    player.changeState((byte) 11);
                }

                if (this.scriptTicks == 45) {
                    this.enemies[0].changeState((byte) 8);
                    this.enemies[1].changeState((byte) 8);
                    this.enemies[2].changeState((byte) 8);
                    this.enemies[3].changeState((byte) 8);
                }

                if (this.scriptTicks == 80) {
                    this.loadEnemies(stage);
                }
                if (this.scriptTicks == 83) {
                    this.enemies[0].changeState((byte) 21);
                    this.enemies[1].changeState((byte) 21);
                    this.enemies[2].changeState((byte) 21);
                    this.enemies[3].changeState((byte) 21);
                }

                if (this.scriptTicks == 90) {
                    this.enemies[0].changeState((byte) 9);
                    this.enemies[1].changeState((byte) 9);
                    this.enemies[2].changeState((byte) 9);
                    this.enemies[3].changeState((byte) 9);
                }

                if (this.scriptTicks == 95) {
                    this.startScene(24);
                }

                if (this.scriptTicks == 100) {
                    this.spawnCompanion((short) 230, (short) 263);
                }

                // From tick 100 on, the companion is updated and drawn on each frame, except at
                // 141, where it is only drawn.
                if (this.scriptTicks >= 100 && this.scriptTicks != 141) {
                    this.updateCompanion();
                }

                if (this.scriptTicks == 141) {
                    this.companion.paint();
                }

                if (this.scriptTicks == 100) {
                    this.companion.facingLeft = true;
                    this.companion.changeState((byte) 21);
                }
                if (this.scriptTicks == 110) {
                    this.companion.changeState((byte) 9);
                }
                if (this.scriptTicks == 115) {
                    this.companion.changeState((byte) 11);
                }

                if (this.scriptTicks == 133) {
                    this.companion.changeState((byte) 9);
                }

                if (this.scriptTicks == 135) {
                    this.enemies[0].changeState((byte) 8);
                    this.enemies[1].changeState((byte) 8);
                    this.enemies[2].changeState((byte) 8);
                    this.enemies[3].changeState((byte) 8);
                }

                if (this.scriptTicks == 140) {
                    this.startScene(25);
                }

                if (this.scriptTicks == 150) {
                    this.companion.facingLeft = true;
                    this.companion.changeState((byte) 21);
                }

                if (this.scriptTicks == 170) {
                    player.facingLeft = true;
                    player.changeState((byte) 21);
                }

                if (this.scriptTicks == 190) {
                    // This forced exit sends stage 15 on to stage 16 by the default rule.
                    this.checkStageExit(true);
                    this.finishScript();
                }

                break;
            case 20:
                if (this.scriptTicks == 71) {
                    this.companion.paint();
                }
                if (this.scriptTicks == 7) {
                    this.companion.facingLeft = true;
                    this.companion.changeState((byte) 21);
                }

                // The companion's updates stop from tick 35 to 75; on this stage the companion
                // comes from load step 6.
                if (!(this.scriptTicks >= 35 && this.scriptTicks <= 75)) {
                    this.companion.updateState();
                }
                if (this.scriptTicks == 7) {
                    player.facingLeft = true;
                    player.changeState((byte) 21);
                }

                if (this.scriptTicks == 35) {
                    this.companion.changeState((byte) 9);
                    player.changeState((byte) 9);
                }

                // The shake timer is written on every frame of this step, 24 from tick 40 to 65
                // and 0 otherwise, so it overrides any other shake.
                if (this.scriptTicks >= 40 && this.scriptTicks <= 65) {
                    TileMap.shakeTimer = 24;
                } else {
                    TileMap.shakeTimer = 0;
                }

                if (this.scriptTicks == 70) {
                    this.startScene(26);
                }

                if (this.scriptTicks == 75) {
                    this.companion.facingLeft = true;
                    this.companion.changeState((byte) 21);
                }

                if (this.scriptTicks == 115) {
                    this.companion.changeState((byte) 19);
                    this.startScene(27);
                }
                if (this.scriptTicks == 120) {
                    this.finishScript();
                    this.checkStageExit(true);
                }
                break;

            case 21:
                if (this.scriptTicks == 5) {
                    this.startScene(28);
                }
                if (this.scriptTicks == 10) {
                    this.finishScript();
                }
                break;
            case 22:
                // The boss is drawn on every frame of this step and updated from tick 10 on.
                this.boss.paint();
                if (this.scriptTicks == 5) {
                    this.startScene(29);
                }
                if (this.scriptTicks >= 10) {
                    this.updateBoss();
                }
                if (this.scriptTicks == 10) {
                    this.boss.changeState((byte) 9);
                }

                if (this.scriptTicks == 65) {
                    this.finishScript();
                }
                break;

            case 23:
                // Uses the same 50 px right-edge bound as checkBossRange; the forced exit at tick
                // 60 sends stage 19 on to stage 20.
                if (this.boss.posX <= TileMap.mapSize[0] * TileMap.tileWidth - 50) {
                    this.boss.paint();
                }

                if (this.scriptTicks == 3) {
                    player.facingLeft = true;
                    this.boss.changeState((byte) 9);
                }
                if (this.scriptTicks == 5)
                    this.startScene(30);
                if (this.scriptTicks >= 10)
                    this.updateBoss();
                if (this.scriptTicks == 60) {
                    this.checkStageExit(true);
                    this.finishScript();
                }

                break;

            case 24:
                // Stage 20 gets no enemies from load step 7, so its enemies and the companion are
                // created here.
                if (this.scriptTicks == 2) {
                    this.spawnCompanion((short) 330, (short) 263);
                    this.companion.changeState((byte) 9);
                    this.loadEnemies(stage);
                }
                if (this.scriptTicks == 5) {
                    player.facingLeft = false;
                    player.changeState((byte) 21);
                }
                if (this.scriptTicks == 20) {
                    this.startScene(32);
                }

                // The scene at tick 20 lifts the clock to 21. After that dialogue ends, the clock
                // reaches 22 and opens this second scene.
                if (this.scriptTicks == 22) {
                    this.startScene(33);
                }

                if (this.scriptTicks <= 24 && this.scriptTicks >= 5) {
                    this.companion.paint();
                }
                if (this.scriptTicks >= 24) {
                    this.updateCompanion();
                }
                if (this.scriptTicks == 24) {
                    this.companion.changeState((byte) 11);
                }

                if (this.scriptTicks == 40) {
                    this.enemies[0].changeState((byte) 8);
                    this.enemies[1].changeState((byte) 8);
                    this.enemies[2].changeState((byte) 8);
                    this.enemies[3].changeState((byte) 8);
                }

                if (this.scriptTicks == 45) {
                    this.companion.facingLeft = false;
                    this.companion.changeState((byte) 21);
                }

                if (this.scriptTicks == 75) {
                    this.startScene(34);
                }
                if (this.scriptTicks == 80) {
                    this.finishScript();
                }
                break;
            case 25:
                if (this.scriptTicks == 5) {
                    this.startScene(35);
                }
                if (this.scriptTicks == 10) {
                    // finishScript must come first: stage 20's exit branch requires scriptDone[25]
                    // to be 1, so the reverse order would queue no stage change.
                    this.finishScript();
                    this.checkStageExit(true);
                }
                break;
            case 26:
                if (this.scriptTicks == 5) {
                    this.startScene(36);
                }
                if (this.scriptTicks == 10) {
                    this.finishScript();
                    this.checkStageExit(true);
                }
                break;
            case 27:
                if (this.scriptTicks == 5) {
                    this.startScene(37);
                }
                if (this.scriptTicks == 10) {
                    this.finishScript();
                }
                break;
            case 28:
                if (this.scriptTicks == 5) {
                    this.startScene(38);
                }
                if (this.scriptTicks == 10) {
                    // Uses the same order as step 25, since stage 21's final exit needs
                    // scriptDone[28].
                    this.finishScript();
                    this.checkStageExit(true);
                }
                break;
            default:
                break;
        }
        // Outside play state 7, for example during a dialogue, the clock stands still.
        if (GameCanvas.currentState == 7) {
            this.scriptTicks++;
        }
    }

    /**
     * On stage 0 only, the first item that touches the player starts a scene chosen by the item's
     * state, and the method returns true. State 3 returns false with no scene. Each slot must hold
     * an object when this runs on stage 0.
     */
    public boolean checkItemHits() {
        if (items == null) {
            return false;
        }
        if (stage == 0) {
            for (int i = 0; i < items.length; i++) {
                if (Collision.checkHitWithOffset(player, items[i].posX, items[i].posY, 20, 40)) {
                    switch (items[i].state) {
                        case 0:
                            this.startScene(2);
                            break;
                        case 1:
                            this.startScene(6);
                            break;
                        case 2:
                            this.startScene(5);
                            break;
                        case 3:
                            return false;

                        case 4:
                            this.startScene(3);
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * pct is clamped to 1 to 99, so pct 150 behaves as 99. nextInt() >>> 1 is non-negative, so %
     * 100 gives 0 to 99, and the result is never fixed at true or false.
     */
    public static boolean chance(int pct) {
        if (pct > 99) {
            pct = 99;
        }
        if (pct < 1) {
            pct = 1;
        }
        return ((random.nextInt() >>> 1) % 100) < pct;
    }

    /**
     * bound must be non-zero; for a positive bound the result lies in 0 to bound - 1.
     */
    public int randomInt(int bound) {
        return ((random.nextInt() >>> 1) % bound);
    }

    /**
     * Returns a value in a half-open range: equal bounds return min, and reversed bounds are
     * swapped. Example: randomRange(1, 240) gives 1 to 239, and randomRange(1, -240) gives -240 to
     * 0.
     */
    public static int randomRange(int min, int max) {
        int swap;
        if (min == max) {
            return min;
        }
        if (min > max) {
            swap = max;
            max = min;
            min = swap;
        }
        return ((random.nextInt() >>> 1) % (max - min)) + min;

    }


    public void clearEnemies() {
        this.enemies = null;
    }


    /**
     * enemies must not be null; an empty array counts as all dead.
     */
    public boolean allEnemiesDead() {
        for (int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i].health > 0) {
                return false;
            }
        }
        return true;
    }

    public void noopFx(int x, int y, int param1, boolean param2, int param3) {
    }

    /**
     * Scatters the particles around the view. Even particles start above the top, at minus
     * (scrollY + 1 to 19), and odd ones anywhere in the view height. With the player facing left
     * they start to the right of scrollX and move toward smaller x; otherwise they start mostly to
     * its left.
     */
    public void initParticles() {
        particlePos = new int[particleCount][2];
        particleVel = new int[particleCount][2];
        particleKind = new byte[particleCount];
        int range = 240;
        if (player.facingLeft) {
            particleDir = 25;
        } else {
            particleDir = -25;
            range = -240;
        }

        for (int i = 0; i < particleCount; i++) {
            if (i % 2 == 0) {
                particlePos[i][0] = (short) (TileMap.scrollX + randomRange(1, range));
                particlePos[i][1] = -((short) (TileMap.scrollY + randomRange(1, 20)));
            } else {
                particlePos[i][0] = (short) (TileMap.scrollX + randomRange(20, range));
                particlePos[i][1] = (short) (TileMap.scrollY + randomRange(1, viewHeight));
            }
            // The x velocity is 27 or -23 and the y velocity is 27. updateParticles adds the drift
            // again, so a particle moves 52 px left or 48 px right and 42 px down per call.
            particleVel[i][0] = (byte) (2 + particleDir);
            particleVel[i][1] = (byte) (2 + Math.abs(particleDir));
            particleKind[i] = (byte) (Math.abs(random.nextInt()) % 3);
        }
    }

    public void updateParticles() {
        if (particlePos == null) {
            return;
        }
        int range = 240;
        if (!player.facingLeft) {
            range = -240;
        }

        for (int i = 0; i < particleCount; i++) {
            particlePos[i][0] -= particleVel[i][0] + particleDir;
            particlePos[i][1] += particleVel[i][1] + 15;
            // A particle respawns only while cameraX is above 0. A respawned particle gets y
            // velocity 17, so it falls 32 px per call.
            if (cameraX > 0) {
                // respawn particles that left the view
                if (particlePos[i][0] + particleVel[i][0] < TileMap.scrollX || particlePos[i][1] + particleVel[i][1] > TileMap.scrollY + viewHeight) {
                    if (i % 2 == 0) {
                        particlePos[i][0] = (short) (TileMap.scrollX + randomRange(1, range));
                        particlePos[i][1] = -((short) (TileMap.scrollY + randomRange(1, 20)));
                    } else {
                        particlePos[i][0] = (short) (TileMap.scrollX + randomRange(20, range));
                        particlePos[i][1] = (short) (TileMap.scrollY + randomRange(1, viewHeight));
                    }
                    particleVel[i][0] = (byte) (2 + particleDir);
                    particleVel[i][1] = 17;
                    particleKind[i] = (byte) (Math.abs(random.nextInt()) % 3);
                }
            }
        }
    }

    public void drawParticles(Graphics param1) {
    }

    public void noopA(int x, int y, int param) {
    }

    /**
     * Puts the player at x -10, y 263 with the scroll at 0, and clears the script and scene
     * counters; checkScript recomputes scriptStep on its next call anyway.
     */
    public void resetPlayer() {
        TileMap.scrollX = 0;
        player.posX = -10;
        player.posY = 263;
        this.scriptStep = 0;
        this.sceneCounter = 0;
        this.sceneStep = 0;
    }

    public void noopB() {
    }


    /**
     * Shows a paged sequence of text lines over a running stage. Each call refills power, moves on
     * at most one page depending on game.lastKey, then runs tick and render and draws the page's
     * lines. Step 120 switches GameCanvas to state 1 and resets stage to 0.
     */
    public void drawCredits(Graphics g, boolean isAnimating) {
        player.power = player.maxPower;

        // While isAnimating is true, only the power refill happens.
        if (isAnimating) {
            return;
        }

        // Twelve pages, one for each step of 10 in creditsIndex.
        String[][] pages = {
                new String[]{
                        "\u6b22\u8fce\u6765\u5230\u82cd\u795e\u4e16\u754c,\u5728",
                        "\u8fd9\u4e2a\u4e16\u754c\u91cc\u60a8\u5c06\u63a7\u5236\u5357",
                        "\u5bab\u8bc0\u4e0e\u86a9\u5c24\u5bf9\u6297,\u9996\u5148",
                        "\u5148\u719f\u6089\u4e0b\u64cd\u4f5c:",
                },
                new String[]{
                        "\u63094\u30016\u952e\u63a7\u5236\u4e3b\u89d2\u5de6",
                        "\u53f3\u79fb\u52a8\uff0c8\u952e\u4e0b\u8e72\uff0c",
                        "1\u30012\u30013\u952e\u5206\u522b\u662f\u5de6",
                        "\u8df3\u3001\u8df3\u8dc3\u548c\u53f3\u8df3\uff1b",
                },
                new String[]{
                        "\u5f53\u5411\u4e00\u4e2a\u65b9\u5411\u884c\u8d70\u4e00\u6bb5",
                        "\u65f6\u95f4\u5c31\u4f1a\u75be\u8dd1\uff0c\u8fd9\u65f6\u901f",
                        "\u5ea6\u4f1a\u5f88\u5feb\u54e6\uff0c\u5f53\u7136\u4e5f\u53ef",
                        "\u4ee5\u5728\u8e72\u4e0b\u65f6\u63095\u62168\u952e",
                        "\u6765\u6ed1\u94f2\uff1b",
                },
                new String[]{
                        "\u5bf9\u8bdd\u548c\u62fe\u53d6\u7269\u54c1\u662f\u63095",
                        "\u952e\u6765\u5b8c\u6210\u7684\u3002",
                },
                new String[]{
                        "\u597d\u5566\uff0c\u57fa\u672c\u79fb\u52a8\u64cd\u4f5c\u5e94",
                        "\u8be5\u5df2\u7ecf\u719f\u7ec3\u4e86\uff0c\u4e0b\u9762\u662f",
                        "\u653b\u51fb\u65b9\u5f0f\uff1a",
                },
                new String[]{
                        "\u9996\u5148\u662f\u63095\u952e\u666e\u901a\u653b\u51fb\uff0c",
                        "\u8fde\u7eed\u63095\u952e\u53ef\u4ee5\u4f7f\u51fa",
                        "\u4e09\u8fde\u51fb\uff0c\u75be\u8dd1\u65f6\u63095\u952e",
                        "\u53ef\u4ee5\u6ed1\u6b65\u653b\u51fb\uff1b",
                },
                new String[]{
                        "\u63a5\u7740\u662f\u7a7a\u4e2d\u7684\u653b\u51fb\uff0c\u5728",
                        "\u8df3\u8dc3\u4e0a\u5347\u65f6\u53ef\u4ee5\u63095\u952e",
                        "\u8fdb\u884c\u653b\u51fb\uff1b",
                },
                new String[]{
                        "\u6700\u540e\u662f\u6d88\u706d\u654c\u4eba\u7684\u5173\u952e",
                        "\u64cd\u4f5c\u4e86\uff0c\u90a3\u5c31\u662f\u4f7f\u7528\u6280",
                        "\u80fd\uff1a",
                },
                new String[]{
                        "\u6280\u80fd\u53ef\u4ee5\u901a\u8fc7\u6309\u53f3\u8f6f\u952e",
                        "\u8c03\u51fa\u83dc\u5355\u5728\u4eba\u7269\u6280\u80fd\u9009",
                        "\u9879\u4e2d\u8bbe\u7f6e\u5feb\u6377\u952e\uff0c\u4e00\u5171",
                        "\u67094\u4e2a\u6280\u80fd\uff0c\u53ef\u4ee5\u540c\u65f6",
                        "\u8bbe\u7f6e7\u30019\u952e\u4f5c\u4e3a\u6280\u80fd",
                        "\u4f7f\u7528\u7684\u5feb\u6377\u952e\uff0c",
                },
                new String[]{
                        "\u6bcf\u79cd\u6280\u80fd\u7684\u5a01\u529b\u3001\u8303\u56f4\u3001",
                        "\u6548\u679c\u5404\u4e0d\u76f8\u540c\uff0c\u8981\u5728\u9002",
                        "\u5f53\u7684\u573a\u5408\u5207\u6362\u4f7f\u7528\u54e6\uff0c",
                        "\u5f53\u7136\u6280\u80fd\u4e0d\u662f\u514d\u8d39\u4e86\uff0c",
                        "\u4f7f\u7528\u6280\u80fd\u4f1a\u6d88\u8017\u4e00\u5b9a\u7684",
                        "\u6012\u6c14\u503c\uff0c\u5982\u679c\u6012\u6c14\u503c\u4e0d",
                        "\u591f\u5c31\u4e0d\u80fd\u4f7f\u7528\u4e86\u3002",
                },
                new String[]{
                        "\u5728\u6012\u6c14\u503c\u6ee1\u7684\u60c5\u51b5\u4e0b\u53ef",
                        "\u4ee5\u63090\u952e\u65bd\u653e\u8d85\u5fc5\u6740\uff0c",
                        "\u4f7f\u7528\u4f1a\u6d88\u8017\u6240\u6709\u6012\u6c14\uff0c",
                        "\u5f53\u7136\u5a01\u529b\u4e5f\u662f\u975e\u5e38\u60ca\u4eba",
                        "\u7684\uff01",
                },
                new String[]{
                        "\u597d\u5566\uff0c\u6240\u6709\u7684\u64cd\u4f5c\u60a8\u5e94",
                        "\u8be5\u90fd\u5b66\u4f1a\u4e86\u5427\uff0c\u6211\u7684\u5730",
                        "\u76d8\u60a8\u505a\u4e3b\uff01\u62ef\u6551\u82cd\u795e\u4e00",
                        "\u89e6\u5373\u53d1\uff01",
                },
        };

        // each page advances once the key it describes is pressed
        switch (this.creditsIndex) {
            case 0:
                this.creditsLines = pages[0];
                if (game.lastKey != 0) {
                    this.creditsIndex = 10;
                }
                break;

            case 10:
                this.creditsLines = pages[1];
                if (game.lastKey == GameCanvas.KEY_LEFT || game.lastKey == GameCanvas.KEY_RIGHT) {
                    this.creditsIndex = 20;
                }
                break;
            case 20:
                this.creditsLines = pages[2];
                if (game.lastKey == GameCanvas.KEY_LEFT || game.lastKey == GameCanvas.KEY_RIGHT) {
                    this.creditsIndex = 30;
                }
                break;
            case 30:
                this.creditsLines = pages[3];
                if (game.lastKey == GameCanvas.KEY_FIRE || game.lastKey == GameCanvas.KEY_5) {
                    this.creditsIndex = 40;
                }
                break;
            case 40:
                this.creditsLines = pages[4];
                if (game.lastKey != 0) {
                    this.creditsIndex = 50;
                }
                break;
            case 50:
                this.creditsLines = pages[5];
                if (game.lastKey == GameCanvas.KEY_5 || game.lastKey == GameCanvas.KEY_FIRE) {
                    this.creditsIndex = 60;
                }
                break;
            case 60:
                this.creditsLines = pages[6];
                if (game.lastKey == GameCanvas.KEY_FIRE || game.lastKey == GameCanvas.KEY_5) {
                    this.creditsIndex = 70;
                }
                break;
            case 70:
                this.creditsLines = pages[7];
                if (game.lastKey != 0) {
                    this.creditsIndex = 80;
                }
                break;

            case 80:
                this.creditsLines = pages[8];
                if (game.lastKey == GameCanvas.KEY_7 || game.lastKey == GameCanvas.KEY_9) {
                    this.creditsIndex = 90;
                }
                break;
            case 90:
                this.creditsLines = pages[9];
                if (game.lastKey != 0) {
                    this.creditsIndex = 100;
                }
                break;
            case 100:
                this.creditsLines = pages[10];
                if (game.lastKey == GameCanvas.KEY_0) {
                    this.creditsIndex = 110;
                }
                break;

            case 110:
                this.creditsLines = pages[11];
                if (game.lastKey != 0) {
                    this.creditsIndex = 120;
                }
                break;

            case 120:
                GameCanvas.changeState((byte) 1);
                stage = 0;
                return;
            default:
                break;
        }


        if (GameCanvas.tickCounter % 5 == 0) {

        }
        // The stage keeps simulating and drawing behind the text because this method calls tick
        // and render itself.
        this.tick();
        this.render(g, true);

        // Lines are centred at scrollX + 120, 25 px apart, starting at scrollY + 50.
        for (int i = 0; i < this.creditsLines.length; i++) {
            Draw.drawText((byte) 4, this.creditsLines[i], TileMap.scrollX + 120, TileMap.scrollY + 50 + (i * 25), Graphics.TOP | Graphics.HCENTER, 0, 300);
        }
    }

    public boolean noopC(int x, int y) {
        return false;
    }


    /**
     * Every 600 ticks, and at tick 0, the strip list is replaced by one record at x and the
     * current scrollY before drawScrollingStrip uses it.
     */
    public void drawBackdrop(int x, int y, int width, int height, int triggerId) {
        if (GameCanvas.tickCounter % 600 == 0) {
            camera.strips = null;
            camera.strips = new short[][]{new short[]{(short) x, (short) TileMap.scrollY, 0, 0, 0}};
        }
        camera.drawScrollingStrip(camera.strips, y, width, height, triggerId);
    }
}
