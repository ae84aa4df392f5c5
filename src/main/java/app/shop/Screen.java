package app.shop;

import java.io.IOException;

import app.data.GameState;
import app.overlay.ButtonRenderer;
import ralrarex.android.input.Controller;
import ralrarex.android.input.InputEvent;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.KeyInput;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.ScreenUtil;
import ralrarex.android.util.TextUtils;

/**
 * A task of the game: a screen that InputState starts (init), steps (update), paints and ends
 * (canExit). The type tells what kind of screen it is.
 */
public class Screen implements Controller {
	protected GameState game;
	protected UiManager display;
	protected KeyInput keys;
	protected InputState controller;
	/** The dialog this screen asked, with the answer it holds. */
	protected RestaurantScreen dialog;

	private final int type;
	private String leftLabel = "";
	private String rightLabel = "";

	public Screen(int type) {
		this.type = type;
	}

	@Override
	public int getType() {
		return type;
	}

	/** Starts the screen; false ends it at once. */
	public boolean init() throws IOException {
		game = GameState.getInstance();
		display = UiManager.getInstance();
		keys = KeyInput.getInstance();
		controller = InputState.getInstance();
		return enter();
	}

	/** Starts the screen as init() does, once the shared fields are set; false ends it at once. */
	public boolean enter() throws IOException {
		return true;
	}

	/** Starts the screen as InputState does, through init(); false ends it at once. */
	public boolean initialize() throws IOException {
		return init();
	}

	/** One step; false ends the screen. */
	public boolean update() throws IOException, InterruptedException {
		return true;
	}

	/** Ends the screen; true once it has let go of what it held. */
	public boolean canExit() {
		return exit();
	}

	/** Ends the screen as canExit() does; true once it has let go of what it held. */
	public boolean exit() {
		return onBack();
	}

	/** Ends the screen as exit() does, for the screens that end under this name (InterviewForm). */
	public boolean onBack() {
		return true;
	}

	/** Ends the screen as InputState does, through canExit(). */
	public boolean release() {
		return canExit();
	}

	public void paint(Canvas canvas) {
		draw(canvas);
	}

	/** Paints the screen as paint() does, for the screens that paint under this name. */
	public void draw(Canvas canvas) {
	}

	/** The display is now width x height; a screen that keeps something of its size redoes it here (the others read the size as they paint). */
	public void onSizeChanged(int width, int height) {
	}

	/** The value that a button's id stands for on this screen, or the fallback. */
	public int getFocus(int key, int fallback) {
		return fallback;
	}

	/** Takes the value of a button's id; a button this screen has no value for presses its keys. */
	public void setFocus(int key, int value) {
		UiManager.getInstance().press(key);
	}

	/** How much this screen wants a touch at x, y: the screen on top takes it only where this is above 0. */
	public int getPriority(int x, int y) {
		return getMode(x, y);
	}

	/** The answer of getPriority, for screens that give it under this name (BootForm). */
	public int getMode(int x, int y) {
		return spacing(x, y);
	}

	/** The answer of getMode, for screens that give it under this name (RankForm, which takes no touch). */
	public int spacing(int x, int y) {
		return 1;
	}

	/** A finger went down at x, y. */
	public void onPointer(int x, int y) {
	}

	/** A touch on one of this screen's buttons; true leaves it to the default, where a tap gives the button the focus. */
	public boolean onEvent(InputEvent event) {
		return true;
	}

	/** The finger moved to x, y: the button under it takes the focus, where this screen has a value for its id. */
	public void onPointerDrag(int x, int y) {
		ButtonRenderer.focusAt(x, y, this);
	}

	/** Sets the labels of the soft keys, shown at the foot of the screen. */
	protected void setProgressRange(String left, String right) {
		leftLabel = left;
		rightLabel = right;
	}

	/** Draws the soft key labels. */
	void paintSoftKeys(Canvas canvas) {
		canvas.setRgb(255, 255, 255);
		// The screen's own display is not set where a screen starts without init() (InterviewForm).
		UiManager ui = UiManager.getInstance();
		canvas.drawAligned(ScreenUtil.convert(leftLabel), 4, ui.getHeight() - 16, 0);
		canvas.drawAligned(ScreenUtil.convert(rightLabel), ui.getWidth() - 4, ui.getHeight() - 16, 4);
	}

	/** Asks a question with tab-separated answers; the answer is in dialog.choiceResult. */
	protected void showPrompt(String message, String options) {
		dialog = RestaurantScreen.forPair(message, options);
		controller.show(null, dialog);
	}

	/** Ends this screen after its step. */
	protected boolean finish() {
		return controller.finish();
	}

	/** The amount with its digits grouped, followed by the unit. */
	public static String formatMoney(String unit, long amount) {
		return GameState.formatNumber(amount) + unit;
	}

	/** The template with <0> replaced by the argument and <br> by a line break. */
	public static String format(String template, String arg) {
		return TextUtils.replace(TextUtils.replace(template, "<0>", arg), "<br>", "\n");
	}

	/**
	 * The template with <0> replaced by the number, its digits grouped; a text without <0> is the
	 * unit that follows the number.
	 */
	public static String formatText(String template, long value) {
		String number = GameState.formatNumber(value);
		return template.indexOf("<0>") < 0 ? number + template : TextUtils.replace(template, "<0>", number);
	}

	/**
	 * Draws a titled frame of w x h centred on the 240 x 240 area, and returns its edges: top,
	 * right, bottom and left, then those of the inside, inset by top, side and bottom.
	 */
	protected int[] drawFrame(Canvas canvas, int w, int h, String title, int top, int side, int bottom) {
		int y = 120 - h / 2 + 15;
		int x = 120 - w / 2;
		int[] frame = { y, x + w, y + h - 15, x, y + top, x + w - side, y + h - 15 - bottom, x + side };
		canvas.setRgb(60, 100, 200);
		canvas.fillRect(x, y - 15, w, h);
		canvas.setRgb(255, 255, 255);
		canvas.drawAligned(title, 120, y - 14, 2);
		canvas.setRgb(250, 240, 220);
		canvas.fillRect(x + 2, y, w - 4, h - 17);
		return frame;
	}

	/** Draws the cursor at the last button placed. */
	protected void drawCursor() {
		ButtonRenderer.drawCursor();
	}

	protected void applyFont(Canvas canvas, int size) {
		canvas.setFontSize(size);
	}

	protected void resetFont(Canvas canvas) {
		canvas.setFontSize(0);
	}
}
