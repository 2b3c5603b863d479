package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for AdMob's banner view (Google Mobile Ads), which serves ads only through Google Play services. It
 * shows a plain placeholder with the word Ad, and a load ends by telling the listener, on the UI thread, that an
 * ad has loaded.
 */
public class AdView extends TextView
{
	private AdListener adListener;
	
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
	}
	
	public void setAdListener(AdListener adListener)
	{
		this.adListener = adListener;
	}
	
	/**
	 * Never fails, unlike AdMob, whose load may end in onAdFailedToLoad; the request is ignored.
	 */
	public void loadAd(AdRequest request)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (adListener != null)
					adListener.onAdLoaded();
			}
		});
	}
}
