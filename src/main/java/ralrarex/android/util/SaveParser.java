/*
 * Holds one save record as five arrays copied from the given defaults, and turns it into bytes and
 * back. toBytes writes the sections in a fixed order, each as an int count followed by its
 * entries, and parse reads them back in that same order, so the two methods must change together.
 * The array sizes are set by the defaults, and parse never resizes them.
 */
package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One save record: numbers, values, amounts, notes and blobs. A record starts from the given
 * defaults; parse() replaces them with what a stored record holds, toBytes() stores it.
 */
public final class SaveParser {
	public int[] numbers;
	public int[] values;
	public long[] amounts;
	public String[] notes;
	public byte[][] blobs;

	public SaveParser(int[] numbers, int[] values, long[] amounts, String[] notes, byte[][] blobs) {
		// Copies are taken so that writes into this record leave the caller's default arrays
		// unchanged; each blob is copied as well, not just the outer array.
		this.numbers = numbers.clone();
		this.values = values.clone();
		this.amounts = amounts.clone();
		this.notes = notes.clone();
		this.blobs = new byte[blobs.length][];
		for (int i = 0; i < blobs.length; i++) {
			this.blobs[i] = blobs[i].clone();
		}
	}

	/** Reads a stored record; entries past the stored ones keep their defaults. */
	public void parse(byte[] record) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		// Every stored entry is read even where the array is shorter, so that the next section's
		// count is read from the right place. For example, 3 stored numbers going into an array of
		// 2 are all read, and only the first 2 are kept.
		for (int i = 0, n = in.readInt(); i < n; i++) {
			put(numbers, i, in.readInt());
		}
		for (int i = 0, n = in.readInt(); i < n; i++) {
			put(values, i, in.readInt());
		}
		for (int i = 0, n = in.readInt(); i < n; i++) {
			long v = in.readLong();
			if (i < amounts.length) {
				amounts[i] = v;
			}
		}
		for (int i = 0, n = in.readInt(); i < n; i++) {
			String v = in.readUTF();
			if (i < notes.length) {
				notes[i] = v;
			}
		}
		for (int i = 0, n = in.readInt(); i < n; i++) {
			// A stored length of -1 gives a null blob here.
			byte[] v = DataIo.readBlock(in);
			if (i < blobs.length) {
				blobs[i] = v;
			}
		}
	}

	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(numbers.length);
		for (int v : numbers) {
			out.writeInt(v);
		}
		out.writeInt(values.length);
		for (int v : values) {
			out.writeInt(v);
		}
		out.writeInt(amounts.length);
		for (long v : amounts) {
			out.writeLong(v);
		}
		out.writeInt(notes.length);
		for (String v : notes) {
			out.writeUTF(v);
		}
		out.writeInt(blobs.length);
		for (byte[] v : blobs) {
			// The length goes first (-1 for a null blob) so that parse can read each blob back
			// with readBlock.
			DataIo.writeBlock(out, v, true);
		}
		return bytes.toByteArray();
	}

	private static void put(int[] array, int i, int v) {
		if (i < array.length) {
			array[i] = v;
		}
	}
}
