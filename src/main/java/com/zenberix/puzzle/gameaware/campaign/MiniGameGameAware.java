/*
 * Implements the campaign game-aware for mini-game levels: the level counts as lost when its
 * countdown ends. After a finish it slides in an end-of-level panel with back, restart and next
 * buttons. It also grows a column of unlocked-item notifiers above that panel and may show a
 * new-record notice. doFinishingActions queues panel creation on the update thread, polls until
 * the score display is done, then queues the time bonus and record saving. All panels are placed
 * in world units from the camera window and zoom that cameraPositionChanged stores, so that
 * callback must have run before any panel is built. The slide offsets are shared between the
 * animation handlers and cameraPositionChanged.
 */
package com.zenberix.puzzle.gameaware.campaign;

import android.graphics.RectF;

import com.zenberix.aeexp.camara.SmoothCamera;
import com.zenberix.aeexp.component.button.BaseSelector;
import com.zenberix.aeexp.component.button.ButtonSelector;
import com.zenberix.aeexp.opengl.roundrectangle.RoundRectangle;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameFontsManager;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.ILockedItemNotifier;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.gameaware.IGameAware;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveXModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.text.Text;

public class MiniGameGameAware extends SimpleCampaignGameAware {

	private RoundRectangle finalPanel;
	/**
	 * Offset subtracted from the centered X of the final panel. It starts at the camera window
	 * width and falls to 0 during the slide-in, and cameraPositionChanged reads it so camera moves
	 * keep the slide state.
	 */
	private float panelRelativePos;

	private RoundRectangle newScoreHolder;
	private float newScoreRelativePos;

	/**
	 * Set from the start of doFinishingActions until its second queued runnable ends; while true,
	 * the final panel buttons ignore clicks.
	 */
	private boolean finishingActionRunning;

	/**
	 * Dereferenced by every create method and handler, so it stays null until the first
	 * cameraPositionChanged call.
	 */
	private RectF lastCameraWindow;
	/**
	 * Divisor turning screen-sized margins into world units; on narrow screens it is further
	 * divided by 0.75 once a final panel exists.
	 */
	private float lastZoomFactor;
	/**
	 * Total stacked height of the notifier entities, used as the target height of the grow
	 * animation.
	 */
	private float notifierAreaSize;
	private RoundRectangle notifiersArea;

	
	
	
	public MiniGameGameAware(PuzzleGameActivity pGame, String pLevelID, List<String> pLevels) {
		super(pGame, pLevelID, pLevels);
		// In mini-games, reaching the end of the countdown is a loss.
		downCounterGameAware.setLostWhenDownCountFinish(true);	
	}


	public void onUpdate(float pSecondsElapsed) {
		super.onUpdate(pSecondsElapsed);
		// The flag is saved only on the first frame where the level is loaded and unfinished, so
		// later frames skip the save.
		if (game.isTotallyLoaded())  {
			if(!game.isGameFinished()) {
				if (!GameConfig.GeneralOptions.first_open_mini) {
					GameConfig.GeneralOptions.first_open_mini=true;
					GameConfig.save(game);
				}
			}
		}	
	}
	

