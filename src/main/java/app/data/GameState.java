package app.data;

import java.io.IOException;
import java.util.Vector;

import app.calc.BattleAi;
import app.calc.Creature;
import app.calc.IsoCamera;
import app.calc.SceneData;
import app.calc.StageMap;
import app.calc.Trajectory;
import app.event.GameEvent;
import app.restaurant.BuildingData;
import app.restaurant.Dish;
import app.restaurant.Equipment;
import app.restaurant.Farm;
import app.restaurant.Food;
import app.restaurant.ItemBase;
import app.restaurant.ItemData;
import app.restaurant.Quest;
import app.restaurant.QuestData;
import app.restaurant.Recipe;
import app.restaurant.RestaurantGame;
import app.restaurant.RewardData;
import app.restaurant.Skill;
import app.restaurant.StageData;
import app.restaurant.StoreEvent;
import app.restaurant.StoreState;
import app.restaurant.UnitData;
import app.restaurant.VisitorType;
import app.shop.GameForm;
import app.shop.InputState;
import app.shop.InterviewForm;
import app.shop.MenuForm;
import app.shop.RestaurantScreen;
import app.shop.Screen;
import ralrarex.android.c.DeviceInfo;
import ralrarex.android.storage.SaveStore;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.KeyInput;
import ralrarex.android.ui.SpriteLayout;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.SaveParser;
import ralrarex.android.util.TextUtils;
import ralrarex.server.config.ServerConfig;

/**
 * The game's data and the services its screens share.
 */
public final class GameState {
	/** The texts of the licence check and the boot: server error, refused, no connection, ... */
	public static String[] labelTable = {
		"A server error has occurred.",
		"Authentication failed. Please use the account you used to purchase the app and check your signal.",
		"Enable wireless connections and check your signal.",
		"Authentication failed. Please use the account you used to purchase the app and check your signal.",
		"Authentication failed.",
		"Please use the account you used to purchase the app and check your signal.",
		"Authenticating...",
		"Error",
	};
	/** The soft key labels: none, OK, back. */
	public static String[] uiLabels = { "", "\u786e\u5b9a", "\u8fd4\u56de" };

	/** The defaults of a save record. */
	public static int[] initialStates = new int[16];
	public static int[] initialValues = new int[16];
	public static long[] initialCounters = new long[8];
	public static String[] initialNames = { "", "", "", "", "", "", "", "", "", "", "", "" };
	public static byte[][] initialBlobs = { {}, {}, {}, {} };

	private static GameState instance;

	/** The key input that InputState hands each frame's keys to. */
	public KeyInput keyInput = KeyInput.getInstance();
	/** The system record: settings, slot stamps and names, the error log (names[10]), records. */
	public SaveParser saveData;
	/** The game being played, or null before one is loaded. */
	public SaveParser progress;
	/** The device, as the error report names it. */
	public String platform = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE;
	/** The dialog sprites; null until they are loaded. */
	public SpriteSet boardScreen;

	private GameState() {
		initData();
	}

	public static synchronized GameState getInstance() {
		if (instance == null) {
			instance = new GameState();
			instance.seatManager = BattleAi.getInstance();
			instance.projection = IsoCamera.getInstance();
			instance.trajectory = new Trajectory();
		}
		return instance;
	}

	/** Whether the action (2 is back) was raised in this frame. */
	public static boolean isActionRaised(int action) {
		return KeyInput.getInstance().isAction(action);
	}

	/** A fresh system record: volume 3, every save and suspend slot empty. */
	public void initData() {
		saveData = new SaveParser(initialStates, initialValues, initialCounters, initialNames, initialBlobs);
		saveData.values[3] = 3;
		saveData.values[6] = saveData.values[7] = saveData.values[11] = saveData.values[12] = -1;
	}

	/** Writes the system record (record 0 of store 0). */
	public void save() throws IOException {
		SaveStore.open(0).setRecord(0, saveData.toBytes());
	}

	/** Whether the screen is the one on top. */
	public boolean isCurrentScene(Screen screen) {
		return InputState.getInstance().current() == screen;
	}

	/** The tables of the text archive, one row a line (BootForm loads them). */
	public Equipment[] commonChips;
	public Equipment[] changeChips;
	public Farm[] cooks;
	public QuestData[] clerkJobs;
	public Skill[] skills;
	public ItemData[] furnitureParts;
	public UnitData[] facilities;
	public BuildingData[] guestTypes;
	public VisitorType[] generations;
	public StoreState[] allStores;
	public RewardData[] layoutItems;
	public Dish[] menuDishes;
	public Quest[] recipes;
	public Food[] foodTypes;
	public StageData[] searchAreas;
	public StoreEvent[] leaderInstructions;
	public Recipe[] scenarios;
	/** The texts of the events (evtmsgs.txt) by event id; <0> and <1> stand for its two arguments. */
	public String[] eventMessages;
	/** The sheet of the common map chips (the other chips' icons are spriteSheet7's). */
	public SpriteSet guestScreen;
	/** The staff and customers of the open stores. */
	public BattleAi seatManager;

	/** The maps of the open stores by store slot; null where a slot holds no store. */
	private final StageMap[] stageMaps = new StageMap[3];
	/** How many news the foot keeps, and the steps each shows while more wait. */
	private static final int NEWS_KEPT = 20;
	private static final int NEWS_STEPS = 300;
	private final int[] scenePoint = new int[2];
	/** The ids of the events started in this game. */
	private final java.util.BitSet startedEvents = new java.util.BitSet();

