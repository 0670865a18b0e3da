// Stand-in for the AndEngine GLES1 engine: base of touch detectors, no rendering.
package org.anddev.andengine.input.touch.detector;

import org.anddev.andengine.input.touch.TouchEvent;

public abstract class BaseDetector {
	private boolean mEnabled = true;

	public boolean isEnabled() { return mEnabled; }
	public void setEnabled(final boolean pEnabled) { mEnabled = pEnabled; }

	public boolean onTouchEvent(final TouchEvent pTouchEvent) {
		return mEnabled && onManagedTouchEvent(pTouchEvent);
	}

	protected abstract boolean onManagedTouchEvent(TouchEvent pTouchEvent);
}
