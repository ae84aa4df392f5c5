/*
 * Runs the boot screen. initialize prepares save data and the loading art, then starts a
 * background thread whose run method moves a state number through a save check, an optional server
 * version fetch and the bulk load of game tables and sprite sheets into the shared game object.
 * update and paint run on the screen loop and read the state, progress counters and status text
 * that the thread writes, so these fields are how the thread reaches them. State 0 is the start, 1
 * is loading, 2 is the version fetch, 3 is failure, 4 is finished and 5 is the upgrade prompt.
 * update turns state 4 into opening the main panel or an upgrade prompt, and state 3 into an error
 * dialog with a report option.
 */
package app.shop;

import app.data.GameState;
import app.restaurant.BuildingData;
import app.restaurant.Dish;
import app.restaurant.Equipment;
import app.restaurant.Farm;
import app.restaurant.Food;
import app.restaurant.ItemData;
import app.restaurant.Quest;
import app.restaurant.QuestData;
import app.restaurant.Recipe;
import app.restaurant.RewardData;
import app.restaurant.Skill;
import app.restaurant.StageData;
import app.restaurant.StoreEvent;
import app.restaurant.StoreState;
import app.restaurant.UnitData;
import app.restaurant.VisitorType;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;

import ralrarex.android.storage.FileStore;
import ralrarex.android.storage.SaveStore;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.MessageBox;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.UiHelper;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.ScreenUtil;
import ralrarex.android.util.TextUtils;
import ralrarex.server.config.ServerConfig;

public final class BootForm extends Screen implements Runnable {
	/**
	 * One label-index pair per state, read by setState. Its six rows cover states 0 to 5, so any
	 * other state number fails with an index error.
	 */
	private static final int[][] stepIndices = { new int[2], new int[2],
			new int[2], new int[2], new int[2], new int[2] };
	/**
	 * Worker that executes run(). run clears this reference in its finally block whether loading
	 * succeeds or fails.
	 */
	private Thread loadThread;
	/**
	 * Remaining 50 ms linger ticks, set in run. paint draws trailing dots only while this is zero.
	 */
	private int waitTicks;
	/**
	 * Cycles from 0 to 15 in update and is reset by setState.
	 */
	private int frame;
	/**
	 * A 240 by 240 backdrop layer, built once in initialize and stretched over the display in
	 * paint.
	 */
	private Image canvas;
	private SpriteSet sprites;
	private int tick;
	/**
	 * Current boot stage. The load thread writes it, update writes 5, and paint and update read
	 * it.
	 */
	private int state;
	/**
	 * Progress numerator and denominator passed to drawLoading. run sets the total to 33 for the
	 * loading stage.
	 */
	private int progressStep;
	private int progressTotal;
	/**
	 * Message shown by update in state 3. run sets it just before switching to that state.
	 */
	private String statusText;
	/**
	 * Raw reply from fetchVersionInfo, null unless the version stage ran and succeeded. Its second
	 * newline-separated line is read as a version number.
	 */
	private byte[] serverResponse;
	/**
	 * Exception behind a failure, handed to SaveSendForm when the report key is pressed.
	 */
	private Exception loadError;
	private int dotLimit;
	/**
	 * Error dialog set in state 3. While it is set, update only polls and watches the report key.
	 */
	private RestaurantScreen dialog;

	public BootForm() {
		super(0);
	}

	/**
	 * Applies the progress labels for the new state before storing it, and restarts the frame
	 * counter. Both the load thread and update call this.
	 */
	private void setState(int newState) {
		int[] indices = stepIndices[newState];
		this.setProgressRange(GameState.uiLabels[indices[0]],
				GameState.uiLabels[indices[1]]);
		this.state = newState;
		this.frame = 0;
	}

