// Stand-in for the AndEngine GLES1 engine: the render view (a plain SurfaceView, no GL thread), which forwards touches to the engine, no rendering.
package org.anddev.andengine.opengl.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;

import org.anddev.andengine.engine.Engine;

public class RenderSurfaceView extends SurfaceView {
	private Engine mEngine;
	private int[] mEGLConfig;

	public RenderSurfaceView(final Context pContext) {
		super(pContext);
	}

	/** Connects the engine; starts no GL thread. */
	public void setRenderer(final Engine pEngine) {
		mEngine = pEngine;
		if (getWidth() > 0 && getHeight() > 0) {
			pEngine.setSurfaceSize(getWidth(), getHeight());
		}
	}

	public Engine getEngine() {
		return mEngine;
	}

	/** Stored only (red, green, blue, alpha, depth, stencil sizes). */
	public void setEGLConfigChooser(final int pRedSize, final int pGreenSize, final int pBlueSize, final int pAlphaSize, final int pDepthSize, final int pStencilSize) {
		mEGLConfig = new int[] { pRedSize, pGreenSize, pBlueSize, pAlphaSize, pDepthSize, pStencilSize };
	}

	public void onResume() {
	}

	public void onPause() {
	}

	@Override
	protected void onSizeChanged(final int pWidth, final int pHeight, final int pOldWidth, final int pOldHeight) {
		super.onSizeChanged(pWidth, pHeight, pOldWidth, pOldHeight);
		if (mEngine != null) {
			mEngine.setSurfaceSize(pWidth, pHeight);
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent pMotionEvent) {
		if (mEngine != null) {
			return mEngine.onTouch(this, pMotionEvent);
		}
		return super.onTouchEvent(pMotionEvent);
	}
}
