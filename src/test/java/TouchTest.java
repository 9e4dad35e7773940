/*
 * Checks that taps on the 176x208 screen act as keys: on the music prompt and the main menu, then
 * in play, where side areas walk, the top middle area jumps, a tap on the hero attacks or talks,
 * and the bottom corners open the status screen and the system menu. touch() presses and releases
 * at one point and lets one frame run; the walk is tested with a press held across frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Pointer presses in the touch areas of each screen act as its keys; the tests run in order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest extends GameTest {
	private static void touch(int x, int y) throws InterruptedException {
		game.pointerPressed(x, y);
		game.pointerReleased(x, y);
		frames(1);
	}

	@Test
	public void test1TheTitleAndTheMainMenuTakeTaps() throws Exception {
		start();
		waitFor(new Condition() { public boolean met() { return game.menu.mode == 51; } });
		touch(150, 190);
		assertEquals("the right soft key area answers no", 52, game.menu.mode);
		waitFor(new Condition() { public boolean met() { return game.menu.mode == 0; } });
		touch(88, 100);
		assertEquals(1, game.menu.mode);
		// A tap on a menu row first moves the cursor there, row 2 at y 120; the tap at y 145 then
		// opens menu mode 3, and (150, 190) goes back.
		touch(120, 120);
		assertEquals("the third item: more games", 2, game.menu.scrollY);
		touch(120, 145);
		assertEquals(3, game.menu.mode);
		touch(150, 190);
		assertEquals(1, game.menu.mode);
		touch(120, 190);
		assertEquals("the sixth item: about", 5, game.menu.mode);
		touch(150, 190);
		assertEquals(1, game.menu.mode);
	}

	@Test
	public void test2InPlayTapsTalkAttackWalkJumpAndOpenTheScreens() throws Exception {
		startNewGame();
		place(100, 175);
		// The press is held across three frames, so the walk keeps going until the release.
		game.pointerPressed(60, 100);
		frames(3);
		assertEquals("pressing the left area walks left", 1, hero.state);
		assertTrue(hero.posX < 100);
		game.pointerReleased(60, 100);
		frames(2);
		assertEquals("the release stops him", 0, hero.state);
		game.pointerPressed(120, 100);
		// A press at x 120 puts the hero into state 15 at once.
		assertEquals(15, hero.state);
		game.pointerReleased(120, 100);
		frames(2);
		touch(80, 20);
		assertEquals("the top middle area jumps", 2, hero.state);
		frames(30);
		// The tap is placed 20 pixels above the sprite's anchor so that it lands on the hero after
		// the jump.
		touch(hero.sprite.getX(), hero.sprite.getY() - 20);
		assertEquals("tapping the hero attacks", 9, hero.state);
		frames(10);
		// (10, 190) opens the status screen in mode 40; (150, 190) closes it and, pressed again,
		// opens the system menu in mode 32.
		touch(10, 190);
		assertEquals(40, game.player.mode);
		touch(150, 190);
		assertEquals(0, game.player.mode);
		touch(150, 190);
		assertEquals(32, game.player.mode);
		press(RIGHT_SOFT);
		place(110, 175);
		hold(javax.microedition.lcdui.Canvas.KEY_NUM6, 7);
		frames(2);
		touch(hero.sprite.getX(), hero.sprite.getY() - 20);
		assertEquals("tapping the hero by the elder talks", 5, game.player.mode);
		int index = DialogBase.script.index;
		touch(88, 180);
		// Either the script moved on or the dialog closed; both show that the tap was taken.
		assertTrue("a tap turns the dialog's page", DialogBase.script.index > index || game.player.mode != 5);
	}
}
