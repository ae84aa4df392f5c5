package app.shop;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import app.data.GameState;
import app.overlay.ButtonRenderer;
import app.restaurant.BuildingData;
import app.restaurant.Dish;
import app.restaurant.ItemBase;
import app.restaurant.RestaurantGame;
import app.restaurant.RewardData;
import app.restaurant.StoreState;
import app.restaurant.VisitorType;
import ralrarex.android.input.ImageCache;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.SaveParser;

/**
 * The screen that the boot opens (GameState.panel): the game's menu over its picture, image 0 of
 * its sprite set. Its entries start the game screen on a new game or on a saved one, and send
 * save data, and the ranking opens over them.
 */
public final class MenuForm extends Screen {
	/** The entries: a new game, continuing a saved game, sending save data, the ranking. */
	private static final String[] ENTRIES = { "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u53d1\u9001\u5b58\u6863\u6570\u636e", "\u6392\u884c\u699c" };
	private static final int ENTRY_ID = 0x2000000;
	/** A new game starts in the first year's April (month 3), at 07:00 (tick 3150), with this money. */
	public static int startMonth = 3;
	public static int startTick = 7 * 450;
	public static long startMoney = 300000;

	/** The screen's sprite set (record 6 of store 1), which BootForm loads. */
	public SpriteSet sprite;

	/** The entry the menu opens on (Creature command 55 names it). */
	public int entry;

	public MenuForm() {
		super(1);
	}

	/** Opens the menu on top of the screens running, on the entry. */
	public void open(int entry) {
		this.entry = entry;
		InputState.getInstance().addTask(null, this);
	}

	@Override
	public boolean update() throws IOException {
		if (keys.isRepeat(UiManager.KEY_UP | UiManager.KEY_LEFT)) {
			entry = (entry + ENTRIES.length - 1) % ENTRIES.length;
		}
		else if (keys.isRepeat(UiManager.KEY_DOWN | UiManager.KEY_RIGHT)) {
			entry = (entry + 1) % ENTRIES.length;
		}
		else if (keys.isPressed(UiManager.KEY_SELECT) && entry == 0) {
			newGame();
			controller.open(new GameForm());
		}
		else if (keys.isPressed(UiManager.KEY_SELECT) && entry == 1) {
			continueGame();
		}
		else if (keys.isPressed(UiManager.KEY_SELECT) && entry == 2) {
			controller.addTask(null, new SaveSendForm());
		}
		else if (keys.isPressed(UiManager.KEY_SELECT) && entry == 3) {
			controller.addTask(null, new RankForm());
		}
		return true;
	}

	/** The records of store 0 that hold a game: the save slots 1 and 2, the suspend slots 3 and 4. */
	private Vector<Integer> savedGames() {
		Vector<Integer> records = new Vector<Integer>();
		for (int record = 1; record <= 4; record++) {
			if (game.hasGame(record)) {
				records.add(record);
			}
		}
		return records;
	}

	/** Continues a saved game: the player picks one of the slots that hold one, or goes back. */
	private void continueGame() throws IOException {
		Vector<Integer> records = savedGames();
		StringBuilder names = new StringBuilder();
		for (int record : records) {
			int slot = record >= 3 ? record - 3 : record - 1;
			int at = record >= 3 ? 6 + slot : 2 + slot;
			names.append(record >= 3 ? "\u4e2d\u65ad" : "\u5b58\u6863").append(slot + 1).append(' ').append(game.saveData.notes[at]).append(' ')
					.append(game.saveData.notes[at + 2]).append('\t');
		}
		if (records.isEmpty()) {
			return;
		}
		RestaurantScreen which = RestaurantScreen.forPair("\u7ee7\u7eed\u54ea\u4e2a\u6e38\u620f?", names + GameState.uiLabels[2]);
		controller.show(null, which);
		if (which.choiceResult < records.size()) {
			game.loadGame(records.elementAt(which.choiceResult));
			controller.open(new GameForm());
		}
	}

	/**
	 * Sets up a new game: its record (GameState.progress), every table's rows as a new game has
	 * them, and the first store open with its map, the clerks hired from the start (the cooks of
	 * flag 1), the dishes of flag 1 on its menu and the guests it draws.
	 */
	private void newGame() throws IOException {
		game.progress = new SaveParser(GameState.initialStates, GameState.initialValues, GameState.initialCounters, GameState.initialNames,
				GameState.initialBlobs);
		game.progress.values[2] = startMonth;
		game.progress.values[4] = game.progress.values[5] = startTick;
		game.progress.amounts[0] = startMoney;
		ItemBase[][] tables = { game.commonChips, game.changeChips, game.cooks, game.clerkJobs, game.skills, game.furnitureParts, game.facilities, game.guestTypes,
				game.generations, game.layoutItems, game.menuDishes, game.recipes, game.foodTypes, game.searchAreas, game.leaderInstructions, game.scenarios };
		for (int i = 0; i < tables.length; i++) {
			for (int j = 0; j < tables[i].length; j++) {
				ItemBase row = tables[i][j];
				if (row instanceof VisitorType) {
					((VisitorType) row).resetState();
				}
				else if (row instanceof RewardData) {
					((RewardData) row).resetState();
				}
				else if (row instanceof BuildingData) {
					// A guest type comes from the start where its flag 1 is set, as VisitorType.resetState does.
					((BuildingData) row).state = 0;
					if (row.hasFlag(1)) {
						row.reset();
					}
				}
				else if (row != null) {
					row.reset();
				}
			}
		}
		StoreState.initAll();
		game.clearEvents();
		RestaurantGame city = RestaurantGame.getInstance();
		StoreState store = game.allStores[0];
		city.restaurants = new StoreState[3];
		city.openRestaurantCount = 0;
		game.seatManager.reset();
		Arrays.fill(GameState.getStageMaps(), null);
		game.openStore(0, store);
		game.setActiveSlot(0);
		StoreState.assignClerks();
		for (int i = 0, slot = 0; i < game.menuDishes.length && slot < store.menuSet.length; i++) {
			if (game.menuDishes[i] != null && game.menuDishes[i].hasFlag(1)) {
				Dish.placeInSlot(store, slot++, game.menuDishes[i]);
			}
		}
	}

	@Override
	public int getFocus(int key, int fallback) {
		return (key & 0xff000000) == ENTRY_ID ? entry : fallback;
	}

	@Override
	public void setFocus(int key, int value) {
		if ((key & 0xff000000) == ENTRY_ID) {
			entry = value;
		}
		else {
			super.setFocus(key, value);
		}
	}

	@Override
	public void paint(Canvas canvas) {
		canvas.translate((display.getWidth() - 240) / 2, (display.getHeight() - 240) / 2);
		canvas.drawImage(sprite.images[0], 0, 0);
		for (int i = 0; i < ENTRIES.length; i++) {
			int y = 96 + i * 25;
			canvas.setColor(i == entry ? Canvas.rgb(200, 200, 255) : Canvas.rgb(230, 225, 210));
			canvas.fillRect(60, y, 120, 22);
			// Continuing shows grey while no game is saved.
			boolean none = i == 1 && savedGames().isEmpty();
			ButtonRenderer.addButton(canvas, 1, 60, y, 120, 22, ENTRY_ID | i, ImageCache.standard());
			if (i == entry) {
				drawCursor();
			}
			canvas.setRgb(none ? 150 : 30, none ? 150 : 30, none ? 150 : 30);
			canvas.drawAligned(ENTRIES[i], 120, y + 4, 2);
		}
	}

	@Override
	public String toString() {
		return "MenuForm";
	}
}
