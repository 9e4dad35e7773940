/*
 * Loads a mission file into two parallel arrays, where steps[i] and events[i] make up entry i, and
 * sets the counter index back to 0. The file starts with an int count. Each entry is a trigger of
 * one byte and five ints, then a command of six bytes and four ints.
 */
import java.io.DataInputStream;
import java.io.IOException;

// A mission: a list of entries, each a trigger and a command, with one counter, and the mission's dialog texts.
public final class Script {
	public String path;
	public Trigger[] steps;
	public Command[] events;
	public int index;
	public int[][] data;

	public final void load(String path) {
		this.path = path;
		// The counter is reset before reading, so even a failed reload starts the mission at entry
		// 0.
		index = 0;
		try {
			DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
			int count = stream.readInt();
			steps = new Trigger[count];
			events = new Command[count];
			for (int i = 0; i < count; ++i) {
				steps[i] = new Trigger();
				steps[i].type = stream.readByte();
				steps[i].mapId = stream.readInt();
				steps[i].arg0 = stream.readInt();
				steps[i].arg1 = stream.readInt();
				steps[i].arg2 = stream.readInt();
				steps[i].arg3 = stream.readInt();
				events[i] = new Command();
				events[i].type = stream.readByte();
				events[i].dialogId = stream.readByte();
				events[i].arg1 = stream.readByte();
				events[i].arg2 = stream.readByte();
				events[i].arg3 = stream.readByte();
				events[i].arg4 = stream.readByte();
				events[i].arg5 = stream.readInt();
				events[i].arg6 = stream.readInt();
				events[i].arg7 = stream.readInt();
				events[i].arg8 = stream.readInt();
			}

			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
