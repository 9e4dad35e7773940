/*
 * Starts the game from scratch and follows the menu modes in order: 50, then 51, where the music
 * prompt waits until the left soft key turns music on, then 52, 53 and 54 on their own, then 0,
 * where fire opens the main menu at mode 1 with the cursor on row 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest extends GameTest {
	@Test
	public void logoThenMusicPromptThenSplashThenPressAKeyThenMainMenu() throws Exception {
		start();
		assertEquals(50, game.menu.mode);
		waitFor(new Condition() { public boolean met() { return game.menu.mode == 51; } });
		frames(5);
		assertEquals("the music prompt waits for an answer", 51, game.menu.mode);
		press(LEFT_SOFT);
		assertTrue(game.musicEnabled);
		assertEquals(52, game.menu.mode);
		waitFor(new Condition() { public boolean met() { return game.menu.mode == 53; } });
		waitFor(new Condition() { public boolean met() { return game.menu.mode == 54; } });
		waitFor(new Condition() { public boolean met() { return game.menu.mode == 0; } });
		assertTrue("the hero is read for a new game", game.player.team.leader.maxHp > 0);
		press(FIRE);
		assertEquals(1, game.menu.mode);
		assertEquals(0, game.menu.scrollY);
	}
}
