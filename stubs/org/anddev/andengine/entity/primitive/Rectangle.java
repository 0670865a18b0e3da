// Stand-in for the AndEngine GLES1 engine: plain coloured rectangle, no rendering.
package org.anddev.andengine.entity.primitive;

import javax.microedition.khronos.opengles.GL11;

import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.opengl.vertex.RectangleVertexBuffer;

public class Rectangle extends RectangularShape {
	public Rectangle(final float pX, final float pY, final float pWidth, final float pHeight) {
		this(pX, pY, pWidth, pHeight, new RectangleVertexBuffer(GL11.GL_STATIC_DRAW, true));
	}

	public Rectangle(final float pX, final float pY, final float pWidth, final float pHeight, final RectangleVertexBuffer pRectangleVertexBuffer) {
		super(pX, pY, pWidth, pHeight, pRectangleVertexBuffer);
	}

	@Override
	public RectangleVertexBuffer getVertexBuffer() {
		return (RectangleVertexBuffer) mVertexBuffer;
	}

	@Override
	protected void onUpdateVertexBuffer() {
		getVertexBuffer().update(mWidth, mHeight);
	}
}
