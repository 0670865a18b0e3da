/*
 * Extends the classic game behaviour with an end-of-game overlay. The finishing step blocks until
 * the score animation ends, saves the best time, and then posts work to the update thread. That
 * work builds a sliding panel of back, restart and next buttons, an optional new-score badge, and
 * a growing area of notifier shapes for unlocked items. Every camera change stores the camera
 * window and zoom, then rescales and repositions these overlays so they keep a steady on-screen
 * size near the window bottom. The slide and grow handlers read the same stored window, zoom and
 * offset fields.
 */
package com.zenberix.puzzle.gameaware.classic;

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

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveXModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;

public class Classic2GameAware extends ClassicGameAware {

	/**
	 * Latest visible camera rectangle in scene coordinates, stored by cameraPositionChanged; the
	 * panel and badge builders and every overlay handler read it, so a camera change must have
	 * happened first.
	 */
	private RectF lastCameraWindow;
	/**
	 * Horizontal offset subtracted from the panel's centred x; it starts at the window width and
	 * falls to 0 while the panel slides in.
	 */
	private float panelRelativePos;
	/**
	 * Same slide offset for the new-score badge, subtracted from its left-anchored x.
	 */
	private float newScoreRelativePos;
	private RoundRectangle notifiersArea;

	/**
	 * Full height the notifiers area grows to, equal to the summed heights of its stacked child
	 * shapes.
	 */
	private float notifierAreaSize;

	private RoundRectangle finalPanel;
	private RoundRectangle newScoreHolder;
	/**
	 * Camera zoom, divided by a display-based extra scale once the final panel exists; overlays
	 * are scaled by its inverse.
	 */
	private float lastZoomFactor;
	/**
	 * Set while the finishing actions run; panel button clicks are ignored until the overlays are
	 * built.
	 */
	private boolean finishingActionRunning;

	public Classic2GameAware(PuzzleGameActivity context) {
		super(context);
	}

	@Override
	public IGameAware copy() {
		return new Classic2GameAware(game);
	}

	@Override
	public void onUpdate(float pSecondsElapsed) {
		super.onUpdate(pSecondsElapsed);

		// Runs once loading is complete and the game is unfinished; after the flag is set and
		// saved, later frames skip the save.
		if (game.isTotallyLoaded() && !game.isGameFinished()) {
			if (!GameConfig.GeneralOptions.first_open_classic) {
				GameConfig.GeneralOptions.first_open_classic = true;
				GameConfig.save(game);
			} 
		}
	}

