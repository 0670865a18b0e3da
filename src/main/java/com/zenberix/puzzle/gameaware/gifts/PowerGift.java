/*
 * Rewards the player with a power effect when a locked item unlocks. createFromProps must run
 * first: it stores the game and instantiates the effect named by the "effect" property.
 * notifyEntityIfUnlocked then saves the power to the current user's record. It returns a small
 * banner with a coloured particle icon beside a text label, or null if the game is lost.
 */
package com.zenberix.puzzle.gameaware.gifts;

import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameFontsManager;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.controller.ParticleSystems;
import com.zenberix.puzzle.piece.effect.IEffect;
import com.zenberix.puzzle.scene.GameScene;

import java.lang.reflect.Constructor;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.particle.ParticleSystem;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.text.Text;

public class PowerGift implements IGameGift {
	private PuzzleGameActivity game;
	private IEffect effect;

	@Override
	public int getPriority() {
		return 5;
	}

	@Override
	public RectangularShape notifyEntityIfUnlocked(GameScene gameScene) {
		if (gameScene.isGameLost()) {
			// prevent powers rewards if the game is lost
			return null;
		}
		// lets add the power to the user
		GameContext.currentUser = game.getDbAdapter().updateUserPowers(GameContext.currentUser.getUserName(),
				GameContext.currentUser.addPower(effect.getClass().getName()));

		// The rectangle's own drawing is emptied so that only its children show. It is 128 by 128
		// and is scaled by 64/128 = 0.5 from its top-left corner, so it displays as 64 by 64.
		Rectangle powerShop = new Rectangle(0, 0, 128, 128) {
			@Override
			protected void doDraw(GL10 pGL, Camera pCamera) {
			};
		};
		powerShop.setScaleCenter(0, 0);
		final float scale = 64 / powerShop.getWidth();
		powerShop.setScale(scale);

		// Positions use unscaled local coordinates, so the particle origin lands at 128/2 - 16 =
		// 48 on each axis and shrinks together with its parent.
		ParticleSystem power = ParticleSystems.getPower(game, effect.getEffectColor().red,
				effect.getEffectColor().green, effect.getEffectColor().blue, (powerShop.getWidth() / 2) - 16,
				(powerShop.getHeight() / 2) - 16);

		powerShop.attachChild(power);
		powerShop.setPosition(0, (64 - powerShop.getHeightScaled()) / 2);

		Text text = new Text(0, 0, GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_SCORE_WHITE), game
				.getResources().getString(R.string.text_gift_power));
		// The text starts right after the 64-wide icon and is centred vertically against the
		// icon's 64-pixel height.
		text.setPosition(powerShop.getWidthScaled(), (powerShop.getHeightScaled() - text.getHeight()) / 2);

		Rectangle powerShopParent = new Rectangle(0, 0, powerShop.getWidthScaled() + (text.getWidthScaled()),
				powerShop.getHeightScaled()) {
			@Override
			protected void doDraw(GL10 pGL, Camera pCamera) {
			};
		};
		powerShopParent.attachChild(powerShop);
		powerShopParent.attachChild(text);

		return powerShopParent;
	}

	@Override
	public void createFromProps(PuzzleGameActivity game, Properties props) {
		this.game = game;
		if (props.containsKey("effect")) {
			Class effectClass;
			try {
				// The name is resolved inside com.zenberix.puzzle.piece.effect and needs a public
				// no-arg constructor. Any failure is only printed, leaving effect unset.
				effectClass = Class.forName("com.zenberix.puzzle.piece.effect."
						+ props.getProperty("effect"));
				Constructor constructor;
				constructor = effectClass.getConstructor();
				IEffect effect = (IEffect) constructor.newInstance();

				this.effect = effect;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
