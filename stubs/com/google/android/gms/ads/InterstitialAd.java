package com.google.android.gms.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for AdMob's interstitial ad (Google Mobile Ads), which serves ads only through Google Play services. A
 * load ends on the UI thread as loaded; showing it opens a plain dialog with the word Ad, once.
 */
public class InterstitialAd
{
	private String adUnitId;
	private AdListener adListener;
	private boolean loaded = false;
	
	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}
	
	public void setAdListener(AdListener adListener)
	{
		this.adListener = adListener;
	}
	
	public void loadAd(AdRequest request)
	{
		Log.d("InterstitialAd", "load " + adUnitId);
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				loaded = true;
				if (adListener != null)
					adListener.onAdLoaded();
			}
		});
	}
	
	public boolean isLoaded()
	{
		return loaded;
	}
	
	public void show(Activity activity)
	{
		loaded = false;
		// Closing this dialog calls no listener, unlike AdMob, which reports onAdClosed.
		new AlertDialog.Builder(activity).setMessage("Ad").setPositiveButton("Close", null).show();
	}
}
