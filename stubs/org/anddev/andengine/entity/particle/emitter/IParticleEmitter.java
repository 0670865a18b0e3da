// Stand-in for the AndEngine GLES1 engine: where particles appear, no rendering.
package org.anddev.andengine.entity.particle.emitter;

public interface IParticleEmitter {
	/** Writes the spawn position (x, y) of the next particle into pOffset. */
	void getPositionOffset(float[] pOffset);
}
