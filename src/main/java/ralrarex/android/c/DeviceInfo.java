package ralrarex.android.c;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ralrarex.android.util.DataIo;

/**
 * Requests to the game's server over HTTP, and what the last one was.
 */
public final class DeviceInfo {
	private static String lastPath;
	private static int lastStatus;

	private DeviceInfo() {
	}

	/** The path of the last request, or null before the first. */
	public static String lastPath() {
		return lastPath;
	}

	/** The HTTP status of the last request; 0 where it got no answer. */
	public static int lastStatus() {
		return lastStatus;
	}

	/** Sends a request, POSTing the body where post is set, and returns the answer's body. */
	public static byte[] request(String url, byte[] body, boolean post) throws IOException {
		URL target = new URL(url);
		lastPath = target.getPath();
		lastStatus = 0;
		HttpURLConnection connection = (HttpURLConnection) target.openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			if (post) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				OutputStream out = connection.getOutputStream();
				if (body != null) {
					out.write(body);
				}
				out.close();
			}
			lastStatus = connection.getResponseCode();
			if (lastStatus != HttpURLConnection.HTTP_OK) {
				throw new ErrorReporter(lastStatus + " " + connection.getResponseMessage());
			}
			InputStream in = connection.getInputStream();
			try {
				return DataIo.readAll(in);
			}
			finally {
				in.close();
			}
		}
		finally {
			connection.disconnect();
		}
	}
}
