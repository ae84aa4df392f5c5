package app.overlay;

import java.util.Vector;

import app.data.GameState;
import app.shop.Screen;
import ralrarex.android.input.ImageCache;
import ralrarex.android.input.InputEvent;
import ralrarex.android.input.UiElement;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.SpriteLayout;
import ralrarex.android.ui.UiManager;

/**
 * The touch buttons that screens place while they paint. A touch reaches the screen on top as an
 * InputEvent on the button under it: the press picks the button, and the moves, the release and
 * the tap that follow go to that button. A tap that the screen leaves to the default gives the
 * button's id to the screen as a focus (setFocus), and a tap on the button that already has the
 * focus selects it. Marks are short flashes placed over the screen for a few frames.
 */
public final class ButtonRenderer {
	/** The number of frames a mark shows. */
	private static final int MARK_FRAMES = 8;

	private static final Vector<UiElement> buttons = new Vector<UiElement>();
	private static final Vector<UiElement> marks = new Vector<UiElement>();
	private static final Vector<int[]> markAges = new Vector<int[]>();
	private static Canvas lastCanvas;
	private static int[] last;
	/** The button pressed and not yet let go, the one let go last, and where the finger was at the last event. */
	private static UiElement pressed;
	private static UiElement released;
	private static int lastX;
	private static int lastY;

	private ButtonRenderer() {
	}

	/** Places a button of the given kind and id at x, y (on the canvas's origin) for this frame. */
	public static void addButton(Canvas canvas, int kind, int x, int y, int w, int h, int id, ImageCache style) {
		UiElement button = new UiElement(kind, id, x + canvas.getTranslateX(), y + canvas.getTranslateY(), w, h);
		buttons.add(button);
		lastCanvas = canvas;
		last = new int[] { x, y, w, h };
		int[] pointer = UiManager.getInstance().getPointer();
		if (pointer != null && button.contains(pointer[0], pointer[1])) {
			style.drawPressed(canvas, x, y, w, h);
		}
	}

	/**
	 * Draws a frame of one of boardScreen's sprites (a page arrow) at x, y, with a button over it
	 * that presses key number key (1 << key: 16 left, 18 right) when it is tapped.
	 */
	public static void drawMenuArrows(Canvas canvas, int x, int y, SpriteLayout arrow, int frame, int key) {
		arrow.drawRow(canvas, x, y, GameState.getInstance().boardScreen.images, frame);
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int[] piece : arrow.frames[frame]) {
			left = Math.min(left, piece[5]);
			top = Math.min(top, piece[6]);
			right = Math.max(right, piece[5] + piece[3]);
			bottom = Math.max(bottom, piece[6] + piece[4]);
		}
		addButton(canvas, 1, x + left, y + top, right - left, bottom - top, 1 << key, ImageCache.standard());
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

	/** Whether the button pressed and not yet let go is of the kind. */
	public static boolean isPressed(int kind) {
		return pressed != null && pressed.kind == kind;
	}

	/** The button of the kind and id placed in the last frame, or null. */
	public static UiElement findElement(int kind, int id) {
		for (int i = buttons.size() - 1; i >= 0; i--) {
			UiElement button = buttons.get(i);
			if (button.kind == kind && button.flags == id) {
				return button;
			}
		}
		return null;
	}

	/**
	 * Places a mark of the kind and id at x, y (screen pixels) over the rectangle of the button it
	 * comes from (none: null) for a few frames; it carries what the caller attaches to it.
	 */
	public static UiElement addElement(int kind, int x, int y, int id, UiElement from) {
		UiElement mark = new UiElement(kind, id, x, y, from == null ? 0 : from.width, from == null ? 0 : from.height);
		marks.add(mark);
		markAges.add(new int[1]);
		return mark;
	}

	/** Draws the marks as flashes fading over their frames, and lets go of those shown long enough. */
	public static void drawMarks(Canvas canvas) {
		for (int i = marks.size() - 1; i >= 0; i--) {
			UiElement mark = marks.get(i);
			int age = markAges.get(i)[0]++;
			canvas.setColor(Canvas.rgba(255, 255, 255, 180 - age * 20));
			canvas.fillRect(mark.x, mark.y, mark.width, mark.height);
			if (age + 1 >= MARK_FRAMES) {
				marks.remove(i);
				markAges.remove(i);
			}
		}
	}

	/**
	 * Hands a touch ({action, x, y, wheel} of UiManager) to the screen as an event on its button:
	 * a press or a wheel turn on the topmost button under it, the rest on the button pressed.
	 */
	public static void dispatch(int[] touch, Screen screen) {
		int action = touch[0];
		UiElement target = pressed;
		if (action == UiManager.TOUCH_PRESS || action == UiManager.TOUCH_WHEEL) {
			target = null;
			for (int i = buttons.size() - 1; i >= 0 && target == null; i--) {
				if (buttons.get(i).contains(touch[1], touch[2])) {
					target = buttons.get(i);
				}
			}
			if (action == UiManager.TOUCH_PRESS) {
				pressed = target;
				lastX = touch[1];
				lastY = touch[2];
			}
		}
		else if (action == UiManager.TOUCH_RELEASE) {
			released = pressed;
			pressed = null;
		}
		else if (action == UiManager.TOUCH_TAP) {
			target = released;
			released = null;
		}
		if (action == UiManager.TOUCH_MOVE) {
			screen.onPointerDrag(touch[1], touch[2]);
		}
		else if (action == UiManager.TOUCH_PRESS) {
			screen.onPointer(touch[1], touch[2]);
		}
		if (target != null) {
			InputEvent event = new InputEvent(target, action, touch[1], touch[2], touch[1] - lastX, touch[2] - lastY, touch[3]);
			lastX = touch[1];
			lastY = touch[2];
			if (screen.onEvent(event) && action == UiManager.TOUCH_TAP) {
				int focus = screen.getFocus(target.flags, -1);
				screen.setFocus(target.flags, target.flags & 0xffff);
				if (focus == (target.flags & 0xffff)) {
					UiManager.getInstance().press(UiManager.KEY_SELECT);
				}
			}
		}
	}

	/** Gives the focus to the button under x, y, where the screen has a value for its id. */
	public static void focusAt(int x, int y, Screen screen) {
		for (int i = buttons.size() - 1; i >= 0; i--) {
			UiElement button = buttons.get(i);
			if (button.contains(x, y)) {
				if (screen.getFocus(button.flags, -1) != -1) {
					screen.setFocus(button.flags, button.flags & 0xffff);
				}
				return;
			}
		}
	}
}
