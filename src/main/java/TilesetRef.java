// One image of a map's tile set: the image file's index and its drawing transform.
public final class TilesetRef {
	public int imageIndex;
	public int transform;

	/**
	 * Both values are kept as given, without any check.
	 */
	public TilesetRef(int imageIndex, int transform) {
		this.imageIndex = imageIndex;
		this.transform = transform;
	}
}
