import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the host starts: it shows the game's canvas and runs its loop.
public final class GameMIDlet extends MIDlet {
	private Game game;

	protected final void startApp() {
		if (game == null) {
			game = new Game(this);
			Display.getDisplay(this).setCurrent(game);
			new Thread(game).start();
		} else if (game.musicEnabled) {
			game.startMusic();
		}
	}

	protected final void pauseApp() {
		game.stopMusic();
	}

	protected final void destroyApp(boolean unconditional) {
		game.running = false;
	}
}
