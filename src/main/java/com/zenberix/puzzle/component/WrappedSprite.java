/*
 * A sprite that owns its ImageWrapper, so a single free() releases both the sprite's vertex buffer
 * and the wrapper's atlas texture.
 */
package com.zenberix.puzzle.component;

import com.zenberix.aeexp.utils.IToFreeObject;

import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;

public class WrappedSprite extends Sprite implements IToFreeObject
{
	private ImageWrapper imgWrapper;

	public WrappedSprite( float pX, float pY, ImageWrapper imgWrapper )
	{
		super( pX, pY, imgWrapper.getRegion() );
		this.imgWrapper = imgWrapper;
	}

	public WrappedSprite( float pX, float pY, float pWidth, float pHeight, ImageWrapper imgWrapper )
	{
		super( pX, pY, pWidth, pHeight, imgWrapper.getRegion() );
		this.imgWrapper = imgWrapper;
	}


	/**
	 * Throws once free() has cleared the wrapper, so use after free fails at once.
	 */
	public ImageWrapper getImageWrapper() {
		if(imgWrapper!=null) {
			return imgWrapper;
		}
		else {
			throw new IllegalStateException("ImgWrapper is null");
		}
	}

	@Override
	public void free() {
		// Calling free() again is a no-op, because isFreed() turns true once the wrapper reference
		// is cleared.
		if( !isFreed() ) {
			BufferObjectManager.getActiveInstance().unloadBufferObject( getVertexBuffer() );
			imgWrapper.freeResources();
			imgWrapper = null;
		}
	}

	public boolean isFreed() {
		return imgWrapper == null;
	}
}
