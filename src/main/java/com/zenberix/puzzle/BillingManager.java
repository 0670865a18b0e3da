/*
 * Wraps the in-app billing service for five products: four consumable money packs and one full-app
 * upgrade. The constructor starts a background thread that loads prices and already-owned
 * purchases, consumes any owned money packs, and then reports through onPurchaseDataRetreived.
 * Each purchase method launches the store's buy flow from the activity. The result Intent of that
 * flow is what purchaseDone reads: it records the purchase, starts consumption of a money pack and
 * calls onPurchaseDataUpdated. Each consumption runs on its own thread and reports success through
 * onConsume with the pack's order code.
 */
package com.zenberix.puzzle;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.zenberix.puzzle.activity.PuzzleGameActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {

	/**
	 * Order codes passed to onConsume, one per pack in order; for example, consumeThirdOrderMoney
	 * reports 2.
	 */
	public static final int FIRST_ORDER_CODE = 0;
	public static final int SECOND_ORDER_CODE = 1;
	public static final int THIRD_ORDER_CODE = 2;
	public static final int FORTH_ORDER_CODE = 3;

	/**
	 * Equal to the literal 256 that each purchase method passes to startIntentSenderForResult.
	 */
	public static final int REQUEST_BUY = 256;

	/**
	 * Product ids sent to the store; they are compared with the productId field of returned JSON
	 * to route prices and purchases to the matching fields.
	 */
	private static final String firstOrderMoneySKU = "first_order.money";
	private static final String secondOrderMoneySKU = "second_order.money";
	private static final String thirdOrderMoneySKU = "third_order.money";
	private static final String fourthOrderMoneySKU = "fourth_order.money";

	/**
	 * No method here consumes this product, so once bought it stays owned, and the startup query
	 * sets fullAppPurchase again whenever getPurchases lists it.
	 */
	private static final String fullAppSKU = "full_app.upgrade";

	private PuzzleGameActivity game;

	private IPurchaseDataListener purchaseDataListener;
	private IInAppBillingService service;
	private BillingThread billingThread;
	/**
	 * Set to true when a purchase of the pack is seen, either in purchaseDone or in the owned
	 * list; nothing here sets them back to false.
	 */
	private boolean firstOrderMoneyPurchase;
	private boolean secondOrderMoneyPurchase;
	private boolean thirdOrderMoneyPurchase;
	private boolean fourthOrderMoneyPurchase;

	private boolean fullAppPurchase;

	/**
	 * Purchase tokens read by the consume methods; each is stored before its consume thread
	 * starts, so the thread sees the token just received.
	 */
	private String firstOrderMoneyToken;
	private String secondOrderMoneyToken;
	private String thirdOrderMoneyToken;
	private String fourthOrderMoneyToken;

	/**
	 * Display prices stay "-" until the background thread reads them from the store's details; a
	 * failed or non-zero query leaves them at "-".
	 */
	private String firstOrderMoneyPrice = "-";
	private String secondOrderMoneyPrice = "-";
	private String thirdOrderMoneyPrice = "-";
	private String fourthOrderMoneyPrice = "-";

	private String fullAppPrice = "-";

	/**
	 * The service must already be bound, because the thread started here calls it at once, along
	 * with the activity's package name.
	 */
	public BillingManager(PuzzleGameActivity game, IInAppBillingService service,
						  IPurchaseDataListener billingPriceUpdateListener) {
		this.game = game;
		this.purchaseDataListener = billingPriceUpdateListener;
		this.service = service;
		billingThread = new BillingThread();
		billingThread.start();
	}

	public void purchaseDone(Intent data) {
		// A missing RESPONSE_CODE defaults to 0, so it counts as success just like an explicit 0.
		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		if (responseCode == 0) {

			try {
				// For productId "second_order.money" and purchaseToken "t", the second branch
				// stores "t", sets the flag and starts a consume thread that calls onConsume(1) on
				// success.
				JSONObject jo = new JSONObject(purchaseData);
				String sku = jo.getString("productId");
				String token = jo.getString("purchaseToken");
				if (sku.equals(firstOrderMoneySKU)) {
					firstOrderMoneyPurchase = true;
					firstOrderMoneyToken = token;
					consumeFirstOrderMoney();
				}
				if (sku.equals(secondOrderMoneySKU)) {
					secondOrderMoneyPurchase = true;
					secondOrderMoneyToken = token;
					consumeSecondOrderMoney();
				}
				if (sku.equals(thirdOrderMoneySKU)) {
					thirdOrderMoneyPurchase = true;
					thirdOrderMoneyToken = token;
					consumeThirdOrderMoney();
				}
				if (sku.equals(fourthOrderMoneySKU)) {
					fourthOrderMoneyPurchase = true;
					fourthOrderMoneyToken = token;
					consumeFourthOrderMoney();
				}
				if (sku.equals(fullAppSKU)) {
					fullAppPurchase = true;
				}
			} catch (JSONException e) {
				// A JSON error is only logged; the listener below is still notified, and no flag
				// changes for a branch that was not reached.
				e.printStackTrace();
			}
			// Runs only for response code 0; for any other code no field changes and no callback
			// fires.
			purchaseDataListener.onPurchaseDataUpdated(this);
		}
	}

	public void purchaseFirstOrderMoney() {

		try {
			// Uses API version 3 and product type "inapp", with the product id itself as the
			// developer payload.
			Bundle buyIntentBundle = service.getBuyIntent(3, game.getPackageName(), firstOrderMoneySKU, "inapp", "first_order.money");

			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			// Only a 0 response carries a BUY_INTENT; other codes end the attempt silently, and
			// any exception, such as a null bundle or pending intent, is caught and logged.
			if (response == 0) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Opens the store's purchase screen with request code 256 and no intent flags.
				game.startIntentSenderForResult(pendingIntent.getIntentSender(), 256, new Intent(), Integer.valueOf(0).intValue(),
						Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void consumeFirstOrderMoney() {
		// consumePurchase is a synchronous remote call, so it runs on a new thread, and onConsume
		// is therefore called off the main thread.
		Thread consumeThread = new Thread() {
			@Override
			public void run() {
				try {
					int result = service.consumePurchase(3, game.getPackageName(), firstOrderMoneyToken);
					// Only a 0 result is reported; a non-zero result or a RemoteException is only
					// logged, and the purchase flag stays true.
					if (result == 0) {
						purchaseDataListener.onConsume(0);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
		consumeThread.start();
	}

	public String getFirstOrderMoneyPrice() {
		return firstOrderMoneyPrice;
	}

	public boolean isFirstOrderMoneyPurchase() {
		return firstOrderMoneyPurchase;
	}


	public void purchaseSecondOrderMoney() {

		try {
			Bundle buyIntentBundle = service.getBuyIntent(3, game.getPackageName(), secondOrderMoneySKU, "inapp", "second_order.money");

			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == 0) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				game.startIntentSenderForResult(pendingIntent.getIntentSender(), 256, new Intent(), Integer.valueOf(0).intValue(),
						Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void consumeSecondOrderMoney() {
		Thread consumeThread = new Thread() {
			@Override
			public void run() {
				try {
					int result = service.consumePurchase(3, game.getPackageName(), secondOrderMoneyToken);
					if (result == 0) {
						// Reports 1, the value of SECOND_ORDER_CODE.
						purchaseDataListener.onConsume(1);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
		consumeThread.start();
	}

	public String getSecondOrderMoneyPrice() {
		return secondOrderMoneyPrice;
	}

	public boolean isSecondOrderMoneyPurchase() {
		return secondOrderMoneyPurchase;
	}

	public void purchaseThirdOrderMoney() {

		try {
			Bundle buyIntentBundle = service.getBuyIntent(3, game.getPackageName(), thirdOrderMoneySKU, "inapp", "third_order.money");

			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == 0) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				game.startIntentSenderForResult(pendingIntent.getIntentSender(), 256, new Intent(), Integer.valueOf(0).intValue(),
						Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void consumeThirdOrderMoney() {
		Thread consumeThread = new Thread() {
			@Override
			public void run() {
				try {
					int result = service.consumePurchase(3, game.getPackageName(), thirdOrderMoneyToken);
					if (result == 0) {
						purchaseDataListener.onConsume(2);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
		consumeThread.start();
	}

	public String getThirdOrderMoneyPrice() {
		return thirdOrderMoneyPrice;
	}

	public boolean isThirdOrderMoneyPurchase() {
		return thirdOrderMoneyPurchase;
	}

	public void purchaseFourthOrderMoney() {

		try {
			Bundle buyIntentBundle = service.getBuyIntent(3, game.getPackageName(), fourthOrderMoneySKU, "inapp", "fourth_order.money");

			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == 0) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				game.startIntentSenderForResult(pendingIntent.getIntentSender(), 256, new Intent(), Integer.valueOf(0).intValue(),
						Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void consumeFourthOrderMoney() {
		Thread consumeThread = new Thread() {
			@Override
			public void run() {
				try {
					int result = service.consumePurchase(3, game.getPackageName(), fourthOrderMoneyToken);
					if (result == 0) {
						// Reports 3, the value of FORTH_ORDER_CODE.
						purchaseDataListener.onConsume(3);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
		consumeThread.start();
	}

	public String getFourthOrderMoneyPrice() {
		return fourthOrderMoneyPrice;
	}

	public boolean isFourthOrderMoneyPurchase() {
		return fourthOrderMoneyPurchase;
	}

	/**
	 * Same buy flow as the money packs, but purchaseDone only sets fullAppPurchase for this
	 * product and starts no consumption.
	 */
	public void purchaseFullApp() {
		try {
			Bundle buyIntentBundle = service.getBuyIntent(3, game.getPackageName(), fullAppSKU, "inapp", "full_app.upgrade");

			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == 0) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				game.startIntentSenderForResult(pendingIntent.getIntentSender(), 256, new Intent(), Integer.valueOf(0).intValue(),
						Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getFullAppPrice() {
		return fullAppPrice;
	}

	public boolean isFullAppPurchase() {
		return fullAppPurchase;
	}

	/**
	 * Callbacks to the game: onPurchaseDataRetreived after the startup query,
	 * onPurchaseDataUpdated after each successful buy result, and onConsume with the order code of
	 * a consumed pack.
	 */
	public interface IPurchaseDataListener {
		public void onPurchaseDataUpdated(BillingManager billingManager);

		public void onPurchaseDataRetreived(BillingManager billingManager);

		public void onConsume(int productId);
	}

	/**
	 * Runs once, started by the constructor, under the thread name "Billing".
	 */
	private class BillingThread extends Thread {
		public BillingThread() {
			super("Billing");
		}

		@SuppressWarnings("nls")
		public void run() {

			try {
				ArrayList<String> skuList = new ArrayList<String>();
				skuList.add(firstOrderMoneySKU);
				skuList.add(secondOrderMoneySKU);
				skuList.add(thirdOrderMoneySKU);
				skuList.add(fourthOrderMoneySKU);

				skuList.add(fullAppSKU);

				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
				// One details request covers all five ids; the answer is a list of JSON strings,
				// each holding a productId and a price.
				Bundle skuDetails = service.getSkuDetails(3, game.getPackageName(), "inapp", querySkus);
				int response = skuDetails.getInt("RESPONSE_CODE");
				if (response == 0) {

					ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

					// Ids missing from the answer keep the "-" price. An entry without price or
					// productId throws and jumps to the catch, which skips the owned-items step
					// and the callback.
					for (String thisResponse : responseList) {
						JSONObject object = new JSONObject(thisResponse);
						String sku = object.getString("productId");
						String price = object.getString("price");

						if (sku.equals(firstOrderMoneySKU)) {
							firstOrderMoneyPrice = price;
						}
						if (sku.equals(secondOrderMoneySKU)) {
							secondOrderMoneyPrice = price;
						}
						if (sku.equals(thirdOrderMoneySKU)) {
							thirdOrderMoneyPrice = price;
						}
						if (sku.equals(fourthOrderMoneySKU)) {
							fourthOrderMoneyPrice = price;
						}

						if (sku.equals(fullAppSKU)) {
							fullAppPrice = price;
						}

					}
				}

				// A null continuation token requests only the first page of owned items; no later
				// pages are fetched.
				Bundle ownedItems = service.getPurchases(3, game.getPackageName(), "inapp", null);
				int ownedResponse = ownedItems.getInt("RESPONSE_CODE");
				if (ownedResponse == 0) {
					ArrayList<String> ownedData = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					for (int i = 0; i < ownedData.size(); ++i) {
						JSONObject jo = new JSONObject(ownedData.get(i));

						String sku = jo.getString("productId");
						String token = jo.getString("purchaseToken");
						// Owned money packs are consumed here, so a pack bought earlier but never
						// consumed is reported now through onConsume.
						if (sku.equals(firstOrderMoneySKU)) {
							firstOrderMoneyPurchase = true;
							firstOrderMoneyToken = token;
							consumeFirstOrderMoney();
						}
						if (sku.equals(secondOrderMoneySKU)) {
							secondOrderMoneyPurchase = true;
							secondOrderMoneyToken = token;
							consumeSecondOrderMoney();
						}
						if (sku.equals(thirdOrderMoneySKU)) {
							thirdOrderMoneyPurchase = true;
							thirdOrderMoneyToken = token;
							consumeThirdOrderMoney();
						}
						if (sku.equals(fourthOrderMoneySKU)) {
							fourthOrderMoneyPurchase = true;
							fourthOrderMoneyToken = token;
							consumeFourthOrderMoney();
						}

						if (sku.equals(fullAppSKU)) {
							fullAppPurchase = true;
						}

					}

				} else {
					// A failed owned-items query returns without notifying the listener, even when
					// prices were already filled in.
					return;
				}

				// Called on this background thread after prices and flags are set; consume threads
				// started above may still be running.
				purchaseDataListener.onPurchaseDataRetreived(BillingManager.this);

			} catch (Exception e) {
				// Any failure, such as a null list or bad JSON, is logged and ends the thread with
				// no callback.
				e.printStackTrace();
				return;
			}
		}
	}

}
