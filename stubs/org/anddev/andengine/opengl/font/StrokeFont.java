// Stand-in for the AndEngine GLES1 engine: font with an outline stroke, measured like Font, no rendering.
package org.anddev.andengine.opengl.font;

import android.graphics.Paint;
import android.graphics.Typeface;

import org.anddev.andengine.opengl.texture.ITexture;

public class StrokeFont extends Font {
	protected final Paint mStrokePaint;
	private final float mStrokeWidth;

	public StrokeFont(final ITexture pTexture, final Typeface pTypeface, final float pSize, final boolean pAntiAlias, final int pColor, final float pStrokeWidth, final int pStrokeColor) {
		super(pTexture, pTypeface, pSize, pAntiAlias, pColor);
		mStrokeWidth = pStrokeWidth;
		mStrokePaint = new Paint();
		mStrokePaint.setTypeface(pTypeface);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeWidth(pStrokeWidth);
		mStrokePaint.setColor(pStrokeColor);
		mStrokePaint.setTextSize(pSize);
		mStrokePaint.setAntiAlias(pAntiAlias);
	}

	public float getStrokeWidth() {
		return mStrokeWidth;
	}

	@Override
	protected void drawCharacterString(final String pCharacterAsString) {
		mCanvas.drawText(pCharacterAsString, mStrokeWidth / 2, -mFontMetrics.ascent + mStrokeWidth / 2, mStrokePaint);
		mCanvas.drawText(pCharacterAsString, mStrokeWidth / 2, -mFontMetrics.ascent + mStrokeWidth / 2, mPaint);
	}
}
