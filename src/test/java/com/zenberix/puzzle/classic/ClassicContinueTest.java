/*
 * Plays a new medium game of the image nearest the middle of the gallery, leaves it so it is
 * saved, then turns the difficulty to hard and continues that game. One test continues it from the
 * selected image's panel and the other from the general panel's last-played button. Both compare
 * the restored game with the pieces, play time and points read from the database just before
 * continuing. They also check that the saved medium difficulty replaces the hard one chosen in
 * between.
 */
package com.zenberix.puzzle.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameConfig.Difficulty;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.component.gallery.ImageGallery.GallerySprite;

import org.junit.Test;

/** Jobs 16 and 17: continue the saved game of the selected image, or the last played game. */
public class ClassicContinueTest extends ClassicTest {

	/** Plays a new medium game of an image for a while and leaves it (saved); gives the image. */
	private String playAndLeave() {
		openClassic();
		GallerySprite image = middleSprite();
		select(image);
		tap(button("newSelector"));
		waitForGame();
		// waitForGame returns once the hint card has settled, and the game is not totally loaded
		// until that card is gone.
		if (!game.isTotallyLoaded()) {
			key(KeyEvent.KEYCODE_BACK); // dismisses the hint card
		}
		// 1.5 s of play is enough for the stored play time to reach the 1 second checked below.
		waitFor("a second of play", () -> GameContext.currentPlayTime >= 1.5f);
		String id = game.getGameID();
		leaveGame();
		assertTrue("the game is saved", game.getDbAdapter().gameExists(id));
		assertTrue("saved play time: " + game.getDbAdapter().fetchGamePlayTime(id),
				game.getDbAdapter().fetchGamePlayTime(id) >= 1);
		// The player turns the difficulty to hard before coming back.
		tap(button("genDifficultySelector"));
		// The selector cycles medium, hard, easy, so one tap from the medium set in startApp gives
		// hard.
		assertEquals(Difficulty.DIFFICULTY_HARD, GameConfig.UserChangeableOptions.difficulty);
		return id;
	}

	private void assertRestored(String id, int pieces, float playTime, float points) {
		waitFor("the restored game", () -> game.isGaming() && game.isTotallyLoaded());
		assertTrue(game.isRestoredGame());
		assertEquals(id, game.getGameID());
		assertEquals("its saved pieces", pieces, GameContext.pieces.size());
		// Continuing must reuse the saved row, not insert a second game for the same path.
		assertEquals("still one saved game", 1, count("select count(*) from games where path = ?", id));
		assertEquals(pieces, savedPieces(id));
		// At least, not equal, because the clock keeps running once the restored game is playable.
		assertTrue("play time goes on from " + playTime, GameContext.currentPlayTime >= playTime);
		assertEquals(points, GameContext.currentPunctuation, 0);
		// Medium although hard was chosen last, so the difficulty comes from the saved game.
		assertEquals("its saved difficulty", Difficulty.DIFFICULTY_MEDIUM, GameConfig.UserChangeableOptions.difficulty);
	}

	@Test
	public void continueTheSavedGameOfTheSelectedImage() {
		String id = playAndLeave();
		// These are read before continuing, since the restored game may save itself again while it
		// runs.
		int pieces = savedPieces(id);
		float playTime = game.getDbAdapter().fetchGamePlayTime(id);
		float points = game.getDbAdapter().fetchGamePunctuation(id);

		// The gallery may have moved while the game ran, so it is scrolled until the saved image
		// is wholly on screen.
		select(scrollTo(id));
		assertTrue("continue is offered", shown(button("continueSelector")));
		// The delete button stays hidden for a shipped image even when it has a saved game.
		assertFalse(button("deleteSelector").isVisible());
		tap(button("continueSelector"));
		assertRestored(id, pieces, playTime, points);
	}

	@Test
	public void continueTheLastPlayedGame() {
		String id = playAndLeave();
		int pieces = savedPieces(id);
		float playTime = game.getDbAdapter().fetchGamePlayTime(id);
		float points = game.getDbAdapter().fetchGamePunctuation(id);

		assertTrue("last played is offered", shown(button("genContinueSelector")));
		tap(button("genContinueSelector"));
		assertRestored(id, pieces, playTime, points);
	}
}
