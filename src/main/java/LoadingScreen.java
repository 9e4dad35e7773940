/*
 * Moves the game from one screen to the next across several frames. changeScene releases the old
 * screen and clears game.screen, so Game.run calls update and paint here instead of on a screen.
 * update builds the map while counting frames and then opens the chosen screen with its
 * changeState. paint draws a progress bar that grows with frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The loading screen between scenes: it releases the screen it comes from, loads the next and opens it.
public final class LoadingScreen {
	// the previous mode the opened screen is given: none
	public byte previousMode = -1;
	// the frames shown so far
	public int frames;
	private byte target;
	private byte mode;

	// target 2 opens the menu, 3 the map DialogBase.currentMap with the hero at (heroX, heroY)
	public final void changeScene(DialogBase from, byte target, byte mode) {
		from.release();
		this.target = target;
		this.mode = mode;
		frames = 0;
		// With screen null, the loop runs the loader, and key and pointer input is dropped until a
		// screen is set again.
		DialogBase.game.screen = null;
	}

	public final void update() {
		// The map is built on the third update, so the bar has been drawn before the long load,
		// and only once, since frames keeps climbing.
		if (frames == 2 && target == 3) {
			DialogBase.game.player.gameMap = loadMap();
		}

		// frames goes from 0 to 5 over five calls, and the sixth call opens the screen.
		if (frames < 5) {
			++frames;
			return;
		}

		DialogBase next = target == 3 ? DialogBase.game.player : DialogBase.game.menu;
		DialogBase.game.screen = next;
		next.changeState(previousMode, mode);
	}

	private GameMap loadMap() {
		GameMap map = new GameMap();
		map.loadMap(DialogBase.currentMap);
		short[][][] layers = {map.backdropLayer, map.backLayer, map.middleLayer, map.effectLayer, map.frontLayer};
		int count = 0;
		for (int i = 0; i < layers.length; ++i) {
			for (int j = 0; j < layers[i].length; ++j) {
				// Index 2 of a tile entry is its image id, so the array gets one slot past the
				// largest id; ids 0, 3 and 7 give 8 slots.
				count = Math.max(count, layers[i][j][2] + 1);
			}
		}

		map.images = new Image[count];
		for (int i = 0; i < layers.length; ++i) {
			for (int j = 0; j < layers[i].length; ++j) {
				// An image shared by many tiles is loaded once, and ids that no tile uses stay
				// null.
				if (map.images[layers[i][j][2]] == null) {
					map.images[layers[i][j][2]] = DialogBase.loadImage(layers[i][j][2], "tile");
				}
			}
		}

		for (int i = 0; i < map.spawns.length; ++i) {
			SpawnPoint spawn = map.spawns[i];
			if (spawn.kind == 0) {
				map.monsters.addElement(new Monster(spawn));
			} else if (spawn.kind == 1) {
				map.npcs.addElement(new Npc(spawn));
			} else if (spawn.kind == 2) {
				map.platforms.addElement(new MovingPlatform(spawn));
			} else if (spawn.kind == 3) {
				map.events.addElement(new ScriptEvent(spawn));
			}
		}

		applyRecords(map);
		Player hero = DialogBase.game.player.team.leader;
		hero.setPosition(DialogBase.heroX, DialogBase.heroY);
		hero.setFacing(DialogBase.heroFacing);
		hero.heldKey = -1;
		hero.active = true;
		hero.setAction((byte)0);
		map.player = hero;
		int[] view = map.clampScroll(hero.posX, hero.posY);
		map.viewX = view[0];
		map.viewY = view[1];
		hero.sprite.setPosition(hero.posX - map.viewX, hero.posY - map.viewY);
		return map;
	}

	// what the scripts changed on this map: bosses shown or beaten, townsfolk shown, hidden or changed
	private static void applyRecords(GameMap map) {
		for (int i = 0; i < DialogBase.flagRecords.size(); ++i) {
			int[] record = (int[])DialogBase.flagRecords.elementAt(i);
			for (int j = 0; j < map.npcs.size(); ++j) {
				Npc npc = (Npc)map.npcs.elementAt(j);
				// A flag record holds map, id, shown and beaten; a later record for the same boss
				// overrides an earlier one.
				if (record[0] == DialogBase.currentMap && record[1] == npc.id) {
					npc.visible = record[2] == 1;
					npc.isDead = record[3] == 1;
				}
			}
		}

		for (int i = 0; i < DialogBase.counterRecords.size(); ++i) {
			int[] record = (int[])DialogBase.counterRecords.elementAt(i);
			for (int j = 0; j < map.platforms.size(); ++j) {
				MovingPlatform platform = (MovingPlatform)map.platforms.elementAt(j);
				if (record[0] == DialogBase.currentMap && record[1] == platform.id) {
					platform.active = record[2] == 1;
					platform.tileAnimId = record[3];
					platform.type = record[4];
					platform.sprite.setAnimation(record[5]);
				}
			}
		}
	}

	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setColor(16777215);
		g.drawString("\u8f7d\u5165\u4e2d", 88, 90, Graphics.TOP | Graphics.HCENTER);
		g.drawRect(37, 110, 101, 7);
		// The bar widens by 20 pixels per frame, reaching 100 at frames 5 inside the 101-wide
		// outline.
		g.fillRect(38, 111, frames * 20, 6);
	}
}
