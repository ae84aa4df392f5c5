package ralrarex.android.input;

/**
 * A touch element placed on the screen: a button of a kind and id over a rectangle in
 * screen pixels, with what it carries.
 */
public final class UiElement {
	public final int kind;
	/** The id the element was placed with. */
	public final int elementId;
	public final int x;
	public final int y;
	public final int width;
	public final int height;
	/** What the element carries, such as the thing it stands for. */
	public Object attachment;

	public UiElement(int kind, int elementId, int x, int y, int width, int height) {
		this.kind = kind;
		this.elementId = elementId;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public boolean contains(int px, int py) {
		return px >= x && py >= y && px < x + width && py < y + height;
	}
}
