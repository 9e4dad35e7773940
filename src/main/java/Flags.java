// A map object the hero can stand on; no map of this game places one.
public final class Flags {
	public boolean touched;
}
