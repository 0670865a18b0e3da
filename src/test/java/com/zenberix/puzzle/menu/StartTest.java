/*
 * Tests what the app shows on start. A fresh database holds one user named GameConfig.lastUserName
 * with 0 points, the main menu is the child scene, music plays and no power icon is visible. The
 * second test stores points and powers, restarts the activity and checks that the menu shows them.
 * It then renames the user to check the fallback to the first stored user.
 */
package com.zenberix.puzzle.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.nature.scene.MainMenuScene;
import com.zenberix.puzzle.piece.effect.CancelEffect;
import com.zenberix.puzzle.piece.effect.TimeFreezeEffect;
import com.zenberix.utils.User;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.text.ChangeableText;
import org.junit.Test;

public class StartTest extends MenuTest {

	@Test
	public void startShowsTheMainMenuWithANewUser() {
		assertTrue(game.getEngine().getScene().getChildScene() instanceof MainMenuScene);
		List<User> users = game.getDbAdapter().fetchUsers();
		assertEquals(1, users.size());
		assertEquals(GameConfig.lastUserName, users.get(0).getUserName());
		assertEquals(0, users.get(0).getMoney(), 0);
		assertEquals(GameConfig.lastUserName, GameContext.currentUser.getUserName());
		assertTrue(game.menuMusic.isPlaying());
		assertEquals("0pts", ((ChangeableText) menu("userMoney")).getText());
		for (IEntity power : this.<List<IEntity>>menu("powers")) {
			assertFalse(power.isVisible());
		}
	}

	private void restart() {
		// The full lifecycle ends the old activity before super.startApp starts a new one. Calling
		// super skips MenuTest's reset of the statics.
		host.controller.pause().stop().destroy();
		super.startApp();
	}

	@Test
	public void theNextStartFetchesTheStoredUserAndShowsItsPointsAndPowers() {
		String name = GameContext.currentUser.getUserName();
		game.getDbAdapter().updateUserMoney(name, 1200);
		String freeze = TimeFreezeEffect.class.getName();
		// Powers are stored as class names joined by ":", here time freeze twice and cancel once.
		game.getDbAdapter().updateUserPowers(name, freeze + ":" + freeze + ":" + CancelEffect.class.getName());
		restart();

		assertEquals(1, game.getDbAdapter().fetchUsers().size());
		assertEquals(1200, GameContext.currentUser.getMoney(), 0);
		assertEquals("1200pts", ((ChangeableText) menu("userMoney")).getText());
		// the icons in order: paths, time freeze, cancel, reveal
		List<IEntity> powers = menu("powers");
		// Each icon's count is how often its effect occurs in the stored string, and only icons
		// with a non-zero count are visible.
		int[] counts = { 0, 2, 1, 0 };
		for (int i = 0; i < counts.length; i++) {
			assertEquals(counts[i], (int) (Integer) get(powers.get(i), "count"));
			assertEquals(counts[i] != 0, powers.get(i).isVisible());
		}

		// no user by the last name: the first stored one is taken
		game.getDbAdapter().updateUserName(name, "other");
		restart();
		assertEquals(1, game.getDbAdapter().fetchUsers().size());
		assertEquals("other", GameContext.currentUser.getUserName());
		assertEquals(1200, GameContext.currentUser.getMoney(), 0);
	}
}
