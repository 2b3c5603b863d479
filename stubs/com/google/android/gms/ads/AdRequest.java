package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's AdRequest (Google Mobile Ads): a request that carries nothing.
 */
public final class AdRequest
{
	private AdRequest()
	{
	}
	
	/**
	 * This Builder takes no settings, unlike AdMob's.
	 */
	public static final class Builder
	{
		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