	@SuppressWarnings("deprecation")
	private void createNotifiersArea() {
		// Starts with zero height and width 50; the width widens to fit children and the height is
		// animated up to notifierAreaSize.
		notifiersArea = new RoundRectangle(0, 0, 50, 0, 10){
			// Only draws the shapes that fit inside the current (growing) height
			public void onManagedDrawChildren(GL10 pGL, Camera pCamera) {
				final ArrayList<IEntity> mChildren = this.mChildren;
				final int childCount = mChildren.size();
				for (int i = 0; i < childCount; i++) {
					RectangularShape child = null;
					if (mChildren.get(i) instanceof RectangularShape) {
						child = (RectangularShape) mChildren.get(i);
					}
					if (child != null) {					
						// Example: at height 30, with rows 20 high at y 0 and y 20, only the first
						// row's bottom (20) fits, so rows appear one by one as the area grows.
						if ((child.getY() + child.getHeight()) <= mHeight) {
							child.onDraw(pGL, pCamera);
						}
					} else {
						mChildren.get(i).onDraw(pGL, pCamera);
					}
				}
			}
			protected void onManagedDraw(GL10 pGL, Camera pCamera) {
				super.onManagedDraw(pGL, pCamera);
			}
		};
		notifiersArea.setColor(0,0,0,0.5f);
		notifiersArea.setScaleCenter(0, 0);
		notifiersArea.setZIndex(2502);
		notifiersArea.setVisible(false);

		// Iterates over a copy of the shared notifier list.
		ArrayList<ILockedItemNotifier> notifiers = new ArrayList<ILockedItemNotifier>();
		notifiers.addAll(GameContext.lockedItemNotifierList);
		float nexty = 0;
		for (ILockedItemNotifier notifier : notifiers) {
			// A shape comes back only for an unlocked item; each one is stacked below the
			// previous, indented 10 from the left.
			RectangularShape n = notifier.notifyEntityIfUnlocked(gameScene);
			if (n != null) {
				n.setPosition(10, nexty);
				nexty += n.getHeight();
				notifiersArea.attachChild(n);
				// Keeps a 10 margin on each side, e.g. a child 120 wide widens the area to 140.
				if (n.getWidth()+20 > notifiersArea.getWidth()) {
					notifiersArea.setWidth(n.getWidth()+20);
				}
			}
		}
		// With no unlocked items, the area's buffer is unloaded and the field is nulled, so the
		// camera and free code skip it.
		if (notifiersArea.getChildCount() == 0) {
			BufferObjectManager.getActiveInstance().unloadBufferObject(notifiersArea.getVertexBuffer());
			notifiersArea = null;
		} else {
			notifierAreaSize = nexty;

			final IUpdateHandler sizeUpdater = new IUpdateHandler() {

				final float vel = 100f;
				@Override
				public void reset() { }

				@Override
				public void onUpdate(float pSecondsElapsed) {
					notifiersArea.setVisible(true);
					float currH = notifiersArea.getHeight();
					// Grows 100 units per second, so a target height of 60 takes about 0.6 s; the
					// last step is clamped and the handler removes itself.
					float nextH = currH + (vel * pSecondsElapsed);
					notifiersArea.setHeight(nextH);
					if (nextH >= notifierAreaSize) {
						notifiersArea.setHeight(notifierAreaSize);
						notifiersArea.unregisterUpdateHandler(this);
					}
					// Right-aligned with a 5/zoom margin, its top placed a full target height plus
					// margin above the panel's top, so the fully grown area ends just above the
					// panel.
					if (finalPanel != null) {
						notifiersArea.setPosition(
								lastCameraWindow.right - notifiersArea.getWidthScaled() - (5 / lastZoomFactor), 
								finalPanel.getY() - (notifierAreaSize / lastZoomFactor) - (5 / lastZoomFactor));
					}
				}				
			};
			notifiersArea.registerUpdateHandler(sizeUpdater);
			gameScene.attachChild(notifiersArea, true);
		}
	}
	private void createFinalPanel() {
		// Created first, but its grow handler only positions it once finalPanel has been assigned
		// below.
		createNotifiersArea();

		final ButtonSelector backSelector = new ButtonSelector(0, 0,
				GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_NEXTBACK),
				soundTapOut);
		final ButtonSelector restartSelector = new ButtonSelector(0, 0,
				GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_RESTART),
				soundTapOut);
		final ButtonSelector nextSelector = new ButtonSelector(0, 0,
				GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_RANDOM).deepCopy(),
				soundTapOut);

		// Room for three buttons plus two 20-wide gaps. Example: buttons 64 wide give width 232,
		// with next at x 168, restart at 84 and back at 0.
		float panelWidth = backSelector.getWidth() + restartSelector.getWidth() + nextSelector.getWidth()
		+ 40;
		float panelHeight = nextSelector.getHeight() + 20;

		finalPanel = new RoundRectangle(0, 0, panelWidth, panelHeight, 20){
			@Override
			public void onAttached() {
				// Buttons become touchable only once the panel is attached to the scene.
				gameScene.registerTouchArea(backSelector, true);
				gameScene.registerTouchArea(restartSelector, true);
				gameScene.registerTouchArea(nextSelector, true);
			}
		};
		finalPanel.setColor(0,0,0,0.5f);
		finalPanel.setScaleCenter(0, 0);
		finalPanel.setZIndex(2501);
		finalPanel.setUserData(new Integer(R.string.final_panel));

		nextSelector.setPosition(
				finalPanel.getWidth() - nextSelector.getWidth(),
				(finalPanel.getHeight() - nextSelector.getHeight()) / 2);

		restartSelector.setPosition(
				nextSelector.getX() - restartSelector.getWidth() - 20,
				(finalPanel.getHeight() - restartSelector.getHeight()) / 2);

		backSelector.setPosition(
				restartSelector.getX() - backSelector.getWidth() - 20,
				(finalPanel.getHeight() - backSelector.getHeight()) / 2);

		finalPanel.attachChild(backSelector);
		finalPanel.attachChild(restartSelector);
		finalPanel.attachChild(nextSelector);

		BaseSelector.IOnClickListener onClickListener = new BaseSelector.IOnClickListener() {
			public void onClick(BaseSelector entity) {
				// One listener serves all three buttons and maps each to its own final-listener
				// callback.
				if (!finishingActionRunning) {
					if (entity == backSelector) {
						gameScene.getFinalListener().onBackClicked();
					}
					if (entity == restartSelector) {
						gameScene.getFinalListener().onSameClicked();
					}
					if (entity == nextSelector) {
						gameScene.getFinalListener().onNextClicked();
					}
				}
			}
		};
		backSelector.setOnClickListener(onClickListener);
		restartSelector.setOnClickListener(onClickListener);
		nextSelector.setOnClickListener(onClickListener);

		// Linear slide over 1 s from one window width to 0, so sizeRate is minus the width per
		// second; for a width of 800, the offset is 600 after 0.25 s.
		panelRelativePos = lastCameraWindow.width();
		final float duration = 1;
		final float initPosX = panelRelativePos;
		final float finalPosX = 0;
		final float sizeRate = (finalPosX - initPosX) / duration;

		final IUpdateHandler updater = new IUpdateHandler() {

			float time = 0;

			@Override
			public void reset() { }

			@Override
			public void onUpdate(float pSecondsElapsed) {
				time += pSecondsElapsed;
				panelRelativePos = initPosX + (sizeRate * time);
				// On reaching 0, the handler removes itself, the offset is clamped and the panel
				// is centred before a short bounce starts.
				if (panelRelativePos <= 0) {
					finalPanel.unregisterUpdateHandler(this);
					panelRelativePos = 0;
					finalPanel.setPosition(
							lastCameraWindow.centerX() - (finalPanel.getWidthScaled() * 0.5f) - panelRelativePos, finalPanel.getY());

					// Each bounce leg covers 20/zoom at the slide's speed, e.g. 20/800 = 0.025 s
					// for width 800 and zoom 1.
					float timeToMove = -(20/lastZoomFactor) / sizeRate;
					IEntityModifier modifier = new SequenceEntityModifier(
						new MoveXModifier(timeToMove, finalPanel.getX(), finalPanel.getX() + (20/lastZoomFactor)),
						new MoveXModifier(timeToMove, finalPanel.getX() + (20/lastZoomFactor), finalPanel.getX())
					);
					modifier.setRemoveWhenFinished(true);
					finalPanel.registerEntityModifier(modifier);
				} else {
					// Only x changes here; the vertical placement comes from
					// cameraPositionChanged.
					finalPanel.setPosition(
							lastCameraWindow.centerX() - (finalPanel.getWidthScaled() * 0.5f) - panelRelativePos, finalPanel.getY());
				}
			}

		};

		finalPanel.registerUpdateHandler(updater);
		gameScene.attachChild(finalPanel, true);
		// Re-sorted so the z-indexes take effect: badge 2500, panel 2501, notifiers 2502 on top.
		gameScene.sortChildren();
		gameScene.doCameraPositionChanged();
	}
	private void createNewScoreHolder() {
		Text text1 = new Text(0, 0, GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_NUMBERS), game.getResources().getString(R.string.text_newscore1) );
		Text text2 = new Text(0, 0, GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_NUMBERS), game.getResources().getString(R.string.text_newscore3) );

		// The badge is the widest text plus 10 wide; each text is centred in a 40-high slot, the
		// second slot starting at 50, for a height of 90.
		float w = Math.max(text1.getWidth(), text2.getWidth()) + 10;

		text1.setPosition((w - text1.getWidth()) / 2, (40 - text1.getHeight()) / 2);
		text2.setPosition((w - text2.getWidth()) / 2, 50 + (40 - text2.getHeight()) / 2);

		newScoreHolder = new RoundRectangle(0, 0, w, 90, 10);
		newScoreHolder.setScaleCenter(0, 0);
		newScoreHolder.setColor(0,0,0,0.5f);
		newScoreHolder.setZIndex(2500);

		// Same 1 s slide and bounce as the panel, anchored 10/zoom from the window's left edge.
		newScoreRelativePos = lastCameraWindow.width();
		final float duration = 1;
		final float initPosX = newScoreRelativePos;
		final float finalPosX = 0;
		final float sizeRate = (finalPosX - initPosX) / duration;

		final IUpdateHandler updater = new IUpdateHandler() {

			float time = 0;

			@Override
			public void reset() { }

			@Override
			public void onUpdate(float pSecondsElapsed) {
				time += pSecondsElapsed;
				newScoreRelativePos = initPosX + (sizeRate * time);
				if (newScoreRelativePos <= 0) {
					newScoreHolder.unregisterUpdateHandler(this);
					newScoreRelativePos = 0;
					newScoreHolder.setPosition(
							lastCameraWindow.left + (10/lastZoomFactor) - newScoreRelativePos, newScoreHolder.getY());

					float timeToMove = -(20/lastZoomFactor) / sizeRate;
					IEntityModifier modifier = new SequenceEntityModifier(
						new MoveXModifier(timeToMove, newScoreHolder.getX(), newScoreHolder.getX() + (20/lastZoomFactor)),
						new MoveXModifier(timeToMove, newScoreHolder.getX() + (20/lastZoomFactor), newScoreHolder.getX())
					);
					modifier.setRemoveWhenFinished(true);
					newScoreHolder.registerEntityModifier(modifier);
				} else {
					newScoreHolder.setPosition(
							lastCameraWindow.left + (10/lastZoomFactor) - newScoreRelativePos, newScoreHolder.getY());
				}
			}

		};

		newScoreHolder.registerUpdateHandler(updater);
		newScoreHolder.attachChild(text1);
		newScoreHolder.attachChild(text2);

		gameScene.attachChild(newScoreHolder, true);
		gameScene.sortChildren();
		gameScene.doCameraPositionChanged();
	}

	@Override
	protected void doFinishingActions(float gameTime, String gameID) {
		// Set before waiting, so panel clicks stay ignored until the update-thread work below
		// clears it.
		finishingActionRunning = true;
		// Waits until the punctuation animation has ended
		while (punctuationGameAware.isPunctuationOnAir()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) { }
		}
		punctuationGameAware.saveBestTime(gameTime, gameID);

		// Overlays are built on the update thread, where scene changes are made.
		game.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				createFinalPanel();
				// The badge is added only when the last score has an id other than -1.
				if (GameContext.lastScore.getId() != -1) {
					createNewScoreHolder();
				}

				finishingActionRunning = false;
			}
		});

	}

	@Override
	public void onGameFinished(float gameTime, String gameID) {
		// The level is marked done, with gameID passed for both arguments, before the parent's
		// finish handling.
		game.getDbAdapter().setLevelDone(gameID, gameID);
		super.onGameFinished(gameTime, gameID);
	}

	@Override
	public void cameraPositionChanged(SmoothCamera gameCamera,
			RectF cameraWindow) {
		super.cameraPositionChanged(gameCamera, cameraWindow);

		// Stored for the slide and grow handlers, which run between camera changes.
		this.lastCameraWindow = cameraWindow;
		this.lastZoomFactor = gameCamera.getZoomFactor();
		if (finalPanel != null) {
			// Displays narrower than 600 divide the zoom by 0.75, shrinking the overlays; e.g.
			// zoom 2 becomes about 2.67, giving scale 0.375.
			float extraScale = (600 > game.getDisplayWidth()) ? 0.75f : 1; 
			lastZoomFactor = lastZoomFactor/extraScale;
			
			finalPanel.setScale(1f / lastZoomFactor);
			// Centred horizontally minus the slide offset, with the bottom 5/zoom above the
			// window's bottom edge.
			finalPanel.setPosition(
					cameraWindow.centerX() - (finalPanel.getWidthScaled()*0.5f) - panelRelativePos,
					cameraWindow.bottom - finalPanel.getHeightScaled() - (5/lastZoomFactor));
		}
		if (newScoreHolder != null) {
			newScoreHolder.setScale(1f / lastZoomFactor);
			// Left-anchored with 10/zoom margins to the left and bottom, shifted by its slide
			// offset.
			newScoreHolder.setPosition(
					cameraWindow.left + (10/lastZoomFactor) - newScoreRelativePos,
					cameraWindow.bottom - newScoreHolder.getHeightScaled() - (10/lastZoomFactor));
		}
		// Positioned only alongside the panel, since its y derives from the panel's top.
		if (notifiersArea != null && finalPanel != null) {
			notifiersArea.setScale(1f / lastZoomFactor);
			notifiersArea.setPosition(
					cameraWindow.right - notifiersArea.getWidthScaled() - (5/lastZoomFactor),
					finalPanel.getY() - (notifierAreaSize / lastZoomFactor) - (5 / lastZoomFactor));
		}

	}

	@Override
	public void free() {
		game.runOnUpdateThread(new Runnable() {
			// The three fields are captured when the runnable is built; null entries are skipped
			// in the final loop.
			RectangularShape[] resources = new RectangularShape[]{
				finalPanel,
				newScoreHolder,
				notifiersArea
			};
			@SuppressWarnings("deprecation")
			public void run() {
				// Child buffers of each overlay are unloaded first, then the containers' own
				// buffers in the loop below.
				if (notifiersArea != null) {
					for (int j = 0; j < notifiersArea.getChildCount(); j++) {
						if (notifiersArea.getChild(j) instanceof RectangularShape) {
							BufferObjectManager.getActiveInstance().unloadBufferObject(((RectangularShape)notifiersArea.getChild(j)).getVertexBuffer());
						}
					}
				}
				if (newScoreHolder != null) {
					for (int j = 0; j < newScoreHolder.getChildCount(); j++) {
						if (newScoreHolder.getChild(j) instanceof RectangularShape) {
							BufferObjectManager.getActiveInstance().unloadBufferObject(((RectangularShape)newScoreHolder.getChild(j)).getVertexBuffer());
						}
					}
				}
				if (finalPanel != null) {
					for (int j = 0; j < finalPanel.getChildCount(); j++) {
						if (finalPanel.getChild(j) instanceof RectangularShape) {
							BufferObjectManager.getActiveInstance().unloadBufferObject(((RectangularShape)finalPanel.getChild(j)).getVertexBuffer());
						}
					}
				}
				for (RectangularShape resource : resources) {
					if (resource != null) {
						BufferObjectManager.getActiveInstance().unloadBufferObject(resource.getVertexBuffer());
					}
				}
			}
		});
		// Called right after posting the runnable, so the parent frees before the queued unloading
		// runs.
		super.free();
	}

}
