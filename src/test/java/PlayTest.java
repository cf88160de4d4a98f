import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game, tutorial, play and death, driven by the phone's keys. The methods run in name order
 * on one game: each goes on from where the one before it left the hero.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static Object game() throws Exception {
        return Emu.get("GameCanvas", "gameData");
    }

    static Object hero() throws Exception {
        return Emu.get("GameScreen", "player");
    }

    static int hero(String f) throws Exception {
        return Emu.getInt(hero(), f);
    }

    static Object[] enemies() throws Exception {
        return (Object[]) Emu.get(game(), "enemies");
    }

    /**
     * Holds k for the given number of frames, then gives one frame released.
     */
    static void hold(int k, int frames) throws Exception {
        Emu.display.keyPressed(k);
        Emu.frames(frames);
        Emu.display.keyReleased(k);
        Emu.frames(1);
    }

    static void idle() throws Exception {
        // Waits up to 100 frames for hero state 9. The key tests treat that state as ready for the
        // next key.
        assertTrue(Emu.until(() -> hero("state") == 9, 100));
    }

    /** The colour of a screen pixel on the next painted frame. */
    static int pixel(int x, int y) throws Exception {
        int[] screen = Emu.screen();
        // Rows are 240 pixels long; the mask drops alpha.
        return screen[y * 240 + x] & 0xFFFFFF;
    }

    /** The key at the tutorial's current step, then a wait for the step it should lead to. */
    static void step(int k, int next) throws Exception {
        Emu.key(k);
        assertTrue(Emu.until(() -> Emu.getInt("GameCanvas", "tutorialStep") == next, 60));
    }

    /** The nearest living enemy on the hero's floor. */
    static Object nearest() throws Exception {
        Object[] e = enemies();
        Object near = null;
        for (int j = 0; j < e.length; j++) {
            // Same floor means within 10 px of the hero's y. Slain enemies (state 19) are skipped,
            // and null means none is left there.
            if (Emu.getInt(e[j], "state") != 19 && Math.abs(Emu.getInt(e[j], "posY") - hero("posY")) < 10
                    && (near == null || Math.abs(Emu.getInt(e[j], "posX") - hero("posX")) < Math.abs(Emu.getInt(near, "posX") - hero("posX")))) {
                near = e[j];
            }
        }
        return near;
    }

    /** The sum of the enemies' x positions, which changes while any of them walks. */
    static int places() throws Exception {
        int sum = 0;
        for (int j = 0; j < enemies().length; j++) {
            sum += Emu.getInt(enemies()[j], "posX");
        }
        return sum;
    }

    /** Walks up to the enemy and, if attack is set, strikes it with 5 when it is in reach, until c holds. */
    static void fight(Object enemy, boolean attack, Emu.Cond c, int maxTries) throws Exception {
        for (int i = 0; i < maxTries && !c.ok(); i++) {
            int d = Emu.getInt(enemy, "posX") - hero("posX");
            boolean left = hero("facingLeft") == 1;
            // In reach means up to 50 px in front and 10 px behind, by the way the hero faces.
            // Facing left, the front is negative d.
            if (left ? d >= -50 && d <= 10 : d >= -10 && d <= 50) {
                if (attack) {
                    Emu.key(53);
                } else {
                    Emu.frames(1);
                }
            } else {
                // Walks one frame toward the enemy: 54 to the right, 52 to the left.
                hold(d > 0 ? 54 : 52, 1);
            }
        }
        // Fails once maxTries run out before c holds.
        assertTrue(c.ok());
    }

    /**
     * A jump key, then a wait until the hero's field has moved by more than by, and landed. An
     * enemy's blow can cut a jump short, so it is tried up to three times.
     */
    static void jump(int k, String f, int by) throws Exception {
        boolean moved = false;
        for (int i = 0; i < 3 && !moved; i++) {
            idle();
            int v = hero(f);
            Emu.key(k);
            // by is signed: at -20 the field must fall below v - 20, which is an upward move in y.
            moved = Emu.until(() -> by > 0 ? hero(f) > v + by : hero(f) < v + by, 20);
        }
        assertTrue(moved);
        idle();
    }

    /**
     * Drops a bottle (-1 red, -2 blue) at the hero's feet through the game's own drop call: which
     * one a slain enemy drops is left to chance.
     */
    static void drop(int bottle) throws Exception {
        Emu.call(game(), "addPickup", new Class[]{int.class, int.class, int.class, int.class}, new Object[]{hero("posX"), hero("posY"), bottle, 0});
    }

    /** Passes the story's dialogues and scripts until the given stage is in play. */
    static void playTo(int stage) throws Exception {
        // A stage counts as reached only in play with no script running, and for at most 3000
        // steps.
        for (int i = 0; i < 3000 && !(Emu.state() == 7 && Emu.getInt("GameScreen", "stage") == stage && Emu.getInt(game(), "scripting") == 0); i++) {
            // Fire passes the dialogue screen, state 10.
            if (Emu.state() == 10) {
                Emu.key(-5);
            } else if (Emu.state() == 7 && Emu.getInt(game(), "scripting") == 0 && Emu.getInt(game(), "storyStage") == 2) {
                hold(54, 2);
            } else {
                Emu.frames(1);
            }
        }
        assertEquals(stage, Emu.getInt("GameScreen", "stage"));
    }

    @Test
    public void a_newGameTutorialLeadsToStage1() throws Exception {
        Emu.toMainMenu();
        Emu.key(-5);
        assertTrue(Emu.waitState(43, 100));
        assertEquals(0, Emu.getInt("GameScreen", "stage"));
        step(53, 1);
        step(54, 2);
        step(50, 3);
        idle();
        // A jump, then 5 in the air: step 3 ends on the air attack (hero state 25).
        Emu.key(50);
        // States 6 or 7 show the jump has begun, so the next 5 lands in the air.
        assertTrue(Emu.until(() -> hero("state") == 6 || hero("state") == 7, 20));
        step(53, 4);
        idle();
        step(55, 5);
        idle();
        step(57, 6);
        step(55, 7);
        idle();
        // Step 8 passes on by itself to 9.
        step(48, 9);
        // Step 8 brought in the practice enemy; killing it opens step 10.
        assertEquals(1, enemies().length);
        fight(enemies()[0], true, () -> Emu.getInt("GameCanvas", "tutorialStep") == 10, 300);
        assertEquals(19, Emu.getInt(enemies()[0], "state"));
        // Held right until state 15, then released. Play, state 7, follows in stage 1.
        Emu.display.keyPressed(54);
        assertTrue(Emu.waitState(15, 200));
        Emu.display.keyReleased(54);
        assertTrue(Emu.waitState(7, 100));
        assertEquals(1, Emu.getInt("GameScreen", "stage"));
        assertEquals(0, Emu.getInt("GameCanvas", "tutorialActive"));
        assertEquals(1, Emu.getInt(Emu.get("GameCanvas", "instance"), "bannerActive"));
        assertEquals("", Emu.exceptions());
    }

    @Test
    public void b_playingAStage() throws Exception {
        playTo(2);
        // The stage's name banner, a blue bar across the middle of the screen. Then the HUD: the
        // ends of the full health and rage bars and the skill icon, in their images' flat colour.
        assertTrue(Emu.until(() -> pixel(5, 160) == 470404, 30));
        int barColour = 0x5F6E80;
        // The checks are right ends at 56 + 63 on row 5 and at 55 + 67 on row 17, and 8 px into
        // the icon from (205, 15).
        assertEquals(barColour, pixel(56 + 63, 5));
        assertEquals(barColour, pixel(55 + 67, 17));
        assertEquals(barColour, pixel(205 + 8, 15 + 8));
        int x = hero("posX");
        hold(54, 4);
        assertTrue(hero("posX") > x);
        x = hero("posX");
        hold(52, 3);
        assertTrue(hero("posX") < x && hero("facingLeft") == 1);
        // 5 attacks; presses during the attack chain it into the longer combos.
        Emu.key(53);
        assertEquals(4, hero("jumpStrength"));
        Emu.key(53);
        Emu.key(53);
        assertEquals(20, hero("jumpStrength"));
        assertEquals(10, hero("state"));
        idle();
        // 7 casts the skill that 9 chose (the tutorial left the second one), for 30 rage.
        byte[] skills = (byte[]) Emu.get("InventoryScreen", "skillStates");
        int rage = hero("power");
        Emu.key(55);
        assertTrue(Emu.until(() -> hero("state") == skills[1], 10));
        assertEquals(rage - 30, hero("power"));
        // Spending 30 rage leaves the end of the rage bar without its colour.
        assertTrue(barColour != pixel(55 + 67, 17));
        idle();
        Emu.key(57);
        assertEquals(2, hero("skillIndex"));
        Emu.key(55);
        assertTrue(Emu.until(() -> hero("state") == skills[2], 10));
        idle();
        // 0 needs a full rage bar: a blue bottle refills it.
        Emu.key(48);
        assertEquals(9, hero("state"));
        drop(-2);
        // 5 picks up the bottle just dropped at the hero's feet.
        Emu.key(53);
        assertEquals(hero("maxPower"), hero("power"));
        Emu.key(48);
        assertTrue(Emu.until(() -> hero("state") == 20, 10));
        assertEquals(0, hero("power"));
        idle();
        // Jumps: 2 straight up, 3 and 1 to the sides. They land on the floors above, where the
        // enemies are (the stage starts on a floor with none).
        hold(54, 6);
        jump(51, "posX", 20);
        jump(49, "posX", -20);
        jump(50, "posY", -20);
        while (nearest() == null) {
            jump(50, "posY", -20);
        }
        // The enemies patrol; the nearest comes at the hero and hurts him; a red bottle heals him.
        int places = places();
        assertTrue(Emu.until(() -> places() != places, 20));
        Object enemy = nearest();
        int health = hero("maxHealth");
        // Stands in reach without striking until the hero's health drops.
        fight(enemy, false, () -> hero("health") < health, 400);
        assertTrue(barColour != pixel(56 + 63, 5));
        // (Another blow may land before 5 is read, so it is tried again.)
        for (int i = 0; i < 3 && hero("health") < health; i++) {
            idle();
            drop(-1);
            Emu.key(53);
        }
        assertEquals(health, hero("health"));
        // Hits take its health; it dies, drops a pickup (99 times in 100: a second enemy stands
        // in for the hundredth), and its exp takes the hero to level 2. Most of its health is
        // taken at once: by keys that would only take time.
        int pickups = ((Vector) Emu.get("GameScreen", "pickups")).size();
        // At most two enemies: the second kill stands in when the first leaves no pickup.
        for (int i = 0; i < 2 && ((Vector) Emu.get("GameScreen", "pickups")).size() <= pickups; i++) {
            Object e = i == 0 ? enemy : nearest();
            fight(e, true, () -> Emu.getInt(e, "health") < Emu.getInt(e, "maxHealth"), 300);
            // One real hit lands first; then health goes to 1, so the next hit kills.
            Emu.set(e, "health", new Integer(1));
            fight(e, true, () -> Emu.getInt(e, "health") <= 0, 300);
            assertTrue(Emu.until(() -> Emu.getInt(e, "state") == 19, 30));
            assertTrue(hero("level") >= 2);
            Emu.until(() -> ((Vector) Emu.get("GameScreen", "pickups")).size() > pickups, 10);
        }
        assertTrue(((Vector) Emu.get("GameScreen", "pickups")).size() > pickups);
        assertEquals("", Emu.exceptions());
    }

    /**
     * Stands by the nearest enemy without striking back until the continue screen shows. The
     * stage starts on a floor with no enemy, so the hero first jumps onto the one above.
     */
    static void die() throws Exception {
        // Stops after 20 rounds or once play, state 7, ends.
        for (int i = 0; i < 20 && Emu.state() == 7; i++) {
            if (nearest() == null) {
                jump(50, "posY", -20);
            } else {
                fight(nearest(), false, () -> Emu.state() != 7, 300);
            }
        }
        assertTrue(Emu.waitState(20, 100));
    }

    @Test
    public void c_deathOffersToContinue() throws Exception {
        idle();
        // Casting first spends rage, so the full rage after the restart is a real refill.
        Emu.key(55);
        assertTrue(hero("power") < hero("maxPower"));
        die();
        assertTrue(hero("health") <= 0);
        // 是 (the first row) restarts the stage with full health and rage.
        Emu.key(-5);
        assertTrue(Emu.waitState(7, 100));
        assertEquals(2, Emu.getInt("GameScreen", "stage"));
        assertEquals(hero("maxHealth"), hero("health"));
        assertEquals(hero("maxPower"), hero("power"));
        // 否 (down to the second row) goes to the main menu.
        die();
        // 56 moves to the second row, 否.
        Emu.key(56);
        Emu.key(-5);
        assertTrue(Emu.waitState(2, 20));
        assertEquals("", Emu.exceptions());
    }

    @Test
    public void d_deathInTheTutorialRetriesItOrLeavesIt() throws Exception {
        // Fire on the main menu that c_ left starts a new game in the tutorial.
        Emu.key(-5);
        assertTrue(Emu.waitState(43, 100));
        // Straight to step 8 (a_ runs the steps before it); the practice enemy comes in.
        Emu.set(Emu.cls("GameCanvas"), "tutorialStep", new Integer(8));
        assertTrue(Emu.until(() -> Emu.getInt("GameCanvas", "tutorialStep") == 9, 20));
        // Standing by for up to 1000 tries lets the practice enemy kill the hero.
        fight(enemies()[0], false, () -> Emu.state() != 43, 1000);
        assertTrue(Emu.waitState(20, 100));
        // 是 retries the tutorial from step 9 with one enemy again.
        Emu.key(-5);
        assertTrue(Emu.waitState(43, 100));
        assertTrue(Emu.until(() -> Emu.getInt("GameCanvas", "tutorialStep") == 9, 20));
        assertEquals(1, enemies().length);
        // 否 after a second death, then a game loaded from the main menu plays outside the tutorial.
        fight(enemies()[0], false, () -> Emu.state() != 43, 1000);
        assertTrue(Emu.waitState(20, 100));
        Emu.key(56);
        Emu.key(-5);
        assertTrue(Emu.waitState(2, 20));
        // -2 then fire on the main menu opens state 31, where fire again resumes play.
        Emu.key(-2);
        Emu.key(-5);
        assertTrue(Emu.waitState(31, 20));
        Emu.key(-5);
        assertTrue(Emu.waitState(7, 200));
        assertEquals("", Emu.exceptions());
    }
}
