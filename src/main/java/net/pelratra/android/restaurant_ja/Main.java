/*
 * Android activity that hosts the game: it adds a bottom banner ad and a dialog-style interstitial
 * ad at creation, then drives the game as a task loop over the InputState engine. The static
 * currentScene and closeCountdown decide channel 0's volume, which is muted while a scene is set
 * and restored from save data once it is cleared. runGame loads soft-key labels and display texts
 * from a resource archive before the loop, and runs until no tasks remain. Any uncaught error
 * shows a message box, may append a log to the save data, may hand off to a report form, and
 * always ends in terminate().
 */
package net.pelratra.android.restaurant_ja;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import app.data.GameState;
import app.shop.InputState;
import app.shop.SaveSendForm;

import com.kyview.AdViewStream;
import com.kyview.AdViewTargeting;
import com.kyview.interfaces.AdInstlInterface;
import com.kyview.interfaces.AdViewInterface;
import com.kyview.screen.interstitial.AdInstlManager;

import ralrarex.android.core.GameEngine;
import ralrarex.android.storage.SaveStore;
import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.ScreenUtil;
import ralrarex.android.util.TextUtils;
import ralrarex.android.ui.AppException;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageBox;
import ralrarex.android.ui.Scene;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.UiManager;

public class Main extends IApplication implements AdInstlInterface,AdViewInterface {

	@Override
	public void onClickAd() {
		Log.i("AdBannerActivity", "onClickAd");
	}
	@Override
	public void onClosedAd() {
		// Tells the banner stream it was closed so it stops showing.
		adStream.setClosed(true);
	}
	@Override
	public void onDisplayAd() {
		Log.i("AdBannerActivity", "onDisplayAd");
	}
	@Override
	public void onAdDismiss() {
	}
	
