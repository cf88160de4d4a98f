/**
 * Base of every moving thing on the map: its foot position, its size, its state and its facing.
 */
public abstract class Actor {
	/**
	 * Foot position in world pixels: standing on tile row r gives posY = r * 24 - 1.
	 */
	public int posX;
	public int posY;
	public int width;
	public int height;
	public int state;
	public boolean facingLeft;
	public int offsetLeft;
	public int offsetRight;
}
