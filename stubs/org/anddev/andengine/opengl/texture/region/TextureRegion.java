// Stand-in for the AndEngine GLES1 engine: a single-image texture region, no rendering.
package org.anddev.andengine.opengl.texture.region;

import org.anddev.andengine.opengl.texture.ITexture;

public class TextureRegion extends BaseTextureRegion {
	public TextureRegion(final ITexture pTexture, final int pTexturePositionX, final int pTexturePositionY, final int pWidth, final int pHeight) {
		super(pTexture, pTexturePositionX, pTexturePositionY, pWidth, pHeight);
	}

	@Override
	public TextureRegion deepCopy() {
		final TextureRegion copy = new TextureRegion(mTexture, mTexturePositionX, mTexturePositionY, mWidth, mHeight);
		copy.mFlippedHorizontal = mFlippedHorizontal;
		copy.mFlippedVertical = mFlippedVertical;
		return copy;
	}
}
