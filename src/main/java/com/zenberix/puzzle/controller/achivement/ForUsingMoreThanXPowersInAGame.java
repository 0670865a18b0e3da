/*
 * Unlocks when the user's number of powers moves more than 8 away from a baseline taken at the
 * start of each game. onUpdate records the baseline in the shared
 * GameConfig.AchivementsAdquired.TotalPowers on its first call while the game is running. On every
 * frame it then sets acquired if the gap exceeds 8. notifyEntityIfUnlocked runs at the end of a
 * game. It clears initiated so that the next running game takes a new baseline, and it awards the
 * achievement if acquired was set.
 */
package com.zenberix.puzzle.controller.achivement;

import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.nature.NatureTexturesManager;
import com.zenberix.puzzle.scene.GameScene;

import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.TiledSprite;

public class ForUsingMoreThanXPowersInAGame extends BaseAchivement {
	/**
	 * Per-game result from onUpdate, separate from the persisted flag. It is cleared only when a
	 * new baseline is recorded.
	 */
	private boolean acquired = false;
	/**
	 * False means the next onUpdate call made while the game is not finished records a new
	 * baseline.
	 */
	private boolean initiated = false;
	public ForUsingMoreThanXPowersInAGame(PuzzleGameActivity game) {
		super(game);
		image = new TiledSprite(0, 0, NatureTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.ACHIEVE_9));
	}

	@Override
	public String getTitle() {
		return game.getResources().getString(R.string.achiv_title_for_using_more_than_x_powers_in_a_game);
	}

	@Override
	public String getText() {
		return game.getResources().getString(R.string.achiv_info_for_using_more_than_x_powers_in_a_game);
	}

	@Override
	public RectangularShape notifyEntityIfUnlocked(GameScene gameScene) {
		RectangularShape result = null;
		
		// This is cleared before the award check, so a fresh baseline is taken even when nothing
		// is awarded or the game was lost.
		initiated = false;
		
		// acquired is cleared when the next game's baseline is taken, so only the powers used in
		// the game that just ended can unlock the achievement.
		if (!this.isAdquired() && !gameScene.isGameLost() && acquired) {
			GameConfig.AchivementsAdquired.ForUsingMoreThanXPowersInAGame = true;
			GameConfig.NewAdquiredData.achivementAdquired = true;
			result = getAdvancedAchivementShape(gameScene);
		}
		
		return result;
	}

	@Override
	public void onUpdate(float pSecondsElapsed) {
		if (!initiated && !game.isGameFinished()) {
			initiated = true;
			acquired = false;
			GameConfig.AchivementsAdquired.TotalPowers = GameContext.currentUser.getPowers().size();
		}
		
		// The absolute value counts a gap in either direction. Baseline 10 and current 1 gives 9,
		// which sets acquired; a gap of exactly 8 does not. Once set, acquired stays true until
		// the next baseline.
		if (Math.abs(GameContext.currentUser.getPowers().size() - GameConfig.AchivementsAdquired.TotalPowers) > 8) {
			acquired = true;
		}
	}

	@Override
	public void reset() {
	}

	@Override
	public boolean isAdquired() {
		return GameConfig.AchivementsAdquired.ForUsingMoreThanXPowersInAGame;
	}

}
