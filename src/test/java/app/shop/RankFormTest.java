package app.shop;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import app.data.GameState;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import net.pelratra.android.restaurant_ja.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.ui.GameRun;
import ralrarex.android.util.SaveParser;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RankFormTest {
	/**
	 * The records that play writes (the best funds at an auto-save, the clear score at the clear)
	 * show on the ranking that the menu opens, with the hired clerks; left and right flip its two
	 * pages and back returns to the menu.
	 */
	@Test
	public void ranking() throws Exception {
		Main main = GameRun.toMenu();
		GameState game = GameState.getInstance();
		InputState input = InputState.getInstance();

		game.progress = new SaveParser(GameState.initialStates, GameState.initialValues, GameState.initialCounters, GameState.initialNames,
				GameState.initialBlobs);
		game.progress.amounts[0] = 1234567;
		for (int i = 0; i < game.cooks.length; i++) {
			game.cooks[i].reset();
			if (i < 3) {
				game.cooks[i].markActivated();
			}
		}
		game.autoSave(true);
		game.progress.amounts[0] = 987654;
		game.progress.values[14] = 1;
		game.recordClear();

		press(KeyEvent.KEYCODE_DPAD_UP, () -> game.panel.entry == 3);
		press(KeyEvent.KEYCODE_ENTER, () -> input.current() instanceof RankForm);
		RankForm rank = (RankForm) input.current();
		GameRun.screenshot(main, "rank-score");
		assertEquals(987654, game.getMoney());
		// The records name the game as its auto-save slot does.
		assertEquals(game.saveData.notes[6], game.saveData.notes[0]);
		assertEquals(game.saveData.notes[6], game.saveData.notes[1]);
		press(KeyEvent.KEYCODE_DPAD_RIGHT, () -> page(rank) == 1);
		GameRun.screenshot(main, "rank-funds");
		assertEquals(1234567, game.getBestScore());
		press(KeyEvent.KEYCODE_DPAD_LEFT, () -> page(rank) == 0);
		press(KeyEvent.KEYCODE_BACK, () -> input.current() == game.panel);
		GameRun.end(main);
	}

	/** Presses the key until the game shows that it took it (a press can be held over frames on a busy machine, and a held arrow turns on). */
	private static void press(int keyCode, BooleanSupplier taken) {
		GameRun.waitFor(() -> {
			GameRun.key(keyCode);
			GameRun.pause(300);
			return taken.getAsBoolean();
		}, 10000);
	}

	private static int page(RankForm rank) {
		try {
			Field field = RankForm.class.getDeclaredField("pageIndex");
			field.setAccessible(true);
			return field.getInt(rank);
		}
		catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
