package ralrarex.android.input;

import ralrarex.android.ui.Canvas;

/**
 * How a touch button shows that a finger is on it: a highlight over the part of the button
 * that the style names.
 */
public final class ImageCache {
	private static final ImageCache instance = new ImageCache(0, 0, -1, -1);

	private final int x;
	private final int y;
	private final int width;
	private final int height;

	private ImageCache(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/** The plain style: the whole button lights up. */
	public static ImageCache getInstance() {
		return instance;
	}

	/** A style that lights up only the given part of the button. */
	public ImageCache crop(int x, int y, int width, int height) {
		return new ImageCache(x, y, width, height);
	}

	/** Draws the highlight of a pressed button at x, y of size w x h. */
	public void drawPressed(Canvas canvas, int bx, int by, int bw, int bh) {
		canvas.setColor(0x60ffffff);
		canvas.fillBox(bx + x, by + y, width < 0 ? bw : width, height < 0 ? bh : height);
	}
}