	/** A new game starts with no event seen and no scene waiting. */
	public void clearEvents() {
		startedEvents.clear();
		scheduledEvents.removeAllElements();
	}

	public static int min(int a, int b) {
		return a < b ? a : b;
	}

	public static int max(int a, int b) {
		return a > b ? a : b;
	}

	/** The value kept within lo..hi. */
	public static int clamp(int value, int lo, int hi) {
		return value < lo ? lo : value > hi ? hi : value;
	}

	public static StageMap[] getStageMaps() {
		return getInstance().stageMaps;
	}

	/** Shows a screen on top of the tasks until it ends, so that screens show in the order they are pushed. */
	public static void pushScreen(RestaurantScreen screen) {
		InputState.getInstance().show(null, screen);
	}

	/** Takes money (progress.amounts[0]); category names what it went on (3 leader instructions, 4 recruiting). */
	public void spendMoney(int amount, int category) {
		progress.amounts[0] -= amount;
	}

	/** Whether event id has been started in this game. */
	public boolean hasSeen(int id) {
		return startedEvents.get(id);
	}

	/**
	 * Starts event id: it counts as seen, and its text shows with firstArg and secondArg in place
	 * of <0> and <1> until the player closes it.
	 */
	public void startScenario(int id, String firstArg, String secondArg) {
		startedEvents.set(id);
		if (eventMessages != null && id < eventMessages.length) {
			String text = TextUtils.replace(eventMessages[id], "<0>", firstArg == null ? "" : firstArg);
			text = TextUtils.replace(text, "<1>", secondArg == null ? "" : secondArg);
			text = TextUtils.replace(text, "<br>", "\n");
			pushScreen(RestaurantScreen.forPair(text, uiLabels[1]));
		}
	}

	/** Runs a script: the event that each group names first starts in turn, with the script's texts. */
	public void runScript(int[][] script, String firstArg, String secondArg, int flag, int param) {
		for (int i = 0; i < script.length; i++) {
			startScenario(script[i][0], firstArg, secondArg);
		}
	}

	/** The running game screen (GameForm sets itself here); null while no game runs. */
	public GameForm viewport;
	/** The store slot (0..2) whose map is on screen. */
	private int activeSlot;

	public int getActiveSlot() {
		return activeSlot;
	}

	public void setActiveSlot(int slot) {
		activeSlot = slot;
	}

	/** The camera of the floor shown. */
	public IsoCamera projection;
	/** Clock ticks per step (450 a game hour): from 10 to 21 o'clock, from 21 to 24, from 0 to 6 and from 6 to 10. */
	public static int daySpeed = 1;
	public static int eveningSpeed = 3;
	public static int nightSpeed = 9;
	public static int morningSpeed = 3;
	/** Camera places on the map: x [10] and y [4] look at the middle of a floor, x [0] at the middle of a floor's first size. */
	public static int[] cameraAnchors = { -90, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/** The strip at the top of the game screen, its canvas, and what it shows (-1: to be drawn again). */
	public Image buttonImage;
	public Canvas canvas;
	public int lastYear;
	public int lastMonth;
	public int lastHour;
	public int lastMinute;
	public int lastRating;
	public int lastCounter;
	public int lastTick;
	public long lastMoney;
	/** The scenes waiting to run (SceneData: id the scene, tileX/tileY where, label its text, groupId the scene flag, linkId the steps left). */
	public Vector scheduledEvents = new Vector();
	/**
	 * The effects on screen: {type, x, y, image, layout, frame, variant, age, duration}, a frame of
	 * boardScreen.frames[layout] drawn from images[image] at x, y (view pixels) for duration steps
	 * (0: until removed).
	 */
	public Vector effects = new Vector();
	/** The news texts (news.txt by id: the number of lines, the text, the label), and the news shown at the foot, newest last. */
	public int[] rowCounts;
	public String[] nameList;
	public String[] labelList;
	private final Vector news = new Vector();
	private int newsSteps;
	/** The sprites of this drawing pass: {kind, id, sortY, image, layout, frame, x, y, flip, palette}. */
	private final Vector drawList = new Vector();

	/** The number with its digits in groups of three. */
	public static String formatNumber(long value) {
		String digits = Long.toString(Math.abs(value));
		StringBuilder text = new StringBuilder(value < 0 ? "-" : "");
		for (int i = 0; i < digits.length(); i++) {
			if (i > 0 && (digits.length() - i) % 3 == 0) {
				text.append(',');
			}
			text.append(digits.charAt(i));
		}
		return text.toString();
	}

	/**
	 * Draws the digits of the number's size (at least minDigits, 0 in front) in the digit font of
	 * boardScreen.frames[font] (frames 0 to 9): ending at x for anchor 4, centred on x for 2,
	 * else starting at x.
	 */
	public void drawDigits(Canvas canvas, int font, long value, int x, int y, int minDigits, int anchor) {
		drawDigits(boardScreen, canvas, font, value, x, y, minDigits, anchor);
	}

	private static void drawDigits(SpriteSet sheet, Canvas canvas, int font, long value, int x, int y, int minDigits, int anchor) {
		SpriteLayout digits = sheet.frames[font];
		StringBuilder text = new StringBuilder(Long.toString(Math.abs(value)));
		while (text.length() < minDigits) {
			text.insert(0, '0');
		}
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width += digits.width(text.charAt(i) - '0');
		}
		int left = anchor == 4 ? x - width : anchor == 2 ? x - width / 2 : x;
		for (int i = 0; i < text.length(); i++) {
			digits.drawRow(canvas, left, y, sheet.images, text.charAt(i) - '0');
			left += digits.width(text.charAt(i) - '0');
		}
	}

