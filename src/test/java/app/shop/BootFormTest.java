package app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.data.GameState;
import app.restaurant.Dish;
import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import net.pelratra.android.restaurant_ja.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.storage.SaveStore;
import ralrarex.android.ui.GameRun;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.SaveParser;
import ralrarex.server.config.ServerConfig;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BootFormTest {
	private GameServer server;
	private final PrintStream err = System.err;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Before
	public void startServer() throws Exception {
		server = GameServer.start(0);
		ServerConfig.baseUrl = server.url();
		System.setErr(new PrintStream(printed, true));
	}

	@After
	public void stopServer() {
		System.setErr(err);
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * A first boot makes and saves fresh data, checks the version (its counter starts due), loads
	 * every table and sprite set behind the progress bar and opens the menu; a later boot reads the
	 * saved data; a due boot with the server gone shows the error, whose report key opens the
	 * sender.
	 */
	@Test
	public void boot() throws Exception {
		Main main = GameRun.launch();
		SaveStore.close();
		File[] old = new File(main.getFilesDir(), "store0").listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		GameState game = GameState.getInstance();
		InputState input = InputState.getInstance();
		GameRun.begin(main);
		GameRun.waitFor(() -> task(input, -1).equals("BootForm:1") && game.mainScreen != null, 10000);
		GameRun.screenshot(main, "boot-loading");
		GameRun.waitFor(() -> input.current() == game.panel, 10000);
		GameRun.screenshot(main, "boot-menu");

		SaveParser saved = record();
		assertEquals(111, saved.amounts[0]);
		assertEquals("checked and due again in 30 boots", 30, saved.amounts[5]);
		Object[] tables = { game.commonChips, game.changeChips, game.cooks, game.clerkJobs, game.skills, game.furnitureParts, game.facilities, game.guestTypes,
				game.generations, game.allStores, game.layoutItems, game.menuDishes, game.recipes, game.foodTypes, game.searchAreas, game.leaderInstructions, game.scenarios,
				game.manualTexts, GameState.talkTexts, game.rowCounts, game.systemMessages, game.eventMessages, Dish.affinityTable, game.guestScreen,
				game.panelScreen, game.boardScreen, game.uiSprites, game.panel.sprite, game.spriteSheet7, game.bodySprites,
				game.spriteSheet10, game.toolScreen, game.graphics, game.mainScreen };
		for (int i = 0; i < tables.length; i++) {
			assertNotNull("table or sprite set " + i, tables[i]);
		}
		assertFalse(printed.toString(), printed.toString().contains("BootForm.run"));

		// A later boot: the saved record, not fresh data, is counted down.
		game.initData();
		reboot(input);
		GameRun.waitFor(() -> input.current() == game.panel, 10000);
		assertEquals(29, game.saveData.amounts[5]);
		assertEquals(29, record().amounts[5]);

		// A due boot with the server gone: the error screen, then the report key.
		game.saveData.amounts[5] = 1;
		game.save();
		server.stop();
		server = null;
		reboot(input);
		GameRun.waitFor(() -> input.current() instanceof RestaurantScreen && task(input, 0).equals("BootForm:3"), 10000);
		assertTrue(game.getConnectionStatus(), game.getConnectionStatus().contains("Connect"));
		GameRun.screenshot(main, "boot-error");
		GameRun.key(KeyEvent.KEYCODE_ENTER);
		GameRun.waitFor(() -> task(input, -1).equals("BootForm:3"), 10000);
		GameRun.key(KeyEvent.KEYCODE_POUND);
		GameRun.waitFor(() -> input.current() instanceof SaveSendForm, 10000);

		run(input, () -> input.clearTasks());
		GameRun.waitFor(() -> main.getState() == IApplication.STATE_ENDED, 10000);
	}

	private static SaveParser record() throws IOException {
		SaveParser record = new SaveParser(GameState.initialStates, GameState.initialValues, GameState.initialCounters, GameState.initialNames,
				GameState.initialBlobs);
		record.parse(SaveStore.load(0, 0));
		return record;
	}

	/** The name of task i (-1 the one on top), or "" while there is none. */
	private static String task(InputState input, int i) {
		try {
			return input.getTaskName(i < 0 ? input.getTaskCount() - 1 : i);
		}
		catch (RuntimeException e) {
			return "";
		}
	}

	/** Starts the boot again, as the only task. */
	private static void reboot(InputState input) {
		run(input, () -> {
			input.clearTasks();
			input.addTask(null, new BootForm());
		});
	}

	/** Runs the step on the game thread, as a task of its own starts. */
	private static void run(InputState input, Runnable step) {
		input.addTask(null, new Screen(9) {
			@Override
			public boolean init() throws IOException {
				super.init();
				step.run();
				return true;
			}
		});
	}
}
