/*
 * Drives the Puzzleland wheel through LevelTest's helpers: turning it with swipes and flings,
 * toggling difficulty, paying for a level through its hint panel, and playing a level until its
 * countdown loses it. Each test writes database state or points before openPuzzleland so the wheel
 * is built from it. Private fields are then read with get to check what the screen does not
 * expose. Difficulty is a static option that these tests change, and LevelTest restores only the
 * first-open and never-show flags afterwards.
 */
package com.zenberix.puzzle.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.zenberix.aeexp.component.button.ButtonSelector;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameConfig.Difficulty;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.component.box.LevelHint;
import com.zenberix.puzzle.gameaware.campaign.Campaign2GameAware;
import com.zenberix.puzzle.nature.scene.PuzzleLandModeScene;

import java.util.LinkedList;
import java.util.List;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.sprite.TiledSprite;
import org.anddev.andengine.entity.text.Text;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PuzzlelandLevelsTest extends LevelTest {

	/** The wheel follows the finger and a fling, the toggle sets medium or hard, Play starts Campaign2. */
	@Test
	public void wheelTurnsAndFlingsTogglesDifficultyAndPlaysALevel() {
		PuzzleLandModeScene mode = openPuzzleland();
		// The toggle's tile index mirrors the difficulty: 1 for hard, 0 for medium.
		RectangularShape toggle = get(mode, "difficultySelector");
		tapToggle(mode);
		waitFor("hard", () -> GameConfig.UserChangeableOptions.difficulty == Difficulty.DIFFICULTY_HARD
				&& ((TiledSprite) toggle).getCurrentTileIndex() == 1);
		tapToggle(mode);
		waitFor("medium", () -> GameConfig.UserChangeableOptions.difficulty == Difficulty.DIFFICULTY_MEDIUM
				&& ((TiledSprite) toggle).getCurrentTileIndex() == 0);

		// Turning to land1.0.xml first moves land0.1.xml off the top, so the fling below has a
		// distance to cover back to it.
		turnWheelTo(mode, "land1.0.xml");
		TiledSprite first = landLevel(mode, "land0.1.xml");
		// This is the same top slot that turnWheelTo aims for. With 9 points, for example, integer
		// division gives slot 4.
		int top = (Integer) get(mode.gallery, "howManyPoints") / 2;
		float y = game.getDisplayHeight() - 60;
		// With rest false, swipe moves the finger every 10 ms and lifts it at once, so a 400-pixel
		// rightward move is taken as a fling. The assert runs while that fling is still under way.
		swipe(200, y, 600, y, false);
		assertTrue("a fling", mode.gallery.isFling);
		waitFor("the wheel back at its first level", () -> !mode.gallery.isFling && (Integer) get(first, "mPos") == top);

		tap(first);
		waitFor("the level hint", () -> mode.gallery.hint.isVisible() && mode.gallery.hint.getScaleX() == 1);
		tap((RectangularShape) get(mode.gallery.hint, "btnPlay"));
		waitFor("the level loading", () -> game.getGameAware() instanceof Campaign2GameAware && game.isLoading());
		assertEquals("land0.1.xml", level().getLevelID());
	}

	/**
	 * The hint panel switches its images and texts, shows the price; a tap outside closes it without charge;
	 * Play takes the points, pays the level and starts it.
	 */
	@Test
	public void levelHintSwitchesHintsAndPlayTakesThePrice() {
		// land1.0.xml is marked done and the player gets 300 points, which is enough for
		// land2.0.xml at its price of 250.
		game.getDbAdapter().setLevelDone("land1.0.xml", "");
		money(300);
		PuzzleLandModeScene mode = openPuzzleland();
		LevelHint hint = mode.gallery.hint;
		tap(turnWheelTo(mode, "land2.0.xml"));
		waitFor("the level hint", () -> hint.isVisible() && hint.getScaleX() == 1);
		// The price is shown as a negative amount followed by the pts string, and texts gathers
		// every text under the points entity.
		assertTrue(texts(get(hint, "points")).contains("-250" + game.getString(R.string.pts)));
		// levelHintData keeps parallel lists of images and text lines. The one on screen is the
		// last entry and the next one to fade in is the first.
		Object data = get(get(hint, "hints"), "levelHintData");
		LinkedList<Sprite> images = get(data, "sprites");
		LinkedList<List<Text>> lines = get(data, "texts");
		assertEquals(2, images.size());
		Sprite shown = images.getLast(), next = images.getFirst();
		Text shownLine = lines.getLast().get(0), nextLine = lines.getFirst().get(0);
		// Before the switch, only the last image is opaque. The waitFor below needs the alphas of
		// both images and both lines to have swapped.
		assertEquals(1, shown.getAlpha(), 0);
		assertEquals(0, next.getAlpha(), 0);
		waitFor("the next hint", () -> next.getAlpha() == 1 && shown.getAlpha() == 0 && nextLine.getAlpha() == 1
				&& shownLine.getAlpha() == 0);

		// A tap at (10, 10) lies outside the hint panel, so it closes the hint. The points must
		// stay at 300 and the level must stay unpaid.
		tap(10, 10);
		waitFor("the hint closed", () -> !hint.isVisible());
		assertEquals(300, GameContext.currentUser.getMoney(), 0);
		assertFalse(game.getDbAdapter().isLevelPayed("land2.0.xml"));

		tap(landLevel(mode, "land2.0.xml"));
		waitFor("the level hint", () -> hint.isVisible() && hint.getScaleX() == 1);
		tap((RectangularShape) get(hint, "btnPlay"));
		waitFor("the level", () -> game.getGameAware() instanceof Campaign2GameAware);
		assertEquals("land2.0.xml", level().getLevelID());
		// Play charges the price at once: 300 - 250 leaves 50.
		assertEquals(50, GameContext.currentUser.getMoney(), 0);
		assertTrue(game.getDbAdapter().isLevelPayed("land2.0.xml"));
	}

	/** Play on a level dearer than the player's points opens the points shop, and the level stays unpaid. */
	@Test
	public void aLevelTooDearOpensTheShop() {
		GameConfig.GeneralOptions.first_open_campaign = true; // the shop opens once a level has been played
		// land0.1.xml is marked done so that land1.1.xml can be tapped. The player is given no
		// points, so its price cannot be met.
		game.getDbAdapter().setLevelDone("land0.1.xml", "");
		PuzzleLandModeScene mode = openPuzzleland();
		LevelHint hint = mode.gallery.hint;
		tap(turnWheelTo(mode, "land1.1.xml"));
		waitFor("the level hint", () -> hint.isVisible() && hint.getScaleX() == 1);
		tap((RectangularShape) get(hint, "btnPlay"));
		// The shop replaces the hint panel. The null game aware below shows that no level was
		// started.
		waitFor("the shop", () -> hint.shop.isVisible() && !hint.isVisible());
		assertFalse(game.getDbAdapter().isLevelPayed("land1.1.xml"));
		assertEquals(null, game.getGameAware());
	}

	/** The level's countdown runs, and at 0 the game is lost. */
	@Test
	public void countdownLosesTheLevelAtZero() {
		PuzzleLandModeScene mode = openPuzzleland();
		tap(landLevel(mode, "land0.1.xml"));
		play(mode.gallery.hint);
		float left = countdown().getTimeDownCount();
		// The level file gives 300 s, and some time runs during play's loading and hint card, so
		// anything above 290 is accepted.
		assertTrue("from the level file", left <= 300 && left > 290);
		waitFor("the countdown running", () -> countdown().getTimeDownCount() < left - 1);
		// Below 300 s the minutes read 4. For example, 298.5 s is 4 minutes 58.5 s.
		assertEquals("4:", ((Text) get(countdown(), "timeMinutes")).getText());
		assertFalse(scene().isGameLost());

		// shortenCountdown writes timeDownCount on the update thread, so the loss follows within
		// about 1.5 s.
		shortenCountdown(1.5f);
		waitFor("the level lost", () -> scene().isGameLost() && game.isGameFinished());
		assertTrue(countdown().getTimeDownCount() < 1);
	}

	/**
	 * A lost level shows the lost message and the final panel without "next"; lost on hard, it offers medium
	 * with a never-show-again box.
	 */
	@Test
	public void losingOnHardShowsTheLostPanelAndOffersMedium() {
		// land1.0.xml is set done and land2.0.xml set paid, so Play starts the level without
		// charging points.
		game.getDbAdapter().setLevelDone("land1.0.xml", "");
		game.getDbAdapter().setLevelPayed("land2.0.xml");
		PuzzleLandModeScene mode = openPuzzleland();
		tapToggle(mode);
		waitFor("hard", () -> GameConfig.UserChangeableOptions.difficulty == Difficulty.DIFFICULTY_HARD);
		tap(turnWheelTo(mode, "land2.0.xml"));
		play(mode.gallery.hint);
		// The piece count shows that the hard toggle reached the level.
		assertEquals("played at the toggle's difficulty: 7x5 pieces", 35, GameContext.pieces.size());
		shortenCountdown(1.5f);
		// The lost message lives in newScoreHolder. Waiting for finishingActionRunning to end
		// ensures the panel's buttons have their final visibility.
		waitFor("the lost panel", () -> get(level(), "finalPanel") != null && get(level(), "newScoreHolder") != null
				&& !(Boolean) get(level(), "finishingActionRunning"));
		String message = texts(get(level(), "newScoreHolder"));
		assertTrue(message.contains(game.getString(R.string.text_lost1)) && message.contains(game.getString(R.string.text_lost2)));
		IEntity panel = get(level(), "finalPanel");
		// The panel's children are back, restart and next, in that order.
		assertTrue(panel.getChild(0).isVisible() && panel.getChild(1).isVisible());
		assertFalse("no next after a loss", panel.getChild(2).isVisible());

		waitFor("the change-difficulty dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CheckBox never = dialog.findViewById(R.id.neverShowAgainCheckBox);
		// The check box sets neverShowChangeDifficultyAgain on its own, before the positive button
		// is pressed.
		never.performClick();
		assertTrue(GameConfig.UserChangeableOptions.neverShowChangeDifficultyAgain);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("medium", () -> GameConfig.UserChangeableOptions.difficulty == Difficulty.DIFFICULTY_MEDIUM);
		// The level keeps its own savedDifficulty, which must also have switched to medium.
		assertEquals(Difficulty.DIFFICULTY_MEDIUM, get(level(), "savedDifficulty"));

		Object powerShop = get(game, "buyPowerController");
		waitFor("the power shop offered after the loss", () -> ((IEntity) get(powerShop, "uiContainer")).hasParent());
		run(1000);
		// A tap near the camera's top-left corner falls outside the power shop and closes it.
		tap(camera().getMinX() + 10, camera().getMinY() + 10);
		waitFor("the power shop closed", () -> !((IEntity) get(powerShop, "backRect")).hasParent());
		// Child 0 is the back button.
		tap((ButtonSelector) panel.getChild(0));
		waitFor("back on the wheel", () -> modeScene() instanceof PuzzleLandModeScene);
		assertEquals("kept after the level", Difficulty.DIFFICULTY_MEDIUM, GameConfig.UserChangeableOptions.difficulty);
	}

	/** The toggle's upper part: its lower part lies in the wheel's touch box, which takes the touches there. */
	private void tapToggle(PuzzleLandModeScene mode) {
		RectangularShape toggle = get(mode, "difficultySelector");
		// The tap is centred horizontally and 15 pixels below the toggle's top edge.
		tap(toggle.getX() + toggle.getWidth() / 2, toggle.getY() + 15);
	}

	/**
	 * Joins the text of the entity and of all its descendants, depth first and separated by
	 * spaces. Entities that are not Text add an empty string, so the checks use contains rather
	 * than equals.
	 */
	private static String texts(IEntity entity) {
		StringBuilder all = new StringBuilder(entity instanceof Text ? ((Text) entity).getText() : "");
		for (int i = 0; i < entity.getChildCount(); i++) {
			all.append(' ').append(texts(entity.getChild(i)));
		}
		return all.toString();
	}
}
