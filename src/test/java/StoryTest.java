/*
 * Plays the main story from the main menu to the billing point, waiting on play modes and script
 * steps instead of fixed delays, because the script advances on the game's own thread. Each test
 * takes up where the previous one stopped: test1 ends in play at step 9, test2 and test3 carry the
 * talk and the side mission on to step 14, test4 enters map 1 and beats the boss to pass step 17,
 * and test5 reaches mode 100. waitForMode and waitForStep block until game.player.mode or
 * DialogBase.script.index equals the value given.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The main story from the start to the billing point, with the side mission; the tests run in order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends GameTest {
	private static void waitForMode(final int mode) throws InterruptedException {
		waitFor(new Condition() { public boolean met() { return game.player.mode == mode; } });
	}

	private static void waitForStep(final int step) throws InterruptedException {
		waitFor(new Condition() { public boolean met() { return DialogBase.script.index == step; } });
	}

	@Test
	public void test1TheOpeningRunsItsCommands() throws Exception {
		startAtMenu();
		// Fire on the main menu starts the story, and the screen passes to game.player.
		press(FIRE);
		waitFor(new Condition() { public boolean met() { return game.screen == game.player; } });
		waitForMode(4);
		waitForMode(5);
		assertEquals(2, DialogBase.script.index);
		assertNotNull("the speaker's head", game.headImages[0]);
		// Compares the measured widths of the two texts, so the drawn name must match
		// Player.names[0] as laid out.
		assertEquals("the speaker's name", TextRenderer.instance().measure(Player.names[0]), TextRenderer.instance().measure(game.player.layers[0][0]));
		press(FIRE);
		waitForStep(3);
		assertEquals(MovingPlatform.names[0].length, game.player.layers[0][0].length);
		press(FIRE);
		waitForMode(8);
		// Step 4 pans the camera: the view's left edge reaches 300 - 88 = 212 (half of the
		// 176-pixel width), or the script has already moved past the pan.
		waitFor(new Condition() { public boolean met() { return game.player.gameMap.viewX == 300 - 88 || DialogBase.script.index > 4; } });
		waitForStep(6);
		final MovingPlatform elder = (MovingPlatform)game.player.gameMap.platforms.elementAt(0);
		// Step 6 walks the elder to x 150.
		waitFor(new Condition() { public boolean met() { return elder.posX == 150; } });
		waitForStep(9);
		waitForMode(0);
		Player hero = game.player.gameMap.player;
		// Step 8 has given 100 gold and two of item 1, and the point history holds two entries:
		// the first is {1, 100, ...} and the second starts with 2.
		assertEquals(100, hero.gold);
		Item item = (Item)game.player.bagItems.elementAt(0);
		assertEquals(1, item.id);
		assertEquals(2, item.count);
		assertEquals(2, game.player.pointHistory.size());
		assertEquals(1, ((int[])game.player.pointHistory.elementAt(0))[0]);
		assertEquals(100, ((int[])game.player.pointHistory.elementAt(0))[1]);
		assertEquals(2, ((int[])game.player.pointHistory.elementAt(1))[0]);
	}

	@Test
	public void test2ATalkTriggerWaitsForTheTalk() throws Exception {
		hero = game.player.gameMap.player;
		place(40, 175);
		// Fire away from anyone only attacks, and the story stays on its talk trigger at step 9.
		press(FIRE);
		frames(10);
		assertEquals("attacking the air goes on with nothing", 9, DialogBase.script.index);
		place(110, 175);
		// From x 110, walking right for 7 frames brings the hero against the elder, which sets
		// talkTarget.
		hold(Canvas.KEY_NUM6, 7);
		frames(2);
		assertNotNull("touching the elder", game.player.gameMap.talkTarget);
		press(FIRE);
		waitForMode(5);
		assertEquals(10, DialogBase.script.index);
		press(FIRE);
		waitForMode(3);
		assertEquals("the side mission started", 1, game.player.missions.size());
		waitForMode(0);
		assertEquals(14, DialogBase.script.index);
	}

	@Test
	public void test3TheSideMissionRunsWhenItsGoldIsThereAndEnds() throws Exception {
		synchronized (game) {
			// With 150 gold the side mission's gold trigger is met, and its talk (mode 5) comes up
			// while the story still waits at step 14.
			hero.gold = 150;
		}
		waitForMode(5);
		assertEquals(14, DialogBase.script.index);
		press(FIRE);
		waitForMode(0);
		assertEquals(0, game.player.missions.size());
		Item item = (Item)game.player.bagItems.lastElement();
		assertEquals(2, item.id);
	}

	@Test
	public void test4ARectangleTriggerOnMap1ThenTheBoss() throws Exception {
		// From x 700, walking right reaches the exit to map 1, which is open because the story is
		// past step 12.
		place(700, 175);
		hold(Canvas.KEY_NUM6, 20);
		waitFor(new Condition() { public boolean met() { return DialogBase.currentMap == 1 && game.screen == game.player; } });
		hero = game.player.gameMap.player;
		frames(5);
		assertEquals(14, DialogBase.script.index);
		// At x 400 the hero is inside step 14's rectangle; step 15 shakes the screen and step 16
		// has the boss speak.
		place(400, 175);
		waitForMode(5);
		assertEquals("the boss speaks", 16, DialogBase.script.index);
		assertEquals("its line comes from the second dialog file", 1, DialogBase.dialogId);
		assertEquals(2, DialogBase.script.data.length);
		press(FIRE);
		waitForMode(0);
		final Npc boss = (Npc)game.player.gameMap.npcs.elementAt(0);
		synchronized (game) {
			// The hero cannot run out of HP and the boss has 1, so a single hit ends the fight.
			hero.maxHp = hero.hp = 9999;
			boss.hp = 1;
		}
		place(480, 175);
		synchronized (game) {
			hero.setFacing(GameConstants.faceRight);
			boss.patrolX = 505;
		}
		// Attacks at most 40 times, and only while the script waits at step 17, the boss-beaten
		// trigger.
		for (int i = 0; i < 40 && DialogBase.script.index == 17; ++i) {
			press(FIRE);
		}
		waitFor(new Condition() { public boolean met() { return DialogBase.script.index > 17; } });
	}

	@Test
	public void test5TheStoryEndsAtTheBillingPointAndStaysThere() throws Exception {
		waitForMode(5);
		press(FIRE);
		waitForMode(100);
		// Mode 100 is reached with the ten points from step 22 counted.
		assertEquals(10, DialogBase.totalPoints);
		// Neither fire nor either soft key leaves mode 100, even 20 frames later.
		press(FIRE);
		press(LEFT_SOFT);
		press(RIGHT_SOFT);
		frames(20);
		assertEquals(100, game.player.mode);
		assertTrue(game.screen == game.player);
	}
}
