package app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.calc.Combatant;
import app.calc.Creature;
import app.calc.GraphNode;
import app.calc.IsoCamera;
import app.calc.StageMap;
import app.data.GameState;
import app.restaurant.RestaurantGame;
import app.restaurant.StoreEvent;
import app.restaurant.StoreState;

import java.lang.reflect.Field;

import net.pelratra.android.restaurant_ja.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.storage.SaveStore;
import ralrarex.android.ui.GameRun;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.util.SaveParser;

/** The dialogs (RestaurantScreen) that play opens: each opens, takes its answer, and its caller acts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogTest {
	private Main main;
	private final GameState game = GameState.getInstance();
	private final InputState input = InputState.getInstance();

	@Before
	public void newGame() throws Exception {
		main = GameRun.toMenu();
		GameRun.newGame();
	}

	@After
	public void end() {
		GameState.daySpeed = 1;
		GameRun.end(main);
	}

	/** Waits for the dialog of the kind, closing the dialogs that come before it. */
	static RestaurantScreen waitFor(int kind) {
		InputState input = InputState.getInstance();
		long end = System.currentTimeMillis() + 20000;
		while (!String.valueOf(input.current()).equals("RestaurantScreen:" + kind)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			GameRun.pause(100);
			if (input.current() instanceof RestaurantScreen && !String.valueOf(input.current()).equals("RestaurantScreen:" + kind)) {
				MenuFormTest.key(KeyEvent.KEYCODE_ENTER);
			}
		}
		return (RestaurantScreen) input.current();
	}

	/** Closes the dialog, and the messages after it, until the game screen runs on top. */
	private void closeAndPlay() {
		MenuFormTest.key(KeyEvent.KEYCODE_ENTER);
		MenuFormTest.play(input);
	}

	/** The clock is set to just before the period (ten minutes each) where the game opens a dialog. */
	private void setTimeBefore(int period) {
		game.progress.values[4] = period / 6 * 450 + period % 6 * 75 - 4;
	}

	/**
	 * The store panel's leader instructions: the one chosen is paid for and runs in the store shown;
	 * when its days are over it completes, the store is free again and it waits to be offered again.
	 * The list offers the nine that can start, not 食材探索 or 购入桌子.
	 */
	@Test
	public void leaderInstruction() throws Exception {
		StoreEvent flyers = game.leaderInstructions[1];
		long money = game.progress.amounts[0];
		String[] offered = start(main, flyers);
		String list = String.join("\t", offered);
		assertEquals(list, 10, offered.length);
		assertFalse(list, list.contains("\u98df\u6750\u63a2\u7d22") || list.contains("\u8d2d\u5165\u684c\u5b50"));
		GameRun.waitFor(() -> flyers.state == 4, 5000);
		assertEquals(money - flyers.cost, game.progress.amounts[0]);
		assertEquals(0, flyers.slotIndex);
		flyers.remainingTicks = 1;
		GameRun.waitFor(() -> flyers.state != 4, 5000);
		closeAndPlay();
		assertEquals(flyers.nextState, flyers.state);
		assertEquals(-1, RestaurantGame.getInstance().restaurants[0].actingLeaderInstructId);
	}

	/** Chooses the leader instruction in the store panel's list of those offered (the panel stays out from an earlier test); returns the list. */
	static String[] start(Main main, StoreEvent event) throws Exception {
		GameState game = GameState.getInstance();
		if (RestaurantGame.panelState != 2) {
			MenuFormTest.key(KeyEvent.KEYCODE_1);
		}
		GameRun.waitFor(() -> RestaurantGame.panelState == 2, 5000);
		MenuFormTest.key(KeyEvent.KEYCODE_5);
		Field options = RestaurantScreen.class.getDeclaredField("options");
		options.setAccessible(true);
		String[] list = (String[]) options.get(waitFor(1));
		GameRun.screenshot(main, "dialog-instructions");
		for (int i = 0; game.leaderInstructions[i] != event; i++) {
			if (game.leaderInstructions[i].state == 1) {
				MenuFormTest.key(KeyEvent.KEYCODE_DPAD_DOWN);
			}
		}
		MenuFormTest.key(KeyEvent.KEYCODE_ENTER);
		return list;
	}

	/**
	 * A new store from the store panel: the store question (kind 52) answered with the store already
	 * open takes nothing and offers it again; answered with the second store, its price is paid
	 * then, and when the instruction is done that store opens.
	 */
	@Test
	public void newStoreChosenAndPaid() throws Exception {
		StoreEvent event = quest(3);
		// The data's store is the first one, so only the answer makes it the second.
		event.targetIndex = 0;
		long money = game.progress.amounts[0];
		start(main, event);
		waitFor(52);
		closeAndPlay();
		assertEquals(money, game.progress.amounts[0]);
		assertEquals(1, event.state);
		assertEquals(-1, RestaurantGame.getInstance().restaurants[0].actingLeaderInstructId);
		start(main, event);
		waitFor(52);
		MenuFormTest.key(KeyEvent.KEYCODE_DPAD_DOWN);
		GameRun.screenshot(main, "dialog-choose-store");
		closeAndPlay();
		assertEquals(1, event.targetIndex);
		assertEquals(money - event.cost, game.progress.amounts[0]);
		event.remainingTicks = 0;
		waitFor(73);
		closeAndPlay();
		assertSame(game.allStores[1], RestaurantGame.getInstance().restaurants[1]);
	}

	/**
	 * The invited food critic comes at 09:00: OK on its message closes it and opens nothing else (the
	 * camera follows the critic); the critic is seated and served ("贵客光临了!", its regular's
	 * news, a text at its table), pays and leaves content, and the instruction moves on.
	 */
	@Test
	public void criticVisits() throws Exception {
		StoreEvent critic = quest(5);
		start(main, critic);
		GameRun.waitFor(() -> critic.state == 4, 5000);
		critic.remainingTicks = 0;
		GameRun.waitFor(() -> game.hasSeen(56), 5000);
		MenuFormTest.play(input);
		setTimeBefore(54);
		GameRun.waitFor(() -> game.hasSeen(58), 10000);
		GameRun.screenshot(main, "dialog-critic");
		MenuFormTest.key(KeyEvent.KEYCODE_ENTER);
		GameRun.pause(300);
		assertTrue(input.current() instanceof GameForm);
		// Each message of the visit says something: one at a time, read before it is closed.
		Field text = RestaurantScreen.class.getDeclaredField("text");
		text.setAccessible(true);
		long end = System.currentTimeMillis() + 120000;
		int seated = 0;
		while (critic.state != critic.nextState) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			GameRun.pause(300);
			if (input.current() instanceof RestaurantScreen) {
				assertNotEquals("", text.get(input.current()));
				if (game.hasSeen(79) && seated++ == 0) {
					GameRun.screenshot(main, "dialog-critic-seated");
				}
				MenuFormTest.key(KeyEvent.KEYCODE_ENTER);
			}
		}
		assertTrue(game.hasSeen(59) && game.hasSeen(60) && game.hasSeen(79) && game.hasSeen(67));
	}

	/**
	 * A move answered with back, an extension of a store that is not open, and one chosen with too
	 * little money: none is paid or runs; the store is free and the instruction offered again; the
	 * money's shortness is said.
	 */
	@Test
	public void storeQuestionWithdraws() throws Exception {
		RestaurantGame city = RestaurantGame.getInstance();
		StoreEvent move = quest(4);
		long money = game.progress.amounts[0];
		start(main, move);
		waitFor(52);
		MenuFormTest.key(KeyEvent.KEYCODE_BACK);
		MenuFormTest.play(input);
		assertEquals(money, game.progress.amounts[0]);
		assertEquals(1, move.state);
		assertEquals(-1, city.restaurants[0].actingLeaderInstructId);
		assertSame(game.allStores[0], city.restaurants[0]);

		StoreEvent extension = quest(12);
		start(main, extension);
		waitFor(52);
		MenuFormTest.key(KeyEvent.KEYCODE_DPAD_DOWN);
		closeAndPlay();
		assertEquals(money, game.progress.amounts[0]);
		assertEquals(1, extension.state);
		assertEquals(-1, city.restaurants[0].actingLeaderInstructId);
		game.progress.amounts[0] = extension.cost - 1;
		start(main, extension);
		waitFor(52);
		MenuFormTest.key(KeyEvent.KEYCODE_ENTER);
		GameRun.waitFor(() -> extension.state == 1, 5000);
		assertEquals("RestaurantScreen:1", String.valueOf(input.current()));
		GameRun.screenshot(main, "dialog-short");
		closeAndPlay();
		assertEquals(extension.cost - 1, game.progress.amounts[0]);
		assertEquals(-1, city.restaurants[0].actingLeaderInstructId);
	}

	/** The game menu's volume (left/right) sets saveData.values[3] and the sound player's level; back keeps it in the system record. */
	@Test
	public void volumeSetsSoundLevel() throws Exception {
		MenuFormTest.key(KeyEvent.KEYCODE_MENU);
		waitFor(23);
		MenuFormTest.key(KeyEvent.KEYCODE_DPAD_DOWN);
		MenuFormTest.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		GameRun.screenshot(main, "dialog-menu");
		assertEquals(4, game.saveData.values[3]);
		Field volumes = SoundPlayer.class.getDeclaredField("volumes");
		volumes.setAccessible(true);
		assertEquals(204, ((int[]) volumes.get(SoundPlayer.getInstance()))[0]);
		MenuFormTest.key(KeyEvent.KEYCODE_BACK);
		GameRun.waitFor(() -> input.current() instanceof GameForm, 10000);
		SaveParser stored = new SaveParser(GameState.initialStates, GameState.initialValues, GameState.initialCounters, GameState.initialNames, GameState.initialBlobs);
		stored.parse(SaveStore.open(0).getRecord(0));
		assertEquals(4, stored.values[3]);
	}

	/** The game menu (the menu key), then its "time": the time slider. */
	private void openTimeSlider() {
		MenuFormTest.key(KeyEvent.KEYCODE_MENU);
		waitFor(23);
		for (int i = 0; i < 3; i++) {
			MenuFormTest.key(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		MenuFormTest.key(KeyEvent.KEYCODE_ENTER);
		waitFor(3);
	}

	/** The menu's "time" opens the time slider; right twice and select: the clock's daytime speed is 3. */
	@Test
	public void timeSliderSetsDaySpeed() throws Exception {
		openTimeSlider();
		MenuFormTest.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		MenuFormTest.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		GameRun.screenshot(main, "dialog-slider");
		closeAndPlay();
		assertEquals(3, GameState.daySpeed);
	}

	/** Back on the time slider leaves the speed as it was. */
	@Test
	public void timeSliderBackKeepsSpeed() throws Exception {
		openTimeSlider();
		MenuFormTest.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		MenuFormTest.key(KeyEvent.KEYCODE_BACK);
		GameRun.waitFor(() -> input.current() instanceof GameForm, 10000);
		assertEquals(1, GameState.daySpeed);
	}

	/** Select on the clerk the camera follows: the clerk's screen (kind 27) shows that clerk. */
	@Test
	public void clerkPicked() throws Exception {
		Creature clerk = (Creature) game.seatManager.getWaiting(0).elementAt(0);
		pick(clerk);
		MenuFormTest.key(KeyEvent.KEYCODE_ENTER);
		RestaurantScreen screen = waitFor(27);
		assertEquals(clerk.formation, screen.selectedIndex);
		GameRun.screenshot(main, "dialog-clerk");
		closeAndPlay();
	}

	/**
	 * Select on the customer the camera follows (from 10:00 the customers come; not one passing by,
	 * action 999, who walks off the map): the customer's screen (kind 24).
	 */
	@Test
	public void customerPicked() throws Exception {
		setTimeBefore(60);
		Creature[] customer = new Creature[1];
		GameRun.waitFor(() -> {
			for (Object unit : game.seatManager.getCreatures(0).toArray()) {
				customer[0] = ((Creature) unit).action != 999 ? (Creature) unit : customer[0];
			}
			return customer[0] != null;
		}, 20000);
		pick(customer[0]);
		MenuFormTest.key(KeyEvent.KEYCODE_ENTER);
		RestaurantScreen screen = waitFor(24);
		GameRun.screenshot(main, "dialog-customer");
		assertEquals(customer[0], game.seatManager.getCreatures(0).elementAt(screen.extraId));
		closeAndPlay();
	}

	/**
	 * The camera follows the creature, as the game's own callers set it; a frame that was looking
	 * under the cursor meanwhile undoes that, so it is set again until two ticks of the clock have kept it.
	 */
	private void pick(Creature creature) {
		for (int attempt = 0; attempt < 3 && (game.projection.currentTarget != creature || game.projection.mode != 1); attempt++) {
			game.projection.currentTarget = creature;
			game.projection.setMode(1);
			int tick = game.progress.values[4];
			GameRun.waitFor(() -> game.progress.values[4] > tick + 1, 5000);
		}
	}

	/** Select with the camera on a piece of furniture: the furniture's screen (kind 47) for its cell. */
	@Test
	public void furniturePicked() throws Exception {
		StageMap map = GameState.getStageMaps()[0];
		int at = 0;
		while (map.cells[at].equipment == null) {
			at++;
		}
		int[] place = map.cells[at].position;
		// The cell's middle in cells (GraphNode.CELL_SIZE steps each), and the camera point over it.
		float x = (place[2] * GraphNode.CELL_SIZE + place[4] % GraphNode.CELL_SIZE + Combatant.sizeScale[place[5]][0] * GraphNode.CELL_SIZE / 2f) / GraphNode.CELL_SIZE;
		float y = (place[3] * GraphNode.CELL_SIZE + place[4] / GraphNode.CELL_SIZE + Combatant.sizeScale[place[5]][1] * GraphNode.CELL_SIZE / 2f) / GraphNode.CELL_SIZE;
		IsoCamera.camera.set((x - y) * 30, (map.rowCount - x - y) * 15 + 15, 0);
		IsoCamera.focus.set(IsoCamera.camera);
		MenuFormTest.key(KeyEvent.KEYCODE_ENTER);
		RestaurantScreen screen = waitFor(47);
		assertEquals(at, screen.slotIndex);
		GameRun.screenshot(main, "dialog-furniture");
		closeAndPlay();
	}

	/** July at 15:00: the quarter's results (kind 56). */
	@Test
	public void quarterResults() throws Exception {
		game.progress.values[2] = 6;
		setTimeBefore(90);
		waitFor(56);
		GameRun.screenshot(main, "dialog-quarter");
		closeAndPlay();
	}

	/**
	 * March of the third year ends: at April 00:10 the year's income (kind 54) is the twelve months
	 * that ended, whatever the new April has booked, and closing it starts the clerks' year again;
	 * a year on, the dialog shows that year's twelve months.
	 */
	@Test
	public void yearIncome() throws Exception {
		RestaurantGame city = RestaurantGame.getInstance();
		int clerk = ((Integer) city.unlockedClerks.elementAt(0)).intValue();
		game.cooks[clerk].progress = 50;
		game.progress.values[1] = 2;
		for (int year = 0; year < 2; year++) {
			// March: its column is cleared for the month in the next frame, then the year's results are set.
			game.progress.values[2] = 2;
			city.stockHistory[0][0][2] = 1;
			GameRun.waitFor(() -> city.stockHistory[0][0][2] == 0, 5000);
			int sum = 0;
			for (int m = 0; m < 12; m++) {
				city.stockHistory[0][0][m] += 1000 * (m + 1 + year);
				sum += city.stockHistory[0][0][m];
			}
			game.progress.values[4] = game.progress.values[5] = 10800 - 20;
			RestaurantScreen screen = waitFor(54);
			assertEquals(sum, screen.amount);
			GameRun.screenshot(main, "dialog-income" + year);
			closeAndPlay();
			assertEquals(0, game.cooks[clerk].progress);
		}
	}

	/** The first leader instruction of the type. */
	static StoreEvent quest(int type) {
		StoreEvent event = null;
		for (int i = 0; event == null; i++) {
			event = GameState.getInstance().leaderInstructions[i].type == type ? GameState.getInstance().leaderInstructions[i] : null;
		}
		return event;
	}

	/** A renovation (leader instruction type 2) done: at 07:00 its result (kind 72), and the instruction moves on. */
	@Test
	public void renovationResult() throws Exception {
		StoreEvent event = quest(2);
		// What the start of the renovation chose (its screen, kind 62, records none): no event to show first (kind 86).
		event.ids = new int[0];
		event.state = 5;
		setTimeBefore(42);
		RestaurantScreen screen = waitFor(72);
		assertEquals(event.itemId, screen.dishes);
		GameRun.screenshot(main, "dialog-renovation");
		closeAndPlay();
		assertEquals(event.nextState, event.state);
	}

	/** A new store (leader instruction type 3) done: its screen (kind 73), and the store opens in the next slot with its map. */
	@Test
	public void newStoreOpens() throws Exception {
		StoreEvent event = quest(3);
		// Started from store slot 0 and due now.
		event.slotIndex = 0;
		event.remainingTicks = 0;
		event.state = 4;
		RestaurantScreen screen = waitFor(73);
		assertEquals(event.itemId, screen.dishes);
		GameRun.screenshot(main, "dialog-new-store");
		closeAndPlay();
		RestaurantGame city = RestaurantGame.getInstance();
		assertSame(game.allStores[event.targetIndex], city.restaurants[1]);
		assertEquals(2, city.openRestaurantCount);
		assertNotNull(GameState.getStageMaps()[1]);
	}

	/** An extension (leader instruction type 12) done: at 07:00 its screen (kind 75), and the store grows to its next size and map. */
	@Test
	public void extensionGrowsStore() throws Exception {
		StoreEvent event = quest(12);
		StoreState store = game.allStores[0];
		int menu = store.menuSet[0];
		int clerks = game.seatManager.getWaiting(0).size();
		event.stage = 0;
		event.state = 5;
		setTimeBefore(42);
		waitFor(75);
		GameRun.screenshot(main, "dialog-extension");
		closeAndPlay();
		assertEquals(1, store.extendNum);
		assertEquals(store.menuSizes[1], store.menuSet.length);
		assertEquals(menu, store.menuSet[0]);
		assertEquals(clerks, game.seatManager.getWaiting(0).size());
		GameRun.pause(2000);
		GameRun.screenshot(main, "dialog-extended");
	}

	/** A move (leader instruction type 4) done: at 07:00 its screen (kind 74), and the slot's store is the instruction's store, with the menu and the clerks. */
	@Test
	public void moveChangesStore() throws Exception {
		StoreEvent event = quest(4);
		int menu = game.allStores[0].menuSet[0];
		int clerks = game.seatManager.getWaiting(0).size();
		event.stage = 0;
		event.state = 5;
		setTimeBefore(42);
		waitFor(74);
		GameRun.screenshot(main, "dialog-move");
		closeAndPlay();
		StoreState store = RestaurantGame.getInstance().restaurants[0];
		assertSame(game.allStores[event.targetIndex], store);
		assertEquals(menu, store.menuSet[0]);
		assertEquals(clerks, game.seatManager.getWaiting(0).size());
	}

	/** The last month of the fifteenth year ends: the final results (kind 17), and the records are kept. */
	@Test
	public void endOfGame() throws Exception {
		game.progress.values[1] = 15;
		game.progress.values[2] = 2;
		game.progress.values[4] = 10800 - 4;
		waitFor(17);
		GameRun.screenshot(main, "dialog-end");
		closeAndPlay();
		assertEquals(1, game.saveData.values[9]);
	}
}
