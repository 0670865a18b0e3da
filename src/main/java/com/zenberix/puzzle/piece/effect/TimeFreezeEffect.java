/*
 * Pauses the level's down-counting timer while the effect lasts and covers the time counter with
 * an animated frost overlay. applyEffectAnimation moves the shine sprite onto the counter and
 * slides it to the center. Only when that slide ends does createFreezeAnimation build the overlay.
 * finalization restarts the timer and fades that overlay out, so it relies on the slide having
 * finished first.
 */
package com.zenberix.puzzle.piece.effect;

import com.zenberix.aeexp.modifier.AppearModifier;
import com.zenberix.aeexp.modifier.DisappearModifier;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.gameaware.DownCounterGameAware;
import com.zenberix.puzzle.gameaware.campaign.SimpleCampaignGameAware;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveByModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.IModifier.IModifierListener;

/**
 * Time Freeze effect only stops general temporizer counting.
 *
 */
public class TimeFreezeEffect extends BaseEffect {
	/** Down counter score of current level. */
	private DownCounterGameAware punctuationGameAware;
	/** Freeze effect sprite. */
	private AnimatedSprite freezeEffect;
	
	@Override
	public void initialization(PuzzleGameActivity game, IEntity particle) {
		// The game aware must be a SimpleCampaignGameAware or the cast throws ClassCastException;
		// the counter is kept so finalization restarts the same one.
		super.initialization(game, particle);
		
		// stop the level time down counter
		punctuationGameAware = ((SimpleCampaignGameAware)game.getGameAware()).getDownCounterGameAware();
		punctuationGameAware.setTimeDownCountStopped(true);
		
		// Only an unset duration is replaced, so a value chosen earlier survives.
		if(!durationSetted){
			// default duration is 40 sec
			duration = 40;
		}
	}
	
	@Override
	public void finalization() {
		punctuationGameAware.setTimeDownCountStopped(false);
		
		// dissapear freeze sprite
		IEntityModifier dissapableModifier = new DisappearModifier(0.7f);
		dissapableModifier.setRemoveWhenFinished(true);
		dissapableModifier.addModifierListener(new IModifierListener<IEntity>() {
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				// nothing.
			}

			// Removal is posted to the update thread so the sprite is not detached while the
			// engine is still running its modifiers; unloading the vertex buffer then releases its
			// buffer memory.
			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				// unload freeze sprite
				game.runOnUpdateThread(new Runnable() {
					@Override
					public void run() {
						freezeEffect.detachSelf();
						BufferObjectManager.getActiveInstance().unloadBufferObject(freezeEffect.getVertexBuffer());
					}
				});
			}
		});
		
		freezeEffect.registerEntityModifier(dissapableModifier);
	}

	@Override
	public IEffect.Color getEffectColor() {
		return new IEffect.Color(1f, 0.066f, 0.588f, 0.862f);
	}
	
	/**
	 * Creates the general counter freeze image animation.
	 */
	private void createFreezeAnimation(){
		RectangularShape timeCounter = (RectangularShape) game.findComponentById(R.string.time_counter);
		// deepCopy gives this sprite its own tiled region, so its frame changes leave the region
		// in the shared texture library untouched.
		freezeEffect = new AnimatedSprite(0, 0, GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ANIMATION_FREEZE).deepCopy());
		// Each frame lasts a third of the duration in milliseconds: the default 40 gives 40 * 1000
		// / 3 = 13333.3, truncated to 13333, and false means the frames play once without looping.
		final long animationDuration = (int) (getDuration() * 1000f / 3f); 
		freezeEffect.animate(animationDuration, false);
		// Scaling from the top-left corner, with the extra 10 pixels and the -5 offset, leaves a
		// 5-pixel margin on every side; a 100-wide counter and a 55-wide sprite give scale 110 /
		// 55 = 2.
		freezeEffect.setScaleCenter(0, 0);
		// freeze effect is bigger than freeze counter
		freezeEffect.setScaleX((timeCounter.getWidth() + 10f) / freezeEffect.getWidth());
		freezeEffect.setScaleY((timeCounter.getHeight() + 10f) / freezeEffect.getHeight());
		freezeEffect.setPosition(-5, -5);
		timeCounter.attachChild(freezeEffect);
		
		// freeze animation starts
		IEntityModifier appearModifier = new AppearModifier(0.5f);
		appearModifier.setRemoveWhenFinished(true);
		freezeEffect.registerEntityModifier(appearModifier);
	}
	
	@Override
	/**
	 * Apply freeze animation.
	 */
	public void applyEffectAnimation(final AnimatedSprite shine) {
		super.applyEffectAnimation(shine);
		
		// The inherited shineScenePos is converted into the counter's local space, and the clone
		// keeps a private copy of both coordinates.
		final RectangularShape timeCounter = (RectangularShape) game.findComponentById(R.string.time_counter);
		
		// looks for counter local position
		float[] inCounterPos = timeCounter.convertSceneToLocalCoordinates(shineScenePos).clone();
		
		// shine will be attached to counter
		shine.setPosition(inCounterPos[0] - shine.getWidth() / 2, inCounterPos[1] - shine.getHeight() / 2);
		shine.detachSelf();
		timeCounter.attachChild(shine);
		
		// Dividing by the counter's scale keeps the shine's on-screen size: a shine at scale 1
		// under a counter at scale 2 becomes 0.5.
		shine.setScale(shine.getScaleX() / timeCounter.getScaleX());
		
		// get shine image to center
		IEntityModifier moveModifier = new MoveByModifier(0.3f,
				timeCounter.getWidthScaled() / 2 - inCounterPos[0],
				timeCounter.getHeightScaled() / 2 - inCounterPos[1]);
		// The move built above carries the shine from the hit point to the counter center: with a
		// 200 x 80 scaled counter and a hit at (40, 10) it moves by (60, 30) in 0.3 s.
		moveModifier.setRemoveWhenFinished(true);
		moveModifier.addModifierListener(new IModifierListener<IEntity>() {
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				// nothing.
			}

			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				// create freeze image animation
				createFreezeAnimation();
			}
		});
		
		// Modifiers to dissapear shine image at the end of movement
		IEntityModifier dissapear = new SequenceEntityModifier(moveModifier,
				new AlphaModifier(0.5f, shine.getAlpha(), 0f));
		// This listener fires after the whole 0.8-second sequence, the 0.3-second move then the
		// 0.5-second fade, so the shine is removed only once invisible.
		dissapear.addModifierListener(new IModifierListener<IEntity>() {
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				// nothing.
			}

			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				// all finished, remove from counter
				game.runOnUpdateThread(new Runnable() {
					@Override
					public void run() {
						shine.detachSelf();
						BufferObjectManager.getActiveInstance().unloadBufferObject(shine.getVertexBuffer());
					}
				});
			}
		});
		
		shine.registerEntityModifier(dissapear);
	}
}
