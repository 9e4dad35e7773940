import org.junit.Test;

public class DebugScratchTest extends GameTest {
	@Test
	public void debug() throws Exception {
		startNewGame();
		Monster m = (Monster)game.player.gameMap.monsters.elementAt(0);
		place(420, 175);
		synchronized (game) {
			hero.setFacing(GameConstants.faceRight);
			m.patrolX = 445; hero.maxHp = hero.hp = 9999;
		}
		for (int i = 0; i < 30; ++i) {
			if (i % 3 == 0) game.keyPressed(53);
			if (i % 3 == 1) game.keyReleased(53);
			synchronized (game) {
				int[] a = hero.sprite.getCollisionRect(1);
				int[] b = m.sprite.getCollisionRect(0);
				System.out.println("DBG " + i + " hero " + hero.posX + "," + hero.posY + " st " + hero.state + " anim " + hero.animId + " fr " + hero.sprite.getFrame() + " spr " + hero.sprite.getX() + " atk " + (a == null ? "-" : a[0] + "," + a[1] + "," + a[2] + "," + a[3])
					+ " | mon " + m.patrolX + "," + m.patrolY + " ai " + m.aiState + " hp " + m.hp + " dead " + m.isDead + " spr " + m.sprite.getX() + "," + m.sprite.getY() + " body " + (b == null ? "-" : b[0] + "," + b[1] + "," + b[2] + "," + b[3]) + " view " + game.player.gameMap.viewX + " mode " + game.player.mode);
			}
			frames(1);
		}
	}
}
