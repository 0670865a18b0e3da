package com.zenberix.puzzle.pieces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenberix.puzzle.piece.effect.IEffect;

import java.util.List;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.junit.Test;

/** Each power from the bar starts its effect and ends it after its duration. */
public class PowerEffectsTest extends LevelPlay {

	@Test
	public void showPathsRevealAndMultiplyStartAndEnd() {
		playLand("land0.1.xml", "ShowGamePathsEffect", "RevealJoinedPiecesEffect", "MultiplyPerTwoEffect");
		waitFor("the bar in place", () -> (Float) get(campaign().getGameAwareList().get(3), "powersContainerAnimatorLength") == 0);

		RectangularShape paths = use("ShowGamePathsEffect", 2f);
		waitFor("the outlines shown", () -> {
			IEntity shown = get(get(paths, "effect"), "backPaths");
			return shown != null && shown.hasParent();
		});
		waitFor("the outlines gone", () -> !(Boolean) get(paths, "powerActivated")
				&& !((IEntity) get(get(paths, "effect"), "backPaths")).hasParent());

		RectangularShape reveal = use("RevealJoinedPiecesEffect", null);
		List<IEntity> rays = get(get(reveal, "effect"), "rays");
		waitFor("a ray shown", () -> !rays.isEmpty());
		// the rays, one after another along the joins, outlast a shortened effect: the default 10 s is kept
		waitFor("the power over", () -> !(Boolean) get(reveal, "powerActivated") && !reveal.hasParent());
		waitFor("the rays gone", () -> onUpdateThread(() -> rays.stream().noneMatch(IEntity::hasParent)));

		use("MultiplyPerTwoEffect", 2f);
		assertEquals(2, campaign().getPunctuationGameAware().getPunctuationMultiplier());
		waitFor("the multiplier back to 1", () -> campaign().getPunctuationGameAware().getPunctuationMultiplier() == 1);
		assertTrue(game.getDbAdapter().fetchUser(com.zenberix.puzzle.GameContext.currentUser.getUserName()).getPowers().isEmpty());
	}

	/** Taps the power (with a shorter duration, if given) and waits until its effect is running. */
	private RectangularShape use(String power, Float seconds) {
		RectangularShape icon = powerIcon(power);
		if (seconds != null) {
			((IEffect) get(icon, "effect")).setDuration(seconds);
		}
		tap(icon);
		pass(400);
		waitFor(power + " active", () -> (Boolean) get(icon, "powerActivated"));
		assertFalse(game.getDbAdapter().fetchUser(com.zenberix.puzzle.GameContext.currentUser.getUserName()).getPowersString().contains(power));
		return icon;
	}
}
