/*
 * Runs the crash-report path against a local game server that each test starts with start(0) and
 * stops afterwards, with ServerConfig.baseUrl pointed at server.url(). A screen task whose update
 * throws ends up with its message in note 10 of the save data. The pound key then opens
 * SaveSendForm, two taps pick "send all data" and one more confirms it. The test checks the "info"
 * and "save" chunks the server received, then presses enter and waits for the application to end.
 */
package app.shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.data.GameState;
import gameserver.GameServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.pelratra.android.restaurant_ja.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.storage.SaveStore;
import ralrarex.android.ui.GameRun;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.SaveParser;
import ralrarex.server.config.ServerConfig;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveSendFormTest {
	private GameServer server;

	@Before
	public void startServer() throws Exception {
		server = GameServer.start(0);
		// Set before the app is launched, so the send goes to this test's server.
		ServerConfig.baseUrl = server.url();
	}

	@After
	public void stopServer() {
		// Stopped after each test, so the next test starts a server of its own.
		server.stop();
	}

	/** A task that throws: the error box, its report key, and "send all data" to the server. */
	@Test
	public void crashReportIsSent() throws Exception {
		Main main = GameRun.launch();
		GameState game = GameState.getInstance();
		game.progress = new SaveParser(GameState.initialStates, GameState.initialValues, GameState.initialCounters, GameState.initialNames, GameState.initialBlobs);
		// The task's update throws on its first step; the message is later looked for in note 10
		// of the save data.
		InputState.getInstance().addTask(null, new Screen(9) {
			@Override
			public boolean update() {
				throw new IllegalStateException("broken task");
			}
		});
		GameRun.begin(main);
		GameRun.waitFor(() -> game.saveData.notes[10].contains("broken task"), 10000);
		// The pound key is the error box's report key and opens SaveSendForm.
		GameRun.key(KeyEvent.KEYCODE_POUND);
		GameRun.waitFor(() -> InputState.getInstance().current() instanceof SaveSendForm, 10000);
		GameRun.pause(300);
		UiManager ui = UiManager.getInstance();
		// The fifth row, "send all data": a tap gives it the focus, a second one selects it.
		int x = 120 + (ui.getWidth() - 240) / 2;
		// The offsets are set against a centred 240 by 240 area: on a 480 by 800 screen, x is
		// 120+120=240 and y is 115+280=395.
		int y = 115 + (ui.getHeight() - 240) / 2;
		GameRun.tap(x, y);
		GameRun.tap(x, y);
		GameRun.pause(1000);
		GameRun.screenshot(main, "send-confirm");
		// The question's box (one line, 72 high, 220 wide, centred): a tap on its yes button.
		GameRun.tap((ui.getWidth() - 220) / 2 + 57, (ui.getHeight() - 72) / 2 + 56);
		GameRun.waitFor(() -> server.chunk("save", 0) != null, 10000);

		String info = new String(server.chunk("info", 0), "UTF-8");
		// The info text holds "err=" followed by the exception's toString and a colon, and its
		// last line is "system".
		assertTrue(info, info.contains("err=java.lang.IllegalStateException: broken task:"));
		assertTrue(info, info.endsWith("\nsystem"));
		ByteArrayInputStream in = new ByteArrayInputStream(server.chunk("save", 0));
		// The save chunk starts with the five ASCII bytes "save0", then a byte 2, then a byte 0xff
		// (read as -1 once cast to byte), then a block.
		assertEquals("save0", new String(new byte[] { (byte) in.read(), (byte) in.read(), (byte) in.read(), (byte) in.read(), (byte) in.read() }, "US-ASCII"));
		assertEquals(2, in.read());
		assertEquals(-1, (byte) in.read());
		// That block must equal slot 0's record 0 as it is stored on the device.
		assertArrayEquals(SaveStore.load(0, 0), DataIo.readBlock(in));

		GameRun.pause(1000);
		GameRun.key(KeyEvent.KEYCODE_ENTER);
		// Enter after the send ends the application.
		GameRun.waitFor(() -> main.getState() == IApplication.STATE_ENDED, 10000);
	}
}
