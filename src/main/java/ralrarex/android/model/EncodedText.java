/*
 * Stores its input after applying convertText and then transformText, in that order.
 */
package ralrarex.android.model;

import ralrarex.android.util.ScreenUtil;

public final class EncodedText extends Element{
	public String value;
	
	public EncodedText(String _conv_from_mb) {
		this.value = ScreenUtil.transformText(ScreenUtil.convertText(_conv_from_mb));
	}
}
