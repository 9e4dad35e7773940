/*
 * Starts a new game and checks the elder of map 0 and the exits between maps 0 and 1, each test
 * continuing from the previous one. The story's progress decides what happens: before step 12 the
 * exit at the map's end only shows its message (mode 19); after the story's talk the elder speaks
 * his dialog group page by page in mode 21; and changes made to him by the script or by
 * setActorShown must survive leaving map 0 and coming back. The last test watches map 1's walking
 * townsperson for 60 frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The elder of map 0 and the exits between maps 0 and 1; the tests run in order, from the story's step 9.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownTest extends GameTest {
	/**
	 * Fetched on every call, so after a map change it reads the current map's list.
	 */
	private static MovingPlatform elder() {
		return (MovingPlatform)game.player.gameMap.platforms.elementAt(0);
	}

	/**
	 * From x 110, seven frames of walking right bring the hero against the elder.
	 */
	private static void walkToTheElder() throws InterruptedException {
		place(110, 175);
		hold(Canvas.KEY_NUM6, 7);
		frames(2);
	}

	@Test
	public void test1TheGatedExitKeepsTheHeroBeforeTheStoryReachesIt() throws Exception {
		startNewGame();
		place(720, 175);
		hold(Canvas.KEY_NUM6, 6);
		// Before step 12 the exit shows its message in mode 19 instead of changing maps; fire
		// dismisses it.
		waitFor(new Condition() { public boolean met() { return game.player.mode == 19; } });
		assertEquals(0, DialogBase.currentMap);
		press(FIRE);
		assertEquals(0, game.player.mode);
		assertEquals(0, DialogBase.currentMap);
	}

	@Test
	public void test2TalkingShowsTheNameAndTheLinesPageByPage() throws Exception {
		walkToTheElder();
		assertEquals("the bubble shows", 0, elder().animState);
		press(FIRE);
		waitFor(new Condition() { public boolean met() { return game.player.mode == 5; } });
		assertEquals("the story's talk came first", 10, DialogBase.script.index);
		// Runs the story's talk to its end: fire on each dialog page, and plain frames in between,
		// until play is back in mode 0.
		while (game.player.mode != 0) {
			if (game.player.mode == 5) {
				press(FIRE);
			} else {
				frames(1);
			}
		}
		walkToTheElder();
		press(FIRE);
		assertEquals(21, game.player.mode);
		assertEquals(MovingPlatform.names[0].length, game.player.layers[0].length == 0 ? -1 : game.player.layers[0][0].length);
		assertEquals("the name, then one layer a line", elder().dialogEnd - elder().dialogStart + 2, game.player.layers.length);
		// Paging starts at 1 and each fire moves on one page; a fire on the last page ends the
		// talk.
		assertEquals(1, game.player.scrollY);
		press(FIRE);
		assertEquals(2, game.player.scrollY);
		press(FIRE);
		assertEquals("after the last page, play goes on", 0, game.player.mode);
	}

	@Test
	public void test3TheExitLeadsToMap1AndBack() throws Exception {
		place(720, 175);
		hold(Canvas.KEY_NUM6, 6);
		waitFor(new Condition() { public boolean met() { return DialogBase.currentMap == 1 && game.screen == game.player && game.player.mode == 0; } });
		hero = game.player.gameMap.player;
		assertEquals(60, hero.posX);
		assertEquals(175, hero.posY);
		hold(Canvas.KEY_NUM4, 12);
		waitFor(new Condition() { public boolean met() { return DialogBase.currentMap == 0 && game.screen == game.player && game.player.mode == 0; } });
		hero = game.player.gameMap.player;
		assertEquals(700, hero.posX);
	}

	@Test
	public void test4WhatTheScriptChangedOnATownspersonStays() throws Exception {
		assertEquals("step 12 gave the elder his second dialog group", 1, elder().tileAnimId);
		walkToTheElder();
		press(FIRE);
		assertEquals(21, game.player.mode);
		assertEquals(MovingPlatform.dialogGroups[1][0], elder().dialogStart);
		while (game.player.mode == 21) {
			press(FIRE);
		}
		synchronized (game) {
			// Hides the elder directly, the way a script command would.
			DialogBase.setActorShown(0, 0, false, -1);
		}
		assertTrue(!elder().active);
		// The round trip through map 1 checks that the hidden elder and his dialog group come back
		// as they were left.
		goToMap(1, 60, 175);
		goToMap(0, 40, 175);
		assertTrue("still hidden", !elder().active);
		assertEquals(1, elder().tileAnimId);
		assertNotNull(game.player.gameMap.player);
	}

	@Test
	public void test5AWalkingTownspersonKeepsToItsArea() throws Exception {
		goToMap(1, 200, 175);
		MovingPlatform hunter = (MovingPlatform)game.player.gameMap.platforms.elementAt(0);
		int turns = 0;
		byte facing = hunter.facing;
		int x = hunter.posX;
		boolean moved = false;
		// Over 60 frames the hunter must stay within minX..maxX, move at least once and turn at
		// least once.
		for (int i = 0; i < 60; ++i) {
			frames(1);
			moved |= hunter.posX != x;
			assertTrue(hunter.posX >= hunter.minX && hunter.posX <= hunter.maxX);
			if (hunter.facing != facing) {
				++turns;
				facing = hunter.facing;
			}
		}
		assertTrue(moved);
		assertTrue("turns at the ends", turns > 0);
	}
}
