// Stand-in for the AndEngine GLES1 engine: changes a particle over its life, no rendering.
package org.anddev.andengine.entity.particle.modifier;

import org.anddev.andengine.entity.particle.Particle;
import org.anddev.andengine.entity.particle.initializer.IParticleInitializer;

/** onInitializeParticle sets the initial value; onUpdateParticle runs every update while alive. */
public interface IParticleModifier extends IParticleInitializer {
	void onUpdateParticle(Particle pParticle);
}
