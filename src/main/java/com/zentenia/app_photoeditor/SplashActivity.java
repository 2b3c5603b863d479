/*
 * Launcher screen whose getHomeScreenClass always returns SplashActivity itself, whatever context
 * is passed.
 */
package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.content.Context;

/**
 * The launcher screen of the photo editor.
 */
public class SplashActivity extends Activity
{
	/**
	 * The screen that the app starts on.
	 */
	public static Class<?> getHomeScreenClass(Context context)
	{
		return SplashActivity.class;
	}
}
