/*
 * Draws a piece with an optional effect, loaded by class name from its creation properties. Before
 * the flip, an animated shine and a power particle system are drawn behind the piece. After the
 * flip they are drawn in front of it. Flipping disables further flips, dismisses the power hint,
 * plays the apply animation, starts the effect and sets the time limit to the effect's duration.
 * onManagedUpdate counts time while flipping is disabled. When that time passes the limit, or the
 * game finishes, it ends the effect, then either frees the piece or restores the shine, and
 * re-enables flipping. So mFlippedOnDoubleClickEnable being false means an effect run is in
 * progress.
 */
package com.zenberix.puzzle.piece;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.zenberix.puzzle.GameSoundsManager;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.component.ImageWrapper;
import com.zenberix.puzzle.controller.ParticleSystems;
import com.zenberix.puzzle.gameaware.LevelLoaderGameAware;
import com.zenberix.puzzle.gameaware.campaign.SimpleCampaignGameAware;
import com.zenberix.puzzle.path.BiggerPath;
import com.zenberix.puzzle.piece.effect.IEffect;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.particle.ParticleSystem;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;

public class EffectPiece extends Piece {
	
	/**
	 * Defaults to 10 seconds; a flip with an effect replaces it with the effect's duration.
	 */
	private float maxFlippedTime = 10f;
	
	/**
	 * Seconds accumulated while flipping is disabled; reset to 0 once the limit is passed.
	 */
	private float flippedTime;	
	
	private boolean detachWhenEffectDone;

	private IEffect effect;
	
	private AnimatedSprite backShine;
	
	private ParticleSystem power;

	private Sound soundPower;
	
	/**
	 * Static, so once any EffectPiece marks the power hint as seen, no EffectPiece shows it again.
	 */
	private static boolean powerHintShown;
	
	/**
	 * Its empty doDraw means only its child, the particle system, is rendered.
	 */
	private Rectangle pContainer; 
	
	public EffectPiece(float pX, float pY, DNA dna, ImageWrapper pImageWrapper, PuzzleGameActivity game, PieceCreationParams pieceCreationParams) {
		super(pX, pY, dna, pImageWrapper, game, pieceCreationParams);
		
		
		soundPower = GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_POWER);	
		
		setEffectsWhenFlipped(true);
		setFlippedOnDoubleClickEnable(true);
		
