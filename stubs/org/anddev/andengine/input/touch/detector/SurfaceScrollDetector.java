// Stand-in for the AndEngine GLES1 engine: scroll detector on surface (screen) coordinates, no rendering.
package org.anddev.andengine.input.touch.detector;

import org.anddev.andengine.input.touch.TouchEvent;

/** Like ScrollDetector, but measures the raw MotionEvent position, so camera moves do not feed back. */
public class SurfaceScrollDetector extends ScrollDetector {
	public SurfaceScrollDetector(final IScrollDetectorListener pListener) {
		super(pListener);
	}

	public SurfaceScrollDetector(final float pTriggerScrollMinimumDistance, final IScrollDetectorListener pListener) {
		super(pTriggerScrollMinimumDistance, pListener);
	}

	@Override
	protected float getX(final TouchEvent pTouchEvent) {
		return pTouchEvent.getMotionEvent() != null ? pTouchEvent.getMotionEvent().getX() : pTouchEvent.getX();
	}

	@Override
	protected float getY(final TouchEvent pTouchEvent) {
		return pTouchEvent.getMotionEvent() != null ? pTouchEvent.getMotionEvent().getY() : pTouchEvent.getY();
	}
}
