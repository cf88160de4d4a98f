import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage map and the camera. The grid starts at world (0,0) with 24x24 tiles, and everything
 * here is in world pixels. An actor's y is its foot, so an actor standing on tile row r has
 * y = r * 24 - 1. Tiles are queued through Draw, which subtracts scrollX/scrollY when it flushes.
 */
public final class TileMap {
	/** World position of the view's top-left corner, shake included. */
	public static int scrollX;

	public static int scrollY;

	/** {columns, rows} of the current stage, in tiles. */
	public static int[] mapSize = { 10, 14 };

	public static final int tileWidth = 24;

	public static final int tileHeight = 24;

	/** Left edge of the view without shake; while bounds is set, the left edge of the arena. */
	public static int minBound;

	/** Screen-shake frames (vertical jitter). render skips the backdrop fill while it is >= 1. */
	public static int shakeTimer;

	/** Quake frames (horizontal jitter), set by skill frames. */
	public static int quakeTimer;

	/** Right edge for the player while bounds is set. */
	int maxBound;

	/** Arena lock: the player stays in [minBound, maxBound - width]. */
	boolean bounds;

	/** While set, the right-edge exit is disabled. */
	boolean boundsLocked;

	/** While set, the camera stays where it is. */
	boolean locked;

	/** Per-tick displacement of the mover the player rides, 0 when there is none. */
	int stepDX;

	int stepDY;

	/** Foot y on top of the mover found by isStepAt. */
	int stepY;

	/** Moving blocks, 48x24: {x, bottom y, vx, vy, period, ticks}. */
	short[][] movers = new short[0][];

	int moverIndex;

	/** Obstacles 20 px wide: {x, bottom y, height, image, 0}. */
	short[][] zones = new short[0][];

	int zoneIndex;

	/** Blocks to stand on: {x, bottom y, width, kind, 0}; the standing foot y is [1] - 24. */
	short[][] triggers = new short[0][];

	int triggerIndex;

	/** Animated map objects: {x, bottom y, image, frame, frames}; frames share the image width. */
	short[][] cycleSprites = new short[0][];

	/** Records for drawScrollingStrip, written by GameScreen.drawBackdrop. */
	short[][] strips = new short[0][];

	/** Draw depth of tile layer 0 (behind the actors) and layer 1 (in front of them). */
	private static final int[] LAYER_DEPTH = { 5, 25 };

	private int viewWidth;

	private int viewHeight;

	private int backColor;

	/** Palette: 4 bytes per tile {slot, srcCol, srcRow, transform}. Cell k means tile k-1. */
	private byte[] palette = new byte[0];

	private byte[][] layers = new byte[0][];

	/** Per-cell attribute bits, row-major; see enterLevel. */
	private byte[] attr = new byte[10 * 14];

	private boolean shakePhase;

	private int arrowTicks;

	public TileMap(int viewW, int viewH, GameScreen screen) {
		viewWidth = viewW;
		viewHeight = viewH;
	}

	public static void setScroll(int x, int y) {
		scrollX = x;
		scrollY = y;
		syncViewport();
	}

	private static void syncViewport() {
		Viewport.offsetX = scrollX;
		Viewport.offsetY = scrollY;
	}

