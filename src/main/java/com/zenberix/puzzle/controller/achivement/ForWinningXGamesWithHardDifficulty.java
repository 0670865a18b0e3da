/*
 * Counts won games played on hard difficulty in the shared counter
 * GameConfig.AchivementsAdquired.WonLevelsWithHardDifficulty, and unlocks the achievement at 10.
 * Each call to notifyEntityIfUnlocked stands for one finished game. It adds one to the counter
 * when the game was not lost and the current difficulty is hard. When the counter reaches 10, it
 * sets the achievement flag and the shared new-achievement flag and returns the shape to show.
 * onUpdate and reset do nothing.
 */
package com.zenberix.puzzle.controller.achivement;

import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.nature.NatureTexturesManager;
import com.zenberix.puzzle.scene.GameScene;

import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.TiledSprite;

public class ForWinningXGamesWithHardDifficulty extends BaseAchivement {
	public ForWinningXGamesWithHardDifficulty(PuzzleGameActivity game) {
		super(game);
		image = new TiledSprite(0, 0, NatureTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.ACHIEVE_13));
	}

	@Override
	public boolean isAdquired() {
		return GameConfig.AchivementsAdquired.ForWinningXGamesWithHardDifficulty;
	}

	@Override
	public String getTitle() {
		return game.getResources().getString(R.string.achiv_title_for_winning_x_games_with_hard_difficulty);
	}

	@Override
	public String getText() {
		return game.getResources().getString(R.string.achiv_info_for_winning_x_games_with_hard_difficulty);
	}

	@Override
	public RectangularShape notifyEntityIfUnlocked(GameScene gameScene) {
		RectangularShape result = null;
		
		// The difficulty is read when this is called, so it must still hold the value used for the
		// game just played.
		if (!isAdquired() && !gameScene.isGameLost() 
				&& GameConfig.UserChangeableOptions.difficulty == GameConfig.Difficulty.DIFFICULTY_HARD) {
			
			// The counter grows only while the achievement is not held, so it stops at 10. Lost
			// games and other difficulties leave it unchanged.
			GameConfig.AchivementsAdquired.WonLevelsWithHardDifficulty++;
			
			// Example: after 9 earlier hard wins, this win makes the counter 10 and unlocks. A
			// count of 9 returns null.
			if (GameConfig.AchivementsAdquired.WonLevelsWithHardDifficulty >= 10) {
				GameConfig.AchivementsAdquired.ForWinningXGamesWithHardDifficulty = true;
				GameConfig.NewAdquiredData.achivementAdquired = true;
				result = getAdvancedAchivementShape(gameScene);
			}
		}
		
		return result;
	}

	@Override
	public void onUpdate(float pSecondsElapsed) {
		;
	}

	@Override
	public void reset() {
		;
	}
}
