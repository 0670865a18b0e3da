// Stand-in for the AndEngine GLES1 engine: a texture region cut into equal tiles, holding the current tile index, no rendering.
package org.anddev.andengine.opengl.texture.region;

import org.anddev.andengine.opengl.texture.ITexture;

public class TiledTextureRegion extends BaseTextureRegion {
	private final int mTileColumns;
	private final int mTileRows;
	private int mCurrentTileIndex;

	public TiledTextureRegion(final ITexture pTexture, final int pTexturePositionX, final int pTexturePositionY, final int pWidth, final int pHeight, final int pTileColumns, final int pTileRows) {
		super(pTexture, pTexturePositionX, pTexturePositionY, pWidth, pHeight);
		mTileColumns = Math.max(1, pTileColumns);
		mTileRows = Math.max(1, pTileRows);
	}

	public int getTileColumns() {
		return mTileColumns;
	}

	public int getTileRows() {
		return mTileRows;
	}

	public int getTileCount() {
		return mTileColumns * mTileRows;
	}

	public int getTileWidth() {
		return getWidth() / mTileColumns;
	}

	public int getTileHeight() {
		return getHeight() / mTileRows;
	}

	public int getCurrentTileIndex() {
		return mCurrentTileIndex;
	}

	public int getCurrentTileColumn() {
		return mCurrentTileIndex % mTileColumns;
	}

	public int getCurrentTileRow() {
		return mCurrentTileIndex / mTileColumns;
	}

	/** Tiles are numbered row by row; the index is stored as given. */
	public void setCurrentTileIndex(final int pTileIndex) {
		// The index is stored with no range check, so an index at or past getTileCount() gives a
		// column and row outside the region; AndEngine's version ignores an index that is not
		// below the tile count.
		mCurrentTileIndex = pTileIndex;
	}

	public void setCurrentTileIndex(final int pTileColumn, final int pTileRow) {
		setCurrentTileIndex(pTileRow * mTileColumns + pTileColumn);
	}

	public void nextTile() {
		setCurrentTileIndex((mCurrentTileIndex + 1) % getTileCount());
	}

	/** Texture position of the current tile's top-left corner. */
	public int getTilePositionX() {
		return mTexturePositionX + getCurrentTileColumn() * getTileWidth();
	}

	public int getTilePositionY() {
		return mTexturePositionY + getCurrentTileRow() * getTileHeight();
	}

	@Override
	public TiledTextureRegion deepCopy() {
		final TiledTextureRegion copy = new TiledTextureRegion(mTexture, mTexturePositionX, mTexturePositionY, mWidth, mHeight, mTileColumns, mTileRows);
		copy.mCurrentTileIndex = mCurrentTileIndex;
		copy.mFlippedHorizontal = mFlippedHorizontal;
		copy.mFlippedVertical = mFlippedVertical;
		return copy;
	}
}
