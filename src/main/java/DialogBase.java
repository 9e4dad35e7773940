/*
 * Holds the state and helpers shared by every dialog screen on a 176x208 display: the game, the
 * graphics context, the running script and three vectors of per-map records. Subclasses supply the
 * state hooks, which changeState calls in a fixed order. The drawing helpers set originX and
 * originY to the box they last drew, and the number helpers turn digits into glyph codes through
 * texts[0]. The trigger checks test the current script step and move the script on when it is met.
 * The record setters keep one record per map and object, and they also change the matching live
 * object when that map is the current one.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class DialogBase {
	/**
	 * Static access point to the player and the current map, used by the trigger checks, the
	 * record setters and the find helpers.
	 */
	public static Game game;
	// Each record: {mapId, npcId, shown, dead}
	public static Vector flagRecords = new Vector();
	/**
	 * The graphics context used by the box, panel, overlay and soft-key helpers; it must be set
	 * before any of them draws.
	 */
	public static Graphics graphics;
	public byte flag;
	public byte mode;
	public int scrollX;
	public int scrollY;
	public int cursor;
	public int[] rowBuf;
	public int[] colBuf;
	public int frameCount;
	/**
	 * Wrapped text lines, one array of lines per layer; setLayerCount creates the outer array,
	 * setTypedLine fills layer 0 and setLine fills a chosen layer.
	 */
	public int[][][] layers;
	public int pageIndex;
	public int scrollPosX;
	public int scrollPosY;
	/**
	 * Row 0 maps each digit 0 to 9 to its glyph code for the number helpers; row 2 holds the label
	 * that drawSoftKeys draws.
	 */
	public static int[][] texts;
	public static byte heroFacing;
	public static byte actorSlot;
	public static byte talkState;
	public static byte saveSlot;
	/**
	 * Top-left corner of the last box or panel drawn, which callers use to place content inside
	 * it.
	 */
	public int originX;
	public int originY;
	/**
	 * -99 means no key; changeState sets it so.
	 */
	public int keyCode;
	public byte previousMode;
	public static int[][] frameTables;
	private int[] pixelBuf;
	public int selection;
	public static int timer;
	/**
	 * The record setters change live objects only when their mapId matches this value.
	 */
	public static int currentMap = 0;
	public static Script script = new Script();
	public static byte dialogId = 0;
	public int height;
	public static int heroX;
	public static int heroY;
	public static AnimSprite itemLayer;
	public static AnimSprite flagLayer;
	// Each record: {mapId, objectId, state}
	public static Vector itemRecords = new Vector();
	// Each record: {mapId, platformId, active, tileAnimId, animType, animation}
	public static Vector counterRecords = new Vector();
	public static int tick = 0;
	public int maxHp;
	public int hp;
	public int[] maxMp;
	public int[] mp;
	// the key a script presses for the hero, -99 for none
	public static int pendingKey = -99;
	// the points the story has given (script command 98)
	public static int totalPoints = 0;

	// Maps the direction and fire key codes onto the numeric keypad codes.
	public final void setKeyCode(int keyCode) {
		// -1 to -5 become KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6 and KEY_NUM5; any other code,
		// numeric keys included, is stored unchanged.
		if (keyCode == -1) {
			keyCode = Canvas.KEY_NUM2;
		}
		if (keyCode == -2) {
			keyCode = Canvas.KEY_NUM8;
		}
		if (keyCode == -3) {
			keyCode = Canvas.KEY_NUM4;
		}
		if (keyCode == -4) {
			keyCode = Canvas.KEY_NUM6;
		}
		if (keyCode == -5) {
			keyCode = Canvas.KEY_NUM5;
		}
		this.keyCode = keyCode;
	}

	public final void setHeight(int height) {
		this.height = height;
	}

	public final void setScrollPos(int scrollPosX, int scrollPosY) {
		this.scrollPosX = scrollPosX;
		this.scrollPosY = scrollPosY;
	}

	public final void changeState(byte previousMode, byte newMode) {
		this.previousMode = previousMode;
		// Clearing the key means the new state does not act on the key still held from the old
		// one.
		keyCode = -99;
		// The hooks run in this order: load, init, prepare, then the change notice.
		this.loadState(newMode);
		this.initState(newMode);
		this.prepareState(newMode);
		this.onStateChanged();
	}

	public abstract void update();

	public abstract void prepareState(byte mode);

	public static Image loadImage(int idx, String path) {
		try {
			// Builds "/path/idx.png"; on IOException it returns null, so callers must check for
			// null before drawing.
			return Image.createImage("/" + path + "/" + idx + ".png");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Each value in idxs is both the file number and the slot in dst; slots that already hold an
	 * image are left as they are, so calling this again loads nothing twice.
	 */
	public final void loadImages(Image[] dst, int[] idxs, String path) {
		for (int i = 0; i < idxs.length; ++i) {
			if (dst[idxs[i]] == null) {
				dst[idxs[i]] = loadImage(idxs[i], path);
			}
		}

	}

	// lets the shared image arrays drop the image
	public static void releaseImage(Image image) {
		// Matches by reference and clears every slot in all five arrays that holds this image; an
		// equal image in another object is kept.
		Image[][] arrays = {game.iconImages, game.effectImages, game.uiImages, game.skillImages, game.headImages};
		for (int i = 0; i < arrays.length; ++i) {
			for (int j = 0; j < arrays[i].length; ++j) {
				if (arrays[i][j] == image) {
					arrays[i][j] = null;
				}
			}
		}
	}

	public static void releaseImages(Image[] dst, int[] idxs) {
		for (int i = 0; i < idxs.length; ++i) {
			// -1 entries are skipped, so index lists can hold empty places.
			if (idxs[i] != -1) {
				dst[idxs[i]] = null;
			}
		}

	}

	public final void centerBox(int width, int height) {
		// Width 100 and height 60 give originX 38 and originY 74.
		originX = (176 - width) / 2;
		originY = (208 - height) / 2;
	}

	private void drawCenteredBox(int width, int height, int borderColor, int fillColor) {
		this.centerBox(width, height);
		graphics.setColor(borderColor);
		// The border rectangle spans width-1 by height-1, and the fill sits one pixel inside it on
		// every side.
		graphics.drawRect(originX, originY, width - 1, height - 1);
		graphics.setColor(fillColor);
		graphics.fillRect(originX + 1, originY + 1, width - 2, height - 2);
	}

	public final void drawCenteredPanel(int width, int height, int outerBorderColor, int outerFillColor, int innerBorderColor, int innerFillColor, Image borderSprite) {
		graphics.setClip(0, 0, 176, 208);
		// The outer box spans the full 176-pixel width. The inner box is 4 pixels narrower and 4
		// pixels shorter, which leaves a 2-pixel band of the outer fill; both borders are drawn in
		// colour 0.
		this.drawCenteredBox(176, height, 0, outerFillColor);
		this.drawCenteredBox(172, height - 4, 0, innerFillColor);
		if (borderSprite != null) {
			// The corner sprite is drawn at each corner with anchor TOP|LEFT: plain at top-left,
			// TRANS_MIRROR (2) at top-right, TRANS_ROT180 (3) at bottom-right and
			// TRANS_MIRROR_ROT180 (1) at bottom-left.
			graphics.drawImage(borderSprite, originX - 2, originY - 2, 20);
			graphics.drawRegion(borderSprite, 0, 0, borderSprite.getWidth(), borderSprite.getHeight(), 2,
					originX - 2 + 176 - borderSprite.getWidth(), originY - 2, 20);
			graphics.drawRegion(borderSprite, 0, 0, borderSprite.getWidth(), borderSprite.getHeight(), 3,
					originX - 2 + 176 - borderSprite.getWidth(), originY - 2 + height - borderSprite.getHeight(), 20);
			graphics.drawRegion(borderSprite, 0, 0, borderSprite.getWidth(), borderSprite.getHeight(), 1,
					originX - 2, originY - 2 + height - borderSprite.getHeight(), 20);
		}

		// The inner box left the origin 2 pixels in, so it is reset to the outer box's corner.
		this.centerBox(176, height);
	}

	private void drawBox(int x, int y, int width, int height, int borderColor, int fillColor) {
		originX = x;
		originY = y;
		graphics.setColor(borderColor);
		graphics.drawRect(originX, originY, width - 1, height - 1);
		graphics.setColor(fillColor);
		graphics.fillRect(originX + 1, originY + 1, width - 2, height - 2);
	}

	public final void drawPanel(int x, int y, int width, int height, int outerBorderColor, int outerFillColor, int innerBorderColor, int innerFillColor, Image borderSprite) {
		graphics.setClip(0, 0, 176, 208);
		// The outer box starts at x 0 and the inner box at x 2, 2 pixels lower and 4 pixels
		// smaller in each dimension.
		this.drawBox(0, y, width, height, 0, outerFillColor);
		this.drawBox(2, y + 2, width - 4, height - 4, 0, innerFillColor);
		if (borderSprite != null) {
			graphics.drawImage(borderSprite, 0, y, 20);
			graphics.drawRegion(borderSprite, 0, 0, borderSprite.getWidth(), borderSprite.getHeight(), 2,
					0 + width - borderSprite.getWidth(), y, 20);
			graphics.drawRegion(borderSprite, 0, 0, borderSprite.getWidth(), borderSprite.getHeight(), 3,
					0 + width - borderSprite.getWidth(), y + height - borderSprite.getHeight(), 20);
			graphics.drawRegion(borderSprite, 0, 0, borderSprite.getWidth(), borderSprite.getHeight(), 1,
					0, y + height - borderSprite.getHeight(), 20);
		}

		// The inner box moved the origin, so it is set back to the outer corner.
		originX = 0;
		originY = y;
	}

	public final void fillOverlay(int x, int y, int color) {
		this.centerBox(176, 208);
		int boxWidth = 176;
		int boxHeight = 208;
		int left = originX;
		int top = originY;
		originX = left;
		originY = top;
		// A new buffer of 176*208 = 36608 pixels is made on each call; since drawRGB is called
		// with processAlpha true, the alpha byte of color sets how much of the screen shows
		// through.
		this.pixelBuf = new int[boxWidth * boxHeight];

		for (int i = 0; i < this.pixelBuf.length; ++i) {
			this.pixelBuf[i] = color;
		}

		graphics.drawRGB(this.pixelBuf, 0, boxWidth, left, top, boxWidth, boxHeight, true);
		// The outline is drawn in whatever colour graphics last had.
		graphics.drawRect(left, top, boxWidth, boxHeight);
	}

	public static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
		g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
	}

	private static int[] toDigits(int num) {
		// The digit count comes from the decimal string, and digits are filled from the right: 305
		// gives {3,0,5} and 0 gives {0}. Callers pass values that are not negative, because the
		// digits index glyph tables and image strips.
		int[] digits = new int[String.valueOf(num).length()];
		for (int i = digits.length - 1; i >= 0; --i) {
			digits[i] = num % 10;
			num /= 10;
		}

		return digits;
	}

	public final void drawNumber(Graphics g, int value, int x, int y, int colorSet, int anchor) {
		g.setClip(0, 0, 176, 208);
		int[][] digitGlyphs = {toDigits(value)};

		for (int i = 0; i < digitGlyphs[0].length; ++i) {
			// Each digit is swapped for its glyph code, so the line can be drawn as text.
			digitGlyphs[0][i] = texts[0][digitGlyphs[0][i]];
		}

		TextRenderer.instance().drawLines(g, digitGlyphs, x, y, colorSet, 0, anchor, 0);
	}

	public final void drawNumberRight(Graphics graphics, int value, int x, int y, int colorSet, int frame) {
		graphics.setClip(0, 0, 176, 208);
		int[][] layerGrids = new int[1][];
		layerGrids[0] = toDigits(value);

		for (int j = 0; j < layerGrids[0].length; ++j) {
			layerGrids[0][j] = texts[0][layerGrids[0][j]];
		}

		// Subtracting the measured width puts the right edge of the number at x.
		TextRenderer.instance().drawLines(graphics, layerGrids, x - TextRenderer.instance().measure(layerGrids[0]), y, colorSet, 0, 20, 0);
	}

	// Draws the number from a strip of ten digit images; one digit at a time hops up, driven by the tick count.
	public final void drawImageNumber(Graphics g, Image digitImage, int value, int x, int y, int anchor, int startTick) {
		if (digitImage != null) {
			int[] digits = toDigits(value);
			// The strip holds ten cells, so digit d comes from x offset d*digitWidth.
			int digitWidth = digitImage.getWidth() / 10;

			for (int i = 0; i < digits.length; ++i) {
				// Ticks since startTick divided by 3 picks the digit that hops, and it is raised 6
				// pixels for two of its three ticks; 7 elapsed ticks give digit 2 and 7%3=1, so
				// digit 2 is raised. Once every digit has had its turn, all of them rest at y.
				// Anchor 17 is TOP|HCENTER.
				if ((GameConstants.tickCount - startTick) / 3 == i) {
					if ((GameConstants.tickCount - startTick) % 3 < 2) {
						g.drawRegion(digitImage, digits[i] * digitWidth, 0, digitWidth, digitImage.getHeight(), 0,
								x + i * digitWidth, y - 6, 17);
					} else {
						g.drawRegion(digitImage, digits[i] * digitWidth, 0, digitWidth, digitImage.getHeight(), 0,
								x + i * digitWidth, y, 17);
					}
				} else {
					g.drawRegion(digitImage, digits[i] * digitWidth, 0, digitWidth, digitImage.getHeight(), 0,
							x + i * digitWidth, y, 17);
				}
			}
		}

	}

	public final void setTypedLine(int[] source, int length, int index) {
		// A length longer than the source leaves layer 0 as it was.
		if (length > source.length) {
			return;
		}

		int[] prefix = new int[length];

		for (int i = 0; i < prefix.length; ++i) {
			prefix[i] = source[i];
		}

		// The first length codes are wrapped to 176 pixels and replace layer 0.
		this.layers[0] = TextRenderer.instance().wrapText(prefix, 176);
	}

	public abstract void onStateChanged();

	public abstract void loadState(byte mode);

	public abstract void initState(byte mode);

	public abstract void release();

	public abstract void keyPressed();

	public abstract void paint();

	public abstract void pointerPressed();

	public abstract void resume();

	public abstract void keyReleased();

	public static boolean checkEventTrigger(Script script) {
		// Tests the current step; a match advances script.index and sets heldKey to -1. Type -1
		// returns true without advancing; 0 needs the map; 1 needs the hero's box to meet the
		// step's rectangle; 2 needs a bag item with at least arg1 of id arg0; 3 needs gold; 4
		// needs a flag record marked dead.
		switch(script.steps[script.index].type) {
		case -1:
			game.player.gameMap.player.heldKey = -1;
			return true;
		case 0:
			if (currentMap == script.steps[script.index].mapId) {
				++script.index;
				game.player.gameMap.player.heldKey = -1;
				return true;
			}
			break;
		case 1:
			// The hero's box is 20 wide and 54 tall, standing on posY and centred on posX: with
			// posX 100 and posY 200 it covers x 90..110 and y 146..200.
			if (currentMap == script.steps[script.index].mapId && GameMap.rectsOverlap(script.steps[script.index].arg0, script.steps[script.index].arg1, script.steps[script.index].arg2, script.steps[script.index].arg3, game.player.gameMap.player.posX - 10, game.player.gameMap.player.posY - 54, 20, 54)) {
				++script.index;
				game.player.gameMap.player.heldKey = -1;
				return true;
			}
			break;
		case 2:
			if (game.player.bagItems.size() > 0) {
				for(int i = 0; i < game.player.bagItems.size(); ++i) {
					Item item = (Item)game.player.bagItems.elementAt(i);
					if (item.id == script.steps[script.index].arg0 && item.count >= script.steps[script.index].arg1) {
						++script.index;
						game.player.gameMap.player.heldKey = -1;
						return true;
					}
				}
			}
			break;
		case 3:
			if (game.player.gameMap.player.gold >= script.steps[script.index].arg0) {
				++script.index;
				game.player.gameMap.player.heldKey = -1;
				return true;
			}
			break;
		case 4:
			if (flagRecords.size() > 0) {
				for (int i = 0; i < flagRecords.size(); ++i) {
					int[] flagRecord = (int[])flagRecords.elementAt(i);
					if (flagRecord[0] == script.steps[script.index].mapId && flagRecord[1] == script.steps[script.index].arg0 && flagRecord[3] == 1) {
						++script.index;
						game.player.gameMap.player.heldKey = -1;
						return true;
					}
				}
			}
		// When no record matched, case 4 runs on into default and returns false.
		default:
			return false;
		}

		return false;
	}

	public static boolean checkTalkTrigger(Script script) {
		// talkTarget must be set when the map matches, because types 5 to 8 read its id after the
		// map check; any other step type returns false.
		switch(script.steps[script.index].type) {
		case 5:
			if (currentMap == script.steps[script.index].mapId && game.player.gameMap.talkTarget.id == script.steps[script.index].arg0) {
				++script.index;
				game.player.gameMap.player.heldKey = -1;
				return true;
			}
			break;
		case 6:
			if (currentMap == script.steps[script.index].mapId && game.player.gameMap.talkTarget.id == script.steps[script.index].arg0 && game.player.bagItems.size() > 0) {
				for(int i = 0; i < game.player.bagItems.size(); ++i) {
					Item item = (Item)game.player.bagItems.elementAt(i);
					if (item.id == script.steps[script.index].arg1 && item.count >= script.steps[script.index].arg2) {
						++script.index;
						game.player.gameMap.player.heldKey = -1;
						return true;
					}
				}
			}
			break;
		case 7:
			if (currentMap == script.steps[script.index].mapId && game.player.gameMap.talkTarget.id == script.steps[script.index].arg0 && game.player.gameMap.player.gold >= script.steps[script.index].arg1) {
				++script.index;
				game.player.gameMap.player.heldKey = -1;
				return true;
			}
			break;
		case 8:
			if (currentMap == script.steps[script.index].mapId && game.player.gameMap.talkTarget.id == script.steps[script.index].arg0 && game.player.gameMap.player.level >= script.steps[script.index].arg1) {
				++script.index;
				game.player.gameMap.player.heldKey = -1;
				return true;
			}
			break;
		}

		return false;
	}

	public final void setLayerCount(int count) {
		// Must be called before setTypedLine or setLine, which write into these rows.
		this.layers = new int[count][][];
	}

	public static void drawGrid(Graphics g, int[][] lines, int x, int y, int page, int anchor, int clipX, int clipY, int clipWidth, int clipHeight, int linesPerPage) {
		int top = y - page * linesPerPage * GameConstants.lineHeight;
		// The clip is 166 pixels wide and starts one pixel up and left of the clip origin.
		g.setClip(clipX - 1, clipY - 1, 166, clipHeight);
		if (lines.length > 0) {
			for(int i = 0; i < lines.length; ++i) {
				if (i >= page * linesPerPage && i < (page + 1) * linesPerPage) {
					TextRenderer.instance().drawLabel(graphics, lines[i], x, top + i * GameConstants.lineHeight, 16645881, 10119237, anchor, 1);
				}
			}
		}

	}

	public static AnimSprite loadSprite(String path, byte index) {
		AnimSprite sprite = null;

		// Any exception while loading gives null; a sprite that loads starts on animation 0, frame
		// 0.
		try {
			SpriteData data = ResourceLoader.load(path, false, index);
			sprite = new AnimSprite(data, 0, 0);
			sprite.setAnimation(0);
			sprite.setFrame(0);
		} catch (Exception e) {
		}

		return sprite;
	}

	public static void loadDialogData() {
		// Builds the file name from dialogId, so id 3 reads "bin/dialo3", and the result replaces
		// script.data.
		script.data = TextRenderer.instance().readFile("bin/dialo" + dialogId);
	}

	public static void setTile(int mapId, int scriptId, int tileAnimId, int animType) {
		// Keeps one record per map and script id. Old records are removed, and their active flag
		// and animation carry over; if there are several, the last one read wins. With no old
		// record, the platform is active with animation 0.
		int[] saved = null;
		int i;
		int[] record;
		if (counterRecords.size() > 0) {
			for(i = 0; i < counterRecords.size(); ++i) {
				record = (int[])counterRecords.elementAt(i);
				if (record[0] == mapId && record[1] == scriptId) {
					saved = new int[2];
					saved[0] = record[2];
					saved[1] = record[5];
					counterRecords.removeElementAt(i--);
				}
			}

			if (saved == null) {
				saved = new int[2];
				saved[0] = 1;
				saved[1] = 0;
			}
		} else {
			saved = new int[2];
			saved[0] = 1;
			saved[1] = 0;
		}

		record = new int[6];
		record[0] = mapId;
		record[1] = scriptId;
		record[2] = saved[0];
		record[3] = tileAnimId;
		record[4] = animType;
		record[5] = saved[1];
		// A platform on the current map takes its new tile animation and type at once; the record
		// keeps them after the map is left.
		if (currentMap == mapId && game.player.gameMap.platforms.size() > 0) {
			for(i = 0; i < game.player.gameMap.platforms.size(); ++i) {
				MovingPlatform platform = (MovingPlatform)game.player.gameMap.platforms.elementAt(i);
				if (platform.id == scriptId) {
					platform.tileAnimId = tileAnimId;
					platform.type = animType;
				}
			}
		}

		counterRecords.addElement(record);
	}

	// A type of -1 keeps the animation already recorded for the platform.
	public static void setActorShown(int mapId, int objectId, boolean isActive, int type) {
		// Tile animation id and type carry over from the old record, or come from the
		// MovingPlatform default tables indexed by objectId; with no old record, type -1 gives
		// animation 0.
		int[] saved = null;
		int i;
		int[] record;
		if (counterRecords.size() > 0) {
			for(i = 0; i < counterRecords.size(); ++i) {
				record = (int[])counterRecords.elementAt(i);
				if (record[0] == mapId && record[1] == objectId) {
					saved = new int[3];
					saved[0] = record[3];
					saved[1] = record[4];
					if (type == -1) {
						saved[2] = record[5];
					} else {
						saved[2] = type;
					}

					counterRecords.removeElementAt(i--);
				}
			}

			if (saved == null) {
				saved = new int[3];
				saved[0] = MovingPlatform.defaultTileAnimIds[objectId];
				saved[1] = MovingPlatform.defaultAnimTypes[objectId];
				if (type == -1) {
					saved[2] = 0;
				} else {
					saved[2] = type;
				}
			}
		} else {
			saved = new int[3];
			saved[0] = MovingPlatform.defaultTileAnimIds[objectId];
			saved[1] = MovingPlatform.defaultAnimTypes[objectId];
			if (type == -1) {
				saved[2] = 0;
			} else {
				saved[2] = type;
			}
		}

		record = new int[6];
		record[0] = mapId;
		record[1] = objectId;
		if (isActive) {
			record[2] = 1;
		} else {
			record[2] = 0;
		}

		record[3] = saved[0];
		record[4] = saved[1];
		record[5] = saved[2];
		// On the current map the platform's active flag and sprite animation change at once.
		if (currentMap == mapId && game.player.gameMap.platforms.size() > 0) {
			for(i = 0; i < game.player.gameMap.platforms.size(); ++i) {
				MovingPlatform platform = (MovingPlatform)game.player.gameMap.platforms.elementAt(i);
				if (platform.id == objectId) {
					platform.active = isActive;
					platform.sprite.setAnimation(record[5]);
				}
			}
		}

		counterRecords.addElement(record);
	}

	public static void setBossShown(int mapId, int npcId, boolean shown, boolean dead) {
		// Removes any old record for this NPC, then changes the live NPC if its map is the current
		// one.
		int i = 0;
		if (flagRecords.size() > 0) {
			for(i = 0; i < flagRecords.size(); ++i) {
				int[] oldRecord = (int[])flagRecords.elementAt(i);
				if (oldRecord[0] == mapId && oldRecord[1] == npcId) {
					flagRecords.removeElementAt(i--);
				}
			}
		}

		int[] record = new int[4];
		record[0] = mapId;
		record[1] = npcId;
		if (shown) {
			record[2] = 1;
		} else {
			record[2] = 0;
		}

		if (dead) {
			record[3] = 1;
		} else {
			record[3] = 0;
		}

		Npc npc;
		if (currentMap == mapId && game.player.gameMap.npcs.size() > 0) {
			for(i = 0; i < game.player.gameMap.npcs.size(); ++i) {
				npc = (Npc)game.player.gameMap.npcs.elementAt(i);
				if (npc.id == npcId) {
					npc.visible = shown;
					npc.isDead = dead;
				}
			}
		}

		// Only hidden or dead NPCs get a record, so a shown, living NPC keeps no record;
		// checkEventTrigger type 4 reads the dead flag at index 3.
		if (!shown || dead) {
			flagRecords.addElement(record);
		}
	}

	public static void setFlag(int mapId, int objectId, int state) {
		// Keeps one record per map and object; state is the animation index given to the matching
		// hitbox on the current map.
		int i = 0;
		if (itemRecords.size() > 0) {
			for(i = 0; i < itemRecords.size(); ++i) {
				int[] oldRecord = (int[])itemRecords.elementAt(i);
				if (oldRecord[0] == mapId && oldRecord[1] == objectId) {
					itemRecords.removeElementAt(i--);
				}
			}
		}

		int[] record = new int[3];
		record[0] = mapId;
		record[1] = objectId;
		record[2] = state;
		if (currentMap == mapId && game.player.gameMap.hitboxes.size() > 0) {
			for(i = 0; i < game.player.gameMap.hitboxes.size(); ++i) {
				AnimSprite hitbox = (AnimSprite)game.player.gameMap.hitboxes.elementAt(i);
				if (hitbox.id == objectId) {
					hitbox.setAnimation(state);
				}
			}
		}

		itemRecords.addElement(record);
	}

	/**
	 * Searches the current map's platforms by id in order and returns the first match, or null.
	 */
	public static MovingPlatform findActor(byte platformId) {
		MovingPlatform platform = null;
		if (game.player.gameMap.platforms.size() > 0) {
			for(int i = 0; i < game.player.gameMap.platforms.size(); ++i) {
				MovingPlatform candidate = (MovingPlatform)game.player.gameMap.platforms.elementAt(i);
				if (candidate.id == platformId) {
					return candidate;
				}
			}

			return platform;
		} else {
			return platform;
		}
	}

	/**
	 * Searches the current map's NPCs by id and returns the first match, or null.
	 */
	public static Npc findObject(byte npcId) {
		Npc npc = null;
		if (game.player.gameMap.npcs.size() > 0) {
			for(int i = 0; i < game.player.gameMap.npcs.size(); ++i) {
				Npc candidate = (Npc)game.player.gameMap.npcs.elementAt(i);
				if (candidate.id == npcId) {
					return candidate;
				}
			}

			return npc;
		} else {
			return npc;
		}
	}

	/**
	 * Searches the current map's monsters by id and returns the first match, or null.
	 */
	public static Monster findMonster(byte monsterId) {
		Monster monster = null;
		if (game.player.gameMap.monsters.size() > 0) {
			for(int i = 0; i < game.player.gameMap.monsters.size(); ++i) {
				Monster candidate = (Monster)game.player.gameMap.monsters.elementAt(i);
				if (candidate.id == monsterId) {
					return candidate;
				}
			}

			return monster;
		} else {
			return monster;
		}
	}

	/**
	 * Searches the current map's hitboxes by id and returns the first match, or null.
	 */
	public static AnimSprite findHitbox(byte hitboxId) {
		AnimSprite hitbox = null;
		if (game.player.gameMap.hitboxes.size() > 0) {
			for(int i = 0; i < game.player.gameMap.hitboxes.size(); ++i) {
				AnimSprite candidate = (AnimSprite)game.player.gameMap.hitboxes.elementAt(i);
				if (candidate.id == hitboxId) {
					return candidate;
				}
			}

			return hitbox;
		} else {
			return hitbox;
		}
	}

	public static void removeItemBonus(Item item) {
		game.player.gameMap.player.maxHp -= ((int[])null)[item.id];
		if (game.player.gameMap.player.hp > game.player.gameMap.player.maxHp) {
			game.player.gameMap.player.hp = game.player.gameMap.player.maxHp;
		}

		game.player.gameMap.player.maxMp -= ((int[])null)[item.id];
		if (game.player.gameMap.player.mp > game.player.gameMap.player.maxMp) {
			game.player.gameMap.player.mp = game.player.gameMap.player.maxMp;
		}

		game.player.gameMap.player.attack -= ((int[])null)[item.id];
		game.player.gameMap.player.defense -= ((int[])null)[item.id];
		game.player.gameMap.player.magicAttack -= ((int[])null)[item.id];
		game.player.gameMap.player.magicDefense -= ((int[])null)[item.id];
		game.player.gameMap.player.agility -= ((int[])null)[item.id];
		game.player.gameMap.player.luck -= ((int[])null)[item.id];
		game.player.gameMap.player.moveSpeed -= ((int[])null)[item.id];
	}

	public final void setLine(int[] source, int layer, int width) {
		// Wraps to 176 pixels; layer must be below the count given to setLayerCount.
		this.layers[layer] = TextRenderer.instance().wrapText(source, 176);
	}

	public static void drawSoftKeys() {
		// The label sits two character widths in from the right edge and one line height above the
		// bottom, with anchor TOP|LEFT.
		TextRenderer.instance().drawLabel(graphics, texts[2], 176 - (GameConstants.charWidth << 1), 208 - GameConstants.lineHeight, 16645881, 10119237, 20, 1);
	}
}
