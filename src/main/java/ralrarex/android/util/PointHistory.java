package ralrarex.android.util;

/**
 * A list of samples, the newest first: items[0..count-1].
 */
public final class PointHistory {
	public int count;
	public Object[] items = new Object[8];

	public void clear() {
		for (int i = 0; i < count; i++) {
			items[i] = null;
		}
		count = 0;
	}

	/** The last (oldest) sample, which stays in the list. */
	public Object take() {
		return items[count - 1];
	}

	/** Keeps the first n samples and lets go of the rest. */
	public void setCount(int n) {
		for (int i = n; i < count; i++) {
			items[i] = null;
		}
		count = n;
	}

	/** Puts a sample at the index, the samples from there on moving one place back. */
	public void put(Object item, int index) {
		if (count == items.length) {
			Object[] grown = new Object[count * 2];
			System.arraycopy(items, 0, grown, 0, count);
			items = grown;
		}
		System.arraycopy(items, index, items, index + 1, count - index);
		items[index] = item;
		count++;
	}
}
