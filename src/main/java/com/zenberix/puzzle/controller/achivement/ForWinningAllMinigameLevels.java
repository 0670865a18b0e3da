/*
 * Unlocks once level1.xml through level12.xml are all marked done in the level database.
 * notifyEntityIfUnlocked scans the fixed list in order and returns null at the first level not
 * done. If every level is done, it sets the achievement flag and the shared new-achievement flag
 * and returns the shape to show. getPriority overrides the base value with 50. onUpdate and reset
 * keep no state.
 */
package com.zenberix.puzzle.controller.achivement;

import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.nature.NatureTexturesManager;
import com.zenberix.puzzle.scene.GameScene;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.TiledSprite;

public class ForWinningAllMinigameLevels extends BaseAchivement {
	/**
	 * Holds twelve level file names, filled once in the constructor and never changed.
	 */
	private List<String> levels = new ArrayList<String>();
	
	public ForWinningAllMinigameLevels(PuzzleGameActivity game) {
		super(game);
		
		levels.add("level1.xml");
		levels.add("level2.xml");
		levels.add("level3.xml");
		levels.add("level4.xml");
		levels.add("level5.xml");
		levels.add("level6.xml");
		levels.add("level7.xml");
		levels.add("level8.xml");
		levels.add("level9.xml");
		levels.add("level10.xml");
		levels.add("level11.xml");
		levels.add("level12.xml");
		image = new TiledSprite(0, 0, NatureTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.ACHIEVE_2));
	}

	@Override
	public String getTitle() {
		return game.getResources().getString(R.string.achiv_title_for_winning_all_minigame_levels);
	}

	@Override
	public String getText() {
		return game.getResources().getString(R.string.achiv_info_for_winning_all_minigame_levels);
	}

	@Override
	public RectangularShape notifyEntityIfUnlocked(GameScene gameScene) {
		RectangularShape result = null;

		// There is no game-type filter, so any game that is not lost runs the check.
		if (!isAdquired() && !gameScene.isGameLost()) {
			// Until the achievement unlocks, each won game makes up to 12 lookups, stopping at the
			// first level not done. For example, if level3.xml is missing, the scan stops after 3
			// lookups.
			for (String level : levels)
				if (!gameScene.game.getDbAdapter().isLevelDone(level))
					return result;
			
			// Setting the flag first makes isAdquired true, so later calls skip the scan.
			GameConfig.AchivementsAdquired.ForWinningAllMinigameLevels = true;
			GameConfig.NewAdquiredData.achivementAdquired = true;
			result = getAdvancedAchivementShape(gameScene);
		}
		
		return result;
	}

	/**
	 * Returns the fixed value 50 in place of the inherited priority.
	 */
	@Override
	public int getPriority() {
		return 50;
	}
	
	@Override
	public void onUpdate(float pSecondsElapsed) {
		;
	}

	@Override
	public void reset() {
		;
	}

	@Override
	public boolean isAdquired() {
		return GameConfig.AchivementsAdquired.ForWinningAllMinigameLevels;
	}
}
