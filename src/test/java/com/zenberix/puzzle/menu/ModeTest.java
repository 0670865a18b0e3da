/*
 * Tests switching between the Classic, Puzzleland and Minigame scenes through the side panel, and
 * leaving with the back key. After each switch it checks the activity's menu state. It also checks
 * what entering a level mode does: easy difficulty is raised to medium in Minigame, hard is kept
 * in Puzzleland, and entering Puzzleland clears the puzzlelandClicked flag that MenuTest sets to
 * true.
 */
package com.zenberix.puzzle.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.KeyEvent;

import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameConfig.Difficulty;
import com.zenberix.puzzle.nature.activity.PuzzleNatureGameActivity.MenuState;

import org.junit.Test;

public class ModeTest extends MenuTest {

	@Test
	public void thePanelSwitchesModesAndBackReturnsToTheMainMenu() {
		tapPanel("classicText");
		// Classic also waits for texture loading to end before the state is read.
		waitFor("Classic", () -> game.isOnClassicModeScene() && !game.isLoadingTextures());
		assertEquals(MenuState.CLASSIC, game.getMenuState());

		// After a mode switch the panel is closed, so it has to be reopened with its tab before
		// another label can be tapped.
		openPanel();
		tapPanel("puzzlelandText");
		waitFor("Puzzleland", () -> game.isOnPuzzleLandModeScene());
		assertEquals(MenuState.PUZZLELAND, game.getMenuState());

		openPanel();
		tapPanel("miniGameText");
		waitFor("Minigame", () -> game.isOnMinigameModeScene());
		assertEquals(MenuState.MINIGAME, game.getMenuState());

		// Back from Minigame goes straight to the main menu, not to the mode shown before it.
		key(KeyEvent.KEYCODE_BACK);
		waitFor("the main menu", () -> game.isOnMainMenuScene());
		assertEquals(MenuState.MAINMENU, game.getMenuState());
	}

	@Test
	public void levelModesRaiseEasyToMediumAndPuzzlelandClearsItsNewBadge() {
		GameConfig.UserChangeableOptions.difficulty = Difficulty.DIFFICULTY_EASY;
		tapPanel("miniGameText");
		waitFor("Minigame", () -> game.isOnMinigameModeScene());
		assertEquals(Difficulty.DIFFICULTY_MEDIUM, GameConfig.UserChangeableOptions.difficulty);

		GameConfig.UserChangeableOptions.difficulty = Difficulty.DIFFICULTY_HARD;
		tapPanel("puzzlelandText");
		waitFor("Puzzleland", () -> game.isOnPuzzleLandModeScene());
		assertEquals(Difficulty.DIFFICULTY_HARD, GameConfig.UserChangeableOptions.difficulty);
		assertFalse(GameConfig.NewAdquiredData.puzzlelandClicked);
	}
}
