/*
 * Circle of the given diameter, filled or outlined, drawn from a single full-turn arc of
 * pointPerCurve points with radius half the diameter.
 */
package com.zenberix.aeexp.opengl.roundrectangle;

import android.graphics.RectF;

import com.zenberix.aeexp.opengl.vertexbuffer.CompoundVertexBuffer;

import javax.microedition.khronos.opengles.GL11;

public class Circular extends BaseRoundRectangle {
	
	private int pointPerCurve;

	public Circular(float pX, float pY, float diameter, int pointPerCurve) {
		super(pX, pY, diameter, diameter, diameter / 2, new CompoundVertexBuffer(pointPerCurve * 2, GL11.GL_STATIC_DRAW, true));
	}
	
	@Override
	protected void addPoints() {	
		// addPoints runs from the super constructor, before the field could be set
		if (pointPerCurve == 0) {
			// The constructor sized the buffer at pointPerCurve * 2 floats, so halving its
			// capacity recovers the count: 64 floats give 32 points.
			pointPerCurve = getVertexBuffer().getFloatBuffer().capacity() /2;
		}
		
		float arcSize = 2 * radius;
		addArc(new RectF(0, 0, arcSize, arcSize), 0, -360, pointPerCurve); // full circle
	}
}
