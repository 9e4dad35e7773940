import java.io.DataInputStream;
import java.io.IOException;

// An exit: walking into it loads its target map with the hero at the target position (GameMap.update).
// Per exit id, from /bin/exit.bin: target map, x, y and facing; the story step it needs (-1 none) with the message
// shown before; the story step (-1 none) from which it leads to another map; its sprite.
public final class ScriptEvent {
	private static int[][] table;
	private static int[][][] texts;
	public AnimSprite sprite;
	public int areaX;
	public int areaY;
	public int areaWidth;
	public int areaHeight;
	public int drawX;
	public int drawY;
	// the hero has left the exit since he last went through it
	public boolean ready;
	public int targetMap;
	public int heroX;
	public int heroY;
	public byte heroFacing;
	public byte actorSlot;
	public byte talkState;
	public byte saveSlot;
	public int requiredProgress;
	public int altProgress;
	public int altMap;
	public int[][] messages;

	static {
		try {
			DataInputStream stream = new DataInputStream(ScriptEvent.class.getResourceAsStream("/bin/exit.bin"));
			int count = stream.readInt();
			// Each exit has 8 ints, then its message text.
			table = new int[count][8];
			// Each exit has one message, held in an array of one.
			texts = new int[count][1][];
			for (int i = 0; i < count; ++i) {
				for (int j = 0; j < 8; ++j) {
					table[i][j] = stream.readInt();
				}

				texts[i][0] = TextRenderer.readText(stream);
			}

			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public ScriptEvent(SpawnPoint spawn) {
		int[] exit = table[spawn.id];
		areaX = spawn.posX;
		areaY = spawn.posY;
		areaWidth = spawn.width;
		areaHeight = spawn.height;
		// The exit is drawn at the bottom centre of its area; an area at (40, 100) that is 20 wide
		// and 30 high draws at (50, 129).
		drawX = areaX + areaWidth / 2;
		drawY = areaY + areaHeight - 1;
		targetMap = exit[0];
		heroX = exit[1];
		heroY = exit[2];
		heroFacing = (byte)exit[3];
		requiredProgress = exit[4];
		altProgress = exit[5];
		altMap = exit[6];
		messages = texts[spawn.id];
		sprite = DialogBase.loadSprite("/other", (byte)exit[7]);
		sprite.setLoopCount(0);
	}
}
