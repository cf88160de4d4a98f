import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story from stage 1 to the ending: its dialogues, the order of its stages and the closing
 * text. The methods run in name order on one game, each going on from where the last one ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    static Object game() throws Exception {
        return Emu.get("GameCanvas", "gameData");
    }

    static Object hero() throws Exception {
        return Emu.get("GameScreen", "player");
    }

    static int stage() throws Exception {
        return Emu.getInt("GameScreen", "stage");
    }

    static int game(String f) throws Exception {
        return Emu.getInt(game(), f);
    }

    /** How many pixels of the given colour the next frame has in the rectangle. */
    static int pixels(int colour, int x0, int y0, int x1, int y1) throws Exception {
        int[] screen = Emu.screen();
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // The screen is row-major and 240 wide. The mask drops the alpha byte before
                // comparing.
                n += (screen[y * 240 + x] & 0xFFFFFF) == colour ? 1 : 0;
            }
        }
        return n;
    }

    /** The pixels of the dialogue text's colour in the dialogue box. */
    static int textPixels() throws Exception {
        // Rows 270 to 299 across the full width, where the dialogue box draws its text.
        return pixels(16771679, 0, 270, 240, 300);
    }

    /** Waits for the given dialogue scene, checks that it shows, and closes it with key k. */
    static void scene(int id, int k) throws Exception {
        // State 10 is the dialogue. The scene has to open within 300 steps and close within 20
        // after the key.
        assertTrue(Emu.until(() -> Emu.state() == 10, 300));
        assertEquals(id, Emu.getInt("GameCanvas", "dialogScene"));
        assertTrue(textPixels() > 0);
        Emu.key(k);
        assertTrue(Emu.until(() -> Emu.state() != 10, 20));
        // Once the scene closes, none of the text colour can be left in the box.
        assertTrue(textPixels() == 0);
    }

    @Test
    public void a_dialoguesShowTheirTextAndPlayResumes() throws Exception {
        Emu.toMainMenu();
        Emu.key(-5);
        // Fire on the main menu leads to state 43, where the tutorial runs.
        assertTrue(Emu.waitState(43, 100));
        // PlayTest runs the tutorial's steps; here the tutorial goes straight to its last step.
        Emu.set(Emu.cls("GameCanvas"), "tutorialStep", new Integer(10));
        // Key 54 is held until the stage change (state 15) starts, then released so it does not
        // carry into play.
        Emu.display.keyPressed(54);
        assertTrue(Emu.waitState(15, 200));
        Emu.display.keyReleased(54);
        // Each scene has the speaker and text of its dialog.dat entry.
        DataInputStream in = new DataInputStream(StoryTest.class.getResourceAsStream("/dat/dialog.dat"));
        // dialog.dat holds a short scene count. Each scene then has a byte line count, and each
        // line has a speaker byte, a short byte length and that many UTF-8 bytes.
        int scenes = in.readShort();
        byte[][] speakers = (byte[][]) Emu.get(Emu.get("GameCanvas", "instance"), "dialogSpeakers");
        String[][] texts = (String[][]) Emu.get(Emu.get("GameCanvas", "instance"), "dialogTexts");
        assertEquals(scenes, texts.length);
        for (int i = 0; i < scenes; i++) {
            int lines = in.readUnsignedByte();
            assertEquals(lines, texts[i].length);
            for (int j = 0; j < lines; j++) {
                assertEquals(in.readByte(), speakers[i][j]);
                byte[] b = new byte[in.readShort()];
                in.readFully(b);
                assertEquals(new String(b, "UTF-8"), texts[i][j]);
            }
        }
        // Stage 1's scripts open scenes 0 and 1, then stage 21's open 2 and 3. Fire, 8 and 5
        // scroll the text (one line a scene here, so the scene ends); 0 skips the scene.
        scene(0, -5);
        // Scene 1 opens only after stage 1's script has moved to step 1.
        assertTrue(Emu.until(() -> Emu.state() == 7 && game("scriptStep") == 1, 100));
        scene(1, 56);
        assertTrue(Emu.until(() -> Emu.state() == 7 && stage() == 21, 100));
        scene(2, 53);
        scene(3, 48);
        assertTrue(Emu.until(() -> Emu.state() == 7 && stage() == 1, 200));
        scene(4, -5);
        assertTrue(Emu.until(() -> Emu.state() == 7 && game("scripting") == 0, 100));
        assertEquals("", Emu.exceptions());
    }

    /**
     * Plays on from stage 1 through every stage, by the exits and scripts, until the last boss
     * is to be fought on stage 21, and returns the stages in the order they were entered. What keys
     * would only take time to reach is done through the game's own fields: the hero is placed
     * near each exit, and the bosses' health, stage 20's forty kills and the chase's catch are
     * set at once.
     */
    static String playStory() throws Exception {
        // Every later step works on this same hero object, left where the previous test ended.
        Object hero = hero();
        // The level a player would have earned by the later stages, so their bosses and scripted
        // attacks do not end the run.
        Emu.set(hero, "level", new Integer(40));
        StringBuffer order = new StringBuffer();
        int last = stage();
        int free = 0;
        boolean chaseLost = false;
        // The bound of 20000 steps ends a story that stalls. The run stops at the last boss's
        // script step on stage 21, once play is free of scripts for a frame.
        for (int i = 0; i < 20000 && !(stage() == 21 && game("scriptStep") == 28 && free > 0); i++) {
            int st = Emu.state();
            // Each stage is recorded once, on the first frame in play after it changes, so
            // revisits appear again in the order.
            if (st == 7 && stage() != last) {
                last = stage();
                order.append(last).append(' ');
            }
            // Dialogues (10) and the continue screen (20) are closed with fire.
            if (st == 10 || st == 20) {
                Emu.key(-5);
                continue;
            }
            // free counts consecutive frames in play with no script running. Any other frame
            // resets it, so the shortcuts below wait for play to settle.
            if (st != 7 || game("scripting") == 1) {
                free = 0;
                Emu.frames(1);
                continue;
            }
            free++;
            Object[] enemies = (Object[]) Emu.get(game(), "enemies");
            // Map width in pixels, at 24 per column.
            int width = ((int[]) Emu.get("TileMap", "mapSize"))[0] * 24;
            if (stage() == 19 && game("scriptStep") == 23) {
                Object boss = Emu.get(game(), "boss");
                if (!chaseLost) {
                    // The boss reaches the map's end first: the chase is lost, and the continue
                    // screen has the chase-failed text (drawContinuePrompt's test of bossAlive on 19).
                    Emu.set(boss, "posX", new Integer(width - 55));
                    assertTrue(Emu.waitState(20, 100));
                    assertEquals(19, stage());
                    assertEquals(0, game("bossAlive"));
                    // Only the longer chase-failed line reaches into the left third of the screen:
                    // not all of that part of its row stays black.
                    assertTrue(pixels(0, 0, 50, 80, 62) < 80 * 12);
                    chaseLost = true;
                } else {
                    // On the retry after continuing, the hero is put at the boss's x so the chase
                    // is caught.
                    Emu.set(hero, "posX", new Integer(Emu.getInt(boss, "posX")));
                }
            } else if (stage() == 20 && game("scriptStep") == 25) {
                // Set one past the forty kills, with every enemy's health at 0, so the script step
                // can go on.
                Emu.set(game(), "respawnCount", new Byte((byte) 41));
                for (int j = 0; j < enemies.length; j++) {
                    Emu.set(enemies[j], "health", new Integer(0));
                }
            } else if (free > 30 && (stage() == 9 || stage() == 12) && Emu.getInt(enemies[0], "state") != 19) {
                Emu.set(enemies[0], "health", new Integer(0));
            } else if (free > 30) {
                // After 30 free frames the hero is moved to 60 px from the right end if short of
                // it, and key 54 is pressed for two frames.
                if (Emu.getInt(hero, "posX") < width - 60) {
                    Emu.set(hero, "posX", new Integer(width - 60));
                }
                Emu.display.keyPressed(54);
                Emu.frames(2);
                Emu.display.keyReleased(54);
            }
            Emu.frames(1);
        }
        assertTrue(chaseLost);
        return order.toString();
    }

    @Test
    public void b_stagesFollowTheStory() throws Exception {
        // Stage 9 is left for 21 and then returned to, and stage 1 is revisited just before the
        // final 21.
        assertEquals("2 3 4 5 6 7 8 9 21 9 10 11 12 13 14 15 16 17 18 19 20 1 21 ", playStory());
        assertEquals("", Emu.exceptions());
    }

    @Test
    public void c_endingShowsTheClosingTextThenTheMenu() throws Exception {
        // The last boss falls (its health is set; the fight by keys would only take time).
        Object boss = ((Object[]) Emu.get(game(), "enemies"))[0];
        Emu.set(boss, "health", new Integer(0));
        assertTrue(Emu.until(() -> Emu.state() == 10, 200));
        // Scene 38 holds the closing text. Fire on it leads to state 18 and then to the menu.
        assertEquals(38, Emu.getInt("GameCanvas", "dialogScene"));
        Emu.key(-5);
        assertTrue(Emu.waitState(18, 100));
        assertEquals(99, game("nextStage"));
        assertTrue(Emu.waitState(2, 200));
        // The default task rows load in place of the chain; resetTaskTable brings the chain back.
        Class[] types = new Class[27];
        Object[] args = new Object[27];
        Arrays.fill(types, int.class);
        Arrays.fill(args, new Integer(0));
        Emu.call(Emu.get("GameScreen", "taskManager"), "loadDefaultTasks", types, args);
        short[][] tasks = (short[][]) Emu.get("TaskManager", "taskTable");
        assertEquals(5, tasks.length);
        // The fifth default row holds -1 at index 23.
        assertEquals(-1, tasks[4][23]);
        // The chain is put back so that the shared game is not left with the default rows.
        Emu.call(Emu.cls("TaskManager"), "resetTaskTable", new Class[0], new Object[0]);
        assertEquals("", Emu.exceptions());
    }
}
