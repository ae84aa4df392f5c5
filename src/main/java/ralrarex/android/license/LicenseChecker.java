/*
 * Builds a licensing object from the activity and starts a check with a callback that writes
 * results back into this object's fields for callers to poll. Call check() before reading results;
 * it resets checked to 0 until a callback sets it to 1.
 */
package ralrarex.android.license;

import android.app.Activity;

import com.android.vending.licensing.g;
import com.android.vending.licensing.k;
import com.android.vending.licensing.r;

public final class LicenseChecker {
	private g checker;
	
	int checked = 0;
	// Set by LicenseCallback: 0 error, 1 licensed, 2 retry or not yet checked.
	int status = 2;
	String errorMessage = null;

	int retryDelay;

	private k callback = new LicenseCallback(this);
	
	public LicenseChecker(Activity activity) {
		checker = new g(activity, new r(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
	}
	
	public final void check() {
		checked = 0;
		status = 0x2;
		// Integer.MAX_VALUE stays as the retry delay unless the callback reports one.
		retryDelay = Integer.MAX_VALUE;
		checker.a(callback);
	}
	
	public final int getChecked(){return checked;}
	public final int getStatus() {return status;}
	public final String getErrorMessage(){return errorMessage;}
	public final int getRetryDelay(){return retryDelay;}
}
