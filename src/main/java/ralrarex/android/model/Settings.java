/*
 * Holds the text with every backspace character removed, a limit of 20 and a priority of 2, while
 * kind stays 0.
 */
package ralrarex.android.model;

import ralrarex.android.util.TextUtils;

public final class Settings extends Element{
	public int kind, limit, priority;
	public String text;
	
	public Settings(String _encoded_text) {
		text = TextUtils.replace(_encoded_text, "\b", "");
		limit = 20;
		priority = 2;
	}
}
