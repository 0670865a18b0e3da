/*
 * Unlocks an achievement when won levels from a fixed set add up to ten points. Only games run
 * through LevelLoaderGameAware and not lost are counted. Each listed level adds one point and
 * land7.0.xml adds two, and the running total lives in the static
 * GameConfig.AchivementsAdquired.TotalPowers, so it carries over between games. When the total
 * reaches ten, the flag is set, the pending-achievement marker is raised and the unlock display
 * shape is returned.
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

public class ForWinningXPowersPlaying extends BaseAchivement {

	public ForWinningXPowersPlaying(PuzzleGameActivity game) {
		super(game);

		this.image = new TiledSprite(0, 0, NatureTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.ACHIEVE_6));
	}

	@Override
	public boolean isAdquired() {
		// A static shared flag, so every instance of this class agrees on it.
		return GameConfig.AchivementsAdquired.ForWinningXPowersPlaying;
	}

	@Override
	public String getTitle() {
		return this.game.getResources().getString(R.string.achiv_title_for_winning_x_powers_playing);
	}

	@Override
	public String getText() {
		return this.game.getResources().getString(R.string.achiv_info_for_winning_x_powers_playing);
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

		// The cast further down depends on this instanceof test, so other game modes never add
		// points.
		if (!isAdquired() && !gameScene.isGameLost() && (this.game.getGameAware() instanceof LevelLoaderGameAware)) {
			// Eighteen level IDs worth one point each, built again on every call. land7.0.xml is
			// left out because it is scored separately below.
			List<String> lvlsWithPowerUps = new ArrayList<String>();
			lvlsWithPowerUps.add("land0.1.xml");
			lvlsWithPowerUps.add("land0.2.xml");
			lvlsWithPowerUps.add("land1.0.xml");
			lvlsWithPowerUps.add("land1.1.xml");
			lvlsWithPowerUps.add("land2.0.xml");
			lvlsWithPowerUps.add("land2.1.xml");
			lvlsWithPowerUps.add("land3.1.xml");
			lvlsWithPowerUps.add("land4.0.xml");
			lvlsWithPowerUps.add("land4.1.xml");
			lvlsWithPowerUps.add("land4.2.xml");
			lvlsWithPowerUps.add("land5.0.xml");
			lvlsWithPowerUps.add("land5.1.xml");
			lvlsWithPowerUps.add("land6.0.xml");
			lvlsWithPowerUps.add("land6.1.xml");
			lvlsWithPowerUps.add("land7.1.xml");
			lvlsWithPowerUps.add("land7.2.xml");
			lvlsWithPowerUps.add("land8.0.xml");
			lvlsWithPowerUps.add("land8.1.xml");

			LevelLoaderGameAware lvlGameAware = (LevelLoaderGameAware) this.game.getGameAware();

			// This is tested before the list and is worth two points. For example, nine listed
			// wins make 9, and then winning land7.0.xml makes 11, which unlocks the achievement.
			if ("land7.0.xml".equals(lvlGameAware.getLevelID())) {
				// Darle dos puntos al nivel land7.0.xml.
				GameConfig.AchivementsAdquired.TotalPowers += 2;

			} else if (lvlsWithPowerUps.contains(lvlGameAware.getLevelID())) {
				GameConfig.AchivementsAdquired.TotalPowers++;
			}

			// This check runs even when the current level scored nothing. So a total that already
			// reached ten unlocks on any non-lost level-loader win.
			if (GameConfig.AchivementsAdquired.TotalPowers >= 10) {
				GameConfig.AchivementsAdquired.ForWinningXPowersPlaying = true;
				// No guardar nada todavia...
				GameConfig.NewAdquiredData.achivementAdquired = true;

				// Preparar la Ui para mostrar el nuevo Achivement.
				entity = this.getAdvancedAchivementShape(gameScene);
			}
		}

		return entity;
	}
}
