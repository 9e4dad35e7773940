import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The canvas and the loop: each frame the current screen steps and paints; keys and pointer presses go to it.
public final class Game extends Canvas implements Runnable {
	private GameMIDlet midlet;
	public boolean running = true;
	// the screen that gets the frames and the keys; null while game.loader loads the next one
	public DialogBase screen;
	public MenuScreen menu;
	public GameScene player;
	public LoadingScreen loader;
	public Button[] dialogs;
	public Image[] iconImages = new Image[40];
	public Image[] effectImages = new Image[10];
	public Image[] uiImages = new Image[11];
	public Image[] skillImages = new Image[10];
	public Image[] headImages = new Image[10];
	public int musicId;
	public boolean musicEnabled;
	public Player music;

	public Game(GameMIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		DialogBase.game = this;
		DialogBase.texts = TextRenderer.instance().readFile("bin/texts");
		menu = new MenuScreen();
		player = new GameScene();
		loader = new LoadingScreen();
		screen = menu;
		menu.changeState((byte)-1, (byte)50);
	}

	public final void run() {
		while (running) {
			long start = System.currentTimeMillis();
			// The step runs under the canvas lock that paint and the key and pointer handlers also
			// take, so a screen never changes while it steps or paints.
			synchronized (this) {
				if (screen != null) {
					screen.update();
				} else {
					loader.update();
				}

				// Counts every frame, also the frames spent loading.
				++GameConstants.tickCount;
			}

			repaint();
			serviceRepaints();
			// Aims at one frame every 80 ms; a frame that took 75 ms still sleeps 10, so the loop
			// always yields at least 10 ms.
			long wait = 80 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 10 ? wait : 10);
			} catch (InterruptedException e) {
			}
		}
	}

	protected final synchronized void paint(Graphics g) {
		DialogBase.graphics = g;
		g.setClip(0, 0, getWidth(), getHeight());
		// the game draws 176x208; the rest of the canvas stays black
		g.setColor(0);
		g.fillRect(0, 208, getWidth(), getHeight() - 208);
		if (screen != null) {
			screen.paint();
		} else {
			loader.paint(g);
		}
	}

	protected final synchronized void keyPressed(int keyCode) {
		if (screen != null) {
			// The key code is stored on the screen first, because keyPressed reads it from there.
			screen.setKeyCode(keyCode);
			screen.keyPressed();
		}
	}

	protected final synchronized void keyReleased(int keyCode) {
		if (screen != null) {
			screen.keyReleased();
		}
	}

	protected final synchronized void pointerPressed(int x, int y) {
		if (screen != null) {
			screen.setScrollPos(x, y);
			screen.pointerPressed();
		}
	}

	protected final synchronized void pointerReleased(int x, int y) {
		if (screen != null) {
			// A lifted pointer ends the press the same way a released key does.
			screen.keyReleased();
		}
	}

	protected final synchronized void showNotify() {
		if (screen != null) {
			// Called when the canvas is shown again, so the screen can pick up where it stopped.
			screen.resume();
		}
	}

	// makes the player for music track musicId, to play the given number of times (-1 for ever); silent where the device has no player
	public final void playMusic(int loops) {
		// The old player is closed before a new one is made, so at most one is held.
		if (music != null) {
			music.close();
			music = null;
		}

		try {
			InputStream input = this.getClass().getResourceAsStream("/music/" + musicId + ".mid");
			music = Manager.createPlayer(input, "audio/midi");
			music.realize();
			music.setLoopCount(loops);
		} catch (Exception e) {
			// Any failure leaves music null, so startMusic and stopMusic then do nothing.
			music = null;
		}
	}

	public final void startMusic() {
		try {
			if (music != null) {
				music.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void stopMusic() {
		try {
			if (music != null) {
				music.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// asks the host to open the address of the MIDlet property More-Games-URL
	public final void openWebsite() {
		try {
			midlet.platformRequest(midlet.getAppProperty("More-Games-URL"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void quit() {
		// The loop in run stops after the frame it is in.
		running = false;
		if (music != null) {
			music.close();
		}

		midlet.notifyDestroyed();
	}
}
