/*
 * The listener added in setUp catches the messages the host shows, which is how the more-games
 * request is seen. choose moves down with 8 until the item is highlighted and presses fire; item 1
 * opens mode 2, items 3 to 5 the modes of the same number, and the right soft key returns each to
 * mode 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// The main menu's items; each test starts and ends on the main menu.
public class MenuTest extends GameTest {
	/**
	 * Set by the listener to the message's title then text; cleared before the request that is
	 * waited for.
	 */
	private static String request;

	@BeforeClass
	public static void setUp() throws Exception {
		// Added before the MIDlet starts, so no message from the menu is missed.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				request = title + " " + text;
			}
		});
		startAtMenu();
	}

	private static void choose(int item) throws InterruptedException {
		while (game.menu.scrollY != item) {
			press(Canvas.KEY_NUM8);
		}
		press(FIRE);
	}

	@Test
	public void upAndDownCycleTheSevenItems() throws Exception {
		assertEquals(1, game.menu.mode);
		int start = game.menu.scrollY;
		// With seven items, down one then up two lands one above the start: from 0, to 1, then to
		// 6.
		press(Canvas.KEY_NUM8);
		assertEquals((start + 1) % 7, game.menu.scrollY);
		press(Canvas.KEY_NUM2);
		press(Canvas.KEY_NUM2);
		assertEquals((start + 6) % 7, game.menu.scrollY);
		for (int i = 0; i < 7; ++i) {
			// -2 moves down as 8 does and -1 up as 2 does; seven presses come round to the same
			// item.
			press(-2);
		}
		assertEquals("down seven times comes round", (start + 6) % 7, game.menu.scrollY);
		press(-1);
		assertEquals((start + 5) % 7, game.menu.scrollY);
	}

	@Test
	public void settingsSwitchMusicAndKeepItGoingBack() throws Exception {
		// The settings screen shows off as player.scrollX 1 and on as 0; fire toggles, going back
		// keeps the choice, and the test ends with music off as it began.
		game.musicEnabled = false;
		choose(3);
		assertEquals(3, game.menu.mode);
		assertEquals("shown as off", 1, game.player.scrollX);
		press(FIRE);
		assertTrue(game.musicEnabled);
		press(FIRE);
		assertFalse(game.musicEnabled);
		press(FIRE);
		assertTrue(game.musicEnabled);
		press(RIGHT_SOFT);
		assertEquals(1, game.menu.mode);
		assertTrue(game.musicEnabled);
		choose(3);
		assertEquals("shown as on", 0, game.player.scrollX);
		press(FIRE);
		press(RIGHT_SOFT);
		assertFalse(game.musicEnabled);
	}

	@Test
	public void helpScrollsAndGoesBack() throws Exception {
		choose(4);
		assertEquals(4, game.menu.mode);
		// The help lines are player.layers[0] and ten show at a time, so scrollX stays at 0 at the
		// top and stops at the line count less 10.
		assertTrue("the help text is longer than the screen", game.player.layers[0].length > 10);
		press(Canvas.KEY_NUM2);
		assertEquals(0, game.player.scrollX);
		press(Canvas.KEY_NUM8);
		press(-2);
		assertEquals(2, game.player.scrollX);
		press(-1);
		assertEquals(1, game.player.scrollX);
		for (int i = 0; i < 30; ++i) {
			press(Canvas.KEY_NUM8);
		}
		assertEquals("stops at the last page", game.player.layers[0].length - 10, game.player.scrollX);
		press(RIGHT_SOFT);
		assertEquals(1, game.menu.mode);
	}

	@Test
	public void aboutScrollsAndGoesBack() throws Exception {
		choose(5);
		assertEquals(5, game.menu.mode);
		frames(1);
		// About scrolls by menu.scrollX over menu.layers[0], and stops at the line count less the
		// lines that fit below originY.
		int visible = (208 - game.menu.originY - 30) / GameConstants.fontHeight;
		assertTrue("the about text is longer than the screen", game.menu.layers[0].length > visible);
		press(Canvas.KEY_NUM8);
		assertEquals(1, game.menu.scrollX);
		press(Canvas.KEY_NUM2);
		press(Canvas.KEY_NUM2);
		assertEquals(0, game.menu.scrollX);
		for (int i = 0; i < 30; ++i) {
			press(-2);
		}
		assertEquals("stops at the last page", game.menu.layers[0].length - visible, game.menu.scrollX);
		press(RIGHT_SOFT);
		assertEquals(1, game.menu.mode);
	}

	@Test
	public void continueWithoutASavedGameSaysSoAndReturns() throws Exception {
		// With no saved game, continue shows mode 2 and returns to the list by itself; chosen
		// again, the right soft key goes straight back.
		assertFalse(SaveData.exists());
		choose(1);
		assertEquals(2, game.menu.mode);
		waitFor(new Condition() { public boolean met() { return game.menu.mode == 1; } });
		choose(1);
		press(RIGHT_SOFT);
		assertEquals(1, game.menu.mode);
	}

	@Test
	public void moreGamesAsksTheHostToOpenTheAddressOfTheJad() throws Exception {
		request = null;
		// Item 2 has the host show a message naming the jad's address, while the menu stays in
		// mode 1.
		choose(2);
		waitFor(new Condition() { public boolean met() { return request != null; } });
		assertTrue(request, request.indexOf("http://localhost:8080/games") >= 0);
		assertEquals(1, game.menu.mode);
	}
}
