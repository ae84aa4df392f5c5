package ralrarex.android.layer;

/** The timing of an animation: a number of frames, each shown for the same time. */
public final class Animation {
	private final int frames;
	private final long frameMillis;

	public Animation(int frames, long frameMillis) {
		this.frames = frames;
		this.frameMillis = frameMillis;
	}

	/** How long the animation runs, in milliseconds. */
	public long getDuration() {
		return frames * frameMillis;
	}
}
