/*
 * Runs the presets on one picture off the UI thread. processPictureAsync posts onStart. In the
 * background it decodes the first input, scales it to the set size, passes every pixel through
 * each filter of each preset in order, hands the bitmap to onBitmapCreated and writes it as a
 * JPEG. Any Throwable there ends in onFail; otherwise onSuccess gets the output path. The presets
 * string is parsed only inside the run, so bad JSON fails the run, not the constructor.
 */
package com.zentenia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

/**
 * Applies the presets of a JSON string to a picture, in the background, and writes the result as a JPEG.
 */
public class ImageProcessing
{
	private String presetsJson;
	private int width;
	private int height;
	private ProcessingCallback callback;
	
	public ImageProcessing(Context context, String presetsJson, int width, int height, ProcessingCallback callback)
	{
		this.presetsJson = presetsJson;
		this.width = width;
		this.height = height;
		this.callback = callback;
	}
	
	/**
	 * Only the first input is processed. Its result goes to onBitmapCreated(Bitmap), then to outFile.
	 */
	public void processPictureAsync(final List<String> inFiles, final String outFile)
	{
		new AsyncTask<Void, Void, Throwable>()
		{
			@Override
			protected void onPreExecute()
			{
				callback.onStart();
			}
			
			@Override
			protected Throwable doInBackground(Void... params)
			{
				try
				{
					// An empty list throws here and so ends in onFail.
					processPicture(inFiles.get(0), outFile);
					return null;
				}
				catch (Throwable e)
				{
					// Returning the error instead of throwing carries it to onPostExecute on the
					// UI thread.
					return e;
				}
			}
			
			@Override
			protected void onPostExecute(Throwable error)
			{
				if (error == null)
					callback.onSuccess(outFile);
				else
					callback.onFail(error);
			}
			
			@Override
			protected void onCancelled()
			{
				callback.onCancelled();
			}
		}.execute();
	}
	
	private void processPicture(String inFile, String outFile) throws Exception
	{
		Bitmap source = BitmapFactory.decodeFile(inFile);
		if (source == null)
			throw new IOException("Can't decode " + inFile);
		Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
		int[] pixels = new int[width * height];
		scaled.getPixels(pixels, 0, width, 0, 0, width, height);
		// Order matters, because each filter sees the previous one's output. For example,
		// brightness +100 then -100 turns 200 into 255 and then 155, not back to 200.
		for (Preset preset : Presets.parseJSON(presetsJson).getPresets())
			for (Filter filter : preset.getFilters())
				for (int i = 0; i < pixels.length; i++)
					pixels[i] = filter.apply(pixels[i]);
		Bitmap result = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		// Called on the background thread, before the file is written.
		callback.onBitmapCreated(result);
		Utils.writeJPEG(result, outFile);
	}
}
