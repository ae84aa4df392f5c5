package ralrarex.android.ui;

import android.graphics.Bitmap;

/**
 * An image: a bitmap that is drawn on canvases, and that can be drawn on through its own canvas.
 */
public final class Image {
	final Bitmap bitmap;

	public Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** A blank image of width x height to draw on. */
	public static Image createLayer(int width, int height) {
		return new Image(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	/** A canvas that draws on this image. */
	public Canvas getCanvas() {
		return new Canvas(bitmap);
	}

	/** Frees the image's pixels; it is not drawn again. */
	public void dispose() {
		bitmap.recycle();
	}
}
