/*
 * Drives the game from the menu into a new game, taps the footer element and watches the effect
 * list that EffectManager keeps. A single sprite of kind 4 must appear, and the list must then
 * empty again.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;

import net.pelratra.android.restaurant_ja.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.input.UiElement;
import ralrarex.android.ui.GameRun;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectManagerTest {
	/** A tap on the game's footer button starts a pulse over it, which fades and is gone after its eight frames. */
	@Test
	public void footerPulse() throws Exception {
		Main main = GameRun.toMenu();
		GameRun.newGame();
		// Waits until the new game's screen has built the element that this lookup finds before
		// looking it up for the tap.
		GameRun.waitFor(() -> ButtonRenderer.findElement(23, 1245185) != null, 10000);

		EffectManager effects = EffectManager.getInstance();
		UiElement footer = ButtonRenderer.findElement(23, 1245185);
		// The tap lands at the centre of the element's bounds.
		GameRun.tap(footer.x + footer.width / 2, footer.y + footer.height / 2);
		GameRun.waitFor(() -> effects.effects.size == 1, 2000);
		EffectSprite pulse = (EffectSprite) effects.effects.items[0];
		assertEquals(4, pulse.kind);
		GameRun.screenshot(main, "overlay-effect");
		// The list empties only once the pulse has run its frames.
		GameRun.waitFor(() -> effects.effects.size == 0, 2000);
		GameRun.end(main);
	}
}
