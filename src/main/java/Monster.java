/*
 * Reads the shared monster tables once, when the class is first used, and builds each enemy from a
 * spawn point plus its monsterId's row. Its map position is patrolX on the floor line patrolY.
 * paint turns that into screen coordinates, draws and steps the sprite, and plays any hit effect.
 * GameMap.update drives the AI through setAction, wander, faceTarget and updateAttack, with Combat
 * supplying the critical and damage rolls.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// An enemy placed on a map. AI states (GameMap.update): 0 stand, 1 walk, 2 attack, 3 and 4 hurt, 6 die, 7 skill.
// The monster tables, per monster id, come from /bin/monster.bin.
public class Monster extends Actor {
	public static int[][] names;
	public static int[] levels;
	public static int[] hps;
	public static int[] attacks;
	public static int[] defenses;
	public static int[] magicAttacks;
	public static int[] magicDefenses;
	public static int[] lucks;
	public static int[] expTable;
	public static int[] rewardTable;
	public static int[] dropItem1;
	public static int[] dropRate1;
	public static int[] dropItem2;
	public static int[] dropRate2;
	public static int[] dropItem3;
	public static int[] dropRate3;
	public static int[] attackTypes;
	public static int[] shotIds;
	public static int[] spriteIds;
	public static int[][] skillTables;
	public int monsterId;
	public byte aiState;
	// 0 fights up close, 1 shoots
	public int attackType;
	public int shotId;
	public AnimSprite shotSprite;
	public AnimSprite hitEffect;
	public int[] bodyRect;
	public int idleCount;
	public boolean isDead;
	public long deathTime;
	// 1 once a script has moved or posed the monster
	public int done;
	public int patrolX;
	public int patrolY;
	public int patrolMin;
	public int patrolMax;
	private byte startFacing;
	private boolean attackDone;

	static {
		try {
			DataInputStream stream = new DataInputStream(Monster.class.getResourceAsStream("/bin/monster.bin"));
			// The file holds a count, then per monster a name text, the ints in the order below, a
			// skill count and that many skill ids; the reads must keep this order.
			int count = stream.readInt();
			names = new int[count][];
			levels = new int[count];
			hps = new int[count];
			attacks = new int[count];
			defenses = new int[count];
			magicAttacks = new int[count];
			magicDefenses = new int[count];
			lucks = new int[count];
			expTable = new int[count];
			rewardTable = new int[count];
			dropItem1 = new int[count];
			dropRate1 = new int[count];
			dropItem2 = new int[count];
			dropRate2 = new int[count];
			dropItem3 = new int[count];
			dropRate3 = new int[count];
			attackTypes = new int[count];
			shotIds = new int[count];
			spriteIds = new int[count];
			skillTables = new int[count][];
			for (int i = 0; i < count; ++i) {
				names[i] = TextRenderer.readText(stream);
				levels[i] = stream.readInt();
				hps[i] = stream.readInt();
				attacks[i] = stream.readInt();
				defenses[i] = stream.readInt();
				magicAttacks[i] = stream.readInt();
				magicDefenses[i] = stream.readInt();
				lucks[i] = stream.readInt();
				expTable[i] = stream.readInt();
				rewardTable[i] = stream.readInt();
				dropItem1[i] = stream.readInt();
				dropRate1[i] = stream.readInt();
				dropItem2[i] = stream.readInt();
				dropRate2[i] = stream.readInt();
				dropItem3[i] = stream.readInt();
				dropRate3[i] = stream.readInt();
				attackTypes[i] = stream.readInt();
				shotIds[i] = stream.readInt();
				spriteIds[i] = stream.readInt();
				skillTables[i] = new int[stream.readInt()];
				for (int j = 0; j < skillTables[i].length; ++j) {
					skillTables[i][j] = stream.readInt();
				}
			}

			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Monster(SpawnPoint spawn) {
		id = spawn.id;
		monsterId = spawn.monsterId;
		startFacing = spawn.facing;
		setArea(spawn);
		// The patrol bounds sit 10 pixels inside the area's sides, on its bottom row: an area at x
		// 100 and width 80 turns at 110 and 170, and reset starts it at 140.
		patrolMin = areaX + 10;
		patrolMax = areaX + areaWidth - 10;
		patrolY = areaY + areaHeight - 1;
		level = levels[monsterId];
		maxHp = hps[monsterId];
		attack = attacks[monsterId];
		defense = defenses[monsterId];
		magicAttack = magicAttacks[monsterId];
		magicDefense = magicDefenses[monsterId];
		luck = lucks[monsterId];
		attackType = attackTypes[monsterId];
		shotId = shotIds[monsterId];
		try {
			sprite = new AnimSprite(ResourceLoader.load("/monster", true, (byte)spriteIds[monsterId]), 0, 0);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (attackType == 1) {
			shotSprite = DialogBase.loadSprite("/other", (byte)shotId);
		}

		// The body rectangle comes from the sprite's starting frame, animation 0 frame 0.
		bodyRect = sprite.getCollisionRect(0);
		reset();
	}

	// back at the start, whole again
	public final void reset() {
		hp = maxHp;
		patrolX = areaX + areaWidth / 2;
		hitEffect = null;
		setFacing(startFacing);
		setAction((byte)0);
	}

	public final void setFacing(byte facing) {
		super.setFacing(facing);
		if (shotSprite != null) {
			shotSprite.setPlayMode(facing);
		}
	}

	// shows the state's animation: walking loops, the others play once
	public final void setState(byte state) {
		aiState = state;
		sprite.setAnimation(state);
		// The state number is also the animation index; loop 0 repeats for ever and -1 plays once,
		// so isFinished marks the end of a swing, a hurt or a death.
		sprite.setLoopCount(state == 1 ? 0 : -1);
	}

	public final void setAction(byte action) {
		setState(action);
		// Clearing attackDone lets each new action land one hit in updateAttack.
		attackDone = false;
	}

	public final void faceTarget(AnimSprite target) {
		setFacing(target.getX() < sprite.getX() ? GameConstants.faceLeft : GameConstants.faceRight);
	}

	// walks to and fro in its area while the hero is away; a dying monster finishes dying
	public final void wander(GameMap map) {
		if (aiState == 6) {
			if (sprite.isFinished()) {
				isDead = true;
				deathTime = System.currentTimeMillis();
			}
			return;
		}

		if (aiState != 1) {
			setAction((byte)1);
		}

		// It turns only when past a bound and still heading out; at 2 pixels a step, going left
		// from 140 it reaches 110 after 15 calls and turns on the 16th.
		if (patrolX <= patrolMin && facing == GameConstants.faceLeft) {
			setFacing(GameConstants.faceRight);
		} else if (patrolX >= patrolMax && facing == GameConstants.faceRight) {
			setFacing(GameConstants.faceLeft);
		}

		patrolX += facing == GameConstants.faceLeft ? -GameConstants.moveSpeed : GameConstants.moveSpeed;
	}

	// a swing that reaches the hero hurts him, once a swing
	public final void updateAttack() {
		GameMap map = DialogBase.game.player.gameMap;
		Player hero = map.player;
		// The monster's attack rectangle (1) must overlap the hero's body rectangle (0), and a
		// dead hero (state 7) is skipped.
		if (!attackDone && hero.state != 7 && sprite.collidesWith(hero.sprite, 0, 1)) {
			attackDone = true;
			boolean critical = Combat.rollCritical(this, hero);
			// A hero already hurt (state 4) is not sent into the hurt state again, but he still
			// loses health.
			if (hero.state != 4) {
				map.handleAction((byte)4, hero);
			}

			hero.takeDamage(Combat.rollDamage(critical, this, hero), critical);
		}
	}

	public final void takeDamage(int damage, boolean critical) {
		// Health stops at 0, so isAlive turns false once a hit reaches it; critical does not
		// change the amount here.
		hp -= damage;
		if (hp < 0) {
			hp = 0;
		}
	}

	public final boolean isAlive() {
		return hp > 0;
	}

	public final void paint(Graphics g, int viewX, int viewY) {
		// The animation steps here, once per paint, after the current frame is drawn.
		sprite.setPosition(patrolX - viewX, patrolY - viewY);
		sprite.paint(g);
		sprite.update();
		if (hitEffect != null) {
			hitEffect.paint(g);
			hitEffect.update();
			if (hitEffect.isDone()) {
				hitEffect = null;
			}
		}
	}
}
