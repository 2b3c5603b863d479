package com.android.vending.billing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Google Play's in-app billing service, which can't be had here and is not rebuilt. It owns nothing
 * and answers every purchase unpaid, unless a test's own call to setPaid has marked that product paid.
 */
public final class InAppBillingService
{
	private static final Set<String> paidProducts = new HashSet<String>();
	
	public static List<String> getOwnedProducts()
	{
		return new ArrayList<String>(paidProducts);
	}
	
	/**
	 * True when the product is paid.
	 */
	public static boolean purchase(String productId)
	{
		// No purchase screen opens here, unlike Google Play billing.
		return paidProducts.contains(productId);
	}
	
	public static void setPaid(String productId, boolean paid)
	{
		if (paid)
			paidProducts.add(productId);
		else
			paidProducts.remove(productId);
	}
}
