// Stand-in for the AndEngine GLES1 engine: logs update rate every few seconds, no rendering.
package org.anddev.andengine.entity.util;

import android.util.Log;

import org.anddev.andengine.engine.handler.IUpdateHandler;

public class FPSLogger implements IUpdateHandler {
	private final float mAverageDuration;
	private float mSecondsElapsed;
	private int mFrames;

	public FPSLogger() {
		this(5);
	}

	public FPSLogger(final float pAverageDuration) {
		mAverageDuration = pAverageDuration;
	}

	public void onUpdate(final float pSecondsElapsed) {
		mSecondsElapsed += pSecondsElapsed;
		mFrames++;
		if (mSecondsElapsed > mAverageDuration) {
			// Logs only the average, while AndEngine's FPSLogger also logs the shortest and
			// longest frame times.
			Log.d("AndEngine", String.format("FPS: %.2f", mFrames / mSecondsElapsed));
			reset();
		}
	}

	public void reset() {
		mSecondsElapsed = 0;
		mFrames = 0;
	}
}
