/**
 * A rectangle: one frame cut from a sprite sheet, or an area of the screen.
 */
final class Frame
{
	/**
	 * x, y is the top-left corner; a width or height of 0 makes a frame that is never drawn.
	 */
	int		x,
			y,
			width,
			height;

	Frame (int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
