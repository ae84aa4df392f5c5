package ralrarex.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * The Android view that shows the game's screen: a bitmap of the logical screen size, scaled to
 * fill the view. Key and touch events go to the UiManager.
 */
public final class GameView extends View {
	private static GameView instance;

	private Bitmap screen = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
	private Bitmap shown = screen.copy(Bitmap.Config.ARGB_8888, true);
	private int scalePercent = 100;

	public GameView(Context context) {
		super(context);
		instance = this;
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public static GameView getInstance() {
		return instance;
	}

	public static int getScreenWidth() {
		return instance.screen.getWidth();
	}

	public int getScreenHeight() {
		return screen.getHeight();
	}

	int getScalePercent() {
		return scalePercent;
	}

	/** The bitmap that the next frame is drawn on. */
	synchronized Bitmap getScreen() {
		return screen;
	}

	/** Shows what has been drawn on the screen bitmap. */
	void flip() {
		synchronized (this) {
			new android.graphics.Canvas(shown).drawBitmap(screen, 0, 0, null);
		}
		postInvalidate();
	}

	/** A copy of what the view shows, at the logical screen size. */
	public synchronized Bitmap capture() {
		return shown.copy(Bitmap.Config.ARGB_8888, false);
	}

	@Override
	protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The short side shows at least 240 logical pixels.
		scalePercent = Math.max(100, Math.min(w, h) * 100 / 240);
		screen = Bitmap.createBitmap(w * 100 / scalePercent, h * 100 / scalePercent, Bitmap.Config.ARGB_8888);
		Bitmap old = shown;
		shown = screen.copy(Bitmap.Config.ARGB_8888, true);
		new android.graphics.Canvas(shown).drawBitmap(old, 0, 0, null);
	}

	@Override
	protected synchronized void onDraw(android.graphics.Canvas canvas) {
		canvas.drawBitmap(shown, null, new Rect(0, 0, shown.getWidth() * scalePercent / 100, shown.getHeight() * scalePercent / 100), null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return UiManager.getInstance().keyChanged(keyCode, true) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return UiManager.getInstance().keyChanged(keyCode, false) || super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		if (event.getActionMasked() != MotionEvent.ACTION_SCROLL) {
			return super.onGenericMotionEvent(event);
		}
		// A notch of the wheel zooms by 20 percent.
		UiManager.getInstance().scrolled((int) event.getX() * 100 / scalePercent, (int) event.getY() * 100 / scalePercent,
				(int) (event.getAxisValue(MotionEvent.AXIS_VSCROLL) * 20));
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		UiManager.getInstance().touched(event.getActionMasked(), (int) event.getX() * 100 / scalePercent, (int) event.getY() * 100 / scalePercent);
		return true;
	}
}
