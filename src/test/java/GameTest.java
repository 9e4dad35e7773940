import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

// Starts the real GameMIDlet once per test class in MicroEmulator's headless host, in this JVM's class loader,
// and drives it as a player does: keys and pointer presses, then the game's own state is read.
public abstract class GameTest {
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;
	public static final int FIRE = Canvas.KEY_NUM5;

	protected static Game game;

	protected static void start() throws Exception {
		// --usesystemclassloader loads GameMIDlet through this JVM's loader, so the tests read the
		// same static fields the running game writes.
		Headless.main(new String[] {"--usesystemclassloader", "--quiet", "GameMIDlet", "--propertiesjad", "game.jad"});
		// Waits up to 200 × 50 ms = 10 s for the game to publish itself. If it never does, game
		// stays null.
		for (int i = 0; i < 200 && DialogBase.game == null; ++i) {
			Thread.sleep(50);
		}
		game = DialogBase.game;
	}

	// through the logo and the splash screens to the main menu, music off
	protected static void startAtMenu() throws Exception {
		start();
		waitFor(new Condition() { public boolean met() { return game.menu.mode == 51; } });
		press(RIGHT_SOFT);
		waitFor(new Condition() { public boolean met() { return game.menu.mode == 0; } });
		press(FIRE);
	}

	// Start game from the main menu, then through the story's opening to free play on map 0
	protected static void startNewGame() throws Exception {
		// game is static, so once it is set, later calls skip the start-up and expect to be on the
		// main menu.
		if (game == null) {
			startAtMenu();
		}
		waitFor(new Condition() { public boolean met() { return game.screen == game.menu && game.menu.mode == 1; } });
		while (game.menu.scrollY != 0) {
			press(Canvas.KEY_NUM2);
		}
		press(FIRE);
		waitFor(new Condition() { public boolean met() { return game.screen == game.player; } });
		// Fire answers mode 5, and other modes just run a frame. After at most 400 rounds the
		// assert below decides.
		for (int i = 0; i < 400 && !(game.player.mode == 0 && DialogBase.script.index == 9); ++i) {
			if (game.player.mode == 5) {
				press(FIRE);
			} else {
				frames(1);
			}
		}
		assertEquals(0, game.player.mode);
		hero = game.player.gameMap.player;
	}

	protected static Player hero;

	// through game.loader to a map, the hero at (x, y)
	protected static void goToMap(final int map, int x, int y) throws InterruptedException {
		// Under the lock, so the loader sees the map and the position together.
		synchronized (game) {
			DialogBase.currentMap = map;
			DialogBase.heroX = x;
			DialogBase.heroY = y;
			game.loader.changeScene(game.player, (byte)3, (byte)0);
		}
		waitFor(new Condition() { public boolean met() { return game.screen == game.player && game.player.mode == 0 && DialogBase.currentMap == map; } });
		hero = game.player.gameMap.player;
	}

	// puts the hero, standing, at a place of the map, the camera on him
	protected static void place(int x, int y) throws InterruptedException {
		synchronized (game) {
			GameMap map = game.player.gameMap;
			hero.setPosition(x, y);
			hero.setAction((byte)0);
			int[] view = map.clampScroll(x, y);
			map.viewX = view[0];
			map.viewY = view[1];
		}
		// Two frames let the game take in the new position before a test reads it.
		frames(2);
	}

	protected interface Condition {
		boolean met();
	}

	protected static void waitFor(Condition condition) throws InterruptedException {
		waitFor(condition, 10);
	}

	// for what the game does by chance, as a boss choosing its skill, a longer wait
	protected static void waitFor(Condition condition, int seconds) throws InterruptedException {
		// 40 polls of 25 ms per second, so the default 10 s is 400 polls.
		for (int i = 0; i < seconds * 40; ++i) {
			if (met(condition)) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("the game did not get there");
	}

	// read between frames, so that what one frame does is seen whole
	private static boolean met(Condition condition) {
		synchronized (game) {
			return condition.met();
		}
	}

	// waits for the game to run the frames; gives up once its loop has ended
	protected static void frames(int count) throws InterruptedException {
		int end = GameConstants.tickCount + count;
		while (GameConstants.tickCount < end && game.running) {
			Thread.sleep(10);
		}
	}

	protected static void press(int key) throws InterruptedException {
		game.keyPressed(key);
		game.keyReleased(key);
		// At least one frame acts on the key before the caller reads the state.
		frames(1);
	}

	protected static void hold(int key, int frameCount) throws InterruptedException {
		game.keyPressed(key);
		frames(frameCount);
		game.keyReleased(key);
		frames(1);
	}

	protected static void tap(int x, int y) throws InterruptedException {
		game.pointerPressed(x, y);
		frames(1);
	}
}
