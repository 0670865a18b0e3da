/*
 * Runs a fuse on a puzzle piece: a flame sprite travels along the piece's outer outline at a speed
 * chosen so that one lap takes flameTime seconds. When the flame gets back near its start point
 * (boomPoint), the TNT sprite animates, the piece explodes in fire particles and is removed, and
 * the pieces it was built from fall back into the scene. The createdFrom overloads arm the fuse,
 * and a join with another bomb carries that bomb's flame position over to the new outline.
 * cancelPower defuses the bomb through deactivateBomb, which shows a smoke effect and, in campaign
 * games, adds points. onManagedUpdate moves the flame each frame while bombActivated is true.
 */
package com.zenberix.puzzle.piece;

import android.graphics.PathMeasure;

import com.zenberix.aeexp.modifier.AppearModifier;
import com.zenberix.aeexp.modifier.DisappearModifier;
import com.zenberix.aeexp.particle.initializer.CenteringInitializer;
import com.zenberix.puzzle.GameSoundsManager;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.animation.GameAnimation;
import com.zenberix.puzzle.component.ImageWrapper;
import com.zenberix.puzzle.gameaware.campaign.SimpleCampaignGameAware;
import com.zenberix.puzzle.scene.GameScene;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;
import org.anddev.andengine.entity.particle.ParticleSystem;
import org.anddev.andengine.entity.particle.emitter.PointParticleEmitter;
import org.anddev.andengine.entity.particle.initializer.AlphaInitializer;
import org.anddev.andengine.entity.particle.initializer.ColorInitializer;
import org.anddev.andengine.entity.particle.initializer.RotationInitializer;
import org.anddev.andengine.entity.particle.initializer.ScaleInitializer;
import org.anddev.andengine.entity.particle.initializer.VelocityInitializer;
import org.anddev.andengine.entity.particle.modifier.AlphaModifier;
import org.anddev.andengine.entity.particle.modifier.ColorModifier;
import org.anddev.andengine.entity.particle.modifier.ExpireModifier;
import org.anddev.andengine.entity.particle.modifier.ScaleModifier;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.modifier.IModifier;

public class BombPiece extends Piece implements ICancelablePower
{
	/**
	 * Measures the piece's outer outline; flame positions are arc lengths along it, in piece-local
	 * coordinates.
	 */
	private PathMeasure pathMeasure;
	/**
	 * Outline pixels per second, set in createdFrom as path length divided by flameTime or copied
	 * from the source bomb.
	 */
	private float flameVelocity;
	/**
	 * Current flame point in piece-local coordinates, rewritten in place by getPosTan.
	 */
	private float[] flamePos;
	/**
	 * Outline point at arc length 0, where the flame starts and where the explosion is checked
	 * for.
	 */
	private float[] boomPoint;
	/**
	 * Seconds into the current lap; wrapped back when the flame passes the end of the outline.
	 */
	private float time;
	private AnimatedSprite flameSprite;
	private AnimatedSprite tntSprite;
	/**
	 * Pieces that reappear through fall animations after the explosion.
	 */
	private List<Piece> initialPieces = new ArrayList<Piece>();
	private boolean bombActivated;
	/**
	 * Static, so once the join hint counts as shown, no bomb piece shows it again.
	 */
	private static boolean joinHintShown = false;
	private IUpdateHandler soundHandler;
	private Sound soundExplosion;
	private Sound soundSpark;
	private float flameTime;
	/**
	 * True from cancelPower until the TNT fade-out ends.
	 */
	private boolean cancelAnimationRunning;

