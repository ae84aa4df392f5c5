/*
 * Stand-in for the ad SDK's interstitial callback interface (outside code that cannot be had here).
 */
package com.kyview.interfaces;

import android.view.View;

public interface AdInstlInterface {
	void onClickAd();

	void onDisplayAd();

	void onAdDismiss();

	void onReceivedAd(int adType, View view);

	void onReceivedAdFailed(String reason);
}
