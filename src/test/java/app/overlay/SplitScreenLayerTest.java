package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import app.data.GameState;
import app.shop.InputState;
import app.shop.RestaurantScreen;

import java.io.DataInputStream;

import net.pelratra.android.restaurant_ja.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.io.Storage;
import ralrarex.android.ui.GameRun;
import ralrarex.android.ui.GameView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplitScreenLayerTest {
	/**
	 * In portrait the game screen sits on top, 240 units wide, with the info strip under it and the
	 * key panel at the foot; the panel's mode is kept in system.dat. A tap on the panel's OK key
	 * selects, as the select key does: the menu's first entry opens its dialog.
	 */
	@Test
	public void portrait() throws Exception {
		Main main = GameRun.toMenu();
		GameState game = GameState.getInstance();
		InputState input = InputState.getInstance();
		GameRun.screenshot(main, "overlay-portrait");

		ButtonRenderer bar = ButtonRenderer.getInstance();
		InfoPanel panel = InfoPanel.getInstance();
		GameView view = GameView.getInstance();
		assertEquals(240, bar.getScreenWidth());
		assertEquals(0, bar.getY());
		assertEquals(1, panel.getMode());
		assertTrue("the strip lies under the game screen", bar.getHeight() < view.getHeight());
		assertTrue(view.isPanelShown());
		try (DataInputStream in = new DataInputStream(Storage.open("system.dat"))) {
			assertEquals(bar.getScale(), in.readInt());
			assertEquals(1, in.readInt());
		}

		// The OK key is the fifth of six along the foot of the display.
		float x = view.getWidth() * 9 / 12f;
		float y = view.getHeight() - view.getBannerHeight() - 5;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		GameRun.waitFor(() -> input.current() instanceof RestaurantScreen, 10000);
		GameRun.end(main);
	}
}