	private void drawLoading(Canvas graphics, String text, int done, int total) {
		graphics.drawImage(this.sprites.images[0], 43.0F, 94.0F);
		this.sprites.animations[0].draw(graphics, 97.0F, 223.0F, this.sprites.images, 2);
		this.sprites.animations[0].draw(graphics, 56.0F, 142.0F, this.sprites.images, 0);
		this.sprites.animations[0].draw(graphics, 73.0F, 142.0F, this.sprites.images, 1);
		this.sprites.animations[0].draw(graphics, 166.0F, 142.0F, this.sprites.images, 3);
		this.sprites.animations[0].draw(graphics, 183.0F, 142.0F, this.sprites.images, 4);
		// The bar is skipped when total is zero, which is how the version stage shows text only.
		// Its width is done * 60 / total in integer pixels, so 11 of 33 steps gives 20 pixels.
		if (total > 0) {
			graphics.setColor(Canvas.rgb(64, 40, 50));
			graphics.fillRect(85.0F, 130.0F, done * 60 / total, 4.0F);
			graphics.setColor(Canvas.rgb(234, 63, 60));
			graphics.fillRect(85.0F, 129.0F, done * 60 / total, 1.0F);
			graphics.setColor(Canvas.rgb(235, 82, 80));
			graphics.fillRect(85.0F, 130.0F, done * 60 / total, 1.0F);
			graphics.setColor(Canvas.rgb(235, 110, 107));
			graphics.fillRect(85.0F, 131.0F, done * 60 / total, 1.0F);
			graphics.setColor(Canvas.rgb(237, 139, 138));
			graphics.fillRect(85.0F, 132.0F, done * 60 / total, 1.0F);
		}

		// The text is drawn twice, one pixel apart: a light copy below and dark lettering on top.
		graphics.setColor(Canvas.rgb(235, 195, 135));
		graphics.drawString(text, 83.0F, 108.0F);
		graphics.setColor(Canvas.rgb(15, 15, 15));
		graphics.drawString(text, 83.0F, 107.0F);
	}

	@Override
	public final int getMode(int a, int b) {
		return 0;
	}

	@Override
	public final void paint(Canvas graphics) {
		super.paint(graphics);
		// The background colour fills the whole display first, then the backdrop is stretched from
		// its 240 by 240 source to the display size.
		graphics.setColor(Canvas.rgb(70, 28, 142));
		graphics.fillRect(0.0F, 0.0F, this.display.getWidth(), this.display.getHeight());
		graphics.drawImage(this.canvas, 0, 0, this.display.getWidth(),
				this.display.getHeight(), 0, 0, 240, 240);
		// Centres the 240 by 240 drawing area, so on a 480 by 320 display the origin moves to
		// (120, 40).
		graphics.translate((this.display.getWidth() - 240) / 2,
				(this.display.getHeight() - 240) / 2);
		// States other than 1 and 2 draw only the backdrop.
		if (this.state != 0) {
			if (this.state == 1) {
				String text = ScreenUtil.convert("汉化组卖萌中");

				// Appends one dot for each multiple of 4 below dotLimit, so a limit of 13 adds
				// three dots (i = 4, 8, 12). No dots are added while the linger countdown runs.
				for (int i = 4; i < this.dotLimit && this.waitTicks == 0; i += 4) {
					text = text + ".";
				}

				this.drawLoading(graphics, text, this.progressStep,
						this.progressTotal);
			} else if (this.state == 2) {
				String text;
				if (!ScreenUtil.isEnglish()) {
					text = ScreenUtil.convert("认证中");
				} else {
					// English builds take the label from the shared table instead of the built-in
					// text.
					text = GameState.labelTable[6];
				}

				for (int i = 4; i < this.dotLimit && this.waitTicks == 0; i += 4) {
					text = text + ".";
				}

				this.drawLoading(graphics, text, 0, 0);
			}
		}

		graphics.translate(0, 0);
	}

