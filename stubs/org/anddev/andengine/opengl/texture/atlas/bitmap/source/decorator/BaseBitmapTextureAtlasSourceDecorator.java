// Stand-in for the AndEngine GLES1 engine: source that draws a shape with a paint over another source, no rendering.
package org.anddev.andengine.opengl.texture.atlas.bitmap.source.decorator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.anddev.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.decorator.shape.IBitmapTextureAtlasSourceDecoratorShape;

public abstract class BaseBitmapTextureAtlasSourceDecorator implements IBitmapTextureAtlasSource {
	protected final IBitmapTextureAtlasSource mBitmapTextureAtlasSource;
	protected final IBitmapTextureAtlasSourceDecoratorShape mShape;
	protected final Paint mPaint = new Paint();

	public BaseBitmapTextureAtlasSourceDecorator(final IBitmapTextureAtlasSource pSource, final IBitmapTextureAtlasSourceDecoratorShape pShape) {
		mBitmapTextureAtlasSource = pSource;
		mShape = pShape;
		mPaint.setAntiAlias(true);
	}

	public Paint getPaint() {
		return mPaint;
	}

	@Override
	public int getWidth() {
		return mBitmapTextureAtlasSource.getWidth();
	}

	@Override
	public int getHeight() {
		return mBitmapTextureAtlasSource.getHeight();
	}

	@Override
	public Bitmap onLoadBitmap(final Bitmap.Config pBitmapConfig) {
		final Bitmap source = mBitmapTextureAtlasSource.onLoadBitmap(pBitmapConfig);
		final Bitmap bitmap = source != null && source.isMutable() ? source : (source != null ? source.copy(Bitmap.Config.ARGB_8888, true) : Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888));
		final Canvas canvas = new Canvas(bitmap);
		mShape.onDecorateBitmap(canvas, mPaint);
		return bitmap;
	}
}
