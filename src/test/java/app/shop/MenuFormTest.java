package app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Vector;

import app.calc.Creature;
import app.data.GameState;
import app.restaurant.RestaurantGame;
import app.restaurant.StoreState;

import net.pelratra.android.restaurant_ja.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.ui.GameRun;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuFormTest {
	/** Closes the dialogs on top until the game screen runs on top. */
	static void play(InputState input) {
		long end = System.currentTimeMillis() + 10000;
		for (int running = 0; running < 5; running = input.current() instanceof GameForm ? running + 1 : 0) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			GameRun.pause(100);
			if (input.current() instanceof RestaurantScreen) {
				key(KeyEvent.KEYCODE_ENTER);
			}
		}
	}

	/** A key, in a frame of its own after the screen on top has started. */
	static void key(int keyCode) {
		GameRun.pause(150);
		GameRun.key(keyCode);
		GameRun.pause(150);
	}

	/** The entry "send save data" opens SaveSendForm; back returns to the menu. */
	@Test
	public void sendEntryOpensAndBackReturns() throws Exception {
		Main main = GameRun.toMenu();
		InputState input = InputState.getInstance();
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		GameRun.screenshot(main, "menu-send");
		key(KeyEvent.KEYCODE_ENTER);
		GameRun.waitFor(() -> input.current() instanceof SaveSendForm, 10000);
		key(KeyEvent.KEYCODE_BACK);
		GameRun.waitFor(() -> input.current() == GameState.getInstance().panel, 10000);
		GameRun.end(main);
	}

	/**
	 * A game played until a customer waits for its dish, saved from the game's menu to save slot 1,
	 * the application started again and the game continued from that slot: the same day, money,
	 * stores and clerks, the game's name that the slot shows, and the game runs on with its people:
	 * the customers that had ordered are served and pay, into the month's results that were saved.
	 */
	@Test
	public void savedGameContinues() throws Exception {
		Main main = GameRun.toMenu();
		GameState game = GameState.getInstance();
		InputState input = InputState.getInstance();
		RestaurantGame city = RestaurantGame.getInstance();
		GameRun.newGame();
		// Saved while a customer is seated and waits for its dish, which it waits for however long the
		// kitchen takes; the day is set while the game menu holds the game.
		GameForm.maxStayPeriods = 144;
		GameFormTest.play(input, () -> input.current() instanceof GameForm && waiting(game).stream().anyMatch(customer -> customer.action == 5), 240000);
		key(KeyEvent.KEYCODE_MENU);
		GameRun.waitFor(() -> input.current() instanceof RestaurantScreen, 10000);
		assertTrue(waiting(game).stream().anyMatch(customer -> customer.action == 5));
		game.progress.values[1] = 2;
		game.progress.values[2] = 7;
		int tick = game.progress.values[4];
		int clerks = game.seatManager.getWaiting(0).size();
		game.progress.amounts[0] = 123456;
		city.stockHistory[0][0][7] = 4321;
		int bills = 0;
		for (Creature customer : waiting(game)) {
			// A party's leader pays for all of it, unless it has paid (action 8) and is leaving.
			for (int i = 0; (customer.parent == null || customer.parent.partyLeader == customer) && customer.action < 8 && i < customer.orders.size(); i++) {
				int[] order = (int[]) customer.orders.elementAt(i);
				bills += game.menuDishes[order[0]].calcPrice() * order[1];
			}
		}
		key(KeyEvent.KEYCODE_ENTER);
		GameRun.screenshot(main, "menu-save-slot");
		key(KeyEvent.KEYCODE_ENTER);
		GameRun.waitFor(() -> game.hasGame(1), 10000);
		key(KeyEvent.KEYCODE_ENTER);
		key(KeyEvent.KEYCODE_BACK);
		GameRun.waitFor(() -> input.current() instanceof GameForm, 10000);
		GameRun.end(main);

		// Started again: nothing of the game is left in memory.
		game.progress = null;
		city.restaurants = new StoreState[3];
		city.month = -1;
		GameState.getStageMaps()[0] = null;
		game.seatManager.reset();
		main = GameRun.toMenu();
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_ENTER);
		GameRun.waitFor(() -> input.current() instanceof RestaurantScreen, 10000);
		GameRun.screenshot(main, "menu-continue");
		key(KeyEvent.KEYCODE_ENTER);
		GameRun.waitFor(() -> input.current() instanceof GameForm, 10000);
		GameRun.screenshot(main, "menu-continued");
		assertEquals(2, game.progress.values[1]);
		assertEquals(7, game.progress.values[2]);
		assertEquals(tick, game.progress.values[4], 90);
		Vector<Creature> customers = waiting(game);
		assertTrue(customers.size() > 0);
		assertSame(game.allStores[0], city.restaurants[0]);
		assertNotEquals(null, GameState.getStageMaps()[0]);
		assertEquals(clerks, game.seatManager.getWaiting(0).size());
		assertEquals("3\u5e748\u6708", game.progress.notes[0]);
		int continued = game.progress.values[4];
		GameFormTest.play(input, () -> game.progress.values[4] > continued + 200
				&& customers.stream().noneMatch(game.seatManager.getCreatures(0)::contains), 240000);
		GameRun.screenshot(main, "menu-continued-runs");
		assertEquals("", game.saveData.notes[10]);
		// The customers on the floor at the save have paid, and what was booked adds to the month's results.
		assertTrue(game.progress.amounts[0] >= 123456 + bills);
		assertEquals(4321 + game.progress.amounts[0] - 123456, city.stockHistory[0][0][7]);
		GameForm.maxStayPeriods = 12;
		GameRun.end(main);
	}

	/** The first store's customers who have ordered. */
	static Vector<Creature> waiting(GameState game) {
		Vector<Creature> customers = new Vector<>();
		for (Object unit : game.seatManager.getCreatures(0)) {
			if (((Creature) unit).orders.size() > 0) {
				customers.add((Creature) unit);
			}
		}
		return customers;
	}
}
