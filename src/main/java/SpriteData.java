import javax.microedition.lcdui.Image;

// The image, frames, collision rectangles and animations of one sprite.
public final class SpriteData {
	public Image image;
	// per frame: x, y, width and height of its region of the image, then its anchor point inside the region
	public short[][] frames;
	// per frame: the body rectangle then the attack rectangle (x, y, width, height from the anchor); width 0 is none
	public short[][] rects;
	// per animation: the frames it shows, in order
	public byte[][] animations;
}
