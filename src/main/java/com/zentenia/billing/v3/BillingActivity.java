/*
 * Base screen for selling in-app products. onCreate sets the subclass layout, wires the remove-ads
 * button to a purchase, then records every product the store reports as owned before calling
 * onRestoreFinished. Each purchase is kept as a true flag under its product id in the private
 * purchases preferences, which isItemPurchased and isFullVersion read. No code here ever writes
 * false, so a flag once set stays set even if the store stops reporting it. Subclasses supply the
 * layouts, ids, the button and the reactions to a purchase.
 */
package com.zentenia.billing.v3;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.InAppBillingService;

/**
 * A screen that sells in-app products: it buys the remove-ads product from its button, restores the purchases
 * that the store says are owned, and records paid ones.
 */
public abstract class BillingActivity extends Activity
{
	private static final String PURCHASES = "purchases";
	private static final String PACK_ALL_ID = "pack_all";
	
	protected abstract int getRootLayout();
	
	protected abstract int getPortraitLayout();
	
	protected abstract int getLandscapeLayout();
	
	protected abstract String getFlurryKey();
	
	protected abstract void onItemPurchased(String productId, boolean isBuyingSuccess);
	
	protected abstract String getItemPurchasedNotification(String productId, boolean isBuyingSuccess);
	
	/**
	 * Null where the store has no remove-ads product.
	 */
	protected abstract View getRemoveAdsButton();
	
	protected abstract String getRemoveAdsPurchaseId();
	
	protected abstract void onRestoreFinished();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getRootLayout());
		
		View removeAdsButton = getRemoveAdsButton();
		if (removeAdsButton != null)
		{
			removeAdsButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					buy(getRemoveAdsPurchaseId());
				}
			});
		}
		
		// The restore runs before onRestoreFinished, so that hook can already read the flags; with
		// nothing owned the loop is skipped and the hook still runs.
		for (String productId : InAppBillingService.getOwnedProducts())
		{
			recordPurchase(productId);
		}
		onRestoreFinished();
	}
	
	private void buy(String productId)
	{
		// A failed purchase records nothing but is still reported to onItemPurchased with false. A
		// null or empty notification shows no toast.
		boolean paid = InAppBillingService.purchase(productId);
		if (paid)
			recordPurchase(productId);
		onItemPurchased(productId, paid);
		
		String notification = getItemPurchasedNotification(productId, paid);
		if (notification != null && notification.length() > 0)
			Toast.makeText(this, notification, Toast.LENGTH_LONG).show();
	}
	
	private void recordPurchase(String productId)
	{
		// commit writes synchronously, so a check right after this call already sees the flag.
		getSharedPreferences(PURCHASES, MODE_PRIVATE).edit().putBoolean(productId, true).commit();
	}
	
	public static boolean isItemPurchased(Context context, String productId)
	{
		return context.getSharedPreferences(PURCHASES, MODE_PRIVATE).getBoolean(productId, false);
	}
	
	public boolean isFullVersion()
	{
		// The full version depends only on the pack_all flag, not on the remove-ads product.
		return isItemPurchased(this, PACK_ALL_ID);
	}
	
	public void showRemoveAdsButton()
	{
		setRemoveAdsButtonVisibility(View.VISIBLE);
	}
	
	public void hideRemoveAdsButton()
	{
		setRemoveAdsButtonVisibility(View.GONE);
	}
	
	private void setRemoveAdsButtonVisibility(int visibility)
	{
		// Where the subclass has no remove-ads button, showing or hiding it does nothing.
		View removeAdsButton = getRemoveAdsButton();
		if (removeAdsButton != null)
			removeAdsButton.setVisibility(visibility);
	}
}