	/**
	 * Loads entry `stage` of the 'B' table /dat/map.dat. Each entry is one "MAP v0" block, read
	 * big-endian; int8 values are unsigned:
	 *
	 * <pre>
	 * int16 cols; int16 rows                    (mapSize)
	 * int32 backdrop 0xRRGGBB                   (screen fill in paint)
	 * int8 nImg;  nImg x int16 imageId          (/mapF/imageId.png, slot i = image 300 + i)
	 * int8 nTile; nTile x {int8 slot, srcCol, srcRow, transform}   (src in 24-px units)
	 * int8 nLayer (0..2); nLayer x rows*cols int8, row-major: 0 empty, k = palette tile k-1
	 * rows*cols int8 attr, row-major: bit0 slope rising right, bit1 slope rising left,
	 *       bit2 floor (stops falling), bit3 wall (stops sideways), bit4 ceiling (stops rising),
	 *       bit5 landing cell (isLandingAt)
	 * int8 nMover;   nMover   x 5 int16 {x, bottom y, vx, vy, period}
	 * int8 nZone;    nZone    x 5 int16 {x, bottom y, height, image, 0}
	 * int8 nTrigger; nTrigger x 5 int16 {x, bottom y, width, kind, 0}
	 * int8 nCycle;   nCycle   x 5 int16 {x, bottom y, image, frame, frames}
	 * int8 nSpan;    nSpan    x 2 int16  reserved for arena spans, skipped
	 * </pre>
	 *
	 * A missing or broken block gives a 10x14 map whose bottom row is floor.
	 */
	public void enterLevel(byte stage) {
		int cols = 10;
		int rows = 14;
		int[] ids = new int[0];
		byte[] b = Collision.loadMapEntry("/dat/map.dat", stage);
		boolean loaded = false;
		if (b != null) {
			try {
				DataInputStream d = new DataInputStream(new ByteArrayInputStream(b));
				// readShort is signed. A negative size throws when the arrays are made, and the
				// stage falls back.
				cols = d.readShort();
				rows = d.readShort();
				backColor = d.readInt();
				ids = new int[d.readUnsignedByte()];
				for (int i = 0; i < ids.length; i++) {
					ids[i] = d.readShort();
				}
				palette = new byte[d.readUnsignedByte() * 4];
				d.readFully(palette);
				layers = new byte[d.readUnsignedByte()][cols * rows];
				for (int i = 0; i < layers.length; i++) {
					d.readFully(layers[i]);
				}
				attr = new byte[cols * rows];
				d.readFully(attr);
				// Movers get 6 shorts though only 5 are read, so [5], the tick counter, starts at
				// 0.
				movers = readRecords(d, 6);
				zones = readRecords(d, 5);
				triggers = readRecords(d, 5);
				cycleSprites = readRecords(d, 5);
				d.close();
				loaded = true;
			} catch (Exception e) {
				// A short or malformed block falls back to the empty map below.
				System.out.println("map data error:" + stage);
			}
		}
		if (!loaded) {
			// Every field is reset, because a block that failed half-way may already have replaced
			// palette, layers or attr.
			cols = 10;
			rows = 14;
			ids = new int[0];
			backColor = 0;
			palette = new byte[0];
			layers = new byte[0][];
			attr = new byte[cols * rows];
			for (int c = 0; c < cols; c++) {
				// 4 is bit2, floor. With 10 x 14 the bottom row is cells 130..139, so a standing
				// foot is y = 13 * 24 - 1 = 311.
				attr[(rows - 1) * cols + c] = 4;
			}
			movers = new short[0][];
			zones = new short[0][];
			triggers = new short[0][];
			cycleSprites = new short[0][];
		}
		// mapSize must be set before followTarget, which clamps the view by it.
		mapSize = new int[] { cols, rows };
		Collision.loadMapImages(ids, stage);
		strips = new short[0][];
		bounds = false;
		boundsLocked = false;
		locked = false;
		shakeTimer = 0;
		quakeTimer = 0;
		stepDX = 0;
		stepDY = 0;
		moverIndex = 0;
		zoneIndex = 0;
		triggerIndex = 0;
		// bounds and locked were just cleared, so this also moves minBound and maxBound to the new
		// view.
		followTarget(GameScreen.player.posX, GameScreen.player.posY, GameScreen.player.facingLeft);
	}

	/** Reads an int8 count and that many 5-short records, each widened to `size` shorts. */
	private static short[][] readRecords(DataInputStream d, int size) throws IOException {
		short[][] recs = new short[d.readUnsignedByte()][size];
		for (int i = 0; i < recs.length; i++) {
			for (int j = 0; j < 5; j++) {
				recs[i][j] = d.readShort();
			}
		}
		return recs;
	}

