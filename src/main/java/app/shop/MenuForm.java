package app.shop;

import java.io.IOException;
import java.util.Arrays;

import app.calc.StageMap;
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
import ralrarex.android.storage.SaveStore;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.SaveParser;

/**
 * The screen that the boot opens (GameState.panel): the game's menu over its picture, image 0 of
 * its sprite set. Its entry starts the game screen on a new game.
 */
public final class MenuForm extends Screen {
	/** The entries: a new game, the ranking. */
	private static final String[] ENTRIES = { "\u65b0\u6e38\u620f", "\u6392\u884c\u699c" };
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
		else if (keys.isPressed(UiManager.KEY_SELECT) && ENTRIES[entry].equals("\u6392\u884c\u699c")) {
			controller.addTask(null, new RankForm());
		}
		else if (keys.isPressed(UiManager.KEY_SELECT)) {
			newGame();
			controller.open(new GameForm());
		}
		return true;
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
		ItemBase[][] tables = { game.cabinets, game.shelves, game.cooks, game.items, game.spriteSets, game.ingredients, game.facilities, game.jobs,
				game.units, game.shops, game.counters, game.promotions, game.guests, game.workers, game.quests, game.scenarios };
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
		RestaurantGame city = RestaurantGame.getInstance();
		StoreState store = game.tables[0];
		city.restaurants = new StoreState[] { store, null, null };
		city.openRestaurantCount = 1;
		game.seatManager.reset();
		// The map is in its slot while it is parsed: the camera places its nodes by the slot.
		StageMap map = new StageMap(0);
		Arrays.fill(GameState.getWaiters(), null);
		GameState.getWaiters()[0] = map;
		ResourceArchive maps = new ResourceArchive(SaveStore.load(1, 4));
		map.parseMapData(new String(DataIo.readAll(maps.open(store.titles[store.extendNum] + ".gmap")), "UTF-8"), store);
		maps.close();
		game.setActiveSlot(0);
		store.computeAttractions(0);
		StoreState.assignClerks();
		for (int i = 0, slot = 0; i < game.counters.length && slot < store.menuSet.length; i++) {
			if (game.counters[i] != null && game.counters[i].hasFlag(1)) {
				Dish.placeInSlot(store, slot++, game.counters[i]);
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
			int y = 150 + i * 28;
			canvas.setColor(i == entry ? Canvas.rgb(200, 200, 255) : Canvas.rgb(230, 225, 210));
			canvas.fillRect(60, y, 120, 22);
			ButtonRenderer.addButton(canvas, 1, 60, y, 120, 22, ENTRY_ID | i, ImageCache.standard());
			if (i == entry) {
				drawCursor();
			}
			canvas.setRgb(30, 30, 30);
			canvas.drawAligned(ENTRIES[i], 120, y + 4, 2);
		}
	}

	@Override
	public String toString() {
		return "MenuForm";
	}
}
