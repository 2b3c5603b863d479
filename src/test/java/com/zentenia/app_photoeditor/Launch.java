/*
 * Opens the screen on a photo named by a system property, using the same intent the tests build.
 * It then polls the main looper every 10 ms until the lock overlay is no longer visible, prints
 * where the working copy is expected, and saves a drawing of the whole window to
 * target/screen.png.
 */
package com.zentenia.app_photoeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the screen on the photo given as -Dphoto, the way the app's other screens open it, and writes a picture
 * of the screen. Not part of the test run: mvn -q test -Dtest=Launch -Dphoto=/path/to/photo.jpg
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void start() throws Exception
	{
		// Without -Dphoto the property is null and the File constructor throws.
		File photo = new File(System.getProperty("photo")).getAbsoluteFile();
		BackgroundManualEraserActivity activity = Robolectric.buildActivity(BackgroundManualEraserActivity.class, EraserTestBase.open(photo)).setup().get();
		View lock = activity.findViewById(com.sweet.photo.editor.makeup.plus.beauty.selfie.camera.R.id.imgLockScreen);
		// No time limit: the loop ends only when the lock view becomes GONE or INVISIBLE, and it
		// idles at least once.
		do
		{
			Thread.sleep(10);
			EraserTestBase.idle();
		}
		while (lock.getVisibility() == View.VISIBLE);
		// Prints the expected path only; whether the file exists is not checked.
		System.out.println("working copy: " + new File(photo.getParent(), ".copy.png"));
		
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Relative to the working directory; if target does not exist, FileOutputStream throws.
		File picture = new File("target/screen.png").getAbsoluteFile();
		FileOutputStream os = new FileOutputStream(picture);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		System.out.println("screen: " + picture);
	}
}
