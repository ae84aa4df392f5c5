/*
 * Callback that writes each outcome into the owning checker's package-private fields, where the
 * checker's getters read them back.
 */
package ralrarex.android.license;

import com.android.vending.licensing.k;
import com.android.vending.licensing.l;

final class LicenseCallback implements k {
	final LicenseChecker checker;
	
	LicenseCallback(LicenseChecker checker){
		this.checker = checker;
	}
	
	// Licensed.
	@Override
	public final void a() {
		// Only the retry-delay method leaves checked untouched; the other three set it to 1 to
		// mark the check finished.
		checker.checked = 1;
		checker.status = 1;
	}

	// Retry delay.
	@Override
	public final void a(int delay) {
		checker.retryDelay = delay;
	}

	// Error.
	@Override
	public final void a(l error) {
		checker.checked = 1;
		checker.status = 0;
		checker.errorMessage = error.toString();
	}
	
	// Retry.
	@Override
	public final void b() {
		checker.checked = 1;
		checker.status = 0x2;
	}
}
