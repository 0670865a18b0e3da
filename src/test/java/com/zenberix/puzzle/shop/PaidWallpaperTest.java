/*
 * After a classic win, chooses the wallpaper, buys the full app in the buy dialog that follows,
 * then chooses the wallpaper again and checks that the image was set and the game stays finished.
 */
package com.zenberix.puzzle.shop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.widget.Button;

import com.android.vending.billing.StoreBillingService;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** After a win, a player who buys the full app at the wallpaper's buy dialog gets the image as wallpaper. */
public class PaidWallpaperTest extends WonGameTest {

	/**
	 * Its own field, since this class extends WonGameTest, not ShopTest, and ShopTest's static
	 * storeAnswers needs the store passed in.
	 */
	private StoreBillingService store;

	@Override
	protected StoreBillingService store() {
		return store = ShopTest.payingStore();
	}

	@Test
	public void theFullAppBoughtAtTheWallpaperSetsTheImageAsWallpaper() {
		chooseWallpaper(winAndTapTheBanner());
		// The buy dialog is not an AlertDialog, which tells it apart from the share/wallpaper
		// choice that was the latest dialog before it.
		waitFor("the buy dialog", () -> !(ShadowDialog.getLatestDialog() instanceof AlertDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btnBuy)).performClick();
		waitFor("the store's buy flow", () -> shadowOf(game).getLastIntentSenderRequest() != null);
		ShopTest.storeAnswers(store, game, ShopTest.buyIntent(game));
		waitFor("the full app bought", () -> GameConfig.GeneralOptions.fullAppBought);

		run(2000); // an achievement that buying earned comes in meanwhile
		chooseWallpaper(tapTheBanner());
		WallpaperManager wallpaper = WallpaperManager.getInstance(game);
		waitFor("the image set as wallpaper", () -> shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
		assertTrue(game.isGameFinished());
	}
}
