/**
 * Abstract holder of two AnimSprite references and a two-dimensional int table, with no behavior.
 */
public abstract class Layer {
	public AnimSprite spriteA;
	public AnimSprite spriteB;
	public int[][] frames;
}
