/*
 * Runs the game's menu layer: the system menu, character sheet, shop and bag grid, buy and
 * enhancement dialogs, item actions, key settings and save slots. Each screen is a draw method
 * paired with a key handler that moves a cursor and calls GameCanvas.changeState to go to another
 * screen. Selections live in the static cursors array, one entry per screen, while bag (40 rows)
 * and equipped (3 slots) hold 15-byte item rows with the item id in column 0, the count in column
 * 2 and the enhancement grade in column 10. initData fills the item catalogue (stats, names,
 * prices) that the drawing, buying, selling and stat code index by item id, so it has to run
 * before any of them. Buying, equipping, selling and enhancing change bag, equipped and gold, and
 * applyStats turns the equipped rows and statBonuses into the player's attack, defense and luck.
 * saveGame and loadGame write and read that state, with quest and story flags, to one record per
 * slot in a fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class InventoryScreen {
    /**
     * Owning screen; used for random rolls, the story flags and counters that are saved and
     * loaded, and for drawing the tall effect frames in drawAnims.
     */
    GameScreen game;

    /**
     * A separate Hero used only as the animated model in the key-settings preview, so the real
     * player is never moved by the preview.
     */
    Hero previewHero;
    /**
     * One row of 15 shorts per item id, filled by initData: column 0 is the id itself, 9 is id /
     * 10, 3 attack, 4 defense, 5 speed, 6 luck, 7 health and 8 power.
     */
    static short[][] itemStats;
    /**
     * Every entry is set to the empty string in initData, so drawItemDetail can pass one to
     * drawText without a null check.
     */
    static String[] itemDescs;
    static String[] itemNames;
    /**
     * Purchase price per item id; a sale pays a third of it and one enhancement step costs price
     * times (current grade + 1).
     */
    static short[] prices;
    /**
     * Starts at 1000; buying and enhancing subtract from it, selling adds to it, and it is written
     * last in a save record.
     */
    static int gold = 1000;
    public static final int MAX_LEVEL = 10;
    /**
     * Within this class it is only written to and read back from a save record.
     */
    static int saveFlag = 1;
    /**
     * Flat bonuses added to attack (index 0) and defense (index 1) by applyStats; both are
     * persisted in the save record.
     */
    static int[] statBonuses = { 0, 0 };
    /**
     * One selection index per screen: 0 system menu, 1 character sheet, 2 equipment slot, 3 bag or
     * shop cell, 5 item action, 6 save slot, 8 key-settings action, 10 enhance button, 11 buy
     * yes/no. All 14 are zeroed when the system menu is left.
     */
    static int[] cursors = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    static final byte SEL_C = 0;
    static final byte GRADE_I = 1;
    static final byte TAG_2 = 2;
    static final byte GRADE_T = 3;
    static final byte TAG_4 = 4;
    static final byte TAG_5 = 5;
    static final byte TAG_6 = 6;
    static final byte TAG_7 = 7;
    static final byte TAG_8 = 8;
    static final byte TAG_9 = 9;
    static final byte TAG_10 = 10;
    static final byte TAG_11 = 11;
    public static final int TAB_A = 0, TAB_ONE = 1, TAB_AD = 2, TAB_E = 3, TAB_N5 = 5, TAB_Z = 2, TAB_VOID = 6,
            TAB_INT = 4;
    public static final int TAB_T = 0, TAB_S = 1, TAB_CHAR = 2, TAB_L = 3, TAB_X = 4, TAB_W = 5, TAB_P = 6, TAB_AL = 7;
    boolean ready;
    /**
     * Frame counter for the enhancement progress bar; updateEnhance counts it up to 10 and then
     * resets it to 0 before rolling.
     */
    int tick = 0;
    /**
     * Success chance in percent indexed by current grade; the first three values match the roll
     * thresholds in updateEnhance, and drawEnhancePanel shows 0 once a piece reaches grade 3.
     */
    int[] ratios = {90, 50, 30, 0, 0};
    public static final byte GRADE_O = 15;
    public static final byte GRADE_M = 0, GRADE_IF = 1, GRADE_FOR = 2, GRADE_3 = 3, GRADE_Y = 4, GRADE_C5 = 5,
            GRADE_O2 = 6, GRADE_7 = 7, GRADE_U = 9, GRADE_AB = 8, GRADE_AM = 10, GRADE_Y2 = 11;
    public static final byte SEL_CASE = 0, SEL_P = 1, SEL_D = 2, SEL_AH = 50,
            SEL_BASE = 0, SEL_H = 1, SEL_NEW = 2, SEL_AI = 3;
    /**
     * Item-name colour indexed by enhancement grade 0 to 3, so a refined piece's name is drawn in
     * a different colour.
     */
    int[] colors = { 16777215, 6514420, 16515327, 16776192 };
    /**
     * 40 item rows kept packed: occupied rows (count at column 2 of at least 1) come first,
     * because countItems stops at the first empty row and uses that index as the next free slot.
     */
    static byte[][] bag = new byte[40][15];
    /**
     * Index of the first visible grid row; the grid shows four rows of four cells, so cells
     * scrollRow * 4 up to scrollRow * 4 + 15 are on screen.
     */
    static int scrollRow = 0;
    static final int GRID_W = 4;
    static final int GRID_H = 4;
    /**
     * Ten rows of four cells cover the 40 bag rows; onBagKey never scrolls past maxRows - 4 and
     * drawProgress uses maxRows - 1 as its last position.
     */
    static int maxRows = 10;
    boolean visible;
    /**
     * Has two roles: in the bag grid it is the visible row (0 to 3) holding the selection, and in
     * the key-settings preview it is a one-shot flag that restarts the preview animation when it
     * is 0.
     */
    int subCursor;
    /**
     * Three equipment slots, indexed like the id / 10 category: weapons 0 to 9 go to slot 0,
     * armour 10 to 19 to slot 1, boots 20 to 29 to slot 2.
     */
    static byte[][] equipped = new byte[3][15];
    /**
     * Stat labels (attack, defense, dodge, life, inner power) indexed by the stat type passed to
     * drawStatLine.
     */
    String[] attrNames = { "攻击", "防御", "闪避", "生命", "内力" };
    static byte[] skillStates = { 12, 13, 11 };
    /**
     * The two actions bound to the 7 and 9 keys, each an index 0 to 3 of the key-settings grid;
     * onKeySettingsKey keeps them different.
     */
    static byte[] quickSlots = { 0, 1 };
    /**
     * Pending effect records of nine ints each, laid out as in addAnim; moveAnims advances them
     * and drawAnims draws and retires them.
     */
    static Vector animQueue = new Vector();
    /**
     * Per-slot save header of seven bytes: year modulo 100, month, day, hour, minute, second and
     * player level. A month of 0 marks an empty slot.
     */
    static byte[][] saveSlots = new byte[4][7];
    Calendar clock;
    RecordStore store;

    public InventoryScreen(GameScreen game) {
        this.game = game;
        // The preview hero belongs to this screen and is given enemyType 1 before its first use in
        // drawActionPreview.
        this.previewHero = new Hero(this.game);
        previewHero.enemyType = 1;
    }

    /**
     * Builds the item catalogue for 50 ids: the id and category columns are filled for every row,
     * then each stat list is copied into its column up to its own length, so rows beyond a list
     * keep the 0 that a new short array holds.
     */
    public void initData() {
        itemStats = new short[50][15];
        for (int index = 0; index < 50; ++index) {
            // Column 0 repeats the id because drawStatBonus derives the stat type from it rather
            // than from the argument.
            itemStats[index][0] = ((short) index);
            // Category by tens: 0 to 9 give 0, 10 to 19 give 1, 20 to 29 give 2, 30 to 39 give 3
            // and 40 to 49 give 4; id 25, for example, gets 2.
            itemStats[index][9] = ((short) (index / 10));
        }
        itemDescs = new String[itemStats.length];
        for (int index = 0; index < itemDescs.length; ++index) {
            itemDescs[index] = "";
        }
        // Ids 0 to 9 are spears, 10 to 19 body armour, 20 to 29 boots, 30 and 31 the two
        // restoratives, and 32 the strengthening stone that enhancement uses up.
        itemNames = new String[] { "铁枪", "精铁枪", "钢枪", "寒铁枪", "梨花枪", "盘龙枪", "涯角枪", "龙胆枪",
                "真龙胆", "豪龙胆", "布衣", "皮甲", "铜甲", "铁甲", "精铁甲", "钢甲", "寒铁甲", "龙鳞甲", "紫金甲", "白龙甲",
                "布靴", "皮靴", "铜靴", "铁靴", "精铁靴", "钢靴", "寒铁靴", "龙鳞靴", "紫金靴", "魅影靴", "金创药", "仙玉露", "强化石",
                "", "", "", "", "", "", "", "", "", "",
                "" };
        // Prices follow the same id order; the strengthening stone (id 32) costs 300 and the
        // unnamed ids cost 0, so drawItemSlot shows no price for them.
        prices = new short[]{50, 100, 200, 500, 1000, 2000, 4000, 6000, 7500, 9999, 40, 80, 160, 400, 800, 1600, 3200, 5000,
                6000, 7000, 30, 60, 120, 300, 600, 1200, 2400, 3200, 4500, 6000, 50, 50, 300, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0};
        // Attack values only for the spears, ids 0 to 9.
        short[] attackVal = {20, 35, 50, 73, 101, 125, 158, 180, 210, 255, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < attackVal.length; i++) {
            itemStats[i][3] = attackVal[i];
        }
        short[] speedVal = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < speedVal.length; i++) {
            itemStats[i][5] = speedVal[i];
        }
        // Defense values only for the armour, ids 10 to 19.
        short[] defenseVal = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 22, 30, 38, 45, 52, 60, 70, 80, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < defenseVal.length; i++) {
            itemStats[i][4] = defenseVal[i];
        }
        // Only id 30 gets a value in the health column; drawStatBonus shows it under the life
        // label.
        short[] healthVal = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 30, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < healthVal.length; i++) {
            itemStats[i][7] = healthVal[i];
        }
        // Luck values only for the boots, ids 20 to 29; applyStats adds them to the player's luck.
        short[] luckVal = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < luckVal.length; i++) {
            itemStats[i][6] = luckVal[i];
        }
        // Only id 31 gets a value in the power column; drawStatBonus shows it under the
        // inner-power label.
        short[] powerVal = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 30,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < powerVal.length; i++) {
            itemStats[i][8] = powerVal[i];
        }
    }

    /**
     * Background image shared by every menu screen, drawn at layer 2 so the frames and text drawn
     * later sit above it.
     */
    public void drawPanel(int x, int y) {
        Draw.drawImage(10, x, y, 20, (byte) 0, 2);
    }

    /**
     * Draws the tab frame, then the label of the active tab from a strip of 14-pixel rows in sheet
     * 0x58; tab 3, for example, is read from source y 42.
     */
    public void drawTabBar(int x, int y, int activeTab) {
        Draw.drawRegion(0x51, x, y, 33, 16, 37, 17, 20, (byte) 0, 11);
        Draw.drawRegion(0x58, x + 5, y + 3, 0, 14 * activeTab, 28, 14, 20, (byte) 0, 11);
    }

    /**
     * Splits value into decimal digits, least significant first, into a 10-entry array, which is
     * enough for any non-negative int. Digits are then drawn most significant first, each cut from
     * the strip at digit * digitW. For 305 with digitW 8 and spacing 0 the digits are stored as 5,
     * 0, 3 and drawn as 3, 0, 5 at x, x + 8 and x + 16 from source x 24, 0 and 40. A value of 0
     * still yields one digit. The digit count is returned whether or not render is true, so a
     * caller can measure the width without drawing.
     */
    public static int drawNumber(int res, int value, int x, int y, int digitW, int spacing, int anchor, int layer,
                                 int digitH, int srcY, boolean render) {
        int count = 0;
        int[] digits = new int[10];
        do {
            digits[count] = value % 10;
            value /= 10;
            count++;
        } while (value > 0);
        if (render) {
            for (int i = 0; i < count; i++) {
                Draw.drawRegion(res, x + i * (digitW + spacing), y, digits[count - 1 - i] * digitW, srcY, digitW,
                        digitH, anchor, (byte) 0, layer);
            }
            return count;
        }
        return count;
    }

    /**
     * Same digit split and layout as drawNumber, except that every source x is shifted by srcX so
     * the digit strip can start after other artwork in the same sheet; drawGoldLabel passes 14 to
     * skip the 14-pixel coin glyph.
     */
    public static int drawNumberFrom(int res, int value, int x, int y, int digitW, int spacing, int anchor, int layer,
                                     int digitH, int srcX, int srcY, boolean render) {
        int count = 0;
        int[] digits = new int[10];
        do {
            digits[count] = value % 10;
            value /= 10;
            count++;
        } while (value > 0);
        if (render) {
            for (int i = 0; i < count; i++) {
                Draw.drawRegion(res, x + i * (digitW + spacing), y, digits[count - 1 - i] * digitW + srcX, srcY,
                        digitW, digitH, anchor, (byte) 0, layer);
            }
            return count;
        }
        return count;
    }

    /**
     * Draws a framed box: a filled background at (iconX, iconY), four 16-pixel corner pieces from
     * sheet 0x51 (the right pair mirrored with transform 1 and placed thickness further right, the
     * lower pair arrowGap further down), and four 3-pixel border bars placed by lineX and lineY,
     * two horizontal panelW wide and two vertical panelH tall. iconOffset shifts every piece down
     * by the same amount. Layers are fixed at 7 for the fill, 8 for the bars and 10 for the
     * corners.
     */
    public void drawStatPanel(int x, int y, int w, int h, int thickness, int arrowGap, int iconOffset, int[] lineX,
                              int[] lineY, int panelW, int panelH, int iconX, int iconY, int iconW, int iconH) {
        Draw.drawRect((byte) 1, x + iconX, y + iconY + iconOffset, iconW, iconH, true, 20, 14199412, 7);
        Draw.drawRegion(0x51, x + w, y + h + iconOffset, 0, 0, 16, 16, 17, (byte) 0, 10);
        Draw.drawRegion(0x51, x + w, y + h + arrowGap + iconOffset, 0, 17, 16, 16, 17, (byte) 0, 10);
        Draw.drawRegion(0x51, x + w + thickness, y + h + iconOffset, 0, 0, 16, 16, 17, (byte) 1, 10);
        Draw.drawRegion(0x51, x + w + thickness, y + h + arrowGap + iconOffset, 0, 17, 16, 16, 17, (byte) 1, 10);
        Draw.drawRect((byte) 1, x + lineX[0], y + lineY[0] + iconOffset, panelW, 3, true, 36, 10641711, 8);
        Draw.drawRect((byte) 1, x + lineX[1], y + lineY[1] + iconOffset, panelW, 3, true, 36, 10641711, 8);
        Draw.drawRect((byte) 1, x + lineX[2], y + lineY[2] + iconOffset, 3, panelH, true, 36, 10641711, 8);
        Draw.drawRect((byte) 1, x + lineX[3], y + lineY[3] + iconOffset, 3, panelH, true, 36, 10641711, 8);
    }

    /**
     * Same geometry as drawStatPanel but with caller-chosen layers; the border bars go one layer
     * above fillLayer so they always cover the fill.
     */
    public void drawStatPanelLayered(int x, int y, int w, int h, int thickness, int arrowGap, int iconOffset,
                                     int[] lineX, int[] lineY, int panelW, int panelH, int iconX, int iconY, int iconW,
                                     int iconH, int fillLayer, int cornerLayer) {
        Draw.drawRect((byte) 1, x + iconX, y + iconY + iconOffset, iconW, iconH, true, 20, 14199412, fillLayer);
        Draw.drawRegion(0x51, x + w, y + h + iconOffset, 0, 0, 16, 16, 17, (byte) 0, cornerLayer);
        Draw.drawRegion(0x51, x + w, y + h + arrowGap + iconOffset, 0, 17, 16, 16, 17, (byte) 0, cornerLayer);
        Draw.drawRegion(0x51, x + w + thickness, y + h + iconOffset, 0, 0, 16, 16, 17, (byte) 1, cornerLayer);
        Draw.drawRegion(0x51, x + w + thickness, y + h + arrowGap + iconOffset, 0, 17, 16, 16, 17, (byte) 1,
                cornerLayer);
        Draw.drawRect((byte) 1, x + lineX[0], y + lineY[0] + iconOffset, panelW, 3, true, 36, 10641711,
                fillLayer + 1);
        Draw.drawRect((byte) 1, x + lineX[1], y + lineY[1] + iconOffset, panelW, 3, true, 36, 10641711,
                fillLayer + 1);
        Draw.drawRect((byte) 1, x + lineX[2], y + lineY[2] + iconOffset, 3, panelH, true, 36, 10641711,
                fillLayer + 1);
        Draw.drawRect((byte) 1, x + lineX[3], y + lineY[3] + iconOffset, 3, panelH, true, 36, 10641711,
                fillLayer + 1);
    }

    /**
     * Lays out five entries 28 pixels apart. Entries other than the selected one get a plain
     * button and the label from column 30 of sheet 0x56; the selected entry is drawn after the
     * loop with the label from column 0 at layer 12, a taller highlight and an arrow to its left.
     */
    public void drawSystemMenu(int x, int y) {
        drawPanel(x - 80 - 15, y - 80);
        String[] label = new String[] { "商店", "状态", "道具", "存档", "返回" };
        // Maps each entry to its label row in sheet 0x56; row 3 is skipped, so entry 3 uses row 4
        // and entry 4 uses row 5.
        byte[] tabIndex = new byte[] { 0, 1, 2, 4, 5 };
        for (int i = 0; i < tabIndex.length; i++) {
            if (i != cursors[0]) {
                Draw.drawRegion(0x52, x + 8, y + 8 + 28 * i, 0, 16, 48, 15, 20, (byte) 0, 11);
                Draw.drawRegion(0x56, x + 16, y + 8 + 28 * i, 30, 14 * tabIndex[i], 30, 14, 20, (byte) 0, 11);
            }
        }
        Draw.drawRegion(0x56, x + 16, y + 8 + 28 * cursors[0], 0, 14 * tabIndex[cursors[0]], 30, 14, 20, (byte) 0,
                12);
        Draw.drawRegion(0x52, x + 8, y + 6 + 28 * cursors[0], 0, 31, 50, 18, 20, (byte) 0, 11);
        Draw.drawRegion(3, x - 15, y + 8 + 28 * cursors[0], 0, 0, 21, 13, 20, (byte) 0, 11);
        drawStatPanel(x, y, 4, 0, 52, 126, 0, new int[] {0, 0, -3, 59}, new int[] {3, 142, 140, 140}, 50, 130, -1,
                2, 60, 137);
    }

    /**
     * The right soft key and the last entry both go to state 7 and zero every cursor, so each menu
     * reopens on its first entry. Other confirms map entries 0 to 3 to states 80, 24, 26 and 30,
     * and up and down wrap within 0 to 4.
     */
    public void onSystemMenuKey(int key) {
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT:
                GameCanvas.changeState((byte) 7);
                for (int i = 0; i < cursors.length; ++i)
                    cursors[i] = 0;
                break;
            case GameCanvas.KEY_SOFT_LEFT:
            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_5:
                switch (cursors[0]) {
                    case 0:
                        GameCanvas.changeState((byte) 80);
                        break;
                    case 1:
                        GameCanvas.changeState((byte) 24);
                        break;
                    case 2:
                        GameCanvas.changeState((byte) 26);
                        break;
                    case 3:
                        GameCanvas.changeState((byte) 30);
                        break;
                    case 4:
                        GameCanvas.changeState((byte) 7);
                        for (int i = 0; i < cursors.length; ++i) {
                            cursors[i] = 0;
                        }
                        break;
                }
                break;
            case GameCanvas.KEY_DOWN:
            case GameCanvas.KEY_8:
                if (++cursors[0] > 4)
                    cursors[0] = 0;
                break;
            case GameCanvas.KEY_UP:
            case GameCanvas.KEY_2:
                if (--cursors[0] < 0)
                    cursors[0] = 4;
                break;
        }
    }

    /**
     * Draws the character sheet with tab 1 active: two stat images, the portrait, the stat values,
     * the equipped icons and the gold total.
     */
    public void drawCharacter(int x, int y) {
        drawPanel(x - 32 - 10, y - 60);
        drawTabBar(x + 5, y - 12, 1);
        Draw.drawImage(0x92, x + 5, y + 21, 20, (byte) 0, 12);
        Draw.drawImage(0x93, x + 5, y + 92, 20, (byte) 0, 12);
        Draw.drawImage(12, x - 10, y, 20, (byte) 0, 7);

        drawCharacterStat(x + 79, y + 27, 0);
        drawCharacterStat(x + 79, y + 27 + 18, 1);
        drawCharacterStat(x + 79, y + 27 + 36, 2);

        drawCharacterStat(x + 10, y + 86, 3);
        drawCharacterStat(x + 10, y + 86 + 22, 4);
        // Index 5 draws at y + 12 and index 7 at y - 8, so sharing a base position puts defense 20
        // pixels above luck in the same column.
        drawCharacterStat(x + 10 + 88, y + 86 + 22, 5);
        // In the same way, attack (index 6, drawn at y - 8) appears 20 pixels above dexterity
        // (index 4, drawn at y + 12) at this base position.
        drawCharacterStat(x + 10, y + 86 + 22, 6);
        drawCharacterStat(x + 10 + 88, y + 86 + 22, 7);
        drawEquipIcons(x, y);
        // drawGoldLabel draws only the gold total, so the cursor value passed here does not affect
        // the output.
        drawGoldLabel(x + 92, y + 103 + 24, cursors[3], 30);
    }

    /**
     * Draws one value of GameScreen.player chosen by index: 0 is the level as digits, 1 to 3 are
     * gauge bars of current against maximum (health, power, experience), and 4 to 7 are dexterity,
     * luck, attack and defense as digits.
     */
    public void drawCharacterStat(int x, int y, int index) {
        String[] label = new String[] { "等级", "气血", "怒气", "经验", "暴击", "幸运" };
        switch (index) {
            case 0:
                drawNumber(0x60, GameScreen.player.level, x + 30, y, 8, 0, 20, 21, 9, 0, true);
                break;
            case 1:
                GameCanvas.drawGaugeBar(GameScreen.player.health, GameScreen.player.maxHealth, x + 7, y - 1, 8, 9, 20, 20);
                break;
            case 2:
                GameCanvas.drawGaugeBar(GameScreen.player.power, GameScreen.player.maxPower, x + 7, y - 3, 8, 9, 20, 20);
                break;
            case 3:
                GameCanvas.drawGaugeBar(GameScreen.player.exp, GameScreen.player.expToLevel, x + 70, y - 10, 8, 9, 20, 20);
                break;
            case 4:
                drawNumber(0x60, GameScreen.player.dexterity, x + 42, y + 12, 8, 0, 20, 21, 11, 0, true);
                break;
            case 5:
                drawNumber(0x60, GameScreen.player.luck, x + 28, y + 12, 8, 0, 20, 21, 11, 0, true);
                break;
            case 6:
                drawNumber(0x60, GameScreen.player.attack, x + 42, y - 8, 8, 0, 20, 21, 11, 0, true);
                break;
            case 7:
                drawNumber(0x60, GameScreen.player.defense, x + 28, y - 8, 8, 0, 20, 21, 11, 0, true);
                break;
        }
    }

    public void drawButton(int x, int y, int w, boolean focused) {
        // 按钮绘制目前为空实现
    }

    /**
     * The right soft key returns to state 23, and a confirm rebuilds the player's stats from the
     * current equipment. Up and down toggle cursors[1] between 0 and 1.
     */
    public void onCharacterKey(int key) {
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT:
                GameCanvas.changeState((byte) 23);
                break;
            case GameCanvas.KEY_SOFT_LEFT:
            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_5:
                applyStats();
                break;
            case GameCanvas.KEY_DOWN:
            case GameCanvas.KEY_8:
                if (++cursors[1] > 1) {
                    cursors[1] = 0;
                }

                break;
            case GameCanvas.KEY_UP:
            case GameCanvas.KEY_2:
                if (--cursors[1] < 0) {
                    cursors[1] = 1;
                }

                break;
        }
    }

    /**
     * Rebuilds the hero's attack, defense and luck from the level base, then adds the bought
     * statBonuses and every equipped piece. It must start from setLevelStats, or each call would add
     * equipment bonuses on top of earlier ones.
     */
    public void applyStats() {
        GameScreen.player.setLevelStats(GameScreen.player.level);
        GameScreen.player.attack += statBonuses[0];
        GameScreen.player.defense += statBonuses[1];
        for (int j = 0; j < equipped.length; ++j) {
            // The row's item id decides which stat is raised (id / 10: 0 attack, 1 defense, 2
            // luck), and column 10 decides how many extra shares are added. A slot counts only
            // while its count column is positive, because unequip clears the count but leaves the
            // id and grade.
            byte itemIndex = equipped[j][0];
            int equipType = itemIndex / 10;
            byte equipLevel = equipped[j][10];
            if (equipped[j][2] > 0) {
                // each grade falls through and also adds the bonuses of the lower grades
                switch (equipType) {
                    case 0:
                        switch (equipLevel) {
                            case 0:
                                break;
                            case 3:
                                GameScreen.player.attack += itemStats[itemIndex][3];
                            case 2:
                                GameScreen.player.attack += itemStats[itemIndex][3] / 2;
                            case 1:
                                GameScreen.player.attack += itemStats[itemIndex][3] / 2;
                                break;
                            default:
                                continue;
                        }
                        // The item's base value is added after the grade bonus. Worked example for
                        // weapon id 3 (attack 73): grade 0 adds only 73; grade 2 adds 36 + 36 + 73
                        // = 145; grade 3 adds 73 + 36 + 36 + 73 = 218. A grade outside 0 to 3
                        // reaches the continue and skips the base as well. Ids of category 3 or 4
                        // fall to the default branch and add nothing.
                        GameScreen.player.attack += itemStats[itemIndex][3];
                        break;
                    case 1:
                        switch (equipLevel) {
                            case 0:
                                break;
                            case 3:
                                GameScreen.player.defense += itemStats[itemIndex][4];
                            case 2:
                                GameScreen.player.defense += itemStats[itemIndex][4] / 2;
                            case 1:
                                GameScreen.player.defense += itemStats[itemIndex][4] / 2;
                                break;
                            default:
                                continue;
                        }
                        GameScreen.player.defense += itemStats[itemIndex][4];
                        break;
                    case 2:
                        switch (equipLevel) {
                            case 0:
                                break;
                            case 3:
                                GameScreen.player.luck += itemStats[itemIndex][6];
                            case 2:
                                GameScreen.player.luck += itemStats[itemIndex][6] / 2;
                            case 1:
                                GameScreen.player.luck += itemStats[itemIndex][6] / 2;
                                break;
                            default:
                                continue;
                        }
                        GameScreen.player.luck += itemStats[itemIndex][6];
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws the shop grid underneath, then the yes/no dialog. rect holds the selected label images
     * for the two options in entries 0 and 1 and the unselected ones in entries 2 and 3, which is
     * why the loop reads rect[j + 2]. The selected option is drawn after the loop with its
     * highlighted background.
     */
    public void drawConfirm(int x, int y) {
        drawItemGrid(x - 20, y - 30, true);
        Draw.drawRegion(0x55, x, y, 0, 0, 74, 15, 20, (byte) 0, 40);
        String[] label = new String[] { "是", "否" };
        byte[] options = new byte[] { 0, 1 };
        int[][] rect = new int[][] { {0, 31, 14, 14}, {28, 31, 14, 14}, {14, 31, 14, 14}, {42, 31, 14, 14}};
        for (int j = 0; j < options.length; ++j) {
            if (j != cursors[11]) {
                Draw.drawRegion(0x55, x + 7 + 35 * j, y + 20, 0, 45, 22, 16, 20, (byte) 0, 39);
                Draw.drawPart(0x55, x + 12 + 35 * j, y + 20, rect[j + 2], 20, (byte) 0, 40);
            }
        }

        Draw.drawPart(0x55, x + 12 + 35 * cursors[11], y + 20, rect[cursors[11]], 20, (byte) 0, 40);
        Draw.drawRegion(0x55, x + 7 + 35 * cursors[11], y + 20, 22, 45, 22, 16, 20, (byte) 0, 39);
        drawStatPanelLayered(x - 2, y - 10, 4, 0, 71, 40, 0, new int[] {0, 0, -3, 78}, new int[] {5, 53, 50, 50},
                70, 50, -1, 2, 80, 50, 26, 28);
    }

    /**
     * cursors[11] picks yes (0) or no (1). In the shop grid a cell index is the item id, so
     * cursors[3] is what is being bought. Nothing is charged until the purchase has gone through,
     * and when gold is short the state becomes 48 with nothing changed.
     */
    public void onBuyKey(int key) {
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT:
                GameCanvas.changeState((byte) 80);
                break;
            case GameCanvas.KEY_SOFT_LEFT:
            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_5:
                switch (cursors[11]) {
                    case 0:
                        if (gold >= prices[cursors[3]]) {
                            // Ids 30 and 31 are used at once and never enter the bag: each
                            // restores a third of the maximum health or power and clamps at the
                            // maximum. For example, with a maximum of 300 and 250 left, 100 is
                            // added and the result is clamped to 300.
                            if (cursors[3] == 30) {
                                GameScreen.player.health += GameScreen.player.maxHealth / 3;
                                if (GameScreen.player.health >= GameScreen.player.maxHealth) {
                                    GameScreen.player.health = GameScreen.player.maxHealth;
                                }
                                gold -= prices[cursors[3]];
                                GameCanvas.changeState((byte) 47);
                            } else if (cursors[3] == 31) {
                                GameScreen.player.power += GameScreen.player.maxPower / 3;
                                if (GameScreen.player.power >= GameScreen.player.maxPower) {
                                    GameScreen.player.power = GameScreen.player.maxPower;
                                }
                                gold -= prices[cursors[3]];
                                GameCanvas.changeState((byte) 47);
                            } else {
                                // countItems returns the index of the first empty row of the
                                // packed bag, so the new item is appended there. A result equal to
                                // the bag length means all 40 rows are taken and a "bag is full"
                                // message opens instead.
                                byte freeSlot = countItems(bag);
                                if (freeSlot >= bag.length) {
                                    GameCanvas.openMenu(new String[]{"背包已满"}, (byte) 26);
                                } else {
                                    addItem(freeSlot, bag, (byte) cursors[3], (byte) 0);
                                    gold -= prices[cursors[3]];
                                    GameCanvas.changeState((byte) 47);
                                }
                            }
                        } else {
                            GameCanvas.changeState((byte) 48);
                        }
                        break;
                    case 1:
                        GameCanvas.changeState((byte) 80);
                        break;
                }
                break;
            case GameCanvas.KEY_RIGHT:
            case GameCanvas.KEY_6:
                if (++cursors[11] > 1) {
                    cursors[11] = 0;
                }

                break;
            case GameCanvas.KEY_LEFT:
            case GameCanvas.KEY_4:
                if (--cursors[11] < 0) {
                    cursors[11] = 1;
                }

                break;
        }
    }

    /**
     * Purchase-success message from source x 0 of sheet 0x54, framed by the two halves of the
     * dialog background from sheet 0x53, over the shop grid.
     */
    public void drawBuyDone(int x, int y) {
        drawItemGrid(x - 20, y - 30, true);
        Draw.drawRegion(0x54, x + 10, y + 20, 0, 32, 58, 16, 20, (byte) 0, 40);

        Draw.drawRegion(0x53, x - 30, y, 0, 0, 74, 60, 20, (byte) 0, 39);
        Draw.drawRegion(0x53, x + 30, y, 0, 61, 74, 60, 20, (byte) 0, 39);
    }

    /**
     * Same layout as drawBuyDone, with the failure message taken from source x 58 of sheet 0x54.
     */
    public void drawBuyFailed(int x, int y) {
        drawItemGrid(x - 20, y - 30, true);
        Draw.drawRegion(0x54, x + 10, y + 20, 58, 32, 51, 16, 20, (byte) 0, 40);

        Draw.drawRegion(0x53, x - 30, y, 0, 0, 74, 60, 20, (byte) 0, 39);
        Draw.drawRegion(0x53, x + 30, y, 0, 61, 74, 60, 20, (byte) 0, 39);
    }

    /**
     * Any confirm or soft key closes the purchase result and goes back to state 80.
     */
    public void onBuyResultKey(int key) {
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT:
            case GameCanvas.KEY_SOFT_LEFT:
            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_5:
                GameCanvas.changeState((byte) 80);
                break;
        }
    }

    /**
     * Any confirm or soft key closes the enhancement result and goes back to state 81.
     */
    public void onEnhanceResultKey(int key) {
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT:
            case GameCanvas.KEY_SOFT_LEFT:
            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_5:
                GameCanvas.changeState((byte) 81);
                break;
        }
    }

    /**
     * Enhancement-success message from source y 0 of sheet 0x54, drawn over the enhancement panel.
     */
    public void drawEnhanceDone(int x, int y) {
        drawEnhancePanel(x - 40, y - 40);
        Draw.drawRegion(0x54, x - 7, y + 20, 0, 0, 109, 16, 20, (byte) 0, 40);

        Draw.drawRegion(0x53, x - 30, y, 0, 0, 74, 60, 20, (byte) 0, 39);
        Draw.drawRegion(0x53, x + 30, y, 0, 61, 74, 60, 20, (byte) 0, 39);
    }

    /**
     * Enhancement-failure message from source y 16 of sheet 0x54, drawn over the enhancement
     * panel.
     */
    public void drawEnhanceFailed(int x, int y) {
        drawEnhancePanel(x - 40, y - 40);
        Draw.drawRegion(0x54, x - 8, y + 20, 0, 16, 109, 16, 20, (byte) 0, 40);
        Draw.drawRegion(0x53, x - 30, y, 0, 0, 74, 60, 20, (byte) 0, 39);
        Draw.drawRegion(0x53, x + 30, y, 0, 61, 74, 60, 20, (byte) 0, 39);
    }

    /**
     * Each call advances the progress bar one step; on the tenth step it rolls and resolves one
     * enhancement of the selected bag row. A piece already at grade 3 or above is clamped to 3 and
     * only gets a message.
     */
    public void updateEnhance(int x, int y) {
        if (bag[cursors[3]][10] >= 3) {
            bag[cursors[3]][10] = 3;
            GameCanvas.openMenu(new String[] {"已强化至最高等级！"}, (byte) 26);
            return;
        }

        ++tick;
        Draw.drawRegion(0x7A, Viewport.offsetX + 120 - 48, 320 + Viewport.offsetY - 200, 0, 0, 88, 14, 20,
                (byte) 0, 20);
        // The fill width is tick * 88 / 9, so ticks 1 to 9 give 9, 19, …, 88 pixels, and the bar
        // is full just before the roll.
        Draw.drawRegion(0x7A, Viewport.offsetX + 120 - 48, 320 + Viewport.offsetY - 199, 0, 14, tick * 88 / 9, 9,
                20, (byte) 0, 20);
        if (tick >= 10) {
            // tick is cleared before the roll so the next attempt starts with an empty bar.
            tick = 0;
            int roll = game.randomInt(100);
            // Success needs a roll below 90, 50 or 30 for grades 0, 1 and 2, matching ratios. Both
            // outcomes charge price * (grade + 1) and use up one strengthening stone; only success
            // raises the grade. The charge is computed before the grade is raised. For example, id
            // 5 (price 2000) at grade 1 costs 4000 with a 50 percent chance of reaching grade 2.
            switch (bag[cursors[3]][10]) {
                case 0:
                    if (roll < 90) {
                        gold -= prices[bag[cursors[3]][0]] * (bag[cursors[3]][10] + 1);
                        ++bag[cursors[3]][10];
                        // Removing the stone's row can shift rows up; removeItem then moves
                        // cursors[3] back so it still points at the piece being refined.
                        removeItem(indexOfItem(32, bag), bag);
                        GameCanvas.changeState((byte) 49);
                    } else {
                        gold -= prices[bag[cursors[3]][0]] * (bag[cursors[3]][10] + 1);
                        removeItem(indexOfItem(32, bag), bag);
                        GameCanvas.changeState((byte) 51);
                    }
                    break;
                case 1:
                    if (roll < 50) {
                        gold -= prices[bag[cursors[3]][0]] * (bag[cursors[3]][10] + 1);
                        ++bag[cursors[3]][10];
                        removeItem(indexOfItem(32, bag), bag);
                        GameCanvas.changeState((byte) 49);
                    } else {
                        gold -= prices[bag[cursors[3]][0]] * (bag[cursors[3]][10] + 1);
                        removeItem(indexOfItem(32, bag), bag);
                        GameCanvas.changeState((byte) 51);
                    }
                    break;
                case 2:
                    if (roll < 30) {
                        gold -= prices[bag[cursors[3]][0]] * (bag[cursors[3]][10] + 1);
                        ++bag[cursors[3]][10];
                        removeItem(indexOfItem(32, bag), bag);
                        GameCanvas.changeState((byte) 49);
                    } else {
                        gold -= prices[bag[cursors[3]][0]] * (bag[cursors[3]][10] + 1);
                        removeItem(indexOfItem(32, bag), bag);
                        GameCanvas.changeState((byte) 51);
                    }
                    break;
                default:
                    GameCanvas.openMenu(new String[] {"已强化至最高等级！"}, (byte) 26);
                    break;
            }
        }
    }

    /**
     * Enhancement screen with tab 3 active: the selected bag piece's icon, the strengthening stone
     * icon, the cost of the next step and its success chance, plus the enhance and back buttons 85
     * pixels apart. In rect, entries 0 and 1 are the selected button labels and entries 2 and 3
     * the unselected ones.
     */
    public void drawEnhancePanel(int x, int y) {
        drawPanel(x - 32 - 10, y - 60);
        drawTabBar(x + 5, y - 13, 3);
        Draw.drawImage(0x74, x + 5, y + 16, 20, (byte) 0, 12);
        Draw.drawImage(0x75, x + 5, y + 44, 20, (byte) 0, 12);
        Draw.drawImage(0x76, x + 5, y + 95, 20, (byte) 0, 12);

        String[] label = new String[] { "强化", "返回" };
        byte[] options = new byte[] { 0, 1 };
        int[][] rect = new int[][] { {0, 42, 30, 14}, {0, 70, 30, 14}, {30, 42, 30, 14}, {30, 70, 30, 14}};
        for (int i = 0; i < options.length; ++i) {
            if (i != cursors[10]) {
                Draw.drawRegion(0x52, x + 15 + 85 * i, y + 155, 48, 16, 39, 16, 20, (byte) 0, 39);
                Draw.drawPart(0x56, x + 20 + 85 * i, y + 155, rect[i + 2], 20, (byte) 0, 40);
            }
        }

        Draw.drawPart(0x56, x + 20 + 85 * cursors[10], y + 155, rect[cursors[10]], 20, (byte) 0, 40);
        Draw.drawRegion(0x52, x + 15 + 85 * cursors[10], y + 155, 48, 0, 39, 16, 20, (byte) 0, 39);

        Draw.drawImage(12, x - 9, y, 20, (byte) 0, 7);
        drawItemIcon(bag[cursors[3]][0], x + 42, y + 75, 30);

        // The source cell (46, 69) is column 2, row 3 of the 23-pixel icon sheet, that is the icon
        // of id 32, the strengthening stone.
        Draw.drawRegion(0x3a, x + 113, y + 75, 46, 69, 23, 23, 3, (byte) 0, 30);
        // The cost shown is 0 once the grade is above 2; otherwise it is the same price * (grade +
        // 1) that updateEnhance charges.
        drawNumber(0x60, bag[cursors[3]][10] > 2 ? 0 : prices[bag[cursors[3]][0]] * (bag[cursors[3]][10] + 1),
                x + 80, y + 104, 8, 0, 20, 40, 9, 0, true);
        drawNumber(0x60, ratios[bag[cursors[3]][10]], x + 80, y + 128, 8, 0, 20, 40, 9, 0, true);
        Draw.drawImage(8, x + 105, y + 125, 20, (byte) 0, 40);
    }

    /**
     * Returns the first row holding the item with a positive count, or -1 when there is none or
     * the array is empty. The count check matters because an emptied row can keep its old id.
     */
    public static int indexOfItem(int item, byte[][] items) {
        if (items.length <= 0) {
            return -1;
        } else {
            for (int j = 0; j < items.length; ++j) {
                if (items[j][0] == item && items[j][2] > 0) {
                    return j;
                }
            }

            return -1;
        }
    }

    /**
     * A confirm on the enhance button first checks gold against price * (grade + 1), then looks
     * for a strengthening stone, and only then switches to state 52. Because gold is checked
     * first, a player short of both sees the money message. Left and right toggle cursors[10].
     */
    public void onEnhanceKey(int key) {
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT:
                GameCanvas.changeState((byte) 26);
                break;
            case GameCanvas.KEY_SOFT_LEFT:
            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_5:
                switch (cursors[10]) {
                    case 0:
                        if (gold < prices[bag[cursors[3]][0]]
                                * (bag[cursors[3]][10] + 1)) {
                            GameCanvas.openMenu(new String[]{"金钱不足！"}, (byte) 26);
                        } else if (indexOfItem(32, bag) == -1) {
                            GameCanvas.openMenu(new String[]{"强化石不足！"}, (byte) 26);
                        } else {
                            GameCanvas.changeState((byte) 52);
                        }
                        break;
                    case 1:
                        GameCanvas.changeState((byte) 26);
                        break;
                }
                break;
            case GameCanvas.KEY_RIGHT:
            case GameCanvas.KEY_6:
                if (++cursors[10] > 1) {
                    cursors[10] = 0;
                }
                break;
            case GameCanvas.KEY_LEFT:
            case GameCanvas.KEY_4:
                if (--cursors[10] < 0) {
                    cursors[10] = 1;
                }
                break;
        }

    }

    /**
     * Draws the left grid in one of two modes. In shop mode each cell index is shown as that item
     * id with a count of 1, so the cursor is the id being browsed. Otherwise the cells show bag
     * rows with their stack sizes, and the name, price and stat of the selected row are drawn in
     * its grade colour.
     */
    public void drawItemGrid(int panelX, int panelY, boolean shopMode) {// 创建关于左侧背包显示的页面
        drawPanel(panelX - 32 - 30, panelY - 70);

        Draw.drawImage(0x2F, panelX - 27, panelY - 20, 20, (byte) 0, 12);
        // The scrollbar thumb follows the selected cell's row (cursors[3] / 4) over the last row
        // index, maxRows - 1.
        drawProgress(panelX + 122, panelY, cursors[3] / 4, maxRows - 1);

        if (shopMode) {
            drawTabBar(panelX - 10, panelY - 30, 0);

            drawGoldLabel(panelX + 15, panelY + 124, cursors[3], 15);
            for (int j = scrollRow * 4; j < scrollRow * 4 + 16; ++j) {
                // Column j % 4 is 30 pixels wide and visible row (j - scrollRow * 4) / 4 is 29
                // pixels tall. With scrollRow 2, cell 13 is in column 1 and visible row 1, so it
                // lands at panelX + 39, panelY + 43.
                drawBagCell(panelX + 36 + j % 4 * 30 - 27, panelY + 34 + (j - scrollRow * 4) / 4 * 29 - 20, 22,
                        cursors[3] == j, j, 1);
            }

            drawItemSlot(panelX + 40, panelY + 127, cursors[3], 16777215, 15);

            drawStatBonus(panelX + 30, panelY + 200, cursors[3], 16777215);
        } else {
            drawTabBar(panelX - 10, panelY - 30, 2);

            drawGoldLabel(panelX + 15, panelY + 124, bag[cursors[3]][0], 15);
            int validItem = 0;
            for (int j = scrollRow * 4; j < scrollRow * 4 + 16; ++j) {
                if (bag[j][2] < 1) {
                    validItem = 0;
                } else if (GameCanvas.currentState == 26) {
                    validItem = 1;
                } else if (GameCanvas.currentState == 27) {
                    if (bag[j][0] / 10 != cursors[2]) {
                        validItem = 2;
                    } else {
                        validItem = 1;
                    }
                }

                drawBagCell(panelX + 36 + j % 4 * 30 - 27, panelY + 34 + (j - scrollRow * 4) / 4 * 29 - 20, 22,
                        cursors[3] == j, bag[j][0], bag[j][2]);
                // Only stacks of two or more get a number, drawn with the small digit sheet 0x63.
                if (bag[j][2] > 1) {
                    drawNumber(0x63, bag[j][2], panelX + 30 + j % 4 * 32, panelY + 50 + (j - scrollRow * 4) / 4 * 32,
                            6, 1, 20, 20, 7, 0, true);
                }

                if (bag[cursors[3]][2] > 0) {
                    drawStatBonus(panelX + 30, panelY + 200, bag[cursors[3]][0], colors[bag[cursors[3]][10]]);
                }

                if (bag[cursors[3]][2] > 0) {
                    drawItemSlot(panelX + 40, panelY + 127, bag[cursors[3]][0], colors[bag[cursors[3]][10]], 15);
                }
            }
        }

    }

    /**
     * Item name centred on x (anchor 17). A price of 0 hides the number. In state 26 the price is
     * divided by 3, which is the amount a sale pays, so for example 200 shows as 66.
     */
    public void drawItemSlot(int x, int y, int itemId, int color, int layer) {
        Draw.drawText((byte) 4, itemNames[itemId], x - 3, y, 17, color, layer);
        if (prices[itemId] != 0) {
            if (GameCanvas.currentState == 26) {
                drawNumber(0x61, prices[itemId] / 3, x + 30, y + 15, 8, 1, 36, 15, 11, 0, true);
            } else {
                drawNumber(0x61, prices[itemId], x + 28, y + 15, 8, 1, 36, 15, 11, 0, true);
            }
        }

    }

    /**
     * Draws the 14-by-8 coin glyph, then the gold total from the digit strip that starts 14 pixels
     * into the same sheet.
     */
    public void drawGoldLabel(int x, int y, int selectedIdx, int layer) {
        Draw.drawRegion(0x5F, x - 15, y + 40, 0, 0, 14, 8, 36, (byte) 0, layer);

        drawNumberFrom(0x5F, gold, x, y + 40, 8, 1, 36, layer, 8, 14, 0, true);

    }

    /**
     * A selected cell alternates between two frames every three ticks (source x 0 or 22 from
     * tickCounter / 3 % 2), while other cells always use the frame at 22. The icon is drawn only
     * when the row holds at least one item.
     */
    public void drawBagCell(int x, int y, int layer, boolean selected, int itemId, int count) {
        Draw.drawRegion(30, x + 1, y + 1, selected ? GameCanvas.tickCounter / 3 % 2 * 22 : 22, 0, 22, 22, 3,
                (byte) 0, layer);
        if (count > 0) {
            drawItemIcon(itemId, x, y, layer);
        }

    }

    /**
     * Icons sit ten to a row in 23-pixel cells, so id 23 is column 3, row 2, read from (69, 46).
     * Ids of 50 or more draw nothing.
     */
    public static void drawItemIcon(int itemId, int x, int y, int layer) {
        if (itemId < 50) {
            Draw.drawRegion(0x3a, x, y, itemId % 10 * 23, itemId / 10 * 23, 23, 23, 3, (byte) 0, layer);
        }
    }

    /**
     * The track is 117 pixels tall with a margin of 7 at each end and a 5-pixel thumb, leaving 98
     * pixels of travel. The thumb sits at y + 7 + progress * 98 / progressMax, and the last
     * position is pinned to the full 98 so integer division cannot leave it short. For example,
     * progress 4 of 9 gives 43, that is y + 50.
     */
    public void drawProgress(int x, int y, int progress, int progressMax) { // 进度条
        byte[][] rects = new byte[][] { {0, 0, 7, 117}, {100, 0, 7, 5}};
        int margin = 7;
        int spacing = rects[0][3] - margin * 2 - rects[1][3];
        Draw.drawPartByte(0x83, x, y + margin + (progress == progressMax ? spacing : progress * spacing / progressMax),
                rects[1], 20, (byte) 0, 20);
    }

    /**
     * The key handler for the bag grid. subCursor tracks the visible row
     * (0-3) that holds the selection, and scrollRow only moves once the selection is pushed past
     * the top or bottom visible row.
     */
    public void onBagKey(int key, boolean shopMode) {
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT:
                // Leaving the grid resets the scroll and the row tracking so it reopens at the
                // top.
                scrollRow = 0;
                subCursor = 0;
                GameCanvas.changeState((byte) 23);
                break;
            case GameCanvas.KEY_SOFT_LEFT:
            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_5:
                if (shopMode) {
                    // Shop cells above 32 are not for sale, so the confirm does nothing there.
                    if (cursors[3] > 32) {
                        return;
                    }
                    GameCanvas.changeState((byte) 46);

                } else {
                    if (bag[cursors[3]][2] < 1) {
                        return;
                    }
                    // In state 27 a confirm equips only a piece whose category (id / 10) matches
                    // the slot chosen in cursors[2]. The scroll and cursor are reset afterwards
                    // because equipping can remove the row or replace its contents.
                    if (GameCanvas.currentState == 27) {
                        if (bag[cursors[3]][0] / 10 == cursors[2]) {
                            GameCanvas.openMenu(new String[]{
                                    "你装备了" + itemNames[bag[cursors[3]][0]]}, (byte) 25);

                            equipItem(cursors[3], bag, equipped, cursors[2]);
                            applyStats();
                            scrollRow = 0;
                            subCursor = 0;
                            cursors[3] = 0;
                        }
                    } else {
                        // In the plain bag screen a confirm on an occupied cell opens the
                        // item-action menu (state 29) for that row.
                        GameCanvas.changeState((byte) 29);
                    }
                }
                break;
            case GameCanvas.KEY_RIGHT:
            case GameCanvas.KEY_6:
                // A right move off the last column goes to the next row, so subCursor or scrollRow
                // moves with it. The selection cannot pass the last bag row.
                if (cursors[3] < bag.length - 1) {
                    if (cursors[3] % 4 == 3) {
                        if (subCursor < 3) {
                            ++subCursor;
                        } else if (scrollRow < maxRows - 4) {
                            subCursor = 3;
                            ++scrollRow;
                        }
                    }
                    ++cursors[3];

                }
                break;
            case GameCanvas.KEY_LEFT:
            case GameCanvas.KEY_4:
                if (cursors[3] != 0) {
                    if (cursors[3] % 4 == 0) {
                        if (subCursor > 0) {
                            --subCursor;
                        } else if (scrollRow > 0) {
                            subCursor = 0;
                            --scrollRow;
                        }
                    }
                    --cursors[3];
                }
                break;
            case GameCanvas.KEY_DOWN:
            case GameCanvas.KEY_8:
                // A down move jumps one row (4 cells) when that stays inside the bag. With maxRows
                // 10, scrollRow stops at 6 so the four visible rows end at the last row.
                if (cursors[3] < bag.length - 4) {
                    cursors[3] += 4;
                }

                if (subCursor < 3) {

                    ++subCursor;
                } else if (scrollRow < maxRows - 4) {
                    subCursor = 3;

                    ++scrollRow;
                }
                break;
            case GameCanvas.KEY_UP:
            case GameCanvas.KEY_2:
                if (cursors[3] > 3) {
                    cursors[3] -= 4;

                }

                if (subCursor > 0) {
                    --subCursor;
                } else if (scrollRow > 0) {
                    subCursor = 0;

                    --scrollRow;
                }
                break;
        }
    }

    /**
     * Draws the four item actions (use, sell, enhance, cancel) 26 pixels apart, highlighting
     * cursors[5].
     */
    public void drawItemActions(int x, int y, boolean exp) {
        drawPanel(x - 32 + 40, y - 70);
        byte[] options = new byte[] { 0, 1, 2, 3 };

        for (int i = 0; i < options.length; ++i) {
            drawActionOption(x + 120, y + 30 + 26 * i, i == cursors[5], options[i]);
        }
    }

    /**
     * The action label comes from row 14 * index of image 29. A selected option gets an arrow
     * image on each side, the right one mirrored with transform 1.
     */
    public void drawActionOption(int x, int y, boolean selected, int index) {
        String[] label = new String[] { "使用", "卖出", "强化", "取消" };
        Draw.drawRegion(29, x, y, 0, 14 * index, 26, 14, 17, (byte) 0, 10);

        if (selected) {
            Draw.drawImage(3, x + 32, y, 24, (byte) 1, 20);
            Draw.drawImage(3, x - 32, y, 20, (byte) 0, 20);
        }

    }

    /**
     * Acts on the bag row in cursors[3]. Use equips into slot id / 10 and rebuilds stats, refusing
     * the strengthening stone. Sell adds a third of the price and removes one from the stack, so
     * an item priced 100 pays 33. Enhance opens state 81 unless the row is the stone, and cancel
     * returns to state 26. Up and down wrap cursors[5] within 0 to 3.
     */
    public void onItemAction(int key) {
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT:
                GameCanvas.changeState((byte) 26);
                break;
            case GameCanvas.KEY_SOFT_LEFT:
            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_5:
                switch (cursors[5]) {
                    case 0:
                        if (bag[cursors[3]][0] == 32) {
                            GameCanvas.openMenu(new String[]{"无法使用材料"}, (byte) 26);
                        } else {
                            GameCanvas.openMenu(new String[]{
                                    "你装备了" + itemNames[bag[cursors[3]][0]]}, (byte) 26);
                            equipItem(cursors[3], bag, equipped,
                                    bag[cursors[3]][0] / 10);
                            applyStats();
                            scrollRow = 0;
                            subCursor = 0;
                            cursors[3] = 0;
                        }
                        break;
                    case 1:
                        GameCanvas.openMenu(new String[]{"你卖出了" + itemNames[bag[cursors[3]][0]]}, (byte) 26);
                        gold += prices[bag[cursors[3]][0]] / 3;
                        removeItem(cursors[3], bag);
                        break;
                    case 2:
                        if (bag[cursors[3]][0] == 32) {
                            GameCanvas.openMenu(new String[]{"无法强化材料！"}, (byte) 26);
                        } else {
                            GameCanvas.changeState((byte) 81);
                        }
                        break;
                    case 3:
                        GameCanvas.changeState((byte) 26);
                        break;
                }
                break;
            case GameCanvas.KEY_DOWN:
            case GameCanvas.KEY_8:
                if (cursors[5] < 3) {
                    ++cursors[5];
                } else {
                    cursors[5] = 0;
                }
                break;
            case GameCanvas.KEY_UP:
            case GameCanvas.KEY_2:
                if (cursors[5] > 0) {
                    --cursors[5];
                } else {
                    cursors[5] = 3;
                }
                break;
        }
    }

    /**
     * Moves a whole 15-byte row. If the slot is empty (count 0), the row is copied in and one item
     * is removed from the bag. If the slot is occupied, the two rows are swapped byte by byte, so
     * the old piece takes the bag row's place and the bag stays packed.
     */
    public void equipItem(int index, byte[][] items, byte[][] slots, int slot) {
        if (slots[slot][2] == 0) {
            for (int x = 0; x < 15; ++x) {
                slots[slot][x] = items[index][x];
            }

            removeItem(index, items);
        } else {
            byte[] swap = new byte[15];

            for (int x = 0; x < 15; ++x) {
                swap[x] = slots[slot][x];
                slots[slot][x] = items[index][x];
                items[index][x] = swap[x];
            }
        }

    }

    /**
     * Counts occupied rows from the top and stops at the first row with a count below 1. On a
     * packed bag this is both the item count and the index of the first free row. A byte is enough
     * because the bag has 40 rows.
     */
    public static byte countItems(byte[][] items) {
        byte count = 0;

        for (int i = 0; i < items.length && items[i][2] >= 1; ++i) {
            ++count;
        }

        return count;
    }

    /**
     * Takes one item out of the row at index. A stack larger than one just loses one from its
     * count. A single item's row is removed by shifting every later occupied row up one, which
     * keeps the bag packed. An empty bag is left as it is.
     */
    public static void removeItem(int index, byte[][] inventory) {
        byte count = countItems(inventory);
        if (count < 1) {
            return;
        }

        if (inventory[index][2] > 1) {
            --inventory[index][2];
        } else {
            // When a row before the selection (a strengthening stone spent by refining) is about
            // to disappear, the selection moves back one row so it keeps pointing at the same item
            // after the shift.
            if (index < cursors[3]) {
                --cursors[3];
            }

            // When every row is occupied there is no empty row to pull up, so the shift stops one
            // short of the end and the last row's count is cleared by hand.
            if (count == inventory.length) {
                for (int i = index; i < count - 1; ++i) {
                    for (int j = 0; j < 15; ++j) {
                        inventory[i][j] = inventory[i + 1][j];
                    }
                }

                inventory[count - 1][2] = 0;
            } else {
                try {
                    // With free rows, the loop also copies the first empty row into the last
                    // occupied position, which empties it. For example, with 5 items and index 1,
                    // rows 2 to 5 move to 1 to 4 and row 4 becomes empty.
                    for (int i = index; i < count; ++i) {
                        for (int j = 0; j < 15; ++j) {
                            inventory[i][j] = inventory[i + 1][j];
                        }
                    }
                } catch (Exception e) {
                    System.out.println("i:");
                }
            }
        }
    }

    /**
     * Cuts text into consecutive pieces of lineMax characters, the last one holding whatever is
     * left. For example, "abcdefghij" with 4 gives "abcd", "efgh", "ij". Empty text gives an empty
     * array.
     */
    public static String[] splitText(String text, int lineMax) {
        Vector lines = new Vector();

        while (!text.equals("")) {
            if (text.length() > lineMax) {
                lines.addElement(text.substring(0, lineMax));
                text = text.substring(lineMax, text.length());
            } else {
                lines.addElement(text);
                text = "";
            }
        }

        String[] result = new String[lines.size()];

        for (int i = 0; i < lines.size(); ++i) {
            result[i] = (String) lines.elementAt(i);
        }

        return result;
    }

    public void drawText(int x, int y, String text, int margin) {
        int charWidth = GameCanvas.smallFont.charWidth('字');
        int fontHeight = GameCanvas.smallFont.getHeight();
        // Characters per line come from a 176-pixel width minus margin on both sides,
        // measured with a full-width character. For a margin of 10 and a 12-pixel character that
        // is 156 / 12 = 13.
        String[] lines = splitText(text, (176 - margin * 2) / charWidth);

        // Each line is drawn in colour 0 and then in white one pixel right and down, so the dark
        // copy shows along the top and left edges. Lines are font height + 3 pixels apart.
        for (int i = 0; i < lines.length; ++i) {
            Draw.drawText((byte) 4, lines[i], x + margin, y + (fontHeight + 3) * i, 20, 0, 30);
            Draw.drawText((byte) 4, lines[i], x + margin + 1, y + (fontHeight + 3) * i + 1, 20, 16777215, 30);
        }

    }

    /**
     * Item detail panel for the selected bag row: name coloured by column 1, its stats, and the
     * description wrapped with a 10-pixel margin.
     */
    public void drawItemDetail(int x, int y, int slot) {
        drawPanel(x, y);
        drawItemSlot(x + 88, y + 10, bag[cursors[3]][0], colors[bag[cursors[3]][1]], 20);

        drawItemStats(x + 30, y + 60, bag[cursors[3]][0], bag[cursors[3]][1]);

        drawText(x, y + 125, itemDescs[bag[cursors[3]][0]], 10);
    }

    public void drawItemStats(int x, int y, int itemId, int amount) {
        short category = itemStats[itemId][9];
    }

    public void drawEquipIcons(int x, int y) { // 在左侧人物状态栏中，武器，盔甲，鞋子这三个装备的图标显示
        short[][] positions = new short[][] { {67, 140}, {138, 140},
                {67, 162}};

        for (int i = 0; i < 3; ++i) {
            // A slot is drawn only while its count is positive, since unequip leaves the id behind
            // with a count of 0.
            if (equipped[i][2] > 0) {
                drawItemIcon(equipped[i][0], x + positions[i][0], y + positions[i][1], 30);
            }
        }

    }

    /**
     * The stat type comes from the catalogue's own id column (id / 10) and the stat value from the
     * column of the item's range: attack for 0 to 9, defense for 10 to 19, luck for 20 to 29,
     * health for 30 and power for 31. Id 31 uses type 3 + 1 = 4, the inner-power label. For
     * example, id 12 draws defense +30. Ids of 32 and above draw nothing.
     */
    public void drawStatBonus(int x, int y, int itemId, int color) {
        int equipType = itemStats[itemId][0] / 10;

        if (itemId < 10) {
            drawStatLine(x, y, equipType, itemStats[itemId][3], color);
        } else if (itemId < 20 && itemId >= 10) {
            drawStatLine(x, y, equipType, itemStats[itemId][4], color);
        } else if (itemId < 30 && itemId >= 20) {
            drawStatLine(x, y, equipType, itemStats[itemId][6], color);
        } else if (itemId == 30) {
            drawStatLine(x, y, equipType, itemStats[itemId][7], color);
        } else if (itemId == 31) {
            drawStatLine(x, y, equipType + 1, itemStats[itemId][8], color);
        }

    }

    public void drawStatLine(int x, int y, int statType, int statValue, int color) { // 可用于物品属性展示
        // Only the stat types of items 30 and 31 (3 and 4) are percentages.
        Draw.drawText((byte) 4, attrNames[statType] + "+" + statValue
                + (statType < 3 ? "" : "%"), x, y, 36, color, 15);
        // In the bag screen the enhancement extra is drawn in a second colour: half the value at
        // grade 1, the value at grade 2 and twice it at grade 3. These roughly match the shares
        // applyStats adds on top of the base.
        if (GameCanvas.currentState == 26) {
            if (bag[cursors[3]][10] == 1) {
                Draw.drawText((byte) 4, "+" + statValue / 2, x + 70, y, 36, 5308227, 15);
            } else if (bag[cursors[3]][10] == 2) {
                Draw.drawText((byte) 4, "+" + statValue, x + 70, y, 36, 5308227, 15);
            } else if (bag[cursors[3]][10] == 3) {
                Draw.drawText((byte) 4, "+" + statValue * 2, x + 70, y, 36, 5308227, 15);
            }
        }

    }

    /**
     * A highlighted box is a filled box with an inner outline and a second fill inset by 2 pixels;
     * a plain box is two stacked fills. The text is centred (anchor 17) on the box's middle, 2
     * pixels below the top.
     */
    public void drawTextBox(int x, int y, int w, int h, String text, boolean highlighted, int color,
                            boolean showText) {
        if (highlighted) {
            Draw.drawRect((byte) 1, x, y, w, h, true, 20, 16765566, 11);
            Draw.drawRect((byte) 1, x + 1, y + 1, w - 3, h - 3, false, 20, 9193728, 11);
            Draw.drawRect((byte) 1, x + 2, y + 2, w - 4, h - 4, true, 20, 16765566, 11);
        } else {
            Draw.drawRect((byte) 1, x, y, w, h, true, 20, 9193728, 20);
            Draw.drawRect((byte) 1, x + 1, y + 1, w - 2, h - 2, true, 20, 9193728, 20);
        }
        if (showText) {
            Draw.drawText((byte) 4, text, x + w / 2, y + 2, 17, color, 12);
        }
    }

    public void onQuestKey(int key) {
    }

    /** Keys of the equipment-slot screen (state 25): up and down pick the slot, the right soft key goes back. */
    public void onEquipSlotKey(int key) {
        switch (key) {
            case GameCanvas.KEY_UP:
            case GameCanvas.KEY_2:
                // Adding 2 modulo 3 is a step up with wrap-around: 0 goes to 2, 2 to 1 and 1 to 0.
                cursors[2] = (cursors[2] + 2) % 3;
                break;
            case GameCanvas.KEY_DOWN:
            case GameCanvas.KEY_8:
                cursors[2] = (cursors[2] + 1) % 3;
                break;
            case GameCanvas.KEY_SOFT_RIGHT:
                GameCanvas.changeState((byte) 23);
                break;
        }
    }

    public void drawQuest(int x, int y, int questId) {
        drawPanel(x - 32, y - 50);
        // Task text is wrapped at 8 characters per line and drawn 22 pixels apart. Lines
        // containing the task-description or completion-status headings get the heading colour and
        // all other lines are white.
        Vector lines = TaskManager.buildTaskDescription(questId, 8);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            Draw.drawText((byte) 4, line, x + 10, y + 15 + i * 22, 20,
                    line.indexOf("任务描述") == -1
                    && line.indexOf("任务完成情况") == -1 ? 16777215 : 10944521, 20);
        }
    }

    /**
     * Wraps at 8 characters and draws the pieces 20 pixels apart in a single colour.
     */
    public static void drawWrappedText(int x, int y, String text, int color) {
        String[] lines = splitText(text, 8);
        for (int i = 0; i < lines.length; i++) {
            Draw.drawText((byte) 4, lines[i], x, y + i * 20, 20, color, 20);
        }
    }

    public void drawKeySettings(int x, int y) {
        drawPanel(x, y);
        drawTabBar(x + 2, y + 2, 4);
        // The four actions form a 2-by-2 grid: index i sits in column i % 2 (86 pixels wide) and
        // row i / 2 (27 pixels tall).
        for (int i = 0; i < 4; i++) {
            drawKeySlot(x + 10 + i % 2 * 86, y + 25 + i / 2 * 27, i, cursors[8] == i, quickSlots[0] == i,
                    quickSlots[1] == i);
        }
        Draw.drawText((byte) 4, "按7/9键设置", x + 88, y + 175, 17, 16771679, 11);
        drawActionPreview(x + 30, y + 155, cursors[8]);
    }

    /**
     * Plays the selected action on previewHero. The first call after a cursor move (subCursor 0)
     * places the hero and starts the action's state from frame 0, then sets subCursor so later
     * calls only advance the animation. Actions 0 to 3 use hero states 12, 13, 11 and 20. Each
     * call then steps and draws the queued effects and paints the hero.
     */
    public void drawActionPreview(int x, int y, int action) {
        switch (action) {
            case 0:
                if (subCursor == 0) {
                    previewHero.posX = x;
                    previewHero.posY = y;
                    previewHero.state = 12;
                    previewHero.nextState = 12;
                    previewHero.animIndex = 0;
                    subCursor++;
                }
                break;
            case 1:
                if (subCursor == 0) {
                    previewHero.posX = x;
                    previewHero.posY = y;
                    previewHero.state = 13;
                    previewHero.nextState = 13;
                    previewHero.animIndex = 0;
                    subCursor++;
                }
                break;
            case 2:
                if (subCursor == 0) {
                    previewHero.posX = x;
                    previewHero.posY = y;
                    previewHero.state = 11;
                    previewHero.nextState = 11;
                    previewHero.animIndex = 0;
                    subCursor++;
                }
                break;
            case 3:
                if (subCursor == 0) {
                    previewHero.posX = x;
                    previewHero.posY = y;
                    previewHero.state = 20;
                    previewHero.nextState = 20;
                    previewHero.animIndex = 0;
                    subCursor++;
                }
                break;
            default:
                break;
        }
        previewHero.updateAnim();
        moveAnims(animQueue);
        drawAnims(animQueue);
        previewHero.paint();
    }

    /**
     * Packs one effect into a nine-int record: position, type, facing (-1 when flipped, else 1),
     * per-step movement, draw offsets and frame. The record is always appended to the static
     * animQueue, whatever queue is passed.
     */
    public static void addAnim(int x, int y, int type, boolean flip, int dx, int dy, int offsetX, int offsetY,
                               int frame, Vector queue) {
        int[] anim = new int[9];
        anim[0] = x;
        anim[1] = y;
        anim[2] = type;
        anim[3] = flip ? -1 : 1;
        anim[4] = dx;
        anim[5] = dy;
        anim[6] = offsetX;
        anim[7] = offsetY;
        anim[8] = frame;
        animQueue.addElement(anim);
    }

    /**
     * Walks the queue from the end. Type 52 moves by its dx and dy on every call. Type 53 follows
     * a four-frame path: its offsets are set from its frame, and its position moves by that
     * frame's step, using the mirrored x steps when the effect faces left. For example, a flipped
     * effect on frame 1 moves 30 pixels left and 20 down. The frame number is advanced by
     * drawAnims, so moveAnims must run before drawAnims in the same call.
     */
    public void moveAnims(Vector queue) {
        for (int i = queue.size() - 1; i >= 0; i--) {
            int[] anim = (int[]) queue.elementAt(i);
            int flipped = anim[3] == -1 ? 1 : 0;
            switch (anim[2]) {
                case 52:
                    anim[0] += anim[4];
                    anim[1] += anim[5];
                    break;
                case 53: {
                    byte[] stepY = {0, 20, 20, 0};
                    byte[] stepX;
                    if (flipped != 0) {
                        stepX = new byte[]{0, -30, -20, -2};
                    } else {
                        stepX = new byte[]{0, 20, 12, 13};
                    }
                    switch (anim[8]) {
                        case 0:
                            anim[6] = 45;
                            anim[7] = 64;
                            break;
                        case 1:
                            anim[6] = 47;
                            anim[7] = 123;
                            break;
                        case 2:
                            anim[6] = 48;
                            anim[7] = -80;
                            break;
                        case 3:
                            anim[6] = 38;
                            anim[7] = -76;
                            break;
                        default:
                            break;
                    }
                    anim[0] += stepX[anim[8]];
                    anim[1] += stepY[anim[8]];
                    break;
                }
                default:
                    break;
            }
        }
    }

    public void drawAnims(Vector queue) {
        // Walking backwards lets removeElementAt(i) drop a record without skipping one that has
        // not been visited yet.
        for (int i = queue.size() - 1; i >= 0; i--) {
            int[] anim = (int[]) queue.elementAt(i);
            boolean flipped = anim[3] == -1;
            switch (anim[2]) {
                case 53: {
                    byte[] frames = {0, 1, 2, 3};
                    game.drawTall(anim[0], anim[1], frames[anim[8]], flipped, 22);
                    // A type-53 effect is drawn with its current frame and then advanced; after
                    // its fourth frame it is removed. Records of other types are neither drawn nor
                    // removed here.
                    if (++anim[8] == frames.length) {
                        queue.removeElementAt(i);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Draws a 75-by-22 action box: a bright fill with an inner outline when selected, otherwise
     * two darker stacked fills.
     */
    public void drawKeySlot(int x, int y, int index, boolean selected, boolean isFirst, boolean isSecond) {
        int w = 75;
        int h = 22;
        if (selected) {
            Draw.drawRect((byte) 1, x, y, w, h, true, 20, 11459838, 11);
            Draw.drawRect((byte) 1, x + 1, y + 1, w - 3, h - 3, false, 20, 23502794, 11);
            Draw.drawRect((byte) 1, x + 2, y + 2, w - 4, h - 4, true, 20, 11459838, 11);
        } else {
            Draw.drawRect((byte) 1, x, y, w, h, true, 20, 2714797, 11);
            Draw.drawRect((byte) 1, x + 1, y + 1, w - 2, h - 2, true, 20, 18493298, 11);
        }
    }

    public void onKeySettingsKey(int key) {
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT:
                // Leaving the screen clears both the preview effects and the scene effects so none
                // are left over for the next screen.
                animQueue.removeAllElements();
                GameScreen.sceneEffects.removeAllElements();
                GameCanvas.changeState((byte) 23);
                break;
            case GameCanvas.KEY_RIGHT:
            case GameCanvas.KEY_6:
                // Every cursor move resets subCursor to 0 so drawActionPreview restarts the hero
                // on the newly selected action. Left and right wrap across all four actions, while
                // up and down move between the two rows only when that stays inside the grid.
                subCursor = 0;
                if (cursors[8] < 3) {
                    cursors[8]++;
                    break;
                }
                cursors[8] = 0;
                break;
            case GameCanvas.KEY_LEFT:
            case GameCanvas.KEY_4:
                subCursor = 0;
                if (cursors[8] > 0) {
                    cursors[8]--;
                    break;
                }
                cursors[8] = 3;
                break;
            case GameCanvas.KEY_DOWN:
            case GameCanvas.KEY_8:
                subCursor = 0;
                if (cursors[8] < 2) {
                    cursors[8] += 2;
                }
                break;
            case GameCanvas.KEY_UP:
            case GameCanvas.KEY_2:
                subCursor = 0;
                if (cursors[8] > 1) {
                    cursors[8] -= 2;
                }
                break;
            case GameCanvas.KEY_7:
                // When the key-7 action is set to the action already bound to key 9, key 9 takes
                // key 7's old action, so the two keys never share an action. For example, with
                // bindings 0 and 1 and cursor 1, pressing 7 gives 1 and 0.
                if (quickSlots[1] == cursors[8]) {
                    quickSlots[1] = quickSlots[0];
                }
                quickSlots[0] = (byte) cursors[8];
                break;
            case GameCanvas.KEY_9:
                if (quickSlots[0] == cursors[8]) {
                    quickSlots[0] = quickSlots[1];
                }
                quickSlots[1] = (byte) cursors[8];
                break;
            default:
                break;
        }
    }

    /**
     * Empties the slot (count 0) and puts its piece back in the bag: onto a row of the same id and
     * grade, else into the first free row.
     */
    public void unequip() {
        equipped[cursors[2]][2] = 0;
        byte count = countItems(bag);
        for (int i = 0; i < count; i++) {
            // A bag row with the same id and grade absorbs the piece as one more in its stack. Id
            // 0 is never matched here, so a returned id-0 weapon always takes a new row.
            if (bag[i][0] > 0 && bag[i][0] == equipped[cursors[2]][0] && bag[i][10] == equipped[cursors[2]][10]) {
                bag[i][2]++;
                return;
            }
        }
        // A piece that does not stack goes to the first free row with a count of 1; with all 40
        // rows full no row is written.
        if (count != bag.length) {
            bag[count][0] = equipped[cursors[2]][0];
            bag[count][10] = equipped[cursors[2]][10];
            bag[count][2] = 1;
        }
    }

    /**
     * Draws four slot buttons 40 pixels apart and an info box for the selected slot. The year is
     * padded to two digits, so a header beginning 7, 3 reads "07年3月". A month of 0 shows the empty
     * marker instead of the details.
     */
    public void drawSaveSlots(int x, int y, int layer) {
        drawPanel(x - 32, y - 50);
        String[] slotNames = {"存档1", "存档2", "存档3", "存档4"};
        for (int i = 0; i < slotNames.length; i++) {
            drawTextBox(x + 12, y + 30 + i * 40, 52, 25, slotNames[i], cursors[6] == i, 0, true);
        }
        String[] info = {"存档于",
                (saveSlots[cursors[6]][0] < 10 ? "0" : "") + saveSlots[cursors[6]][0] + "年"
                        + saveSlots[cursors[6]][1] + "月",
                saveSlots[cursors[6]][2] + "日" + saveSlots[cursors[6]][3] + "时",
                saveSlots[cursors[6]][4] + "分",
                "等级:" + saveSlots[cursors[6]][6]};
        int margin = 8;
        drawTextBox(x + 70 + margin, y + 30, 82, 145, "", false, 0, true);
        if (saveSlots[cursors[6]][1] != 0) {
            for (int i = 0; i < info.length; i++) {
                drawLabel(x + 80 + margin, y + 50 + 20 * i, info[i], layer + 2);
            }
            return;
        }
        drawLabel(x + 70 + 40 + margin, y + 50, "空", layer + 2);
    }

    public void drawLabel(int x, int y, String text, int layer) {
        // The empty marker is centred (anchor 17) and other text is left-aligned. The reference
        // comparison matches because drawSaveSlots passes the same string literal, and Java string
        // literals are interned.
        Draw.drawText((byte) 4, text, x, y + 1, text == "空" ? 17 : 20, 0, layer + 1);
    }

    /**
     * In state 31 a confirm loads the slot; if its header month is 0 the game is reset instead,
     * and both cases continue to state 1. In any other state a confirm saves to the slot. Up and
     * down wrap across the four slots, and the right soft key returns to the state kept in
     * GameCanvas.returnState.
     */
    public void onSaveKey(int key) {
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT:
                GameCanvas.changeState(GameCanvas.returnState);
                break;
            case GameCanvas.KEY_SOFT_LEFT:
            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_5:
                if (GameCanvas.currentState == 31) {
                    loadGame(cursors[6], true);
                    if (saveSlots[cursors[6]][1] == 0) {
                        GameScreen.game.resetGame();
                    }
                    GameCanvas.changeState((byte) 1);
                    break;
                }
                saveGame(cursors[6]);
                break;
            case GameCanvas.KEY_DOWN:
            case GameCanvas.KEY_8:
                if (cursors[6] < 3) {
                    cursors[6]++;
                    break;
                }
                cursors[6] = 0;
                break;
            case GameCanvas.KEY_UP:
            case GameCanvas.KEY_2:
                if (cursors[6] > 0) {
                    cursors[6]--;
                    break;
                }
                cursors[6] = 3;
                break;
            default:
                break;
        }
    }

    private void openStore() {
        try {
            // Opens the record store named "kbz", creating it if absent; saveGame and loadGame
            // each close it when they finish.
            store = RecordStore.openRecordStore("kbz", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveGame(int slot) {
        openStore();
        clock = Calendar.getInstance();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The header is stamped with the current time and level; the year is stored modulo 100
            // so it fits in a byte.
            saveSlots[slot][0] = (byte) (clock.get(Calendar.YEAR) % 100);
            saveSlots[slot][1] = (byte) (clock.get(Calendar.MONTH) + 1);
            saveSlots[slot][2] = (byte) clock.get(Calendar.DAY_OF_MONTH);
            saveSlots[slot][3] = (byte) clock.get(Calendar.HOUR_OF_DAY);
            saveSlots[slot][4] = (byte) clock.get(Calendar.MINUTE);
            saveSlots[slot][5] = (byte) clock.get(Calendar.SECOND);
            saveSlots[slot][6] = (byte) GameScreen.player.level;
            // Field order: header, story flags, task table as shorts, level, 40 bag rows, 3
            // equipment rows, stage, experience, saveFlag, both stat bonuses, health, power, story
            // stage, three boolean flags as bytes and gold. loadGame reads the same order, so any
            // change must be made in both.
            out.write(saveSlots[slot]);
            out.write(this.game.scriptDone);
            for (int i = 0; i < TaskManager.taskTable.length; i++) {
                for (int j = 0; j < TaskManager.taskTable[0].length; j++) {
                    out.writeShort(TaskManager.taskTable[i][j]);
                }
            }
            out.writeInt(GameScreen.player.level);
            for (int i = 0; i < bag.length; i++) {
                out.write(bag[i]);
            }
            for (int i = 0; i < equipped.length; i++) {
                out.write(equipped[i]);
            }
            out.writeByte(GameScreen.stage);
            out.writeInt(GameScreen.player.exp);
            out.writeInt(saveFlag);
            out.writeInt(statBonuses[0]);
            out.writeInt(statBonuses[1]);
            out.writeInt(GameScreen.player.health);
            out.writeInt(GameScreen.player.power);
            out.writeByte(this.game.storyStage);
            out.writeByte(this.game.bossActive ? 1 : 0);
            out.writeByte(this.game.companionActive ? 1 : 0);
            out.writeByte(this.game.bossAlive ? 1 : 0);
            out.writeInt(gold);
            byte[] data = bytes.toByteArray();
            bytes.close();
            out.close();
            try {
                // Record ids start at 1 in a record store, so slot n is record n + 1. If setRecord
                // throws, four copies of this save are added as new records.
                store.setRecord(slot + 1, data, 0, data.length);
            } catch (Exception e) {
                // the four slot records do not exist yet
                store.addRecord(data, 0, data.length);
                store.addRecord(data, 0, data.length);
                store.addRecord(data, 0, data.length);
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public boolean loadGame(int slot, boolean full) {
        openStore();
        try {
            // On an empty store, four 5-byte records of zeros are created. Their header month is
            // 0, so every slot then reads as empty.
            if (store.getNumRecords() < 1) {
                // first run: create four empty slot records
                byte[] empty = {0, 0, 0, 0, 0};
                store.addRecord(empty, 0, empty.length);
                store.addRecord(empty, 0, empty.length);
                store.addRecord(empty, 0, empty.length);
                store.addRecord(empty, 0, empty.length);
                System.out.println("getNumRecords()=" + store.getNumRecords());
                store.closeRecordStore();
                return true;
            }
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e2) {}
            return false;
        }
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(slot + 1));
            DataInputStream in = new DataInputStream(bytes);
            // Only the header is read when full is false, which is enough to list the slot in
            // drawSaveSlots. A 5-byte empty record fills only part of the 7-byte header, and its
            // month byte is 0.
            in.read(saveSlots[slot]);
            if (full) {
                // An empty slot ends the load here, after the header, and the game state is left
                // untouched.
                if (saveSlots[slot][1] == 0) {
                    bytes.close();
                    in.close();
                    store.closeRecordStore();
                    return true;
                }
                in.read(this.game.scriptDone);
                for (int i = 0; i < TaskManager.taskTable.length; i++) {
                    for (int j = 0; j < TaskManager.taskTable[0].length; j++) {
                        TaskManager.taskTable[i][j] = in.readShort();
                    }
                }
                GameScreen.player.level = in.readInt();
                for (int i = 0; i < bag.length; i++) {
                    in.read(bag[i]);
                }
                for (int i = 0; i < equipped.length; i++) {
                    in.read(equipped[i]);
                }
                GameScreen.stage = in.readByte();
                GameScreen.player.exp = in.readInt();
                saveFlag = in.readInt();
                statBonuses[0] = in.readInt();
                statBonuses[1] = in.readInt();
                GameScreen.player.health = in.readInt();
                GameScreen.player.power = in.readInt();
                this.game.storyStage = in.readByte();
                this.game.bossActive = in.readByte() == 1;
                this.game.companionActive = in.readByte() == 1;
                this.game.bossAlive = in.readByte() == 1;
                // The step and frame counters are not saved, so they restart from 0 after a load.
                this.game.stepCount = 0;
                this.game.frameCounter = 0;
                gold = in.readInt();
                System.out.println("read db");
                // scriptStep resumes at the first story flag that is still 0.
                for (int i = 0; i < this.game.scriptDone.length; i++) {
                    if (this.game.scriptDone[i] == 0) {
                        this.game.scriptStep = i;
                        break;
                    }
                }
            }
            bytes.close();
            in.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Increments the count before writing the id and grade, so on an empty row (count 0) the
     * result is a single item of that id and grade.
     */
    public static void addItem(int index, byte[][] items, byte itemId, byte grade) {
        items[index][2]++;
        items[index][0] = itemId;
        items[index][10] = grade;
    }

    /**
     * Three fills of one width, each 1 pixel shorter at top and bottom than the last, give a
     * banded bar; the text is centred 5 pixels below the top.
     */
    public static void drawButtonBar(int x, int y, int w, int h, int layer, boolean pressed, String text, int color) {
        Draw.drawRect((byte) 1, x, y, w, h, true, 20, 6881280, layer);
        Draw.drawRect((byte) 1, x, y + 1, w, h - 2, true, 20, 16739328, layer);
        Draw.drawRect((byte) 1, x, y + 2, w, h - 4, true, 20, 16771230, layer);
        Draw.drawText((byte) 4, text, x + w / 2 + 1, y + 5, 17, color, layer);
    }

    /**
     * Picks a one-line notice by type: 0 equipped, 1 discarded, 2 dismantled (each with the item
     * name for value), 3 task started with the title from TaskManager.taskTexts, 4 task complete,
     * 5 experience gained and 6 money gained. The line is shown in a list box 26 pixels tall
     * across the screen width, 50 pixels below the viewport top.
     */
    public void showNotice(int x, int y, int value, int type) {
        String[] lines = new String[1];
        switch (type) {
            case 0:
                lines[0] = "已装备" + itemNames[value];
                break;
            case 1:
                lines[0] = "已舍弃" + itemNames[value];
                break;
            case 2:
                lines[0] = "已分解" + itemNames[value];
                break;
            case 3:
                lines[0] = new StringBuffer().append("开启任务:").append(TaskManager.taskTexts[value][0])
                        .toString();
                break;
            case 4:
                lines[0] = "任务完成";
                break;
            case 5:
                lines[0] = "得到经验" + value;
                break;
            case 6:
                lines[0] = "得到金钱" + value;
                break;
            default:
                break;
        }
        GameCanvas.drawListBox(Viewport.offsetX, Viewport.offsetY + 50, GameCanvas.SCREEN_WIDTH, 26, lines, 20);
    }
}
