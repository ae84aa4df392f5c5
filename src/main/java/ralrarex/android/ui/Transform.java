package ralrarex.android.ui;

import java.util.Vector;

/**
 * The drawing state (origin and clip) of the canvas being drawn on, the one locked last:
 * begin() keeps it and end() brings it back, whatever the drawing between them changed.
 * Passes nest; each end() closes the last begin().
 */
public final class Transform {
	private static final Vector<Canvas> canvases = new Vector<Canvas>();
	private static final Vector<Integer> levels = new Vector<Integer>();

	private Transform() {
	}

	public static void begin() {
		Canvas canvas = Canvas.current();
		canvases.add(canvas);
		levels.add(canvas.save());
	}

	public static void end() {
		Canvas canvas = canvases.remove(canvases.size() - 1);
		canvas.restoreTo(levels.remove(levels.size() - 1));
	}
}
