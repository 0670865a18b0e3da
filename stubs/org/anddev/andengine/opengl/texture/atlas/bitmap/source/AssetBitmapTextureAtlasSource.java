// Stand-in for the AndEngine GLES1 engine: atlas source read from an asset image (its size is read at construction), no rendering.
package org.anddev.andengine.opengl.texture.atlas.bitmap.source;

import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class AssetBitmapTextureAtlasSource implements IBitmapTextureAtlasSource {
	private final Context mContext;
	private final String mAssetPath;
	private final int mWidth;
	private final int mHeight;

	/** A missing or unreadable asset is logged and gives a 0x0 source. */
	public AssetBitmapTextureAtlasSource(final Context pContext, final String pAssetPath) {
		mContext = pContext;
		mAssetPath = pAssetPath;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = null;
		try {
			in = pContext.getAssets().open(pAssetPath);
			BitmapFactory.decodeStream(in, null, options);
		} catch (final IOException e) {
			Log.e("AndEngine", "Failed loading asset image: " + pAssetPath, e);
		} finally {
			close(in);
		}
		mWidth = Math.max(0, options.outWidth);
		mHeight = Math.max(0, options.outHeight);
	}

	public String getAssetPath() {
		return mAssetPath;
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
		InputStream in = null;
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = pBitmapConfig;
			in = mContext.getAssets().open(mAssetPath);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (final IOException e) {
			Log.e("AndEngine", "Failed loading asset image: " + mAssetPath, e);
			return null;
		} finally {
			close(in);
		}
	}

	private static void close(final InputStream pIn) {
		if (pIn != null) {
			try {
				pIn.close();
			} catch (final IOException e) {
				// ignored
			}
		}
	}
}
