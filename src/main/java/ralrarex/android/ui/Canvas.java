package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Vector;

/**
 * The engine's drawing surface: draws on an Android canvas with one current colour and font.
 * Text is placed by its top edge; translate() sets the origin absolutely. Its state (origin and
 * clip) is kept by lock, setViewport, clipRect and Transform.begin, and brought back by unlock,
 * restore, resetClip and Transform.end, the newest first.
 */
public class Canvas {
	public static final int DEFAULT_FONT_SIZE = 12;

	/** The canvases being drawn on, the one locked last on top. */
	private static final Vector<Canvas> locked = new Vector<Canvas>();

	private final android.graphics.Canvas target;
	private final Paint paint = new Paint();
	private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/** The bitmap drawn on, where the canvas draws on an image. */
	private Bitmap bitmap;
	/** The saved states: the Android save count and the origin. */
	private final Vector<int[]> saved = new Vector<int[]>();
	/** The number of saved states when clipRect saved the state, or -1. */
	private int clipLevel = -1;
	private int lockLevel;
	private final TextMetrics metrics = new TextMetrics(paint);
	private int translateX;
	private int translateY;

	public Canvas(android.graphics.Canvas target) {
		this.target = target;
		paint.setAntiAlias(true);
		paint.setTextSize(DEFAULT_FONT_SIZE);
	}

	Canvas(Bitmap bitmap) {
		this(new android.graphics.Canvas(bitmap));
		this.bitmap = bitmap;
	}

	public static int rgb(int r, int g, int b) {
		return 0xff000000 | (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
	}

	public static int rgba(int r, int g, int b, int a) {
		return (a & 0xff) << 24 | (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
	}

	/** The canvas locked last, which Transform works on. */
	static Canvas current() {
		return locked.lastElement();
	}

	/** Keeps the state (origin and clip); restoreTo(level) brings it back. Returns the level before. */
	int save() {
		saved.add(new int[] { target.save(), translateX, translateY });
		return saved.size() - 1;
	}

	/** Brings back the state kept when the number of saved states was level. */
	void restoreTo(int level) {
		if (saved.size() > level) {
			int[] state = saved.get(level);
			target.restoreToCount(state[0]);
			translateX = state[1];
			translateY = state[2];
			saved.setSize(level);
		}
		if (clipLevel > saved.size()) {
			clipLevel = -1;
		}
	}

	/** Starts drawing on this canvas: it becomes the current one, and its state is kept until unlock(). */
	public Canvas lock() {
		lockLevel = save();
		locked.add(this);
		return this;
	}

	/** Ends the drawing that lock() started: the state is brought back, the canvas locked before is current again. */
	public void unlock() {
		restoreTo(lockLevel);
		locked.remove(this);
	}

	/** Limits drawing to the rectangle (on the origin) until restore(). */
	public void setViewport(float x, float y, float w, float h) {
		save();
		target.clipRect(x, y, x + w, y + h);
	}

	/** Undoes the last setViewport (the state saved last). */
	public void restore() {
		restoreTo(saved.size() - 1);
	}

	/** How images draw: mode 1 blended with the strength srcAlpha (0 to 255) over 255 - srcAlpha (dstAlpha) of what is under them, mode 0 solid. */
	public void setBlend(int mode, int srcAlpha, int dstAlpha) {
		imagePaint.setAlpha(mode == 1 ? srcAlpha : 255);
	}

	/** The transformation that drawing goes through now, as a copy. */
	public Matrix getMatrix() {
		return target.getMatrix();
	}

	/** Draws through the transformation from now on, in place of the one there was (and of the origin's offset). */
	public void setMatrix(Matrix matrix) {
		target.setMatrix(matrix);
	}

	public boolean isAntiAlias() {
		return imagePaint.isFilterBitmap();
	}

	/** Whether scaled images are drawn smoothed. */
	public void setAntiAlias(boolean smooth) {
		imagePaint.setFilterBitmap(smooth);
	}

	/** Limits drawing to the rectangle (on the origin), in place of the clip that clipRect set before. */
	public void clipRect(float x, float y, float w, float h) {
		resetClip();
		save();
		clipLevel = saved.size();
		target.clipRect(x, y, x + w, y + h);
	}

	/** Undoes the clip of clipRect. */
	public void resetClip() {
		if (clipLevel == saved.size()) {
			restoreTo(clipLevel - 1);
		}
	}

	/** Lets go of the image drawn on; the canvas draws no more. */
	public void release() {
		restoreTo(0);
		target.setBitmap(null);
		bitmap = null;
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

	/** Fills the whole canvas (within its clip) with the colour. */
	public void clear(int r, int g, int b) {
		target.drawColor(rgb(r, g, b));
	}

	public void fillRect(float x, float y, float w, float h) {
		paint.setStyle(Paint.Style.FILL);
		target.drawRect(x, y, x + w, y + h, paint);
	}

	public void drawRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.STROKE);
		target.drawRect(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	public void fillEllipse(float x, float y, float w, float h) {
		paint.setStyle(Paint.Style.FILL);
		target.drawOval(new RectF(x, y, x + w, y + h), paint);
	}

	public void drawImage(Image image, float x, float y) {
		target.drawBitmap(image.bitmap, x, y, imagePaint);
	}

	/** Draws the part of the image at sx, sy of w x h at x, y. */
	public void drawRegion(Image image, float x, float y, int sx, int sy, int w, int h) {
		target.drawBitmap(image.bitmap, new Rect(sx, sy, sx + w, sy + h), new RectF(x, y, x + w, y + h), imagePaint);
	}

	/** Draws the part of the image at sx, sy of sw x sh stretched to dw x dh at dx, dy. */
	public void drawImage(Image image, float dx, float dy, float dw, float dh, int sx, int sy, int sw, int sh) {
		target.drawBitmap(image.bitmap, new Rect(sx, sy, sx + sw, sy + sh), new RectF(dx, dy, dx + dw, dy + dh), imagePaint);
	}

	/**
	 * Moves what is drawn in the rectangle (on the origin) by dx, dy, within the rectangle; the
	 * strips it uncovers keep what they held. Only a canvas that draws on an image scrolls.
	 */
	public void scroll(int x, int y, int w, int h, int dx, int dy) {
		int left = Math.max(0, x + translateX);
		int top = Math.max(0, y + translateY);
		int right = Math.min(bitmap.getWidth(), x + translateX + w);
		int bottom = Math.min(bitmap.getHeight(), y + translateY + h);
		if (right > left && bottom > top) {
			Bitmap part = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
			target.save();
			target.clipRect(x, y, x + w, y + h);
			target.drawBitmap(part, left - translateX + dx, top - translateY + dy, null);
			target.restore();
			part.recycle();
		}
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		target.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
	}

	/** Draws text with its baseline at y, starting at x. */
	public void drawText(String text, float x, float y) {
		paint.setStyle(Paint.Style.FILL);
		target.drawText(text, x, y, paint);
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
