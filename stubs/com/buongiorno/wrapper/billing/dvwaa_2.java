// Stand-in for the billing/subscription wrapper's billing service, which no registry serves.
// A billing service is not rebuilt: it offers no products, the user owns none, and nothing is
// ever bought or consumed (unpaid).
package com.buongiorno.wrapper.billing;

import android.app.Activity;

import java.util.ArrayList;

public class dvwaa_2 {

	/** Signs the user in to billing; this stand-in has no account to sign in to. */
	public static void doAuthActions(Activity activity) {
	}

	/** Records what the billing screen is to sell; this stand-in sells nothing. */
	public static void setInfo(int operation, String appId, String productId, String type, String developerKey) {
	}

	/** The products on offer: none. */
	public static ArrayList<SkuDetail> getSkuDetails(String appId) {
		return new ArrayList<SkuDetail>();
	}

	/** The products the user owns: none (unpaid). */
	public static ArrayList<SkuDetail> getPurchases(String appId) {
		return new ArrayList<SkuDetail>();
	}

	/** Consumes an owned product; nothing is owned, so nothing is consumed. */
	public static boolean consumePurchase(String appId, String title, String productId) {
		return false;
	}
}
