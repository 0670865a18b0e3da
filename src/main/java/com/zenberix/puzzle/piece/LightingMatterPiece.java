/*
 * Runs a puzzle piece with glowing lights that travel around its outline. On each update,
 * onManagedUpdate advances every light along its current path and wraps it at the path ends. It
 * moves lights that are off the outline onto the outer or an inner path, then checks pairs of
 * lights for contact. Same-direction lights merge by hiding one. Opposite-direction lights set off
 * a single explosion that removes this piece and drops its initial pieces back into the scene.
 * createdFrom(aPiece) creates the light, and createdFrom(main, slave) carries lights over from
 * both joined pieces.
 */
package com.zenberix.puzzle.piece;

import android.graphics.PathMeasure;

import com.zenberix.aeexp.modifier.DisappearModifier;
import com.zenberix.aeexp.particle.initializer.CenteringInitializer;
import com.zenberix.puzzle.GameSoundsManager;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.animation.GameAnimation;
import com.zenberix.puzzle.component.ImageWrapper;
import com.zenberix.puzzle.path.BiggerPath;
import com.zenberix.puzzle.scene.GameScene;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.particle.ParticleSystem;
import org.anddev.andengine.entity.particle.emitter.PointParticleEmitter;
import org.anddev.andengine.entity.particle.initializer.AlphaInitializer;
import org.anddev.andengine.entity.particle.initializer.ColorInitializer;
import org.anddev.andengine.entity.particle.initializer.ScaleInitializer;
import org.anddev.andengine.entity.particle.initializer.VelocityInitializer;
import org.anddev.andengine.entity.particle.modifier.AlphaModifier;
import org.anddev.andengine.entity.particle.modifier.ColorModifier;
import org.anddev.andengine.entity.particle.modifier.ExpireModifier;
import org.anddev.andengine.entity.particle.modifier.ScaleModifier;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.modifier.IModifier;

public class LightingMatterPiece extends Piece {
	/**
	 * The outer outline of the piece's path. New and reattached lights start on it, and lights are
	 * moved back onto it whenever their position lies on it.
	 */
	protected BiggerPath mOutterPath;

	/**
	 * Per-light state. The position along the path is time * lightVelocity. The sign of
	 * lightTimeMul sets the direction, and a light with inner set stays on its inner path.
	 */
	protected class LightProps {
		float[] lightPos;
		float time;
		AnimatedSprite lightSprite;
		float lightVelocity;
		PathMeasure pathMeasure;
		BiggerPath path;
		float lightTimeMul;
		boolean merging;
		boolean inner;
	}

	/**
	 * The pieces this piece was built from. After an explosion they are put back into the scene.
	 */
	private List<Piece> initialPieces = new ArrayList<Piece>(); 

	/**
	 * Set by the first explosion. Later contacts cannot explode again, and onAttached no longer
	 * reattaches lights.
	 */
	private boolean exploding;

