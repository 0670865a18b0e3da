package com.zenberix.puzzle.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.StoreBillingService;
import com.zenberix.puzzle.GameConfig;

import org.junit.Test;

/** With a store whose player pays: the full app is bought, ads go, 1500 points come once. */
public class PaidFullAppTest extends ShopTest {

	/** One store for the test, so that a restarted app finds what was bought. */
	@Override
	protected StoreBillingService store() {
		return store != null ? store : (store = payingStore());
	}

	@Test
	public void buyingTheFullAppUnlocksTurnsAdsOffAndCredits1500Once() {
		GameConfig.GeneralOptions.first_open_mini = true;
		openMinigame();
		buyDialogFromLockedLevel().performClick();
		storeAnswers(startedBuyFlow());
		waitFor("1500 points credited", () -> user().getMoney() == 1500f);
		assertTrue(GameConfig.GeneralOptions.fullAppBought);
		assertTrue(game.getDbAdapter().isLevelDone("option_ads"));
		assertFalse(GameConfig.UserChangeableOptions.adsEnable);

		// the next start finds the full app owned and credits nothing more
		stopApp();
		startApp();
		waitFor("the owned full app retrieved", () -> game.getBillingManager() != null
				&& game.getBillingManager().isFullAppPurchase());
		run(2000);
		assertEquals(1500f, user().getMoney(), 0f);
		assertTrue(GameConfig.GeneralOptions.fullAppBought);
	}
}
