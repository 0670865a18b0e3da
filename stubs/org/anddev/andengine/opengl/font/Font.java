// Stand-in for the AndEngine GLES1 engine: a font measured with an Android Paint (typeface, size, colour), no rendering.
package org.anddev.andengine.opengl.font;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import org.anddev.andengine.opengl.texture.ITexture;

public class Font {
	protected final ITexture mTexture;
	protected final float mSize;
	protected final Paint mPaint;
	protected final Paint.FontMetrics mFontMetrics;
	protected final Canvas mCanvas = new Canvas();
	private final int mLineHeight;
	private final int mLineGap;

	public Font(final ITexture pTexture, final Typeface pTypeface, final float pSize, final boolean pAntiAlias, final int pColor) {
		mTexture = pTexture;
		mSize = pSize;
		mPaint = new Paint();
		mPaint.setTypeface(pTypeface);
		mPaint.setColor(pColor);
		mPaint.setTextSize(pSize);
		mPaint.setAntiAlias(pAntiAlias);
		mFontMetrics = mPaint.getFontMetrics();
		final int lineHeight = (int) Math.ceil(Math.abs(mFontMetrics.ascent) + Math.abs(mFontMetrics.descent));
		mLineHeight = lineHeight > 0 ? lineHeight : (int) Math.ceil(pSize);
		mLineGap = (int) Math.ceil(Math.abs(mFontMetrics.leading));
	}

	public ITexture getTexture() {
		return mTexture;
	}

	public float getSize() {
		return mSize;
	}

	public int getLineHeight() {
		return mLineHeight;
	}

	public int getLineGap() {
		return mLineGap;
	}

	/** Width of the text in pixels, measured with the font's Paint. */
	public int getStringWidth(final String pText) {
		if (pText == null || pText.length() == 0) {
			return 0;
		}
		return (int) Math.ceil(mPaint.measureText(pText));
	}

	/** Draws one character into mCanvas (kept for subclasses; this stand-in never renders letters). */
	protected void drawCharacterString(final String pCharacterAsString) {
		mCanvas.drawText(pCharacterAsString, 0, -mFontMetrics.ascent, mPaint);
	}
}
