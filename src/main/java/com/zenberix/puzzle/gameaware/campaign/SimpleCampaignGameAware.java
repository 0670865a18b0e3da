/*
 * Runs one campaign puzzle level on top of the level loader, with five helper controllers for
 * score, camera, countdown, powers bar and hints. At the start it scatters the pieces around the
 * picture area and shows the hints. A long press on the background lifts a piece out of the
 * picture, and later background touches drag that piece. Each join is scored by its consumed
 * junctions. On finishing, the calling thread blocks while the remaining time is turned into
 * points on the update thread, then records are saved and a result panel with back, restart and
 * next buttons is built.
 */
package com.zenberix.puzzle.gameaware.campaign;

import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zenberix.aeexp.camara.SmoothCamera;
import com.zenberix.aeexp.component.button.BaseSelector;
import com.zenberix.aeexp.component.button.ButtonSelector;
import com.zenberix.aeexp.modifier.AppearModifier;
import com.zenberix.aeexp.modifier.DisappearModifier;
import com.zenberix.aeexp.opengl.roundrectangle.UpperRightRoundRectangle;
import com.zenberix.aeexp.utils.EntityUtils;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameFontsManager;
import com.zenberix.puzzle.GameSoundsManager;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.ILockedItemNotifier;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.animation.GameAnimation;
import com.zenberix.puzzle.component.box.HintData;
import com.zenberix.puzzle.gameaware.CameraControllerGameAware;
import com.zenberix.puzzle.gameaware.DownCounterGameAware;
import com.zenberix.puzzle.gameaware.HintGameAware;
import com.zenberix.puzzle.gameaware.IGameAware;
import com.zenberix.puzzle.gameaware.LevelLoaderGameAware;
import com.zenberix.puzzle.gameaware.PowersBarGameAware;
import com.zenberix.puzzle.gameaware.PunctuationGameAware;
import com.zenberix.puzzle.path.BiggerPath;
import com.zenberix.puzzle.piece.Junction;
import com.zenberix.puzzle.piece.Piece;
import com.zenberix.utils.Score;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.modifier.IModifier;

public class SimpleCampaignGameAware extends LevelLoaderGameAware {

