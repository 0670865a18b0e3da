package com.zenberix.puzzle.play;

import static org.junit.Assert.fail;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zenberix.aeexp.camara.SmoothCamera;
import com.zenberix.aeexp.component.button.ButtonSelector;
import com.zenberix.aeexp.utils.EntityUtils;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameTest;
import com.zenberix.puzzle.AppHost;
import com.zenberix.puzzle.gameaware.CompoundGameAware;
import com.zenberix.puzzle.gameaware.GameMeasure;
import com.zenberix.puzzle.gameaware.HintGameAware;
import com.zenberix.puzzle.nature.scene.ClassicModeScene;
import com.zenberix.puzzle.path.BiggerPath;
import com.zenberix.puzzle.piece.Junction;
import com.zenberix.puzzle.piece.Piece;
import com.zenberix.puzzle.scene.GameScene;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.text.Text;
import org.junit.After;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * A player in a game: starts a classic game from the main menu, and moves pieces with the finger only (taps,
 * double taps and drags on the render view). Where a piece belongs is read from the game's own data (its junctions'
 * places on the board); the camera is panned by dragging the background so that the finger stays on the screen.
 * Level tests can extend it to play a level with {@link #solve()} or {@link #place(Piece)}.
 */
public abstract class Player extends GameTest {

	private final GameConfig.Difficulty difficulty = GameConfig.UserChangeableOptions.difficulty;
	private final String pathCreator = GameConfig.UserChangeableOptions.gamePathCreator;
	private final boolean flipper = GameConfig.UserChangeableOptions.flipperPieces;

	/** Puts back the options a test set (they are static and outlive the test). */
	@After
	public void restoreOptions() {
		GameConfig.UserChangeableOptions.difficulty = difficulty;
		GameConfig.UserChangeableOptions.gamePathCreator = pathCreator;
		GameConfig.UserChangeableOptions.flipperPieces = flipper;
	}

	protected GameScene scene() {
		Object scene = game.getEngine().getScene();
		return scene instanceof GameScene ? (GameScene) scene : null;
	}

	protected SmoothCamera camera() {
		return (SmoothCamera) game.getEngine().getCamera();
	}

	protected ClassicModeScene classicScene() {
		return (ClassicModeScene) game.getEngine().getScene().getChildScene();
	}

	/** Side panel "Classic" label, then the gallery shown and ready for touches. */
	protected ClassicModeScene openClassic() {
		tap((Text) get(menuOptions(), "classicText"));
		waitFor("the classic gallery", () -> game.isOnClassicModeScene() && !classicScene().isBlockingTouches()
				&& !EntityUtils.isBeingAnimated((Entity) get(classicScene(), "genOptionPanel")));
		return classicScene();
	}

	/**
	 * A new random classic game at easy difficulty (few pieces): the pieces are scattered and the start-of-game hint
	 * card waits for a touch.
	 */
	protected GameScene newClassicGame() {
		GameConfig.UserChangeableOptions.difficulty = GameConfig.Difficulty.DIFFICULTY_EASY;
		ClassicModeScene classic = openClassic();
		tap((ButtonSelector) get(classic, "genNewSelector"));
		return startHint();
	}

	/** Waits for the game that has just been started to show its start hint card. */
	protected GameScene startHint() {
		waitFor("the game scene with the start hint ready for a touch", () -> scene() != null
				&& hintCard() != null && hintCard().hasParent() && scene().getTouchAreas().contains(hintTouch()));
		return scene();
	}

	/** A new classic game, its hint card dismissed with a tap: the pieces can be played. */
	protected GameScene playClassicGame() {
		newClassicGame();
		return dismissStartHint();
	}

	/** Dismisses the start hint card with a tap and waits until the pieces can be played. */
	protected GameScene dismissStartHint() {
		tap(camera().getCenterX(), camera().getCenterY());
		waitFor("the game ready to play", () -> game.isTotallyLoaded() && scene().getTouchAreas().containsAll(
				onUpdateThread(() -> new ArrayList<>(scene().getPieces()))));
		return scene();
	}

	protected HintGameAware hints() {
		return (HintGameAware) ((CompoundGameAware) game.getGameAware()).getGameAwareList().get(4);
	}

	protected IEntity hintCard() {
		return get(hints(), "hint");
	}

	protected Object hintTouch() {
		return get(hints(), "touchHintRect");
	}

	/** The pieces a player can still move. */
	protected List<Piece> loosePieces() {
		return onUpdateThread(() -> {
			List<Piece> loose = new ArrayList<>();
			for (Piece piece : scene().getPieces()) {
				if (!piece.isDockedToBackground()) {
					loose.add(piece);
				}
			}
			return loose;
		});
	}

	/** Places pieces until the game is won. */
	protected void solve() {
		for (int i = 0; i < 60 && !game.isGameFinished(); i++) {
			List<Piece> loose = loosePieces();
			if (loose.isEmpty()) {
				break;
			}
			// a player goes on with the piece in hand, else takes one that no loose piece covers, nor its place
			Piece held = onUpdateThread(scene()::getSelectedPiece);
			place(loose.contains(held) ? held : free(loose, GameContext.joinDistance)
					.orElseGet(() -> free(loose, 0).orElse(loose.get(0))));
		}
		waitFor("the game won", () -> game.isGameFinished());
	}

	/** A loose piece that no other covers, nor its place within the reach. */
	private Optional<Piece> free(List<Piece> loose, float reach) {
		return loose.stream().filter(piece -> onUpdateThread(() -> freePointOrCover(piece)) instanceof float[]
				&& !placeCovered(piece, loose, reach)).findFirst();
	}

	/**
	 * Whether another loose piece lies over the piece let go anywhere within the reach (scene units) of its place: the
	 * game docks a piece let go within its join distance of its place, unless its outline there overlaps another loose
	 * piece (GameScene.isOverOtherPiece).
	 */
	private boolean placeCovered(Piece piece, List<Piece> loose, float reach) {
		return onUpdateThread(() -> {
			Junction junction = piece.getJunctions().get(0);
			float x = junction.getStaticPoint1().x - junction.getX1(), y = junction.getStaticPoint1().y - junction.getY1();
			Region dropped = new Region();
			for (float dx = -reach; dx <= reach; dx += 6) {
				for (float dy = -reach; dy <= reach; dy += 6) {
					if (dx * dx + dy * dy <= reach * reach) {
						dropped.op(outline(piece, 0, x + dx, y + dy), Region.Op.UNION);
					}
				}
			}
			for (Piece other : loose) {
				if (other != piece && new Region(dropped).op(outline(other, other.getRotation(), other.getX(), other.getY()),
						Region.Op.INTERSECT)) {
					return true;
				}
			}
			return false;
		});
	}

	/** The piece's outline in the scene, turned and placed as the game does it. */
	private static Region outline(Piece piece, float rotation, float x, float y) {
		Path path = new Path(piece.getImageWrapper().getPath());
		Matrix turn = new Matrix();
		turn.setRotate(rotation, piece.getRotationCenterX(), piece.getRotationCenterY());
		path.transform(turn);
		path.offset(x, y);
		Region region = new Region(-10000, -10000, 10000, 10000);
		region.setPath(path, region);
		return region;
	}

	/** Turns the piece upright (unflips it with a double tap, turns it with taps) and drags it to its board place. */
	protected void place(Piece piece) {
		for (int leg = 0; leg < 12; leg++) {
			if (!upright(piece)) {
				return;
			}
			PointF offset = onUpdateThread(() -> {
				if (!scene().getPieces().contains(piece) || piece.isDockedToBackground()) {
					return null; // joined into another piece, or docked
				}
				Junction junction = piece.getJunctions().get(0);
				PointF at = junction.getPoint1();
				return new PointF(junction.getStaticPoint1().x - at.x, junction.getStaticPoint1().y - at.y);
			});
			if (offset == null) {
				return;
			}
			if (Math.hypot(offset.x, offset.y) < 16) {
				// at its place but not docked: another loose piece lies over the place (the game flashed it red)
				List<Piece> over = onUpdateThread(() -> new ArrayList<Piece>(
						(List<Piece>) get(scene(), "staticCollisionWith")));
				over.remove(piece);
				if (!over.isEmpty()) {
					for (Piece other : over) {
						moveOffTheBoard(other);
					}
					continue;
				}
			}
			leg(piece, offset.x, offset.y);
		}
		fail("could not place " + piece + onUpdateThread(() -> " at " + piece.getX() + "," + piece.getY() + " turned "
				+ piece.getRotation() + " flipped " + piece.isFlipped() + " in the game " + scene().getPieces().contains(
						piece) + " junction " + piece.getJunctions().get(0).getPoint1() + " its place " + piece.getJunctions()
								.get(0).getStaticPoint1() + " over " + get(scene(), "staticCollisionWith")));
	}

	/** Unflips the piece with a double tap and turns it upright with taps; false when it left the game meanwhile. */
	private boolean upright(Piece piece) {
		if (onUpdateThread(() -> piece.isFlipped() && !piece.isDockedToBackground())) {
			doubleTap(piece);
			waitFor("the piece flipped back", () -> onUpdateThread(() -> !piece.isFlipped() && !piece.isAnimating()));
		}
		while (onUpdateThread(() -> !piece.isDockedToBackground()) && turnsNeeded(piece) > 0) {
			float before = onUpdateThread(piece::getRotation);
			tapPiece(piece);
			waitFor("the piece turned", () -> onUpdateThread(() -> piece.isFreed() || piece.getRotation() != before
					&& !piece.isAnimating()));
			if (piece.isFreed() || !piece.hasParent()) {
				return false;
			}
		}
		return true;
	}

	/** Drags the piece by an offset in the scene, in legs that keep the finger on the screen. */
	protected void dragPieceBy(Piece piece, float dx, float dy) {
		float[] start = onUpdateThread(() -> new float[] { piece.getX(), piece.getY() });
		for (int leg = 0; leg < 12; leg++) {
			float[] left = onUpdateThread(() -> new float[] { start[0] + dx - piece.getX(), start[1] + dy - piece.getY() });
			if (Math.hypot(left[0], left[1]) < 16 || !piece.hasParent()) { // a shorter drag would be a tap
				return;
			}
			leg(piece, left[0], left[1]);
		}
	}

	/** One drag of the piece, by at most what the safe window round the leg's middle allows (see lookAt). */
	private void leg(Piece piece, float dx, float dy) {
		float maxX = camera().getWidth() / 2 - margin(), maxY = camera().getHeight() / 2 - margin();
		dx = Math.max(-maxX, Math.min(maxX, dx));
		dy = Math.max(-maxY, Math.min(maxY, dy));
		float out = 60 * camera().getWidth() / renderView().getWidth(); // 60 px on the screen, in scene units
		if (Math.hypot(dx, dy) < out * 2 / 3) {
			// a drag of a few pixels on the screen is a tap, a turn: go out first, then come back
			leg(piece, dx + Math.copySign(out, dx), dy);
			leg(piece, -Math.copySign(out, dx), 0);
			return;
		}
		float[] grab = grabPoint(piece);
		lookAt(grab[0] + dx / 2, grab[1] + dy / 2);
		grab = grabPoint(piece);
		slide(grab[0], grab[1], grab[0] + dx, grab[1] + dy, true);
		waitFor("the piece put down", () -> onUpdateThread(() -> !piece.hasParent() || !piece.isAnimating()
				&& !piece.isDragging()));
		run(100);
	}

	/** Drags a loose piece out of the board, on the side of the board it is nearest to. */
	protected void moveOffTheBoard(Piece piece) {
		float[] move = onUpdateThread(() -> {
			if (!scene().getPieces().contains(piece) || piece.isDockedToBackground()) {
				return null;
			}
			GameMeasure measure = game.getGameAware().getGameMeasure();
			float left = measure.picBackgroundX - measure.marginWidth, top = measure.picBackgroundY - measure.marginHeight;
			float right = left + measure.picBackgroundWidth, bottom = top + measure.picBackgroundHeight;
			float[] c = piece.convertLocalToSceneCoordinates(piece.getWidth() / 2, piece.getHeight() / 2).clone();
			float reach = Math.max(piece.getWidth(), piece.getHeight());
			float[][] ways = { { left - reach / 2 - 20 - c[0], 0 }, { right + reach / 2 + 20 - c[0], 0 },
					{ 0, top - reach / 2 - 20 - c[1] }, { 0, bottom + reach / 2 + 20 - c[1] } };
			float[] best = ways[0];
			for (float[] way : ways) {
				if (Math.abs(way[0] + way[1]) < Math.abs(best[0] + best[1])) {
					best = way;
				}
			}
			return best;
		});
		if (move != null) {
			dragPieceBy(piece, move[0], move[1]);
		}
	}

	protected int turnsNeeded(Piece piece) {
		return onUpdateThread(() -> Math.round(((360 - piece.getRotation() % 360) % 360) / 90f) % 4);
	}

	/** The border (scene units) near the screen edges where a dragged piece would scroll the camera. */
	private float margin() {
		return (float) (game.getDisplayMetrics().xdpi / 25.4 * 7 + 10) / camera().getZoomFactor();
	}

	/**
	 * A scene point on the piece that no other loose piece takes first (the game scene tries the last registered first).
	 * While other loose pieces take every point first, the player moves the one over its middle off the board.
	 */
	protected float[] grabPoint(Piece piece) {
		for (int i = 0; i < 8; i++) {
			Object found = onUpdateThread(() -> freePointOrCover(piece));
			if (found instanceof float[]) {
				return (float[]) found;
			}
			moveOffTheBoard((Piece) found);
		}
		fail("no free place to take hold of " + piece);
		return null;
	}

	/** The free grab point nearest the piece's middle, or when there is none the loose piece that takes it first. */
	private Object freePointOrCover(Piece piece) {
		List<Object> areas;
		synchronized (scene().getTouchAreas()) {
			areas = new ArrayList<Object>(scene().getTouchAreas());
		}
		Object best = null;
		float bestDistance = Float.MAX_VALUE, coverDistance = Float.MAX_VALUE;
		float w = piece.getWidth(), h = piece.getHeight();
		for (float lx = 4; lx < w; lx += 6) {
			for (float ly = 4; ly < h; ly += 6) {
				if (!hits(piece, lx, ly)) {
					continue;
				}
				float[] at = piece.convertLocalToSceneCoordinates(lx, ly).clone();
				Piece cover = null;
				for (int i = areas.indexOf(piece) + 1; i < areas.size(); i++) {
					Piece other = areas.get(i) instanceof Piece ? (Piece) areas.get(i) : piece;
					float[] local = other.convertSceneToLocalCoordinates(at[0], at[1]);
					if (other != piece && !other.isDockedToBackground() && hits(other, local[0], local[1])) {
						cover = other;
					}
				}
				float d = (lx - w / 2) * (lx - w / 2) + (ly - h / 2) * (ly - h / 2);
				if (cover == null && d < bestDistance) {
					bestDistance = d;
					best = at;
				} else if (cover != null && bestDistance == Float.MAX_VALUE && d < coverDistance) {
					coverDistance = d;
					best = cover;
				}
			}
		}
		return best;
	}

	/** A grab point of the piece, the camera first panned to show it. */
	protected float[] shownGrabPoint(Piece piece) {
		float[] at = grabPoint(piece);
		lookAt(at[0], at[1]);
		return grabPoint(piece);
	}

	/** The piece's own hit test (Piece.onAreaTouched): inside its outline, or its square for a single piece. */
	private static boolean hits(Piece piece, float lx, float ly) {
		BiggerPath path = piece.getImageWrapper().getPath();
		Region region = new Region(0, 0, (int) piece.getWidth(), (int) piece.getHeight());
		region.setPath(path, region);
		if (region.contains((int) lx, (int) ly)) {
			return true;
		}
		return !path.isCompoundPath() && lx >= path.getxOffset() && ly >= path.getyOffset()
				&& lx <= path.getxOffset() + path.getSquarePieceWidth() && ly <= path.getyOffset()
						+ path.getSquarePieceHeight();
	}

	/** Pans the camera (drags on the background) until the scene point is near the middle of the screen. */
	protected void lookAt(float x, float y) {
		for (int i = 0; i < 8; i++) {
			SmoothCamera camera = camera();
			float cx = camera.getCenterX(), cy = camera.getCenterY();
			float maxX = camera.getWidth() / 2 - margin(), maxY = camera.getHeight() / 2 - margin();
			if (Math.abs(x - cx) < maxX * 0.5f && Math.abs(y - cy) < maxY * 0.5f) {
				return;
			}
			float[] from = backgroundPoint();
			// the camera follows the finger the other way: drag by the opposite offset (in scene units on screen)
			float dx = Math.max(-maxX, Math.min(maxX, cx - x)), dy = Math.max(-maxY, Math.min(maxY, cy - y));
			float fx = from[0] - cx, fy = from[1] - cy;
			dx = Math.max(-maxX - fx, Math.min(maxX - fx, dx));
			dy = Math.max(-maxY - fy, Math.min(maxY - fy, dy));
			dragScreen(fx, fy, fx + dx, fy + dy);
			waitForCamera();
			if (camera.getCenterX() == cx && camera.getCenterY() == cy) {
				return; // at the camera bounds
			}
		}
	}

	/** Waits until the camera has reached the place (and zoom) it moves to. */
	protected void waitForCamera() {
		waitFor("the camera settled", () -> onUpdateThread(() -> {
			PointF target = get(camera(), "targetCenter");
			return Math.abs(camera().getCenterX() - target.x) <= 1.5f && Math.abs(camera().getCenterY() - target.y) <= 1.5f
					&& camera().getZoomFactor() == (float) (Float) get(camera(), "targetZoom");
		}));
	}

	/** A point of the shown background that no loose piece covers. */
	protected float[] backgroundPoint() {
		return onUpdateThread(() -> {
			Camera camera = camera();
			List<Piece> pieces = scene().getPieces();
			float[][] tries = { { 0.5f, 0.5f }, { 0.3f, 0.5f }, { 0.7f, 0.5f }, { 0.5f, 0.3f }, { 0.5f, 0.7f },
					{ 0.3f, 0.3f }, { 0.7f, 0.7f }, { 0.3f, 0.7f }, { 0.7f, 0.3f }, { 0.4f, 0.4f }, { 0.6f, 0.6f } };
			for (float[] t : tries) {
				float x = camera.getMinX() + t[0] * camera.getWidth(), y = camera.getMinY() + t[1] * camera.getHeight();
				boolean covered = false;
				for (Piece piece : pieces) {
					float[] local = piece.convertSceneToLocalCoordinates(x, y);
					covered |= !piece.isDockedToBackground() && hits(piece, local[0], local[1]);
				}
				if (!covered && !preview(x, y)) {
					return new float[] { x, y };
				}
			}
			StringBuilder why = new StringBuilder("camera " + camera.getMinX() + "," + camera.getMinY() + " " + camera.getWidth() + "x" + camera.getHeight());
			for (Piece piece : pieces) {
				why.append("\n " + piece.getX() + "," + piece.getY() + " " + piece.getWidth() + "x" + piece.getHeight() + " docked " + piece.isDockedToBackground());
			}
			fail("no free background shown: " + why);
			return null;
		});
	}

	private boolean preview(float x, float y) {
		IEntity preview = get(scene(), "previewSprite");
		org.anddev.andengine.entity.shape.RectangularShape shape = (org.anddev.andengine.entity.shape.RectangularShape) preview;
		return preview.isVisible() && shape.contains(x, y);
	}

	/** A finger drag given relative to the camera centre (scene units as shown), not moving with the camera. */
	protected void dragScreen(float fromX, float fromY, float toX, float toY) {
		long down = SystemClock.uptimeMillis();
		touchShown(down, MotionEvent.ACTION_DOWN, fromX, fromY);
		int moves = 6;
		for (int i = 1; i <= moves; i++) {
			pass(30);
			touchShown(down, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / moves, fromY + (toY - fromY) * i / moves);
		}
		pass(60);
		touchShown(down, MotionEvent.ACTION_UP, toX, toY);
		pass(30);
	}

	/** A touch at the screen point that shows (x, y) from the camera centre, whatever the camera did meanwhile. */
	private void touchShown(long down, int action, float x, float y) {
		touch(down, action, camera().getCenterX() + x, camera().getCenterY() + y);
	}

	/** Drags a finger from one scene point to another and rests it there before lifting it (no fling). */
	protected void slide(float fromX, float fromY, float toX, float toY) {
		slide(fromX, fromY, toX, toY, false);
	}

	/**
	 * A slide; a still one holds the finger at rest for longer than the velocity tracker looks back (200 ms), so that
	 * the piece it drags does not glide on when it is let go (GestureDetector.onFling).
	 */
	private void slide(float fromX, float fromY, float toX, float toY, boolean still) {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, fromX, fromY);
		int moves = (int) Math.max(4, Math.hypot(toX - fromX, toY - fromY) / 40);
		for (int i = 1; i <= moves; i++) {
			pass(20);
			touch(down, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / moves, fromY + (toY - fromY) * i / moves);
		}
		pass(150);
		touch(down, MotionEvent.ACTION_MOVE, toX, toY);
		pass(100);
		for (int i = 0; still && i < 4; i++) {
			pass(60);
			touch(down, MotionEvent.ACTION_MOVE, toX, toY);
		}
		touch(down, MotionEvent.ACTION_UP, toX, toY);
		pass(30);
	}

	/** A quick swipe from a scene point: the finger leaves while still moving. */
	protected void fling(float fromX, float fromY, float dx, float dy) {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, fromX, fromY);
		for (int i = 1; i <= 4; i++) {
			pass(10);
			touch(down, MotionEvent.ACTION_MOVE, fromX + dx * i / 4, fromY + dy * i / 4);
		}
		pass(10);
		touch(down, MotionEvent.ACTION_UP, fromX + dx, fromY + dy);
		pass(30);
	}

	/** A tap on the piece, where the player can take hold of it. */
	protected void tapPiece(Piece piece) {
		float[] at = shownGrabPoint(piece);
		tap(at[0], at[1]);
		pass(400); // past the double-tap time: a single tap
	}

	/** Two quick taps at a scene point. */
	protected void doubleTap(float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x, y);
		pass(40);
		touch(down, MotionEvent.ACTION_UP, x, y);
		pass(80);
		down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x, y);
		pass(40);
		touch(down, MotionEvent.ACTION_UP, x, y);
		pass(400);
	}

	protected void doubleTap(Piece piece) {
		float[] at = shownGrabPoint(piece);
		doubleTap(at[0], at[1]);
	}

	/** Time passes for the finger: the looper's clock moves by these milliseconds while the update thread runs. */
	protected void pass(long millis) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			AppHost.idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
