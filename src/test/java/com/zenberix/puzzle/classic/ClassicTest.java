package com.zenberix.puzzle.classic;

import java.time.Duration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.KeyEvent;

import com.zenberix.aeexp.utils.EntityUtils;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.AppHost;
import com.zenberix.puzzle.GameTest;
import com.zenberix.puzzle.component.gallery.ImageGallery;
import com.zenberix.puzzle.component.gallery.ImageGallery.GallerySprite;
import com.zenberix.puzzle.gameaware.CompoundGameAware;
import com.zenberix.puzzle.nature.scene.ClassicModeScene;
import com.zenberix.puzzle.scene.GameScene;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.junit.Before;
import org.robolectric.shadows.ShadowSystemClock;

/** The classic mode as a player reaches it: the side panel's Classic label, then the gallery and its panels. */
public abstract class ClassicTest extends GameTest {

	/** Starts from a fresh install's settings (app statics outlive a test in this JVM). */
	@Before
	@Override
	public void startApp() {
		GameConfig.UserChangeableOptions.difficulty = GameConfig.Difficulty.DIFFICULTY_MEDIUM;
		GameConfig.UserChangeableOptions.adsEnable = true;
		GameConfig.lastPlayed = "";
		super.startApp();
	}

	protected ClassicModeScene classic() {
		return get(game, "classicModeScene");
	}

	protected ImageGallery gallery() {
		return get(classic(), "gallery");
	}

	protected RectangularShape button(String name) {
		return get(classic(), name);
	}

	/** Taps the side panel's Classic label and waits for the gallery and the general panel to settle. */
	protected void openClassic() {
		tap((RectangularShape) get(menuOptions(), "classicText"));
		waitForGallery();
	}

	protected void waitForGallery() {
		waitFor("the classic gallery with its general panel", () -> game.isOnClassicModeScene()
				&& !classic().isBlockingTouches() && !gallery().isAnimating() && shown((Entity) get(classic(), "genOptionPanel"))
				&& !EntityUtils.isBeingAnimated((Entity) get(classic(), "genOptionPanel")));
	}

	/** The gallery sprite nearest the middle of the screen that is wholly shown. */
	protected GallerySprite middleSprite() {
		return onUpdateThread(() -> {
			GallerySprite best = null;
			for (Object o : gallery().getSprites()) {
				GallerySprite s = (GallerySprite) o;
				if (s.hasParent() && s.getX() >= 0 && s.getX() + s.getWidth() <= game.getDisplayWidth()
						&& (best == null || Math.abs(s.getX() - 300) < Math.abs(best.getX() - 300))) {
					best = s;
				}
			}
			return best;
		});
	}

	/** Scrolls the gallery (slow drags) until the image's sprite is wholly shown, and gives it. */
	protected GallerySprite scrollTo(String resource) {
		for (int i = 0; i < 60; i++) {
			float[] at = onUpdateThread(() -> {
				for (Object o : gallery().getSprites()) {
					GallerySprite s = (GallerySprite) o;
					if (s.hasParent() && resource.equals(resource(s))) {
						return new float[] { s.getX(), s.getWidth() };
					}
				}
				return null;
			});
			if (at != null && at[0] >= 0 && at[0] + at[1] <= game.getDisplayWidth()) {
				GallerySprite found = onUpdateThread(() -> {
					for (Object o : gallery().getSprites()) {
						if (resource.equals(resource((GallerySprite) o))) {
							return (GallerySprite) o;
						}
					}
					return null;
				});
				return found;
			}
			float by = at == null ? -180 : Math.max(-180, Math.min(180, 300 - at[0]));
			long down = SystemClock.uptimeMillis();
			touch(down, MotionEvent.ACTION_DOWN, 400, 90);
			for (int step = 1; step <= 6; step++) {
				hold(20);
				touch(down, MotionEvent.ACTION_MOVE, 400 + by * step / 6, 90);
			}
			hold(200);
			touch(down, MotionEvent.ACTION_UP, 400 + by, 90);
		}
		throw new AssertionError(resource + " not found in the gallery");
	}

	protected static String resource(GallerySprite sprite) {
		return ((ImageGallery.LoadedDescriptor) sprite.getUserData()).resource;
	}

	/** Taps the sprite and waits until it is selected and the image panel has dropped in. */
	protected void select(GallerySprite sprite) {
		tap(sprite);
		waitFor("the image selected with its panel shown", () -> get(gallery(), "selectedSprite") == sprite
				&& !(Boolean) get(sprite, "touchAnimating") && shown((Entity) get(classic(), "imgOptionPanel"))
				&& !EntityUtils.isBeingAnimated((Entity) get(classic(), "imgOptionPanel")));
	}

	/** Waits for the game scene with its pieces, then for the scatter animation to end in the hint card. */
	protected GameScene waitForGame() {
		waitFor("the game scene with its pieces", () -> game.isGaming() && GameContext.pieces != null
				&& !GameContext.pieces.isEmpty());
		waitFor("the scatter animation to end", () -> game.isTotallyLoaded() || hintShown());
		return get(game, "gameScene");
	}

	private boolean hintShown() {
		Object hint = get(((CompoundGameAware) game.getGameAware()).getGameAwareList().get(4), "hint");
		return hint != null && ((Entity) hint).hasParent() && !EntityUtils.isBeingAnimated((Entity) hint);
	}

	/** Dismisses the hint card, then leaves the game through the options (BACK, BACK): the game is saved. */
	protected void leaveGame() {
		if (!game.isTotallyLoaded()) {
			key(KeyEvent.KEYCODE_BACK);
			waitFor("the game to be playable", game::isTotallyLoaded);
		}
		key(KeyEvent.KEYCODE_BACK);
		waitFor("the in-game options", () -> ((GameScene) get(game, "gameScene")).isOptionsShown());
		key(KeyEvent.KEYCODE_BACK);
		waitForGallery();
	}

	/** The finger stays put for this long: the looper's clock moves by exactly that while the update thread runs. */
	protected void hold(long millis) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			AppHost.idle();
			Thread.yield();
		}
	}

	protected SQLiteDatabase db() {
		return get(game.getDbAdapter(), "mDB");
	}

	protected int count(String sql, String... args) {
		try (Cursor c = db().rawQuery(sql, args)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	protected int savedPieces(String gameID) {
		return count("select count(*) from pieces p join games g on p.game_fk = g._id where g.path = ?", gameID);
	}
}