	private Sound soundExplosion = GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_EXPLOSION);

	/**
	 * The merging flag copied into each light that createdFrom(aPiece) creates.
	 */
	private boolean merging;

	private boolean no_lights;

	private boolean turnToWhoIsPieceEnable;

	protected List<LightProps> lights = new ArrayList<LightProps>();
	/**
	 * The multiplier copied into new lights. Its sign sets both the direction and the colour of
	 * the light.
	 */
	private float lightTimeMul;

	public LightingMatterPiece(final float pX, final float pY, DNA dna, final ImageWrapper pImageWrapper, PuzzleGameActivity game, PieceCreationParams creationParams, List<Piece> initialPieces) {
		super(pX, pY, dna, pImageWrapper, game, creationParams);

		// If nothing has set a multiplier by this point, use 1 so the light moves forward at
		// normal speed.
		if (lightTimeMul == 0.0f) 
			lightTimeMul = 1.0f;

		// A compound DNA keeps every initial piece whose DNA is in the compound list. A single DNA
		// keeps only the first piece whose DNA is equal.
		if(dna.isACompoundedDNA()) {
			for(Piece p:initialPieces) {
				if(dna.getCompoundDNAs().contains(p.getDNA())) {
					this.initialPieces.add(p);
				}
			}
		} else {
			for(Piece p:initialPieces)
				if(dna.equals(p.getDNA())) {
					this.initialPieces.add(p);
					break;
				}
		}
		mOutterPath = getImageWrapper().getPath().getOuterPath();
	}

	@Override
	protected void applyCreationProperties(PieceCreationParams creationParams) {
		super.applyCreationProperties(creationParams);

		// A value that fails to parse prints its stack trace and leaves the field unchanged.
		// Boolean.valueOf never throws and returns false for any text other than "true", ignoring
		// case.
		if(creationParams.creationProperties.containsKey("light_mul")) {
			try {
				lightTimeMul = Float.valueOf(creationParams.creationProperties.getProperty("light_mul"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(creationParams.creationProperties.containsKey("merging")) {
			try {
				merging = Boolean.valueOf(creationParams.creationProperties.getProperty("merging"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(creationParams.creationProperties.containsKey("no_lights")) {
			try {
				no_lights = Boolean.valueOf(creationParams.creationProperties.getProperty("no_lights"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getPriority() {
		return 40;
	}

	@Override
	public Class getDefaultJoinClass() {
		return LightingMatterPiece.class;
	}

	@Override
	public void onAttached() {
		// Inside another piece there are no lights to restore, so only the base attach runs.
		if(getParent() instanceof Piece)
			super.onAttached();
		else {
			if (!exploding) {
				for (LightProps light:lights) {
					// Restores any light sprite that was moved to another parent and restarts it
					// at the beginning of the outer path. Already attached lights keep their
					// place.
					if (light.lightSprite.getParent() != this) {
						light.lightSprite.detachSelf();
						light.lightSprite.setVisible(true);
						attachChild(light.lightSprite);

						light.time = 0;
						light.path = mOutterPath;
						light.pathMeasure = light.path.getPathMeasure();
					}
				}
				super.onAttached();
			}

		}
	}

	@Override
	protected void onManagedUpdate(float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);

		if (!isFreed()) {

			// When the game has finished, lights are only hidden. They no longer move or collide.
			if (game.isGameFinished()) {  
				for (LightProps light:lights) {
					light.lightSprite.setVisible(false);
				}
			} else {

				for (LightProps light:lights) {

					light.time += pSecondsElapsed * light.lightTimeMul;
					// With a negative multiplier, time drops below zero, so one full loop time
					// (length / velocity) is added. For example, with length 400 and velocity 100
					// a loop takes 4 s, so -0.5 becomes 3.5.
					if (light.time < 0) {
						light.time += light.pathMeasure.getLength() / light.lightVelocity;
					}

					float distance = light.time * light.lightVelocity;
					// This wraps past the path end once. For example, time 4.2 gives distance 420
					// on a path of length 400, which becomes distance 20 and time 0.2.
					if (distance > light.pathMeasure.getLength()) {
						distance -= light.pathMeasure.getLength();
						light.time = distance / light.lightVelocity;
					} 

					light.pathMeasure.getPosTan(distance, light.lightPos, null);
					
					// The or-chain short-circuits. Only a light that is on neither the outer path
					// nor an inner one is tested for the outer path, and the inner paths are
					// searched only if that test fails.
					if (light.path == mOutterPath || light.inner || doLightOverOutterPath(light)) {
					} else {
						doLightOverInnerPath(light);
					}

					// Centres the sprite on the light position.
					light.lightSprite.setPosition(light.lightPos[0] - light.lightSprite.getWidth() / 2, light.lightPos[1] - light.lightSprite.getHeight() / 2);
					
					for (LightProps aLight:lights) {
						if (aLight != light) {
							// Lights within 5 units of each other collide. Only the first such
							// partner is handled per light in each update.
							if (MathUtils.distance(light.lightPos[0], light.lightPos[1], aLight.lightPos[0], aLight.lightPos[1]) < 5) {
								// A positive product means both lights move the same way. Opposite
								// signs, or a zero multiplier, lead to an explosion.
								if (aLight.lightTimeMul * light.lightTimeMul > 0) {
									merge(light, aLight);
								} else {
									explode(light, aLight);
								}
								break;
							}
						}
					}
					

				}
			}

		}
	}

	private void merge(LightProps light1, LightProps light2) {
		// A merge hides one light only when exactly one of the pair has the merging flag. The
		// light with the smaller absolute multiplier is hidden, and on a tie the light with the
		// merging flag is hidden.
		if (light1.merging ^ light2.merging) {
			if (Math.abs(light1.lightTimeMul) > Math.abs(light2.lightTimeMul)
					|| (Math.abs(light1.lightTimeMul) == Math.abs(light2.lightTimeMul) && light2.merging)) {
				light2.lightSprite.setVisible(false);
			} else {
				light1.lightSprite.setVisible(false);
			}
		}
	}

	private void explode(LightProps light1, LightProps light2) {
		if (!exploding) {
			// Hidden lights, such as those hidden by a merge, never trigger an explosion.
			if (light1.lightSprite.isVisible() && light2.lightSprite.isVisible()) {
				exploding = true;
				light1.lightSprite.setVisible(false);
				light2.lightSprite.setVisible(false);

				soundExplosion.play();

				// The piece diagonal sets both the particle speed range and the peak particle
				// size.
				final float diagonal = (float) Math.sqrt((mWidth * mWidth + mHeight * mHeight));
				// clone keeps a copy separate from the returned array. The emitter uses scene
				// coordinates because the particle system is attached to the parent, not to this
				// piece.
				final float[] scenePos = convertLocalToSceneCoordinates(light1.lightPos[0], light1.lightPos[1]).clone();

				TextureRegion newRegion = GameTexturesManager.getDefLibrary().get(GameTexturesManager.ICON_PARTICLE_FIRE).deepCopy();

				final ParticleSystem explosion = new ParticleSystem(
						new PointParticleEmitter(scenePos[0], scenePos[1]), // particle emitter position
						15, // particle spawn rate minimum
						20, // particle spawn rate maximum
						40,             // spawn amount max
						newRegion);
				explosion.setZIndex(1500);

				explosion.addParticleInitializer(new ColorInitializer(1.0f, 1.0f, 1.0f));
				explosion.addParticleInitializer(new AlphaInitializer(1.0f));

				// Additive blending, so overlapping particles brighten.
				explosion.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
				explosion.addParticleInitializer(new VelocityInitializer(-diagonal / 2, diagonal / 2, -diagonal / 2, diagonal / 2));
				// Each particle starts 4 units wide, whatever the texture width.
				explosion.addParticleInitializer(new ScaleInitializer(4.0f / newRegion.getWidth(), 4.0f / newRegion.getWidth()));      
				explosion.addParticleInitializer(new CenteringInitializer());

				// The size grows from 4 units to 4 * diagonal over the first 0.5 s and shrinks
				// back between 1.7 s and 2 s, when the particle expires.
				explosion.addParticleModifier(new ScaleModifier(4.0f / newRegion.getWidth(), 4.0f * diagonal / newRegion.getWidth(), 0, 0.5f));
				explosion.addParticleModifier(new ScaleModifier(4.0f * diagonal / newRegion.getWidth(), 4.0f / newRegion.getWidth(), 1.7f, 2));
				// The blue channel fades from 1 to 0.7 over the first second and to 0.2 over the
				// second, while alpha falls from 1 to 0.5 and then to 0.
				explosion.addParticleModifier(new ColorModifier(1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.7f, 0, 1));
				explosion.addParticleModifier(new ColorModifier(1.0f, 1.0f, 1.0f, 1.0f, 0.7f, 0.2f, 1, 2));
				explosion.addParticleModifier(new AlphaModifier(1.0f, 0.5f, 0, 1));
				explosion.addParticleModifier(new AlphaModifier(0.5f, 0.0f, 1, 2));
				explosion.addParticleModifier(new ExpireModifier(2, 2));        

				// Stops spawning after 1 s. The modifier is registered on the parent because this
				// piece is about to be removed.
				IEntityModifier stopSpawnDelay = new DelayModifier(1);
				stopSpawnDelay.setRemoveWhenFinished(true);
				stopSpawnDelay.addModifierListener(new IModifier.IModifierListener<IEntity>() {

					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
					}

					@Override
					public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
						explosion.setParticlesSpawnEnabled(false);
					}
				});


				getParent().registerEntityModifier(stopSpawnDelay);
				getParent().attachChild(explosion);

				// Detaches the particle system after 4 s, on the update thread, so the 2 s
				// particles have finished by then.
				IEntityModifier detachDelay = new DelayModifier(4);
				detachDelay.setRemoveWhenFinished(true);
				detachDelay.addModifierListener(new IModifier.IModifierListener<IEntity>() {

					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier,
							IEntity pItem) {
					}

					@Override
					public void onModifierFinished(IModifier<IEntity> pModifier,
							IEntity pItem) {

						game.runOnUpdateThread(new Runnable() {

							@Override
							public void run() {
								explosion.detachSelf();
							}
						});

					}
				});
				getParent().registerEntityModifier(detachDelay);

				setDrawBevel(false);
				setDrawShadow(false);

				DisappearModifier disappearModifier = new DisappearModifier(0.3f);
				disappearModifier.setRemoveWhenFinished(true);
				disappearModifier.addModifierListener(new IModifier.IModifierListener<IEntity>() {

					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier,
							IEntity pItem) {
					}

					@Override
					public void onModifierFinished(
							IModifier<IEntity> pModifier, IEntity pItem) {
						game.runOnUpdateThread(new Runnable() {

							@Override
							public void run() {
								// Reads the parent before removePiece, which expects the parent to
								// be the game scene.
								GameScene scene = ((GameScene)getParent());
								scene.removePiece(LightingMatterPiece.this);

								for (int i=0; i<initialPieces.size(); i++) {
									Piece aPiece = initialPieces.get(i);

									Piece pieceToAttach = aPiece;

									// Only plain Piece instances are turned into WhoIsPiece, and
									// only when the flag is on. The junctions that this piece
									// saved are first restored and attached back to it.
									if (pieceToAttach.getClass().equals(Piece.class) && isTurnToWhoIsPieceEnable()) {
										for (Junction junction:aPiece.getJunctions()) {
											if (junction.wasSavedBy(aPiece)) {
												junction.restorePositions();
												if (junction.getParent() != aPiece) {
													if (junction.hasParent())
														junction.detachSelf();

													aPiece.attachChild(junction);
												}
											}
										}
										aPiece.lock();
										pieceToAttach = game.getGameAware().createPiece(aPiece.getImageWrapper().getPath(), aPiece.getDNA(), new PieceCreationParams(WhoIsPiece.class));
										pieceToAttach.createdFrom(aPiece);
									}

									// Staggers the drops over one second after a 3 s delay. With
									// four pieces the delays are 3, 3.25, 3.5 and 3.75.
									float subDelay = i * 1f / initialPieces.size();
									float delay = 3 + subDelay;

									// The start position is random within the camera, extended
									// left and up by the piece's larger side, so a piece may begin
									// just off screen.
									float x = MathUtils.random(game.getEngine().getCamera().getMinX() - Math.max(pieceToAttach.getWidth(), pieceToAttach.getHeight()), game.getEngine().getCamera().getMaxX());
									float y = MathUtils.random(game.getEngine().getCamera().getMinY() - Math.max(pieceToAttach.getWidth(), pieceToAttach.getHeight()), game.getEngine().getCamera().getMaxY());
									GameAnimation.createHighFallAnimation(pieceToAttach, 1, delay, game, x, y);

									pieceToAttach.getDNA().clear();

									scene.insertPiece(pieceToAttach);
								}

								// Frees this piece only after every initial piece has been
								// reinserted.
								free();

							}
						});
					}
				});
				registerEntityModifier(disappearModifier);
			}

		}
	}


	@Override
	public void createdFrom(final Piece aPiece) {
		super.createdFrom(aPiece);

		if (!no_lights) {
			LightProps l = new LightProps();

			l.lightSprite = new AnimatedSprite(0, 0, GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ANIMATION_LIGHT));
			attachChild(l.lightSprite);
			// Makes the sprite 40% of the piece's smaller side. For a 100x150 piece and a 64-wide
			// sprite, the scale is 100 / 64 / 2.5 = 0.625, about 40 units.
			float lightScale = Math.min(getWidth(), getHeight()) / l.lightSprite.getWidth() / 2.5f;
			l.lightSprite.setScale(lightScale);
			// Twelve frames of 100 ms: frames 1 to 6, then 4 to 6 three more times. A loop count
			// of -1 repeats it without end.
			l.lightSprite.animate(new long[] {100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100}, new int[] {1,2,3,4,5,6,4,5,6,4,5,6}, -1);
			// Backward lights are blue and unflipped. Forward lights, and lights with a zero
			// multiplier, are red and flipped.
			if(lightTimeMul < 0)
			{
				l.lightSprite.setColor(0, 0, 1);
				l.lightSprite.setFlippedHorizontal(false);
			}
			else
			{
				l.lightSprite.setColor(1, 0, 0);
				l.lightSprite.setFlippedHorizontal(true);
			}

			l.lightPos = new float[] {0, 0};
			// The speed is the smaller side per second, so a 100x150 piece moves its light 100
			// units each second.
			l.lightVelocity = Math.min(getWidth(), getHeight());
			l.path = mOutterPath;
			l.pathMeasure = l.path.getPathMeasure();
			l.lightTimeMul = lightTimeMul;
			l.time = 0;
			l.merging = merging;
			lights.add(l);
		}
	}

	/**
	 * distanceOverPath returns -1 when the point is not on the path. Otherwise the offset becomes
	 * the time at the current velocity, and the light moves onto the outer path.
	 */
	private boolean doLightOverOutterPath(LightProps light) {
		float lightOffset = mOutterPath.distanceOverPath(light.lightPos[0], light.lightPos[1]);
		if (lightOffset != -1) {
			light.time = lightOffset / light.lightVelocity;
			light.path = mOutterPath;
			light.pathMeasure = mOutterPath.getPathMeasure();
			return true;
		}
		return false;
	}

	private boolean doLightOverInnerPath(LightProps light) {
		for (BiggerPath path:getImageWrapper().getPath().getInnerPaths()) {
			float lightOffset = path.distanceOverPath(light.lightPos[0], light.lightPos[1]);
			if (lightOffset != -1) {
				light.time = lightOffset / light.lightVelocity;
				light.path = path;
				light.pathMeasure = path.getPathMeasure();
				// Marks the light as inner so later updates leave it on this path and skip the
				// outer-path check.
				light.inner = true;
				return true;
			}
		}
		return false;
	}

	private void addLightsFromPiece(LightingMatterPiece piece) {
		for (LightProps light:piece.lights) {
			// The difference between the two piece rectangles converts the source piece's local
			// coordinates into this piece's. A source left edge of 120 against this left edge of
			// 20 gives an xOffset of 100.
			float xOffset = piece.getImageWrapper().getPath().getPieceRect().left - getImageWrapper().getPath().getPieceRect().left;
			float yOffset = piece.getImageWrapper().getPath().getPieceRect().top - getImageWrapper().getPath().getPieceRect().top;
			
			float distance = light.time * light.lightVelocity;
			light.pathMeasure.getPosTan(distance, light.lightPos, null);
			
			light.lightPos[0] += xOffset;
			light.lightPos[1] += yOffset;
			// A light whose shifted position lies on none of this piece's paths keeps moving on a
			// shifted copy of its old path. Each update then retries the outer path.
			if (!doLightOverOutterPath(light) && !doLightOverInnerPath(light)) {
				light.path = new BiggerPath(light.path);
				light.path.offset(xOffset, yOffset);
				light.pathMeasure = light.path.getPathMeasure();
			}
			
			if (light.lightSprite.hasParent()) {
				light.lightSprite.detachSelf();
			}
			attachChild(light.lightSprite);
			// The same LightProps objects are reused rather than copied, so the source piece's
			// list still refers to them.
			lights.add(light);
		}
	}

	@Override
	public void createdFrom(Piece mainPiece, Piece slavePiece) {
		// Collects lights from the main piece first, then from the slave piece.
		super.createdFrom(mainPiece, slavePiece);
		
		if (mainPiece instanceof LightingMatterPiece) {
			addLightsFromPiece((LightingMatterPiece)mainPiece);
		}
		
		if (slavePiece instanceof LightingMatterPiece) {
			addLightsFromPiece((LightingMatterPiece)slavePiece);
		}	
		
	}
	
	/**
	 * Read during an explosion to decide whether plain initial pieces come back as WhoIsPiece.
	 */
	public void setTurnToWhoIsPieceEnable(boolean turnToWhoIsPiece) {
		this.turnToWhoIsPieceEnable = turnToWhoIsPiece;
	}
	
	public boolean isTurnToWhoIsPieceEnable() {
		return turnToWhoIsPieceEnable;
	}
}
