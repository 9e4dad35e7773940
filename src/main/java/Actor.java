import javax.microedition.lcdui.Graphics;

// What every fighter and townsperson shares: the sprite, the facing and the figures Combat reads.
public abstract class Actor {
	public AnimSprite sprite;
	public byte facing = GameConstants.faceLeft;
	public int id;
	public boolean active = true;
	public int level = 1;
	public int hp;
	public int maxHp;
	public int mp;
	public int maxMp;
	public int attack;
	public int defense;
	public int magicAttack;
	public int magicDefense;
	public int agility;
	public int luck;
	public int moveSpeed;
	// the texts the actor says
	public int[][] lines;
	// the rectangle of the map the actor keeps to
	public int areaX;
	public int areaY;
	public int areaWidth;
	public int areaHeight;

	public void setFacing(byte facing) {
		this.facing = facing;
		sprite.setPlayMode(facing);
	}

	public final void setArea(SpawnPoint spawn) {
		areaX = spawn.posX;
		areaY = spawn.posY;
		areaWidth = spawn.width;
		areaHeight = spawn.height;
	}

	// draws the actor at its place on the map, seen from the view's corner
	public abstract void paint(Graphics g, int viewX, int viewY);
}
