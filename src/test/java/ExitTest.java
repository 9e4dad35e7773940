/*
 * Moves to main menu item 6, whose fire opens mode 6; the right soft key goes back to the list in
 * mode 1, fire reopens it, and the left soft key stops the game loop and has the host end the
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameTest {
	@Test
	public void exitAsksFirstThenEndsTheMIDlet() throws Exception {
		startAtMenu();
		while (game.menu.scrollY != 6) {
			press(Canvas.KEY_NUM2);
		}
		press(FIRE);
		assertEquals(6, game.menu.mode);
		press(RIGHT_SOFT);
		assertEquals("the right soft key goes back", 1, game.menu.mode);
		press(FIRE);
		assertEquals(6, game.menu.mode);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
		press(LEFT_SOFT);
		assertFalse(game.running);
		assertFalse("the host has ended the MIDlet", MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
	}
}
