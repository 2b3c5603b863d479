/*
 * Receives the events of one run. ImageProcessing calls only the Bitmap form of onBitmapCreated,
 * and it does so from the background thread before the JPEG is written.
 */
package com.zentenia.core;

import android.graphics.Bitmap;

/**
 * What ImageProcessing tells its caller. onStart, onSuccess, onFail and onCancelled come on the UI thread.
 */
public abstract class ProcessingCallback
{
	public abstract void onSuccess(String outFileName);
	
	public abstract void onStart();
	
	public abstract void onFail(Throwable e);
	
	public abstract void onCancelled();
	
	public abstract void onBitmapCreated(Image2 bitMap);
	
	public abstract void onBitmapCreated(Bitmap bitMap);
	
	public abstract void onBitmapCreatedOpenCV();
}
