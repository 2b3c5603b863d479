/*
 * Static helpers: copying a file into a folder under a new name, resolving a folder under external
 * storage, logging one Flurry event with a single value, and writing a bitmap as a JPEG file.
 */
package com.zentenia.core;

import android.graphics.Bitmap;
import android.os.Environment;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

public class Utils
{
	public static void copy(String file, String destFolder, String destName) throws IOException
	{
		// REPLACE_EXISTING overwrites a file of the same name instead of failing.
		Files.copy(new File(file).toPath(), new File(destFolder, destName).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
	
	/**
	 * The folder under external storage, created when missing.
	 */
	public static String getFolderPath(String folder)
	{
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		// mkdirs does nothing when the folder exists, so repeated calls are fine.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
	
	public static void reportFlurryEvent(String event, String value)
	{
		FlurryAgent.logEvent(event, Collections.singletonMap("value", value));
	}
	
	static void writeJPEG(Bitmap bitmap, String path) throws IOException
	{
		OutputStream os = new FileOutputStream(path);
		try
		{
			// 100 is the highest JPEG quality; the stream is closed even when compress throws.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
		}
		finally
		{
			os.close();
		}
	}
}
