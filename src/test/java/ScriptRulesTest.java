/*
 * Checks the story's trigger tests and the script commands the story does not use, on Script
 * objects built in memory instead of loaded from files. waitingFor builds a one-step script that
 * met() judges directly through DialogBase, checking both the step advance and the used-up key.
 * command and start build a mission that ends with command 99 and append it to the player's
 * missions, and run waits until the game loop has removed it and play is back in mode 0. The game
 * is started once for the class, and each test begins with the hero at x 40 on map 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The triggers (DialogBase.checkEventTrigger and checkTalkTrigger) and the commands that the story does not use,
// run as a side mission the way GameScene runs missions.
public class ScriptRulesTest extends GameTest {
	/**
	 * The first platform of map 0; the talk triggers and the show and hide commands act on it.
	 */
	private static MovingPlatform elder;

	@BeforeClass
	public static void setUp() throws Exception {
		startNewGame();
	}

	@Before
	public void onMap0() throws Exception {
		place(40, 175);
		// Fetched before each test from the current map's platform list.
		elder = (MovingPlatform)game.player.gameMap.platforms.elementAt(0);
	}

	/**
	 * A script with one trigger and no commands, so only a trigger check can run on it.
	 */
	private static Script waitingFor(int type, int mapId, int arg0, int arg1, int arg2, int arg3) {
		Script script = new Script();
		script.steps = new Trigger[] {new Trigger()};
		script.steps[0].type = (byte)type;
		script.steps[0].mapId = mapId;
		script.steps[0].arg0 = arg0;
		script.steps[0].arg1 = arg1;
		script.steps[0].arg2 = arg2;
		script.steps[0].arg3 = arg3;
		return script;
	}

	/**
	 * Rewinds to step 0 and holds key 5, then asks checkEventTrigger for trigger types below 5 and
	 * checkTalkTrigger for the rest.
	 */
	private static boolean met(Script script) {
		synchronized (game) {
			script.index = 0;
			hero.heldKey = 5;
			boolean met = script.steps[0].type < 5 ? DialogBase.checkEventTrigger(script) : DialogBase.checkTalkTrigger(script);
			// A met trigger of type 0 or above moves the index to 1; a met type -1 and any unmet
			// trigger leave it at 0.
			assertEquals("a trigger's step is passed only when met", met && script.steps[0].type >= 0 ? 1 : 0, script.index);
			// Meeting a trigger uses up the held key, setting it to -1; otherwise the 5 stays.
			assertEquals(met ? -1 : 5, hero.heldKey);
			return met;
		}
	}

	/**
	 * arg1 to arg4 are narrowed to bytes, so values outside -128..127 wrap; arg5 to arg7 keep full
	 * ints, which is why amounts such as 9999 go there.
	 */
	private static Command command(int type, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7) {
		Command command = new Command();
		command.type = (byte)type;
		command.arg1 = (byte)arg1;
		command.arg2 = (byte)arg2;
		command.arg3 = (byte)arg3;
		command.arg4 = (byte)arg4;
		command.arg5 = arg5;
		command.arg6 = arg6;
		command.arg7 = arg7;
		return command;
	}

	// runs the commands as a side mission, then waits for its end
	private static void run(Command[] commands) throws InterruptedException {
		final Script mission = start(commands);
		waitFor(new Condition() { public boolean met() { return !game.player.missions.contains(mission) && game.player.mode == 0; } });
	}

	/**
	 * Gives each command an always-open step (type -1) and appends a final command 99, so the
	 * mission runs straight through and ends; two commands give three steps and three events, the
	 * third being 99.
	 */
	private static Script start(Command[] commands) {
		final Script mission = new Script();
		mission.steps = new Trigger[commands.length + 1];
		mission.events = new Command[commands.length + 1];
		for (int i = 0; i <= commands.length; ++i) {
			mission.steps[i] = new Trigger();
			mission.steps[i].type = -1;
			mission.events[i] = i < commands.length ? commands[i] : command(99, 0, 0, 0, 0, 0, 0, 0);
		}
		synchronized (game) {
			game.player.missions.addElement(mission);
		}
		return mission;
	}

	@Test
	public void mapAndRectangleTriggers() throws Exception {
		// Type -1 is met even with map 5 named; type 0 is met only for the current map 0; type 1
		// needs both the map and a rectangle around the hero at x 40, and moving its first
		// argument from 20 to 200 leaves him outside.
		assertTrue(met(waitingFor(-1, 5, 0, 0, 0, 0)));
		assertTrue(met(waitingFor(0, 0, 0, 0, 0, 0)));
		assertFalse(met(waitingFor(0, 1, 0, 0, 0, 0)));
		assertTrue(met(waitingFor(1, 0, 20, 100, 20, 50)));
		assertFalse("the hero is not in it", met(waitingFor(1, 0, 200, 100, 20, 50)));
		assertFalse("another map", met(waitingFor(1, 1, 20, 100, 20, 50)));
	}

	@Test
	public void itemGoldAndBossTriggers() throws Exception {
		synchronized (game) {
			game.player.bagItems.removeAllElements();
			Item item = new Item(4);
			item.count = 2;
			game.player.bagItems.addElement(item);
			hero.gold = 50;
			DialogBase.flagRecords.removeAllElements();
			// Two records for map 1: id 2 with 1, 1 and id 3 with 0, 0; the boss trigger below is
			// met only for the first of them.
			DialogBase.flagRecords.addElement(new int[] {1, 2, 1, 1});
			DialogBase.flagRecords.addElement(new int[] {1, 3, 0, 0});
		}
		// The item trigger asks for item 4 with a count of at least 2: a count of 3 or item 5
		// fails.
		assertTrue(met(waitingFor(2, 0, 4, 2, 0, 0)));
		assertFalse("not that many", met(waitingFor(2, 0, 4, 3, 0, 0)));
		assertFalse("not that item", met(waitingFor(2, 0, 5, 1, 0, 0)));
		// The gold trigger is met at exactly the 50 held, and not at 51.
		assertTrue(met(waitingFor(3, 0, 50, 0, 0, 0)));
		assertFalse(met(waitingFor(3, 0, 51, 0, 0, 0)));
		synchronized (game) {
			hero.gold = 1;
		}
		// With 1 gold, a gold trigger for 2 fails even though it names map 1.
		assertFalse("short of gold, whatever the records", met(waitingFor(3, 1, 2, 0, 0, 0)));
		assertTrue("boss 2 of map 1 beaten", met(waitingFor(4, 1, 2, 0, 0, 0)));
		assertFalse("boss 3 only hidden", met(waitingFor(4, 1, 3, 0, 0, 0)));
		assertFalse("another map", met(waitingFor(4, 0, 2, 0, 0, 0)));
	}

	@Test
	public void talkTriggers() throws Exception {
		synchronized (game) {
			// Setting the talk target directly lets talk triggers (types 5 to 8) be judged without
			// walking to the elder.
			game.player.gameMap.talkTarget = elder;
			game.player.bagItems.removeAllElements();
			game.player.bagItems.addElement(new Item(4));
			hero.gold = 50;
			hero.level = 3;
		}
		assertTrue(met(waitingFor(5, 0, elder.id, 0, 0, 0)));
		assertFalse("someone else", met(waitingFor(5, 0, elder.id + 1, 0, 0, 0)));
		// Types 6, 7 and 8 add to the talk a needed item (item 4, count 1), gold (50) or level
		// (3); asking for one more than is held fails, and a level talk naming map 1 fails on map
		// 0.
		assertTrue(met(waitingFor(6, 0, elder.id, 4, 1, 0)));
		assertFalse("without the item", met(waitingFor(6, 0, elder.id, 5, 1, 0)));
		assertTrue(met(waitingFor(7, 0, elder.id, 50, 0, 0)));
		assertFalse("without the gold", met(waitingFor(7, 0, elder.id, 51, 0, 0)));
		assertTrue(met(waitingFor(8, 0, elder.id, 3, 0, 0)));
		assertFalse("below the level", met(waitingFor(8, 0, elder.id, 4, 0, 0)));
		assertFalse("on another map", met(waitingFor(8, 1, elder.id, 3, 0, 0)));
	}

	@Test
	public void showHideTurnTeleportAndPressAKeyForTheHero() throws Exception {
		// Command 8 hides the elder (arg1 1) and the hero (arg1 0), and 20 with arg3 2 turns the
		// hero right; the second run shows both with 7, turns him left with arg3 1, and moves him
		// with 25 to x 250 (arg6).
		run(new Command[] {command(8, 1, 0, 0, 0, 0, 0, 0), command(8, 0, 0, 0, 0, 0, 0, 0), command(20, 0, 0, 2, 0, 0, 0, 0)});
		assertFalse("the elder hidden", elder.active);
		assertFalse("the hero hidden", hero.showHealthBar);
		assertEquals(GameConstants.faceRight, hero.facing);
		run(new Command[] {command(7, 1, 0, 0, 0, 0, 0, 0), command(7, 0, 0, 0, 0, 0, 0, 0), command(20, 0, 0, 1, 0, 0, 0, 0),
				command(25, 0, -1, 0, 100, 0, 250, 175)});
		assertTrue(elder.active);
		assertTrue(hero.showHealthBar);
		assertEquals(GameConstants.faceLeft, hero.facing);
		assertEquals("teleported", 250, hero.posX);
		// Started without run, because the test must press the key before the mission can end.
		final Script mission = start(new Command[] {command(10, 3, 1, 0, 0, 0, 0, 0)});
		waitFor(new Condition() { public boolean met() { return game.player.mode == 7; } });
		frames(10);
		assertEquals("waits for the player to press 3", 7, game.player.mode);
		press(javax.microedition.lcdui.Canvas.KEY_NUM3);
		assertEquals("he jumps right", 14, hero.state);
		waitFor(new Condition() { public boolean met() { return !game.player.missions.contains(mission); } });
		assertTrue(hero.posX > 250);
	}

	@Test
	public void aMissionWalksTheHeroToItsMarkEvenFromAJump() throws Exception {
		// The jump makes command 9's walk to x 200 start in the air.
		press(javax.microedition.lcdui.Canvas.KEY_NUM2);
		run(new Command[] {command(9, 0, 0, 0, 0, 200, 0, 0)});
		assertTrue("walked right to x 200", hero.posX >= 200);
	}

	@Test
	public void goldLevelStatsAndRecords() throws Exception {
		synchronized (game) {
			hero.gold = 150;
			hero.level = 1;
			DialogBase.itemRecords.removeAllElements();
		}
		int attack = hero.attack;
		int maxHp = hero.maxHp;
		// Together these commands must leave 50 of the 150 gold, level 3, attack raised by 5 plus
		// two levels of growth, HP refilled to the new maximum and an item record {0, 4, 1}.
		run(new Command[] {command(21, 1, 0, 0, 0, 9999, 0, 0), command(26, 0, 2, 0, 0, 5, 0, 0), command(22, 3, 0, 0, 0, 0, 0, 0),
				command(12, 0, 4, 1, 0, 0, 0, 0), command(19, 0, 0, 0, 0, 1, -1, -1), command(14, 0, 0, 0, 0, 0, 0, 0)});
		assertEquals(50, hero.gold);
		assertEquals(3, hero.level);
		assertEquals(attack + 5 + 2 * hero.attackGrowth, hero.attack);
		// Going from level 1 to level 3 is two levels of growth: for example, a maximum of 100
		// with growth 20 gives 140.
		assertEquals("set level refills", maxHp + 2 * hero.hpGrowth, hero.hp);
		assertTrue(java.util.Arrays.equals(new int[] {0, 4, 1}, (int[])DialogBase.itemRecords.lastElement()));
		// Run alone from 50 gold, command 21 stops at 0.
		run(new Command[] {command(21, 1, 0, 0, 0, 9999, 0, 0)});
		assertEquals("gold never below nothing", 0, hero.gold);
	}
}
