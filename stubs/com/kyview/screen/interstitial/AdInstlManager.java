/*
 * Stand-in for the ad SDK's interstitial manager (outside code that cannot be had here; no ad
 * service is reached). A request "receives" a plain placeholder view at once; showing it puts it
 * in a dialog that the user can close, as the targeting settings ask.
 */
package com.kyview.screen.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kyview.AdViewTargeting;
import com.kyview.interfaces.AdInstlInterface;

public final class AdInstlManager {
	private final Activity activity;
	private AdInstlInterface listener;
	private TextView ad;

	public AdInstlManager(Activity activity, String key) {
		this.activity = activity;
	}

	public void setAdInstlInterface(AdInstlInterface listener) {
		this.listener = listener;
	}

	public void requestAd() {
		ad = new TextView(activity);
		ad.setText("AD");
		ad.setTextColor(Color.BLACK);
		ad.setBackgroundColor(Color.rgb(255, 220, 120));
		ad.setPadding(60, 60, 60, 60);
		if (listener != null) {
			listener.onReceivedAd(0, ad);
		}
	}

	public void showInstal(Activity owner) {
		Dialog dialog = new Dialog(owner);
		dialog.setContentView(ad);
		dialog.setCancelable(AdViewTargeting.switcherMode == AdViewTargeting.InstlSwitcher.CANCLOSED);
		dialog.setOnDismissListener(d -> {
			if (listener != null) {
				listener.onAdDismiss();
			}
		});
		dialog.show();
		if (AdViewTargeting.displayMode == AdViewTargeting.InstlDisplayMode.FULLSCREEN_MODE) {
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		if (listener != null) {
			listener.onDisplayAd();
		}
	}
}
