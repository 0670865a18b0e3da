/*
 * Tests pause and resume against the shared preferences file named "preferences". Pause writes the
 * config, pauses the menu music and shows the loading overlay. Resume reads the file back into
 * GameConfig and plays the music again. Edits made to the file between the two calls are the
 * changes that resume must pick up.
 */
package com.zenberix.puzzle.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.path.pathcreator.NormalPathCreator;

import org.junit.Test;

public class PauseTest extends MenuTest {

	private SharedPreferences preferences() {
		return game.getSharedPreferences("preferences", 0);
	}

	@Test
	public void pauseSavesTheConfigAndPausesTheMusicAndResumeLoadsAndPlays() {
		GameConfig.GeneralOptions.soundEnable = false;
		host.controller.pause();
		assertFalse(preferences().getBoolean("soundEnable", true));
		assertFalse(game.menuMusic.isPlaying());
		View overlay = get(game, "loadingText");
		assertEquals(View.VISIBLE, overlay.getVisibility());

		// Written while paused, so the value can only reach GameConfig through the load that
		// resume does.
		preferences().edit().putBoolean("rotationEnable", true).commit();
		host.controller.resume();
		assertTrue(GameConfig.GeneralOptions.rotationEnable);
		assertTrue(game.menuMusic.isPlaying());
		waitFor("the overlay hidden", () -> overlay.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void aConfigSavedUnderAnotherVersionKeepsAllButThePathStyle() {
		host.controller.pause();
		// A stored version other than GameConfig.version makes resume reset the path style to
		// normal and rewrite the version, while the stored sound flag is kept.
		preferences().edit().putInt("version", GameConfig.version + 1).putString("gamePathCreator", "gone.PathCreator")
				.putBoolean("soundEnable", false).commit();
		host.controller.resume();
		assertEquals(NormalPathCreator.class.getName(), GameConfig.UserChangeableOptions.gamePathCreator);
		assertEquals(GameConfig.version, preferences().getInt("version", 0));
		assertFalse(GameConfig.GeneralOptions.soundEnable);
	}

	@Test
	public void musicTurnedOffWhilePausedStaysOffOnResume() {
		host.controller.pause();
		preferences().edit().putBoolean("musicEnable", false).commit();
		host.controller.resume();
		assertFalse(GameConfig.GeneralOptions.musicEnable);
		// Runs for 200 ms so that any late start of the music would already have happened.
		run(200);
		assertFalse(game.menuMusic.isPlaying());
	}
}
