/*
 * Unlocks on a won game in which every selected piece was docked to the background by the time the
 * selection changed. onUpdate watches the scene's selected piece on each frame and clears acquired
 * when the previous selection was left undocked. After that it stops watching.
 * notifyEntityIfUnlocked reads the result for the game that just ended and sets acquired back to
 * true for the next game.
 */
package com.zenberix.puzzle.controller.achivement;

import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.nature.NatureTexturesManager;
import com.zenberix.puzzle.piece.Piece;
import com.zenberix.puzzle.scene.GameScene;

import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.TiledSprite;

public class ForWinningALevelWithoutMissingAPiece extends BaseAchivement {
	/**
	 * The last selection seen. Null means none has been recorded yet.
	 */
	private Piece selectedPiece = null;
	/**
	 * Starts true and only onUpdate sets it to false. Once it is false, tracking stops until
	 * notifyEntityIfUnlocked sets it back.
	 */
	private boolean acquired = true;
	
	public ForWinningALevelWithoutMissingAPiece(PuzzleGameActivity game) {
		super(game);
		image = new TiledSprite(0, 0, NatureTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.ACHIEVE_5));
	}

	@Override
	public String getTitle() {
		return game.getResources().getString(R.string.achiv_title_winning_a_level_without_missing_a_piece);
	}

	@Override
	public String getText() {
		return game.getResources().getString(R.string.achiv_info_winning_a_level_without_missing_a_piece);
	}

	@Override
	public RectangularShape notifyEntityIfUnlocked(GameScene gameScene) {
		RectangularShape result = null;
		
		// The value is saved before the reset, so the award uses the finished game. The reset
		// happens even when the game was lost or the achievement is already held.
		boolean previouslyAcquired = acquired;
		acquired = true;
		
		if (!isAdquired() && !gameScene.isGameLost() && previouslyAcquired) {
			GameConfig.AchivementsAdquired.ForWinningALevelWithoutMissingAPiece = true;
			GameConfig.NewAdquiredData.achivementAdquired = true;
			result = getAdvancedAchivementShape(gameScene);
		}
		
		return result;
	}

	@Override
	public void onUpdate(float pSecondsElapsed) {
		if (acquired) {
			GameScene gameScene = (GameScene) game.getEngine().getScene();
			
			// With nothing recorded, the current selection is adopted without any check. It may
			// still be null.
			if (this.selectedPiece == null) {
				selectedPiece = gameScene.getSelectedPiece();
			} else {	
				// A different selection means the player has moved on from the previous piece, so
				// its placement is checked now.
				if (selectedPiece != gameScene.getSelectedPiece()) {
					if (selectedPiece != null) {
						// The previous piece is judged only if it is still in the scene's piece
						// list. A piece that is no longer listed is not counted as a miss.
						for (Piece piece : gameScene.getPieces()) {
							if (piece == selectedPiece)
								if (!selectedPiece.isDockedToBackground())
									acquired = false;
						}
					}
					
					// The new selection may be null. In that case the next frame goes through the
					// adoption branch above.
					selectedPiece = gameScene.getSelectedPiece();
				}
			}
		}
	}

	@Override
	public void reset() {
	}

	@Override
	public boolean isAdquired() {
		return GameConfig.AchivementsAdquired.ForWinningALevelWithoutMissingAPiece;
	}

}
