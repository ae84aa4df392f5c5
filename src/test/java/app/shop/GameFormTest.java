package app.shop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.calc.Creature;
import app.data.GameState;
import java.util.function.BooleanSupplier;

import net.pelratra.android.restaurant_ja.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.ui.GameRun;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameFormTest {
	/**
	 * A new game from the menu runs the first day: customers come, order, are served, eat and pay,
	 * and the money grows by their bills before the store closes at 21:00; each clerk gains
	 * experience on its own entry.
	 */
	@Test
	public void day() throws Exception {
		Main main = GameRun.toMenu();
		GameState game = GameState.getInstance();
		InputState input = InputState.getInstance();
		GameRun.screenshot(main, "game-menu");
		GameRun.key(KeyEvent.KEYCODE_ENTER);
		GameRun.waitFor(() -> input.current() instanceof RestaurantScreen, 10000);
		GameRun.screenshot(main, "game-welcome");
		GameRun.key(KeyEvent.KEYCODE_ENTER);
		GameRun.waitFor(() -> input.current() instanceof GameForm, 10000);
		long money = game.progress.amounts[0];
		int start = game.progress.values[4];
		int[] experience = new int[game.cooks.length];
		for (int i = 0; i < experience.length; i++) {
			experience[i] = game.cooks[i].experience;
		}
		// Seated customers wait however long the kitchen takes, so the bills come from the served ones;
		// the game's clock bounds the wait, the machine's only guards against a hang.
		GameForm.maxStayPeriods = 144;
		BooleanSupplier open = () -> {
			assertFalse("the store closed", game.viewport.isEvening());
			return true;
		};
		// The kitchen clerk's round starts at its post (action 30), not only when an order calls it: its
		// queue holds the round's steps before the first customer takes a table.
		play(input, () -> {
			for (Object unit : game.seatManager.getCreatures(0).toArray()) {
				assertNull("a customer took a table before the round", ((Creature) unit).currentSeat);
			}
			for (Object unit : game.seatManager.getWaiting(0).toArray()) {
				Creature clerk = (Creature) unit;
				if (clerk.variant != 1 && clerk.action == 30 && clerk.queuedCommands.size() > 0) {
					return true;
				}
			}
			return false;
		}, 60000);
		// A clerk at its post gains experience on its own entry with each frame there: the kitchen
		// clerk in action 30, the hall clerk in action 17 with its row (delayTicks) 1. Each is seen
		// three times, each over three steps of the game's clock.
		int[] seen = {0, 0};
		play(input, () -> {
			for (Object unit : game.seatManager.getWaiting(0).toArray()) {
				Creature clerk = (Creature) unit;
				int before = game.cooks[clerk.formation].experience;
				int action = clerk.action;
				if (!atPost(clerk)) {
					continue;
				}
				if (threeSteps(game, input) && atPost(clerk) && clerk.action == action) {
					assertTrue("the clerk's own entry grew", game.cooks[clerk.formation].experience > before);
					seen[action == 17 ? 1 : 0]++;
				}
			}
			return seen[0] >= 3 && seen[1] >= 3;
		}, 60000);
		// A customer on the floor is drawn in its own looks, which its job's lists rolled.
		play(input, () -> {
			boolean drawn = false;
			for (Object unit : game.seatManager.getCreatures(0).toArray()) {
				Creature customer = (Creature) unit;
				drawn |= customer.baseStat + customer.itemRef > 0 && customer.spriteParts[3] == customer.baseStat
						&& customer.spriteParts[8] == customer.itemRef;
			}
			return open.getAsBoolean() && drawn;
		}, 600000);
		play(input, () -> open.getAsBoolean() && game.progress.amounts[0] > money, 600000);
		play(input, () -> open.getAsBoolean() && game.seatManager.getCreatures(0).size() > 2, 600000);
		// By the first bills each clerk on the floor has gained experience on its own entry.
		play(input, () -> {
			boolean gained = open.getAsBoolean();
			for (Object clerk : game.seatManager.getWaiting(0).toArray()) {
				int index = ((Creature) clerk).formation;
				gained &= game.cooks[index].experience > experience[index];
			}
			return gained;
		}, 600000);
		GameRun.screenshot(main, "game-day");
		assertTrue("the clock ran", game.progress.values[4] > start);
		// The game goes on meanwhile: the money and the dishes sold are read until one reading of both agrees.
		GameRun.waitFor(() -> {
			long bills = 0;
			for (int i = 0; i < game.menuDishes.length; i++) {
				bills += (long) game.menuDishes[i].sold * game.menuDishes[i].calcPrice();
			}
			return bills > 0 && money + bills == game.progress.amounts[0];
		}, 10000);
		GameForm.maxStayPeriods = 12;

		// The game ends as the last task goes, once no message shows: tasks cleared while a step of the
		// game screen shows one would end that screen within its own step.
		play(input, () -> input.current() instanceof GameForm, 10000);
		GameRun.end(main);
	}

	private static boolean atPost(Creature clerk) {
		return clerk.action == 30 || clerk.action == 17 && clerk.delayTicks == 1;
	}

	/** Waits three steps of the game's clock; false if a message took the game screen's place meanwhile. */
	static boolean threeSteps(GameState game, InputState input) {
		int tick = game.progress.values[4];
		GameRun.waitFor(() -> game.progress.values[4] > tick + 2 || !(input.current() instanceof GameForm), 15000);
		return input.current() instanceof GameForm;
	}

	/** Plays until the condition holds: the messages that the day shows are closed as they come. */
	static void play(InputState input, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			GameRun.pause(300);
			if (input.current() instanceof RestaurantScreen) {
				GameRun.key(KeyEvent.KEYCODE_ENTER);
			}
		}
	}
}
