/*
 * Stand-in for the ad SDK's banner callback interface (outside code that cannot be had here).
 */
package com.kyview.interfaces;

public interface AdViewInterface {
	void onClickAd();

	void onDisplayAd();

	void onClosedAd();
}
