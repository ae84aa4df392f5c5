package ralrarex.android.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads the values of a stream written with a DataOutputStream; closing it never fails. */
public final class DataReader extends DataInputStream {
	public DataReader(InputStream in) {
		super(in);
	}

	@Override
	public void close() {
		try {
			super.close();
		}
		catch (IOException e) {
			// Nothing is left to read from a stream that failed to close.
		}
	}
}
