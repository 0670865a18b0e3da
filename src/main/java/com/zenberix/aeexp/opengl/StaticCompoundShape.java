/*
 * Draws a fixed set of separate line segments from a list of local points. The constructor sizes
 * the vertex buffer at two floats per point, copies the points into its own list and uploads them.
 * Drawing disables textures, applies the line width and line smoothing, and renders consecutive
 * point pairs as GL_LINES.
 */
package com.zenberix.aeexp.opengl;

import android.graphics.PointF;

import com.zenberix.aeexp.opengl.vertexbuffer.CompoundVertexBuffer;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.opengl.util.GLHelper;

public class StaticCompoundShape extends RectangularShape {

	private float mLineWidth;
	private List<PointF> pointList = new ArrayList<PointF>();

	/**
	* This constructor allows the created shape
	* be only used for display
	* @param pX
	* @param pY
	* @param pWidth
	* @param pHeight
	* @param pointList
	*/ 
	public StaticCompoundShape(float pX, float pY, float pWidth, float pHeight, List<PointF> pointList) {
		super(pX, pY, pWidth, pHeight, new CompoundVertexBuffer(pointList.size() * 2, GL11.GL_STATIC_DRAW, true));
		this.pointList.addAll(pointList); 
		// Must follow the copy, since onUpdateVertexBuffer uploads pointList.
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
		pGL.glEnable(GL10.GL_LINE_SMOOTH);
	}

	@Override
	public CompoundVertexBuffer getVertexBuffer() {
		return (CompoundVertexBuffer) this.mVertexBuffer;
	}

	@Override
	protected void onUpdateVertexBuffer() {
		getVertexBuffer().update(pointList);
	}

	@Override
	protected void drawVertices(GL10 pGL, Camera pCamera) {
		// Each pair forms one segment: four points draw p0-p1 and p2-p3, and an odd last point is
		// left unpaired.
		pGL.glDrawArrays(GL10.GL_LINES, 0, pointList.size());
	}

}
