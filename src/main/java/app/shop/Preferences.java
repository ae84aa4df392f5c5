package app.shop;

import app.data.GameState;
import ralrarex.android.ui.SoundPlayer;

/**
 * The player's settings, kept in the system record (GameState.saveData), and what they change in
 * the game: values[3] the volume (0 to 5), values[13] the fast mode (1: two steps a frame).
 */
public final class Preferences {
	private Preferences() {
	}

	/** Applies the fast mode to the game being played (progress.values[13], which GameForm reads). */
	public static void apply(int fast) {
		GameState.getInstance().progress.values[13] = fast;
	}

	/** Sets the volume (0 to 5) in the system record, and channel 0's level by it (51 a step). */
	public static void setVolume(int level) {
		GameState.getInstance().saveData.values[3] = level;
		SoundPlayer.getInstance().setVolume(0, level * 51);
	}
}
