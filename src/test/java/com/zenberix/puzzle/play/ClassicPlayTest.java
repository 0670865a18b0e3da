package com.zenberix.puzzle.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zenberix.aeexp.component.button.BaseSelector;
import com.zenberix.aeexp.utils.EntityUtils;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.gameaware.PunctuationGameAware;
import com.zenberix.puzzle.path.pathcreator.RectangularPathCreator;
import com.zenberix.puzzle.path.pathcreator.TriangularPathCreator;
import com.zenberix.puzzle.piece.Junction;
import com.zenberix.puzzle.piece.Piece;
import com.zenberix.puzzle.scene.GameScene;
import com.zenberix.utils.Score;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.util.MathUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Playing a classic game: pieces, camera, preview, in-game options, hints, counters, winning. */
public class ClassicPlayTest extends Player {

	private Piece anyLoosePiece() {
		return loosePieces().get(0);
	}

	private float[] position(Piece piece) {
		return onUpdateThread(() -> new float[] { piece.getX(), piece.getY(), piece.getRotation() });
	}

	// Tap the chosen piece to turn it, drag it to its place: it docks, points come, its place is saved.
	@Test
	public void aPieceTurnsMovesDocksAndIsSaved() {
		playClassicGame();
		Piece piece = anyLoosePiece();
		float before = position(piece)[2] % 360;
		tapPiece(piece);
		waitFor("the piece turned a quarter", () -> onUpdateThread(() -> !piece.isAnimating()
				&& Math.round(piece.getRotation() % 360) == Math.round(before + 90) % 360));

		place(piece);
		assertTrue(onUpdateThread(piece::isDockedToBackground) || !piece.hasParent());
		waitFor("points for the piece", () -> GameContext.currentPunctuation >= 1);
		Piece docked = onUpdateThread(() -> scene().getPieces().stream().filter(Piece::isDockedToBackground)
				.findFirst().get());
		float[] at = position(docked);
		waitFor("the docked place saved", () -> {
			try (Cursor row = db().rawQuery("select x, y, dock from pieces where _id = ?",
					new String[] { String.valueOf(docked.getPieceID()) })) {
				return row.moveToFirst() && row.getInt(2) == 1 && Math.abs(row.getFloat(0) - at[0]) < 0.01f
						&& Math.abs(row.getFloat(1) - at[1]) < 0.01f;
			}
		});
	}

	// A neighbour dragged next to a loose piece joins it (one piece less, a join row in the database).
	@Test
	public void neighboursJoinWhenPutSideBySide() {
		playClassicGame();
		List<Piece> loose = loosePieces();
		Piece a = loose.get(0);
		Junction toB = onUpdateThread(() -> a.getJunctions().get(0));
		Piece b = onUpdateThread(() -> toB.getOppositeJunction().getParent());
		int count = loose.size();
		for (Piece p : new Piece[] { a, b }) {
			while (turnsNeeded(p) > 0) {
				float r = position(p)[2];
				tapPiece(p);
				waitFor("a turn", () -> onUpdateThread(() -> !p.isAnimating() && p.getRotation() != r));
			}
		}
		// b's junction on a's junction: a's junction points are where b's must go
		PointF offset = onUpdateThread(() -> {
			PointF to = toB.getPoint1(), from = toB.getOppositeJunction().getPoint1();
			return new PointF(to.x - from.x, to.y - from.y);
		});
		dragPieceBy(b, offset.x, offset.y);
		waitFor("the two pieces joined", () -> loosePieces().size() == count - 1 && !scene().getPieces().contains(a));
		Piece joined = onUpdateThread(() -> (Piece) scene().getPieces().get(scene().getPieces().size() - 1));
		assertTrue(onUpdateThread(() -> joined.getDNA().isACompoundedDNA()));
	}

	// A quick swipe flings a piece on past the finger; with flipper pieces on, a double tap flips it.
	@Test
	public void aPieceFlingsAndFlipsOnDoubleTapWithFlipperPieces() {
		GameConfig.UserChangeableOptions.flipperPieces = true;
		playClassicGame();
		Piece piece = anyLoosePiece();
		boolean flipped = onUpdateThread(piece::isFlipped);
		doubleTap(piece);
		waitFor("the piece flipped", () -> onUpdateThread(() -> piece.isFlipped() != flipped && !piece.isAnimating()));

		float[] grab = shownGrabPoint(piece);
		lookAt(grab[0] + 60, grab[1]);
		grab = grabPoint(piece);
		float x = position(piece)[0];
		fling(grab[0], grab[1], 60, 0);
		waitFor("the fling stopped", () -> onUpdateThread(() -> !piece.isAnimating()));
		assertTrue("flung beyond the finger", position(piece)[0] - x > 60 + 10);
	}

