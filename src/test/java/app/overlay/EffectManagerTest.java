package app.overlay;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import app.data.GameState;
import app.shop.GameForm;
import app.shop.InputState;
import app.shop.RestaurantScreen;

import gameserver.GameServer;

import net.pelratra.android.restaurant_ja.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.input.UiElement;
import ralrarex.android.ui.GameRun;
import ralrarex.server.config.ServerConfig;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectManagerTest {
	/** A tap on the game's footer button starts a pulse over it, which fades and is gone after its eight frames. */
	@Test
	public void footerPulse() throws Exception {
		GameServer server = GameServer.start(0);
		ServerConfig.baseUrl = server.url();
		Main main = GameRun.launch();
		GameState game = GameState.getInstance();
		InputState input = InputState.getInstance();
		GameRun.begin(main);
		GameRun.waitFor(() -> input.current() == game.panel, 15000);
		server.stop();
		GameRun.pause(200);
		GameRun.key(KeyEvent.KEYCODE_ENTER);
		GameRun.waitFor(() -> input.current() instanceof RestaurantScreen, 10000);
		GameRun.pause(200);
		GameRun.key(KeyEvent.KEYCODE_ENTER);
		GameRun.waitFor(() -> input.current() instanceof GameForm && ButtonRenderer.findElement(23, 1245185) != null, 10000);

		EffectManager effects = EffectManager.getInstance();
		UiElement footer = ButtonRenderer.findElement(23, 1245185);
		GameRun.tap(footer.x + footer.width / 2, footer.y + footer.height / 2);
		GameRun.waitFor(() -> effects.effects.size == 1, 2000);
		EffectSprite pulse = (EffectSprite) effects.effects.items[0];
		assertEquals(4, pulse.kind);
		GameRun.screenshot(main, "overlay-effect");
		GameRun.waitFor(() -> effects.effects.size == 0, 2000);
		GameRun.end(main);
	}
}
