/**
 * Animation scripts and frame tables (placeholder art).
 * A script row is {state, nextState, frameId...}. At the end of the row it starts again when
 * nextState == state, otherwise the actor changes to nextState. Every state an actor can reach
 * needs a row with at least one frame.
 * Frame tables are read by Draw.drawFrame: clips {srcX, srcY, w, h} and offsets {dx, dy}, where
 * (dx, dy) is the clip's top-left corner relative to (feet x, feet y + Hero.headOffset).
 */
public final class Frames {

	/**
	 * Hero (Hero.updateFrame; state 14 is read from row[1] on by Hero.updateAnimation). Attack
	 * rows use ids from GameScreen's attackFrames; ids below 40 are sheet A, 40..62 sheet B,
	 * 63 and up sheet C.
	 */
	static final byte[][] heroScript = {
		{9, 9, 0, 0, 1, 1, 0, 0, 2, 2},
		{21, 21, 4, 5, 6, 7, 8, 9, 10, 11},
		{10, 9, 23, 23, 23, 23, 23, 24, 24, 24, 24, 24, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25},
		{6, 7, 12, 12, 12, 12, 12, 12, 12, 12},
		{7, 7, 13},
		{25, 7, 26, 26, 26, 26},
		{15, 15, 13},
		{17, 9, 14, 14, 14, 14},
		{8, 8, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15},
		{18, 9, 0, 0, 0, 0, 0, 0},
		{20, 9, 3, 50, 51, 52, 50, 51, 52},
		{11, 9, 24, 25, 26, 27, 27, 27, 27},
		{12, 9, 43, 44, 45, 46, 47, 48, 49, 49},
		{13, 9, 32, 33, 34, 35, 36, 36, 36, 36},
		{14, 9, 63, 64, 65, 66, 68, 69},
		{5, 9, 16, 16, 16, 16},
		{4, 4, 16},
		{31, 31, 4, 5, 6, 7, 8, 9, 10, 11},
		{32, 9, 23, 23, 23, 23}
	};

	/** Kinds 10, 12, 16, 20, 21, 23 (Hero.runAnimScript). Frames 0 stand, 1 walk, 2 attack, 3 hurt. */
	private static final byte[][] WALKER = {
		{9, 21, 0, 0, 0, 0, 0, 0, 0, 0},
		{21, 21, 1, 1, 0, 0},
		{42, 42, 0},
		{24, 10, 0, 0, 0},
		{10, 9, 2, 2, 2, 2, 2, 2},
		{17, 9, 3, 3, 3},
		{40, 42, 3, 3, 3, 3},
		{6, 7, 3, 3, 3},
		{7, 7, 3},
		{15, 15, 0},
		{8, 19, 3, 3, 3, 3, 3, 3},
		{19, 19, -1}
	};

	/**
	 * All six kinds share the one WALKER array, so changing a row changes every kind. Its row {19,
	 * 19, -1} loops frame -1, which Draw.drawFrame skips, so state 19 draws nothing.
	 */
	static final byte[][] enemy10Script = WALKER;
	static final byte[][] enemy12Script = WALKER;
	static final byte[][] enemy16Script = WALKER;
	static final byte[][] enemy20Script = WALKER;
	static final byte[][] enemy21Script = WALKER;
	static final byte[][] enemy23Script = WALKER;

	/** Kind 17 (Hero.runStateScript). */
	static final byte[][] enemy17Script = {
		{9, 21, 0, 0, 0, 0, 0, 0, 0, 0},
		{21, 21, 1, 1, 0, 0},
		{24, 11, 0, 0, 0, 0, 0, 0},
		{11, 21, 2, 2, 2, 2, 2, 2, 2},
		{12, 21, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
		{13, 21, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
		{8, 19, 3, 3, 3, 3, 3, 3},
		{19, 19, -1}
	};

	/** Kind 19 (Hero.runScript). */
	static final byte[][] enemy19Script = {
		{9, 21, 0, 0, 0, 0, 0, 0, 0, 0},
		{21, 21, 1, 1, 0, 0},
		{24, 11, 0, 0, 0, 0, 0, 0},
		{11, 21, 2, 2, 2, 2, 2, 2},
		{12, 21, 2, 2, 2, 2, 2, 2},
		{13, 21, 2, 2, 2, 2, 2, 2},
		{15, 21, 0},
		{8, 19, 3, 3, 3, 3, 3, 3},
		{19, 19, -1}
	};

	/** One placeholder clip, drawn with its bottom at the feet and centred on x. */
	private static final short[] CLIP = {0, 0, 40, 60};
	/**
	 * With CLIP's 40 px width, dx = -20 centres the clip: it spans x - 20 to x + 20.
	 */
	private static final short[] OFFSET = {-20, -70};

	/** Hero sheets: A ids 0..39, B ids 40..62, C ids 63..127. */
	static final short[][] heroClipsA = rows(40, CLIP), heroOffsetsA = rows(40, OFFSET);
	/**
	 * The sheet sizes add to 128 ids: 40 + 23 + 65. Id n in sheet B is row n - 40, so script ids
	 * 43..52 hit rows 3..12. In sheet C, ids 63..69 hit rows 0..6.
	 */
	static final short[][] heroClipsB = rows(23, CLIP), heroOffsetsB = rows(23, OFFSET);
	static final short[][] heroClipsC = rows(65, CLIP), heroOffsetsC = rows(65, OFFSET);

	/** Enemies use frames 0..3; kind 19 splits its ids at 14 (B holds id - 14). */
	static final short[][] enemy10Clips = rows(4, CLIP), enemy10Offsets = rows(4, OFFSET);
	static final short[][] enemy12Clips = rows(4, CLIP), enemy12Offsets = rows(4, OFFSET);
	static final short[][] enemy16Clips = rows(4, CLIP), enemy16Offsets = rows(4, OFFSET);
	static final short[][] enemy17Clips = rows(4, CLIP), enemy17Offsets = rows(4, OFFSET);
	static final short[][] enemy19ClipsA = rows(14, CLIP), enemy19OffsetsA = rows(14, OFFSET);
	/**
	 * This is a single row, so kind 19's only B id is 14.
	 */
	static final short[][] enemy19ClipsB = rows(1, CLIP), enemy19OffsetsB = rows(1, OFFSET);
	static final short[][] enemy20Clips = rows(4, CLIP), enemy20Offsets = rows(4, OFFSET);
	static final short[][] enemy21Clips = rows(4, CLIP), enemy21Offsets = rows(4, OFFSET);
	static final short[][] enemy23Clips = rows(4, CLIP), enemy23Offsets = rows(4, OFFSET);

	/** A table of n rows sharing one (read-only) row. */
	private static short[][] rows(int n, short[] row) {
		short[][] t = new short[n][];
		for (int i = 0; i < n; i++) {
			// Every row is the same array, so writing into one row changes all rows and the source
			// clip.
			t[i] = row;
		}
		return t;
	}
}
