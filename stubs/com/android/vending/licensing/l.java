/*
 * Stand-in for the licence library's error code (outside code that cannot be had here).
 */
package com.android.vending.licensing;

public final class l {
	private final String name;

	l(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
