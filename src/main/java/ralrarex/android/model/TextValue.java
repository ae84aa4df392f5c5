/*
 * Holds a string passed through convertText, or an empty string when built with no argument.
 */
package ralrarex.android.model;

import ralrarex.android.util.ScreenUtil;

public final class TextValue extends Element{
	public String value;
	
	public TextValue() {
		value = "";
	}
	
	public TextValue(String _conv_from_utf16) {
		value = ScreenUtil.convertText(_conv_from_utf16);
	}
}