	/** Starts a drawing pass: the sprites queued before are let go. */
	public void prepareDraw() {
		drawList.removeAllElements();
	}

	/**
	 * Queues a sprite for drawLayers at x, y (view pixels), by sortY (further back first): kinds 1
	 * and 2 are the customer and the clerk of that index on the floor shown, drawn in the palette;
	 * kind 3 is a map chip, id its Equipment (itemId, plus 100 for a common chip), drawn whole from its
	 * icon; kind 14 is a dish, frame id * 4 + frame (the quarter eaten) of frames[layout]; the
	 * rest draw frame of boardScreen.frames[layout] from images[image]. Sprites not lit fade at
	 * night by the view's overlay alpha.
	 */
	public void queueDrawCommand(int kind, int id, int sortY, int image, int layout, int frame, int x, int y, boolean lit, int palette) {
		drawList.addElement(new int[] { kind, id, sortY, image, layout, frame, x, y, lit ? 1 : 0, palette });
	}

	/**
	 * Draws the sprites queued since prepareDraw and lets them go: for the background in the order
	 * queued (the floor is queued from the back), else by sortY.
	 */
	public void drawLayers(Canvas canvas, boolean background) {
		Vector order = new Vector(drawList);
		if (!background) {
			java.util.Collections.sort(order, new java.util.Comparator() {
				public int compare(Object a, Object b) {
					return ((int[]) a)[2] - ((int[]) b)[2];
				}
			});
		}
		for (int i = 0; i < order.size(); i++) {
			int[] d = (int[]) order.elementAt(i);
			if (d[0] == 1 || d[0] == 2) {
				Vector people = d[0] == 1 ? seatManager.getCreatures(activeSlot) : seatManager.getWaiting(activeSlot);
				((Creature) people.elementAt(d[1])).draw(canvas, d[6], d[7], d[9]);
				continue;
			}
			canvas.setBlend(1, d[8] == 1 ? 255 : viewport.getOverlayAlpha(), 0);
			if (d[0] == 3) {
				Image icon = (d[1] < 100 ? changeChips[d[1]] : commonChips[d[1] - 100]).getIcon();
				canvas.drawImage(icon, d[6] - icon.getWidth() / 2, d[7] - icon.getHeight());
			}
			else {
				boardScreen.frames[d[4]].draw(canvas, d[6], d[7], boardScreen.images[d[3]], d[0] == 14 ? d[1] * 4 + d[5] : d[5]);
			}
			canvas.setBlend(0, 255, 0);
		}
		drawList.removeAllElements();
	}

	/** Draws the effects whose type is in the mask (bit 1 << type); the negotiation draws its bubbles and markers (12 and 13). */
	public void drawFlags(Canvas canvas, int mask) {
		for (int i = 0; i < effects.size(); i++) {
			int[] e = (int[]) effects.elementAt(i);
			if ((mask & 1 << e[0]) != 0 && (e[0] == 12 || e[0] == 13)) {
				drawNegotiationEffect(canvas, e);
			} else if ((mask & 1 << e[0]) != 0 && e[3] < 0) {
				drawTextEffect(canvas, e);
			} else if ((mask & 1 << e[0]) != 0) {
				boardScreen.frames[e[4]].draw(canvas, e[1], e[2], boardScreen.images[e[3]], e[5]);
			}
		}
	}

	/** One step of the effects whose type is in the mask: they age, and those past their duration go. */
	public void updateEffects(int mask) {
		for (int i = effects.size() - 1; i >= 0; i--) {
			int[] e = (int[]) effects.elementAt(i);
			if ((mask & 1 << e[0]) != 0 && ++e[7] >= e[8] && e[8] > 0) {
				effects.removeElementAt(i);
			}
		}
	}

	/** Adds news id (news.txt: its name and text) with arg in place of <0>; it shows at the foot of the game screen. */
	public void postNews(int id, String arg) {
		news.addElement(nameList[id] + ": " + TextUtils.replace(labelList[id], "<0>", arg == null ? "" : arg));
		if (news.size() > NEWS_KEPT) {
			news.removeElementAt(0);
		}
	}

	/** One step of the world around the stores: the news at the foot moves on to the next after NEWS_STEPS. */
	public void updateWorld() {
		if (news.size() > 1 && ++newsSteps >= NEWS_STEPS) {
			news.removeElementAt(0);
			newsSteps = 0;
		}
	}

	/** Draws the news showing in the line above the footer bar over y, the top of the foot of the game screen. */
	public void drawBottomBar(Canvas canvas, int y) {
		if (!news.isEmpty()) {
			canvas.setColor(Canvas.rgba(0, 0, 0, 150));
			canvas.fillRect(0, y - GameForm.footerHeight - 16, UiManager.getInstance().getWidth(), 16);
			canvas.setRgb(255, 255, 255);
			canvas.drawString((String) news.firstElement(), 4, y - GameForm.footerHeight - 15);
		}
	}

