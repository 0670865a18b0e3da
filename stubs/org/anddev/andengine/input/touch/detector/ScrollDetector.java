// Stand-in for the AndEngine GLES1 engine: reports finger drags as deltas, no rendering.
package org.anddev.andengine.input.touch.detector;

import org.anddev.andengine.input.touch.TouchEvent;

public class ScrollDetector extends BaseDetector {
	public static final float TRIGGER_SCROLL_MINIMUM_DISTANCE_DEFAULT = 10;

	private final IScrollDetectorListener mListener;
	private float mTriggerScrollMinimumDistance;
	private boolean mTriggered;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private float mLastY;

	public ScrollDetector(final IScrollDetectorListener pListener) {
		this(TRIGGER_SCROLL_MINIMUM_DISTANCE_DEFAULT, pListener);
	}

	public ScrollDetector(final float pTriggerScrollMinimumDistance, final IScrollDetectorListener pListener) {
		mTriggerScrollMinimumDistance = pTriggerScrollMinimumDistance;
		mListener = pListener;
	}

	public float getTriggerScrollMinimumDistance() { return mTriggerScrollMinimumDistance; }
	public void setTriggerScrollMinimumDistance(final float pDistance) { mTriggerScrollMinimumDistance = pDistance; }

	/** Down records the start; each move past the trigger distance reports this event minus the previous one. */
	@Override
	protected boolean onManagedTouchEvent(final TouchEvent pTouchEvent) {
		final float x = getX(pTouchEvent);
		final float y = getY(pTouchEvent);
		switch (pTouchEvent.getAction()) {
			case TouchEvent.ACTION_DOWN:
				mDownX = mLastX = x;
				mDownY = mLastY = y;
				mTriggered = false;
				return true;
			case TouchEvent.ACTION_MOVE:
			case TouchEvent.ACTION_UP:
			case TouchEvent.ACTION_CANCEL:
				final float dX = x - mLastX;
				final float dY = y - mLastY;
				if (!mTriggered && (Math.abs(x - mDownX) > mTriggerScrollMinimumDistance || Math.abs(y - mDownY) > mTriggerScrollMinimumDistance)) {
					mTriggered = true;
				}
				if (mTriggered && (dX != 0 || dY != 0)) {
					mListener.onScroll(this, pTouchEvent, dX, dY);
				}
				// The last position moves on every event, even before the trigger, so the first
				// reported delta is one step, while AndEngine holds it until the trigger, so its
				// first delta spans the drag so far.
				mLastX = x;
				mLastY = y;
				if (!pTouchEvent.isActionMove()) {
					mTriggered = false;
				}
				return true;
			default:
				return false;
		}
	}

	protected float getX(final TouchEvent pTouchEvent) {
		return pTouchEvent.getX();
	}

	protected float getY(final TouchEvent pTouchEvent) {
		return pTouchEvent.getY();
	}

	public static interface IScrollDetectorListener {
		void onScroll(ScrollDetector pScollDetector, TouchEvent pTouchEvent, float pDistanceX, float pDistanceY);
	}
}
