// Stand-in for the AndEngine GLES1 engine: text shape sized by its font, no rendering.
package org.anddev.andengine.entity.text;

import javax.microedition.khronos.opengles.GL11;

import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.vertex.RectangleVertexBuffer;

/** Width = widest line (font.getStringWidth), height = lines x font.getLineHeight(). */
public class Text extends RectangularShape {
	protected final Font mFont;
	protected String mText;

	public Text(final float pX, final float pY, final Font pFont, final String pText) {
		super(pX, pY, measureWidth(pFont, pText), measureHeight(pFont, pText), new RectangleVertexBuffer(GL11.GL_STATIC_DRAW, true));
		mFont = pFont;
		mText = pText;
	}

	public Font getFont() {
		return mFont;
	}

	public String getText() {
		return mText;
	}

	@Override
	public RectangleVertexBuffer getVertexBuffer() {
		return (RectangleVertexBuffer) mVertexBuffer;
	}

	@Override
	protected void onUpdateVertexBuffer() {
		getVertexBuffer().update(mWidth, mHeight);
	}

	protected static float measureWidth(final Font pFont, final String pText) {
		float width = 0;
		for (final String line : lines(pText)) {
			width = Math.max(width, pFont.getStringWidth(line));
		}
		return width;
	}

	protected static float measureHeight(final Font pFont, final String pText) {
		// Height is lines times line height only, while AndEngine's Text also adds the font's line
		// gap between each pair of lines.
		return lines(pText).length * pFont.getLineHeight();
	}

	private static String[] lines(final String pText) {
		return (pText == null ? "" : pText).split("\n", -1);
	}
}
