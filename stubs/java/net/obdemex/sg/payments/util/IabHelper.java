package net.obdemex.sg.payments.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.obdemex.sg.log.SGLog;

/**
 * Stand-in for the store's in-app billing service, which can't be had here. Setup succeeds, the
 * inventory lists every asked SKU with a price and no purchase, and a purchase always ends
 * unpaid. Only a test's own call to recordPurchase makes the store count a SKU as bought.
 */
public class IabHelper {

	private static final String TAG = "IabHelper";
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final String PRICE = "$2.99";

	/** The SKUs that the store counts as bought: nothing in the app adds one, only a test's own call. */
	private static final Set<String> purchasedSkus = Collections.synchronizedSet(new HashSet<String>());

	boolean mSetupDone = false;
	private boolean mDebugLog = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context context) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * The listener is called at once, on the caller's thread, and always with success in this
	 * stub; a helper backed by the store binds to the billing service first and reports from that
	 * connection's callback.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		mSetupDone = true;
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) {
		final Inventory inventory = new Inventory();
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				final SkuDetails details = new SkuDetails();
				details.setSku(sku);
				details.setPrice(PRICE);
				inventory.getSkuMap().put(sku, details);
				if (purchasedSkus.contains(sku)) {
					final Purchase purchase = new Purchase();
					purchase.setSku(sku);
					inventory.getPurchaseMap().put(sku, purchase);
				}
			}
		}
		if (mDebugLog) {
			SGLog.d(TAG, "Inventory: " + inventory.getSkuMap().keySet());
		}
		return inventory;
	}

	/** For tests: the store counts the SKU as bought from now on. */
	public static void recordPurchase(String sku) {
		purchasedSkus.add(sku);
	}

	public void buy(String sku, Activity activity, OnIabPurchaseFinishedListener listener) {
		SGLog.d(TAG, "Purchase of " + sku + " is not available");
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				"Billing service unavailable"), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		mSetupDone = false;
	}
}
