/*
 * Offers another app through a dialog titled with the given name. showContent returns false at
 * once when the package named by promo_app_packagename has a launch intent. Otherwise it shows the
 * dialog, whose positive button opens that package's store page.
 */
package com.zentenia.promo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.sweet.photo.editor.makeup.plus.beauty.selfie.camera.R;

/**
 * The promo for the app that promo_app_packagename names.
 */
public class PromoLoader
{
	private final Activity activity;
	private final String name;
	
	public PromoLoader(Activity activity, String name)
	{
		this.activity = activity;
		this.name = name;
	}
	
	/**
	 * Shows the promo and returns true, or shows nothing and returns false where that app is installed.
	 */
	public boolean showContent()
	{
		final String packageName = activity.getString(R.string.promo_app_packagename);
		// Only an installed package with a launchable activity yields a launch intent.
		if (activity.getPackageManager().getLaunchIntentForPackage(packageName) != null)
			return false;
		
		new AlertDialog.Builder(activity)
				.setTitle(name)
				.setPositiveButton("Get it", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
					}
				})
				.setNegativeButton("Close", null)
				.show();
		// True means the dialog was shown, not that the user accepted it.
		return true;
	}
}
