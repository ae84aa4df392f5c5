package app.restaurant;

import app.calc.StageMap;

import java.util.Vector;

import app.calc.Creature;
import app.calc.MathUtil;
import app.data.GameState;
import app.data.KindRange;
import app.overlay.ButtonRenderer;
import app.shop.GameForm;
import app.shop.InputState;
import app.shop.RestaurantScreen;
import app.shop.Screen;
import ralrarex.android.input.ImageCache;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.KeyInput;
import ralrarex.android.ui.UiManager;

/**
 * The running city: the stores that are open, the clerks hired and the leader instruction in
 * progress.
 */
public final class RestaurantGame {
	private static RestaurantGame instance;
	/** The key that slides the store panel (digit 1); digits 2 to 4 show the stores of slots 0 to 2, digit 5 the leader instructions. */
	private static final int KEY_PANEL = 2;
	private static final int KEY_ORDERS = KEY_PANEL << 4;
	private static final int PANEL_HEIGHT = 54;

	/** The dish before and after the last cooking trial, for the screen that shows the change. */
	public static Dish dishBefore;
	public static Dish dishAfter;

	/** The open stores by slot (0..2); a slot without a store is null. */
	public StoreState[] restaurants = new StoreState[3];
	/** By store slot: the ticks between two customer arrivals (measureSeats). */
	public int[] arrivalTicks = new int[3];
	/** By store slot: how many customers its seats take (measureSeats). */
	public int[] seatCounts = new int[3];
	/** How many slots of restaurants hold a store. */
	public int openRestaurantCount;
	/**
	 * The state of the guest invitation (leader instruction type 5): 0 none, 1 started, 2 done and
	 * the guest is due, 3 the guest has come.
	 */
	public int pendingAction;
	/** The index of the leader instruction that pendingAction follows, or -1. */
	public int pendingInstruction = -1;
	/** The hired clerks (cooks indices, Integer), and those of them working in no store. */
	public Vector unlockedClerks = new Vector();
	public Vector benchClerks = new Vector();

	public static synchronized RestaurantGame getInstance() {
		if (instance == null) {
			instance = new RestaurantGame();
		}
		return instance;
	}

	/** Moves the guest invitation on; back at 0 no instruction is followed any more. */
	public void setPendingAction(int action) {
		pendingAction = action;
		if (action == 0) {
			pendingInstruction = -1;
		}
	}

	/** After the clerks have moved, each open store scores the kitchen it now has. */
	public void refreshClerkBelongs() {
		for (int i = 0; i < restaurants.length; i++) {
			if (restaurants[i] != null) {
				restaurants[i].updateServiceScore();
			}
		}
	}

	/** Keeps copies of a dish before and after cooking. */
	public static void captureStats(Dish source, Dish target) {
		if (dishBefore == null) {
			dishBefore = new Dish();
			dishAfter = new Dish();
		}
		Dish.copyDish(source, dishBefore);
		Dish.copyDish(target, dishAfter);
	}

	/** The store panel at the foot of the game screen: 0 closed, 1 sliding in, 2 open, 3 sliding out. */
	public static int panelState;
	/** How far the panel has slid in, in steps up to panelDuration. */
	public static int panelTimer;
	public static int panelDuration = 8;
	/** The height from a person's feet to the bar drawn over their head. */
	public static int headOffset = 48;

