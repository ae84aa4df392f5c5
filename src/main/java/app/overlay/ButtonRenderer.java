package app.overlay;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import app.data.GameState;
import app.shop.Screen;
import ralrarex.android.input.ImageCache;
import ralrarex.android.input.InputEvent;
import ralrarex.android.input.UiElement;
import ralrarex.android.layer.Layer;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.SpriteLayout;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.DataReader;

/**
 * The touch buttons that screens place while they paint. A touch reaches the screen on top as an
 * InputEvent on the button under it: the press picks the button, and the moves, the release and
 * the tap that follow go to that button. A tap that the screen leaves to the default gives the
 * button's id to the screen as a focus (setFocus), and a tap on the button that already has the
 * focus selects it.
 *
 * As a layer it is the game screen on the display: the screens paint on its image (getScreen) in
 * its units, which its scale turns into display pixels. Its setting in system.dat is its scale,
 * so that the first frames are painted at the scale the last run laid out.
 */
public final class ButtonRenderer extends Layer {
	private static final Vector<UiElement> buttons = new Vector<UiElement>();
	private static Canvas lastCanvas;
	private static int[] last;
	/** The button pressed and not yet let go, the one let go last, and where the finger was at the last event. */
	private static UiElement pressed;
	private static UiElement released;
	private static int lastX;
	private static int lastY;

	private static ButtonRenderer instance;
	/** The scale as system.dat holds it, until the layer is laid out. */
	private static int savedScale = 100;

	private Image screen;

	/** A screen of 240 x 320 units, at the scale of the last run until it is laid out. */
	private ButtonRenderer() {
		setScale(savedScale);
		setSize(240 * savedScale / 100, 320 * savedScale / 100);
	}

	public static ButtonRenderer getInstance() {
		if (instance == null) {
			instance = new ButtonRenderer();
		}
		return instance;
	}

	/** Reads the setting that save() wrote: the scale. */
	public static void load(DataReader stream) throws IOException {
		savedScale = stream.readInt();
	}

	static void save(DataOutputStream out) throws IOException {
		out.writeInt(getInstance().getScale());
	}

	/** The image the screens paint on, of the screen's size in units (made anew when that changed). */
	public static synchronized Image getScreen() {
		ButtonRenderer bar = getInstance();
		int w = Math.max(1, bar.getScreenWidth());
		int h = Math.max(1, bar.getScreenHeight());
		if (bar.screen == null || bar.screen.getWidth() != w || bar.screen.getHeight() != h) {
			bar.screen = Image.createLayer(w, h);
		}
		return bar.screen;
	}

	/** The width of the game screen in units: the layer's width at its scale, rounded. */
	public int getScreenWidth() {
		return (getWidth() * 100 + getScale() / 2) / getScale();
	}

	public int getScreenHeight() {
		return (getHeight() * 100 + getScale() / 2) / getScale();
	}

	/** Where the game screen starts in the layer, in units: it fills the layer from its left edge. */
	public int getContentLeft() {
		return 0;
	}

	/** Whether a button is held: its outline is drawn over every layer. */
	public boolean hasForeground() {
		return pressed != null;
	}

	/** Shows the game screen, scaled to the layer. */
	@Override
	public void draw(Canvas g) {
		Image image = getScreen();
		g.drawImage(image, getX(), getY(), getWidth(), getHeight(), 0, 0, image.getWidth(), image.getHeight());
	}

	/** Outlines the button held, over the key panel too. */
	@Override
	public void drawForeground(Canvas g) {
		UiElement held = pressed;
		if (held != null) {
			float scale = getScale() / 100.0f;
			g.setColor(Canvas.rgb(255, 255, 255));
			g.drawRect(getX() + (int) (held.x * scale), getY() + (int) (held.y * scale), (int) (held.width * scale), (int) (held.height * scale));
		}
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
			if (button.kind == kind && button.elementId == id) {
				return button;
			}
		}
		return null;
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
				int focus = screen.getFocus(target.elementId, -1);
				screen.setFocus(target.elementId, target.elementId & 0xffff);
				if (focus == (target.elementId & 0xffff)) {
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
				if (screen.getFocus(button.elementId, -1) != -1) {
					screen.setFocus(button.elementId, button.elementId & 0xffff);
				}
				return;
			}
		}
	}
}
