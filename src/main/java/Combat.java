/*
 * Rolls battle results for two actors from one shared generator: critical hits, damage of four
 * kinds, percent checks, the experience and money a win pays, and level-ups. Every roll goes
 * through nextRandom, which returns 1 to max.
 */
import java.util.Random;

public final class Combat {
	private static Random random = new Random();

	/**
	 * The roll is 1..1000, so attacker luck 20 against defender luck 10 crits on 15 or less, a
	 * 1.5% chance; a threshold of 0 or below never crits.
	 */
	public static boolean rollCritical(Actor attacker, Actor defender) {
		return nextRandom(1000) <= attacker.luck - defender.luck / 2;
	}

	public static int rollDamage(boolean critical, Actor attacker, Actor defender) {
		int damage;
		if (critical) {
			// rollRange(40, 80) yields 81..120, so attack 30 against defense 10 deals 32 to 48 on
			// a critical and 16 to 24 otherwise.
			damage = (attacker.attack - defender.defense) * rollRange(40, 80) / 50;
		} else {
			damage = (attacker.attack - defender.defense) * rollRange(40, 80) / 100;
		}

		// A zero or negative result becomes 1 to 3, so a hit always does some damage.
		if (damage <= 0) {
			damage = nextRandom(3);
		}

		return damage;
	}

	public static int rollSkillDamage(int baseDamage, Actor attacker, Actor defender) {
		int damage = baseDamage + (attacker.attack - defender.defense) * rollRange(40, 80) / 100;
		if (damage <= 0) {
			damage = nextRandom(5);
		}

		return damage;
	}

	public static int rollMagicDamage(int baseDamage, Actor attacker, Actor defender) {
		int damage = baseDamage + (attacker.magicAttack - defender.magicDefense) * rollRange(40, 80) / 100;
		if (damage <= 0) {
			damage = nextRandom(5);
		}

		return damage;
	}

	public static int rollMixedDamage(int baseDamage, Actor attacker, Actor defender) {
		// Half of each defense is subtracted, then /200 averages the two parts: 40-10+30-5 = 55,
		// times a roll of 100, gives 27.
		int damage = baseDamage + (attacker.magicAttack - defender.magicDefense / 2 + attacker.attack - defender.defense / 2) * rollRange(40, 80) / 200;
		if (damage <= 0) {
			damage = nextRandom(5);
		}

		return damage;
	}

	public static int nextRandom(int max) {
		return Math.abs(random.nextInt()) % max + 1;
	}

	private static int rollRange(int spread, int base) {
		return nextRandom(spread) + base;
	}

	public static boolean rollPercent(int chance) {
		return nextRandom(100) <= chance;
	}

	public static int calcExpNeeded(int level) {
		return level * 50 - 30;
	}

	public static int calcExp(Actor attacker, Actor defender, int baseExp) {
		int diff = attacker.level - defender.level;
		int percent;
		// Base 10 at two levels lower pays 2; three or more levels lower pays 0, which becomes 1
		// or 2.
		if (diff <= 0) {
			percent = 100;
		} else {
			switch(diff) {
			case 1:
				percent = 60;
				break;
			case 2:
				percent = 20;
				break;
			default:
				percent = 0;
			}
		}

		int exp = baseExp * percent / 100;
		if (exp == 0) {
			exp = nextRandom(2);
		}

		return exp;
	}

	public static int calcMoney(Actor attacker, Actor defender, int monsterId) {
		int money = Monster.rewardTable[monsterId];
		// Short-circuit evaluation halves only when the attacker outranks the defender; a reward
		// of 1 halves to 0 and is raised to 1.
		if (attacker.level > defender.level && (money /= 2) <= 0) {
			money = 1;
		}

		return money;
	}

	public static boolean levelUp(Player player) {
		// One level per call; surplus is kept, so 90 exp against 70 needed leaves 20.
		if (player.exp >= player.expToNext) {
			System.out.println("升级！~");
			++player.level;
			player.exp -= player.expToNext;
			player.expToNext = calcExpNeeded(player.level);
			player.maxHp += player.hpGrowth;
			player.hp = player.maxHp;
			player.maxMp += player.mpGrowth;
			player.mp = player.maxMp;
			player.attack += player.attackGrowth;
			player.defense += player.defenseGrowth;
			player.magicAttack += player.magicAttackGrowth;
			player.magicDefense += player.magicDefenseGrowth;
			player.agility += player.agilityGrowth;
			player.luck += player.luckGrowth;
			player.moveSpeed += player.moveSpeedGrowth;
			DialogBase.game.player.overlaySprite.setFrame(0);
			DialogBase.game.player.gameMap.player.levelUpEffect = 1;
			return true;
		} else {
			return false;
		}
	}
}
