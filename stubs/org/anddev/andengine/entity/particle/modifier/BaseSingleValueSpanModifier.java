// Stand-in for the AndEngine GLES1 engine: moves one value from/to over a span of particle life, no rendering.
package org.anddev.andengine.entity.particle.modifier;

import org.anddev.andengine.entity.particle.Particle;

/** Between fromTime and toTime (seconds of the particle's life) the value goes linearly from -> to. */
public abstract class BaseSingleValueSpanModifier implements IParticleModifier {
	protected final float mFromValue;
	protected final float mToValue;
	protected final float mFromTime;
	protected final float mToTime;

	public BaseSingleValueSpanModifier(final float pFromValue, final float pToValue, final float pFromTime, final float pToTime) {
		mFromValue = pFromValue;
		mToValue = pToValue;
		mFromTime = pFromTime;
		mToTime = pToTime;
	}

	public void onInitializeParticle(final Particle pParticle) {
		onSetInitialValue(pParticle, mFromValue);
	}

	public void onUpdateParticle(final Particle pParticle) {
		final float lifeTime = pParticle.getLifeTime();
		if (lifeTime >= mFromTime && lifeTime <= mToTime) {
			final float percentage = mToTime > mFromTime ? (lifeTime - mFromTime) / (mToTime - mFromTime) : 1;
			onSetPercentage(pParticle, percentage);
		}
	}

	protected void onSetPercentage(final Particle pParticle, final float pPercentage) {
		onSetValue(pParticle, mFromValue + (mToValue - mFromValue) * pPercentage);
	}

	protected abstract void onSetInitialValue(Particle pParticle, float pValue);

	protected abstract void onSetValue(Particle pParticle, float pValue);
}
