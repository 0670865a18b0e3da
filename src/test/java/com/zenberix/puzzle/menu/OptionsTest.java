/*
 * Tests the config group of the options panel (sound, music, hide ads, credits) and closing that
 * panel. Each test opens the group through config(), taps a selector and checks the GameConfig
 * statics. It also checks their effect on the sound manager, the menu music, the toasts and the
 * buy prompt. The credits test finds the e-mail line among the credits container's children, waits
 * for it to be on screen, and checks that one tap starts exactly one send chooser.
 */
package com.zenberix.puzzle.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.content.Intent;

import com.zenberix.aeexp.component.OptionPanelEx;
import com.zenberix.aeexp.component.button.BaseSelector;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.R;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.entity.text.Text;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class OptionsTest extends MenuTest {

	// the config group in order: sound, music, hide ads, credits
	private List<BaseSelector> config() {
		openOptions("configSelector", "configID");
		return selectors(menu("configID"));
	}

	@Test
	public void theConfigGroupTogglesSoundAndMusicAndKeepsAdsLocked() {
		List<BaseSelector> config = config();
		tap(config.get(0));
		assertFalse(GameConfig.GeneralOptions.soundEnable);
		// Sound off sets the master volume to 0; turning it back on restores 1.
		assertEquals(0, game.getSoundManager().getMasterVolume(), 0);
		tap(config.get(0));
		assertTrue(GameConfig.GeneralOptions.soundEnable);
		assertEquals(1, game.getSoundManager().getMasterVolume(), 0);

		tap(config.get(1));
		assertFalse(GameConfig.GeneralOptions.musicEnable);
		assertFalse(game.menuMusic.isPlaying());
		tap(config.get(1));
		assertTrue(GameConfig.GeneralOptions.musicEnable);
		assertTrue(game.menuMusic.isPlaying());

		// Hide ads is locked until bought: the option stays true, the selector keeps tile 1, and
		// the prompt offers it for 5000 points.
		tap(config.get(2));
		assertTrue(GameConfig.UserChangeableOptions.adsEnable);
		assertEquals(1, config.get(2).getCurrentTileIndex());
		assertEquals(game.getString(R.string.option_ads_blocked), ShadowToast.getTextOfLatestToast());
		RectangularShape prompt = menu("buyOptions");
		waitFor("the buy prompt", () -> prompt.isVisible()
				&& ((ChangeableText) menu("buyText")).getText().endsWith(" 5000pts"));
	}

	@Test
	public void theCreditsEmailLineStartsTheEmailChooserOnce() {
		tap(config().get(3));
		Text email = emailLine();
		// The tap waits until onScreen finds the line's centre inside the display margins.
		waitFor("the e-mail line on screen", () -> onScreen(email));
		tap(email);
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The address is the line's text after the "Email: " prefix, sent as the only EXTRA_EMAIL
		// entry.
		assertArrayEquals(new String[] { email.getText().substring("Email: ".length()) },
				send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// A second started activity would mean that the single tap fired twice.
		assertNull("one chooser for one tap", shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void boughtHideAdsTogglesAndATapOutsideClosesTheOptions() {
		// Marking option_ads done counts as having bought hide ads, so the tap turns ads off and
		// shows the off toast.
		game.getDbAdapter().setLevelDone("option_ads", "");
		BaseSelector ads = config().get(2);
		tap(ads);
		assertFalse(GameConfig.UserChangeableOptions.adsEnable);
		assertEquals(game.getString(R.string.option_ads_off), ShadowToast.getTextOfLatestToast());

		// A tap near the top centre lands outside the options, which closes them and leaves the
		// side panel open.
		tap(game.getDisplayWidth() / 2f, 10);
		OptionPanelEx options = menu("optionsPanel");
		waitFor("the options closed and the panel back", () -> !options.isVisible() && panelOpen());
	}

	private Text emailLine() {
		IEntity credits = menu("creditsContainer");
		waitFor("the credits", () -> credits.hasParent());
		for (int i = 0; i < credits.getChildCount(); i++) {
			// Only Text children whose text starts with "Email: " match, and the first match is
			// returned.
			if (credits.getChild(i) instanceof Text && ((Text) credits.getChild(i)).getText().startsWith("Email: ")) {
				return (Text) credits.getChild(i);
			}
		}
		throw new AssertionError("no e-mail line");
	}

	private boolean onScreen(Text text) {
		// The centre is converted on the update thread and cloned, so the caller keeps its own
		// copy of the array.
		float[] at = onUpdateThread(() -> text.convertLocalToSceneCoordinates(text.getWidth() / 2, text.getHeight() / 2).clone());
		// at[1] is the scene y. It must lie more than 20 pixels from both edges, for example
		// between 20 and 460 on a display 480 pixels high.
		return at[1] > 20 && at[1] < game.getDisplayHeight() - 20;
	}
}
