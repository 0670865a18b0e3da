package com.zenberix.puzzle.pieces;

import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.android.vending.billing.StoreBillingService;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.play.Player;
import com.zenberix.puzzle.component.box.LevelHint;
import com.zenberix.puzzle.component.gallery.CircularGallery;
import com.zenberix.puzzle.gameaware.campaign.SimpleCampaignGameAware;
import com.zenberix.puzzle.nature.scene.PuzzleLandModeScene;
import com.zenberix.puzzle.piece.Junction;
import com.zenberix.puzzle.piece.Piece;
import com.zenberix.puzzle.scene.GameScene;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.TiledSprite;
import org.anddev.andengine.entity.text.Text;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;

/** Starting a Puzzleland level as a player does (side panel, wheel, level hint, Play) and touching its pieces. */
public abstract class LevelPlay extends Player {

	static final String[] LAND = { "land0.1.xml", "land0.2.xml", "land1.0.xml", "land1.1.xml", "land2.0.xml",
			"land2.1.xml", "land3.0.xml", "land3.1.xml", "land4.0.xml", "land4.1.xml", "land4.2.xml", "land5.0.xml",
			"land5.1.xml", "land6.0.xml", "land6.1.xml", "land7.0.xml", "land7.1.xml", "land7.2.xml", "land8.0.xml",
			"land8.1.xml" };
	static final String EFFECTS = "com.zenberix.puzzle.piece.effect.";

	protected GameScene gameScene;

	/** A store where the player bought the full app on an earlier install (tests only). */
	public static class FullAppOwned extends StoreBillingService {
		public FullAppOwned() {
			super(RuntimeEnvironment.getApplication());
			finishBuyFlow(new Intent().putExtra("sku", "full_app.upgrade"));
		}

		@Override
		protected boolean buys(String sku) {
			return true;
		}
	}

	/** The full-app flag and level options are static and outlast a test. */
	@After
	public void forgetFullApp() {
		GameConfig.GeneralOptions.fullAppBought = false;
	}

	/** A player who finished the levels before this one and paid it, with these powers, plays it. */
	protected GameScene playLand(String level, String... powers) {
		for (String land : LAND) {
			if (land.equals(level)) {
				break;
			}
			game.getDbAdapter().setLevelDone(land, "");
		}
		game.getDbAdapter().setLevelPayed(level);
		StringBuilder owned = new StringBuilder();
		for (String power : powers) {
			owned.append(owned.length() == 0 ? "" : ":").append(EFFECTS).append(power);
		}
		GameContext.currentUser = game.getDbAdapter().updateUserPowers(GameContext.currentUser.getUserName(),
				owned.toString());

		tap((Text) get(menuOptions(), "puzzlelandText"));
		waitFor("the puzzleland wheel", () -> game.isOnPuzzleLandModeScene() && wheel().getScaleX() == 1
				&& !(Boolean) get(wheel(), "animating"));
		CircularGallery wheel = wheel();
		TiledSprite sprite = landSprite(wheel, level);
		int centre = (Integer) get(wheel, "howManyPoints") / 2;
		for (int i = 0; i < 60 && Math.abs(centre - (Integer) get(sprite, "mPos")) > 30; i++) {
			int delta = centre - (Integer) get(sprite, "mPos");
			// on the wheel below the level sprites: a drag turns it by several points a pixel, then it snaps to a level
			float dx = -Math.max(-100, Math.min(100, delta / 6f));
			slide(400 - dx / 2, 390, 400 + dx / 2, 390);
			waitFor("the wheel to settle", () -> !(Boolean) get(wheel, "isFling") && !(Boolean) get(wheel, "touched"));
			run(300);
		}
		waitFor("the level in the middle of the wheel", () -> sprite.getScaleX() > 1);
		tap(sprite);
		pass(400);
		LevelHint hint = wheel.hint;
		waitFor("the level hint", () -> hint.isVisible() && hint.getScaleX() == 1);
		tap((RectangularShape) get(hint, "btnPlay"));
		pass(400);
		waitFor("the game scene", () -> game.getEngine().getScene() instanceof GameScene);
		gameScene = (GameScene) game.getEngine().getScene();
		waitFor("the hint card", () -> hintCard() != null && hintCard().hasParent()
				&& gameScene.getTouchAreas().contains(hintTouch()));
		tap(camera().getCenterX(), camera().getCenterY());
		waitFor("the level to be playable", () -> game.isTotallyLoaded() && gameScene.getTouchAreas().containsAll(
				onUpdateThread(() -> new ArrayList<>(gameScene.getPieces()))));
		return gameScene;
	}