	/**
	 * With fill set, the whole screen is filled with the backdrop colour first (nothing else
	 * clears it during play). With drawMap set, the visible non-empty cells and the movers are
	 * queued at their world positions.
	 */
	public void paint(Graphics g, boolean drawMap, boolean fill) {
		if (fill) {
			// A text sprite may have left a clip on g.
			g.setClip(0, 0, viewWidth, viewHeight);
			g.setColor(backColor);
			g.fillRect(0, 0, viewWidth, viewHeight);
		}
		if (!drawMap) {
			return;
		}
		int cols = mapSize[0];
		// This is the visible cell range. For scrollX = 100 and a 240 px view, columns run from 4
		// to (100 + 239) / 24 = 14, capped at cols - 1. A negative scroll from shake clamps to 0.
		int c0 = Math.max(0, scrollX / tileWidth);
		int c1 = Math.min(cols - 1, (scrollX + viewWidth - 1) / tileWidth);
		int r0 = Math.max(0, scrollY / tileHeight);
		int r1 = Math.min(mapSize[1] - 1, (scrollY + viewHeight - 1) / tileHeight);
		// Only two depths exist, so a third layer is never drawn.
		for (int l = 0; l < layers.length && l < LAYER_DEPTH.length; l++) {
			for (int r = r0; r <= r1; r++) {
				for (int c = c0; c <= c1; c++) {
					// & 0xFF reads cells 128..255 as positive tile numbers.
					int k = layers[l][r * cols + c] & 0xFF;
					// Tile k-1 occupies palette bytes 4k-4..4k-1, so cells past the palette are
					// skipped.
					if (k != 0 && k * 4 <= palette.length) {
						drawTile(k - 1, c * tileWidth, r * tileHeight, LAYER_DEPTH[l]);
					}
				}
			}
		}
		// Movers are drawn with palette tile 0, two cells wide.
		if (palette.length >= 4) {
			for (int i = 0; i < movers.length; i++) {
				// Bottom y is the block's last pixel row, and minus 23 gives the top of a 24 px
				// block. Depth 6 sits just above tile layer 0.
				drawTile(0, movers[i][0], movers[i][1] - 23, 6);
				drawTile(0, movers[i][0] + tileWidth, movers[i][1] - 23, 6);
			}
		}
	}

	private void drawTile(int tile, int x, int y, int depth) {
		int p = tile * 4;
		Draw.drawRegion(Collision.MAP_IMAGE_GROUP + (palette[p] & 0xFF), x, y, (palette[p + 1] & 0xFF) * tileWidth,
				(palette[p + 2] & 0xFF) * tileHeight, tileWidth, tileHeight, Collision.ALIGN_TOP_LEFT, palette[p + 3], depth);
	}

	/**
	 * Puts (x, y) at 120 px from the view's left and 200 px from its top, inside the map. While
	 * the arena lock holds, the view stays at minBound; otherwise minBound and maxBound follow it.
	 */
	public void followTarget(int x, int y, boolean flipped) {
		if (!locked) {
			// min comes before max, so a map no wider than the view pins the scroll at 0. For
			// example, 10 columns = 240 px with a 240 px view allows only 0.
			int sx = Math.min(x - viewWidth / 2, mapSize[0] * tileWidth - viewWidth);
			int sy = Math.min(y - 200, mapSize[1] * tileHeight - viewHeight);
			sx = Math.max(0, sx);
			sy = Math.max(0, sy);
			if (bounds) {
				sx = minBound;
			} else {
				minBound = sx;
				maxBound = minBound + viewWidth;
			}
			scrollX = sx;
			scrollY = sy;
		}
		syncViewport();
	}

	/** Jitters the view by 3 px while a timer runs and counts the timers down; minBound stays. */
	public void updateShake() {
		if (shakeTimer > 0 || quakeTimer > 0) {
			shakePhase = !shakePhase;
			// The offset alternates +3 and -3. An odd tick count leaves 3 px until followTarget
			// recomputes the view; while locked it stays.
			int d = shakePhase ? 3 : -3;
			if (shakeTimer > 0) {
				scrollY += d;
				shakeTimer--;
			}
			if (quakeTimer > 0) {
				scrollX += d;
				quakeTimer--;
			}
			syncViewport();
		}
	}