	// Dragging the background pans, a double tap on it changes the zoom, a piece held near an edge scrolls.
	@Test
	public void theCameraPansZoomsAndFollowsAPieceToTheEdge() {
		playClassicGame();
		float[] bg = backgroundPoint();
		float cx = camera().getCenterX();
		dragScreen(bg[0] - camera().getCenterX(), bg[1] - camera().getCenterY(), bg[0] - camera().getCenterX() - 100,
				bg[1] - camera().getCenterY());
		waitForCamera();
		assertTrue("panned right", camera().getCenterX() > cx + 50);

		float zoom = camera().getZoomFactor();
		bg = backgroundPoint();
		doubleTap(bg[0], bg[1]);
		waitForCamera();
		assertNotEquals(zoom, camera().getZoomFactor(), 0.001f);

		Piece piece = anyLoosePiece();
		float[] grab = shownGrabPoint(piece);
		float startX = camera().getCenterX();
		boolean left = startX > 420; // towards the board's middle, where the camera has room to go
		float edge = left ? camera().getMinX() + 5 : camera().getMaxX() - 5;
		long down = android.os.SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, grab[0], grab[1]);
		pass(30);
		touch(down, MotionEvent.ACTION_MOVE, (grab[0] + edge) / 2, grab[1]);
		pass(30);
		touch(down, MotionEvent.ACTION_MOVE, edge, grab[1]);
		waitFor("the camera scrolling", () -> Math.abs(camera().getCenterX() - startX) > 20);
		assertTrue("the arrow shows", ((AnimatedSprite) get(cameraAware(), left ? "arrowLeft" : "arrowRight"))
				.isVisible());
		touch(down, MotionEvent.ACTION_UP, left ? camera().getMinX() + 5 : camera().getMaxX() - 5, grab[1]);
		pass(30);
	}

	private Object cameraAware() {
		return ((com.zenberix.puzzle.gameaware.CompoundGameAware) game.getGameAware()).getGameAwareList().get(2);
	}

	// The preview image grows while a finger drags on it and shrinks back on release.
	@Test
	public void thePreviewGrowsWhileTouchedAndShrinksOnRelease() {
		GameScene scene = playClassicGame();
		RectangularShape preview = get(scene, "previewSprite");
		waitFor("the preview shown", () -> onUpdateThread(() -> !EntityUtils.isBeingAnimated(preview)));
		float small = preview.getScaleX();
		float[] at = onUpdateThread(() -> preview.convertLocalToSceneCoordinates(10, 10).clone());
		float[] to = onUpdateThread(() -> new float[] { preview.getX() + preview.getWidth() / 2,
				preview.getY() + preview.getHeight() / 2 });
		long down = android.os.SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, at[0], at[1]);
		pass(30);
		touch(down, MotionEvent.ACTION_MOVE, to[0], to[1]);
		pass(60);
		waitFor("the preview grown", () -> preview.getScaleX() > 2 * small);
		touch(down, MotionEvent.ACTION_UP, to[0], to[1]);
		waitFor("the preview shrunk back", () -> onUpdateThread(() -> preview.getScaleX() == small));
	}

	private List<BaseSelector> optionButtons() {
		return get(get(scene(), "menuPanel"), "selectors");
	}

	private boolean optionsShown() {
		return onUpdateThread(() -> scene().isOptionsShown() && scene().isGamePaused()
				&& !EntityUtils.isBeingAnimated((org.anddev.andengine.entity.Entity) get(scene(), "menuPanel")));
	}

	// MENU shows the options and pauses; resume goes on; BACK shows them again and back to menu saves the game.
	@Test
	public void inGameOptionsResumeAndBackToTheMenuSavesTheGame() {
		playClassicGame();
		place(anyLoosePiece());
		waitFor("points", () -> GameContext.currentPunctuation >= 1);
		key(KeyEvent.KEYCODE_MENU);
		waitFor("the options", this::optionsShown);
		tap((RectangularShape) optionButtons().get(0));
		waitFor("the game going on", () -> onUpdateThread(() -> !scene().isOptionsShown() && !scene().isGamePaused()));

		key(KeyEvent.KEYCODE_BACK);
		waitFor("the options", this::optionsShown);
		String id = game.getGameID();
		tap((RectangularShape) optionButtons().get(2));
		waitFor("the classic gallery", () -> game.isOnClassicModeScene());
		assertTrue(game.getDbAdapter().gameExists(id));
		assertTrue(game.getDbAdapter().fetchGamePunctuation(id) >= 1);
		assertTrue(game.getDbAdapter().fetchGamePlayTime(id) > 0);
	}

	// Help panel, music, sound, rotate screen and restart from the options.
	@Test
	public void inGameOptionsHelpMusicSoundRotateAndRestart() {
		boolean music = GameConfig.GeneralOptions.musicEnable, sound = GameConfig.GeneralOptions.soundEnable;
		try {
			playClassicGame();
			key(KeyEvent.KEYCODE_MENU);
			waitFor("the options", this::optionsShown);
			List<BaseSelector> buttons = optionButtons();
			tap((RectangularShape) buttons.get(3));
			IEntity help = get(scene(), "help");
			waitFor("the help panel", help::isVisible);
			key(KeyEvent.KEYCODE_BACK);
			waitFor("the help panel closed", () -> !help.isVisible());

			tap((RectangularShape) buttons.get(4));
			assertEquals(!music, GameConfig.GeneralOptions.musicEnable);
			assertEquals("the game music follows the option", !music, game.gameMusic.isPlaying());
			tap((RectangularShape) buttons.get(5));
			assertEquals(!sound, GameConfig.GeneralOptions.soundEnable);
			tap((RectangularShape) buttons.get(6));
			waitFor("the screen turned", () -> camera().getRotation() == -90 && GameConfig.GeneralOptions.rotationEnable);
			tapTurned((RectangularShape) buttons.get(6));
			waitFor("the screen turned back", () -> camera().getRotation() == 0);

			GameScene before = scene();
			tap((RectangularShape) buttons.get(1));
			waitFor("a new game of the same image", () -> scene() != null && scene() != before
					&& onUpdateThread(() -> scene().getPieces() != null && !scene().getPieces().isEmpty()));
		} finally {
			GameConfig.GeneralOptions.musicEnable = music;
			GameConfig.GeneralOptions.soundEnable = sound;
			GameConfig.GeneralOptions.rotationEnable = false;
		}
	}

	// The start hint card is shown once (remembered in the hints preferences); a turned piece shows its hint.
	@Test
	public void theStartHintShowsOnceAndATurnedPieceHintsToTap() {
		// the piece hint state is static in Piece and outlives an earlier test's game (its preferences do not)
		for (String field : new String[] { "hint", "shownHints" }) {
			setStatic(Piece.class, field, null);
		}
		setStatic(Piece.class, "rotateHintShown", false);
		newClassicGame();
		String shown = game.getSharedPreferences("hints", 0).getString("shownHints", "");
		assertTrue(shown.contains(String.valueOf(R.string.help4)));
		tap(camera().getCenterX(), camera().getCenterY());
		waitFor("the card gone and the game ready", () -> game.isTotallyLoaded() && !hintCard().hasParent());

		Piece piece = onUpdateThread(() -> scene().getPieces().stream().filter(p -> p.getRotation() % 360 != 0)
				.findFirst().orElse(null));
		if (piece != null) {
			float[] grab = shownGrabPoint(piece);
			slide(grab[0], grab[1], grab[0] + 40, grab[1]);
			waitFor("the turn hint on the piece", () -> onUpdateThread(() -> Piece.getHint() != null
					&& (Integer) get(Piece.getHint(), "hintTextId") == R.string.pHint1));
		}

		// the same image again: no card this time
		key(KeyEvent.KEYCODE_MENU);
		waitFor("the options", this::optionsShown);
		GameScene before = scene();
		tap((RectangularShape) optionButtons().get(1));
		waitFor("the game ready without a card", () -> scene() != before && game.isTotallyLoaded());
		assertFalse(hintCard() != null && hintCard().hasParent());
	}

	// The time counter runs while playing and the points counter shows the points.
	@Test
	public void theTimeAndPointsCountersRun() {
		playClassicGame();
		Object time = ((com.zenberix.puzzle.gameaware.CompoundGameAware) game.getGameAware()).getGameAwareList().get(3);
		ChangeableText seconds = get(time, "timeSeconds");
		String shown = seconds.getText();
		waitFor("the seconds going on", () -> !seconds.getText().equals(shown) && GameContext.currentPlayTime >= 1);
		place(anyLoosePiece());
		PunctuationGameAware points = (PunctuationGameAware) ((com.zenberix.puzzle.gameaware.CompoundGameAware) game
				.getGameAware()).getGameAwareList().get(1);
		ChangeableText text = get(get(points, "punctuation"), "punctuationText");
		waitFor("the points shown", () -> GameContext.currentPunctuation >= 1
				&& text.getText().equals((int) GameContext.currentPunctuation + "pts"));
	}

	// The path style raises the classic points multiplier (rectangular x2.5, triangular x1.5).
	@Test
	public void thePathStyleRaisesThePointsMultiplier() {
		GameConfig.UserChangeableOptions.gamePathCreator = RectangularPathCreator.class.getName();
		playClassicGame();
		place(anyLoosePiece());
		waitFor("the points for one docked piece", () -> GameContext.currentPunctuation > 0
				&& !((PunctuationGameAware) ((com.zenberix.puzzle.gameaware.CompoundGameAware) game.getGameAware())
						.getGameAwareList().get(1)).isPunctuationOnAir());
		assertEquals(2, (int) GameContext.currentPunctuation); // 1 point x 2.5

		PunctuationGameAware points = (PunctuationGameAware) ((com.zenberix.puzzle.gameaware.CompoundGameAware) game
				.getGameAware()).getGameAwareList().get(1);
		GameConfig.UserChangeableOptions.difficulty = GameConfig.Difficulty.DIFFICULTY_HARD;
		GameConfig.UserChangeableOptions.gamePathCreator = TriangularPathCreator.class.getName();
		assertEquals(2, points.getPunctuationMultiplier()); // 1.5 x 1.5
		GameConfig.UserChangeableOptions.gamePathCreator = pathCreatorNormal();
		assertEquals(1, points.getPunctuationMultiplier()); // 1.5 alone
	}

	private static String pathCreatorNormal() {
		return com.zenberix.puzzle.path.pathcreator.NormalPathCreator.class.getName();
	}

	// Winning a classic game: level done, best time kept, points to the money, final panel and new-score box.
	@Test
	public void winningAClassicGame() {
		GameConfig.GeneralOptions.rated = true; // no rate dialog in the way
		playClassicGame();
		String id = game.getGameID();
		float money = GameContext.currentUser.getMoney();
		solve();
		IEntity panel = waitForFinalPanel();
		assertTrue(game.getDbAdapter().isLevelDone(id));
		List<Score> scores = game.getDbAdapter().fetchTopStatisticWithDifficulty(id,
				GameConfig.Difficulty.DIFFICULTY_EASY.toString(), false);
		assertEquals(1, scores.size());
		waitFor("the points in the money", () -> GameContext.currentUser.getMoney() == money
				+ (int) GameContext.currentPunctuation);
		assertTrue(GameContext.currentPunctuation > 0);
		assertNotNull(get(game.getGameAware(), "newScoreHolder"));
		waitFor("the saved game removed", () -> !game.getDbAdapter().gameExists(id));

		// next: a new game of a random image
		BaseSelector next = (BaseSelector) panel.getChild(2);
		tap(next);
		waitFor("the next game", () -> scene() != null && !game.isGameFinished() && get(game.getGameAware(),
				"finalPanel") == null && onUpdateThread(() -> !scene().getPieces().isEmpty()));
	}

	private IEntity waitForFinalPanel() {
		waitFor("the final panel in place", () -> get(game.getGameAware(), "finalPanel") != null
				&& !(Boolean) get(game.getGameAware(), "finishingActionRunning")
				&& (float) (Float) get(game.getGameAware(), "panelRelativePos") == 0);
		return get(game.getGameAware(), "finalPanel");
	}

	// After a win the rate dialog may come (one win in four while not rated); rating opens the store page.
	@Test
	public void theRateDialogAfterAWinOpensTheStore() {
		GameConfig.GeneralOptions.rated = false;
		playClassicGame();
		for (int i = 0; i < 60 && loosePieces().size() > 1; i++) {
			place(loosePieces().get(0));
		}
		// the engine's random source made to draw the dialog (1 in 4) for the last piece
		MathUtils.RANDOM.setSeed(seedDrawingOnes());
		solve();
		waitFor("the rate dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnRateDialog).performClick();
		assertTrue(GameConfig.GeneralOptions.rated);
		assertTrue(game.getSharedPreferences("preferences", 0).getBoolean("rated", false));
		Intent store = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(game.getString(R.string.app_home), store.getDataString());
	}

	/** A seed whose first draws from the engine's Random all give 1 from random(1, 4). */
	private static long seedDrawingOnes() {
		java.util.Random r = new java.util.Random();
		for (long seed = 0;; seed++) {
			r.setSeed(seed);
			boolean ok = true;
			for (int i = 0; i < 8 && ok; i++) {
				ok = r.nextInt(4) == 0;
			}
			if (ok) {
				return seed;
			}
		}
	}

	/**
	 * Taps a shape while the screen is turned: the game mirrors a turned touch through the camera centre
	 * (GameScene.onSceneTouchEvent), so the finger goes where the turned view shows the shape.
	 */
	private void tapTurned(RectangularShape shape) {
		float[] p = centre(shape);
		float cx = camera().getCenterX(), cy = camera().getCenterY();
		double turn = Math.toRadians(-camera().getRotation());
		float vx = cx - p[0], vy = cy - p[1];
		tap(cx + (float) (vx * Math.cos(turn) - vy * Math.sin(turn)), cy + (float) (vx * Math.sin(turn) + vy * Math.cos(turn)));
	}

	private SQLiteDatabase db() {
		return get(game.getDbAdapter(), "mDB");
	}
}
