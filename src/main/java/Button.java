// A rectangle of the screen that a pointer press can hit.
public final class Button {
	public int x;
	public int y;
	public int width;
	public int height;

	public Button(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final boolean contains(int px, int py) {
		return px >= x && py >= y && px < x + width && py < y + height;
	}
}
