// Stand-in for the AndEngine GLES1 engine: spawns, updates and expires particles over time, no rendering.
package org.anddev.andengine.entity.particle;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.particle.emitter.IParticleEmitter;
import org.anddev.andengine.entity.particle.initializer.IParticleInitializer;
import org.anddev.andengine.entity.particle.modifier.IParticleModifier;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.util.MathUtils;

/**
 * Each update: live particles are updated and modified, dead ones dropped, then new ones spawned at
 * a rate (per second) between min and max, up to the maximum count. A new particle's top-left is the
 * emitter's position; initializers and modifiers then set it up.
 */
public class ParticleSystem extends Entity {
	private final IParticleEmitter mParticleEmitter;
	private final float mRateMinimum;
	private final float mRateMaximum;
	private final int mParticlesMaximum;
	private final TextureRegion mTextureRegion;
	private final ArrayList<Particle> mParticles = new ArrayList<Particle>();
	private final ArrayList<IParticleInitializer> mParticleInitializers = new ArrayList<IParticleInitializer>();
	private final ArrayList<IParticleModifier> mParticleModifiers = new ArrayList<IParticleModifier>();
	private final float[] mPosition = new float[2];
	private boolean mParticlesSpawnEnabled = true;
	private float mParticlesDueToSpawn;
	private int mSourceBlendFunction = GL10.GL_SRC_ALPHA;
	private int mDestinationBlendFunction = GL10.GL_ONE_MINUS_SRC_ALPHA;

	public ParticleSystem(final IParticleEmitter pParticleEmitter, final float pRateMinimum, final float pRateMaximum, final int pParticlesMaximum, final TextureRegion pTextureRegion) {
		super(0, 0);
		mParticleEmitter = pParticleEmitter;
		mRateMinimum = pRateMinimum;
		mRateMaximum = pRateMaximum;
		mParticlesMaximum = pParticlesMaximum;
		mTextureRegion = pTextureRegion;
	}

	public IParticleEmitter getParticleEmitter() { return mParticleEmitter; }
	public boolean isParticlesSpawnEnabled() { return mParticlesSpawnEnabled; }
	public void setParticlesSpawnEnabled(final boolean pEnabled) { mParticlesSpawnEnabled = pEnabled; }

	public int getParticleCount() {
		synchronized (mParticles) {
			return mParticles.size();
		}
	}

	public void setBlendFunction(final int pSourceBlendFunction, final int pDestinationBlendFunction) {
		mSourceBlendFunction = pSourceBlendFunction;
		mDestinationBlendFunction = pDestinationBlendFunction;
	}

	public void addParticleInitializer(final IParticleInitializer pInitializer) {
		synchronized (mParticleInitializers) {
			mParticleInitializers.add(pInitializer);
		}
	}

	public void removeParticleInitializer(final IParticleInitializer pInitializer) {
		synchronized (mParticleInitializers) {
			mParticleInitializers.remove(pInitializer);
		}
	}

	public void addParticleModifier(final IParticleModifier pModifier) {
		synchronized (mParticleModifiers) {
			mParticleModifiers.add(pModifier);
		}
	}

	public void removeParticleModifier(final IParticleModifier pModifier) {
		synchronized (mParticleModifiers) {
			mParticleModifiers.remove(pModifier);
		}
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);

		final IParticleModifier[] modifiers;
		synchronized (mParticleModifiers) {
			modifiers = mParticleModifiers.toArray(new IParticleModifier[mParticleModifiers.size()]);
		}
		final Particle[] particles;
		synchronized (mParticles) {
			particles = mParticles.toArray(new Particle[mParticles.size()]);
		}
		for (final Particle particle : particles) {
			particle.onUpdate(pSecondsElapsed);
			if (!particle.isDead()) {
				for (final IParticleModifier modifier : modifiers) {
					modifier.onUpdateParticle(particle);
				}
			}
			if (particle.isDead()) {
				synchronized (mParticles) {
					mParticles.remove(particle);
				}
			}
		}

		if (mParticlesSpawnEnabled) {
			mParticlesDueToSpawn += MathUtils.random(mRateMinimum, mRateMaximum) * pSecondsElapsed;
			final int count = (int) mParticlesDueToSpawn;
			// The whole whole-number count is taken off here even when the particle maximum stops
			// the loop below early, so spawns that did not fit are dropped. AndEngine's
			// ParticleSystem first caps the count at the free slots and keeps the unspawned rest
			// due for later frames.
			mParticlesDueToSpawn -= count;
			for (int i = 0; i < count && getParticleCount() < mParticlesMaximum; i++) {
				spawnParticle(modifiers);
			}
		}
	}

	private void spawnParticle(final IParticleModifier[] pModifiers) {
		mParticleEmitter.getPositionOffset(mPosition);
		// Each spawn builds a new Particle in this stub. AndEngine's ParticleSystem keeps a fixed
		// array of particles and reuses a dead one by resetting it and moving it to the new
		// position.
		final Particle particle = new Particle(mPosition[0], mPosition[1], mTextureRegion);
		particle.setParent(this);
		particle.setBlendFunction(mSourceBlendFunction, mDestinationBlendFunction);
		final IParticleInitializer[] initializers;
		synchronized (mParticleInitializers) {
			initializers = mParticleInitializers.toArray(new IParticleInitializer[mParticleInitializers.size()]);
		}
		for (final IParticleInitializer initializer : initializers) {
			initializer.onInitializeParticle(particle);
		}
		for (final IParticleModifier modifier : pModifiers) {
			modifier.onInitializeParticle(particle);
		}
		synchronized (mParticles) {
			mParticles.add(particle);
		}
	}

	@Override
	protected void onManagedDraw(final GL10 pGL, final Camera pCamera) {
		super.onManagedDraw(pGL, pCamera);
		final Particle[] particles;
		synchronized (mParticles) {
			particles = mParticles.toArray(new Particle[mParticles.size()]);
		}
		for (final Particle particle : particles) {
			particle.onDraw(pGL, pCamera);
		}
	}
}
