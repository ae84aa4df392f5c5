package app.data;

/**
 * The kinds of change a store logs (RestaurantGame.logChange).
 */
public final class Notice {
	/** A creature's rating changed: {store, creature id, old rating, new rating}. */
	public static final int RATING_CHANGED = 0;

	private Notice() {
	}
}
