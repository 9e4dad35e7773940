/*
 * Runs the title and main-menu flow as a state machine keyed by a mode byte. A timed logo sequence
 * with a music choice (modes 50 to 56) leads to a blinking title (0), the seven-item menu (1), and
 * sub-screens for messages, the music setting, help, about text and the exit or website prompts.
 * Each mode has its own branches in loadState (images to load), prepareState (touch buttons in
 * game.dialogs), initState (counters and music), update (timed moves), paint, keyPressed and
 * onStateChanged (images to drop on leaving). Moves between modes go through changeState(mode,
 * next). The counters scrollX, scrollY, frameCount and pageIndex are shared, and each mode uses
 * them differently; touches become synthetic key codes fed back through keyPressed.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MenuScreen extends DialogBase {
	/**
	 * keyCode -99 is the no-key marker that keyPressed checks and then restores, so a new screen
	 * starts with nothing queued.
	 */
	public MenuScreen() {
		keyCode = -99;
	}

	/**
	 * Builds the touch targets for a mode in the shared game.dialogs array, which pointerPressed
	 * reads by index. Each case replaces the whole array. Mode 0 and modes without a case leave
	 * the previous array in place.
	 */
	public final void prepareState(byte newMode) {
		switch(newMode) {
		case 0:
			return;
		case 1:
			// Eight buttons stacked 23 pixels apart from y 71. pointerPressed checks the first
			// seven in order and maps button i to menu item i.
			DialogBase.game.dialogs = null;
			DialogBase.game.dialogs = new Button[8];
			DialogBase.game.dialogs[0] = new Button(101, 71, 78, 16);
			DialogBase.game.dialogs[1] = new Button(101, 94, 78, 16);
			DialogBase.game.dialogs[2] = new Button(101, 117, 78, 16);
			DialogBase.game.dialogs[3] = new Button(101, 140, 78, 16);
			DialogBase.game.dialogs[4] = new Button(101, 163, 78, 16);
			DialogBase.game.dialogs[5] = new Button(101, 186, 78, 16);
			DialogBase.game.dialogs[6] = new Button(101, 209, 78, 16);
			DialogBase.game.dialogs[7] = new Button(101, 232, 78, 16);
			return;
		case 3:
			DialogBase.game.dialogs = null;
			DialogBase.game.dialogs = new Button[1];
			// A single button at x 136 (88 + 48). In modes 3 to 5, a touch on it is sent as key
			// -7, which returns to the menu.
			DialogBase.game.dialogs[0] = new Button(88 + 48, 178, 40, 30);
			return;
		case 4:
			DialogBase.game.dialogs = null;
			DialogBase.game.dialogs = new Button[1];
			DialogBase.game.dialogs[0] = new Button(88 + 48, 178, 40, 30);
			return;
		case 5:
			DialogBase.game.dialogs = null;
			DialogBase.game.dialogs = new Button[1];
			DialogBase.game.dialogs[0] = new Button(88 + 48, 178, 40, 30);
			return;
		case 6:
			DialogBase.game.dialogs = null;
			DialogBase.game.dialogs = new Button[2];
			// Two buttons at the bottom. pointerPressed sends index 0, at the left edge, as key -6
			// and index 1, on the right, as key -7.
			DialogBase.game.dialogs[0] = new Button(0, 178, 40, 30);
			DialogBase.game.dialogs[1] = new Button(88 + 48, 178, 40, 30);
			return;
		case 7:
			DialogBase.game.dialogs = null;
			DialogBase.game.dialogs = new Button[2];
			DialogBase.game.dialogs[0] = new Button(0, 178, 40, 30);
			DialogBase.game.dialogs[1] = new Button(88 + 48, 178, 40, 30);
			break;
		case 51:
			DialogBase.game.dialogs = null;
			DialogBase.game.dialogs = new Button[2];
			DialogBase.game.dialogs[0] = new Button(0, 178, 40, 30);
			DialogBase.game.dialogs[1] = new Button(88 + 48, 178, 40, 30);
			return;
		case 56:
			DialogBase.game.dialogs = null;
			DialogBase.game.dialogs = new Button[2];
			DialogBase.game.dialogs[0] = new Button(0, 178, 40, 30);
			DialogBase.game.dialogs[1] = new Button(88 + 48, 178, 40, 30);
			return;
		default:
			break;
		}
	}

	/**
	 * Sets counters and music when a mode is entered. In most screens scrollX is reset here
	 * because update and paint use it as the frame timer or the first visible line.
	 */
	public final void initState(byte action) {
		switch(action) {
		// Entering the title zeroes the global tick and builds the hero and first script step
		// through loadRoleData. It then requests garbage collection, selects music 1 and clears
		// pageIndex, so the menu cursor first lands on item 0.
		case 0:
			DialogBase.tick = 0;
			this.loadRoleData();
			System.gc();
			DialogBase.game.musicId = 1;
			if(DialogBase.game.musicEnabled) {
				DialogBase.game.playMusic(-1);
			}

			if(DialogBase.game.musicEnabled) {
				DialogBase.game.startMusic();
			}

			this.scrollX = 0;
			this.frameCount = 0;
			this.pageIndex = 0;
			return;
		case 1:
			this.scrollX = 0;
			this.frameCount = 0;
			if(DialogBase.game.musicEnabled) {
				DialogBase.game.startMusic();
			}

			// pageIndex holds the item last confirmed in keyPressed, so coming back to the menu
			// puts the cursor on that item.
			this.scrollY = this.pageIndex;
			return;
		case 2:
			this.scrollX = 0;
			return;
		case 3:
			// player.scrollX mirrors the music setting for the toggle screen: 1 when music is
			// disabled, 0 when it is enabled.
			DialogBase.game.player.scrollX = 0;
			if(!DialogBase.game.musicEnabled) {
				DialogBase.game.player.scrollX = 1;
				return;
			}

			DialogBase.game.player.scrollX = 0;
			return;
		case 4:
			DialogBase.game.player.scrollX = 0;
			DialogBase.game.player.setLayerCount(1);
			// Help text is wrapped to the 176-pixel width into player layer 0, which drawHelp and
			// handleHelpKeys work on.
			DialogBase.game.player.layers[0] = TextRenderer.instance().wrapText(DialogBase.texts[44], 176);
			return;
		case 5:
			this.scrollX = 0;
			this.setLayerCount(1);
			// The about text is wrapped into this screen's own layer 0. keyPressed and paint mode
			// 5 page through its lines, with scrollX as the first visible line.
			this.layers[0] = TextRenderer.instance().wrapText(DialogBase.texts[42], 176);
			return;
		case 8:
			this.scrollX = 0;
			return;
		case 50:
			this.scrollX = 0;
			// The logo screen selects music 0 and restarts scrollX, which update counts up to 15
			// before moving on to mode 51.
			DialogBase.game.musicId = 0;
			DialogBase.game.playMusic(1);
			return;
		case 51:
			return;
		case 52:
			this.scrollX = 0;
			return;
		case 53:
			this.scrollX = 0;
			return;
		case 54:
			this.scrollX = 0;
			return;
		case 55:
			this.scrollX = 0;
			break;
		case 99:
			// Starts music the same way as mode 0, but without reloading role data or touching the
			// counters.
			DialogBase.game.musicId = 1;
			if(DialogBase.game.musicEnabled) {
				DialogBase.game.playMusic(-1);
			}

			if(DialogBase.game.musicEnabled) {
				DialogBase.game.startMusic();
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Records which images the new mode needs and loads them. rowBuf holds the current mode's
	 * index list. Unless previousMode is -1, the old list is first moved to colBuf so that
	 * onStateChanged can compare the old and new lists.
	 */
	public final void loadState(byte newMode) {
		if(previousMode == -1) {
			rowBuf = null;
		} else {
			colBuf = null;
			colBuf = rowBuf;
		}

		switch(newMode) {
		case 0:
			rowBuf = new int[]{13, 30, 31};
			// The title loads background 13 plus icons 30 and 31. The menu list in mode 1 repeats
			// all three, so they appear in both lists.
			loadImages(DialogBase.game.iconImages, rowBuf, "menu");
			break;
		case 1:
			rowBuf = new int[]{13, 25, 26, 27, 28, 29, 30, 31};
			loadImages(DialogBase.game.iconImages, rowBuf, "menu");
			break;
		case 7:
			rowBuf = new int[]{32};
			loadImages(DialogBase.game.iconImages, rowBuf, "menu");
			break;
		case 50:
			// new int[1] holds a single 0, so the logo screen loads uiImages[0].
			rowBuf = new int[1];
			loadImages(DialogBase.game.uiImages, rowBuf, "logomenu");
			break;
		case 51:
			rowBuf = new int[]{1};
			loadImages(DialogBase.game.uiImages, rowBuf, "logomenu");
			break;
		case 52:
			rowBuf = new int[]{2, 3, 6, 7};
			loadImages(DialogBase.game.uiImages, rowBuf, "logomenu");
			break;
		case 53:
			// Images 4 and 5 are loaded here and listed again for mode 54, whose paint draws
			// uiImages[5].
			rowBuf = new int[]{8, 9, 10, 4, 5};
			loadImages(DialogBase.game.uiImages, rowBuf, "logomenu");
			break;
		case 54:
			rowBuf = new int[]{4, 5};
			loadImages(DialogBase.game.uiImages, rowBuf, "logomenu");
			break;
		case 55:
			rowBuf = new int[]{10};
			loadImages(DialogBase.game.uiImages, rowBuf, "logomenu");
			break;
		case 56:
			rowBuf = new int[]{0, 1};
			loadImages(DialogBase.game.uiImages, rowBuf, "logomenu");
			break;
		default:
			break;
		}

		// mode is assigned after the loads, so every branch above runs while the old mode is still
		// set.
		this.mode = newMode;
	}

	/**
	 * Drops the images of the mode being left, which is named by previousMode.
	 */
	public final void onStateChanged() {
		// With no previous mode there is nothing to compare, so colBuf is cleared.
		if(previousMode == -1) {
			colBuf = null;
		} else if(colBuf != null) {
			// images still needed by the new state are not released
			for(int oldIndex = 0; oldIndex < colBuf.length; ++oldIndex) {
				for(int newIndex = 0; newIndex < rowBuf.length; ++newIndex) {
					// Example: the old list {13, 30, 31} checked against the new menu list {13,
					// 25, ..., 31} turns colBuf into {-1, -1, -1}.
					if(colBuf[oldIndex] == rowBuf[newIndex]) {
						colBuf[oldIndex] = -1;
						break;
					}
				}
			}
		}

		// The releases below use a fixed index list for each previous mode rather than colBuf.
		switch(previousMode) {
		case 0:
			return;
		case 1:
			// Leaving the menu drops background 13 and image 32, the image that mode 7 loads and
			// paints.
			DialogBase.game.iconImages[13] = null;
			DialogBase.game.iconImages[32] = null;
			return;
		case 3:
			// The settings, help and about screens draw through the player, so its screenImage is
			// dropped when leaving any of them.
			DialogBase.game.player.screenImage = null;
			return;
		case 4:
			DialogBase.game.player.screenImage = null;
			return;
		case 5:
			DialogBase.game.player.screenImage = null;
			return;
		case 50:
			return;
		case 51:
			DialogBase.releaseImages(DialogBase.game.uiImages, new int[]{0, 1});
			return;
		case 52:
			DialogBase.releaseImages(DialogBase.game.uiImages, new int[]{6, 7});
			return;
		case 53:
			DialogBase.releaseImages(DialogBase.game.uiImages, new int[]{8, 9, 10});
			return;
		case 54:
			// Leaving mode 54, the last logo step before the title, releases every logo image from
			// index 0 to 10.
			DialogBase.releaseImages(DialogBase.game.uiImages, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
			break;
		default:
			break;
		}
	}

	/**
	 * Acts on the key stored in keyCode for the current mode, then resets keyCode to -99 so each
	 * key is handled only once. pointerPressed reuses this method by writing a key code and
	 * calling it.
	 */
	public final void keyPressed() {
		if(keyCode != -99) {
			switch(mode) {
			case 0:
				// Any key on the title opens the menu with the cursor on the first item.
				scrollY = 0;
				changeState(mode, (byte)1);
				break;
			case 1:
				switch(keyCode) {
				case 50:
					// Key 50 moves the cursor up one item with wrap-around, because adding 6 mod 7
					// is the same as subtracting 1: item 0 goes to 6 and item 3 goes to 2.
					// frameCount restarts for the new item.
					scrollY = (scrollY + 6) % 7;
					frameCount = 0;
					break;
				case 53:
					// Key 53 confirms the current item and remembers it in pageIndex for
					// initState(1).
					pageIndex = scrollY;
					if(scrollY == 0) {
						// Clears saved progress, the script position, stage, tick and map, and
						// empties the leader's five slots. script.index must be 0 before
						// loadRoleData runs, because loadRoleData reads the event at that index.
						SaveData.reset();
						DialogBase.script.index = 0;
						DialogBase.game.player.stage = 0;
						DialogBase.tick = 0;
						DialogBase.currentMap = 0;
						DialogBase.game.player.team.leader.slot1Id = -1;
						DialogBase.game.player.team.leader.slot2Id = -1;
						DialogBase.game.player.team.leader.slot3Id = -1;
						DialogBase.game.player.team.leader.slot4Id = -1;
						DialogBase.game.player.team.leader.slot5Id = -1;
						DialogBase.game.player.team.leader.statusActive = false;
						loadRoleData();
						DialogBase.game.loader.changeScene(this, (byte)3, (byte)0);
						break;
					}

					if(scrollY == 1) {
						// The save is loaded only when one exists. Otherwise mode 2 shows a short
						// message, and update returns to the menu after 20 frames.
						if(SaveData.exists()) {
							DialogBase.game.player.stage = 0;
							SaveData.load();
							DialogBase.game.loader.frames = 0;
							// The scene change passes 101 instead of 0, after SaveData.load has
							// filled the shared state.
							DialogBase.game.loader.changeScene(this, (byte)3, (byte)101);
							break;
						}

						changeState(mode, (byte)2);
						break;
					}

					if(scrollY == 2) {
						DialogBase.game.openWebsite();
						break;
					}

					if(scrollY == 3) {
						changeState(mode, (byte)3);
						break;
					}

					if(scrollY == 4) {
						changeState(mode, (byte)4);
						break;
					}

					if(scrollY == 5) {
						changeState(mode, (byte)5);
						break;
					}

					if(scrollY == 6) {
						changeState(mode, (byte)6);
					}
					break;
				case 56:
					// Key 56 moves the cursor down one item with wrap-around, because adding 8 mod
					// 7 is the same as adding 1, so item 6 goes to 0.
					scrollY = (scrollY + 8) % 7;
					frameCount = 0;
					break;
				default:
					break;
				}
				break;
			case 2:
				switch(keyCode) {
				case -7:
					changeState(mode, (byte)1);
					break;
				default:
					break;
				}
				break;
			case 3:
				// On the settings screen, any key other than the two soft keys is passed to the
				// player's music toggle handler.
				if(keyCode != -7 && keyCode != -6) {
					DialogBase.game.player.keyCode = keyCode;
					DialogBase.game.player.handleMusicKeys();
					break;
				}

				// Key -6 turns music on and starts it if it was off. Both soft keys then return to
				// the menu.
				if(keyCode == -6 && !DialogBase.game.musicEnabled) {
					DialogBase.game.musicEnabled = true;
					if(DialogBase.game.musicEnabled) {
						DialogBase.game.playMusic(-1);
						DialogBase.game.startMusic();
					}
				}

				changeState(mode, (byte)1);
				break;
			case 4:
				// The help screen forwards every key except -7 to the player's help handler. Key
				// -7 goes back to the menu.
				if(keyCode != -7) {
					DialogBase.game.player.keyCode = keyCode;
					DialogBase.game.player.handleHelpKeys();
					break;
				}

				changeState(mode, (byte)1);
				break;
			case 5:
				switch(keyCode) {
				case -7:
					changeState(mode, (byte)1);
					break;
				case -5:
				case 53:
					if(scrollX < layers[0].length - (208 - originY - 30) / GameConstants.fontHeight) {
						++scrollX;
						break;
					}

					scrollX = 0;
					break;
				case -2:
				case 56:
					if(scrollX < layers[0].length - (208 - originY - 30) / GameConstants.fontHeight) {
						++scrollX;
					}
					break;
				case -1:
				case 50:
					if(scrollX > 0) {
						--scrollX;
					}
					break;
				default:
					break;
				}
				break;
			case 6:
				switch(keyCode) {
				case -7:
					changeState(mode, (byte)1);
					break;
				case -6:
					// On the exit prompt, -6 quits and -7 goes back to the menu. Mode 7 maps the
					// same two keys to quit and website instead.
					DialogBase.game.quit();
					break;
				default:
					break;
				}
				break;
			case 7:
				switch(keyCode) {
				case -7:
					DialogBase.game.quit();
					break;
				case -6:
					DialogBase.game.openWebsite();
					break;
				default:
					break;
				}
				break;
			case 8:
				switch(keyCode) {
				case -7:
					changeState(mode, (byte)1);
					break;
				default:
					break;
				}
				break;
			case 51:
				switch(keyCode) {
				case -7:
					// The music choice after the logo: -7 leaves music off, and -6 turns it on and
					// starts it. Both continue the logo sequence at mode 52.
					DialogBase.game.musicEnabled = false;
					changeState(mode, (byte)52);
					break;
				case -6:
					DialogBase.game.musicEnabled = true;
					DialogBase.game.startMusic();
					changeState(mode, (byte)52);
					break;
				default:
					break;
				}
				break;
			case 56:
				switch(keyCode) {
				case -7:
					DialogBase.game.musicEnabled = false;
					changeState(mode, (byte)52);
					break;
				case -6:
					DialogBase.game.musicEnabled = true;
					DialogBase.game.startMusic();
					changeState(mode, (byte)52);
					break;
				default:
					break;
				}
				break;
			case 98:
				switch(keyCode) {
				case -7:
					// Either soft key on this prompt continues to the title.
					changeState(mode, (byte)0);
					break;
				case -6:
					changeState(mode, (byte)0);
					break;
				default:
					break;
				}
				break;
			case 99:
				switch(keyCode) {
				case -7:
					// Mode 99 sets the music flag from the soft key pressed and goes to the title,
					// where initState(0) starts music only when it is enabled.
					DialogBase.game.musicEnabled = false;
					changeState(mode, (byte)0);
					break;
				case -6:
					DialogBase.game.musicEnabled = true;
					changeState(mode, (byte)0);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}

		keyCode = -99;
	}

	/**
	 * Builds a new team and leader from /bin/role.bin, then loads /bin/mainMission.bin and applies
	 * its event at script.index to the shared map and hero state. After a leading int count, each
	 * record holds an int table length followed by that many ints, a type byte, an int level, a
	 * flag byte, nine int base stats and nine int growth values.
	 */
	public final void loadRoleData() {
		DialogBase.tick = 0;
		DialogBase.game.player.team = new Team();
		int[][] skillTables = null;
		byte[] roleTypes = null;
		int[] levels = null;
		int[] attacks = null;
		int[] defenses = null;
		int[] speeds = null;
		int[] hitRates = null;
		int[] dodgeRates = null;
		int[] critRates = null;
		int[] lucks = null;
		int[] hps = null;
		int[] mps = null;
		int[] attackGrowths = null;
		int[] defenseGrowths = null;
		int[] speedGrowths = null;
		int[] hitRateGrowths = null;
		int[] dodgeRateGrowths = null;
		int[] critRateGrowths = null;
		int[] luckGrowths = null;
		int[] hpGrowths = null;
		int[] mpGrowths = null;
		InputStream input = this.getClass().getResourceAsStream("/bin/role.bin");
		DataInputStream stream = new DataInputStream(input);

		try {
			int count;
			// count sizes every per-record array. A negative count makes array creation throw
			// NegativeArraySizeException, which the IOException handler does not catch.
			skillTables = new int[count = stream.readInt()][];
			roleTypes = new byte[count];
			levels = new int[count];
			byte[] roleFlags = new byte[count];
			attacks = new int[count];
			defenses = new int[count];
			speeds = new int[count];
			hitRates = new int[count];
			dodgeRates = new int[count];
			critRates = new int[count];
			lucks = new int[count];
			hps = new int[count];
			mps = new int[count];
			attackGrowths = new int[count];
			defenseGrowths = new int[count];
			speedGrowths = new int[count];
			hitRateGrowths = new int[count];
			dodgeRateGrowths = new int[count];
			critRateGrowths = new int[count];
			luckGrowths = new int[count];
			hpGrowths = new int[count];
			mpGrowths = new int[count];

			for(int role = 0; role < count; ++role) {
				int tableLength = stream.readInt();
				skillTables[role] = new int[tableLength];

				for(int index = 0; index < tableLength; ++index) {
					skillTables[role][index] = stream.readInt();
				}

				roleTypes[role] = stream.readByte();
				levels[role] = stream.readInt();
				// The flag byte is read to keep the stream aligned, but it is kept only in the
				// local roleFlags array.
				roleFlags[role] = stream.readByte();
				attacks[role] = stream.readInt();
				defenses[role] = stream.readInt();
				speeds[role] = stream.readInt();
				hitRates[role] = stream.readInt();
				dodgeRates[role] = stream.readInt();
				critRates[role] = stream.readInt();
				lucks[role] = stream.readInt();
				hps[role] = stream.readInt();
				mps[role] = stream.readInt();
				attackGrowths[role] = stream.readInt();
				defenseGrowths[role] = stream.readInt();
				speedGrowths[role] = stream.readInt();
				hitRateGrowths[role] = stream.readInt();
				dodgeRateGrowths[role] = stream.readInt();
				critRateGrowths[role] = stream.readInt();
				luckGrowths[role] = stream.readInt();
				hpGrowths[role] = stream.readInt();
				mpGrowths[role] = stream.readInt();
			}

			stream.close();
			input.close();
		} catch (IOException e) {
			// On a read error, the trace is printed and the leader is built from whatever was
			// read. If the count itself was never read, the arrays are still null at that point.
			e.printStackTrace();
		}

		// the first record describes the hero
		DialogBase.game.player.team.leader = new Player(roleTypes[0]);
		// The leader gets the skill tables of every record, while all the stats below come from
		// record 0 only.
		DialogBase.game.player.team.leader.skillTable = skillTables;
		DialogBase.game.player.team.leader.hp = hps[0];
		DialogBase.game.player.team.leader.maxHp = hps[0];
		DialogBase.game.player.team.leader.mp = mps[0];
		DialogBase.game.player.team.leader.maxMp = mps[0];
		DialogBase.game.player.team.leader.level = levels[0];
		DialogBase.game.player.team.leader.attack = attacks[0];
		DialogBase.game.player.team.leader.defense = defenses[0];
		// The columns keep the file order but land in differently named leader fields: speed goes
		// to agility, hit rate to magicAttack, dodge rate to magicDefense and crit rate to
		// moveSpeed.
		DialogBase.game.player.team.leader.agility = speeds[0];
		DialogBase.game.player.team.leader.magicAttack = hitRates[0];
		DialogBase.game.player.team.leader.magicDefense = dodgeRates[0];
		DialogBase.game.player.team.leader.moveSpeed = critRates[0];
		DialogBase.game.player.team.leader.luck = lucks[0];
		DialogBase.game.player.team.leader.exp = 0;
		DialogBase.game.player.team.leader.gold = 0;
		DialogBase.game.player.team.leader.attackGrowth = attackGrowths[0];
		DialogBase.game.player.team.leader.defenseGrowth = defenseGrowths[0];
		DialogBase.game.player.team.leader.agilityGrowth = speedGrowths[0];
		DialogBase.game.player.team.leader.magicAttackGrowth = hitRateGrowths[0];
		DialogBase.game.player.team.leader.magicDefenseGrowth = dodgeRateGrowths[0];
		DialogBase.game.player.team.leader.moveSpeedGrowth = critRateGrowths[0];
		DialogBase.game.player.team.leader.luckGrowth = luckGrowths[0];
		DialogBase.game.player.team.leader.hpGrowth = hpGrowths[0];
		DialogBase.game.player.team.leader.mpGrowth = mpGrowths[0];
		// Experience needed for the next level is derived from the starting level through
		// Combat.calcExpNeeded.
		DialogBase.game.player.team.leader.expToNext = Combat.calcExpNeeded(DialogBase.game.player.team.leader.level);
		System.out.println((new StringBuffer("主角属性数据输出完毕!~")).append(DialogBase.game.player.team.leader.expToNext).toString());
		DialogBase.script.load("/bin/mainMission.bin");
		// The dialog id of the current event selects the dialog data that is loaded next.
		DialogBase.dialogId = DialogBase.script.events[DialogBase.script.index].dialogId;
		DialogBase.loadDialogData();
		System.out.println("执行第一条脚本切换地图");
		// The current event places the hero: arg5 is the map, arg6 and arg7 the position and arg1
		// the facing. arg2 to arg4 go to actorSlot, talkState and saveSlot.
		DialogBase.currentMap = DialogBase.script.events[DialogBase.script.index].arg5;
		DialogBase.heroX = DialogBase.script.events[DialogBase.script.index].arg6;
		DialogBase.heroY = DialogBase.script.events[DialogBase.script.index].arg7;
		DialogBase.heroFacing = DialogBase.script.events[DialogBase.script.index].arg1;
		DialogBase.actorSlot = DialogBase.script.events[DialogBase.script.index].arg2;
		DialogBase.talkState = DialogBase.script.events[DialogBase.script.index].arg3;
		DialogBase.saveSlot = DialogBase.script.events[DialogBase.script.index].arg4;
		// Advancing the index marks this first event as consumed, so the script continues from the
		// event after it.
		DialogBase.script.index++;
	}

	/**
	 * Releasing a key clears pendingKey with the same -99 marker.
	 */
	public final void keyReleased() {
		pendingKey = -99;
	}

	/**
	 * Draws the current mode on the 176 by 208 screen, where x 88 and y 104 are the centre.
	 */
	public final void paint() {
		switch(mode) {
		case 0:
			DialogBase.graphics.drawImage(DialogBase.game.iconImages[13], 0, 0, 20);
			// scrollX cycles from 0 to 100 in update, so the prompt is shown on two frames out of
			// every four, which makes it blink.
			if(scrollX % 4 < 2) {
				TextRenderer.instance().drawLabel(DialogBase.graphics, DialogBase.texts[41], 88, 208 - GameConstants.fontHeight - 5, 16645881, 10119237, 17, 1);
			}
			return;
		case 1:
			DialogBase.graphics.drawImage(DialogBase.game.iconImages[13], 0, 0, 20);
			DialogBase.graphics.setColor(16777215);
			// Only the highlighted item's label is drawn, near the bottom at 208 - fontHeight - 5.
			// Item 2 switches to a different colour first.
			switch(scrollY) {
			case 0:
				DialogBase.graphics.drawString("\u5f00\u59cb\u6e38\u620f", 88, 208 - GameConstants.fontHeight - 5, 17);
				break;
			case 1:
				DialogBase.graphics.drawString("\u7ee7\u7eed\u6e38\u620f", 88, 208 - GameConstants.fontHeight - 5, 17);
				break;
			case 2:
				DialogBase.graphics.setColor(16711680);
				DialogBase.graphics.drawString("\u66f4\u591a\u6e38\u620f", 88, 208 - GameConstants.fontHeight - 5, 17);
				break;
			case 3:
				DialogBase.graphics.drawString("\u6e38\u620f\u8bbe\u7f6e", 88, 208 - GameConstants.fontHeight - 5, 17);
				break;
			case 4:
				DialogBase.graphics.drawString("\u6e38\u620f\u5e2e\u52a9", 88, 208 - GameConstants.fontHeight - 5, 17);
				break;
			case 5:
				DialogBase.graphics.drawString("\u6e38\u620f\u5173\u4e8e", 88, 208 - GameConstants.fontHeight - 5, 17);
				break;
			case 6:
				DialogBase.graphics.drawString("\u9000\u51fa\u6e38\u620f", 88, 208 - GameConstants.fontHeight - 5, 17);
				break;
			default:
				break;
			}
			return;
		case 2:
			// The message panel is drawn while scrollX is below 20, the same count at which update
			// returns to the menu.
			if(this.scrollX < 20) {
				this.drawCenteredPanel(176, 22, 0, 3711976, 0, 468565, DialogBase.game.skillImages[0]);
				TextRenderer.instance().drawLabel(DialogBase.graphics, DialogBase.texts[39], 88, originY + 5, 16645881, 10119237, 17, 1);
			}
			return;
		case 3:
			DialogBase.game.player.drawMusicToggle();
			DialogBase.drawSoftKeys();
			return;
		case 4:
			DialogBase.game.player.drawHelp();
			DialogBase.drawSoftKeys();
			return;
		case 5:
			fillOverlay(176, 208, -16777216);
			DialogBase.graphics.setColor(16777215);
			DialogBase.graphics.drawString("\u6e38\u620f\u5173\u4e8e", 88, 1, 17);
			// Draws the visible window starting at line scrollX, with each line fontHeight below
			// the previous one from originY + 30. The bound check stops drawing at the end of a
			// shorter text.
			for(int line = scrollX; line < scrollX + (208 - originY - 30) / GameConstants.fontHeight; ++line) {
				if(line < layers[0].length) {
					TextRenderer.instance().drawLabel(DialogBase.graphics, layers[0][line], originX + 5, originY + 30 + (line - scrollX) * GameConstants.fontHeight, 16645881, 10119237, 20, 1);
				}
			}
			DialogBase.drawSoftKeys();
			return;
		case 6:
			TextRenderer.instance().drawLabel(DialogBase.graphics, DialogBase.texts[40], 88, 104, 16645881, 10119237, 17, 1);
			TextRenderer.instance().drawLabel(DialogBase.graphics, DialogBase.texts[8], 0, 208 - GameConstants.fontHeight, 16645881, 10119237, 20, 1);
			// The right soft-key label starts softKeyWidth in from the right edge of the screen.
			TextRenderer.instance().drawLabel(DialogBase.graphics, DialogBase.texts[9], 176 - GameConstants.softKeyWidth, 208 - GameConstants.fontHeight, 16645881, 10119237, 20, 1);
			return;
		case 7:
			TextRenderer.instance().drawLabel(DialogBase.graphics, DialogBase.texts[8], 0, 208 - GameConstants.fontHeight, 16645881, 10119237, 20, 1);
			TextRenderer.instance().drawLabel(DialogBase.graphics, DialogBase.texts[9], 176 - GameConstants.softKeyWidth, 208 - GameConstants.fontHeight, 16645881, 10119237, 20, 1);
			DialogBase.graphics.drawImage(DialogBase.game.iconImages[32], 88, 104, 3);
			return;
		case 8:
			if(this.scrollX < 20) {
				this.drawCenteredPanel(176, 22, 0, 3711976, 0, 468565, DialogBase.game.skillImages[0]);
				TextRenderer.instance().drawLabel(DialogBase.graphics, DialogBase.texts[43], 88, originY + 5, 16645881, 10119237, 17, 1);
			}
			return;
		case 50:
			DialogBase.graphics.setColor(0);
			DialogBase.graphics.fillRect(0, 0, 176, 208);
			DialogBase.graphics.drawImage(DialogBase.game.uiImages[0], 88, 0, 17);
			return;
		case 51:
			DialogBase.graphics.setColor(0);
			DialogBase.graphics.fillRect(0, 0, 176, 208);
			DialogBase.graphics.drawImage(DialogBase.game.uiImages[0], 88, 0, 17);
			// The image is bottom-aligned: its y is 208 minus the image height.
			DialogBase.graphics.drawImage(DialogBase.game.uiImages[1], 0, 208 - DialogBase.game.uiImages[1].getHeight(), 20);
			return;
		case 52:
			DialogBase.graphics.setColor(0);
			DialogBase.graphics.fillRect(0, 0, 176, 208);
			DialogBase.graphics.drawImage(DialogBase.game.uiImages[3], 88, 104, 3);
			DialogBase.graphics.setColor(16777215);
			// The caption sits 3 pixels below the centred image, half the image height past the
			// centre y of 104.
			DialogBase.graphics.drawString("\u624b\u673a\u6e38\u620f", 88, 104 + DialogBase.game.uiImages[3].getHeight() / 2 + 3, 17);
			return;
		case 53:
			DialogBase.graphics.setColor(0);
			DialogBase.graphics.fillRect(0, 0, 176, 208);
			DialogBase.graphics.drawImage(DialogBase.game.uiImages[4], 88, 104, 3);
			return;
		case 54:
			DialogBase.graphics.setColor(0);
			DialogBase.graphics.fillRect(0, 0, 176, 208);
			DialogBase.graphics.drawImage(DialogBase.game.uiImages[5], 88, 104, 3);
			return;
		case 55:
			DialogBase.graphics.drawImage(DialogBase.game.uiImages[10], 88, 104, 3);
			return;
		case 56:
			DialogBase.graphics.setColor(0);
			DialogBase.graphics.fillRect(0, 0, 176, 208);
			// Centres the image by hand: an image 100 pixels wide starts at x (176 - 100) / 2 =
			// 38.
			DialogBase.graphics.drawImage(DialogBase.game.uiImages[0], (176 - DialogBase.game.uiImages[0].getWidth()) / 2, (208 - DialogBase.game.uiImages[0].getHeight()) / 2, 20);
			DialogBase.graphics.drawImage(DialogBase.game.uiImages[1], 0, 208 - DialogBase.game.uiImages[1].getHeight(), 20);
			return;
		case 98:
			DialogBase.graphics.setColor(0);
			DialogBase.graphics.fillRect(0, 0, 176, 208);
			DialogBase.graphics.setColor(16777215);
			DialogBase.graphics.drawString("\u662f\u5426\u8054\u7f51", 88, 89, 17);
			TextRenderer.instance().drawLabel(DialogBase.graphics, DialogBase.texts[8], 0, 208 - GameConstants.fontHeight, 16645881, 10119237, 20, 1);
			TextRenderer.instance().drawLabel(DialogBase.graphics, DialogBase.texts[9], 176 - GameConstants.softKeyWidth, 208 - GameConstants.fontHeight, 16645881, 10119237, 20, 1);
			break;
		case 99:
			return;
		default:
			break;
		}
	}

	/**
	 * Advances the timers of the current mode on each call. Timed screens move on one call after
	 * scrollX reaches their limit. Example: mode 50 starts at 0, reaches 15 after 15 calls and
	 * switches to 51 on the 16th.
	 */
	public final void update() {
		switch(mode) {
		case 0:
			// The title and the menu wrap scrollX after 100 for the blink. frameCount counts up to
			// 10 and then stays there until keyPressed resets it.
			if(scrollX < 100) {
				++scrollX;
			} else {
				scrollX = 0;
			}

			if(frameCount < 10) {
				++frameCount;
				return;
			}
			break;
		case 1:
			if(scrollX < 100) {
				++scrollX;
			} else {
				scrollX = 0;
			}

			if(frameCount < 10) {
				++frameCount;
				return;
			}
			break;
		case 2:
			if(scrollX < 20) {
				++scrollX;
				return;
			}

			changeState(mode, (byte)1);
			return;
		case 8:
			if(scrollX < 20) {
				++scrollX;
				return;
			}

			changeState(mode, (byte)1);
			return;
		case 50:
			if(scrollX < 15) {
				++scrollX;
				return;
			}

			// In the logo sequence, mode 50 leads to the music choice at 51, which waits for a
			// key. Modes 52, 53 and 54 then run on timers to the title (0), and 55 moves to 56
			// after 30 frames.
			changeState(mode, (byte)51);
			return;
		case 51:
			return;
		case 52:
			if(scrollX < 15) {
				++scrollX;
				return;
			}

			changeState(mode, (byte)53);
			return;
		case 53:
			if(scrollX < 22) {
				++scrollX;
				return;
			}

			changeState(mode, (byte)54);
			return;
		case 54:
			if(scrollX < 10) {
				++scrollX;
				return;
			}

			changeState(mode, (byte)0);
			return;
		case 55:
			if(scrollX < 30) {
				++scrollX;
				return;
			}

			changeState(mode, (byte)56);
			break;
		case 99:
			return;
		default:
			break;
		}
	}

	/**
	 * Drops every reference in the four shared image arrays and the player's screen image, then
	 * requests garbage collection. Anything drawn afterwards needs its images loaded again.
	 */
	public final void release() {
		DialogBase.game.player.screenImage = null;

		for(int index = 0; index < DialogBase.game.iconImages.length; ++index) {
			DialogBase.game.iconImages[index] = null;
		}

		for(int index = 0; index < DialogBase.game.effectImages.length; ++index) {
			DialogBase.game.effectImages[index] = null;
		}

		for(int index = 0; index < DialogBase.game.uiImages.length; ++index) {
			DialogBase.game.uiImages[index] = null;
		}

		for(int index = 0; index < DialogBase.game.skillImages.length; ++index) {
			DialogBase.game.skillImages[index] = null;
		}

		System.gc();
	}

	/**
	 * Turns a touch at scrollPosX, scrollPosY into a key code and runs keyPressed. Only points
	 * within 0..176 by 0..208, bounds included, are handled. Only those points reset the position
	 * to -1 afterwards, so each touch is handled once.
	 */
	public final void pointerPressed() {
		if(scrollPosX >= 0 && scrollPosY >= 0) {
			if(scrollPosX <= 176 && scrollPosY <= 208) {
				switch(mode) {
				case 0:
				case 2:
					keyCode = 53;
					keyPressed();
					break;
				case 1:
					// Each of the first seven buttons selects its item and confirms it with key
					// 53. A touch on button 1 therefore takes the same path as pressing 53 with
					// the cursor on item 1.
					if(DialogBase.game.dialogs[0].contains(scrollPosX, scrollPosY)) {
						keyCode = 53;
						scrollY = 0;
						keyPressed();
						break;
					}

					if(DialogBase.game.dialogs[1].contains(scrollPosX, scrollPosY)) {
						keyCode = 53;
						scrollY = 1;
						keyPressed();
						break;
					}

					if(DialogBase.game.dialogs[2].contains(scrollPosX, scrollPosY)) {
						keyCode = 53;
						scrollY = 2;
						keyPressed();
						break;
					}

					if(DialogBase.game.dialogs[3].contains(scrollPosX, scrollPosY)) {
						keyCode = 53;
						scrollY = 3;
						keyPressed();
						break;
					}

					if(DialogBase.game.dialogs[4].contains(scrollPosX, scrollPosY)) {
						keyCode = 53;
						scrollY = 4;
						keyPressed();
						break;
					}

					if(DialogBase.game.dialogs[5].contains(scrollPosX, scrollPosY)) {
						keyCode = 53;
						scrollY = 5;
						keyPressed();
						break;
					}

					if(DialogBase.game.dialogs[6].contains(scrollPosX, scrollPosY)) {
						keyCode = 53;
						scrollY = 6;
						keyPressed();
						break;
					}

					DialogBase.game.dialogs[7].contains(scrollPosX, scrollPosY);
					break;
				case 3:
					if(DialogBase.game.dialogs[0].contains(scrollPosX, scrollPosY)) {
						keyCode = -7;
						keyPressed();
						break;
					}

					// A touch outside the button is sent as key 54 to the player's music toggle
					// handler.
					keyCode = 54;
					keyPressed();
					break;
				case 4:
					if(DialogBase.game.dialogs[0].contains(scrollPosX, scrollPosY)) {
						keyCode = -7;
						keyPressed();
						break;
					}

					// A touch elsewhere sends 53. In mode 4 this goes to the help handler, and in
					// mode 5 it scrolls the about text with wrap-around.
					keyCode = 53;
					keyPressed();
					break;
				case 5:
					if(DialogBase.game.dialogs[0].contains(scrollPosX, scrollPosY)) {
						keyCode = -7;
						keyPressed();
						break;
					}

					keyCode = 53;
					keyPressed();
					break;
				case 6:
					if(DialogBase.game.dialogs[0].contains(scrollPosX, scrollPosY)) {
						keyCode = -6;
						keyPressed();
						break;
					}

					if(DialogBase.game.dialogs[1].contains(scrollPosX, scrollPosY)) {
						keyCode = -7;
						keyPressed();
					}
					break;
				case 7:
					if(DialogBase.game.dialogs[0].contains(scrollPosX, scrollPosY)) {
						keyCode = -6;
						keyPressed();
						break;
					}

					if(DialogBase.game.dialogs[1].contains(scrollPosX, scrollPosY)) {
						keyCode = -7;
						keyPressed();
					}
					break;
				case 51:
				case 56:
					// The left button turns music on and the right one leaves it off, matching the
					// soft keys in keyPressed.
					if(DialogBase.game.dialogs[0].contains(scrollPosX, scrollPosY)) {
						keyCode = -6;
						keyPressed();
						break;
					}

					if(DialogBase.game.dialogs[1].contains(scrollPosX, scrollPosY)) {
						keyCode = -7;
						keyPressed();
					}
					break;
				default:
					break;
				}

				scrollPosX = -1;
				scrollPosY = -1;
				return;
			}
			return;
		}
	}

	/**
	 * Clears pendingKey on resume, the same way keyReleased does, so no held key is left recorded.
	 */
	public final void resume() {
		pendingKey = -99;
	}
}
