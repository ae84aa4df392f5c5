/*
 * Stand-in for the ad SDK's banner (outside code that cannot be had here; no ad service is
 * reached). It is a plain strip with the word "AD" that reports itself displayed once it is shown,
 * and hides when it is closed.
 */
package com.kyview;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.kyview.interfaces.AdViewInterface;

public final class AdViewStream extends TextView {
	private AdViewInterface listener;

	public AdViewStream(Activity activity, String key) {
		super(activity);
		setText("AD");
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.rgb(255, 220, 120));
		setGravity(Gravity.CENTER);
		setPadding(40, 4, 40, 4);
	}

	public void setAdViewInterface(AdViewInterface listener) {
		this.listener = listener;
	}

	public void setClosed(boolean closed) {
		setVisibility(closed ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (listener != null) {
			listener.onDisplayAd();
		}
	}
}
