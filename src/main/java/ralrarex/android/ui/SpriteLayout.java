package ralrarex.android.ui;

/**
 * The frames of a sprite: each frame is a list of pieces, each a part of an image drawn at an
 * offset, {image index, sx, sy, w, h, dx, dy}.
 */
public final class SpriteLayout {
	public final int[][][] frames;

	public SpriteLayout(int[][][] frames) {
		this.frames = frames;
	}

	/** Draws the frame at x, y, each piece from the image of its index. */
	public void drawRow(Canvas canvas, int x, int y, Image[] images, int frame) {
		for (int[] piece : frames[frame]) {
			canvas.drawRegion(images[piece[0]], x + piece[5], y + piece[6], piece[1], piece[2], piece[3], piece[4]);
		}
	}

	/** Draws the frame at x, y, every piece from the one image. */
	public void draw(Canvas canvas, int x, int y, Image image, int frame) {
		for (int[] piece : frames[frame]) {
			canvas.drawRegion(image, x + piece[5], y + piece[6], piece[1], piece[2], piece[3], piece[4]);
		}
	}

	/** The width of the frame: the right edge of its pieces. */
	public int width(int frame) {
		int width = 0;
		for (int[] piece : frames[frame]) {
			width = Math.max(width, piece[5] + piece[3]);
		}
		return width;
	}
}
