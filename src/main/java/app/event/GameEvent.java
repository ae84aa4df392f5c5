package app.event;

/**
 * An event a creature raises in a store (GameState.post): id names the event (its text in
 * GameState.eventMessages), storeIndex and customerId say where and for whom it happens.
 */
public final class GameEvent {
	public int id;
	public int storeIndex;
	public int customerId;

	public GameEvent(int id) {
		this.id = id;
	}
}
