/*
 * Stand-in for the licence library's callback interface (outside code that cannot be had here).
 * Declared from its one caller, ralrarex.android.license.LicenseCallback.
 */
package com.android.vending.licensing;

public interface k {
	/** Licensed. */
	void a();

	/** The server asks to check again after the given delay. */
	void a(int delay);

	/** The check could not be made. */
	void a(l error);

	/** Not licensed. */
	void b();
}