	/** Queues the blinking exit arrow (image 3) at world (x, y) for the tutorial. */
	public void drawExitArrow(int x, int y, boolean blink) {
		arrowTicks++;
		Image img = Collision.getImage(3);
		// Bit 2 of the counter gives 4 ticks shown and 4 hidden. The counter runs even when blink
		// is off.
		if (img != null && (!blink || (arrowTicks & 4) == 0)) {
			Draw.drawRegion(3, x, y, 0, 0, img.getWidth(), img.getHeight(), Collision.ALIGN_TOP_LEFT, (byte) 0, 29);
		}
	}

	/**
	 * Attribute bit of the cell holding (x, y). Rows outside the map are empty; columns outside
	 * it are clamped to the first or last column, so the map's edge columns extend sideways.
	 */
	private boolean hasAttr(int x, int y, int bit) {
		// The row check comes first: a y of -1..-23 would otherwise divide to row 0.
		if (y < 0 || y >= mapSize[1] * tileHeight) {
			return false;
		}
		int c = x / tileWidth;
		if (c < 0) {
			c = 0;
		} else if (c >= mapSize[0]) {
			c = mapSize[0] - 1;
		}
		return Collision.isBitSet(attr[(y / tileHeight) * mapSize[0] + c], (byte) bit);
	}

	/** False on floor cells: downward movement stops there. */
	public boolean isPassableAt(int x, int y) {
		return !hasAttr(x, y, 2);
	}

	/** False on wall cells: sideways movement stops there. */
	public boolean isClearAt(int x, int y) {
		return !hasAttr(x, y, 3);
	}

	/** False on ceiling cells: upward movement stops there. */
	public boolean isOpenAt(int x, int y) {
		return !hasAttr(x, y, 4);
	}

	/** True on landing cells that are not floor: a falling actor lands on the cell's top. */
	public boolean isLandingAt(int x, int y) {
		return hasAttr(x, y, 5);
	}

	/** Slope rising to the right. */
	public boolean isSlopeRightAt(int x, int y) {
		return hasAttr(x, y, 0);
	}

	/** Slope rising to the left. */
	public boolean isSlopeLeftAt(int x, int y) {
		return hasAttr(x, y, 1);
	}