	/** Whether a scenario's condition holds: every group {index, least} has progress.values[index] at least least; an empty one never holds. */
	public boolean checkCondition(int[][] condition) {
		boolean holds = condition.length > 0;
		for (int i = 0; i < condition.length; i++) {
			holds &= progress.values[condition[i][0]] >= condition[i][1];
		}
		return holds;
	}

	/** The scenario of the id (events.txt, indexed by id). */
	public Recipe findScene(int id) {
		return scenarios[id];
	}

	/** Runs a scene at the tile x, y of the floor shown: the camera goes there, its text shows with label, then its script runs. */
	public void runScene(Recipe scene, int x, int y, String label) {
		IsoCamera.gridToScreenFlat(activeSlot, x, y, scenePoint);
		IsoCamera.camera.set(scenePoint[0], scenePoint[1], 0);
		IsoCamera.focus.set(IsoCamera.camera);
		projection.clampCamera();
		startScenario(scene.itemId, label, null);
		runScript(scene.outputGroups, label, null, x, y);
	}

	/** Writes the game being played to the auto-save slot (record 3 of store 0); with stamp the slot's stamp, name and value go to the system record too. */
	public void autoSave(boolean stamp) throws IOException {
		if (stamp) {
			saveGame(3);
		}
		else {
			writeGame(3);
		}
	}

	/**
	 * Writes the game being played to a record of store 0 (1 and 2 the save slots, 3 and 4 the
	 * suspend slots), and its stamp (today's date), name (the game's date) and value (the money)
	 * to the system record (maps: save slot s at values[6+s], names[2+s], names[4+s]; suspend
	 * slot s at values[11+s], names[6+s], names[8+s]). The auto-save (3) keeps the best funds first.
	 */
	public void saveGame(int record) throws IOException {
		// The game's name (progress.notes[0]) is the name its slot shows: the game's date.
		progress.notes[0] = (progress.values[1] + 1) + "\u5e74" + (progress.values[2] + 1) + "\u6708";
		if (record == 3) {
			updateRecords();
		}
		writeGame(record);
		int slot = record >= 3 ? record - 3 : record - 1;
		boolean suspend = record >= 3;
		saveData.values[(suspend ? 11 : 6) + slot] = progress.numbers[1] * 100 * 100 + progress.numbers[2] * 100 + progress.numbers[3];
		saveData.notes[(suspend ? 6 : 2) + slot] = progress.notes[0];
		saveData.notes[(suspend ? 8 : 4) + slot] = Screen.formatMoney("\u5143", progress.amounts[0]);
		save();
	}

	/** The record: progress stamped with today's date, the world (tables, stores, maps, people, camera, events) in its blob 0. */
	private void writeGame(int record) throws IOException {
		java.util.Calendar today = java.util.Calendar.getInstance();
		progress.numbers[1] = today.get(java.util.Calendar.YEAR);
		progress.numbers[2] = today.get(java.util.Calendar.MONTH) + 1;
		progress.numbers[3] = today.get(java.util.Calendar.DAY_OF_MONTH);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		RestaurantGame city = RestaurantGame.getInstance();
		ItemBase[][] rows = rowTables();
		for (int i = 0; i < rows.length; i++) {
			for (int j = 0; j < rows[i].length; j++) {
				if (rows[i][j] instanceof Farm) {
					((Farm) rows[i][j]).writeState(out);
				}
				else if (rows[i][j] instanceof Dish) {
					((Dish) rows[i][j]).writeState(out);
				}
				else if (rows[i][j] instanceof Food) {
					((Food) rows[i][j]).writeState(out);
				}
				else if (rows[i][j] instanceof StoreEvent) {
					((StoreEvent) rows[i][j]).saveState(out);
				}
				else if (rows[i][j] instanceof BuildingData) {
					DataIo.writeInt(out, ((BuildingData) rows[i][j]).state);
				}
				else if (rows[i][j] != null) {
					rows[i][j].save(out);
				}
			}
		}
		for (int i = 0; i < city.restaurants.length; i++) {
			DataIo.writeInt(out, java.util.Arrays.asList(allStores).indexOf(city.restaurants[i]));
		}
		DataIo.writeInt(out, city.pendingAction);
		DataIo.writeInt(out, city.pendingInstruction);
		for (int i = 0; i < city.stockHistory.length; i++) {
			for (int m = 0; m < 12; m++) {
				DataIo.writeInt(out, city.stockHistory[i][0][m]);
			}
		}
		for (int i = 0; i < stageMaps.length; i++) {
			if (city.restaurants[i] != null) {
				stageMaps[i].save(out);
			}
		}
		seatManager.writeState(out);
		projection.save(out);
		DataIo.writeInt(out, startedEvents.cardinality());
		for (int id = startedEvents.nextSetBit(0); id >= 0; id = startedEvents.nextSetBit(id + 1)) {
			DataIo.writeInt(out, id);
		}
		DataIo.writeInt(out, scheduledEvents.size());
		for (int i = 0; i < scheduledEvents.size(); i++) {
			((SceneData) scheduledEvents.elementAt(i)).write(out);
		}
		progress.blobs[0] = out.toByteArray();
		SaveStore.open(0).setRecord(record, progress.toBytes());
	}

	/** Whether a record of store 0 holds a game (its stamp in the system record is set). */
	public boolean hasGame(int record) {
		return saveData.values[record >= 3 ? 8 + record : 5 + record] != -1;
	}

