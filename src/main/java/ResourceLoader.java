/*
 * Reads one sprite's binary description and its image into a SpriteData, and can keep the result
 * in a static table keyed by path and index. A cached load returns the stored object for that key.
 * The .spr stream holds a frame count, then six region shorts and eight rectangle shorts per
 * frame. Then come an animation count and, per animation, a byte length and that many frame
 * indices.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// Reads sprite data: <path>/<index>.spr describes the frames of the image <path>/<index>.png.
public final class ResourceLoader {
	private static Hashtable cache = new Hashtable();

	public static SpriteData load(String path, boolean cached, byte index) throws IOException {
		String name = path + "/" + index;
		// An uncached load neither reads nor fills the table, so each such call builds a new
		// SpriteData.
		if (cached && cache.containsKey(name)) {
			return (SpriteData)cache.get(name);
		}

		InputStream input = ResourceLoader.class.getResourceAsStream(name + ".spr");
		if (input == null) {
			throw new IOException(name + ".spr");
		}

		DataInputStream stream = new DataInputStream(input);
		SpriteData data = new SpriteData();
		int count = stream.readByte();
		data.frames = new short[count][6];
		data.rects = new short[count][8];
		for (int i = 0; i < count; ++i) {
			for (int j = 0; j < 6; ++j) {
				data.frames[i][j] = stream.readShort();
			}

			for (int j = 0; j < 8; ++j) {
				data.rects[i][j] = stream.readShort();
			}
		}

		count = stream.readByte();
		data.animations = new byte[count][];
		for (int i = 0; i < count; ++i) {
			data.animations[i] = new byte[stream.readByte()];
			stream.readFully(data.animations[i]);
		}

		stream.close();
		// The image is read only after the stream is closed; if it fails, the exception leaves the
		// load before anything is stored in the table.
		data.image = Image.createImage(name + ".png");
		if (cached) {
			cache.put(name, data);
		}

		return data;
	}
}
