// A shot flying across the map, with the damage it does to the hero it hits.
public final class Skill {
	public AnimSprite sprite;
	public byte facing;
	public int x;
	public int y;
	public int id;
	public int damage;

	public Skill(AnimSprite shotSprite, byte facing, int x, int y, int id) {
		this.sprite = new AnimSprite(shotSprite);
		this.sprite.setLoopCount(0);
		this.sprite.setPlayMode(facing);
		this.facing = facing;
		this.x = x;
		this.y = y;
		this.id = id;
	}
}
