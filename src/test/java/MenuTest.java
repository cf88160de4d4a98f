/*
 * These tests drive the menus with phone key codes through Emu and check GameCanvas's state,
 * menuIndex and related fields. JUnit runs them in name order on the one emulator that Emu starts
 * per JVM, and each starts from the main menu through toMainMenu. Screen text is checked by
 * polling Collision.spriteString, which paint fills. The last test quits the MIDlet that Emu
 * holds, so it must stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu, the screens it opens, the pause menu and the hidden screen; the quit runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /** Presses each key, then waits two frames, so a choice set by a key is acted on at the next paint. */
    private static void keys(int[] ks) throws Exception {
        for (int i = 0; i < ks.length; i++) {
            Emu.key(ks[i]);
        }
        // The two extra frames let a choice made by the last key take effect before the caller
        // asserts.
        Emu.frames(2);
    }

    /** Whether paint queues the string s within 3 s; the queue is emptied after each paint. */
    private static boolean shows(String s) throws Exception {
        // The same array object is read again on each pass while paint refills it on another
        // thread; only its first 40 entries are checked.
        Object[] texts = (Object[]) Emu.get("Collision", "spriteString");
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            for (int i = 0; i < 40; i++) {
                if (s.equals(texts[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void t1MainMenuWrapsAndActsAtNextPaint() throws Exception {
        Emu.toMainMenu();
        // From row 0, -1 wraps to the last row, index 6.
        keys(new int[]{-1});
        assertEquals(6, Emu.getInt("GameCanvas", "menuIndex"));
        // -2 wraps from 6 back to 0, then each 56 moves down one row, giving 2.
        keys(new int[]{-2, 56, 56});
        assertEquals(2, Emu.getInt("GameCanvas", "menuIndex"));
        keys(new int[]{-5});
        assertEquals(4, Emu.state());
        // Opening a screen resets menuIndex to 0.
        assertEquals(0, Emu.getInt("GameCanvas", "menuIndex"));
        keys(new int[]{-7});
        assertEquals(2, Emu.state());
        assertEquals("", Emu.exceptions());
    }

    @Test
    public void t2SettingsTogglesSoundAndGoesBack() throws Exception {
        Emu.toMainMenu();
        keys(new int[]{56, 56, -5});
        assertEquals(4, Emu.state());
        // Row 2 opens the settings screen, whose first row shows the sound switch.
        assertTrue(Emu.getInt("GameCanvas", "soundEnabled") == 1 && shows("声音  开"));
        keys(new int[]{-5});
        assertTrue(Emu.getInt("GameCanvas", "soundEnabled") == 0 && shows("声音  关"));
        // Turning sound off leaves SoundSystem.player null; turning it on again creates one.
        assertNull(Emu.get("SoundSystem", "player"));
        keys(new int[]{-5});
        assertTrue(shows("声音  开"));
        assertNotNull(Emu.get("SoundSystem", "player"));
        keys(new int[]{-7});
        assertEquals(2, Emu.state());
    }

    @Test
    public void t3HelpPagesWrapAndAboutGoesBack() throws Exception {
        Emu.toMainMenu();
        keys(new int[]{56, 56, 56, 56, -5});
        assertEquals(5, Emu.state());
        assertEquals(2, Emu.getInt(Emu.get("GameCanvas", "instance"), "menuPageCount"));
        // With two pages, two -4 presses come back to page 0; the page index is kept in
        // frameCounter.
        keys(new int[]{-4, -4});
        assertEquals(0, Emu.getInt("GameCanvas", "frameCounter"));
        // -3 from page 0 wraps to page 1.
        keys(new int[]{-3});
        assertEquals(1, Emu.getInt("GameCanvas", "frameCounter"));
        assertTrue(shows("装备和强化"));
        keys(new int[]{-6});
        assertEquals(2, Emu.state());
        keys(new int[]{-1, -1, -5});
        assertEquals(6, Emu.state());
        assertTrue(shows("support@studio"));
        keys(new int[]{-7});
        assertEquals(2, Emu.state());
        assertEquals("", Emu.exceptions());
    }

    @Test
    public void t4HiddenShowsPauseAndAnyKeyResumes() throws Exception {
        Emu.toMainMenu();
        keys(new int[]{56, 56, -5});
        org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess(Emu.midlet);
        // A second pauseApp before startApp must still leave state 4 for the pause screen (state
        // 50) to resume to.
        access.pauseApp();
        access.pauseApp();
        access.startApp();
        Emu.frames(2);
        assertEquals(50, Emu.state());
        assertTrue(shows("暂   停"));
        keys(new int[]{50});
        assertEquals(4, Emu.state());
        keys(new int[]{-7});
        assertEquals(2, Emu.state());
        assertEquals("", Emu.exceptions());
    }

    @Test
    public void t5PauseMenuRowsAndBackToMainMenu() throws Exception {
        Emu.toMainMenu();
        keys(new int[]{56, -5, -5});
        // Row 1 and a second fire lead to play (state 7); loading can take up to 300 frames.
        assertTrue(Emu.waitState(7, 300));
        keys(new int[]{-6});
        assertEquals(3, Emu.state());
        keys(new int[]{-5});
        assertEquals(7, Emu.state());
        keys(new int[]{-6});
        int[] opens = {4, 5, 6};
        // Row r of the pause menu is reached with r presses of -2 and opens state 4, 5 or 6; -7
        // returns to the pause menu, state 3.
        for (int row = 1; row <= 3; row++) {
            for (int i = 0; i < row; i++) {
                keys(new int[]{-2});
            }
            keys(new int[]{-5});
            assertEquals(opens[row - 1], Emu.state());
            keys(new int[]{-7});
            assertEquals(3, Emu.state());
        }
        keys(new int[]{-1, -5});
        assertEquals(72, Emu.state());
        keys(new int[]{-7, -7});
        assertEquals(7, Emu.state());
        // From play, -6, 50, -5 and -6 end on the main menu.
        keys(new int[]{-6, 50, -5, -6});
        assertEquals(2, Emu.state());
        assertEquals("", Emu.exceptions());
        // Fire on row 0 starts the tutorial, state 43, where -6 does not leave.
        keys(new int[]{-5});
        assertTrue(Emu.waitState(43, 300));
        keys(new int[]{-6});
        assertEquals(43, Emu.state());
        // The tutorial offers no way back to the menu, where the next test starts.
        Emu.call(Emu.cls("GameCanvas"), "changeState", new Class[]{byte.class}, new Object[]{new Byte((byte) 2)});
    }

    @Test
    public void t6LinkAndMoreGamesThenQuitEndsTheMidlet() throws Exception {
        Emu.toMainMenu();
        keys(new int[]{56, 56, 56, -5});
        assertEquals(73, Emu.state());
        keys(new int[]{-7, -1, -5});
        assertEquals(70, Emu.state());
        keys(new int[]{53, -1, -5});
        assertEquals(70, Emu.state());
        keys(new int[]{-7});
        assertEquals(71, Emu.state());
        assertNotNull(Emu.get("GameMIDlet", "instance"));
        keys(new int[]{-7});
        // Quitting from state 71 clears GameMIDlet.instance and ends the MIDlet Emu holds, so no
        // test can run after this one.
        assertNull(Emu.get("GameMIDlet", "instance"));
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != Emu.midlet);
        assertEquals("", Emu.exceptions());
    }
}
