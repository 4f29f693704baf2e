/* Stand-in for the ad service's SDK, which is not rebuilt: a banner shown as a plain solid bar. */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View implements Ad {
	private final AdSize size;
	private final Delivery delivery = new Delivery(this);

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		this.size = size;
		setBackgroundColor(0xFF2E5EAA);
	}

	public void setAdListener(AdListener listener) {
		delivery.listener = listener;
	}

	public void loadAd(AdRequest request) {
		delivery.load();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int width = size.width < 0 ? MeasureSpec.getSize(widthMeasureSpec) : Math.round(size.width * density);
		setMeasuredDimension(width, Math.round(size.height * density));
	}
}
