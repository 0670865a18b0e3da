/*
 * Unlocks when a game ends without any piece having been docked to the background. onUpdate scans
 * the pieces while the game is unfinished and clears the per-round flag as soon as a docked piece
 * is seen. notifyEntityIfUnlocked then reads that flag for the round just ended and resets it to
 * true for the next round.
 */
package com.zenberix.puzzle.controller.achivement;

import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.nature.NatureTexturesManager;
import com.zenberix.puzzle.piece.Piece;
import com.zenberix.puzzle.scene.GameScene;

import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.TiledSprite;

/**
 * You get this achivement if you don't put anything in the background
 *
 */
public class ForAssemblingThePuzzleOutside extends BaseAchivement {
	/**
	 * Per-round flag, where true means no docked piece has been seen yet; it is separate from the
	 * persistent GameConfig flag that isAdquired reads.
	 */
	private boolean acquired = true;

	public ForAssemblingThePuzzleOutside(PuzzleGameActivity game) {
		super(game);
		image = new TiledSprite(0, 0, NatureTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.ACHIEVE_7));
		
	}

	/* (non-Javadoc)
	 * @see com.zenberix.puzzle.controller.achivement.BaseAchivement#getTitle()
	 */
	@Override
	public String getTitle() {
		return game.getResources().getString(R.string.achiv_title_assembling_the_puzzle_outside);
	}

	/* (non-Javadoc)
	 * @see com.zenberix.puzzle.controller.achivement.BaseAchivement#getText()
	 */
	@Override
	public String getText() {
		return game.getResources().getString(R.string.achiv_info_assembling_the_puzzle_outside);
	}

	/* (non-Javadoc)
	 * @see com.zenberix.puzzle.controller.achivement.BaseAchivement#notifyEntityIfUnlocked(com.zenberix.puzzle.scene.GameScene)
	 */
	@Override
	public RectangularShape notifyEntityIfUnlocked(GameScene gameScene) {
		RectangularShape shape = null;
		
		boolean previosValue = acquired;
		// Resetting before the check means the next round starts eligible again, whatever the
		// outcome here.
		acquired = true; //We'll refresh this status in onUpdate		
		
		// Example: a piece docked midway through the round set acquired to false, so previosValue
		// is false and null is returned even on a win.
		if (!isAdquired() && !gameScene.isGameLost() && previosValue) {
			GameConfig.AchivementsAdquired.ForAssemblingThePuzzleOutside = true;
			GameConfig.NewAdquiredData.achivementAdquired = true;
			
			shape = getAdvancedAchivementShape(gameScene);
		}
		
		return shape;
	}

	@Override
	public void onUpdate(float pSecondsElapsed) {
		// Scanning stops once a docked piece has been found, and none happens after the game is
		// finished.
		if (acquired && !game.isGameFinished()) {
			for (Piece piece : GameContext.pieces) {
				if (piece.isDockedToBackground()) {
					acquired = false;
					break;
				}
			}
		}
	}

	@Override
	public void reset() {}

	@Override
	public boolean isAdquired() {
		return GameConfig.AchivementsAdquired.ForAssemblingThePuzzleOutside;
	}

}
