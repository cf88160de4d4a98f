/*
 * Checks each stage's map against the raw map file, as loaded by the game itself. mapData reads
 * the file on its own, so what it reads does not come through the game's code. load puts the game
 * into its stage-loading state by reflection through Emu and waits for play. tile asks the camera
 * for one of its tile tests at a pixel point. Each test first goes to the main menu with
 * Emu.toMainMenu, then loads stages and compares the game's map size, the hero's footing and
 * position, and the tile tests against mapData.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;

import org.junit.Test;

/** The stage maps: loading every stage through the game's own load steps, the tile tests, the exit. */
public class StageTest {
    /**
     * These are the parameter types of the camera's tile tests, which take an x and a y pixel.
     * Every call from tile uses them.
     */
    private static final Class[] POINT = {int.class, int.class};

    /** Entry `stage` of the map data, the 'B' table /dat/map.dat: {cols, rows, attr...}. */
    private static int[] mapData(int stage) throws Exception {
        DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/dat/map.dat"));
        // The header's first short is skipped and its second gives the number of index entries.
        in.readShort();
        int n = in.readShort();
        int[] start = new int[n];
        // Each index entry holds an unsigned start offset and a short that is skipped. The offsets
        // count from the end of the index, because skipBytes runs after the whole index is read.
        for (int i = 0; i < n; i++) {
            start[i] = in.readUnsignedShort();
            in.readShort();
        }
        in.skipBytes(start[stage]);
        int cols = in.readShort();
        int rows = in.readShort();
        // Past the two dimensions, one int and three blocks, each led by a one-byte count, are
        // skipped. The widths are count*2, count*4 and count*cols*rows bytes, so cols 10, rows 8
        // and a count of 2 skip 160 bytes in the last block.
        in.readInt();
        in.skipBytes(in.readUnsignedByte() * 2);
        in.skipBytes(in.readUnsignedByte() * 4);
        in.skipBytes(in.readUnsignedByte() * cols * rows);
        // The result holds cols and rows, then the attributes in row-major order.
        int[] map = new int[2 + cols * rows];
        map[0] = cols;
        map[1] = rows;
        for (int i = 0; i < cols * rows; i++) {
            map[2 + i] = in.readUnsignedByte();
        }
        in.close();
        return map;
    }

    /** A new game's state, then the stage's load steps (state 1), as loading a save at that stage does. */
    private static Object load(int stage) throws Exception {
        // The order of steps matters: reset first, then set the stage, then change to state 1, so
        // that the reset leaves the chosen stage in place. Play is state 7, and the test waits for
        // it for up to 200.
        Emu.call(Emu.get("GameCanvas", "instance"), "resetGame", new Class[0], new Object[0]);
        Emu.set(Emu.cls("GameScreen"), "stage", new Byte((byte) stage));
        Emu.call(Emu.cls("GameCanvas"), "changeState", new Class[]{byte.class}, new Object[]{new Byte((byte) 1)});
        assertTrue("stage " + stage + " starts", Emu.waitState(7, 200));
        return Emu.get("GameScreen", "player");
    }

    private static boolean tile(String test, int x, int y) throws Exception {
        return ((Boolean) Emu.call(Emu.get("GameScreen", "camera"), test, POINT,
                new Object[]{new Integer(x), new Integer(y)})).booleanValue();
    }

    @Test
    public void everyStageLoadsWithTheHeroOnTheGroundInView() throws Exception {
        Emu.toMainMenu();
        for (int stage = 0; stage < 22; stage++) {
            Object hero = load(stage);
            // The spawn height is taken before any frames run, so that the ground check below can
            // tell a fall from a landing.
            int spawnY = Emu.getInt(hero, "posY");
            int[] size = (int[]) Emu.get("TileMap", "mapSize");
            int[] data = mapData(stage);
            assertEquals("columns of stage " + stage, data[0], size[0]);
            assertEquals("rows of stage " + stage, data[1], size[1]);
            Emu.frames(5);
            int x = Emu.getInt(hero, "posX");
            int y = Emu.getInt(hero, "posY");
            // After 5 frames the hero may have dropped at most 5 pixels, and the point one pixel
            // below the hero must not be passable.
            assertTrue("stage " + stage + " has ground under the hero", y <= spawnY + 5 && !tile("isPassableAt", x, y + 1));
            int sx = Emu.getInt("TileMap", "scrollX");
            int sy = Emu.getInt("TileMap", "scrollY");
            // The view is a 240 by 320 window whose origin is the map's scroll position.
            assertTrue("the view follows the hero on stage " + stage, x >= sx && x < sx + 240 && y >= sy && y < sy + 320);
        }
        // An empty string from Emu.exceptions means the game raised no exception.
        assertEquals("", Emu.exceptions());
    }

    @Test
    public void tileTestsBlockAndPassWhereTheDataSays() throws Exception {
        Emu.toMainMenu();
        load(1);
        int[] data = mapData(1);
        int cols = data[0];
        for (int row = 0; row < data[1]; row++) {
            for (int col = 0; col < cols; col++) {
                int attr = data[2 + row * cols + col];
                // Each point is the centre of a 24-pixel tile, so column 3, row 2 is tested at
                // (84, 60).
                int x = col * 24 + 12;
                int y = row * 24 + 12;
                // Attribute bit 4 blocks isPassableAt, bit 8 blocks isClearAt and bit 16 blocks
                // isOpenAt.
                assertEquals((attr & 4) == 0, tile("isPassableAt", x, y));
                assertEquals((attr & 8) == 0, tile("isClearAt", x, y));
                assertEquals((attr & 16) == 0, tile("isOpenAt", x, y));
            }
        }
        // This point is 5 pixels below the last row, outside the map.
        assertTrue("below the map nothing stops a fall", tile("isPassableAt", 12, data[1] * 24 + 5));
        // This point is 5 pixels left of column 0, on row 13 (y 317).
        assertFalse("left of the map the edge column holds", tile("isPassableAt", -5, 13 * 24 + 5));
    }
}
