public final class SpriteSpec {
	public byte kind;
	public byte level;
	public byte facing;
	public byte pose;
	public byte group;
	public byte flags;
	public byte palette;
	public int posX;
	public int posY;
	public int width;
	public int height;
}
