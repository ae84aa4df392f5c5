package ralrarex.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.overlay.ButtonRenderer;
import app.overlay.InfoPanel;
import ralrarex.android.layer.LayerGroup;

/**
 * The Android view that shows the game: its root layer draws the display (a bitmap of the view's
 * size) from the game screen that the screens paint on. Key events go to the UiManager, touches
 * to the key panel or, in the game screen's units, to the UiManager.
 */
public final class GameView extends View {
	private static GameView instance;

	private Bitmap screen = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
	private Bitmap shown = screen.copy(Bitmap.Config.ARGB_8888, true);
	private int scalePercent = 100;
	/** The layer that draws the display, set once for the process: each view of a new activity draws with it. */
	private static LayerGroup root;
	private boolean layoutReady;
	private boolean bannerReady;
	private int bannerHeight;
	private boolean panelShown;
	/** Whether the touch going on started on the key panel. */
	private boolean panelTouch;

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

	/** The layer that draws the display; it is laid out again whenever the view's size changed. */
	public void setRootLayer(LayerGroup root) {
		GameView.root = root;
		layoutReady = false;
	}

	public boolean isLayoutReady() {
		return layoutReady;
	}

	/** Makes the display bitmap the view's size, once the view has one. */
	public synchronized void prepareLayout() {
		if (getWidth() > 0 && getHeight() > 0) {
			screen = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Bitmap old = shown;
			shown = screen.copy(Bitmap.Config.ARGB_8888, true);
			new android.graphics.Canvas(shown).drawBitmap(old, 0, 0, null);
			layoutReady = true;
		}
	}

	/** Lays the root layer out before a frame is painted, where the view's size changed. */
	void arrange() {
		if (!layoutReady) {
			root.layout();
		}
	}

	public boolean isBannerReady() {
		return bannerReady;
	}

	/** The height of the banner that the views beside this one show over its foot, once one is laid out. */
	public int getBannerHeight() {
		ViewGroup parent = (ViewGroup) getParent();
		for (int i = 0; !bannerReady && parent != null && i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (child != this && child.getHeight() > 0) {
				bannerHeight = child.getHeight();
				bannerReady = true;
			}
		}
		return bannerHeight;
	}

	/** Whether the key panel shows over the display. */
	public boolean isPanelShown() {
		return panelShown;
	}

	public void setPanelShown(boolean shown) {
		panelShown = shown;
	}

	int getScalePercent() {
		return scalePercent;
	}

	/** Draws the display with the root layer and shows it. */
	void flip() {
		synchronized (this) {
			Canvas canvas = new Canvas(new android.graphics.Canvas(screen)).lock();
			root.draw(canvas);
			root.drawForeground(canvas);
			canvas.unlock();
			new android.graphics.Canvas(shown).drawBitmap(screen, 0, 0, null);
		}
		postInvalidate();
	}

	/** A copy of what the view shows. */
	public synchronized Bitmap capture() {
		return shown.copy(Bitmap.Config.ARGB_8888, false);
	}

	@Override
	protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The short side shows at least 240 logical pixels.
		scalePercent = Math.max(100, Math.min(w, h) * 100 / 240);
		layoutReady = false;
		post(new Runnable() {
			@Override
			public void run() {
				IApplication.getInstance().redrawStatus();
			}
		});
	}

	@Override
	protected synchronized void onDraw(android.graphics.Canvas canvas) {
		canvas.drawBitmap(shown, 0, 0, null);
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
		ButtonRenderer bar = ButtonRenderer.getInstance();
		UiManager.getInstance().scrolled(((int) event.getX() - bar.getX()) * 100 / bar.getScale(), ((int) event.getY() - bar.getY()) * 100 / bar.getScale(),
				(int) (event.getAxisValue(MotionEvent.AXIS_VSCROLL) * 20));
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			panelTouch = InfoPanel.getInstance().press((int) event.getX(), (int) event.getY());
		}
		if (!panelTouch) {
			ButtonRenderer bar = ButtonRenderer.getInstance();
			UiManager.getInstance().touched(action, ((int) event.getX() - bar.getX()) * 100 / bar.getScale(), ((int) event.getY() - bar.getY()) * 100 / bar.getScale());
		}
		return true;
	}
}
