package ralrarex.android.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Big-endian binary reading and writing on plain streams.
 */
public final class DataIo {
	private DataIo() {
	}

	public static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static byte readByte(InputStream in) throws IOException {
		return new DataInputStream(in).readByte();
	}

	/** Reads a block written by writeBlock with its length: null where the length is -1. */
	public static byte[] readBlock(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		int length = data.readInt();
		if (length < 0) {
			return null;
		}
		byte[] block = new byte[length];
		data.readFully(block);
		return block;
	}

	/**
	 * Writes a block; withLength puts its length first (-1 for null) so that readBlock can read it
	 * back, else only the bytes are written.
	 */
	public static void writeBlock(OutputStream out, byte[] block, boolean withLength) throws IOException {
		if (withLength) {
			new DataOutputStream(out).writeInt(block == null ? -1 : block.length);
		}
		if (block != null) {
			out.write(block);
		}
	}
}
