// Stand-in for the AndEngine GLES1 engine: atlas source of a given size or bitmap, no rendering.
package org.anddev.andengine.opengl.texture.atlas.bitmap.source;

import android.graphics.Bitmap;

public class BitmapTextureAtlasSource implements IBitmapTextureAtlasSource {
	private final int mWidth;
	private final int mHeight;
	private final Bitmap mBitmap;

	public BitmapTextureAtlasSource(final int pWidth, final int pHeight) {
		mWidth = pWidth;
		mHeight = pHeight;
		mBitmap = null;
	}

	public BitmapTextureAtlasSource(final Bitmap pBitmap) {
		mWidth = pBitmap.getWidth();
		mHeight = pBitmap.getHeight();
		mBitmap = pBitmap;
	}

	@Override
	public int getWidth() {
		return mWidth;
	}

	@Override
	public int getHeight() {
		return mHeight;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	@Override
	public Bitmap onLoadBitmap(final Bitmap.Config pBitmapConfig) {
		return mBitmap;
	}
}
