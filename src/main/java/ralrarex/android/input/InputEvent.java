package ralrarex.android.input;

/**
 * A touch as a screen receives it: what happened (action 0 press, 8 move, 1 release, 5 tap,
 * 12 wheel) on which element, where, how far the finger went since the last event, and the
 * wheel's zoom step.
 */
public final class InputEvent {
	public final UiElement target;
	public final int action;
	public final int x;
	public final int y;
	public final int dragX;
	public final int dragY;
	public final int wheel;

	public InputEvent(UiElement target, int action, int x, int y, int dragX, int dragY, int wheel) {
		this.target = target;
		this.action = action;
		this.x = x;
		this.y = y;
		this.dragX = dragX;
		this.dragY = dragY;
		this.wheel = wheel;
	}
}
