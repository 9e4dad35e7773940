/*
 * Keeps the whole saved game in one record. save writes the values to a byte array with
 * DataOutputStream and stores it as record 1; load reads them back in the same order after reset
 * empties the lists it appends to. The record has no tags, so writes in save and reads in load
 * must match field for field. Errors in either are printed and play goes on.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

// The saved game, in the record store "save": the map and the hero's place, the story and the side missions,
// the records the scripts set, the hero's figures, his gold and the bag.
public final class SaveData {
	private static final String STORE = "save";

	public static boolean exists() {
		String[] stores = RecordStore.listRecordStores();
		// listRecordStores returns null when the MIDlet has no stores, hence the null check.
		for (int i = 0; stores != null && i < stores.length; ++i) {
			if (stores[i].equals(STORE)) {
				return true;
			}
		}

		return false;
	}

	public static void save() {
		GameScene scene = DialogBase.game.player;
		Player hero = scene.team.leader;
		RecordStore store = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(DialogBase.currentMap);
			out.writeInt(hero.posX);
			out.writeInt(hero.posY);
			out.writeByte(hero.facing);
			// Only the main script's index and the dialog file id are saved; load reloads the
			// dialog data from that id.
			out.writeInt(DialogBase.script.index);
			out.writeByte(DialogBase.dialogId);
			out.writeInt(DialogBase.totalPoints);
			out.writeInt(scene.missions.size());
			for (int i = 0; i < scene.missions.size(); ++i) {
				Script mission = (Script)scene.missions.elementAt(i);
				// Each side mission is saved as its script path and position.
				out.writeUTF(mission.path);
				out.writeInt(mission.index);
			}

			writeRecords(out, DialogBase.flagRecords);
			writeRecords(out, DialogBase.itemRecords);
			writeRecords(out, DialogBase.counterRecords);
			int[] figures = {hero.level, hero.hp, hero.maxHp, hero.mp, hero.maxMp, hero.attack, hero.defense, hero.magicAttack,
					hero.magicDefense, hero.agility, hero.luck, hero.moveSpeed, hero.exp, hero.expToNext, hero.gold};
			for (int i = 0; i < figures.length; ++i) {
				out.writeInt(figures[i]);
			}

			out.writeInt(scene.bagItems.size());
			for (int i = 0; i < scene.bagItems.size(); ++i) {
				Item item = (Item)scene.bagItems.elementAt(i);
				out.writeInt(item.id);
				out.writeInt(item.count);
			}

			byte[] data = bytes.toByteArray();
			store = RecordStore.openRecordStore(STORE, true);
			// The first save adds the record, which as the store's first gets id 1; later saves
			// overwrite record 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// restores the saved game; game.loader then places the hero at (heroX, heroY) on currentMap
	public static void load() {
		GameScene scene = DialogBase.game.player;
		Player hero = scene.team.leader;
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			store.closeRecordStore();
			// reset runs only after the record was read, so a missing store throws first and
			// leaves the current game as it was.
			reset();
			DialogBase.currentMap = in.readInt();
			DialogBase.heroX = in.readInt();
			DialogBase.heroY = in.readInt();
			DialogBase.heroFacing = in.readByte();
			DialogBase.script.index = in.readInt();
			DialogBase.dialogId = in.readByte();
			DialogBase.loadDialogData();
			DialogBase.totalPoints = in.readInt();
			for (int i = in.readInt(); i > 0; --i) {
				Script mission = new Script();
				mission.load(in.readUTF());
				mission.index = in.readInt();
				// The dialog file name uses the mission path from index 17 up to four characters
				// before its end; a 30-character path gives characters 17 to 25.
				mission.data = TextRenderer.instance().readFile("bin/otherdialo" + mission.path.substring(17, mission.path.length() - 4));
				scene.missions.addElement(mission);
			}

			readRecords(in, DialogBase.flagRecords);
			readRecords(in, DialogBase.itemRecords);
			readRecords(in, DialogBase.counterRecords);
			hero.level = in.readInt();
			hero.hp = in.readInt();
			hero.maxHp = in.readInt();
			hero.mp = in.readInt();
			hero.maxMp = in.readInt();
			hero.attack = in.readInt();
			hero.defense = in.readInt();
			hero.magicAttack = in.readInt();
			hero.magicDefense = in.readInt();
			hero.agility = in.readInt();
			hero.luck = in.readInt();
			hero.moveSpeed = in.readInt();
			hero.exp = in.readInt();
			hero.expToNext = in.readInt();
			hero.gold = in.readInt();
			for (int i = in.readInt(); i > 0; --i) {
				Item item = new Item(in.readInt());
				item.count = in.readInt();
				scene.bagItems.addElement(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// forgets the progress of the game being played, for a new game or a loaded one
	public static void reset() {
		// The hero's figures are left alone here; load overwrites them one by one.
		DialogBase.flagRecords.removeAllElements();
		DialogBase.itemRecords.removeAllElements();
		DialogBase.counterRecords.removeAllElements();
		DialogBase.totalPoints = 0;
		DialogBase.game.player.missions.removeAllElements();
		DialogBase.game.player.bagItems.removeAllElements();
		DialogBase.game.player.pointHistory.removeAllElements();
	}

	private static void writeRecords(DataOutputStream out, Vector records) throws java.io.IOException {
		out.writeInt(records.size());
		for (int i = 0; i < records.size(); ++i) {
			int[] record = (int[])records.elementAt(i);
			// Each record is written with its own length, so readRecords can rebuild arrays of any
			// size.
			out.writeInt(record.length);
			for (int j = 0; j < record.length; ++j) {
				out.writeInt(record[j]);
			}
		}
	}

	private static void readRecords(DataInputStream in, Vector records) throws java.io.IOException {
		// Records are appended, so the list must be empty first, which reset sees to.
		for (int i = in.readInt(); i > 0; --i) {
			int[] record = new int[in.readInt()];
			for (int j = 0; j < record.length; ++j) {
				record[j] = in.readInt();
			}

			records.addElement(record);
		}
	}
}
