/*
 * A puzzle piece that looks like a normal piece but, from time to time, grows animated legs and
 * walks toward a border of the picture area. It can also lift a joined piece lying underneath it,
 * carry that piece out of the scene, and then throw the matching initial pieces back in. The
 * `state` field drives `onManagedUpdate`. In NORMAL a timer counts down and calls `walk`, which
 * builds `walkModifier` and calls `showLegs`; `showLegs` registers that modifier once the legs are
 * out and moves to WALKING. WALKING may switch to CARRYING, and `hideLegs` returns to NORMAL. Work
 * from the polling thread in `hideLegs(Runnable)` and from the `changeForm` executor is posted
 * back with `runOnUpdateThread`. `disappearPiece` ends the piece with an effect, can put a
 * replacement in its place, and removes it from the scene.
 */
package com.zenberix.puzzle.piece;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenberix.aeexp.modifier.e3d.MoveZModifier;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameSoundsManager;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.animation.GameAnimation;
import com.zenberix.puzzle.component.ImageWrapper;
import com.zenberix.puzzle.gameaware.GameMeasure;
import com.zenberix.puzzle.gameaware.campaign.SimpleCampaignGameAware;
import com.zenberix.puzzle.path.BiggerPath;
import com.zenberix.puzzle.scene.GameScene;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveByModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.modifier.IModifier;

public class FalsePiece extends Piece implements ICancelablePower {
	
	/**
	 * Walk lifecycle. SHOWING covers the legs-out animation, and `hideLegs(Runnable)` waits while
	 * it lasts. NORMAL and HIDING make `hideLegs(Runnable)` drop its runnable, so the legs are not
	 * hidden twice.
	 */
	private enum State {
		NORMAL,
		WALKING,
		CARRYING,
		SHOWING,
		HIDING,
		DISAPPEARING
	}
	
	/**
	 * Volatile because the thread started in `hideLegs(Runnable)` polls it while the update thread
	 * and animation callbacks write it.
	 */
	private volatile State state = State.NORMAL;
	
	/**
	 * Seconds left before the next walk attempt. It starts at 20 and is later reset from the
	 * walk-time ranges, or to 5 after a carry.
	 */
	private float time = 20;
	
	/**
	 * Cleared by `disappearPiece` halfway through its effect so that `doDraw` stops drawing the
	 * piece's own body.
	 */
	private boolean drawPiece = true;
	
	/**
	 * Legs appear/retract animation; `createLegs` positions it and `walkLegs` copies that
	 * placement.
	 */
	private AnimatedSprite transLegs;
	/**
	 * Looping walk-cycle animation, shown only between `showLegs` and `hideLegs`.
	 */
	private AnimatedSprite walkLegs;
	/**
	 * Movement of the current walk or carry. It is built by `walk` or `carryOutPiece`, registered
	 * by `showLegs`, and set back to null when `hideLegs` finishes.
	 */
	private IEntityModifier walkModifier;
	/**
	 * Displacement of the current walk. Its sign later tells `carryOutPiece` which border to head
	 * for; zero leaves that axis still.
	 */
	private float walkX;
	private float walkY;
	/**
	 * Piece being carried. It stays set after the carry until `onManagedUpdate` sees the state
	 * left CARRYING and `walkModifier` cleared, and then releases it.
	 */
	private Piece toCarryPiece;
	
	private boolean changeFormEnable = false;
	private boolean carryPieceOutEnable = false;
	
