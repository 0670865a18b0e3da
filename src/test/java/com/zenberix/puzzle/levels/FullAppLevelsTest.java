/*
 * Checks minigame level taps when the store reports the full app as owned. A level that still
 * needs earlier levels gives the locked toast and no hint, while level5.xml, which is greyed out
 * without the full app, opens its hint.
 */
package com.zenberix.puzzle.levels;

import static org.junit.Assert.assertFalse;

import com.android.vending.billing.StoreBillingService;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.nature.scene.MinigameModeScene;
import com.zenberix.puzzle.pieces.LevelPlay.FullAppOwned;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FullAppLevelsTest extends LevelTest {

	@Override
	protected StoreBillingService store() {
		return new FullAppOwned();
	}

	/** With the full app: a level opens its hint, one whose earlier levels are not done tells it is locked. */
	@Test
	public void aLevelLockedByEarlierLevelsShowsAToast() {
		// The test waits for the bought flag before it opens the gallery. LevelTest's restoreFlags
		// sets the flag back to false after each test.
		waitFor("the full app", () -> GameConfig.GeneralOptions.fullAppBought);
		MinigameModeScene mode = openMinigame();
		tap(minigameLevel(mode, "level7.xml"));
		waitFor("the toast", () -> game.getString(R.string.locked).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(mode.gallery.hint.isVisible());

		tap(minigameLevel(mode, "level5.xml"));
		waitFor("the level hint", () -> mode.gallery.hint.isVisible());
	}
}
