package ralrarex.android.util;

/** A growing list of objects whose array and count are read directly: items[0] to items[size - 1]. */
public final class ObjectList {
	public Object[] items = new Object[8];
	public int size;

	public void add(Object item) {
		if (size == items.length) {
			Object[] grown = new Object[size * 2];
			System.arraycopy(items, 0, grown, 0, size);
			items = grown;
		}
		items[size++] = item;
	}

	/** Whether the list holds this very object. */
	public boolean contains(Object item) {
		for (int i = 0; i < size; i++) {
			if (items[i] == item) {
				return true;
			}
		}
		return false;
	}

	/** Removes the item at the index; those after it move up one place. */
	public void removeAt(int index) {
		System.arraycopy(items, index + 1, items, index, size - index - 1);
		items[--size] = null;
	}
}
