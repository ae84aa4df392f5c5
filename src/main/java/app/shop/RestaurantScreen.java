package app.shop;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import app.calc.Creature;
import app.data.GameState;
import app.overlay.ButtonRenderer;
import app.restaurant.Farm;
import app.restaurant.RestaurantGame;
import app.restaurant.StoreEvent;
import app.restaurant.StoreState;
import app.restaurant.UnitData;
import ralrarex.android.input.ImageCache;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.TextUtils;

/**
 * The game's dialogs, a screen of type 4 of the kind its caller names. Kind 1 asks a question
 * with answers to choose from; the answer's index is left in choiceResult (0 the first, yes).
 * The other kinds build their text and answers from the data they show (init), and some act on
 * the answer (act, close).
 */
public final class RestaurantScreen extends Screen {
	private static final int OPTION_ID = 0x1000000;

	/** The index of the answer chosen, or -1 before one is; the last answer where the player went back. */
	public int choiceResult = -1;

	/** The leader instruction (StoreEvent id) that the screen reports on. */
	public int dishes = -1;
	/** The money the screen reports (the year's income, kind 54). */
	public int amount;
	/** The customer shown (kind 24): its place among the floor's customers, and its state. */
	public int extraId;
	public int cursor3;
	/** The clerk shown (kind 27), a cooks index. */
	public int selectedIndex;
	/** The creature that the looks of clerks and guests are drawn with outside the floor (ranking, effects). */
	public static Creature sharedState = new Creature();
	/** The furniture cell shown (kinds 47 and 48), a cell index of the floor. */
	public int slotIndex;
	/** The numbers the screen opens with: the time slider's (kind 3) lowest and highest hour; the event shown (kind 86). */
	public final int[] args;

	private final int kind;
	private String text = "";
	private String[] options = new String[0];
	private int cursor;
	/** The value that the time slider (kind 3) sets. */
	private int value;

	public RestaurantScreen(int kind, int... args) {
		super(4);
		this.kind = kind;
		this.args = args;
	}

	/** Whether the game behind shows dimmed: behind every dialog but the time slider, which is read with the map. */
	public boolean isDimmed() {
		return kind != 3;
	}

	/** A question with tab-separated answers. */
	public static RestaurantScreen forPair(String message, String options) {
		RestaurantScreen screen = new RestaurantScreen(1);
		screen.text = message;
		screen.options = options.split("\t");
		return screen;
	}

	/** A message, closed with its one answer (OK). */
	public static RestaurantScreen createFromText(String message) {
		return forPair(message, GameState.uiLabels[1]);
	}

	@Override
	public String toString() {
		return "RestaurantScreen:" + kind;
	}