	/** Whether the chart of the stores' monthly results slides in after midnight. */
	public boolean chartEnabled = true;
	/** Each store's result (income less expenses) by month over the last twelve months: [store][0][month]. */
	public int[][][] stockHistory = new int[3][1][12];
	/** The least and the greatest result (in size) on the chart, which its bars are scaled between. */
	public int minRatio;
	public int maxRatio;
	/** What the foot of the game screen shows: 0 nothing, 1 the store panel. */
	public int menuState;
	/** The size of the store shown: its extension level plus one. */
	public int cachedTier;
	/** The most dishes the stores have sold in a year. */
	public int bestYearSales;
	/** Dishes sold by store, year (0 this, 1 the last) and month: {count, other count}. */
	public int[][][][] dishUsage = new int[3][2][12][2];
	public int[][][][] dishUsageAlt = new int[3][2][12][2];
	/** Customers seated by store and month of this year. */
	public int[][] seatedCustomers = new int[3][12];
	/** The month whose results the chart's column of the month holds. */
	public int month = -1;
	/** The stores' results of the same month a year ago, which that column held until the month began. */
	private int yearAgo;

	/** Adds to a store's result of the month; a new month's results start from 0. */
	public void addResult(int store, int amount) {
		GameState game = GameState.getInstance();
		if (month != game.progress.values[2]) {
			month = game.progress.values[2];
			yearAgo = 0;
			for (int i = 0; i < stockHistory.length; i++) {
				yearAgo += stockHistory[i][0][month];
				stockHistory[i][0][month] = 0;
			}
		}
		stockHistory[store][0][month] += amount;
	}

	/** Whether the store panel is out. */
	public static boolean isPopupOpen() {
		return panelState != 0;
	}

	/**
	 * The seats of a store's map in seatCounts (the most customers it takes at once), and the ticks
	 * between two arrivals in arrivalTicks: an hour (450 ticks) shared among the seats.
	 */
	void measureSeats(int slot, StageMap map) {
		int seats = 0;
		for (int i = 0; map != null && map.cells != null && i < map.cells.length; i++) {
			if (map.cells[i] != null && map.cells[i].equipment != null) {
				seats += Math.max(1, map.cells[i].equipment.width);
			}
		}
		seatCounts[slot] = seats;
		arrivalTicks[slot] = 450 / Math.max(1, seats);
	}

	/** The first part of a step: the stores' messages count down, their seats are counted, a new month's results start from 0. */
	public void prepareFrame() {
		GameState game = GameState.getInstance();
		for (int i = 0; i < restaurants.length; i++) {
			if (restaurants[i] != null) {
				restaurants[i].tickMessage();
				measureSeats(i, GameState.getStageMaps()[i]);
			}
		}
		addResult(0, 0);
		StoreState shown = restaurants[game.getActiveSlot()];
		cachedTier = shown == null ? 0 : shown.extendNum + 1;
	}

	/**
	 * The last part of a step: key 1 (the footer button) slides the store panel in or out, back
	 * slides it out, and while it is out keys 2 to 4 (its buttons) show the store of slot 0 to 2 and
	 * key 5 lists the leader instructions.
	 */
	public void updateFrame() {
		KeyInput keys = KeyInput.getInstance();
		if (keys.isPressed(KEY_PANEL) && (panelState == 0 || panelState == 2)) {
			panelState = panelState == 0 ? 1 : 3;
		}
		else if (keys.isAction(UiManager.ACTION_BACK) && panelState == 2) {
			panelState = 3;
		}
		if (panelState == 2) {
			for (int i = 0; i < restaurants.length; i++) {
				if (keys.isPressed(KEY_PANEL << (1 + i)) && restaurants[i] != null) {
					GameState.getInstance().setActiveSlot(i);
					GameState.getInstance().viewport.refresh();
				}
			}
			if (keys.isPressed(KEY_ORDERS)) {
				openOrders();
			}
		}
		if (panelState == 1 && ++panelTimer >= panelDuration) {
			panelState = 2;
		}
		else if (panelState == 3 && --panelTimer <= 0) {
			panelState = 0;
		}
		menuState = panelState == 0 ? 0 : 1;
	}

