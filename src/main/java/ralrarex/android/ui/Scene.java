package ralrarex.android.ui;

/**
 * Something shown on the display that has a state of its own.
 */
public interface Scene {
	/** The scene's state; 0 and 3 mean it no longer holds the display back. */
	int getState();
}
