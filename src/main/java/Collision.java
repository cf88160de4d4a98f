/*
 * Gathers three jobs for the game: rectangle hit tests on actors, cached loading and transforming
 * of PNG images, and reading of binary resource packs into byte arrays. It also draws one slot of
 * a sprite table kept as parallel static arrays. Images by index flow from imageNames through
 * loadImageFile into imageCache via getImage or getScaledImage. Map tiles live in the two rows of
 * mapImages, filled by loadMapImages or loadNamedImages. Those rows must be loaded before
 * drawImageRegion or drawSprite is asked for an index of 300 or more, and clearAllImages empties
 * the cache and row 1.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Collision {
	/**
	 * Holds the same bits as ALIGN_SCREEN_TOP, so passing it to isInScreen selects the same case.
	 */
	public static final int ALIGN_TOP_LEFT = Graphics.TOP | Graphics.LEFT;
	
	public static final int TILE_HALF = 10;
	
	public static final int TILE_MARGIN = TILE_HALF + 5;
	
	/**
	 * Splits drawing indexes: below 300 they address imageCache, from 300 up getMapImage reads
	 * mapImages[i / 300][i % 300], so 305 is row 1, column 5.
	 */
	public static final int MAP_IMAGE_GROUP = 300;

	public static final int ALIGN_SCREEN_TOP = Graphics.LEFT | Graphics.TOP;
	
	
	public static final int ALIGN_SCREEN_BOTTOM = Graphics.LEFT
			| Graphics.BOTTOM;

	/**
	 * Slot i holds the image for imageNames[i], filled on first use; getScaledImage may store a
	 * transformed copy in the same slot, which getImage then returns too.
	 */
	private static Image[] imageCache = new Image[170];

	/**
	 * Row 1 is replaced by loadMapImages and dropped by clearAllImages; loadNamedImages can
	 * replace any row.
	 */
	private static Image[][] mapImages = new Image[2][];

	/**
	 * Widens the actor box by offsetLeft + offsetRight and shifts it left by one offset depending
	 * on facing, e.g. posX 100, offsetLeft 4, offsetRight 6 facing left gives x 96 and width width
	 * + 10; y is the bottom edge for isRectOverlap.
	 */
	public static boolean checkHitWithOffset(Actor actor, int rectX, int rectY, int rectW, int rectH) {
		if (isRectOverlap(actor.posX + (actor.facingLeft ? -actor.offsetLeft : -actor.offsetRight), actor.posY
				+ Hero.headOffset, actor.width + actor.offsetLeft
				+ actor.offsetRight, actor.height, rectX, rectY, rectW, rectH)) {
			return true;
		}
		return false;
	}
	/**
	 * 矩形碰撞检测 ：触碰了 返回 true
	 * */
	public static boolean checkHit(Actor actor, int rectX, int rectY, int rectW,
			int rectH) {
		// The actor's bottom edge is posY plus Hero.headOffset, since isRectOverlap measures
		// heights upward from y.
		if (isRectOverlap(actor.posX, actor.posY + Hero.headOffset,
				actor.width, actor.height, rectX, rectY, rectW, rectH)) {
			return true;
		}
		return false;
	}

	/**
	 * 矩形碰撞检测（只取上半身高度，矩形 x 右移一个宽度）：触碰了 返回 true
	 * */
	public static boolean checkHitHalfHeight(Actor actor, int rectX, int rectY, int rectW, int rectH) {
		// The bottom edge stays at posY + Hero.headOffset and the half height extends up from it;
		// the target moves right by the actor width, so rectX 50 with width 20 is tested at 70.
		if (isRectOverlap(actor.posX, actor.posY
				+ Hero.headOffset, actor.width, actor.height / 2,
				rectX + actor.width, rectY, rectW, rectH)) {
			return true;
		}
		return false;
	}

	/**
	 * If loadImageFile returns null the slot stays empty, so the next call tries the file again;
	 * idx must be below 170 and inside imageNames.
	 */
	public static Image getImage(int idx) {
		Image img = imageCache[idx];
		if (img == null) {
			imageCache[idx] = loadImageFile(imageNames[idx]);
			img = imageCache[idx];
		}
		return img;
	}
	
	/**
	 * Layout is a count as a short, then for each entry an unsigned short size followed by that
	 * many bytes; an IOException midway returns the array with later entries still null.
	 */
	public static final byte[][] loadMapPackFile(String path) {
		byte[][] ret = null;
		DataInputStream d = null;
		try {
			d = new DataInputStream("".getClass().getResourceAsStream(
					"/" + path));
			int l = d.readShort();
			ret = new byte[l][];
			// Every byte is lowered by twice the entry count plus one, e.g. 3 entries subtract 7,
			// wrapping within the byte range.
			int decrypt = (l << 1) + 1;
			for (int j = 0; j < l; j++) {
				// Read as unsigned, so entry sizes run from 0 to 65535 instead of turning negative
				// above 32767.
				int size = toUnsigned(d.readShort());
				ret[j] = new byte[size];
				d.readFully(ret[j]);
				for (int b = size - 1; b >= 0; b--) {
					ret[j][b] -= decrypt;
				}

			}
			d.close();
		} catch (IOException e) {
		}
		return ret;
	}


	/**
	 * Walks the same layout as loadMapPackFile but keeps only entry blk, skipping the bytes of all
	 * others; a blk outside 0 to count-1 returns null.
	 */
	public static final byte[] loadPackEntry(String path, int blk) {
		byte[] ret = null;
		DataInputStream d = null;
		try {
			d = new DataInputStream("".getClass().getResourceAsStream(
					"/" + path));
			int l = d.readShort();

			int decrypt = (l << 1) + 1;
			for (int i = 0; i < l; i++) {
				int size = toUnsigned(d.readShort());
				if (i == blk) {

					ret = new byte[size];
					d.readFully(ret);
					for (int j = size - 1; j >= 0; j--) {
						ret[j] -= decrypt;
					}
				} else {
					d.skip(size);
				}
			}
			d.close();
		} catch (IOException e) {
			System.out.println("openPack_2:" + path);
		}

		return ret;

	}

	/**
	 * Maps a negative short back to its unsigned value, e.g. -1 becomes 65535 and -32768 becomes
	 * 32768.
	 */
	public static int toUnsigned(short s) {
		int ret = s;
		if (s < 0) {
			ret += 0x10000;
		}
		return ret;
	}

	/**
	 * First byte is the high byte, so bytes 0x01 then 0x02 give 0x0102; Java evaluates the left
	 * read before the right one.
	 */
	public static final short readShortBigEndian(InputStream i) throws Exception {
		return (short) ((i.read() << 8) | i.read());
	}
	
	
	/**
	 * Mirrors left to right into a new immutable image of the same size.
	 */
	public static Image flipImageHorizontal(Image imgSrc) {
		return Image.createImage(imgSrc, 0, 0, imgSrc.getWidth(), imgSrc
				.getHeight(), Sprite.TRANS_MIRROR);
	}

	/**
	 * TRANS_MIRROR_ROT180 turns the image upside down without swapping left and right.
	 */
	public static Image flipImageVertical(Image imgSrc) {
		return Image.createImage(imgSrc, 0, 0, imgSrc.getWidth(), imgSrc
				.getHeight(), Sprite.TRANS_MIRROR_ROT180);
	}

	public static Image rotateImage180(Image imgSrc) {
		return Image.createImage(imgSrc, 0, 0, imgSrc.getWidth(), imgSrc
				.getHeight(), Sprite.TRANS_ROT180);
	}
	
	/**
	 * Transform 0 returns the loaded image without storing it, so every such call reloads the
	 * file; 1 mirrors, 2 flips vertically, 3 rotates 180, and any other value leaves the slot
	 * empty and returns null.
	 */
	public static Image getScaledImage(int idx, int transform) {
		Image img = imageCache[idx];
		// A transformed image is only built when the slot is still empty and the plain image loads;
		// the transformed image then takes the slot, and later calls return it as it is.
		if (img == null && (img = loadImageFile(imageNames[idx])) != null) {
			switch (transform) {
			case 0:
				return img;
			case 1:
				imageCache[idx] = flipImageHorizontal(img);
				break;
			case 2:
				imageCache[idx] = flipImageVertical(img);
				break;
			case 3:
				imageCache[idx] = rotateImage180(img);
				break;
			default:
				break;
			}
		}
		return imageCache[idx];
	}

	/**
	 * Worked split: 12 reads row 0, column 12, and 600 would read row 2.
	 */
	public static Image getMapImage(int i) {
		int rowIdx = i / MAP_IMAGE_GROUP;
		int colIdx = i % MAP_IMAGE_GROUP;
		return mapImages[rowIdx][colIdx];
	}

	/**
	 * Replaces row 1 with one image per id, choosing the folder by index: 0 to 3 map0, 4 to 9 and
	 * 21 map1, 10 to 12 map2, 13 to 16 map3, 17 to 20 map4; other indexes leave every entry null,
	 * and results are reached only through getMapImage since null is returned.
	 */
	public static Image[] loadMapImages(int[] imageIds, int index) {
		int l = imageIds.length;
		mapImages[1] = new Image[l];
		for (int i = 0; i < imageIds.length; i++) {
			int k = imageIds[i];
			try {
				if (index < 4) {
					mapImages[1][i] = Image.createImage("/map0/" + k + ".png");
				} else if ((index < 10 && index >= 4) || index == 21) {
					mapImages[1][i] = Image.createImage("/map1/" + k + ".png");
				} else if (index < 13 && index >= 10) {
					mapImages[1][i] = Image.createImage("/map2/" + k + ".png");
				} else if (index < 17 && index >= 13) {
					mapImages[1][i] = Image.createImage("/map3/" + k + ".png");
				} else if (index < 21 && index >= 17) {
					mapImages[1][i] = Image.createImage("/map4/" + k + ".png");
				}
			} catch (IOException e) {
				System.out.println("map Image error:" + k);
			}
		}
		return null;
	}

	/**
	 * Loads /map/<name>.png for each name into the given row; any failure is swallowed and leaves
	 * that entry null.
	 */
	public static Image[] loadNamedImages(String[] names, int rowIdx) {
		mapImages[rowIdx] = null;
		mapImages[rowIdx] = new Image[names.length];
		for (int i = 0; i < names.length; i++) {
			try {
				mapImages[rowIdx][i] = Image.createImage("/map/"
						+ names[i] + ".png");
			} catch (Exception e) {
			}
		}
		return null;
	}
	
	/**
	 * Reads /map.pak with the same count, size and byte-lowering layout as loadMapPackFile.
	 */
	public static final byte[][] loadMapPack(String path) {
		byte[][] ret = null;
		DataInputStream d = null;
		try {
			d = new DataInputStream("".getClass().getResourceAsStream(
					"/map.pak"));
			int l = d.readShort();
			ret = new byte[l][];
			int decrypt = (l << 1) + 1;
			for (int j = 0; j < l; j++) {
				int size = toUnsigned(d.readShort());
				ret[j] = new byte[size];
				d.readFully(ret[j]);
				for (int b = size - 1; b >= 0; b--) {
					ret[j][b] -= decrypt;
				}

			}
			d.close();
		} catch (IOException e) {
		}
		return ret;
	}

	/**
	 * 创建空白图片
	 * */
	public static Image createBlankImage(int width, int height) {
		return Image.createImage(width, height);
	}

	/**
	 * 加载 png图片文件
	 * */
	public static Image loadImageFile(String imgName) {
		Image nImg = null;
		try {
			nImg = Image.createImage("/images/" + imgName + ".png");
		} catch (Exception e) {
			System.out.println("imgName=" + imgName);
			e.printStackTrace();
		}

		return nImg;
	}
	
	/**
	 * Emptying a slot makes the next getImage or getScaledImage load the file again.
	 */
	public static void clearImage(int idx) {
		imageCache[idx] = null;
	}

	/**
	 * Row 0 of mapImages is kept; only the cache and row 1 are released.
	 */
	public static void clearAllImages() {
		for (int i = 0; i < imageCache.length; i++) {
			clearImage(i);
		}
		mapImages[1] = null;
	}

	/**
	 * 画图片的一个区域，index >= 300 时取地图图片；mode 0~7 选择翻转/旋转方式，
	 * 超出图片范围的部分会被裁掉
	 * */
	public static void drawImageRegion(Graphics g, int index, int x, int y,
			int x0, int y0, int dw, int dh, int anchor, int mode) {
		Image imgDraw = null;
		try {
			if (index >= MAP_IMAGE_GROUP) {
				imgDraw = getMapImage(index);
			} else {
				imgDraw = getImage(index);
			}
		} catch (Exception e) {
			System.out.println("index:" + index);
		}
		int transform = 0;
		switch (mode) {
		case 0:
			transform = Sprite.TRANS_NONE;
			break;
		case 1:
			transform = Sprite.TRANS_MIRROR;
			break;
		case 2:
			transform = Sprite.TRANS_MIRROR_ROT180;
			break;
		case 3:
			transform = Sprite.TRANS_ROT180;
			break;
		case 4:
			transform = Sprite.TRANS_ROT90;
			break;
		case 5:
			transform = Sprite.TRANS_MIRROR_ROT270;
			break;
		case 6:
			transform = Sprite.TRANS_MIRROR_ROT90;
			break;
		case 7:
			transform = Sprite.TRANS_ROT270;
			break;
		}
		// Clips the region to the image, e.g. width 100, x0 80, dw 40 gives dw 20.
		if (dw + x0 >= imgDraw.getWidth()) {
			dw = imgDraw.getWidth() - x0;
		}
		if (dh + y0 >= imgDraw.getHeight()) {
			dh = imgDraw.getHeight() - y0;
		}
		// Draws nothing when clipping leaves no area or the source origin is negative.
		if (dw > 0 && dh > 0 && x0 >= 0 && y0 >= 0) {
			g.drawRegion(imgDraw, x0, y0, dw, dh, transform, x, y, anchor);
		}
	}

	/**
	 * Positions are in world units and are turned into screen units by subtracting the TileMap
	 * scroll; any alignment other than the two screen ones counts as visible.
	 */
	public static final boolean isInScreen(int x, int y, int width, int height,
			int alignWay) {
		switch (alignWay) {
		case ALIGN_SCREEN_TOP:
			// Visible when the screen x lies between -width and the screen width, and the screen y
			// between -height - SCREEN_HEIGHT and SCREEN_HEIGHT.
			if (x - TileMap.scrollX > -width
					&& x - TileMap.scrollX < GameCanvas.SCREEN_WIDTH
					&& y - TileMap.scrollY > -height - GameCanvas.SCREEN_HEIGHT
					&& y - TileMap.scrollY < GameCanvas.SCREEN_HEIGHT
					) {
				return true;
			}
			break;
		case ALIGN_SCREEN_BOTTOM:
			// Here the screen y must lie between 0 and SCREEN_HEIGHT + height.
			if (x - TileMap.scrollX > -width
					&& x - TileMap.scrollX < GameCanvas.SCREEN_WIDTH
					&& y - TileMap.scrollY > 0
					&& y - TileMap.scrollY < GameCanvas.SCREEN_HEIGHT
							+ height
					) {
				return true;
			}
			break;
		default:
			return true;
		}
		return false;
	}
	
	/**
	 * 矩形碰撞检测（y 为矩形底边）：触碰了 返回 true
	 * */
	public static boolean isRectOverlap(int x1, int y1,
			int w1, int h1, int x2, int y2, int w2, int h2) {
		y1 -= h1;
		y2 -= h2;
		if (x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Unlike isRectOverlap, y2 is the top edge and all four edges are inclusive, so a point at x2
	 * + w2 is inside.
	 */
	public static boolean isPointInRect(int pX, int pY,int x2, int y2, int w2, int h2){
		if(pX>=x2&&pX<=x2+w2&&pY>=y2&&pY<=y2+h2){
			return true;
		}
		return false;
	}
	
	/**
	 * Uses raw posX and posY with no head offset or facing offsets, unlike checkHit and
	 * checkHitWithOffset.
	 */
	public static boolean isEntityOverlap(Actor actor, Actor actor1){
		if (isRectOverlap(actor.posX, actor.posY, actor.width,
				actor.height, actor1.posX, actor1.posY,
				actor1.width, actor1.height)) {
			return true;
		}
		return false;
	}
	
	public static void drawColoredString(Graphics g, String string, int x,
			int y, int anchor, int color) {
		// The color stays set on g for later drawing calls.
		g.setColor(color);
		g.drawString(string, x, y, anchor);
	}

	static void drawEmptyShape(Graphics g, int x, int y, int width, int height,
			int x3, int y3) {
	}

	/**
	 * Renders slot i of the sprite arrays at its world position minus the scroll; types 3, 6 and
	 * any other value draw nothing.
	 */
	public static void drawSprite(Graphics g, int i) {
		int x = spriteWorldX[i] - TileMap.scrollX;
		int y = spriteWorldY[i] - TileMap.scrollY;
		switch (spriteType[i]) {
		case 0:
			// 锚点不是左上时，y 视为底边
			if (spriteAnchor[i] != (Graphics.TOP | Graphics.LEFT)) {
				y = y - shapeHeight[i];
			}
			g.setColor(spriteColor[i]);
			if (shapeFilled[i]) {
				// For this type shapeArcStart and shapeArcSweep serve as the corner arc width and
				// height.
				g.fillRoundRect(x, y, shapeWidth[i], shapeHeight[i],
						shapeArcStart[i], shapeArcSweep[i]);
			} else {

				g.drawRoundRect(x, y, shapeWidth[i], shapeHeight[i],
						shapeArcStart[i], shapeArcSweep[i]);
			}
			break;
		case 1:
			if (spriteAnchor[i] != (Graphics.TOP | Graphics.LEFT)) {
				y = y - shapeHeight[i];
			}
			g.setColor(spriteColor[i]);
			if (shapeFilled[i]) {
				g.fillRect(x, y, shapeWidth[i], shapeHeight[i]);
			} else {
				g.drawRect(x, y, shapeWidth[i], shapeHeight[i]);
			}
			break;
		case 2:
			if (spriteAnchor[i] != (Graphics.LEFT | Graphics.TOP)) {
				y = y - shapeHeight[i];
			}
			g.setColor(spriteColor[i]);
			if (shapeFilled[i]) {
				g.fillArc(x, y, shapeWidth[i], shapeHeight[i],
						shapeArcStart[i], shapeArcSweep[i]);
			} else {

				g.drawArc(x, y, shapeWidth[i], shapeHeight[i],
						shapeArcStart[i], shapeArcSweep[i]);
			}
			break;
		case 4:
			drawColoredString(g, spriteString[i], x, y, spriteAnchor[i],
					spriteColor[i]);
			// The text is cleared after drawing, so a text sprite has to be set again before each
			// draw.
			spriteString[i] = null;
			break;
		case 5:
			// Here spriteX and spriteY pick the source region inside the image, not the screen
			// position.
			drawImageRegion(g, spriteImage[i], x, y, spriteX[i], spriteY[i],
					spriteWidth[i], spriteHeight[i], spriteAnchor[i],
					spriteTransform[i]);
			break;
		case 7:
			// The clip stays set on g after this call, so later drawing through g is limited to it
			// until the caller resets it.
			g.setClip(spriteX[i] - TileMap.scrollX, spriteY[i]
					- TileMap.scrollY, spriteWidth[i], spriteHeight[i]);
			g.setColor(spriteColor[i]);
			g.drawString(spriteString[i], x, y, spriteAnchor[i]);
			spriteString[i] = null;
			break;
		}
	}
	/**
	 * Tests one bit counted from 0, e.g. value 4 with flagIndex 2 is true.
	 */
	public static boolean isBitSet(short value, byte flagIndex) {
		return ((value >> flagIndex) & 0x0001) == 0x0001;
	}

	/**
	 * Expects a first short equal to 'B', then a pack count, then a start and an end short per
	 * pack; offsets count from the end of that table, and any exception returns null. The path is
	 * used as given, with no leading slash added.
	 */
	public static byte[] loadMapEntry(String path, int index) {
		InputStream mapBinIs = "".getClass().getResourceAsStream(path);
		short numPack;
		int i;
		short[] packData;
		byte[] output = null;
		int start = 0;
		int length = 0;
		// 打开文件
		try {
			if ((char) readShortBigEndian(mapBinIs) != 'B') {
				System.out.println("map file format error");
				return null;
			}

			numPack = readShortBigEndian(mapBinIs);
			packData = new short[numPack * 2];
			for (i = 0; i < numPack; i++) {
				packData[i * 2] = readShortBigEndian(mapBinIs);
				// Stores the length in place of the end, e.g. start 10 and end 30 become 10 and
				// 20.
				packData[i * 2 + 1] = (short) (readShortBigEndian(mapBinIs) - packData[i * 2]);
			}

			start = toUnsigned(packData[index * 2]);
			length = toUnsigned(packData[index * 2 + 1]);
			output = new byte[length];
			// Skipping is relative to the current position, which is just past the header of 4 + 4
			// * numPack bytes.
			mapBinIs.skip(start);
			new DataInputStream(mapBinIs).readFully(output, 0, length);
			mapBinIs.close();
		} catch (Exception e) {
			return null;
		}
		return output;
	}

	/**
	 * 从 /i.pak 读取第 index 块数据（文件头后为 int 型的起止偏移表）
	 * */
	public static byte[] loadIndexedEntry(int index) {
		InputStream is = "".getClass().getResourceAsStream("/i.pak");
		byte[] ret = null;
		DataInputStream d = new DataInputStream(is);
		try {
			d.readShort();
			int[] offsets = new int[d.readShort() * 2];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = d.readInt();
			}
			int start = offsets[index * 2];
			int size = offsets[index * 2 + 1] - start;
			ret = new byte[size];
			d.skip(start);
			d.readFully(ret, 0, size);
			is.close();
			d.close();
			return ret;
		} catch (Exception e) {
			System.out.println("e:");
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Position i names the file /images/<name>.png for cache slot i, so inserting a name shifts
	 * every later index that callers pass to getImage.
	 */
	public static final String imageNames[] = { "2","3","aim","arraw","attack","attack2","attacked","baguashitou",
		"bai","bazhentu","bg","bg2","bgmenu","blood","blood0","boom","boss1","BOSS1Eff101","BOSS1Eff102",
		"boss1ele","boss1fire","boss3","BOSS3_2","boss3Fire","box","canpokaijia","caodi1","caodi2","changbanpo",
		"charact2","choose","cp","dading","daofang1","daofang2","dis","dragonDie","dragonHand","dragonMouse",
		"dragonMove","dust","fashi","fengmingshan","fenmu1","fenmu2","fenmuguihuo","fuzhou","goodsmenu","guihuo",
		"guoshu","handEff","houshan","hua","huacaodonghua","huoba","huoba2","huoyan","ice","item","jian",
		"jianFire","jianzhu1","jianzhu2","jianzhu3","jianzhu4","jianzhu5","jinbi","jinbi2","jineng","jinengicon",
		"key2","lazhu","lazhutai","lingmu1","lingmu2","lingmu3","load","menu","menu2","menu3","menu4","menubg1"
		,"menubg2","menuFlower","menufont1","menufont2","menufont3","menuTalk","menutitle","menutotal","mogu",
		"monternet","mulingshan","music","niaowo","num1","num2","num3","number2","number6","numM","open",
		"paifangdeng","pic1","pic2","picbg1","picbg2","picbg3","picGun","picHand","picRole","potong","potong2",
		"pozhong","pubu","qiang","qianghua1","qianghua2","qianghua3","qingwa","qizi2","ranshaomutou","refine4",
		"rm1","rm2","rm3","rm4","rm5","rm6","rm7","role","shangdian1","she","shi","shi1","shilongshui","shitou1",
		"shitou2","shitou3","shixiang","shixiang1","showRoad","shu","shu1","shu2","shuijing","shuxing1","shuxing2",
		"shuzhuang","skill101","skill102","skill201","skill202","small","songshu","sp","up","up2","waguan","water1",
		"water2","water3","water4","water5","xialuojushi","zhalan","zhilupai","zhu","zhutai","zimogu"};

	static int[] groupIndex = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	
	public static final byte LAYER_BACK = 0;

	public static final byte LAYER_MID = 1;

	public static final byte LAYER_FRONT = 2;

	public static final byte LAYER_TOP = 3;

	public static final int LAYER_EFFECT = 4;

	public static final int LAYER_HUD = 5;

	public static final int LAYER_MENU = 6;

	public static final int LAYER_DIALOG = 7;

	public static final byte STATE_IDLE = 0;

	public static final byte STATE_MOVE = 1;

	public static final byte STATE_ATTACK = 2;

	public static final byte STATE_HIT = 3;

	public static final byte STATE_DIE = 4;

	public static final byte STATE_FALL = 5;

	public static final byte STATE_STAND = 6;

	public static final byte STATE_OTHER = 7;
	
	static int[] cameraSpan = null;
	
	static int[][] frameOffsets = new int[10][];

	/** 精灵容量 */
	public static final int SPRITE_CAPACITY = 400;
	
	/** 精灵数目 */
	static int spriteCount = 0;

	public static int[] spriteOrder = new int[SPRITE_CAPACITY];

	public static short spriteIndex = 0;
	/** x坐标 */
	static short[] spriteX = new short[SPRITE_CAPACITY];
	/** y坐标 */
	static short[] spriteY = new short[SPRITE_CAPACITY];
	/**
	 * spriteX, spriteY, spriteWidth and spriteHeight give the source region for type 5 and the
	 * clip rectangle for type 7; every sprite array shares one slot index below SPRITE_CAPACITY.
	 */
	static short[] spriteWidth = new short[SPRITE_CAPACITY];
	static short[] spriteHeight = new short[SPRITE_CAPACITY];
	/**
	 * World position of the slot; drawSprite subtracts the scroll to get screen coordinates.
	 */
	static short[] spriteWorldX = new short[SPRITE_CAPACITY];
	static short[] spriteWorldY = new short[SPRITE_CAPACITY];
	/**
	 * Size for types 0 to 2; the height is also subtracted from y when the anchor is not top-left,
	 * so y acts as the bottom edge.
	 */
	static short[] shapeWidth = new short[SPRITE_CAPACITY];
	static short[] shapeHeight = new short[SPRITE_CAPACITY];
	/**
	 * Corner arc size for type 0, start angle and sweep in degrees for type 2.
	 */
	static short[] shapeArcStart = new short[SPRITE_CAPACITY];
	static short[] shapeArcSweep = new short[SPRITE_CAPACITY];
	static short[] spriteLayer = new short[SPRITE_CAPACITY];
	
	/**
	 * Index passed to drawImageRegion, so values of 300 or more pick a map image.
	 */
	static short[] spriteImage = new short[SPRITE_CAPACITY];
	static int[] spriteAnchor = new int[SPRITE_CAPACITY];
	/**
	 * Mode 0 to 7 as decoded by drawImageRegion.
	 */
	static byte[] spriteTransform = new byte[SPRITE_CAPACITY];
	static boolean[] shapeFilled = new boolean[SPRITE_CAPACITY];
	static int[] spriteColor = new int[SPRITE_CAPACITY];
	static String[] spriteString = new String[SPRITE_CAPACITY];

	/** 精灵类型 */
	static short[] spriteType = new short[SPRITE_CAPACITY];
	
	
	/**
	 * Codes run downward from 15 to 0, so each fits in four bits; only 8 to 15 carry a direction
	 * name.
	 */
	public static final byte DIR_UP_LEFT = 15;

	public static final byte DIR_DOWN_LEFT = 14;

	public static final byte DIR_LEFT = 13;

	public static final byte DIR_RIGHT_DOWN = 12;

	public static final byte DIR_DOWN = 11;

	public static final byte DIR_RIGHT = 10;

	public static final byte DIR_UP_RIGHT = 9;

	public static final byte DIR_UP = 8;

	public static final byte DIR_NONE_A = 7;

	public static final byte DIR_NONE_B = 6;

	public static final byte DIR_NONE_C = 5;

	public static final byte DIR_NONE_D = 4;

	public static final byte DIR_NONE_E = 3;

	public static final byte DIR_NONE_F = 2;

	public static final byte DIR_NONE_G = 1;

	public static final byte DIR_NONE_H = 0;
	

}
