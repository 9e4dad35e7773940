// Constants shared by the screens, the map and the actors, and the frame counter.
public final class GameConstants {
	public static final int fontHeight = 14;
	public static final int lineHeight = 16;
	public static final int charWidth = 12;
	public static final int softKeyWidth = 24;
	// sprites are drawn facing left; facing right mirrors them
	public static final byte faceLeft = 0;
	public static final byte faceRight = 1;
	public static final int walkSpeed = 4;
	public static final int moveSpeed = 2;
	public static final int moveStep = 2;
	public static final int scrollStep = 4;
	public static final long respawnDelay = 10000;
	public static int tickCount = 0;
}