	public BombPiece(final float pX, final float pY, DNA dna, ImageWrapper pImageWrapper, PuzzleGameActivity puzzleGameActivity, PieceCreationParams creationParams, List<Piece> initialPieces)
	{
		super(pX, pY, dna, pImageWrapper, puzzleGameActivity, creationParams);

		soundExplosion = GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_EXPLOSION);
		soundSpark = GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_SPARK);


		// A flameTime still at zero falls back to 30.99 seconds per lap. flameVelocity is later
		// derived by dividing by it, so it must not stay zero.
		if (this.flameTime == 0f)
		{
			this.flameTime = 30.99f;
		}

		// A compound piece keeps every initial piece whose DNA is in its compound list. A simple
		// piece keeps only the first piece whose DNA equals its own.
		if (dna.isACompoundedDNA())
		{
			for (Piece piece : initialPieces)
			{
				if (dna.getCompoundDNAs().contains(piece.getDNA()))
				{
					this.initialPieces.add(piece);
				}
			}
		}
		else
		{
			for (Piece piece : initialPieces)
			{
				if (dna.equals(piece.getDNA()))
				{
					this.initialPieces.add(piece);
					break;
				}
			}
		}

		bombActivated = true;

		pathMeasure = new PathMeasure(getImageWrapper().getPath().getOuterPath(), false);

		// The tiled region is deep-copied so that this sprite's frame changes do not affect other
		// sprites that use the shared region.
		flameSprite = new AnimatedSprite(0, 0, GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ANIMATION_FLAME).deepCopy());
		flameSprite.animate(5);
		attachChild(flameSprite);

		tntSprite = new AnimatedSprite(0, 0, GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ANIMATION_TNT).deepCopy());
		attachChild(tntSprite);

		flamePos = new float[] { 0, 0 };
		boomPoint = new float[] { 0, 0 };

	}

	@Override
	protected void applyCreationProperties(PieceCreationParams creationParams)
	{
		super.applyCreationProperties(creationParams);
		
		// A flame_time value that cannot be parsed only prints a stack trace and leaves flameTime
		// as it was.
		if (creationParams.creationProperties.containsKey("flame_time"))
		{
			try
			{
				this.flameTime = Float.valueOf(creationParams.creationProperties.getProperty("flame_time"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
				
		}
	}
	
	@Override
	public void checkHints(String shownHints)
	{
		// The hint id is matched as a substring of shownHints, written as its decimal string.
		if (shownHints.contains(String.valueOf(R.string.pHint5)))
		{
			joinHintShown = true;
		}
		super.checkHints(shownHints);		
	}

	@Override
	public void inheritedHint(PieceHint hint)
	{
		// Attaches the join hint to this piece so that it moves with the bomb; cancelPower and the
		// two-argument createdFrom check for that parent before ending it.
		if (hint.getHintId() == R.string.pHint5)
		{
			attachChild(hint);
		}
		super.inheritedHint(hint);
	}

	public int getPriority()
	{
		return 40;
	}

	@SuppressWarnings("unchecked")
	public Class getDefaultJoinClass()
	{
		// While the fuse is live, joins involving this piece produce a BombPiece so the fuse
		// carries over. After it is defused, the default join class applies.
		return isPowerCanceled() ? super.getDefaultJoinClass() : BombPiece.class;
	}

	public boolean isPowerCanceled()
	{
		return !bombActivated;
	}

	public void cancelPower()
	{
		cancelAnimationRunning = true;
		PieceHint hint = getHint();
		// Only a join hint owned by this piece is ended, so a hint attached elsewhere is left
		// alone.
		if (hint != null && hint.getHintId() == R.string.pHint5 && hint.getParent() == this)
		{
			hint.terminate(false);
		}
		deactivateBomb();
	}

	@Override
	protected void onManagedUpdate(float pSecondsElapsed)
	{
		super.onManagedUpdate(pSecondsElapsed);

		if (bombActivated)
		{
			time += pSecondsElapsed;

			// The flame stops moving once the TNT explosion animation has started.
			if (flameSprite.isVisible() && !tntSprite.isAnimationRunning())
			{

				float length = time * flameVelocity;
				// Wraps only once per frame. For example, with a 300 px outline and a 30 s lap (10
				// px/s), time 31 gives length 310, which wraps to 10, and time becomes 1.
				if (length > pathMeasure.getLength())
				{
					length = length - pathMeasure.getLength();
					time = length / flameVelocity;
				}
				float[] prePos = flamePos.clone();
				pathMeasure.getPosTan(length, flamePos, null);

				flameSprite.setPosition(flamePos[0] - flameSprite.getWidth() / 2, flamePos[1] - flameSprite.getHeight() / 2);

				// correct rotation. As the returned zero angle (not rotation)
				// in getPosTan is at left, we will correct calculating the
				// angle manually taking up as the zero angle.
				float dx = flamePos[0] - prePos[0];
				// The angle comes from the movement since the last frame, in screen coordinates
				// with y pointing down. Moving down gives 0, up gives 180, right gives -90, and
				// down-right at 45 degrees gives -45.
				float dy = flamePos[1] - prePos[1];
				float angle = 0;
				if (dy != 0)
				{
					angle = (float) (180 * (1 - Math.signum(dy)) / 2 - Math.toDegrees(Math.atan(dx / dy)));
				}
				else
				{
					angle = -90 * Math.signum(dx);
				}
				// This overrides the result above for purely vertical movement. With no movement
				// at all it gives 90.
				if (dx == 0)
				{
					angle = 180 * (1 - Math.signum(dy)) / 2;
				}
				flameSprite.setRotation(angle);
			}

			// Check time to explosion. When it's very close, check the
			// spotflame position to activate the explosion.
			// Perhaps it's more efficient to check if spotflame is a certain
			// distance from center BUT in this very moment we can use the flame
			// algorithm to avoid slightly distance.
			if (time > 5f && MathUtils.distance(flamePos[0], flamePos[1], boomPoint[0], boomPoint[1]) < 5f)
			{
				explode();
			}
		}

	}

	private void explode()
	{
		// Repeated calls during the TNT animation, or while the piece is joining, do nothing.
		if (!tntSprite.isAnimationRunning() && !isJoining())
		{
			float[] scenePos = tntSprite.convertLocalToSceneCoordinates(tntSprite.getWidth() / 2, tntSprite.getHeight() / 2);
			// Finds the TNT centre in piece-local coordinates so that the flame can slide onto it
			// over 0.2 seconds.
			final float[] piecePos = convertSceneToLocalCoordinates(scenePos).clone();
			MoveModifier moveModifier = new MoveModifier(0.2f, flameSprite.getX(), piecePos[0] - flameSprite.getWidth() / 2, flameSprite.getY(), piecePos[1] - flameSprite.getHeight() / 2);
			IEntityModifier flameEntityModifier = new ParallelEntityModifier(moveModifier);
			flameEntityModifier.setRemoveWhenFinished(true);

			flameSprite.setRotation(-tntSprite.getRotation());
			flameSprite.registerEntityModifier(flameEntityModifier);

			// Runs the TNT animation at 50 ms per frame; the explosion itself happens only in
			// onAnimationEnd.
			tntSprite.animate(50, 4, new AnimatedSprite.IAnimationListener()
			{
				@Override
				public void onAnimationEnd(AnimatedSprite pAnimatedSprite)
				{
					flameSprite.setVisible(false);
					clearUpdateHandlers();
					// Clearing the update handlers stops the spark handler, and clearing
					// bombActivated stops onManagedUpdate from moving the flame or calling explode
					// again.
					bombActivated = false;

					// Use the stopping piece measures in the explosion
					soundExplosion.play();
					// The piece diagonal sizes the blast. For example, a 60x80 piece gives 100, so
					// particle velocities fall within ±50 px/s on each axis.
					final float size = (float) Math.sqrt(mWidth * mWidth + mHeight * mHeight);
					final float[] scenePos = convertLocalToSceneCoordinates(piecePos[0], piecePos[1]).clone();
					TextureRegion particleRegion = GameTexturesManager.getDefLibrary().get(GameTexturesManager.ICON_PARTICLE_FIRE).deepCopy();
					// Emits at the TNT centre in scene coordinates, at 15 to 20 particles per
					// second, with at most 40 alive.
					final ParticleSystem explosion = new ParticleSystem(new PointParticleEmitter(scenePos[0], scenePos[1]), 15, 20, 40, particleRegion);
					explosion.setZIndex(1500);
					explosion.addParticleInitializer(new ColorInitializer(1f, 1f, 1f));
					explosion.addParticleInitializer(new AlphaInitializer(1f));
					// Set additive blending mode (GL_SRC_ALPHA, GL_ONE)
					explosion.setBlendFunction(770, 1);
					explosion.addParticleInitializer(new VelocityInitializer(-size / 2, size / 2, -size / 2, size / 2));
					explosion.addParticleInitializer(new ScaleInitializer(4f / particleRegion.getWidth(), 4f / particleRegion.getWidth()));
					explosion.addParticleInitializer(new CenteringInitializer());
					// Particles grow from 4 px wide to 4 × the diagonal in the first half second,
					// then shrink back between 1.7 and 2 seconds. For example, a 32 px region and
					// a diagonal of 100 give a scale of 0.125 up to 12.5.
					explosion.addParticleModifier(new ScaleModifier(4f / particleRegion.getWidth(), 4 * size / particleRegion.getWidth(), 0f, 0.5f));
					explosion.addParticleModifier(new ScaleModifier(4 * size / particleRegion.getWidth(), 4f / particleRegion.getWidth(), 1.7f, 2f));
					// Blue drops from 1 to 0.7 and then to 0.2 over two seconds, tinting white
					// toward yellow, while alpha fades from 1 through 0.5 to 0. Each particle
					// expires at 2 seconds.
					explosion.addParticleModifier(new ColorModifier(1f, 1f, 1f, 1f, 1f, 0.7f, 0, 1f));
					explosion.addParticleModifier(new ColorModifier(1f, 1f, 1f, 1f, 0.7f, 0.2f, 1f, 2f));
					explosion.addParticleModifier(new AlphaModifier(1f, 0.5f, 0f, 1f));
					explosion.addParticleModifier(new AlphaModifier(0.5f, 0f, 1f, 2f));
					explosion.addParticleModifier(new ExpireModifier(2f, 2f));

					// These timers are registered on the parent because this piece is removed and
					// freed 0.3 seconds later, while spawning must stop at 1 second and the system
					// must be detached at 4 seconds.
					DelayModifier delayModifier = new DelayModifier(1f);
					delayModifier.setRemoveWhenFinished(true);
					delayModifier.addModifierListener(new IModifier.IModifierListener<IEntity>()
					{
						@Override
						public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem)
						{
							explosion.setParticlesSpawnEnabled(false);
						}

						@Override
						public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem)
						{
							//do nothing
						}
					});
					getParent().registerEntityModifier(delayModifier);
					getParent().attachChild(explosion);

					DelayModifier delayDetachModifier = new DelayModifier(4f);
					delayDetachModifier.setRemoveWhenFinished(true);
					delayDetachModifier.addModifierListener(new IModifier.IModifierListener<IEntity>()
					{
						@Override
						public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem)
						{
							// The detach is queued on the update thread instead of being done
							// inside the modifier callback, which runs while the parent is being
							// updated.
							game.runOnUpdateThread(new Runnable()
							{
								@Override
								public void run()
								{
									explosion.detachSelf();
								}
							});
						}

						@Override
						public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem)
						{
							//do nothing
						}
					});
					getParent().registerEntityModifier(delayDetachModifier);

					DisappearModifier destroyModifier = new DisappearModifier(0.3f);
					destroyModifier.setRemoveWhenFinished(true);
					destroyModifier.addModifierListener(new IModifier.IModifierListener<IEntity>()
					{
						@Override
						public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem)
						{
							game.runOnUpdateThread(new Runnable()
							{
								@Override
								public void run()
								{
									GameScene gameScene = (GameScene) getParent();
									gameScene.removePiece(BombPiece.this);
									// Fall starts are spread across one second after a 3-second
									// delay. For example, 4 pieces start at 3, 3.25, 3.5 and 3.75
									// seconds.
									for (int i = 0; i < initialPieces.size(); i++)
									{
										Piece piece = initialPieces.get(i);
										float startTime = 3f + i * 1f / initialPieces.size();
										// Start points are random within the camera, extended to
										// the left and top by the piece's larger side so that a
										// piece can begin partly off screen.
										float startX = MathUtils.random(game.getEngine().getCamera().getMinX() - Math.max(piece.getWidth(), piece.getHeight()), game.getEngine().getCamera().getMaxX());
										float startY = MathUtils.random(game.getEngine().getCamera().getMinY() - Math.max(piece.getWidth(), piece.getHeight()), game.getEngine().getCamera().getMaxY());
										GameAnimation.createHighFallAnimation(piece, 1, startTime, game, startX, startY);
										piece.getDNA().clear();
										gameScene.insertPiece(piece);
									}
									// free runs last, after the bomb is out of the scene and every
									// initial piece has been inserted.
									free();
								}
							});
						}

						@Override
						public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem)
						{
							//do nothing
						}
					});
					registerEntityModifier(destroyModifier);
				}
			});

			// Runs as soon as the explosion begins. Removing and reinserting the piece puts it
			// last in the scene's piece order.
			game.runOnUpdateThread(new Runnable()
			{
				@Override
				public void run()
				{
					// To insert piece over all others
					// Remove and put the piece at the end of queue to be drawn
					// at the end.
					GameScene gameScene = (GameScene) game.getEngine().getScene();
					gameScene.removePiece(BombPiece.this);
					gameScene.insertPiece(BombPiece.this);
				}
			});

		}
	}

	private void deactivateBomb()
	{
		// Defusing is worth 10 points only when the game aware is a SimpleCampaignGameAware.
		if (game.getGameAware() instanceof SimpleCampaignGameAware)
		{
			SimpleCampaignGameAware gameAware = ((SimpleCampaignGameAware) game.getGameAware());
			gameAware.getPunctuationGameAware().addPunctuation(10f, this);
		}
		bombActivated = false;

		// Fade out the flame
		org.anddev.andengine.entity.modifier.ScaleModifier flameScaleModifier = new org.anddev.andengine.entity.modifier.ScaleModifier(1, flameSprite.getScaleX(), 0);
		flameScaleModifier.setRemoveWhenFinished(true);
		flameScaleModifier.addModifierListener(new IModifier.IModifierListener<IEntity>()
		{
			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem)
			{
				flameSprite.setVisible(false);
			}

			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem)
			{
				//Do nothing
			}
		});

		flameSprite.registerEntityModifier(flameScaleModifier);

		// Fade out the bomb
		DisappearModifier tntModifier = new DisappearModifier(1);
		tntModifier.setRemoveWhenFinished(true);
		tntModifier.addModifierListener(new IModifier.IModifierListener<IEntity>()
		{
			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem)
			{
				tntSprite.setVisible(false);
				// This is the only place that clears cancelAnimationRunning, so
				// cancelAnimationRunning() reports true for the whole 1-second fade.
				cancelAnimationRunning = false;
			}

			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem)
			{
				//Do nothing
			}
		});
		tntSprite.registerEntityModifier(tntModifier);

		// Removes the spark handler; soundSpark.stop() then silences any spark already playing.
		clearUpdateHandlers();
		
		// Stop the spark sound
		soundSpark.stop();

		// Generate a explosion of particles that fade
		TextureRegion particleRegion = GameTexturesManager.getDefLibrary().get(GameTexturesManager.ICON_PARTICLE_SMOKE);

		float[] sceneTntPosition = flameSprite.convertLocalToSceneCoordinates(flameSprite.getWidth() / 2, flameSprite.getHeight() / 2);
		sceneTntPosition = sceneTntPosition.clone();
		// Subtracts half the region size from the flame's scene centre so that each smoke particle
		// is centred on the flame.
		PointParticleEmitter particleEmitter = new PointParticleEmitter(sceneTntPosition[0] - particleRegion.getWidth() / 2, sceneTntPosition[1] - particleRegion.getHeight() / 2);

		// Spawns up to 80 grey particles in one burst. Negative y velocities of 70 to 80 px/s make
		// the smoke rise while it drifts up to 8 px/s sideways.
		final ParticleSystem particleSystem = new ParticleSystem(particleEmitter, 80, 80, 80, particleRegion.deepCopy());
		particleSystem.setZIndex(3000);
		particleSystem.addParticleInitializer(new ColorInitializer(0.2f, 0.2f, 0.2f));
		particleSystem.addParticleInitializer(new VelocityInitializer(-8, 8, -70, -80));
		particleSystem.addParticleInitializer(new RotationInitializer(0, 360));
		particleSystem.addParticleInitializer(new ScaleInitializer(0.1f));

		// Particles grow tenfold over 2 seconds, lighten from 0.2 to 0.4 grey between 1 and 4
		// seconds, fade and darken between 4 and 5 seconds, and expire at 5 seconds.
		particleSystem.addParticleModifier(new ScaleModifier(0.1f, 1f, 0f, 2f));
		particleSystem.addParticleModifier(new ColorModifier(0.2f, 0.4f, 0.2f, 0.4f, 0.2f, 0.4f, 1f, 4f));
		particleSystem.addParticleModifier(new AlphaModifier(1f, 0f, 4f, 5f));
		particleSystem.addParticleModifier(new ColorModifier(0.4f, 0, 0.4f, 0, 0.4f, 0, 4f, 5f));
		particleSystem.addParticleModifier(new ExpireModifier(5, 5));

		// detachSelf particle system entity
		DelayModifier delayModifier = new DelayModifier(9);
		delayModifier.setRemoveWhenFinished(true);
		delayModifier.addModifierListener(new IModifier.IModifierListener<IEntity>()
		{
			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem)
			{
				particleSystem.detachSelf();
			}

			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem)
			{
				//Do nothing
			}
		});
		getParent().registerEntityModifier(delayModifier);

		// Stop spawn after a certain time
		DelayModifier stopSpawnDelayModifier = new DelayModifier(1f);
		stopSpawnDelayModifier.setRemoveWhenFinished(true);
		stopSpawnDelayModifier.addModifierListener(new IModifier.IModifierListener<IEntity>()
		{
			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem)
			{
				particleSystem.setParticlesSpawnEnabled(false);
			}

			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem)
			{
				//DO nothing
			}
		});
		getParent().registerEntityModifier(stopSpawnDelayModifier);

		getParent().attachChild(particleSystem);

	}

	@Override
	public void createdFrom(Piece fromPiece)
	{
		super.createdFrom(fromPiece);
		// Only a piece with junctions arms the fuse.
		if (getJunctions().size() > 0)
		{
			// Set burn point and show hint
			if (!joinHintShown && getHint() == null)
			{
				showHint(R.string.pHint5);
			}

			// Register the update handler to play sound in right position
			soundHandler = new IUpdateHandler()
			{
				float time = 0;
				public void reset()
				{
					//do nothing
				}

				@Override
				public void onUpdate(float pSecondsElapsed)
				{
					time += pSecondsElapsed;
					// Replay the spark sound every 0.75 seconds
					if (time > 0.75)
					{
						time = 0;
						soundSpark.play();
					}
				}
			};
			registerUpdateHandler(soundHandler);

			time = 0;
			// For example, a 600 px outline and the default 30.99 s lap give about 19.4 px/s.
			flameVelocity = pathMeasure.getLength() / flameTime;
			pathMeasure.getPosTan(0, boomPoint, null);

			// Places point (100, 47) of the TNT sprite on boomPoint and rotates the sprite -30
			// degrees about that same point.
			tntSprite.setPosition(boomPoint[0] - 100, boomPoint[1] - 47);
			tntSprite.setRotationCenter(100, 47);
			tntSprite.setRotation(-30);
			// The TNT starts transparent and black, then AppearModifier runs on it for 1 second.
			tntSprite.setAlpha(0);
			tntSprite.setColor(0, 0, 0);

			AppearModifier appearModifier = new AppearModifier(1f);
			appearModifier.setRemoveWhenFinished(true);
			tntSprite.registerEntityModifier(appearModifier);
		}
	}

	@Override
	public void createdFrom(Piece joinPiece, Piece oppositePiece)
	{
		super.createdFrom(joinPiece, oppositePiece);

		// setting if it's a bombjoin
		BombPiece bombPiece = null;
		// If both pieces are bombs, the join piece is used, because its check comes second.
		if (oppositePiece instanceof BombPiece)
		{
			bombPiece = (BombPiece) oppositePiece;
		}
		if (joinPiece instanceof BombPiece)
		{
			bombPiece = (BombPiece) joinPiece;
		}

		if (bombPiece != null || getJunctions().size() <= 0)
		{
			// Set burn point and show hint
			if (!joinHintShown && getHint() == null)
			{
				showHint(R.string.pHint5);
			}

			// Register the update handler to play sound in right position

			soundHandler = bombPiece.soundHandler;
			// The source bomb's spark handler object is registered here, so the same handler keeps
			// its spark timing.
			registerUpdateHandler(soundHandler);

			// Make an optimized algorithm position with two bomb pieces.
			// ATTENTION: a solution it's not guaranteed to be found. Probably a
			// neighbour solution exists where the flames come across. For
			// optimization reasons we only check a couple of points in the
			// trace.

			time = 0;
			// Keeping the source's speed in px/s means a longer merged outline takes longer to
			// burn around.
			flameVelocity = bombPiece.flameVelocity;

			// Get the point where the flame has arrived
			float leftX = bombPiece.getImageWrapper().getPath().getPieceRect().left - getImageWrapper().getPath().getPieceRect().left;
			// The offset between the two piece rects converts the source's local points into this
			// piece's local coordinates.
			float leftY = bombPiece.getImageWrapper().getPath().getPieceRect().top - getImageWrapper().getPath().getPieceRect().top;
			float length = bombPiece.time * bombPiece.flameVelocity;
			float[] flamePoint = new float[] { 0, 0 };
			bombPiece.pathMeasure.getPosTan(length, flamePoint, null);

			// Translate the flame and explosion points by the offset between
			// the piece rects instead of using a center coordinate system.
			flamePoint[0] = flamePoint[0] + leftX;
			flamePoint[1] = flamePoint[1] + leftY;
			// boomPoint takes the source bomb's array itself, so the offset below is applied to
			// that same array.
			boomPoint = bombPiece.boomPoint;
			boomPoint[0] = boomPoint[0] + leftX;
			boomPoint[1] = boomPoint[1] + leftY;

			tntSprite.setPosition(boomPoint[0] - 100, boomPoint[1] - 47);
			tntSprite.setRotationCenter(100, 47);
			tntSprite.setRotation(-30);

			float spotLength = 0;
			boolean finded = false;
			float totalLength = pathMeasure.getLength();

			// Walks the new outline from its start, stepping by the straight-line distance to the
			// target. Arc length is never shorter than that distance, so a step cannot pass an
			// exact hit. For example, a target 40 px away moves the sample 40 px further along.
			// The walk stops within 1 px of the target or at the end of the outline.
			do
			{
				pathMeasure.getPosTan(spotLength, flamePos, null);
				float dist = MathUtils.distance(flamePos[0], flamePos[1], flamePoint[0], flamePoint[1]);
				if (dist < 1)
				{
					finded = true;
					// Resumes the lap at the found arc length, so the flame continues from where
					// the source's flame was.
					time = spotLength / flameVelocity;
					break;
				}
				spotLength += dist;

			}
			while (spotLength <= totalLength);

			// With no matching outline point, the join hint is ended and marked shown, the flame
			// is placed at the carried point, and the bomb is defused there.
			if (!finded)
			{
				PieceHint hint = getHint();
				if (hint != null && hint.getHintId() == R.string.pHint5 && hint.getParent() == this)
				{
					joinHintShown = true;
					hint.terminate(true);
				}
				flamePos = flamePoint.clone();
				flameSprite.setPosition(flamePos[0] - flameSprite.getWidth() / 2, flamePos[1] - flameSprite.getHeight() / 2);
				deactivateBomb();
			}
		}
		else
		{
			// Without a bomb involved, the single-argument setup runs, which arms a fresh fuse
			// only if the piece has junctions.
			createdFrom(null);
		}
	}

	@Override
	protected void onFreeDone()
	{
		// Unloads the flame sprite's vertex buffer before the base cleanup.
		BufferObjectManager.getActiveInstance().unloadBufferObject(flameSprite.getVertexBuffer());
		super.onFreeDone();
	}

	@Override
	public void joinedTo(Piece piece)
	{
		// When this bomb is absorbed into another piece, its sprites are hidden and its update
		// handlers are cleared, which stops its spark handler.
		flameSprite.setVisible(false);
		tntSprite.setVisible(false);
		clearUpdateHandlers();
		super.joinedTo(piece);
	}

	public boolean cancelAnimationRunning()
	{
		return cancelAnimationRunning;
	}

}
