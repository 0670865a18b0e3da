// Stand-in for the store's billing service (API version 3): a store with the app's catalogue and a player who
// buys nothing. Nothing is owned, every buy flow ends without a purchase, and consuming an unowned item fails.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class StoreBillingService extends IInAppBillingService.Stub {

	public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_ITEM_UNAVAILABLE = 4;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	private static final Map<String, String> PRICES = new LinkedHashMap<String, String>();
	static {
		PRICES.put("first_order.money", "0.99");
		PRICES.put("second_order.money", "1.99");
		PRICES.put("third_order.money", "3.99");
		PRICES.put("fourth_order.money", "5.99");
		PRICES.put("full_app.upgrade", "2.99");
	}

	private final Context context;
	private final ArrayList<String> owned = new ArrayList<String>();
	private int orders;

	public StoreBillingService(Context context) {
		this.context = context;
	}

	/** Whether the player goes through with buying this item: this store's player never does. */
	protected boolean buys(String sku) {
		return false;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (PRICES.containsKey(sku)) {
				details.add(json("productId", sku, "price", PRICES.get(sku)));
			}
		}
		Bundle bundle = response(RESULT_OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!PRICES.containsKey(sku)) {
			return response(RESULT_ITEM_UNAVAILABLE);
		}
		Intent buy = new Intent(ACTION_BUY).setPackage(packageName).putExtra("sku", sku);
		Bundle bundle = response(RESULT_OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders++, buy, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/**
	 * Runs the buy flow that a BUY_INTENT starts and gives the result the store hands back to the app: the item is
	 * owned and its purchase data returned only if the player buys it.
	 */
	public synchronized Intent finishBuyFlow(Intent buyIntent) {
		String sku = buyIntent.getStringExtra("sku");
		Intent result = new Intent();
		if (!buys(sku)) {
			return result.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
		}
		String purchase = json("productId", sku, "purchaseToken", sku + ".token." + orders++);
		owned.add(purchase);
		return result.putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", purchase);
	}

	/** The activity result code that goes with a buy flow's result. */
	public static int resultCode(Intent result) {
		return result.getIntExtra("RESPONSE_CODE", RESULT_USER_CANCELED) == RESULT_OK ? Activity.RESULT_OK
				: Activity.RESULT_CANCELED;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = response(RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned));
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (String purchase : owned) {
			if (purchaseToken != null && purchaseToken.equals(field(purchase, "purchaseToken"))) {
				owned.remove(purchase);
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	private static String field(String json, String key) {
		try {
			return new JSONObject(json).getString(key);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String json(String key1, String value1, String key2, String value2) {
		try {
			return new JSONObject().put(key1, value1).put(key2, value2).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
