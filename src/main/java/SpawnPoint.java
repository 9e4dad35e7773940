// A map object read from a map file: its kind, its rectangle and its properties.
public final class SpawnPoint {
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

	public SpawnPoint(short level, short x, short y, short w, short h, byte kind, byte facing, byte pose, byte group) {
		this.level = (byte)level;
		posX = x;
		posY = y;
		width = w;
		height = h;
		this.kind = kind;
		this.facing = facing;
		this.pose = pose;
		this.group = group;
	}
}
