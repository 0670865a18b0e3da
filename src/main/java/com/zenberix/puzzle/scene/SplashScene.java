/*
 * Shows splash.png centered on a white background, loading its texture in the constructor;
 * freeResources must be called afterwards to detach it and release the sprite buffer and the
 * texture atlas.
 */
package com.zenberix.puzzle.scene;

import com.zenberix.puzzle.activity.PuzzleGameActivity;

import org.anddev.andengine.entity.scene.background.ColorBackground;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

/**
 * Presents a splash screen.
 *
 */
public class SplashScene extends PuzzleGameScene {
	/** Texture atlas to load background texture. */
	private BitmapTextureAtlas splashAtlas;
    /** Sprite with splash to show. */
    private Sprite sprite;

	public SplashScene(PuzzleGameActivity game) {
		super(game);
		
		// background
		setBackground(new ColorBackground(1, 1, 1));
		
		// atlas
		splashAtlas = new BitmapTextureAtlas(512, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		
		// texture region
		TextureRegion textureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(splashAtlas,
				game, "splash.png", 0, 0);
		game.getEngine().getTextureManager().loadTexture(splashAtlas);
		
		// backround image creation
		sprite = new Sprite(0f, 0f, textureRegion);
		sprite.setScaleCenter(0f, 0f);
		// The scale fits the sprite's width to the shorter display side: on an 800 x 480 display a
		// 400-wide sprite gets 480 / 400 = 1.2, then x = (800 - 480) / 2 = 160 centers it.
		sprite.setScale(Math.min(game.getDisplayWidth(), game.getDisplayHeight()) / sprite.getWidth());
		sprite.setPosition(
				(game.getDisplayWidth() - sprite.getWidthScaled()) / 2, 
				(game.getDisplayHeight() - sprite.getHeightScaled()) / 2);
		attachChild(sprite);
	}
	
	/**
	 * Free unused resources: image, atlas.
	 */
	public void freeResources() {
		game.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				// Children are detached before the buffer and atlas are unloaded, so the splash is
				// no longer drawn with released resources; the whole sequence runs on the update
				// thread.
				detachChildren();
				BufferObjectManager.getActiveInstance().unloadBufferObject(sprite.getVertexBuffer());
				game.getEngine().getTextureManager().unloadTexture(splashAtlas);
			}
		});
	}
}