	/** Takes up the game of a record of store 0 as writeGame wrote it: progress and the world. */
	public void loadGame(int record) throws IOException {
		progress = new SaveParser(initialStates, initialValues, initialCounters, initialNames, initialBlobs);
		progress.parse(SaveStore.open(0).getRecord(record));
		java.io.InputStream in = new java.io.ByteArrayInputStream(progress.blobs[0]);
		RestaurantGame city = RestaurantGame.getInstance();
		ItemBase[][] rows = rowTables();
		for (int i = 0; i < rows.length; i++) {
			for (int j = 0; j < rows[i].length; j++) {
				if (rows[i][j] instanceof Farm) {
					((Farm) rows[i][j]).readState(in);
				}
				else if (rows[i][j] instanceof Dish) {
					// The price bounds that a new game works out are not saved: they are worked out again.
					((Dish) rows[i][j]).reset();
					((Dish) rows[i][j]).readState(in);
				}
				else if (rows[i][j] instanceof Food) {
					((Food) rows[i][j]).readState(in);
				}
				else if (rows[i][j] instanceof StoreEvent) {
					((StoreEvent) rows[i][j]).loadState(in);
				}
				else if (rows[i][j] instanceof BuildingData) {
					((BuildingData) rows[i][j]).state = DataIo.readInt(in);
				}
				else if (rows[i][j] != null) {
					rows[i][j].load(in);
				}
			}
		}
		city.openRestaurantCount = 0;
		for (int i = 0; i < city.restaurants.length; i++) {
			int store = DataIo.readInt(in);
			city.restaurants[i] = store < 0 ? null : allStores[store];
			city.openRestaurantCount += store < 0 ? 0 : 1;
		}
		city.pendingAction = DataIo.readInt(in);
		city.pendingInstruction = DataIo.readInt(in);
		for (int i = 0; i < city.stockHistory.length; i++) {
			for (int m = 0; m < 12; m++) {
				city.stockHistory[i][0][m] = DataIo.readInt(in);
			}
		}
		city.month = progress.values[2];
		seatManager.reset();
		java.util.Arrays.fill(stageMaps, null);
		for (int i = 0; i < stageMaps.length; i++) {
			if (city.restaurants[i] != null) {
				// The map is in its slot while it is parsed: the camera places its nodes by the slot.
				stageMaps[i] = new StageMap(i);
				stageMaps[i].load(in);
			}
		}
		StoreState.assignClerks();
		seatManager.readState(in);
		seatManager.refreshAll();
		// The maps' customers and seats are found again among the creatures just read.
		for (int i = 0; i < stageMaps.length; i++) {
			if (stageMaps[i] != null) {
				stageMaps[i].setEntitiesForMap(i);
			}
		}
		projection.load(in);
		startedEvents.clear();
		for (int i = DataIo.readInt(in); i > 0; i--) {
			startedEvents.set(DataIo.readInt(in));
		}
		scheduledEvents.removeAllElements();
		for (int i = DataIo.readInt(in); i > 0; i--) {
			SceneData scene = new SceneData();
			scene.read(in);
			scheduledEvents.addElement(scene);
		}
	}

	/** Opens a store in a slot of RestaurantGame.restaurants, or opens it again at its new size: its map (the .gmap of its size) in the slot, and its attractions. */
	public void openStore(int slot, StoreState store) throws IOException {
		RestaurantGame city = RestaurantGame.getInstance();
		city.restaurants[slot] = store;
		city.openRestaurantCount = 0;
		for (int i = 0; i < city.restaurants.length; i++) {
			city.openRestaurantCount += city.restaurants[i] != null ? 1 : 0;
		}
		// The map is in its slot while it is parsed: the camera places its nodes by the slot.
		stageMaps[slot] = new StageMap(slot);
		ResourceArchive maps = new ResourceArchive(SaveStore.load(1, 4));
		stageMaps[slot].parseMapData(new String(DataIo.readAll(maps.open(store.titles[store.extendNum] + ".gmap")), "UTF-8"), store);
		maps.close();
		store.computeAttractions(slot);
	}

	/** The tables whose rows change in a game, in the order a saved game holds them. */
	public ItemBase[][] rowTables() {
		return new ItemBase[][] { commonChips, changeChips, cooks, clerkJobs, skills, furnitureParts, facilities, guestTypes, generations, allStores, layoutItems, menuDishes,
				recipes, foodTypes, searchAreas, leaderInstructions, scenarios };
	}

	/**
	 * Pays an expense of a store (a negative amount is income): the money and the store's result
	 * of the month change by it. Category names what it went on (-1 the monthly rent).
	 */
	public void addExpense(int amount, int store, int category) {
		progress.amounts[0] -= amount;
		RestaurantGame.getInstance().addResult(store, -amount);
	}

	/** The easing curves of the furniture's swaying parts (Combatant.initSway); isBusy() while an edit is under way. */
	public Trajectory trajectory;

	/**
	 * The season of the month (progress.values[2], 0 January): 0 spring (March to May), 1 summer,
	 * 2 autumn, 3 winter (December to February). Map chips take their season's look
	 * (Equipment.getPower) and customers their season's lines.
	 */
	public int getPeriodIndex() {
		return ((progress.values[2] + 1) / 3 + 3) % 4;
	}

