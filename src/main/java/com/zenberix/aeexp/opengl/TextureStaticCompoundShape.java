/*
 * Draws the same line segments as StaticCompoundShape, but with a texture region applied.
 */
package com.zenberix.aeexp.opengl;

import android.graphics.PointF;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.opengl.texture.region.BaseTextureRegion;
import org.anddev.andengine.opengl.util.GLHelper;

public class TextureStaticCompoundShape extends StaticCompoundShape {

	private BaseTextureRegion mTextureRegion;

	public TextureStaticCompoundShape(float pX, float pY, float pWidth, float pHeight, List<PointF> pointList, BaseTextureRegion mTextureRegion) {
		super(pX, pY, pWidth, pHeight, pointList);
		this.mTextureRegion = mTextureRegion;
	}

	@Override
	protected void onInitDraw(GL10 pGL) {
		super.onInitDraw(pGL);
		// Comes after super.onInitDraw, which turns textures and texture coordinates off; in the
		// reverse order they would stay disabled.
		GLHelper.enableTextures(pGL);
		GLHelper.enableTexCoordArray(pGL);
	}
	
	@Override
	protected void doDraw(GL10 pGL, Camera pCamera) {
		// The region is applied before the vertices are drawn, so the draw uses its texture.
		this.mTextureRegion.onApply(pGL);
		super.doDraw(pGL, pCamera);
	}
	
}
