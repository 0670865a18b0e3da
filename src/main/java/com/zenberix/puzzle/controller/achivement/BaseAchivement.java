/*
 * Builds the shared behaviour of unlockable achievements. Each subclass decides when it unlocks
 * and then calls getAdvancedAchivementShape, which returns a small icon-and-title shape at once
 * and starts a background thread that waits before showing a full-screen congratulation panel. The
 * static lockedAdvancedScreenList works as a queue, and only the entry at index 0 shows its panel.
 * An entry leaves the queue when its panel is dismissed (by touch or after 14 seconds) or when the
 * player has left the scene. Panel building, music ducking and buffer freeing all run on the
 * engine update thread through runOnUpdateThread.
 */
package com.zenberix.puzzle.controller.achivement;

import android.annotation.SuppressLint;

import com.zenberix.aeexp.modifier.AppearModifier;
import com.zenberix.aeexp.modifier.DisappearModifier;
import com.zenberix.aeexp.utils.EntityUtils;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameFontsManager;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.controller.ParticleSystems;
import com.zenberix.puzzle.nature.activity.PuzzleNatureGameActivity;
import com.zenberix.puzzle.scene.GameScene;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.audio.music.Music;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.particle.ParticleSystem;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.sprite.TiledSprite;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.ease.EaseBounceOut;

public abstract class BaseAchivement implements IAchivement {
	/**
	 * Static and shared by every achievement. The first constructor of a not-yet-acquired
	 * achievement creates it, and it is used as a queue, guarded by synchronizing on the list
	 * itself.
	 */
	protected static List<IAchivement> lockedAdvancedScreenList;
	protected PuzzleGameActivity game;
	protected TiledSprite image;
	
