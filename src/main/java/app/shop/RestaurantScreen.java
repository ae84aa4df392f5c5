package app.shop;

import java.io.IOException;

import app.calc.Creature;
import app.data.GameState;
import app.overlay.ButtonRenderer;
import ralrarex.android.input.ImageCache;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.UiManager;

/**
 * The game's dialogs, a screen of type 4 of the kind its caller names. Kind 1 asks a question
 * with answers to choose from; the answer's index is left in choiceResult (0 the first, yes).
 */
public final class RestaurantScreen extends Screen {
	private static final int OPTION_ID = 0x1000000;

	/** The index of the answer chosen, or -1 before one is. */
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

	@Override
	public boolean update() throws IOException, InterruptedException {
		if (keys.isRepeat(UiManager.KEY_UP | UiManager.KEY_LEFT)) {
			cursor = (cursor + options.length - 1) % options.length;
		}
		else if (keys.isRepeat(UiManager.KEY_DOWN | UiManager.KEY_RIGHT)) {
			cursor = (cursor + 1) % options.length;
		}
		else if (keys.isPressed(UiManager.KEY_SELECT)) {
			choiceResult = cursor;
			return false;
		}
		else if (keys.isAction(UiManager.ACTION_BACK)) {
			choiceResult = options.length - 1;
			return false;
		}
		return true;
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
