/*
 * Robolectric tests of the manual eraser screen and its EraseView. They cover opening a photo from
 * a file or the media store, the failure paths, the lighten and defect tools, cancel and undo,
 * saving, leaving by back, the restore-colour task, and redrawing after a larger bitmap. Edits are
 * checked through the working copy beside the photo, the temporary background in the photo folder
 * and the view's own bitmap, at fixed pixels of the test photo.
 */
package com.zentenia.app_photoeditor;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;

import com.sweet.photo.editor.makeup.plus.beauty.selfie.camera.R;
import com.zentenia.core.Utils;
import com.zentenia.views.EraseView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EraserActivityTest extends EraserTestBase
{
	/**
	 * Colour expected in the lightened background and wherever a lighten stroke has been applied
	 * to the solid test photo.
	 */
	private static final int LIGHTER = Color.rgb(255, 120, 30);
	
	/**
	 * The temporary JPEG background inside the photo folder, which getFolderPath creates when
	 * missing.
	 */
	private File background(BackgroundManualEraserActivity activity)
	{
		return new File(Utils.getFolderPath(activity.getString(R.string.photoFolder)), ".temp.jpg");
	}
	
	@Test
	public void opensJpegUnderLockScreenWithCopyAndLighterBackground() throws Exception
	{
		List<Runnable> background = new ArrayList<Runnable>();
		// Background work is queued instead of run, so the lock screen can be checked while
		// loading is still pending.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		BackgroundManualEraserActivity activity = Robolectric.buildActivity(BackgroundManualEraserActivity.class, open(photo("photo.jpg"))).setup().get();
		assertEquals(View.VISIBLE, visibility(activity, R.id.imgLockScreen));
		assertEquals(View.VISIBLE, visibility(activity, R.id.pbLockScreen));
		
		// Running the first queued task and then idling delivers its result on the main looper,
		// after which the lock screen must be hidden.
		background.get(0).run();
		idle();
		assertEquals(View.INVISIBLE, visibility(activity, R.id.imgLockScreen));
		File copy = new File(folder.getRoot(), ".copy.png");
		// The copy must both start with this byte and decode to the solid colour at (100, 50),
		// while the background holds the lighter colour there.
		assertEquals((byte)0x89, Files.readAllBytes(copy.toPath())[0]);
		assertColor(SOLID, decode(copy).getPixel(100, 50));
		assertColor(LIGHTER, decode(background(activity)).getPixel(100, 50));
	}
	
	@Test
	public void opensPngAsByteCopyThroughMediaStoreAndReopensItWithNoExtra() throws Exception
	{
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
		// Inserting into the media store yields a content URI and a DATA path. The photo is
		// written at that path so that the screen can read it through the URI.
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Cursor cursor = resolver.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		cursor.moveToFirst();
		File photo = photo(new File(cursor.getString(0)));
		cursor.close();
		launch(new Intent().putExtra(BackgroundManualEraserActivity.INTENT_PARAM_URIS, new Uri[] { uri }));
		File copy = new File(photo.getParent(), ".copy.png");
		// The PNG is copied byte for byte rather than re-encoded.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));
		
		copy.delete();
		// With the copy deleted and no URI extra, the screen is expected to reopen the last photo
		// and recreate the copy from it.
		BackgroundManualEraserActivity activity = launch(new Intent());
		assertTrue(copy.exists());
		assertEquals(photo.getPath(), activity.originalFileNames.get(0));
	}
	
	@Test
	public void missingOrUnreadablePhotoEndsInFailAndFinishes() throws Exception
	{
		// In a fresh test nothing was opened before, so an empty intent finishes. So does a URI
		// for id 999, which the media store doesn't hold.
		assertTrue(launch(new Intent()).isFinishing());
		Uri unknown = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999);
		assertTrue(launch(new Intent().putExtra(BackgroundManualEraserActivity.INTENT_PARAM_URIS, new Uri[] { unknown })).isFinishing());
		
		File photo = new File(folder.getRoot(), "broken.jpg");
		// Three bytes that can't be decoded: loading must end with the lock screen hidden, no
		// background written and the screen finishing.
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		BackgroundManualEraserActivity activity = launch(open(photo));
		assertEquals(View.INVISIBLE, visibility(activity, R.id.imgLockScreen));
		assertFalse(background(activity).exists());
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void lightenClearsStrokeAtViewCentreAndOkAppliesLighterBackground() throws Exception
	{
		BackgroundManualEraserActivity activity = launch(open(photo("photo.png")));
		click(activity, R.id.btnChooseLightenPanel);
		assertEquals(View.VISIBLE, visibility(activity, R.id.lightenPanel));
		assertEquals(View.GONE, visibility(activity, R.id.chooseToolPanel));
		
		// A drag from (90, 100) through the centre to (110, 100). Pixels 0 and 7 below the line
		// are cleared and 13 below stays opaque, so the stroke's half-width lies between 7 and 13.
		touch(activity, 90, 100, 100, 100, 110, 100);
		Bitmap edited = ((EraseView)activity.findViewById(R.id.eraser_image)).getImageBitmap();
		assertEquals(0, Color.alpha(edited.getPixel(100, 100)));
		assertEquals(0, Color.alpha(edited.getPixel(100, 107)));
		assertEquals(255, Color.alpha(edited.getPixel(100, 113)));
		
		// OK returns to the tool panel and saves the copy, lighter where the stroke was and solid
		// elsewhere.
		click(activity, R.id.imgOKLighten);
		assertEquals(View.VISIBLE, visibility(activity, R.id.chooseToolPanel));
		assertEquals(View.GONE, visibility(activity, R.id.lightenPanel));
		Bitmap copy = decode(new File(folder.getRoot(), ".copy.png"));
		assertColor(LIGHTER, copy.getPixel(100, 100));
		assertColor(SOLID, copy.getPixel(100, 50));
	}
	
	@Test
	public void defectTapBlursMiddleAndLeavesBottomBand() throws Exception
	{
		BackgroundManualEraserActivity activity = launch(open(photo("photo.png")));
		click(activity, R.id.btnChooseDefectPanel);
		assertEquals(View.VISIBLE, visibility(activity, R.id.defectRemovePanel));
		// edited is the view's own bitmap and is read again after the taps, so the taps are
		// expected to change it in place.
		Bitmap edited = ((EraseView)activity.findViewById(R.id.eraser_image)).getImageBitmap();
		int[] before = new int[SIZE * SIZE];
		edited.getPixels(before, 0, SIZE, 0, 0, SIZE, SIZE);
		int[] after = before.clone();
		
		// At the default size, a tap at (100, 165) leaves every pixel as it was.
		touch(activity, 100, 165);
		edited.getPixels(after, 0, SIZE, 0, 0, SIZE, SIZE);
		assertArrayEquals(before, after);
		
		((SeekBar)activity.findViewById(R.id.sbDefectRemoveSize)).setProgress(30);
		((EraseView)activity.findViewById(R.id.eraser_image)).getSavedBitmap();
		// After progress 30, a tap at (100, 110) must change pixel (101, 122) but not (126, 122),
		// 25 further right, and the circle must become 40 wide.
		touch(activity, 100, 110);
		assertNotEquals(before[122 * SIZE + 101], edited.getPixel(101, 122));
		assertEquals(before[122 * SIZE + 101 + 25], edited.getPixel(101 + 25, 122));
		assertEquals(40, activity.findViewById(R.id.ivCircle).getLayoutParams().width);
	}
	
	@Test
	public void largerSecondPhotoIsDrawnWithoutTheFirstOnesOffset()
	{
		EraseView view = new EraseView(RuntimeEnvironment.getApplication());
		view.layout(0, 0, 400, 400);
		Bitmap screen = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		// The small 100 by 50 bitmap is set and drawn first, so the view has already placed a
		// smaller picture when the larger one arrives.
		view.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
		view.draw(new Canvas(screen));
		Bitmap large = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		large.eraseColor(SOLID);
		view.setImageBitmap(large);
		view.draw(new Canvas(screen));
		// The first draw left the screen transparent, so a solid pixel at the right edge shows
		// that the 400 by 400 bitmap fills the view rather than sitting shifted by the small one's
		// placement.
		assertEquals(SOLID, screen.getPixel(399, 200));
	}
	
	@Test
	public void cancelDropsEditAndUndoAllRemakesCopyFromOriginal() throws Exception
	{
		BackgroundManualEraserActivity activity = launch(open(photo("photo.png")));
		EraseView view = (EraseView)activity.findViewById(R.id.eraser_image);
		click(activity, R.id.btnChooseLightenPanel);
		touch(activity, 80, 100, 120, 100);
		// The lighten panel's back button discards the stroke, so the centre pixel is opaque
		// again.
		click(activity, R.id.btnBackLighten);
		assertEquals(View.VISIBLE, visibility(activity, R.id.chooseToolPanel));
		assertEquals(255, Color.alpha(view.getImageBitmap().getPixel(100, 100)));
		
		click(activity, R.id.btnChooseLightenPanel);
		touch(activity, 80, 100, 120, 100);
		// System back from the lighten panel keeps the stroke and saves it to the copy, unlike the
		// panel's back button.
		activity.onBackPressed();
		assertEquals(View.VISIBLE, visibility(activity, R.id.chooseToolPanel));
		File copy = new File(folder.getRoot(), ".copy.png");
		assertColor(LIGHTER, decode(copy).getPixel(100, 100));
		
		// btnBack rebuilds the copy and the view from the original photo, so the centre is exactly
		// solid again in both.
		click(activity, R.id.btnBack);
		assertEquals(SOLID, decode(copy).getPixel(100, 100));
		assertEquals(SOLID, view.getImageBitmap().getPixel(100, 100));
	}
	
	@Test
	public void saveWritesJpegAndOpensChooseProcessing() throws Exception
	{
		BackgroundManualEraserActivity activity = launch(open(photo("photo.png")));
		click(activity, R.id.imgSaveHdr);
		String saved = activity.getProcessedFileName();
		// The saved file is erase_manual.jpg; it must keep the solid colour, and the next screen
		// receives it.
		assertTrue(saved.endsWith("/erase_manual.jpg"));
		assertColor(SOLID, decode(new File(saved)).getPixel(100, 50));
		assertOpensChooseProcessing(activity, saved);
	}
	
	private static void assertOpensChooseProcessing(BackgroundManualEraserActivity activity, String path)
	{
		// The started intent must target ChooseProcessingActivity, with the file as the first of
		// the uris and start_from_camera true, and the eraser must be finishing.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChooseProcessingActivity.class.getName(), next.getComponent().getClassName());
		Parcelable[] uris = next.getParcelableArrayExtra("uris");
		assertEquals(path, ((Uri)uris[0]).getPath());
		assertTrue(next.getBooleanExtra("start_from_camera", false));
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void backLeavesToHomeScreenOrToCamera() throws Exception
	{
		File photo = photo("photo.png");
		BackgroundManualEraserActivity activity = launch(open(photo));
		// Without start_from_camera, back opens SplashActivity; with it, back opens
		// CameraPreviewActivity and the screen finishes.
		activity.onBackPressed();
		assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		
		activity = launch(open(photo).putExtra("start_from_camera", true));
		activity.onBackPressed();
		assertEquals(CameraPreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void restoreColorTaskRecoloursErasedPixelsAndOpensChooseProcessing() throws Exception
	{
		File photo = photo("photo.png");
		BackgroundManualEraserActivity activity = launch(open(photo));
		click(activity, R.id.btnChooseLightenPanel);
		// The unconfirmed stroke leaves erased pixels at the centre before the task runs.
		touch(activity, 80, 100, 120, 100);
		String out = new File(folder.getRoot(), "restored.jpg").getPath();
		// RestoreColorTask is an inner class, so it is built through the activity; idling lets it
		// run and post its result.
		activity.new RestoreColorTask(photo.getPath(), out).execute();
		idle();
		// The output has the photo's solid colour back at the centre, and the task then opens
		// ChooseProcessingActivity on that file.
		assertColor(SOLID, decode(new File(out)).getPixel(100, 100));
		assertOpensChooseProcessing(activity, out);
	}
}
