package ralrarex.android.ui;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.data.GameState;
import app.shop.InputState;
import app.shop.Screen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

import net.pelratra.android.restaurant_ja.Main;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import ralrarex.server.config.ServerConfig;

/** Drives the application under Robolectric as a user would: start, keys, taps, screenshots. */
public final class GameRun {
	private GameRun() {
	}

	/** Starts Main and waits for the licence check to refuse. */
	public static Main launch() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		waitFor(() -> main.getState() == IApplication.STATE_REFUSED, 10000);
		return main;
	}

	/** Starts the game as a licensed answer does. */
	public static void begin(IApplication app) {
		app.startGame();
	}

	/**
	 * Starts the game behind the licence check and waits for the post-boot screen; the server that
	 * the first boot checks the version with runs meanwhile.
	 */
	public static Main toMenu() throws Exception {
		GameServer server = GameServer.start(0);
		ServerConfig.baseUrl = server.url();
		Main main = launch();
		begin(main);
		waitFor(() -> InputState.getInstance().current() == GameState.getInstance().panel, 20000);
		server.stop();
		// The tests of a class share the game's objects: the menu starts on its first entry.
		GameState.getInstance().panel.entry = 0;
		return main;
	}

	/** From the post-boot screen, starts a new game and waits for the game screen, its welcome closed. */
	public static void newGame() {
		InputState input = InputState.getInstance();
		pause(300);
		key(KeyEvent.KEYCODE_ENTER);
		waitFor(() -> input.current() instanceof app.shop.RestaurantScreen, 30000);
		pause(300);
		key(KeyEvent.KEYCODE_ENTER);
		// The game screen runs on top: it is there at five looks in a row, a tenth of a second apart.
		long end = System.currentTimeMillis() + 30000;
		for (int running = 0; running < 5; running = input.current() instanceof app.shop.GameForm ? running + 1 : 0) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			pause(100);
		}
	}

	/** Ends the game as its last task goes, and waits until the application has ended. */
	public static void end(IApplication app) {
		InputState input = InputState.getInstance();
		input.addTask(null, new Screen(9) {
			@Override
			public boolean init() throws IOException {
				super.init();
				input.clearTasks();
				return true;
			}
		});
		waitFor(() -> app.getState() == IApplication.STATE_ENDED, 10000);
	}

	public static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			pause(20);
		}
	}

	public static void pause(long millis) {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(millis);
		}
		catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	public static void key(int keyCode) {
		GameView view = GameView.getInstance();
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** Taps the screen at logical x, y. */
	public static void tap(int x, int y) {
		GameView view = GameView.getInstance();
		float vx = x * view.getScalePercent() / 100f + 1;
		float vy = y * view.getScalePercent() / 100f + 1;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, vx, vy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, vx, vy, 0));
	}

	/** Drags the finger from logical x0, y0 to x1, y1 in steps, a frame's pause apart, and lifts it there. */
	public static void drag(int x0, int y0, int x1, int y1, int steps) {
		GameView view = GameView.getInstance();
		float scale = view.getScalePercent() / 100f;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0 * scale, y0 * scale, 0));
		for (int i = 1; i <= steps; i++) {
			pause(40);
			float x = (x0 + (x1 - x0) * i / steps) * scale;
			float y = (y0 + (y1 - y0) * i / steps) * scale;
			view.dispatchTouchEvent(MotionEvent.obtain(0, i * 40, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, steps * 40 + 10, MotionEvent.ACTION_UP, x1 * scale, y1 * scale, 0));
	}

	/** Turns the mouse wheel over logical x, y by notches. */
	public static void wheel(int x, int y, float notches) {
		GameView view = GameView.getInstance();
		float scale = view.getScalePercent() / 100f;
		MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
		properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.x = x * scale;
		coords.y = y * scale;
		coords.setAxisValue(MotionEvent.AXIS_VSCROLL, notches);
		view.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[] { properties },
				new MotionEvent.PointerCoords[] { coords }, 0, 0, 1f, 1f, 0, 0, android.view.InputDevice.SOURCE_MOUSE, 0));
	}

	/** Writes what the activity's window shows to target/<name>.png. */
	public static void screenshot(IApplication app, String name) throws Exception {
		pause(100);
		View root = app.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
