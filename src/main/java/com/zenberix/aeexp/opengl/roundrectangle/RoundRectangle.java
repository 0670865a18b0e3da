/*
 * Rectangle with all four corners rounded, filled as a fan or drawn as an outline. Starting from
 * the middle of the left edge, the arcs run bottom-left, bottom-right, top-right, then top-left.
 * That gives 1 + 4 × 20 = 81 points for the 162-float buffer.
 */
package com.zenberix.aeexp.opengl.roundrectangle;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenberix.aeexp.opengl.vertexbuffer.CompoundVertexBuffer;

import javax.microedition.khronos.opengles.GL11;

public class RoundRectangle extends BaseRoundRectangle {

	public RoundRectangle(float pX, float pY, float pWidth, float pHeight, float radius) {
		super(pX, pY, pWidth, pHeight, radius, new CompoundVertexBuffer(2 * (POINTS_PER_CURVE * 4 + 1), GL11.GL_STATIC_DRAW, true));
	}
	
	public RoundRectangle(float pX, float pY, float pWidth, float pHeight, float radius, boolean outterLine) {
		super(pX, pY, pWidth, pHeight, radius, new CompoundVertexBuffer(2 * (POINTS_PER_CURVE * 4 + 1), GL11.GL_STATIC_DRAW, true), outterLine);
	}

	@Override
	protected void addPoints() {
		//center-left point
		pointList.add(new PointF(0, mHeight/2));

		float arcSize = 2 * radius; 
		addArc(new RectF(0, mHeight - arcSize, arcSize, mHeight), 180, -90); // left to bottom
		addArc(new RectF(mWidth - arcSize, mHeight - arcSize, mWidth, mHeight), 90, -90); // bottom to right
		addArc(new RectF(mWidth - arcSize, 0, mWidth, arcSize), 0, -90); // right to top
		addArc(new RectF(0, 0, arcSize, arcSize), -90, -90); // top to left
	}
}
