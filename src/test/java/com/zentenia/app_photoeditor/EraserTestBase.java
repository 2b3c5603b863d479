/*
 * Helpers for Robolectric tests of BackgroundManualEraserActivity. A test writes a photo into a
 * temporary folder with photo, wraps its Uri with open, starts the screen with launch, drives it
 * with click and touch, then reads files back with decode and checks pixels with assertColor.
 * Every step that posts work ends with idle(), which drains the main looper so the screen's
 * follow-up work has run before the test looks.
 */
package com.zentenia.app_photoeditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.sweet.photo.editor.makeup.plus.beauty.selfie.camera.R;
import com.zentenia.views.EraseView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launches the screen as the app's other screens do, on a 200 x 200 photo: solid above row 120, striped below.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EraserTestBase
{
	static final int SIZE = 200;
	static final int SOLID = Color.rgb(250, 100, 10);
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	@Before
	public void runAsyncTasksInline()
	{
		// Background work of each AsyncTask then runs on the calling thread instead of a pool, so
		// the screen's tasks finish before idle() returns.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}
	
	File photo(String name) throws Exception
	{
		return photo(new File(folder.getRoot(), name));
	}
	
	/**
	 * Even columns from row 120 down turn white, so (0, 150) is white and (1, 150) stays SOLID.
	 */
	static File photo(File file) throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(SOLID);
		for (int x = 0; x < SIZE; x += 2)
			for (int y = 120; y < SIZE; y++)
				bitmap.setPixel(x, y, Color.WHITE);
		// Makes any missing folders, so a name such as "a/b.png" also works.
		file.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(file);
		// The file name picks the format: ".png" gives PNG, anything else gives JPEG, which is
		// lossy even at quality 100, so colours read back can differ slightly.
		bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, os);
		os.close();
		return file;
	}
	
	static Intent open(File photo)
	{
		// The screen receives one Uri, inside an array, under its own extra key.
		return new Intent().putExtra(BackgroundManualEraserActivity.INTENT_PARAM_URIS, new Uri[] { Uri.fromFile(photo) });
	}
	
	static BackgroundManualEraserActivity launch(Intent intent)
	{
		// setup() takes the activity through create, start and resume and makes it visible, before
		// idle runs what those steps posted.
		BackgroundManualEraserActivity activity = Robolectric.buildActivity(BackgroundManualEraserActivity.class, intent).setup().get();
		idle();
		return activity;
	}
	
	static void idle()
	{
		shadowOf(getMainLooper()).idle();
	}
	
	static void click(BackgroundManualEraserActivity activity, int id)
	{
		// performClick returns false when the view has no click listener, so the test fails there.
		assertTrue(activity.findViewById(id).performClick());
		idle();
	}
	
	static int visibility(BackgroundManualEraserActivity activity, int id)
	{
		return activity.findViewById(id).getVisibility();
	}
	
	static Bitmap decode(File file)
	{
		return BitmapFactory.decodeFile(file.getPath());
	}
	
	/**
	 * Draws the eraser as the screen would, then sends a gesture through the given view points, in bitmap pixels
	 * of the photo as the screen shows it: its centre on the view's centre.
	 */
	static void touch(BackgroundManualEraserActivity activity, float... bitmapPoints)
	{
		EraseView view = (EraseView)activity.findViewById(R.id.eraser_image);
		int w = view.getWidth();
		int h = view.getHeight();
		view.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
		// Maps photo pixels to view pixels, assuming the photo is scaled to cover the view and
		// never shrunk: for a 400 x 300 view, scale = max(1, 2, 1.5) = 2, so photo point (150,
		// 100) lands on (200 + 2 * 50, 150 + 2 * -50) = (300, 50).
		float scale = Math.max(1, Math.max(w * 1f / SIZE, h * 1f / SIZE));
		long time = SystemClock.uptimeMillis();
		// Points come in x, y pairs; a trailing odd value is ignored, and with fewer than two
		// values last is negative and no event is sent.
		int last = bitmapPoints.length - 2;
		for (int i = 0; i <= last; i += 2)
		{
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			float x = w / 2f + scale * (bitmapPoints[i] - SIZE / 2f);
			float y = h / 2f + scale * (bitmapPoints[i + 1] - SIZE / 2f);
			// Event times rise by 2 per point, and the UP at the final point comes 1 ms after its
			// MOVE or DOWN.
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, x, y, 0));
			if (i == last)
				view.dispatchTouchEvent(MotionEvent.obtain(time, time + i + 1, MotionEvent.ACTION_UP, x, y, 0));
		}
		idle();
	}
	
	static void assertColor(int expected, int actual)
	{
		// Alpha is not compared, and each colour channel may differ by up to 3.
		assertEquals(Color.red(expected), Color.red(actual), 3);
		assertEquals(Color.green(expected), Color.green(actual), 3);
		assertEquals(Color.blue(expected), Color.blue(actual), 3);
	}
}