	@Override
	public final boolean initialize() throws IOException {
		super.initialize();
		// A first launch with no save data wipes the save entries, then builds and saves fresh
		// game data before anything reads it.
		if (!this.game.hasSaveData()) {
			SaveStore.prepare();
			SaveStore store = null;

			try {
				store = SaveStore.open(0);
				store.clearEntry();
				store.clearEntry();
				store.clearEntry();
				store.clearEntry();
			} finally {
				// close runs only if get(0) returned a store.
				if (store != null) {
					SaveStore.close();
				}
			}

			this.game.initData();
			this.game.save();
		}

		// Clears stale key presses and polls the display before drawing starts.
		this.keys.clear();
		this.display.poll();
		this.sprites = new SpriteSet();
		this.sprites.load(FileStore.read("load.dat"));
		this.canvas = Image.createLayer(240, 240);
		Canvas graphics = this.canvas.getCanvas();

		// Tiles the second load image across the backdrop: 48 copies placed 5 pixels apart start
		// at x 0 through 235.
		for (int i = 0; i < 48; ++i) {
			graphics.drawImage(this.sprites.images[1], i * 5 + 0, 0.0F);
		}

		// State 0 is set before the thread starts because run's first check reads it.
		this.setState(0);
		this.statusText = null;
		this.serverResponse = null;
		// Loading runs off the screen loop, and update and paint keep running while it works.
		this.loadThread = new Thread(this);
		this.loadThread.start();
		this.controller.resume();
		return true;
	}

	@Override
	public final void onSizeChanged(int a, int b) {
	}

	@Override
	public final boolean update() throws IOException, InterruptedException {
		boolean result = true;
		super.update();
		if (this.sprites != null) {
			// Keeps the loading animation moving on every update, independent of the load thread.
			this.sprites.animations[0].advance();
		}

		// Key 2 toggles the server debug flag at any stage of boot.
		if (this.keys.isPressed(2)) {
			ServerConfig.debugMode = !ServerConfig.debugMode;
		}

		// Both counters wrap: frame runs from 0 to 15, and tick stays non-negative.
		this.frame = (this.frame + 1) % 16;
		this.tick = (this.tick + 1) % Integer.MAX_VALUE;
		if (this.state == 3) {
			// Once the dialog exists, each later update only polls input, so the report key can
			// send the stored exception.
			if (this.dialog != null) {
				this.controller.poll();
				if (this.keys.isPressed(UiManager.KEY_REPORT)) {
					this.controller.show(null, new SaveSendForm(this.loadError));
				}
			} else {
				// A dialog built from the status text is used only when the board sprite set has
				// been loaded. Otherwise a message box built with the error label shows the same
				// text.
				if (this.game.boardScreen != null) {
					this.dialog = RestaurantScreen.createFromText(this.statusText);
					result = this.controller.show(null, this.dialog);
				} else {
					String statusMessage;
					if (ScreenUtil.isEnglish()) {
						statusMessage = GameState.labelTable[7];
					} else {
						statusMessage = "错误";
					}

					MessageBox msgBox = new MessageBox(0, statusMessage);
					msgBox.setText(this.statusText);
					msgBox.show();
					this.controller.poll();
					if (this.keys.isPressed(UiManager.KEY_REPORT)) {
						this.controller.show(null, new SaveSendForm(this.loadError));
					}
				}
			}
		} else if (this.state == 5) {
			// In the upgrade stage the screen only refreshes and polls, and the poll result
			// becomes update's return value.
			String message = ServerConfig.upgradeInfo;
			UiHelper.refresh();
			result = this.controller.poll();
		} else {
			if (this.state == 4) {
				// A reply without a version line opens the menu, as run() takes it.
				int version = 0;
				try {
					version = Integer.parseInt(TextUtils.split(new String(this.serverResponse), "\n")[1]);
				} catch (Exception error) {
				}
				if (this.serverResponse == null) {
					this.controller.open(this.game.panel);
				} else if (version > 111) {
					// The server reports a newer version, so the player is asked to upgrade.
					this.game.saveData.amounts[5] = 1;
					this.game.save();
					this.controller.show(null, RestaurantScreen.createFromText("升级游戏"));
					this.setState(5);
				} else {
					this.controller.open(this.game.panel);
				}
			}

			// Pauses 50 ms between updates in every stage except 3 and 5.
			Thread.sleep(50L);
		}

		return result;
	}

	@Override
	public final boolean release() {
		// Disposes the sprite set and backdrop layer, then clears both references so a repeated
		// release skips them.
		super.release();
		if (this.sprites != null) {
			this.sprites.dispose();
		}

		this.sprites = null;
		if (this.canvas != null) {
			this.canvas.dispose();
		}

		this.canvas = null;
		return true;
	}

