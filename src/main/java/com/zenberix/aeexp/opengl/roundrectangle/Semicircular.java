package com.zenberix.aeexp.opengl.roundrectangle;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenberix.aeexp.opengl.vertexbuffer.CompoundVertexBuffer;

import javax.microedition.khronos.opengles.GL11;

public class Semicircular extends BaseRoundRectangle {
	
	private int pointPerCurve;

	public Semicircular(float pX, float pY, float diameter, int pointPerCurve) {
		// Height and radius are both half the diameter, so the arc's centre lies on the bottom
		// edge.
		super(pX, pY, diameter, diameter / 2, diameter / 2, new CompoundVertexBuffer((pointPerCurve + 2) * 2, GL11.GL_STATIC_DRAW, true));
	}
	
	@Override
	protected void addPoints() {	
		// addPoints runs from the super constructor, before the field could be set
		if (pointPerCurve == 0) {
			// Inverts the constructor's size: (pointPerCurve + 2) * 2 floats, minus the two bottom
			// corners, gives back pointPerCurve.
			pointPerCurve = getVertexBuffer().getFloatBuffer().capacity() /2 - 2;
		}
		
		pointList.add(new PointF(0, mHeight)); // bottom left point
		pointList.add(new PointF(mWidth, mHeight)); // bottom right point
		
		float arcSize = 2 * radius; 
		addArc(new RectF(0, 0, arcSize, arcSize), 0, -180, pointPerCurve); // top
	}
}