	protected CircularGallery wheel() {
		return ((PuzzleLandModeScene) get(game, "puzzlelandModeScene")).gallery;
	}

	private TiledSprite landSprite(CircularGallery wheel, String level) {
		for (Object sprite : (List<?>) get(wheel, "levelSprites")) {
			if (level.equals(get(sprite, "levelID"))) {
				return (TiledSprite) sprite;
			}
		}
		throw new AssertionError(level);
	}

	protected SimpleCampaignGameAware campaign() {
		return (SimpleCampaignGameAware) game.getGameAware();
	}

	/** Holds the finger down at a point until a long press, then moves it and lifts it. */
	protected void longPressAndMove(float x, float y, float toX, float toY) {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x, y);
		pass(1000);
		for (int i = 1; i <= 5; i++) {
			touch(down, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 5, y + (toY - y) * i / 5);
			pass(40);
		}
		pass(150);
		touch(down, MotionEvent.ACTION_MOVE, toX, toY);
		pass(100);
		touch(down, MotionEvent.ACTION_UP, toX, toY);
		pass(100);
	}

	/** The first piece on the board that the predicate takes. */
	protected Piece piece(Predicate<Piece> which) {
		return onUpdateThread(() -> {
			for (Piece p : new ArrayList<Piece>(gameScene.getPieces())) {
				if (which.test(p)) {
					return p;
				}
			}
			return null;
		});
	}

	protected float[] middle(Piece piece) {
		return onUpdateThread(() -> piece.convertLocalToSceneCoordinates(piece.getWidth() / 2, piece.getHeight() / 2).clone());
	}

	/** Places the piece on its board place, setting it right with further drags if it missed. */
	protected void dock(Piece placed) {
		place(placed);
		// on its way it may have joined a piece that the scatter left at its side: that piece is docked
		Piece piece = holder(placed);
		place(piece);
		for (int i = 0; i < 3 && !onUpdateThread(piece::isDockedToBackground); i++) {
			PointF offset = onUpdateThread(() -> {
				Junction junction = piece.getJunctions().get(0);
				return new PointF(junction.getStaticPoint1().x - junction.getPoint1().x,
						junction.getStaticPoint1().y - junction.getPoint1().y);
			});
			dragPieceBy(piece, offset.x, offset.y);
			waitFor("the piece put down", () -> onUpdateThread(() -> !piece.isAnimating() && !piece.isDragging()));
		}
		waitFor("the piece docked", () -> piece.isDockedToBackground());
	}

	/** The piece on the board that holds the piece: itself, or the piece it joined. */
	protected Piece holder(Piece piece) {
		return piece(p -> p == piece || p.getDNA().isACompoundedDNA() && p.getDNA().getCompoundDNAs().contains(piece.getDNA()));
	}

	/** The power icons on the bar, by effect name. */
	protected RectangularShape powerIcon(String power) {
		for (Object sprite : (List<?>) get(campaign().getGameAwareList().get(3), "powers")) {
			if ((EFFECTS + power).equals(get(sprite, "name"))) {
				return (RectangularShape) sprite;
			}
		}
		throw new AssertionError(power + " not on the bar");
	}

	/** Sets a field of the object (or of its superclasses) by reflection. */
	protected static Object set(Object target, String name, Object value) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				field.set(target, value);
				return null;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
