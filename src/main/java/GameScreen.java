// The in-game screen's base: the same screen contract as DialogBase.
public abstract class GameScreen extends DialogBase {
}
