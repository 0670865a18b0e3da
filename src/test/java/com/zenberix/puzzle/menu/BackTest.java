/*
 * Checks the Back key. On the main menu it opens the exit dialog, whose continue, rate and exit
 * buttons are tried in turn. Inside Puzzleland, Back first closes the options panel opened with
 * Menu, and only a second Back returns to the main menu.
 */
package com.zenberix.puzzle.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;

import com.zenberix.aeexp.component.OptionPanelEx;
import com.zenberix.puzzle.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BackTest extends MenuTest {

	@Test
	public void backOnTheMainMenuOpensTheExitDialog() {
		key(KeyEvent.KEYCODE_BACK);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Continue hides the dialog and leaves the activity running.
		dialog.findViewById(R.id.continueButton).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(game.isFinishing());

		key(KeyEvent.KEYCODE_BACK);
		// A second Back shows the same dialog object again.
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btnRate).performClick();
		// Rate records "rated" in the "preferences" file and starts a VIEW intent on the app_home
		// address.
		assertTrue(game.getSharedPreferences("preferences", 0).getBoolean("rated", false));
		Intent rate = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(game.getString(R.string.app_home), rate.getDataString());

		dialog.findViewById(R.id.exitButton).performClick();
		assertTrue(game.isFinishing());
	}

	@Test
	public void backClosesTheOptionsBeforeLeavingAMode() {
		tapPanel("puzzlelandText");
		waitFor("Puzzleland", () -> game.isOnPuzzleLandModeScene() && panelClosed());
		key(KeyEvent.KEYCODE_MENU);
		OptionPanelEx options = menu("optionsPanel");
		waitFor("the options", () -> options.isVisible() && settled(options));
		// The options open on the group whose id is the menu's configID.
		assertEquals((int) (Integer) menu("configID"), options.getCurrentGroupID());

		key(KeyEvent.KEYCODE_BACK);
		waitFor("the options closed", () -> !options.isVisible());
		assertTrue(game.isOnPuzzleLandModeScene());

		key(KeyEvent.KEYCODE_BACK);
		waitFor("the main menu", () -> game.isOnMainMenuScene());
		// Leaving the mode with Back shows no exit dialog.
		assertTrue(ShadowDialog.getLatestDialog() == null);
	}
}