	/**
	 * Builds the screen of its kind: 3 the time slider (the clock's daytime speed, GameState.daySpeed,
	 * between args[0] and args[1]); 23 the game's menu; 17 the final results; 24 a customer and 27
	 * a clerk picked on the map; 47 and 48 a furniture cell; 52 the choice of a store; 54 the year's
	 * income; 56 the quarter's results; 62, 72 to 75, 78 and 80 a leader instruction (dishes) and its
	 * store; 86 the event text args[0]. A kind not listed keeps the text it was made with.
	 */
	@Override
	public boolean init() throws IOException {
		super.init();
		String ok = GameState.uiLabels[1];
		RestaurantGame city = RestaurantGame.getInstance();
		StringBuilder lines = new StringBuilder();
		switch (kind) {
		case 3:
			value = GameState.clamp(GameState.daySpeed, args[0], args[1]);
			text = "\u65f6\u95f4\u7684\u901f\u5ea6";
			options = new String[] { "" };
			break;
		case 23:
			text = "\u83dc\u5355";
			options = new String[] { "\u4fdd\u5b58", "", "", "\u65f6\u95f4\u7684\u901f\u5ea6", GameState.uiLabels[2] };
			break;
		case 17:
			lines.append("\u6700\u7ec8\u6210\u7ee9\n\u7ecf\u8425\u4e86").append(game.progress.values[1]).append("\u5e74\n\u8d44\u91d1 ").append(formatMoney("\u5143", game.progress.amounts[0]));
			for (int i = 0; i < city.restaurants.length; i++) {
				if (city.restaurants[i] != null) {
					lines.append('\n').append(city.restaurants[i].label).append(' ').append(city.restaurants[i].subtitles[city.restaurants[i].extendNum]);
				}
			}
			text = lines.append("\n\u6765\u5ba2 ").append(city.saleCount).append("\u4eba").toString();
			break;
		case 24:
			Vector customers = game.seatManager.getCreatures(game.getActiveSlot());
			Creature customer = extraId >= 0 && extraId < customers.size() ? (Creature) customers.elementAt(extraId) : game.projection.currentTarget;
			text = "\u5ba2\u4eba\n" + (customer != null && customer.formation >= 0 ? game.guestTypes[customer.formation].name : "");
			break;
		case 27:
			Farm clerk = game.cooks[selectedIndex];
			lines.append(clerk.name).append("\nLv").append(clerk.level);
			for (int i = 0; i < Farm.attributeLabels.length && i < clerk.finalStats.length; i++) {
				lines.append(i % 2 == 0 ? "\n" : "  ").append(Farm.attributeLabels[i]).append(' ').append(clerk.finalStats[i]);
			}
			text = lines.toString();
			break;
		case 47:
		case 48:
			UnitData furniture = GameState.getStageMaps()[game.getActiveSlot()].cells[slotIndex].equipment;
			text = furniture != null ? furniture.name : "\u8fd9\u91cc\u4ec0\u4e48\u4e5f\u6ca1\u6709\u653e\u3002";
			break;
		case 52:
			text = "\u9009\u62e9\u5e97\u94fa";
			options = new String[game.allStores.length + 1];
			for (int i = 0; i < game.allStores.length; i++) {
				options[i] = game.allStores[i].label;
			}
			options[game.allStores.length] = GameState.uiLabels[2];
			break;
		case 54:
			text = "\u4eca\u5e74\u7684\u6536\u5165\n" + formatMoney("\u5143", amount);
			break;
		case 56:
			lines.append("\u672c\u5b63\u5ea6\u7684\u6210\u7ee9");
			for (int i = 0; i < city.restaurants.length; i++) {
				if (city.restaurants[i] != null) {
					int sum = 0;
					for (int m = 1; m <= 3; m++) {
						sum += city.stockHistory[i][0][(game.progress.values[2] + 12 - m) % 12];
					}
					lines.append('\n').append(city.restaurants[i].label).append(' ').append(formatMoney("\u5143", sum));
				}
			}
			text = lines.toString();
			break;
		case 62:
		case 72:
		case 73:
		case 74:
		case 75:
		case 78:
		case 80:
			StoreEvent event = game.leaderInstructions[dishes >= 0 ? dishes : 0];
			StoreState store = kind == 73 ? game.allStores[event.targetIndex] : city.restaurants[GameState.clamp(event.stage, 0, city.restaurants.length - 1)];
			text = event.title + "\n" + TextUtils.replace(event.description, "<br>", "\n") + (store != null ? "\n" + store.label : "");
			break;
		case 86:
			text = TextUtils.replace(game.eventMessages[args[0]], "<br>", "\n");
			break;
		default:
			break;
		}
		if (options.length == 0) {
			options = new String[] { ok };
		}
		label();
		return true;
	}

	/** The rows whose value the player sets with left and right: the slider's and the menu's volume. */
	private boolean isAdjustable(int row) {
		return kind == 3 && row == 0 || kind == 23 && row == 1;
	}

	/** The rows that show a value. */
	private void label() {
		if (kind == 3) {
			options[0] = "< " + value + " >";
		}
		else if (kind == 23) {
			options[1] = "\u97f3\u91cf < " + game.saveData.values[3] + " >";
			options[2] = "\u5feb\u8fdb " + (game.saveData.values[13] == 1 ? "\u5f00" : "\u5173");
		}
	}