	/** Draws the message of the store shown, while it shows, under the top bar. */
	public void drawPanel(Canvas canvas) {
		StoreState shown = restaurants[GameState.getInstance().getActiveSlot()];
		if (shown != null && shown.messageTimer > 0) {
			canvas.setColor(Canvas.rgba(0, 0, 0, 160));
			canvas.fillRect(GameForm.originX, GameForm.topBarHeight, GameForm.viewWidth, 16);
			canvas.setRgb(255, 255, 255);
			canvas.drawAligned(shown.messageText, GameForm.originX + GameForm.viewWidth / 2, GameForm.topBarHeight + 2, 2);
		}
	}

	/** Draws the store panel as far as it has slid in: a button for each slot, the open stores by name. */
	public void draw(Canvas canvas) {
		if (panelState != 0) {
			UiManager ui = UiManager.getInstance();
			int height = PANEL_HEIGHT * panelTimer / panelDuration;
			int y = ui.getHeight() - height;
			canvas.setRgb(60, 100, 200);
			canvas.fillRect(0, y, ui.getWidth(), height);
			int width = ui.getWidth() / (restaurants.length + 1);
			canvas.setRgb(250, 225, 160);
			canvas.fillRect(restaurants.length * width + 3, y + 3, width - 6, PANEL_HEIGHT - 6);
			canvas.setRgb(30, 30, 30);
			canvas.drawAligned("\u5e97\u957f\u6307\u793a", restaurants.length * width + width / 2, y + 18, 2);
			if (panelState == 2) {
				ButtonRenderer.addButton(canvas, 3, restaurants.length * width + 3, y + 3, width - 6, PANEL_HEIGHT - 6, KEY_ORDERS, ImageCache.standard());
			}
			for (int i = 0; i < restaurants.length; i++) {
				canvas.setRgb(250, 240, 220);
				canvas.fillRect(i * width + 3, y + 3, width - 6, PANEL_HEIGHT - 6);
				canvas.setRgb(30, 30, 30);
				canvas.drawAligned(restaurants[i] == null ? "-" : restaurants[i].label, i * width + width / 2, y + 18, 2);
				if (panelState == 2) {
					ButtonRenderer.addButton(canvas, 3, i * width + 3, y + 3, width - 6, PANEL_HEIGHT - 6, KEY_PANEL << (1 + i), ImageCache.standard());
				}
			}
		}
	}

	/**
	 * Lists the leader instructions that can start (state 1) with their costs, while the store shown
	 * has none under way; the one chosen starts in that store (StoreEvent.tryStart), and its screen
	 * (createAction) follows, or a word that the money is short.
	 */
	private void openOrders() {
		GameState game = GameState.getInstance();
		int slot = game.getActiveSlot();
		Vector<StoreEvent> open = new Vector<StoreEvent>();
		StringBuilder answers = new StringBuilder();
		for (int i = 0; i < game.leaderInstructions.length; i++) {
			if (game.leaderInstructions[i].state == 4 && game.leaderInstructions[i].slotIndex == slot) {
				open.clear();
				answers.setLength(0);
				break;
			}
			if (game.leaderInstructions[i].state == 1) {
				open.add(game.leaderInstructions[i]);
				answers.append(game.leaderInstructions[i].title).append(' ').append(Screen.formatMoney("\u5143", game.leaderInstructions[i].cost)).append('\t');
			}
		}
		RestaurantScreen list = RestaurantScreen.forPair("\u5e97\u957f\u6307\u793a", answers + GameState.uiLabels[2]);
		InputState.getInstance().show(null, list);
		if (list.choiceResult >= 0 && list.choiceResult < open.size()) {
			StoreEvent event = open.elementAt(list.choiceResult);
			int result = event.tryStart(slot);
			RestaurantScreen next = result == 1 ? event.createAction() : result == 2 ? RestaurantScreen.createFromText("\u8d44\u91d1\u4e0d\u8db3\u3002") : null;
			if (next != null) {
				next.dishes = event.itemId;
				GameState.pushScreen(next);
			}
		}
	}

