// Stand-in for the AndEngine GLES1 engine: timer callback, no rendering.
package org.anddev.andengine.engine.handler.timer;

public interface ITimerCallback {
	void onTimePassed(TimerHandler pTimerHandler);
}
