/*
 * Tests buying the locked flipper extra with the player's points. offerFlipper stores a point
 * total for the current user and waits until the menu shows it. It then opens the extras group,
 * taps the third selector and taps the buy prompt once it is visible. The two tests then check the
 * database, the in-memory user, the shown points and the static GameConfig flags. Because each
 * assertion depends on that sequence, offerFlipper runs first in both tests.
 */
package com.zenberix.puzzle.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.zenberix.aeexp.component.button.BaseSelector;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.R;

import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.text.ChangeableText;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BuyOptionTest extends MenuTest {

	/** Gives the user points and taps the locked flipper extra (1500 points) until its buy prompt shows. */
	private BaseSelector offerFlipper(int points) {
		// The returned user replaces GameContext.currentUser, so later reads of it, such as the
		// money check in the first test, see the new total.
		GameContext.currentUser = game.getDbAdapter().updateUserMoney(GameContext.currentUser.getUserName(), points);
		// shown as the app shows a change of points (a running count keeps its target)
		onUpdateThread(() -> {
			menuOptions().update();
			return null;
		});
		ChangeableText money = menu("userMoney");
		// The label is the number followed by "pts", so 1600 shows as "1600pts". Waiting here
		// stops the extras from being opened before the menu has caught up.
		waitFor("the points shown", () -> money.getText().equals(points + "pts"));
		openOptions("extraSelector", "extrasID");
		BaseSelector flipper = selectors(menu("extrasID")).get(2);
		tap(flipper);
		RectangularShape prompt = menu("buyOptions");
		waitFor("the buy prompt", () -> prompt.isVisible() && prompt.getAlpha() > 0.4f);
		tap(prompt);
		return flipper;
	}

	private float storedMoney() {
		return game.getDbAdapter().fetchUser(GameContext.currentUser.getUserName()).getMoney();
	}

	@Test
	public void buyingALockedOptionMarksItBoughtAndTakesThePoints() {
		BaseSelector flipper = offerFlipper(1600);
		assertTrue(game.getDbAdapter().isLevelDone("option_flipper"));
		// The 1600 points stored, less the 1500 price, leave 100. The test checks this both in the
		// database and on the current user.
		assertEquals(100, storedMoney(), 0);
		assertEquals(100, GameContext.currentUser.getMoney(), 0);
		ChangeableText money = menu("userMoney");
		waitFor("the points shown", () -> money.getText().equals("100pts"));
		assertTrue(GameConfig.NewAdquiredData.extraAdquired && GameConfig.NewAdquiredData.extraAdquiredFlipperWay);

		// Once bought, tapping the flipper selector turns the option on instead of reverting it.
		tap(flipper);
		assertTrue(GameConfig.UserChangeableOptions.flipperPieces);
	}

	@Test
	public void tooFewPointsBuyNothing() {
		// 1499 is one point short of the 1500 price, so only the toast appears and the stored
		// total stays unchanged.
		offerFlipper(1499);
		assertEquals(game.getString(R.string.noEnoughPoints), ShadowToast.getTextOfLatestToast());
		assertEquals(1499, storedMoney(), 0);
		assertFalse(game.getDbAdapter().isLevelDone("option_flipper"));
		assertFalse(GameConfig.NewAdquiredData.extraAdquired);
	}
}
