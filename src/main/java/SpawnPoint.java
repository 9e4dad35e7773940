// A map object read from a map file: its kind, its rectangle and its properties.
public final class SpawnPoint {
	public byte kind;
	public byte id;
	public byte monsterId;
	public byte facing;
	public byte group;
	public byte flags;
	public byte palette;
	public int posX;
	public int posY;
	public int width;
	public int height;

	public SpawnPoint(short id, short x, short y, short w, short h, byte kind, byte monsterId, byte facing, byte group) {
		// The id is narrowed to a byte, so values above 127 become negative.
		this.id = (byte)id;
		posX = x;
		posY = y;
		width = w;
		height = h;
		this.kind = kind;
		this.monsterId = monsterId;
		this.facing = facing;
		// flags and palette are not set here and stay 0.
		this.group = group;
	}
}