	@Override
	public boolean update() throws IOException, InterruptedException {
		int step = keys.isRepeat(UiManager.KEY_LEFT) ? -1 : keys.isRepeat(UiManager.KEY_RIGHT) ? 1 : 0;
		if (step != 0 && isAdjustable(cursor)) {
			if (kind == 3) {
				value = GameState.clamp(value + step, args[0], args[1]);
			}
			else {
				Preferences.setVolume(GameState.clamp(game.saveData.values[3] + step, 0, 5));
			}
			label();
		}
		else if (keys.isRepeat(UiManager.KEY_UP | UiManager.KEY_LEFT)) {
			cursor = (cursor + options.length - 1) % options.length;
		}
		else if (keys.isRepeat(UiManager.KEY_DOWN | UiManager.KEY_RIGHT)) {
			cursor = (cursor + 1) % options.length;
		}
		else if (keys.isPressed(UiManager.KEY_SELECT)) {
			choiceResult = cursor;
			return act();
		}
		else if (keys.isAction(UiManager.ACTION_BACK)) {
			choiceResult = options.length - 1;
			return close();
		}
		return true;
	}

	/** The chosen row's action; false ends the screen. */
	private boolean act() throws IOException {
		if (kind == 3) {
			GameState.daySpeed = value;
		}
		else if (kind == 23 && cursor == 0) {
			String[] slots = { "\u5b58\u68631", "\u5b58\u68632" };
			for (int i = 0; i < slots.length; i++) {
				slots[i] += game.hasGame(1 + i) ? " " + game.saveData.notes[2 + i] : "";
			}
			RestaurantScreen where = forPair("\u4fdd\u5b58\u5230\u54ea\u91cc?", slots[0] + "\t" + slots[1] + "\t" + GameState.uiLabels[2]);
			controller.show(null, where);
			if (where.choiceResult < slots.length) {
				game.saveGame(1 + where.choiceResult);
				controller.show(null, createFromText("\u4fdd\u5b58\u4e86\u3002"));
			}
			return true;
		}
		else if (kind == 23 && cursor == 1) {
			Preferences.setVolume((game.saveData.values[3] + 1) % 6);
			label();
			return true;
		}
		else if (kind == 23 && cursor == 2) {
			game.saveData.values[13] = 1 - game.saveData.values[13];
			Preferences.apply(game.saveData.values[13]);
			label();
			return true;
		}
		else if (kind == 23 && cursor == 3) {
			display.raise(UiManager.ACTION_TIME);
		}
		return close();
	}

	/** The slots at the new size, the old ones kept, the new ones empty. */
	private static int[] grow(int[] slots, int size, int empty) {
		int[] grown = Arrays.copyOf(slots, size);
		Arrays.fill(grown, Math.min(slots.length, size), size, empty);
		return grown;
	}

