// Stand-in for the AndEngine GLES1 engine: textured rectangle, no rendering.
package org.anddev.andengine.entity.sprite;

import javax.microedition.khronos.opengles.GL11;

import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.opengl.texture.region.BaseTextureRegion;
import org.anddev.andengine.opengl.vertex.RectangleVertexBuffer;

public abstract class BaseSprite extends RectangularShape {
	protected final BaseTextureRegion mTextureRegion;
	private boolean mFlippedHorizontal;
	private boolean mFlippedVertical;

	public BaseSprite(final float pX, final float pY, final float pWidth, final float pHeight, final BaseTextureRegion pTextureRegion) {
		this(pX, pY, pWidth, pHeight, pTextureRegion, new RectangleVertexBuffer(GL11.GL_STATIC_DRAW, true));
	}

	/**
	 * Only stores the region, while AndEngine also picks a premultiplied-alpha blend function here
	 * when the region's texture options ask for it.
	 */
	public BaseSprite(final float pX, final float pY, final float pWidth, final float pHeight, final BaseTextureRegion pTextureRegion, final RectangleVertexBuffer pRectangleVertexBuffer) {
		super(pX, pY, pWidth, pHeight, pRectangleVertexBuffer);
		mTextureRegion = pTextureRegion;
	}

	public BaseTextureRegion getTextureRegion() {
		return mTextureRegion;
	}

	@Override
	public RectangleVertexBuffer getVertexBuffer() {
		return (RectangleVertexBuffer) mVertexBuffer;
	}

	@Override
	protected void onUpdateVertexBuffer() {
		getVertexBuffer().update(mWidth, mHeight);
	}

	public boolean isFlippedHorizontal() { return mFlippedHorizontal; }
	public void setFlippedHorizontal(final boolean pFlipped) { mFlippedHorizontal = pFlipped; }
	public boolean isFlippedVertical() { return mFlippedVertical; }
	public void setFlippedVertical(final boolean pFlipped) { mFlippedVertical = pFlipped; }
}
