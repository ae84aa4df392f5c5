package app.overlay;

import java.util.Vector;

import app.shop.Screen;
import ralrarex.android.input.ImageCache;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.UiManager;

/**
 * The touch buttons that screens place while they paint. A tap on a button reaches the screen
 * on top: it takes the button's id as a focus (setFocus), and a tap on the button that already
 * has the focus selects it.
 */
public final class ButtonRenderer {
	private static final Vector<int[]> buttons = new Vector<int[]>();
	private static Canvas lastCanvas;
	private static int[] last;

	private ButtonRenderer() {
	}

	/** Places a button of the given kind and id at x, y (on the canvas's origin) for this frame. */
	public static void addButton(Canvas canvas, int kind, int x, int y, int w, int h, int id, ImageCache style) {
		int sx = x + canvas.getTranslateX();
		int sy = y + canvas.getTranslateY();
		buttons.add(new int[] { sx, sy, w, h, id });
		lastCanvas = canvas;
		last = new int[] { x, y, w, h };
		int[] pointer = UiManager.getInstance().getPointer();
		if (pointer != null && contains(new int[] { sx, sy, w, h }, pointer)) {
			style.drawPressed(canvas, x, y, w, h);
		}
	}

	/** Draws the cursor at the left of the last button placed. */
	public static void drawCursor() {
		if (last != null) {
			lastCanvas.setColor(Canvas.rgb(235, 82, 80));
			for (int i = 0; i < 5; i++) {
				lastCanvas.drawLine(last[0] + i, last[1] + last[3] / 2 - 4 + i, last[0] + i, last[1] + last[3] / 2 + 4 - i);
			}
		}
	}

	/** Forgets the buttons of the last frame, before a new one is painted. */
	public static void clear() {
		buttons.clear();
		last = null;
	}

	/** Hands a tap to the screen through the topmost button under it. */
	public static void dispatch(int[] tap, Screen screen) {
		for (int i = buttons.size() - 1; i >= 0; i--) {
			int[] b = buttons.get(i);
			if (contains(b, tap)) {
				int focus = screen.getFocus(b[4], -1);
				screen.setFocus(b[4], b[4] & 0xffff);
				if (focus == (b[4] & 0xffff)) {
					UiManager.getInstance().press(UiManager.KEY_SELECT);
				}
				return;
			}
		}
	}

	private static boolean contains(int[] b, int[] p) {
		return p[0] >= b[0] && p[1] >= b[1] && p[0] < b[0] + b[2] && p[1] < b[1] + b[3];
	}
}
