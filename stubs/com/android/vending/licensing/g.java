/*
 * Stand-in for the licence library's checker (outside code that cannot be had here). The licence
 * server is not reachable from this project, so every check is refused: the callback hears
 * "not licensed" on a thread of its own, as the real library answers.
 */
package com.android.vending.licensing;

import android.content.Context;

public final class g {
	public g(Context context, r policy, String publicKey) {
	}

	/** Checks the licence and tells the callback: always not licensed. */
	public void a(final k callback) {
		new Thread("license-check") {
			@Override
			public void run() {
				callback.b();
			}
		}.start();
	}
}
