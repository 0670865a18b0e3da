// Stand-in for the AndEngine GLES1 engine: moves two values from/to over a span of particle life, no rendering.
package org.anddev.andengine.entity.particle.modifier;

import org.anddev.andengine.entity.particle.Particle;

public abstract class BaseDoubleValueSpanModifier extends BaseSingleValueSpanModifier {
	protected final float mFromValueB;
	protected final float mToValueB;

	public BaseDoubleValueSpanModifier(final float pFromValueA, final float pToValueA, final float pFromValueB, final float pToValueB, final float pFromTime, final float pToTime) {
		super(pFromValueA, pToValueA, pFromTime, pToTime);
		mFromValueB = pFromValueB;
		mToValueB = pToValueB;
	}

	@Override
	public void onInitializeParticle(final Particle pParticle) {
		onSetInitialValues(pParticle, mFromValue, mFromValueB);
	}

	@Override
	protected void onSetPercentage(final Particle pParticle, final float pPercentage) {
		onSetValues(pParticle, mFromValue + (mToValue - mFromValue) * pPercentage, mFromValueB + (mToValueB - mFromValueB) * pPercentage);
	}

	@Override
	protected final void onSetInitialValue(final Particle pParticle, final float pValue) {
		onSetInitialValues(pParticle, pValue, mFromValueB);
	}

	@Override
	protected final void onSetValue(final Particle pParticle, final float pValue) {
		// B keeps its from value here, unlike AndEngine, which interpolates B in this callback
		// too; in this stub, B is interpolated in onSetPercentage.
		onSetValues(pParticle, pValue, mFromValueB);
	}

	protected abstract void onSetInitialValues(Particle pParticle, float pValueA, float pValueB);

	protected abstract void onSetValues(Particle pParticle, float pValueA, float pValueB);
}
