/*
 * Each test puts the hero, standing, at a spot with place, presses or holds keys (4 and 6 walk, 2
 * jumps, 1 and 3 jump left and right, 8 crouches, 5 attacks), then checks posX, posY and state.
 * Standing on the ground is y 175, and the camera's viewX is 88 less than his x, held between 0
 * and mapWidth less 176.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

// The hero on map 0 in free play (GameScene mode 0). The ground's top is y 176, a wall stands at x 352-368.
public class PlayTest extends GameTest {
	@BeforeClass
	public static void setUp() throws Exception {
		startNewGame();
	}

	@Test
	public void newGameShowsTheHeroOnTheGroundOfMap0WithTheCameraOnHim() throws Exception {
		place(40, 175);
		assertEquals(0, DialogBase.currentMap);
		frames(3);
		assertEquals("standing on the ground", 175, hero.posY);
		// State 0 is standing.
		assertEquals(0, hero.state);
		assertEquals(0, game.player.gameMap.viewX);
	}

	@Test
	public void walkingStopsAtTheWallAndTheCameraFollows() throws Exception {
		place(200, 175);
		hold(Canvas.KEY_NUM6, 3);
		assertTrue(hero.posX > 200);
		assertEquals("the key released, he stands", 0, hero.state);
		hold(Canvas.KEY_NUM6, 60);
		// He stops at x 340 before the wall at 352, and the camera sits at 340 - 88 = 252.
		assertEquals("stopped by the wall", 340, hero.posX);
		assertEquals(340 - 88, game.player.gameMap.viewX);
		hold(Canvas.KEY_NUM4, 5);
		assertTrue(hero.posX < 340);
		assertEquals(GameConstants.faceLeft, hero.facing);
	}

	@Test
	public void jumpingRisesAndLands() throws Exception {
		place(100, 175);
		press(Canvas.KEY_NUM2);
		frames(4);
		assertTrue("in the air", hero.posY < 150);
		// State 2 while in the air; 30 frames later he is back on the ground at the same x.
		assertEquals(2, hero.state);
		frames(30);
		assertEquals(175, hero.posY);
		assertEquals(0, hero.state);
		assertEquals(100, hero.posX);
	}

	@Test
	public void jumpingLeftAndRightMovesSideways() throws Exception {
		place(150, 175);
		press(Canvas.KEY_NUM3);
		frames(30);
		assertEquals(175, hero.posY);
		assertTrue(hero.posX > 200);
		int x = hero.posX;
		press(Canvas.KEY_NUM1);
		frames(30);
		assertTrue(hero.posX < x - 50);
		assertEquals(0, hero.state);
	}

	@Test
	public void jumpingAgainInTheAirKeepsTheWay() throws Exception {
		place(150, 175);
		press(Canvas.KEY_NUM3);
		frames(2);
		press(Canvas.KEY_NUM3);
		// A second 3 pressed while in the air gives state 22, the second jump to the right.
		assertEquals("the second jump right", 22, hero.state);
		frames(40);
		assertEquals(175, hero.posY);
		assertEquals(0, hero.state);
	}

	@Test
	public void crouching() throws Exception {
		place(100, 175);
		press(Canvas.KEY_NUM8);
		// 8 crouches into state 24, and 2 then stands him up instead of jumping.
		assertEquals(24, hero.state);
		press(Canvas.KEY_NUM2);
		assertEquals("2 stands up", 0, hero.state);
	}

	@Test
	public void attackingAndTheCombo() throws Exception {
		place(100, 175);
		press(FIRE);
		assertEquals(9, hero.state);
		int first = hero.animId;
		press(FIRE);
		// A second 5 during the first swing plays another animation while staying in state 9; ten
		// frames later he stands again.
		waitFor(new Condition() { public boolean met() { return hero.animId != 9 || hero.state != 9; } });
		assertEquals("pressed again: the second swing", 9, hero.state);
		assertTrue(hero.animId != first);
		frames(10);
		assertEquals(0, hero.state);
	}

	@Test
	public void walkingOffALedgeFalls() throws Exception {
		// y 127 is the top of the wall; walking right for six frames takes him off it, and he
		// lands at 175 past x 370.
		place(360, 127);
		assertEquals("on top of the wall", 127, hero.posY);
		hold(Canvas.KEY_NUM6, 6);
		frames(20);
		assertEquals(175, hero.posY);
		assertTrue(hero.posX > 370);
	}

	@Test
	public void theCameraStopsAtTheMapsEdges() throws Exception {
		place(20, 175);
		hold(Canvas.KEY_NUM4, 5);
		// At the left edge he stops at x 10 or less than one walkSpeed step beyond it; near the
		// right edge the camera is at its last position, mapWidth - 176.
		assertTrue("stopped at the left edge", hero.posX - 10 >= 0 && hero.posX - 10 < GameConstants.walkSpeed);
		assertEquals(0, game.player.gameMap.viewX);
		place(690, 175);
		hold(Canvas.KEY_NUM6, 2);
		assertEquals(game.player.gameMap.mapWidth - 176, game.player.gameMap.viewX);
	}
}
