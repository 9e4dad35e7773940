// The player's party; its leader is the hero.
public final class Team {
	public Player leader;
}
