// Stand-in for the AndEngine GLES1 engine: source of an atlas bitmap, no rendering.
package org.anddev.andengine.opengl.texture.atlas.bitmap.source;

import android.graphics.Bitmap;

public interface IBitmapTextureAtlasSource {
	int getWidth();

	int getHeight();

	/** Builds the bitmap (only when asked; this stand-in never uploads). */
	Bitmap onLoadBitmap(Bitmap.Config pBitmapConfig);
}
