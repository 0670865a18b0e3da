/*
 * Keeps the on-screen score counter and animates it. The counter is a translucent rounded box
 * holding a "pts" text, carried on a rail rectangle pinned near the lower-left of the camera view.
 * showOverScene builds these entities once and attaches them, and setPositionsInto must follow
 * camera changes so the rail keeps its screen size and place. Points are added either at once, or
 * as a floating label that flies into the box and then starts a frame-by-frame count of the shared
 * GameContext.currentPunctuation. animateRail stretches the rail with a decelerating curve while
 * the box bounces to the rail's new end.
 */
package com.zenberix.puzzle.gameaware.component;

import android.graphics.RectF;

import com.zenberix.aeexp.camara.SmoothCamera;
import com.zenberix.aeexp.modifier.DisappearModifier;
import com.zenberix.aeexp.opengl.roundrectangle.RoundRectangle;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameFontsManager;
import com.zenberix.puzzle.GameSoundsManager;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.piece.Piece;
import com.zenberix.puzzle.scene.GameScene;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveModifier;
import org.anddev.andengine.entity.modifier.MoveXModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.ease.EaseElasticOut;
import org.anddev.andengine.util.modifier.ease.EaseQuadIn;
import org.anddev.andengine.util.modifier.ease.EaseQuadOut;

/**
 * The handler methods here are empty; all per-frame work runs in handlers registered on the owned
 * entities.
 */
public class PunctuationController implements IUpdateHandler{

	private PuzzleGameActivity game;
	
