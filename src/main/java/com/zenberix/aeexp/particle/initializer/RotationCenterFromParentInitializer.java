/*
 * Sets each new particle's rotation centre from a point in parent coordinates that is picked from
 * the constructor's ranges, mapped into the particle's local space and then shifted back by half
 * the particle's size.
 */
package com.zenberix.aeexp.particle.initializer;

import org.anddev.andengine.entity.particle.Particle;
import org.anddev.andengine.entity.particle.initializer.BaseDoubleValueInitializer;

public class RotationCenterFromParentInitializer extends BaseDoubleValueInitializer {

    public RotationCenterFromParentInitializer(final float pMinrotationCenterX, final float pMaxrotationCenterX, final float pMinrotationCenterY, final float pMaxrotationCenterY) {
        super(pMinrotationCenterX, pMaxrotationCenterX, pMinrotationCenterY, pMaxrotationCenterY);
    }

    @Override
    protected void onInitializeParticle(final Particle pParticle, final float pRotationCenterX, final float pRotationCenterY) {
        final float[] rotationCenter = {pRotationCenterX, pRotationCenterY};
		// transform writes its result back into the same array, so the array is read only after
		// this call.
		pParticle.getParentToLocalTransformation().transform(rotationCenter);
        pParticle.setRotationCenter(rotationCenter[0] - pParticle.getWidth() / 2, rotationCenter[1] - pParticle.getHeight() / 2);
    }
}
