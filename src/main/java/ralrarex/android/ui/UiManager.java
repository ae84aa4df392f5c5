package ralrarex.android.ui;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Vector;

import app.overlay.ButtonRenderer;

/**
 * The game's user interface: the frames drawn on the game view, and the keys and touches that
 * reach it. Keys are masks: 1 << n for the digit n, 0x400 '*', 0x800 '#', 0x10000 left, 0x20000
 * up, 0x40000 right, 0x80000 down, 0x100000 select. The back key is action 2, the menu key 10. Touches are
 * {action, x, y, wheel}: action 0 press, 8 move, 1 release, 5 tap (a release near its press),
 * 12 wheel (wheel: the zoom step, positive to zoom in).
 */
public final class UiManager {
	public static final int KEY_REPORT = 0x800;
	public static final int KEY_LEFT = 0x10000;
	public static final int KEY_UP = 0x20000;
	public static final int KEY_RIGHT = 0x40000;
	public static final int KEY_DOWN = 0x80000;
	public static final int KEY_SELECT = 0x100000;
	public static final int ACTION_BACK = 2;
	/** The game's time slider, and its menu (the menu key). */
	public static final int ACTION_TIME = 4;
	public static final int ACTION_MENU = 10;
	public static final int TOUCH_PRESS = 0;
	public static final int TOUCH_RELEASE = 1;
	public static final int TOUCH_TAP = 5;
	public static final int TOUCH_MOVE = 8;
	public static final int TOUCH_WHEEL = 12;

	private static final UiManager instance = new UiManager();

	private int backgroundColor = 0xff000000;
	private IApplication app;
	private int held;
	private int pressed;
	private int actions;
	private int keyState;
	private int actionState;
	private final Vector<int[]> touches = new Vector<int[]>();
	private Canvas frame;
	private int[] pointer;
	private int[] pointerStart;

	private UiManager() {
	}

	public static UiManager getInstance() {
		return instance;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	/** The application whose view shows the game from now on: its screen is cleared for it. */
	public void attach(IApplication app) {
		if (this.app != app) {
			this.app = app;
			beginFrame();
			endFrame();
		}
	}

	/** The keys held or pressed when the input was last polled. */
	public int getKeyState() {
		return keyState;
	}

	/** The actions (such as back) raised when the input was last polled, as bits 1 << n. */
	public int getActionState() {
		return actionState;
	}

	/** The width of the game screen that the screens paint on. */
	public int getWidth() {
		return ButtonRenderer.getInstance().getScreenWidth();
	}

	public int getHeight() {
		return ButtonRenderer.getInstance().getScreenHeight();
	}

	/** Takes the keys pressed since the last poll; returns the touches made since then. */
	public synchronized Vector<int[]> poll() {
		keyState = held | pressed;
		actionState = actions;
		pressed = 0;
		actions = 0;
		Vector<int[]> done = new Vector<int[]>(touches);
		touches.clear();
		return done;
	}

	/** Presses keys as a key of the device would, for one poll. */
	public synchronized void press(int keys) {
		pressed |= keys;
	}

	/** Raises action n (1 << n in the action state) for one poll, as its key would. */
	public synchronized void raise(int action) {
		actions |= 1 << action;
	}

	/** Lets go of every key and touch, as when the application leaves the display. */
	public synchronized void release() {
		held = 0;
		pointer = null;
	}

	/** Where a finger is on the screen, or null. */
	public synchronized int[] getPointer() {
		return pointer;
	}

	/** Starts a frame: a canvas on the game screen (laid out first where the display changed), cleared to the background colour. */
	public Canvas beginFrame() {
		GameView.getInstance().arrange();
		android.graphics.Canvas target = new android.graphics.Canvas(ButtonRenderer.getScreen().bitmap);
		target.drawColor(backgroundColor);
		frame = new Canvas(target).lock();
		return frame;
	}

	/** Shows the frame drawn since beginFrame() on the display. */
	public void endFrame() {
		frame.unlock();
		GameView.getInstance().flip();
	}

	synchronized boolean keyChanged(int keyCode, boolean down) {
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
			if (down) {
				actions |= 1 << ACTION_BACK;
			}
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (down) {
				actions |= 1 << ACTION_MENU;
			}
			return true;
		}
		int mask = keyMask(keyCode);
		if (mask == 0) {
			return false;
		}
		if (down) {
			held |= mask;
			pressed |= mask;
		}
		else {
			held &= ~mask;
		}
		return true;
	}

	synchronized void touched(int action, int x, int y) {
		if (action == MotionEvent.ACTION_DOWN) {
			pointerStart = new int[] { x, y };
			touches.add(new int[] { TOUCH_PRESS, x, y, 0 });
		}
		else if (action == MotionEvent.ACTION_MOVE && pointer != null) {
			touches.add(new int[] { TOUCH_MOVE, x, y, 0 });
		}
		pointer = new int[] { x, y };
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touches.add(new int[] { TOUCH_RELEASE, x, y, 0 });
			if (action == MotionEvent.ACTION_UP && pointerStart != null
					&& Math.abs(x - pointerStart[0]) <= 8 && Math.abs(y - pointerStart[1]) <= 8) {
				touches.add(new int[] { TOUCH_TAP, x, y, 0 });
			}
			pointer = null;
		}
	}

	/** A turn of the wheel at x, y by the zoom step. */
	synchronized void scrolled(int x, int y, int step) {
		touches.add(new int[] { TOUCH_WHEEL, x, y, step });
	}

	private static int keyMask(int keyCode) {
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			return 1 << (keyCode - KeyEvent.KEYCODE_0);
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_STAR:
			return 0x400;
		case KeyEvent.KEYCODE_POUND:
			return KEY_REPORT;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return KEY_LEFT;
		case KeyEvent.KEYCODE_DPAD_UP:
			return KEY_UP;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return KEY_RIGHT;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return KEY_DOWN;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return KEY_SELECT;
		default:
			return 0;
		}
	}
}