	/**
	 * Click sound shared by the three buttons of the final panel.
	 */
	protected Sound soundTapOut = GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_TAPOUT); 

	/**
	 * Every start position handed out by genPosOnGameScene on this instance, used to keep new
	 * positions apart from earlier ones.
	 */
	private List<PointF> prevPos = new ArrayList<PointF>();

	protected PunctuationGameAware punctuationGameAware;
	protected DownCounterGameAware downCounterGameAware;
	protected HintGameAware hintGameAware;
	
	private List<String> levels;
	
	private GestureDetector gestureDetector;
	/**
	 * True once a long press has grabbed a piece during the current gesture, which stops the touch
	 * from reaching the superclass handler.
	 */
	private boolean longPress;
	/**
	 * Piece lifted by a long press; it gets every later background touch until it reports it is no
	 * longer dragging.
	 */
	private Piece longPressedPiece;
	/**
	 * Scene coordinates and pointer of the latest background touch, kept so the long-press
	 * callback can rebuild the touch in scene space.
	 */
	private float lastTouchX;
	private float lastTouchY;
	private int lastPointerID;
	
	/**
	 * Null until the level ends; once attached it is pinned to the camera in
	 * cameraPositionChanged.
	 */
	private RectangularShape finalPanel;
	/**
	 * Set on the update thread when the points animation ends and polled by the thread running
	 * doFinishingActions, hence volatile.
	 */
	private volatile boolean endAnimationDone;
	
	public SimpleCampaignGameAware(PuzzleGameActivity game, String levelID, List<String> levels) { 
		super(game, levelID, 
				new PunctuationGameAware(game), 
				new CameraControllerGameAware(game),
				new DownCounterGameAware(game),
				new PowersBarGameAware(game),
				new HintGameAware(game)
				);
		
		this.levels = levels;
		
		// Indices 0, 2 and 4 match the order of the helpers passed to super, so these casts depend
		// on getGameAwareList keeping that order.
		punctuationGameAware = (PunctuationGameAware) getGameAwareList().get(0);
		downCounterGameAware = (DownCounterGameAware) getGameAwareList().get(2);
		hintGameAware = (HintGameAware) getGameAwareList().get(4);
		getHints().add(new HintData(R.string.help4, 221));
		getHints().add(new HintData(R.string.help3, 220));
		hintGameAware.setHints(getHints());
		downCounterGameAware.setTimeDownCount(getLevelDuration());
	}
		
	@Override
	public IGameAware copy() {
		// The new instance gets the same levels list reference, not a copy.
		return new SimpleCampaignGameAware(game, getLevelID(), getLevels());
	}
		
	/**
	 * Builds the end-of-level panel: player name, a result line, one row per newly unlocked item,
	 * then a bottom row of buttons. It fades the panel in and the time counter out. Must run where
	 * scene changes are allowed; doFinishingActions posts it to the update thread.
	 */
	private void createFinalPanel() {
		final RectangularShape timeCounter = (RectangularShape) game.findComponentById(R.string.time_counter, gameScene);
		final RectangularShape punctCounter = (RectangularShape) game.findComponentById(R.string.punctuation_counter, gameScene);
		Font font = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_SCORE_WHITE);
		String playerName = "-" + GameContext.currentUser.getUserName() + "-";
		Text text = new Text(5, 0, font, playerName);
		float infoTextX = text.getX(); 
		float infoTextY = text.getY() + text.getHeight(); 

		// The result line reads LOST on a lost game, otherwise the localized time label with the
		// last score's time.
		String infoString = "LOST";
		if (!gameScene.isGameLost()) {
			
			String timeLabelString = String.valueOf(game.getResources().getString(R.string.word_time));
			
			infoString = new StringBuilder(timeLabelString)
			.append(": ")
			.append(Score.convertTimeToString(GameContext.lastScore.getTime()))
			.append(" ")
			.append(game.getResources().getString(R.string.word_minutes)).toString(); 
			
		}
		Text infoText = new Text(infoTextX, infoTextY, font, infoString);
		
		TiledTextureRegion texture = GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_NEXTBACK);
		final ButtonSelector backSelector = new ButtonSelector(0, 0, texture, soundTapOut);
		texture = GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_RESTART);
		final ButtonSelector restartSelector = new ButtonSelector(0, 0, texture, soundTapOut);
		texture = GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_NEXTBACK).deepCopy();
		final ButtonSelector nextSelector = new ButtonSelector(0, 0, texture, soundTapOut);
		// Next is shown only when a following level exists and the game was won.
		nextSelector.setVisible(getNextLevel() != null && !gameScene.isGameLost());
		nextSelector.setFlippedHorizontal(true);
		
		// Width starts at 0 and height at the two counters' stacked heights; each visible attach
		// then grows the panel.
		finalPanel = new UpperRightRoundRectangle(0, 0, 0, timeCounter.getHeight() + punctCounter.getHeight(), 40) {
			@Override
			public void setColor(float pRed, float pGreen, float pBlue) {}


			@Override
			public void setAlpha(float pAlpha) {
				// Fades scale alpha by 0.7, so a full fade-in ends at the same 0.7 alpha set in
				// the initializer.
				super.setAlpha(0.7f * pAlpha);
			}

			{
				super.setColor(0, 0, 0, 0.7f);
			}
			
			@Override
			public void attachChild(IEntity pEntity) throws IllegalStateException {
				super.attachChild(pEntity);
				// Growth happens only while visible: width becomes at least child width plus 5,
				// and height adds the child's height. The buttons are attached while hidden so
				// they do not grow it.
				if (isVisible()) {
					setWidth(Math.max(mWidth, ((RectangularShape) pEntity).getWidth() + 5));
					setHeight(mHeight + ((RectangularShape) pEntity).getHeight());
				}
			}

			@Override
			public void onAttached() {
				// Touch areas are registered on attach, and the hidden next button gets none, so
				// it cannot be clicked.
				gameScene.registerTouchArea(backSelector, true);
				gameScene.registerTouchArea(restartSelector, true);
				if (nextSelector.isVisible()) {
					gameScene.registerTouchArea(nextSelector, true);
				}
			}
			
		};
		// Scaling from the top-left corner keeps cameraPositionChanged's position math valid after
		// the zoom-based scale.
		finalPanel.setScaleCenter(0, 0);
		finalPanel.setZIndex(2400);
		finalPanel.attachChild(text);
		finalPanel.attachChild(infoText);
		float y = infoText.getY() + infoText.getHeight();
		
		// Each notifier that returns a shape adds one stacked row below the result line, aligned
		// with the name.
		for (ILockedItemNotifier lockedItemNotifier : GameContext.lockedItemNotifierList) {
			RectangularShape shape = lockedItemNotifier.notifyEntityIfUnlocked(gameScene);
			if (shape != null) {
				shape.setPosition(text.getX(), y);
				y += shape.getHeight();
				finalPanel.attachChild(shape);
			}
		}
		
		float panelWidth = finalPanel.getWidth();
		// Width must hold the counter width, three 20-pixel gaps and all three buttons. With
		// counter 100 and buttons 50 each that is 310.
		finalPanel.setWidth(Math.max(panelWidth, 
				punctCounter.getWidth() + 3*20 + backSelector.getWidth() + restartSelector.getWidth() + nextSelector.getWidth()));

		// Buttons are right-aligned on the bottom edge from right to left, 20 pixels apart. With
		// width 310 and 50-pixel buttons, next sits at 260, restart at 190 and back at 120.
		nextSelector.setPosition(finalPanel.getWidth() - nextSelector.getWidth(), 
				finalPanel.getHeight() - nextSelector.getHeight());

		restartSelector.setPosition(nextSelector.getX() - restartSelector.getWidth() - 20, 
				finalPanel.getHeight() - restartSelector.getHeight());

		backSelector.setPosition(restartSelector.getX() - backSelector.getWidth() - 20, 
				finalPanel.getHeight() - backSelector.getHeight());

		// A hidden next button removes its width when the panel stays wider than the text rows.
		// With 310, 50 and 200 the width becomes 260; otherwise it falls back to the text width.
		if (!nextSelector.isVisible()) {
			if (finalPanel.getWidth() - nextSelector.getWidth() > panelWidth) {
				finalPanel.setWidth(finalPanel.getWidth() - nextSelector.getWidth());
			} else {
				finalPanel.setWidth(panelWidth); 
			}
		}
		
		finalPanel.setVisible(false);
		finalPanel.attachChild(backSelector);
		finalPanel.attachChild(restartSelector);
		finalPanel.attachChild(nextSelector);
		finalPanel.setVisible(true);

		
		// One listener serves all three buttons and picks the final-listener action by comparing
		// identity.
		BaseSelector.IOnClickListener onClickListener = new BaseSelector.IOnClickListener() {

			@Override
			public void onClick(BaseSelector component) {
				if (component == backSelector) {
					gameScene.getFinalListener().onBackClicked();
				}
				if (component == restartSelector) {
					gameScene.getFinalListener().onSameClicked();
				}
				if (component == nextSelector) {
					gameScene.getFinalListener().onNextClicked();
				}
			}
		};
		
		backSelector.setOnClickListener(onClickListener);
		restartSelector.setOnClickListener(onClickListener);
		nextSelector.setOnClickListener(onClickListener);
		// Hidden again before attaching; the appear modifier's start callback shows it, so it does
		// not flash at full opacity first.
		finalPanel.setVisible(false);
		gameScene.attachChild(finalPanel, true);
		IEntityModifier appearModifier = new AppearModifier(0.5f);
		appearModifier.setRemoveWhenFinished(true);
		// The fade is applied to the panel and each child, so text and buttons fade in with it.
		EntityUtils.applyModifierToParentAndChilds(
				appearModifier, 
				finalPanel);
		
		appearModifier.addModifierListener(new IModifier.IModifierListener<IEntity>() {
			
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier,	IEntity pItem) {
				finalPanel.setVisible(true);
			}
			
			@Override
			public void onModifierFinished(
					IModifier<IEntity> pModifier,
					IEntity pItem) {}
		});
		
		IEntityModifier disappearModifier = new DisappearModifier(0.5f); 
		disappearModifier.setRemoveWhenFinished(true);
		timeCounter.registerEntityModifier(disappearModifier);
		
		
		// Sorting applies the z-index set above. The camera update then places and scales the
		// panel at once, without waiting for the camera to move.
		gameScene.sortChildren();
		gameScene.doCameraPositionChanged();
	}
		
	@Override
	public void reset() {
		super.reset();
		// Fields are assigned only after super(...) returns, so a reset reached during superclass
		// construction would see null here.
		if (downCounterGameAware != null) {
			downCounterGameAware.setTimeDownCount(getLevelDuration());
		}
		// Dropping the detector makes the next background touch build a fresh one.
		gestureDetector = null;
		endAnimationDone = false;
	}
	
	public PunctuationGameAware getPunctuationGameAware() {
		return punctuationGameAware;
	}
	
	public DownCounterGameAware getDownCounterGameAware() {
		return downCounterGameAware;
	}
	
	@Override
	public void bgTouchRectangleTouched(final Rectangle rectangle, final TouchEvent event,
			float pTouchAreaLocalX, float pTouchAreaLocalY) {
		// While a lifted piece is dragging, background touches go to it in its local coordinates,
		// and the superclass never sees them.
		if (longPressedPiece != null) {
			final float[] pieceTouchedPoint = longPressedPiece.convertSceneToLocalCoordinates(event.getX(), event.getY()).clone();
			longPressedPiece.onAreaTouched(event, pieceTouchedPoint[0], pieceTouchedPoint[1]);
			if (!longPressedPiece.isDragging()) {
				longPressedPiece = null;
			}
		} else {
			longPress = false;
			lastTouchX = event.getX();
			lastTouchY = event.getY();
			lastPointerID = event.getPointerID();
			// The detector is built lazily on the first touch. Its long-press callback is what can
			// lift a piece out of the background.
			if (gestureDetector == null) {
				gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
					@Override
					public void onLongPress(MotionEvent e) {
						if (game.isGameFinished()) {
							return;
						}
						// The down event uses the stored scene coordinates rather than those of e.
						final TouchEvent event = TouchEvent.obtain(lastTouchX, lastTouchY, MotionEvent.ACTION_DOWN, lastPointerID, e);
						List<Piece> backgroundPieceList = gameScene.getPieces(); 
						// The first piece in getPieces order whose shape, or square tile for
						// non-compound paths, holds the point is lifted.
						for (Piece backgroundPiece : backgroundPieceList) {
							float sceneTouchEventX = event.getX();
							float sceneTouchEventY = event.getY();
							if (backgroundPiece.contains(sceneTouchEventX, sceneTouchEventY)) {
								final float[] pieceTouchedPoint = backgroundPiece.convertSceneToLocalCoordinates(sceneTouchEventX, sceneTouchEventY).clone();
								
								BiggerPath path = backgroundPiece.getImageWrapper().getPath();
								// The region is clipped to the piece's bounds and filled from its
								// outline path, so contains tests the real shape rather than the
								// bounding box.
								Region r = new Region(0, 0, (int)backgroundPiece.getWidth(), (int)backgroundPiece.getHeight());

								r.setPath(path, r);
								if (!r.contains((int)pieceTouchedPoint[0], (int)pieceTouchedPoint[1])) {
									if (path.isCompoundPath()) {
										continue;
									}
									// Se hace click es la zona de "margen", pero la forma del camino nos da la posibilidad de si el punto esta en el rectangulo cuadrado.
									float pathOffsetX = path.getxOffset();
									float pathOffsetY = path.getyOffset();
									RectF tileRect = new RectF(pathOffsetX, 
											pathOffsetY,
											pathOffsetX + path.getSquarePieceWidth(),
											pathOffsetY + path.getSquarePieceHeight());
									if (!tileRect.contains(pieceTouchedPoint[0], pieceTouchedPoint[1])) {
										continue;
									}
								}
								// Undocking happens before the forwarded down event, so the piece
								// handles that event as a free piece.
								backgroundPiece.undockFromBackground();
								longPressedPiece = backgroundPiece;
								try {
									// Turn the current event into a down event through the engine's hidden setter
									Method[] declaredMethods = TouchEvent.class.getDeclaredMethods();
									Method method = null;
									// The first declared method named set with five parameters is
									// used. Any exception from finding or calling it is printed,
									// and the event is passed on as it is.
									for (Method met : declaredMethods) {
										if (met.getName().equals("set")
											&& met.getParameterTypes().length == 5) {
												method = met;
												break;
										}
									}
									method.setAccessible(true);
									method.invoke(event, 
											event.getX(),
											event.getY(),
											TouchEvent.ACTION_DOWN,
											event.getPointerID(),
											event.getMotionEvent());
								} catch (Exception e2) {
									e2.printStackTrace();
								}
								longPressedPiece.onAreaTouched(event, pieceTouchedPoint[0], pieceTouchedPoint[1]);
								
								longPress = true;
								break;
							}							
						}
					}
				});
			}
			// The detector gets the raw motion event; a long press fires from its own callback,
			// which sets longPress.
			gestureDetector.onTouchEvent(event.getMotionEvent());
			
			if (!longPress) {
				super.bgTouchRectangleTouched(rectangle, event, pTouchAreaLocalX, pTouchAreaLocalY);
			}
		}
	}

	/**
	 * Picks a start point just outside the picture area, or anywhere in the extended area when
	 * there is no work area. It retries while the point lies within half the piece's larger side
	 * of an earlier point. There are at most nine attempts; the last candidate is used even if
	 * still too close, and every result is remembered.
	 */
	private PointF genPosOnGameScene(Piece piece) {
		int tries = 0;
		float x = 0, y = 0;
		boolean found = false;
		while (!found && ++tries != 10) {
			x = 0;
			y = 0;
			// 1 to 4 inclusive picks the left, right, top or bottom band.
			int pos = MathUtils.random(1, 4);
			// Larger side of the piece; diffBetweenWH is half the side difference, 10 for a 60 by
			// 40 piece.
			float diagOfPiece = Math.max(piece.getWidth(), piece.getHeight());
			float diffBetweenWH = Math.abs(piece.getHeight() - piece.getWidth()) / 2;
			if (GameConfig.UserChangeableOptions.noWorkArea) {
				 x = MathUtils.random(getGameMeasure().picBackgroundX - getGameMeasure().marginWidth - diagOfPiece, 
						 			getGameMeasure().picBackgroundX - getGameMeasure().marginWidth + 
						 			getGameMeasure().picBackgroundWidth + diffBetweenWH);
				 y = MathUtils.random(getGameMeasure().picBackgroundY - getGameMeasure().marginHeight - diagOfPiece, 
						 			getGameMeasure().picBackgroundY - getGameMeasure().marginHeight + 
						 			getGameMeasure().picBackgroundHeight + diffBetweenWH);				
			} else {
				switch (pos) {
				case 1: {
						// Left band: the piece's larger side lies fully left of the margin. With
						// picBackgroundX 100, marginWidth 20 and side 50, x is 30.
						x = getGameMeasure().picBackgroundX - getGameMeasure().marginWidth - 
								diagOfPiece;
						y = MathUtils.random(getGameMeasure().picBackgroundY - getGameMeasure().marginHeight - diagOfPiece, 
											getGameMeasure().picBackgroundY - getGameMeasure().marginHeight + 
											getGameMeasure().picBackgroundHeight + diffBetweenWH);
						break;
					}
				case 2: {
						x = getGameMeasure().picBackgroundX - getGameMeasure().marginWidth + 
							getGameMeasure().picBackgroundWidth + diffBetweenWH;
						y = MathUtils.random(getGameMeasure().picBackgroundY - getGameMeasure().marginHeight - diagOfPiece, 
								getGameMeasure().picBackgroundY - getGameMeasure().marginHeight + 
								getGameMeasure().picBackgroundHeight + diffBetweenWH);
						break;
					}
				case 3: {
						y = getGameMeasure().picBackgroundY - getGameMeasure().marginHeight - diagOfPiece;
						x = MathUtils.random(getGameMeasure().picBackgroundX - getGameMeasure().marginWidth - diagOfPiece, 
								getGameMeasure().picBackgroundX - getGameMeasure().marginWidth + 
								getGameMeasure().picBackgroundWidth + diffBetweenWH);
						break;
					}
				case 4: {
						y = getGameMeasure().picBackgroundY - getGameMeasure().marginHeight +
							getGameMeasure().picBackgroundHeight + diffBetweenWH;
						x = MathUtils.random(getGameMeasure().picBackgroundX - getGameMeasure().marginWidth - diagOfPiece, 
								getGameMeasure().picBackgroundX - getGameMeasure().marginWidth + 
								getGameMeasure().picBackgroundWidth + diffBetweenWH);
						break;
					}
				}
			}
			found = true;
			for (PointF point : prevPos) {
				if (MathUtils.distance(x, y, point.x, point.y) < (diagOfPiece / 2) ) {
					found = false;
					break;
				}
			}
		}
		PointF point = new PointF(x, y);
		prevPos.add(point);
		return point;
	}

	@Override
	public void startingAnimation(final IModifier.IModifierListener<IEntity> lastAniListener) {

		game.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				// The third argument grows evenly with the index, i*2/n: with four pieces it is 0,
				// 0.5, 1 and 1.5.
				for (int i = 0; i < gameScene.getPieces().size(); i++) {
					Piece piece = gameScene.getPieces().get(i);
					PointF point = genPosOnGameScene(piece);
					GameAnimation.createHighFallAnimation(piece, 2, i * 2f / gameScene.getPieces().size(), game, point.x, point.y);
				}
			}
		});

		// Four seconds after the pieces start falling, the level either starts at once or waits
		// for the hints to be dismissed.
		IEntityModifier timeModifier = new DelayModifier(4);
		timeModifier.addModifierListener(new IModifier.IModifierListener<IEntity>() {

			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier,
					IEntity pItem) {
			}

			@Override
			public void onModifierFinished(
					IModifier<IEntity> pModifier,
					IEntity pItem) {
				if (getHints().isEmpty()) {
					lastAniListener.onModifierFinished(pModifier, pItem);
				} else {
					hintGameAware.showHintAndWaitPress(lastAniListener);
				}
			}
		});
		timeModifier.setRemoveWhenFinished(true);
		gameScene.registerEntityModifier(timeModifier);
		
	}

	@Override
	public void firstAttachOfPiece(final Piece piece) {
		// The piece's z is set before it is attached to the scene.
		piece.setZ(401);
		// Attaching runs on the update thread, and get() blocks the caller until it is done, so
		// super sees the piece attached. A failure is only printed, and super still runs.
		FutureTask<?> task = new FutureTask<Object>(new Runnable() {
			@Override
			public void run() {
				gameScene.attachChild(piece);
			}
		}, null);
		game.runOnUpdateThread(task);
		try {
			task.get();
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.firstAttachOfPiece(piece);
	}

	@Override
	public Piece joinPieces(Piece joinPiece, Piece oppositePiece) {
		
		// Backup for store the junction points
		for (Junction joint : joinPiece.getJunctions()) {
			// Each junction stores point1 plus point2, twice its midpoint, before the join.
			// Junctions consumed by the join can still be found afterwards.
			joint.setUserData(new PointF(
					joint.getPoint1().x + joint.getPoint2().x, joint.getPoint1().y + joint.getPoint2().y)
					);
		}
		Piece resultPiece = super.joinPieces(joinPiece, oppositePiece);
		
		int countJoints = 0;
		float x = 0;
		float y = 0;
		// Junctions of joinPiece missing from the result are those consumed. Two of them with
		// stored sums (10,20) and (30,40) give count 2, x 40 and y 60.
		for (Junction joint : joinPiece.getJunctions()) {
			if (!resultPiece.getJunctions().contains(joint)) {
				++countJoints;
				x += ((PointF) joint.getUserData()).x;
				y += ((PointF) joint.getUserData()).y;
			}
		}
		getPunctuationGameAware().addJoinedJunctions(countJoints, x, y);

		return resultPiece;
	}



	/**
	 * Blocks the calling thread until the ending animations finish, then saves records and posts
	 * the panel creation to the update thread.
	 */
	protected void doFinishingActions(final float gameTime, final String gameID) {
		// Reaching the end unlocks the next level in the database, if there is one.
		if (getNextLevel() != null) {
			game.getDbAdapter().setLevelPayed(getNextLevel());
		}

		game.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				// Remaining countdown converts to points at 1.5 per point, truncated: 31 gives 20.
				int countPoints = (int) (downCounterGameAware.getTimeDownCount() / 1.5f);
				punctuationGameAware.animateAddingPoints(countPoints, new Runnable() {
					@Override
					public void run() {
						System.out.println("Finish Done");
						endAnimationDone = true;
					}
				});
				downCounterGameAware.animateCountTo(0);
			}
		});
		int count = 0;
		// Polls every 10 ms and stops waiting once more than 7500 ms are counted. An interrupt is
		// printed without adding to the count.
		while (!endAnimationDone) {
			try {
				Thread.sleep(10);
				count += 10;
				if (count > 1500 * 5) {
					endAnimationDone = true;
					System.out.println("Terminado tiempo de espera para animaci\u00f3n");
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// No timeout here: it waits as long as the score helper reports points still on air.
		while (punctuationGameAware.isPunctuationOnAir()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		
		punctuationGameAware.saveRecords(gameTime, gameID);
		game.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				createFinalPanel();
			}
		});

	}
	
	protected void doGameLost() {
		// Builds the panel directly on the calling thread, unlike the win path.
		createFinalPanel();
	}
	
	@Override
	public void onGameFinished(final float gameTime, final String gameID) {
		// Superclass handling runs first; the finishing sequence then blocks this caller until it
		// ends.
		super.onGameFinished(gameTime, gameID);

		// Do animation
		doFinishingActions(gameTime, gameID);
	}


	
	@Override
	public void cameraPositionChanged(SmoothCamera gameCamera, RectF cameraWindow) {
		super.cameraPositionChanged(gameCamera, cameraWindow);
		if (finalPanel != null && finalPanel.hasParent()) {
			// Inverse zoom keeps the panel's on-screen size fixed. Its scaled height pins it to
			// the camera window's bottom-left corner.
			finalPanel.setScale(1 / gameCamera.getZoomFactor());
			finalPanel.setPosition(
					cameraWindow.left, 
					cameraWindow.bottom - finalPanel.getHeightScaled());
		}
	}

	public List<String> getLevels() {
		return levels;
	}
	
	/**
	 * Returns the entry after the current level, or null when there is no list, the level is not
	 * in it or it is the last one. With [a,b,c] and level b it returns c; with c the index reaches
	 * 3, the size, and gives null. For duplicates the first match counts.
	 */
	public String getNextLevel() {
		String nextLevel = null;
		if (levels != null) {
			int index = levels.indexOf(getLevelID());
			nextLevel = (++index == 0 || index == levels.size()) ?  null : levels.get(index);
		}
		return nextLevel;
	}
}
