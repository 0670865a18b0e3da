// Stand-in for the AndEngine GLES1 engine: a touch in scene coordinates, no rendering.
package org.anddev.andengine.input.touch;

import java.util.ArrayList;

import android.view.MotionEvent;

public class TouchEvent {
	public static final int ACTION_DOWN = 0;
	public static final int ACTION_UP = 1;
	public static final int ACTION_MOVE = 2;
	public static final int ACTION_CANCEL = 3;
	public static final int ACTION_OUTSIDE = 4;

	private float mX;
	private float mY;
	private int mAction;
	private int mPointerID;
	private MotionEvent mMotionEvent;

	public TouchEvent() {
	}

	private static final ArrayList<TouchEvent> POOL = new ArrayList<TouchEvent>();

	/**
	 * An event from the pool, set to these values (the engine calls this after converting a MotionEvent to scene
	 * coordinates). As in the engine, events are reused: one kept by a handler shows the values of later touches.
	 */
	public static TouchEvent obtain(final float pX, final float pY, final int pAction, final int pPointerID, final MotionEvent pMotionEvent) {
		TouchEvent touchEvent;
		synchronized (POOL) {
			touchEvent = POOL.isEmpty() ? new TouchEvent() : POOL.remove(POOL.size() - 1);
		}
		touchEvent.set(pX, pY, pAction, pPointerID, pMotionEvent);
		return touchEvent;
	}

	/** Gives the event back to the pool (the engine does after dispatching it); it keeps its values until reused. */
	public void recycle() {
		synchronized (POOL) {
			if (!POOL.contains(this)) {
				POOL.add(this);
			}
		}
	}

	void set(final float pX, final float pY, final int pAction, final int pPointerID, final MotionEvent pMotionEvent) {
		mX = pX;
		mY = pY;
		mAction = pAction;
		mPointerID = pPointerID;
		mMotionEvent = pMotionEvent;
	}

	public void set(final float pX, final float pY) {
		mX = pX;
		mY = pY;
	}

	public void offset(final float pDeltaX, final float pDeltaY) {
		mX += pDeltaX;
		mY += pDeltaY;
	}

	public float getX() { return mX; }
	public float getY() { return mY; }
	public int getAction() { return mAction; }
	public int getPointerID() { return mPointerID; }
	public MotionEvent getMotionEvent() { return mMotionEvent; }

	public boolean isActionDown() { return mAction == ACTION_DOWN; }
	public boolean isActionUp() { return mAction == ACTION_UP; }
	public boolean isActionMove() { return mAction == ACTION_MOVE; }
	public boolean isActionCancel() { return mAction == ACTION_CANCEL; }
	public boolean isActionOutside() { return mAction == ACTION_OUTSIDE; }
}
