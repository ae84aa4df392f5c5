package app.restaurant;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base for loaded data rows; flags is a bit set that subclasses fill from their last data column.
 * A row whose values all come from its data line keeps no state of its own: reset, load and save
 * leave it as it is, and the rows that keep state override them.
 */
public class ItemBase {
	public int flags;
	public int itemId;

	public final boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	/** Returns the row's state to that of a new game. */
	public void reset() {
	}

	/** Reads the row's state as save wrote it. */
	public void load(InputStream in) throws IOException {
	}

	/** Writes the row's state. */
	public void save(OutputStream out) throws IOException {
	}
}
