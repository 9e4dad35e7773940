import java.io.DataInputStream;
import java.io.IOException;

// The skills: each one's kind (0 physical, 1 magic, 2 mixed) and power, from /bin/skill.bin.
public final class SkillTable {
	public static int[] kinds;
	public static int[] powers;

	static {
		try {
			DataInputStream stream = new DataInputStream(SkillTable.class.getResourceAsStream("/bin/skill.bin"));
			int count = stream.readInt();
			kinds = new int[count];
			powers = new int[count];
			for (int i = 0; i < count; ++i) {
				kinds[i] = stream.readInt();
				powers[i] = stream.readInt();
			}

			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
