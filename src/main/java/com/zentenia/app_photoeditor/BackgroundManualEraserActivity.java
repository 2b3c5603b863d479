/*
 * Lets the user retouch one photo with a defect-removal or lighten tool drawn through an
 * EraseView, then hands the result to ChooseProcessingActivity. onCreate turns the incoming URIs,
 * or the path remembered from an earlier launch, into originalFileNames. createCopy writes a PNG
 * working copy, .copy.png, beside the first photo, and createAndConfigurePreview loads that copy
 * into the view and starts an asynchronous brightening pass whose output becomes the view's
 * background. Applying a tool writes the view's saved bitmap back over the working copy and
 * reloads it, so edits build up in that file; cancelling only reloads it. Ad visibility,
 * purchases, promo and rating prompts are decided from shared preferences, resources and the
 * billing base class.
 */
package com.zentenia.app_photoeditor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.smsbackupandroid.lib.ExceptionHandler;
import com.smsbackupandroid.lib.MarketingHelper;
import com.sweet.photo.editor.makeup.plus.beauty.selfie.camera.R;
import com.zentenia.ad.Banner;
import com.zentenia.billing.v3.BillingActivity;
import com.zentenia.core.AllocationMemory;
import com.zentenia.core.Filter;
import com.zentenia.core.Image2;
import com.zentenia.core.ImageProcessing;
import com.zentenia.core.Preset;
import com.zentenia.core.Presets;
import com.zentenia.core.ProcessingCallback;
import com.zentenia.core.Utils;
import com.zentenia.core.filters.ContrastBrightnessFilter;
import com.zentenia.promo.PromoLoader;
import com.zentenia.views.EraseView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The layout, remove-ads button and purchase hooks that the billing base class asks for are
 * supplied by the overrides further down.
 */
public class BackgroundManualEraserActivity extends BillingActivity{

	public static final String INTENT_PARAM_URIS="uris";	
	public static final String EXPORT_GIF_PUCHASE_ID = "export_gif";
	public static final String REMOVE_ADS_PUCHASE_ID = "remove_ads";
	private static final String PACK_ALL_ID = "pack_all";
	/**
	 * Static, but reassigned on every onCreate; rate and onCreateDialog both read it and skip
	 * their work while it is null.
	 */
	private static MarketingHelper marketingHelper;	
	private LinearLayout shareMenu;	
	private ImageView btnMenuSelect;
	private ImageView btnBack;
	
	/**
	 * Bitmap decoded from the working copy and shown in the view; it is recycled before every
	 * reload, so a reference kept elsewhere goes stale after the next reload.
	 */
	public Bitmap mBitmap;
	
	/**
	 * Path of the working copy, set by createCopy; reloads, applyResult and the brightening pass
	 * all read this one file.
	 */
	private String imageFileName;
	private RestoreColorTask restoreTask;
	/**
	 * Parallel to originalFileNames: false when the path came from MediaStore or preferences, true
	 * when it is the URI's raw path.
	 */
	private List<Boolean> originalFileTypes;
	private ProgressDialog progressBar;
	public List<String> originalFileNames;
	private EraseView imageView;
	public ImageView btnModeAuto;
	public ImageView btnModeCutPath;
	public ImageView btnModeManual;
	private Banner banner;
	
	private View pbLockScreen;
	private View imgLockScreen;
	private SeekBar sbStrokeWidth;
	private SeekBar sbDefectRemoveSize;
	
	public static final int BUY_DIALOG_CODE = 1;
	
	/**
	 * Stays true after the first banner load so that onStart can show the remove-ads button again
	 * when the user comes back to the screen.
	 */
	private boolean firstAdRecieved = false;
	/**
	 * True until the first showPromo call, so the promo or interstitial is tried at most once per
	 * activity instance.
	 */
	private boolean isFirstTime = true;
	/**
	 * Read from the start_from_camera extra; onBackPressed uses it to pick between the camera
	 * screen and the home screen.
	 */
	private boolean returnToCameraActivity = false;
	
	
	private static final int MODE_BLUR = 0;
	private static final int MODE_UNDO = 1;
	private static final int MODE_BRUSH = 2;
	
	private int mode = MODE_BRUSH;
	
	private int blurSize = 25;
	/**
	 * Starting stroke width, given to the view before the slider reports anything; the slider
	 * later replaces it with progress plus 15.
	 */
	private int brushSize = 40;
	private View ivDefectSizeSmall;
	private View ivDefectSizeMedium;
	private View ivDefectSizeBig;
	
