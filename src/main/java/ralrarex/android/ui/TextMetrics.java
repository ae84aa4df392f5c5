package ralrarex.android.ui;

import android.graphics.Paint;

/**
 * Measures text in the font of a Canvas.
 */
public final class TextMetrics {
	private final Paint paint;

	TextMetrics(Paint paint) {
		this.paint = paint;
	}

	/** The width of the text in pixels, rounded up. */
	public int measureWidth(String text) {
		return (int) Math.ceil(paint.measureText(text));
	}

	/** The width of the text in pixels, unrounded. */
	public float measureWidthF(String text) {
		return paint.measureText(text);
	}
}
