/* Stand-in for the ad service's SDK, which is not rebuilt: a banner's size in dp; width -1 is the full width. */
package com.google.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
