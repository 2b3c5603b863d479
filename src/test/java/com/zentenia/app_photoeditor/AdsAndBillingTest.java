/*
 * Robolectric tests of the eraser screen's ads, billing, rate and promo behaviour. Each test
 * launches the screen on a photo and checks the ad view and the remove-ads button together. They
 * also cover the toast and stored purchase after a store click, the buy screen's result, the
 * dialogs after repeated starts, and the interstitial loaded at one start and shown at the next.
 * The paid flag of InAppBillingService is static, so it is cleared after every test.
 */
package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.android.vending.billing.InAppBillingService;
import com.smsbackupandroid.lib.MarketingHelper;
import com.sweet.photo.editor.makeup.plus.beauty.selfie.camera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdsAndBillingTest extends EraserTestBase
{
	/**
	 * The remove-ads product id the screen buys; the tests set InAppBillingService's paid flag for
	 * it.
	 */
	private static final String REMOVE_ADS = BackgroundManualEraserActivity.REMOVE_ADS_PUCHASE_ID;
	/**
	 * Package whose store page the promo dialog is expected to open.
	 */
	private static final String PROMO_APP = "com.example.promo.camera";
	
	private File photo;
	
	@Before
	public void makePhoto() throws Exception
	{
		photo = photo("photo.png");
	}
	
	@After
	public void unpay()
	{
		// setPaid is static state, so without this reset a paid flag would carry into the next
		// test.
		InAppBillingService.setPaid(REMOVE_ADS, false);
	}
	
	private static void assertAds(BackgroundManualEraserActivity activity, int visibility)
	{
		// The ad view and the remove-ads button are expected to share one visibility in every
		// case.
		assertEquals(visibility, visibility(activity, R.id.adView));
		assertEquals(visibility, visibility(activity, R.id.remove_ads));
	}
	
	private static void assertOpensStorePage(AlertDialog dialog, String packageName)
	{
		// Clicking the positive button and idling must start an activity whose data is the store
		// details URI of the given package.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=" + packageName, page.getDataString());
	}
	
	@Test
	public void adLoadShowsRemoveAdsUnlessTrialRuns() throws Exception
	{
		// A normal launch shows both the ads and the button.
		assertAds(launch(open(photo)), View.VISIBLE);
		
		// Setting the first install time to now makes the next launch fall within the trial, after
		// which both are expected to be gone.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).firstInstallTime = System.currentTimeMillis();
		assertAds(launch(open(photo)), View.GONE);
	}
	
	@Test
	public void unpaidRemoveAdsShowsErrorAndKeepsAds() throws Exception
	{
		BackgroundManualEraserActivity activity = launch(open(photo));
		// The product isn't paid, so BillingActivity.buy records nothing and toasts the error
		// notification; the ads stay and getProductIds stays empty.
		click(activity, R.id.remove_ads);
		assertEquals(activity.getString(R.string.remove_ads_purchased_error), ShadowToast.getTextOfLatestToast());
		assertAds(activity, View.VISIBLE);
		assertTrue(activity.getProductIds().isEmpty());
	}
	
	@Test
	public void paidRemoveAdsHidesAdsAndIsStoredForNextLaunch() throws Exception
	{
		BackgroundManualEraserActivity activity = launch(open(photo));
		// Paying after launch means the click makes the purchase, not the restore at start.
		InAppBillingService.setPaid(REMOVE_ADS, true);
		click(activity, R.id.remove_ads);
		assertEquals(activity.getString(R.string.remove_ads_purchased_ok), ShadowToast.getTextOfLatestToast());
		assertAds(activity, View.GONE);
		assertEquals(Arrays.asList(REMOVE_ADS), activity.getProductIds());
		
		// The paid flag is cleared before relaunching, so the hidden ads at the next launch are
		// expected to come from the purchase the click stored in preferences.
		InAppBillingService.setPaid(REMOVE_ADS, false);
		assertAds(launch(open(photo)), View.GONE);
	}
	
	@Test
	public void ownedPurchaseIsRestoredAtStartAndHidesAds() throws Exception
	{
		// Paid before launch, so the owned-products loop in BillingActivity.onCreate records the
		// product and the ads start hidden.
		InAppBillingService.setPaid(REMOVE_ADS, true);
		BackgroundManualEraserActivity activity = launch(open(photo));
		assertAds(activity, View.GONE);
		assertTrue(BackgroundManualEraserActivity.isItemPurchased(activity, REMOVE_ADS));
	}
	
	@Test
	public void buyDialogResultOkHidesAds() throws Exception
	{
		BackgroundManualEraserActivity activity = launch(open(photo));
		// showBuyDialog must start FacebookActivity for a result, with the ids under productIds.
		activity.showBuyDialog(new ArrayList<String>(Arrays.asList(REMOVE_ADS)));
		Intent buy = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(FacebookActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals(Arrays.asList(REMOVE_ADS), buy.getStringArrayListExtra("productIds"));
		
		// A cancelled result leaves the ad view shown; only RESULT_OK hides it.
		shadowOf(activity).receiveResult(buy, Activity.RESULT_CANCELED, null);
		assertEquals(View.VISIBLE, visibility(activity, R.id.adView));
		shadowOf(activity).receiveResult(buy, Activity.RESULT_OK, null);
		assertEquals(View.GONE, visibility(activity, R.id.adView));
	}
	
	@Test
	public void rateDialogComesOnTenthStartAndRateOpensStorePage() throws Exception
	{
		// setup counts as the first start.
		ActivityController<BackgroundManualEraserActivity> controller = Robolectric.buildActivity(BackgroundManualEraserActivity.class, open(photo)).setup();
		// Each pass checks that there is no rate dialog yet, then takes the activity through
		// pause, stop, restart and resume for one more start. The checks cover starts 1 to 9, and
		// the last pass makes start 10.
		for (int start = 2; start <= 10; start++)
		{
			assertNull(dialogTitled(controller.get().getString(R.string.rateTitle)));
			controller.pause().stop().restart().resume();
			idle();
		}
		AlertDialog rate = dialogTitled(controller.get().getString(R.string.rateTitle));
		assertTrue(rate.isShowing());
		assertOpensStorePage(rate, controller.get().getPackageName());
	}
	
	private static AlertDialog dialogTitled(String title)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns the latest dialog only when its title matches, so an unrelated latest dialog
		// counts as no rate dialog.
		return dialog != null && title.equals(shadowOf(dialog).getTitle().toString()) ? dialog : null;
	}
	
	@Test
	public void promoShowsOnSecondCountedStartUnlessPromoAppIsInstalled() throws Exception
	{
		// The second launch is expected to bring the promo, whose positive button opens the promo
		// app's store page.
		launch(open(photo));
		launch(open(photo));
		AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(promo.isShowing());
		assertOpensStorePage(promo, PROMO_APP);
		
		// Resetting the count to 1 makes the next launch a second counted start again, so only the
		// installed app can account for a missing promo.
		MarketingHelper.setPromoDisplaysNumber(RuntimeEnvironment.getApplication(), 1);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = PROMO_APP;
		launcher.activityInfo.name = PROMO_APP + ".Main";
		// Registering a launcher activity for the package makes getLaunchIntentForPackage
		// non-null, so PromoLoader.showContent returns false.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PROMO_APP), launcher);
		BackgroundManualEraserActivity activity = launch(open(photo));
		// The latest dialog is still the first promo, and the count stays at 1 because no promo
		// was shown.
		assertEquals(promo, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, MarketingHelper.getPromoDisplaysNumber(activity, false));
		assertAds(activity, View.GONE);
	}
	
	@Test
	public void interstitialLoadedAtOneStartShowsAtTheNext() throws Exception
	{
		// The count is set before the first launch. The reset then clears that launch's dialogs,
		// so the latest dialog can only come from the second start.
		MarketingHelper.setPromoDisplaysNumber(RuntimeEnvironment.getApplication(), 5);
		launch(open(photo));
		ShadowAlertDialog.reset();
		launch(open(photo));
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ad.isShowing());
		// The interstitial stored at the first start is expected to appear here as a dialog with
		// the message Ad.
		assertEquals("Ad", shadowOf(ad).getMessage().toString());
	}
}
