package com.smsbackupandroid.lib;

import android.util.Log;

/**
 * Replacement for the maker's exception reporter: it logs the throwable under the place where it was caught.
 */
public class ExceptionHandler
{
	public ExceptionHandler(Throwable throwable, String place)
	{
		Log.e(place, String.valueOf(throwable), throwable);
	}
}
