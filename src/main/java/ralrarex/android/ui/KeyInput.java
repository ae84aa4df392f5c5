package ralrarex.android.ui;

/**
 * The keys as a task sees them in one frame: pressed in this frame, held, or repeating while held.
 */
public final class KeyInput {
	private static final int REPEAT_DELAY = 8;
	private static final int REPEAT_STEP = 3;

	private static final KeyInput instance = new KeyInput();

	private int held;
	private int pressed;
	private int repeated;
	private int actions;
	private int heldFrames;

	private KeyInput() {
	}

	public static KeyInput getInstance() {
		return instance;
	}

	/** Takes the key state and actions of a new frame. */
	public void update(int keyState, int actionState) {
		pressed = keyState & ~held;
		heldFrames = keyState == held ? heldFrames + 1 : 0;
		held = keyState;
		repeated = pressed | (heldFrames >= REPEAT_DELAY && (heldFrames - REPEAT_DELAY) % REPEAT_STEP == 0 ? held : 0);
		actions = actionState;
	}

	/** Takes the key state again within a frame: keys pressed since are added to the frame's presses. */
	public void refresh(int keyState, int actionState) {
		pressed |= keyState & ~held;
		repeated |= keyState & ~held;
		held = keyState;
		actions |= actionState;
	}

	/** Uses up the frame's presses, repeats and actions; a key still held is not pressed again. */
	public void clear() {
		pressed = 0;
		repeated = 0;
		actions = 0;
	}

	public boolean isPressed(int mask) {
		return (pressed & mask) != 0;
	}

	/** Whether a key of the mask is held down. */
	public boolean isDown(int mask) {
		return (held & mask) != 0;
	}

	public boolean isRepeat(int mask) {
		return (repeated & mask) != 0;
	}

	/** Whether action n (2 is back) was raised in this frame. */
	public boolean isAction(int n) {
		return (actions & 1 << n) != 0;
	}

	/** Shows a text until a key closes it. */
	public void showText(String text) {
		MessageBox box = new MessageBox(0, "");
		box.setText(text);
		box.show();
		clear();
	}
}
