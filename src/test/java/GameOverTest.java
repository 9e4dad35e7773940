import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class GameOverTest extends GameTest {
	@Test
	public void fallingOutOfTheMapEndsTheGameThenTheMainMenu() throws Exception {
		startNewGame();
		hero.setPosition(656, 175);
		hero.setAction((byte)0);
		waitFor(new Condition() { public boolean met() { return game.player.mode == 99; } });
		assertFalse(hero.active);
		waitFor(new Condition() { public boolean met() { return game.screen == game.menu; } });
		assertEquals(1, game.menu.mode);
	}
}
