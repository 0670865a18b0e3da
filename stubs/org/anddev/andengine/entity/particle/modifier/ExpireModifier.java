// Stand-in for the AndEngine GLES1 engine: gives each particle a random life length, no rendering.
package org.anddev.andengine.entity.particle.modifier;

import org.anddev.andengine.entity.particle.Particle;
import org.anddev.andengine.util.MathUtils;

/** The particle dies once its life time reaches a value drawn in [min, max] at spawn. */
public class ExpireModifier implements IParticleModifier {
	private final float mMinLifeTime;
	private final float mMaxLifeTime;

	public ExpireModifier(final float pLifeTime) {
		this(pLifeTime, pLifeTime);
	}

	public ExpireModifier(final float pMinLifeTime, final float pMaxLifeTime) {
		mMinLifeTime = pMinLifeTime;
		mMaxLifeTime = pMaxLifeTime;
	}

	public void onInitializeParticle(final Particle pParticle) {
		pParticle.setDeathTime(MathUtils.random(mMinLifeTime, mMaxLifeTime));
	}

	public void onUpdateParticle(final Particle pParticle) {
		if (pParticle.getDeathTime() >= 0 && pParticle.getLifeTime() >= pParticle.getDeathTime()) {
			pParticle.setDead(true);
		}
	}
}
