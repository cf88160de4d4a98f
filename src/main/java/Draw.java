/**
 * The layered draw queue. Every call fills one slot of Collision's sprite arrays, in world
 * coordinates (Collision.drawSprite subtracts the scroll). GameCanvas.drawSprites sorts the slots
 * by layer, keeping call order for equal layers, and draws them at the end of paint. The last
 * argument of every method is the layer. When the queue is full, further entries are dropped.
 */
public final class Draw {

	/** Takes the next slot and fills the fields common to all types; -1 when the queue is full. */
	private static int add(int type, int x, int y, int anchor, int layer) {
		int s = Collision.spriteCount;
		if (s >= Collision.SPRITE_CAPACITY) {
			return -1;
		}
		// The order entry starts as the slot's own index, so slots are listed in call order until
		// the sort.
		Collision.spriteOrder[Collision.spriteCount++] = s;
		Collision.spriteLayer[s] = (short) layer;
		Collision.spriteType[s] = (short) type;
		// Coordinates, sizes and layers are cut to 16 bits; values past 32767 wrap.
		Collision.spriteWorldX[s] = (short) x;
		Collision.spriteWorldY[s] = (short) y;
		Collision.spriteAnchor[s] = anchor;
		return s;
	}

	/** The whole image; the oversized region is cut to the image by Collision.drawImageRegion. */
	public static void drawImage(int img, int x, int y, int anchor, byte mode, int layer) {
		// Short.MAX_VALUE passes through the short cast in drawRegion unchanged.
		drawRegion(img, x, y, 0, 0, Short.MAX_VALUE, Short.MAX_VALUE, anchor, mode, layer);
	}

	/** A region (srcX, srcY, w, h) of image img; mode is the transform 0..7 (1 = mirror). */
	public static void drawRegion(int img, int x, int y, int srcX, int srcY, int w, int h,
			int anchor, byte mode, int layer) {
		// Type 5 marks an image slot.
		int s = add(5, x, y, anchor, layer);
		if (s < 0) {
			return;
		}
		Collision.spriteImage[s] = (short) img;
		Collision.spriteX[s] = (short) srcX;
		Collision.spriteY[s] = (short) srcY;
		Collision.spriteWidth[s] = (short) w;
		Collision.spriteHeight[s] = (short) h;
		Collision.spriteTransform[s] = mode;
	}

	// The following take the region as r = {srcX, srcY, w, h}.

	public static void drawPart(int img, int x, int y, int[] r, int anchor, byte mode, int layer) {
		drawRegion(img, x, y, r[0], r[1], r[2], r[3], anchor, mode, layer);
	}

	public static void drawPartShort(int img, int x, int y, short[] r, int anchor, byte mode, int layer) {
		drawRegion(img, x, y, r[0], r[1], r[2], r[3], anchor, mode, layer);
	}

	public static void drawPartByte(int img, int x, int y, byte[] r, int anchor, byte mode, int layer) {
		drawRegion(img, x, y, r[0], r[1], r[2], r[3], anchor, mode, layer);
	}

	/**
	 * type 0: round rect (a1, a2 = arc width, height); type 2: arc (a1 = start, a2 = sweep).
	 * Any anchor other than TOP|LEFT makes y the bottom edge.
	 */
	public static void drawShape(byte type, int x, int y, int w, int h, int a1, int a2,
			boolean fill, int anchor, int color, int layer) {
		// The caller's type goes straight into the slot: 0, 1 or 2 here.
		int s = add(type, x, y, anchor, layer);
		if (s < 0) {
			return;
		}
		Collision.shapeWidth[s] = (short) w;
		Collision.shapeHeight[s] = (short) h;
		Collision.shapeArcStart[s] = (short) a1;
		Collision.shapeArcSweep[s] = (short) a2;
		Collision.shapeFilled[s] = fill;
		Collision.spriteColor[s] = color;
	}

	/** type 1: rectangle. */
	public static void drawRect(byte type, int x, int y, int w, int h, boolean fill, int anchor,
			int color, int layer) {
		drawShape(type, x, y, w, h, 0, 0, fill, anchor, color, layer);
	}

	/** type 4: a string in one colour. */
	public static void drawText(byte type, String s, int x, int y, int anchor, int color, int layer) {
		int i = add(type, x, y, anchor, layer);
		if (i < 0) {
			return;
		}
		Collision.spriteString[i] = s;
		Collision.spriteColor[i] = color;
	}

	/**
	 * Frame f of a frame table: clips[f] = {srcX, srcY, w, h}, offsets[f] = {dx, dy}, the clip's
	 * top-left corner relative to (x, y). flip mirrors the image and the offset about x. Frames
	 * outside the table draw nothing; the 8th argument is unused.
	 */
	public static void drawFrame(int img, int f, int x, int y, short[][] clips, short[][] offsets,
			boolean flip, boolean unused, int layer) {
		// Only clips is range-checked; offsets needs at least as many rows.
		if (f < 0 || f >= clips.length) {
			return;
		}
		short[] c = clips[f];
		int dx = offsets[f][0];
		// Flipped, the left edge moves to x - dx - w. With dx = -10 and w = 40, the clip spans
		// x-10..x+30 plain and x-30..x+10 flipped.
		drawRegion(img, x + (flip ? -dx - c[2] : dx), y + offsets[f][1], c[0], c[1], c[2], c[3],
				Collision.ALIGN_TOP_LEFT, (byte) (flip ? 1 : 0), layer);
	}

	/**
	 * Reads a table byte as 0..255: (byte) -56 gives 200.
	 */
	public static int unsigned(byte b) {
		return b & 0xFF;
	}
}
