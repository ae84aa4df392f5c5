package ralrarex.android.io;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.ui.IApplication;

/** The application's private files, by name. */
public final class Storage {
	private Storage() {
	}

	/** Opens the private file to read; fails where it does not exist. */
	public static InputStream open(String name) throws IOException {
		return IApplication.getInstance().openFileInput(name);
	}

	/** Opens the private file to write it anew. */
	public static OutputStream create(String name) throws IOException {
		return IApplication.getInstance().openFileOutput(name, Context.MODE_PRIVATE);
	}
}
