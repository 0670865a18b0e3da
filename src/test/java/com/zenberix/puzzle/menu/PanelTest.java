/*
 * Tests the side panel in the level-mode scenes. Its tab opens and closes the panel by tap or by a
 * horizontal drag, and a closed panel sits at minus its scaled width. With the panel closed, the
 * points text leaves the screen in Classic but stays on it, with the items container, in
 * Puzzleland. sceneX reads positions on the update thread.
 */
package com.zenberix.puzzle.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.Sprite;
import org.junit.Test;

public class PanelTest extends MenuTest {

	@Test
	public void theTabOpensAndClosesThePanelByTapAndSwipe() {
		tapPanel("puzzlelandText");
		waitFor("Puzzleland", () -> game.isOnPuzzleLandModeScene());
		Sprite panel = menu("mainPanel");
		openPanel();
		assertEquals(0, panel.getX(), 0.5f);

		float[] tab = centre(menu("headPiece"));
		// Dragging the tab 120 pixels left in four steps closes the panel; the matching drag to
		// the right reopens it.
		drag(tab[0], tab[1], tab[0] - 120, tab[1], 4);
		waitFor("the panel closed", this::panelClosed);
		assertEquals(-panel.getWidthScaled(), panel.getX(), 0.5f);

		tab = centre(menu("headPiece"));
		drag(tab[0], tab[1], tab[0] + 120, tab[1], 4);
		waitFor("the panel open", this::panelOpen);
		assertEquals(0, panel.getX(), 0.5f);
	}

	@Test
	public void closingKeepsThePointsOnScreenInLevelModesOnly() {
		tapPanel("classicText");
		waitFor("Classic with the panel closed", () -> game.isOnClassicModeScene() && panelClosed());
		assertTrue(sceneX(menu("userMoney")) < 0);

		openPanel();
		tapPanel("puzzlelandText");
		waitFor("Puzzleland with the panel closed", () -> game.isOnPuzzleLandModeScene() && panelClosed());
		assertTrue(sceneX(menu("userMoney")) >= 0);
		assertTrue(sceneX(menu("userItemsContainer")) >= 0);
	}

	private float sceneX(RectangularShape shape) {
		// This is the scene x of the shape's local origin, so a negative value means its left edge
		// is off the screen.
		return onUpdateThread(() -> shape.convertLocalToSceneCoordinates(0, 0)[0]);
	}
}
