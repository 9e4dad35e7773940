import java.util.Random;

public final class Combat {
	private static Random random = new Random();

	public static boolean rollHit(Actor attacker, Actor defender) {
		int roll = nextRandom(1000);
		int luck = attacker.luck;
		int threshold;
		return roll <= (threshold = luck - defender.luck / 2);
	}

	public static int rollDamage(boolean critical, Actor attacker, Actor defender) {
		int damage;
		if (critical) {
			damage = (attacker.attack - defender.defense) * rollRange(40, 80) / 50;
		} else {
			damage = (attacker.attack - defender.defense) * rollRange(40, 80) / 100;
		}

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

	public static int calcBonusDamage(int baseBonus, Actor attacker, Actor defender) {
		int damage = baseBonus + (attacker.magicAttack - defender.magicDefense) * rollRange(40, 80) / 100;
		if (damage <= 0) {
			damage = nextRandom(5);
		}

		return damage;
	}

	public static int rollMixedDamage(int baseBonus, Actor attacker, Actor defender) {
		int damage = baseBonus + (attacker.magicAttack - defender.magicDefense / 2 + attacker.attack - defender.defense / 2) * rollRange(40, 80) / 200;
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
		int val = nextRandom(100);
		return val <= chance;
	}

	public static int calcExpNeeded(int level) {
		int exp = level * 50 - 30;
		return exp;
	}

	public static int rollDefenseDamage(Actor attacker, Actor defender, int baseDmg) {
		int diff = attacker.level - defender.level;
		int dmg;
		if (diff <= 0) {
			dmg = 100;
		} else {
			switch(diff) {
			case 1:
				dmg = 60;
				break;
			case 2:
				dmg = 20;
				break;
			default:
				dmg = 0;
			}
		}

		int result;
		if ((result = baseDmg * dmg / 100) == 0) {
			result = nextRandom(2);
		}

		return result;
	}

	public static int calcHitDamage(Actor attacker, Actor defender, int monsterType) {
		int damage = Monster.rewardTable[monsterType];
		if (attacker.level > defender.level && (damage /= 2) <= 0) {
			damage = 1;
		}

		return damage;
	}

	public static boolean levelUp(Player player) {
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
