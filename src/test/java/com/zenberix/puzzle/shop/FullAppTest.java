/*
 * Checks what a locked minigame level does when tapped. The first test sets the first-open flag,
 * opens the buy dialog from a locked level and clicks buy. It then lets the store answer the
 * started purchase flow and checks that nothing was granted. The second test does not set that
 * flag, and checks that the tap shows only a toast.
 */
package com.zenberix.puzzle.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A locked level offers the full app; the store's player does not pay, so everything stays locked. */
public class FullAppTest extends ShopTest {

	@Test
	public void aLockedLevelOffersTheFullAppAndUnpaidLeavesItLocked() {
		GameConfig.GeneralOptions.first_open_mini = true;
		openMinigame();
		Button buy = buyDialogFromLockedLevel();
		assertTrue(buy.isEnabled());

		buy.performClick();
		Intent flow = startedBuyFlow();
		// The flow must name the full-app product, and the buy dialog must already be closed.
		assertEquals("full_app.upgrade", flow.getStringExtra("sku"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		storeAnswers(flow);
		// The store's answer is given time to be handled before the checks.
		run(500);
		assertFalse(GameConfig.GeneralOptions.fullAppBought);
		assertFalse(game.getDbAdapter().isLevelDone("option_ads"));
		// The user's money stays exactly zero.
		assertEquals(0f, user().getMoney(), 0f);
	}

	@Test
	public void beforeAnyCampaignGameALockedLevelOnlySaysStartPlaying() {
		openMinigame();
		tap(level("level5.xml"));
		waitFor("the start-playing toast", () -> game.getString(R.string.text_start_playing)
				.equals(ShadowToast.getTextOfLatestToast()));
		// No dialog at all was opened by the tap.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
