package ralrarex.android.util;

import java.util.Locale;

import ralrarex.android.ui.GameView;

/**
 * The display's language and size: the soft key labels and the texts with their translations.
 */
public final class ScreenUtil {
	private static String[][] softKeys = new String[0][];
	private static String[][] texts = new String[0][];

	private ScreenUtil() {
	}

	/** The soft key labels, one row each: the label and its translation. */
	public static void setSoftKeys(String[][] rows) {
		softKeys = rows;
	}

	/** The texts, one row each: the text and its translation. */
	public static void setTexts(String[][] rows) {
		texts = rows;
	}

	public static boolean isEnglish() {
		return Locale.getDefault().getLanguage().equals("en");
	}

	/** The translation of a text or soft key label, or the text where there is none. */
	public static String convert(String text) {
		for (String[][] table : new String[][][] { texts, softKeys }) {
			for (String[] row : table) {
				if (row.length > 1 && row[0].equals(text) && row[1].length() > 0) {
					return row[1];
				}
			}
		}
		return text;
	}

	public static boolean isSmallScreen() {
		return GameView.getScreenWidth() < 240;
	}

	/** Whether the display is high resolution (at least 480 pixels wide): speech bubbles take their wide widths. */
	public static boolean isHighRes() {
		return GameView.getScreenWidth() >= 480;
	}

	/** Whether text shows at the device's normal font scale. */
	public static boolean isDefaultFont() {
		return GameView.getInstance().getResources().getConfiguration().fontScale == 1.0f;
	}
}
