/*
 * Launches the app and checks its start when the licence check refuses it: the state is refused,
 * no task is queued, an AdViewStream sits somewhere in the window's view tree, and a dialog has
 * been shown for the interstitial.
 */
package net.pelratra.android.restaurant_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import app.shop.InputState;
import com.kyview.AdViewStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ralrarex.android.ui.GameRun;
import ralrarex.android.ui.IApplication;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {
	/** The start: the licence check refuses, the game does not start, the ads are requested. */
	@Test
	public void startShowsTheLicenceRefusal() throws Exception {
		Main main = GameRun.launch();
		GameRun.screenshot(main, "start");
		assertEquals(IApplication.STATE_REFUSED, main.getState());
		// A count of 0 shows that no screen was queued after the refusal.
		assertEquals(0, InputState.getInstance().getTaskCount());
		assertTrue(find(main.getWindow().getDecorView()) instanceof AdViewStream);
		assertNotNull("the interstitial is shown once received", ShadowDialog.getLatestDialog());
	}

	/**
	 * Depth-first search that returns the view itself if it is an AdViewStream, else the first
	 * match among a ViewGroup's children taken in order, or null when there is none.
	 */
	private static View find(View view) {
		if (view instanceof AdViewStream) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
