package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Flurry Analytics' FlurryAgent: it logs what the app reports, and sends nothing.
 */
public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";
	
	public static void onStartSession(Context context, String apiKey)
	{
		// The key starts no session here, unlike Flurry.
		Log.d(TAG, "session " + apiKey);
	}
	
	public static void logEvent(String eventId)
	{
		Log.d(TAG, eventId);
	}
	
	public static void logEvent(String eventId, Map<String, String> parameters)
	{
		Log.d(TAG, eventId + " " + parameters);
	}
}
