/*
 * Runs the in-game scene as a state machine keyed on the inherited mode field. Each frame, update
 * advances the map, polls script triggers or steps a waiting mode, and paint draws the map, any
 * cover and the layer for the current mode. keyPressed, pointerPressed and keyReleased turn input
 * into map actions or mode changes. Story scripts run in mode 1: runScript executes the event at
 * the script's index and either advances the index at once or switches to a waiting mode (2 to
 * 13), whose update branch advances it and returns to mode 1 when the wait ends. prepareState,
 * initState, loadState and onStateChanged set up touch areas, counters and images per mode, and
 * the inherited fields scrollX, scrollY, frameCount and cursor take a different meaning in each
 * mode.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameScene extends GameScreen {

	// 0 = none, 1..3 = black bars, 4 = fading overlay
	public byte			coverMode		= 0;

	/**
	 * Map that owns the player, the view offsets and the actors; update, paint and the key
	 * handlers read it without a check, so it must be set before the scene runs.
	 */
	public GameMap		gameMap;

	/**
	 * Loaded once from the /other set when the scene enters mode 0 or 101, and kept while it is
	 * non-null.
	 */
	public AnimSprite	overlaySprite;

	/**
	 * Sprite started by script event type 1. paint draws and advances it every frame, mode 2 waits
	 * until it reports done, and event type 6 clears it.
	 */
	public AnimSprite	effectSprite;

	/**
	 * Loaded lazily the first time a row of the mode 27 menu is confirmed, with its frame set to
	 * that row. initState for mode 0 and release both drop it.
	 */
	public AnimSprite	menuSprite;

	/**
	 * Recent gain notices as {type, value} pairs. recordPoint caps the list at five, and update
	 * drops the front entry every 20 ticks.
	 */
	public Vector		pointHistory	= new Vector();

	/**
	 * Entries addressed as a grid by row cursor and column frameCount. The list modes use five
	 * columns and mode 26 uses four.
	 */
	public Vector		itemSlots		= new Vector();

	/**
	 * Owned items with one entry per item id; addItem counts repeats on the existing entry.
	 */
	public Vector		bagItems		= new Vector();

	/**
	 * Script whose event at index runs in mode 1 and the waiting modes. It is either
	 * GameScreen.script or one of missions, and it is set to null when a mission ends.
	 */
	private Script		currentScript;

	/**
	 * Working list that holds the single actor targeted by the current script event. Each
	 * targeting event clears and refills it, and the waiting modes read element 0.
	 */
	private Vector		actors			= new Vector();

	/**
	 * Effect sprites started by event type 25. Mode 10 paints the first one and, when the event
	 * asks, waits for it to finish before clearing the list.
	 */
	private Vector		effects			= new Vector();

	/**
	 * Side-mission scripts added by event type 27 and removed by their own type 99 event. Triggers
	 * are checked in list order after the main script.
	 */
	public Vector		missions		= new Vector();

	public Team			team;

	// set to 0 when a game starts or continues
	public int			stage;

	public Image		screenImage;

	/**
	 * Row last confirmed in the mode 32 menu. initState for mode 32 restores scrollY from it, so
	 * the highlight returns to that row.
	 */
	public byte			menuIndex;

	/**
	 * Text shown in the small panel of the menu screens while scrollX is above 0.
	 */
	public int[]		message;

	/**
	 * -99 means no pending release. keyReleased sets another value and resume consumes it.
	 */
	public int			releasedKey		= -99;

	/**
	 * Text for mode 31, taken from the main script's data when the current event has type 11.
	 * selectItem clears it.
	 */
	public int[]		tickerText;

	/**
	 * Scroll position of tickerText. update raises it by one per frame in mode 31, and it is reset
	 * to 0 whenever the text is replaced or cleared.
	 */
	public int			tickerOffset;

	/**
	 * Number of characters revealed by the typing effect of mode 3. It starts at 1 and runs to the
	 * text length plus 10.
	 */
	public int			typeCount;

	/**
	 * Starts with no pending key and the notice tick at 0. -99 is the no-key sentinel used for
	 * keyCode, releasedKey and GameScreen.pendingKey throughout.
	 */
	public GameScene() {
		this.keyCode = -99;
		this.tick = 0;
	}

	/**
	 * Builds GameScreen.game.dialogs, the touch areas for the given mode. pointerPressed tests
	 * these areas by index, so the order here must match the key it maps each index to; for
	 * example, in mode 0 index 0 becomes key -6 and index 12 becomes key 48. Mode 29 and modes
	 * without a case keep whatever array was set before.
	 */
	public final void prepareState(byte mode) {
		switch (mode) {
		case 0:
			GameScreen.game.dialogs = null;
			// Thirteen areas for the main map. Indices 0 and 1 are the soft keys, and indices 2 to
			// 12 are the pad areas that pointerPressed maps to keys 49, 50, 51, 52, 54, 35, 55,
			// 57, 42, 56 and 48 in that order.
			GameScreen.game.dialogs = new Button[13];
			GameScreen.game.dialogs[0] = new Button(0, 178, 40, 20);
			GameScreen.game.dialogs[1] = new Button(136, 178, 40, 20);
			GameScreen.game.dialogs[2] = new Button(0, 0, 58, 52);
			GameScreen.game.dialogs[3] = new Button(58, 0, 58, 52);
			GameScreen.game.dialogs[4] = new Button(117, 0, 58, 52);
			GameScreen.game.dialogs[5] = new Button(0, 52, 88, 104);
			GameScreen.game.dialogs[6] = new Button(88, 52, 88, 104);
			GameScreen.game.dialogs[7] = new Button(66, 178, 22, 22);
			GameScreen.game.dialogs[8] = new Button(95, 178, 22, 22);
			GameScreen.game.dialogs[9] = new Button(124, 178, 22, 22);
			GameScreen.game.dialogs[10] = new Button(153, 178, 22, 22);
			GameScreen.game.dialogs[11] = new Button(58, 156, 58, 156);
			GameScreen.game.dialogs[12] = new Button(117, 156, 58, 156);
			return;
		case 5:
			GameScreen.game.dialogs = null;
			GameScreen.game.dialogs = new Button[1];
			// One large area over the dialog box; pointerPressed turns a tap on it into the
			// confirm key 53.
			GameScreen.game.dialogs[0] = new Button(0, 148, 176, 60);
			return;
		case 27:
			GameScreen.game.dialogs = null;
			GameScreen.game.dialogs = new Button[6];
			// Index 0 is the back area that pointerPressed maps to key -7 in modes 27, 28 and 40.
			GameScreen.game.dialogs[0] = new Button(136, 178, 40, 30);
			GameScreen.game.dialogs[1] = new Button(0, 78, 60, 22);
			GameScreen.game.dialogs[2] = new Button(0, 117, 78, 16);
			GameScreen.game.dialogs[3] = new Button(0, 140, 78, 16);
			GameScreen.game.dialogs[4] = new Button(0, 163, 78, 16);
			GameScreen.game.dialogs[5] = new Button(0, 186, 78, 16);
			return;
		case 28:
			GameScreen.game.dialogs = null;
			GameScreen.game.dialogs = new Button[1];
			GameScreen.game.dialogs[0] = new Button(136, 178, 40, 30);
			return;
		case 29:
			return;
		case 40:
			GameScreen.game.dialogs = null;
			GameScreen.game.dialogs = new Button[1];
			GameScreen.game.dialogs[0] = new Button(136, 178, 40, 30);
			return;
		case 41:
		case 42:
		case 100:
			// Two soft-key areas; pointerPressed maps index 0 to -6 and index 1 to -7 in these
			// modes.
			GameScreen.game.dialogs = null;
			GameScreen.game.dialogs = new Button[2];
			GameScreen.game.dialogs[0] = new Button(0, 178, 40, 20);
			GameScreen.game.dialogs[1] = new Button(136, 178, 40, 20);
			break;
		default:
			break;
		}
	}

	/**
	 * Resets the per-mode counters when a mode is entered. The shared fields mean different things
	 * per mode. In the paged text modes, scrollY is the page (layer) and frameCount is the first
	 * line shown. In the list modes, cursor is the row and frameCount is the column. In the menus,
	 * scrollY is the highlighted row and scrollX is a timer or toggle.
	 */
	public final void initState(byte state) {
		switch (state) {
		case 0:
			this.menuSprite = null;
			this.scrollY = 0;
			this.frameCount = 0;
			this.cursor = 0;
			// Music restarts on entering the map only when the player has it enabled.
			if (GameScreen.game.musicEnabled) {
				GameScreen.game.startMusic();
				return;
			}
			break;
		case 3:
		case 4:
		case 21:
		case 22:
		case 23:
			// In the paged dialog modes, counting starts at page 1 because layer 0 holds the
			// speaker name, as filled by runScript event type 5 and handleMainKeys. In mode 4 the
			// same field is the display timer that update counts up to 15.
			this.scrollY = 1;
			this.frameCount = 0;
			this.cursor = 0;
			return;
		case 5:
		case 19:
			this.scrollY = 1;
			this.frameCount = 0;
			this.cursor = 0;
			return;
		case 11:
			return;
		case 20:
			// frameCount becomes the number of lines and cursor the widest measured line. For
			// example, lines of widths 40, 96 and 72 leave cursor at 96.
			this.frameCount = this.layers[0].length;
			this.cursor = 0;
			for (int i = 0; i < this.layers[0].length; i++) {
				if (TextRenderer.instance().measure(this.layers[0][i]) > this.cursor) {
					this.cursor = TextRenderer.instance().measure(this.layers[0][i]);
				}
			}
			this.scrollY = 25;
			return;
		case 24:
			this.scrollY = 0;
			return;
		case 25:
			this.scrollY = 0;
			this.frameCount = 0;
			this.cursor = 0;
			// Grid index is row * 5 + column, so with both at 0 the first slot is selected.
			selectItem(this.itemSlots, this.cursor * 5 + this.frameCount);
			return;
		case 26:
			this.scrollY = 0;
			this.frameCount = 0;
			this.cursor = 0;
			// Mode 26 uses four columns, so the index is row * 4 + column.
			selectItem(this.itemSlots, (this.cursor << 2) + this.frameCount);
			return;
		case 27:
			// Restores the row last confirmed in the mode 27 menu, which keyPressed saved in
			// pageIndex.
			this.scrollY = this.pageIndex;
			return;
		case 29:
			this.scrollY = 0;
			return;
		case 30:
			this.scrollY = 0;
			this.frameCount = 0;
			this.cursor = 0;
			selectItem(this.bagItems, this.cursor * 5 + this.frameCount);
			return;
		case 31:
			this.scrollY = 0;
			// Reads the main script rather than currentScript. Only an event of type 11 supplies
			// ticker text, taken from the script data at arg3; any other event leaves the previous
			// ticker.
			if (GameScreen.script.events[GameScreen.script.index].type == 11) {
				this.tickerText = GameScreen.script.data[GameScreen.script.events[GameScreen.script.index].arg3];
				this.tickerOffset = 0;
				return;
			}
			break;
		case 32:
			this.scrollY = this.menuIndex;
			return;
		case 33:
			this.scrollY = 0;
			this.frameCount = 0;
			this.cursor = 0;
			selectItem(this.itemSlots, this.cursor * 5 + this.frameCount);
			return;
		case 34:
			this.scrollX = 0;
			return;
		case 35:
			// scrollX mirrors the music setting for handleMusicKeys: 0 when music is enabled and 1
			// when it is disabled.
			this.scrollX = 0;
			if (!GameScreen.game.musicEnabled) {
				this.scrollX = 1;
				return;
			}
			this.scrollX = 0;
			return;
		case 36:
			this.scrollX = 0;
			setLayerCount(1);
			// Help text is wrapped to the 176-pixel width into layer 0, and scrollX, the first
			// visible line, starts at the top.
			this.layers[0] = TextRenderer.instance().wrapText(GameScreen.texts[44], 176);
			return;
		case 39:
			return;
		case 40:
			this.scrollX = 0;
			return;
		case 41:
			// Hands the player's level to SoundManager before its key handling starts in mode 41.
			SoundManager.instance().play(this.gameMap.player.level);
			return;
		case 42:
			return;
		case 99:
			// Returns the player to level 1 through setLevel, which shifts every stat down by the
			// level difference. It then frees any image held in the five slots and marks each
			// occupied slot empty with -1.
			setLevel((byte) 1);
			this.gameMap.player.statusTimer = 0;
			if (this.gameMap.player.slot1Id != -1) {
				GameScreen.releaseImage(this.gameMap.player.slot1Image);
				this.gameMap.player.slot1Id = -1;
				this.gameMap.player.slot1Image = null;
			}
			if (this.gameMap.player.slot2Id != -1) {
				GameScreen.releaseImage(this.gameMap.player.slot2Image);
				this.gameMap.player.slot2Id = -1;
				this.gameMap.player.slot2Image = null;
			}
			if (this.gameMap.player.slot3Id != -1) {
				GameScreen.releaseImage(this.gameMap.player.slot3Image);
				this.gameMap.player.slot3Id = -1;
				this.gameMap.player.slot3Image = null;
			}
			if (this.gameMap.player.slot4Id != -1) {
				GameScreen.releaseImage(this.gameMap.player.slot4Image);
				this.gameMap.player.slot4Id = -1;
				this.gameMap.player.slot4Image = null;
			}
			if (this.gameMap.player.slot5Id != -1) {
				GameScreen.releaseImage(this.gameMap.player.slot5Image);
				this.gameMap.player.slot5Id = -1;
				this.gameMap.player.slot5Image = null;
			}
			// scrollX is the wipe counter that update counts to 12 before changing scene.
			this.scrollX = 0;
			return;
		case 100:
			setLevel((byte) 1);
			this.gameMap.player.statusTimer = 0;
			if (this.gameMap.player.slot1Id != -1) {
				GameScreen.releaseImage(this.gameMap.player.slot1Image);
				this.gameMap.player.slot1Id = -1;
				this.gameMap.player.slot1Image = null;
			}
			if (this.gameMap.player.slot2Id != -1) {
				GameScreen.releaseImage(this.gameMap.player.slot2Image);
				this.gameMap.player.slot2Id = -1;
				this.gameMap.player.slot2Image = null;
			}
			if (this.gameMap.player.slot3Id != -1) {
				GameScreen.releaseImage(this.gameMap.player.slot3Image);
				this.gameMap.player.slot3Id = -1;
				this.gameMap.player.slot3Image = null;
			}
			if (this.gameMap.player.slot4Id != -1) {
				GameScreen.releaseImage(this.gameMap.player.slot4Image);
				this.gameMap.player.slot4Id = -1;
				this.gameMap.player.slot4Image = null;
			}
			if (this.gameMap.player.slot5Id != -1) {
				GameScreen.releaseImage(this.gameMap.player.slot5Image);
				this.gameMap.player.slot5Id = -1;
				this.gameMap.player.slot5Image = null;
			}
			this.scrollX = 0;
			// Unlike modes 99 and 102, mode 100 also plays through SoundManager, using the level
			// that was just reset to 1.
			SoundManager.instance().play(this.gameMap.player.level);
			break;
		case 102:
			// Same reset as mode 99; mode 102 is entered from the confirm key of the mode 34
			// prompt.
			setLevel((byte) 1);
			this.gameMap.player.statusTimer = 0;
			if (this.gameMap.player.slot1Id != -1) {
				GameScreen.releaseImage(this.gameMap.player.slot1Image);
				this.gameMap.player.slot1Id = -1;
				this.gameMap.player.slot1Image = null;
			}
			if (this.gameMap.player.slot2Id != -1) {
				GameScreen.releaseImage(this.gameMap.player.slot2Image);
				this.gameMap.player.slot2Id = -1;
				this.gameMap.player.slot2Image = null;
			}
			if (this.gameMap.player.slot3Id != -1) {
				GameScreen.releaseImage(this.gameMap.player.slot3Image);
				this.gameMap.player.slot3Id = -1;
				this.gameMap.player.slot3Image = null;
			}
			if (this.gameMap.player.slot4Id != -1) {
				GameScreen.releaseImage(this.gameMap.player.slot4Image);
				this.gameMap.player.slot4Id = -1;
				this.gameMap.player.slot4Image = null;
			}
			if (this.gameMap.player.slot5Id != -1) {
				GameScreen.releaseImage(this.gameMap.player.slot5Image);
				this.gameMap.player.slot5Id = -1;
				this.gameMap.player.slot5Image = null;
			}
			this.scrollX = 0;
			return;
		default:
			break;
		}
	}

	/**
	 * Called on entry to a list and on every move within it. When the list has entries, it clears
	 * the ticker so the text for the new selection starts from offset 0; an empty list leaves the
	 * ticker unchanged.
	 */
	private void selectItem(Vector vector, int index) {
		if (vector.size() > 0) {
			vector.elementAt(index);
			this.tickerText = null;
			this.tickerOffset = 0;
		}
	}

	/**
	 * Loads the images a new mode needs and then records the mode. rowBuf holds the resource ids
	 * of the current mode. On a real transition (previousMode not -1), the old list moves to
	 * colBuf so onStateChanged can compare old and new. Modes other than 5 keep rowBuf as it is,
	 * so colBuf and rowBuf then refer to the same array.
	 */
	public final void loadState(byte newState) {
		if (this.previousMode == -1) {
			this.rowBuf = null;
		}
		else {
			this.colBuf = null;
			this.colBuf = this.rowBuf;
		}
		switch (newState) {
		case 0:
		case 101:
			// flagLayer and overlaySprite are loaded only while null and are kept across states,
			// so re-entering mode 0 or 101 does not reload them.
			if (GameScreen.flagLayer == null) {
				GameScreen.flagLayer = GameScreen.loadSprite("/other", (byte) 100);
			}
			if (this.overlaySprite == null) {
				this.overlaySprite = GameScreen.loadSprite("/other", (byte) 98);
			}
			break;
		case 5:
			// The speaker portrait id comes from arg3 of the current event. A negative id means no
			// portrait, and rowBuf keeps the old list.
			if (this.currentScript.events[this.currentScript.index].arg3 >= 0) {
				this.rowBuf = new int[] { this.currentScript.events[this.currentScript.index].arg3 };
				loadImages(GameScreen.game.headImages, this.rowBuf, "head");
			}
			break;
		default:
			break;
		}
		// mode is assigned last, so the new mode takes effect only after its images are loaded.
		this.mode = newState;
	}

	/**
	 * Cleans up after leaving previousMode. Each id in the old list colBuf that also appears in
	 * the new list rowBuf is overwritten with -1, so only ids the new mode does not share remain.
	 * For example, old {3, 7} and new {7} leave colBuf as {3, -1}, and when both names hold the
	 * same array every entry becomes -1. Leaving mode 5 drops every head image.
	 */
	public final void onStateChanged() {
		if (this.previousMode == -1) {
			this.colBuf = null;
		}
		else if (this.colBuf != null) {
			for (int i = 0; i < this.colBuf.length; i++) {
				for (int j = 0; j < this.rowBuf.length; j++) {
					if (this.colBuf[i] == this.rowBuf[j]) {
						this.colBuf[i] = -1;
						break;
					}
				}
			}
		}
		switch (this.previousMode) {
		case 0:
			return;
		case 5:
			for (int k = 0; k < GameScreen.game.headImages.length; k++) {
				GameScreen.game.headImages[k] = null;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Handles the single pending keyCode for the current mode and then sets it back to -99, so
	 * each press acts once; pointerPressed reaches this method by filling keyCode first. Keys -5
	 * and 53 act as confirm, 50 and 56 move up and down in menus, and -6 and -7 are the soft keys.
	 */
	public final void keyPressed() {
		if (this.keyCode != -99) {
			switch (this.mode) {
			case 0:
				handleMainKeys();
				break;
			case 5:
				switch (this.keyCode) {
				case -5:
				case 53:
					if (this.frameCount < this.layers[this.scrollY].length - 2) {
						this.frameCount += 2;
						this.cursor = this.frameCount / 2;
						break;
					}
					if (this.scrollY < this.layers.length - 1) {
						this.scrollY++;
						this.frameCount = 0;
						this.cursor = 0;
						break;
					}
					// The dialog event is finished, so the index moves past it and mode 1 runs the
					// next event.
					this.currentScript.index++;
					this.gameMap.player.inDialog = false;
					changeState(this.mode, (byte) 1);
					break;
				default:
					break;
				}
				break;
			case 7:
				// Only the key a script asked for (GameScreen.pendingKey) is accepted. Clearing
				// pendingKey lets update in mode 7 continue once the player settles.
				if (this.keyCode == GameScreen.pendingKey) {
					handleMainKeys();
					GameScreen.pendingKey = -99;
				}
				break;
			case 19:
				switch (this.keyCode) {
				case -5:
				case 53:
					if (this.frameCount < this.layers[this.scrollY].length - 2) {
						this.frameCount += 2;
						this.cursor = this.frameCount / 2;
						break;
					}
					if (this.scrollY < this.layers.length - 1) {
						this.scrollY++;
						this.frameCount = 0;
						this.cursor = 0;
						break;
					}
					changeState(this.mode, (byte) 0);
					break;
				default:
					break;
				}
				break;
			case 20:
				switch (this.keyCode) {
				case -5:
				case 53:
					changeState(this.mode, (byte) 0);
					break;
				default:
					break;
				}
				break;
			case 21:
				switch (this.keyCode) {
				case -5:
				case 53:
					if (this.frameCount < this.layers[this.scrollY].length - 2) {
						this.frameCount += 2;
						this.cursor = this.frameCount / 2;
						break;
					}
					if (this.scrollY < this.layers.length - 1) {
						this.scrollY++;
						this.frameCount = 0;
						this.cursor = 0;
						break;
					}
					// Ends an NPC conversation: talkState returns to -1, talked is set only when
					// the NPC's repeatCount is above 1, and talkTarget is released before the map
					// resumes.
					this.gameMap.talkTarget.talkState = -1;
					if (this.gameMap.talkTarget.repeatCount > 1) {
						this.gameMap.talkTarget.talked = true;
					}
					this.gameMap.talkTarget = null;
					changeState(this.mode, (byte) 0);
					break;
				default:
					break;
				}
				break;
			case 22:
				switch (this.keyCode) {
				case -5:
				case 53:
					if (this.frameCount < this.layers[this.scrollY].length - 2) {
						this.frameCount += 2;
						this.cursor = this.frameCount / 2;
						break;
					}
					if (this.scrollY < this.layers.length - 1) {
						this.scrollY++;
						this.frameCount = 0;
						this.cursor = 0;
						break;
					}
					// Finishing these pages opens the two-row choice of mode 24.
					changeState(this.mode, (byte) 24);
					break;
				default:
					break;
				}
				break;
			case 23:
				switch (this.keyCode) {
				case -5:
				case 53:
					if (this.frameCount < this.layers[this.scrollY].length - 2) {
						this.frameCount += 2;
						this.cursor = this.frameCount / 2;
						break;
					}
					if (this.scrollY < this.layers.length - 1) {
						this.scrollY++;
						this.frameCount = 0;
						this.cursor = 0;
						break;
					}
					// Drops the map's spawnTable once the last page has been read.
					this.gameMap.spawnTable = null;
					changeState(this.mode, (byte) 0);
					break;
				default:
					break;
				}
				break;
			case 24:
				switch (this.keyCode) {
				case -5:
				case 53:
					if (this.scrollY == 0) {
						changeState(this.mode, (byte) 25);
						break;
					}
					if (this.scrollY == 1) {
						changeState(this.mode, (byte) 26);
					}
					break;
				case 50:
					// With two rows, adding 1 or 3 modulo 2 both flip the row: 0 becomes 1 and 1
					// becomes 0.
					this.scrollY = (this.scrollY + 1) % 2;
					break;
				case 56:
					this.scrollY = (this.scrollY + 3) % 2;
					break;
				default:
					break;
				}
				break;
			case 25:
				switch (this.keyCode) {
				case -7:
					if (this.scrollY == 0) {
						setLayerCount(((int[]) null)[0] - ((int[]) null)[0] + 2);
						int offset;
						if (((int[]) null)[0] >= 0) {
							offset = ((int[]) null)[0] - ((int[]) null)[0];
						}
						else {
							offset = 0;
						}
						for (int i = 0; i < this.layers.length; i++) {
							if (i == 0) {
								setLine(null, i, 176);
							}
							else {
								setLine(((Actor) null).lines[i - 1 + offset], i, 176);
							}
						}
						changeState(this.mode, (byte) 23);
					}
					break;
				case -5:
				case 53:
					if (this.scrollY == 0) {
						Item item = (Item) this.itemSlots.elementAt(this.cursor * 5 + this.frameCount);
						if (this.gameMap.player.gold >= ((short[]) null)[item.id]) {
							this.gameMap.player.gold -= ((short[]) null)[item.id];
							addItem(item);
							this.message = GameScreen.texts[15];
							this.scrollY = 10;
							break;
						}
						this.message = GameScreen.texts[16];
						this.scrollY = 10;
						break;
					}
					// A nonzero scrollY marks a shown message, and confirm clears it back to the
					// list.
					this.scrollY = 0;
					break;
				case 50:
					if (this.scrollY == 0) {
						// Moves one cell back in a five-column grid. Column 0 wraps to column 4 of
						// the row above, and the move stops at the first cell. For example, row 1,
						// column 0 becomes row 0, column 4, which is index 4.
						if (this.frameCount > 0 || this.frameCount == 0 && this.cursor > 0) {
							if (this.frameCount == 0) {
								this.cursor--;
							}
							this.frameCount = (this.frameCount + 4) % 5;
						}
						selectItem(this.itemSlots, this.cursor * 5 + this.frameCount);
					}
					break;
				case 56:
					if (this.scrollY == 0) {
						// Moves one cell forward unless the selection is already the last item,
						// and column 4 wraps to column 0 of the next row. Since (4 + 6) % 5 is 0,
						// row 0, column 4 becomes row 1, column 0, which is index 5.
						if (this.cursor * 5 + this.frameCount < this.itemSlots.size() - 1) {
							if (this.frameCount == 4) {
								this.cursor++;
							}
							this.frameCount = (this.frameCount + 6) % 5;
						}
						selectItem(this.itemSlots, this.cursor * 5 + this.frameCount);
					}
					break;
				default:
					break;
				}
				break;
			case 27:
				switch (this.keyCode) {
				case -7:
					changeState(this.mode, (byte) 0);
					break;
				case -5:
				case 53:
					// The chosen row is kept in pageIndex so initState can restore it on return to
					// mode 27. The menu sprite is loaded on first use and shows the frame that
					// matches the row.
					this.pageIndex = this.scrollY;
					if (this.menuSprite == null) {
						this.menuSprite = GameScreen.loadSprite("/menu", (byte) 1);
						this.menuSprite.setPosition(88, 104);
					}
					if (this.scrollY == 0) {
						this.menuSprite.setFrame(0);
						changeState(this.mode, (byte) 28);
						break;
					}
					if (this.scrollY == 1) {
						this.menuSprite.setFrame(1);
						changeState(this.mode, (byte) 29);
						break;
					}
					if (this.scrollY == 2) {
						this.menuSprite.setFrame(2);
						changeState(this.mode, (byte) 30);
						break;
					}
					if (this.scrollY == 3) {
						this.menuSprite.setFrame(3);
						changeState(this.mode, (byte) 31);
						break;
					}
					if (this.scrollY == 4) {
						this.menuIndex = 0;
						this.scrollX = 0;
						this.menuSprite.setFrame(4);
						changeState(this.mode, (byte) 32);
					}
					break;
				case 50:
					// The five rows wrap: adding 4 modulo 5 moves up (0 becomes 4), and adding 6
					// moves down (4 becomes 0).
					this.scrollY = (this.scrollY + 4) % 5;
					break;
				case 56:
					this.scrollY = (this.scrollY + 6) % 5;
					break;
				default:
					break;
				}
				break;
			case 28:
				switch (this.keyCode) {
				case -7:
					changeState(this.mode, (byte) 27);
					break;
				default:
					break;
				}
				break;
			case 32:
				switch (this.keyCode) {
				case -7:
					// While scrollX is above 0, a message is on screen and update counts it down.
					// Every key in this mode is ignored until the count reaches 0.
					if (this.scrollX == 0) {
						changeState(this.mode, (byte) 0);
					}
					break;
				case -5:
				case 53:
					if (this.scrollX == 0) {
						this.menuIndex = (byte) this.scrollY;
						if (this.scrollY == 0) {
							// Row 0 opens mode 37 only when the player's state is 0 and no battle
							// is on. Otherwise texts[29] is shown for 10 update ticks.
							if (this.gameMap.player.state == 0 && !this.gameMap.player.inBattle) {
								changeState(this.mode, (byte) 37);
							}
							else {
								this.message = GameScreen.texts[29];
								this.scrollX = 10;
							}
						}
						else if (this.scrollY == 1) {
							changeState(this.mode, (byte) 35);
						}
						else if (this.scrollY == 2) {
							changeState(this.mode, (byte) 36);
						}
						else if (this.scrollY == 3) {
							changeState(this.mode, (byte) 41);
						}
					}
					break;
				case 50:
					if (this.scrollX == 0) {
						// The four rows wrap: adding 3 modulo 4 moves one row up, and adding 5
						// moves one row down.
						this.scrollY = (this.scrollY + 3) % 4;
					}
					break;
				case 56:
					if (this.scrollX == 0) {
						this.scrollY = (this.scrollY + 5) % 4;
					}
					break;
				default:
					break;
				}
				break;
			case 34:
				switch (this.keyCode) {
				case -7:
					this.scrollX = 0;
					changeState(this.mode, (byte) 0);
					break;
				case -6:
					// Soft key -6 confirms the mode 34 prompt and starts the reset and wipe of
					// mode 102.
					changeState(this.mode, (byte) 102);
					break;
				default:
					break;
				}
				break;
			case 35:
				handleMusicKeys();
				break;
			case 36:
				handleHelpKeys();
				break;
			case 37:
				switch (this.keyCode) {
				case -7:
					this.scrollX = 0;
					changeState(this.mode, (byte) 32);
					break;
				case -6:
					// After SaveData.save, setting scrollX to 10 shows texts[38] in mode 32 for 10
					// ticks. initState for mode 32 sets only scrollY, so the message survives the
					// mode change.
					SaveData.save();
					this.message = GameScreen.texts[38];
					this.scrollX = 10;
					changeState(this.mode, (byte) 32);
					break;
				default:
					break;
				}
				break;
			case 40:
				switch (this.keyCode) {
				case -7:
					changeState(this.mode, (byte) 0);
					break;
				default:
					break;
				}
				break;
			case 41:
				// Keys go straight to SoundManager, and once it reports finished the scene moves
				// to the mode 34 prompt.
				SoundManager.instance().handleKey(this.keyCode);
				if (SoundManager.instance().isFinished()) {
					changeState(this.mode, (byte) 34);
				}
				break;
			default:
				break;
			}
		}
		// Clearing here, after dispatch, also consumes keys that no mode handled.
		this.keyCode = -99;
	}

	/**
	 * scrollX is the first help line shown, and a page holds (208 - originY - 30 - lineHeight) /
	 * lineHeight lines, the same count drawHelp uses. The last valid start is the line count minus
	 * that page size. For example, with a line height of 16 and originY 0 a page holds 10 lines,
	 * so 25 lines allow starts 0 to 15. Confirm steps down and wraps to the top at the end; down
	 * stops at the end, and up stops at 0.
	 */
	public final void handleHelpKeys() {
		switch (this.keyCode) {
		case -7:
			this.scrollX = 0;
			changeState(this.mode, (byte) 32);
			return;
		case -5:
		case 53:
			if (this.scrollX < this.layers[0].length - (208 - this.originY - 30 - GameConstants.lineHeight) / GameConstants.lineHeight) {
				this.scrollX++;
				return;
			}
			this.scrollX = 0;
			return;
		case -2:
		case 56:
			if (this.scrollX < this.layers[0].length - (208 - this.originY - 30 - GameConstants.lineHeight) / GameConstants.lineHeight) {
				this.scrollX++;
			}
			break;
		case -1:
		case 50:
			if (this.scrollX > 0) {
				this.scrollX--;
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * scrollX holds the toggle: 0 for on and 1 for off, as set by initState. Confirm flips it with
	 * (scrollX + 3) % 2, so 0 becomes 1 and 1 becomes 0, and then applies the new value. A value
	 * of 0 turns music on and restarts it only if it was off; a value of 1 turns it off and stops
	 * it. Key -6 is ignored, and -7 returns to the mode 32 menu.
	 */
	public final void handleMusicKeys() {
		switch (this.keyCode) {
		case -7:
			this.scrollX = 0;
			changeState(this.mode, (byte) 32);
			return;
		case -6:
			return;
		case -5:
		case 53: {
			this.scrollX = (this.scrollX + 3) % 2;
			if (this.scrollX == 0) {
				if (!GameScreen.game.musicEnabled) {
					GameScreen.game.musicEnabled = true;
					if (GameScreen.game.musicEnabled) {
						GameScreen.game.playMusic(-1);
						GameScreen.game.startMusic();
						return;
					}
				}
				break;
			}
			GameScreen.game.musicEnabled = false;
			GameScreen.game.stopMusic();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Stacks items by id. When an owned entry has the same id, its count is raised and the given
	 * object is not stored; otherwise the given object itself is appended. Event type 18 passes
	 * one Item object several times, so three copies of a new id append it once and then raise its
	 * count twice.
	 */
	public final void addItem(Item item) {
		if (this.bagItems.size() > 0) {
			for (int i = 0; i < this.bagItems.size(); i++) {
				Item owned;
				if ((owned = (Item) this.bagItems.elementAt(i)).id == item.id) {
					owned.increaseCount();
					return;
				}
			}
		}
		this.bagItems.addElement(item);
	}

	/**
	 * Moves the player to the given level and shifts each stat by its growth value times the level
	 * difference, which is negative when lowering. Experience restarts at 0, with
	 * Combat.calcExpNeeded giving the new threshold, and HP and MP are refilled to their new
	 * maxima. For example, going from level 5 to 1 with an HP growth of 10 gives a difference of
	 * -4, so maxHp drops by 40. The difference is stored in a byte, so it wraps outside -128 to
	 * 127.
	 */
	private void setLevel(byte level) {
		byte levelDiff = (byte) (level - this.gameMap.player.level);
		System.out.println("\u7b49\u7ea7\u5dee\u522b\uff1a" + levelDiff);
		this.gameMap.player.exp = 0;
		this.gameMap.player.expToNext = Combat.calcExpNeeded(level);
		this.gameMap.player.level = level;
		this.gameMap.player.maxHp += this.gameMap.player.hpGrowth * levelDiff;
		this.gameMap.player.hp = this.gameMap.player.maxHp;
		this.gameMap.player.maxMp += this.gameMap.player.mpGrowth * levelDiff;
		this.gameMap.player.mp = this.gameMap.player.maxMp;
		this.gameMap.player.attack += this.gameMap.player.attackGrowth * levelDiff;
		this.gameMap.player.defense += this.gameMap.player.defenseGrowth * levelDiff;
		this.gameMap.player.agility += this.gameMap.player.agilityGrowth * levelDiff;
		this.gameMap.player.magicAttack += this.gameMap.player.magicAttackGrowth * levelDiff;
		this.gameMap.player.magicDefense += this.gameMap.player.magicDefenseGrowth * levelDiff;
		this.gameMap.player.luck += this.gameMap.player.luckGrowth * levelDiff;
		this.gameMap.player.moveSpeed += this.gameMap.player.moveSpeedGrowth * levelDiff;
	}

	// keeps the last five gain notices as {type, value}
	public final void recordPoint(int type, int value) {
		int[] point;
		(point = new int[2])[0] = type;
		point[1] = value;
		// Below five entries the notice is simply appended. At five, the oldest entry at index 0
		// is dropped first, so the newest is always last.
		if (this.pointHistory.size() < 5) {
			this.pointHistory.addElement(point);
			return;
		}
		this.pointHistory.removeElementAt(0);
		this.pointHistory.addElement(point);
	}

	/**
	 * Maps a key on the main map to a map action or a mode change. Nothing happens while any cover
	 * (coverMode other than 0) is drawn. The direction keys reuse the action codes that scripts
	 * use: 15 after facing right and 1 after facing left, as in runScript event type 9.
	 */
	private void handleMainKeys() {
		if (this.coverMode == 0) {
			switch (this.keyCode) {
			// Soft key -7 opens the mode 32 menu with its row, page and message timer reset.
			case -7:
				this.scrollX = 0;
				this.pageIndex = 0;
				this.menuIndex = 0;
				changeState(this.mode, (byte) 32);
				return;
			case -6:
				// Soft key -6 opens the status screen of mode 40.
				changeState(this.mode, (byte) 40);
				return;
			case -5:
			case 53:
				// Confirm next to an NPC first looks for a talk trigger in the main script, then
				// in each mission in list order. The first script that fires becomes currentScript
				// and runs in mode 1.
				if (this.gameMap.talkTarget != null) {
					if (GameScreen.checkTalkTrigger(GameScreen.script)) {
						this.currentScript = GameScreen.script;
						changeState(this.mode, (byte) 1);
						return;
					}
					if (this.missions.size() > 0) {
						for (int i = 0; i < this.missions.size(); i++) {
							Script mission;
							if (GameScreen.checkTalkTrigger(mission = (Script) this.missions.elementAt(i))) {
								this.currentScript = mission;
								changeState(this.mode, (byte) 1);
								return;
							}
						}
					}
					// Without a scripted talk, the NPC's own lines are shown. Layer 0 gets the
					// name, and layers 1 onward get lines dialogStart to dialogEnd inclusive,
					// hence end - start + 2 layers. The lines array is indexed relative to
					// dialogOffsets for the NPC's name index. For example, start 12, end 14 and
					// offset 10 give four layers, with text from lines[2] to lines[4].
					setLayerCount(this.gameMap.talkTarget.dialogEnd - this.gameMap.talkTarget.dialogStart + 2);
					for (int i = 0; i < this.layers.length; i++) {
						if (i == 0) {
							setLine(MovingPlatform.names[this.gameMap.talkTarget.nameIndex], i, 176);
						}
						else {
							int start = this.gameMap.talkTarget.dialogStart - MovingPlatform.dialogOffsets[this.gameMap.talkTarget.nameIndex];
							setLine(this.gameMap.talkTarget.lines[start + i - 1], i, 176);
						}
					}
					// talkState -2 and talked false mark the talk as in progress; keyPressed in
					// mode 21 resets them when the last page is read.
					this.gameMap.talkTarget.talkState = -2;
					this.gameMap.talkTarget.talked = false;
					changeState(this.mode, (byte) 21);
					return;
				}
				// Confirm with nobody to talk to becomes map action 9.
				triggerEvent((byte) 9);
				return;
			case -4:
			case 54:
				triggerEvent((byte) 15);
				return;
			case -3:
			case 52:
				triggerEvent((byte) 1);
				return;
			case -2:
			case 56:
				triggerEvent((byte) 24);
				return;
			case -1:
			case 50:
				triggerEvent((byte) 2);
				return;
			// Key 48 is consumed without any action.
			case 48:
				return;
			case 49:
				triggerEvent((byte) 13);
				return;
			case 51:
				triggerEvent((byte) 14);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Sends an action code to the map for the player. handleMainKeys and the scripted walking and
	 * facing events share this path.
	 */
	private void triggerEvent(byte eventCode) {
		this.gameMap.handleAction(eventCode, this.gameMap.player);
	}

	/**
	 * Applies a recorded key release. On the main map (mode 0), the player's heldKey is cleared to
	 * -1. releasedKey is reset to -99 in every mode, so a release recorded in another mode is
	 * dropped.
	 */
	public final void resume() {
		if (this.releasedKey != -99) {
			switch (this.mode) {
			case 0:
				this.gameMap.player.heldKey = -1;
				break;
			default:
				break;
			}
		}
		this.releasedKey = -99;
	}

	/**
	 * Draws, in order, the map buffer, the player's health bar, the effect sprite and any cover,
	 * then the layer for the current mode. Because the cover comes before the mode layer, dialogs
	 * and menus stay visible on top of a black cover.
	 */
	public final void paint() {
		if (this.gameMap != null) {
			this.gameMap.paintBuffer(GameScreen.graphics);
		}
		if (this.gameMap.player.showHealthBar) {
			GameScreen.graphics.setColor(0);
			GameScreen.graphics.drawRect(0, 0, 80, 5);
			GameScreen.graphics.setColor(16711680);
			// Fill width scales to the 80-pixel frame as hp * 80 / maxHp; for example, 30 of 120
			// HP fills 20 pixels. Multiplying before dividing matters, since 30 / 120 alone would
			// already be 0 in integer arithmetic.
			GameScreen.graphics.fillRect(1, 1, this.gameMap.player.hp * 80 / this.gameMap.player.maxHp, 4);
		}
		if (this.effectSprite != null) {
			// The effect advances once per paint, so its speed follows the paint rate, and update
			// only checks whether it is done.
			this.effectSprite.paint(GameScreen.graphics);
			this.effectSprite.update();
		}
		switch (this.coverMode) {
		case 1:
			GameScreen.graphics.setColor(0);
			GameScreen.graphics.fillRect(0, 0, 176, 208);
			break;
		// coverMode 2 leaves rows 50 to 157 visible between two 50-pixel bars. coverMode 3 leaves
		// only an 8-pixel strip at rows 100 to 107.
		case 2:
			GameScreen.graphics.setColor(0);
			GameScreen.graphics.fillRect(0, 0, 176, 50);
			GameScreen.graphics.fillRect(0, 158, 176, 50);
			break;
		case 3:
			GameScreen.graphics.setColor(0);
			GameScreen.graphics.fillRect(0, 0, 176, 100);
			GameScreen.graphics.fillRect(0, 108, 176, 100);
			break;
		case 4:
			// The third argument falls by 251658240 for each unit of scrollX. It is -16777216 at
			// 0, and at 17, the far end of the fade counted in modes 11 and 12, int arithmetic
			// wraps it to exactly 0.
			fillOverlay(240, 320, -16777216 - 251658240 * this.scrollX);
			break;
		default:
			break;
		}
		switch (this.mode) {
		case 0:
			return;
		case 3: {
			GameScreen.drawGrid(GameScreen.graphics, this.layers[0], 5, 109, this.cursor, 20, 5, 109, 166, GameConstants.lineHeight << 3, 8);
			return;
		}
		case 4:
			// arg1 of the current event picks the look: 1 blacks the screen behind the text, and 0
			// draws a centred panel with the text inside it.
			if (this.currentScript.events[this.currentScript.index].arg1 == 1) {
				GameScreen.graphics.setColor(0);
				GameScreen.graphics.fillRect(0, 0, 176, 208);
				GameScreen.drawGrid(GameScreen.graphics, this.layers[0], 5, 109, this.cursor, 20, 5, 109, 166, GameConstants.lineHeight << 3, 8);
				break;
			}
			if (this.currentScript.events[this.currentScript.index].arg1 == 0) {
				drawCenteredPanel(176, 22, 0, 3711976, 0, 468565, GameScreen.game.skillImages[0]);
				GameScreen.drawGrid(GameScreen.graphics, this.layers[0], 88, 104, this.cursor, 3, this.originX + 5, this.originY + 5, 166, GameConstants.lineHeight, 1);
			}
			return;
		case 5:
			// A non-negative arg1 means a named speaker: a name label above the text box and, when
			// arg3 is non-negative, the head image loaded by loadState. The image is placed
			// against the right edge, with its bottom resting on the top of the text box.
			if (this.currentScript.events[this.currentScript.index].arg1 >= 0) {
				drawPanel(0, 208 - GameConstants.lineHeight * 3 - 20, 60, GameConstants.lineHeight + 10, 0, 3711976, 0, 468565, GameScreen.game.skillImages[0]);
				TextRenderer.instance().drawLabel(GameScreen.graphics, this.layers[0][0], 30, 208 - GameConstants.lineHeight * 3 - 15, 16645881, 12790000, 17, 1);
				if (this.currentScript.events[this.currentScript.index].arg3 >= 0) {
					GameScreen.graphics.drawImage(GameScreen.game.headImages[this.currentScript.events[this.currentScript.index].arg3],
							176 - GameScreen.game.headImages[this.currentScript.events[this.currentScript.index].arg3].getWidth(),
							208 - (GameConstants.lineHeight << 1) - 10 - GameScreen.game.headImages[this.currentScript.events[this.currentScript.index].arg3].getHeight(), 20);
				}
			}
			// The text box is two lines plus 10 pixels tall at the bottom of the 208-pixel screen.
			// layers[scrollY] is drawn from line cursor in two rows, matching the two-line paging
			// step in keyPressed.
			drawPanel(0, 208 - (GameConstants.lineHeight << 1) - 10, 176, (GameConstants.lineHeight << 1) + 10, 0, 3711976, 0, 468565, GameScreen.game.skillImages[0]);
			GameScreen.drawGrid(GameScreen.graphics, this.layers[this.scrollY], this.originX + 5, this.originY + 5, this.cursor, 20, this.originX + 5, this.originY + 5, 166, GameConstants.lineHeight << 1, 2);
			return;
		case 10:
			if (this.effects.size() > 0) {
				AnimSprite effect;
				(effect = (AnimSprite) this.effects.elementAt(0)).paint(GameScreen.graphics);
				effect.update();
			}
			return;
		case 11:
		case 12:
			// Cover animation for modes 11 and 12. arg1 0 blacks the whole screen, and arg1 1 and
			// 2 grow the bars by 5 or 10 pixels per step of scrollX. At scrollX 10 the bars are 50
			// and 100 pixels tall, the same as the static bars of coverMode 2 and 3 that take over
			// once mode 11 ends.
			if (this.currentScript.events[this.currentScript.index].arg1 == 0) {
				GameScreen.graphics.setColor(0);
				GameScreen.graphics.fillRect(0, 0, 176, 208);
				break;
			}
			if (this.currentScript.events[this.currentScript.index].arg1 == 1) {
				GameScreen.graphics.setColor(0);
				GameScreen.graphics.fillRect(0, 0, 176, this.scrollX * 5);
				GameScreen.graphics.fillRect(0, 208 - this.scrollX * 5, 176, this.scrollX * 5);
				break;
			}
			if (this.currentScript.events[this.currentScript.index].arg1 == 2) {
				GameScreen.graphics.setColor(0);
				GameScreen.graphics.fillRect(0, 0, 176, this.scrollX * 10);
				GameScreen.graphics.fillRect(0, 208 - this.scrollX * 10, 176, this.scrollX * 10);
				break;
			}
			if (this.currentScript.events[this.currentScript.index].arg1 == 3) {
				// Same fade expression as coverMode 4, driven by the scrollX count of mode 11 or
				// 12.
				fillOverlay(240, 320, -16777216 - 251658240 * this.scrollX);
			}
			return;
		case 19:
			drawPanel(0, 208 - (GameConstants.lineHeight << 1) - 10, 176, (GameConstants.lineHeight << 1) + 10, 0, 3711976, 0, 468565, GameScreen.game.skillImages[0]);
			// Same two-line text box as mode 5, without a name or portrait.
			GameScreen.drawGrid(GameScreen.graphics, this.layers[this.scrollY], this.originX + 5, this.originY + 5, this.cursor, 20, this.originX + 5, this.originY + 5, 166, GameConstants.lineHeight << 1, 2);
			return;
		case 20:
			return;
		case 21:
			// NPC talk shows the name from layer 0 above the box and pages through the remaining
			// layers.
			drawPanel(0, 208 - GameConstants.lineHeight * 3 - 20, 60, GameConstants.lineHeight + 10, 0, 3711976, 0, 468565, GameScreen.game.skillImages[0]);
			TextRenderer.instance().drawLabel(GameScreen.graphics, this.layers[0][0], 30, 208 - GameConstants.lineHeight * 3 - 15, 16645881, 12790000, 17, 1);
			drawPanel(0, 208 - (GameConstants.lineHeight << 1) - 10, 176, (GameConstants.lineHeight << 1) + 10, 0, 3711976, 0, 468565, GameScreen.game.skillImages[0]);
			GameScreen.drawGrid(GameScreen.graphics, this.layers[this.scrollY], this.originX + 5, this.originY + 5, this.cursor, 20, this.originX + 5, this.originY + 5, 166, GameConstants.lineHeight << 1, 2);
			return;
		case 22:
			return;
		case 23:
			return;
		case 24:
			return;
		case 25:
			return;
		case 26:
			return;
		case 27:
			drawMainMenu();
			return;
		case 28:
			return;
		case 29:
			return;
		case 30:
			return;
		case 31:
			return;
		case 32:
			drawMainMenu();
			return;
		case 33:
			return;
		case 34:
			drawSystemMenu();
			drawCenteredPanel(176, 38, 0, 3711976, 0, 468565, GameScreen.game.skillImages[0]);
			// Confirm prompt over the system menu, with texts[30] as the title and texts[1] and
			// texts[2] as labels near the left and right edges.
			TextRenderer.instance().drawLabel(GameScreen.graphics, GameScreen.texts[30], 88, this.originY + 5, 16645881, 10119237, 17, 1);
			TextRenderer.instance().drawLabel(GameScreen.graphics, GameScreen.texts[1], 5, this.originY + 8 + GameConstants.lineHeight, 16645881, 10119237, 20, 1);
			TextRenderer.instance().drawLabel(GameScreen.graphics, GameScreen.texts[2], 176 - (GameConstants.lineHeight << 1), this.originY + 8 + GameConstants.lineHeight, 16645881, 10119237, 20, 1);
			return;
		case 35:
			drawMusicToggle();
			GameScreen.drawSoftKeys();
			return;
		case 36:
			drawHelp();
			GameScreen.drawSoftKeys();
			return;
		case 37:
			drawMainMenu();
			drawCenteredPanel(176, 38, 0, 3711976, 0, 468565, GameScreen.game.skillImages[0]);
			// Same prompt layout over the main menu, with texts[35] as its title.
			TextRenderer.instance().drawLabel(GameScreen.graphics, GameScreen.texts[35], 88, this.originY + 5, 16645881, 10119237, 17, 1);
			TextRenderer.instance().drawLabel(GameScreen.graphics, GameScreen.texts[1], 5, this.originY + 8 + GameConstants.lineHeight, 16645881, 10119237, 20, 1);
			TextRenderer.instance().drawLabel(GameScreen.graphics, GameScreen.texts[2], 176 - (GameConstants.lineHeight << 1), this.originY + 8 + GameConstants.lineHeight, 16645881, 10119237, 20, 1);
			return;
		case 38:
			drawSystemMenu();
			drawCenteredPanel(176, 38, 0, 3711976, 0, 468565, GameScreen.game.skillImages[0]);
			TextRenderer.instance().drawLabel(GameScreen.graphics, GameScreen.texts[36], 88, this.originY + 5, 16645881, 10119237, 17, 1);
			TextRenderer.instance().drawLabel(GameScreen.graphics, GameScreen.texts[1], 5, this.originY + 8 + GameConstants.lineHeight, 16645881, 10119237, 20, 1);
			TextRenderer.instance().drawLabel(GameScreen.graphics, GameScreen.texts[2], 176 - (GameConstants.lineHeight << 1), this.originY + 8 + GameConstants.lineHeight, 16645881, 10119237, 20, 1);
			return;
		case 39:
			GameScreen.graphics.setColor(0);
			// Wipe from the left with width 176 * scrollX / 10: for example, 88 at scrollX 5, and
			// the full screen from 10 on. update keeps counting to 12 before the scene changes.
			GameScreen.graphics.fillRect(0, 0, 176 * this.scrollX / 10, 208);
			return;
		case 40:
			drawCenteredPanel(176, 208, 0, 3711976, 0, 468565, GameScreen.game.skillImages[0]);
			GameScreen.graphics.setColor(16777215);
			GameScreen.graphics.drawString("\u89d2\u8272\u72b6\u6001", 88, 4, 17);
			// Status rows split the leftover height into six equal gaps, so row k sits (k + 1) *
			// (188 - 5 * lineHeight) / 6 + 20 + k * lineHeight below originY. With a line height
			// of 16, the rows fall at 38, 72, 106, 140 and 174.
			TextRenderer.instance().drawLabel(GameScreen.graphics, GameScreen.texts[11], this.originX + 10, this.originY + (188 - GameConstants.lineHeight * 5) / 6 + 20, 16645881, 48128, 20, 0);
			drawNumber(GameScreen.graphics, this.gameMap.player.level, this.originX + 75, this.originY + (188 - GameConstants.lineHeight * 5) / 6 + 20, 16777215, 17);
			// The shift applies to the whole difference, because << binds more loosely than -, so
			// this term is twice the gap.
			TextRenderer.instance().drawLabel(GameScreen.graphics, GameScreen.texts[19], this.originX + 10, this.originY + (188 - GameConstants.lineHeight * 5 << 1) / 6 + 20 + GameConstants.lineHeight, 16645881, 48128, 20, 0);
			drawNumber(GameScreen.graphics, this.gameMap.player.hp, this.originX + 80, this.originY + (188 - GameConstants.lineHeight * 5 << 1) / 6 + 20 + GameConstants.lineHeight, 16777215, 20);
			// A one-glyph label drawn between the current and maximum values.
			TextRenderer.instance().drawLabel(GameScreen.graphics, new int[] { 74 }, this.originX + 75, this.originY + (188 - GameConstants.lineHeight * 5 << 1) / 6 + 20 + GameConstants.lineHeight, 16645881, 48128, 17, 0);
			drawNumberRight(GameScreen.graphics, this.gameMap.player.maxHp, this.originX + 70, this.originY + (188 - GameConstants.lineHeight * 5 << 1) / 6 + 20 + GameConstants.lineHeight, 16777215, 20);
			TextRenderer.instance().drawLabel(GameScreen.graphics, GameScreen.texts[22], this.originX + 10, this.originY + (188 - GameConstants.lineHeight * 5) * 3 / 6 + 20 + (GameConstants.lineHeight << 1), 16645881, 48128, 20, 0);
			drawNumber(GameScreen.graphics, this.gameMap.player.attack, this.originX + 75, this.originY + (188 - GameConstants.lineHeight * 5) * 3 / 6 + 20 + (GameConstants.lineHeight << 1), 16777215, 17);
			TextRenderer.instance().drawLabel(GameScreen.graphics, GameScreen.texts[23], this.originX + 10, this.originY + (188 - GameConstants.lineHeight * 5 << 2) / 6 + 20 + GameConstants.lineHeight * 3, 16645881, 48128, 20, 0);
			drawNumber(GameScreen.graphics, this.gameMap.player.defense, this.originX + 75, this.originY + (188 - GameConstants.lineHeight * 5 << 2) / 6 + 20 + GameConstants.lineHeight * 3, 16777215, 17);
			TextRenderer.instance().drawLabel(GameScreen.graphics, GameScreen.texts[21], this.originX + 10, this.originY + (188 - GameConstants.lineHeight * 5) * 5 / 6 + 20 + (GameConstants.lineHeight << 2), 16645881, 48128, 20, 0);
			drawNumber(GameScreen.graphics, this.gameMap.player.expToNext, this.originX + 80, this.originY + (188 - GameConstants.lineHeight * 5) * 5 / 6 + 20 + (GameConstants.lineHeight << 2), 16777215, 20);
			TextRenderer.instance().drawLabel(GameScreen.graphics, new int[] { 74 }, this.originX + 75, this.originY + (188 - GameConstants.lineHeight * 5) * 5 / 6 + 20 + (GameConstants.lineHeight << 2), 16645881, 16777215, 17, 0);
			drawNumberRight(GameScreen.graphics, this.gameMap.player.exp, this.originX + 70, this.originY + (188 - GameConstants.lineHeight * 5) * 5 / 6 + 20 + (GameConstants.lineHeight << 2), 16777215, 20);
			GameScreen.drawSoftKeys();
			return;
		case 41:
			// SoundManager draws its own screen in mode 41.
			SoundManager.instance().draw(GameScreen.graphics);
			break;
		case 99:
			GameScreen.graphics.setColor(0);
			GameScreen.graphics.fillRect(0, 0, 176 * this.scrollX / 10, 208);
			return;
		case 102:
			GameScreen.graphics.setColor(0);
			GameScreen.graphics.fillRect(0, 0, 176 * this.scrollX / 10, 208);
			return;
		default:
			break;
		}
	}

	/**
	 * Draws the four rows of the mode 32 menu in one colour and redraws the row at scrollY in a
	 * second colour to mark it. Rows are spread with five equal gaps: row k is at (k + 1) * (208 -
	 * 4 * lineHeight) / 5 + k * lineHeight. With a line height of 16 they sit at 28, 73, 118 and
	 * 163; because the product is divided last, the rows are not simple multiples of 28.
	 */
	private void drawMainMenu() {
		drawCenteredPanel(176, 208, 0, 3711976, 0, 468565, GameScreen.game.skillImages[0]);
		GameScreen.graphics.setColor(16777215);
		GameScreen.graphics.drawString("\u5b58\u50a8\u6e38\u620f", 88, (208 - (GameConstants.lineHeight << 2)) / 5, 17);
		GameScreen.graphics.drawString("\u6e38\u620f\u8bbe\u7f6e", 88, (208 - (GameConstants.lineHeight << 2) << 1) / 5 + GameConstants.lineHeight, 17);
		GameScreen.graphics.drawString("\u6e38\u620f\u5e2e\u52a9", 88, (208 - (GameConstants.lineHeight << 2)) * 3 / 5 + (GameConstants.lineHeight << 1), 17);
		GameScreen.graphics.drawString("\u56de\u4e3b\u83dc\u5355", 88, (208 - (GameConstants.lineHeight << 2) << 2) / 5 + GameConstants.lineHeight * 3, 17);
		GameScreen.graphics.setColor(16711680);
		// A scrollY outside 0 to 3 leaves no row highlighted.
		switch (this.scrollY) {
		case 0:
			GameScreen.graphics.drawString("\u5b58\u50a8\u6e38\u620f", 88, (208 - (GameConstants.lineHeight << 2)) / 5, 17);
			break;
		case 1:
			GameScreen.graphics.drawString("\u6e38\u620f\u8bbe\u7f6e", 88, (208 - (GameConstants.lineHeight << 2) << 1) / 5 + GameConstants.lineHeight, 17);
			break;
		case 2:
			GameScreen.graphics.drawString("\u6e38\u620f\u5e2e\u52a9", 88, (208 - (GameConstants.lineHeight << 2)) * 3 / 5 + (GameConstants.lineHeight << 1), 17);
			break;
		case 3:
			GameScreen.graphics.drawString("\u56de\u4e3b\u83dc\u5355", 88, (208 - (GameConstants.lineHeight << 2) << 2) / 5 + GameConstants.lineHeight * 3, 17);
			break;
		default:
			break;
		}
		// The message panel shows while the countdown in scrollX is above 0.
		if (this.scrollX > 0) {
			drawCenteredPanel(176, 22, 0, 3711976, 0, 468565, GameScreen.game.skillImages[0]);
			TextRenderer.instance().drawLabel(GameScreen.graphics, this.message, 88, this.originY + 5, 16645881, 10119237, 17, 1);
		}
	}

	/**
	 * Draws the help page: a title, then at most one page of lines from layers[0] starting at
	 * scrollX, each lineHeight below the last from originY + 30. The page size matches
	 * handleHelpKeys, and lines past the end of the text are skipped.
	 */
	public final void drawHelp() {
		drawCenteredPanel(176, 208, 0, 3711976, 0, 468565, GameScreen.game.skillImages[0]);
		GameScreen.graphics.setColor(16777215);
		GameScreen.graphics.drawString("\u6e38\u620f\u5e2e\u52a9", 88, 4, 17);
		for (int line = this.scrollX; line < this.scrollX + (208 - this.originY - 30 - GameConstants.lineHeight) / GameConstants.lineHeight; line++) {
			if (line < this.layers[0].length) {
				TextRenderer.instance().drawLabel(GameScreen.graphics, this.layers[0][line], 88, this.originY + 30 + (line - this.scrollX) * GameConstants.lineHeight, 16645881, 10119237, 17, 1);
			}
		}
	}

	/**
	 * Shows one of two centred labels chosen by the current musicEnabled flag rather than by
	 * scrollX.
	 */
	public final void drawMusicToggle() {
		drawCenteredPanel(176, 208, 0, 3711976, 0, 468565, GameScreen.game.skillImages[0]);
		if (GameScreen.game.musicEnabled) {
			GameScreen.graphics.setColor(16777215);
			GameScreen.graphics.drawString("\u97f3\u4e50\u5f00", 88, 104, 17);
			return;
		}
		GameScreen.graphics.setColor(16777215);
		GameScreen.graphics.drawString("\u97f3\u4e50\u5173", 88, 104, 17);
	}

	/**
	 * Draws the animated menu sprite and, at the row in scrollY, the marker icon iconImages[19] at
	 * one of five fixed heights from 57 to 164 below originY. Both are skipped until mode 27 has
	 * loaded menuSprite. The message panel appears while scrollX is above 0.
	 */
	private void drawSystemMenu() {
		centerBox(176, 208);
		if (this.menuSprite != null) {
			this.menuSprite.paint(GameScreen.graphics);
			this.menuSprite.update();
			switch (this.scrollY) {
			case 0:
				GameScreen.graphics.drawImage(GameScreen.game.iconImages[19], this.originX + 118, this.originY + 57, 20);
				break;
			case 1:
				GameScreen.graphics.drawImage(GameScreen.game.iconImages[19], this.originX + 118, this.originY + 84, 20);
				break;
			case 2:
				GameScreen.graphics.drawImage(GameScreen.game.iconImages[19], this.originX + 118, this.originY + 111, 20);
				break;
			case 3:
				GameScreen.graphics.drawImage(GameScreen.game.iconImages[19], this.originX + 118, this.originY + 139, 20);
				break;
			case 4:
				GameScreen.graphics.drawImage(GameScreen.game.iconImages[19], this.originX + 118, this.originY + 164, 20);
				break;
			default:
				break;
			}
		}
		if (this.scrollX > 0) {
			drawCenteredPanel(176, 22, 0, 3711976, 0, 468565, GameScreen.game.skillImages[0]);
			TextRenderer.instance().drawLabel(GameScreen.graphics, this.message, 88, this.originY + 5, 16645881, 10119237, 17, 1);
		}
	}

	/**
	 * Runs once per frame. A tick counter from 0 to 200 drops the oldest pointHistory notice at
	 * every multiple of 20. Then the branch for the current mode advances the map, polls script
	 * triggers or steps a waiting mode; most waiting branches end with currentScript.index++ and a
	 * return to mode 1.
	 */
	public final void update() {
		// tick climbs to 200, and the next frame resets it to 0 without a removal check. Events 18
		// and 19 set tick to 1, so the next removal comes 19 frames later.
		if (this.tick < 200) {
			this.tick++;
			if (this.tick % 20 == 0 && this.pointHistory.size() > 0) {
				this.pointHistory.removeElementAt(0);
			}
		}
		else {
			this.tick = 0;
		}
		switch (this.mode) {
		case 0:
			this.gameMap.update();
			// Main script triggers are checked before missions, so the main story wins when both
			// could fire.
			if (GameScreen.checkEventTrigger(GameScreen.script)) {
				System.out.println("\u8fd0\u884c\u811a\u672c" + GameScreen.script.index);
				this.currentScript = GameScreen.script;
				changeState(this.mode, (byte) 1);
				return;
			}
			if (findTriggeredScript()) {
				changeState(this.mode, (byte) 1);
				return;
			}
			break;
		case 1:
			// While the current event's trigger holds, the event runs. When an event of the main
			// script needs a different dialog set from GameScreen.dialogId, that set is loaded
			// first. If the trigger fails, there is no break, so control falls into case 101 and
			// the scene returns to mode 0.
			if (GameScreen.checkEventTrigger(this.currentScript)) {
				if (this.currentScript == GameScreen.script && this.currentScript.events[this.currentScript.index].dialogId != GameScreen.dialogId) {
					GameScreen.dialogId = this.currentScript.events[this.currentScript.index].dialogId;
					GameScreen.loadDialogData();
				}
				runScript(this.currentScript);
				return;
			}
		case 101:
			changeState(this.mode, (byte) 0);
			break;
		case 2:
			// Waits for the effect started by event type 1.
			if (this.effectSprite.isDone()) {
				this.currentScript.index++;
				changeState(this.mode, (byte) 1);
				return;
			}
			break;
		case 3:
			// Typing effect: one more character per frame until typeCount passes the text length
			// by 10, which holds the full text for about ten frames. For example, a 20-character
			// line continues the script once typeCount has reached 30.
			if (this.typeCount < this.currentScript.data[this.currentScript.events[this.currentScript.index].arg5].length + 10) {
				this.typeCount++;
				setTypedLine(this.currentScript.data[this.currentScript.events[this.currentScript.index].arg5], this.typeCount, 176);
				return;
			}
			this.currentScript.index++;
			changeState(this.mode, (byte) 1);
			return;
		case 4:
			// Holds the mode 4 text until scrollY reaches 15.
			if (this.scrollY < 15) {
				this.scrollY++;
				return;
			}
			this.currentScript.index++;
			changeState(this.mode, (byte) 1);
			return;
		case 6:
			// Walk to x = arg5. For the player (arg1 0), a player not yet in state 1 or 15 is
			// turned toward the target and given action 15 or 1. Once the player is moving, action
			// 0 stops it as soon as it reaches or passes the target in the direction it faces.
			if (this.currentScript.events[this.currentScript.index].arg1 == 0) {
				if (this.gameMap.player.state != 1 && this.gameMap.player.state != 15) {
					this.gameMap.player.state = 0;
					if (this.gameMap.player.posX < this.currentScript.events[this.currentScript.index].arg5) {
						this.gameMap.player.setFacing(GameConstants.faceRight);
						triggerEvent((byte) 15);
						return;
					}
					this.gameMap.player.setFacing(GameConstants.faceLeft);
					triggerEvent((byte) 1);
					return;
				}
				if (this.gameMap.player.facing == GameConstants.faceLeft) {
					if (this.gameMap.player.posX <= this.currentScript.events[this.currentScript.index].arg5) {
						this.gameMap.handleAction((byte) 0, this.gameMap.player);
						this.currentScript.index++;
						changeState(this.mode, (byte) 1);
					}
				}
				else if (this.gameMap.player.facing == GameConstants.faceRight && this.gameMap.player.posX >= this.currentScript.events[this.currentScript.index].arg5) {
					this.gameMap.handleAction((byte) 0, this.gameMap.player);
					this.currentScript.index++;
					changeState(this.mode, (byte) 1);
				}
			}
			else if (this.currentScript.events[this.currentScript.index].arg1 == 1) {
				if (this.actors.size() > 0) {
					MovingPlatform platform;
					// Other targets are moved here by moveStep per frame and clamped to the
					// target, so they stop exactly on it. For example, x 100 moving toward 92 with
					// a step of 6 goes to 94, then to 88, which is clamped to 92.
					if ((platform = (MovingPlatform) this.actors.elementAt(0)).facing == GameConstants.faceLeft) {
						platform.posX -= GameConstants.moveStep;
						if (platform.posX < this.currentScript.events[this.currentScript.index].arg5) {
							platform.posX = (short) this.currentScript.events[this.currentScript.index].arg5;
						}
						if (platform.posX <= this.currentScript.events[this.currentScript.index].arg5) {
							platform.sprite.setFrame(0);
							this.currentScript.index++;
							changeState(this.mode, (byte) 1);
						}
					}
					else if (platform.facing == GameConstants.faceRight) {
						platform.posX += GameConstants.moveStep;
						if (platform.posX > this.currentScript.events[this.currentScript.index].arg5) {
							platform.posX = (short) this.currentScript.events[this.currentScript.index].arg5;
						}
						if (platform.posX >= this.currentScript.events[this.currentScript.index].arg5) {
							platform.sprite.setFrame(0);
							this.currentScript.index++;
							changeState(this.mode, (byte) 1);
						}
					}
				}
			}
			else if (this.currentScript.events[this.currentScript.index].arg1 != 2) {
				if (this.currentScript.events[this.currentScript.index].arg1 == 3) {
					if (this.actors.size() > 0) {
						Npc npc;
						if ((npc = (Npc) this.actors.elementAt(0)).facing == GameConstants.faceLeft) {
							// NPCs and monsters move through patrolX instead of posX, with the
							// same clamp and the same completion check.
							npc.patrolX -= GameConstants.moveStep;
							if (npc.patrolX < this.currentScript.events[this.currentScript.index].arg5) {
								npc.patrolX = (short) this.currentScript.events[this.currentScript.index].arg5;
							}
							if (npc.patrolX <= this.currentScript.events[this.currentScript.index].arg5) {
								npc.done = 1;
								npc.setState((byte) 0);
								this.currentScript.index++;
								changeState(this.mode, (byte) 1);
							}
						}
						else if (npc.facing == GameConstants.faceRight) {
							npc.patrolX += GameConstants.moveStep;
							if (npc.patrolX > this.currentScript.events[this.currentScript.index].arg5) {
								npc.patrolX = (short) this.currentScript.events[this.currentScript.index].arg5;
							}
							if (npc.patrolX >= this.currentScript.events[this.currentScript.index].arg5) {
								npc.done = 1;
								npc.setState((byte) 0);
								this.currentScript.index++;
								changeState(this.mode, (byte) 1);
							}
						}
					}
				}
				else if (this.currentScript.events[this.currentScript.index].arg1 == 4 && this.actors.size() > 0) {
					Monster monster;
					if ((monster = (Monster) this.actors.elementAt(0)).facing == GameConstants.faceLeft) {
						monster.patrolX -= GameConstants.moveStep;
						if (monster.patrolX < this.currentScript.events[this.currentScript.index].arg5) {
							monster.patrolX = (short) this.currentScript.events[this.currentScript.index].arg5;
						}
						if (monster.patrolX <= this.currentScript.events[this.currentScript.index].arg5) {
							monster.done = 1;
							monster.setState((byte) 0);
							this.currentScript.index++;
							changeState(this.mode, (byte) 1);
						}
					}
					else if (monster.facing == GameConstants.faceRight) {
						monster.patrolX += GameConstants.moveStep;
						if (monster.patrolX > this.currentScript.events[this.currentScript.index].arg5) {
							monster.patrolX = (short) this.currentScript.events[this.currentScript.index].arg5;
						}
						if (monster.patrolX >= this.currentScript.events[this.currentScript.index].arg5) {
							monster.done = 1;
							monster.setState((byte) 0);
							this.currentScript.index++;
							changeState(this.mode, (byte) 1);
						}
					}
				}
			}
			// The map keeps updating while a walk is in progress, whether or not it has finished
			// this frame.
			this.gameMap.update();
			return;
		case 7:
			this.gameMap.update();
			// Waits for the simulated key to be consumed (pendingKey back to -99) and then for the
			// player to reach state 24 or 0.
			if (GameScreen.pendingKey == -99) {
				if (this.gameMap.player.state == 24) {
					this.currentScript.index++;
					changeState(this.mode, (byte) 1);
					return;
				}
				if (this.gameMap.player.state == 0) {
					this.currentScript.index++;
					changeState(this.mode, (byte) 1);
					return;
				}
			}
			break;
		case 8:
			// Pans the view toward (arg5, arg6) by twice scrollStep per frame on each axis,
			// clamping so it lands on the target. For example, with a step of 4, viewX goes from
			// 100 toward 120 as 108, 116, then 124 clamped to 120. The event ends once both axes
			// match.
			if (this.gameMap.viewX < this.currentScript.events[this.currentScript.index].arg5) {
				this.gameMap.viewX += GameConstants.scrollStep << 1;
				if (this.gameMap.viewX > this.currentScript.events[this.currentScript.index].arg5) {
					this.gameMap.viewX = this.currentScript.events[this.currentScript.index].arg5;
				}
			}
			else {
				this.gameMap.viewX -= GameConstants.scrollStep << 1;
				if (this.gameMap.viewX < this.currentScript.events[this.currentScript.index].arg5) {
					this.gameMap.viewX = this.currentScript.events[this.currentScript.index].arg5;
				}
			}
			if (this.gameMap.viewY < this.currentScript.events[this.currentScript.index].arg6) {
				this.gameMap.viewY += GameConstants.scrollStep << 1;
				if (this.gameMap.viewY > this.currentScript.events[this.currentScript.index].arg6) {
					this.gameMap.viewY = this.currentScript.events[this.currentScript.index].arg6;
				}
			}
			else {
				this.gameMap.viewY -= GameConstants.scrollStep << 1;
				if (this.gameMap.viewY < this.currentScript.events[this.currentScript.index].arg6) {
					this.gameMap.viewY = this.currentScript.events[this.currentScript.index].arg6;
				}
			}
			if (this.gameMap.viewX == this.currentScript.events[this.currentScript.index].arg5 && this.gameMap.viewY == this.currentScript.events[this.currentScript.index].arg6) {
				this.currentScript.index++;
				changeState(this.mode, (byte) 1);
			}
			return;
		case 9:
			if (this.currentScript.events[this.currentScript.index].arg1 == 0) {
				// Waits for the target's animation, set by event type 17, to finish.
				if (this.gameMap.player.sprite.isDone()) {
					this.currentScript.index++;
					changeState(this.mode, (byte) 1);
				}
			}
			else if (this.currentScript.events[this.currentScript.index].arg1 == 1) {
				Actor actor;
				if (this.actors.size() > 0 && (actor = (MovingPlatform) this.actors.elementAt(0)).sprite.isDone()) {
					actor.sprite.setFrame(0);
					this.currentScript.index++;
					changeState(this.mode, (byte) 1);
				}
			}
			else if (this.currentScript.events[this.currentScript.index].arg1 != 2) {
				if (this.currentScript.events[this.currentScript.index].arg1 == 3) {
					if (this.actors.size() > 0) {
						Npc npc;
						// When the NPC's area lies outside the 176 by 208 view, its sprite is
						// stepped here by this branch.
						if (!GameMap.rectsOverlap((npc = (Npc) this.actors.elementAt(0)).areaX, npc.areaY, npc.areaWidth, npc.areaHeight, this.gameMap.viewX, this.gameMap.viewY, 176, 208)) {
							npc.sprite.update();
						}
						if (npc.sprite.isDone()) {
							this.currentScript.index++;
							changeState(this.mode, (byte) 1);
						}
					}
				}
				else if (this.currentScript.events[this.currentScript.index].arg1 == 4) {
					if (this.actors.size() > 0) {
						Monster monster;
						if (!GameMap.rectsOverlap((monster = (Monster) this.actors.elementAt(0)).areaX, monster.areaY, monster.areaWidth, monster.areaHeight, this.gameMap.viewX, this.gameMap.viewY, 176, 208)) {
							monster.sprite.update();
						}
						if (monster.sprite.isDone()) {
							this.currentScript.index++;
							changeState(this.mode, (byte) 1);
						}
					}
				}
				else if (this.currentScript.events[this.currentScript.index].arg1 == 5 && this.actors.size() > 0) {
					// arg1 5 waits on the hitbox sprite found by event type 17.
					if (((AnimSprite) this.actors.elementAt(0)).isDone()) {
						this.currentScript.index++;
						changeState(this.mode, (byte) 1);
					}
				}
			}
			this.gameMap.update();
			return;
		case 10: {
			if (this.currentScript.events[this.currentScript.index].arg1 == 0) {
				// For the player, only arg5 0 with a non-negative arg2 waits. With the health bar
				// shown, the wait requires the animation to finish, then stops the player with
				// action 0 and also requires an empty effects list; with the bar hidden, the event
				// ends at once.
				if (this.currentScript.events[this.currentScript.index].arg5 == 0 && this.currentScript.events[this.currentScript.index].arg2 >= 0) {
					if (this.gameMap.player.showHealthBar) {
						System.out.println("\u5bf9\u4e3b\u89d2\u8fdb\u884c\u64cd\u4f5c\uff01~");
						if (this.gameMap.player.sprite.isDone()) {
							this.gameMap.handleAction((byte) 0, this.gameMap.player);
							if (this.effects.size() == 0) {
								System.out.println("\u8fd4\u56de\u811a\u672c");
								this.currentScript.index++;
								changeState(this.mode, (byte) 1);
							}
						}
					}
					else {
						System.out.println("\u8fd4\u56de\u811a\u672c");
						this.currentScript.index++;
						changeState(this.mode, (byte) 1);
					}
				}
			}
			else if (this.currentScript.events[this.currentScript.index].arg1 == 1) {
				// The target is looked up again every frame by arg5, replacing whatever actors
				// held.
				this.actors.removeAllElements();
				this.actors.addElement(GameScreen.findActor((byte) this.currentScript.events[this.currentScript.index].arg5));
				if (this.actors.size() > 0) {
					MovingPlatform platform;
					if ((platform = (MovingPlatform) this.actors.elementAt(0)).active) {
						if (this.currentScript.events[this.currentScript.index].arg2 >= 0) {
							if (!GameMap.rectsOverlap(platform.areaX, platform.areaY, platform.areaWidth, platform.areaHeight, this.gameMap.viewX, this.gameMap.viewY, 176, 208)) {
								platform.sprite.update();
							}
							if (platform.sprite.isDone()) {
								platform.sprite.setFrame(0);
								if (this.effects.size() == 0) {
									this.currentScript.index++;
									changeState(this.mode, (byte) 1);
								}
							}
						}
					}
					else {
						// An inactive target ends the wait immediately.
						this.currentScript.index++;
						changeState(this.mode, (byte) 1);
					}
				}
			}
			else if (this.currentScript.events[this.currentScript.index].arg1 != 2) {
				if (this.currentScript.events[this.currentScript.index].arg1 == 3) {
					this.actors.removeAllElements();
					this.actors.addElement(GameScreen.findObject((byte) this.currentScript.events[this.currentScript.index].arg5));
					if (this.actors.size() > 0) {
						Npc npc;
						if ((npc = (Npc) this.actors.elementAt(0)).active) {
							if (this.currentScript.events[this.currentScript.index].arg2 >= 0) {
								if (!GameMap.rectsOverlap(npc.areaX, npc.areaY, npc.areaWidth, npc.areaHeight, this.gameMap.viewX, this.gameMap.viewY, 176, 208)) {
									npc.sprite.update();
								}
								if (npc.sprite.isDone()) {
									npc.done = 1;
									npc.setState((byte) 0);
									if (this.effects.size() == 0) {
										this.currentScript.index++;
										changeState(this.mode, (byte) 1);
									}
								}
							}
						}
						else {
							this.currentScript.index++;
							changeState(this.mode, (byte) 1);
						}
					}
				}
				else if (this.currentScript.events[this.currentScript.index].arg1 == 4) {
					this.actors.removeAllElements();
					this.actors.addElement(GameScreen.findMonster((byte) this.currentScript.events[this.currentScript.index].arg5));
					if (this.actors.size() > 0) {
						Monster monster = (Monster) this.actors.elementAt(0);
						if (this.currentScript.events[this.currentScript.index].arg2 >= 0) {
							if (!GameMap.rectsOverlap(monster.areaX, monster.areaY, monster.areaWidth, monster.areaHeight, this.gameMap.viewX, this.gameMap.viewY, 176, 208)) {
								monster.sprite.update();
							}
							if (monster.sprite.isDone()) {
								monster.done = 1;
								monster.setState((byte) 0);
								if (this.effects.size() == 0) {
									this.currentScript.index++;
									changeState(this.mode, (byte) 1);
								}
							}
						}
					}
				}
			}
			// Separately, a non-negative arg3 waits for the first effect sprite to finish, then
			// clears the effects list and advances.
			if (this.currentScript.events[this.currentScript.index].arg3 >= 0 && this.effects.size() > 0 && ((AnimSprite) this.effects.elementAt(0)).isDone()) {
				this.effects.removeAllElements();
				this.currentScript.index++;
				changeState(this.mode, (byte) 1);
			}
			this.gameMap.update();
			return;
		}
		case 11:
			// Cover-in: arg1 0 covers the screen at once, 1 and 2 grow the bars over 10 frames,
			// and 3 counts scrollX down from 17 to 0. Each then leaves the matching coverMode in
			// place for paint.
			if (this.currentScript.events[this.currentScript.index].arg1 == 0) {
				this.currentScript.index++;
				this.coverMode = 1;
				changeState(this.mode, (byte) 1);
				return;
			}
			if (this.currentScript.events[this.currentScript.index].arg1 == 1) {
				if (this.scrollX < 10) {
					this.scrollX++;
					return;
				}
				this.currentScript.index++;
				this.coverMode = 2;
				changeState(this.mode, (byte) 1);
				return;
			}
			if (this.currentScript.events[this.currentScript.index].arg1 == 2) {
				if (this.scrollX < 10) {
					this.scrollX++;
					return;
				}
				this.currentScript.index++;
				this.coverMode = 3;
				changeState(this.mode, (byte) 1);
				return;
			}
			if (this.currentScript.events[this.currentScript.index].arg1 == 3) {
				if (this.scrollX > 0) {
					this.scrollX--;
					return;
				}
				this.currentScript.index++;
				this.coverMode = 4;
				changeState(this.mode, (byte) 1);
				return;
			}
			break;
		case 12:
			// Cover-out: the bars shrink as scrollX falls from 10 to 0, and the fade counts up
			// from 0 to 17. Event type 24 has already cleared coverMode, so only this animation is
			// drawn.
			if (this.currentScript.events[this.currentScript.index].arg1 == 0) {
				this.currentScript.index++;
				changeState(this.mode, (byte) 1);
				return;
			}
			if (this.currentScript.events[this.currentScript.index].arg1 == 1) {
				if (this.scrollX > 0) {
					this.scrollX--;
					return;
				}
				this.currentScript.index++;
				changeState(this.mode, (byte) 1);
				return;
			}
			if (this.currentScript.events[this.currentScript.index].arg1 == 2) {
				if (this.scrollX > 0) {
					this.scrollX--;
					return;
				}
				this.currentScript.index++;
				changeState(this.mode, (byte) 1);
				return;
			}
			if (this.currentScript.events[this.currentScript.index].arg1 == 3) {
				if (this.scrollX < 17) {
					this.scrollX++;
					return;
				}
				this.currentScript.index++;
				changeState(this.mode, (byte) 1);
				return;
			}
			break;
		case 13:
			this.gameMap.update();
			// gameMap.tick, set to 15 by event type 0, counts the frames the map mode lasts.
			// Afterwards the mode, shake offset and pending offset return to 0.
			if (this.gameMap.tick > 0) {
				this.gameMap.tick--;
				return;
			}
			this.gameMap.mode = 0;
			this.gameMap.shakeX = 0;
			this.gameMap.pendingOffset = 0;
			this.currentScript.index++;
			changeState(this.mode, (byte) 1);
			return;
		case 19:
			return;
		case 20:
			return;
		case 21:
		case 22:
		case 23:
		case 24:
			return;
		case 25:
		case 26:
		case 30:
			return;
		case 31:
			// The ticker scrolls one unit per frame.
			this.tickerOffset++;
			return;
		case 32:
			// Counts down the message timer set by keyPressed or handleMainKeys.
			if (this.scrollX > 0) {
				this.scrollX--;
				return;
			}
			break;
		case 39:
			// Wipe timer: when scrollX becomes 11, the saved game is loaded exactly once, and the
			// frame after scrollX reaches 12 the scene changes.
			if (this.scrollX < 12) {
				this.scrollX++;
				if (this.scrollX == 11) {
					SaveData.load();
					return;
				}
				break;
			}
			GameScreen.game.loader.changeScene(this, (byte) 3, (byte) 0);
			return;
		case 40:
			// Free-running counter that cycles from 0 to 100 while the status screen is open.
			if (this.scrollX < 100) {
				this.scrollX++;
				return;
			}
			this.scrollX = 0;
			return;
		case 99:
			// The map keeps running under the wipe, and once scrollX reaches 12 the loader changes
			// scene.
			this.gameMap.update();
			if (this.scrollX < 12) {
				this.scrollX++;
				return;
			}
			GameScreen.game.loader.changeScene(this, (byte) 2, (byte) 1);
			return;
		case 100:
			return;
		case 102:
			if (this.scrollX < 12) {
				this.scrollX++;
				return;
			}
			GameScreen.game.loader.changeScene(this, (byte) 2, (byte) 1);
			return;
		default:
			break;
		}
	}

	/**
	 * Scans missions in list order and makes the first one whose event trigger fires the
	 * currentScript. It returns false when none fires or the list is empty.
	 */
	private boolean findTriggeredScript() {
		if (this.missions.size() > 0) {
			for (int i = 0; i < this.missions.size(); i++) {
				Script mission;
				if (GameScreen.checkEventTrigger(mission = (Script) this.missions.elementAt(i))) {
					this.currentScript = mission;
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Executes the event at script.index according to its type. Instant events advance the index
	 * and return to mode 1, so the next event runs on a following frame; the others set up a mode
	 * that update steps until the event is done. The fields arg1 to arg8 mean different things per
	 * type. In the targeting types, arg1 picks the kind (0 player, 1 platform actor, 3 NPC object,
	 * 4 monster), and arg2 or arg5 gives the id.
	 */
	private void runScript(Script script) {
		System.out.println("\u8fd0\u884c\u811a\u672c\u4e8b\u4ef6\uff01~~~~~!~" + script.index + "\u6307\u4ee4\u7c7b\u578b" + script.events[script.index].type + "\u89d2\u8272\u72b6\u6001" + 0);
		switch (script.events[script.index].type) {
		case 0:
			// Sets the map mode for 15 frames, after which mode 13 restores it.
			this.gameMap.mode = script.events[script.index].arg1;
			this.gameMap.tick = 15;
			changeState(this.mode, (byte) 13);
			return;
		case 1:
			this.effectSprite = null;
			this.effectSprite = GameScreen.loadSprite("/other", script.events[script.index].arg1);
			// Position (-1, -1) means the screen centre (88, 104); any other pair places the
			// effect there. A positive arg3 makes the effect loop.
			if (script.events[script.index].arg5 == -1 && script.events[script.index].arg6 == -1) {
				this.effectSprite.setPosition(88, 104);
			}
			else {
				this.effectSprite.setPosition(script.events[script.index].arg5, script.events[script.index].arg6);
			}
			this.effectSprite.setFrame(script.events[script.index].arg2);
			if (script.events[script.index].arg3 > 0) {
				this.effectSprite.setLoopCount(-1);
			}
			changeState(this.mode, (byte) 2);
			return;
		case 2:
			setLayerCount(1);
			// arg2 0 shows the whole line at once, and any other value starts the typing effect at
			// one character. The arg1 0 and 1 branches do the same work.
			if (script.events[script.index].arg1 == 1) {
				if (script.events[script.index].arg2 == 0) {
					setLine(script.data[script.events[script.index].arg5], 0, 176);
				}
				else {
					this.typeCount = 1;
					setTypedLine(script.data[script.events[script.index].arg5], this.typeCount, 176);
				}
			}
			else if (script.events[script.index].arg1 == 0) {
				if (script.events[script.index].arg2 == 0) {
					setLine(script.data[script.events[script.index].arg5], 0, 176);
				}
				else {
					this.typeCount = 1;
					setTypedLine(script.data[script.events[script.index].arg5], this.typeCount, 176);
				}
			}
			changeState(this.mode, (byte) 3);
			return;
		case 3:
			// Stores the destination map and hero placement in GameScreen fields for the next
			// scene to read. The index is advanced before the scene change, so the script's
			// position already points past this event.
			GameScreen.currentMap = script.events[script.index].arg5;
			GameScreen.heroX = script.events[script.index].arg6;
			GameScreen.heroY = script.events[script.index].arg7;
			GameScreen.heroFacing = script.events[script.index].arg1;
			GameScreen.actorSlot = script.events[script.index].arg2;
			GameScreen.talkState = script.events[script.index].arg3;
			GameScreen.saveSlot = script.events[script.index].arg4;
			this.gameMap.update();
			script.index++;
			GameScreen.game.loader.changeScene(GameScreen.game.player, (byte) 3, (byte) 0);
			return;
		case 4:
			setLayerCount(1);
			// One text layer, held for 15 frames in mode 4.
			setLine(script.data[script.events[script.index].arg5], 0, 176);
			changeState(this.mode, (byte) 4);
			return;
		case 5:
			// Layer 0 takes a speaker name indexed by arg2 and chosen by arg1: 0 for player names,
			// 1 for MovingPlatform.names, 2 for no name, and 3 for Monster.names. Layer 1 takes
			// the text from the script data at arg5. A negative arg1 fills only layer 1.
			if (script.events[script.index].arg1 >= 0) {
				setLayerCount(2);
				for (int i = 0; i < this.layers.length; i++) {
					if (i == 0) {
						System.out.println("\u540d\u5b57\uff1a" + script.events[script.index].arg1 + "//" + script.events[script.index].arg2);
						if (script.events[script.index].arg1 == 0) {
							System.out.println(">>>" + this.gameMap.player.names.length);
							setLine(this.gameMap.player.names[script.events[script.index].arg2], i, 176);
						}
						else if (script.events[script.index].arg1 == 1) {
							setLine(MovingPlatform.names[script.events[script.index].arg2], i, 176);
						}
						else if (script.events[script.index].arg1 == 2) {
							setLine(null, i, 176);
						}
						else if (script.events[script.index].arg1 == 3) {
							setLine(Monster.names[script.events[script.index].arg2], i, 176);
						}
						else if (script.events[script.index].arg1 == 0) {
							setLine(Monster.names[script.events[script.index].arg2], i, 176);
						}
					}
					else {
						setLine(script.data[script.events[script.index].arg5], i, 176);
					}
				}
			}
			else {
				setLayerCount(2);
				setLine(script.data[script.events[script.index].arg5], 1, 176);
			}
			// inDialog stays true until keyPressed in mode 5 finishes the last page.
			this.gameMap.player.inDialog = true;
			changeState(this.mode, (byte) 5);
			return;
		case 6:
			// Removes the effect started by event type 1 and continues at once.
			this.effectSprite = null;
			script.index++;
			changeState(this.mode, (byte) 1);
			return;
		case 7:
			// Shows a target: arg1 0 with arg3 0 turns on the player's health bar, and arg1 1
			// shows an actor and 3 a boss, with arg2 and arg3 passed through. The map is updated
			// before the script continues.
			if (script.events[script.index].arg1 == 0) {
				if (script.events[script.index].arg3 == 0) {
					this.gameMap.player.showHealthBar = true;
				}
			}
			else if (script.events[script.index].arg1 == 1) {
				GameScreen.setActorShown(script.events[script.index].arg2, script.events[script.index].arg3, true, -1);
			}
			else if (script.events[script.index].arg1 != 2 && script.events[script.index].arg1 == 3) {
				GameScreen.setBossShown(script.events[script.index].arg2, script.events[script.index].arg3, true, false);
			}
			this.gameMap.update();
			script.index++;
			changeState(this.mode, (byte) 1);
			return;
		case 8:
			// The reverse of type 7: hides the same targets.
			if (script.events[script.index].arg1 == 0) {
				if (script.events[script.index].arg3 == 0) {
					this.gameMap.player.showHealthBar = false;
				}
			}
			else if (script.events[script.index].arg1 == 1) {
				GameScreen.setActorShown(script.events[script.index].arg2, script.events[script.index].arg3, false, -1);
			}
			else if (script.events[script.index].arg1 != 2 && script.events[script.index].arg1 == 3) {
				GameScreen.setBossShown(script.events[script.index].arg2, script.events[script.index].arg3, false, false);
			}
			this.gameMap.update();
			script.index++;
			changeState(this.mode, (byte) 1);
			return;
		case 9:
			// Starts a walk toward x = arg5. The target is turned toward it, with play mode 1 for
			// facing right and 0 for facing left, and its sprite is set to frame 1 with loop count
			// 0; mode 6 then moves it.
			if (script.events[script.index].arg1 == 0) {
				if (script.events[script.index].arg2 == 0) {
					if (this.gameMap.player.posX < script.events[script.index].arg5) {
						this.gameMap.player.setFacing(GameConstants.faceRight);
						triggerEvent((byte) 15);
					}
					else {
						this.gameMap.player.setFacing(GameConstants.faceLeft);
						triggerEvent((byte) 1);
					}
				}
			}
			else if (script.events[script.index].arg1 == 1) {
				this.actors.removeAllElements();
				this.actors.addElement(GameScreen.findActor(script.events[script.index].arg2));
				if (this.actors.size() > 0) {
					MovingPlatform platform;
					if ((platform = (MovingPlatform) this.actors.elementAt(0)).posX < script.events[script.index].arg5) {
						platform.sprite.setPlayMode((byte) 1);
						platform.facing = GameConstants.faceRight;
						platform.sprite.setFrame(1);
						platform.sprite.setLoopCount(0);
					}
					else {
						platform.sprite.setPlayMode((byte) 0);
						platform.facing = GameConstants.faceLeft;
						platform.sprite.setFrame(1);
						platform.sprite.setLoopCount(0);
					}
				}
			}
			else if (script.events[script.index].arg1 != 2) {
				if (script.events[script.index].arg1 == 3) {
					this.actors.removeAllElements();
					this.actors.addElement(GameScreen.findObject(script.events[script.index].arg2));
					if (this.actors.size() > 0) {
						Npc npc = (Npc) this.actors.elementAt(0);
						Actor creature = npc;
						if (npc.patrolX < script.events[script.index].arg5) {
							creature.sprite.setPlayMode((byte) 1);
							creature.facing = GameConstants.faceRight;
							creature.sprite.setFrame(1);
							creature.sprite.setLoopCount(0);
						}
						else {
							creature.sprite.setPlayMode((byte) 0);
							creature.facing = GameConstants.faceLeft;
							creature.sprite.setFrame(1);
							creature.sprite.setLoopCount(0);
						}
					}
				}
				else if (script.events[script.index].arg1 == 4) {
					this.actors.removeAllElements();
					this.actors.addElement(GameScreen.findMonster(script.events[script.index].arg2));
					if (this.actors.size() > 0) {
						Monster monster = (Monster) this.actors.elementAt(0);
						Actor creature = monster;
						if (monster.patrolX < script.events[script.index].arg5) {
							creature.sprite.setPlayMode((byte) 1);
							creature.facing = GameConstants.faceRight;
							creature.sprite.setFrame(1);
							creature.sprite.setLoopCount(0);
						}
						else {
							creature.sprite.setPlayMode((byte) 0);
							creature.facing = GameConstants.faceLeft;
							creature.sprite.setFrame(1);
							creature.sprite.setLoopCount(0);
						}
					}
				}
			}
			changeState(this.mode, (byte) 6);
			return;
		case 10: {
			// script key index to the key code it simulates
			byte keyIndex = script.events[script.index].arg1;
			int key = -99;
			// Indices 0 to 9 become the digit key codes 48 to 57, 10 and 11 the soft keys -6 and
			// -7, 12 key 42, and 13 key 35. Any other index prints a warning and leaves the key at
			// -99.
			switch (keyIndex) {
			case 0:
				key = 48;
				break;
			case 1:
				key = 49;
				break;
			case 2:
				key = 50;
				break;
			case 3:
				key = 51;
				break;
			case 4:
				key = 52;
				break;
			case 5:
				key = 53;
				break;
			case 6:
				key = 54;
				break;
			case 7:
				key = 55;
				break;
			case 8:
				key = 56;
				break;
			case 9:
				key = 57;
				break;
			case 10:
				key = -6;
				break;
			case 11:
				key = -7;
				break;
			case 12:
				key = 42;
				break;
			case 13:
				key = 35;
				break;
			default:
				System.out.println("\u6240\u7ed9\u952e\u503c\u8d85\u51fa\u8303\u56f4!~");
				break;
			}
			GameScreen.pendingKey = key;
			// arg2 0 presses the key at once through handleMainKeys and clears it again. Any other
			// value leaves the key in pendingKey, so the player must press it in mode 7. Either
			// way, mode 7 then waits for the player to settle.
			if (script.events[script.index].arg2 == 0) {
				this.keyCode = GameScreen.pendingKey;
				if (this.gameMap.player.state != 24) {
					// State 24 is kept, and any other state is reset to 0 so the key acts from
					// rest.
					this.gameMap.player.state = 0;
				}
				handleMainKeys();
				this.keyCode = -99;
				this.gameMap.player.heldKey = -1;
				GameScreen.pendingKey = -99;
				this.gameMap.update();
			}
			changeState(this.mode, (byte) 7);
			return;
		}
		case 12:
			GameScreen.setFlag(script.events[script.index].arg1, script.events[script.index].arg2, script.events[script.index].arg3);
			script.index++;
			changeState(this.mode, (byte) 1);
			return;
		case 13:
			GameScreen.setTile(script.events[script.index].arg1, script.events[script.index].arg2, script.events[script.index].arg5, script.events[script.index].arg6);
			script.index++;
			changeState(this.mode, (byte) 1);
			return;
		// Type 14 only advances to the next event.
		case 14:
			script.index++;
			changeState(this.mode, (byte) 1);
			return;
		case 15:
			// Pans to the fixed view position stored in arg5 and arg6.
			changeState(this.mode, (byte) 8);
			return;
		case 16:
			if (script.events[script.index].arg1 == 0) {
				if (script.events[script.index].arg2 == 0) {
					// Writes the clamped view position for the target into arg5 and arg6 of the
					// event itself, where mode 8 reads them. The event keeps these values
					// afterwards.
					int[] target = this.gameMap.clampScroll(this.gameMap.player.posX, this.gameMap.player.posY);
					script.events[script.index].arg5 = target[0];
					script.events[script.index].arg6 = target[1];
				}
			}
			else if (script.events[script.index].arg1 == 1) {
				this.actors.removeAllElements();
				this.actors.addElement(GameScreen.findActor(script.events[script.index].arg2));
				if (this.actors.size() > 0) {
					MovingPlatform platform = (MovingPlatform) this.actors.elementAt(0);
					int[] target = this.gameMap.clampScroll(platform.posX, platform.posY);
					script.events[script.index].arg5 = target[0];
					script.events[script.index].arg6 = target[1];
				}
			}
			else if (script.events[script.index].arg1 != 2) {
				if (script.events[script.index].arg1 == 3) {
					this.actors.removeAllElements();
					this.actors.addElement(GameScreen.findObject(script.events[script.index].arg2));
					if (this.actors.size() > 0) {
						Npc npc = (Npc) this.actors.elementAt(0);
						int[] target = this.gameMap.clampScroll(npc.patrolX, npc.patrolY);
						script.events[script.index].arg5 = target[0];
						script.events[script.index].arg6 = target[1];
					}
				}
				else if (script.events[script.index].arg1 == 4) {
					this.actors.removeAllElements();
					this.actors.addElement(GameScreen.findMonster(script.events[script.index].arg2));
					if (this.actors.size() > 0) {
						Monster monster = (Monster) this.actors.elementAt(0);
						int[] target = this.gameMap.clampScroll(monster.patrolX, monster.patrolY);
						script.events[script.index].arg5 = target[0];
						script.events[script.index].arg6 = target[1];
					}
				}
			}
			changeState(this.mode, (byte) 8);
			return;
		case 17:
			if (script.events[script.index].arg1 == 0) {
				if (script.events[script.index].arg2 == 0) {
					// arg3 0 returns the target to its resting frame (action 0 for the player)
					// with loop count 0, and any other value plays that frame sequence with loop
					// count -1. Targets 6 and 7 continue at once instead of waiting in mode 9, and
					// 6 also marks the actor shown on the current map.
					if (script.events[script.index].arg3 == 0) {
						this.gameMap.handleAction((byte) 0, this.gameMap.player);
						this.gameMap.player.sprite.setLoopCount(0);
					}
					else {
						this.gameMap.player.sprite.setFrame(script.events[script.index].arg3);
						this.gameMap.player.sprite.setLoopCount(-1);
					}
				}
			}
			else if (script.events[script.index].arg1 == 1) {
				this.actors.removeAllElements();
				this.actors.addElement(GameScreen.findActor(script.events[script.index].arg2));
				if (this.actors.size() > 0) {
					Actor actor = (MovingPlatform) this.actors.elementAt(0);
					if (script.events[script.index].arg3 == 0) {
						actor.sprite.setFrame(0);
						actor.sprite.setLoopCount(0);
					}
					else {
						actor.sprite.setFrame(script.events[script.index].arg3);
						actor.sprite.setLoopCount(-1);
					}
				}
			}
			else if (script.events[script.index].arg1 != 2) {
				if (script.events[script.index].arg1 == 3) {
					this.actors.removeAllElements();
					this.actors.addElement(GameScreen.findObject(script.events[script.index].arg2));
					if (this.actors.size() > 0) {
						Npc npc = (Npc) this.actors.elementAt(0);
						if (script.events[script.index].arg3 == 0) {
							npc.done = 1;
							npc.setState((byte) 0);
							npc.sprite.setLoopCount(0);
						}
						else {
							npc.sprite.setFrame(script.events[script.index].arg3);
							npc.sprite.setLoopCount(-1);
						}
					}
				}
				else if (script.events[script.index].arg1 == 4) {
					this.actors.removeAllElements();
					this.actors.addElement(GameScreen.findMonster(script.events[script.index].arg2));
					if (this.actors.size() > 0) {
						Monster monster = (Monster) this.actors.elementAt(0);
						if (script.events[script.index].arg3 == 0) {
							monster.done = 1;
							monster.setState((byte) 0);
							monster.sprite.setLoopCount(0);
						}
						else {
							monster.sprite.setFrame(script.events[script.index].arg3);
							monster.sprite.setLoopCount(-1);
						}
					}
				}
				else if (script.events[script.index].arg1 == 5) {
					this.actors.removeAllElements();
					// arg1 5 targets a hitbox sprite found by arg2 and loops frame arg3.
					this.actors.addElement(GameScreen.findHitbox(script.events[script.index].arg2));
					if (this.actors.size() > 0) {
						((AnimSprite) this.actors.elementAt(0)).setFrame(script.events[script.index].arg3);
						((AnimSprite) this.actors.elementAt(0)).setLoopCount(-1);
					}
				}
				else {
					if (script.events[script.index].arg1 == 6) {
						this.actors.removeAllElements();
						this.actors.addElement(GameScreen.findActor(script.events[script.index].arg2));
						GameScreen.setActorShown(GameScreen.currentMap, script.events[script.index].arg2, true, script.events[script.index].arg3);
						if (this.actors.size() > 0) {
							Actor actor = (MovingPlatform) this.actors.elementAt(0);
							if (script.events[script.index].arg3 == 0) {
								actor.sprite.setFrame(0);
								actor.sprite.setLoopCount(0);
							}
							else {
								actor.sprite.setFrame(script.events[script.index].arg3);
								actor.sprite.setLoopCount(-1);
							}
						}
						this.gameMap.update();
						script.index++;
						changeState(this.mode, (byte) 1);
						return;
					}
					if (script.events[script.index].arg1 == 7) {
						this.actors.removeAllElements();
						this.actors.addElement(GameScreen.findObject(script.events[script.index].arg2));
						if (this.actors.size() > 0) {
							Npc npc = (Npc) this.actors.elementAt(0);
							if (script.events[script.index].arg3 == 0) {
								npc.done = 1;
								npc.setState((byte) 0);
								npc.sprite.setLoopCount(0);
							}
							else {
								npc.sprite.setFrame(script.events[script.index].arg3);
								npc.sprite.setLoopCount(-1);
							}
						}
						this.gameMap.update();
						script.index++;
						changeState(this.mode, (byte) 1);
						return;
					}
				}
			}
			changeState(this.mode, (byte) 9);
			return;
		case 18:
			System.out.println("\u7ed9\u4e88\u7269\u54c1");
			// Up to four (id, count) pairs are given: (arg5, arg1), (arg6, arg2), (arg7, arg3) and
			// (arg8, arg4), and any negative id is skipped. Id 9999 in arg5 gives gold instead,
			// arg1 * 100, for example 300 for arg1 3. Each pair records one notice in
			// pointHistory, and tick is reset so the notices start a fresh 20-frame cycle.
			if (script.events[script.index].arg5 >= 0) {
				if (script.events[script.index].arg5 != 9999) {
					Item item = new Item(script.events[script.index].arg5);
					for (int i = 0; i < script.events[script.index].arg1; i++) {
						addItem(item);
					}
					recordPoint(2, item.id);
				}
				else {
					recordPoint(1, script.events[script.index].arg1 * 100);
					this.gameMap.player.gold += script.events[script.index].arg1 * 100;
				}
			}
			if (script.events[script.index].arg6 >= 0) {
				Item item = new Item(script.events[script.index].arg6);
				for (int i = 0; i < script.events[script.index].arg2; i++) {
					addItem(item);
				}
				recordPoint(2, item.id);
			}
			if (script.events[script.index].arg7 >= 0) {
				Item item = new Item(script.events[script.index].arg7);
				for (int i = 0; i < script.events[script.index].arg3; i++) {
					addItem(item);
				}
				recordPoint(2, item.id);
			}
			if (script.events[script.index].arg8 >= 0) {
				Item item = new Item(script.events[script.index].arg8);
				for (int i = 0; i < script.events[script.index].arg4; i++) {
					addItem(item);
				}
				recordPoint(2, item.id);
			}
			this.tick = 1;
			script.index++;
			changeState(this.mode, (byte) 1);
			return;
		case 19:
			if (script.events[script.index].arg5 >= 0) {
				new Item(script.events[script.index].arg5);
			}
			if (script.events[script.index].arg6 >= 0) {
				new Item(script.events[script.index].arg6);
			}
			if (script.events[script.index].arg7 >= 0) {
				new Item(script.events[script.index].arg7);
			}
			if (script.events[script.index].arg8 >= 0) {
				new Item(script.events[script.index].arg8);
			}
			this.tick = 1;
			script.index++;
			changeState(this.mode, (byte) 1);
			return;
		case 20:
			if (script.events[script.index].arg1 == 0) {
				if (script.events[script.index].arg2 == 0) {
					// arg3 2 faces right and any other value faces left; the player also gets
					// action 0.
					if (script.events[script.index].arg3 == 2) {
						this.gameMap.player.setFacing(GameConstants.faceRight);
						triggerEvent((byte) 0);
					}
					else {
						this.gameMap.player.setFacing(GameConstants.faceLeft);
						triggerEvent((byte) 0);
					}
				}
			}
			else if (script.events[script.index].arg1 == 1) {
				this.actors.removeAllElements();
				this.actors.addElement(GameScreen.findActor(script.events[script.index].arg2));
				if (this.actors.size() > 0) {
					MovingPlatform platform = (MovingPlatform) this.actors.elementAt(0);
					if (script.events[script.index].arg3 == 2) {
						platform.sprite.setPlayMode((byte) 1);
						platform.facing = GameConstants.faceRight;
					}
					else {
						platform.sprite.setPlayMode((byte) 0);
						platform.facing = GameConstants.faceLeft;
					}
				}
			}
			else if (script.events[script.index].arg1 != 2) {
				if (script.events[script.index].arg1 == 3) {
					this.actors.removeAllElements();
					this.actors.addElement(GameScreen.findObject(script.events[script.index].arg2));
					if (this.actors.size() > 0) {
						Npc npc = (Npc) this.actors.elementAt(0);
						if (script.events[script.index].arg3 == 2) {
							npc.sprite.setPlayMode((byte) 1);
							npc.facing = GameConstants.faceRight;
							npc.done = 1;
							npc.setState((byte) 0);
						}
						else {
							npc.sprite.setPlayMode((byte) 0);
							npc.facing = GameConstants.faceLeft;
							npc.done = 1;
							npc.setState((byte) 0);
						}
					}
				}
				else if (script.events[script.index].arg1 == 4) {
					this.actors.removeAllElements();
					this.actors.addElement(GameScreen.findMonster(script.events[script.index].arg2));
					if (this.actors.size() > 0) {
						Monster monster = (Monster) this.actors.elementAt(0);
						if (script.events[script.index].arg3 == 2) {
							monster.sprite.setPlayMode((byte) 1);
							monster.facing = GameConstants.faceRight;
							monster.done = 1;
							monster.setState((byte) 0);
						}
						else {
							monster.sprite.setPlayMode((byte) 0);
							monster.facing = GameConstants.faceLeft;
							monster.done = 1;
							monster.setState((byte) 0);
						}
					}
				}
			}
			this.gameMap.update();
			script.index++;
			changeState(this.mode, (byte) 1);
			return;
		case 21:
			// Id 9999 takes arg1 * 100 gold, floored at 0; for example, 250 gold minus 300 leaves
			// 0. Any other arg5 only advances.
			if (script.events[script.index].arg5 == 9999) {
				this.gameMap.player.gold -= script.events[script.index].arg1 * 100;
				if (this.gameMap.player.gold < 0) {
					this.gameMap.player.gold = 0;
				}
			}
			script.index++;
			changeState(this.mode, (byte) 1);
			return;
		case 22:
			// Sets the player's level to arg1 through setLevel, which shifts all stats by the
			// difference.
			setLevel(script.events[script.index].arg1);
			script.index++;
			changeState(this.mode, (byte) 1);
			return;
		case 23:
			// Cover-in starts from scrollX 0, or from 17 for the fade (arg1 3), which mode 11
			// counts down.
			this.scrollX = 0;
			if (this.currentScript.events[this.currentScript.index].arg1 == 3) {
				this.scrollX = 17;
			}
			changeState(this.mode, (byte) 11);
			return;
		case 24:
			// Cover-out starts from 10, or from 0 for the fade, which mode 12 counts up to 17.
			// coverMode is cleared so that only the shrinking animation of mode 12 is drawn.
			this.scrollX = 10;
			if (this.currentScript.events[this.currentScript.index].arg1 == 3) {
				this.scrollX = 0;
			}
			this.coverMode = 0;
			changeState(this.mode, (byte) 12);
			return;
		case 25:
			System.out.println("\u77ac\u79fb\u89d2\u8272" + script.events[script.index].arg1 + "//" + script.events[script.index].arg5 + "//" + script.events[script.index].arg2);
			// Places a target at (arg6, arg7). Here arg5 is the target id (for the player it must
			// be 0), and a non-negative arg2 sets the frame first. Sprites of the other targets
			// are placed in screen space by subtracting the view offset.
			if (script.events[script.index].arg1 == 0) {
				if (script.events[script.index].arg5 == 0) {
					if (script.events[script.index].arg2 >= 0) {
						this.gameMap.player.sprite.setFrame(script.events[script.index].arg2);
					}
					this.gameMap.player.setPosition(script.events[script.index].arg6, script.events[script.index].arg7);
				}
			}
			else if (script.events[script.index].arg1 == 1) {
				this.actors.removeAllElements();
				this.actors.addElement(GameScreen.findActor((byte) script.events[script.index].arg5));
				if (this.actors.size() > 0) {
					MovingPlatform platform = (MovingPlatform) this.actors.elementAt(0);
					if (script.events[script.index].arg2 >= 0) {
						platform.sprite.setFrame(script.events[script.index].arg2);
					}
					platform.posX = (short) script.events[script.index].arg6;
					platform.posY = (short) script.events[script.index].arg7;
					platform.sprite.setPosition(platform.posX - this.gameMap.viewX, platform.posY - this.gameMap.viewY);
				}
			}
			else if (script.events[script.index].arg1 != 2) {
				if (script.events[script.index].arg1 == 3) {
					System.out.println("\u77ac\u79fbBOSS");
					this.actors.removeAllElements();
					this.actors.addElement(GameScreen.findObject((byte) script.events[script.index].arg5));
					if (this.actors.size() > 0) {
						Npc npc = (Npc) this.actors.elementAt(0);
						if (script.events[script.index].arg2 >= 0) {
							npc.sprite.setFrame(script.events[script.index].arg2);
						}
						npc.patrolX = (short) script.events[script.index].arg6;
						npc.patrolY = (short) script.events[script.index].arg7;
						npc.sprite.setPosition(npc.patrolX - this.gameMap.viewX, npc.patrolY - this.gameMap.viewY);
					}
				}
				else if (script.events[script.index].arg1 == 4) {
					this.actors.removeAllElements();
					this.actors.addElement(GameScreen.findMonster((byte) script.events[script.index].arg5));
					if (this.actors.size() > 0) {
						Monster monster = (Monster) this.actors.elementAt(0);
						if (script.events[script.index].arg2 >= 0) {
							monster.sprite.setFrame(script.events[script.index].arg2);
						}
						monster.patrolX = (short) script.events[script.index].arg6;
						monster.patrolY = (short) script.events[script.index].arg7;
						monster.sprite.setPosition(monster.patrolX - this.gameMap.viewX, monster.patrolY - this.gameMap.viewY);
					}
				}
			}
			// Any earlier effect is dropped. A non-negative arg3 starts effect arg4 at the same
			// position, and mode 10 waits on it.
			this.effects.removeAllElements();
			if (script.events[script.index].arg3 >= 0) {
				AnimSprite effect;
				(effect = GameScreen.loadSprite("/other", script.events[script.index].arg4)).setPosition(script.events[script.index].arg6, script.events[script.index].arg7);
				this.effects.addElement(effect);
			}
			this.gameMap.update();
			changeState(this.mode, (byte) 10);
			return;
		case 26:
			if (script.events[script.index].arg1 == 0) {
				// arg2 -1 sets HP and -2 sets MP to arg5, each capped at its maximum. arg2 0 to 8
				// add arg5 to maxHp, maxMp, attack, defense, agility, magicAttack, magicDefense,
				// luck or moveSpeed, in that order.
				if (script.events[script.index].arg2 < 0) {
					if (script.events[script.index].arg2 == -1) {
						this.gameMap.player.hp = script.events[script.index].arg5;
						if (this.gameMap.player.hp > this.gameMap.player.maxHp) {
							this.gameMap.player.hp = this.gameMap.player.maxHp;
						}
					}
					else if (script.events[script.index].arg2 == -2) {
						this.gameMap.player.mp = script.events[script.index].arg5;
						if (this.gameMap.player.mp > this.gameMap.player.maxMp) {
							this.gameMap.player.mp = this.gameMap.player.maxMp;
						}
					}
				}
				else {
					switch (script.events[script.index].arg2) {
					case 0:
						this.gameMap.player.maxHp += script.events[script.index].arg5;
						break;
					case 1:
						this.gameMap.player.maxMp += script.events[script.index].arg5;
						break;
					case 2:
						this.gameMap.player.attack += script.events[script.index].arg5;
						break;
					case 3:
						this.gameMap.player.defense += script.events[script.index].arg5;
						break;
					case 4:
						this.gameMap.player.agility += script.events[script.index].arg5;
						break;
					case 5:
						this.gameMap.player.magicAttack += script.events[script.index].arg5;
						break;
					case 6:
						this.gameMap.player.magicDefense += script.events[script.index].arg5;
						break;
					case 7:
						this.gameMap.player.luck += script.events[script.index].arg5;
						break;
					case 8:
						this.gameMap.player.moveSpeed += script.events[script.index].arg5;
						break;
					default:
						break;
					}
				}
			}
			script.index++;
			changeState(this.mode, (byte) 1);
			return;
		case 27: {
			System.out.println("\u5f00\u542f\u652f\u7ebf\u4efb\u52a1\uff01~");
			Script mission;
			(mission = new Script()).load("/bin/otherMission" + script.events[script.index].arg1 + ".bin");
			mission.index = 0;
			mission.data = TextRenderer.instance().readFile("bin/otherdialo" + script.events[script.index].arg1);
			this.missions.addElement(mission);
			script.index++;
			changeState(this.mode, (byte) 1);
			return;
		}
		case 98:
			// Adds arg5 to the shared GameScreen.totalPoints and continues at once.
			GameScreen.totalPoints += script.events[script.index].arg5;
			script.index++;
			changeState(this.mode, (byte) 1);
			return;
		case 99:
			// End of a script: a mission is removed and control returns to the map, while the end
			// of the main script leads to mode 100.
			if (script != GameScreen.script) {
				this.missions.removeElement(script);
				this.currentScript = null;
				changeState(this.mode, (byte) 0);
				return;
			}
			changeState(this.mode, (byte) 100);
			return;
		case 100:
			// Prints two messages and advances the index without changing the mode, so mode 1
			// checks the next event on the following frame.
			System.out.println("\u5230\u8fbe\u8ba1\u8d39\u70b9!~");
			System.out.println("\u975e\u8bd5\u73a9\u8f6c\u6fc0\u6d3b\u7248\u672c!~");
			script.index++;
			break;
		default:
			break;
		}
	}

	/**
	 * Frees the scene's images and map references when the scene is left. mode returns to 0, the
	 * icon images, head images and menu sprite are dropped, the player's held key is cleared, and
	 * the map loses its handler, talk target and spawn table.
	 */
	public final void release() {
		this.mode = 0;
		for (int i = 0; i < GameScreen.game.iconImages.length; i++) {
			GameScreen.game.iconImages[i] = null;
		}
		for (int i = 0; i < GameScreen.game.headImages.length; i++) {
			GameScreen.game.headImages[i] = null;
		}
		this.menuSprite = null;
		this.gameMap.player.heldKey = -1;
		this.gameMap.handler = null;
		this.gameMap.talkTarget = null;
		this.gameMap.spawnTable = null;
	}

	/**
	 * Turns a touch at (scrollPosX, scrollPosY) into a key press through keyPressed, testing the
	 * areas built by prepareState in index order; the first hit wins. A touch inside the 176 by
	 * 208 screen is consumed by resetting the position to -1, while a touch outside is left as it
	 * is.
	 */
	public final void pointerPressed() {
		if (this.scrollPosX >= 0 && this.scrollPosY >= 0) {
			if (this.scrollPosX <= 176 && this.scrollPosY <= 208) {
				switch (this.mode) {
				case 0:
					// On the map, a tap on the player acts as confirm. The box is 20 pixels wide,
					// centred on the sprite's x, and 54 pixels tall ending at the sprite's y, and
					// it is tested before any button.
					if (GameMap.rectsOverlap(this.scrollPosX, this.scrollPosY, 1, 1, this.gameMap.player.sprite.getX() - 10, this.gameMap.player.sprite.getY() - 54, 20, 54)) {
						this.keyCode = 53;
						keyPressed();
						break;
					}
					if (GameScreen.game.dialogs[0].contains(this.scrollPosX, this.scrollPosY)) {
						this.keyCode = -6;
						keyPressed();
						break;
					}
					if (GameScreen.game.dialogs[1].contains(this.scrollPosX, this.scrollPosY)) {
						this.keyCode = -7;
						keyPressed();
						break;
					}
					if (GameScreen.game.dialogs[2].contains(this.scrollPosX, this.scrollPosY)) {
						this.keyCode = 49;
						keyPressed();
						break;
					}
					if (GameScreen.game.dialogs[3].contains(this.scrollPosX, this.scrollPosY)) {
						this.keyCode = 50;
						keyPressed();
						break;
					}
					if (GameScreen.game.dialogs[4].contains(this.scrollPosX, this.scrollPosY)) {
						this.keyCode = 51;
						keyPressed();
						break;
					}
					if (GameScreen.game.dialogs[5].contains(this.scrollPosX, this.scrollPosY)) {
						this.keyCode = 52;
						keyPressed();
						break;
					}
					if (GameScreen.game.dialogs[6].contains(this.scrollPosX, this.scrollPosY)) {
						this.keyCode = 54;
						keyPressed();
						break;
					}
					if (GameScreen.game.dialogs[7].contains(this.scrollPosX, this.scrollPosY)) {
						this.keyCode = 35;
						keyPressed();
						break;
					}
					if (GameScreen.game.dialogs[8].contains(this.scrollPosX, this.scrollPosY)) {
						this.keyCode = 55;
						keyPressed();
						break;
					}
					if (GameScreen.game.dialogs[9].contains(this.scrollPosX, this.scrollPosY)) {
						this.keyCode = 57;
						keyPressed();
						break;
					}
					if (GameScreen.game.dialogs[10].contains(this.scrollPosX, this.scrollPosY)) {
						this.keyCode = 42;
						keyPressed();
						break;
					}
					if (GameScreen.game.dialogs[11].contains(this.scrollPosX, this.scrollPosY)) {
						this.keyCode = 56;
						keyPressed();
						break;
					}
					if (GameScreen.game.dialogs[12].contains(this.scrollPosX, this.scrollPosY)) {
						this.keyCode = 48;
						keyPressed();
					}
					break;
				case 5:
					if (GameScreen.game.dialogs[0].contains(this.scrollPosX, this.scrollPosY)) {
						// In the dialog mode, a tap on the text area turns the page like key 53.
						this.keyCode = 53;
						keyPressed();
					}
					break;
				case 27:
					if (GameScreen.game.dialogs[0].contains(this.scrollPosX, this.scrollPosY)) {
						this.keyCode = -7;
						keyPressed();
					}
					break;
				case 28:
					if (GameScreen.game.dialogs[0].contains(this.scrollPosX, this.scrollPosY)) {
						this.keyCode = -7;
						keyPressed();
					}
					break;
				case 40:
					if (GameScreen.game.dialogs[0].contains(this.scrollPosX, this.scrollPosY)) {
						this.keyCode = -7;
						keyPressed();
					}
					break;
				case 41:
					if (GameScreen.game.dialogs[0].contains(this.scrollPosX, this.scrollPosY)) {
						// The two soft-key areas map to -6 and -7, in the same order as
						// prepareState built them.
						this.keyCode = -6;
						keyPressed();
						break;
					}
					if (GameScreen.game.dialogs[1].contains(this.scrollPosX, this.scrollPosY)) {
						this.keyCode = -7;
						keyPressed();
					}
					break;
				case 42:
					if (GameScreen.game.dialogs[0].contains(this.scrollPosX, this.scrollPosY)) {
						this.keyCode = -6;
						keyPressed();
						break;
					}
					if (GameScreen.game.dialogs[1].contains(this.scrollPosX, this.scrollPosY)) {
						this.keyCode = -7;
						keyPressed();
					}
					break;
				case 100:
					if (GameScreen.game.dialogs[0].contains(this.scrollPosX, this.scrollPosY)) {
						this.keyCode = -6;
						keyPressed();
						break;
					}
					if (GameScreen.game.dialogs[1].contains(this.scrollPosX, this.scrollPosY)) {
						this.keyCode = -7;
						keyPressed();
					}
					break;
				default:
					break;
				}
				this.scrollPosX = -1;
				this.scrollPosY = -1;
				return;
			}
			return;
		}
	}

	/**
	 * Records a release with a value other than -99 and applies it at once through resume; only
	 * the difference from -99 is tested, not the value itself.
	 */
	public final void keyReleased() {
		System.out.println("\u677e\u5f00\u6309\u952e");
		this.releasedKey = 53;
		resume();
	}
}
