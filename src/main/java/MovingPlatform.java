import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// A townsperson to talk to. From /bin/npc.bin: the speakers' names and the first of their lines in bin/npcdialog
// (per name index); per townsperson id its name index, sprite, dialog group and way of moving (type above 1 walks);
// per dialog group its first and last line.
public final class MovingPlatform extends Actor {
	public static int[][] names;
	public static int[] dialogOffsets;
	public static int[] nameIndexes;
	public static int[] spriteIds;
	public static int[] defaultTileAnimIds;
	public static int[] defaultAnimTypes;
	public static int[][] dialogGroups;
	/**
	 * This is declared before the static block, so it is already read when dialogOffsets[count]
	 * takes its length.
	 */
	public static int[][] allLines = TextRenderer.instance().readFile("bin/npcdialog");
	public int nameIndex;
	// the dialog group the townsperson says now
	public int tileAnimId;
	public int type;
	public boolean moving;
	public int dialogStart;
	public int dialogEnd;
	// -2 while talking, -1 otherwise
	public int talkState = -1;
	public boolean talked;
	public int repeatCount;
	public int posX;
	public int posY;
	public int minX;
	public int maxX;
	public int[] bodyRect;
	// the talk bubble, shown while the hero touches the townsperson
	public AnimSprite overlaySprite;
	public int animState = -1;

	static {
		try {
			DataInputStream stream = new DataInputStream(MovingPlatform.class.getResourceAsStream("/bin/npc.bin"));
			int count = stream.readInt();
			names = new int[count][];
			dialogOffsets = new int[count + 1];
			for (int i = 0; i < count; ++i) {
				names[i] = TextRenderer.readText(stream);
				dialogOffsets[i] = stream.readInt();
			}

			dialogOffsets[count] = allLines.length;
			count = stream.readInt();
			nameIndexes = new int[count];
			spriteIds = new int[count];
			defaultTileAnimIds = new int[count];
			defaultAnimTypes = new int[count];
			for (int i = 0; i < count; ++i) {
				nameIndexes[i] = stream.readInt();
				spriteIds[i] = stream.readInt();
				defaultTileAnimIds[i] = stream.readInt();
				defaultAnimTypes[i] = stream.readInt();
			}

			// Each group holds two ints, its first and its last line.
			dialogGroups = new int[stream.readInt()][2];
			for (int i = 0; i < dialogGroups.length; ++i) {
				dialogGroups[i][0] = stream.readInt();
				dialogGroups[i][1] = stream.readInt();
			}

			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public MovingPlatform(SpawnPoint spawn) {
		id = spawn.id;
		// The spawn's id indexes the per-townsperson tables.
		nameIndex = nameIndexes[id];
		tileAnimId = defaultTileAnimIds[id];
		type = defaultAnimTypes[id];
		moving = true;
		setArea(spawn);
		minX = areaX + 10;
		maxX = areaX + areaWidth - 10;
		posX = areaX + areaWidth / 2;
		posY = areaY + areaHeight - 1;
		// Only this speaker's lines are copied, from his offset up to the next speaker's.
		lines = new int[dialogOffsets[nameIndex + 1] - dialogOffsets[nameIndex]][];
		System.arraycopy(allLines, dialogOffsets[nameIndex], lines, 0, lines.length);
		sprite = DialogBase.loadSprite("/npc", (byte)spriteIds[id]);
		sprite.setLoopCount(0);
		overlaySprite = DialogBase.loadSprite("/other", (byte)99);
		overlaySprite.setLoopCount(0);
		bodyRect = sprite.getCollisionRect(0);
		setFacing(spawn.facing);
	}

	public final void paint(Graphics g, int viewX, int viewY) {
		// a script may give the townsperson another dialog group (DialogBase.setTile)
		dialogStart = dialogGroups[tileAnimId][0];
		dialogEnd = dialogGroups[tileAnimId][1];
		// The townsperson stops walking while he talks.
		moving = talkState != -2;
		sprite.setPlayMode(facing);
		sprite.setPosition(posX - viewX, posY - viewY);
		sprite.paint(g);
		sprite.update();
		if (animState >= 0) {
			// The bubble sits above the sprite, raised by bodyRect[3].
			overlaySprite.setPosition(sprite.getX(), sprite.getY() - bodyRect[3]);
			overlaySprite.paint(g);
			overlaySprite.update();
		}
	}
}