	/** The texts of talk.txt, of manual.txt and of sysmsgs.txt, by index (BootForm loads them). */
	public static String[] talkTexts;
	public String[] manualTexts;
	public String[] systemMessages;
	/**
	 * The sprite sets of store 1's records 1, 5, 7 and 9 to 12, and the main screen's set
	 * (resourceGroups[1][13]). The creatures draw their gauge from uiSprites (5), their bodies with
	 * bodySprites' frames (9), from its images (clerks) or spriteSheet10's (customers); the
	 * negotiation (InterviewForm) draws from toolScreen (11); the game screen draws its HUD from
	 * graphics (12).
	 */
	public SpriteSet panelScreen;
	public SpriteSet uiSprites;
	public SpriteSet spriteSheet7;
	public SpriteSet bodySprites;
	public SpriteSet spriteSheet10;
	public SpriteSet toolScreen;
	public SpriteSet graphics;
	public SpriteSet mainScreen;
	/** The main screen's motions that stand still and those that play over and over. */
	public static int[] stoppedMotions = { 0 };
	public static int[] loopedMotions = { 1 };
	/** The screen that the boot opens; its sprite set is loaded by the boot. */
	public MenuForm panel = new MenuForm();
	/** The shipped records kept in memory, by store and record (record 13 of store 1: the main screen's sprite set). */
	public static byte[][][] resourceGroups = { null, new byte[14][] };

