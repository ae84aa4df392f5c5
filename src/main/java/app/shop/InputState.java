package app.shop;

import android.content.res.Configuration;

import java.util.Vector;

import app.overlay.ButtonRenderer;
import ralrarex.android.core.GameEngine;
import ralrarex.android.input.Controller;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.KeyInput;
import ralrarex.android.ui.UiManager;

/**
 * The game engine: a stack of tasks (screens). Each runTask() is one frame: the input is taken,
 * the task on top is started or stepped, and every task is painted, the top one last.
 */
public final class InputState implements GameEngine {
	private static final long FRAME_MILLIS = 33L;

	private static final InputState instance = new InputState();

	private final Vector<Screen> tasks = new Vector<Screen>();
	private final Vector<Screen> started = new Vector<Screen>();
	private final Vector<Screen> ending = new Vector<Screen>();
	private KeyInput listener = KeyInput.getInstance();
	private int mode;
	private long lastFrame;
	/** The display's size when the tasks last saw it. */
	private int width;
	private int height;

	private InputState() {
	}

	public static InputState getInstance() {
		return instance;
	}

	/** The key input that takes each frame's keys and actions. */
	public void setListener(KeyInput listener) {
		this.listener = listener;
	}

	public int getTaskCount() {
		return tasks.size();
	}

	public String getTaskName(int i) {
		return tasks.elementAt(i).toString();
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/** Puts the first task, BootForm, under the tasks there are: the game starts with the boot. */
	public void start() {
		tasks.insertElementAt(new BootForm(), 0);
	}

	/** Counts the frames from now, so that the frame after a long step (a start, a time away) gets its whole time. */
	public void resume() {
		lastFrame = System.currentTimeMillis();
	}

	/** The task depth places below the top (0: the task on top); with none there, a controller of type -1. */
	public Controller getController(int depth) {
		int at = tasks.size() - 1 - depth;
		return at >= 0 ? tasks.elementAt(at) : () -> -1;
	}

	/** Whether the key panel shows over the display even where there is room for the game: so on a device without keys to move with. */
	public boolean isPanelForced() {
		int navigation = IApplication.getInstance().getResources().getConfiguration().navigation;
		return navigation != Configuration.NAVIGATION_DPAD && navigation != Configuration.NAVIGATION_TRACKBALL;
	}

	/** The task on top, or null. */
	public Screen current() {
		return tasks.isEmpty() ? null : tasks.lastElement();
	}

	/** Adds a task above its parent, or on top where the parent is null. */
	public void addTask(Screen parent, Screen task) {
		int at = tasks.indexOf(parent);
		tasks.insertElementAt(task, at < 0 ? tasks.size() : at + 1);
	}

	/** Ends every task. */
	public void clearTasks() {
		while (!tasks.isEmpty()) {
			end(tasks.lastElement());
		}
	}

	/** Runs a task above its parent until it ends; the keys it took count no more. */
	public boolean show(Screen parent, Screen task) {
		addTask(parent, task);
		try {
			while (tasks.contains(task)) {
				runTask();
			}
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		// The keys that the task took are spent: the parent goes on in its step without them.
		listener.clear();
		return true;
	}

	/** Puts a task in the place of the one on top. */
	public void open(Screen task) {
		Screen top = current();
		addTask(top, task);
		if (top != null) {
			end(top);
		}
	}

	/** Ends the task on top after its step. */
	public boolean finish() {
		ending.add(current());
		return true;
	}

	/** Takes the keys as they are now, without a new frame, keeping the presses the frame took; the tasks go on. */
	public boolean poll() {
		UiManager ui = UiManager.getInstance();
		listener.refresh(ui.getKeyState(), ui.getActionState());
		return true;
	}

	/** Lets go of keys and touches while the application is away. */
	public void pause() {
		UiManager.getInstance().release();
		listener.clear();
	}

	/** One frame of the task on top. */
	public void runTask() throws Exception {
		Screen task = tasks.lastElement();
		UiManager ui = UiManager.getInstance();
		Vector<int[]> touches = ui.poll();
		if (ui.getWidth() != width || ui.getHeight() != height) {
			width = ui.getWidth();
			height = ui.getHeight();
			for (Screen screen : new Vector<Screen>(started)) {
				screen.onSizeChanged(width, height);
			}
		}
		listener.update(ui.getKeyState(), ui.getActionState());
		for (int[] touch : touches) {
			if (task.getPriority(touch[1], touch[2]) > 0) {
				ButtonRenderer.dispatch(touch, task);
			}
		}
		boolean running;
		if (!started.contains(task)) {
			started.add(task);
			running = task.initialize();
		}
		else {
			running = task.update();
		}
		if (!running || ending.contains(task)) {
			end(task);
		}
		paint();
		long wait = lastFrame + FRAME_MILLIS - System.currentTimeMillis();
		if (wait > 0) {
			Thread.sleep(wait);
		}
		lastFrame = System.currentTimeMillis();
	}

	private void end(Screen task) {
		if (started.remove(task)) {
			task.release();
		}
		tasks.remove(task);
		ending.remove(task);
	}

	private void paint() {
		UiManager ui = UiManager.getInstance();
		Canvas canvas = ui.beginFrame();
		ButtonRenderer.clear();
		for (Screen task : new Vector<Screen>(tasks)) {
			if (started.contains(task)) {
				canvas.translate(0, 0);
				task.paint(canvas);
			}
		}
		canvas.translate(0, 0);
		if (current() != null && started.contains(current())) {
			current().paintSoftKeys(canvas);
		}
		ui.endFrame();
	}
}
