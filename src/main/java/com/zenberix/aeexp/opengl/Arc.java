/*
 * Draws an elliptical arc as a line strip within the bounds of a given oval. The shape is
 * positioned at the oval's left and top and given its size. onUpdateVertexBuffer samples ten
 * points on the ellipse in local coordinates and uploads them, and drawVertices draws ten
 * vertices. With updateOnlyOnce set, the first sampled points are cached and resent on later
 * updates.
 */
package com.zenberix.aeexp.opengl;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenberix.aeexp.opengl.vertexbuffer.ArcVertexBuffer;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.opengl.util.GLHelper;

public class Arc extends RectangularShape {

	private static final float LINEWIDTH_DEFAULT = 1f;
	private ArrayList<PointF> pointList;
	private float startAngle, sweepAngle;
	private boolean updateOnlyOnce;
	private float mLineWidth;

	public Arc(RectF oval, float startAngle, float sweepAngle) {
		this(oval, startAngle, sweepAngle, LINEWIDTH_DEFAULT, true);
	}

	public Arc(RectF oval, float startAngle, float sweepAngle, boolean updateOnlyOnce) {
		this(oval, startAngle, sweepAngle, LINEWIDTH_DEFAULT, updateOnlyOnce);
	}

	public Arc(RectF oval, float startAngle, float sweepAngle, float pLineWidth, boolean updateOnlyOnce) {
		super(oval.left, oval.top, oval.width(), oval.height(), new ArcVertexBuffer(GL11.GL_STATIC_DRAW, true));
		this.startAngle = startAngle;
		this.sweepAngle = sweepAngle;
		mLineWidth = pLineWidth;
		this.updateOnlyOnce = updateOnlyOnce;
		// Runs after the angle fields are assigned, because onUpdateVertexBuffer reads them.
		this.updateVertexBuffer();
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

		GLHelper.lineWidth(pGL, mLineWidth);
	}

	@Override
	public ArcVertexBuffer getVertexBuffer() {
		return (ArcVertexBuffer) this.mVertexBuffer;
	}

	@Override
	protected void onUpdateVertexBuffer() {
		// Recomputes the points on every update unless caching is on and points already exist.
		if (pointList == null || !isUpdateOnlyOnce()) {
			pointList = new ArrayList<PointF>();
			// Nine equal steps: start 0 and sweep 90 give 0, 10, ..., 80 in the loop and 90 after
			// it, ten points in all.
			float inteval = sweepAngle / 9;
			float angle = 0;
			float finalAngle = startAngle + sweepAngle;
			// The 0.1 degree tolerance, instead of an equality test, absorbs float error from the
			// repeated additions.
			for (angle = startAngle; Math.abs(angle - finalAngle) > 0.1f; angle += inteval) {
				PointF point = new PointF(mWidth / 2 * (float) Math.cos(Math.toRadians(angle)) + mWidth / 2, mHeight / 2
						* (float) Math.sin(Math.toRadians(angle)) + mHeight / 2);
				pointList.add(point);
			}
			// Angle 0 maps to (mWidth, mHeight / 2), the middle of the right edge of the box.
			PointF point = new PointF(mWidth / 2 * (float) Math.cos(Math.toRadians(angle)) + mWidth / 2, mHeight / 2
					* (float) Math.sin(Math.toRadians(angle)) + mHeight / 2);
			pointList.add(point);			
		}
		getVertexBuffer().update(pointList);
	}

	@Override
	protected void drawVertices(GL10 pGL, Camera pCamera) {
		pGL.glDrawArrays(GL10.GL_LINE_STRIP, 0, 10);
	}

	public void setUpdateOnlyOnce(boolean updateOnlyOnce) {
		this.updateOnlyOnce = updateOnlyOnce;
	}

	public boolean isUpdateOnlyOnce() {
		return updateOnlyOnce;
	}

}
