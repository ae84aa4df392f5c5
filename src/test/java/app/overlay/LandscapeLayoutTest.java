package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.data.GameState;

import net.pelratra.android.restaurant_ja.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.ui.GameRun;
import ralrarex.android.ui.GameView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapeLayoutTest {
	/** In landscape the game screen fills the display, and the key panel shows over it. */
	@Test
	@Config(qualifiers = "land")
	public void landscape() throws Exception {
		Main main = GameRun.toMenu();
		GameState game = GameState.getInstance();
		GameRun.screenshot(main, "overlay-landscape");

		ButtonRenderer bar = ButtonRenderer.getInstance();
		GameView view = GameView.getInstance();
		// No room for the strip under a square game screen: the game screen fills the display.
		assertEquals(0, bar.getY());
		assertEquals(view.getHeight(), bar.getHeight());
		assertEquals(view.getWidth(), bar.getWidth());
		assertEquals(2, InfoPanel.getInstance().getMode());
		assertTrue(view.isPanelShown());
		GameRun.end(main);
	}
}
