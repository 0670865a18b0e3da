/*
 * Shows a centred loading indicator whose tile follows GameContext.loadingCount, plus a pulsing
 * back ball once the last tile is reached. show resets the count and fades the indicator in, and
 * isLoadingReady reports when that fade has ended. The back ball is not attached as a child: the
 * indicator draws and updates it by hand, and unloads its vertex buffer when the count drops back
 * to the first tile.
 */
package com.zenberix.puzzle.nature.scene;

import com.zenberix.aeexp.modifier.AppearModifier;
import com.zenberix.aeexp.modifier.DisappearModifier;
import com.zenberix.aeexp.utils.EntityUtils;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.scene.IGameMenuScene;
import com.zenberix.puzzle.scene.PuzzleGameScene;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.LoopEntityModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.sprite.TiledSprite;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

/**
 * Displays the loading progress
 * 
 */
public class LoadScene extends PuzzleGameScene implements IGameMenuScene {

	/**
	 * Loading indicator
	 */
	private TiledSprite loadingInd;
	/**
	 * If game is currently loading resources
	 */
	private boolean gameLoading;

	public LoadScene(PuzzleGameActivity game) {
		super(game);
		this.setBackgroundEnabled(false);
		createLoadingIndicator();
		// The scene starts transparent.
		setAlpha(0);
	}

	/**
	 * Creates the loading indicator
	 */
	private void createLoadingIndicator() {
		TiledTextureRegion region = GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_LOADING)
				.deepCopy();
		loadingInd = new TiledSprite(0, 0, region) {
			// The loading count is scaled against 7 steps to pick a tile.
			final float steps = 7.0f;
			private Sprite backBall;

			@Override
			protected void doDraw(GL10 pGL, Camera pCamera) {
				// Drawn before the indicator, so the ball sits behind it.
				if (backBall != null)
					backBall.onDraw(pGL, pCamera);
				super.doDraw(pGL, pCamera);
			}

			@Override
			protected void onManagedUpdate(float pSecondsElapsed) {
				super.onManagedUpdate(pSecondsElapsed);
				// The ball is not a child, so its modifiers only run through this call.
				if (backBall != null)
					backBall.onUpdate(pSecondsElapsed);
				// Example: with 8 tiles and loadingCount 3, 3 / 7 * 8 = 3.43 rounds to tile 3.
				int index = Math.round(GameContext.loadingCount / steps
						* getTextureRegion().getTileCount());
				this.setCurrentTileIndex(index);
				// On the first tile any existing ball has its vertex buffer unloaded and is
				// dropped from toFreeObjs, so a new loading cycle starts without it.
				if (index == 0 && backBall != null) {
					BufferObjectManager.getActiveInstance().unloadBufferObject(
							backBall.getVertexBuffer());
					toFreeObjs.remove(backBall);
					backBall = null;
				}
				// The ball is created once per cycle on reaching the last tile, centred on the
				// indicator with colour and alpha 0, then loops fading in and out for 0.5 seconds
				// each.
				if (index == getTextureRegion().getTileCount() - 1 && backBall == null) {
					backBall = new Sprite(0, 0, GameTexturesManager.getDefLibrary()
							.get(GameTexturesManager.ICON_BACKBALL).deepCopy());
					backBall.setPosition((mWidth - backBall.getWidth()) / 2,
							(mHeight - backBall.getHeight()) / 2);
					toFreeObjs.add(backBall);
					backBall.setColor(0, 0, 0, 0);
					IEntityModifier modif = new LoopEntityModifier(
							new SequenceEntityModifier(new AppearModifier(0.5f),
									new DisappearModifier(0.5f)));
					backBall.registerEntityModifier(modif);
				}
			}
		};
		loadingInd.setPosition((game.getDisplayWidth() - loadingInd.getWidth()) / 2,
				(game.getDisplayHeight() - loadingInd.getHeight()) / 2);
		toFreeObjs.add(loadingInd);
		this.attachChild(loadingInd);
	}

	/**
	 * @return the gameLoading
	 */
	public boolean isGameLoading() {
		return gameLoading;
	}

	/**
	 * 
	 * @return true when the appear animation has finished
	 */
	public boolean isLoadingReady() {
		// True when there is no indicator or no modifier is animating it, which happens once the
		// 1-second appear registered by show has finished.
		return loadingInd == null || !EntityUtils.isBeingAnimated(loadingInd);
	}

	@Override
	public void update() {
	}

	@Override
	public void prepare() {
	}

	@Override
	public void show() {
		// Resets the shared counter so the indicator begins at tile 0 and any old back ball is
		// dropped.
		GameContext.loadingCount = 0;
		setAlpha(0);
		IEntityModifier appear = new AppearModifier(1.0f);
		appear.setRemoveWhenFinished(true);
		// The appear modifier removes itself when finished, which is the moment isLoadingReady
		// waits for.
		loadingInd.registerEntityModifier(appear);
	}

	@Override
	public void hide(IEntityModifier.IEntityModifierListener hideFinishListener) {
	}

	@Override
	public boolean getModalDraw() {
		return false;
	}

	@Override
	public boolean getModalUpdate() {
		return false;
	}

	@Override
	public boolean getModalTouch() {
		return false;
	}

}
