/*
 * Unlocks when all 30 classic puzzle images are marked done in the level database. The constructor
 * builds the list of keys from the drawable resource ids puzzle1 to puzzle30, each turned into a
 * decimal string, because isLevelDone takes a String. notifyEntityIfUnlocked checks only when the
 * achievement is not held, the game was not lost, and the current game-aware is not a
 * LevelLoaderGameAware. It scans the keys in order and gives up at the first one not done. If
 * every key is done, it sets the achievement flag and the shared new-achievement flag and returns
 * the shape to show. onUpdate and reset do nothing.
 */
package com.zenberix.puzzle.controller.achivement;

import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.gameaware.LevelLoaderGameAware;
import com.zenberix.puzzle.nature.NatureTexturesManager;
import com.zenberix.puzzle.scene.GameScene;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.TiledSprite;

public class ForWinningAllImagesInClassic extends BaseAchivement {
	/**
	 * Holds 30 keys in the order puzzle1 to puzzle30. The order only decides which missing image
	 * ends the scan first.
	 */
	private List<String> levels = new ArrayList<String>();
	
	public ForWinningAllImagesInClassic(PuzzleGameActivity game) {
		super(game);
		
		// The key is the numeric resource id as a string, not a file name, so it only matches if
		// the database stores classic results under the same id.
		levels.add(String.valueOf(R.drawable.puzzle1));
		levels.add(String.valueOf(R.drawable.puzzle2));
		levels.add(String.valueOf(R.drawable.puzzle3));
		levels.add(String.valueOf(R.drawable.puzzle4));
		levels.add(String.valueOf(R.drawable.puzzle5));
		levels.add(String.valueOf(R.drawable.puzzle6));
		levels.add(String.valueOf(R.drawable.puzzle7));
		levels.add(String.valueOf(R.drawable.puzzle8));
		levels.add(String.valueOf(R.drawable.puzzle9));
		levels.add(String.valueOf(R.drawable.puzzle10));
		levels.add(String.valueOf(R.drawable.puzzle11));
		levels.add(String.valueOf(R.drawable.puzzle12));
		levels.add(String.valueOf(R.drawable.puzzle13));
		levels.add(String.valueOf(R.drawable.puzzle14));
		levels.add(String.valueOf(R.drawable.puzzle15));
		levels.add(String.valueOf(R.drawable.puzzle16));
		levels.add(String.valueOf(R.drawable.puzzle17));
		levels.add(String.valueOf(R.drawable.puzzle18));
		levels.add(String.valueOf(R.drawable.puzzle19));
		levels.add(String.valueOf(R.drawable.puzzle20));
		levels.add(String.valueOf(R.drawable.puzzle21));
		levels.add(String.valueOf(R.drawable.puzzle22));
		levels.add(String.valueOf(R.drawable.puzzle23));
		levels.add(String.valueOf(R.drawable.puzzle24));
		levels.add(String.valueOf(R.drawable.puzzle25));
		levels.add(String.valueOf(R.drawable.puzzle26));
		levels.add(String.valueOf(R.drawable.puzzle27));
		levels.add(String.valueOf(R.drawable.puzzle28));
		levels.add(String.valueOf(R.drawable.puzzle29));
		levels.add(String.valueOf(R.drawable.puzzle30));
		// The icon uses the ACHIEVE_3 tile, set after the list is filled.
		image = new TiledSprite(0, 0, NatureTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.ACHIEVE_3));
	}

	@Override
	public String getTitle() {
		return game.getResources().getString(R.string.achiv_title_for_winning_all_images_in_classic);
	}

	@Override
	public String getText() {
		return game.getResources().getString(R.string.achiv_info_for_winning_all_images_in_classic);
	}

	@Override
	public RectangularShape notifyEntityIfUnlocked(GameScene gameScene) {
		RectangularShape result = null;

		// The instanceof test excludes games run through LevelLoaderGameAware, so finishing a
		// loaded level file never triggers this check.
		if (!isAdquired() && !gameScene.isGameLost() 
				&& !(game.getGameAware() instanceof LevelLoaderGameAware)) {
			// The early return leaves the flags untouched and returns null. For example, with 29
			// images done and puzzle30 missing, it makes 30 lookups and then returns null.
			for (String level : levels)
				if (!gameScene.game.getDbAdapter().isLevelDone(level))
					return result;
			
			// This is reached only when all 30 lookups succeed. After that, isAdquired
			// short-circuits every later call.
			GameConfig.AchivementsAdquired.ForWinningAllImagesInClassic = true;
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

	@Override
	public boolean isAdquired() {
		return GameConfig.AchivementsAdquired.ForWinningAllImagesInClassic;
	}
}
