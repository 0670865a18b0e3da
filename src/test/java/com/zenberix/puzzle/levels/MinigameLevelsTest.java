package com.zenberix.puzzle.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenberix.aeexp.component.button.ButtonSelector;
import com.zenberix.aeexp.utils.EntityUtils;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.controller.achivement.BaseAchivement;
import com.zenberix.puzzle.gameaware.campaign.MiniGame2GameAware;
import com.zenberix.puzzle.nature.scene.MinigameModeScene;
import com.zenberix.puzzle.storage.database.PuzzleDBAdapter;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.TiledSprite;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.entity.text.Text;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MinigameLevelsTest extends LevelTest {

	/**
	 * A player who has not earned the "no mistakes" achievement yet, in a new process: the app's statics (the
	 * achievement and the queue of achievement screens) outlast a test.
	 */
	@Before
	@Override
	public void startApp() {
		GameConfig.AchivementsAdquired.ForWinningALevelWithoutMissingAPiece = false;
		setStatic(BaseAchivement.class, "lockedAdvancedScreenList", null);
		super.startApp();
	}

	/** The round gallery's prices and needs; a free level opens its hint, Play starts MiniGame2. */
	@Test
	public void galleryShowsPricesAndNeedsAndPlaysALevel() {
		MinigameModeScene mode = openMinigame();
		assertEquals("free and playable", 2, minigameLevel(mode, "level1.xml").getCurrentTileIndex());
		TiledSprite level2 = minigameLevel(mode, "level2.xml");
		assertEquals("priced", 0, level2.getCurrentTileIndex());
		assertEquals("150pts", ((ChangeableText) get(level2, "priceText")).getText());
		assertEquals("needs an earlier level", 1, minigameLevel(mode, "level7.xml").getCurrentTileIndex());
		assertEquals("full app only", 0.4f, minigameLevel(mode, "level5.xml").getAlpha(), 0.001f);

		tap(minigameLevel(mode, "level1.xml"));
		waitFor("the level hint", () -> mode.gallery.hint.isVisible() && mode.gallery.hint.getScaleX() == 1);
		tap((RectangularShape) get(mode.gallery.hint, "btnPlay"));
		waitFor("the level loading", () -> game.getGameAware() instanceof MiniGame2GameAware && game.isLoading());
		assertEquals("level1.xml", level().getLevelID());
	}

	/** A full-app level: a toast until a level has been played, the buy dialog after. */
	@Test
	public void aFullAppLevelAsksToBuyTheApp() {
		GameConfig.GeneralOptions.first_open_mini = false;
		MinigameModeScene mode = openMinigame();
		tap(minigameLevel(mode, "level5.xml"));
		waitFor("the toast", () -> game.getString(R.string.text_start_playing).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(mode.gallery.hint.isVisible());

		GameConfig.GeneralOptions.first_open_mini = true; // a player who has played a level
		tap(minigameLevel(mode, "level5.xml"));
		waitFor("the buy dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertFalse(mode.gallery.hint.isVisible());
	}

	/**
	 * A won level is marked done with its image in the classic gallery, the next level paid, the points with
	 * the leftover time recorded; the final panel offers back / restart / next and tells of the unlocked level. After a
	 * restart the image is still in the classic gallery and the level shows its best score, that of a replay
	 * that scored more.
	 */
	@Test
	public void winningALevelRecordsItAndOffersTheNext() {
		IEntity panel = winTheFirstLevel(openMinigame());
		String image = level().getImageIDForGame();

		PuzzleDBAdapter db = game.getDbAdapter();
		assertTrue(db.isLevelDone("level1.xml"));
		assertTrue(GameContext.classicPlayableList.contains(image));
		assertTrue("next level paid", db.isLevelPayed("level2.xml"));
		int points = db.fetchGameBestScore(image + "_level");
		int timePoints = (int) (countdown().getTimeDownCount() / 2);
		assertTrue("points with the leftover time", timePoints > 0 && points > timePoints);
		assertEquals(points, GameContext.currentUser.getMoney(), 0.5f);
		assertEquals(3, panel.getChildCount());
		assertTrue("next", panel.getChild(2).isVisible());
		assertTrue("unlocked levels told", texts(get(level(), "notifiersArea"))
				.contains(game.getString(R.string.text_levels_unlocked)));

		run(500);
		tap((ButtonSelector) panel.getChild(2));
		waitFor("the next level", () -> game.getGameAware() instanceof MiniGame2GameAware
				&& "level2.xml".equals(level().getLevelID()));

		// a replay of the level that scores more is the best score shown
		db.replaceScore(image + "_level", GameConfig.UserChangeableOptions.difficulty.toString(),
				GameContext.currentUser.getUserName(), 100, points + 100, GameConfig.CodingOptions.scores_max_row);
		stopApp();
		startApp();
		assertTrue("the image still in the classic gallery", GameContext.classicPlayableList.contains(image));
		ChangeableText best = get(minigameLevel(openMinigame(), "level1.xml"), "priceText");
		assertTrue(best.isVisible());
		assertEquals((points + 100) + "pts", best.getText());
	}

	/**
	 * Back right after a win, while the "no mistakes" achievement it earned waits to show, returns to the level
	 * gallery; the game runs on and the achievement stays recorded.
	 */
	@Test
	public void leavingAWonLevelBeforeItsAchievementShowsKeepsTheGameRunning() {
		IEntity panel = winTheFirstLevel(openMinigame());
		assertTrue(GameConfig.AchivementsAdquired.ForWinningALevelWithoutMissingAPiece);
		// the notifiers area has grown to its full size: the achievement's screen would come next
		waitFor("the notifiers shown", () -> onUpdateThread(
				() -> !EntityUtils.hasUpdateHandlerRegistered((Entity) get(level(), "notifiersArea"))));
		tap((ButtonSelector) panel.getChild(0));
		waitFor("the level gallery", () -> modeScene() instanceof MinigameModeScene);
		run(3000);
		onUpdateThread(() -> null);
		assertNull(game.getEngine().getUpdateThreadError());

		stopApp();
		startApp();
		assertTrue("recorded", GameConfig.AchivementsAdquired.ForWinningALevelWithoutMissingAPiece);
	}

	/** Wins the first level by dragging every piece to its place; gives the final panel once it has settled. */
	private IEntity winTheFirstLevel(MinigameModeScene mode) {
		tap(minigameLevel(mode, "level1.xml"));
		play(mode.gallery.hint);
		solve();
		waitFor("the final panel", () -> get(level(), "finalPanel") != null && (Float) get(level(), "panelRelativePos") == 0
				&& !(Boolean) get(level(), "finishingActionRunning"));
		return get(level(), "finalPanel");
	}

	private static String texts(IEntity entity) {
		StringBuilder all = new StringBuilder(entity instanceof Text ? ((Text) entity).getText() : "");
		for (int i = 0; i < entity.getChildCount(); i++) {
			all.append(' ').append(texts(entity.getChild(i)));
		}
		return all.toString();
	}
}
