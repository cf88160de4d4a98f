/*
 * Two tests drive the running game through Emu's reflection helpers. The first fills the draw
 * queue with rectangles on the display's event thread and flushes it onto a 4x4 image with
 * GameCanvas.drawSprites. It reads the pixel at (1, 1) to check that the larger layer number
 * paints last and that equal layers paint in call order, and it checks that the queue stops at
 * SPRITE_CAPACITY and is empty after a flush. The second starts stage 4, presses keys until the
 * first enemy reaches state 19, then steps a SpriteAnimator and checks its frame sequence.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The layered draw queue, and the hero's attacks taking an enemy through the hit code to state 19. */
public class DrawTest {
    /**
     * Parameter types of Draw.drawRect in call order: a byte, x, y, width, height, a boolean, an
     * int, the colour and the layer.
     */
    private static final Class[] RECT = {byte.class, int.class, int.class, int.class, int.class, boolean.class,
        int.class, int.class, int.class};

    /** A 4x4 rectangle at the view's top-left corner (the queue holds world coordinates). */
    private static void rect(int color, int layer) throws Exception {
        // Passing the current scroll as x and y makes the rectangle cover the flushed image's
        // pixels (0..3, 0..3), so pixel (1, 1) is always inside it.
        Emu.call(Emu.cls("Draw"), "drawRect", RECT, new Object[]{new Byte((byte) 1),
            new Integer(Emu.getInt("TileMap", "scrollX")), new Integer(Emu.getInt("TileMap", "scrollY")),
            new Integer(4), new Integer(4), Boolean.TRUE, new Integer(20), new Integer(color), new Integer(layer)});
    }

    @Test
    public void queueDrawsByDepthKeepsCallOrderAndDropsPastCapacity() throws Exception {
        Emu.start();
        // Slot 0 holds the pixel after the first flush and slot 1 the pixel after the second.
        final int[] pixel = new int[2];
        final int[] count = new int[2];
        // The Runnable cannot throw checked exceptions, so a failure is carried out here and
        // rethrown on the test thread.
        final Exception[] failure = new Exception[1];
        // Running between two paints keeps the game's own paint from flushing the queue between
        // the rect calls and drawSprites.
        Emu.serially(new Runnable() {
            public void run() {
                try {
                    Class collision = Emu.cls("Collision");
                    Object canvas = Emu.get("GameCanvas", "instance");
                    Class[] graphics = {Graphics.class};
                    // Empties the queue so anything queued before this point is not drawn.
                    Emu.set(collision, "spriteCount", new Integer(0));
                    Image image = Image.createImage(4, 4);
                    rect(0xFF0000, 5);
                    rect(0x0000FF, 1);
                    Emu.call(canvas, "drawSprites", graphics, new Object[]{image.getGraphics()});
                    // Reads one pixel, (1, 1), into pixel[0] with a scan length of 1.
                    image.getRGB(pixel, 0, 1, 1, 1, 1, 1);
                    // Both are on layer 3, so the white one, queued second, must end up on top and
                    // replace the red left on the image.
                    rect(0x00FF00, 3);
                    rect(0xFFFFFF, 3);
                    Emu.call(canvas, "drawSprites", graphics, new Object[]{image.getGraphics()});
                    image.getRGB(pixel, 1, 1, 1, 1, 1, 1);
                    // 450 calls overflow the queue, so count[0] equals SPRITE_CAPACITY only if
                    // capacity is at most 450 and extra calls are dropped.
                    for (int i = 0; i < 450; i++) {
                        rect(0, 1);
                    }
                    count[0] = Emu.getInt("Collision", "spriteCount");
                    Emu.call(canvas, "drawSprites", graphics, new Object[]{image.getGraphics()});
                    count[1] = Emu.getInt("Collision", "spriteCount");
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        // The mask drops the alpha byte that getRGB returns.
        assertEquals("the deeper layer is drawn last", 0xFF0000, pixel[0] & 0xFFFFFF);
        assertEquals("equal layers keep their call order", 0xFFFFFF, pixel[1] & 0xFFFFFF);
        assertEquals(Emu.getInt("Collision", "SPRITE_CAPACITY"), count[0]);
        assertEquals(0, count[1]);
    }

    @Test
    public void heroAttacksTakeAnEnemyFromSpawnToState19() throws Exception {
        Emu.toMainMenu();
        // Stage 4: the hero spawns at (10, 359) and the first enemy at (124, 359) on the same floor.
        Emu.set(Emu.cls("GameScreen"), "stage", new Byte((byte) 4));
        // Stage 4 must be set before changeState(1), so the game built for state 7 uses it.
        Emu.call(Emu.cls("GameCanvas"), "changeState", new Class[]{byte.class}, new Object[]{new Byte((byte) 1)});
        assertTrue(Emu.waitState(7, 200));
        Object hero = Emu.get("GameScreen", "player");
        Object[] enemies = (Object[]) Emu.get(Emu.get("GameScreen", "instance"), "enemies");
        Object enemy = enemies[0];
        assertEquals(Emu.getInt(hero, "posY"), Emu.getInt(enemy, "posY"));
        // A hero strong enough to finish the stage's enemy in a few hits, and to survive it.
        Emu.set(hero, "health", new Integer(100000));
        Emu.set(hero, "attack", new Integer(300));
        int health = Emu.getInt(enemy, "health");
        // Walks up to the enemy, facing it, whenever it is out of reach (hits knock it back), else attacks.
        for (int i = 0; i < 400 && Emu.getInt(enemy, "state") != 19; i++) {
            int dx = Emu.getInt(enemy, "posX") - Emu.getInt(hero, "posX");
            // True when the enemy lies on the side the hero is not facing; for example, dx = 20
            // while facingLeft is 1.
            boolean behind = dx < 0 != (Emu.getInt(hero, "facingLeft") == 1);
            // With dx = 100 this gives 54 (move right). With dx = 20 facing right, 53 (attack).
            // With dx = 20 facing left, 54 (turn and step). With dx = -20 facing right, 52.
            Emu.key(dx > 40 || behind && dx > 0 ? 54 : dx < -40 || behind ? 52 : 53);
        }
        assertTrue("the hits land", Emu.getInt(enemy, "health") < health);
        assertEquals(19, Emu.getInt(enemy, "state"));
        // An animator in state 2 plays its own table: animation 21 there goes 3 3 4 4 3 3 5 5.
        Object animator = Emu.cls("SpriteAnimator").getConstructor(Emu.cls("GameScreen"), short[].class)
                .newInstance(Emu.get("GameScreen", "instance"), new short[]{2, 0, 0});
        Emu.call(animator, "setState", new Class[]{byte.class}, new Object[]{new Byte((byte) 21)});
        String frames = "";
        for (int i = 0; i < 8; i++) {
            // Each update advances the animator once, and the frame index is appended as a digit.
            Emu.call(animator, "update", new Class[0], new Object[0]);
            frames += Emu.getInt(animator, "currentFrame");
        }
        assertEquals("33443355", frames);
        assertEquals("", Emu.exceptions());
    }
}
