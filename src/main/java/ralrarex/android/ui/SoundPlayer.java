package ralrarex.android.ui;

/**
 * The sound channels and their volumes (0 to 255).
 */
public final class SoundPlayer {
	private static SoundPlayer instance;

	private final int[] volumes = new int[4];

	private SoundPlayer() {
	}

	public static synchronized SoundPlayer getInstance() {
		if (instance == null) {
			instance = new SoundPlayer();
		}
		return instance;
	}

	public void setVolume(int channel, int volume) {
		volumes[channel] = Math.max(0, Math.min(255, volume));
	}
}
