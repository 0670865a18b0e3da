/*
 * After a classic win, the banner dialog's positive button shares the image through a chooser.
 * Choosing the wallpaper without the full app then brings up the buy dialog, and dismissing it
 * leaves the won game as it was.
 */
package com.zenberix.puzzle.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zenberix.puzzle.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** After a win: share the image, or set it as wallpaper, which without the full app offers the full app. */
public class ShareImageTest extends WonGameTest {

	@Test
	public void afterAWinTheImageIsSharedAndTheWallpaperOffersTheFullApp() {
		winAndTapTheBanner().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the share chooser", () -> shadowOf(game).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent, whose JPEG stream URI is present only if the image
		// was inserted before sharing.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertNotNull("the image inserted in MediaStore", image);

		run(500);
		chooseWallpaper(tapTheBanner());
		// The buy dialog is told apart from the share/wallpaper choice by not being an
		// AlertDialog.
		waitFor("the buy dialog", () -> !(ShadowDialog.getLatestDialog() instanceof AlertDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog buy = ShadowDialog.getLatestDialog();
		assertNotNull(buy.findViewById(R.id.btnBuy));
		buy.dismiss();
		run(500);
		assertTrue("dismissing it leaves the won game as it is", game.isGaming() && game.isGameFinished());
	}
}
