/*
 * Both ways a game ends are followed to the main menu: the hero put at x 656 falls out of the map,
 * or the flower wears his HP down. Player mode 99 comes before the menu, and each test ends on
 * menu mode 1, which startNewGame waits for before the next new game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

	@Test
	public void aMonsterStrikesTheHeroUntilHeDiesThenTheMainMenu() throws Exception {
		startNewGame();
		final Monster flower = (Monster)game.player.gameMap.monsters.elementAt(0);
		place(425, 175);
		synchronized (game) {
			hero.maxHp = hero.hp = 9999;
			flower.patrolX = 450;
		}
		waitFor(new Condition() { public boolean met() { return hero.hp < 9999; } });
		assertTrue(hero.inBattle);
		synchronized (game) {
			// At HP 1 the next blow kills him; state 7 comes before mode 99.
			hero.hp = 1;
		}
		waitFor(new Condition() { public boolean met() { return hero.state == 7; } });
		waitFor(new Condition() { public boolean met() { return game.player.mode == 99; } });
		waitFor(new Condition() { public boolean met() { return game.screen == game.menu; } });
		assertEquals(1, game.menu.mode);
	}
}
