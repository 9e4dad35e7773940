/*
 * The hero's figures and his action state machine. setAction checks the current state to decide
 * whether a requested action starts and which animation plays, and nextAttack chains a combo
 * swing. startAnimation resets the animation bookkeeping that paint then steps. takeDamage lowers
 * health, keeps the hero in battle for 40 paints and switches him to the dead state at zero.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The hero: his figures and growths, and the action states that GameMap.handleAction starts and GameMap.update runs.
// States: 0 stand, 1 walk left, 15 walk right, 2/13/14 jump up/left/right, 20/21/22 the second jump, 4 hurt, 7 dead,
// 9 attack, 16/23 attack in a jump, 10/11 skills, 24 crouch.
public final class Player extends Actor {
	// what each step of a jump rises; [0] is also the speed of a long fall
	public static int[] jumpRise = {10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
	// what each step of a jump moves sideways
	public static int[] jumpDrift = {4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
	// the hero's names as a speaker
	public static int[][] names = TextRenderer.instance().readFile("bin/rolename");
	public byte roleType;
	public int[][] skillTable;
	public int posX;
	public int posY;
	public byte state;
	public byte queuedState;
	public byte jumpState;
	public int jumpStep;
	public int jumpSteps = jumpRise.length;
	public int jumpPhase;
	public int animId;
	public int animTick;
	public boolean holdFrame;
	// the digit key that holds the current action, -1 for none
	public int heldKey = -1;
	public int comboCount;
	public boolean attackHit;
	public boolean onPlatform;
	public boolean inBattle;
	public boolean inDialog;
	// the hero is shown, with his health bar
	public boolean showHealthBar = true;
	public int statusTimer;
	public boolean statusActive;
	public int levelUpEffect;
	public int energy;
	public int maxEnergy = 100;
	public int exp;
	public int expToNext;
	public int gold;
	public int hpGrowth;
	public int mpGrowth;
	public int attackGrowth;
	public int defenseGrowth;
	public int magicAttackGrowth;
	public int magicDefenseGrowth;
	public int agilityGrowth;
	public int luckGrowth;
	public int moveSpeedGrowth;
	public int slot1Id = -1;
	public int slot2Id = -1;
	public int slot3Id = -1;
	public int slot4Id = -1;
	public int slot5Id = -1;
	public Image slot1Image;
	public Image slot2Image;
	public Image slot3Image;
	public Image slot4Image;
	public Image slot5Image;

	public Player(byte roleType) {
		this.roleType = roleType;
		sprite = DialogBase.loadSprite("/role", roleType);
		energy = maxEnergy;
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	private void startAnimation(int animation, int loops) {
		animId = animation;
		sprite.setAnimation(animation);
		sprite.setLoopCount(loops);
		animTick = -1;
		holdFrame = false;
	}

	private void startJump(byte jump) {
		state = jump;
		startAnimation(2, -1);
		jumpStep = 0;
		jumpPhase = 0;
	}

	public final void setAction(byte action) {
		// Standing covers standing, walking and crouching, while jumping covers only the first
		// jump, so a second jump cannot lead to a third.
		boolean standing = state == 0 || state == 1 || state == 15 || state == 24;
		boolean jumping = state == 2 || state == 13 || state == 14;
		switch (action) {
		case 0:
			state = 0;
			startAnimation(0, 0);
			break;
		case 1:
		case 15:
			if (standing || state == 4) {
				// heldKey is the digit that keeps the walk going, 4 for left and 6 for right; a
				// hurt hero may also start walking.
				heldKey = action == 1 ? 4 : 6;
				setFacing(action == 1 ? GameConstants.faceLeft : GameConstants.faceRight);
				state = action;
				startAnimation(1, 0);
			}
			break;
		case 2:
		case 13:
		case 14:
			if (action == 13) {
				setFacing(GameConstants.faceLeft);
			} else if (action == 14) {
				setFacing(GameConstants.faceRight);
			}

			if (standing) {
				startJump(action);
			} else if (jumping) {
				// For the second jump, 2 becomes 20 and the sideways jumps add 8: 13 becomes 21
				// and 14 becomes 22.
				startJump((byte)(action == 2 ? 20 : action + 8));
			}
			break;
		case 4:
			if (state != 4 && state != 7) {
				// queuedState keeps the interrupted state, and a jump in progress is also kept in
				// jumpState.
				queuedState = state;
				if (jumping || state == 20 || state == 21 || state == 22) {
					jumpState = state;
				}

				state = 4;
				startAnimation(4, -1);
			}
			break;
		case 7:
			state = 7;
			heldKey = -1;
			startAnimation(5, -1);
			break;
		case 9:
			heldKey = 5;
			// Pressing attack during a swing sets comboCount instead of restarting the swing; in
			// the air, a first jump gives 16 and a second gives 23.
			if (state == 9) {
				comboCount = 8;
			} else if (standing) {
				state = 9;
				attackHit = false;
				startAnimation(9, -1);
			} else if (jumping || state == 20 || state == 21 || state == 22) {
				jumpState = state;
				state = (byte)(jumping ? 16 : 23);
				attackHit = false;
				startAnimation(6, -1);
			}
			break;
		case 10:
		case 11:
			// A skill costs 50 energy, so a full 100 pays for two; state 10 plays animation 7 and
			// state 11 plays animation 8.
			if (standing && energy >= 50) {
				energy -= 50;
				state = action;
				startAnimation(action - 3, -1);
			}
			break;
		case 16:
			jumpState = state;
			state = 16;
			startAnimation(6, -1);
			break;
		case 24:
			if (standing) {
				state = 24;
				startAnimation(3, 0);
			}
			break;
		default:
			break;
		}
	}

	// the next swing of a combo
	public final void nextAttack() {
		comboCount = 0;
		attackHit = false;
		state = 9;
		// Combo swings alternate between animations 9 and 10.
		startAnimation(animId == 9 ? 10 : 9, -1);
	}

	public final void takeDamage(int damage, boolean critical) {
		hp -= damage;
		inBattle = true;
		statusTimer = 40;
		if (hp <= 0) {
			hp = 0;
			setAction((byte)7);
		}
	}

	public final void paint(Graphics g, int viewX, int viewY) {
		sprite.setPosition(posX - viewX, posY - viewY);
		// With showHealthBar false the hero is not drawn, but his animation still steps.
		if (showHealthBar) {
			sprite.paint(g);
		}

		// animTick starts at -1, so the first paint of a new animation shows frame 0 unstepped;
		// holdFrame freezes the frame.
		if (!holdFrame && ++animTick > 0) {
			sprite.update();
		}

		if (levelUpEffect > 0) {
			AnimSprite effect = DialogBase.game.player.overlaySprite;
			effect.setPosition(sprite.getX(), sprite.getY() - 54);
			effect.paint(g);
			effect.update();
			if (effect.isDone()) {
				levelUpEffect = 0;
			}
		}

		// inBattle clears when the 40-paint timer runs out, and each hit restarts the timer.
		if (statusTimer > 0 && --statusTimer == 0) {
			inBattle = false;
		}
	}
}
