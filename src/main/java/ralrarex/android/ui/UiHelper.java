package ralrarex.android.ui;

/**
 * Helpers of the game's display.
 */
public final class UiHelper {
	private UiHelper() {
	}

	/** Has the game view show the last frame again. */
	public static void refresh() {
		GameView.getInstance().postInvalidate();
	}
}
