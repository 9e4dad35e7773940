import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

// Writes the game's data under the folder given (src/main/resources): texts and their glyphs, the hero, the story,
// the tables, the maps, the sprites, blank placeholder images and silent music.
// Run from the repository: java tools/DataGen.java src/main/resources
public final class DataGen {
	static File root;
	// glyph code -> character; the status screen draws code 74 as the slash
	static StringBuilder glyphs = new StringBuilder("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz .,!?:-+()%'/\n");

	public static void main(String[] args) throws IOException {
		root = new File(args.length > 0 ? args[0] : "src/main/resources");
		systemTexts();
		hero();
		story();
		tables();
		maps();
		sprites();
		images();
		music();
		DataOutputStream font = open("bin/font");
		font.writeUTF(glyphs.toString());
		font.close();
	}

	// ---- writing helpers ----
	static DataOutputStream open(String path) throws IOException {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		return new DataOutputStream(new FileOutputStream(file));
	}

	static int[] encode(String text) {
		int[] codes = new int[text.length()];
		for (int i = 0; i < text.length(); ++i) {
			int code = glyphs.indexOf(String.valueOf(text.charAt(i)));
			if (code < 0) {
				code = glyphs.length();
				glyphs.append(text.charAt(i));
			}
			codes[i] = code;
		}
		return codes;
	}

	static void writeText(DataOutputStream out, String text) throws IOException {
		int[] codes = encode(text);
		out.writeShort(codes.length);
		for (int code : codes) {
			out.writeShort(code);
		}
	}

	static void textFile(String path, String[] texts) throws IOException {
		DataOutputStream out = open(path);
		out.writeInt(texts.length);
		for (String text : texts) {
			writeText(out, text);
		}
		out.close();
	}

