package ralrarex.android.ui;

import android.graphics.Bitmap;

import java.util.Vector;

import app.overlay.ButtonRenderer;

/**
 * A box with a title, a message and buttons, shown over the current screen until a key or a tap
 * closes it. Type 3 asks yes or no; the other types tell something and offer the report key '#'.
 */
public final class MessageBox {
	/** What show() returns for yes (or OK). */
	public static final int YES = 4;
	/** What show() returns for no, or when back closes the box. */
	public static final int NO = 5;

	private static final int WIDTH = 220;
	private static final int LINE = 16;
	private static final int BUTTON_HEIGHT = 20;

	private final int type;
	private final String title;
	private String message = "";
	private int[][] buttons = new int[0][];

	public MessageBox(int type, String title) {
		this.type = type;
		this.title = title;
	}

	public void setText(String text) {
		this.message = text == null ? "" : text;
	}

	/** Shows the box until it is answered; returns YES or NO. */
	public int show() {
		UiManager ui = UiManager.getInstance();
		Bitmap under = ButtonRenderer.getScreen().bitmap.copy(Bitmap.Config.ARGB_8888, false);
		String[] labels = type == 3 ? new String[] { "\u662f", "\u5426" } : new String[] { "\u786e\u5b9a", "\u62a5\u544a #" };
		int[] keys = type == 3 ? new int[] { UiManager.KEY_SELECT, 0 } : new int[] { UiManager.KEY_SELECT, UiManager.KEY_REPORT };
		int focus = 0;
		while (true) {
			Canvas canvas = ui.beginFrame();
			new android.graphics.Canvas(ButtonRenderer.getScreen().bitmap).drawBitmap(under, 0, 0, null);
			paint(canvas, ui.getWidth(), ui.getHeight(), labels, focus);
			ui.endFrame();
			try {
				Thread.sleep(30L);
			}
			catch (InterruptedException e) {
				return NO;
			}
			Vector<int[]> taps = ui.poll();
			int pressed = ui.getKeyState();
			if ((ui.getActionState() & 1 << UiManager.ACTION_BACK) != 0) {
				return close(NO);
			}
			for (int[] tap : taps) {
				for (int i = 0; i < buttons.length; i++) {
					int[] b = buttons[i];
					if (tap[1] >= b[0] && tap[2] >= b[1] && tap[1] < b[0] + b[2] && tap[2] < b[1] + b[3]) {
						ui.press(keys[i]);
						ui.poll();
						return close(i == 0 || type != 3 ? YES : NO);
					}
				}
			}
			if ((pressed & (UiManager.KEY_LEFT | UiManager.KEY_RIGHT)) != 0) {
				focus = 1 - focus;
			}
			else if ((pressed & UiManager.KEY_SELECT) != 0) {
				return close(focus == 0 || type != 3 ? YES : NO);
			}
			else if (type != 3 && (pressed & UiManager.KEY_REPORT) != 0) {
				return close(YES);
			}
		}
	}

	private static int close(int result) {
		KeyInput.getInstance().clear();
		return result;
	}

	/** Draws the box centred on a screen of w x h; labels may be empty. */
	void paint(Canvas canvas, int w, int h, String[] labels, int focus) {
		TextMetrics font = canvas.getFont();
		Vector<String> lines = new Vector<String>();
		for (String paragraph : message.split("\n", -1)) {
			String line = "";
			for (int i = 0; i < paragraph.length(); i++) {
				String next = line + paragraph.charAt(i);
				if (font.measureWidth(next) > WIDTH - 16 && line.length() > 0) {
					int space = line.lastIndexOf(' ');
					if (space > 0) {
						lines.add(line.substring(0, space));
						next = line.substring(space + 1) + paragraph.charAt(i);
					}
					else {
						lines.add(line);
						next = "" + paragraph.charAt(i);
					}
				}
				line = next;
			}
			lines.add(line);
		}
		int height = LINE + 10 + lines.size() * LINE + (labels.length > 0 ? BUTTON_HEIGHT + 10 : 0);
		int x = (w - WIDTH) / 2;
		int y = (h - height) / 2;
		canvas.setRgb(40, 40, 60);
		canvas.fillRect(x, y, WIDTH, height);
		canvas.setRgb(255, 255, 255);
		canvas.fillRect(x + 2, y + LINE + 2, WIDTH - 4, height - LINE - 4);
		canvas.drawAligned(title, x + WIDTH / 2, y + 2, 2);
		canvas.setRgb(20, 20, 20);
		for (int i = 0; i < lines.size(); i++) {
			canvas.drawAligned(lines.get(i), x + WIDTH / 2, y + LINE + 6 + i * LINE, 2);
		}
		buttons = new int[labels.length][];
		for (int i = 0; i < labels.length; i++) {
			int bw = (WIDTH - 30) / 2;
			int[] b = buttons[i] = new int[] { x + 10 + i * (bw + 10), y + height - BUTTON_HEIGHT - 6, bw, BUTTON_HEIGHT };
			canvas.setColor(i == focus ? Canvas.rgb(60, 100, 200) : Canvas.rgb(200, 200, 220));
			canvas.fillRect(b[0], b[1], b[2], b[3]);
			canvas.setColor(i == focus ? Canvas.rgb(255, 255, 255) : Canvas.rgb(20, 20, 20));
			canvas.drawAligned(labels[i], b[0] + bw / 2, b[1] + 3, 2);
		}
	}
}
