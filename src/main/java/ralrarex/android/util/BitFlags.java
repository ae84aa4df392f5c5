package ralrarex.android.util;

/**
 * Tests and changes the bits of a flag set; each mask may hold several bits.
 */
public final class BitFlags {
	private BitFlags() {
	}

	/** Whether any bit of the mask is set. */
	public static boolean has(int flags, int mask) {
		return (flags & mask) != 0;
	}

	public static int set(int flags, int mask) {
		return flags | mask;
	}

	public static int clear(int flags, int mask) {
		return flags & ~mask;
	}
}
