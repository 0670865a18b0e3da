/*
 * Moves each new particle up and left by half its size, so its spawn point becomes its centre;
 * width 32 at x 100 gives x 84.
 */
package com.zenberix.aeexp.particle.initializer;

import org.anddev.andengine.entity.particle.Particle;
import org.anddev.andengine.entity.particle.initializer.IParticleInitializer;

/**
 * Make the particles centred
 * 
 */
public class CenteringInitializer implements IParticleInitializer {

    @Override
    public void onInitializeParticle(Particle pParticle) {

        pParticle.setPosition(pParticle.getX() - pParticle.getWidth() / 2.0f, pParticle.getY() - pParticle.getHeight() / 2.0f);
    }

}
