/*
 * Opens the achievements panel from the side panel and checks that opening clears the
 * new-achievement flag. It also checks that the 13 rows scroll with a drag, stop at both ends and
 * close on Back. Each test waits until the panel has settled before it drags.
 */
package com.zenberix.puzzle.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;

import android.view.KeyEvent;

import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.controller.achivement.AchivementController;

import org.anddev.andengine.entity.shape.RectangularShape;
import org.junit.Test;

public class AchievementsTest extends MenuTest {

	private AchivementController openAchievements() {
		tapPanel("achievementsText");
		AchivementController panel = menu("achivement");
		// Waiting for the side panel to close keeps its slide from overlapping the drags.
		waitFor("the achievements in place", () -> panel.isVisible() && settled(panel) && panelClosed());
		return panel;
	}

	private float[] middle() {
		return new float[] { game.getDisplayWidth() / 2f, game.getDisplayHeight() / 2f };
	}

	@Test
	public void achievementsOpenScrollAndCloseOnBack() {
		GameConfig.NewAdquiredData.achivementAdquired = true;
		AchivementController panel = openAchievements();
		// Opening the panel marks the new achievements as seen.
		assertFalse(GameConfig.NewAdquiredData.achivementAdquired);
		assertEquals(0, panel.getX(), 0.5f);
		LinkedList<RectangularShape> rows = get(panel, "achivementList");
		assertEquals(13, rows.size());
		float top = rows.getFirst().getY();

		float[] at = middle();
		// An upward drag of 200 pixels moves the rows up, so the first row's y drops.
		drag(at[0], at[1] + 100, at[0], at[1] - 100, 5);
		waitFor("the list scrolled", () -> rows.getFirst().getY() < top);

		key(KeyEvent.KEYCODE_BACK);
		waitFor("the achievements closed", () -> !panel.isVisible() && panelOpen());
	}

	@Test
	public void theListStopsAtItsTopAndBottom() {
		AchivementController panel = openAchievements();
		LinkedList<RectangularShape> rows = get(panel, "achivementList");
		float top = rows.getFirst().getY();
		float[] at = middle();
		// A downward drag at the top leaves the first row where it was.
		drag(at[0], at[1] - 100, at[0], at[1] + 100, 5);
		run(500);
		assertEquals(top, rows.getFirst().getY(), 0);

		drag(at[0], at[1] + 200, at[0], at[1] - 200, 4);
		waitFor("the fling over", () -> !(Boolean) get(panel, "isFling"));
		// The last row rests 40 pixels above the screen's bottom. For example, with a 480-pixel
		// display and a 60-pixel row, 480 - (60 + 40) = 380.
		int bottom = (int) (game.getDisplayHeight() - (rows.getLast().getHeight() + 40));
		assertEquals(bottom, (int) rows.getLast().getY());
		assertTrue(rows.getFirst().getY() < top);
	}
}