	private AdViewStream adStream;
	private AdInstlManager adInstlManager;
	/**
	 * The banner is added over the existing content with addContentView, anchored bottom-center at
	 * its own wrap-content size.
	 */
	public void addKyView() {
		String AdView_PID = "YOUR_ADVIEW_SDK_KEY";
		adStream = new AdViewStream(this,AdView_PID);
		adStream.setAdViewInterface(this);
		FrameLayout.LayoutParams layoutParams =
            new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
            		LayoutParams.WRAP_CONTENT);                      
        layoutParams.gravity = Gravity.BOTTOM|Gravity.CENTER;
        addContentView(adStream, layoutParams);
	}
	public void addInstlView() {
		// The interstitial mode must be set before the manager is built and requestAd is called,
		// so the first ad already uses it.
		AdViewTargeting.setInstlSwitcherMode(AdViewTargeting.InstlSwitcher.CANCLOSED);
		AdViewTargeting.setInstlDisplayMode(AdViewTargeting.InstlDisplayMode.DIALOG_MODE);
		adInstlManager = new AdInstlManager(this,"YOUR_ADVIEW_SDK_KEY");
		adInstlManager.setAdInstlInterface(this);
		adInstlManager.requestAd();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addKyView();
		// The banner comes first; the interstitial is requested last, after adInstlManager is
		// assigned, because onReceivedAd dereferences it.
		addInstlView();
	}
	
	@Override
	public void onReceivedAd(int adType, View view) {
		 // Shows the interstitial as soon as any ad is received.
		 adInstlManager.showInstal(this);
	}
	@Override
	public void onReceivedAdFailed(String reason) {
		
	}
	
	/** ゲームエンジンを取得します。 */
	@Override
	public final GameEngine getGameEngine() {
		return InputState.getInstance();
	}

	// 現在シーン
	public static Scene currentScene;
	/**
	 * Counts down qualifying loop passes before the current scene is cleared; setScene resets it
	 * to 20 on every call.
	 */
	public static int closeCountdown;
	/**
	 * A null scene restores the stored volume level times 51 (a level of 2 gives 102); any other
	 * scene mutes channel 0.
	 */
	public static void setScene(Scene s) {
		GameState gameState = GameState.getInstance();
		SoundPlayer soundPlayer = SoundPlayer.getInstance();
		currentScene = s;
		closeCountdown = 20;
		
		if (currentScene == null) {
			soundPlayer.setVolume(0, gameState.saveData.values[3] * 51);
		}
		else {
			soundPlayer.setVolume(0, 0);
		}
	}
	
	// コンストラクタ
	public Main() {
		// Starts with the application itself as the scene, so sound stays muted until the loop
		// clears it.
		setScene(this);
	}

	@Override
	protected final void runGame() {
		GameState gameState = GameState.getInstance();
		UiManager ui = UiManager.getInstance();
		ui.setBackgroundColor(Canvas.rgb(0x46, 0x1c, 0x8e));

		InputState input = InputState.getInstance();
		ui.attach(this); // UI に Main を持たせる。

		// Key events from the engine reach the game through the listener held in GameState.
		input.setListener(gameState.keyInput); // InputState、イベントディスパッチャにイベントリスナーをセットする。

		// テキストリソースの読み込み
		{
			ResourceArchive file = null;
			try {
				file = new ResourceArchive(SaveStore.load(1, 2));
				
				// ソフトキーファイル
				String[] lines = TextUtils.readLines(file, "softkey.txt");
				if (lines != null) {
					String[][] labels = new String[lines.length][];
					for (int i = 0; i < labels.length; i++) {
						// Each soft-key line becomes one row of tab-separated labels.
						labels[i] = TextUtils.split(lines[i], "\t", false, false);
					}
					ScreenUtil.setSoftKeys(labels);
				}

				// 表示テキストファイル
				lines = TextUtils.readLines(file, "text.txt");
				if (lines != null) {
					String[][] textTable = new String[lines.length][];
					for (int i = 0; i < textTable.length; i++) {
						// A literal backslash-n in the file becomes a real line break before
						// splitting on tabs.
						lines[i] = TextUtils.replace(lines[i], "\\n", "\n");
						textTable[i] = TextUtils.split(lines[i], "\t", false, false);
					}
					ScreenUtil.setTexts(textTable);
					}
			}
			catch (Exception e) {
				// 読み込みに失敗してもそのまま続行する。
			}
			finally {
				// The archive is closed whether or not reading succeeded; a failed read leaves the
				// default texts in place.
				if (file != null) {
					file.close();
				}
			}
		}

		// English builds replace the label table with eight fixed messages.
		if (ScreenUtil.isEnglish()) {
			GameState.labelTable = new String[8];
			int i = 0;
			GameState.labelTable[i++] = "A server error has occurred.";
			GameState.labelTable[i++] = "Authentication failed. Please use the account you used to purchase the app and check your signal.";
			GameState.labelTable[i++] = "Enable wireless connections and check your signal.";
			GameState.labelTable[i++] = "Authentication failed. Please use the account you used to purchase the app and check your signal.";
			GameState.labelTable[i++] = "Authentication failed.";
			GameState.labelTable[i++] = "Please use the account you used to purchase the app and check your signal.";
			GameState.labelTable[i++] = "Authenticating...";
			GameState.labelTable[i++] = "Error";
		}
		
		try {
			// タスクが無くなるまでループを行う。
			while (input.getTaskCount() > 0) {
				try {
					int mode = input.getMode();
					input.runTask();
					// Restores the mode after each task, so a task cannot leave a changed mode
					// behind for the next one.
					input.setMode(mode);
				}
				catch (AppException e) {
					// 無視する。
				}

				// The decrement runs only when the scene is running or ended; checks see 20 down
				// to 0, so the scene is cleared on the 21st such pass.
				if ((currentScene != null) && ((currentScene.getState() == IApplication.STATE_RUNNING) || (currentScene.getState() == IApplication.STATE_ENDED)) && (closeCountdown-- <= 0)) {
					setScene(null);
				}
			}
		}
		catch (Throwable e) {
			// エラー表示する。
			boolean sendReport = false;
			// Without progress data there is nothing to log, so only the message box is shown.
			if (gameState.progress == null) {
				MessageBox msgBox = new MessageBox(0, "\uff74\uff97\uff70");
				msgBox.setText("\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002");
				msgBox.show();
				sendReport = (ui.getKeyState() & UiManager.KEY_REPORT) != 0;
			}
			else {
				String errorMsg = "";
				for (int i = 0; i < input.getTaskCount(); i++) {
					errorMsg += input.getTaskName(i) + "\n";
				}
				
				// Appends the error and the names of pending tasks to notes[10], then trims to the
				// last 1024 characters; a 1300-character note keeps substring(276).
				gameState.saveData.notes[10] += e.toString() + ":" + errorMsg;
				if (gameState.saveData.notes[10].length() > 1024) {
					gameState.saveData.notes[10] = gameState.saveData.notes[10].substring(gameState.saveData.notes[10].length() - 1024);
				}

				try {
					gameState.save();
				}
				catch (Exception e2) {
					// 無視する。
				}

				MessageBox msgBox = new MessageBox(0, "\uff74\uff97\uff70");
				msgBox.setText("\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002");
				msgBox.show();
				// The report is sent only if the report key bit is set after the box closes.
				sendReport = (ui.getKeyState() & UiManager.KEY_REPORT) != 0;
			}

			if (sendReport) {
				// Pending tasks are dropped so that the report form runs alone, and errors during
				// that run are ignored.
				input.clearTasks();
				input.addTask(null, new SaveSendForm(e));

				// 残りのタスクが無くなるまで処理を続ける。
				while (input.getTaskCount() > 0) {
					try {
						input.runTask();
					}
					catch (Exception e2) {
						// 無視する。
					}
				}
			}
		}
		// Reached after the normal loop ends or after error handling.
		terminate();
	}

	@Override
	public final void pauseGame() {
		InputState.getInstance().pause();
	}
}
