/*
 * Starts classic games from the gallery and checks what they leave behind. A new game from a
 * selected image is followed through the loading screen by recording each change of its indicator
 * tile until the game scene shows. The game is then checked for its game-aware type, last-played
 * id, piece count and one saved game row with every piece. The general panel's random new game
 * must pick an image from the playable list. Cycling the difficulty selector changes the stored
 * difficulty, its toast and its tile, and sets the piece count range of the next game.
 */
package com.zenberix.puzzle.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameConfig.Difficulty;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.component.gallery.ImageGallery.GallerySprite;
import com.zenberix.puzzle.gameaware.classic.Classic2GameAware;
import com.zenberix.puzzle.nature.scene.LoadScene;
import com.zenberix.puzzle.scene.GameScene;

import org.anddev.andengine.entity.sprite.TiledSprite;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 14, 24, 15 and 20: a new classic game from the gallery, through the loading screen, at a difficulty. */
public class ClassicNewGameTest extends ClassicTest {

	@Test
	public void newGameFromTheSelectedImageLoadsItsPiecesAndSavesTheGame() {
		openClassic();
		GallerySprite image = middleSprite();
		String id = resource(image);
		select(image);

		// Timing starts before the tap, so the loading time below includes the tap's own 120 ms.
		long tapped = System.currentTimeMillis();
		tap(button("newSelector"));

		// Loading screen (24): its indicator steps on with the loading count while the game is built.
		LoadScene loading = get(game, "loadingScene");
		// The loading scene is taken once and is read on every poll until the game shows.
		waitFor("the loading screen", game::isLoading);
		List<Integer> tiles = new ArrayList<Integer>();
		waitFor("the game scene", () -> {
			int tile = ((TiledSprite) get(loading, "loadingInd")).getCurrentTileIndex();
			// A tile is added only when it differs from the last one, so the list holds each step
			// the indicator showed in order, such as 0, 1, 2, 3.
			if (tiles.isEmpty() || tiles.get(tiles.size() - 1) != tile) {
				tiles.add(tile);
			}
			return game.isGaming();
		});
		// More than two distinct tiles, with the last above the first, shows that the indicator
		// moved forward more than once.
		assertTrue("the indicator advanced: " + tiles, tiles.size() > 2 && tiles.get(tiles.size() - 1) > tiles.get(0));
		// startApp in ClassicTest turns ads on, and with ads the loading screen stays at least 12
		// s.
		assertTrue("with ads on, loading lasts at least 12 s", System.currentTimeMillis() - tapped >= 12000);

		GameScene scene = waitForGame();
		assertTrue(game.getGameAware() instanceof Classic2GameAware);
		assertEquals(id, game.getGameID());
		assertEquals(id, GameConfig.lastPlayed);
		int pieces = scene.getPieces().size();
		// Medium, the difficulty set in startApp, yields between 17 and 26 pieces.
		assertTrue("a medium game has 17 to 26 pieces: " + pieces, pieces >= 17 && pieces <= 26);
		assertEquals("one saved game for the image", 1, count("select count(*) from games where path = ?", id));
		assertEquals(pieces, savedPieces(id));
		assertEquals(Difficulty.DIFFICULTY_MEDIUM, game.getDbAdapter().fetchGameDifficulty(id));
		// waitForGame can return while the hint card is shown, so no piece may still be moving by
		// then.
		for (Object piece : scene.getPieces()) {
			assertFalse("the scatter animation has ended", com.zenberix.aeexp.utils.EntityUtils
					.isBeingAnimated((org.anddev.andengine.entity.Entity) piece));
		}
	}

	@Test
	public void randomNewGamePlaysAGalleryImage() {
		openClassic();
		tap(button("genNewSelector"));
		waitForGame();

		String id = game.getGameID();
		assertTrue(id + " is a gallery image", GameContext.classicPlayableList.contains(id));
		assertEquals(1, count("select count(*) from games where path = ?", id));
		assertEquals(GameContext.pieces.size(), savedPieces(id));
	}

	@Test
	public void difficultyCyclesAndSetsThePieceCountOfTheNextGame() {
		openClassic();
		// Tile 1 shows medium and tile 0 shows easy.
		assertEquals("medium is shown", 1, ((TiledSprite) button("genDifficultySelector")).getCurrentTileIndex());

		// From medium the cycle goes to hard, then easy, then back to medium, and each step shows
		// its name as a toast.
		tap(button("genDifficultySelector"));
		assertEquals(Difficulty.DIFFICULTY_HARD, GameConfig.UserChangeableOptions.difficulty);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.option_difficulty_hard),
				ShadowToast.getTextOfLatestToast());
		tap(button("genDifficultySelector"));
		assertEquals(Difficulty.DIFFICULTY_EASY, GameConfig.UserChangeableOptions.difficulty);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.option_difficulty_easy),
				ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((TiledSprite) button("genDifficultySelector")).getCurrentTileIndex());

		// An easy game has 7 to 14 pieces and is saved as easy.
		tap(button("genNewSelector"));
		waitForGame();
		// The piece list of the running game gives the count without the scene.
		int easy = GameContext.pieces.size();
		assertTrue("easy: " + easy, easy >= 7 && easy <= 14);
		assertEquals(Difficulty.DIFFICULTY_EASY, game.getDbAdapter().fetchGameDifficulty(game.getGameID()));

		// Back in the gallery, once more round to hard: 28 to 37 pieces.
		leaveGame();
		// From easy, two taps pass through medium to hard.
		tap(button("genDifficultySelector"));
		tap(button("genDifficultySelector"));
		assertEquals(Difficulty.DIFFICULTY_HARD, GameConfig.UserChangeableOptions.difficulty);
		tap(button("genNewSelector"));
		waitForGame();
		int hard = GameContext.pieces.size();
		// Hard gives between 28 and 37 pieces, above the medium and easy ranges.
		assertTrue("hard: " + hard, hard >= 28 && hard <= 37);
	}
}