	private View chooseToolPanel;
	private View defectRemovePanel;
	private View lightenPanel;
	private View btnChooseDefectPanel;
	private View btnChooseLightenPanel;
	
	private View btnBackDefectRemove;
	private View btnBackLighten;
	private View imgOKDefectRemove;
	private View imgOKLighten;
	private View eraserTopBar;
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Created before anything else so that onStart, which runs after onCreate, finds it ready
		// for the rating check.
		marketingHelper = new MarketingHelper(this);
		
		// Overlay and spinner shown by lockScreen while the brightening pass runs.
		imgLockScreen = findViewById(R.id.imgLockScreen);
		pbLockScreen = findViewById(R.id.pbLockScreen);
		
		shareMenu = (LinearLayout)findViewById(R.id.shareMenu);
		
		btnMenuSelect = (ImageView) findViewById(R.id.btnMenuSelect);
		btnBack= (ImageView) findViewById(R.id.btnBack);
		sbStrokeWidth = (SeekBar)findViewById(R.id.sbStrokeWidth);
		sbDefectRemoveSize = (SeekBar)findViewById(R.id.sbDefectRemoveSize);
		
		imageView = (EraseView)findViewById(R.id.eraser_image);
		imageView.setStrokeWidth(brushSize);
		
		chooseToolPanel = findViewById(R.id.chooseToolPanel);
		defectRemovePanel = findViewById(R.id.defectRemovePanel);
		lightenPanel = findViewById(R.id.lightenPanel);
		
		btnChooseDefectPanel = findViewById(R.id.btnChooseDefectPanel);
		btnChooseLightenPanel = findViewById(R.id.btnChooseLightenPanel);
		
