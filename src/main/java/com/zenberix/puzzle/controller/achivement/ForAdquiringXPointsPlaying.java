/*
 * Keeps a running point total across games and unlocks at 3000. While the achievement is not
 * acquired, each notifyEntityIfUnlocked call for a game not lost adds the last score to the total
 * stored in GameConfig and compares it against the threshold. onUpdate and reset do nothing.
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

/**
 * This achivement will be achived when the sum of all player points reaches 3000
 *
 */
public class ForAdquiringXPointsPlaying extends BaseAchivement {
	
	public ForAdquiringXPointsPlaying(PuzzleGameActivity game) {
		super(game);
		image = new TiledSprite(0, 0, NatureTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.ACHIEVE_1));
	}

	/* (non-Javadoc)
	 * @see com.zenberix.puzzle.controller.achivement.BaseAchivement#getTitle()
	 */
	@Override
	public String getTitle() {
		return game.getResources().getString(R.string.achiv_title_for_adquiring_x_points_playing);
	}

	/* (non-Javadoc)
	 * @see com.zenberix.puzzle.controller.achivement.BaseAchivement#getText()
	 */
	@Override
	public String getText() {
		return game.getResources().getString(R.string.achiv_info_for_adquiring_x_points_playing);
	}

	/* (non-Javadoc)
	 * @see com.zenberix.puzzle.controller.achivement.BaseAchivement#notifyEntityIfUnlocked(com.zenberix.puzzle.scene.GameScene)
	 */
	@Override
	public RectangularShape notifyEntityIfUnlocked(GameScene gameScene) {
		RectangularShape shape = null;
		
		// Lost games add no points, and once the achievement is acquired the total stops growing.
		if (!isAdquired() && !gameScene.isGameLost()) {
			//Update the number of points
			GameConfig.AchivementsAdquired.AdquiredPointsPlaying += GameContext.lastScore.getPunctuation();
			
			// For example, a total of 2800 plus a last score of 250 reaches 3050, so the flags are
			// set and the notice shape is returned; at 2999 the result stays null.
			if (GameConfig.AchivementsAdquired.AdquiredPointsPlaying >= 3000) {
				GameConfig.AchivementsAdquired.ForAdquiringXPointsPlaying = true;
				GameConfig.NewAdquiredData.achivementAdquired = true;
				shape = getAdvancedAchivementShape(gameScene);
			}
		}

		return shape;
	}

	/* (non-Javadoc)
	 * @see org.anddev.andengine.engine.handler.IUpdateHandler#onUpdate(float)
	 */
	@Override
	public void onUpdate(float pSecondsElapsed) {}

	/* (non-Javadoc)
	 * @see org.anddev.andengine.engine.handler.IUpdateHandler#reset()
	 */
	@Override
	public void reset() {}

	@Override
	public boolean isAdquired() {
		// Backed by the flag that notifyEntityIfUnlocked sets on unlocking.
		return GameConfig.AchivementsAdquired.ForAdquiringXPointsPlaying;
	}
}
