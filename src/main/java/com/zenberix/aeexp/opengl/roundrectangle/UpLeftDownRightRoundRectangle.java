/*
 * Rectangle with its top-left and bottom-right corners rounded and the other two square. Points go
 * bottom-left, bottom-right arc, top-right, then top-left arc. That gives 1 + 20 + 1 + 20 = 42
 * points for the 84-float buffer, filled as a fan from the bottom-left corner.
 */
package com.zenberix.aeexp.opengl.roundrectangle;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenberix.aeexp.opengl.vertexbuffer.CompoundVertexBuffer;

import javax.microedition.khronos.opengles.GL11;

public class UpLeftDownRightRoundRectangle extends BaseRoundRectangle {

	public UpLeftDownRightRoundRectangle(float pX, float pY, float pWidth, float pHeight, float radius) {
		super(pX, pY, pWidth, pHeight, radius, new CompoundVertexBuffer(2 * (POINTS_PER_CURVE * 2 + 2), GL11.GL_STATIC_DRAW, true));
	}
	
	@Override
	protected void addPoints() {
		// down-left point
		pointList.add(new PointF(0, mHeight));

		// bottom-right corner
		float arcSize = 2 * radius;
		addArc(new RectF(mWidth - arcSize, mHeight - arcSize, mWidth, mHeight), 90, -90); // bottom to right
		
		// up-right point
		pointList.add(new PointF(mWidth, 0));
		
		// top-left corner
		addArc(new RectF(0, 0, arcSize, arcSize), -90, -90); // top to left
	}
}
