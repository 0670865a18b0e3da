// Stand-in for the AndEngine GLES1 engine: keeps the render view at a fixed aspect ratio, no rendering.
package org.anddev.andengine.engine.options.resolutionpolicy;

public class RatioResolutionPolicy implements IResolutionPolicy {
	private final float mRatio;

	public RatioResolutionPolicy(final float pWidthRatio, final float pHeightRatio) {
		mRatio = pHeightRatio == 0 ? 1 : pWidthRatio / pHeightRatio;
	}

	@Override
	public int[] onMeasure(final int pSpecWidth, final int pSpecHeight) {
		if (pSpecWidth <= 0 || pSpecHeight <= 0) {
			return new int[] { pSpecWidth, pSpecHeight };
		}
		final float specRatio = (float) pSpecWidth / pSpecHeight;
		if (specRatio < mRatio) {
			return new int[] { pSpecWidth, Math.round(pSpecWidth / mRatio) };
		}
		return new int[] { Math.round(pSpecHeight * mRatio), pSpecHeight };
	}
}
