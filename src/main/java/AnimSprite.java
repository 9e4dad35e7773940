import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

// An animated sprite: the current animation and frame, its position on the screen, its loops and its flip.
public final class AnimSprite {
	public int id;
	private SpriteData data;
	private int x;
	private int y;
	private int animation;
	private int frame;
	// 0 loops for ever, -1 plays once and stops, n plays n times
	private int loopCount = -1;
	private boolean finished;
	private boolean done;
	private byte playMode;

	public AnimSprite(SpriteData data, int x, int y) {
		this.data = data;
		this.x = x;
		this.y = y;
	}

	// a sprite of its own that shows the same data
	public AnimSprite(AnimSprite source) {
		this(source.data, source.x, source.y);
		this.id = source.id;
	}

	public final void setAnimation(int animation) {
		this.animation = animation;
		this.frame = 0;
		this.finished = false;
		this.done = false;
	}

	public final void setFrame(int frame) {
		this.frame = Math.max(0, Math.min(frame, getFrameCount() - 1));
		this.finished = false;
		this.done = false;
	}

	public final int getFrame() {
		return frame;
	}

	public final int getFrameCount() {
		return data.animations[animation].length;
	}

	public final void setLoopCount(int loopCount) {
		this.loopCount = loopCount;
		this.done = false;
	}

	// the animation has played through at least once since it was set
	public final boolean isFinished() {
		return finished;
	}

	// the animation has used up its loops and stopped
	public final boolean isDone() {
		return done;
	}

	public final boolean isLastFrame() {
		return frame == getFrameCount() - 1;
	}

	public final boolean isAtFrame(int frame) {
		return this.frame == frame;
	}

	public final void update() {
		if (done) {
			return;
		}

		if (frame < getFrameCount() - 1) {
			++frame;
			return;
		}

		finished = true;
		if (loopCount == 0) {
			frame = 0;
		} else if (loopCount > 1) {
			--loopCount;
			frame = 0;
		} else {
			done = true;
		}
	}

	// 1 shows the sprite mirrored
	public final void setPlayMode(byte playMode) {
		this.playMode = playMode;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final void paint(Graphics g) {
		short[] region = data.frames[data.animations[animation][frame]];
		int left = playMode == 1 ? x - (region[2] - region[4]) : x - region[4];
		g.drawRegion(data.image, region[0], region[1], region[2], region[3], playMode == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
				left, y - region[5], Graphics.TOP | Graphics.LEFT);
	}

	// rectangle 0 is the body, 1 the attack, on the screen; null where the frame has none
	public final int[] getCollisionRect(int index) {
		short[] rect = data.rects[data.animations[animation][frame]];
		if (rect[index * 4 + 2] == 0) {
			return null;
		}

		int left = playMode == 1 ? x - rect[index * 4] - rect[index * 4 + 2] : x + rect[index * 4];
		return new int[]{left, y + rect[index * 4 + 1], rect[index * 4 + 2], rect[index * 4 + 3]};
	}

	public final boolean collidesWith(AnimSprite other, int otherRect, int ownRect) {
		int[] own = getCollisionRect(ownRect);
		int[] theirs = other.getCollisionRect(otherRect);
		return own != null && theirs != null && GameMap.rectsOverlap(own[0], own[1], own[2], own[3], theirs[0], theirs[1], theirs[2], theirs[3]);
	}
}
