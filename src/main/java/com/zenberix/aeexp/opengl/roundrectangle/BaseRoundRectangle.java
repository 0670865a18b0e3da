/*
 * Base for shapes made of straight edges and elliptical corner arcs, drawn filled or outlined.
 * Each vertex update clears pointList, lets the subclass's addPoints append corners and arcs
 * through addArc, then uploads the list. drawVertices renders the list as a triangle fan hubbed on
 * the first point, or as a closed line loop when outterLine is set.
 */
package com.zenberix.aeexp.opengl.roundrectangle;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenberix.aeexp.opengl.vertexbuffer.CompoundVertexBuffer;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.opengl.util.GLHelper;
import org.anddev.andengine.opengl.vertex.VertexBuffer;

public abstract class BaseRoundRectangle extends RectangularShape {

	/**
	 * Default arc point count; subclasses size their vertex buffers from it.
	 */
	protected static final int POINTS_PER_CURVE = 20;
	protected float radius;
	private float mLineWidth;
	private boolean outterLine = false;
	protected List<PointF> pointList = new ArrayList<PointF>();

	public BaseRoundRectangle(float pX, float pY, float pWidth, float pHeight, float radius, VertexBuffer vertexBuffer) {
		super(pX, pY, pWidth, pHeight, vertexBuffer);
		this.radius = radius;
		// Builds the points now, which runs subclass addPoints before any subclass field is
		// initialised.
		this.updateVertexBuffer();
	}
	
	public BaseRoundRectangle(float pX, float pY, float pWidth, float pHeight, float radius, VertexBuffer vertexBuffer, boolean outterLine) {
		this(pX, pY, pWidth, pHeight, radius, vertexBuffer);
		// Set after the points are built; addPoints does not read it, so the geometry is
		// unaffected.
		this.outterLine = outterLine;
	}

	protected void addArc(RectF oval, float startAngle, float sweepAngle) { 
		addArc(oval, startAngle, sweepAngle, POINTS_PER_CURVE);
	}
	
	/**
	 * Add an arc into pointList
	 * @param oval
	 * @param startAngle
	 * @param sweepAngle
	 * @param pointPerCurve
	 */
	protected void addArc(RectF oval, float startAngle, float sweepAngle, int pointPerCurve) { 
		// N points take N - 1 steps: a sweep of -90 with 20 points steps about -4.74 degrees,
		// giving 19 points in the loop and one after it.
		float inteval = sweepAngle / (pointPerCurve - 1);
		float angle = 0;
		float finalAngle = startAngle + sweepAngle;
		// The 0.1 degree tolerance absorbs float error from the repeated additions.
		for (angle = startAngle; Math.abs(angle - finalAngle) > 0.1f; angle += inteval) {
			// Points lie on the ellipse inscribed in oval: angle 180 gives (left, centerY) and
			// angle 90 gives (centerX, bottom).
			PointF point = new PointF(oval.width() / 2 * (float) Math.cos(Math.toRadians(angle)) + oval.centerX(), oval.height() / 2
					* (float) Math.sin(Math.toRadians(angle)) + oval.centerY());
			pointList.add(point);
		}
		PointF point = new PointF(oval.width() / 2 * (float) Math.cos(Math.toRadians(angle)) + oval.centerX(), oval.height() / 2
				* (float) Math.sin(Math.toRadians(angle)) + oval.centerY());
		pointList.add(point);
	}
	
	public float getLineWidth(){
		return mLineWidth;
	}

	public void setLineWidth(float pLineWidth) {
		mLineWidth = pLineWidth;
	}

	@Override
	protected void onInitDraw(GL10 pGL) {
		super.onInitDraw(pGL);
		GLHelper.disableTextures(pGL);
		GLHelper.disableTexCoordArray(pGL);
		if (outterLine) {
			GLHelper.lineWidth(pGL, mLineWidth);
		}
	}

	@Override
	public CompoundVertexBuffer getVertexBuffer() {
		return (CompoundVertexBuffer) this.mVertexBuffer;
	}

	@Override
	protected void onUpdateVertexBuffer() {
		// Clearing first stops a repeated update from appending a second copy of the shape.
		pointList.clear();

		addPoints();
		
		getVertexBuffer().update(pointList);
	}

	@Override
	protected void drawVertices(GL10 pGL, Camera pCamera) {
		if (outterLine) {
			// GL_LINE_LOOP joins consecutive points and closes the outline back to the first point.
			pGL.glDrawArrays(GL10.GL_LINE_LOOP, 0, pointList.size());
		} else {
			pGL.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, pointList.size());
		}
	}

	/**
	 * Template support clockwise and counter clock wise
	 * Into clock wise (+) angle; counter clock wise (-) angle
	 */
	protected abstract void addPoints();
}