	/** Ends the screen: the menu keeps its settings in the system record; the year's results start the clerks' year again; a leader instruction is paid for on its store's choice (52) or confirmation (62); a new store opens (73), a store moves (74) or grows (75). */
	private boolean close() throws IOException {
		if (kind == 23) {
			game.save();
		}
		else if (kind == 54) {
			RestaurantGame.getInstance().resetClerkProgress();
		}
		else if (kind == 52 || kind == 62) {
			// The store chosen (52) or the renovation confirmed (62): the instruction is paid for now
			// and acts on that store. Back, a store that it cannot act on (a new store that is open, a
			// move or extension of one that is not), or too little money withdraws it unpaid, offered again.
			StoreEvent event = game.leaderInstructions[dishes];
			List<StoreState> open = Arrays.asList(RestaurantGame.getInstance().restaurants);
			boolean chosen = kind == 62 || choiceResult < game.allStores.length && open.contains(game.allStores[choiceResult]) != (event.type == 3);
			if (chosen && event.cost <= game.progress.amounts[0]) {
				game.spendMoney(event.cost, 3);
				if (kind == 62) {
					// The renovation's options, none to choose from: it completes without an event text.
					event.ids = new int[0];
				}
				else if (event.type == 3) {
					event.targetIndex = choiceResult;
				}
				else {
					event.stage = open.indexOf(game.allStores[choiceResult]);
				}
			}
			else {
				open.get(event.slotIndex).actingLeaderInstructId = -1;
				event.slotIndex = -1;
				event.setState(1);
				if (chosen) {
					GameState.pushScreen(createFromText("\u8d44\u91d1\u4e0d\u8db3\u3002"));
				}
			}
		}
		else if (kind == 73) {
			// The new store opens in the first free slot.
			List<StoreState> open = Arrays.asList(RestaurantGame.getInstance().restaurants);
			StoreState store = game.allStores[game.leaderInstructions[dishes].targetIndex];
			if (open.indexOf(null) >= 0 && !open.contains(store)) {
				game.openStore(open.indexOf(null), store);
			}
		}
		else if (kind == 74) {
			// The store of the slot moves to the instruction's store: the menu goes with it, as far
			// as it fits, and the clerks of the slot; no customers are on the new floor yet.
			List<StoreState> open = Arrays.asList(RestaurantGame.getInstance().restaurants);
			int slot = GameState.clamp(game.leaderInstructions[dishes].stage, 0, 2);
			StoreState store = game.allStores[game.leaderInstructions[dishes].targetIndex];
			if (open.get(slot) != null && !open.contains(store)) {
				store.menuSet = grow(open.get(slot).menuSet, store.menuSizes[store.extendNum], 99);
				store.menuSetCount = grow(open.get(slot).menuSetCount, store.menuSizes[store.extendNum], 0);
				game.seatManager.getCreatures(slot).removeAllElements();
				game.openStore(slot, store);
				StoreState.assignClerks();
			}
		}
		else if (kind == 75) {
			// The store grows to its next size: its slots are kept and the new ones empty; it opens
			// again on the map of that size, with its clerks and no customers on it.
			int slot = GameState.clamp(game.leaderInstructions[dishes].stage, 0, 2);
			StoreState store = RestaurantGame.getInstance().restaurants[slot];
			if (store != null && store.extendNum + 1 < store.titles.length) {
				store.extendNum++;
				store.menuSet = grow(store.menuSet, store.menuSizes[store.extendNum], 99);
				store.menuSetCount = grow(store.menuSetCount, store.menuSizes[store.extendNum], 0);
				store.clerkKitchen = grow(store.clerkKitchen, store.kitchenSizes[store.extendNum], -1);
				store.clerkHall = grow(store.clerkHall, store.hallSizes[store.extendNum], -1);
				game.seatManager.getCreatures(slot).removeAllElements();
				game.openStore(slot, store);
				StoreState.assignClerks();
			}
		}
		else if (kind == 78) {
			// The recruit screen starts the negotiation for the instruction's clerk, as a task that
			// runs once the instruction has moved on (StoreEvent.complete).
			InterviewForm negotiation = new InterviewForm();
			negotiation.cook = game.leaderInstructions[dishes].targetIndex;
			negotiation.questIndex = dishes;
			controller.addTask(null, negotiation);
		}
		return false;
	}

	@Override
	public int getFocus(int key, int fallback) {
		return (key & 0xff000000) == OPTION_ID ? cursor : fallback;
	}

	@Override
	public void setFocus(int key, int value) {
		if ((key & 0xff000000) == OPTION_ID) {
			cursor = value;
		}
		else {
			super.setFocus(key, value);
		}
	}

	@Override
	public void paint(Canvas canvas) {
		canvas.translate((display.getWidth() - 240) / 2, (display.getHeight() - 240) / 2);
		String[] lines = text.split("\n");
		int[] frame = drawFrame(canvas, 200, 40 + lines.length * 16 + options.length * 20, "", 6, 6, 6);
		canvas.setRgb(30, 30, 30);
		for (int i = 0; i < lines.length; i++) {
			canvas.drawAligned(lines[i], 120, frame[4] + i * 16, 2);
		}
		int y = frame[4] + lines.length * 16 + 4;
		for (int i = 0; i < options.length; i++, y += 20) {
			canvas.setColor(i == cursor ? Canvas.rgb(200, 200, 255) : Canvas.rgb(230, 225, 210));
			canvas.fillRect(frame[7] + 20, y, frame[5] - frame[7] - 40, 18);
			ButtonRenderer.addButton(canvas, 1, frame[7] + 20, y, frame[5] - frame[7] - 40, 18, OPTION_ID | i, ImageCache.standard());
			if (i == cursor) {
				drawCursor();
			}
			canvas.setRgb(30, 30, 30);
			canvas.drawAligned(options[i], 120, y + 2, 2);
		}
	}
}