	@Override
	public final void run() {
		try {
			// Both counters start at zero so the bar stays hidden until the loading stage sets a
			// total.
			this.progressTotal = 0;
			this.progressStep = 0;
			// The labelled block lets any stage other than 1 skip loading and go straight to the
			// linger wait.
			waiting: {
				if (this.state == 0) {
					System.gc();

					try {
						// Raises the stored value at slot 0 to at least 111 before anything else
						// is saved.
						if (this.game.saveData.amounts[0] < 111) {
							this.game.saveData.amounts[0] = 111;
							this.game.save();
						}

						// Counts boots down. The version stage runs only when the counter reaches
						// 0 or below, and it resets the counter to 30. After that reset, the next
						// 29 boots take it to 1 and the 30th boot asks the server again.
						--this.game.saveData.amounts[5];
						this.game.save();
						if (this.game.saveData.amounts[5] <= 0) {
							this.setState(2);
						} else {
							this.setState(1);
						}
					} catch (Exception error) {
						// Any failure here ends the thread in state 3 with the read-failure text.
						// The finally block still clears loadThread.
						this.loadError = error;
						this.statusText = "读取失败。";
						this.setState(3);
						return;
					}
				}

				if (this.state == 2) {
					try {
						// The reply is kept only on success. On failure the connection status text
						// becomes the message and the thread stops in state 3.
						this.serverResponse = this.game.fetchVersionInfo("-1", "0");
						this.game.saveData.amounts[5] = 30;
						this.game.save();
						this.setState(1);
					} catch (Exception error) {
						this.loadError = error;
						this.statusText = this.game.getConnectionStatus();
						this.setState(3);
						return;
					}
				}

				// Only state 1 loads data. Any other state jumps to the linger wait.
				if (this.state != 1) {
					break waiting;
				}

				try {
					// 33 is the step count that the progress bar in drawLoading divides by. Each
					// ++progressStep below is one of those steps.
					this.progressTotal = 33;
					this.progressStep = 0;
					// The board sprite set from an earlier load is released first. It is rebuilt
					// among the sprite sheets below.
					if (this.game.boardScreen != null) {
						this.game.boardScreen.dispose();
					}

					this.progressStep++;
					ResourceArchive archive = null;

					try {
						// The table archive comes from save store entry (1, 2) and is closed in
						// the finally block below whatever happens.
						byte[] data = SaveStore.load(1, 2);
						SaveStore.close();
						archive = new ResourceArchive(data);
						// Each table file is read as lines, one object per line, in this fixed
						// order. A table that throws stops the rest of this block, but only its
						// stack trace is printed and the sprite loading below still runs.
						String[] items = TextUtils.readLines(archive, "common_chip_model.txt");
						this.game.commonChips = new Equipment[items.length];

						for (int i = 0; i < this.game.commonChips.length; ++i) {
							this.game.commonChips[i] = new Equipment(1, items[i]);
						}

						this.game.commonChips = (Equipment[]) this.game.toIndexedArray(
								this.game.commonChips, 0);
						++this.progressStep;
						items = TextUtils.readLines(archive, "change_chip_model.txt");
						this.game.changeChips = new Equipment[items.length];

						for (int i = 0; i < this.game.changeChips.length; ++i) {
							this.game.changeChips[i] = new Equipment(0, items[i]);
						}

						this.game.changeChips = (Equipment[]) this.game.toIndexedArray(
								this.game.changeChips, 0);
						++this.progressStep;
						items = TextUtils.readLines(archive, "clerk.txt");
						this.game.cooks = new Farm[items.length];

						for (int i = 0; i < this.game.cooks.length; ++i) {
							this.game.cooks[i] = new Farm(items[i]);
						}

						++this.progressStep;
						items = TextUtils.readLines(archive, "job.txt");
						this.game.clerkJobs = new QuestData[items.length];

						for (int i = 0; i < this.game.clerkJobs.length; ++i) {
							this.game.clerkJobs[i] = new QuestData(items[i]);
						}

						// The quest limit is four per job line, so 25 job lines allow 100.
						QuestData.maxCount = this.game.clerkJobs.length * 4;
						QuestData.findMarkedIndices();
						++this.progressStep;
						items = TextUtils.readLines(archive, "skill.txt");
						this.game.skills = new Skill[items.length];

						for (int i = 0; i < this.game.skills.length; ++i) {
							this.game.skills[i] = new Skill(items[i]);
						}

						++this.progressStep;
						items = TextUtils.readLines(archive, "furniture.txt");
						this.game.furnitureParts = new ItemData[items.length];

						for (int i = 0; i < this.game.furnitureParts.length; ++i) {
							this.game.furnitureParts[i] = new ItemData(items[i]);
						}

						this.game.furnitureParts = (ItemData[]) this.game.toIndexedArray(
								this.game.furnitureParts, 3);
						++this.progressStep;
						items = TextUtils.readLines(archive, "furniture_set.txt");
						this.game.facilities = new UnitData[items.length];

						for (int i = 0; i < this.game.facilities.length; ++i) {
							this.game.facilities[i] = new UnitData(items[i]);
						}

						this.game.facilities = (UnitData[]) this.game.toIndexedArray(
								this.game.facilities, 4);
						++this.progressStep;
						items = TextUtils.readLines(archive, "guest.txt");
						this.game.guestTypes = new BuildingData[items.length];

						for (int i = 0; i < this.game.guestTypes.length; ++i) {
							this.game.guestTypes[i] = new BuildingData(items[i]);
						}

						++this.progressStep;
						items = TextUtils.readLines(archive, "generation.txt");
						this.game.generations = new VisitorType[items.length];

						for (int i = 0; i < this.game.generations.length; ++i) {
							this.game.generations[i] = new VisitorType(items[i]);
						}

						++this.progressStep;
						items = TextUtils.readLines(archive, "store.txt");
						this.game.allStores = new StoreState[items.length];

						for (int i = 0; i < this.game.allStores.length; ++i) {
							this.game.allStores[i] = new StoreState(items[i]);
						}

						++this.progressStep;
						items = TextUtils.readLines(archive, "layout.txt");
						this.game.layoutItems = new RewardData[items.length];

						for (int i = 0; i < this.game.layoutItems.length; ++i) {
							this.game.layoutItems[i] = new RewardData(items[i]);
						}

						++this.progressStep;
						items = TextUtils.readLines(archive, "menu.txt");
						this.game.menuDishes = new Dish[items.length];

						for (int i = 0; i < this.game.menuDishes.length; ++i) {
							this.game.menuDishes[i] = new Dish(items[i]);
						}

						++this.progressStep;
						items = TextUtils.readLines(archive, "recipe.txt");
						this.game.recipes = new Quest[items.length];

						for (int i = 0; i < this.game.recipes.length; ++i) {
							this.game.recipes[i] = new Quest(items[i]);
						}

						++this.progressStep;
						items = TextUtils.readLines(archive, "food.txt");
						this.game.foodTypes = new Food[items.length];

						for (int i = 0; i < this.game.foodTypes.length; ++i) {
							this.game.foodTypes[i] = new Food(items[i]);
						}

						++this.progressStep;
						items = TextUtils.readLines(archive, "food_seach.txt");
						this.game.searchAreas = new StageData[items.length];

						for (int i = 0; i < this.game.searchAreas.length; ++i) {
							this.game.searchAreas[i] = new StageData(items[i]);
						}

						++this.progressStep;
						items = TextUtils.readLines(archive, "leader_instruct.txt");
						this.game.leaderInstructions = new StoreEvent[items.length];

						for (int i = 0; i < this.game.leaderInstructions.length; ++i) {
							this.game.leaderInstructions[i] = new StoreEvent(items[i]);
						}

						++this.progressStep;
						InputStream stream = null;

						try {
							// Text files here are split on the vertical bar into separate entries,
							// and each stream is closed in its finally block.
							stream = archive.open("manual.txt");
							byte[] rawData = DataIo.readAll(stream);
							this.game.manualTexts = TextUtils.split(new String(rawData),
									"\u007c");
						} finally {
							if (stream != null) {
								stream.close();
							}
						}

						++this.progressStep;
						stream = null;

						try {
							stream = archive.open("talk.txt");
							byte[] rawData = DataIo.readAll(stream);
							GameState.talkTexts = TextUtils.split(new String(rawData),
									"\u007c");
						} finally {
							if (stream != null) {
								stream.close();
							}
						}

						++this.progressStep;
						stream = null;

						try {
							stream = archive.open("news.txt");
							byte[] rawData = DataIo.readAll(stream);
							items = TextUtils.split(new String(rawData), "\u007c");
							this.game.rowCounts = new int[items.length];
							this.game.nameList = new String[items.length];
							this.game.labelList = new String[items.length];

							for (int i = 0; i < items.length; ++i) {
								// Each news entry is tab-separated into a number, a name and a
								// label, filling three parallel arrays of equal length. An entry
								// with fewer than three fields throws and ends this block.
								String[] parts = TextUtils.split(items[i], "\t");
								this.game.rowCounts[i] = Integer.parseInt(parts[0]);
								this.game.nameList[i] = parts[1];
								this.game.labelList[i] = parts[2];
							}
						} finally {
							if (stream != null) {
								stream.close();
							}
						}

						++this.progressStep;
						stream = null;

						try {
							stream = archive.open("sysmsgs.txt");
							byte[] rawData = DataIo.readAll(stream);
							this.game.systemMessages = TextUtils.split(new String(rawData),
									"\u007c");
						} finally {
							if (stream != null) {
								stream.close();
							}
						}

						++this.progressStep;
						stream = null;

						try {
							stream = archive.open("evtmsgs.txt");
							byte[] rawData = DataIo.readAll(stream);
							this.game.eventMessages = TextUtils.split(new String(rawData),
									"\u007c");
						} finally {
							if (stream != null) {
								stream.close();
							}
						}

						++this.progressStep;
						items = TextUtils.readLines(archive, "events.txt");
						this.game.scenarios = new Recipe[items.length];

						for (int i = 0; i < items.length; ++i) {
							this.game.scenarios[i] = new Recipe(items[i]);
						}

						this.game.scenarios = (Recipe[]) this.game.toIndexedArray(
								this.game.scenarios, 1);
						++this.progressStep;
						items = TextUtils.readLines(archive, "compatibility.txt");
						// The compatibility table is sized by the dish and food counts, so
						// menu.txt and food.txt must be read before it. A dish index or value
						// count past those sizes throws into the catch below.
						int[] dimensions = new int[] { this.game.menuDishes.length,
								this.game.foodTypes.length };
						Dish.affinityTable = (int[][]) Array.newInstance(
								Integer.TYPE, dimensions);

						// The first line is a header; each following line is "dish&v1,v2,...".
						for (int i = 1; i < items.length; ++i) {
							String[] parts = TextUtils.split(items[i], "&");
							int index = Integer.parseInt(parts[0]);
							String[] values = TextUtils.split(parts[1], ",");

							for (int j = 0; j < values.length; ++j) {
								Dish.affinityTable[index][j] = Integer
										.parseInt(values[j]);
							}
						}
					} catch (Exception error) {
						// Table errors are printed and swallowed, so the thread goes on to load
						// sprites with whatever tables were filled.
						error.printStackTrace();
					} finally {
						if (archive != null) {
							archive.close();
						}
					}

					try {
						if (this.game.guestScreen != null) {
							this.game.guestScreen.dispose();
						}

						this.game.guestScreen = new SpriteSet();
						// Each sprite sheet replaces the previous one after disposing it. Every
						// sheet comes from store group 1 with a fixed slot number.
						this.game.guestScreen.load(SaveStore.load(1, 8));
						++this.progressStep;
						if (this.game.panelScreen != null) {
							this.game.panelScreen.dispose();
						}

						this.game.panelScreen = new SpriteSet();
						this.game.panelScreen.load(SaveStore.load(1, 1));
						++this.progressStep;
						if (this.game.boardScreen != null) {
							this.game.boardScreen.dispose();
						}

						this.game.boardScreen = new SpriteSet();
						this.game.boardScreen.load(SaveStore.load(1, 3));
						++this.progressStep;
						if (this.game.uiSprites != null) {
							this.game.uiSprites.dispose();
						}

						this.game.uiSprites = new SpriteSet();
						this.game.uiSprites.load(SaveStore.load(1, 5));
						++this.progressStep;
						if (this.game.panel.sprite != null) {
							this.game.panel.sprite.dispose();
						}

						this.game.panel.sprite = new SpriteSet();
						this.game.panel.sprite.load(SaveStore.load(1, 6));
						++this.progressStep;
						if (this.game.spriteSheet7 != null) {
							this.game.spriteSheet7.dispose();
						}

						this.game.spriteSheet7 = new SpriteSet();
						this.game.spriteSheet7.load(SaveStore.load(1, 7));
						++this.progressStep;
						if (this.game.bodySprites != null) {
							this.game.bodySprites.dispose();
						}

						this.game.bodySprites = new SpriteSet();
						this.game.bodySprites.load(SaveStore.load(1, 9));
						++this.progressStep;
						if (this.game.spriteSheet10 != null) {
							this.game.spriteSheet10.dispose();
						}

						this.game.spriteSheet10 = new SpriteSet();
						this.game.spriteSheet10.load(SaveStore.load(1, 10));
						++this.progressStep;
						if (this.game.toolScreen != null) {
							this.game.toolScreen.dispose();
						}

						this.game.toolScreen = new SpriteSet();
						this.game.toolScreen.load(SaveStore.load(1, 11));
						++this.progressStep;
						if (this.game.graphics != null) {
							this.game.graphics.dispose();
						}

						this.game.graphics = new SpriteSet();
						this.game.graphics.load(SaveStore.load(1, 12));
						// This is the 33rd increment, matching progressTotal, so the bar is full
						// at 60 pixels.
						++this.progressStep;
						this.game.mainScreen = new SpriteSet();
						this.game.mainScreen
								.load(GameState.resourceGroups[1][13]);

						// Motions listed as stopped are reset and set to mode 0, and looped ones
						// get mode 1.
						for (int i = 0; i < GameState.stoppedMotions.length; ++i) {
							this.game.mainScreen.motions[GameState.stoppedMotions[i]].reset();
							this.game.mainScreen.motions[GameState.stoppedMotions[i]].setMode(0);
						}

						for (int i = 0; i < GameState.loopedMotions.length; ++i) {
							this.game.mainScreen.motions[GameState.loopedMotions[i]].setMode(1);
						}
					} catch (Exception error) {
						// A sprite failure is only printed, leaving later sheets unloaded. update
						// checks boardScreen for null before using it in state 3.
						error.printStackTrace();
					}

					// Selects slot 0 and saves. This is reached even if table or sprite loading
					// failed.
					this.game.setActiveSlot(0);
					this.game.save();
				} catch (Exception error) {
					// Only failures outside the inner catches reach here and stop the thread in
					// state 3. Examples are disposing the board set, closing the archive, or this
					// final save.
					this.loadError = error;
					this.statusText = "读取失败。";
					this.setState(3);
					return;
				}
			}

			// Linger briefly on the boot screen unless a newer version is waiting.
			try {
				// Five ticks of 50 ms give about 250 ms. A null reply keeps the full wait, while a
				// newer version or an unreadable reply drops it to 0.
				this.waitTicks = 5;
				if (this.serverResponse != null
						&& Integer.parseInt(TextUtils.split(
								new String(this.serverResponse), "\n")[1]) > 111) {
					this.waitTicks = 0;
				}
			} catch (Exception error) {
				this.waitTicks = 0;
			}

			// The select key cuts the wait short, and an interrupted sleep is ignored.
			while (this.waitTicks > 0) {
				try {
					Thread.sleep(50L);
				} catch (InterruptedException interrupted) {
				}

				--this.waitTicks;
				if (this.keys.isPressed(UiManager.KEY_SELECT)) {
					this.waitTicks = 0;
				}
			}

			// State 4 hands control to update, which opens the panel or the upgrade prompt.
			this.setState(4);
		} finally {
			// Clearing the reference in finally covers every return path, including the failure
			// returns.
			this.loadThread = null;
		}
	}

	@Override
	public final String toString() {
		// Reports the screen name with its state number, for example BootForm:4 once loading has
		// finished.
		return "BootForm:" + this.state;
	}
}
