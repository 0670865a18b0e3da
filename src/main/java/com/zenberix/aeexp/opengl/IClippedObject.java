/*
 * Contract for shapes that take a clip rectangle and report whether clipping is enabled.
 */
package com.zenberix.aeexp.opengl;

public interface IClippedObject {
	
	public void clipPlane(float x, float y, float width, float height);
	public boolean isClipEnable();

}
