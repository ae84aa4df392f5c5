package ralrarex.android.layer;

import ralrarex.android.ui.Canvas;

/**
 * A part of the display drawn by the game view: a rectangle in display pixels, whose content is
 * laid out in units that its scale (percent) turns into pixels. Drawn in two passes, the layer
 * itself and then what it shows over every other layer (its foreground).
 */
public abstract class Layer {
	/** A hidden layer is drawn in neither pass. */
	public boolean visible = true;

	private int x;
	private int y;
	private int width;
	private int height;
	private int scale = 100;

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** How many pixels a hundred units of the layer's content take. */
	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public abstract void draw(Canvas g);

	/** Draws what the layer shows over the others, after every layer has been drawn. */
	public abstract void drawForeground(Canvas g);
}
