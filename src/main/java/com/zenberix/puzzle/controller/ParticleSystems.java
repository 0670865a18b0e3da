/*
 * Two preconfigured AndEngine particle effects are built here: a tinted, additive glow at a point
 * and a field of drifting coloured lights over a rectangle. Each call loads its own 32×32 texture
 * atlas from an asset, adds particle initializers and modifiers, then runs 30 updates of 0.1 s.
 * That pre-run simulates 3 s, so the effect is already populated the first time it is drawn.
 */
package com.zenberix.puzzle.controller;

import com.zenberix.puzzle.activity.PuzzleGameActivity;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.entity.particle.Particle;
import org.anddev.andengine.entity.particle.ParticleSystem;
import org.anddev.andengine.entity.particle.emitter.IParticleEmitter;
import org.anddev.andengine.entity.particle.emitter.PointParticleEmitter;
import org.anddev.andengine.entity.particle.emitter.RectangleParticleEmitter;
import org.anddev.andengine.entity.particle.initializer.AccelerationInitializer;
import org.anddev.andengine.entity.particle.initializer.AlphaInitializer;
import org.anddev.andengine.entity.particle.initializer.ColorInitializer;
import org.anddev.andengine.entity.particle.initializer.IParticleInitializer;
import org.anddev.andengine.entity.particle.initializer.ScaleInitializer;
import org.anddev.andengine.entity.particle.initializer.VelocityInitializer;
import org.anddev.andengine.entity.particle.modifier.AlphaModifier;
import org.anddev.andengine.entity.particle.modifier.ColorModifier;
import org.anddev.andengine.entity.particle.modifier.ExpireModifier;
import org.anddev.andengine.entity.particle.modifier.IParticleModifier;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public final class ParticleSystems {
	
	/**
	 * Particles start white, shift to the given r, g, b colour during the first second, hold it,
	 * then fade to black and transparent between 2 s and 3 s.
	 */
	public static ParticleSystem getPower(final PuzzleGameActivity pGame, float r, float g, float b, float pX, float pY) {
		IParticleEmitter emitter = new PointParticleEmitter(pX, pY);
		// A new atlas is created on every call, so every returned system owns its own texture.
		final BitmapTextureAtlas texture = new BitmapTextureAtlas(32, 32, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(texture, pGame, "fire.png", 0, 0);
		pGame.getEngine().getTextureManager().loadTexture(texture);
		TextureRegion region = new TextureRegion(texture, 0, 0, 32, 32);
		// The rate is a steady 25 particles per second with a cap of 75. With the fixed 3 s
		// lifetime, 25 × 3 = 75, so the cap matches the steady-state population.
		ParticleSystem power = new ParticleSystem(emitter, 25, 25, 75, region.deepCopy()) {
			@Override
			public void onAttached() {
				// The texture is loaded again on attach and unloaded on detach, which ties it to
				// the system's place in the scene. It is also loaded above, before the system is
				// attached.
				super.onAttached();
				pGame.getEngine().getTextureManager().loadTexture(texture);
			}

			@Override
			public void onDetached() {
				super.onDetached();
				pGame.getEngine().getTextureManager().unloadTexture(texture);
			}
		};
		// A destination factor of GL_ONE gives additive blending, so overlapping particles
		// brighten each other.
		power.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
		
		List<IParticleInitializer> initializerList = new ArrayList<IParticleInitializer>();
		// Each particle gets a random velocity of up to ±20 on each axis and a random scale from
		// 0.05 to 2.
		VelocityInitializer velocityInit = new VelocityInitializer(-20f, 20f, -20f, 20f); 
		initializerList.add(velocityInit);
		ScaleInitializer scaleInit = new ScaleInitializer(0.05f, 2f);
		initializerList.add(scaleInit);
		for(IParticleInitializer pInit : initializerList) {
			power.addParticleInitializer(pInit);
		}
		
		
		List<IParticleModifier> modifierList = new ArrayList<IParticleModifier>();
		// Both bounds are 3, so every particle lives exactly 3 s.
		IParticleModifier expireModifier = new ExpireModifier(3, 3);
		modifierList.add(expireModifier);
		IParticleModifier alphaModifier = new AlphaModifier(1, 0, 2, 3);
		modifierList.add(alphaModifier);
		// The arguments are from/to pairs per channel, then a start and end time. This one runs
		// from white to (r, g, b) over 0 to 1 s, and the next runs from (r, g, b) to black over 2
		// to 3 s.
		IParticleModifier colorModifierIn = new ColorModifier(1, r, 1, g, 1, b, 0, 1);
		modifierList.add(colorModifierIn);
		IParticleModifier colorModifierOut = new ColorModifier(r, 0, g, 0, b, 0, 2, 3);
		modifierList.add(colorModifierOut);
		for(IParticleModifier pModif : modifierList) {
			power.addParticleModifier(pModif);
		}
		
		// 30 × 0.1 s = 3 s, which equals the particle lifetime, so the oldest particles are just
		// expiring when the system is returned.
		for(int i=0;i<30;i++) { power.onUpdate(0.1f); }
		
		return power;
	}

	public static ParticleSystem getLightsBackground(final PuzzleGameActivity pGame, float pX, float pY, final float pWidth, final float pHeight) {
		// pWidth and pHeight set both the emitter area and the kill bounds in the expire modifier
		// below.
		IParticleEmitter emitter = new RectangleParticleEmitter(pX, pY, pWidth, pHeight);
		BitmapTextureAtlas texture = new BitmapTextureAtlas(32, 32, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(texture, pGame, "light.png", 0, 0);
		pGame.getEngine().getTextureManager().loadTexture(texture);
		TextureRegion region = new TextureRegion(texture, 0, 0, 32, 32);
		// 50 particles per second with a cap of 150, again rate × 3 s lifetime.
		ParticleSystem particleSystem = new ParticleSystem(emitter, 50, 50, 150, region.deepCopy());
		// Ordinary alpha blending is used here, unlike the additive glow.
		particleSystem.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		List<IParticleInitializer> initializerList = new ArrayList<IParticleInitializer>();
		VelocityInitializer velocityInit = new VelocityInitializer(-75f, 75f, -75f, 75f); 
		initializerList.add(velocityInit);
		// Particles spawn fully transparent. The first AlphaModifier fades them in over 0 to 1 s,
		// and the second fades them out over 2 to 3 s.
		AlphaInitializer alphaInit = new AlphaInitializer(0f, 0f);
		initializerList.add(alphaInit);
		ScaleInitializer scaleInit = new ScaleInitializer(0.2f, 1f);
		initializerList.add(scaleInit);
		AccelerationInitializer accelInit = new AccelerationInitializer(-2, 2, -2, 2);
		initializerList.add(accelInit);
		// Each colour channel is chosen at random in 0 to 1, so every light gets an arbitrary
		// colour.
		ColorInitializer colorInit = new ColorInitializer(0, 1, 0, 1, 0, 1);
		initializerList.add(colorInit);
		for(IParticleInitializer pInit : initializerList) {
			particleSystem.addParticleInitializer(pInit);
		}
		
		List<IParticleModifier> modifierList = new ArrayList<IParticleModifier>();
		IParticleModifier expireModifier = new ExpireModifier(3) {
			@Override
			public void onUpdateParticle(Particle pParticle) {
				// A particle whose position falls outside 0 to pWidth or 0 to pHeight is killed
				// before its lifetime runs out.
				if (pParticle.getX() < 0 || pParticle.getY() < 0 || pParticle.getX() > pWidth || pParticle.getY() > pHeight) {
					pParticle.setDead(true);
				}
			    // The super call still applies the normal 3 s expiry to particles that stay inside
			    // the bounds.
			    super.onUpdateParticle(pParticle);
			}
		};
		modifierList.add(expireModifier);
		IParticleModifier alphaModifier = new AlphaModifier(0, 1, 0, 1);
		modifierList.add(alphaModifier);
		IParticleModifier alphaModifier2 = new AlphaModifier(1, 0, 2, 3);
		modifierList.add(alphaModifier2);
		for(IParticleModifier pModif : modifierList) {
			particleSystem.addParticleModifier(pModif);
		}
		
		// The same 3 s pre-run as the glow effect, so the field starts out already filled.
		for(int i=0;i<30;i++) { particleSystem.onUpdate(0.1f); }
		
		return particleSystem;
	}
	
}