	static {
		try {
			resourceGroups[1][13] = SaveStore.load(1, 13);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** What went wrong with the last request to the server that failed. */
	private String connectionStatus = "";

	/** Whether there is a system record (record 0 of store 0); where there is, it is read into saveData. */
	public boolean hasSaveData() throws IOException {
		SaveStore store = SaveStore.open(0);
		if (store.recordCount() == 0 || store.recordSize(0) == 0) {
			return false;
		}
		saveData.parse(store.getRecord(0));
		return true;
	}

	/**
	 * The rows of a table at the index of their itemId, in an array of the same type that is at
	 * least size long; an index no row has stays null.
	 */
	public Object[] toIndexedArray(Object[] rows, int size) {
		for (int i = 0; i < rows.length; i++) {
			size = Math.max(size, ((ItemBase) rows[i]).itemId + 1);
		}
		Object[] indexed = (Object[]) java.lang.reflect.Array.newInstance(rows.getClass().getComponentType(), size);
		for (int i = 0; i < rows.length; i++) {
			indexed[((ItemBase) rows[i]).itemId] = rows[i];
		}
		return indexed;
	}

	/** Asks the game's server for its version: the answer is "OK", then the version, a line each. */
	public byte[] fetchVersionInfo(String id, String data) throws IOException {
		try {
			return DeviceInfo.request(ServerConfig.baseUrl + "&ver=111&id=" + id + "&data=" + data, null, false);
		}
		catch (IOException e) {
			connectionStatus = e.getMessage() != null ? e.getMessage() : e.toString();
			throw e;
		}
	}

	public String getConnectionStatus() {
		return connectionStatus;
	}

	// Members the creatures (app.calc.Creature) use.

	/** Draws a frame of a sprite with all its pieces from the one image. */
	public static void drawSprite(Canvas canvas, int x, int y, SpriteLayout layout, Image image, int frame) {
		layout.draw(canvas, x, y, image, frame);
	}

	/** Draws a number as drawDigits does, in the digit font of the interface sprites (uiSprites.frames[font]). */
	public void drawNumber(Canvas canvas, int font, long value, int x, int y, int minDigits, int anchor) {
		drawDigits(uiSprites, canvas, font, value, x, y, minDigits, anchor);
	}

	/**
	 * An event a creature raises (a quest visitor ordering): the camera goes to that customer on
	 * its floor and follows it, and the event's text shows.
	 */
	public static void post(GameEvent event) {
		GameState game = getInstance();
		Vector customers = game.seatManager.getCreatures(event.storeIndex);
		for (int i = 0; i < customers.size(); i++) {
			Creature customer = (Creature) customers.elementAt(i);
			if (customer.id == event.customerId) {
				game.setActiveSlot(event.storeIndex);
				game.projection.currentTarget = customer;
				game.projection.setMode(1);
			}
		}
		game.startScenario(event.id, null, null);
	}

	/** Steps a creature's marker (command 38) stays on the floor. */
	public static int markerSteps = 12;

	/** Marker 14 (a performance): frame of layout shown over the floor of the store, at the top of the view. */
	public void addMarker(int store, int layout, int frame) {
		addMarkerEffect(14, store, layout, frame, GameForm.originX + GameForm.viewWidth / 2, GameForm.topBarHeight + 24);
	}

	/** Marker 15 (a payment): frame of layout at x, y of the floor of the store. */
	public void addMarkerRange(int store, int layout, int frame, int x, int y) {
		addMarkerEffect(15, store, layout, frame, x, y);
	}

	/** Marker 16 (a clerk vanishing): frame of layout at x, y of the floor of the store. */
	public void addMarkerPath(int store, int layout, int frame, int x, int y) {
		addMarkerEffect(16, store, layout, frame, x, y);
	}

	/** Marker 17 (a clerk appearing): frame of layout at x, y of the floor of the store. */
	public void addMarkerArea(int store, int layout, int frame, int x, int y) {
		addMarkerEffect(17, store, layout, frame, x, y);
	}

	/** Markers show only on the floor shown, and only where the board sheet has the sprite; the map pass draws them (drawFlags). */
	private void addMarkerEffect(int type, int store, int layout, int frame, int x, int y) {
		if (store == activeSlot && layout < boardScreen.frames.length && boardScreen.frames[layout] != null) {
			effects.addElement(new int[] { type, x, y, layout, layout, frame, 0, 0, markerSteps });
		}
	}

	/** The bill a customer pays (command 39): +total rises at the top of the view of the store. */
	public void flashText(int total, int store, int x) {
		addTextEffect(7, store, -1, -1, 1, 0, total, x < 0 ? GameForm.originX + GameForm.viewWidth / 2 : x, GameForm.topBarHeight + 12, 0, -1000, 30);
	}

	/** A bill paid back (command 39 with its last value set): -total. */
	public void flashRefund(int total, int store, int x) {
		addTextEffect(7, store, -1, -1, 1, 0, -total, x < 0 ? GameForm.originX + GameForm.viewWidth / 2 : x, GameForm.topBarHeight + 12, 0, -1000, 30);
	}

	/**
	 * A speech bubble (Creature.attackAt): line of textTable[category], width pixels wide, over the
	 * creature of that unit number (Creature.frame) and side, yPos above its feet, from delay steps
	 * on for 40 steps.
	 */
	public void addBurstEffect(int store, int delay, int yPos, int side, int category, int line, int width, int unit) {
		int[] e = addTextEffect(6, store, side, unit, category, line, width, 0, yPos, 0, 0, 40);
		e[7] = -delay;
	}

	/** The store's highlight line (Creature.startEffect) in place of the one it showed, at the top of the view. */
	public void replaceHighlight(int store, int delay, int duration, int category, int line, int width) {
		for (int i = effects.size() - 1; i >= 0; i--) {
			int[] e = (int[]) effects.elementAt(i);
			if (e[0] == 6 && e.length > 9 && e[9] == store && e[11] == -1) {
				effects.removeElementAt(i);
			}
		}
		int[] e = addTextEffect(6, store, 0, -1, category, line, width, GameForm.originX + GameForm.viewWidth / 2, GameForm.topBarHeight + 24, 0, 0, duration);
		e[7] = -delay;
	}

	/** A clerk's new level (Creature.update): "Lv" and the level over the clerk of that unit number. */
	public void addGlowEffect(int store, int unit, int level) {
		addTextEffect(6, store, 1, unit, -2, level, 0, 0, 48, 0, -500, 30);
	}

	/**
	 * A research find (Creature.applyEffect): kind 0 a food, 1 a dish (value its id), 2 money (the
	 * amount), rising from the middle of the view with speed vy and pull ay (thousandths of a
	 * pixel a step), in the view's font (the digit font is for numbers only).
	 */
	public void addPopupText(int font, int vy, int ay, int kind, int value) {
		int[] e = addTextEffect(7, activeSlot, -1, -1, 2, kind, value, GameForm.originX + GameForm.viewWidth / 2, GameForm.topBarHeight + GameForm.viewHeight / 2, 0, vy, 30);
		e[18] = ay;
	}

	/** A completed research row (Creature.applyEffect): frame of boardScreen's layout drifts up from y over steps steps. */
	public void addDriftingIcon(int image, int layout, int frame, int y, int steps) {
		effects.addElement(new int[] { 8, GameForm.originX + GameForm.viewWidth / 2, GameForm.topBarHeight + GameForm.viewHeight / 2 + y, image, layout, frame, 0, 0, steps });
	}

	/**
	 * A text effect: {type, x, y, -1, -1, 0, 0, age, duration, store, side, unit, what, a, b,
	 * x and y in thousandths, vy, ay}; unit -1 places it at x, y, else over that creature.
	 */
	private int[] addTextEffect(int type, int store, int side, int unit, int what, int a, int b, int x, int y, int vx, int vy, int duration) {
		int[] e = { type, x, y, -1, -1, 0, 0, 0, duration, store, side, unit, what, a, b, x * 1000, y * 1000, vy, 0 };
		effects.addElement(e);
		return e;
	}

	/** Moves a text effect one step and draws it (for the floor shown only). */
	private void drawTextEffect(Canvas canvas, int[] e) {
		if (e[7] < 0 || e[9] != activeSlot) {
			return;
		}
		e[16] += e[17];
		e[17] += e[18];
		int x = e[1];
		int y = e[16] / 1000;
		if (e[11] != -1) {
			Vector people = e[10] == 0 ? seatManager.getCreatures(e[9]) : seatManager.getWaiting(e[9]);
			Creature creature = null;
			for (int i = 0; i < people.size(); i++) {
				if (((Creature) people.elementAt(i)).frame == e[11]) {
					creature = (Creature) people.elementAt(i);
				}
			}
			if (creature == null) {
				return;
			}
			x = creature.position[0];
			y = creature.position[1] - e[2] + (e[16] - e[2] * 1000) / 1000;
		}
		String text;
		if (e[12] == -2) {
			text = "Lv" + e[13];
		} else if (e[12] == 1) {
			text = (e[14] < 0 ? "" : "+") + Screen.formatMoney("\u5143", e[14]);
		} else if (e[12] == 2) {
			text = e[13] == 0 ? foodTypes[e[14]].label : e[13] == 1 ? menuDishes[e[14]].label : Screen.formatMoney("\u5143", e[14]);
		} else {
			text = Creature.textTable[e[12]][e[13]];
		}
		int width = Math.max(e[12] >= 0 ? e[14] : 0, canvas.getFont().measureWidth(text)) + 8;
		canvas.setColor(Canvas.rgba(255, 255, 255, 220));
		canvas.fillRect(x - width / 2, y - 16, width, 16);
		canvas.setRgb(0, 0, 0);
		canvas.drawAligned(text, x, y - 15, 2);
	}

	// The records that the ranking (RankForm) shows, kept in the system record: the best clear score
	// (saveData.amounts[1]) and the most money a game held by its clear in year 15 (amounts[2]),
	// each with the name of the game that set it (names[0] and names[1]).

	/** The score the game being played clears with: its money (0 with no game). */
	public long getPoints() {
		return progress == null ? 0 : progress.amounts[0];
	}

	/** The best clear score. */
	public long getMoney() {
		return saveData.amounts[1];
	}

	/** The money of the game being played that counts for the best funds: until its clear (progress.values[14]), else 0. */
	public long getTotalScore() {
		return progress == null || progress.values[14] != 0 ? 0 : progress.amounts[0];
	}

	/** The best funds by year 15. */
	public long getBestScore() {
		return saveData.amounts[2];
	}

	/** Keeps the money of the game being played as the best funds where it is more (autoSave's stamp saves it). */
	public void updateRecords() {
		if (getTotalScore() > getBestScore()) {
			saveData.amounts[2] = getTotalScore();
			saveData.notes[1] = progress.notes[0];
		}
	}

	/** At the clear: the money of the game is its clear score, kept where it is the best, and counts for the best funds. */
	public void recordClear() {
		if (getPoints() > getMoney()) {
			saveData.amounts[1] = getPoints();
			saveData.notes[0] = progress.notes[0];
		}
		if (getPoints() > getBestScore()) {
			saveData.amounts[2] = getPoints();
			saveData.notes[1] = progress.notes[0];
		}
	}

	/** Draws a panel of w x h with the title in its head, centred on the 240 x 240 area moved by dx, dy. */
	public void drawNamedPanel(Canvas canvas, int w, int h, int dx, String title, int dy) {
		int x = 120 - w / 2 + dx;
		int y = 120 - h / 2 + dy;
		canvas.setRgb(60, 100, 200);
		canvas.fillRect(x, y, w, h);
		canvas.setRgb(250, 240, 220);
		canvas.fillRect(x + 2, y + 17, w - 4, h - 19);
		canvas.setRgb(255, 255, 255);
		canvas.drawAligned(title, x + w / 2, y + 1, 2);
	}

	// Members the recruiting negotiation (app.shop.InterviewForm) uses.

	/** The negotiation running (InterviewForm sets itself here), which draws its reply bubbles and markers. */
	public InterviewForm negotiation;
	/** How far above its sprite's feet a reply bubble of the negotiation shows, and how far a marker. */
	public static int bubbleOffsetY = 76;
	public static int markerOffsetY = 44;
	/** The image (toolScreen) of the marker that a reaction to a throw puts up. */
	public static int markerImage = 15;
	/** The paths of the effects by type, {dx, dy} a step, the last one held: a marker (13) hops up and settles. */
	public static int[][][] layouts = new int[14][][];

	static {
		layouts[13] = new int[][] { { 0, 0 }, { 0, -4 }, { 0, -7 }, { 0, -9 }, { 0, -10 }, { 0, -10 }, { 0, -9 }, { 0, -8 } };
	}

	/** Draws a box from x1, y1 to x2, y2: the ground of the negotiation's panel. */
	public void drawPanelBox(Canvas canvas, int x1, int y1, int x2, int y2) {
		canvas.setRgb(240, 228, 205);
		canvas.fillRect(x1, y1, x2 - x1, y2 - y1);
		canvas.setRgb(200, 180, 150);
		canvas.drawRect(x1, y1, x2 - x1 - 1, y2 - y1 - 1);
	}

	/** Lets go of the effects whose type is in the mask (bit 1 << type). */
	public void removeEffectsOfType(int mask) {
		for (int i = effects.size() - 1; i >= 0; i--) {
			if ((mask & 1 << ((int[]) effects.elementAt(i))[0]) != 0) {
				effects.removeElementAt(i);
			}
		}
	}

	/** A reply bubble (12) over the negotiation's candidate (sprite 1): word of reply, width pixels wide, for 40 steps, blinking in its last ten. */
	public void addBlinkEffect(int reply, int word, int width) {
		effects.addElement(new int[] { 12, 0, 0, reply, word, width, 1, 0, 40 });
	}

	/** A marker (13): image of toolScreen hops up from the negotiation's candidate (sprite 1), drifting a pixel a step in direction (-1 left, 1 right), for 20 steps. */
	public void addCounterEffect(int image, int direction) {
		effects.addElement(new int[] { 13, 0, direction, image, 1, 0, 0, 0, 20 });
	}

	/**
	 * Has the negotiation draw a bubble or a marker as far as its age has taken it: a bubble shows
	 * (e[1] 0), in its last ten steps only every other pair of steps (e[1] -1); a marker is at step
	 * e[1] of its path, e[5] ten thousandths of a pixel aside.
	 */
	private void drawNegotiationEffect(Canvas canvas, int[] e) {
		if (e[0] == 12) {
			e[1] = e[8] - e[7] > 10 || e[7] / 2 % 2 == 0 ? 0 : -1;
			negotiation.drawEvent(canvas, e);
		} else {
			e[1] = e[7];
			e[5] = e[2] * e[7] * 10000;
			negotiation.drawMarker(canvas, e);
		}
	}
}
