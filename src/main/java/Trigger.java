// The trigger of a script entry: -1 none; 0..8 the condition the entry waits for (see DialogBase.checkEventTrigger).
public final class Trigger {
	public byte type;
	public int mapId;
	public int arg0;
	public int arg1;
	public int arg2;
	public int arg3;
}
