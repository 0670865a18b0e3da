/*
 * Moves particles' rotation centre over a time span. The base class interpolates X and Y offsets
 * between the from and to values, and both the initial and later updates place the centre at the
 * particle's middle plus those offsets.
 */
package com.zenberix.aeexp.particle.modifier;

import org.anddev.andengine.entity.particle.Particle;
import org.anddev.andengine.entity.particle.modifier.BaseDoubleValueSpanModifier;

public class RotationCenterByModifier extends BaseDoubleValueSpanModifier {
    public RotationCenterByModifier(final float pFromValueA, final float pToValueA, final float pFromValueB, final float pToValueB, final float pFromTime, final float pToTime) {
        super(pFromValueA, pToValueA, pFromValueB, pToValueB, pFromTime, pToTime);
    }

    @Override
    protected void onSetInitialValues(final Particle pParticle, final float pRotationCenterX, final float pRotationCenterY) {
        pParticle.setRotationCenter(pParticle.getWidth() / 2 + pRotationCenterX,pParticle.getHeight() / 2 + pRotationCenterY);
    }

    @Override
    protected void onSetValues(final Particle pParticle, final float pRotationCenterX, final float pRotationCenterY) {
		// A 40×40 particle with offsets (5, 0) gets its centre at (25, 20).
		pParticle.setRotationCenter(pParticle.getWidth() / 2 + pRotationCenterX,pParticle.getHeight() / 2 + pRotationCenterY);
    }
}
