/*
 * Taps the points shop's first offer with a store whose player cancels, and checks that the shop
 * closes, no points come, the power shop stays open and the engine's update thread records no
 * error.
 */
package com.zenberix.puzzle.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenberix.puzzle.controller.BuyPowerController;

import org.anddev.andengine.entity.Entity;
import org.junit.Test;

/** An offer of the points shop goes through billing to the store, whose player does not pay. */
public class PointsShopTest extends ShopTest {

	@Test
	public void anUnpaidOfferCreditsNothingAndTheGameGoesOn() {
		openPointsShop();
		tap(offer(0));
		Intent buy = startedBuyFlow();
		assertEquals("first_order.money", buy.getStringExtra("sku"));
		waitFor("the points shop closed", () -> !pointsShop().isVisible());

		storeAnswers(buy);
		// Gives the app time to handle the canceled result before the checks.
		run(500);
		assertEquals(0f, user().getMoney(), 0f);
		assertTrue("the power shop is still open", ((Entity) get(BuyPowerController.getDefaultInstance(), "uiContainer")).hasParent());
		assertEquals(null, game.getEngine().getUpdateThreadError());
	}
}
