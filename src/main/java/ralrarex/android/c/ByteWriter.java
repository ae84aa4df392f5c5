package ralrarex.android.c;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Bytes written in memory, read back in ranges.
 */
public final class ByteWriter extends ByteArrayOutputStream {
	public int getLength() {
		return count;
	}

	public byte[] copyRange(int offset, int length) {
		return Arrays.copyOfRange(buf, offset, offset + length);
	}
}
