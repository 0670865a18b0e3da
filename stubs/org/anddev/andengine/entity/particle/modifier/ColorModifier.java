// Stand-in for the AndEngine GLES1 engine: particle colour over a span of life, no rendering.
package org.anddev.andengine.entity.particle.modifier;

import org.anddev.andengine.entity.particle.Particle;

public class ColorModifier extends BaseSingleValueSpanModifier {
	private final float mFromGreen, mToGreen, mFromBlue, mToBlue;

	public ColorModifier(final float pFromRed, final float pToRed, final float pFromGreen, final float pToGreen, final float pFromBlue, final float pToBlue, final float pFromTime, final float pToTime) {
		super(pFromRed, pToRed, pFromTime, pToTime);
		mFromGreen = pFromGreen;
		mToGreen = pToGreen;
		mFromBlue = pFromBlue;
		mToBlue = pToBlue;
	}

	@Override
	public void onInitializeParticle(final Particle pParticle) {
		pParticle.setColor(mFromValue, mFromGreen, mFromBlue);
	}

	@Override
	protected void onSetPercentage(final Particle pParticle, final float pPercentage) {
		pParticle.setColor(mFromValue + (mToValue - mFromValue) * pPercentage,
				mFromGreen + (mToGreen - mFromGreen) * pPercentage,
				mFromBlue + (mToBlue - mFromBlue) * pPercentage);
	}

	@Override
	protected void onSetInitialValue(final Particle pParticle, final float pRed) {
		onInitializeParticle(pParticle);
	}

	/**
	 * Empty: this stub sets the colour over life in onSetPercentage, whereas AndEngine sets it
	 * from its value callbacks.
	 */
	@Override
	protected void onSetValue(final Particle pParticle, final float pRed) {
	}
}
