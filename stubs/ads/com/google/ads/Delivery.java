/*
 * Stand-in for the ad service's SDK, which is not rebuilt: there is no network, so a load delivers a
 * blank ad to the listener on the main thread's next turn; stop drops a delivery still pending.
 * delivered is set from a delivery on, until its owner clears it.
 */
package com.google.ads;

import android.os.Handler;
import android.os.Looper;

class Delivery {
	private final Handler main = new Handler(Looper.getMainLooper());
	private final Runnable deliver;
	AdListener listener;
	boolean delivered = false;

	Delivery(final Ad ad) {
		deliver = new Runnable() {
			public void run() {
				delivered = true;
				listener.onReceiveAd(ad);
			}
		};
	}

	void load() {
		main.removeCallbacks(deliver);
		main.post(deliver);
	}

	void stop() {
		main.removeCallbacks(deliver);
	}
}
