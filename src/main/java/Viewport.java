/**
 * Top-left corner of the view in world pixels, for screens that do not read TileMap. TileMap
 * keeps both fields equal to TileMap.scrollX/scrollY (setScroll, followTarget, updateShake).
 */
public final class Viewport {
	/**
	 * World x of the view's left edge; offsetY is its top edge, and both move together.
	 */
	public static int offsetX;

	public static int offsetY;
}
