/*
 * Checks that tapping a power icon in a level's bar spends one stored unit and runs its effect.
 * Each test starts land 0.1 with the listed powers, waits for the bar to finish sliding in, taps
 * the icon, then reads the icon's private fields and the user's saved powers.
 */
package com.zenberix.puzzle.pieces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.gameaware.DownCounterGameAware;
import com.zenberix.puzzle.piece.effect.IEffect;

import org.anddev.andengine.entity.shape.RectangularShape;
import org.junit.Test;

/** A power used from the bar in a level. */
public class PowerBarTest extends LevelPlay {

	@Test
	public void aTapOnTheBarTakesOneUnitFromTheUserAndRunsTheEffectForItsDuration() {
		// Two units are given, so one should be left after a tap.
		playLand("land0.1.xml", "TimeFreezeEffect", "TimeFreezeEffect");
		RectangularShape icon = powerIcon("TimeFreezeEffect");
		// Entry 3 of the game-aware list holds the bar; an animator length of zero means it has
		// stopped moving.
		waitFor("the bar in place", () -> (Float) get(campaign().getGameAwareList().get(3), "powersContainerAnimatorLength") == 0);
		IEffect effect = get(icon, "effect");
		// Shortened to 3 s so the effect ends within the wait.
		effect.setDuration(3f);
		DownCounterGameAware countdown = campaign().getDownCounterGameAware();

		tap(icon);
		pass(400);
		waitFor("the countdown frozen", countdown::isTimeDownCountStopped);
		assertEquals(1, game.getDbAdapter().fetchUser(GameContext.currentUser.getUserName()).getPowers().size());
		assertEquals(1, (int) (Integer) get(icon, "count"));
		waitFor("the power active", () -> (Boolean) get(icon, "powerActivated"));
		waitFor("the effect over", () -> !(Boolean) get(icon, "powerActivated"));
		assertFalse(countdown.isTimeDownCountStopped());
	}

	@Test
	public void aSecondTapWhileTheLastUnitFlashesUsesNothing() {
		playLand("land0.1.xml", "TimeFreezeEffect");
		RectangularShape icon = powerIcon("TimeFreezeEffect");
		waitFor("the bar in place", () -> (Float) get(campaign().getGameAwareList().get(3), "powersContainerAnimatorLength") == 0);

		tap(icon);
		pass(400);
		// Right after the first tap the icon is still flashing, not yet active.
		assertFalse("still flashing", (Boolean) get(icon, "powerActivated"));
		tap(icon);
		pass(400);
		// Count 0 and no saved powers: the second tap spent nothing beyond the single unit.
		assertEquals(0, (int) (Integer) get(icon, "count"));
		assertTrue(game.getDbAdapter().fetchUser(GameContext.currentUser.getUserName()).getPowers().isEmpty());
		waitFor("the power active", () -> (Boolean) get(icon, "powerActivated"));
	}
}
