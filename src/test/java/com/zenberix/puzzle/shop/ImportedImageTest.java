/*
 * Plays a classic game made from an imported image, with a store that reports the full app as
 * owned. The test imports a 1600x600 bitmap through the picker and solves the game with the
 * player's finger moves. It then taps the end-of-game banner twice: first to share the image, then
 * to set it as wallpaper.
 */
package com.zenberix.puzzle.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;

import com.android.vending.billing.StoreBillingService;
import com.zenberix.aeexp.component.button.ButtonSelector;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.classic.ClassicImportTest;
import com.zenberix.puzzle.pieces.LevelPlay;

import org.junit.Test;

/** A player who owns the full app wins an image imported from the device, then shares it and sets it as wallpaper. */
public class ImportedImageTest extends WonGameTest {

	@Override
	protected StoreBillingService store() {
		return new LevelPlay.FullAppOwned();
	}

	@Test
	public void aWonImportedImageIsSharedAndSetAsWallpaper() {
		// The gallery is opened only once the full-app flag is true.
		waitFor("the full app", () -> GameConfig.GeneralOptions.fullAppBought);
		// This gives few pieces for solve() to place. The player's restoreOptions puts the option
		// back after the test.
		GameConfig.UserChangeableOptions.difficulty = GameConfig.Difficulty.DIFFICULTY_EASY;
		tap((ButtonSelector) get(openClassic(), "genImportSelector"));
		ClassicImportTest.answerPicker(game, ClassicImportTest.image(1600, 600), Activity.RESULT_OK);
		// getNextStartedActivity removes the pick intent, so the later checks see only newer
		// started activities.
		assertEquals(Intent.ACTION_PICK, shadowOf(game).getNextStartedActivity().getAction());
		// These are the steps of playClassicGame, minus the gallery button that playClassicGame
		// taps.
		startHint();
		dismissStartHint();
		solve();
		waitFor("the share/wallpaper banner", () -> ShopTest.doMoreBanner(game) != null);

		tapTheBanner().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the share chooser", () -> shadowOf(game).peekNextStartedActivity() != null);
		// The chooser carries the share intent in EXTRA_INTENT.
		Intent share = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertNotNull("the image inserted in MediaStore", share.getParcelableExtra(Intent.EXTRA_STREAM));

		run(500);
		chooseWallpaper(tapTheBanner());
		WallpaperManager wallpaper = WallpaperManager.getInstance(game);
		waitFor("the image set as wallpaper", () -> shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
		Bitmap set = shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM);
		// The width is 1600 scaled to 800, and the height keeps the ratio: 600 * 800 / 1600 = 300.
		assertEquals("the imported image, scaled to fit 800x600", 800, set.getWidth());
		assertEquals(300, set.getHeight());
	}
}
