/*
 * Keeps at most one interstitial in a static field. loadBanner creates an ad for the unit, starts
 * its request and stores it at once, showing it on load when asked. show displays the stored ad
 * only if its load has completed.
 */
package com.zentenia.ad;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The interstitial ad: one is loaded ahead, to be shown at a later start.
 */
public class Banner
{
	private static InterstitialAd interstitial;
	
	/**
	 * Shows the interstitial loaded before, if one is loaded.
	 */
	public static void show(Activity activity)
	{
		if (interstitial != null && interstitial.isLoaded())
			interstitial.show(activity);
	}
	
	/**
	 * Loads the next interstitial of the ad unit. The type is 1, an interstitial, at every call; showOnLoad shows
	 * it as soon as it has loaded.
	 */
	public static void loadBanner(final Activity activity, int type, String adUnitId, final boolean showOnLoad)
	{
		final InterstitialAd ad = new InterstitialAd();
		ad.setAdUnitId(adUnitId);
		ad.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				if (showOnLoad)
					ad.show(activity);
			}
		});
		ad.loadAd(new AdRequest.Builder().build());
		// The ad is stored before its load finishes, so it replaces any earlier one, and show does
		// nothing until this one is ready.
		interstitial = ad;
	}
}
