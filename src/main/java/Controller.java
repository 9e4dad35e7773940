// The object a map hands its input to; no map of this game sets one.
public final class Controller {
}
