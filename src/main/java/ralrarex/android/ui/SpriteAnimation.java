package ralrarex.android.ui;

/**
 * An animation of a sprite set: tracks of image indices, one image a step, that advance together.
 * In mode 1 (as loaded) the tracks play over and over; in mode 0 each stops at its last image.
 */
public final class SpriteAnimation {
	private final int[][] tracks;
	private int step;
	private int mode = 1;

	public SpriteAnimation(int[][] tracks) {
		this.tracks = tracks;
	}

	/** One step on. */
	public void advance() {
		step++;
	}

	/** Back to the first step. */
	public void reset() {
		step = 0;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/** Draws the image of the track's current step with its top left at x, y. */
	public void draw(Canvas canvas, float x, float y, Image[] images, int track) {
		int[] steps = tracks[track];
		canvas.drawImage(images[steps[mode == 1 ? step % steps.length : Math.min(step, steps.length - 1)]], x, y);
	}
}
