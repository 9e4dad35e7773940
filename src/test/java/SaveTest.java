/*
 * Drives the running game through key presses to check the status screen, the system menu's
 * refusals to save, a save followed by a return to the main menu and a continue, the settings and
 * help pages, and a direct SaveData round trip. All the tests share one game and one hero, so each
 * test starts in the state the previous one left: test1 starts a new game, and the later tests
 * expect play mode 0 with the menus closed. Fields are changed under the game's lock so the game's
 * own updates cannot interleave with them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The status screen, the system menu, saving and continuing; the tests run in order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameTest {
	/**
	 * Points the shared DialogBase.graphics at a fresh 176x208 image and paints the current screen
	 * under the game's lock, so the paint lands in that image; the pixels come back in row order,
	 * so two calls can be compared pixel by pixel.
	 */
	private static int[] screen() {
		Image image = Image.createImage(176, 208);
		synchronized (game) {
			DialogBase.graphics = image.getGraphics();
			game.screen.paint();
		}
		int[] pixels = new int[176 * 208];
		image.getRGB(pixels, 0, 176, 0, 0, 176, 208);
		return pixels;
	}

	/**
	 * Opens the system menu (mode 32), moves the cursor down with key 8 until scrollY equals item,
	 * then confirms with fire; item must be a row the cursor can reach, because the loop has no
	 * other way out.
	 */
	private static void openSystemMenuItem(int item) throws InterruptedException {
		press(RIGHT_SOFT);
		assertEquals(32, game.player.mode);
		while (game.player.scrollY != item) {
			press(Canvas.KEY_NUM8);
		}
		press(FIRE);
	}

	@Test
	public void test1TheStatusScreenShowsTheHerosFigures() throws Exception {
		// The later tests in this class carry on from this new game.
		startNewGame();
		press(LEFT_SOFT);
		assertEquals(40, game.player.mode);
		int[] before = screen();
		synchronized (game) {
			hero.level = 7;
		}
		// Only the level changed between the two paints, so differing pixels show that the status
		// screen draws hero.level.
		int[] after = screen();
		assertFalse("the level drawn changed", java.util.Arrays.equals(before, after));
		synchronized (game) {
			// Puts the new game's level back before play resumes.
			hero.level = 1;
		}
		press(RIGHT_SOFT);
		assertEquals(0, game.player.mode);
	}

	@Test
	public void test2SavingIsRefusedWhileTheHeroIsBusy() throws Exception {
		// Key 2 starts a jump, so the save below is asked for while the hero is in the air.
		press(Canvas.KEY_NUM2);
		openSystemMenuItem(0);
		assertEquals("in the air: refused", 32, game.player.mode);
		assertEquals(DialogBase.texts[29], game.player.message);
		// Gives the jump and the message time to end before the menu is closed.
		frames(30);
		press(RIGHT_SOFT);
		synchronized (game) {
			// A battle flag together with a running status timer makes the hero count as fighting,
			// and the same save item is refused again.
			hero.inBattle = true;
			hero.statusTimer = 1000;
		}
		openSystemMenuItem(0);
		assertEquals("in a fight: refused", 32, game.player.mode);
		synchronized (game) {
			// Both the flag and the timer are cleared so that test3 can save.
			hero.inBattle = false;
			hero.statusTimer = 0;
		}
		frames(12);
		press(RIGHT_SOFT);
		assertEquals(0, game.player.mode);
	}

	@Test
	public void test3SaveThenBackToTheMainMenuThenContinue() throws Exception {
		// Sets a known spot and known figures (x 300 on map 0, 345 gold, level 3, item 2 as the
		// last bag entry) so that each can be checked after continuing.
		place(300, 175);
		synchronized (game) {
			hero.gold = 345;
			hero.level = 3;
			game.player.bagItems.addElement(new Item(2));
		}
		openSystemMenuItem(0);
		// Item 0 leads to the save confirmation in mode 37; the left soft key accepts it.
		assertEquals(37, game.player.mode);
		press(LEFT_SOFT);
		assertTrue(SaveData.exists());
		assertEquals(DialogBase.texts[38], game.player.message);
		assertEquals("back in the system menu", 32, game.player.mode);
		// Lets the success message pass, then moves to item 3, which leads back to the main menu.
		frames(12);
		while (game.player.scrollY != 3) {
			press(Canvas.KEY_NUM8);
		}
		press(FIRE);
		assertEquals("the billing prompt first", 41, game.player.mode);
		press(LEFT_SOFT);
		assertEquals("then the confirmation", 34, game.player.mode);
		press(LEFT_SOFT);
		// After the confirmation, the wait below sees the main menu take over the screen in its
		// mode 1.
		assertEquals(102, game.player.mode);
		waitFor(new Condition() { public boolean met() { return game.screen == game.menu && game.menu.mode == 1; } });
		// Row 1 of the main menu continues from the save.
		while (game.menu.scrollY != 1) {
			press(Canvas.KEY_NUM8);
		}
		press(FIRE);
		waitFor(new Condition() { public boolean met() { return game.screen == game.player && game.player.mode == 0; } });
		// Continuing builds a new map and a new hero, so the cached hero is refreshed before its
		// figures are read.
		hero = game.player.gameMap.player;
		assertEquals(0, DialogBase.currentMap);
		assertEquals(300, hero.posX);
		assertEquals(345, hero.gold);
		assertEquals(3, hero.level);
		assertEquals(9, DialogBase.script.index);
		assertEquals(2, ((Item)game.player.bagItems.lastElement()).id);
	}

	@Test
	public void test4SettingsAndHelpFromTheSystemMenu() throws Exception {
		// Music starts off, so the first fire on the settings page must turn it on and the second
		// must turn it off.
		game.musicEnabled = false;
		openSystemMenuItem(1);
		assertEquals(35, game.player.mode);
		press(FIRE);
		assertTrue(game.musicEnabled);
		press(FIRE);
		assertFalse(game.musicEnabled);
		press(RIGHT_SOFT);
		assertEquals(32, game.player.mode);
		// The cursor is still on settings, item 1, so one step down and fire open item 2, the help
		// pages in mode 36; key 8 there moves scrollX to page 1.
		press(Canvas.KEY_NUM8);
		press(FIRE);
		assertEquals(36, game.player.mode);
		press(Canvas.KEY_NUM8);
		assertEquals(1, game.player.scrollX);
		press(RIGHT_SOFT);
		assertEquals(32, game.player.mode);
		// The first right soft key left help for the system menu; this one leaves the menu for
		// play.
		press(RIGHT_SOFT);
		assertEquals(0, game.player.mode);
	}

	@Test
	public void test5TheSaveKeepsRecordsMissionsFiguresAndBag() throws Exception {
		synchronized (game) {
			// Order matters: fill, save, reset, zero the figures, then load, so anything still
			// right afterwards has passed through the save.
			SaveData.reset();
			DialogBase.flagRecords.addElement(new int[] {1, 2, 0, 1});
			DialogBase.itemRecords.addElement(new int[] {1, 3, 2});
			DialogBase.counterRecords.addElement(new int[] {0, 0, 1, 1, 0, 2});
			DialogBase.totalPoints = 7;
			Script mission = new Script();
			// A real mission file with its step index set to 2 checks that both the mission's
			// position and its loaded data survive.
			mission.load("/bin/otherMission0.bin");
			mission.index = 2;
			game.player.missions.addElement(mission);
			Item item = new Item(1);
			item.count = 5;
			game.player.bagItems.addElement(item);
			DialogBase.script.index = 14;
			DialogBase.dialogId = 0;
			hero.exp = 11;
			hero.attack = 77;
			hero.hp = 33;
			SaveData.save();
			SaveData.reset();
			hero.exp = 0;
			hero.attack = 0;
			hero.hp = 0;
			DialogBase.script.index = 0;
			SaveData.load();
		}
		assertEquals(1, DialogBase.flagRecords.size());
		assertTrue(java.util.Arrays.equals(new int[] {1, 2, 0, 1}, (int[])DialogBase.flagRecords.elementAt(0)));
		assertTrue(java.util.Arrays.equals(new int[] {1, 3, 2}, (int[])DialogBase.itemRecords.elementAt(0)));
		assertTrue(java.util.Arrays.equals(new int[] {0, 0, 1, 1, 0, 2}, (int[])DialogBase.counterRecords.elementAt(0)));
		assertEquals(7, DialogBase.totalPoints);
		assertEquals(1, game.player.missions.size());
		Script mission = (Script)game.player.missions.elementAt(0);
		assertEquals(2, mission.index);
		// The mission file holds four entries and its dialog file one line, so both were reloaded.
		assertEquals(4, mission.events.length);
		assertEquals("its dialog", 1, mission.data.length);
		Item item = (Item)game.player.bagItems.elementAt(0);
		assertEquals(5, item.count);
		assertEquals(14, DialogBase.script.index);
		assertEquals(11, hero.exp);
		assertEquals(77, hero.attack);
		assertEquals(33, hero.hp);
	}
}
