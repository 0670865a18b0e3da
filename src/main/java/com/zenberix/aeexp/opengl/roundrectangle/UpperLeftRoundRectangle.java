/*
 * Rectangle with only its top-left corner rounded. Three square corners (bottom-left as fan hub,
 * bottom-right, top-right) are followed by the top-left arc. That gives 3 + 20 = 23 points for the
 * 46-float buffer.
 */
package com.zenberix.aeexp.opengl.roundrectangle;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenberix.aeexp.opengl.vertexbuffer.CompoundVertexBuffer;

import javax.microedition.khronos.opengles.GL11;

public class UpperLeftRoundRectangle extends BaseRoundRectangle {

	public UpperLeftRoundRectangle(float pX, float pY, float pWidth, float pHeight, float radius) {
		super(pX, pY, pWidth, pHeight, radius, new CompoundVertexBuffer(2 * (POINTS_PER_CURVE + 3), GL11.GL_STATIC_DRAW, true));
	}

	@Override
	protected void addPoints() {
		//bottom-left, bottom-right and top-right points
		pointList.add(new PointF(0, mHeight));
		pointList.add(new PointF(mWidth, mHeight));
		pointList.add(new PointF(mWidth, 0));
		
		//top-left corner
		float arcSize = 2 * radius;
		addArc(new RectF(0, 0, arcSize, arcSize), -90, -90); // top to left
	}
}
