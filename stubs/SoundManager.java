import javax.microedition.lcdui.Graphics;

// Stand-in for the SMS billing service (the prompt to buy the full game). It draws its prompt, takes a soft key
// and finishes; it sends nothing and always answers unpaid.
public final class SoundManager {
	private static SoundManager manager;
	private boolean finished = true;
	private int level;

	public static SoundManager instance() {
		if (manager == null) {
			manager = new SoundManager();
		}

		return manager;
	}

	// starts the prompt, for a hero of the given level
	public final void play(int level) {
		this.level = level;
		finished = false;
	}

	public final void handleKey(int keyCode) {
		if (keyCode == -6 || keyCode == -7) {
			finished = true;
		}
	}

	public final boolean isFinished() {
		return finished;
	}

	public final void draw(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 60, 176, 88);
		g.setColor(16777215);
		g.drawRect(0, 60, 175, 87);
		g.drawString("\u6fc0\u6d3b\u5b8c\u6574\u7248 Lv" + level, 88, 72, Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u672a\u4ed8\u8d39", 88, 100, Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u786e\u5b9a", 2, 206, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("\u8fd4\u56de", 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
