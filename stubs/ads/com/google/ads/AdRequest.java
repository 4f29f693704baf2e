/* Stand-in for the ad service's SDK, which is not rebuilt: a request for an ad. */
package com.google.ads;

public class AdRequest {
	public enum ErrorCode { NO_FILL }
}
