/*
 * Each test restores the flower and the hero's HP first, then either lands blows through key
 * presses or calls Combat's formulas directly under the game's lock. Tests that go to map 1 come
 * back to map 0 at x 40, so the flower is again the map's first monster for the next test. Fields
 * changed for a formula check (levels, attack, a reward) are put back inside the same test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Fights on map 0 with the flower spirit, which fights up close.
public class CombatTest extends GameTest {
	private static Monster flower;

	/**
	 * One new game for the whole class, so each test carries on from the map and state the one
	 * before left.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		startNewGame();
	}

	/**
	 * HP of 9999 keeps the flower's blows from ending the game, and reset brings the flower back
	 * even if an earlier test killed it; done under the game's lock so no frame sees half of it.
	 */
	@Before
	public void aliveAndWell() throws Exception {
		synchronized (game) {
			flower = (Monster)game.player.gameMap.monsters.elementAt(0);
			hero.maxHp = hero.hp = 9999;
			flower.isDead = false;
			flower.reset();
		}
	}

	// the hero next to the flower, facing it, presses 5 until a blow lands
	private static void strike() throws InterruptedException {
		place(420, 175);
		synchronized (game) {
			// The flower's patrolX is put 25 px to his right, the side he faces.
			hero.setFacing(GameConstants.faceRight);
			flower.patrolX = 445;
		}
		int hp = flower.hp;
		// Up to 40 presses, each waiting a frame, ending at the first press that changes the
		// flower's HP; if none does the loop just ends, so callers check HP themselves.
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
		// Up to 20 more strikes; isAlive turns false once HP is gone, while isDead is waited for
		// separately.
		for (int i = 0; i < 20 && flower.isAlive(); ++i) {
			strike();
		}
		assertFalse(flower.isAlive());
		waitFor(new Condition() { public boolean met() { return flower.isDead; } });
		assertTrue("more experience", hero.level > level || hero.exp > exp);
		assertTrue(hero.gold > gold);
		boolean goldNotice = false;
		// pointHistory holds int[] notices; one of kind 1 whose amount equals the gold gained is
		// the gold notice.
		for (int i = 0; i < game.player.pointHistory.size(); ++i) {
			int[] notice = (int[])game.player.pointHistory.elementAt(i);
			goldNotice |= notice[0] == 1 && notice[1] == hero.gold - gold;
		}
		assertTrue("the gold notice", goldNotice);
		synchronized (game) {
			// Moving deathTime back by respawnDelay makes the respawn due at once rather than
			// after the full delay.
			flower.deathTime -= GameConstants.respawnDelay;
		}
		waitFor(new Condition() { public boolean met() { return !flower.isDead; } });
		assertEquals("back, whole", flower.maxHp, flower.hp);
	}

	@Test
	public void enoughExperienceRaisesTheLevelAndRefills() throws Exception {
		// A level-1 hero with no experience and a flower at 1 HP, so the next strike kills it and
		// its experience must reach level 2.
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
		// maxHp was set to 100, so level 2 makes it 100 plus hpGrowth; the next test's setup puts
		// HP back to 9999.
		assertEquals(100 + hero.hpGrowth, hero.maxHp);
		assertEquals("HP refilled", hero.maxHp, hero.hp);
		assertEquals("MP refilled", hero.maxMp, hero.mp);
		assertEquals(attack + hero.attackGrowth, hero.attack);
		assertEquals(Combat.calcExpNeeded(2), hero.expToNext);
		assertEquals("the level-up effect shows", 1, hero.levelUpEffect);
	}

	@Test
	public void theArcherShootsAndTheBossCastsItsSkill() throws Exception {
		goToMap(1, 100, 175);
		Monster archer = (Monster)game.player.gameMap.monsters.elementAt(0);
		final Npc boss = (Npc)game.player.gameMap.npcs.elementAt(0);
		// Map 1's first monster, the archer, has attackType 1, unlike the flower; the map's first
		// npc is the boss.
		assertEquals(1, archer.attackType);
		place(215, 175);
		synchronized (game) {
			hero.maxHp = hero.hp = 9999;
		}
		// At x 215 the archer reaches him: a projectile appears, then his HP falls.
		waitFor(new Condition() { public boolean met() { return game.player.gameMap.projectiles.size() > 0; } });
		waitFor(new Condition() { public boolean met() { return hero.hp < 9999; } });
		place(470, 175);
		synchronized (game) {
			hero.hp = 9999;
			// The archer's projectiles are cleared so the next one waited for comes from the boss.
			game.player.gameMap.projectiles.removeAllElements();
		}
		// The boss picks its skill by chance, so aiState 7 gets up to 90 seconds instead of the
		// default 10.
		waitFor(new Condition() { public boolean met() { return boss.aiState == 7; } }, 90);
		waitFor(new Condition() { public boolean met() { return game.player.gameMap.projectiles.size() > 0; } });
		waitFor(new Condition() { public boolean met() { return hero.hp < 9999; } });
		goToMap(0, 40, 175);
	}

	@Test
	public void theBlowThatBeatsTheBossCounts() throws Exception {
		goToMap(1, 100, 175);
		final Npc boss = (Npc)game.player.gameMap.npcs.elementAt(0);
		// 25 px left of the boss's patrolX, facing right, with the boss at 1 HP, so the first blow
		// that lands beats it.
		place(boss.patrolX - 25, 175);
		int exp = hero.exp;
		int level = hero.level;
		synchronized (game) {
			hero.maxHp = hero.hp = 9999;
			hero.setFacing(GameConstants.faceRight);
			boss.hp = 1;
		}
		for (int i = 0; i < 40 && boss.hp > 0; ++i) {
			press(FIRE);
		}
		// Read right after the presses, not waited for: the beating blow itself must have set
		// aiState 6.
		assertEquals("beaten by that blow", 6, boss.aiState);
		assertTrue("its experience", hero.exp > exp || hero.level > level);
		synchronized (game) {
			// The flag records are emptied so later tests start with none.
			DialogBase.flagRecords.removeAllElements();
		}
		goToMap(0, 40, 175);
	}

	@Test
	public void experienceSharesFallWithTheLevelDifference() throws Exception {
		synchronized (game) {
			flower.level = 1;
			// Base 100 against a level-1 monster: hero level 1 gets 100, level 2 gets 60, level 3
			// gets 20, 40 less per level above; at level 9 the share is 1 or 2, not 0.
			for (int level = 1; level <= 3; ++level) {
				hero.level = level;
				assertEquals(new int[] {100, 60, 20}[level - 1], Combat.calcExp(hero, flower, 100));
			}
			hero.level = 9;
			int share = Combat.calcExp(hero, flower, 100);
			assertTrue("far above: one or two", share >= 1 && share <= 2);
			hero.level = 1;
		}
	}

	@Test
	public void goldIsHalvedAgainstALowerMonsterAndNeverNone() throws Exception {
		synchronized (game) {
			flower.level = 1;
			hero.level = 1;
			// Reward index 0: at the same level the full table amount, one level above half of it,
			// and a reward of 1 still gives 1; the table entry is restored afterwards.
			assertEquals(Monster.rewardTable[0], Combat.calcMoney(hero, flower, 0));
			hero.level = 2;
			assertEquals(Monster.rewardTable[0] / 2, Combat.calcMoney(hero, flower, 0));
			int reward = Monster.rewardTable[0];
			Monster.rewardTable[0] = 1;
			assertEquals(1, Combat.calcMoney(hero, flower, 0));
			Monster.rewardTable[0] = reward;
			hero.level = 1;
		}
	}

	@Test
	public void blowsDoAtLeastOneAndCriticalOnesDouble() throws Exception {
		synchronized (game) {
			int attack = hero.attack;
			// With attack 0 a blow still does 1 to 3.
			hero.attack = 0;
			for (int i = 0; i < 50; ++i) {
				int damage = Combat.rollDamage(false, hero, flower);
				assertTrue(damage >= 1 && damage <= 3);
			}
			// An attack 100 above the flower's defence does 81 to 120, a critical 162 to 240; 50
			// rolls each since damage is random.
			hero.attack = flower.defense + 100;
			for (int i = 0; i < 50; ++i) {
				int damage = Combat.rollDamage(false, hero, flower);
				assertTrue(damage >= 81 && damage <= 120);
				damage = Combat.rollDamage(true, hero, flower);
				assertTrue(damage >= 162 && damage <= 240);
			}
			hero.attack = attack;
		}
	}

	@Test
	public void levelUpNeedsTheExperienceAndKeepsWhatIsOver() throws Exception {
		synchronized (game) {
			hero.level = 1;
			hero.expToNext = Combat.calcExpNeeded(1);
			// One short of expToNext fails; expToNext + 7 reaches level 2 and keeps the 7 over as
			// exp.
			hero.exp = hero.expToNext - 1;
			assertFalse(Combat.levelUp(hero));
			assertEquals(1, hero.level);
			hero.exp = hero.expToNext + 7;
			assertTrue(Combat.levelUp(hero));
			assertEquals(2, hero.level);
			assertEquals(7, hero.exp);
		}
	}
}
