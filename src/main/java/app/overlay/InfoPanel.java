package app.overlay;

import java.io.DataOutputStream;
import java.io.IOException;

import app.data.GameState;
import ralrarex.android.io.Storage;
import ralrarex.android.layer.Layer;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.DataReader;
import ralrarex.android.util.SaveParser;

/**
 * The panel under the game screen: in the strip below it the running game's money, date and time
 * (mode 0 on two lines, mode 1 on one, mode 2 no strip), and, while the game view shows the key
 * panel, a row of keys at the foot of the display that press the engine's keys. Its setting in
 * system.dat is its mode, written whenever the mode changes.
 */
public final class InfoPanel extends Layer {
	/** The keys of the key panel, left to right, and their labels. */
	private static final int[] KEYS = { UiManager.KEY_LEFT, UiManager.KEY_UP, UiManager.KEY_DOWN, UiManager.KEY_RIGHT, UiManager.KEY_SELECT, 2 };
	private static final String[] LABELS = { "\u25c0", "\u25b2", "\u25bc", "\u25b6", "OK", "\u2261" };
	/** The height of the key panel in units. */
	private static final int KEY_HEIGHT = 26;

	private static InfoPanel instance;
	private static int savedMode;

	private int mode;

	private InfoPanel() {
		mode = savedMode;
	}

	public static InfoPanel getInstance() {
		if (instance == null) {
			instance = new InfoPanel();
		}
		return instance;
	}

	/** Reads the setting that the bars wrote after ButtonRenderer's: the mode. */
	public static void load(DataReader stream) throws IOException {
		savedMode = stream.readInt();
	}

	public int getMode() {
		return mode;
	}

	/** Takes the mode and writes the bars' settings to system.dat. */
	public void setMode(int mode) {
		this.mode = mode;
		try {
			DataOutputStream out = new DataOutputStream(Storage.create("system.dat"));
			try {
				ButtonRenderer.save(out);
				out.writeInt(mode);
			}
			finally {
				out.close();
			}
		}
		catch (IOException e) {
			// The settings stay as they were; the layout is redone on the next start anyway.
		}
	}

	public boolean hasForeground() {
		return GameView.getInstance().isPanelShown();
	}

	/** Draws the strip under the game screen with the running game's money, date and time. */
	@Override
	public void draw(Canvas g) {
		ButtonRenderer bar = ButtonRenderer.getInstance();
		int top = bar.getY() + bar.getHeight();
		int height = getY() + getHeight() - top;
		if (mode == 2 || height <= 0) {
			return;
		}
		float scale = getScale() / 100.0f;
		g.setColor(Canvas.rgb(30, 40, 80));
		g.fillRect(getX(), top, getWidth(), height);
		SaveParser progress = GameState.getInstance().progress;
		if (progress != null) {
			String money = GameState.formatNumber(progress.amounts[0]);
			int minutes = progress.values[4] * 60 / 450;
			String date = (progress.values[1] + 1) + "/" + (progress.values[2] + 1) + " " + minutes / 60 + ":" + minutes % 60 / 10 + minutes % 10;
			g.setColor(Canvas.rgb(255, 255, 255));
			g.setFontSize((int) (12 * scale));
			if (mode == 0) {
				g.drawString(money, getX() + 8 * scale, top + 4 * scale);
				g.drawString(date, getX() + 8 * scale, top + 20 * scale);
			}
			else {
				g.drawString(money + "  " + date, getX() + 8 * scale, top + 2 * scale);
			}
			g.setFontSize(0);
		}
	}

	/** Draws the key panel at the foot of the display. */
	@Override
	public void drawForeground(Canvas g) {
		if (!hasForeground()) {
			return;
		}
		float scale = getScale() / 100.0f;
		int h = (int) (KEY_HEIGHT * scale);
		int top = getKeysTop();
		int w = getWidth() / KEYS.length;
		g.setFontSize((int) (14 * scale));
		for (int i = 0; i < KEYS.length; i++) {
			g.setColor(Canvas.rgba(0, 0, 0, 150));
			g.fillRect(getX() + i * w + 2, top + 2, w - 4, h - 4);
			g.setColor(Canvas.rgb(255, 255, 255));
			g.drawAligned(LABELS[i], getX() + i * w + w / 2, top + (h - 14 * scale) / 2, 2);
		}
		g.setFontSize(0);
	}

	/** Where the key panel starts: its height above the banner at the foot of the panel. */
	private int getKeysTop() {
		return getY() + getHeight() - GameView.getInstance().getBannerHeight() - (int) (KEY_HEIGHT * getScale() / 100.0f);
	}

	/** A touch at x, y of the display: a key of the key panel under it is pressed. Returns whether there was one. */
	public boolean press(int x, int y) {
		int top = getKeysTop();
		int w = getWidth() / KEYS.length;
		if (!visible || !hasForeground() || y < top || y >= top + (int) (KEY_HEIGHT * getScale() / 100.0f) || x < getX() || x >= getX() + w * KEYS.length) {
			return false;
		}
		UiManager.getInstance().press(KEYS[(x - getX()) / w]);
		return true;
	}
}
