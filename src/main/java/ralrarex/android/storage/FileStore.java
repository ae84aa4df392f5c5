package ralrarex.android.storage;

import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.util.DataIo;

/**
 * The files that the application ships beside its records, such as load.dat (the boot screen's
 * sprite set).
 */
public final class FileStore {
	private FileStore() {
	}

	/** The whole of a shipped file. */
	public static byte[] read(String name) throws IOException {
		InputStream in = FileStore.class.getResourceAsStream("/" + name);
		if (in == null) {
			throw new IOException("no file " + name);
		}
		try {
			return DataIo.readAll(in);
		}
		finally {
			in.close();
		}
	}
}