	/**
	 * Points requested while a count is running; the running count folds them into its target on
	 * its next frame, then resets this to zero.
	 */
	private float morePoints = 0;
	/**
	 * Three handles to the points sound, played in turn as sIndex cycles 0, 1, 2, 0 and so on.
	 */
	private Sound sounds[] = new Sound[] {	GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_POINTS),
											GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_POINTS),
											GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_POINTS)};
	private int sIndex;
	
	private RoundRectangle backRound, backRail;
	private ChangeableText punctuationText;
	/**
	 * Non-null exactly while a count handler is registered on punctuationText, so it decides
	 * whether an animated addition starts a count or extends one.
	 */
	private IUpdateHandler addToAnimation;
	private GameScene containerScene;
	
	/**
	 * Set when a floating points label is created and cleared when an addition completes.
	 */
	public boolean punctuationOnAir;
	
	private Font font = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_NUMBERS), pointFont = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_TITLE);
	
	private RectF lastCameraWindow;
	/**
	 * Camera zoom, divided by 0.75 on narrow displays; the rail is scaled by its inverse.
	 */
	private float lastZoomFactor;
	/**
	 * How far in pixels the box overshoots its resting place during the rail bounce.
	 */
	private float backRoundRelativeDistace;
	/**
	 * Run once when an animated count reaches its target, then cleared; a newer non-null callback
	 * replaces a pending one.
	 */
	private Runnable onFinishRunnable;
	
	public PunctuationController(PuzzleGameActivity pGame){
		this.game = pGame;
	}
	
	@Override
	public void onUpdate(float pSecondsElapsed) {
		
	}

	@Override
	public void reset() {
		
	}
	
	/**
	 * Stretches the rail across the display plus 40; below 600 wide the length is divided by 0.75
	 * to offset the smaller rail scale, so 480 gives 520 / 0.75 ≈ 693.3.
	 */
	public void onGameFinish(){
		backRoundRelativeDistace = 30;
		float zoomFactor = (600 > game.getDisplayWidth()) ? 0.75f : 1;
		animateRail(1, ((40 + game.getDisplayWidth()) / zoomFactor), 0.2f);
	}
	
	public void onGameLost(){
		// Uses a larger overshoot, 30, than the first slide-in's 10.
		backRoundRelativeDistace = 30;
		float zoomFactor = (600 > game.getDisplayWidth()) ? 0.75f : 1;
		animateRail(1, ((40 + game.getDisplayWidth()) / zoomFactor), 0.2f);
	}
	
	/**
	 * 
	 * @param toAdd points that will be added
	 * @param animate whether the quantity should be animated or added to the counter at once
	 */
	public void addPunctuation(final float toAdd, boolean animate, Runnable pOnFinish){
		if (animate){
			// A null callback keeps any callback already pending.
			if (null != pOnFinish)
				onFinishRunnable = pOnFinish;
			
			if (addToAnimation!=null){
				// A call during a running count extends its target instead of starting a second
				// one. All values set before the next frame are summed and applied together.
				morePoints += toAdd;
			}else{
				// Moves the score at a constant speed: half the distance per second above 200
				// points (about two seconds), otherwise 100 points per second. Adding 500 runs at
				// 250/s; adding 50 takes 0.5 s.
				addToAnimation = new IUpdateHandler() {
					
					// The last integer shown, so the text is rebuilt only when the whole-number
					// score changes.
					int currentShowingPunctuation = (int) GameContext.currentPunctuation;
					float timeSound = 0;
					float finalPunctuation = GameContext.currentPunctuation + toAdd;
					float distance = Math.abs(finalPunctuation - GameContext.currentPunctuation);
					float velocity = ((distance>200)?distance/2:100) * Math.signum(toAdd);
					
					{
						// Plays the first tick as soon as the count is created.
						sIndex = (++sIndex)%3;
						sounds[sIndex].play();
					}
					
					@Override
					public void reset() {
						
					}
					
					@Override
					public void onUpdate(float pSecondsElapsed) {
						timeSound+=pSecondsElapsed;
						// A tick sounds about every 0.08 s of counting.
						if (timeSound>0.08f){
							sIndex = (++sIndex)%3;
							sounds[sIndex].play();
							timeSound = 0;
						}
						if (morePoints!=0){
							finalPunctuation += morePoints;
							distance += morePoints;
							// Speed is recomputed from the enlarged distance, so a count extended
							// to 800 points speeds up to 400/s.
							velocity = ((distance>200)?distance/2:100) * Math.signum(toAdd);
							morePoints = 0;
						}
						GameContext.currentPunctuation += velocity * pSecondsElapsed;
						
						int newShowingPuntuation = (int) GameContext.currentPunctuation;
						
						if (newShowingPuntuation != currentShowingPunctuation && null!=punctuationText){
							currentShowingPunctuation = newShowingPuntuation;
							punctuationText.setText(String.valueOf(currentShowingPunctuation) + "pts");
						}
						
						// The gap shrinks each frame until the score passes its target and the gap
						// grows again; that frame snaps to the target. At 495 toward 500 with
						// 250/s and a 0.05 s frame, the score reaches 507.5, the gap 7.5 exceeds
						// 5, and it snaps to 500.
						float newDistance = Math.abs(finalPunctuation - GameContext.currentPunctuation);
						if (newDistance > distance){
							GameContext.currentPunctuation = finalPunctuation;
							currentShowingPunctuation = (int) GameContext.currentPunctuation;
							
							punctuationText.setText(String.valueOf(currentShowingPunctuation) + "pts");
							
							// Cleared before the callback runs, so an animated addition made from
							// the callback starts a new count instead of feeding morePoints of
							// this finished one.
							punctuationText.unregisterUpdateHandler(this);
							addToAnimation = null;
							
							if (null!=onFinishRunnable){
								onFinishRunnable.run();
								onFinishRunnable = null;
							}
							
							if (punctuationOnAir){
								punctuationOnAir = false;
							}
						}
						// Kept for the next frame's overshoot comparison.
						distance = newDistance;
					}};
					
				punctuationText.registerUpdateHandler(addToAnimation);
			
			}
		}else{
			// Applies the points at once and leaves any running count as it is.
			GameContext.currentPunctuation += toAdd;
			punctuationText.setText(String.valueOf((int)GameContext.currentPunctuation) + "pts");
			
			if (punctuationOnAir){
				punctuationOnAir = false;
			}
		}
	}
	
	public void addPunctuation(final float toAdd){
		addPunctuation(toAdd, false, null);
	}
	
	public void addPunctuation(final float toAdd, float xPos, float yPos, final float comboCount){
		// With a combo the label shows the multiplier, so 10 points at combo 3 reads "3 x 10" and
		// later adds 30.
		String toShow = "+"+String.valueOf((int)toAdd);
		if (comboCount>1){
			toShow = String.valueOf((int)comboCount) + " x " + String.valueOf((int)toAdd);
		}
		final Text text = new Text(0, 0, pointFont, toShow);		
		// Local coordinates of the box, so the label, attached as its child, moves with it; the
		// label is centred on the given point.
		float[] position = backRound.convertSceneToLocalCoordinates(xPos, yPos).clone();
		
		text.setPosition(position[0] - text.getWidth()/2, position[1] - text.getHeight()/2);
		backRound.attachChild(text);
		
		punctuationOnAir = true;
		// Elastic scale-in over 1 s, then a 0.6 s glide to the box centre; the fade starts 0.498 s
		// into the glide and ends at about 0.594 s, just before the glide ends.
		IEntityModifier modifier = new SequenceEntityModifier(
						new ScaleModifier(1, 0, 1, EaseElasticOut.getInstance()),
						new ParallelEntityModifier(
								new MoveModifier(0.6f, text.getX(), (backRound.getWidthScaled()-text.getWidthScaled())/2, text.getY(), (backRound.getHeightScaled()-text.getHeightScaled())/2),
								new SequenceEntityModifier(
										new DelayModifier(0.498f),
										new DisappearModifier(0.096f){
											@Override
								    		protected void onModifierFinished(IEntity pItem) {
												super.onModifierFinished(pItem);
												// Removal and the count are deferred to the update
												// thread so the label is not detached while its own
												// modifier is running.
												game.runOnUpdateThread(new Runnable() {
													public void run() {
														text.detachSelf();
														BufferObjectManager.getActiveInstance().unloadBufferObject(text.getVertexBuffer());
														addPunctuation(toAdd*(comboCount), true, null);
													}});
												}}
										)));
		
		text.registerEntityModifier(modifier);
	}
	
	public void addPunctuation(final float toAdd, Piece piece){
		// The piece's centre in its parent's coordinates, with no multiplier.
		float xPos = piece.getX() + piece.getWidth()/2;
		float yPos = piece.getY() + piece.getHeight()/2;
		
		addPunctuation(toAdd, xPos, yPos, 1);
	}
	
	/**
	 * Entities are built only on the first call; later calls only record the scene and reattach
	 * the rail if it has no parent.
	 */
	public void showOverScene(GameScene pScene){
		containerScene = pScene;
		if (null == backRound){
			
			// Starts 600 px to the left, out of view; animateRail slides it in with the rail.
			backRound = new RoundRectangle(-600, -10, 120, 40, 10);
			backRound.setColor(0, 0, 0, 0.5f);
			backRound.setZIndex(2500);
			backRound.setUserData(new Integer(R.string.punctuation_counter));
			
			// Built for up to 10 characters; every setText right-aligns the text 15 px from the
			// box's right edge.
			punctuationText = new ChangeableText(0, 0, font, String.valueOf((int)GameContext.currentPunctuation)+"pts", 10){
				@Override
				public void setText(String pText) {
					super.setText(pText);
					punctuationText.setPosition(backRound.getWidth() - 15 - punctuationText.getWidthScaled(), punctuationText.getY());
				}
			};
			// Scaling about the left edge keeps the text's x position fixed when it scales.
			punctuationText.setScaleCenter(0, punctuationText.getScaleCenterY());
			punctuationText.setScale(0.85f);
			punctuationText.setPosition(backRound.getWidth() - 10 - punctuationText.getWidthScaled(), (backRound.getHeight() - punctuationText.getHeight())/2);
			backRound.attachChild(punctuationText);
			
			// The rail is half as tall as the box, and the box is its child, so both move and
			// scale together.
			backRail = new RoundRectangle(0, 0, 20, backRound.getHeight()/2, 10);
			backRail.setColor(0, 0, 0, 0.5f);
			backRail.setScaleCenter(0, 0);
			backRail.setScale((1f)/lastZoomFactor);
			backRail.setZIndex(2499);
			
			backRail.attachChild(backRound);
			
			//animate railSize
			backRoundRelativeDistace = 10;
			// The rail grows to the box width plus 40, pushing the box into view from the left.
			animateRail(1, 40 + backRound.getWidth(), 0.2f);
		}
		
		if (!backRail.hasParent()){			
			containerScene.attachChild(backRail, true);
		}
	}
	
	/**
	 * After the delay, the width follows w(t) = w0 + v t + a t² / 2 with v = 2Δ/d and a = -v/d, so
	 * speed falls to zero at t = d, exactly at w0 + Δ. From 20 to 160 in 1 s: v = 280, a = -280,
	 * w(0.5) = 125, w(1) = 160.
	 */
	private void animateRail(float duration, float finalSize, float delay){
		IUpdateHandler sizeXHandler = new IUpdateHandler() {
			final float initSizeX = backRail.getWidth();
			final float finalSizeX = finalSize;
			
			final float deltaX = finalSizeX - initSizeX;
			
			final float sizeRate = 2*deltaX/duration;
			final float celerity = -sizeRate/duration;
			
			float time;
			
			
			{
				// Registered when the handler is built, with its own delay, so it runs alongside
				// the growth: the box goes from the rail's old end minus the overshoot to the new
				// end plus it, then back in 0.3 s to the new end minus it.
				IEntityModifier bounce = new SequenceEntityModifier(
						new DelayModifier(delay),
						new MoveXModifier(duration, backRail.getWidth()-backRound.getWidth() - backRoundRelativeDistace, backRail.getWidth()-backRound.getWidth() +deltaX + backRoundRelativeDistace, EaseQuadOut.getInstance()), 
						new MoveXModifier(.3f, backRail.getWidth()-backRound.getWidth() +deltaX + backRoundRelativeDistace, backRail.getWidth()-backRound.getWidth() +deltaX - backRoundRelativeDistace, EaseQuadIn.getInstance())
						);
				bounce.setRemoveWhenFinished(true);
				backRound.registerEntityModifier(bounce);
			}
			
			@Override
			public void reset() {
			}
			
			@Override
			public void onUpdate(float pSecondsElapsed) {
				time += pSecondsElapsed;
				backRail.setWidth(initSizeX + sizeRate*time + celerity*time*time/2);
				
				// The speed turns negative once t passes the duration, so growth stops and the
				// width snaps to its exact target.
				if (sizeRate + celerity*time < 0){
					backRail.unregisterUpdateHandler(this);
					backRail.setWidth(finalSizeX);
				}
				
			}
		};
		
		// Registers the growth handler only after the same delay the bounce uses.
		DelayModifier delayModif = new DelayModifier(delay);
		delayModif.setRemoveWhenFinished(true);
		delayModif.addModifierListener(new IModifier.IModifierListener<IEntity>() {
			public void onModifierStarted(IModifier<IEntity> pModifier,
					IEntity pItem) {				
			}
			
			public void onModifierFinished(IModifier<IEntity> pModifier,
					IEntity pItem) {
				backRail.registerUpdateHandler(sizeXHandler);
			}
		});
		
		backRail.registerEntityModifier(delayModif);
	}
	
	public void setPositionsInto(SmoothCamera gameCamera, RectF cameraWindow){
		lastCameraWindow = cameraWindow;
		lastZoomFactor = gameCamera.getZoomFactor();
		
		if (null != backRail){
			// On displays narrower than 600 the rail is drawn at 0.75 of its size.
			if (600 > game.getDisplayWidth()){
				lastZoomFactor /= 0.75f;
			}
			
			backRail.setScale(1f/lastZoomFactor);
			backRail.setPosition(lastCameraWindow.left - 20/lastZoomFactor, 
								 lastCameraWindow.bottom - 100/lastZoomFactor + backRail.getHeightScaled()/2);
		}
	}
	
	public void freeResources(){
		// Vertex buffers are unloaded only if showOverScene has built the entities.
		if (null!=backRound){
			BufferObjectManager.getActiveInstance().unloadBufferObject(punctuationText.getVertexBuffer());
			BufferObjectManager.getActiveInstance().unloadBufferObject(backRound.getVertexBuffer());
			BufferObjectManager.getActiveInstance().unloadBufferObject(backRail.getVertexBuffer());
		}
	}
	
	public int getPunctuation(){
		// Returns the score truncated to whole points, including mid-count.
		return (int) GameContext.currentPunctuation;
	}
}
