// Stand-in for the AndEngine GLES1 engine: scene background type, no rendering.
package org.anddev.andengine.entity.scene.background;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;

public interface IBackground extends IUpdateHandler {
	void setColor(float pRed, float pGreen, float pBlue);
	void onDraw(GL10 pGL, Camera pCamera);
}
