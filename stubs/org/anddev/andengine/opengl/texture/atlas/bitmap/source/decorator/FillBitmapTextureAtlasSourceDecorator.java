// Stand-in for the AndEngine GLES1 engine: decorator filling its shape with a colour (or the paint's shader), no rendering.
package org.anddev.andengine.opengl.texture.atlas.bitmap.source.decorator;

import android.graphics.Paint;

import org.anddev.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.decorator.shape.IBitmapTextureAtlasSourceDecoratorShape;

public class FillBitmapTextureAtlasSourceDecorator extends BaseBitmapTextureAtlasSourceDecorator {
	private final int mFillColor;

	public FillBitmapTextureAtlasSourceDecorator(final IBitmapTextureAtlasSource pSource, final IBitmapTextureAtlasSourceDecoratorShape pShape, final int pFillColor) {
		super(pSource, pShape);
		mFillColor = pFillColor;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(pFillColor);
	}

	public int getFillColor() {
		return mFillColor;
	}
}
