// Stand-in for the AndEngine GLES1 engine: resolution policy contract, no rendering.
package org.anddev.andengine.engine.options.resolutionpolicy;

public interface IResolutionPolicy {
	/** Returns {width, height} for the render view given the space offered. */
	int[] onMeasure(int pSpecWidth, int pSpecHeight);
}
