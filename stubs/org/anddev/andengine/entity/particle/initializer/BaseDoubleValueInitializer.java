// Stand-in for the AndEngine GLES1 engine: initializer with two random values, no rendering.
package org.anddev.andengine.entity.particle.initializer;

import org.anddev.andengine.entity.particle.Particle;
import org.anddev.andengine.util.MathUtils;

public abstract class BaseDoubleValueInitializer extends BaseSingleValueInitializer {
	protected float mMinValueB;
	protected float mMaxValueB;

	public BaseDoubleValueInitializer(final float pMinValueA, final float pMaxValueA, final float pMinValueB, final float pMaxValueB) {
		super(pMinValueA, pMaxValueA);
		mMinValueB = pMinValueB;
		mMaxValueB = pMaxValueB;
	}

	@Override
	protected final void onInitializeParticle(final Particle pParticle, final float pValueA) {
		onInitializeParticle(pParticle, pValueA, MathUtils.random(mMinValueB, mMaxValueB));
	}

	protected abstract void onInitializeParticle(Particle pParticle, float pValueA, float pValueB);
}
