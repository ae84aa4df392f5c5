/*
 * Drives a new game over the midnight that ends May and checks the month change. It sums the rent
 * owed by the first store's menu, puts leader instruction 1 in state 3, sets value 2 to 4 and the
 * clock 20 ticks short of 10800, then waits until value 2 reads 5 and the clock is past 60. It
 * then checks that the money fell by exactly the rent, that the rent is charted in column 5, that
 * the instruction is back in state 1, and that save record 3 still holds value 2 at 4.
 */
package app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.data.GameState;
import app.restaurant.Dish;
import app.restaurant.RestaurantGame;
import app.restaurant.StoreState;

import net.pelratra.android.restaurant_ja.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.storage.SaveStore;
import ralrarex.android.ui.GameRun;
import ralrarex.android.util.SaveParser;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameMonthTest {
	/**
	 * Midnight of the last day of May: the game is saved, the date moves on to June, the menu's
	 * rent is paid and charted in June's column, and a leader instruction due again in June is
	 * offered again.
	 */
	@Test
	public void month() throws Exception {
		Main main = GameRun.toMenu();
		GameState game = GameState.getInstance();
		GameRun.newGame();
		RestaurantGame city = RestaurantGame.getInstance();
		StoreState store = city.restaurants[0];
		int rent = 0;
		for (int i = 0; i < store.menuSet.length; i++) {
			// A slot holding 99 maps to no dish and adds no rent.
			Dish dish = store.menuSet[i] == 99 ? null : game.menuDishes[store.menuSet[i]];
			// A dish adds its rent only while its count is below its priceStep: a count of 2 with
			// priceStep 3 adds calcRent(), while a count of 3 adds nothing.
			rent += dish != null && store.menuSetCount[i] < dish.priceStep ? dish.calcRent() : 0;
		}
		assertTrue("the menu has rent to pay", rent > 0);
		long money = game.progress.amounts[0];
		game.leaderInstructions[1].setState(3);
		game.progress.values[2] = 4;
		// Both clock values start 20 ticks before 10800, so the rollover comes within moments.
		game.progress.values[4] = game.progress.values[5] = 10800 - 20;
		// Needing the clock past 60 as well shows it wrapped and ran on, not only that value 2
		// changed.
		GameRun.waitFor(() -> game.progress.values[2] == 5 && game.progress.values[4] > 60, 20000);
		GameRun.screenshot(main, "game-month");
		assertEquals(money - rent, game.progress.amounts[0]);
		// The rent is charted as a negative amount in the first store's column 5.
		assertEquals(-rent, city.stockHistory[0][0][5]);
		assertEquals("offered again in June", 1, game.leaderInstructions[1].state);
		SaveParser saved = new SaveParser(GameState.initialStates, GameState.initialValues, GameState.initialCounters, GameState.initialNames,
				GameState.initialBlobs);
		// Record 3 holding value 2 at 4 shows the save was written before the date moved on.
		saved.parse(SaveStore.open(0).getRecord(3));
		assertEquals("saved at the end of May's day", 4, saved.values[2]);
		GameRun.end(main);
	}
}
