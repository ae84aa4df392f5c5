/*
 * Stand-in for the ad SDK's targeting settings (outside code that cannot be had here): it keeps
 * how an interstitial may be closed and shown.
 */
package com.kyview;

public final class AdViewTargeting {
	public enum InstlSwitcher {
		CANCLOSED, UNCLOSED
	}

	public enum InstlDisplayMode {
		DIALOG_MODE, FULLSCREEN_MODE
	}

	public static InstlSwitcher switcherMode = InstlSwitcher.UNCLOSED;
	public static InstlDisplayMode displayMode = InstlDisplayMode.FULLSCREEN_MODE;

	private AdViewTargeting() {
	}

	public static void setInstlSwitcherMode(InstlSwitcher mode) {
		switcherMode = mode;
	}

	public static void setInstlDisplayMode(InstlDisplayMode mode) {
		displayMode = mode;
	}
}
