import java.io.DataInputStream;

/**
 * Frame data: the role*.dat tables, stored by GameCanvas's loading screen, and the hit boxes.
 */
public final class FrameData {

	static short[] roleIndex, roleSizes, role2Index, role2Sizes, role3Index;
	static short[][] roleFrames, role2Frames, role3Frames;
	static byte[] role3Flags;

	/**
	 * Hit boxes, 8 values a frame: the body box {x1, y1, x2, y2}, then the attack box
	 * {x1, y1, x2, y2}, relative to the feet with x1 <= x2 and y2 the lower edge. Hero boxes face
	 * right, enemy boxes face left. An attack box of zero width means no hit on that frame.
	 */
	private static final byte[] HERO_BOX = {-8, -55, 8, 0, 0, -50, 40, -10};
	private static final byte[] BODY_BOX = {-15, -80, 15, 0, 0, 0, 0, 0};
	/**
	 * The enemy attack box lies left of the feet, x from -40 to 0, because enemy boxes face left.
	 */
	private static final short[] ENEMY_BOX = {-15, -30, 15, 0, -40, -30, 0, -5};

	/** Hero frames 0..39, 40..62 and 63..127, each indexed from its own start. */
	static final byte[] heroBoxes0 = bytes(HERO_BOX, Frames.heroClipsA.length);
	static final byte[] heroBoxes40 = bytes(HERO_BOX, Frames.heroClipsB.length);
	static final byte[] heroBoxes63 = bytes(HERO_BOX, Frames.heroClipsC.length);
	/** Body boxes of kinds 17 and 19, by frame id. */
	static final byte[] bodyBoxes = bytes(BODY_BOX, Frames.enemy19ClipsA.length);
	static final short[] enemyBoxes10 = shorts(ENEMY_BOX, Frames.enemy10Clips.length);
	static final short[] enemyBoxes12 = shorts(ENEMY_BOX, Frames.enemy12Clips.length);
	static final short[] enemyBoxes16 = shorts(ENEMY_BOX, Frames.enemy16Clips.length);
	static final short[] enemyBoxes21 = shorts(ENEMY_BOX, Frames.enemy21Clips.length);
	static final short[] enemyBoxes19A = shorts(ENEMY_BOX, Frames.enemy19ClipsA.length);
	static final short[] enemyBoxes19B = shorts(ENEMY_BOX, Frames.enemy19ClipsB.length);

	/** The hero's shot effect (frames 17..22 of image 0, the hero's B sheet). */
	static final short[][] effectClips = Frames.heroClipsB;
	static final short[][] effectOffsets = Frames.heroOffsetsB;

	/** All tables above are built statically; the placeholder role data needs nothing derived. */
	static void prepare() {
	}

	/**
	 * Reads /dat/name (role.dat, role2.dat). Big-endian:
	 *   u16 n, then n times { s16 index; s16 len (>= 0); s16 value[len] }.
	 * Returns {short[] index, short[][] frames, short[] sizes} with frames[i] = the values and
	 * sizes[i] = len. A missing or broken file gives empty arrays: never null, never throws.
	 */
	static Object[] loadShortFrames(String name) {
		// This has the same shape and element types as a successful result, so callers can cast
		// the parts without checks.
		Object[] o = {new short[0], new short[0][], new short[0]};
		DataInputStream d = null;
		try {
			// A missing resource gives a null stream. The first read then throws and ends in the
			// catch.
			d = new DataInputStream("".getClass().getResourceAsStream("/dat/" + name));
			int n = d.readUnsignedShort();
			short[] index = new short[n];
			short[][] frames = new short[n][];
			short[] sizes = new short[n];
			for (int i = 0; i < n; i++) {
				index[i] = d.readShort();
				sizes[i] = d.readShort();
				// A negative length throws here, and the whole file falls back to empty arrays.
				frames[i] = new short[sizes[i]];
				for (int j = 0; j < sizes[i]; j++) {
					frames[i][j] = d.readShort();
				}
			}
			// o is replaced only after the full read, so a file cut short never yields partial
			// tables.
			o = new Object[] {index, frames, sizes};
		} catch (Exception e) {
		}
		close(d);
		return o;
	}

	/**
	 * Reads /dat/name (role3.dat). Big-endian:
	 *   u16 n, then n times { s16 index; s8 flag; u8 len; s8 value[len] }.
	 * Returns {short[] index, short[][] frames, byte[] flags}, the values widened to short.
	 * A missing or broken file gives empty arrays: never null, never throws.
	 */
	static Object[] loadByteFrames(String name) {
		Object[] o = {new short[0], new short[0][], new byte[0]};
		DataInputStream d = null;
		try {
			d = new DataInputStream("".getClass().getResourceAsStream("/dat/" + name));
			int n = d.readUnsignedShort();
			short[] index = new short[n];
			short[][] frames = new short[n][];
			byte[] flags = new byte[n];
			for (int i = 0; i < n; i++) {
				index[i] = d.readShort();
				flags[i] = d.readByte();
				// The length is u8, so a frame holds at most 255 values.
				frames[i] = new short[d.readUnsignedByte()];
				for (int j = 0; j < frames[i].length; j++) {
					// readByte sign-extends: 0xFF is stored as -1.
					frames[i][j] = d.readByte();
				}
			}
			o = new Object[] {index, frames, flags};
		} catch (Exception e) {
		}
		close(d);
		return o;
	}

	private static void close(DataInputStream d) {
		try {
			if (d != null) {
				d.close();
			}
		} catch (Exception e) {
		}
	}

	/** n copies of one 8-value box set. */
	private static byte[] bytes(byte[] set, int n) {
		byte[] t = new byte[8 * n];
		for (int i = 0; i < t.length; i++) {
			t[i] = set[i % 8];
		}
		return t;
	}

	private static short[] shorts(short[] set, int n) {
		short[] t = new short[8 * n];
		for (int i = 0; i < t.length; i++) {
			t[i] = set[i % 8];
		}
		return t;
	}
}
