// The command of a script entry, run by GameScene.runScript, with the dialog file its texts come from.
public final class Command {
	public byte type;
	public byte dialogId;
	public byte arg1;
	public byte arg2;
	public byte arg3;
	public byte arg4;
	public int arg5;
	public int arg6;
	public int arg7;
	public int arg8;
}
