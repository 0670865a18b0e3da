/*
 * Checks the power shop opened from the menu's owned-powers strip. A player with 150 points buys
 * show paths and the menu counts it. A player with 99 points is first only shown a toast, and once
 * a campaign game counts as opened is sent to the points shop without spending anything.
 */
package com.zenberix.puzzle.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.piece.effect.ShowGamePathsEffect;

import org.anddev.andengine.entity.IEntity;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The power shop from the menu's owned-powers strip. */
public class PowerShopTest extends ShopTest {

	@Test
	public void buyingAPowerSpendsPointsAndTheMenuCountsIt() {
		playerWith(150, "land0.1.xml");
		openPowerShop();
		assertTrue("show paths row, its level done", shown(powerRow(0)));
		assertFalse("time freeze row, its levels not done", shown(powerRow(1)));

		tap(buyButton(0));
		waitFor("the power bought", () -> user().getPowers().contains(ShowGamePathsEffect.class.getName()));
		// 150 minus the power's price leaves 50, so show paths costs 100 here.
		assertEquals(50f, user().getMoney(), 0f);
		List<IEntity> owned = get(menuOptions(), "powers");
		waitFor("the menu's show paths icon", () -> owned.get(0).isVisible());
		assertEquals(1, (int) (Integer) get(owned.get(0), "count"));
		assertFalse(owned.get(1).isVisible());
	}

	@Test
	public void tooFewPointsOpenThePointsShopOnceACampaignGameWasPlayed() {
		playerWith(99, "land0.1.xml");
		openPowerShop();

		tap(buyButton(0));
		waitFor("the start-playing toast", () -> game.getString(R.string.text_start_playing)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(pointsShop().isVisible());

		// With this flag set, the same tap opens the points shop instead of the toast.
		GameConfig.GeneralOptions.first_open_campaign = true;
		tap(buyButton(0));
		waitFor("the points shop", () -> pointsShop().isVisible());
		assertEquals(99f, user().getMoney(), 0f);
		assertTrue(user().getPowers().isEmpty());
	}
}
