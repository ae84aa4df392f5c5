package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * An archive of named files (a zip archive) held in memory.
 */
public final class ResourceArchive {
	private Hashtable<String, byte[]> files = new Hashtable<String, byte[]>();

	public ResourceArchive(byte[] data) throws IOException {
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data));
		for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
			files.put(entry.getName(), DataIo.readAll(in));
		}
		in.close();
	}

	/** The named file, or null where the archive has none. */
	public InputStream open(String name) {
		byte[] file = files.get(name);
		return file == null ? null : new ByteArrayInputStream(file);
	}

	public void close() {
		files.clear();
	}
}