	/**
	 * Footstep sound, played by the handler that `showLegs` registers.
	 */
	private Sound soundLegs = GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_LEGS);
	private IUpdateHandler soundLegsHandler;
	
	/**
	 * At most one thread with an unbounded queue, so `changeForm` jobs run one after another off
	 * the update thread; the idle thread ends after 60 seconds.
	 */
	private ExecutorService changeFormExecuter = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	/**
	 * Searched by DNA after a carry to find the pieces that are thrown back into the scene.
	 */
	private List<Piece> initialPieces;
	
	/**
	 * Set by `onAreaTouched` while carrying; `stopCarrying` then ends the carry.
	 */
	private boolean touchDoneOnCarry;
	/**
	 * True from `cancelPower` until `disappearPiece` has removed this piece from the scene.
	 */
	private boolean cancelAnimationRunning;
	
	/**
	 * Ranges, in seconds, for the next walk timer; the out-of-camera pair is used when the piece
	 * is culled.
	 */
	private float outCameraWalkTimeMin;
	private float outCameraWalkTimeMax;
	private float inCameraWalkTimeMin;
	private float inCameraWalkTimeMax;
	
	public FalsePiece(float pX, float pY, DNA dna,
			ImageWrapper pImageWrapper, PuzzleGameActivity puzzleGameActivity,
			PieceCreationParams params, List<Piece> initialPieces) {
		super(pX, pY, dna, pImageWrapper, puzzleGameActivity, params);
		// `createLegs` reads the image wrapper's path, so it must run after the super constructor.
		createLegs();
		setCameraRestricted(false);
		this.initialPieces = initialPieces;
		
		// Same values as `setEasyTiming(false)`.
		outCameraWalkTimeMin = 15;
		outCameraWalkTimeMax = 25;
		inCameraWalkTimeMin = 20;
		inCameraWalkTimeMax = 70;
	}

	@Override
	public boolean isPowerCanceled() {
		// True once any path has started the disappearance: `cancelPower`, `changeForm`, the limit
		// in `onAttached`, or a compound DNA in `onManagedUpdate`.
		return state.equals(State.DISAPPEARING);
	}
	
	@Override
	public void cancelPower() {
		// Raises the flag before the effect starts; `disappearPiece` clears it only after the
		// piece is removed.
		cancelAnimationRunning = true;
		//We add more punctuations
		if (game.getGameAware() instanceof SimpleCampaignGameAware) {
			SimpleCampaignGameAware campaign = ((SimpleCampaignGameAware) game.getGameAware());
			campaign.getPunctuationGameAware().addPunctuation(10, this);
		}
		
		// A null replacement means nothing takes this piece's place.
		disappearPiece(null);
	}
	
	@Override
	public void onAttached() {
		// Collects every FalsePiece currently in the game from a copy of `GameContext.pieces`.
		List<FalsePiece> falsePieces = new ArrayList<FalsePiece>();
		//Synchro with background thread
		List<Piece> gamePiece;
		synchronized (GameContext.pieces) {
			gamePiece = new ArrayList<Piece>(GameContext.pieces);
		}
		for(Piece piece : gamePiece) {
			if (piece instanceof FalsePiece) {
				falsePieces.add((FalsePiece) piece);
			}
		}
		
		// With six or more found, one is picked at random (for six, an index from 0 to 5) and made
		// to disappear with no replacement.
		if (falsePieces.size() > 5) { //Just allow some false pieces
			FalsePiece disappearPiece = falsePieces.get(MathUtils.random(0, falsePieces.size() - 1));
			disappearPiece.disappearPiece(null);
		}
		super.onAttached();
	}
	
	@Override
	protected void doDraw(GL10 pGL, Camera pCamera) {
		if(drawPiece) {
			super.doDraw(pGL, pCamera);
		}
	}
	
	@Override
	protected void onManagedUpdate(float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		// Releases a piece whose carry has ended: camera restriction comes back on and its own
		// position is applied again.
		if (!state.equals(State.CARRYING) && toCarryPiece != null && walkModifier == null) {
			toCarryPiece.setCameraRestricted(true);
			toCarryPiece.setPosition(toCarryPiece);
			toCarryPiece = null;
		}
		if (state.equals(State.NORMAL)) {
			// The countdown pauses while the piece is animating or being dragged.
			if (!isAnimating() && !isDragging()) {
				time -= pSecondsElapsed;
				if (time < 1) {
					// Compound (joined) pieces vanish instead of walking.
					if (getDNA().isACompoundedDNA()) {
						disappearPiece(null);
					} else {
						walk();
						// The timer is chosen after the walk begins. With default timing a culled
						// piece waits 15–25 s, and a visible one waits 20–70 s.
						if (isCulled(game.getEngine().getCamera())) {
							time = MathUtils.random(outCameraWalkTimeMin, outCameraWalkTimeMax);
						} else {
							time = MathUtils.random(inCameraWalkTimeMin, inCameraWalkTimeMax);
						}
					}
				}
			}
		} else if (state.equals(State.WALKING)) {
			//Check if can properly carry out pieces
			if(isCarryPieceOutEnable()) {
				// `getUnderneathPiece` may undock the piece it finds from the background even
				// before the carry starts.
				toCarryPiece = getUnderneathPiece();
				if (toCarryPiece != null) {
					carryOutPiece();
				}
			}
		} else if (state.equals(State.CARRYING)) {
			//Have we finished carrying the piece to the border?
			if (stopCarrying()) {
				// The runnable runs only after SHOWING ends and only if the state is not NORMAL or
				// HIDING by then.
				hideLegs(new Runnable() {
					@Override
					public void run() {
						hideLegs();
					}
				});
			}
		}
	}
	
	/**
	 * Returns true when the carried piece is detached, dragged or touched. Otherwise it returns
	 * true only if none of four sample points of this piece falls inside the carried piece's local
	 * bounds. The points sit a quarter of the square in from each corner. For offsets (10, 5) and
	 * a 100x80 square, dx = 25 and dy = 20, giving local points (35, 25), (85, 25), (85, 65) and
	 * (35, 65).
	 */
	private boolean stopCarrying() {
		//Check if to stop carrying
		boolean stop = true;
		if(!toCarryPiece.hasParent() || toCarryPiece.isDragging() || touchDoneOnCarry) {
			//The carried piece was removed, is being dragged or was touched by the user
			return stop;
		} else {
			//We are still carrying.  So we create the points of a square that is
			//going to be the points to check collision
			List<PointF> scenePoints = new ArrayList<PointF>(4);
			BiggerPath path = getImageWrapper().getPath();
			float dx = path.getSquarePieceWidth() / 4;
			float dy = path.getSquarePieceHeight() / 4;
			float[] scenePoint = convertLocalToSceneCoordinates(path.getxOffset() + dx, path.getyOffset() + dy);
			scenePoints.add(new PointF(scenePoint[0], scenePoint[1]));
			scenePoint = convertLocalToSceneCoordinates(
				path.getxOffset() + path.getSquarePieceWidth() - dx, path.getyOffset() + dy);
			scenePoints.add(new PointF(scenePoint[0], scenePoint[1]));
			scenePoint = convertLocalToSceneCoordinates(
				path.getxOffset() + path.getSquarePieceWidth() - dx,
				path.getyOffset() + path.getSquarePieceHeight() - dy);
			scenePoints.add(new PointF(scenePoint[0], scenePoint[1]));
			scenePoint = convertLocalToSceneCoordinates(
					path.getxOffset() + dx,
					path.getyOffset() + path.getSquarePieceHeight() - dy);
			scenePoints.add(new PointF(scenePoint[0], scenePoint[1]));
			// Whole sprite bounds in the carried piece's own coordinates, so each scene point is
			// converted into that space before testing.
			RectF pieceRect = new RectF(0, 0, toCarryPiece.getWidth(), toCarryPiece.getHeight());
			for(PointF point : scenePoints) {
				//We are transforming points to local coordinates of the piece to
				//check if it collides
				float[] p = toCarryPiece.convertSceneToLocalCoordinates(point.x, point.y);
				if (pieceRect.contains(p[0], p[1])) {
					stop = false;
					break;
				}
			}
	    }
		return stop;
	}

	/**
	 * Uses the same four quarter-inset points as `stopCarrying`. It returns the first piece in
	 * `GameContext.pieces` that has junctions and whose local bounds hold all four points, or null
	 * if there is none.
	 */
	private Piece getUnderneathPiece() {
		List<PointF> scenePoints = new ArrayList<PointF>(4);
		BiggerPath path = getImageWrapper().getPath();
		float dx = path.getSquarePieceWidth() / 4;
		float dy = path.getSquarePieceHeight() / 4;
		float[] scenePoint = convertLocalToSceneCoordinates(path.getxOffset() + dx, path.getyOffset() + dy);
		scenePoints.add(new PointF(scenePoint[0], scenePoint[1]));
		scenePoint = convertLocalToSceneCoordinates(
			path.getxOffset() + path.getSquarePieceWidth() - dx, path.getyOffset() + dy);
		scenePoints.add(new PointF(scenePoint[0], scenePoint[1]));
		scenePoint = convertLocalToSceneCoordinates(
			path.getxOffset() + path.getSquarePieceWidth() - dx, 
			path.getyOffset() + path.getSquarePieceHeight() - dy);
		scenePoints.add(new PointF(scenePoint[0], scenePoint[1]));
		scenePoint = convertLocalToSceneCoordinates(
				path.getxOffset() + dx, 
				path.getyOffset() + path.getSquarePieceHeight() - dy);
		scenePoints.add(new PointF(scenePoint[0], scenePoint[1]));
		for(Piece piece : GameContext.pieces) {
			// Only pieces with at least one junction can be carried.
			if (piece.getJunctions().size() != 0) {
				RectF pieceRect = new RectF(0, 0, piece.getWidth(), piece.getHeight());
				int pointsInside = 0;
				for(PointF point : scenePoints) {
					float[] p = piece.convertSceneToLocalCoordinates(point.x, point.y);
					if (pieceRect.contains(p[0], p[1])) {
						pointsInside++;
					}
				}
				if (pointsInside == scenePoints.size()) {
					if (piece.isDockedToBackground()) {
						// The found piece is undocked so that it can be moved with this one.
						piece.undockFromBackground();
					}
					return piece;
				}
			}
		}
		return null;
	}
	
	/**
	 * Switches to CARRYING, tints this piece red (`hideLegs` sets the colour back to white), and
	 * lets the carried piece leave the camera. On the update thread it then swaps the walk for a
	 * 7-second move past the border in the same direction.
	 */
	private void carryOutPiece() {
		touchDoneOnCarry = false;
		state = State.CARRYING;
		setColor(1, 0, 0);
		toCarryPiece.setCameraRestricted(false);
		game.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				//We are going to walk out of the scene
				unregisterEntityModifier(walkModifier);
				GameMeasure gameMeasure = game.getGameAware().getGameMeasure();
				// Example: walkX negative, marginWidth 20, width 100, x 50 gives walkX = -20 - 200
				// - 50 = -270, so the piece ends at x = -220, two widths beyond the margin.
				switch((int) Math.signum(walkX)) {
				case -1:
					walkX = -gameMeasure.marginWidth - getWidth() * 2 - getX(); //Smooth moving out of scene
					break;
				case 0:
					break;
				case 1:
					// The positive case ends one width past the far edge of picture, paddings and
					// margin.
					walkX = gameMeasure.picBackgroundWidth 
						+ 2 * gameMeasure.paddingWidth + gameMeasure.marginWidth 
						+ getWidth() - getX();
					break;
				}
				switch((int) Math.signum(walkY)) {
				case -1:
					walkY = -gameMeasure.marginHeight - getHeight() * 2 - getY(); //Smooth moving out of scene
					break;
				case 0:
					break;
				case 1:
					walkY = gameMeasure.picBackgroundHeight 
							+ 2 * gameMeasure.paddingHeight + gameMeasure.marginHeight 
							+ getHeight() - getY();
					break;
					
				}
				walkModifier = new MoveByModifier(7, walkX, walkY) {
					@Override
					protected void onChangeValues(float pSecondsElapsed,
							IEntity pEntity, float pValueX, float pValueY) {
						// Each frame's step is also applied to the carried piece, so both move
						// together.
						super.onChangeValues(pSecondsElapsed, pEntity, pValueX,
								pValueY);
						//Moving the piece I'm carrying out
						toCarryPiece.setPosition(
								toCarryPiece.getX() + pValueX, 
								toCarryPiece.getY() + pValueY);
					}
					
					@Override
					protected void onModifierFinished(IEntity pItem) {
						super.onModifierFinished(pItem);
						
						// After the carry move, the legs are hidden, the carried piece is removed,
						// and each matching initial piece is thrown back into the scene.
						hideLegs(new Runnable() {
							@Override
							public void run() {
								// The next walk comes after 5 seconds instead of a value from the
								// ranges.
								time = 5;
								hideLegs();
								GameScene gameScene = (GameScene) getParent();
								gameScene.removePiece(toCarryPiece);
								toCarryPiece.setCameraRestricted(true);
								toCarryPiece.setPosition(toCarryPiece);
								for (int i = 0; i < initialPieces.size(); i++) {
									Piece piece = initialPieces.get(i);
									Piece replacePiece = null;
									//Match the initial pieces by DNA, including every DNA
									//of a compounded piece
									boolean toRemove = false;
									// A compound carried piece matches every initial piece whose
									// DNA is one of its component DNAs; a plain one matches only
									// an equal DNA.
									if (toCarryPiece.getDNA().isACompoundedDNA()) {
										if(toCarryPiece.getDNA().getCompoundDNAs().contains(piece.getDNA())) {
											replacePiece = piece;
											toRemove = true;
										}
									} else {
										if (toCarryPiece.getDNA().equals(piece.getDNA())) {
											replacePiece = piece;
											toRemove = true;
										}
									}
									if (!toRemove) {
										continue;
									}
									
									//We also recreate the piece, so it resets
									if (replacePiece.getClass().equals(Piece.class)) {
										for(Junction junction : replacePiece.getJunctions())
										{
											if(!junction.wasSavedBy(replacePiece))
												continue;
											junction.restorePositions();
											if (junction.getParent() != replacePiece) {
												if (junction.hasParent()) {
													//Reattach the junction to its original piece
													junction.detachSelf();
												}
												replacePiece.attachChild(junction);
											}
										}
										replacePiece.lock();
										replacePiece = game.getGameAware().createPiece(replacePiece.getImageWrapper().getPath(),
												replacePiece.getDNA(),
												new PieceCreationParams(WhoIsPiece.class));
										replacePiece.createdFrom(piece);
									}
									//We throw out the replace piece
									float time = ((float) i) * 1 / ((float) initialPieces.size());
									// The start position ranges from the camera minimum minus the
									// piece's longer side to the camera maximum, so a piece may
									// start partly off view.
									float posX = MathUtils.random(game.getEngine().getCamera().getMinX() - 
											Math.max(replacePiece.getWidth(), replacePiece.getHeight()), 
											game.getEngine().getCamera().getMaxX());
									float posY = MathUtils.random(game.getEngine().getCamera().getMinY() - 
											Math.max(replacePiece.getWidth(), replacePiece.getHeight()), 
											game.getEngine().getCamera().getMaxY());
									GameAnimation.createHighFallAnimation(replacePiece, 1, time, game, posX, posY);
									if(replacePiece.hasParent()) {
										replacePiece.detachSelf();
										System.out.println("ZENBERIX: strange situation, piece was attached, patching...");
									}
									// Detached first when needed, so `insertPiece` always receives
									// a piece with no parent.
									gameScene.insertPiece(replacePiece);
								}
								toCarryPiece.free();
							}
						});
					}
				};
				walkModifier.setRemoveWhenFinished(true);
				registerEntityModifier(walkModifier);
			}
		});
		
	}

	/**
	 * Builds the two leg sprites as children. Each sprite gets its own deep copy of the tiled
	 * region, so its current frame is kept apart from other pieces' legs.
	 */
	private void createLegs() {
		transLegs = new AnimatedSprite(0, 0, GameTexturesManager.getDefLibrary()
				.getTiled(GameTexturesManager.ANIMATION_LEGSTRANS).deepCopy());
		attachChild(transLegs);
		BiggerPath path = getImageWrapper().getPath();
		//Fit the legs around the square of the piece
		float squareSide = Math.min(path.getSquarePieceWidth(), path.getSquarePieceHeight());
		// Places sprite point (97,59) at the top-left of a centred square of side squareSide. It
		// then scales around that point by squareSide/146. For a 200x150 square, squareSide is 150,
		// the x inset is 25 and the scale is about 1.027.
		transLegs.setPosition(path.getxOffset() + (path.getSquarePieceWidth() - squareSide) / 2 - 97,
				path.getyOffset() + (path.getSquarePieceHeight() - squareSide) / 2 - 59);
		float scale = squareSide / 146;
		transLegs.setScaleCenter(97, 59);
		transLegs.setScale(scale);
		// The rotation centre is 73 scaled units (integer 146/2) from the scale centre, which is
		// the middle of the fitted square. With scale 1.027 it is about (172, 134).
		transLegs.setRotationCenter(97 + (146 / 2) * scale, 59 + (146 / 2) * scale);
		transLegs.setVisible(false);
		
		walkLegs = new AnimatedSprite(0, 0, GameTexturesManager.getDefLibrary()
				.getTiled(GameTexturesManager.ANIMATION_LEGSWALK).deepCopy());
		attachChild(walkLegs);
		// Gives `walkLegs` the same placement, so swapping visibility between the two sprites
		// keeps the legs in place.
		walkLegs.setPosition(transLegs);
		walkLegs.setScaleCenter(transLegs.getScaleCenterX(), transLegs.getScaleCenterY());
		walkLegs.setScale(transLegs.getScaleX());
		walkLegs.setRotationCenter(transLegs.getRotationCenterX(), transLegs.getRotationCenterY());
		walkLegs.setVisible(false);
	}
	
	/**
	 * Marks SHOWING and plays frames 0–8 at 100 ms each. At 0.7 s it plays frames 9–11 and raises
	 * Z from 0 to 15 over 0.3 s. At 1.3 s it switches to the looping walk, starts the footstep
	 * handler, registers `walkModifier` and moves to WALKING. `walk` must set `walkModifier`
	 * before this runs.
	 */
	private void showLegs() {
		state = State.SHOWING;
		transLegs.setVisible(true);
		transLegs.animate(new long[] { 100, 100, 100, 100, 100, 100, 100, 100, 100 }, 0, 8, false);
		DelayModifier delayModifier = new DelayModifier(0.7f);
		delayModifier.setRemoveWhenFinished(true);
		delayModifier.addModifierListener(new IModifier.IModifierListener<IEntity>() {
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
			}
			
			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				transLegs.animate(new long[] { 100, 100, 100 }, 9, 11, false);
			IEntityModifier z = new MoveZModifier(0.3f, 0, 15);
			z.setRemoveWhenFinished(true);
			registerEntityModifier(z);
			}
		});
		registerEntityModifier(delayModifier);
		delayModifier = new DelayModifier(1.3f);
		delayModifier.setRemoveWhenFinished(true);
		delayModifier.addModifierListener(new IModifier.IModifierListener<IEntity>() {
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
			}
			
			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				transLegs.setVisible(false);
				walkLegs.setVisible(true);
				walkLegs.animate(new long[] { 50, 50, 50, 50, 50, 50 }, 0, 5, true);
				// Plays the step sound when the walk frame reaches tile 2 or 5, once per arrival
				// because of `last`. The handler removes itself once the walk animation stops or
				// the legs are hidden.
				soundLegsHandler = new IUpdateHandler() {
					int last;
					
					@Override
					public void reset() {
					}
					
					@Override
					public void onUpdate(float pSecondsElapsed) {
						if (walkLegs.isAnimationRunning() && walkLegs.isVisible()) {
							if (walkLegs.getCurrentTileIndex() == 2 && last != 2) {
								last = 2;
								soundLegs.play();
							}
							if (walkLegs.getCurrentTileIndex() == 5 && last != 5) {
								last = 5;
								soundLegs.play();
							}
						} else {
							unregisterUpdateHandler(this);
						}
					}
				};
				registerUpdateHandler(soundLegsHandler);
				registerEntityModifier(walkModifier);
				state = State.WALKING;
			}
		});
		registerEntityModifier(delayModifier);
	}
	
	/**
	 * Polls `state` every 10 ms on a new thread until SHOWING ends, so hiding never cuts short the
	 * legs-out sequence. It then posts the runnable to the update thread unless the state is
	 * already NORMAL or HIDING. Callers pass runnables that call `hideLegs()`, so the check keeps
	 * the legs from being hidden twice.
	 */
	private void hideLegs(final Runnable runnable) {
		Thread th = new Thread() {
			@Override
			public void run() {
				while(state.equals(FalsePiece.State.SHOWING)) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (!state.equals(FalsePiece.State.NORMAL) && !state.equals(FalsePiece.State.HIDING)) {
					game.runOnUpdateThread(runnable);
				}
			}
		};
		th.start();
	}
	
	/**
	 * Plays the legs animation backwards (frames 5 to 0). When it ends, it drops the walk
	 * modifier, returns to NORMAL and sets the colour back to white.
	 */
	private void hideLegs() {
		state = State.HIDING;
		walkLegs.setVisible(false);
		transLegs.setVisible(true);
		transLegs.animate(new long[] { 100, 100, 100, 100, 100, 100 }, new int[] { 5, 4, 3, 2, 1, 0 }, 0, 
				new AnimatedSprite.IAnimationListener() {
			@Override
			public void onAnimationEnd(AnimatedSprite pAnimatedSprite) {
				transLegs.setVisible(false);
				unregisterEntityModifier(walkModifier);
				walkModifier = null;
				state = State.NORMAL;
				setColor(1, 1, 1);
			}
		});
		// Z is lowered only when the piece is not being dragged.
		if(!isDragging()) {
			IEntityModifier z = new MoveZModifier(0.3f, 20, 0);
			z.setRemoveWhenFinished(true);
			registerEntityModifier(z);
		}
	}
	
	/**
	 * Does nothing unless enabled. On the executor it copies the piece list and picks a random
	 * initial piece that is neither docked nor animating. It builds a new FalsePiece with that
	 * piece's path, DNA and rotation, and this piece then disappears in its favour on the update
	 * thread. If no piece qualifies, nothing happens.
	 */
	public void changeForm() {
		if (isChangeFormEnable()) {
			changeFormExecuter.execute(new Runnable() {
				@Override
				public void run() {
					//Generate a counterfeit of a random initial piece that is not docked to its background
					List<Piece> validPieces = new ArrayList<Piece>();
					//Synchro with background thread
					List<Piece> gamePiece;
					synchronized (GameContext.pieces) {
						gamePiece = new ArrayList<Piece>(GameContext.pieces);
					}
					for(Piece piece: gamePiece) {
						if (piece.isInitialPiece() && !piece.isDockedToBackground() && !piece.isAnimating()) {
							validPieces.add(piece);
						}
					}
					if (!validPieces.isEmpty()) {
						Piece fromPiece = validPieces.get(MathUtils.random(0, validPieces.size() - 1));
						final Piece piece = game.getGameAware().createPiece(fromPiece.getImageWrapper().getPath(), 
							fromPiece.getDNA(), new PieceCreationParams(FalsePiece.class));
						piece.setRotation(fromPiece.getRotation());
						piece.setEffects();
						game.runOnUpdateThread(new Runnable() {
							@Override
							public void run() {
								disappearPiece(piece);
							}
						});
					}
				}
			});
		}
	}
	
	/**
	 * Frames 0–5 of the effect hide this piece and insert the replacement at this piece's index in
	 * `GameContext.pieces`, centred on it. Frames 6–8 follow. The effect is then detached, its
	 * vertex buffer unloaded and this piece removed from the scene.
	 */
	public void disappearPiece(final Piece replacedBy) {
		state = State.DISAPPEARING;
		final AnimatedSprite appearEffect = new AnimatedSprite(0, 0, GameTexturesManager.getDefLibrary()
				.getTiled(GameTexturesManager.ANIMATION_APPEAR).deepCopy());
		appearEffect.animate(new long[] { 100, 100, 100, 100, 100, 100 }, 0, 5, 0, new AnimatedSprite.IAnimationListener() {
			@Override
			public void onAnimationEnd(AnimatedSprite pAnimatedSprite) {
				drawPiece = false;
				if (replacedBy != null) {
					GameScene gameScene = (GameScene) game.getEngine().getScene();
					gameScene.insertPiece(replacedBy, GameContext.pieces.indexOf(FalsePiece.this));
					//replacedBy can be a smaller piece
					BiggerPath fromPath = replacedBy.getImageWrapper().getPath();
					BiggerPath path = getImageWrapper().getPath();
					//Center replacedBy on the false piece
					float[] center = convertLocalToSceneCoordinates(path.getxOffset() + 
							path.getSquarePieceWidth() / 2, path.getyOffset() + 
							path.getSquarePieceHeight() / 2).clone();
					float[] fcenter = replacedBy.convertLocalToSceneCoordinates(fromPath.getxOffset() + 
							fromPath.getSquarePieceWidth() / 2,	fromPath.getyOffset() + 
							fromPath.getSquarePieceHeight() / 2).clone();
					// Shifts the replacement by the gap between the two square centres, so a
					// smaller replacement ends up centred on this piece.
					replacedBy.setPosition(replacedBy.getX() + center[0] - fcenter[0], 
							replacedBy.getY() + center[1] - fcenter[1]);
				}
				appearEffect.animate(new long[] { 100, 100, 100 }, 6, 8, 0, new AnimatedSprite.IAnimationListener() {
					@Override
					public void onAnimationEnd(AnimatedSprite pAnimatedSprite) {
						game.runOnUpdateThread(new Runnable() {
							@Override
							public void run() {
								detachChild(appearEffect);
								BufferObjectManager.getActiveInstance().unloadBufferObject(appearEffect.getVertexBuffer());
								GameScene gameScene = (GameScene) game.getEngine().getScene();
								gameScene.removePiece(FalsePiece.this);
								cancelAnimationRunning = false;
							}
						});
					}
				});
			}
		});
		BiggerPath path = getImageWrapper().getPath();
		float width = path.getSquarePieceWidth();
		float height = path.getSquarePieceHeight();
		float diagonal = (float) Math.sqrt(width * width + height * height);
		appearEffect.setScaleCenter(appearEffect.getWidth() / 2, appearEffect.getHeight() / 2);
		// The effect is sized to twice the square's diagonal. For a 100x80 square the diagonal is
		// about 128, so a 64-wide effect gets scale 4 and spans about 256.
		appearEffect.setScale(2 * diagonal / appearEffect.getWidth());
		appearEffect.setPosition((width - appearEffect.getWidth()) / 2 + path.getxOffset(),
				(height - appearEffect.getHeight()) / 2 + path.getyOffset());
		attachChild(appearEffect);
	}

	/**
	 * Picks a random side and sets walkX or walkY to the distance from the current position to
	 * just past that border. A short distance is raised to the piece's smaller side. Otherwise,
	 * when the piece lies outside the picture band on the other axis and the distance is below the
	 * picture diagonal, the distance is randomized between that minimum and the full value. The
	 * walk then gets its timing, legs and draw order.
	 */
	private void walk() {
		walkX = 0;
		walkY = 0;
		float rotation = 0;
		GameMeasure gameMeasure = game.getGameAware().getGameMeasure();
		float minLargeWalk = (float) Math.sqrt(
				game.getGameAware().getGameMeasure().picBackgroundWidth *
				game.getGameAware().getGameMeasure().picBackgroundWidth +
				game.getGameAware().getGameMeasure().picBackgroundHeight *
				game.getGameAware().getGameMeasure().picBackgroundHeight
				);
		float minDistance = Math.min(getWidth(), getHeight());
		switch(MathUtils.random(1, 4)) {
		case 1: //Leave by the left
			rotation = 0;
			walkX = gameMeasure.picBackgroundX 
					- gameMeasure.marginWidth
					- getWidth() 
					- getX();
			// Example: walkX -30 with minDistance 80 becomes -80. A zero distance keeps signum 0
			// and stays zero.
			if (Math.abs(walkX) < minDistance) {
				walkX = Math.signum(walkX) * minDistance;
			} else if(Math.abs(walkX) < minLargeWalk && 
					(getY() < gameMeasure.picBackgroundY - gameMeasure.marginHeight ||
							getY() >= gameMeasure.picBackgroundY - gameMeasure.marginHeight + gameMeasure.picBackgroundHeight)) {
				switch((int) Math.signum(walkX)) {
				case -1:
					walkX = MathUtils.random(walkX, -minDistance);
					break;
				case 0:
					break;
				case 1:
					walkX = MathUtils.random(minDistance, walkX);
					break;
				}
			}
			break;
		case 2: //Leave by the top
			rotation = 90;
			walkY = gameMeasure.picBackgroundY 
					- gameMeasure.marginHeight
					- getHeight()
					- getY();
			if (Math.abs(walkY) < minDistance) {
				walkY = Math.signum(walkY) * minDistance;
			} else if (Math.abs(walkY) < minLargeWalk && 
					(getX() < gameMeasure.picBackgroundX - gameMeasure.marginWidth ||
							getX() >= gameMeasure.picBackgroundX - gameMeasure.marginWidth + gameMeasure.picBackgroundWidth)) {
				switch((int) Math.signum(walkY)) {
				case -1:
					walkY = MathUtils.random(walkY, -minDistance);
					break;
				case 0:
					break;
				case 1:
					walkY = MathUtils.random(minDistance, walkY);
					break;
				}
			}
			break;
		case 3: //Rightside
			rotation = 180;
			walkX = gameMeasure.picBackgroundX 
					- gameMeasure.marginWidth
					+ gameMeasure.picBackgroundWidth
					- getX();
			if (Math.abs(walkX) < minDistance) {
				walkX = Math.signum(walkX) * minDistance;
			} else if(Math.abs(walkX) < minLargeWalk && 
					(getY() < gameMeasure.picBackgroundY - gameMeasure.marginHeight ||
							getY() >= gameMeasure.picBackgroundY - gameMeasure.marginHeight + gameMeasure.picBackgroundHeight)) {
				switch((int) Math.signum(walkX)) {
				case -1:
					walkX = MathUtils.random(walkX, -minDistance);
					break;
				case 0:
					break;
				case 1:
					walkX = MathUtils.random(minDistance, walkX);
					break;
				}
			}
			break;
		case 4: //Bottom side
			rotation = 270;
			walkY = gameMeasure.picBackgroundY 
					- gameMeasure.marginHeight
					+ gameMeasure.picBackgroundHeight
					- getY();
			if (Math.abs(walkY) < minDistance) {
				walkY = Math.signum(walkY) * minDistance;
			} else if (Math.abs(walkY) < minLargeWalk && 
					(getX() < gameMeasure.picBackgroundX - gameMeasure.marginWidth ||
							getX() >= gameMeasure.picBackgroundX - gameMeasure.marginWidth + gameMeasure.picBackgroundWidth)) {
				switch((int) Math.signum(walkY)) {
				case -1:
					walkY = MathUtils.random(walkY, -minDistance);
					break;
				case 0:
					break;
				case 1:
					walkY = MathUtils.random(minDistance, walkY);
					break;
				}
			}
			break;
		}
		// Speed is the picture's longer side every 5 seconds. For 800x600 that is 160 per second,
		// so a 400 walk takes 2.5 s.
		float velocity = Math.max(gameMeasure.picBackgroundWidth, gameMeasure.picBackgroundHeight) / 5;
		float time = ((float) Math.sqrt(walkX * walkX + walkY * walkY)) / velocity;
		// The delay matches the move so its end callback fires on arrival. If still walking, the
		// legs are hidden, and half the time `changeForm` follows.
		walkModifier = new ParallelEntityModifier(new MoveByModifier(time, walkX, walkY),
				new DelayModifier(time) {
			
			@Override
			protected void onModifierFinished(IEntity pItem) {
				super.onModifierFinished(pItem);
				if (state.equals(State.WALKING)) {
					hideLegs(new Runnable() {
						@Override
						public void run() {
							hideLegs();
							//Sometimes change form at the end of the walk
							if (MathUtils.random(1, 2) == 2) {
								changeForm();
							}
						}
					});
				}
			}
		});
		walkModifier.setRemoveWhenFinished(true);
		// `showLegs` registers `walkModifier` 1.3 s later, so the move starts only once the legs
		// are out.
		showLegs();
		// Flips the legs for the left and top walks, and subtracts the piece's rotation so the
		// legs face the walk direction.
		switch ((int) rotation) {
		case 0:
			transLegs.setFlippedHorizontal(true);
			walkLegs.setFlippedHorizontal(true);
			transLegs.setRotation(-getRotation());
			walkLegs.setRotation(-getRotation());
			break;
		case 90:
			transLegs.setFlippedHorizontal(true);
			walkLegs.setFlippedHorizontal(true);
			transLegs.setRotation(90 - getRotation());
			walkLegs.setRotation(90 - getRotation());
			break;
		case 180:
			transLegs.setFlippedHorizontal(false);
			walkLegs.setFlippedHorizontal(false);
			transLegs.setRotation(-getRotation());
			walkLegs.setRotation(-getRotation());
			break;
		case 270:
			transLegs.setFlippedHorizontal(false);
			walkLegs.setFlippedHorizontal(false);
			transLegs.setRotation(90 - getRotation());
			walkLegs.setRotation(90 - getRotation());
			break;
		}
		//I want this piece to be in front in the Z axis
		game.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				// Removing and reinserting the piece brings it to the front.
				GameScene gameScene = (GameScene) game.getEngine().getScene();
				gameScene.removePiece(FalsePiece.this);
				gameScene.insertPiece(FalsePiece.this);
			}
		});
	}

	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
		if (state.equals(State.CARRYING)) {
			// Read by `stopCarrying`, which then ends the carry.
			touchDoneOnCarry = true;
		}
		return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
	}
	
	@Override
	public void setDragging(boolean dragging) {
		super.setDragging(dragging);
		// Dragging during a walk hides the legs once they are fully shown and stops the walk
		// modifier.
		if (dragging && walkModifier != null) {
			hideLegs(new Runnable() {
				@Override
				public void run() {
					unregisterEntityModifier(walkModifier);
					hideLegs();
				}
			});
		}
	}
	
	@Override
	public void delete() {
		
	}
	
	@Override
	public void free() {
		// Only pieces that are not initial release their leg buffers, drop their children and free
		// the base piece.
		if (!isInitialPiece()) {
			BufferObjectManager.getActiveInstance().unloadBufferObject(transLegs.getVertexBuffer());
			BufferObjectManager.getActiveInstance().unloadBufferObject(walkLegs.getVertexBuffer());
			detachChildren();
			super.free();
		}
	}
	
	public boolean isChangeFormEnable() {
		return changeFormEnable;
	}

	public void setChangeFormEnable(boolean changeFormEnable) {
		this.changeFormEnable = changeFormEnable;
	}
	
	/**
	 * Easy timing roughly doubles both waits; false restores the constructor values. The new
	 * ranges apply at the next timer reset.
	 */
	public void setEasyTiming(boolean setEasy) {
		if (setEasy) {
			outCameraWalkTimeMin = 30;
			outCameraWalkTimeMax = 60;
			inCameraWalkTimeMin = 60;
			inCameraWalkTimeMax = 150;
		} else {
			outCameraWalkTimeMin = 15;
			outCameraWalkTimeMax = 25;
			inCameraWalkTimeMin = 20;
			inCameraWalkTimeMax = 70;
		}
	}
	
	@Override
	public void setCameraRestricted(boolean cameraBounded) {
		// The argument is ignored and restriction always stays off, so the piece can walk beyond
		// the camera; the constructor's call also ends up here.
		super.setCameraRestricted(false);
	}
	
	public void setCarryPieceOutEnable(boolean carryPieceOutEnable) {
		this.carryPieceOutEnable = carryPieceOutEnable;
	}
	
	public boolean isCarryPieceOutEnable() {
		return carryPieceOutEnable;
	}

	@Override
	public void copyPieceProperties(Piece fromPiece) {
		// Copies only position and rotation from the other piece.
		setPosition(fromPiece.getX(), fromPiece.getY());
		setRotation(fromPiece.getRotation());
	}

	@Override
	public boolean cancelAnimationRunning() {
		return cancelAnimationRunning;
	}

	@Override
	public void update() {
		
	}
	
	@Override
	public void quickUpdate() {
		
	}

}
