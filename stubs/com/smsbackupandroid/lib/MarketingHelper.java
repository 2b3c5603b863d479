package com.smsbackupandroid.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Replacement for the maker's marketing library: it counts the starts that lead to the rate dialog, counts the
 * promo displays, and tells the trial period.
 */
public class MarketingHelper
{
	private static final String PREFS = "marketing";
	private static final String STARTS = "starts";
	private static final String RATED = "rated";
	private static final String PROMO_DISPLAYS = "promo_displays";
	private static final long TRIAL_MILLIS = 3L * 24 * 60 * 60 * 1000;
	
	private final Activity activity;
	
	public MarketingHelper(Activity activity)
	{
		this.activity = activity;
	}
	
	private static SharedPreferences getPrefs(Context context)
	{
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
	
	public void updateRateCondition()
	{
		SharedPreferences prefs = getPrefs(activity);
		prefs.edit().putInt(STARTS, prefs.getInt(STARTS, 0) + 1).commit();
	}
	
	/**
	 * True once the starts counted reach the number, until the rate dialog is answered with Rate.
	 */
	public boolean showRate(int starts)
	{
		SharedPreferences prefs = getPrefs(activity);
		return !prefs.getBoolean(RATED, false) && prefs.getInt(STARTS, 0) >= starts;
	}
	
	public AlertDialog createRateDialog(String title, final String packageName)
	{
		return new AlertDialog.Builder(activity)
				.setTitle(title)
				.setPositiveButton("Rate", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						getPrefs(activity).edit().putBoolean(RATED, true).commit();
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
					}
				})
				.setNegativeButton("Later", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						getPrefs(activity).edit().putInt(STARTS, 0).commit();
					}
				})
				.create();
	}
	
	/**
	 * The promo displays stored, one more counted and stored when count is true.
	 */
	public static int getPromoDisplaysNumber(Context context, boolean count)
	{
		int displays = getPrefs(context).getInt(PROMO_DISPLAYS, 0);
		if (count)
			setPromoDisplaysNumber(context, ++displays);
		return displays;
	}
	
	public static void setPromoDisplaysNumber(Context context, int displays)
	{
		getPrefs(context).edit().putInt(PROMO_DISPLAYS, displays).commit();
	}
	
	/**
	 * True only while fewer than three days have passed since the app's first install.
	 */
	public static boolean isTrialPeriod(Context context)
	{
		try
		{
			long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
			long passed = System.currentTimeMillis() - installed;
			return passed >= 0 && passed < TRIAL_MILLIS;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
}
