/*
 * Unlocks an achievement after ten qualifying wins. A win qualifies when the game is not lost, is
 * not run through LevelLoaderGameAware, and has a game ID containing "ext_". The win count and the
 * unlocked flag are static fields of GameConfig.AchivementsAdquired, so they are shared with the
 * rest of the game.
 */
package com.zenberix.puzzle.controller.achivement;

import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.gameaware.LevelLoaderGameAware;
import com.zenberix.puzzle.nature.NatureTexturesManager;
import com.zenberix.puzzle.scene.GameScene;

import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.TiledSprite;

public class ForWinningXImportedImages extends BaseAchivement {

	public ForWinningXImportedImages(PuzzleGameActivity game) {
		super(game);

		this.image = new TiledSprite(0, 0, NatureTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.ACHIEVE_8));
	}

	@Override
	public boolean isAdquired() {
		// Reads shared static state, so every instance of this class reports the same value.
		return GameConfig.AchivementsAdquired.ForWinningXImportedImages;
	}

	@Override
	public String getTitle() {
		return this.game.getResources().getString(R.string.achiv_title_for_winning_x__imported_images);
	}

	@Override
	public String getText() {
		return this.game.getResources().getString(R.string.achiv_info_for_winning_x__imported_images);
	}

	@Override
	public void reset() {
	}

	@Override
	public void onUpdate(float pSecondsElapsed) {

	}

	@Override
    public RectangularShape notifyEntityIfUnlocked(GameScene gameScene) {
		RectangularShape entity = null;

		// Each call that passes these checks adds one to the shared counter, so a second call for
		// the same finished game would count that win twice.
		if (!isAdquired() && !gameScene.isGameLost() && !(this.game.getGameAware() instanceof LevelLoaderGameAware)
			&& this.game.getGameID().contains("ext_")) {
			GameConfig.AchivementsAdquired.WonImportedImages++;

			// For example, with nine wins recorded, the tenth makes the counter 10 and unlocks the
			// achievement. After that, the isAdquired check above stops any further counting.
			if (GameConfig.AchivementsAdquired.WonImportedImages >= 10) {
				GameConfig.AchivementsAdquired.ForWinningXImportedImages = true;
				// No guardar nada todavia...
				GameConfig.NewAdquiredData.achivementAdquired = true;

				// Preparar la Ui para mostrar el nuevo Achivement.
				entity = this.getAdvancedAchivementShape(gameScene);
			}
		}

		return entity;
	}
}
