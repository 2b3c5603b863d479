/*
 * Puts colour back into an edited JPEG. Both pictures are decoded, and the old one is scaled to
 * the edited size so that the same array index means the same spot in both. Every near-black pixel
 * of the edit then takes the old pixel, and the edited file is overwritten.
 */
package com.zentenia.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.IOException;

public class AllocationMemory
{
	/**
	 * JPEG leaves the erased pixels near black rather than exactly black.
	 */
	private static final int BLACK_LIMIT = 8;
	
	/**
	 * The picture at newPath is a JPEG of an edited bitmap, where the erased pixels came out black. Each of them
	 * gets the colour of the same pixel of the picture at oldPath, and newPath is written back as a JPEG.
	 */
	public static void restoreColor(String oldPath, String newPath) throws IOException
	{
		Bitmap edited = BitmapFactory.decodeFile(newPath);
		int w = edited.getWidth();
		int h = edited.getHeight();
		Bitmap original = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(oldPath), w, h, true);
		int[] pixels = new int[w * h];
		int[] originalPixels = new int[w * h];
		edited.getPixels(pixels, 0, w, 0, 0, w, h);
		original.getPixels(originalPixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++)
		{
			int pixel = pixels[i];
			// A pixel counts as erased only when all three channels are at most 8. For example,
			// (8, 3, 0) is replaced and (9, 0, 0) stays. Alpha is not checked.
			if (Color.red(pixel) <= BLACK_LIMIT && Color.green(pixel) <= BLACK_LIMIT && Color.blue(pixel) <= BLACK_LIMIT)
				pixels[i] = originalPixels[i];
		}
		Utils.writeJPEG(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888), newPath);
	}
}