	/**
	 * Only achievements not yet acquired register with GameContext.lockedItemNotifierList.
	 * isAdquired is called here, before a subclass's own field initializers run, so a subclass's
	 * answer cannot depend on those fields.
	 */
	public BaseAchivement(PuzzleGameActivity game) {
		this.game = game;
		if (!isAdquired()) {
			GameContext.lockedItemNotifierList.add(this);
			if (lockedAdvancedScreenList == null) {
				lockedAdvancedScreenList = new ArrayList<IAchivement>();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zenberix.puzzle.controller.achivement.IAchivement#getSprite()
	 */
	@Override
	public TiledSprite getSprite() {
		// Returns the sprite that subclasses assign in their constructors; the panel and the
		// default shape copy its texture region rather than attaching this sprite.
		return image;
	}

	/* (non-Javadoc)
	 * @see com.zenberix.puzzle.controller.achivement.IAchivement#getPriority()
	 */
	@Override
	public int getPriority() {
		// Fixed at 10 for every achievement built on this class unless a subclass overrides it.
		return 10;
	}
	

	
	/**
	 * Builds the congratulation panel under the parent of inGameContainer, registers it as a touch
	 * area and sets up its dismissal; getAdvancedAchivementShape calls it on the update thread.
	 * The achievement music restarts from the beginning and the final music is lowered to 0.1
	 * volume.
	 */
	@SuppressLint("UseValueOf")
	/**
	 * @param inGameContainer In-game container
	 */
	protected void showAdvancedScreen(final RectangularShape inGameContainer, final GameScene gameScene) {
		
		game.hideAds();
		
		//Things that we want to return to the pool
		final List<RectangularShape> toFreeVertex = new ArrayList<RectangularShape>();
		
		//Hidden by disappearTimeout at the end
		final Rectangle backRect;

		// The casts require the activity to be a PuzzleNatureGameActivity; a null music is simply
		// skipped.
		final Music finalMusic = ((PuzzleNatureGameActivity)game).finalMusic;
		final Music achivementMusic = ((PuzzleNatureGameActivity)game).achivementMusic;
		if (achivementMusic != null) {
			if (achivementMusic.isPlaying()) {
				achivementMusic.pause();
			}
			// Pausing and seeking to 0 restarts the sound from the beginning, even if an earlier
			// panel left it playing.
			achivementMusic.seekTo(0);
			achivementMusic.play();
		}
		if(finalMusic != null && finalMusic.isPlaying()) {
			finalMusic.setVolume(0.1f);
		}
		float mCameraFactor = 1;
		// On displays narrower than 600 px the background is sized by 1 / 0.75, e.g. 480 x 320
		// becomes 640 x 426.67.
		if (600 > game.getDisplayWidth()) {
			mCameraFactor = 0.75f;
		}
		// Both local names point to the same rectangle; _backRect is the one the 14-second timeout
		// listener uses.
		final RectangularShape _backRect = backRect = new Rectangle(0, 0, game.getDisplayWidth() / mCameraFactor, game.getDisplayHeight() / mCameraFactor) {
			private Rectangle thisRect = this;
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				boolean result;
				// Touches are consumed only while the rectangle is attached and not mid-animation,
				// so taps during the fade-in or fade-out return false.
				if (hasParent() && !EntityUtils.isBeingAnimated(this)) {
					if(pSceneTouchEvent.isActionUp()) {
						game.runOnUpdateThread(new Runnable() {
							@Override public void run() {
								thisRect.setVisible(false);
							}
						}); 
					}
					result = true;
				} else {
					result = false;
				}
				return result;
			}
			
			// Hiding never calls super.setVisible(false); instead it unregisters the touch area,
			// restores the music, releases the queue slot and fades everything out. The guard
			// turns a second hide (touch and timeout both firing) into a no-op while the fade runs
			// or after detachment.
			public void setVisible(boolean pVisible) {
				if (hasParent() && !EntityUtils.isBeingAnimated(this)) {
					if (!pVisible) {
						game.showAds();
						gameScene.unregisterTouchArea(thisRect);
						if(finalMusic != null && finalMusic.isPlaying()) {
							game.getEngine().registerUpdateHandler(new IUpdateHandler() {
								float time = 0;
								@Override
								public void reset() {}
								
								@Override
								public void onUpdate(float pSecondsElapsed) {
									time += pSecondsElapsed;
									// Only after the 2-second ramp is the queue slot freed, so the
									// next queued panel waits for the music to recover.
									if (time > 2) {
										game.getEngine().unregisterUpdateHandler(this);
										finalMusic.setVolume(1f);
										synchronized (lockedAdvancedScreenList) {
											lockedAdvancedScreenList.remove(BaseAchivement.this);
										}
										return;
									}
									// The volume ramps linearly from 0.1 to 1 over 2 seconds, e.g.
									// at 1 s it is 0.1 + 0.9 * 1 / 2 = 0.55.
									finalMusic.setVolume(0.1f + 0.9f * time / 2f);
								}
							});
						} else {
							// Without final music playing, the slot is freed at once, letting the
							// next queued achievement show.
							synchronized (lockedAdvancedScreenList) {
								lockedAdvancedScreenList.remove(BaseAchivement.this);
							}
						}
						if(achivementMusic != null && achivementMusic.isPlaying()) {
							achivementMusic.pause();
						}
							
						//Fade out the background, then detach it and free the buffers
						IEntityModifier customDisappearModifier = new AlphaModifier(0.3f, 0.8f, 0f);
						customDisappearModifier.setRemoveWhenFinished(true);
						
						customDisappearModifier.addModifierListener(new IModifier.IModifierListener<IEntity>() {
							@Override
							public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {}
							@Override
							public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
								// After the 0.3 s fade, the rectangle is detached and the vertex
								// buffers of every shape collected in toFreeVertex are unloaded,
								// both on the update thread.
								game.runOnUpdateThread(new Runnable() {
									@Override
									public void run() {
										thisRect.detachSelf();

										for(RectangularShape itemForFree : toFreeVertex)
											BufferObjectManager.getActiveInstance().unloadBufferObject(itemForFree.getVertexBuffer());
									}
								});
							}
						});
						thisRect.registerEntityModifier(customDisappearModifier);
						
						IEntityModifier disappearModifier = new DisappearModifier(0.3f);
						disappearModifier.setRemoveWhenFinished(true);
						// Each child gets its own copy, because a modifier instance keeps its own
						// elapsed-time state.
						for (int i = 0; i < getChildCount(); i++)
							getChild(i).registerEntityModifier(disappearModifier.deepCopy());
					}
					else
						super.setVisible(true);
				}
			}
		};

		// Every shape added to this list has its vertex buffer unloaded once the panel is
		// detached.
		toFreeVertex.add(backRect);
		
		// Starts fully transparent; the alpha modifier raises it to 0.8 over 0.3 s.
		backRect.setColor(0, 0, 0, 0);
		backRect.setUserData(new Integer(R.string.special));
		IEntityModifier shapeAppearModifier = new AlphaModifier(0.3f, 0, 0.8f);
		shapeAppearModifier.setRemoveWhenFinished(true);
		backRect.registerEntityModifier(shapeAppearModifier);
		
		// Requires inGameContainer to have a RectangularShape parent and a component registered
		// under R.string.final_panel.
		RectangularShape notifierArea = (RectangularShape)inGameContainer.getParent();
		RectangularShape finalPanel = (RectangularShape)game.findComponentById(R.string.final_panel);
		
		//Some out-game (but in-game) wrappers
		final Entity mainRectContainer = new Entity(notifierArea.getWidth() + 5 - game.getDisplayWidth() / mCameraFactor,  - backRect.getHeight() + notifierArea.getHeight() + 10 + finalPanel.getHeight()) {
			protected void onManagedUpdate(float pSecondsElapsed) {
				super.onManagedUpdate(pSecondsElapsed);
				// Once the background has detached itself, the now-empty container removes itself
				// too, on the update thread.
				if (getChildCount() == 0) {
					game.runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							detachSelf();
						}
					});
				}
			}
		};
		
		backRect.setPosition(0, 0);
		mainRectContainer.attachChild(backRect);
		notifierArea.attachChild(mainRectContainer);
		
		//Disappear after 14 seconds (hide backRect object)
		IEntityModifier disappearTimeout = new DelayModifier(14);
		disappearTimeout.setRemoveWhenFinished(true);
		disappearTimeout.addModifierListener(new IModifier.IModifierListener<IEntity>() {
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {}
			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				game.runOnUpdateThread(new Runnable() {
					@Override
					public void run() {
						_backRect.setVisible(false);
					}
				});
			}
		});
		// The timeout runs on inGameContainer, so it counts from when the panel is built. If a
		// touch has already dismissed the panel, the setVisible(false) it triggers does nothing.
		inGameContainer.registerEntityModifier(disappearTimeout);
		
		//To use in backRect
		final Font mFont = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_SCORE_WHITE);
		
		// Serves as a template only; each entity receives a deepCopy so they animate
		// independently.
		final IEntityModifier appearModifier = new AppearModifier(0.3f);
		appearModifier.setRemoveWhenFinished(true);
		
		ParticleSystem pSystem = ParticleSystems.getLightsBackground(game, backRect.getWidth() / 2, backRect.getHeight() / 2, backRect.getWidth(), backRect.getHeight());
		backRect.attachChild(pSystem);

		
		//CONGRATULATION
		Text textCongratulation = new Text(0, 0, mFont, game.getResources().getString(R.string.word_congratulation));
		toFreeVertex.add(textCongratulation);
		textCongratulation.setScale(1.4f);
		textCongratulation.setPosition((backRect.getWidth() - textCongratulation.getWidth()) / 2, 20);
		textCongratulation.setColor(0, 0, 0, 0);
		textCongratulation.registerEntityModifier(appearModifier.deepCopy());
		backRect.attachChild(textCongratulation);
		
		//ACHIVEMENT ICON
		TiledSprite achievementSprite = new TiledSprite(0, 0, image.getTextureRegion().deepCopy());
		toFreeVertex.add(achievementSprite);
		// Oversized icons shrink to a square half the display height, e.g. 240 x 240 on a
		// 480-pixel-tall display.
		if (achievementSprite.getHeight() > game.getDisplayHeight() / 2)
			achievementSprite.setSize(game.getDisplayHeight() / 2, game.getDisplayHeight() / 2);
		achievementSprite.setPosition((backRect.getWidth() - achievementSprite.getWidthScaled()) / 2, textCongratulation.getY() + 1.5f * textCongratulation.getHeightScaled());
		achievementSprite.getTextureRegion().setCurrentTileIndex(0);
		backRect.attachChild(achievementSprite);
		
		// Together with setScale(0) further down, the icon grows from nothing to full size over 1
		// second with a bouncing ease.
		IEntityModifier funScale = new ScaleModifier(1, 0f, 1f, EaseBounceOut.getInstance());
		funScale.setRemoveWhenFinished(true);
		achievementSprite.registerEntityModifier(funScale);

		//TITLE OF THE ACHIVEMENT
		Text title = new Text(0, 0, mFont, getTitle());
		toFreeVertex.add(title);
		title.setScaleCenter(0, 0);
		title.setPosition(achievementSprite.getX() + (achievementSprite.getWidthScaled() - title.getWidthScaled()) / 2, achievementSprite.getY() + achievementSprite.getHeightScaled() + 10);
		backRect.attachChild(title);
		
		//TEXT OF THE ACHIVEMENT
		Text text = new Text(0, 0, mFont, getText());
		toFreeVertex.add(text);
		text.setScaleCenter(0, 0);
		text.setScale(0.9f);
		// Text wider than the background minus a 10 px margin per side is scaled to fit. A 700 px
		// line on a 640 px background gives 0.9 * 700 = 630 > 620, so the scale becomes 620 / 700
		// ≈ 0.886.
		if (backRect.getWidth() - 20 < text.getWidthScaled())
			text.setScale((backRect.getWidth() - 20) / text.getWidth());
		text.setPosition(title.getX() + (title.getWidthScaled() - text.getWidthScaled()) / 2, title.getY() + title.getHeightScaled() + 5);
		backRect.attachChild(text);

		achievementSprite.setScale(0);

		// This registration is undone in the overridden setVisible(false).
		gameScene.registerTouchArea(backRect);	
	}


	/**
	 * Subclasses call this after marking themselves acquired. It logs an analytics event when a
	 * tracker exists, queues this achievement and returns the compact default shape at once, while
	 * a helper thread decides when the full panel may appear.
	 */
	protected RectangularShape getAdvancedAchivementShape(final GameScene scene) {
		EasyTracker tracker = game.getEasyTracker();
		if (tracker != null)
			tracker.send(MapBuilder.createEvent("DIALOGS", "dialog_show", "achievement_" + getClass().getName(), null).build());
		synchronized (lockedAdvancedScreenList) {
			// Appending makes the order of unlocking the order in which panels are shown.
			lockedAdvancedScreenList.add(this);
		}
		final RectangularShape defShape = getDefaultAchivementShape();	
		
		/*Thread that waits until the advanced screen can be shown*/
		Thread delayUntilReady = new Thread() {
			GameScene gameScene = scene;
			volatile boolean done = false;
			
			@Override
			public void run() {
				// Polls every 250 ms; the real check runs on the update thread and sets the
				// volatile done flag read here.
				while (!done) {
					//Lets sleep 250ms and check if it hasn't update handler anymore
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {}
					
					//Check if it's being updated
					if (defShape.hasParent() && defShape.getParent().hasParent()) {
						game.runOnUpdateThread(new Runnable() {
							@Override
							public void run() {
								synchronized (lockedAdvancedScreenList) {
									// Any entry ahead in the queue keeps this one waiting. For
									// example, with A and B queued, B waits until A's panel is
									// dismissed and A removes itself. At index 0 the wait ends
									// once the parent has no update handler registered.
									if (lockedAdvancedScreenList.indexOf(BaseAchivement.this) > 0)
										return;
								}
								done = !EntityUtils.hasUpdateHandlerRegistered((Entity)defShape.getParent());					
							}
						});
					}
				}

				//Run dialog creation in the update thread
				game.runOnUpdateThread(new Runnable(){
					@Override
					public void run() {
						// Runs once the notifier's parent has no update handler left, while the
						// player is still in that game; otherwise it leaves the queue unshown.
						if (game.getEngine().getScene() == gameScene)
							showAdvancedScreen(defShape, gameScene);
						else synchronized (lockedAdvancedScreenList) {
							lockedAdvancedScreenList.remove(BaseAchivement.this);
						}
					}
				});
			}
		};
		
		//Make the thread start-up
		delayUntilReady.start();
		
		return defShape;
	}

	/**
	 * Builds the compact notice: a 56 x 56 icon scaled by 0.857142857 so it draws at 48 x 48, with
	 * the title to its right and vertically centred. The container rectangle overrides doDraw to
	 * draw nothing, so only its children appear.
	 */
	protected RectangularShape getDefaultAchivementShape() {
		final AnimatedSprite newAchivementSprite = new AnimatedSprite(0, 0, 56, 56, image.getTextureRegion().deepCopy());
		newAchivementSprite.setScale(0.857142857f);
		newAchivementSprite.getTextureRegion().setCurrentTileIndex(0);
		
		final Text title = new Text(0, 0, GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_SCORE_WHITE), getTitle());
		title.setPosition(newAchivementSprite.getWidth(), (newAchivementSprite.getHeight() - title.getHeight()) / 2);
		
		final Rectangle result = new Rectangle(0, 0, newAchivementSprite.getWidth() + title.getWidth(),
				newAchivementSprite.getHeight()) 
		{
			@Override
			protected void doDraw(GL10 pGL, Camera pCamera) {}
		};
		
		result.attachChild(title);
		result.attachChild(newAchivementSprite);
		
		return result;
	}

}