	/** True when (x, y) lies in a mover; stepY is then the foot y on its top. */
	public boolean isStepAt(int x, int y) {
		for (int i = 0; i < movers.length; i++) {
			int top = movers[i][1] - 23;
			if (x >= movers[i][0] && x < movers[i][0] + 48 && y >= top && y < top + 24) {
				moverIndex = i;
				// This is one px above the top row, matching the foot rule y = r * 24 - 1.
				stepY = top - 1;
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves every mover by its speed, turning back after `period` ticks, and sets stepDX/stepDY
	 * to the move of the mover the player stands on.
	 */
	public void updateMovers() {
		stepDX = 0;
		stepDY = 0;
		for (int i = 0; i < movers.length; i++) {
			short[] m = movers[i];
			// Each mover runs `period` ticks one way, then reverses. A period of 1 or less
			// reverses it every tick.
			if (++m[5] >= m[4]) {
				m[5] = 0;
				m[2] = (short) -m[2];
				m[3] = (short) -m[3];
			}
			Hero p = GameScreen.player;
			// This is checked after any reversal and before the move, so stepDX/stepDY equal this
			// tick's move. The foot must sit one px above the top, within 5 px of either side.
			if (p.posY == m[1] - 24 && p.posX + 5 >= m[0] && p.posX - 5 < m[0] + 48) {
				stepDX = m[2];
				stepDY = m[3];
			}
			m[0] += m[2];
			m[1] += m[3];
		}
	}

	/** True when the point at x, from y up to h px above it, is inside the rectangle. */
	private static boolean hitsBox(int x, int y, int h, int left, int w, int bottom, int boxH) {
		// For example, a box with bottom 239 and boxH 24 covers rows 216..239. A foot at 250 with
		// h = 20 spans 230..250 and hits.
		return x >= left && x < left + w && y >= bottom - boxH + 1 && y - h <= bottom;
	}

	/** Sideways hit of the player's body against a mover; sets moverIndex. */
	public boolean touchesMover(int x, int y, short[][] movers) {
		for (int i = 0; i < movers.length; i++) {
			if (hitsBox(x, y, GameScreen.player.height, movers[i][0], 48, movers[i][1], 24)) {
				moverIndex = i;
				return true;
			}
		}
		return false;
	}

	/** An enemy's side point (up to 20 px above the foot) against a mover; sets moverIndex. */
	public boolean hitsMoverEdge(int x, int y, short[][] movers) {
		for (int i = 0; i < movers.length; i++) {
			if (hitsBox(x, y, 20, movers[i][0], 48, movers[i][1], 24)) {
				moverIndex = i;
				return true;
			}
		}
		return false;
	}

	/** Sideways hit of the player's body against a zone; sets zoneIndex. */
	public boolean isBlockedAt(int x, int y, short[][] zones) {
		for (int i = 0; i < zones.length; i++) {
			if (hitsBox(x, y, GameScreen.player.height, zones[i][0], 20, zones[i][1], zones[i][2])) {
				zoneIndex = i;
				return true;
			}
		}
		return false;
	}

	/** True when the foot point is on or inside a trigger block; sets triggerIndex. */
	public boolean isOnTrigger(int x, int y, short[][] triggers) {
		for (int i = 0; i < triggers.length; i++) {
			// 25 rows reach one past the block's 24, so a foot standing at [1] - 24 counts. h = 0
			// tests the foot point only.
			if (hitsBox(x, y, 0, triggers[i][0], triggers[i][2], triggers[i][1], 25)) {
				triggerIndex = i;
				return true;
			}
		}
		return false;
	}

	/** Queues the zones, each as its image cut to 20 px by its height. Runs once per tick. */
	public void paintDecor(short[][] zones) {
		for (int i = 0; i < zones.length; i++) {
			// The top is bottom - height + 1, so the image ends exactly on the bottom row.
			Draw.drawRegion(zones[i][3], zones[i][0], zones[i][1] - zones[i][2] + 1, 0, 0, 20, zones[i][2],
					Collision.ALIGN_TOP_LEFT, (byte) 0, 16);
		}
	}

	/** Player and zone interaction. The placeholder zones are plain obstacles, so nothing happens. */
	public void checkPickups(short[][] zones) {
	}

	/** Player and animated-object interaction. The placeholder objects are harmless. */
	public void checkHazards(short[][] sprites) {
	}

	/** Advances each animated object by one frame. tick calls this twice per frame. */
	public void animateCycle(short[][] sprites) {
		for (int i = 0; i < sprites.length; i++) {
			// A frames value of 0 is skipped, which avoids division by zero in the modulo.
			if (sprites[i][4] > 0) {
				sprites[i][3] = (short) ((sprites[i][3] + 1) % sprites[i][4]);
			}
		}
	}

	/** Queues each animated object's current frame, standing on its bottom y. */
	public void renderCycleSprites(short[][] sprites) {
		for (int i = 0; i < sprites.length; i++) {
			Image img = Collision.getImage(sprites[i][2]);
			if (img != null && sprites[i][4] > 0) {
				// Integer division, so leftover pixels on the right of the image are never shown.
				int w = img.getWidth() / sprites[i][4];
				Draw.drawRegion(sprites[i][2], sprites[i][0], sprites[i][1], sprites[i][3] * w, 0, w,
						img.getHeight(), Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 16);
			}
		}
	}

	/** Queues image `id` across the view at each record's x, scrolled left one px per call. */
	public void drawScrollingStrip(short[][] recs, int y, int w, int h, int id) {
		// A w of 0 or less would never advance the inner loop.
		if (recs == null || w <= 0) {
			return;
		}
		for (int i = 0; i < recs.length; i++) {
			// This writes into the shared record, so the drift persists between frames.
			recs[i][0]--;
			for (int x = recs[i][0]; x < scrollX + viewWidth; x += w) {
				if (x + w > scrollX) {
					Draw.drawRegion(id, x, recs[i][1] + y, 0, 0, w, h, Collision.ALIGN_TOP_LEFT, (byte) 0, 4);
				}
			}
		}
	}
}
