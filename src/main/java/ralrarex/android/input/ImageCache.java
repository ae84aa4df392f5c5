package ralrarex.android.input;

import ralrarex.android.ui.Canvas;

/**
 * How a touch button shows that a finger is on it: a highlight of some strength over the part of
 * the button that the style names.
 */
public final class ImageCache {
	/** Flag: the button shows no highlight. */
	public static final int FLAG_NO_HIGHLIGHT = 32;

	private static final ImageCache instance = new ImageCache(0, 0, -1, -1, new int[4], 0x60, 0);

	private final int x;
	private final int y;
	private final int width;
	private final int height;
	/** How far the highlight stays inside the left, top, right and bottom edges; negative reaches past them. */
	private final int[] insets;
	private final int alpha;
	private final int flags;

	private ImageCache(int x, int y, int width, int height, int[] insets, int alpha, int flags) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.insets = insets;
		this.alpha = alpha;
		this.flags = flags;
	}

	/** The plain style: the whole button lights up. */
	public static ImageCache standard() {
		return instance;
	}

	/** A style that lights up only the given part of the button. */
	public ImageCache crop(int x, int y, int width, int height) {
		return new ImageCache(x, y, width, height, insets, alpha, flags);
	}

	/** This style with its highlight inside the button's edges by left, top, right and bottom. */
	public ImageCache inset(int left, int top, int right, int bottom) {
		return new ImageCache(x, y, width, height, new int[] { left, top, right, bottom }, alpha, flags);
	}

	/** This style with a highlight of the given strength (0 to 255). */
	public ImageCache withAlpha(int alpha) {
		return new ImageCache(x, y, width, height, insets, alpha, flags);
	}

	/** The plain style with the given flags (FLAG_NO_HIGHLIGHT). */
	public static ImageCache withFlags(int flags) {
		return new ImageCache(0, 0, -1, -1, instance.insets, instance.alpha, flags);
	}

	/** Draws the highlight of a pressed button at x, y of size w x h. */
	public void drawPressed(Canvas canvas, int bx, int by, int bw, int bh) {
		if ((flags & FLAG_NO_HIGHLIGHT) == 0) {
			canvas.setColor(alpha << 24 | 0xffffff);
			canvas.fillRect(bx + x + insets[0], by + y + insets[1], (width < 0 ? bw : width) - insets[0] - insets[2],
					(height < 0 ? bh : height) - insets[1] - insets[3]);
		}
	}
}
