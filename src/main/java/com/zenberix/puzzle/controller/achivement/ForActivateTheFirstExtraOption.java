/*
 * Unlocks when a round that is not lost ends on one of a fixed set of level files, matched through
 * the LevelLoaderGameAware level ID. The constructor fills the list and picks the icon.
 * notifyEntityIfUnlocked sets the persistent acquired flag and the new-data flag, then asks the
 * base class for the notice shape. onUpdate and reset do nothing, because the check happens only
 * on notification.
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

/**
 * You achieve this after completing certain levels
 *
 */
public class ForActivateTheFirstExtraOption extends BaseAchivement {
	/**
	 * Level file names compared by exact string equality with getLevelID.
	 */
	private List<String> levelsThatUnlockExtrasOption = new ArrayList<String>();
	
	public ForActivateTheFirstExtraOption(PuzzleGameActivity game) {
		super(game);
		levelsThatUnlockExtrasOption.add("land2.1.xml");
		levelsThatUnlockExtrasOption.add("land4.1.xml");
		levelsThatUnlockExtrasOption.add("land7.2.xml");
		levelsThatUnlockExtrasOption.add("land4.0.xml");
		levelsThatUnlockExtrasOption.add("land6.0.xml");
		levelsThatUnlockExtrasOption.add("land7.1.xml");
		levelsThatUnlockExtrasOption.add("land7.2.xml");
		levelsThatUnlockExtrasOption.add("land8.0.xml");

		image = new TiledSprite(0, 0, NatureTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.ACHIEVE_10));
	}

	/* (non-Javadoc)
	 * @see com.zenberix.puzzle.controller.achivement.BaseAchivement#isAdquired()
	 */
	@Override
	public boolean isAdquired() {
		return GameConfig.AchivementsAdquired.ForActivateTheFirstExtraOption;
	}

	/* (non-Javadoc)
	 * @see com.zenberix.puzzle.controller.achivement.BaseAchivement#getTitle()
	 */
	@Override
	public String getTitle() {
		return game.getResources().getString(R.string.achiv_title_for_activate_the_first_extra_option);
	}

	/* (non-Javadoc)
	 * @see com.zenberix.puzzle.controller.achivement.BaseAchivement#getText()
	 */
	@Override
	public String getText() {
		return game.getResources().getString(R.string.achiv_info_for_activate_the_first_extra_option);
	}

	/* (non-Javadoc)
	 * @see com.zenberix.puzzle.controller.achivement.BaseAchivement#notifyEntityIfUnlocked(com.zenberix.puzzle.scene.GameScene)
	 */
	@Override
	public RectangularShape notifyEntityIfUnlocked(GameScene gameScene) {
		RectangularShape shape = null;
		// Returns null when already acquired, when the game was lost, when levels are not loaded
		// through a LevelLoaderGameAware, or when the level ID is not in the list.
		if (!isAdquired() && !gameScene.isGameLost() && game.getGameAware() instanceof LevelLoaderGameAware) {
			LevelLoaderGameAware l = (LevelLoaderGameAware) game.getGameAware();
			
			if (this.levelsThatUnlockExtrasOption.contains(l.getLevelID())) {
				// The flags are set before the shape is requested, so isAdquired is true from here
				// on and later notifications return null.
				GameConfig.AchivementsAdquired.ForActivateTheFirstExtraOption = true;
				GameConfig.NewAdquiredData.achivementAdquired = true;
				shape = getAdvancedAchivementShape(gameScene);
			}
		}
		
		return shape;
	}

	@Override
	public void onUpdate(float pSecondsElapsed) {}

	@Override
	public void reset() {}
}
