// Stand-in for the AndEngine GLES1 engine: something updated once per engine tick, no rendering.
package org.anddev.andengine.engine.handler;

public interface IUpdateHandler {
	void onUpdate(float pSecondsElapsed);

	void reset();
}
