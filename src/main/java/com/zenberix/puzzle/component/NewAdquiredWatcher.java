/*
 * A small badge sprite that follows its parent. It is shown only while a named static boolean in
 * GameConfig.NewAdquiredData is true. Each frame it copies the parent's color and alpha and
 * cancels the parent's X scale. An elastic wiggle runs first after a 2 to 6 second delay, then
 * repeats after each new random delay of 2.5 to 10 seconds. The sprite must be attached to a
 * parent before it is updated.
 */
package com.zenberix.puzzle.component;

import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.nature.NatureTexturesManager;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.RotationModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.IModifier.IModifierListener;
import org.anddev.andengine.util.modifier.ease.EaseElasticOut;

public class NewAdquiredWatcher extends Sprite
{
	public static final float WIDTH = 32f;
	public static final float HEIGHT = 32f;

	private String adquiredToWatchName;
	private PuzzleGameActivity game;


	public NewAdquiredWatcher( PuzzleGameActivity game, float pX, float pY, String adquiredToWatchName )
	{
		super( pX, pY, WIDTH, HEIGHT, NatureTexturesManager.getDefLibrary().get( 297 ) );

		this.game = game;
		this.adquiredToWatchName = adquiredToWatchName;

		createAnimation();
	}
	
	private void createAnimation() {
			// This template rotates from 0 to -30 degrees in 0.5s, then from 30 back to 0 over
			// 1.5s with an elastic ease. It is never registered itself. Only deep copies run, so
			// each wiggle gets a fresh modifier.
			final IEntityModifier rotateFun = new SequenceEntityModifier( 
					new RotationModifier( 0.5f, 0, -30),
					new RotationModifier( 1.5f, 30, 0, EaseElasticOut.getInstance() )
					); 
			
			rotateFun.setRemoveWhenFinished( true );
			
			DelayModifier delay = new DelayModifier( MathUtils.random(2, 6 ) );
			delay.setRemoveWhenFinished( true );
			registerEntityModifier( delay );
			
			// Re-registers itself on each new delay so the wiggle repeats at random intervals
			IModifierListener<IEntity> delayListener = new IModifierListener<IEntity>() {
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier,	final IEntity pItem ) {
				}
			
				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier, final IEntity pItem) {
					// The listener keeps a reference to itself so the delay created in the
					// runnable can call it again, which chains the cycle forever.
					final IModifierListener<IEntity> listener = this;
					// The new modifiers are registered on the engine's update thread instead of
					// directly inside the listener callback.
					game.runOnUpdateThread( new Runnable() {
						public void run() {
							pItem.registerEntityModifier( rotateFun.deepCopy() );
							DelayModifier delay = new DelayModifier( MathUtils.random( 2.5f, 10f ) );
							delay.setRemoveWhenFinished( true );
							pItem.registerEntityModifier( delay );
							delay.addModifierListener( listener );
						}
					});
				}
			};
			
			delay.addModifierListener( delayListener );
	}


	@Override
	protected void onManagedUpdate( float pSecondsElapsed )
	{
		super.onManagedUpdate( pSecondsElapsed );
		this.setColor( getParent().getRed(), getParent().getGreen(), getParent().getBlue(), getParent().getAlpha() );

		// Scaling by the inverse of the parent's X scale keeps the badge at 32 pixels. For
		// example, a parent at scale 2 gives the badge scale 0.5.
		this.setScale( 1f/getParent().getScaleX() );

		try {
			// Reads the static field named adquiredToWatchName through reflection, with a null
			// instance because the field is static. If the field is missing or is not a boolean,
			// the stack trace is printed and visibility is left as it was.
			setVisible( GameConfig.NewAdquiredData.class.getDeclaredField( adquiredToWatchName ).getBoolean( null ) );
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

}
