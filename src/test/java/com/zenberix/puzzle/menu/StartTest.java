package com.zenberix.puzzle.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameTest;
import com.zenberix.puzzle.nature.scene.MainMenuScene;

import org.junit.Test;

public class StartTest extends GameTest {

	@Test
	public void startShowsTheMainMenuWithTheUser() {
		assertTrue(game.getEngine().getScene().getChildScene() instanceof MainMenuScene);
		assertNotNull(GameContext.currentUser);
	}
}
