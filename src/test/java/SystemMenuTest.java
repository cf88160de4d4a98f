/*
 * Drives the in-play system menu and its shop, status, bag, refine and save screens with key
 * codes, and checks game fields after each step. load reaches play through the main menu's slot
 * list, and newGame uses it to start from the bottom, empty slot. buy and itemAction wrap the key
 * sequences for one purchase and one bag popup action. numbers reads the digits drawn in the last
 * frame back from the sprite arrays of the Collision class. saved builds a string of the saved
 * values that lets the state before saving be compared with the state after loading. Each test
 * starts its own game, and only the first load of the run starts the program.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The system menu in play (state 23) and its screens, driven with the phone's keys. */
public class SystemMenuTest {
    /**
     * Byte.TYPE is the same class as byte.class, so this is the same changeState call the other
     * tests make.
     */
    private static void changeState(int s) throws Exception {
        Emu.call(Emu.cls("GameCanvas"), "changeState", new Class[]{Byte.TYPE}, new Object[]{new Byte((byte) s)});
    }

    private static void keys(int k, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Emu.key(k);
        }
    }

    /** Main menu row 1 (load, after a reset) and OK on a slot (0..3, from the top, wrapping up). */
    private static void load(int upFromTop) throws Exception {
        // A null midlet means the program has not started yet in this run. Only then does the test
        // go to the main menu and turn sound off, and later calls reuse the running program.
        if (Emu.midlet == null) {
            Emu.toMainMenu();
            // no sound device in the headless run: music off, as the settings screen would set it
            Emu.set(Emu.cls("GameCanvas"), "soundEnabled", Boolean.FALSE);
        }
        // From the main menu, down then OK must land on the slot list (31). Each press of -1 moves
        // up from the top slot and wraps, so one press reaches the bottom slot.
        changeState(2);
        Emu.frames(2);
        Emu.key(-2);
        Emu.key(-5);
        assertEquals(31, Emu.state());
        keys(-1, upFromTop);
        Emu.key(-5);
        assertTrue(Emu.waitState(7, 300));
    }

    /** The empty slot 4 starts a new game, in play on stage 0 without the tutorial. */
    private static Object newGame() throws Exception {
        load(1);
        return Emu.get("GameScreen", "player");
    }

    private static int gold() throws Exception {
        return Emu.getInt("InventoryScreen", "gold");
    }

    private static byte[][] bag() throws Exception {
        return (byte[][]) Emu.get("InventoryScreen", "bag");
    }

    private static String message() throws Exception {
        return ((String[]) Emu.get("GameCanvas", "menuItems"))[0];
    }

    /** In the shop (80): buys the cell at the cursor, back to the shop; returns the state the purchase showed. */
    private static int buy() throws Exception {
        // Two OKs select the cell and confirm it. If the state is then 40, a message is showing
        // and the shop comes back by itself; otherwise a third OK closes the result. The tests
        // expect 47 for a purchase, 48 when no gold is taken and 40 when the bag is full.
        Emu.key(-5);
        Emu.key(-5);
        int s = Emu.state();
        if (s == 40) {
            assertTrue(Emu.waitState(80, 30));
        } else {
            Emu.key(-5);
        }
        return s;
    }

    /** In the bag (26): OK on the item, down the action popup (29) from where its cursor stands to row, OK. */
    private static void itemAction(int row) throws Exception {
        Emu.key(-5);
        assertEquals(29, Emu.state());
        // Presses run downward mod 4 from the popup cursor in cursors[5]. A cursor of 3 and row 1
        // give (1+4-3)%4 = 2 presses.
        keys(-2, (row + 4 - ((int[]) Emu.get("InventoryScreen", "cursors"))[5]) % 4);
        Emu.key(-5);
    }

    /** Digits drawn in the last frame from strip img (8 px each from srcX0; 10 is the gauge's '/'), runs split by spaces. */
    private static String numbers(int img, int srcX0) throws Exception {
        // These are parallel arrays, one slot per sprite, read in the same index order.
        short[] type = (short[]) Emu.get("Collision", "spriteType");
        short[] t = (short[]) Emu.get("Collision", "spriteImage");
        short[] sx = (short[]) Emu.get("Collision", "spriteX");
        short[] w = (short[]) Emu.get("Collision", "spriteWidth");
        short[] x = (short[]) Emu.get("Collision", "spriteWorldX");
        short[] y = (short[]) Emu.get("Collision", "spriteWorldY");
        StringBuffer b = new StringBuffer();
        for (int i = 0, px = 0, py = 0; i < t.length; i++) {
            // A digit is a type-5 sprite from strip img that is 8 pixels wide.
            if (type[i] == 5 && t[i] == img && w[i] == 8) {
                // A run ends when the row changes or when the next digit is not 1 to 12 pixels
                // right of the last one. Digits at x 100 and 108 join, while 100 and 120 are
                // split.
                if (b.length() > 0 && (y[i] != py || x[i] <= px || x[i] > px + 12)) {
                    b.append(' ');
                }
                // The digit is the strip offset divided by 8. With srcX0 14, an sx of 38 gives
                // (38-14)/8 = 3, and 10 stands for the slash.
                int d = (sx[i] - srcX0) / 8;
                b.append(d == 10 ? '/' : (char) ('0' + d));
                px = x[i];
                py = y[i];
            }
        }
        return b.toString();
    }

    private static String saved(Object game) throws Exception {
        // Gold, storyStage, scriptDone, every bag row and the first equipped row are joined into
        // one string, so two game states compare as strings.
        StringBuffer b = new StringBuffer().append(gold()).append(Emu.getInt(game, "storyStage"));
        b.append(Arrays.toString((byte[]) Emu.get(game, "scriptDone")));
        for (int i = 0; i < bag().length; i++) {
            b.append(Arrays.toString(bag()[i]));
        }
        return b.append(Arrays.toString(((byte[][]) Emu.get("InventoryScreen", "equipped"))[0])).toString();
    }

    @Test
    public void systemMenuRowsLeadToTheirScreensAndBackToPlay() throws Exception {
        newGame();
        // Menu rows 0 to 3 lead to the shop (80), status (24), bag (26) and save (30) screens.
        // Each -7 goes back one level, to the menu (23) and then to play (7).
        int[] screens = {80, 24, 26, 30};
        for (int row = 0; row < screens.length; row++) {
            Emu.key(-7);
            assertEquals(23, Emu.state());
            keys(-2, row);
            Emu.key(-5);
            assertEquals(screens[row], Emu.state());
            Emu.key(-7);
            assertEquals(23, Emu.state());
            Emu.key(-7);
            assertEquals(7, Emu.state());
        }
        // Moving up from the first row wraps to a row whose OK returns straight to play.
        Emu.key(-7);
        Emu.key(-1);
        Emu.key(-5);
        assertEquals(7, Emu.state());
        assertEquals("", Emu.exceptions());
    }

    @Test
    public void statusShowsTheHerosValues() throws Exception {
        Object hero = newGame();
        Emu.set(hero, "health", new Integer(33));
        Emu.set(hero, "power", new Integer(47));
        Emu.set(hero, "exp", new Integer(7));
        Emu.key(-7);
        // Marking every sprite image as -1 keeps numbers from reading digits left over from
        // earlier frames.
        Arrays.fill((short[]) Emu.get("Collision", "spriteImage"), (short) -1);
        Emu.key(-2);
        Emu.key(-5);
        assertEquals(24, Emu.state());
        Emu.frames(2);
        String[] f = {"level", "health", "maxHealth", "power", "maxPower", "exp", "expToLevel", "dexterity", "luck",
                "attack", "defense"};
        int[] v = new int[f.length];
        for (int i = 0; i < f.length; i++) {
            v[i] = Emu.getInt(hero, f[i]);
        }
        // The runs expected are level, health/max, power/max, exp/to level, dexterity, luck,
        // attack and defense, in that order.
        assertEquals(v[0] + " " + v[1] + "/" + v[2] + " " + v[3] + "/" + v[4] + " " + v[5] + "/" + v[6] + " " + v[7]
                + " " + v[8] + " " + v[9] + " " + v[10], numbers(96, 0));
        assertEquals("" + gold(), numbers(95, 14));
        assertEquals("", Emu.exceptions());
    }

    @Test
    public void bagUsesEquipsAndSellsForAThird() throws Exception {
        Object hero = newGame();
        int attack = Emu.getInt(hero, "attack");
        // A pickup of item 0 is dropped at the hero's feet, and key 53 collects it. Afterwards bag
        // row 0 holds id 0 in column 0 and a 1 in column 2.
        Emu.call(Emu.get("GameCanvas", "gameData"), "addPickup", new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE,
                Integer.TYPE}, new Object[]{Emu.get(hero, "posX"), Emu.get(hero, "posY"), new Integer(0), new Integer(0)});
        Emu.key(53);
        assertEquals(0, bag()[0][0]);
        assertEquals(1, bag()[0][2]);
        Emu.key(-7);
        Emu.key(-5);
        // Two down and two right moves reach the 40-gold cell, which brings gold from 1000 to 960.
        keys(-2, 2);
        keys(-4, 2);
        assertEquals(47, buy());
        assertEquals(1000 - 40, gold());
        Emu.key(-7);
        keys(-2, 2);
        Emu.key(-5);
        assertEquals(26, Emu.state());
        // Popup row 0 equips the item: equipped column 2 is set, attack rises by 20 and bag row 0
        // then holds id 10.
        itemAction(0);
        assertEquals("你装备了铁枪", message());
        assertTrue(Emu.waitState(26, 30));
        assertEquals(1, ((byte[][]) Emu.get("InventoryScreen", "equipped"))[0][2]);
        assertEquals(attack + 20, Emu.getInt(hero, "attack"));
        assertEquals(10, bag()[0][0]);
        // the detail screen of the item at the cursor (id 10) shows its description
        changeState(28);
        Emu.frames(2);
        assertEquals("", Emu.exceptions());
        changeState(26);
        itemAction(1);
        assertEquals("你卖出了布衣", message());
        assertTrue(Emu.waitState(26, 30));
        // Selling returns a third by integer division: 40/3 = 13, so gold goes from 960 to 973.
        assertEquals(1000 - 40 + 40 / 3, gold());
        assertEquals(0, bag()[0][2]);
        // taking the spear off, refined to grade 2, empties its slot and puts it back in the bag as it was
        byte[][] equipped = (byte[][]) Emu.get("InventoryScreen", "equipped");
        // Column 10 holds the grade. The equipped item is set to grade 2 with the bag cursor at 0
        // before the menu renderer's unequip.
        equipped[0][10] = 2;
        ((int[]) Emu.get("InventoryScreen", "cursors"))[2] = 0;
        Emu.call(Emu.get("GameCanvas", "menuRenderer"), "unequip", new Class[0], new Object[0]);
        assertEquals(0, equipped[0][2]);
        assertEquals("0 1 2", bag()[0][0] + " " + bag()[0][2] + " " + bag()[0][10]);
        assertEquals("", Emu.exceptions());
    }

    @Test
    public void shopBuysIntoTheFirstFreeRowOrSaysWhyNot() throws Exception {
        Object hero = newGame();
        Emu.key(-7);
        Emu.key(-5);
        assertEquals(80, Emu.state());
        // The first cell costs 50 and goes into bag row 0, so gold goes from 1000 to 950.
        assertEquals(47, buy());
        assertEquals(950, gold());
        assertEquals(1, bag()[0][2]);
        keys(-2, 2);
        Emu.key(-4);
        assertEquals(48, buy());
        assertEquals(950, gold());
        keys(-2, 5);
        Emu.key(-4);
        // At health 10, this purchase adds maxHealth/3 to health, costs 50 and leaves bag row 1
        // empty.
        Emu.set(hero, "health", new Integer(10));
        assertEquals(47, buy());
        assertEquals(10 + Emu.getInt(hero, "maxHealth") / 3, Emu.getInt(hero, "health"));
        assertEquals(900, gold());
        assertEquals(0, bag()[1][2]);
        // Rows 1 to 39 are marked taken, and row 0 already is, so all 40 rows are full. The
        // purchase shows the bag-full message (40), takes no gold and leaves row 39 with id 0.
        for (int i = 1; i < 40; i++) {
            bag()[i][2] = 1;
        }
        keys(-4, 2);
        assertEquals(40, buy());
        assertEquals("背包已满", message());
        assertEquals(900, gold());
        assertEquals(0, bag()[39][0]);
        assertEquals("", Emu.exceptions());
    }

    @Test
    public void refineSpendsGoldAndAStoneForAGradeUpToThree() throws Exception {
        newGame();
        Emu.key(-7);
        Emu.key(-5);
        buy();
        // One 50-gold item and two 300-gold items leave 1000 - 650 = 350.
        keys(-2, 8);
        buy();
        buy();
        assertEquals(1000 - 50 - 600, gold());
        Emu.key(-7);
        keys(-2, 2);
        Emu.key(-5);
        // Popup row 2 opens refining (81), and OK shows 52. Either 49 follows, with grade 1, or
        // 51, with grade 0. Either way 50 gold (350 to 300) and one stone are spent, row 2 is
        // emptied and the stone in row 1 (id 32) remains.
        itemAction(2);
        assertEquals(81, Emu.state());
        Emu.key(-5);
        assertEquals(52, Emu.state());
        assertTrue(Emu.waitState(49, 20) || Emu.state() == 51);
        assertEquals(Emu.state() == 49 ? 1 : 0, bag()[0][10]);
        assertEquals(300, gold());
        assertEquals(32, bag()[1][0]);
        assertEquals(0, bag()[2][2]);
        Emu.key(-5);
        assertEquals(81, Emu.state());
        // At grade 3 the refine is refused with the highest-grade message, and no gold is taken.
        bag()[0][10] = 3;
        Emu.key(-5);
        assertTrue(Emu.waitState(40, 20));
        assertEquals("已强化至最高等级！", message());
        assertTrue(Emu.waitState(26, 30));
        assertEquals(300, gold());
        // The cursor moves with -4 and that item is sold (popup row 1, as before). Then -3 moves
        // back, and the refine is refused for lack of stones.
        Emu.key(-4);
        itemAction(1);
        assertTrue(Emu.waitState(26, 30));
        Emu.key(-3);
        itemAction(2);
        Emu.key(-5);
        assertEquals("强化石不足！", message());
        assertTrue(Emu.waitState(26, 30));
        // With 199 gold the refine is refused for lack of gold.
        Emu.set(Emu.cls("InventoryScreen"), "gold", new Integer(199));
        itemAction(2);
        Emu.key(-5);
        assertEquals("金钱不足！", message());
        assertEquals("", Emu.exceptions());
    }

    @Test
    public void loadingASavedSlotAfterAResetBringsTheGameBack() throws Exception {
        Object hero = newGame();
        assertEquals(0, Emu.getInt("GameScreen", "stage"));
        assertEquals(1000, gold());
        Emu.key(-7);
        Emu.key(-5);
        buy();
        Emu.key(-4);
        buy();
        Emu.key(-7);
        keys(-2, 2);
        Emu.key(-5);
        itemAction(0);
        assertTrue(Emu.waitState(26, 30));
        keys(-7, 2);
        // the stage's exit leads on to stage 3, where the hero has grown and the story moved on
        Object game = Emu.get("GameCanvas", "gameData");
        // nextStage 3 followed by state 15 carries play on to stage 3.
        Emu.set(game, "nextStage", new Byte((byte) 3));
        changeState(15);
        assertTrue(Emu.waitState(7, 300));
        // Progress is set after arriving and before saving, so the save must keep these values.
        Emu.set(hero, "level", new Integer(3));
        Emu.set(hero, "exp", new Integer(20));
        ((byte[]) Emu.get(game, "scriptDone"))[1] = 1;
        Emu.set(game, "storyStage", new Byte((byte) 2));
        // Up twice from the first menu row wraps to the save screen (30), and OK saves to the top
        // slot.
        Emu.key(-7);
        keys(-1, 2);
        Emu.key(-5);
        assertEquals(30, Emu.state());
        Emu.key(-5);
        byte[] header = ((byte[][]) Emu.get("InventoryScreen", "saveSlots"))[0];
        // The slot header records stage 3 in byte 6, and byte 1 must lie between 1 and 12.
        assertEquals(3, header[6]);
        assertTrue(header[1] >= 1 && header[1] <= 12);
        // The snapshot is taken before load(0) goes back through the main menu and reloads the top
        // slot.
        String saved = saved(game);
        load(0);
        assertEquals(3, Emu.getInt("GameScreen", "stage"));
        assertEquals(3, Emu.getInt(hero, "level"));
        assertEquals(20, Emu.getInt(hero, "exp"));
        assertEquals(saved, saved(game));
        assertEquals("", Emu.exceptions());
    }
}
