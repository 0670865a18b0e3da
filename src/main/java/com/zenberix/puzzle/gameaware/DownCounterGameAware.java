/*
 * Shows a countdown timer in a rounded box that rides on a rail anchored to the bottom-left of the
 * camera view, and loses the game when it reaches zero. setGameScene builds the box and grows the
 * rail. onUpdate then counts down while the game is loaded, redraws the minutes and seconds,
 * starts a repeating warning sound under 30 seconds and calls the scene's doGameLost at zero.
 * cameraPositionChanged keeps the rail's scale and position matched to the zoom, and game end or
 * loss stretches the rail across the screen.
 */
package com.zenberix.puzzle.gameaware;

import android.graphics.RectF;

import com.zenberix.aeexp.camara.SmoothCamera;
import com.zenberix.aeexp.opengl.roundrectangle.RoundRectangle;
import com.zenberix.puzzle.GameFontsManager;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.scene.GameScene;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveXModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.util.modifier.ease.EaseQuadIn;
import org.anddev.andengine.util.modifier.ease.EaseQuadOut;

public class DownCounterGameAware extends SimpleGameAware {
	final private Font font = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_NUMBERS);
	

	private  RoundRectangle backRound;
	private  RoundRectangle backRail;
	private ChangeableText timeMinutes,timeSeconds;
	/**
	 * Remaining seconds, clamped at 0 by onUpdate.
	 */
	private float timeDownCount;
	/**
	 * Value restored by reset. 0 means the default of 20 seconds is used.
	 */
	private float timeDownCountInit;
	private boolean timeDownCountStopped;
	private Sound soundGameLoosing=null;
	/**
	 * Gap between the box's resting right edge and the rail's end, also used as the bounce
	 * overshoot. It is 10 at creation and 30 after the game ends.
	 */
	private float backRoundRelativeDistace;
	private RectF lastCameraWindow ;
	/**
	 * Zoom from the last camera change, after the small-display adjustment. createTimeDownCounter
	 * uses it for the rail's initial scale.
	 */
	private float lastZoomFactor;
	/**
	 * Whole seconds currently drawn. The warning sound and the loss check read this value, not
	 * timeDownCount.
	 */
	private int currentShowingTime;
	private  IUpdateHandler gameLoosingSoundHandler;
	/**
	 * When false, running out of time neither plays the warning nor loses the game.
	 */
	private boolean lostWhenDownCountFinish=true;

	
	public DownCounterGameAware(PuzzleGameActivity pGame) {
		super(pGame);

	}
	@Override
	public void reset() {
		super.reset();
		// Example: if setTimeDownCount was never called, each reset restarts the count at 20
		// seconds.
		if(timeDownCountInit == 0)
			timeDownCount=20;
		else
			timeDownCount=timeDownCountInit;
		currentShowingTime=0;
		if(gameLoosingSoundHandler!=null)
		{
			game.getEngine().unregisterUpdateHandler(gameLoosingSoundHandler);
			gameLoosingSoundHandler=null;
			if(soundGameLoosing!=null)
				soundGameLoosing.stop();
		}
		
	}
	@Override
	public void free() {
		@SuppressWarnings("rawtypes")
		final RectangularShape[] resources= new RectangularShape[]{timeSeconds,timeMinutes,backRound,backRail};
		game.runOnUpdateThread(new Runnable() {
			
			@Override
			public void run() {
				for (RectangularShape resource : resources) {
					if(resource!=null)
					{
						BufferObjectManager.getActiveInstance().unloadBufferObject(resource.getVertexBuffer());
					}
						
				}
				
			}
		});
		
		timeSeconds=null;
		timeMinutes = null;
		super.free();
	}
	private void createTimeDownCounter()
	{
		currentShowingTime=(int)timeDownCount;
		// The box starts far to the left at x -600. The bounce in animateRail slides it into place
		// on the rail.
		backRound = new RoundRectangle(- 600, -10, 120, 40, 10);
		backRound.setColor(0,0,0,0.5f);
		backRound.setZIndex(2500);
		backRound.setUserData(new Integer(R.string.time_counter));
		
		
        // Each setText right-aligns the minutes so they end at the box's horizontal centre. For
        // example, 125 seconds shows "2:" followed by seconds "05".
        timeMinutes = new ChangeableText(0, 0, font, currentShowingTime/60 + ":", 8)
        {
        	@Override
        	public void setText(String pText) {
        		
        		super.setText(pText);
        		timeMinutes.setPosition(( backRound.getWidth()/2-timeMinutes.getWidth()), timeMinutes.getY());
        	}
        };
       
        timeMinutes.setPosition(( backRound.getWidth()/2-timeMinutes.getWidth()), (backRound.getHeight()-timeMinutes.getHeight())/2 );
        backRound.attachChild(timeMinutes); 
        
        timeSeconds = new ChangeableText(0, 0, font, "", 8)
        {
        	@Override
        	public void setText(String pText) {
        		
        		super.setText(pText);
        		timeSeconds.setPosition(( timeMinutes.getX()+timeMinutes.getWidth()), timeMinutes.getY()+2);
        	}
        };
        // Scaling about the bottom-left corner keeps the 0.8-size seconds placed just after the
        // minutes.
        timeSeconds.setScaleCenter(0, timeSeconds.getHeight());
        timeSeconds.setScale(0.8f);

        timeSeconds.setText(String.format("%02d",(currentShowingTime%60)));
        backRound.attachChild(timeSeconds); 
        
        // The rail is half the box's height (20) and one z-step below it, so the box is drawn over
        // the rail.
        backRail = new RoundRectangle(0, 0, 20,  backRound.getHeight()/2, 10);
        backRail.setColor(0,0,0,0.5f);
        backRail.setScaleCenter(0, 0); 
        // Inverse zoom keeps the rail the same size on screen at any camera zoom.
        backRail.setScale(1/lastZoomFactor);
        backRail.setZIndex(2499);
        
        backRail.attachChild(backRound);
        gameScene.attachChild(backRail,true);
        
        backRoundRelativeDistace=10;
	}
	
	private void animateRail(final float duration,final float finalSize) {
		IUpdateHandler sizeXHandler = new IUpdateHandler() {
			float time;
			final float initSizeX=backRail.getWidth();
			final float finalSizeX =finalSize;
			final float deltaX = finalSizeX-initSizeX;
			// Width follows w0 + r·t + c·t²/2 with r = 2Δ/d and c = -r/d, so growth slows to zero
			// exactly at t = d, where w = w0 + Δ. Example: w0 = 20, final 160, d = 1 gives r = 280
			// and w(0.5) = 125.
			final float sizeRate = 2*deltaX/duration;
			final float celerity=-sizeRate/duration;

			// move the counter box along with the growing rail, then bounce it back
			{
				// The box slides with the rail's right end, overshoots by the gap, then settles
				// back in 0.3 s. With rail 20→160, box width 120 and gap 10, it goes from -110 to
				// 50, then settles at 30.
				IEntityModifier bounce = new SequenceEntityModifier(
						new MoveXModifier(duration,
								backRail.getWidth()-backRound.getWidth()-backRoundRelativeDistace,
								backRail.getWidth()-backRound.getWidth()+deltaX+backRoundRelativeDistace,
								EaseQuadOut.getInstance()),
						new MoveXModifier(0.3f,
								backRail.getWidth()-backRound.getWidth()+deltaX+backRoundRelativeDistace,
								backRail.getWidth()-backRound.getWidth()+deltaX-backRoundRelativeDistace,
								EaseQuadIn.getInstance())
				);
				bounce.setRemoveWhenFinished(true);
				backRound.registerEntityModifier(bounce);
			}

			@Override
			public void reset() {
				
			}

			public  void  onUpdate(float dt)
			{
				time+=dt;
				backRail.setWidth(initSizeX+ sizeRate*time +celerity*time*time/2);
				// The rate goes negative just after t = d, so the width snaps to the exact target.
				// When shrinking (Δ < 0) the rate is negative from the first frame, so the width
				// jumps straight to the target.
				if(sizeRate +celerity*time<0)
				{
					backRail.unregisterUpdateHandler(this);
					backRail.setWidth(finalSizeX);
				}
			}
		};
		
		backRail.registerUpdateHandler(sizeXHandler);
	}
	
	@Override
	public void setGameScene(GameScene pGameScene) {
		super.setGameScene(pGameScene);
		createTimeDownCounter();
		animateRail(1f,backRound.getWidth()+40);
	}
	
	@Override
	public void onUpdate(float pSecondsElapsed) {
		super.onUpdate(pSecondsElapsed);
		
		if(!timeDownCountStopped)
		{
			// Time does not run while loading is incomplete.
			if(game.isTotallyLoaded())
				timeDownCount-=pSecondsElapsed;
			if(timeDownCount < 0)
				timeDownCount=0;
			int newShowingTime=(int)timeDownCount;
			// Once the shown value reaches 0 the text is no longer rewritten, so zero stays on
			// screen.
			if(newShowingTime != currentShowingTime && backRound!=null && currentShowingTime !=0)
			{
				currentShowingTime=newShowingTime;
				timeMinutes.setText(currentShowingTime/60 + ":");
				timeSeconds.setText(String.format("%02d",(currentShowingTime%60)));
			}
				
			
			//check if game was finished to avoid changing values.
			if(game.isGameFinished())
			{
				setTimeDownCountStopped(true);
			}
			else
			{
				// Under 30 seconds the warning plays at once. The handler then replays it each
				// time more than 10 seconds have accumulated.
				if(currentShowingTime < 30)
				{
					if(gameLoosingSoundHandler==null && lostWhenDownCountFinish)
					{
						gameLoosingSoundHandler= new IUpdateHandler() {
							float time=0;
							@Override
							public void reset() {
							
							}

							public  void  onUpdate(float pSecondsElapsed)
							{
								time+=pSecondsElapsed;
								if(time > 10)
								{
									time=0;
									if(soundGameLoosing!=null)
										soundGameLoosing.play();
								}
							}
						};
						game.getEngine().registerUpdateHandler(gameLoosingSoundHandler);
						if(soundGameLoosing!=null)
							soundGameLoosing.play();
					}
				}
				// Reaching zero loses the game and silences the warning.
				if(currentShowingTime == 0 && lostWhenDownCountFinish)
				{
					gameScene.doGameLost();
					game.getEngine().unregisterUpdateHandler(gameLoosingSoundHandler);
					gameLoosingSoundHandler=null;
					if(soundGameLoosing!=null)
						soundGameLoosing.stop();
				}
			}
			
		}
	}
	@Override
	public void cameraPositionChanged(SmoothCamera pGameCamera,
			RectF currentCameraWindow) {
		super.cameraPositionChanged(pGameCamera, currentCameraWindow);
		lastCameraWindow=currentCameraWindow;		
		lastZoomFactor= pGameCamera.getZoomFactor();
		if(backRail!=null)
		{
		
			final int CURRENT_IMAGE_WIDTH = 600;
			// Displays narrower than 600 px draw the rail at three quarters size. For example, at
			// zoom 1 on a 480 px display the scale becomes 0.75.
			if(CURRENT_IMAGE_WIDTH> game.getDisplayWidth())
				lastZoomFactor /= 0.75f;
			backRail.setScale(1/lastZoomFactor);
			// The rail's rounded left end sits 20 px (on screen) past the view's left edge. Its
			// vertical centre sits about 50 px above the bottom.
			backRail.setPosition(lastCameraWindow.left-20/lastZoomFactor,
					lastCameraWindow.bottom -50/lastZoomFactor +backRail.getHeightScaled()/2);
			
		}
	}

	/**
	 * Also stored as the reset value, so later resets return to this count.
	 */
	public void setTimeDownCount(float pTimeDownCount) {
		timeDownCount = pTimeDownCount;
		timeDownCountInit=pTimeDownCount;
	}
	public float getTimeDownCount() {
		return timeDownCount;
	}

	@Override
	public void onGameFinished(float gameTime,String gameID) {
		super.onGameFinished(gameTime,gameID);
		setTimeDownCountStopped(true);
		backRoundRelativeDistace=30;
		float factorGeneral=1;
		final int CURRENT_IMAGE_WIDTH = 600;
		if(CURRENT_IMAGE_WIDTH> game.getDisplayWidth())
			factorGeneral = 0.75f; ;
		// Example: on a 480 px display at zoom 1 the width is 520 / 0.75 ≈ 693. At scale 0.75 that
		// is 520 px on screen, starting 20 px off the left edge and ending 20 px past the right
		// edge.
		animateRail(1f,(game.getDisplayWidth()+40)/factorGeneral);
		
	}
	@Override
	public void onGameLost() {
		super.onGameLost();
		backRoundRelativeDistace=30;
		float factorGeneral=1;
		final int CURRENT_IMAGE_WIDTH = 600;
		if(CURRENT_IMAGE_WIDTH> game.getDisplayWidth())
			factorGeneral = 0.75f; ;
		animateRail(1f,(game.getDisplayWidth()+40)/factorGeneral);
	}
	public boolean isTimeDownCountStopped() {
		return timeDownCountStopped;
	}
	public void setTimeDownCountStopped(boolean gameFinished) {
		this.timeDownCountStopped = gameFinished;
	}
	
	public  void animateCountTo(final float toTime)
	{
		IUpdateHandler countToAnimation = new IUpdateHandler() {

			
			// Moves 100 seconds of count per real second toward the target, updating the text as
			// whole seconds change. Requires the box built by setGameScene.
			final float velocity = 100f*Math.signum(toTime-timeDownCount);
			float distance = Math.abs(toTime-timeDownCount);
			@Override
			public void reset() {
				
			}

			public void onUpdate(float pSecondsElapsed)
			{
				timeDownCount += velocity*pSecondsElapsed;
				int newShowingTime=(int)timeDownCount;
				if(newShowingTime != currentShowingTime && backRound!=null)
				{
					currentShowingTime=newShowingTime;
					timeMinutes.setText(currentShowingTime/60 + ":");
					timeSeconds.setText(String.format("%02d",(currentShowingTime%60)));
				}
					
				float newDistance = Math.abs(toTime-timeDownCount);
				// A growing distance means the last step overshot the target. The count then snaps
				// to the target and the handler removes itself.
				if(newDistance > distance)
				{
					timeDownCount = toTime;
					currentShowingTime=(int)timeDownCount;
					timeMinutes.setText(currentShowingTime/60 + ":");
					timeSeconds.setText(String.format("%02d",(currentShowingTime%60)));
					backRound.unregisterUpdateHandler(this);
				}
				distance=newDistance;
			}
			
		};
		backRound.registerUpdateHandler(countToAnimation);
		
	}
	public void setLostWhenDownCountFinish(boolean lostWhenDownCountFinish) {
		this.lostWhenDownCountFinish = lostWhenDownCountFinish;
	}
	public boolean isLostWhenDownCountFinish() {
		return lostWhenDownCountFinish;
	}
	
	
}
