/*
 * Tests the lock rules of the extras group: path style, no work area and flipper pieces. With no
 * finished levels, each tap leaves the option at its default and keeps the selector on tile 0. For
 * the path style and the flipper, a tap also shows a blocked toast and the buy prompt with its
 * price. After levels are marked done in the database, only the extras those levels open switch.
 * Both tests read GameConfig statics that MenuTest puts back to their defaults.
 */
package com.zenberix.puzzle.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import com.zenberix.aeexp.component.button.BaseSelector;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.path.pathcreator.NormalPathCreator;
import com.zenberix.puzzle.path.pathcreator.TriangularPathCreator;

import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.text.ChangeableText;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ExtrasTest extends MenuTest {

	// the extras group in order: path style, no work area, flipper pieces
	private List<BaseSelector> extras() {
		openOptions("extraSelector", "extrasID");
		return selectors(menu("extrasID"));
	}

	@Test
	public void lockedExtrasRevertAndOfferToBuy() {
		List<BaseSelector> extras = extras();
		RectangularShape prompt = menu("buyOptions");
		ChangeableText price = menu("buyText");

		tap(extras.get(0));
		assertEquals(NormalPathCreator.class.getName(), GameConfig.UserChangeableOptions.gamePathCreator);
		assertEquals(0, extras.get(0).getCurrentTileIndex());
		assertEquals(game.getString(R.string.option_path_blocked), ShadowToast.getTextOfLatestToast());
		// The prompt text ends with the price, here 1000 points for the path style.
		waitFor("the buy prompt", () -> prompt.isVisible() && price.getText().endsWith(" 1000pts"));

		tap(extras.get(1));
		assertFalse(GameConfig.UserChangeableOptions.noWorkArea);
		assertEquals(0, extras.get(1).getCurrentTileIndex());

		tap(extras.get(2));
		assertFalse(GameConfig.UserChangeableOptions.flipperPieces);
		assertEquals(0, extras.get(2).getCurrentTileIndex());
		assertEquals(game.getString(R.string.option_flipper_blocked), ShadowToast.getTextOfLatestToast());
		// The last locked extra tapped decides what the prompt sells, so it now names the flipper
		// instead of the path style.
		assertEquals("option_flipper", menu("buyItem"));
	}

	@Test
	public void finishedLevelsUnlockTheirExtrasOnly() {
		// With these two levels done, the test expects the triangular path style and no work area
		// to switch on while the flipper stays locked.
		game.getDbAdapter().setLevelDone("land2.1.xml", "1");
		game.getDbAdapter().setLevelDone("land6.0.xml", "2");
		List<BaseSelector> extras = extras();

		tap(extras.get(0));
		assertEquals(TriangularPathCreator.class.getName(), GameConfig.UserChangeableOptions.gamePathCreator);
		// rectangular needs land4.0.xml
		tap(extras.get(0));
		// The second tap steps to a style that is still locked, so the option falls back to normal
		// and the selector to tile 0.
		assertEquals(NormalPathCreator.class.getName(), GameConfig.UserChangeableOptions.gamePathCreator);
		assertEquals(0, extras.get(0).getCurrentTileIndex());

		tap(extras.get(1));
		assertTrue(GameConfig.UserChangeableOptions.noWorkArea);
		tap(extras.get(2));
		assertFalse(GameConfig.UserChangeableOptions.flipperPieces);
	}
}
