package app.restaurant;

/**
 * Base for loaded data rows; flags is a bit set that subclasses fill from their last data column.
 */
public class ItemBase {
	public int flags;
	public int itemId;

	public final boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}
}