	static void png(String path, int width, int height, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, width, height);
		g.dispose();
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
	}

	// ---- texts ----
	static void systemTexts() throws IOException {
		String[] texts = new String[45];
		java.util.Arrays.fill(texts, "");
		texts[1] = "\u786e\u5b9a";
		texts[2] = "\u8fd4\u56de";
		texts[8] = "\u662f";
		texts[9] = "\u5426";
		texts[11] = "\u7b49\u7ea7";
		texts[15] = "\u8d2d\u4e70\u6210\u529f";
		texts[16] = "\u91d1\u94b1\u4e0d\u8db3";
		texts[19] = "\u751f\u547d";
		texts[21] = "\u7ecf\u9a8c";
		texts[22] = "\u653b\u51fb";
		texts[23] = "\u9632\u5fa1";
		texts[29] = "\u73b0\u5728\u4e0d\u80fd\u5b58\u6863";
		texts[30] = "\u8fd4\u56de\u4e3b\u83dc\u5355?";
		texts[35] = "\u662f\u5426\u5b58\u6863?";
		texts[36] = "\u662f\u5426\u8bfb\u6863?";
		texts[38] = "\u5b58\u6863\u6210\u529f";
		texts[39] = "\u6ca1\u6709\u5b58\u6863";
		texts[40] = "\u9000\u51fa\u6e38\u620f?";
		texts[41] = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
		texts[42] = "\u300a\u4e91\u5929\u4f20\u300b\u662f\u4e00\u4e2a\u624b\u673a\u52a8\u4f5c\u89d2\u8272\u626e\u6f14\u6e38\u620f\u3002\n"
				+ "\u7248\u672c 1.0\n\u5236\u4f5c: \u4e91\u5929\u5de5\u4f5c\u5ba4\n\u7b56\u5212: \u4e91\u5929\u5de5\u4f5c\u5ba4\n\u7f8e\u672f: \u4e91\u5929\u5de5\u4f5c\u5ba4\n"
				+ "\u7a0b\u5e8f: \u4e91\u5929\u5de5\u4f5c\u5ba4\n\u97f3\u4e50: \u4e91\u5929\u5de5\u4f5c\u5ba4\n\u6d4b\u8bd5: \u4e91\u5929\u5de5\u4f5c\u5ba4\n"
				+ "\u9752\u77f3\u6751\u5916\u7684\u5c71\u6d1e\u91cc\u4f4f\u7740\u4e00\u53ea\u5996\u738b,\u6751\u6c11\u4eec\u6bcf\u5929\u90fd\u751f\u6d3b\u5728\u6050\u60e7\u4e4b\u4e2d\u3002"
				+ "\u5e74\u8f7b\u7684\u4e91\u5929\u6765\u5230\u4e86\u6751\u5b50,\u51b3\u5b9a\u4e3a\u6751\u6c11\u4eec\u9664\u6389\u8fd9\u4e2a\u7978\u5bb3\u3002\n"
				+ "\u5ba2\u670d: \u4e91\u5929\u5de5\u4f5c\u5ba4\n\u7f51\u5740: \u89c1\u201c\u66f4\u591a\u6e38\u620f\u201d\n\u611f\u8c22\u60a8\u7684\u6e38\u73a9!";
		texts[43] = "\u5df2\u7ecf\u6fc0\u6d3b";
		texts[44] = "4\u952e,6\u952e: \u5de6\u53f3\u884c\u8d70\n2\u952e: \u8df3\u8dc3\n1\u952e,3\u952e: \u5411\u5de6,\u5411\u53f3\u8df3\n8\u952e: \u8e72\u4e0b\n"
				+ "5\u952e: \u653b\u51fb,\u5bf9\u8bdd\n\u5de6\u8f6f\u952e: \u89d2\u8272\u72b6\u6001\n\u53f3\u8f6f\u952e: \u7cfb\u7edf\u83dc\u5355\n"
				+ "\u6253\u8d25\u602a\u7269\u53ef\u4ee5\u83b7\u5f97\u7ecf\u9a8c\u548c\u91d1\u94b1\u3002\n\u7ecf\u9a8c\u8db3\u591f\u5c31\u4f1a\u5347\u7ea7\u3002\n\u8d70\u8fdb\u51fa\u53e3\u53bb\u5f80\u5176\u5b83\u5730\u56fe\u3002\n"
				+ "\u9760\u8fd1\u6751\u6c11\u63095\u952e\u5bf9\u8bdd\u3002\n\u6709\u4e9b\u51fa\u53e3\u8981\u5148\u5b8c\u6210\u5267\u60c5\u624d\u80fd\u901a\u8fc7\u3002\n"
				+ "\u5728\u7cfb\u7edf\u83dc\u5355\u91cc\u53ef\u4ee5\u5b58\u6863\u3002\n\u4e3b\u83dc\u5355\u9009\u201c\u7ee7\u7eed\u6e38\u620f\u201d\u8bfb\u6863\u3002\n\u6389\u5165\u6df1\u6e0a\u6216\u751f\u547d\u4e3a\u96f6\u65f6\u6e38\u620f\u7ed3\u675f\u3002";
		int[] digits = encode("0123456789");
		DataOutputStream out = open("bin/texts");
		out.writeInt(texts.length);
		out.writeShort(10);
		for (int digit : digits) {
			out.writeShort(digit);
		}
		for (int i = 1; i < texts.length; ++i) {
			writeText(out, texts[i]);
		}
		out.close();
		textFile("bin/rolename", new String[] {"\u4e91\u5929"});
	}

	// ---- the hero: see MenuScreen.loadRoleData ----
	static void hero() throws IOException {
		DataOutputStream out = open("bin/role.bin");
		out.writeInt(1);
		int[] skills = {0, 1, 2};
		out.writeInt(skills.length);
		for (int skill : skills) {
			out.writeInt(skill);
		}
		out.writeByte(0); // role type: the sprite /role/0
		out.writeInt(1); // level
		out.writeByte(0);
		// attack, defense, agility, magic attack, magic defense, move speed, luck, hp, mp
		int[] figures = {12, 5, 5, 8, 4, 4, 50, 100, 30};
		// and their growths per level
		int[] growths = {3, 2, 1, 2, 1, 0, 2, 20, 5};
		for (int value : figures) {
			out.writeInt(value);
		}
		for (int value : growths) {
			out.writeInt(value);
		}
		out.close();
	}

	// ---- scripts: per entry a trigger (type, map, 4 arguments) and a command (type, dialog file, arg1..arg8) ----
	static final int[] NONE = {-1, 0, 0, 0, 0, 0};

	static int[] cmd(int type, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8) {
		return new int[] {type, 0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8};
	}

	static void script(String path, int[][][] entries) throws IOException {
		DataOutputStream out = open(path);
		out.writeInt(entries.length);
		for (int[][] entry : entries) {
			int[] trigger = entry[0];
			int[] command = entry[1];
			out.writeByte(trigger[0]);
			for (int i = 1; i < 6; ++i) {
				out.writeInt(trigger[i]);
			}
			out.writeByte(command[0]);
			out.writeByte(command[1]);
			for (int i = 2; i < 6; ++i) {
				out.writeByte(command[i]);
			}
			for (int i = 6; i < 10; ++i) {
				out.writeInt(command[i]);
			}
		}
		out.close();
	}

	static int[][] run(int[] command) {
		return new int[][] {NONE, command};
	}

	// a command whose texts come from the dialog file bin/dialo<dialog>
	static int[][] run(int dialog, int[] command) {
		command[1] = dialog;
		return run(command);
	}

	static int[][] wait(int type, int map, int arg0, int arg1, int arg2, int arg3) {
		return new int[][] {{type, map, arg0, arg1, arg2, arg3}, cmd(14, 0, 0, 0, 0, 0, 0, 0, 0)};
	}

	static void story() throws IOException {
		textFile("bin/dialo0", new String[] {
				"\u7b2c\u4e00\u7ae0 \u51fa\u53d1",
				"\u8fd9\u91cc\u5c31\u662f\u9752\u77f3\u6751\u5427\u3002",
				"\u5e74\u8f7b\u4eba,\u6751\u5916\u7684\u5c71\u6d1e\u91cc\u4f4f\u7740\u4e00\u53ea\u5996\u738b\u3002",
				"\u53bb\u5427,\u6253\u8d25\u5996\u738b,\u6551\u51fa\u6751\u6c11\u3002\u8def\u4e0a\u5c0f\u5fc3\u3002",
				"\u8fdc\u65b9\u7684\u5c71\u6d1e\u4f20\u6765\u4e86\u54ae\u54ee\u58f0\u2026\u2026"});
		textFile("bin/dialo1", new String[] {
				"\u53c8\u6709\u4eba\u6765\u9001\u6b7b\u4e86\u5417!",
				"\u5996\u738b\u88ab\u6253\u8d25\u4e86!\u6751\u5b50\u5f97\u6551\u4e86\u3002"});
		int face = 1;
		script("bin/mainMission.bin", new int[][][] {
				run(cmd(3, face, 0, 0, 0, 0, 40, 175, 0)), // 0 warp: map 0, x 40, y 175, facing right
				run(cmd(4, 1, 0, 0, 0, 0, 0, 0, 0)), // 1 title text 0 on black
				run(cmd(5, 0, 0, 0, 0, 1, 0, 0, 0)), // 2 the hero (name 0, head 0) says text 1
				run(cmd(5, 1, 0, -1, 0, 2, 0, 0, 0)), // 3 the townsperson (name 0) says text 2
				run(cmd(15, 0, 0, 0, 0, 300, 0, 0, 0)), // 4 pan the camera to (300, 0)
				run(cmd(16, 0, 0, 0, 0, 0, 0, 0, 0)), // 5 back to the hero
				run(cmd(9, 1, 0, 0, 0, 150, 0, 0, 0)), // 6 townsperson 0 walks to x 150
				run(cmd(17, 1, 0, 1, 0, 0, 0, 0, 0)), // 7 townsperson 0 plays from frame 1
				run(cmd(18, 1, 2, 0, 0, 9999, 1, -1, -1)), // 8 gives 100 gold and two of item 1
				wait(5, 0, 0, 0, 0, 0), // 9 wait: talking to townsperson 0 on map 0
				run(cmd(5, 1, 0, -1, 0, 3, 0, 0, 0)), // 10 the townsperson says text 3
				run(cmd(27, 0, 0, 0, 0, 0, 0, 0, 0)), // 11 starts side mission 0
				run(cmd(13, 0, 0, 0, 0, 1, 0, 0, 0)), // 12 townsperson 0 of map 0 now says dialog group 1
				run(cmd(2, 0, 1, 0, 0, 4, 0, 0, 0)), // 13 typed text 4
				wait(1, 1, 380, 100, 60, 108), // 14 wait: the hero in a rectangle of map 1
				run(1, cmd(0, 5, 0, 0, 0, 0, 0, 0, 0)), // 15 shake; from here the texts are those of bin/dialo1
				run(1, cmd(5, 3, 2, -1, 0, 0, 0, 0, 0)), // 16 the boss (monster name 2) says text 0
				wait(4, 1, 2, 0, 0, 0), // 17 wait: boss 2 of map 1 beaten
				run(1, cmd(1, 102, 0, 1, 0, -1, -1, 0, 0)), // 18 effect 102 in the middle, played once
				run(1, cmd(6, 0, 0, 0, 0, 0, 0, 0, 0)), // 19 clear the effect
				run(1, cmd(23, 1, 0, 0, 0, 0, 0, 0, 0)), // 20 fade out
				run(1, cmd(24, 1, 0, 0, 0, 0, 0, 0, 0)), // 21 fade in
				run(1, cmd(98, 0, 0, 0, 0, 10, 0, 0, 0)), // 22 ten points
				run(1, cmd(26, 0, -1, 0, 0, 999, 0, 0, 0)), // 23 the hero's HP set to (at most) 999
				run(1, cmd(5, 0, 0, 0, 0, 1, 0, 0, 0)), // 24 the hero says text 1
				run(1, cmd(100, 0, 0, 0, 0, 0, 0, 0, 0)), // 25 the billing point
				run(1, cmd(99, 0, 0, 0, 0, 0, 0, 0, 0))}); // 26 the end of the story
		textFile("bin/otherdialo0", new String[] {"\u4f60\u5df2\u7ecf\u6709\u4e0d\u5c11\u94b1\u4e86,\u8fd9\u4e2a\u62ff\u53bb\u5427\u3002"});
		script("bin/otherMission0.bin", new int[][][] {
				wait(3, 0, 150, 0, 0, 0), // 0 wait: 150 gold
				run(cmd(5, 1, 0, -1, 0, 0, 0, 0, 0)), // 1 the townsperson says text 0
				run(cmd(18, 1, 0, 0, 0, 2, -1, -1, -1)), // 2 gives item 2
				run(cmd(99, 0, 0, 0, 0, 0, 0, 0, 0))}); // 3 the end of the mission
	}

	// ---- tables ----
	static void tables() throws IOException {
		DataOutputStream out = open("bin/skill.bin");
		int[][] skills = {{0, 20}, {1, 25}, {2, 30}}; // kind, power
		out.writeInt(skills.length);
		for (int[] skill : skills) {
			out.writeInt(skill[0]);
			out.writeInt(skill[1]);
		}
		out.close();

		// name; level, hp, attack, defense, magic attack, magic defense, luck, exp, gold, three drops and their chances,
		// attack type, shot sprite, sprite, skills
		out = open("bin/monster.bin");
		Object[][] monsters = {
				{"\u82b1\u5996", new int[] {1, 40, 14, 2, 0, 2, 10, 30, 20, 1, 50, 2, 20, -1, 0, 0, 101, 0}, new int[0]},
				{"\u5f13\u624b", new int[] {2, 30, 12, 2, 0, 2, 10, 40, 30, 2, 30, -1, 0, -1, 0, 1, 101, 1}, new int[0]},
				{"\u5996\u738b", new int[] {3, 200, 18, 5, 12, 4, 20, 200, 100, -1, 0, -1, 0, -1, 0, 1, 101, 2}, new int[] {1}}};
		out.writeInt(monsters.length);
		for (Object[] monster : monsters) {
			writeText(out, (String)monster[0]);
			for (int value : (int[])monster[1]) {
				out.writeInt(value);
			}
			int[] skillIds = (int[])monster[2];
			out.writeInt(skillIds.length);
			for (int value : skillIds) {
				out.writeInt(value);
			}
		}
		out.close();

		String[][] people = {{"\u6751\u957f", "\u6b22\u8fce\u6765\u5230\u9752\u77f3\u6751\u3002", "\u6751\u5916\u5f88\u5371\u9669,\u8bf7\u5c0f\u5fc3\u3002",
				"\u5996\u738b\u5c31\u5728\u5c71\u6d1e\u91cc,\u5f80\u53f3\u8d70\u5c31\u5230\u4e86\u3002", "\u62dc\u6258\u4e86,\u5e74\u8f7b\u4eba\u3002"},
				{"\u730e\u4eba", "\u5c71\u6d1e\u91cc\u7684\u5f13\u624b\u4f1a\u8fdc\u8fdc\u5730\u5c04\u7bad\u3002"}};
		List<String> lines = new ArrayList<>();
		out = open("bin/npc.bin");
		out.writeInt(people.length);
		for (String[] person : people) {
			writeText(out, person[0]);
			out.writeInt(lines.size());
			for (int i = 1; i < person.length; ++i) {
				lines.add(person[i]);
			}
		}
		// per townsperson: name, sprite, dialog group, way of moving (above 1 walks)
		int[][] townsfolk = {{0, 0, 0, 0}, {1, 0, 2, 2}};
		out.writeInt(townsfolk.length);
		for (int[] person : townsfolk) {
			for (int value : person) {
				out.writeInt(value);
			}
		}
		int[][] groups = {{0, 1}, {2, 3}, {4, 4}}; // first and last line of each group
		out.writeInt(groups.length);
		for (int[] group : groups) {
			out.writeInt(group[0]);
			out.writeInt(group[1]);
		}
		out.close();
		textFile("bin/npcdialog", lines.toArray(new String[0]));

		// target map, x, y, facing, story step needed (-1 none), story step from which it leads to the other map,
		// the other map, sprite; then the message
		out = open("bin/exit.bin");
		Object[][] exits = {
				{new int[] {1, 60, 175, 1, 12, -1, 0, 97}, "\u5148\u548c\u6751\u957f\u8c08\u8c08\u5427\u3002"},
				{new int[] {0, 700, 175, 0, -1, -1, 0, 97}, ""}};
		out.writeInt(exits.length);
		for (Object[] exit : exits) {
			for (int value : (int[])exit[0]) {
				out.writeInt(value);
			}
			writeText(out, (String)exit[1]);
		}
		out.close();
	}

	// ---- maps: see GameMap.loadMap ----
	static final int TILE = 16;

	// collision: 1 solid, 2 a ledge to stand on; spawns: kind (0 monster, 1 boss, 2 townsperson, 3 exit),
	// x, y, width, height, id, monster id, facing
	static void map(int id, int cols, int[][] solids, int[][] ledges, int[][] spawns) throws IOException {
		int rows = 13;
		short[][] collision = new short[rows][cols];
		for (short[] row : collision) {
			java.util.Arrays.fill(row, (short)-1);
		}
		for (int[] block : solids) {
			for (int r = block[1]; r <= block[3]; ++r) {
				for (int c = block[0]; c <= block[2]; ++c) {
					collision[r][c] = 1;
				}
			}
		}
		for (int[] ledge : ledges) {
			for (int c = ledge[0]; c <= ledge[2]; ++c) {
				collision[ledge[1]][c] = 2;
			}
		}
		DataOutputStream out = open("map/" + id + ".map");
		out.writeInt(1);
		out.writeUTF("tileset");
		out.writeByte(0);
		// tile images: 0 the sky, 1 a solid block, 2 a ledge
		String[][] sets = {{"0.png", "1.png", "2.png"}, {}};
		for (String[] set : sets) {
			out.writeUTF("set");
			out.writeShort(set.length);
			for (int i = 0; i < set.length; ++i) {
				out.writeShort(i);
				out.writeUTF(set[i]);
				out.writeInt(0);
			}
		}
		out.writeUTF("map");
		out.writeInt(cols);
		out.writeInt(rows);
		out.writeByte(TILE);
		out.writeByte(TILE);
		out.writeByte(2);
		out.writeByte(0);
		out.writeByte(0);
		out.writeByte(-6);
		for (int r = 0; r < rows; ++r) {
			for (int c = 0; c < cols; ++c) {
				out.writeShort(collision[r][c] == -1 ? -1 : collision[r][c]);
			}
		}
		out.writeByte(-6);
		for (int r = 0; r < rows; ++r) {
			for (int c = 0; c < cols; ++c) {
				out.writeShort(collision[r][c]);
			}
		}
		List<int[]> blocks = new ArrayList<>();
		for (int r = 0; r < rows; ++r) {
			for (int c = 0; c < cols; ++c) {
				if (collision[r][c] > 0) {
					blocks.add(new int[] {c * TILE, (r + 1) * TILE, collision[r][c] + 1});
				}
			}
		}
		// object layers in order: the sky, back, middle (the blocks), effect, front; y is an object's bottom
		int[][][] layers = {{{88, 208, 1}}, {}, blocks.toArray(new int[0][]), {}, {}};
		for (int[][] layer : layers) {
			out.writeByte(-5);
			out.writeInt(layer.length);
			for (int[] object : layer) {
				out.writeShort(object[0]);
				out.writeShort(object[1]);
				out.writeShort(object[2]);
			}
		}
		out.writeByte(-4);
		out.writeBoolean(true);
		out.writeInt(spawns.length);
		String[] keys = {"id", "monster", "facing", "group"};
		for (int i = 0; i < spawns.length; ++i) {
			int[] spawn = spawns[i];
			out.writeShort(i);
			out.writeShort(spawn[1]);
			out.writeShort(spawn[2]);
			out.writeShort(spawn[3]);
			out.writeShort(spawn[4]);
			out.writeByte(spawn[0]);
			out.writeInt(keys.length);
			int[] values = {spawn[5], spawn[6], spawn[7], 0};
			for (int k = 0; k < keys.length; ++k) {
				out.writeUTF(keys[k]);
				out.writeUTF(String.valueOf(values[k]));
			}
		}
		out.writeByte(0);
		out.close();
	}

	static void maps() throws IOException {
		// map 0: the village. The ground has a hole at columns 40-41; a wall stands at column 22.
		map(0, 48, new int[][] {{0, 11, 39, 12}, {42, 11, 47, 12}, {22, 8, 22, 10}}, new int[][] {{26, 7, 29}},
				new int[][] {
						{2, 96, 120, 80, 56, 0, 0, 1}, // townsperson 0
						{0, 400, 136, 120, 40, 0, 0, 0}, // monster 0: a flower spirit, past the wall
						{3, 736, 112, 32, 64, 0, 0, 0}}); // exit 0 to map 1, after story step 12
		// map 1: the cave, with an archer and the boss
		map(1, 40, new int[][] {{0, 11, 39, 12}}, new int[][] {},
				new int[][] {
						{3, 0, 112, 32, 64, 1, 0, 0}, // exit 1 back to map 0
						{2, 64, 120, 100, 56, 1, 0, 0}, // townsperson 1, a hunter who walks to and fro
						{0, 200, 136, 100, 40, 0, 1, 0}, // monster 0: an archer
						{1, 440, 112, 160, 64, 2, 2, 0}}); // boss 2: the demon king
		for (int i = 0; i < 3; ++i) {
			png("tile/" + i + ".png", i == 0 ? 176 : TILE, i == 0 ? 208 : (i == 1 ? TILE : 6), new int[] {0x6fa8dc, 0x8b5a2b, 0xc08040}[i]);
		}
	}

	// ---- sprites: see ResourceLoader.load ----
	// regions: x, y, width, height, anchor x, anchor y; rects: body then attack from the anchor; animations: frame lists
	static void sprite(String path, int width, int height, int rgb, short[][] frames, short[][] rects, int[][] animations) throws IOException {
		DataOutputStream out = open(path + ".spr");
		out.writeByte(frames.length);
		for (int i = 0; i < frames.length; ++i) {
			for (short value : frames[i]) {
				out.writeShort(value);
			}
			for (short value : rects[i]) {
				out.writeShort(value);
			}
		}
		out.writeByte(animations.length);
		for (int[] animation : animations) {
			out.writeByte(animation.length);
			for (int frame : animation) {
				out.writeByte(frame);
			}
		}
		out.close();
		png(path + ".png", width, height, rgb);
	}

	static short[] s(int... values) {
		short[] result = new short[values.length];
		for (int i = 0; i < values.length; ++i) {
			result[i] = (short)values[i];
		}
		return result;
	}

	// a one-region sprite: every frame shows the whole image, anchored at its bottom middle
	static void plain(String path, int width, int height, int rgb, int[] frameCounts, int attackAnimation) throws IOException {
		int total = 0;
		for (int count : frameCounts) {
			total += count;
		}
		short[][] frames = new short[total][];
		short[][] rects = new short[total][];
		int[][] animations = new int[frameCounts.length][];
		int frame = 0;
		for (int a = 0; a < frameCounts.length; ++a) {
			animations[a] = new int[frameCounts[a]];
			for (int f = 0; f < frameCounts[a]; ++f) {
				animations[a][f] = frame;
				frames[frame] = s(0, 0, width, height, width / 2, height - 1);
				boolean striking = a == attackAnimation && f == frameCounts[a] / 2;
				rects[frame] = s(-width / 2 + 2, -height + 1, width - 4, height, striking ? -width / 2 - 24 : 0, -height * 3 / 4, striking ? 24 : 0, height / 2);
				++frame;
			}
		}
		sprite(path, width, height, rgb, frames, rects, animations);
	}

	static void sprites() throws IOException {
		// the hero: stand, walk, jump, crouch, hurt, dead, jump attack, two skills, two attacks; one image with four shapes
		int[] counts = {2, 4, 6, 1, 3, 4, 3, 4, 4, 4, 4};
		int[] shapes = {0, 0, 0, 1, 0, 3, 2, 2, 2, 2, 2};
		short[][] regions = {s(0, 0, 20, 54, 10, 53), s(20, 18, 20, 36, 10, 35), s(40, 0, 44, 54, 34, 53), s(84, 38, 54, 16, 27, 15)};
		List<short[]> frames = new ArrayList<>();
		List<short[]> rects = new ArrayList<>();
		int[][] animations = new int[counts.length][];
		for (int a = 0; a < counts.length; ++a) {
			animations[a] = new int[counts[a]];
			for (int f = 0; f < counts[a]; ++f) {
				animations[a][f] = frames.size();
				frames.add(regions[shapes[a]]);
				boolean striking = shapes[a] == 2 && f == 1; // one striking frame: one hit a swing
				int top = shapes[a] == 1 ? -36 : -54;
				rects.add(s(-10, top, 20, -top, striking ? -34 : 0, -44, striking ? 34 : 0, 24));
			}
		}
		sprite("role/0", 138, 54, 0x2050c0, frames.toArray(new short[0][]), rects.toArray(new short[0][]), animations);
		// monsters: stand, walk, attack, hurt, hurt, -, die, skill
		int[] monsterCounts = {6, 2, 4, 2, 2, 1, 3, 4};
		plain("monster/0", 30, 30, 0xd04080, monsterCounts, 2);
		plain("monster/1", 24, 44, 0x806020, monsterCounts, 2);
		plain("monster/2", 48, 64, 0x600000, monsterCounts, 2);
		plain("npc/0", 20, 50, 0x20a040, new int[] {2, 2}, -1);
		plain("other/97", 24, 48, 0x8040c0, new int[] {2}, -1); // an exit
		plain("other/98", 40, 10, 0xffe000, new int[] {6}, -1); // level up
		plain("other/99", 12, 12, 0xffffff, new int[] {2}, -1); // talk bubble
		plain("other/100", 16, 16, 0xff2020, new int[] {3}, -1); // hit
		plain("other/101", 12, 6, 0xff8000, new int[] {2}, -1); // a shot
		plain("other/102", 60, 60, 0xfff0c0, new int[] {5}, -1); // a story effect
	}

	// ---- blank placeholder images ----
	static void images() throws IOException {
		png("menu/13.png", 176, 208, 0x203060);
		for (int i = 25; i <= 32; ++i) {
			png("menu/" + i + ".png", 78, 16, 0x405080);
		}
		int[][] logo = {{120, 60}, {176, 20}, {100, 40}, {120, 80}, {120, 80}, {120, 80}, {60, 20}, {60, 20}, {60, 20}, {60, 20}, {120, 80}};
		for (int i = 0; i < logo.length; ++i) {
			png("logomenu/" + i + ".png", logo[i][0], logo[i][1], 0x505050 + i * 0x101010);
		}
		png("head/0.png", 40, 40, 0x2050c0);
	}

	// ---- silent music: a MIDI file of one empty track ----
	static void music() throws IOException {
		for (int i = 0; i < 2; ++i) {
			DataOutputStream out = open("music/" + i + ".mid");
			out.writeBytes("MThd");
			out.writeInt(6);
			out.writeShort(0);
			out.writeShort(1);
			out.writeShort(96);
			out.writeBytes("MTrk");
			out.writeInt(4);
			out.write(new byte[] {0, (byte)0xff, 0x2f, 0});
			out.close();
		}
	}
}
