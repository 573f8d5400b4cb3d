package net.obdemex.sg.payments.util;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.obdemex.sg.R;
import net.obdemex.sg.data.Digest;
import net.obdemex.sg.log.SGLog;

public class PaymentDataTools{
	private static final String TAG = "PaymentsDataTools";

	/*
	 * Uses the given helper, or a temporary one that is disposed afterwards
	 * when none is given.
	 */
	public static synchronized void fetchInventory(final Digest currentDigest, final Context ctx, IabHelper mActiveHelper,
			final OnFetchInventoryListener listener){
		SGLog.d(TAG, "Creating IAB helper.");
		// A helper passed in stays owned by the caller and is never disposed here; only a helper
		// created here is disposed once fetching ends.
		IabHelper mHelper = mActiveHelper;
		if(mActiveHelper == null){
			mHelper = new IabHelper(ctx);
		}
		mHelper.enableDebugLogging(false);


		SGLog.d(TAG, "Starting setup.");
		// While setup is pending, fetching and disposal run in the setup callback; a failed setup
		// is only logged and the listener is not called.
		if(!mHelper.mSetupDone){
			final IabHelper finalHelper = mHelper;

			finalHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
				public void onIabSetupFinished(IabResult result){

					if(!result.isSuccess()){
						// Oh noes, there was a problem.
						SGLog.e(TAG, "Problem setting up in-app billing: " + result, null);
					}
					else{
						PaymentDataTools.fetch(currentDigest, finalHelper, listener, ctx, mActiveHelper);
					}

					if(mActiveHelper == null){
						finalHelper.dispose();
					}
				}
			});
		}
		else{
			// Setup is already done, so the query runs synchronously on the calling thread.
			fetch(currentDigest, mHelper, listener, ctx, mActiveHelper);
			if(mActiveHelper == null){
				mHelper.dispose();
			}
		}
	}


	/**
	 * Queries the inventory for the digest's areas and reports it to the listener.
	 * Shows a toast and reports a failure when the query does not succeed.
	 * 
	 * @param currentDigest
	 * @param mHelper
	 * @param listener
	 */
	private static void fetch(final Digest currentDigest, final IabHelper mHelper, final OnFetchInventoryListener listener,
			Context ctx, IabHelper mActiveHelper){
		SGLog.d(TAG, "Setup finished.");

		// Success reports result code 0 with the inventory; failure reports code 6 with a null
		// inventory.
		boolean success = false;
		List<String> skuIds = getPaidAreas(currentDigest);

		SGLog.d(TAG, "IAB setup success");

		// Fetch inventory data
		Inventory inventory;
		try{
			inventory = mHelper.queryInventory(true, skuIds);
			listener.onFetchInventoryFinished(inventory, new IabResult(0, null));
			success = true;
		}
		catch(Exception e){
			SGLog.error(TAG, e);
		}

		if(!success){
			Toast.makeText(ctx, R.string.unable_to_get_skudata, Toast.LENGTH_SHORT).show();
			listener.onFetchInventoryFinished(null, new IabResult(6, null));
		}
	}


	/**
	 * Each area id becomes a SKU id as its decimal string, e.g. area 12 gives "12".
	 */
	private static List<String> getPaidAreas(Digest currentDigest){
		List<String> skuIds = new ArrayList<String>();

		for(Integer areaId : currentDigest.getAreas()){
			skuIds.add(areaId.toString());
		}
		return skuIds;
	}

	/*
	 * Dummy inventory with placeholder SKU details
	 * for every area of the digest.
	 */
	public static Inventory createDummyInventory(Digest currentDigest){
		// Same SKU ids as a real query, but every entry holds placeholder details only.
		final Inventory inventory = new Inventory();
		List<String> skuIds = getPaidAreas(currentDigest);

		for(String item : skuIds){
			inventory.addDummySkuDetails(item);
		}
		return inventory;
	}


	/*
	 * Interfaces
	 */

	public static interface OnFetchInventoryListener{
		public void onFetchInventoryFinished(Inventory inventory, IabResult result);
	}

}
