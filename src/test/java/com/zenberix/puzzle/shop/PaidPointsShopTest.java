/*
 * Pays for the points shop's second offer and checks that the store then lists the purchase as
 * consumed and that 3500 points reach both the saved user and the menu's text.
 */
package com.zenberix.puzzle.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.vending.billing.StoreBillingService;

import org.anddev.andengine.entity.text.ChangeableText;
import org.junit.Test;

/** With a store whose player pays: the purchase is consumed and its points credited. */
public class PaidPointsShopTest extends ShopTest {

	@Override
	protected StoreBillingService store() {
		// Assigned to the field, so the consumed check below asks the very store whose buy flow
		// the app ran.
		return store = payingStore();
	}

	@Test
	public void aPaidOfferIsConsumedAndCreditsItsPoints() throws Exception {
		openPointsShop();
		tap(offer(1));
		Intent buy = startedBuyFlow();
		assertEquals("second_order.money", buy.getStringExtra("sku"));

		storeAnswers(buy);
		waitFor("3500 points credited", () -> user().getMoney() == 3500f);
		assertTrue("consumed", store.getPurchases(3, game.getPackageName(), "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
		ChangeableText shown = get(menuOptions(), "userMoney");
		waitFor("the menu's points", () -> shown.getText().equals("3500pts"));
	}
}
