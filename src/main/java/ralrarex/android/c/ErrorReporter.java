package ralrarex.android.c;

import java.io.IOException;

/**
 * A request that the server answered with an error; its answer goes into the error report.
 */
public final class ErrorReporter extends IOException {
	private static String info = "";

	public ErrorReporter(String answer) {
		super(answer);
		info = answer;
	}

	/** The server's answer to the last request that failed. */
	public static String getInfo() {
		return info;
	}
}
