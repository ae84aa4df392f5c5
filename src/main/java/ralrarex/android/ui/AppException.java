package ralrarex.android.ui;

/**
 * An error of the application that a task loop may ignore. Its detail is kept for the error report.
 */
public class AppException extends RuntimeException {
	private static String detail = "";

	public AppException(String message) {
		super(message);
		detail = message;
	}

	/** The detail of the last AppException raised. */
	public static String getDetail() {
		return detail;
	}
}
