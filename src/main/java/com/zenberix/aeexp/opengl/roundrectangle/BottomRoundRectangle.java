/*
 * Rectangle with its two bottom corners rounded, filled as a fan from the top-left corner. Points
 * run top-left, bottom-left arc, bottom-right arc, then top-right. That makes 1 + 20 + 20 + 1 = 42
 * points, matching the buffer's 84 floats.
 */
package com.zenberix.aeexp.opengl.roundrectangle;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenberix.aeexp.opengl.vertexbuffer.CompoundVertexBuffer;

import javax.microedition.khronos.opengles.GL11;

public class BottomRoundRectangle extends BaseRoundRectangle {

	public BottomRoundRectangle(float pX, float pY, float pWidth, float pHeight, float radius) {
		super(pX, pY, pWidth, pHeight, radius, new CompoundVertexBuffer(2 * (POINTS_PER_CURVE * 2 + 2), GL11.GL_STATIC_DRAW, true));
	}

	@Override
	protected void addPoints() {
		//top-left point
		pointList.add(new PointF(0, 0));

		float arcSize = 2 * radius;
		
		//bottom corners
		addArc(new RectF(0, mHeight - arcSize, arcSize, mHeight), 180, -90); // left to bottom
		addArc(new RectF(mWidth - arcSize, mHeight - arcSize, mWidth, mHeight), 90, -90); // bottom to right

		//top-right point
		pointList.add(new PointF(mWidth, 0));
	}
}
