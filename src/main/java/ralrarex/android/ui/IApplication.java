package ralrarex.android.ui;

import android.app.Activity;
import android.os.Bundle;

import app.data.GameState;
import app.overlay.SplitScreenLayer;
import ralrarex.android.core.GameEngine;
import ralrarex.android.license.LicenseChecker;

/**
 * The application's activity: it shows the game view, checks the licence, and runs the game on
 * a thread of its own once the licence is confirmed. Any other answer is shown and the game does
 * not start.
 */
public abstract class IApplication extends Activity implements Scene {
	/** Created, before the licence check runs. */
	public static final int STATE_CREATED = 1;
	/** Waiting for the licence check. */
	public static final int STATE_CHECKING = 2;
	/** The game runs. */
	public static final int STATE_RUNNING = 3;
	/** The licence was refused; the refusal is shown. */
	public static final int STATE_REFUSED = 4;
	/** The text of the licence check's status, the last shown. */
	private String status;
	/** The game has ended. */
	public static final int STATE_ENDED = 0;

	private static IApplication instance;

	private GameView view;
	private volatile int state = STATE_CREATED;

	public static IApplication getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		view = new GameView(this);
		SplitScreenLayer.initialize();
		setContentView(view);
		view.requestFocus();
		checkLicense();
	}

	@Override
	protected void onPause() {
		super.onPause();
		UiManager.getInstance().release();
		pauseGame();
	}

	/** Checks the licence on a thread of its own, showing labelTable[6] while it waits. */
	private void checkLicense() {
		state = STATE_CHECKING;
		showStatus(GameState.labelTable[6]);
		final LicenseChecker checker = new LicenseChecker(this);
		new Thread("license") {
			@Override
			public void run() {
				checker.check();
				while (checker.getChecked() == 0) {
					try {
						Thread.sleep(100L);
					}
					catch (InterruptedException e) {
						return;
					}
				}
				if (checker.getStatus() == 1) {
					startGame();
				}
				else {
					state = STATE_REFUSED;
					showStatus(refusal(checker.getStatus(), checker.getRetryDelay()));
				}
			}
		}.start();
	}

	/** The text for an answer other than licensed: 0 an error, 2 not licensed or try again later. */
	static String refusal(int status, int retryDelay) {
		if (status == 0) {
			return GameState.labelTable[0];
		}
		return retryDelay != Integer.MAX_VALUE ? GameState.labelTable[2] : GameState.labelTable[1];
	}

	/** Runs the game on its own thread: what a licensed answer starts. */
	protected void startGame() {
		state = STATE_RUNNING;
		getGameEngine().start();
		new Thread("game") {
			@Override
			public void run() {
				runGame();
			}
		}.start();
	}

	/** Shows the status again where the display changed size while no game draws (checking, refused). */
	void redrawStatus() {
		if (status != null && (state == STATE_CHECKING || state == STATE_REFUSED)) {
			showStatus(status);
		}
	}

	private synchronized void showStatus(String text) {
		status = text;
		UiManager ui = UiManager.getInstance();
		MessageBox box = new MessageBox(0, "");
		box.setText(text);
		Canvas canvas = ui.beginFrame();
		box.paint(canvas, ui.getWidth(), ui.getHeight(), new String[0], 0);
		ui.endFrame();
	}

	@Override
	public int getState() {
		return state;
	}

	public boolean isRotated() {
		return getWindowManager().getDefaultDisplay().getRotation() % 2 != 0;
	}

	public int getDisplayWidth() {
		return view.getWidth();
	}

	public int getDisplayHeight() {
		return view.getHeight();
	}

	/** How many screen pixels a hundred logical pixels take. */
	public int getScalePercent() {
		return view.getScalePercent();
	}

	/** Ends the game and closes the activity. */
	public void terminate() {
		state = STATE_ENDED;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	public abstract GameEngine getGameEngine();

	protected abstract void runGame();

	public abstract void pauseGame();
}
