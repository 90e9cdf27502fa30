/*
 * Pairs one image with its frame array, indexed by frame number when drawing.
 */
import javax.microedition.lcdui.Image;

final class SpriteSheet {
	public Image			image;
	public Frame []			frames;

	// This is never executed.
	private SpriteSheet()
	{}

	SpriteSheet (Image img, Frame [] fr)
	{
		image = img;
		frames = fr;
	}
}
