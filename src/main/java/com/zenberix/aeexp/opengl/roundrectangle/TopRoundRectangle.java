/*
 * Rectangle with its two top corners rounded. The fan starts at the bottom-left point, then the
 * bottom-right point, then the top-right and top-left arcs. That gives 2 + 20 + 20 = 42 points,
 * filling the 84-float buffer.
 */
package com.zenberix.aeexp.opengl.roundrectangle;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenberix.aeexp.opengl.vertexbuffer.CompoundVertexBuffer;

import javax.microedition.khronos.opengles.GL11;

public class TopRoundRectangle extends BaseRoundRectangle {

	public TopRoundRectangle(float pX, float pY, float pWidth, float pHeight, float radius) {
		super(pX, pY, pWidth, pHeight, radius, new CompoundVertexBuffer(2 * (POINTS_PER_CURVE * 2 + 2), GL11.GL_STATIC_DRAW, true));
	}

	@Override
	protected void addPoints() {
		//bottom points
		pointList.add(new PointF(0, mHeight));
		pointList.add(new PointF(mWidth, mHeight));

		float arcSize = 2 * radius;

		//top corners
		addArc(new RectF(mWidth - arcSize, 0, mWidth, arcSize), 0, -90); // right to top
		addArc(new RectF(0, 0, arcSize, arcSize), -90, -90); // top to left
	}
}
