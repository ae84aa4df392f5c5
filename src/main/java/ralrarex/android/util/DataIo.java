package ralrarex.android.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.math.Vector3;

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

	public static int readInt(InputStream in) throws IOException {
		return new DataInputStream(in).readInt();
	}

	public static short readShort(InputStream in) throws IOException {
		return new DataInputStream(in).readShort();
	}

	public static boolean readBoolean(InputStream in) throws IOException {
		return new DataInputStream(in).readBoolean();
	}

	public static long readLong(InputStream in) throws IOException {
		return new DataInputStream(in).readLong();
	}

	public static void writeInt(OutputStream out, int value) throws IOException {
		new DataOutputStream(out).writeInt(value);
	}

	public static void writeShort(OutputStream out, short value) throws IOException {
		new DataOutputStream(out).writeShort(value);
	}

	public static void writeBoolean(OutputStream out, boolean value) throws IOException {
		new DataOutputStream(out).writeBoolean(value);
	}

	public static void writeLong(OutputStream out, long value) throws IOException {
		new DataOutputStream(out).writeLong(value);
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

	/** Reads a vector written by writeVector: x, y and z as floats. */
	public static Vector3 readVector(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		Vector3 vector = new Vector3();
		vector.x = data.readFloat();
		vector.y = data.readFloat();
		vector.z = data.readFloat();
		return vector;
	}

	public static void writeVector(OutputStream out, Vector3 vector) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		data.writeFloat(vector.x);
		data.writeFloat(vector.y);
		data.writeFloat(vector.z);
	}
}
