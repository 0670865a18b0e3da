// Stand-in for the AndEngine GLES1 engine: text whose string can change, no rendering.
package org.anddev.andengine.entity.text;

import org.anddev.andengine.opengl.font.Font;

/** setText re-measures the size from the font. */
public class ChangeableText extends Text {
	private final int mCharactersMaximum;

	public ChangeableText(final float pX, final float pY, final Font pFont, final String pText) {
		this(pX, pY, pFont, pText, pText.length());
	}

	public ChangeableText(final float pX, final float pY, final Font pFont, final String pText, final int pCharactersMaximum) {
		super(pX, pY, pFont, pText);
		mCharactersMaximum = pCharactersMaximum;
	}

	public int getCharactersMaximum() {
		return mCharactersMaximum;
	}

	public void setText(final String pText) {
		mText = pText;
		mWidth = measureWidth(mFont, pText);
		mHeight = measureHeight(mFont, pText);
		updateVertexBuffer();
	}
}
