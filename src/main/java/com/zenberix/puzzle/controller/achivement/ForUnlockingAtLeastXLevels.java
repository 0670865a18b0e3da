/*
 * Awards this achievement once a points total built from completed levels reaches 7.
 * notifyEntityIfUnlocked holds all the logic. It skips the work when the persisted flag in
 * GameConfig is already set or the game was lost. Otherwise it asks the level database whether
 * each listed level is done and adds that level's weight. On reaching the threshold it sets the
 * achievement flag and the shared new-achievement flag, then returns the shape to display.
 * onUpdate and reset do nothing, so no state is kept between calls.
 */
package com.zenberix.puzzle.controller.achivement;

import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.nature.NatureTexturesManager;
import com.zenberix.puzzle.scene.GameScene;

import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.TiledSprite;

public class ForUnlockingAtLeastXLevels extends BaseAchivement {
	public ForUnlockingAtLeastXLevels(PuzzleGameActivity game) {
		super(game);
		image = new TiledSprite(0, 0, NatureTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.ACHIEVE_12));
	}

	@Override
	public boolean isAdquired() {
		return GameConfig.AchivementsAdquired.ForUnlockingAtLeastXLevels;
	}

	@Override
	public String getTitle() {
		return game.getResources().getString(R.string.achiv_title_for_unlocking_at_least_x_levels);
	}

	@Override
	public String getText() {
		return game.getResources().getString(R.string.achiv_info_for_unlocking_at_least_x_levels);
	}

	@Override
	public RectangularShape notifyEntityIfUnlocked(GameScene gameScene) {
		RectangularShape result = null;
		
		// An acquired achievement or a lost game returns null without any database lookups.
		if (!isAdquired() && !gameScene.isGameLost()) {
			int counter = 0;
			
			// Each paired level counts once. Finishing both land0.1.xml and land0.2.xml still adds
			// only 2.
			if (game.getDbAdapter().isLevelDone("land0.1.xml") 
					|| game.getDbAdapter().isLevelDone("land0.2.xml"))
				counter += 2;
			if (game.getDbAdapter().isLevelDone("land1.0.xml")
					|| game.getDbAdapter().isLevelDone("land1.1.xml"))
				counter += 2;
			if (game.getDbAdapter().isLevelDone("land2.1.xml"))
				counter += 2;
			if (game.getDbAdapter().isLevelDone("land3.1.xml"))
				counter += 3;
			if (game.getDbAdapter().isLevelDone("land4.2.xml"))
				counter += 2;
			if (game.getDbAdapter().isLevelDone("land5.1.xml"))
				counter += 2;
			if (game.getDbAdapter().isLevelDone("land6.1.xml"))
				counter += 3;
			if (game.getDbAdapter().isLevelDone("land7.2.xml"))
				counter += 2;
			// Each levelN.xml adds N points, from 6 down to 1. The land files add 2 or 3.
			if (game.getDbAdapter().isLevelDone("level6.xml"))
				counter += 6;
			if (game.getDbAdapter().isLevelDone("level5.xml"))
				counter += 5;
			if (game.getDbAdapter().isLevelDone("level4.xml"))
				counter += 4;
			if (game.getDbAdapter().isLevelDone("level3.xml"))
				counter += 3;
			if (game.getDbAdapter().isLevelDone("level2.xml"))
				counter += 2;
			if (game.getDbAdapter().isLevelDone("level1.xml"))
				counter += 1;
			
			// Example: level4.xml (4) plus land3.1.xml (3) gives 7 and unlocks. level6.xml alone
			// gives 6 and does not.
			if (counter >= 7) {
				// Once this flag is set, isAdquired returns true and every later call returns null
				// at once.
				GameConfig.AchivementsAdquired.ForUnlockingAtLeastXLevels = true;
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
