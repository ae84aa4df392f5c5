package app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.calc.Creature;
import app.calc.IsoCamera;
import app.data.GameState;

import java.util.Vector;

import net.pelratra.android.restaurant_ja.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.ui.GameRun;
import ralrarex.android.ui.UiManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameCameraTest {
	/**
	 * On the game screen a drag moves the camera with the finger and it slides on after the
	 * finger lifts, the wheel zooms, a tap on a clerk picks the clerk, and the view moved onto the
	 * kitchen clerk performing at its service spot draws it on.
	 */
	@Test
	public void dragZoomAndPick() throws Exception {
		Main main = GameRun.toMenu();
		GameState game = GameState.getInstance();
		GameRun.newGame();
		GameForm form = game.viewport;

		float x = IsoCamera.focus.x;
		GameRun.drag(160, 200, 120, 200, 4);
		float dragged = IsoCamera.focus.x;
		assertTrue("the map follows the finger to the left", dragged > x);
		GameRun.pause(300);
		assertTrue("and slides on after it lifts", IsoCamera.focus.x > dragged);

		int zoom = form.zoomLevel;
		GameRun.wheel(160, 200, -2);
		GameRun.waitFor(() -> form.zoomLevel != zoom, 5000);

		Vector clerks = game.seatManager.getWaiting(0);
		assertTrue(clerks.size() > 0);
		Creature clerk = (Creature) clerks.elementAt(0);
		UiManager display = UiManager.getInstance();
		// The camera looks at the clerk first, as a scene does; a clerk who walked off meanwhile is
		// tapped again where it went.
		for (int attempt = 0; attempt < 3 && game.projection.currentTarget == null; attempt++) {
			IsoCamera.camera.set(clerk.screenPos[0], clerk.screenPos[1], 0);
			IsoCamera.focus.set(IsoCamera.camera);
			GameRun.pause(100);
			int[] offset = Creature.baseOffsets[clerk.getFrame()];
			int tapX = display.getWidth() / 2 + (int) ((clerk.screenPos[0] + offset[0] - IsoCamera.focus.x) * form.zoomLevel / 100);
			int tapY = display.getHeight() / 2 - (int) ((clerk.screenPos[1] + offset[1] + 14 - IsoCamera.focus.y) * form.zoomLevel / 100);
			GameRun.tap(tapX, tapY);
			for (int wait = 0; wait < 30 && game.projection.currentTarget == null; wait++) {
				GameRun.pause(50);
			}
		}
		assertEquals(clerk, game.projection.currentTarget);
		// The pick opens the clerk's screen; back closes it.
		GameRun.waitFor(() -> InputState.getInstance().current() instanceof RestaurantScreen, 5000);
		GameRun.screenshot(main, "game-pick");
		GameRun.key(KeyEvent.KEYCODE_BACK);
		GameRun.waitFor(() -> InputState.getInstance().current() == form, 5000);

		// Now and then the kitchen clerk's round takes it to perform at the service spot flagged 64
		// (pose 15, its staff and orb); with the view moved onto it, the game's clock runs three steps
		// while it performs there in view.
		InputState input = InputState.getInstance();
		GameFormTest.play(input, () -> {
			assertFalse("the store closed", game.viewport.isEvening());
			for (Object unit : clerks.toArray()) {
				Creature performer = (Creature) unit;
				if (performer.getFrame() == 15) {
					IsoCamera.camera.set(performer.screenPos[0], performer.screenPos[1], 0);
					IsoCamera.focus.set(IsoCamera.camera);
					return GameFormTest.threeSteps(game, input) && performer.getFrame() == 15;
				}
			}
			return false;
		}, 600000);
		GameRun.screenshot(main, "game-performance");
		GameRun.end(main);
	}
}
