// Stand-in for the AndEngine GLES1 engine: transparent atlas source of a given size, no rendering.
package org.anddev.andengine.opengl.texture.atlas.bitmap.source;

import android.graphics.Bitmap;

public class EmptyBitmapTextureAtlasSource implements IBitmapTextureAtlasSource {
	private final int mWidth;
	private final int mHeight;

	public EmptyBitmapTextureAtlasSource(final int pWidth, final int pHeight) {
		mWidth = pWidth;
		mHeight = pHeight;
	}

	@Override
	public int getWidth() {
		return mWidth;
	}

	@Override
	public int getHeight() {
		return mHeight;
	}

	@Override
	public Bitmap onLoadBitmap(final Bitmap.Config pBitmapConfig) {
		return Bitmap.createBitmap(mWidth, mHeight, pBitmapConfig == null ? Bitmap.Config.ARGB_8888 : pBitmapConfig);
	}
}
