/*
 * Unlocks once every Puzzleland level file in a fixed list is marked done in the level database.
 * notifyEntityIfUnlocked runs the check only when the achievement is not held and the game was not
 * lost. It walks the list in order and returns null at the first level not done. If all are done,
 * it sets the achievement flag and the shared new-achievement flag and returns the shape to show.
 * getPriority returns 50, and onUpdate and reset keep no state.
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

public class ForWinningAllPuzzlelandLevels extends BaseAchivement {
	/**
	 * The list starts at land0.1.xml and ends at land8.1.xml. Lands 4 and 7 have three entries
	 * each and the others have two, 20 names in all.
	 */
	private List<String> levels = new ArrayList<String>();
	
	public ForWinningAllPuzzlelandLevels(PuzzleGameActivity game) {
		super(game);
		
		levels.add("land0.1.xml");
		levels.add("land0.2.xml");
		levels.add("land1.0.xml");
		levels.add("land1.1.xml");
		levels.add("land2.0.xml");
		levels.add("land2.1.xml");
		levels.add("land3.0.xml");
		levels.add("land3.1.xml");
		levels.add("land4.0.xml");
		levels.add("land4.1.xml");
		levels.add("land4.2.xml");
		levels.add("land5.0.xml");
		levels.add("land5.1.xml");
		levels.add("land6.0.xml");
		levels.add("land6.1.xml");
		levels.add("land7.0.xml");
		levels.add("land7.1.xml");
		levels.add("land7.2.xml");
		levels.add("land8.0.xml");
		levels.add("land8.1.xml");
		image = new TiledSprite(0, 0, NatureTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.ACHIEVE_4));
	}

	@Override
	public String getTitle() {
		return game.getResources().getString(R.string.achiv_title_for_winning_all_puzzleland_levels);
	}

	@Override
	public String getText() {
		return game.getResources().getString(R.string.achiv_info_for_winning_all_puzzleland_levels);
	}

	@Override
	public RectangularShape notifyEntityIfUnlocked(GameScene gameScene) {
		RectangularShape result = null;

		// No game-type filter applies, so any game that is not lost rechecks the whole list until
		// the achievement unlocks.
		if (!isAdquired() && !gameScene.isGameLost()) {
			// One missing level is enough to stop. For example, if only land8.1.xml is missing,
			// the scan makes 20 lookups and returns null.
			for (String level : levels)
				if (!gameScene.game.getDbAdapter().isLevelDone(level))
					return result;
			
			// This is reached only after all 20 lookups succeed. From then on, isAdquired makes
			// every call return null at once.
			GameConfig.AchivementsAdquired.ForWinningAllPuzzlelandLevels = true;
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
		return GameConfig.AchivementsAdquired.ForWinningAllPuzzlelandLevels;
	}
}