	/** Sets the chart's scale to the least and greatest result (in size) of the open stores. */
	public void updateStatsSummary() {
		minRatio = Integer.MAX_VALUE;
		maxRatio = 0;
		for (int i = 0; i < restaurants.length; i++) {
			for (int m = 0; restaurants[i] != null && m < 12; m++) {
				minRatio = Math.min(minRatio, Math.abs(stockHistory[i][0][m]));
				maxRatio = Math.max(maxRatio, Math.abs(stockHistory[i][0][m]));
			}
		}
		if (minRatio > maxRatio) {
			minRatio = 0;
		}
	}

	/** The stores' results over the twelve months that ended: the month under way counts as it was a year ago. */
	public int totalIncome() {
		int total = yearAgo;
		for (int i = 0; i < stockHistory.length; i++) {
			for (int m = 0; m < 12; m++) {
				total += m != month ? stockHistory[i][0][m] : 0;
			}
		}
		return total;
	}

	/** The year's work of the hired clerks starts again from 0. */
	public void resetClerkProgress() {
		GameState game = GameState.getInstance();
		for (int i = 0; i < unlockedClerks.size(); i++) {
			game.cooks[((Integer) unlockedClerks.elementAt(i)).intValue()].progress = 0;
		}
	}

	/** The season's tastes: each open store's liking of each generation of customers changes by -3 to 3. */
	public void rollMenuItems() {
		for (int i = 0; i < restaurants.length; i++) {
			if (restaurants[i] != null) {
				for (int g = 0; g < restaurants[i].adjustments.length; g++) {
					restaurants[i].adjustments[g] = MathUtil.randomIndex(7) - 3;
				}
				restaurants[i].computeAttractions(i);
			}
		}
	}

	/** Hires clerk (a cooks index) onto the bench: it works in no store until it is placed. */
	public void addClerk(int clerk) {
		GameState.getInstance().cooks[clerk].restaurantIndex = -1;
	}

	/** A recruit joins: it counts as activated (hired, and saved so), and the stores' clerks are assigned again with it. */
	public void recruitClerk(Farm clerk) {
		clerk.markActivated();
		StoreState.assignClerks();
	}

	// Members the creatures (app.calc.Creature) use.

	/** The rating bounds of each creature kind (Creature.kind: 0 customer, 1 clerk). */
	public KindRange[] kindRanges = { new KindRange(0, 100), new KindRange(0, 100) };
	/** The changes the stores logged, oldest first, at most 20: {store, notice, id, old value, new value}. */
	public Vector changeLog = new Vector();

	/** Logs a change of a store (Notice kinds). */
	public void logChange(int store, int notice, int id, int oldValue, int newValue) {
		changeLog.addElement(new int[] { store, notice, id, oldValue, newValue });
		if (changeLog.size() > 20) {
			changeLog.removeElementAt(0);
		}
	}

	/** The frames of the markers a payment (Creature state 28) and a show (state 32) put up. */
	public static int iconFrame = 0;
	public static int iconValue = 0;
	/** The song the day plays once a store opens (Creature command 36). */
	public int daySong = 1;
	/** The game's speed level (0 to 2); levelParams[level][3] is the frame length of a clerk's pose 17. */
	public int level;
	public static int[][] levelParams = {{0, 0, 0, 4}, {0, 0, 0, 3}, {0, 0, 0, 2}};
	/** How the customers' gauges show: 3 shows the bar without the face. */
	public int displayMode;
	/** Customers seated in all stores since the game began. */
	public int saleCount;
	/** The clerk the next recipe trial is prepared with (Creature command 50). */
	public Creature recipeClerk;

