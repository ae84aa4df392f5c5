package ralrarex.android.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.DataIo;

/**
 * Record stores. Store 0 holds the save records, one file each in the application's private
 * files folder: 0 the system record, 1 and 2 the save slots, 3 and 4 the suspend slots. The other
 * stores are the resources the application ships, read only.
 */
public final class SaveStore {
	private static final Hashtable<Integer, SaveStore> opened = new Hashtable<Integer, SaveStore>();

	private final File folder;
	private int count;

	private SaveStore(int store) {
		folder = new File(IApplication.getInstance().getFilesDir(), "store" + store);
		while (new File(folder, String.valueOf(count)).exists()) {
			count++;
		}
	}

	/** Opens a writable store; it stays open until close(). */
	public static synchronized SaveStore open(int store) {
		SaveStore opened = SaveStore.opened.get(store);
		if (opened == null) {
			SaveStore.opened.put(store, opened = new SaveStore(store));
		}
		return opened;
	}

	/** Makes store 0 afresh, with no records: its files are deleted and an open view of it forgotten. */
	public static synchronized void prepare() {
		File folder = new File(IApplication.getInstance().getFilesDir(), "store0");
		File[] records = folder.listFiles();
		for (int i = 0; records != null && i < records.length; i++) {
			records[i].delete();
		}
		folder.mkdirs();
		opened.remove(0);
	}

	public static synchronized void close() {
		opened.clear();
	}

	public int recordCount() {
		return count;
	}

	public int recordSize(int record) {
		return (int) new File(folder, String.valueOf(record)).length();
	}

	public byte[] getRecord(int record) throws IOException {
		if (record >= count) {
			throw new IOException("no record " + record);
		}
		InputStream in = new FileInputStream(new File(folder, String.valueOf(record)));
		try {
			return DataIo.readAll(in);
		}
		finally {
			in.close();
		}
	}

	/** Writes a record; writing past the last one adds empty records up to it. */
	public synchronized void setRecord(int record, byte[] data) throws IOException {
		folder.mkdirs();
		for (; count < record; count++) {
			new FileOutputStream(new File(folder, String.valueOf(count))).close();
		}
		FileOutputStream out = new FileOutputStream(new File(folder, String.valueOf(record)));
		try {
			out.write(data);
		}
		finally {
			out.close();
		}
		count = Math.max(count, record + 1);
	}

	/** Adds an empty record after the last one. */
	public void clearEntry() throws IOException {
		setRecord(count, new byte[0]);
	}

	/** Reads a record of a store: of store 0 from the save files, else from the shipped resources. */
	public static byte[] load(int store, int record) throws IOException {
		if (store == 0) {
			return open(0).getRecord(record);
		}
		InputStream in = SaveStore.class.getResourceAsStream("/store" + store + "/" + record);
		if (in == null) {
			throw new IOException("no record " + store + "/" + record);
		}
		try {
			return DataIo.readAll(in);
		}
		finally {
			in.close();
		}
	}

	/** Takes a received save record as the first save slot. */
	public static void importData(byte[] data) throws IOException {
		open(0).setRecord(1, data);
	}
}
