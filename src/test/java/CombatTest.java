import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Fights on map 0 with the flower spirit, which fights up close.
public class CombatTest extends GameTest {
	private static Monster flower;

	@BeforeClass
	public static void setUp() throws Exception {
		startNewGame();
		flower = (Monster)game.player.gameMap.monsters.elementAt(0);
	}

	@Before
	public void aliveAndWell() throws Exception {
		synchronized (game) {
			hero.maxHp = hero.hp = 9999;
			flower.isDead = false;
			flower.reset();
		}
	}

	// the hero next to the flower, facing it, presses 5 until a blow lands
	private static void strike() throws InterruptedException {
		place(420, 175);
		synchronized (game) {
			hero.setFacing(GameConstants.faceRight);
			flower.patrolX = 445;
		}
		int hp = flower.hp;
		for (int i = 0; i < 40 && flower.hp == hp; ++i) {
			press(FIRE);
		}
	}

	@Test
	public void aMonsterHitUntilItDiesGivesExperienceAndGoldThenComesBack() throws Exception {
		int level = hero.level;
		int exp = hero.exp;
		int gold = hero.gold;
		strike();
		assertTrue("a blow takes HP", flower.hp < flower.maxHp);
		for (int i = 0; i < 20 && flower.isAlive(); ++i) {
			strike();
		}
		assertFalse(flower.isAlive());
		waitFor(new Condition() { public boolean met() { return flower.isDead; } });
		assertTrue("more experience", hero.level > level || hero.exp > exp);
		assertTrue(hero.gold > gold);
		int[] notice = (int[])game.player.pointHistory.lastElement();
		assertEquals("the gold notice", 1, notice[0]);
		synchronized (game) {
			flower.deathTime -= GameConstants.respawnDelay;
		}
		waitFor(new Condition() { public boolean met() { return !flower.isDead; } });
		assertEquals("back, whole", flower.maxHp, flower.hp);
	}

	@Test
	public void enoughExperienceRaisesTheLevelAndRefills() throws Exception {
		synchronized (game) {
			hero.level = 1;
			hero.exp = 0;
			hero.expToNext = Combat.calcExpNeeded(1);
			hero.maxHp = 100;
			hero.hp = 50;
			hero.mp = 0;
			flower.hp = 1;
		}
		int attack = hero.attack;
		strike();
		waitFor(new Condition() { public boolean met() { return hero.level == 2; } });
		assertEquals(100 + hero.hpGrowth, hero.maxHp);
		assertEquals("HP refilled", hero.maxHp, hero.hp);
		assertEquals("MP refilled", hero.maxMp, hero.mp);
		assertEquals(attack + hero.attackGrowth, hero.attack);
		assertEquals(Combat.calcExpNeeded(2), hero.expToNext);
		assertEquals("the level-up effect shows", 1, hero.levelUpEffect);
	}
}