	/** The research a clerk thinks about (Creature.takeIdleTurn): the row it chose last, -1 none. */
	public int lastChoice = -1;
	/** The research theme (searchAreas index), its row, and the dialog it opens when a row is complete. */
	public int currentLevel;
	public int selectedRow;
	public boolean busy;
	public int dialogState;
	public int pauseTimer;
	public int activeSlot;
	/** Research finds by clerk (Farm.extraC): {kind 0 ingredient / 1 dish / 2 money, id or amount}. */
	public Vector actionQueue = new Vector();
	/** Finds counted by kind: ingredients, dishes, money. */
	public int[] actionCounts = new int[3];
	/** The two research bubbles: the researcher's name and the find, each with its timer. */
	public String[] bubbleTexts = {"", ""};
	public int[] bubbleTimers = new int[2];
	/** Progress marks of the research slots (Farm.extraB). */
	public int[] clerkProgressB = new int[3];
	public int[] clerkProgressC = new int[3];
	public int[] clerkProgressD = new int[3];
	/** Progress a research step adds to its row, before the skill bonus. */
	public static int routeLimit = 100;
	/** The popup font of research progress, and the icon {image, layout, frame} of a completed row. */
	public static int[] priceSteps = {0, 0, 0, 11};
	public static int[] bonusTable = {115, 20, 0};

	/** The phase of the store panel (0 hidden); its slide starts again. */
	public static void setPhase(int phase) {
		panelState = phase;
		panelTimer = 0;
	}

	/**
	 * A clerk who has worked up to its next level (every 10000 experience) advances the course it
	 * trains in, up to level 5.
	 */
	public void processClerkLevelUp(Creature clerk) {
		Farm farm = GameState.getInstance().cooks[clerk.formation];
		if (farm.currentJob == null) {
			return;
		}
		int reached = farm.jobLevels[farm.currentJob.itemId];
		if (reached < 5 && farm.experience / 10000 >= reached) {
			farm.advanceJob(reached);
		}
	}

	/**
	 * A clerk finished a job (0 performing, 1 serving, 2 cooking, 3 at the cashier, 4 clearing a
	 * table): it gains the experience of ten frames of work, up to its cap.
	 */
	public void applyBonus(int job, Creature clerk) {
		Farm farm = GameState.getInstance().cooks[clerk.formation];
		farm.experience = GameState.min(farm.experience + Creature.growthStep * 10, farm.category * 10000);
	}

	/** Remembers the clerk the next recipe trial is made with. */
	public void setupRecipeClerk(Creature clerk) {
		recipeClerk = clerk;
	}

	/** Shows tip {@code id}: its event text, once. */
	public void startTip(int id) {
		GameState game = GameState.getInstance();
		if (!game.hasSeen(id)) {
			game.startScenario(id, null, null);
		}
	}

	/**
	 * Records a customer's step in its store (Creature, Combatant): 0 seated, 1 ordered, 2 finished
	 * eating, 3 paid. A payment counts in the store's month (dishUsage: the portions and the
	 * customer); an order and a meal give the clerks of post kind (1 hall, 2 kitchen) the
	 * experience the meal scores (Dish.calcCreatureScore, 0 to 7000), each up to its cap.
	 */
	public static void applyClerkEffect(int kind, Creature customer) {
		GameState game = GameState.getInstance();
		StoreState store = getInstance().restaurants[customer.groupIndex];
		if (kind == 3) {
			int[] month = getInstance().dishUsage[customer.groupIndex][0][game.progress.values[2]];
			for (int i = 0; i < customer.orders.size(); i++) {
				int[] order = (int[]) customer.orders.elementAt(i);
				if (order[0] != -1) {
					month[0] += order[1];
				}
			}
			month[1]++;
		}
		if (kind != 1 && kind != 2) {
			return;
		}
		int[] clerks = kind == 1 ? store.clerkHall : store.clerkKitchen;
		int gain = Dish.calcCreatureScore(customer);
		for (int i = 0; i < clerks.length; i++) {
			if (clerks[i] != -1) {
				Farm farm = game.cooks[clerks[i]];
				farm.experience = GameState.min(farm.experience + gain, farm.category * 10000);
			}
		}
	}
}
