package com.zenberix.puzzle.levels;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.component.box.LevelHint;
import com.zenberix.puzzle.component.gallery.CircularGallery;
import com.zenberix.puzzle.gameaware.DownCounterGameAware;
import com.zenberix.puzzle.gameaware.campaign.SimpleCampaignGameAware;
import com.zenberix.puzzle.nature.scene.MinigameModeScene;
import com.zenberix.puzzle.nature.scene.PuzzleLandModeScene;
import com.zenberix.puzzle.play.Player;
import com.zenberix.puzzle.scene.GameScene;

import java.util.List;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.TiledSprite;
import org.anddev.andengine.entity.text.Text;
import org.junit.After;

/**
 * Reaching the level galleries from the side panel, starting a level through its hint panel and playing it with the
 * finger (Player, in play/).
 */
public abstract class LevelTest extends Player {

	private final boolean firstOpenCampaign = GameConfig.GeneralOptions.first_open_campaign;
	private final boolean firstOpenMini = GameConfig.GeneralOptions.first_open_mini;
	private final boolean neverAgain = GameConfig.UserChangeableOptions.neverShowChangeDifficultyAgain;

	/** The first-open flags and options are static and outlast a test (an earlier level sets them). */
	@After
	public void restoreFlags() {
		GameConfig.GeneralOptions.first_open_campaign = firstOpenCampaign;
		GameConfig.GeneralOptions.first_open_mini = firstOpenMini;
		GameConfig.UserChangeableOptions.neverShowChangeDifficultyAgain = neverAgain;
		GameConfig.GeneralOptions.fullAppBought = false;
	}

	protected IEntity modeScene() {
		return game.getEngine().getScene().getChildScene();
	}

	protected MinigameModeScene openMinigame() {
		tap((Text) get(menuOptions(), "miniGameText"));
		waitFor("the minigame gallery", () -> game.isOnMinigameModeScene()
				&& ((MinigameModeScene) modeScene()).gallery.getScaleX() == 1);
		return (MinigameModeScene) modeScene();
	}

	protected PuzzleLandModeScene openPuzzleland() {
		tap((Text) get(menuOptions(), "puzzlelandText"));
		waitFor("the puzzleland wheel", () -> modeScene() instanceof PuzzleLandModeScene
				&& ((PuzzleLandModeScene) modeScene()).gallery.getScaleX() == 1
				&& !(Boolean) get(((PuzzleLandModeScene) modeScene()).gallery, "animating"));
		return (PuzzleLandModeScene) modeScene();
	}

	/** The minigame level sprite of a level file. */
	protected TiledSprite minigameLevel(MinigameModeScene mode, String levelID) {
		for (Object container : (List<?>) get(mode.gallery, "levelContainers")) {
			RectangularShape shown = get(container, "shownRectangle");
			for (int i = 0; i < shown.getChildCount(); i++) {
				if (levelID.equals(get(shown.getChild(i), "levelID"))) {
					return (TiledSprite) shown.getChild(i);
				}
			}
		}
		throw new AssertionError(levelID);
	}

	/** The puzzleland level sprite of a level file. */
	protected TiledSprite landLevel(PuzzleLandModeScene mode, String levelID) {
		for (Object sprite : (List<?>) get(mode.gallery, "levelSprites")) {
			if (levelID.equals(get(sprite, "levelID"))) {
				return (TiledSprite) sprite;
			}
		}
		throw new AssertionError(levelID);
	}

	/** Turns the wheel with the finger until the level is at the top, and waits for it to settle there. */
	protected TiledSprite turnWheelTo(PuzzleLandModeScene mode, String levelID) {
		CircularGallery wheel = mode.gallery;
		TiledSprite level = landLevel(mode, levelID);
		int top = (Integer) get(wheel, "howManyPoints") / 2;
		float y = game.getDisplayHeight() - 60;
		for (int i = 0; i < 20 && (Integer) get(level, "mPos") != top; i++) {
			// the wheel moves by the finger's leftward distance
			float d = Math.max(-250, Math.min(250, top - (Integer) get(level, "mPos")));
			float x = game.getDisplayWidth() / 2 + d / 2;
			swipe(x, y, x - d, y, true);
			waitFor("the wheel settled", () -> onUpdateThread(() -> !wheel.isFling && !(Boolean) get(wheel, "touched")));
			run(1500);
		}
		waitFor(levelID + " at the top", () -> (Integer) get(level, "mPos") == top);
		return level;
	}

	/** A finger moved across the screen from one point to another; resting before lifting, unless it flings. */
	protected void swipe(float fromX, float fromY, float toX, float toY, boolean rest) {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, fromX, fromY);
		for (int i = 1; i <= 6; i++) {
			pass(rest ? 30 : 10);
			touch(down, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 6, fromY + (toY - fromY) * i / 6);
		}
		if (rest) {
			pass(200);
			touch(down, MotionEvent.ACTION_MOVE, toX, toY);
			pass(100);
		}
		touch(down, MotionEvent.ACTION_UP, toX, toY);
		pass(30);
	}

	/** Taps Play on the shown level hint and waits until the level's hint card has been dismissed with a tap. */
	protected GameScene play(LevelHint hint) {
		waitFor("the level hint", () -> hint.isVisible() && hint.getScaleX() == 1);
		tap((RectangularShape) get(hint, "btnPlay"));
		waitFor("the level with its start hint ready for a touch", () -> scene() != null && hintCard() != null
				&& hintCard().hasParent() && scene().getTouchAreas().contains(hintTouch()));
		tap(camera().getCenterX(), camera().getCenterY());
		waitFor("the level ready to play", () -> game.isTotallyLoaded());
		return scene();
	}

	protected SimpleCampaignGameAware level() {
		return (SimpleCampaignGameAware) game.getGameAware();
	}

	protected DownCounterGameAware countdown() {
		return (DownCounterGameAware) level().getGameAwareList().get(2);
	}

	/** Lets the countdown run out soon instead of after minutes (the level files give 300-600 s). */
	protected void shortenCountdown(float seconds) {
		onUpdateThread(() -> {
			java.lang.reflect.Field left = DownCounterGameAware.class.getDeclaredField("timeDownCount");
			left.setAccessible(true);
			left.setFloat(countdown(), seconds);
			return null;
		});
	}

	/** A player who has these points. */
	protected void money(float points) {
		GameContext.currentUser = game.getDbAdapter().updateUserMoney(GameContext.currentUser.getUserName(), points);
	}
}
