/*
 * Sets each new particle's rotation centre to its own middle plus X and Y offsets, which the base
 * class takes from the constructor's ranges.
 */
package com.zenberix.aeexp.particle.initializer;

import org.anddev.andengine.entity.particle.Particle;
import org.anddev.andengine.entity.particle.initializer.BaseDoubleValueInitializer;

public class RotationCenterByInitializer extends BaseDoubleValueInitializer {

    public RotationCenterByInitializer(final float pMinrotationCenterX, final float pMaxrotationCenterX, final float pMinrotationCenterY, final float pMaxrotationCenterY) {
        super(pMinrotationCenterX, pMaxrotationCenterX, pMinrotationCenterY, pMaxrotationCenterY);
    }

    @Override
    protected void onInitializeParticle(final Particle pParticle, final float pRotationCenterX, final float pRotationCenterY) {
        // The offsets are relative to the middle, so a 20×10 particle with offsets (3, -2) rotates
        // about (13, 3).
        pParticle.setRotationCenter(pParticle.getWidth() / 2 + pRotationCenterX,pParticle.getHeight() / 2 + pRotationCenterY);
    }
}
