/*
 * Rectangle with its bottom-left and top-right corners rounded. With the top-left corner as fan
 * hub, points run through the bottom-left arc, the bottom-right corner and the top-right arc. That
 * gives 1 + 20 + 1 + 20 = 42 points, filling the 84-float buffer.
 */
package com.zenberix.aeexp.opengl.roundrectangle;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenberix.aeexp.opengl.vertexbuffer.CompoundVertexBuffer;

import javax.microedition.khronos.opengles.GL11;

public class UpRightDownLeftRoundRectangle extends BaseRoundRectangle {

	public UpRightDownLeftRoundRectangle(float pX, float pY, float pWidth, float pHeight, float radius) {
		super(pX, pY, pWidth, pHeight, radius, new CompoundVertexBuffer(2 * (POINTS_PER_CURVE * 2 + 2), GL11.GL_STATIC_DRAW, true));
	}
	
	@Override
	protected void addPoints() {
		//up-left point
		pointList.add(new PointF(0, 0));
		
		//bottom-left corner
		float arcSize = 2 * radius;
		addArc(new RectF(0, mHeight - arcSize, arcSize, mHeight), 180, -90); // left to bottom
		
		// down-right point
		pointList.add(new PointF(mWidth, mHeight));
		
		//top-right corner
		addArc(new RectF(mWidth - arcSize, 0, mWidth, arcSize), 0, -90); // right to top
	}
}
