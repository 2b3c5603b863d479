package com.appsflyer;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for AppsFlyer's tracking library: it logs the event, and sends nothing.
 */
public final class AppsFlyerLib
{
	public static void sendTrackingWithEvent(Context context, String appsFlyerKey, String eventName, String eventValue)
	{
		// Key and context go unused, unlike AppsFlyer's call.
		Log.d("AppsFlyerLib", eventName + " " + eventValue);
	}
}
