package app.calc;

/**
 * The showing of the stores' popularity, during which the day stands still: state 1 while it
 * shows, 0 otherwise.
 */
public final class Popularity {
	public static int state;

	private Popularity() {
	}
}
