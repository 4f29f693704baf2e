/*
 * Wraps one interstitial ad: Init creates it once and attaches the listener, Show requests a load,
 * the listener displays the ad once it is received, and dismissing the ad calls Hide, which stops
 * any further loading.
 */
package com.AlvaDor.wartrackrescueheroes;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

public class InterAd {
	private InterstitialAd m_InterAD = null;   
	
	final DGInterAdListener mListener = new DGInterAdListener();

	class DGInterAdListener implements AdListener {

	    @Override
        public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode ec) {
        };

	    @Override
        public void onReceiveAd(Ad ad) {
            if (ad==m_InterAD) {
            	Display();
            }
        }

	    @Override
        public void onDismissScreen(Ad ad) {
        	Hide();
        }

	    @Override
        public void onLeaveApplication(Ad ad) {
        }

	    @Override
        public void onPresentScreen(Ad ad) {
        }
   }
	
	

    public void Hide() {
    	if (m_InterAD!=null) {
    		m_InterAD.stopLoading();
    	}
    }
	public void Display() {
		// Reached from onReceiveAd, by which time Init has created m_InterAD; isReady keeps it
		// from showing before loading has finished.
		if(m_InterAD.isReady()) {
			m_InterAD.show();
		}
	}
	public void Show() {
    	if(m_InterAD!=null) {
            AdRequest adRequest = new AdRequest();
            // Request an interstitial ad from AdMob.
            m_InterAD.loadAd(adRequest);
    	}
	}
	public void Init(ActivityPlay pActivityPlay) {
		// The guard keeps the first ad object and listener if Init is called again.
		if (m_InterAD==null) {
				
	        // Create an ad.
			m_InterAD = new InterstitialAd(pActivityPlay, "ca-app-pub-0000000000000000/1111111111");
	
	        // Set the AdListener.
	        m_InterAD.setAdListener(mListener);
		}
	}
}
