// Stand-in for the AndEngine GLES1 engine: base of drawable shapes (touch area, vertex buffer hooks), no rendering.
package org.anddev.andengine.entity.shape;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.scene.Scene.ITouchArea;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.vertex.VertexBuffer;

public abstract class Shape extends Entity implements ITouchArea {
	public static final int BLENDFUNCTION_SOURCE_DEFAULT = GL10.GL_SRC_ALPHA;
	public static final int BLENDFUNCTION_DESTINATION_DEFAULT = GL10.GL_ONE_MINUS_SRC_ALPHA;

	protected int mSourceBlendFunction = BLENDFUNCTION_SOURCE_DEFAULT;
	protected int mDestinationBlendFunction = BLENDFUNCTION_DESTINATION_DEFAULT;
	private boolean mCullingEnabled = false;

	public Shape(final float pX, final float pY) {
		super(pX, pY);
	}

	public abstract VertexBuffer getVertexBuffer();

	protected abstract void onUpdateVertexBuffer();

	/** Rebuilds the vertices now (synchronously). */
	protected void updateVertexBuffer() {
		onUpdateVertexBuffer();
	}

	public void setBlendFunction(final int pSourceBlendFunction, final int pDestinationBlendFunction) {
		mSourceBlendFunction = pSourceBlendFunction;
		mDestinationBlendFunction = pDestinationBlendFunction;
	}

	public boolean isCullingEnabled() { return mCullingEnabled; }
	public void setCullingEnabled(final boolean pCullingEnabled) { mCullingEnabled = pCullingEnabled; }

	public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
		return false;
	}

	// Draw hooks (nothing is drawn).

	@Override
	protected void onManagedDraw(final GL10 pGL, final Camera pCamera) {
		if (!mCullingEnabled || !isCulled(pCamera)) {
			super.onManagedDraw(pGL, pCamera);
		}
	}

	@Override
	protected void doDraw(final GL10 pGL, final Camera pCamera) {
		onInitDraw(pGL);
		drawVertices(pGL, pCamera);
	}

	protected void onInitDraw(final GL10 pGL) {
	}

	protected void drawVertices(final GL10 pGL, final Camera pCamera) {
	}

	protected boolean isCulled(final Camera pCamera) {
		// Always false in this stub, so enabling culling never skips a draw; AndEngine's shapes
		// test their bounds against the camera.
		return false;
	}
}