	/**
	 * Creates the final panel to reset, next or go to back menu
	 * 
	 */
	private void createFinalPanel() {
		// The notifier area is built first, but its size handler reads finalPanel's Y; that works
		// because update handlers run on later frames, after finalPanel is assigned below.
		createNotifiersArea();

		
		final ButtonSelector backSelector = new ButtonSelector(0, 0, GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_NEXTBACK), soundTapOut);
		final ButtonSelector restartSelector = new ButtonSelector(0, 0, GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_RESTART), soundTapOut);
		// Uses its own copy of the tiled region instead of sharing the back button's.
		final ButtonSelector nextSelector = new ButtonSelector(0, 0, GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_NEXTBACK).deepCopy(), soundTapOut);
	

		// Three button widths plus two 20-unit gaps, and the button height plus 10 above and
		// below; for example, three 64-wide buttons give a width of 232.
		float w = (backSelector.getWidth() + restartSelector.getWidth() + nextSelector.getWidth() + 20 * 2);
		float h = nextSelector.getHeight() + 10 * 2;
		finalPanel = new RoundRectangle(0, 0, w, h, 20) {
			public void onAttached() {
				gameScene.registerTouchArea(backSelector, true);
				gameScene.registerTouchArea(restartSelector, true);
				// The visibility is set before the panel is attached, so a hidden next button
				// never gets a touch area.
				if (nextSelector.isVisible())
					gameScene.registerTouchArea(nextSelector, true);
			}
		};
		finalPanel.setColor(0, 0, 0, .5f);
		// Scaling toward the top-left keeps getWidthScaled consistent with the positioning math in
		// cameraPositionChanged.
		finalPanel.setScaleCenter(0, 0);
		finalPanel.setZIndex(2501);
		
		nextSelector.setVisible(getNextLevel() != null && !gameScene.isGameLost());
		nextSelector.setFlippedHorizontal(true);

		// Buttons are laid out right to left and centered vertically; with 64-wide buttons and
		// width 232, next sits at x 168, restart at 84 and back at 0.
		nextSelector.setPosition(finalPanel.getWidth() - nextSelector.getWidth(),
				(finalPanel.getHeight() - nextSelector.getHeight()) / 2);
		restartSelector.setPosition(nextSelector.getX()
				- restartSelector.getWidth() - 20, (finalPanel.getHeight() - restartSelector.getHeight()) / 2);
		backSelector.setPosition(restartSelector.getX() - backSelector.getWidth()
				- 20, (finalPanel.getHeight() - backSelector.getHeight()) / 2);

		finalPanel.attachChild(backSelector);
		finalPanel.attachChild(restartSelector);
		finalPanel.attachChild(nextSelector);

		// set listener
		BaseSelector.IOnClickListener onClickListener = new BaseSelector.IOnClickListener() {

			@Override
			public void onClick(BaseSelector selector) {
				// Each selector is matched by identity, and all clicks are dropped while finishing
				// actions run.
				if (!finishingActionRunning) {
					if (selector == backSelector) {
						gameScene.getFinalListener().onBackClicked();
					}

					if (selector == restartSelector) {
						gameScene.getFinalListener().onSameClicked();
					}

					if (selector == nextSelector) {
						gameScene.getFinalListener().onNextClicked();
					}
				}
			}
		};

		backSelector.setOnClickListener(onClickListener);
		restartSelector.setOnClickListener(onClickListener);
		nextSelector.setOnClickListener(onClickListener);

		
		// Because the offset is subtracted, the panel starts one window width left of center and
		// slides right.
		panelRelativePos = lastCameraWindow.width();
		
		
		IUpdateHandler positionHandler = new IUpdateHandler() {
			float time = 0;
			final float duration = 1;
			final float initPosX = panelRelativePos;
			final float finalPosX = 0;
			// The rate is negative, for example -800 per second for an 800-wide window, so the
			// offset falls linearly to 0 in one second.
			final float sizeRate = (finalPosX - initPosX) / duration;
			
			@Override
			public void reset() {
			}

			@Override
			public void onUpdate(float pSecondsElapsed) {
				time += pSecondsElapsed;
				panelRelativePos = initPosX + sizeRate * time;
				
				boolean finished = false;
				if (panelRelativePos <= finalPosX) {
					finished = true;
				}
				
				if (finished) {
					finalPanel.unregisterUpdateHandler(this);
					// Snapping to 0 stops overshoot on the last frame from leaving the panel past
					// center.
					panelRelativePos = 0;
					finalPanel.setPosition(lastCameraWindow.centerX()-0.5f*finalPanel.getWidthScaled()-panelRelativePos, finalPanel.getY());
					
					//Make a bounce effect
					final float deltaX = 20/lastZoomFactor;
					
					// Time to move deltaX at the slide speed; since sizeRate is negative, the
					// result is positive. For example, zoom 1 and rate -800 give 0.025 seconds.
					final float duration = - deltaX / sizeRate;
					MoveXModifier mod;
					SequenceEntityModifier seq;
					
					// The panel moves out and back by deltaX. Restart and back ride along as
					// children and add their own bounce, delayed by half and three quarters of the
					// duration to stagger it.
					mod = new MoveXModifier(duration, finalPanel.getX(), finalPanel.getX() + deltaX);
					seq = new SequenceEntityModifier(mod,	new MoveXModifier(duration, finalPanel.getX() + deltaX, finalPanel.getX()));
					// Removing finished modifiers keeps completed sequences from staying on the
					// entities.
					seq.setRemoveWhenFinished(true);
					finalPanel.registerEntityModifier(seq);
					
					mod = new MoveXModifier(duration, restartSelector.getX(), restartSelector.getX() + deltaX);
					seq = new SequenceEntityModifier(mod,	
							new DelayModifier(duration/2),
							new MoveXModifier(duration, restartSelector.getX() + deltaX, restartSelector.getX()));
					seq.setRemoveWhenFinished(true);
					restartSelector.registerEntityModifier(seq);
					
					mod = new MoveXModifier(duration, backSelector.getX(), backSelector.getX() + deltaX);
					seq = new SequenceEntityModifier(mod,	
							new DelayModifier(duration/2+duration/4),
							new MoveXModifier(duration, backSelector.getX() + deltaX, backSelector.getX()));
					seq.setRemoveWhenFinished(true);
					backSelector.registerEntityModifier(seq);
					
					
				} else {
					
					// Only X changes while sliding; Y comes from cameraPositionChanged.
					finalPanel.setPosition(lastCameraWindow.centerX()-0.5f*finalPanel.getWidthScaled()-panelRelativePos, finalPanel.getY());
				}
				
			}
		};
		finalPanel.registerUpdateHandler(positionHandler);		
		
		
		
		
		
		gameScene.attachChild(finalPanel, true);
		// Sorting makes the z-index set above take effect.
		gameScene.sortChildren();
		gameScene.doCameraPositionChanged();
	}

	

	/**
	 * Shows the notifiers of gifts and unlocked items above the final panel
	 */
	private void createNotifiersArea() {
		// Starts 50 wide and 0 high: the width grows to fit notifiers and the height is animated.
		notifiersArea = new RoundRectangle(0, 0, 50,0,10) {
			@Override
			public void onManagedDrawChildren(GL10 pGL,Camera pCamera) {
				
				// Draws a rectangular child only if its bottom edge lies within the current
				// height, so notifiers appear one at a time as the area grows. Children that are
				// not rectangular are always drawn.
				final ArrayList<IEntity> children = this.mChildren;
				final int childCount = children.size();
				for (int i = 0; i < childCount; i++){
					
					final RectangularShape shape;
					if (children.get(i) instanceof RectangularShape) {
						shape = (RectangularShape)children.get(i);
					} else {
						shape = null;
					}					
					// only draw shapes that fit in the current height of the area
					if (shape != null) {
						if (shape.getY()+shape.getHeight() <= this.mHeight)
							shape.onDraw(pGL, pCamera);
					} else
						children.get(i).onDraw(pGL, pCamera);
				}
			}

			@Override
			protected void onManagedDraw(GL10 pGL,Camera pCamera) {
				super.onManagedDraw(pGL, pCamera);
			}

		};
		notifiersArea.setColor(0, 0, 0, .5f);
		notifiersArea.setScaleCenter(0, 0);
		notifiersArea.setZIndex( 2500+ 2);
		// Stays hidden until the size handler's first update.
		notifiersArea.setVisible(false);
		
		// Gifts come first, then the shared locked-item notifiers; a null result from a notifier
		// is skipped.
		List<ILockedItemNotifier> nots = new ArrayList<ILockedItemNotifier>();
		nots.addAll(getGifts());
		nots.addAll(GameContext.lockedItemNotifierList);
		
		
		
		// Entities stack downward at x 10, and the width widens to the widest entity plus 20.
		float offsetX = 10;
		float offsetY = 0;
		for (ILockedItemNotifier gift : nots) {
			RectangularShape copy = gift.notifyEntityIfUnlocked(gameScene);
			if (copy != null) {
				copy.setPosition(offsetX, offsetY);
				offsetY += copy.getHeight();
				notifiersArea.attachChild(copy);
				if (copy.getWidth()+20 > notifiersArea.getWidth()) {
					notifiersArea.setWidth(copy.getWidth()+20);
				}
			}
		}
		// For example, two 40-high entities give a target height of 80.
		notifierAreaSize = offsetY;
		
		IUpdateHandler sizeHandler = new IUpdateHandler() {

			final float vel = 100;// height growth per second
			
			@Override
			public void reset() {
			}

			@Override
			public void onUpdate(float pSecondsElapsed) {
				notifiersArea.setVisible(true);
				// Height grows 100 per second and is capped at the target, so 80 takes 0.8
				// seconds. With no notifiers the first update caps it at 0 and stops.
				float newHeight = notifiersArea.getHeight() + vel*pSecondsElapsed;
				notifiersArea.setHeight(newHeight);
				if (newHeight >= notifierAreaSize) {
					notifiersArea.setHeight(notifierAreaSize);
					notifiersArea.unregisterUpdateHandler(this);
				}
				// Right-aligned with a 5/zoom margin. The bottom sits 5/zoom above the panel and
				// uses the full target height, so the area's top stays fixed while it grows
				// downward.
				notifiersArea.setPosition(lastCameraWindow.right-notifiersArea.getWidthScaled()-5/lastZoomFactor, 
						finalPanel.getY()-notifierAreaSize/lastZoomFactor-5/lastZoomFactor);
			}
		};
		notifiersArea.registerUpdateHandler(sizeHandler);
		
		gameScene.attachChild(notifiersArea, true);
		
		
	}
	
	

	/** Shows the new record notice */
	private void createNewScoreHolder() {

		String text1 = game.getResources().getString(R.string.text_newscore1);
		String text2 = game.getResources().getString(R.string.text_newscore2);
		Text newRecord1 = new Text(0, 0, GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_NUMBERS), text1);
		Text newRecord2 = new Text(0, 0, GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_NUMBERS), text2);
		float miniDeltaX = 10;
		// The holder is 10 wider than the wider of the two texts.
		float newRecordHolderWidth = miniDeltaX + Math.max(newRecord1.getWidth(), newRecord2.getWidth());
		
		// Two 40-high rows, the second starting at 50 inside the 90-high box, with each text
		// centered in its row.
		newRecord1.setPosition((newRecordHolderWidth-newRecord1.getWidth())/2, (40-newRecord1.getHeight())/2);
		newRecord2.setPosition((newRecordHolderWidth-newRecord2.getWidth())/2, 50+(40-newRecord2.getHeight())/2);
		
		newScoreHolder = new RoundRectangle(0, 0, newRecordHolderWidth, 90, 10);
		newScoreHolder.setScaleCenter(0, 0);
		newScoreHolder.setColor(0, 0, 0, .5f);
		newScoreHolder.setZIndex(2500);


		// Slides in from the left like the final panel and ends 10/zoom right of the window's left
		// edge.
		newScoreRelativePos = lastCameraWindow.width();
		
		IUpdateHandler positionHandler = new IUpdateHandler() {
			float time = 0;
			final float duration = 1.f;
			final float initPosX = newScoreRelativePos;
			final float finalPosX = 0;
			final float sizeRate = (finalPosX - initPosX) / duration;
			
			@Override
			public void reset() {
			}

			@Override
			public void onUpdate(float pSecondsElapsed) {
				time += pSecondsElapsed;
				newScoreRelativePos = initPosX + sizeRate * time;
				
				boolean finished = false;
				if (newScoreRelativePos <= finalPosX) {
					finished = true;
				}
				
				if (finished) {
					newScoreHolder.unregisterUpdateHandler(this);
					newScoreRelativePos = 0;
					newScoreHolder.setPosition(lastCameraWindow.left+10/lastZoomFactor-newScoreRelativePos, newScoreHolder.getY());
					
					//Make a bounce effect
					final float deltaX = 20/lastZoomFactor;
					
					// Same bounce as the final panel, applied only to the holder.
					final float duration = -deltaX / sizeRate;
					MoveXModifier mod;
					SequenceEntityModifier seq;
					
					mod = new MoveXModifier(duration, newScoreHolder.getX(), newScoreHolder.getX() + deltaX);
					seq = new SequenceEntityModifier(mod,	new MoveXModifier(duration, newScoreHolder.getX() + deltaX, newScoreHolder.getX()));
					seq.setRemoveWhenFinished(true);
					newScoreHolder.registerEntityModifier(seq);
					
				} else {
					newScoreHolder.setPosition(lastCameraWindow.left+10/lastZoomFactor-newScoreRelativePos, newScoreHolder.getY());
				}
				
			}
		};
		newScoreHolder.registerUpdateHandler(positionHandler);		
		
		newScoreHolder.attachChild(newRecord1);
		newScoreHolder.attachChild(newRecord2);
		
		gameScene.attachChild(newScoreHolder, true);
		gameScene.sortChildren();
		gameScene.doCameraPositionChanged();
	}


	/**
	 * After finished the game
	 * 
	 * @param gameTime
	 * @param gameID
	 */
	protected void doFinishingActions(final float gameTime, final String gameID) {
		// Set before queuing panel creation so its buttons stay inert until scoring completes.
		finishingActionRunning = true;
		game.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				createFinalPanel();
			}
		});
		// Blocks the calling thread, polling every 100 ms until the score display finishes; an
		// interruption is printed and polling continues.
		while (punctuationGameAware.isPunctuationOnAir()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (getNextLevel() != null) {
			// The next level is marked in the database before the scores are saved.
			game.getDbAdapter().setLevelPayed(getNextLevel());
		}

		game.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				
				// Time bonus is the remaining countdown divided by 1.5, truncated, so 30 gives 20
				// points. gamePoints is read before the bonus is added, and the record saves their
				// sum.
				int timePoints = (int) (downCounterGameAware.getTimeDownCount() / 1.5f);
				final int gamePoints = punctuationGameAware.getPunctuation();
				if (timePoints != 0)
					punctuationGameAware.addPunctuationDirect(timePoints);
				punctuationGameAware.saveRecords(gameTime, gameID, gamePoints + timePoints);

				// The new-record notice appears only when lastScore has an id other than -1.
				if (GameContext.lastScore.getId() != -1)
					createNewScoreHolder();
				finishingActionRunning = false;
			}
		});
		
	}

	/** Gets a copy of this game aware */
	@Override
	public IGameAware copy() {
		// Builds a fresh instance from the same activity, level id and levels; panel and animation
		// state are not carried over.
		return new MiniGameGameAware(game, getLevelID(), getLevels());
	}


	@Override
	public void cameraPositionChanged(SmoothCamera gameCamera, RectF pRect) {
		super.cameraPositionChanged(gameCamera, pRect);
		
		// Stored for the create methods and animation handlers, which run between camera
		// callbacks.
		lastCameraWindow = pRect;
		lastZoomFactor = gameCamera.getZoomFactor();
		
		
		if (finalPanel != null) {
			// On displays narrower than 600 px, dividing the zoom by 0.75 draws the panels at 0.75
			// scale; zoom 1 becomes 1.333. The adjusted value also stays in lastZoomFactor for the
			// handlers.
			boolean smallScreen = 600 > game.getDisplayWidth();
			if (smallScreen) {
				lastZoomFactor /= 0.75f;
			}
			finalPanel.setScale(1/lastZoomFactor);
			// Centered horizontally minus the slide offset, with its bottom 5/zoom above the
			// window bottom.
			finalPanel.setPosition(pRect.centerX()-0.5f*finalPanel.getWidthScaled()-panelRelativePos, pRect.bottom-finalPanel.getHeightScaled()-5/lastZoomFactor);
		}
		

		if (newScoreHolder != null) {
			newScoreHolder.setScale(1/lastZoomFactor);
			// Bottom-left corner with 10/zoom margins, shifted by its own slide offset.
			newScoreHolder.setPosition(pRect.left+10/lastZoomFactor-newScoreRelativePos, pRect.bottom-newScoreHolder.getHeightScaled()-10/lastZoomFactor);
		}
		
		// Requires finalPanel because the area's Y is derived from the panel's.
		if (notifiersArea != null && finalPanel != null) {
			notifiersArea.setScale(1/lastZoomFactor);
			notifiersArea.setPosition(pRect.right-notifiersArea.getWidthScaled()-5/lastZoomFactor, finalPanel.getY()-notifierAreaSize/lastZoomFactor-5/lastZoomFactor);			
		}
	}
}
