// An item in the bag: its id and how many are held.
public final class Item {
	public int id;
	public int count;

	public Item(int id) {
		this.id = id;
		this.count = 1;
	}

	public final void increaseCount() {
		++count;
	}
}
