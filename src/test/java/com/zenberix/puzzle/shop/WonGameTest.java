package com.zenberix.puzzle.shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenberix.aeexp.utils.EntityUtils;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.controller.achivement.BaseAchivement;
import com.zenberix.puzzle.play.Player;

import org.anddev.andengine.entity.Entity;
import org.junit.After;

import org.robolectric.shadows.ShadowAlertDialog;

/** A player who has just won a classic game and uses the share/wallpaper banner of its final panel. */
public abstract class WonGameTest extends Player {

	/** A full app bought in a test is static and outlasts it. */
	@After
	public void forgetFullApp() {
		GameConfig.GeneralOptions.fullAppBought = false;
		GameConfig.UserChangeableOptions.adsEnable = true;
	}

	/** Wins a classic game and taps the share/wallpaper banner; gives the dialog it opens. */
	protected AlertDialog winAndTapTheBanner() {
		playClassicGame();
		solve();
		waitFor("the share/wallpaper banner", () -> ShopTest.doMoreBanner(game) != null);
		return tapTheBanner();
	}

	protected AlertDialog tapTheBanner() {
		closeAchievement();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tap(ShopTest.doMoreBanner(game));
		waitFor("the share/wallpaper dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The overlay of an achievement just earned, which covers the game until it is tapped, else null. */
	protected Object achievement() {
		return onUpdateThread(() -> {
			for (Object area : scene().getTouchAreas()) {
				if (area.getClass().getName().startsWith(BaseAchivement.class.getName())) {
					return area;
				}
			}
			return null;
		});
	}

	/** Taps away the overlay of an achievement that has come in, if one came. */
	protected void closeAchievement() {
		Entity overlay = (Entity) achievement();
		if (overlay == null) {
			return;
		}
		waitFor("the achievement shown", () -> onUpdateThread(() -> !EntityUtils.isBeingAnimated(overlay)));
		tap(camera().getCenterX(), camera().getCenterY());
		waitFor("the achievement closed", () -> onUpdateThread(() -> !scene().getTouchAreas().contains(overlay)));
	}

	/** Chooses "set as wallpaper" and confirms. */
	protected static void chooseWallpaper(AlertDialog choice) {
		shadowOf(choice).clickOnItem(1);
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
