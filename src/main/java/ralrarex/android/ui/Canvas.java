package ralrarex.android.ui;

import android.graphics.Paint;

/**
 * The engine's drawing surface: draws on an Android canvas with one current colour and font.
 * Text is placed by its top edge; translate() sets the origin absolutely.
 */
public class Canvas {
	public static final int DEFAULT_FONT_SIZE = 12;

	private final android.graphics.Canvas target;
	private final Paint paint = new Paint();
	private final TextMetrics metrics = new TextMetrics(paint);
	private int translateX;
	private int translateY;

	public Canvas(android.graphics.Canvas target) {
		this.target = target;
		paint.setAntiAlias(true);
		paint.setTextSize(DEFAULT_FONT_SIZE);
	}

	public static int rgb(int r, int g, int b) {
		return 0xff000000 | (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
	}

	public void setColor(int argb) {
		paint.setColor(argb);
	}

	public void setRgb(int r, int g, int b) {
		setColor(rgb(r, g, b));
	}

	/** The size of the current font in pixels; 0 restores the default. */
	public void setFontSize(int size) {
		paint.setTextSize(size > 0 ? size : DEFAULT_FONT_SIZE);
	}

	public TextMetrics getFont() {
		return metrics;
	}

	public int getTranslateX() {
		return translateX;
	}

	public int getTranslateY() {
		return translateY;
	}

	public void translate(int x, int y) {
		target.translate(x - translateX, y - translateY);
		translateX = x;
		translateY = y;
	}

	public void fillBox(float x, float y, float w, float h) {
		paint.setStyle(Paint.Style.FILL);
		target.drawRect(x, y, x + w, y + h, paint);
	}

	public void drawRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.STROKE);
		target.drawRect(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		target.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
	}

	public void drawString(String text, float x, float y) {
		drawAligned(text, x, y, 0);
	}

	/** Draws text with its top at y; anchor 2 centres it on x, 4 ends it at x, else it starts at x. */
	public void drawAligned(String text, float x, float y, int anchor) {
		paint.setTextAlign(anchor == 2 ? Paint.Align.CENTER : anchor == 4 ? Paint.Align.RIGHT : Paint.Align.LEFT);
		paint.setStyle(Paint.Style.FILL);
		target.drawText(text, x, y - paint.ascent(), paint);
		paint.setTextAlign(Paint.Align.LEFT);
	}
}
