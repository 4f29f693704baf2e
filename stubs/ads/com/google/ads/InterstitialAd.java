/*
 * Stand-in for the ad service's SDK, which is not rebuilt: a full-screen ad, ready from delivery until
 * shown, shown as a plain coloured dialog that Back closes.
 */
package com.google.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

public class InterstitialAd implements Ad {
	private final Activity activity;
	private final Delivery delivery = new Delivery(this);

	public InterstitialAd(Activity activity, String adUnitId) {
		this.activity = activity;
	}

	public void setAdListener(AdListener listener) {
		delivery.listener = listener;
	}

	public void loadAd(AdRequest request) {
		delivery.load();
	}

	public void stopLoading() {
		delivery.stop();
	}

	public boolean isReady() {
		return delivery.delivered;
	}

	public void show() {
		delivery.delivered = false;
		Dialog screen = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		View content = new View(activity);
		content.setBackgroundColor(0xFFD9822B);
		screen.setContentView(content);
		screen.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				delivery.listener.onDismissScreen(InterstitialAd.this);
			}
		});
		screen.show();
		delivery.listener.onPresentScreen(this);
	}
}
