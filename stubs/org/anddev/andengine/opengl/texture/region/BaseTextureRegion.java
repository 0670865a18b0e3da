// Stand-in for the AndEngine GLES1 engine: a rectangle of a texture, no rendering.
package org.anddev.andengine.opengl.texture.region;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.opengl.texture.ITexture;

public abstract class BaseTextureRegion {
	protected final ITexture mTexture;
	protected int mTexturePositionX;
	protected int mTexturePositionY;
	protected int mWidth;
	protected int mHeight;
	protected boolean mFlippedHorizontal;
	protected boolean mFlippedVertical;

	public BaseTextureRegion(final ITexture pTexture, final int pTexturePositionX, final int pTexturePositionY, final int pWidth, final int pHeight) {
		mTexture = pTexture;
		mTexturePositionX = pTexturePositionX;
		mTexturePositionY = pTexturePositionY;
		mWidth = pWidth;
		mHeight = pHeight;
	}

	public ITexture getTexture() {
		return mTexture;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setWidth(final int pWidth) {
		mWidth = pWidth;
	}

	public void setHeight(final int pHeight) {
		mHeight = pHeight;
	}

	public int getTexturePositionX() {
		return mTexturePositionX;
	}

	public int getTexturePositionY() {
		return mTexturePositionY;
	}

	public void setTexturePosition(final int pTexturePositionX, final int pTexturePositionY) {
		mTexturePositionX = pTexturePositionX;
		mTexturePositionY = pTexturePositionY;
	}

	public boolean isFlippedHorizontal() {
		return mFlippedHorizontal;
	}

	public void setFlippedHorizontal(final boolean pFlippedHorizontal) {
		mFlippedHorizontal = pFlippedHorizontal;
	}

	public boolean isFlippedVertical() {
		return mFlippedVertical;
	}

	public void setFlippedVertical(final boolean pFlippedVertical) {
		mFlippedVertical = pFlippedVertical;
	}

	/**
	 * The body is empty in this stub, so applying a region sends nothing to GL; in AndEngine this
	 * method passes the region's texture coordinates to GL before drawing.
	 */
	public void onApply(final GL10 pGL) {
	}

	public abstract BaseTextureRegion deepCopy();
}
