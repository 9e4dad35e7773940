import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Draws texts of glyph codes; /bin/font holds the characters of the codes in order.
public final class TextRenderer {
	private static TextRenderer renderer;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private String glyphs;

	private TextRenderer() {
		try {
			DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/bin/font"));
			glyphs = stream.readUTF();
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static TextRenderer instance() {
		if (renderer == null) {
			renderer = new TextRenderer();
		}

		return renderer;
	}

	// each file holds a count, then each text as a count of glyph codes and the codes
	public final int[][] readFile(String path) {
		int[][] texts = new int[0][];
		try {
			InputStream input = this.getClass().getResourceAsStream("/" + path);
			DataInputStream stream = new DataInputStream(input);
			texts = new int[stream.readInt()][];
			for (int i = 0; i < texts.length; ++i) {
				texts[i] = readText(stream);
			}

			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return texts;
	}

	// one text: a count of glyph codes, then the codes
	public static int[] readText(DataInputStream stream) throws IOException {
		int[] text = new int[stream.readShort()];
		for (int i = 0; i < text.length; ++i) {
			text[i] = stream.readShort();
		}

		return text;
	}

	public final int measure(int[] text) {
		int width = 0;
		for (int i = 0; i < text.length; ++i) {
			width += font.charWidth(glyphs.charAt(text[i]));
		}

		return width;
	}

	// splits a text into lines that fit the width less the panels' margins; the glyph of '\n' breaks a line
	public final int[][] wrapText(int[] text, int width) {
		Vector lines = new Vector();
		if (text != null) {
			int start = 0;
			int lineWidth = 0;
			for (int i = 0; i <= text.length; ++i) {
				boolean end = i == text.length || glyphs.charAt(text[i]) == '\n';
				int charWidth = end ? 0 : font.charWidth(glyphs.charAt(text[i]));
				if (end || lineWidth + charWidth > width - 10) {
					int[] line = new int[i - start];
					System.arraycopy(text, start, line, 0, line.length);
					lines.addElement(line);
					start = end ? i + 1 : i;
					lineWidth = 0;
				}

				lineWidth += charWidth;
			}
		}

		int[][] result = new int[lines.size()][];
		lines.copyInto(result);
		return result;
	}

	// style 1 draws an edge of the second colour under the text
	public final void drawLabel(Graphics g, int[] text, int x, int y, int color, int edgeColor, int anchor, int style) {
		if (text == null) {
			return;
		}

		if ((anchor & Graphics.HCENTER) != 0) {
			x -= measure(text) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= measure(text);
		}

		if ((anchor & Graphics.VCENTER) != 0) {
			y -= font.getHeight() / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= font.getHeight();
		}

		g.setFont(font);
		for (int i = 0; i < text.length; ++i) {
			char glyph = glyphs.charAt(text[i]);
			if (style == 1) {
				g.setColor(edgeColor);
				g.drawChar(glyph, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			}

			g.setColor(color);
			g.drawChar(glyph, x, y, Graphics.TOP | Graphics.LEFT);
			x += font.charWidth(glyph);
		}
	}

	public final void drawLines(Graphics g, int[][] lines, int x, int y, int color, int edgeColor, int anchor, int style) {
		for (int i = 0; i < lines.length; ++i) {
			drawLabel(g, lines[i], x, y + i * GameConstants.lineHeight, color, edgeColor, anchor, style);
		}
	}
}
