package app.data;

import java.io.IOException;

import app.shop.InputState;
import app.shop.Screen;
import ralrarex.android.storage.SaveStore;
import ralrarex.android.ui.KeyInput;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.SaveParser;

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
	public static String[] headerLabels = { "", "\u786e\u5b9a", "\u8fd4\u56de" };

	/** The defaults of a save record. */
	public static int[] initialStates = new int[16];
	public static int[] initialValues = new int[16];
	public static long[] initialCounters = new long[8];
	public static String[] initialNames = { "", "", "", "", "", "", "", "", "", "", "", "" };
	public static byte[][] initialBlobs = { {}, {}, {}, {} };

	private static GameState instance;

	/** The key input that InputState hands each frame's keys to. */
	public KeyInput screen = KeyInput.getInstance();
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
		}
		return instance;
	}

	/** Whether action n (2 is back) was raised in this frame. */
	public static boolean isFlagSet(int n) {
		return KeyInput.getInstance().isAction(n);
	}

	/** A fresh system record: volume 3, every save and suspend slot empty. */
	public void initData() {
		saveData = new SaveParser(initialStates, initialValues, initialCounters, initialNames, initialBlobs);
		saveData.values[3] = 3;
		saveData.values[6] = saveData.values[7] = saveData.values[11] = saveData.values[12] = -1;
	}

	/** Writes the system record (record 0 of store 0). */
	public void flushSaveData() throws IOException {
		SaveStore.open(0).setRecord(0, saveData.toBytes());
	}

	/** Whether the screen is the one on top. */
	public boolean isCurrentScene(Screen screen) {
		return InputState.getInstance().current() == screen;
	}
}