		createBackShine();
	}

	@Override
	public void checkHints(String shownHints) {
		// The hint id is matched as its decimal text inside shownHints.
		if(shownHints.contains(String.valueOf(R.string.pHint2)))
			powerHintShown = true;
		super.checkHints(shownHints);
	}

	@Override
	protected void applyCreationProperties(PieceCreationParams pieceCreationParams) {
		super.applyCreationProperties(pieceCreationParams);

		//LOAD EFFECT
		if (pieceCreationParams.creationProperties.containsKey("effect")) {
			try {
				// The property value is a class name resolved in the effect package and built with
				// its public no-argument constructor; any failure is printed and leaves the effect
				// unchanged.
				Class<?> effectClass = Class.forName("com.zenberix.puzzle.piece.effect." + pieceCreationParams.creationProperties.getProperty("effect"));
				Constructor<?> constructor = effectClass.getConstructor();
				IEffect effect = (IEffect) constructor.newInstance();
				setEffect(effect);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (pieceCreationParams.creationProperties.containsKey("effect_time")) {
			try {
				// Without a loaded effect, getEffect() is null; the resulting exception is caught
				// and printed.
				getEffect().setDuration(Float.valueOf(pieceCreationParams.creationProperties.getProperty("effect_time")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Only a dynamic piece with a non-null fromPiece is freed when its effect ends.
		if(pieceCreationParams instanceof LevelLoaderGameAware.DynamicPieceInfo) {
			if(((LevelLoaderGameAware.DynamicPieceInfo) pieceCreationParams).fromPiece != null)
				detachWhenEffectDone = true;
		}
	}

	private void createBackShine() {

		//SHINE EFFECT
		backShine = new AnimatedSprite(0, 0, GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ANIMATION_EFFECT).deepCopy());
		
		BiggerPath path = getImageWrapper().getPath();
		float side = path.getSquarePieceWidth();
        float altura = path.getSquarePieceHeight();        
        // The diagonal of the square piece area: 60 by 80 gives 100.
        float radius = (float) Math.sqrt((side * side) + (altura * altura));

        backShine.setScaleCenter(backShine.getWidth() /2, backShine.getHeight() / 2);
		// Scales the shine to 1.5 times the diagonal, 150 wide for a diagonal of 100.
		backShine.setScale((radius * 1.5f) / backShine.getWidth());
		// Centres the unscaled shine on the piece area, 2 units right of centre; scaling about its
		// own centre keeps it centred.
		backShine.setPosition( path.getxOffset() + (side - (backShine.getWidth() - 4.0f))/2.0f, path.getyOffset() + (altura - backShine.getHeight())/2);        

		// With no effect yet the shine keeps its default colour; setEffect recolours it later.
		if(effect != null)
		{
			backShine.setColor(effect.getEffectColor().red, effect.getEffectColor().green, effect.getEffectColor().blue);
			backShine.setAlpha(effect.getEffectColor().alpha);
		}
		
		// Grows the shine from 0 to the computed scale over one second, then starts its frame loop
		// at 100 ms per frame.
		IEntityModifier appear = new ScaleModifier(1f, 0 ,backShine.getScaleX()){
			@Override
			protected void onModifierFinished(IEntity pItem) {
				super.onModifierFinished(pItem);
				backShine.animate(100);				
			}			
		};
		appear.setRemoveWhenFinished(true);
		backShine.registerEntityModifier(appear);
		backShine.setVisible(false);
		
		//Attach power particle system.
		pContainer = new Rectangle(0, 0, 128, 128) {
			@Override
			protected void doDraw(GL10 pGL, Camera pCamera) {								
			}
		};
		pContainer.setScaleCenter(0,0);
		// Scale centre 0,0 makes the scaled container exactly one diagonal wide, so getWidthScaled
		// gives its on-screen size for centring.
		pContainer.setScale(radius / pContainer.getWidth());
		pContainer.setPosition((side - pContainer.getWidthScaled())/2.0f + path.getxOffset(), (altura - pContainer.getHeightScaled())/2.0f + path.getyOffset());
				
		// The shine already carries the effect colour when an effect is set, and its default otherwise.
		power = ParticleSystems.getPower(game, backShine.getRed(), backShine.getGreen(), backShine.getBlue(), pContainer.getWidth()/2.0f - 16.0f, pContainer.getHeight()/2.0f - 16.0f);
		pContainer.attachChild(power);
	}
	
	@Override
	protected void onManagedUpdate(float pSecondsElapsed) {
				
		super.onManagedUpdate(pSecondsElapsed);
		
		// Shine and container are advanced by hand here, to match the manual draw calls in doDraw.
		backShine.onUpdate(pSecondsElapsed);		
		pContainer.onUpdate(pSecondsElapsed);
		
		// Flipping is disabled only while an effect run is counting down.
		if(!mFlippedOnDoubleClickEnable) {
			
			flippedTime += pSecondsElapsed;
			// With an effect duration of 5, this branch runs on the first update after 5 seconds
			// have accumulated, or sooner if the game ends.
			if(flippedTime > maxFlippedTime || game.isGameFinished()) {				
				if(hasEffect()) {					
					getEffect().finalization();
					if(detachWhenEffectDone) {						
						// The 0.7 second delay lets the effect's finishing visuals play before the
						// piece is freed.
						DelayModifier delay = new DelayModifier(0.7f) {
							@Override
							protected void onModifierFinished(IEntity pItem) {
								super.onModifierFinished(pItem);
								free();
							}							
						};
						delay.setRemoveWhenFinished(true);
						this.registerEntityModifier(delay);
					} else {
						
						//Restore shine size.
						DelayModifier delay = new DelayModifier(0.7f) {
							@Override
							protected void onModifierFinished(IEntity pItem) {
								super.onModifierFinished(pItem);
								BiggerPath path = getImageWrapper().getPath();
								float side = path.getSquarePieceWidth();
						        float altura = path.getSquarePieceHeight();        
						        float diagonal = (float) Math.sqrt((side * side) + (altura * altura));
								backShine.setScale((diagonal * 1.5f) / backShine.getWidth());
							}
						};
						delay.setRemoveWhenFinished(true);
						this.registerEntityModifier(delay);
					}
				}
				// Re-enabling flipping also stops this countdown until the next flip.
				setFlippedOnDoubleClickEnable(true);
				flippedTime = 0;
			}
		}
	}

	@Override
	protected void doDraw(GL10 pGL, Camera pCamera) {
		
		// Before the flip the shine sits behind the piece; after the flip it is drawn on top.
		if(!mFlipped) {
			pContainer.onDraw(pGL, pCamera);			
			backShine.onDraw(pGL, pCamera);			
		}
		
		super.doDraw(pGL, pCamera);
			
		if(mFlipped) {
			pContainer.onDraw(pGL, pCamera);				
			backShine.onDraw(pGL, pCamera);
		}
	}
	
	@Override
	protected void setEffects(Canvas canvas, Bitmap sourceBitmap) {

		// A flipped piece shows its outline filled dark grey in place of the base effects.
		if(mFlipped) {
			Path path = getImageWrapper().getPath();
			Paint paint = new Paint();
			
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.DKGRAY);
			paint.setAntiAlias(true);
			canvas.drawPath(path, paint);
		} else 
			super.setEffects(canvas, sourceBitmap);
	}

	private void prepareEffectToApply() {	
		
		soundPower.play();
		
		backShine.stopAnimation();
		int currentFrame = backShine.getCurrentTileIndex();
				
		// Plays the remaining frames once from the current one: 10 tiles at frame 3 gives frames 3
		// to 9, 100 ms each.
		long [] aDuration = new long[backShine.getTextureRegion().getTileCount() - currentFrame];
		int [] aFrames = new int[aDuration.length];
		for(int i=0; i < aDuration.length; i++) {
			aDuration[i] = 100;
			aFrames[i] = currentFrame + i;
		}
		
		backShine.animate(aDuration, aFrames, 0 , new AnimatedSprite.IAnimationListener() {				
			
			@Override
			public void onAnimationEnd(final AnimatedSprite pAnimatedSprite) {
				// The sprite swap is posted to the update thread, where the entity updates run.
				game.runOnUpdateThread(new Runnable() {					
					@Override
					public void run() {						
						
						power.setParticlesSpawnEnabled(false);
																
						AnimatedSprite powerApply = new AnimatedSprite(backShine.getX(), backShine.getY(), GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ANIMATION_APPLYEFFECT).deepCopy());
						powerApply.setWidth(backShine.getWidth());
						powerApply.setHeight(backShine.getHeight());
						powerApply.setRotationCenter(backShine.getRotationCenterX(), backShine.getRotationCenterY());
						powerApply.setScaleCenter(backShine.getScaleCenterX(), backShine.getScaleCenterY());
						powerApply.setScale(backShine.getScaleX());						
						if(effect != null) {
							powerApply.setColor(effect.getEffectColor().red, effect.getEffectColor().green, effect.getEffectColor().blue);
							powerApply.setAlpha(effect.getEffectColor().alpha);
						}						
						powerApply.animate(100, false, new AnimatedSprite.IAnimationListener() {							
							// Keeps the original shine, because the backShine field points at
							// powerApply until this animation ends.
							private final AnimatedSprite shine = backShine;
							@Override
							public void onAnimationEnd(AnimatedSprite pAnimatedSprite) {								
								if(effect != null) {
									// The effect animates powerApply, which backShine still refers
									// to at this point.
									effect.applyEffectAnimation(backShine);
									backShine = shine;
									backShine.setVisible(false);
									backShine.setCurrentTileIndex(0);
									backShine.animate(100);
									// The restored shine shrinks to zero over the effect's
									// duration, showing the time left.
									IEntityModifier modifier = new ScaleModifier(getEffect().getDuration(), backShine.getScaleX() ,0f);
									modifier.setRemoveWhenFinished(true);
									backShine.registerEntityModifier(modifier);
								}
							}							
						});		
						// While the apply animation runs, the field points at it, so the manual
						// update and draw calls handle it.
						backShine = powerApply;
					}
				});
			}
		});
	}

	public void setDragging(boolean dragging) {
		// The power hint appears only while flipping is available, the hint is unseen and no other
		// hint is showing.
		if(isFlippedOnDoubleClickEnable() && !powerHintShown && getHint() == null)
			showHint(R.string.pHint2);							
		super.setDragging(dragging);
	}
	
	public void setFlipped(boolean flipped) {		
		super.setFlipped(flipped);
		if(mFlipped) {
			
			PieceHint hint = getHint();
			// Only the power hint attached to this piece is dismissed, and it then counts as seen.
			if(hint != null && hint.getHintId() == R.string.pHint2 && hint.getParent() == this) {
				powerHintShown = true;
				hint.setVisible(false);
				hint.terminate(true);
			}
			// This is set even without an effect, so the countdown then runs to the current
			// maxFlippedTime and only re-enables flipping.
			setFlippedOnDoubleClickEnable(false);
			if(hasEffect()) {
				prepareEffectToApply();
				getEffect().initialization(game, this);				
				maxFlippedTime = getEffect().getDuration();
				
				//Wait some seconds to show discover image.
				DelayModifier delay = new DelayModifier(2f) {
					@Override
					protected void onModifierFinished(IEntity pItem) {
						super.onModifierFinished(pItem);
						animateFlip();
					}
				};
				delay.setRemoveWhenFinished(true);
				this.registerEntityModifier(delay);
			}
		}
	}

	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent,float pTouchAreaLocalX, float pTouchAreaLocalY) {
		// A flipped piece refuses touches by returning false.
		return (mFlipped)?false:super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX,pTouchAreaLocalY);
	}

	/**
	 * Returns the base junctions whether or not the piece is flipped.
	 */
	public List<Junction> getJunctionsDirect() {
		return super.getJunctions();
	}
	
	public List<Junction> getJunctions() {
		return (mFlipped)?(new ArrayList<Junction>()):(super.getJunctions());
	}

	private boolean hasEffect() {
		return (getEffect() != null);
	}
	
	public void setMaxFlippedTime(float maxFlippedTime) {
		this.maxFlippedTime = maxFlippedTime;
	}

	public void setEffect(IEffect effect) {
		this.effect = effect;
		if(backShine != null) {
			// When the shine already exists, effect must be non-null, since its colour is read at
			// once.
			backShine.setColor(effect.getEffectColor().red, effect.getEffectColor().green, effect.getEffectColor().blue);
			backShine.setAlpha(effect.getEffectColor().alpha);
		}
	}

	public IEffect getEffect() {
		return effect;
	}

	@Override
	protected void onFreeDone() {		
		// Shine and container are managed by hand here, so their vertex buffers are unloaded
		// before the base cleanup.
		BufferObjectManager.getActiveInstance().unloadBufferObject(backShine.getVertexBuffer());
		BufferObjectManager.getActiveInstance().unloadBufferObject(pContainer.getVertexBuffer());
		super.onFreeDone();
	}

	@Override
	public void joinedTo(Piece piece) {
		// Stays true until the shine has shrunk away, or until the running effect re-enables
		// flipping.
		joiningPreparing = true;
		
		// Joining before any flip awards 10 points in campaign mode, stops the particles and
		// shrinks the shine over one second.
		if(mFlippedOnDoubleClickEnable) {
			if(game.getGameAware() instanceof SimpleCampaignGameAware) {				
				SimpleCampaignGameAware gameAware = (SimpleCampaignGameAware) game.getGameAware();
				gameAware.getPunctuationGameAware().addPunctuation(10, this);
			}
			
			power.setParticlesSpawnEnabled(false);
			
			backShine.stopAnimation();
			IEntityModifier disappear = new ScaleModifier(1f, backShine.getScaleX(), 0f){
				@Override
				protected void onModifierFinished(IEntity pItem) {
					super.onModifierFinished(pItem);	
					joiningPreparing =false;
				}			
			};
			disappear.setRemoveWhenFinished(true);
			backShine.registerEntityModifier(disappear);
			
			setZIndexDirect(-5);
			
		}
		else {			
			// While an effect runs, a background thread polls every 10 ms until flipping is
			// re-enabled, then clears joiningPreparing.
			Thread waitingThread = new Thread() {
				@Override
				public void run() {
					while(!mFlippedOnDoubleClickEnable) {
						try {
							Thread.sleep(10);
						} catch(Exception e) {};	
					}
					joiningPreparing = false;					
				}
			};
			waitingThread.start();
									
			setZIndexDirect(-5);
		}
	}
}
