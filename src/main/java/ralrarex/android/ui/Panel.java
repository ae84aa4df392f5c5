package ralrarex.android.ui;

/**
 * A panel that a screen shows over its own drawing and takes off again when it ends.
 */
public interface Panel {
	/** Takes the panel off the display and lets go of what it holds. */
	void close();
}
