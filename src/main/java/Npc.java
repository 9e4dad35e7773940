// A boss: a monster with skills, shown or hidden by the scripts; beaten, it stays beaten (DialogBase.flagRecords).
public final class Npc extends Monster {
	public int[] skillIds;
	public boolean visible = true;

	public Npc(SpawnPoint spawn) {
		super(spawn);
		skillIds = skillTables[monsterId];
	}
}
