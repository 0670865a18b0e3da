/*
 * Unlocks on a won game, not run through LevelLoaderGameAware, that was played with every extra
 * option on. Those options are flipping pieces, no work area, medium or hard difficulty, and the
 * rectangular path creator. The options are read from GameConfig.UserChangeableOptions when
 * notifyEntityIfUnlocked is called, not from settings saved at game start. The method keeps no
 * state, and onUpdate and reset do nothing.
 */
package com.zenberix.puzzle.controller.achivement;

import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.gameaware.LevelLoaderGameAware;
import com.zenberix.puzzle.nature.NatureTexturesManager;
import com.zenberix.puzzle.path.pathcreator.RectangularPathCreator;
import com.zenberix.puzzle.scene.GameScene;

import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.TiledSprite;

public class ForWinningAtLeastAClassicGameWithAllExtraOptions extends BaseAchivement {
	public ForWinningAtLeastAClassicGameWithAllExtraOptions(PuzzleGameActivity game) {
		super(game);
		image = new TiledSprite(0, 0, NatureTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.ACHIEVE_11));
	}

	@Override
	public boolean isAdquired() {
		return GameConfig.AchivementsAdquired.ForWinningAtLeastAClassicGameWithAllExtraOptions;
	}

	@Override
	public String getTitle() {
		return game.getResources().getString(R.string.achiv_title_for_winning_at_least_a_classic_game_with_all_extra_options);
	}

	@Override
	public String getText() {
		return game.getResources().getString(R.string.achiv_info_for_winning_at_least_a_classic_game_with_all_extra_options);
	}

	@Override
	public RectangularShape notifyEntityIfUnlocked(GameScene gameScene) {
		RectangularShape result = null;
		
		// Games driven by LevelLoaderGameAware are excluded, so only the other game type can
		// unlock this.
		if (!isAdquired() && !gameScene.isGameLost() 
				&& !(game.getGameAware() instanceof LevelLoaderGameAware)) {
			// Any single unmet option returns null. For example, hard difficulty with
			// flipperPieces off fails, while medium or hard with the other three met passes. The
			// path creator is matched by its class name string, and equals is called on the option
			// value, so that value must not be null here.
			if (!GameConfig.UserChangeableOptions.flipperPieces
					|| !GameConfig.UserChangeableOptions.noWorkArea
					|| (GameConfig.UserChangeableOptions.difficulty != GameConfig.Difficulty.DIFFICULTY_MEDIUM
						&& GameConfig.UserChangeableOptions.difficulty != GameConfig.Difficulty.DIFFICULTY_HARD)
					|| !GameConfig.UserChangeableOptions.gamePathCreator.equals(RectangularPathCreator.class.getName()))
				return result;
			
			// A single qualifying win is enough, because no counter is kept.
			GameConfig.AchivementsAdquired.ForWinningAtLeastAClassicGameWithAllExtraOptions = true;
			GameConfig.NewAdquiredData.achivementAdquired = true;
			result = getAdvancedAchivementShape(gameScene);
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
