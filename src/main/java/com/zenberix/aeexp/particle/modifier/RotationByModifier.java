/*
 * Rotates particles over a time span: the start value is assigned as the rotation, then each later
 * update adds the span's current value to the existing rotation.
 */
package com.zenberix.aeexp.particle.modifier;

import org.anddev.andengine.entity.particle.Particle;
import org.anddev.andengine.entity.particle.modifier.BaseSingleValueSpanModifier;

public class RotationByModifier extends BaseSingleValueSpanModifier {
    public RotationByModifier(final float pFromRotation, final float pToRotation, final float pFromTime, final float pToTime) {
        super(pFromRotation, pToRotation, pFromTime, pToTime);
    }

    @Override
    protected void onSetInitialValue(final Particle pParticle, final float pRotation) {
        pParticle.setRotation(pRotation);
    }

    @Override
    protected void onSetValue(final Particle pParticle, final float pRotation) {
        // For example, rotation 10 with value 5 gives 15, then 20 on the next such update.
        pParticle.setRotation(pParticle.getRotation() + pRotation);
    }
}