		// Opening a tool hides the tool chooser, switches the view's mode and reloads the working
		// copy, so the tool starts from the last applied state and any strokes that were never
		// applied are dropped.
		btnChooseDefectPanel.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				chooseToolPanel.setVisibility(View.GONE);
				defectRemovePanel.setVisibility(View.VISIBLE);
				imageView.setMode(EraseView.MODE_DEFECT_REMOVE);
				btnChooseDefectPanel.setBackgroundResource(R.drawable.stamp_on);
				btnChooseLightenPanel.setBackgroundResource(R.drawable.bright_off);
				createAndConfigurePreview(imageFileName);
			}
		});
		
		// Same steps as the defect tool, but with the lighten panel, the lighten mode and the
		// opposite pair of button images.
		btnChooseLightenPanel.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				chooseToolPanel.setVisibility(View.GONE);
				lightenPanel.setVisibility(View.VISIBLE);
				imageView.setMode(EraseView.MODE_LIGHTEN);
				btnChooseDefectPanel.setBackgroundResource(R.drawable.stamp_off);
				btnChooseLightenPanel.setBackgroundResource(R.drawable.bright_on);
				createAndConfigurePreview(imageFileName);
			}
		});
		
		
		
		imgOKDefectRemove = findViewById(R.id.imgOKDefectRemove);
		imgOKLighten = findViewById(R.id.imgOKLighten);
		btnBackLighten = findViewById(R.id.btnBackLighten);
		btnBackDefectRemove = findViewById(R.id.btnBackDefectRemove);
		
		// Both back buttons discard the current tool's strokes through cancelResult, while both OK
		// buttons further down keep them through applyResult.
		btnBackLighten.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cancelResult();
			}
		});
		
		btnBackDefectRemove.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				cancelResult();
			}
		});
		imgOKDefectRemove.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				applyResult();
			}
		});
		
		imgOKLighten.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				applyResult();
			}
		});

		// Pulses a circle at the touch point. The margins shift it by half its size so it is
		// centred, for example x=300 and windowsize=100 give a left margin of 250.
		imageView.setOnAnim(new EraseView.OnAnim()
		{
			@Override
			public void onAnim(int x, int y, int windowsize)
			{
				final View ivCircle = findViewById(R.id.ivCircle);
				
				// Cancels a pulse that is still running, so quick touches restart the animation
				// instead of stacking.
				ivCircle.clearAnimation();
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(windowsize, windowsize); 
					     lp.setMargins(x-windowsize/2, y-windowsize/2, 0,0); 
				ivCircle.setLayoutParams(lp);
				
				// Grows from 10% to full size around the circle's own centre, since the pivot is
				// half the size in pixels, over 500 ms; fillAfter false lets the view return to
				// its plain state afterwards.
				ScaleAnimation fadeIn = new ScaleAnimation(0.1f, 1.0f,0.1f,1.0f, windowsize/2, windowsize/2);
				fadeIn.setDuration(500);
				fadeIn.setFillAfter(false);
				fadeIn.setAnimationListener(new Animation.AnimationListener()
				{

					@Override
					public void onAnimationStart(Animation animation)
					{
						
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
						
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						// Second stage, started only once the growth ends: fades to 10% alpha over
						// 300 ms.
						AlphaAnimation fadeOut = new AlphaAnimation(1, 0.1f);
						fadeOut.setDuration(300);
						fadeOut.setFillAfter(false);
						ivCircle.startAnimation(fadeOut);
						
					}});

				ivCircle.startAnimation(fadeIn);
				
				
			}
		});
		
		sbStrokeWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// The offset keeps the brush from reaching zero: progress 0 gives 15, and progress
				// 25 gives the starting width of 40.
				brushSize = progress+15;
				imageView.setStrokeWidth(brushSize);
			}
		});
		
		sbDefectRemoveSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Defect size is progress plus 10, so the smallest setting is 10 rather than 0.
				imageView.setDefectSize(progress+10);
			}
		});

		
		// Throws away every applied edit by rebuilding the working copy from the original photo
		// and reloading it. Panel visibility and the view's mode are left as they are.
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mode = MODE_UNDO;
				btnChooseDefectPanel.setBackgroundResource(R.drawable.stamp_off);
				btnChooseLightenPanel.setBackgroundResource(R.drawable.bright_off);
				// createCopy has to run before the reload, or the reload would show the old
				// working copy.
				createCopy();
				createAndConfigurePreview(imageFileName);
			}	
		});
		
		
		
		
		ImageView imgSaveHdr = (ImageView)findViewById(R.id.imgSaveHdr);
		imgSaveHdr.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same fixed path on every save, so each save replaces the file written by the one
				// before.
				String path = getProcessedFileName();
				
				try
				{
					// The save always goes to the same erase_manual.jpg as a quality-100 JPEG,
					// overwriting the previous save. On a write error the screen stays open.
					OutputStream os = new FileOutputStream(path);
					imageView.getSavedBitmap().compress(Bitmap.CompressFormat.JPEG, 100, os);
					os.flush();
					os.close();
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return;
				}
				
				Log.d("steps", "BackgroundEraserActivity step: "+path);
				// The saved file goes on as a one-element Uri array under the uris key, with
				// start_from_camera set to true however this screen was started.
				Intent intent = new Intent(BackgroundManualEraserActivity.this, ChooseProcessingActivity.class);
				List<Uri> uris = new ArrayList<Uri>();
				uris.add(Uri.parse(path));
				intent.putExtra(INTENT_PARAM_URIS, uris.toArray(new Uri[1]));
				intent.putExtra("start_from_camera", true);
				startActivity(intent);
				// Finishing keeps this editor from coming back when the user presses back on the
				// next screen.
				finish();
			}
		});
		
		Intent intent = getIntent();
		// Either the URIs passed in by the caller, or null, in which case the remembered path is
		// used instead.
		Parcelable[] imgUris = intent.getParcelableArrayExtra(INTENT_PARAM_URIS);
		returnToCameraActivity = intent.getBooleanExtra("start_from_camera", false);
		originalFileNames = new ArrayList<String>();
		originalFileTypes = new ArrayList<Boolean>();
		
		if (imgUris!=null)
		{
			// The query asks only for the DATA column, the file path on disk.
			String[] proj = { MediaStore.Images.Media.DATA };
			
			for (Parcelable uri : imgUris)
			{
				// A cursor with a DATA column and a row means the URI was resolved through MediaStore
				// (type false). Otherwise the URI's own path is used as a file path (type true).
				Cursor cursor = managedQuery((Uri) uri, proj, null, null, null);
				// Checks for the column and for at least one row before reading, so a content URI
				// without a file path falls back to the URI's own path.
				if (cursor!=null && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0 && cursor.moveToFirst())
				{
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				    cursor.moveToFirst();
				    originalFileNames.add(cursor.getString(column_index));
				    originalFileTypes.add(false);
				}
				else
				{
					originalFileNames.add(((Uri)uri).getPath());
				    originalFileTypes.add(true);
				}
			}
		}
		else
		{
			// Fallback for launches without URIs: the path saved by saveOriginalFilePath the last
			// time this screen opened a photo.
			String path = getOriginalFilePath();
			if (path!=null)
			{
				originalFileNames.add(path);
				originalFileTypes.add(false);
			}
		}
		
		// With no path there is nothing to edit. Everything below works only on the first entry.
		if (originalFileNames.isEmpty())
		{
			finish();
			return;
		}
		Log.d("steps", "BackgroundManualEraserActivity show: "+originalFileNames.get(0));
		
		// Order matters: createCopy sets imageFileName, which the preview reads, and saving the
		// path lets a later launch without URIs reopen this same photo.
		createCopy();
		saveOriginalFilePath(originalFileNames.get(0));
		createAndConfigurePreview(imageFileName);
		// A photo that can't be read leaves nothing to edit.
		if (mBitmap == null)
		{
			finish();
			return;
		}
		
		// The banner is requested only when none of the conditions in IsAdsHidden apply.
		if (!IsAdsHidden()){
			AdView adView = getAdView();
		    AdRequest adRequest = new AdRequest.Builder().build();
		    adView.setAdListener(new AdListener(){
		    	@Override
		    	public void onAdLoaded(){
		    		// The remove-ads button is shown only on the first banner load, not on every
		    		// refresh.
		    		if (!firstAdRecieved)
		    			showRemoveAdsButton();
		    		firstAdRecieved = true;
		    	}
		    	
		    });
		    adView.loadAd(adRequest);
		}
		
	    
	}
	
	
	/**
	 * The working copy lives in the photo's own folder, so /sdcard/DCIM/a.jpg gives
	 * /sdcard/DCIM/.copy.png.
	 */
	private void createCopy(){
		
		String path = originalFileNames.get(0);
		File destDir = new File(path);
		destDir = destDir.getParentFile();
		imageFileName = destDir.getAbsolutePath() + "/"+".copy.png";
		// A copy left by an earlier photo must not stand in for one that fails below.
		new File(imageFileName).delete();
		
		// Only lower-case .jpg or .jpeg names are decoded and re-encoded as PNG. Any other name,
		// including .JPG, goes through Utils.copy into the same .copy.png name.
		if (originalFileNames.get(0).endsWith(".jpg")||originalFileNames.get(0).endsWith(".jpeg"))
		{
			Bitmap bmp = BitmapFactory.decodeFile(originalFileNames.get(0));
			try
			{
				// A photo that can't be decoded becomes an IOException here, so the failure is
				// handled like a write error; no copy is written.
				if (bmp == null)
					throw new IOException("Can't decode " + path);
				OutputStream os = new FileOutputStream(imageFileName);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.flush();
				os.close();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				Utils.copy(path, 
						destDir.getAbsolutePath(), 
						".copy.png");
				
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Reloads the view from fileName and starts the brightening pass. Exceptions are logged to
	 * Flurry and ExceptionHandler but not rethrown, so callers go on, and mBitmap may end up null.
	 */
	private void createAndConfigurePreview(String fileName)
	{
		try
		{
			// Frees the pixels of the previous bitmap before decoding the next one, so two
			// full-size images are not held at once.
			if (mBitmap!=null && !mBitmap.isRecycled()){
				mBitmap.recycle();
			}
			
			int realWidth = imageView.getWidth();
			int realHeight = imageView.getHeight();
			
			if (realWidth <= 0){
				realWidth = getProcImageViewWidth();
			}
			
			if (realHeight <=0){
				realHeight = getProcImageViewHeight();
			}
			
						
			// Decodes at full size; a null result leaves the view showing what it had before.
			mBitmap = BitmapFactory.decodeFile(fileName);
			if (mBitmap!=null)
			{
				imageView.setImageBitmap(mBitmap);
				imageView.invalidate();
			}
			
			// The brightened copy is written to .temp.jpg in the photo folder and reaches the view
			// later, through ImageCallback.onSuccess, as its background image.
			lightenImage(BackgroundManualEraserActivity.this, imageView, fileName, Utils.getFolderPath(getApplicationContext().getString(R.string.photoFolder))+"/"+".temp.jpg");
			
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			FlurryAgent.logEvent("CreateAndConfigurePreviewError");
			new ExceptionHandler(e, "CreateAndConfigurePreviewError");
		}
	}
	
	/**
	 * Screen height minus the banner's height when the banner is visible, for example a 1280-pixel
	 * display with a 100-pixel ad gives 1180.
	 */
	public int getProcImageViewHeight(){
		AdView adView = getAdView();
		int height = 0;
		if (adView != null && adView.getVisibility() == View.VISIBLE){
			height = adView.getHeight();
		}
		else {
			height = 0;
		}
		int mHeight = getWindowManager().getDefaultDisplay().getHeight();
		return mHeight - height;
	}
	
	public int getProcImageViewWidth(){
		return getWindowManager().getDefaultDisplay().getWidth();
	}
	
	@Override
	public void onStart(){
		// Ads are checked again each time the screen becomes visible, so a purchase made on
		// another screen hides them here as well.
		super.onStart();
		if (IsAdsHidden()){
			hideAds();
		}
		else {
			if (firstAdRecieved){
				showRemoveAdsButton();
			}
		}
		
		FlurryAgent.onStartSession(this.getApplicationContext(), getString(R.string.flurryApiKey));
		
		rate();
		
		showPromo();
	}
	
	/**
	 * On the first call, a stored display count of 2 tries the promo. If the promo can't show, the
	 * count is lowered to 1 and the interstitial is shown instead. Without the promo, the first
	 * call shows the interstitial when the banner resource allows it and ads are not hidden. Later
	 * calls show neither.
	 */
	private void showPromo(){
		
		int displays = MarketingHelper.getPromoDisplaysNumber(this, isFirstTime);
		if (isFirstTime && displays == 2){
			PromoLoader mPromoLoader = new PromoLoader(this, "InstaEffects Camera Promo");
			
			if (!mPromoLoader.showContent()){
				MarketingHelper.setPromoDisplaysNumber(getApplicationContext(), --displays);
				if (isFirstTime && getResources().getBoolean(R.bool.use_admob_banner) && !IsAdsHidden()){
					Banner.show(this);
					Banner.loadBanner(this, 1, getString(R.string.adUnitIdInterstitial), false);
				}
			}
		}
		else {
			if (isFirstTime && getResources().getBoolean(R.bool.use_admob_banner) && !IsAdsHidden()){
				Banner.show(this);
				Banner.loadBanner(this, 1, getString(R.string.adUnitIdInterstitial), false);
			}
		}
		
		isFirstTime = false;
	}
	
	/**
	 * Updates the rating condition and, when showRate(10) allows it, opens the rating dialog.
	 * Every Throwable is caught, so a rating failure can't break onStart.
	 */
	private void rate(){
		try{
	    	if (marketingHelper != null){
		    	marketingHelper.updateRateCondition();
		    	
		    	if (marketingHelper.showRate(10)){
		    		showDialog(Dialogs.RATE);	
		    	}
	    	}
	    }
		catch (Throwable th){
			th.printStackTrace();
			new ExceptionHandler(th, "ShowRate");
		}
	}
	
	
	
	/**
	 * Returns null both for unknown ids and when the marketing helper is missing.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog dialog = null;
		switch (id)
		{
		case Dialogs.RATE:
			if (marketingHelper!=null){
				dialog = marketingHelper.createRateDialog(getString(R.string.rateTitle),  getPackageName());
			}
			break;
		
		default:
			break;
		}
		
		return dialog;
	}
	
	private final class Dialogs
	{
		private static final int RATE = 1;
	}

	/**
	 * Puts the tool chooser back and reloads the working copy, which drops every stroke made since
	 * the last apply.
	 */
	private void cancelResult(){
		btnChooseDefectPanel.setBackgroundResource(R.drawable.stamp_off);
		btnChooseLightenPanel.setBackgroundResource(R.drawable.bright_off);
		chooseToolPanel.setVisibility(View.VISIBLE);
		defectRemovePanel.setVisibility(View.GONE);
		lightenPanel.setVisibility(View.GONE);
		imageView.setMode(EraseView.MODE_NONE);
		createAndConfigurePreview(imageFileName);
	}
	/**
	 * The mode goes back to none before saving, and the saved bitmap is written over the working
	 * copy. PNG is lossless, so repeated applies don't wear down the image.
	 */
	private void applyResult(){
		chooseToolPanel.setVisibility(View.VISIBLE);
		defectRemovePanel.setVisibility(View.GONE);
		btnChooseDefectPanel.setBackgroundResource(R.drawable.stamp_off);
		btnChooseLightenPanel.setBackgroundResource(R.drawable.bright_off);
		lightenPanel.setVisibility(View.GONE);
		
		imageView.setMode(EraseView.MODE_NONE);
		
		try
		{
			OutputStream os = new FileOutputStream(imageFileName);
			imageView.getSavedBitmap().compress(Bitmap.CompressFormat.PNG, 100, os);
			os.flush();
			os.close();
		}
		catch (FileNotFoundException e)
		{
			// The view keeps the edit, which a reload of the working copy would drop.
			e.printStackTrace();
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}
		
		// The reload makes the view and the working copy match, which the next tool and
		// cancelResult rely on.
		createAndConfigurePreview(imageFileName);
	}
	
	@Override
	public void onBackPressed()
	{
		// A hidden tool chooser means a tool panel is open; back then keeps the strokes, just like
		// OK.
		if (chooseToolPanel.getVisibility() == View.GONE){
			applyResult();
		}
		else {
			if (returnToCameraActivity){
				Intent intent = new Intent(this, CameraPreviewActivity.class);
				startActivity(intent);
				finish();
			}
			else {
				Intent intent = new Intent(this, SplashActivity.getHomeScreenClass(getApplicationContext()));
				startActivity(intent);
				finish();
			}
		}
	}
	
	@Override
	protected int getRootLayout()
	{
		return R.layout.activity_background_manual_eraser;
	}

	@Override
	protected int getPortraitLayout()
	{
		return R.layout.activity_background_manual_eraser;
	}

	@Override
	protected int getLandscapeLayout()
	{
		return R.layout.activity_background_manual_eraser;
	}

	@Override
	protected String getFlurryKey()
	{
		return getString(R.string.flurryApiKey);
	}

	/**
	 * A successful purchase is reported with a price string, 2.99 for pack_all and 0.99 for
	 * anything else, then recorded in preferences, which makes IsAdsHidden true from then on.
	 */
	@Override
	protected void onItemPurchased(String productId, boolean isBuyingSuccess)
	{
		if (isBuyingSuccess){
			
			try{
				AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), getString(R.string.appsFlyerKey), "Purchase", 
						PACK_ALL_ID.equals(productId) ? "2.99" : "0.99");
			}
			catch (Exception e){
				e.printStackTrace();
			}
			
			addProductId(productId);
			hideAds();
		}
	}

	private void hideAds(){
		
		FlurryAgent.logEvent("Hide Ads");
		AdView adView = getAdView();
		if (adView!=null)
			adView.setVisibility(View.GONE);
		hideRemoveAdsButton();
	}
	
	
	private AdView getAdView(){
		return (AdView)findViewById(R.id.adView);
	}
	
	@Override
	protected String getItemPurchasedNotification(String productId,
			boolean isBuyingSuccess)
	{
		// Only the remove-ads product gets a message; every other product gets an empty string.
		return REMOVE_ADS_PUCHASE_ID.equals(productId) ? 
				isBuyingSuccess ? getString(R.string.remove_ads_purchased_ok) :
					getString(R.string.remove_ads_purchased_error) :
		"";
	}

	@Override
	protected View getRemoveAdsButton()
	{
		return isSamsungStoreVersion() ? null : 
			findViewById(R.id.remove_ads);
	}
	
	/**
	 * Reads an optional bool resource looked up by name; when the resource doesn't exist (id 0)
	 * the answer is false.
	 */
	public boolean isSamsungStoreVersion(){
		int resource = getResources().getIdentifier("samsung_store", "bool", getPackageName());
		return resource == 0 ? false : getResources().getBoolean(resource);
	}

	@Override
	protected String getRemoveAdsPurchaseId()
	{
		return REMOVE_ADS_PUCHASE_ID;
	}
	
	public void saveOriginalFilePath(String path){
		SharedPreferences sPref = getSharedPreferences("originalfilepath", MODE_PRIVATE);
	    SharedPreferences.Editor ed = sPref.edit();
	    ed.putString("originalfilepath", path);
	    // commit writes at once, before onCreate goes on with the preview.
	    ed.commit();
	}
	
	public String getOriginalFilePath(){
		SharedPreferences sPref = getSharedPreferences("originalfilepath", MODE_PRIVATE);
		return sPref.getString("originalfilepath", null);
	}
	
	
	/**
	 * Stores the list as a count plus keys productId0 to productId(n-1), so [a, b] gives
	 * ProductIdsCount=2, productId0=a and productId1=b. Keys left over from a longer earlier list
	 * are never read again.
	 */
	public void setProductIds(List<String> productIds){
		SharedPreferences sPref = getSharedPreferences("productIds", MODE_PRIVATE);
	    SharedPreferences.Editor ed = sPref.edit();
	    ed.putInt("ProductIdsCount", productIds.size());
	    for (int i = 0; i<productIds.size(); i++){
	    	String productIdKey = "productId"+i;
	    	ed.putString(productIdKey, productIds.get(i));
	    }
	    ed.commit();
	}
	
	/**
	 * Duplicates are not checked; buying the same id twice stores it twice.
	 */
	public void addProductId(String productId){
		List<String> productIds = getProductIds();
		productIds.add(productId);
		setProductIds(productIds);
	}
	
	public List<String> getProductIds(){
		SharedPreferences sPref = getSharedPreferences("productIds", MODE_PRIVATE);
		List<String> productIds = new ArrayList<String>();
		int count = sPref.getInt("ProductIdsCount", 0);
		for (int i = 0; i<count; i++){
			String productIdKey = "productId"+i;
			// A key missing below the stored count reads as an empty string.
			String productId = sPref.getString(productIdKey, "");
			productIds.add(productId);
		}
		return productIds;
	}
	
	/**
	 * The result comes back to onActivityResult under BUY_DIALOG_CODE, and RESULT_OK there hides
	 * the ads.
	 */
	public void showBuyDialog(List<String> productIds){
		Intent intent = new Intent(this, FacebookActivity.class);
		intent.putStringArrayListExtra("productIds", (ArrayList<String>) productIds);
		startActivityForResult(intent, BUY_DIALOG_CODE);
	}
	
	public boolean IsAdsHidden(){
		// Any single condition hides ads, and evaluation stops at the first one that holds. Any
		// recorded product id counts, whatever was bought.
		return 
				!getResources().getBoolean(R.bool.show_ads)
				|| isFullVersion()
                || isItemPurchased(this, getRemoveAdsPurchaseId())
                || MarketingHelper.isTrialPeriod(this)
                || isPromoAppInstalled()
                || getProductIds().size() > 0;
	}
	
	/**
	 * Once the promo app is found installed, the flag is stored in preferences and later calls
	 * return true without asking the package manager again. A missing or empty package-name
	 * resource gives false.
	 */
	public boolean isPromoAppInstalled(){
		boolean installed = false;
		if (isPromoAppAlreadyChecked()){
			installed = true;
		}
		else{
			int resource = getResources().getIdentifier("promo_app_packagename", "string", getPackageName());
			if (resource == 0){
				installed = false ;
			}
			else {
				String promo_app_packagename = getResources().getString(resource);
				if (promo_app_packagename == null || promo_app_packagename.equals("")){
					installed = false;
				}
				else {
					Intent intent = getPackageManager().getLaunchIntentForPackage(promo_app_packagename);
					installed = intent != null;
					if (installed){
						SharedPreferences sPref = getSharedPreferences("promo_app", MODE_PRIVATE);
					    SharedPreferences.Editor ed = sPref.edit();
					    ed.putBoolean("promo_app_installed", true);
					    ed.commit();
					}
				}
			}
		}
		
		return installed;
	}
	
	public boolean isPromoAppAlreadyChecked(){
		SharedPreferences sPref = getSharedPreferences("promo_app", MODE_PRIVATE);
		return sPref.getBoolean("promo_app_installed", false);
	}
	
	
	/**
	 * INVISIBLE rather than GONE, so showing and hiding the overlay never changes the layout.
	 */
	public void lockScreen(){
		imgLockScreen.setVisibility(View.VISIBLE);
		pbLockScreen.setVisibility(View.VISIBLE);
	}
	
	public void unlockScreen(){
		imgLockScreen.setVisibility(View.INVISIBLE);
		pbLockScreen.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode==BUY_DIALOG_CODE && resultCode == RESULT_OK){
			try{
				Log.d("ads", "hideAds on ActivityResult");
				hideAds();
			}
			catch(Exception e){
				Utils.reportFlurryEvent("facebook session exception", e.toString());
				e.printStackTrace();
			}
		}
	}
	
	
	
	/**
	 * Always the same erase_manual.jpg in the photo folder.
	 */
	public String getProcessedFileName(){
		String photoFolder = getApplicationContext().getString(R.string.photoFolder);
		String path = Utils.getFolderPath(photoFolder) + "/";
		
		path += "erase_manual";
		
		path += ".jpg";
		
		
		return path;
	}
	
	
	
	////////////////////Lighten/////////////////////////////////////////////////////
	private String createLightenJSONPreset()
	{
		// Builds a single preset holding one brightness filter set to 20 and turns it into the
		// JSON that ImageProcessing reads.
		ArrayList<Preset> PresetArray = new ArrayList<Preset>();
		
		ContrastBrightnessFilter filterBrightness = new ContrastBrightnessFilter();
		filterBrightness.setBrightness(20);

		ArrayList<Filter> FilterArray = new ArrayList<Filter>();
		FilterArray.add(filterBrightness);
		
		Filter[] filters = new Filter[FilterArray.size()];
		FilterArray.toArray(filters);
		
		Preset preset = new Preset();
		preset.setFilters(filters);
		
		PresetArray.add(preset);
		
		Preset[] presets = new Preset[PresetArray.size()];
		PresetArray.toArray(presets);
		
		Presets effectsPreset = new Presets(null, presets, null);
		
		String presetsJson = effectsPreset.convertToJSON();
		
		Log.d("processing", presetsJson);
		
		return presetsJson;
	}
	
	private void lightenImage(Context context, final EraseView eraseView, String inFile, String outFile){
		
		// inJustDecodeBounds reads only the dimensions, without allocating pixels. For an
		// unreadable file, outWidth and outHeight stay at -1.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(inFile, options);
		int width = options.outWidth;
		int height = options.outHeight;
		class ImageCallback extends ProcessingCallback
		{
			@Override
			public void onSuccess(String outFileName){
				Bitmap bmp = BitmapFactory.decodeFile(outFileName);
				eraseView.setBGImage(bmp);
				unlockScreen();
			}
			
			@Override
			public void onStart(){
				lockScreen();
			}
			
			@Override
			public void onFail(Throwable e){
				unlockScreen();
			}
			
			@Override
			public void onCancelled(){
				unlockScreen();
			}
			
			@Override
			public void onBitmapCreated(Image2 bitMap){
				
			}
			
			@Override
			public void onBitmapCreated(Bitmap bitMap){
			}
			@Override
			public void onBitmapCreatedOpenCV()
			{
				
			}
		}
		
		// The size read above tells the processor the input dimensions, and the lighten preset
		// chooses the filter.
		ImageProcessing ip = new ImageProcessing(context, createLightenJSONPreset(), width, height, new ImageCallback());
		
		List<String> inFiles = new ArrayList<String>();
		inFiles.add(inFile);
		// A single input file; the result is written to outFile and reported through
		// ImageCallback.
		ip.processPictureAsync(inFiles, outFile);
	}
	
	
	/**
	 * Writes the view's image bitmap as a JPEG to newPath and, when oldPath is given, calls
	 * AllocationMemory.restoreColor with both paths. Afterwards, on the main thread, it closes the
	 * progress dialog and opens ChooseProcessingActivity with that file.
	 */
	public class RestoreColorTask extends AsyncTask<Void, Integer, Void>
	{
		private String newPath;
		private String oldPath;
		/**
		 * Set only in onPostExecute, so isFinished turns true only after the hand-off to the next
		 * screen has started.
		 */
		private boolean finished = false;
		public RestoreColorTask(String oldPath, String newPath)
		{
			this.oldPath = oldPath;
			this.newPath = newPath;
		}

		@Override
		protected void onPreExecute()
		{
			// Indeterminate and not cancelable, so the dialog stays up until onPostExecute
			// dismisses it.
			progressBar = ProgressDialog.show(BackgroundManualEraserActivity.this, "", "please wait...", true, false);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				OutputStream os = new FileOutputStream(newPath);
				imageView.getImageBitmap().compress(Bitmap.CompressFormat.JPEG, 100, os);
				if(oldPath != null){
					AllocationMemory.restoreColor(oldPath, newPath);
				}
				os.flush();
				os.close();
			}
			catch (FileNotFoundException e)
			{
				// Write errors are only printed; onPostExecute still runs and still opens the next
				// screen with newPath.
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			finished = true;
			progressBar.dismiss();
			Log.d("steps", "BackgroundManualEraserActivity step: "+newPath);
			Intent intent = new Intent(BackgroundManualEraserActivity.this, ChooseProcessingActivity.class);
			List<Uri> uris = new ArrayList<Uri>();
			uris.add(Uri.parse(newPath));
			intent.putExtra(INTENT_PARAM_URIS, uris.toArray(new Uri[1]));
			intent.putExtra("start_from_camera", true);
			startActivity(intent);
			finish();
		}
		
		public boolean isFinished(){
			return finished;
		}

		
	}


	@Override
	protected void onRestoreFinished()
	{
	}
}
