/*
 * Runs one jigsaw session as an AndEngine scene. It builds the background, work area, preview
 * image, blurred pause overlay, help panel and options menu, then lets the game-aware strategy
 * place the pieces the player drags. When a piece's animation ends, searchJoinedPieces merges it
 * with any piece whose junction reports joined, and searchStaticPositions docks it to the
 * background when a junction sits on its fixed spot; a dock, and some joins, are refused while the
 * piece overlaps a lower piece. The order of the pieces list is the stacking order, and
 * sortChildren turns it into z-indices and touch-area order. Pausing narrows updates, drawing and
 * touches to entities registered as pause-enabled, while merge and overlap work runs on two
 * single-thread executors and posts scene changes back to the update or UI thread.
 */
package com.zenberix.puzzle.scene;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import com.zenberix.aeexp.camara.SmoothCamera;
import com.zenberix.aeexp.component.OptionPanelEx;
import com.zenberix.aeexp.component.button.BaseSelector;
import com.zenberix.aeexp.modifier.AppearModifier;
import com.zenberix.aeexp.modifier.DisappearModifier;
import com.zenberix.aeexp.utils.EntityUtils;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameSoundsManager;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.ILockedItemNotifier;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.component.ImageWrapper;
import com.zenberix.puzzle.component.WrappedSprite;
import com.zenberix.puzzle.controller.achivement.IAchivement;
import com.zenberix.puzzle.gameaware.GameMeasure;
import com.zenberix.puzzle.gameaware.IGameAware;
import com.zenberix.puzzle.gameaware.campaign.SimpleCampaignGameAware;
import com.zenberix.puzzle.nature.NatureTexturesManager;
import com.zenberix.puzzle.nature.activity.PuzzleNatureGameActivity;
import com.zenberix.puzzle.piece.Junction;
import com.zenberix.puzzle.piece.Piece;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;
import org.anddev.andengine.entity.modifier.RotationModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.util.ScreenGrabber;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.BitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.SmartList;
import org.anddev.andengine.util.modifier.IModifier;

public class GameScene extends PuzzleGameScene {

	/**
	 * Callbacks for the options menu and back key: onBackClicked fires from the back key while the
	 * menu is open and from the back button, and onSameClicked fires from the restart button.
	 */
	public interface IFinalSceneListener {
		
		public void onBackClicked();

		public void onSameClicked();
		
		public void onNextClicked();

		public void onScoreClicked();
	}

	/**
	 * Piece last brought to the front by a touch or produced by a merge; every change goes through
	 * setSelectedPiece so the game-aware strategy sees the same value.
	 */
	private Piece selectedPiece = null;

	/**
	 * Runs the overlap-flash bitmap building and the database record of each join, one task at a
	 * time in submission order.
	 */
	private ExecutorService optimizerService1 = Executors.newSingleThreadExecutor();
	/**
	 * Runs the polling tasks that wait for merged parts to finish preparing or to be detached
	 * before they are freed, so those waits never block the update thread.
	 */
	private ExecutorService optimizerService2 = Executors.newSingleThreadExecutor();

	private Sound soundTapIn = GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_TAPIN);
	private Sound soundTapOut = GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_TAPOUT);
	private Sound soundCollision = GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_COLLISION);
	private Sound soundMerging = GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_MERGING);

	/**
	 * Touch areas that stay active while paused; onSceneTouchEvent swaps them in for the duration
	 * of one event. Guarded by synchronizing on the list itself.
	 */
	private List<ITouchArea> touchOnPauseList = new LinkedList<ITouchArea>();

	/**
	 * Entities that keep receiving onUpdate while the scene is paused, filled by
	 * attachChild(entity, true) and emptied by detachChild.
	 */
	private List<IEntity> updateOnPauseList = new LinkedList<IEntity>();

	/**
	 * Pieces a lower piece was found overlapping during the last blocked dock or join; an entry is
	 * dropped once the piece leaves the list or is checked again.
	 */
	private List<Piece> staticCollisionWith = new ArrayList<Piece>();

	/**
	 * Live top-level pieces, bottom to top: sortChildren derives z-indices from the position in
	 * this list, and isOverOtherPiece only tests pieces that come before the one being checked.
	 * Null until setPieces is called.
	 */
	private List<Piece> pieces;

	private Rectangle bgTouchRectangle;
	private Rectangle oppaqueRectangle;
	/**
	 * Piece whose dock was refused because it overlapped another; cleared and retried by
	 * searchStaticPositions once the last overlapping piece moves.
	 */
	private Piece staticCollision;
	private PreviewSprite previewSprite;
	private WrappedSprite blurSprite;
	private OptionPanelEx menuPanel;
	private ScreenGrabber grabber;
	private Rectangle help;

	/**
	 * Resting scale of the preview thumbnail; touch releases animate back to it.
	 */
	private static final float PREVIEW_SPRITE_SCALE = 0.225f;

	/**
	 * When true, onManagedUpdate, onManagedDrawChildren and onSceneTouchEvent all switch to their
	 * pause-only paths.
	 */
	private boolean gamePaused;

	private boolean gameLost;

	private IGameAware gameAware;

	private IFinalSceneListener finalListener;

	private SmoothCamera gameCamera;

	private GameMeasure gameMeasure;

	/**
	 * Shared by every piece as its animation-end listener; it is the entry point for merging and
	 * docking after a drop.
	 */
	private IModifier.IModifierListener<IEntity> pieceAnimationEnded = new IModifier.IModifierListener<IEntity>() {

		@Override
		public void onModifierStarted(final IModifier<IEntity> pModifier, final IEntity piece) {
		}

		@Override
		public void onModifierFinished(final IModifier<IEntity> pModifier, final IEntity piece) {
			// Finished games and pieces already in a join are left alone so a merge is not started
			// twice for the same piece.
			if (game.isGameFinished() || ((Piece) piece).isJoining()) {
				return;
			}

			searchJoinedPieces((Piece) piece);

			// The game is finished only when no piece has junctions left
			for (Piece aPiece : pieces) {
				// The loop returns at the first junction of any piece, so onGameFinished is
				// reached only when every listed piece has an empty junction list; the two checks
				// before the return run only on that first junction.
				for (Junction junction : aPiece.getJunctions()) {
					if (!junction.hasParent()) {
						throw new IllegalStateException("Anatached junction");
					}
					if (junction.isVisible()) {
						if (!junction.getOppositeJunction().isVisible()) {
							throw new IllegalStateException("Opposite not visible");
						}
					}
					return;
				}
			}
			// Reached when the pieces list is empty or no piece holds a junction.
			game.onGameFinished();
		}
	};

	/**
	 * Reads the game-aware strategy, its measurements and the smooth camera from the activity
	 * before any create method, because those methods size and place their entities from them.
	 */
	public GameScene(PuzzleGameActivity game) {
		super(game);

		gameAware = game.getGameAware();
		gameMeasure = gameAware.getGameMeasure();
		gameCamera = (SmoothCamera) game.getEngine().getCamera();

		// Binding keeps a touch sequence on the area that received its down event, and
		// front-to-back traversal lets the top-most registered area answer first.
		setTouchAreaBindingEnabled(true);
		setOnAreaTouchTraversalFrontToBack();

		// Must run before createPauseRectangle, which copies this rectangle's bounds.
		createBgTouchRectangle();
		createWorkArea();

		createPreviewSprite();
		// The blur sprite is created after the preview sprite and before help and options, and
		// doCameraPositionChanged tolerates blur, menu and help being null while the later ones do
		// not yet exist.
		createPauseRectangle();
		createBlurStuff();
		createHelp();
		createGameOptions();
		// The strategy gets a reference to this scene before it is registered to receive per-frame
		// updates.
		gameAware.setGameScene(this);
		registerUpdateHandler(gameAware);

		// Achievements not yet acquired are run as update handlers so they can check their
		// condition every frame; acquired ones are skipped.
		for (ILockedItemNotifier lockedNotifier : GameContext.lockedItemNotifierList) {
			if (lockedNotifier instanceof IAchivement) {
				IAchivement achivement = (IAchivement) lockedNotifier;
				if (!achivement.isAdquired()) {
					registerUpdateHandler(achivement);
				}
			}
		}

		// The superclass sort is called directly because the override reads pieces, which is still
		// null until setPieces runs.
		super.sortChildren();
	}

	/**
	 * The menu key toggles the options panel, is ignored while the special component is found, and
	 * cannot open the panel while the game is already paused.
	 */
	public void onKeyActionMenu() {
		IEntity special = game.findComponentById(R.string.special);
		if (special == null) {
			if (isOptionsShown()) {
				hideOptions();
			} else if (!isGamePaused()) {
				showOptions();
			}
		}
	}

	/**
	 * The back key closes the top-most overlay first: the special component, then help, then the
	 * options panel (which also reports back and unpauses), and only opens the options when
	 * nothing is shown and the game is still running.
	 */
	public void onKeyActionBack() {
		IEntity special = game.findComponentById(R.string.special);

		if (special != null) {
			special.setVisible(false);
		}
		else if (help.isVisible()) {
			help.setVisible(false);
		}
		else if (isOptionsShown()) {
			getFinalListener().onBackClicked();
			setGamePaused(false);
		}
		else if (!isGamePaused() && !game.isGameFinished()) {
			showOptions();
		}
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		// While paused only the pause-enabled entities and any child scene advance; pieces,
		// modifiers and update handlers registered on this scene stand still.
		if (isGamePaused()) {
			synchronized (updateOnPauseList) {
				for (IEntity entity : updateOnPauseList) {
					entity.onUpdate(pSecondsElapsed);
				}
			}
			if (getChildScene() != null) {
				getChildScene().onUpdate(pSecondsElapsed);
			}
		}
		else {
			// Play time counts only frames that are unpaused, after full loading and before the
			// game ends.
			if (game.isTotallyLoaded() && !game.isGameFinished()) {
				GameContext.currentPlayTime += pSecondsElapsed;
			}
			super.onManagedUpdate(pSecondsElapsed);
		}
	}

	/**
	 * When the blurred screenshot covers the view, only blur, menu and help are drawn, which skips
	 * drawing every piece beneath them.
	 */
	public void onManagedDrawChildren(final GL10 pGL, final Camera pCamera) {
		if (isGamePaused() && blurSprite.isVisible()) {
			blurSprite.onDraw(pGL, pCamera);
			menuPanel.onDraw(pGL, pCamera);
			help.onDraw(pGL, pCamera);
		}
		else {
			super.onManagedDrawChildren(pGL, pCamera);
		}
	}

	/**
	 * Undoes the position and scale that doCameraPositionChanged applied to the child scene, so a
	 * later child scene starts from the origin at scale 1.
	 */
	public void clearChildScene() {
		if (getChildScene() != null) {
			getChildScene().setPosition(0, 0);
			getChildScene().setScale(1.0f);
		}
		if (GameConfig.UserChangeableOptions.adsEnable) {
			game.showAds();
		}

		super.clearChildScene();
	}

	/**
	 * Ads are hidden while a child scene is shown, and the child scene is placed and scaled at
	 * once to match the current camera view.
	 */
	public void setChildScene(Scene pChildScene, boolean pModalDraw, boolean pModalUpdate, boolean pModalTouch) {
		super.setChildScene(pChildScene, pModalDraw, pModalUpdate, pModalTouch);
		game.hideAds();
		doCameraPositionChanged();
	}

	public void sortChildren() {
		// Spreads the pieces evenly over z 1..1000 in list order; with 4 pieces zInterval is 250,
		// giving 250, 500, 750 and 1000, so the last piece is drawn on top, below the preview
		// sprite at 2000 and the overlays above it.
		float zInterval = 1000.0f / pieces.size();
		for (int i = 0; i < pieces.size(); i++) {
			pieces.get(i).setZIndex(Math.round((i + 1) * zInterval));
		}
		super.sortChildren();

		// The child list is copied on this thread so the UI-thread task below reads a fixed
		// snapshot of the new order.
		@SuppressWarnings("unchecked")
		final List<IEntity> children = new ArrayList<IEntity>((List<IEntity>) mChildren);
		// Touch areas are rebuilt in child order so that the front-to-back traversal, which walks
		// the list from its end, reaches the top-most child first.
		game.runOnUiThread(new Runnable() {

			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				SmartList<ITouchArea> areas = new SmartList<ITouchArea>();
				areas.addAll(mTouchAreas);
				mTouchAreas.clear();

				// Re-register touch areas following the new children order
				for (IEntity child : children) {
					if (areas.contains(child)) {
						registerTouchArea((ITouchArea) child);
					}
				}

				// Areas that are not direct children, such as the menu selectors, are appended
				// last and therefore checked before all children.
				for (Object area : areas) {
					if (!children.contains(area)) {
						registerTouchArea((ITouchArea) area);
					}
				}
			}

		});
	}

	/**
	 * Delegates the opening animation to the strategy; the listener is for its last animation.
	 */
	public void aniPieces(final IModifier.IModifierListener<IEntity> lastAniListener) {
		gameAware.startingAnimation(lastAniListener);
	}

	/**
	 * Pass true for entities that must keep animating while paused, such as the menu, help and
	 * blur sprite.
	 */
	public void attachChild(IEntity pEntity, boolean updateOnPause) {
		if (updateOnPause) {
			synchronized (updateOnPauseList) {
				updateOnPauseList.add(pEntity);
			}
		}
		super.attachChild(pEntity);
	}

	/**
	 * Also drops the entity from the pause-update list so a detached entity is no longer updated
	 * while paused.
	 */
	@Override
	public boolean detachChild(IEntity pEntity) {
		synchronized (updateOnPauseList) {
			updateOnPauseList.remove(pEntity);
		}
		return super.detachChild(pEntity);
	}

	/**
	 * Shuffles the list by swapping each position with a randomly chosen one, so the initial
	 * stacking order is random before the strategy attaches each piece.
	 */
	public void attachPieces() {
		for (int i = 0; i < pieces.size(); i++) {
			Piece aux = pieces.get(i);
			int rPos = MathUtils.random(0, pieces.size() - 1);
			pieces.set(i, pieces.get(rPos));
			pieces.set(rPos, aux);
		}

		for (Piece piece : pieces) {
			gameAware.firstAttachOfPiece(piece);
		}
		// Recomputes z-indices and touch order from the shuffled list.
		sortChildren();
	}

	/**
	 * The scale center is the top-left corner so changes of scale grow and shrink the thumbnail
	 * from the corner that doCameraPositionChanged pins to the view's top-left.
	 */
	public void aniPreviewSprite() {
		previewSprite.setVisible(true);
		previewSprite.setScaleCenter(0, 0);
		// A restored game shows the preview at once; a new game fades it in from fully transparent
		// over 0.7 seconds.
		if (!game.isRestoredGame()) {
			previewSprite.setColor(0.0f, 0.0f, 0.0f, 0.0f);
			IEntityModifier appear = new AppearModifier(0.7f);
			appear.setRemoveWhenFinished(true);
			previewSprite.registerEntityModifier(appear);
		}
		previewSprite.setScale(PREVIEW_SPRITE_SCALE);
		doCameraPositionChanged();
		// z 2000 keeps the thumbnail above every piece, whose z never exceeds 1000.
		previewSprite.setZIndex(2000);
		sortChildren();
	}

	/**
	 * Recomputes the visible world rectangle from the camera and pins the overlays to it: the blur
	 * is centred and counter-rotated, the child scene, preview and menu are scaled by the inverse
	 * zoom, and the strategy gets the final rectangle.
	 */
	public void doCameraPositionChanged() {
		float newX = gameCamera.getMinX();
		float newY = gameCamera.getMinY();
		float displayWidth = gameCamera.getWidth();
		float displayHeight = gameCamera.getHeight();
		float inverseZoom = 1.0f / gameCamera.getZoomFactor();

		if (blurSprite != null) {
			blurSprite.setScale(inverseZoom);
			blurSprite.setPosition(gameCamera.getCenterX() - blurSprite.getWidth() / 2.0f, gameCamera.getCenterY() - blurSprite.getHeight() / 2.0f);
			blurSprite.setRotation(-gameCamera.getRotation());
		}

		float adTermLeft = 0;
		float adTermRight = 0;
		float adTermTop = 0;
		float adTermBottom = 0;

		// With a quarter-turn rotation the visible area is the camera rectangle turned about its
		// centre; for an 800x480 camera chp2 is -160, so newX moves right by 160, newY up by 160,
		// and the view is 480 wide and 800 high.
		if (gameCamera.getRotation() != 0) {
			float chp2 = (gameCamera.getHeight() - gameCamera.getWidth()) / 2.0f;
			newX -= chp2;
			newY += chp2;
			displayWidth = gameCamera.getHeight();
			displayHeight = gameCamera.getWidth();

		}

		// The child scene is scaled from its top-left corner so it fills the view at any zoom.
		if (hasChildScene()) {

			getChildScene().setScaleCenter(0, 0);
			getChildScene().setScale(inverseZoom);
			getChildScene().setPosition(newX, newY);
		}

		// The preview sprite is resized through its width and height, not its scale, so the scale
		// set by touches stays a multiple of the zoom-corrected size.
		if (game.isTotallyLoaded()) {
			previewSprite.setPosition(newX, newY);
			previewSprite.setWidth(previewSprite.getTextureRegion().getWidth() * inverseZoom);
			previewSprite.setHeight(previewSprite.getTextureRegion().getHeight() * inverseZoom);

		}

		// The menu spans the full view width and is centred vertically; at zoom 2 inverseZoom is
		// 0.5, so it shrinks to half its world size and looks unchanged on screen.
		if (menuPanel != null) {

			menuPanel.setScale(inverseZoom);
			menuPanel.setLimits(newX, newX + displayWidth);
			menuPanel.setPosition(newX, (displayHeight - menuPanel.getHeight()) / 2.0f + newY);

		}
		if (help != null) {
			help.setScale(0.75f * inverseZoom);
			help.setPosition((displayWidth - help.getWidth()) / 2.0f + newX, newY);
		}

		// The ad margins are all zero here, so the rectangle passed on is exactly the visible
		// view.
		gameAware.cameraPositionChanged(gameCamera, new RectF(newX + adTermLeft, newY + adTermTop, newX + displayWidth - adTermRight, newY
				+ displayHeight - adTermBottom));
	}

	/**
	 * Waits for the merges to reduce the list to one piece, then slides that piece onto the
	 * picture area and pans the camera there.
	 */
	public void aniGameFinished() {

		if (pieces.size() > 1) {
			// Wait until every piece has been joined
			Thread t = new Thread() {
				@Override
				public void run() {
					while (pieces.size() > 1) {
						try {
							Thread.sleep(10);
						}
						catch (Exception e) {
						}
					}

					// The retry is posted to the update thread so the final animation is built on
					// the thread that owns the scene.
					game.runOnUpdateThread(new Runnable() {

						@Override
						public void run() {
							aniGameFinished();
						}
					});
				}
			};
			t.start();
		}
		else {

			// Only one piece remains here; its path bounds give the offset between the piece
			// origin and the picture's top-left corner.
			previewSprite.setVisible(false);
			final Piece finalPiece = pieces.get(0);
			RectF pieceBounds = new RectF();
			finalPiece.getImageWrapper().getPath().computeBounds(pieceBounds, false);

			unregisterTouchArea(previewSprite);
			unregisterTouchArea(finalPiece);

			finalPiece.setRotationCenter(finalPiece.getWidth() / 2, finalPiece.getHeight() / 2);
			// Over one second the piece turns from its rotation reduced modulo 360 back to 0 and
			// moves so its path's top-left lands on the picture background corner less the margin;
			// once done it is docked to the background.
			IEntityModifier modifier = new ParallelEntityModifier(new RotationModifier(1, finalPiece.getRotation()
					% 360.0f, 0),
					new MoveModifier(1, finalPiece.getX(), gameMeasure.picBackgroundX - gameMeasure.marginWidth
							- pieceBounds.left, finalPiece.getY(), gameMeasure.picBackgroundY
							- gameMeasure.marginHeight - pieceBounds.top));

			modifier.setRemoveWhenFinished(true);
			modifier.addModifierListener(new IModifier.IModifierListener<IEntity>() {
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				}

				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
					finalPiece.dockToBackground();
				}
			});
			finalPiece.registerEntityModifier(modifier);

			// Pans the camera by the full offset dX, dY over about one second: each frame moves by
			// elapsed time times the offset, so with dX 100 and frames of 0.1 s it moves 10 per
			// frame until time reaches zero.
			IUpdateHandler camaraAnimator = new IUpdateHandler() {

				float time;
				final float dX;
				final float dY;
				{
					time = 1.0f;
					// Offset from the current camera centre to the centre a camera-sized view
					// would have with its top-left on the picture corner.
					dX = gameMeasure.picBackgroundX - gameMeasure.marginWidth + gameCamera.getWidth() / 2 - gameCamera.getCenterX();
					dY = gameMeasure.picBackgroundY - gameMeasure.marginHeight + gameCamera.getHeight() / 2 - gameCamera.getCenterY();
				}

				@Override
				public void reset() {
				}

				@Override
				public void onUpdate(final float pSecondsElapsed) {
					float dx = pSecondsElapsed / 1.0f * dX;
					float dy = pSecondsElapsed / 1.0f * dY;
					gameCamera.setCenter(gameCamera.getCenterX() + dx, gameCamera.getCenterY() + dy);
					time -= pSecondsElapsed;
					if (time <= 0.0f) {
						unregisterUpdateHandler(this);
					}
				}
			};
			registerUpdateHandler(camaraAnimator);

		}

	}

	/**
	 * Marks the loss, tells the activity, fades the preview out over 0.3 s and stops its touches,
	 * resets any rotation, then pauses the scene.
	 */
	public void doGameLost() {
		setGameLost(true);

		game.onGameLost();

		IEntityModifier disappear = new DisappearModifier(0.3f);
		disappear.setRemoveWhenFinished(true);
		previewSprite.registerEntityModifier(disappear);
		disappear.addModifierListener(new IModifier.IModifierListener<IEntity>() {

			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
			}

			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				previewSprite.setVisible(false);
			}

		});
		unregisterTouchArea(previewSprite);
		doGameFinish();
		setGamePaused(true);

	}

	/**
	 * A rotated camera is turned back to 0 and the rotation option is switched off; the bounds are
	 * recomputed before the overlays are placed again.
	 */
	public void doGameFinish() {
		if (gameCamera.getRotation() != 0) {
			GameConfig.GeneralOptions.rotationEnable = false;
			game.getEngine().getCamera().setRotation(0);
			gameAware.setCameraBounds();
			game.getEngine().getCamera().offsetCenter(0, 0);
		}
		doCameraPositionChanged();
	}

	@SuppressLint("UseValueOf")
	private void createHelp() {
		// The help panel is square, one display width on each side; it is drawn transparent, and
		// scrolling moves it vertically while it stays over the visible area.
		help = new Rectangle(0, 0, game.getDisplayWidth(), game.getDisplayWidth()) {

			private GestureDetector gestureDetector;

			// Showing help hides ads and hiding it shows them, matching the panel's visibility.
			public void setVisible(boolean pVisible) {
				if (pVisible) {
					game.hideAds();
				}
				else {
					game.showAds();
				}
				super.setVisible(pVisible);
			}

			// Re-derives the visible top and height exactly as doCameraPositionChanged does, then
			// accepts a new position only if the panel still covers the whole visible height.
			private void setPositionAndCheck(float pX, float pY) {
				float newX = gameCamera.getMinX();
				float newY = gameCamera.getMinY();
				float displayHeight = gameCamera.getHeight();

				float inverseZoom = 1.0f / gameCamera.getZoomFactor();

				if (blurSprite != null) {
					blurSprite.setScale(inverseZoom);
					blurSprite.setPosition(gameCamera.getCenterX() - blurSprite.getWidth() / 2.0f, gameCamera.getCenterY() - blurSprite.getHeight()
							/ 2.0f);
					blurSprite.setRotation(-gameCamera.getRotation());
				}

				if (gameCamera.getRotation() != 0) {
					float chp2 = (gameCamera.getHeight() - gameCamera.getWidth()) / 2.0f;
					newX -= chp2;
					newY += chp2;
					displayHeight = gameCamera.getWidth();
				}

				// Keep the help panel covering the visible area vertically
				if (pY > (newY)) {
					return;
				}

				// Rejects moves that would lift the panel's scaled bottom above the view's bottom
				// edge; together with the check above this bounds scrolling in both directions.
				if ((pY + this.getHeightScaled()) < (newY + displayHeight)) {
					return;
				}

				super.setPosition(pX, pY);
			}

			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				if (!this.isVisible()) {
					return false;
				}

				// The detector is created on the first touch so it is built on the thread that
				// delivers touch events.
				if (gestureDetector == null) {
					gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
						@Override
						public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
							float dTemp;
							// Scroll distances arrive in screen axes; with the camera turned by
							// -90 or 90 degrees they are swapped and one is negated so the
							// vertical scroll follows the rotated view.
							switch ((int) gameCamera.getRotation()) {
								case -90: {
									dTemp = distanceX;
									distanceX = -distanceY;
									distanceY = dTemp;
									break;
								}
								case 90: {
									dTemp = distanceX;
									distanceX = distanceY;
									distanceY = -dTemp;
									break;
								}
								case 0:
								default: {
									break;
								}
							}

							float x = getX();
							float y = getY() - distanceY;
							setPositionAndCheck(x, y);
							return super.onScroll(e1, e2, distanceX, distanceY);
						}
					});
				}
				gestureDetector.onTouchEvent(pSceneTouchEvent.getMotionEvent());

				return true;
			}
		};
		help.setColor(0, 0, 0, 0);
		help.setZIndex(10000);
		help.setScaleCenterY(0);
		attachChild(help, true);
		toFreeObjs.add(help);
		help.setUserData(new Integer(R.string.game_help));
		help.setVisible(false);

	}

	/**
	 * The options panel spans the display width and half its height, sits at z 4000 over the blur
	 * at 3000, and is animated when shown or hidden; buttons run actions and options toggle
	 * settings.
	 */
	private void createGameOptions() {
		menuPanel = new OptionPanelEx(0, 0, game.getDisplayWidth(), game.getDisplayHeight() / 2.0f, game.getEngine(), soundTapIn, soundTapOut);
		menuPanel.setVisible(false);
		menuPanel.setAnimateWhenVisibleCalled(true);
		menuPanel.setZIndex(4000);
		menuPanel.setAlpha(0.5f);
		menuPanel.setColor(0.0f, 0.0f, 0.0f);
		menuPanel.setScaleCenter(0, menuPanel.getScaleCenterY());

		menuPanel.addButton(GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_PLAY).deepCopy(), new BaseSelector.IOnClickListener() {

			@Override
			public void onClick(BaseSelector selector) {
				if (isOptionsShown()) {
					hideOptions();
				}
			}

		});
		menuPanel.addButton(GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_RESTART).deepCopy(), new BaseSelector.IOnClickListener() {

			@Override
			public void onClick(BaseSelector selector) {
				if (finalListener != null) {
					finalListener.onSameClicked();
				}
			}

		});
		menuPanel.addButton(GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_NEXTBACK).deepCopy(), new BaseSelector.IOnClickListener() {

			@Override
			public void onClick(BaseSelector selector) {
				if (finalListener != null) {
					finalListener.onBackClicked();
					setGamePaused(false);
				}
			}

		});
		menuPanel.addButton(NatureTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_HELP), new BaseSelector.IOnClickListener() {

			@Override
			public void onClick(BaseSelector selector) {
				help.setVisible(true);
			}

		});

		// The music toggle assumes the activity is a PuzzleNatureGameActivity and plays the final
		// or the game track depending on whether the game has ended; switching off pauses
		// whichever track is playing.
		BaseSelector musicSelector = menuPanel.addOption(NatureTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_MUSIC), new BaseSelector.IOnClickListener() {

			@Override
			public void onClick(BaseSelector selector) {
				GameConfig.GeneralOptions.musicEnable = selector.isSelected();
				if (GameConfig.GeneralOptions.musicEnable) {
					if (game.isGameFinished()) {
						((PuzzleNatureGameActivity) game).finalMusic.play();
					}
					else {
						((PuzzleNatureGameActivity) game).gameMusic.play();
					}
				}
				else {
					if (((PuzzleNatureGameActivity) game).finalMusic.isPlaying()) {
						((PuzzleNatureGameActivity) game).finalMusic.pause();
					}
					if (((PuzzleNatureGameActivity) game).gameMusic.isPlaying()) {
						((PuzzleNatureGameActivity) game).gameMusic.pause();
					}
				}
			}
		});
		// Tile 1 shows the selected state and tile 0 the cleared one, so each toggle starts
		// matching the current setting.
		if (GameConfig.GeneralOptions.musicEnable) {
			musicSelector.setCurrentTileIndex(1);
		}
		else {
			musicSelector.setCurrentTileIndex(0);
		}

		BaseSelector soundSelector = menuPanel.addOption(GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_SOUND).deepCopy(), new BaseSelector.IOnClickListener() {

			@Override
			public void onClick(BaseSelector selector) {
				// Sound is switched through the master volume, 1 for on and 0 for off, rather than
				// by stopping individual sounds.
				GameConfig.GeneralOptions.soundEnable = selector.isSelected();
				if (GameConfig.GeneralOptions.soundEnable) {
					game.getSoundManager().setMasterVolume(1.0f);
				}
				else {
					game.getSoundManager().setMasterVolume(0.0f);
				}
			}
		});
		if (GameConfig.GeneralOptions.soundEnable) {
			soundSelector.setCurrentTileIndex(1);
		}
		else {
			soundSelector.setCurrentTileIndex(0);
		}

		BaseSelector rotateSelector = menuPanel.addOption(GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_ROTATE).deepCopy(), new BaseSelector.IOnClickListener() {

			@Override
			public void onClick(BaseSelector selector) {
				// Turning rotation on turns the camera -90 degrees in landscape and 90 otherwise;
				// after any change the strategy recomputes camera bounds and the overlays are
				// placed again.
				GameConfig.GeneralOptions.rotationEnable = selector.isSelected();
				if (GameConfig.GeneralOptions.rotationEnable) {
					if (GameConfig.VisualOptions.screenOrientation.equals(EngineOptions.ScreenOrientation.LANDSCAPE)) {
						game.getEngine().getCamera().setRotation(-90);
					}
					else {
						game.getEngine().getCamera().setRotation(90);
					}
				}
				else {
					game.getEngine().getCamera().setRotation(0);
				}
				gameAware.setCameraBounds();
				game.getEngine().getCamera().offsetCenter(0, 0);
				doCameraPositionChanged();
			}
		});
		if (GameConfig.GeneralOptions.rotationEnable) {
			rotateSelector.setCurrentTileIndex(1);
		}
		else {
			rotateSelector.setCurrentTileIndex(0);
		}

		attachChild(menuPanel, true);
		toFreeObjs.add(menuPanel);

	}

	@SuppressLint("UseValueOf")
	private void createPreviewSprite() {
		// The preview texture is the size of the picture background and is filled by drawing the
		// current puzzle drawable scaled into those bounds.
		BitmapTextureAtlasSource source = new BitmapTextureAtlasSource((int) gameMeasure.picBackgroundWidth,
				(int) gameMeasure.picBackgroundHeight) {
			@Override
			public android.graphics.Bitmap onLoadBitmap(android.graphics.Bitmap.Config pBitmapConfig) {
				android.graphics.Bitmap bmPuzzle = android.graphics.Bitmap.createBitmap(getWidth(), getHeight(),
						android.graphics.Bitmap.Config.ARGB_8888);
				Canvas previewCanvas = new Canvas(bmPuzzle);
				GameContext.currentDrawable.setBounds(0, 0, getWidth(), getHeight());
				GameContext.currentDrawable.draw(previewCanvas);
				return bmPuzzle;
			}
		};

		ImageWrapper previewWrapper = new ImageWrapper(source, source.getWidth(), source.getHeight(),
				game.getEngine());

		previewSprite = new PreviewSprite(0, 0,
				previewWrapper);
		previewSprite.setVisible(false);
		previewSprite.setUserData(new Integer(R.string.preview));

		attachChild(previewSprite, true);
		toFreeObjs.add(previewSprite);

	}

	@SuppressLint("UseValueOf")
	private void createWorkArea() {
		// Two translucent layers: an outer one 10 units larger on every side, giving a darker
		// 10-unit frame, and the work area itself, whose visibility follows the noWorkArea option.
		Rectangle backArea = new Rectangle(gameMeasure.picBackgroundX - gameMeasure.marginWidth - 10,
				gameMeasure.picBackgroundY - gameMeasure.marginHeight - 10, gameMeasure.picBackgroundWidth + 20,
				gameMeasure.picBackgroundHeight + 20);

		backArea.setColor(0, 0, 0, 0.3f);
		attachChild(backArea);
		toFreeObjs.add(backArea);

		Rectangle workArea = new Rectangle(gameMeasure.picBackgroundX - gameMeasure.marginWidth,
				gameMeasure.picBackgroundY - gameMeasure.marginHeight,
				gameMeasure.picBackgroundWidth, gameMeasure.picBackgroundHeight);
		workArea.setColor(0, 0, 0, 0.3f);
		workArea.setVisible(!GameConfig.UserChangeableOptions.noWorkArea);
		workArea.setUserData(new Integer(R.string.work_area));

		attachChild(workArea);
		toFreeObjs.add(workArea);
	}

	/**
	 * Black rectangle matching the background touch rectangle at z 5000; it is attached as
	 * pause-updating so it can still animate while paused.
	 */
	private void createPauseRectangle() {
		oppaqueRectangle = new Rectangle(bgTouchRectangle.getX(), bgTouchRectangle.getY(),
				bgTouchRectangle.getWidth(), bgTouchRectangle.getHeight());
		oppaqueRectangle.setColor(0, 0, 0);
		oppaqueRectangle.setZIndex(5000);
		attachChild(oppaqueRectangle, true);
		setAlpha(0.0f);
	}

	/**
	 * Picks one of four texture-library entries by checking, in order, whether the decimal id of
	 * each drawable occurs in the game id; the first match wins, so the order of checks decides
	 * when several ids occur. A deep copy is returned because the caller resizes the region.
	 */
	private TextureRegion getBackRegionForCurrentPicture() {
		int[] regions = { 600, 601, 602, 603 };
		if (game.getGameID().contains(String.valueOf(R.drawable.puzzle1))) {
			return GameTexturesManager.getDefLibrary().get(regions[2]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle2))) {
			return GameTexturesManager.getDefLibrary().get(regions[2]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle3))) {
			return GameTexturesManager.getDefLibrary().get(regions[2]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle4))) {
			return GameTexturesManager.getDefLibrary().get(regions[0]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle5))) {
			return GameTexturesManager.getDefLibrary().get(regions[0]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle6))) {
			return GameTexturesManager.getDefLibrary().get(regions[1]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle7))) {
			return GameTexturesManager.getDefLibrary().get(regions[2]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle8))) {
			return GameTexturesManager.getDefLibrary().get(regions[0]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle9))) {
			return GameTexturesManager.getDefLibrary().get(regions[2]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle10))) {
			return GameTexturesManager.getDefLibrary().get(regions[3]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle11))) {
			return GameTexturesManager.getDefLibrary().get(regions[0]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle12))) {
			return GameTexturesManager.getDefLibrary().get(regions[1]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle13))) {
			return GameTexturesManager.getDefLibrary().get(regions[2]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle14))) {
			return GameTexturesManager.getDefLibrary().get(regions[2]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle15))) {
			return GameTexturesManager.getDefLibrary().get(regions[2]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle16))) {
			return GameTexturesManager.getDefLibrary().get(regions[1]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle17))) {
			return GameTexturesManager.getDefLibrary().get(regions[2]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle18))) {
			return GameTexturesManager.getDefLibrary().get(regions[0]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle19))) {
			return GameTexturesManager.getDefLibrary().get(regions[2]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle20))) {
			return GameTexturesManager.getDefLibrary().get(regions[3]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle21))) {
			return GameTexturesManager.getDefLibrary().get(regions[0]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle22))) {
			return GameTexturesManager.getDefLibrary().get(regions[2]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle23))) {
			return GameTexturesManager.getDefLibrary().get(regions[0]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle24))) {
			return GameTexturesManager.getDefLibrary().get(regions[2]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle25))) {
			return GameTexturesManager.getDefLibrary().get(regions[2]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle26))) {
			return GameTexturesManager.getDefLibrary().get(regions[0]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle27))) {
			return GameTexturesManager.getDefLibrary().get(regions[0]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle28))) {
			return GameTexturesManager.getDefLibrary().get(regions[0]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle29))) {
			return GameTexturesManager.getDefLibrary().get(regions[0]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.puzzle30))) {
			return GameTexturesManager.getDefLibrary().get(regions[0]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.level1))) {
			return GameTexturesManager.getDefLibrary().get(regions[1]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.level2))) {
			return GameTexturesManager.getDefLibrary().get(regions[0]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.level3))) {
			return GameTexturesManager.getDefLibrary().get(regions[1]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.level4))) {
			return GameTexturesManager.getDefLibrary().get(regions[2]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.level5))) {
			return GameTexturesManager.getDefLibrary().get(regions[1]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.level6))) {
			return GameTexturesManager.getDefLibrary().get(regions[0]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.level7))) {
			return GameTexturesManager.getDefLibrary().get(regions[3]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.level8))) {
			return GameTexturesManager.getDefLibrary().get(regions[2]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.level9))) {
			return GameTexturesManager.getDefLibrary().get(regions[3]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.level10))) {
			return GameTexturesManager.getDefLibrary().get(regions[2]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.level11))) {
			return GameTexturesManager.getDefLibrary().get(regions[0]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.level12))) {
			return GameTexturesManager.getDefLibrary().get(regions[0]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.land0_1))) {
			return GameTexturesManager.getDefLibrary().get(regions[1]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.land0_2))) {
			return GameTexturesManager.getDefLibrary().get(regions[2]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.land1))) {
			return GameTexturesManager.getDefLibrary().get(regions[1]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.land2))) {
			return GameTexturesManager.getDefLibrary().get(regions[0]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.land3))) {
			return GameTexturesManager.getDefLibrary().get(regions[1]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.land4))) {
			return GameTexturesManager.getDefLibrary().get(regions[0]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.land5))) {
			return GameTexturesManager.getDefLibrary().get(regions[1]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.land6))) {
			return GameTexturesManager.getDefLibrary().get(regions[1]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.land7))) {
			return GameTexturesManager.getDefLibrary().get(regions[1]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.land8))) {
			return GameTexturesManager.getDefLibrary().get(regions[2]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.land9))) {
			return GameTexturesManager.getDefLibrary().get(regions[3]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.land10))) {
			return GameTexturesManager.getDefLibrary().get(regions[2]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.land11))) {
			return GameTexturesManager.getDefLibrary().get(regions[1]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.land12))) {
			return GameTexturesManager.getDefLibrary().get(regions[2]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.land13))) {
			return GameTexturesManager.getDefLibrary().get(regions[3]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.land14))) {
			return GameTexturesManager.getDefLibrary().get(regions[3]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.land15))) {
			return GameTexturesManager.getDefLibrary().get(regions[0]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.land16))) {
			return GameTexturesManager.getDefLibrary().get(regions[2]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.land17))) {
			return GameTexturesManager.getDefLibrary().get(regions[1]).deepCopy();
		}
		else if (game.getGameID().contains(String.valueOf(R.drawable.land18))) {
			return GameTexturesManager.getDefLibrary().get(regions[0]).deepCopy();
		}
		// A game id that matches none of the drawables gets one of the four entries at random.
		return GameTexturesManager.getDefLibrary().get(regions[MathUtils.random(0, regions.length - 1)]).deepCopy();
	}

	/**
	 * The screen grabber sits at z 3000 and is attached through the superclass so it is not put on
	 * the pause-update list; the blur texture starts as a 1x1 bitmap and is replaced by each
	 * screenshot in showOptions.
	 */
	private void createBlurStuff() {
		grabber = new ScreenGrabber();
		grabber.setZIndex(3000);
		super.attachChild(grabber);

		BitmapTextureAtlasSource source = new BitmapTextureAtlasSource(
				game.getDisplayMetrics().widthPixels, game.getDisplayMetrics().heightPixels) {
			@Override
			public android.graphics.Bitmap onLoadBitmap(android.graphics.Bitmap.Config pBitmapConfig) {
				return android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888);
			}
		};

		ImageWrapper imgWrapper = new ImageWrapper(source, game.getEngine());

		blurSprite = new WrappedSprite(0, 0,
				game.getDisplayWidth(), game.getDisplayHeight(), imgWrapper) {
			int distance;
			float roundsCount;
			// distance is the blur radius in texels; it starts at ROUNDS_COUNT so a sprite that
			// has never been shown is fully blurred.
			final int ROUNDS_COUNT = 3;
			final float ROUNDS_INC_RATE = 9;
			{
				distance = ROUNDS_COUNT;
			}

			@Override
			protected void onManagedUpdate(float pSecondsElapsed) {
				super.onManagedUpdate(pSecondsElapsed);
				// After being shown the radius grows from 1 to 3 by one step each time roundsCount
				// passes 1; at 9 per second each step takes about 0.11 s, so full blur is reached
				// in about 0.22 s.
				if (distance < ROUNDS_COUNT) {
					roundsCount += ROUNDS_INC_RATE * pSecondsElapsed;
					if (roundsCount >= 1.0f) {
						roundsCount -= 1.0f;
						distance++;
					}
				}
			}

			@Override
			public void setVisible(boolean pVisible) {
				super.setVisible(pVisible);
				if (pVisible) {
					// Each time the blur becomes visible it restarts from radius 1 so it blurs in
					// smoothly.
					distance = 1;
					roundsCount = 0.0f;
				}
			}

			@Override
			protected void onManagedDraw(GL10 pGL, Camera pCamera) {
				// Box blur: draw the grabbed screen several times with shifted offsets
				float total = (distance * 2 + 1) * (distance * 2 + 1);
				float X = mX;
				float Y = mY;
				// Additive blending with alpha 1/total makes the sum of all copies equal one full
				// image; at radius 3 the sprite is drawn 49 times at offsets from -3 to 3 scaled
				// units, each at alpha 1/49.
				this.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

				for (int x = -distance; x <= distance; x++) {
					for (int y = -distance; y <= distance; y++) {
						mAlpha = 1.0f / total;
						mX = X + x * mScaleX;
						mY = Y + y * mScaleY;
						super.onManagedDraw(pGL, pCamera);
					}
				}
				mX = X;
				mY = Y;
			}

			// Only while the options panel is shown does the blur take touches; lifting a finger
			// on it closes the panel, and every touch is consumed so nothing beneath reacts.
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				if (!isOptionsShown()) {
					return false;
				}

				if (pSceneTouchEvent.isActionUp()) {
					hideOptions();
				}

				return true;
			}
		};
		blurSprite.setVisible(false);
		blurSprite.setZIndex(3000);
		attachChild(blurSprite, true);
		toFreeObjs.add(blurSprite);
	}

	@SuppressLint("UseValueOf")
	private void createBgTouchRectangle() {
		float top = -gameMeasure.marginHeight;
		float left = -gameMeasure.marginWidth;
		float width = gameMeasure.picBackgroundWidth + gameMeasure.paddingWidth * 2
				+ gameMeasure.marginWidth * 2;
		float height = gameMeasure.picBackgroundHeight + gameMeasure.paddingHeight * 2
				+ gameMeasure.marginHeight * 2;

		bgTouchRectangle = new Rectangle(left, top, width, height) {

			float code;
			GestureDetector detector;

			// Each gesture sets code: 1 long press, 2 fling, 3 single tap, 4 double tap. Each
			// sequence advances its index on a match; a mismatch restarts it at 1 if the gesture
			// equals the first element and at 0 otherwise, and completing a sequence runs its
			// effect and shows a toast.
			int[] code1 = new int[] { 4, 3, 4, 3, 3, 3, 1 };
			int iCode1 = 0;

			int[] code2 = new int[] { 4, 3, 4, 3, 3, 4, 1 };
			int iCode2 = 0;

			@Override
			@SuppressLint("UseValueOf")
			protected void doDraw(GL10 pGL, Camera pCamera) {
				// The rectangle itself is not drawn, only its children
			}

			@Override
			public boolean onAreaTouched(final TouchEvent event, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {

				// Gesture sequences that trigger hidden codes
				if (detector == null) {
					detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

						private void checkCode() {
							if (code == code1[iCode1]) {
								iCode1++;
							}
							else {
								// For example, in code1 after a match at index 3 a double tap
								// mismatches the expected single tap, but since it equals code1[0]
								// the index restarts at 1 instead of 0.
								iCode1 = code == code1[0] ? 1 : 0;
							}
							if (iCode1 >= code1.length) {
								for (Piece piece : pieces) {
									for (Junction junction : piece.getJunctions()) {
										junction.setVisible(true);
									}
								}
								iCode1 = 0;
								Toast.makeText(game, "Secret Code", Toast.LENGTH_LONG).show();
							}
							if (code == code2[iCode2]) {
								iCode2++;
							}
							else {
								iCode2 = code == code2[0] ? 1 : 0;
							}
							if (iCode2 >= code2.length) {
								if (game.getGameAware() instanceof SimpleCampaignGameAware) {
									((SimpleCampaignGameAware) game.getGameAware()).getDownCounterGameAware().setTimeDownCountStopped(true);
								}
								iCode2 = 0;
								Toast.makeText(game, "Secret Code", Toast.LENGTH_LONG).show();
							}
						}

						public void onLongPress(MotionEvent e) {
							code = 1;
							checkCode();
						}

						@Override
						public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
							code = 2;
							checkCode();
							return false;
						}

						@Override
						public boolean onSingleTapConfirmed(MotionEvent e) {
							code = 3;
							checkCode();
							return false;
						}

						@Override
						public boolean onDoubleTap(MotionEvent e) {
							code = 4;
							checkCode();
							return false;
						}
					});
				}
				detector.onTouchEvent(event.getMotionEvent());

				gameAware.bgTouchRectangleTouched(this, event, pTouchAreaLocalX, pTouchAreaLocalY);

				return true;
			}
		};
		bgTouchRectangle.setUserData(new Integer(R.string.bg_game));
		bgTouchRectangle.setZIndex(-1000);

		// The background image extends half the smaller display side beyond the touch rectangle on
		// every side; on an 800x480 display that is 240 units, making the sprite 480 units wider
		// and taller than the rectangle.
		float sceneExtraPixelesSize = Math.min(game.getDisplayWidth(), game.getDisplayHeight()) / 2.0f;
		TextureRegion backRegion = getBackRegionForCurrentPicture();
		int sceneRegionWidth = Math.round(bgTouchRectangle.getWidth() + sceneExtraPixelesSize * 2);
		int sceneRegionHeight = Math.round(bgTouchRectangle.getHeight() + sceneExtraPixelesSize * 2);
		backRegion.setWidth(sceneRegionWidth);
		backRegion.setHeight(sceneRegionHeight);
		Sprite background = new Sprite(-sceneExtraPixelesSize, -sceneExtraPixelesSize, sceneRegionWidth, sceneRegionHeight, backRegion);
		bgTouchRectangle.attachChild(background);
		toFreeObjs.add(background);

		attachChild(bgTouchRectangle);
		toFreeObjs.add(bgTouchRectangle);
	}

	/**
	 * The detach and free work is queued on the update thread, while the superclass free runs at
	 * once on the calling thread without waiting for it.
	 */
	@Override
	public void free() {
		game.runOnUpdateThread(new Runnable() {

			@Override
			public void run() {
				detachChildren();
				bgTouchRectangle.detachChildren();
				if (pieces != null) {
					for (Piece piece : pieces) {
						piece.free();
					}
				}
				BufferObjectManager.getActiveInstance().unloadBufferObjects(oppaqueRectangle.getVertexBuffer());
				optimizerService1.shutdown();
				optimizerService2.shutdown();
			}
		});
		super.free();
	}

	/**
	 * @param piece
	 * @return true if piece is over other piece on position
	 */
	private boolean isOverOtherPiece(Piece piece) {
		// Checks the piece at its current position, with no extra offset.
		return isOverOtherPiece(piece, 0, 0);
	}

	/**
	 * Builds a red flash over the overlapping region off the update thread and attaches it back on
	 * the update thread; it fades out over one second and is then detached and freed.
	 */
	private void createIntersectSprite(final Piece newPiece, final Region tempRegion) {
		final Rect regionRect = tempRegion.getBounds();
		final Path regionPath = tempRegion.getBoundaryPath();
		optimizerService1.execute(new Runnable() {

			@Override
			public void run() {

				BitmapTextureAtlasSource source = new BitmapTextureAtlasSource(
						regionRect.width() + 1, regionRect.height() + 1) {
					private android.graphics.Bitmap bm;

					{
						refreshBitmap();
					}

					private void refreshBitmap() {
						bm = android.graphics.Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bm);
						Paint paint = new Paint();
						paint.setColor(Color.RED);
						paint.setStyle(Paint.Style.FILL);
						paint.setAlpha(200);

						// The region's boundary path is shifted so its bounding box starts at the
						// bitmap's origin; the bitmap is one pixel larger than the bounds in each
						// direction.
						regionPath.offset(-regionRect.left, -regionRect.top);
						canvas.drawPath(regionPath, paint);
					}

					@Override
					public android.graphics.Bitmap onLoadBitmap(android.graphics.Bitmap.Config pBitmapConfig) {
						if (bm.isRecycled()) {
							refreshBitmap();
						}
						return bm;
					}
				};

				ImageWrapper imageWrapper = new ImageWrapper(source, source.getWidth(), source.getHeight(),
						game.getEngine());
				final WrappedSprite intersectSprite = new WrappedSprite(regionRect.left, regionRect.top,
						imageWrapper);
				IEntityModifier alphaMod = new AlphaModifier(1.0f, 200.0f, 0.0f);
				alphaMod.setRemoveWhenFinished(true);

				alphaMod.addModifierListener(new IModifier.IModifierListener<IEntity>() {

					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
					}

					@Override
					public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
						game.runOnUpdateThread(new Runnable() {

							@Override
							public void run() {
								intersectSprite.detachSelf();
								intersectSprite.free();
							}
						});
					}

				});
				intersectSprite.registerEntityModifier(alphaMod);
				intersectSprite.setZIndex(2000);

				// Attaching and re-sorting are posted to the update thread because this code runs
				// on the executor thread; the flash's z of 2000 places it over the pieces.
				game.runOnUpdateThread(new Runnable() {

					@Override
					public void run() {
						attachChild(intersectSprite);
						sortChildren();
					}
				});

			}
		});

	}

	/**
	 * Builds the piece's outline as a region, rotated about its rotation centre and offset by its
	 * position plus dx, dy, clipped to the background rectangle, and intersects it with every
	 * undocked piece listed before it; any intersection makes the result true.
	 */
	private boolean isOverOtherPiece(Piece newPiece, float dx, float dy) {
		boolean notJoin = false;

		try {
			Path path = new Path(newPiece.getImageWrapper().getPath());
			Matrix rot = new Matrix();

			rot.setRotate(newPiece.getRotation(), newPiece.getRotationCenterX(), newPiece.getRotationCenterY());

			path.transform(rot);
			path.offset(newPiece.getX() + dx, newPiece.getY() + dy);

			// Region and path are both clipped to the background rectangle, so overlap outside it
			// is never counted.
			Region region = new Region((int) bgTouchRectangle.getX(), (int) bgTouchRectangle.getY(),
					(int) (bgTouchRectangle.getX() + bgTouchRectangle.getWidth()), (int) (bgTouchRectangle.getY() + bgTouchRectangle.getHeight()));
			region.setPath(path, region);
			// Only pieces below the given one are checked
			for (Piece piece : pieces) {
				// The scan stops at the piece itself, so only pieces lower in the stack are
				// tested; a piece absent from the list is tested against all of them.
				if (piece == newPiece) {
					return notJoin;
				}

				if (!piece.isDockedToBackground()) {

					Path broPath = new Path(piece.getImageWrapper().getPath());
					Matrix rot1 = new Matrix();

					rot1.setRotate(piece.getRotation(), piece.getRotationCenterX(), piece.getRotationCenterY());

					broPath.transform(rot1);
					broPath.offset(piece.getX(), piece.getY());

					Region broRegion = new Region((int) bgTouchRectangle.getX(), (int) bgTouchRectangle.getY(),
							(int) (bgTouchRectangle.getX() + bgTouchRectangle.getWidth()), (int) (bgTouchRectangle.getY() + bgTouchRectangle.getHeight()));
					broRegion.setPath(broPath, broRegion);
					Region tempRegion = new Region(region);

					// An intersection with a piece already joined to this one through a junction
					// counts as overlap but produces no flash and no entry in staticCollisionWith.
					if (tempRegion.op(broRegion, Region.Op.INTERSECT)) {
						boolean joinedToBroPiece = false;
						for (Junction junction : piece.getJunctions()) {
							if (junction.getOppositeJunction().getParent() == newPiece) {
								if (junction.isJoined()) {
									joinedToBroPiece = true;
									break;
								}
							}
						}
						notJoin = true;
						if (!joinedToBroPiece) {
							createIntersectSprite(newPiece, tempRegion);
							if (!staticCollisionWith.contains(piece)) {
								staticCollisionWith.add(piece);
							}
						}
						else {
							notJoin = true;
						}
					}
				}
			}
		}
		catch (IllegalStateException e) {
			return notJoin;
		}
		return notJoin;
	}

	/**
	 * Handles the dock step after a drop, after first retrying a dock that an overlap blocked
	 * earlier.
	 */
	private void searchStaticPositions(Piece piece) {
		// Drop collisions with pieces that are no longer in play
		List<Piece> toRemove = new ArrayList<Piece>();
		for (Piece collisionWith : staticCollisionWith) {
			if (!pieces.contains(collisionWith)) {
				toRemove.add(collisionWith);
			}
		}
		staticCollisionWith.removeAll(toRemove);

		// Si ya había una colisión antes entonces veo si ya no hay colisión
		if (staticCollision != null) {
			if (staticCollisionWith.contains(piece)) {
				if (staticCollisionWith.size() == 1) {
					Piece staticCollisionPiece = staticCollision;
					staticCollision = null;
					staticCollisionWith.clear();
					searchJoinedPieces(staticCollisionPiece);
				}
				else {
					staticCollisionWith.remove(piece);
				}
			}
		}

		// Dock the piece to the background when one of its junctions is on its static position
		if (!piece.isDockedToBackground()) {
			for (Junction junction : piece.getJunctions()) {
				if (junction.isOnStaticPosition() && !junction.getParent().isLocked()) {
					if (!isOverOtherPiece(piece)) {
						Piece joinPiece = junction.getParent();
						// Moves the piece by the gap between the junction's static point and its
						// current point; a static point at (120, 80) and a current point at (117,
						// 83) move it by (3, -3) so it lands exactly on its spot.
						float dx = junction.getStaticPoint1().x - junction.getPoint1().x;
						float dy = junction.getStaticPoint1().y - junction.getPoint1().y;
						joinPiece.setPosition(
								joinPiece.getX() + dx,
								joinPiece.getY() + dy);
						soundMerging.play();
						joinPiece.dockToBackground();
						setSelectedPiece(null);
						sortChildren();
					}
					else {
						soundCollision.play();
						staticCollision = piece;
					}
					break;
				}
			}
		}

	}

	/*
	 * Bindeza los callbacks de toque de las piezas Verifica que las piezas unidas sean las correctas y que no se esten
	 * interceptando con otras piezas
	 */
	private void searchJoinedPieces(Piece piece) {
		// Handles at most one join per call for the first joined junction that qualifies, then
		// recurses on the merged piece for further joins and finally runs the dock check; a null
		// or locked piece does nothing.
		if (piece == null || piece.isLocked()) {
			return;
		}

		for (Junction junction : piece.getJunctions()) {
			if (junction.isJoined()) {
				final Piece joinPiece = junction.getParent();
				final Piece oppositePiece = junction.getOppositeJunction().getParent();

				if (joinPiece.isFreed() || oppositePiece.isFreed()) {
					continue;
				}

				// When exactly one of the two pieces is docked, the join is skipped while the
				// undocked side overlaps a lower piece.
				if (oppositePiece.isDockedToBackground() && !joinPiece.isDockedToBackground()) {
					if (isOverOtherPiece(piece)) {
						continue;
					}
				}

				if (!oppositePiece.isDockedToBackground() && joinPiece.isDockedToBackground()) {
					if (isOverOtherPiece(oppositePiece)) {
						continue;
					}
				}

				// Both parts are locked before merging so their own pending animation-end
				// callbacks and later calls return without joining them again.
				joinPiece.lock();
				oppositePiece.lock();

				// The strategy builds the merged piece; it takes over the listeners, a touch area
				// and a slot at the top of the list, and the recursion and dock check continue
				// with it.
				final Piece newPiece = gameAware.joinPieces(joinPiece, oppositePiece);
				newPiece.setOnTouchListener(pieceTouched);
				newPiece.setOnAnimationEndListener(pieceAnimationEnded);
				piece = newPiece;

				registerTouchArea(newPiece);
				pieces.add(newPiece);

				// The parts leave the list and the scene first, then become children of the merged
				// piece, so each is attached to only one parent.
				removePiece(joinPiece);
				removePiece(oppositePiece);

				if (oppositePiece.isDockedToBackground()) {
					newPiece.prepareDockToBackground();
				}
				// A merged piece touching a docked part is prepared for docking before the parts
				// are attached.
				newPiece.attachChild(joinPiece);
				newPiece.attachChild(oppositePiece);

				joinPiece.setOnAnimationEndListener(null);
				oppositePiece.setOnAnimationEndListener(null);
				joinPiece.setDrawBevel(false);
				oppositePiece.setDrawBevel(false);

				joinPiece.setDrawShadow(false);
				oppositePiece.setDrawShadow(false);
				joinPiece.joinedTo(oppositePiece);
				oppositePiece.joinedTo(joinPiece);
				newPiece.sortChildren();

				// The join is recorded on the executor so database work stays off the update
				// thread; tasks run in submission order.
				optimizerService1.execute(new Runnable() {

					@Override
					public void run() {
						game.getDbAdapter().join(oppositePiece, joinPiece, newPiece);
					}
				});

				setSelectedPiece(newPiece);

				// The recursion may merge newPiece into yet another piece, which makes a Piece its
				// parent; the branches below tell the two cases apart.
				searchJoinedPieces(newPiece);

				// Only a merged piece that stayed top level docks, waits for its parts and plays
				// the merge sound.
				if (newPiece.hasParent() && !(newPiece.getParent() instanceof Piece)) {
					if (newPiece.isDockedToBackground()) {
						newPiece.dockToBackground();
						setSelectedPiece(null);
					}

					// Wait until both pieces finish preparing, then detach and free them
					optimizerService2.execute(new Runnable() {
						public void run() {
							newPiece.setEffects();
							long i = 0;
							// Polls every 10 ms until both parts finish preparing, printing a line
							// every 100 polls (about one second), and only then detaches and frees
							// them on the update thread.
							while (joinPiece.isJoiningPreparing() || oppositePiece.isJoiningPreparing()) {
								try {
									if (i % 100 == 0) {
										System.out.println("Waiting " + joinPiece + " " + joinPiece.isJoiningPreparing() + " " + oppositePiece + " "
												+ oppositePiece.isJoiningPreparing());
									}
									Thread.sleep(10);
								}
								catch (InterruptedException e) {
									e.printStackTrace();
								}
								i++;
							}

							game.runOnUpdateThread(new Runnable() {

								@Override
								public void run() {

									newPiece.detachChild(joinPiece);
									newPiece.detachChild(oppositePiece);
									joinPiece.free();
									oppositePiece.free();
								}
							});

						}
					});

					if (oppositePiece.isCameraRestricted()) {
						newPiece.setCameraRestricted(true);
					}
					sortChildren();
					soundMerging.play();
					gameAware.onNewJoinedPiece(newPiece);
				}
				else if (newPiece.hasParent()) {
					// Joined again into another piece: wait until it is detached, then free the parts
					optimizerService2.execute(new Runnable() {
						public void run() {
							long i = 0;
							// Here newPiece was merged again; its parts are freed only after the
							// outer merge detaches it, which that merge does once it stops
							// waiting.
							while (newPiece.hasParent()) {
								try {
									if (i % 100 == 0) {
										System.out.println("Waiting Detach " + joinPiece + " " + joinPiece.isJoiningPreparing() + " " + oppositePiece + " "
												+ oppositePiece.isJoiningPreparing());
									}
									Thread.sleep(10);
								}
								catch (InterruptedException e) {
									e.printStackTrace();
								}
								i++;
							}

							game.runOnUpdateThread(new Runnable() {

								@Override
								public void run() {
									newPiece.detachChild(joinPiece);
									newPiece.detachChild(oppositePiece);
									joinPiece.free();
									oppositePiece.free();
								}
							});

						}
					});
				}
				// Only one joined junction is handled per call; further joins come from the
				// recursive call above.
				break;
			}
		}
		// piece now refers to the newest merged piece when a join happened, so the dock check
		// applies to it.
		searchStaticPositions(piece);
	}

	/**
	 * Pass true for areas that must stay touchable while paused; they are kept in touchOnPauseList
	 * as well as registered normally.
	 */
	public void registerTouchArea(ITouchArea pTouchArea, boolean touchOnPause) {
		if (touchOnPause) {
			synchronized (touchOnPauseList) {
				touchOnPauseList.add(pTouchArea);
			}
		}
		registerTouchArea(pTouchArea);
	}

	@Override
	public void registerTouchArea(final ITouchArea pTouchArea) {
		// Registration from any thread not named main is posted to the UI thread, so the area
		// becomes active only after that task runs.
		if (!Thread.currentThread().getName().equals("main")) {
			game.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GameScene.super.registerTouchArea(pTouchArea);
				}
			});
		}
		else {
			super.registerTouchArea(pTouchArea);
		}
	}

	@Override
	public boolean unregisterTouchArea(final ITouchArea pTouchArea) {
		if (!Thread.currentThread().getName().equals("main")) {
			game.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GameScene.super.unregisterTouchArea(pTouchArea);
				}
			});
			// When posted to the UI thread the result is not known yet, so true is returned.
			return true;
		}
		else {
			return super.unregisterTouchArea(pTouchArea);
		}
	}

	/**
	 * The background is registered first and the blur last, so with front-to-back traversal the
	 * blur and preview are checked before pieces and the background last; each piece is brought up
	 * to date before it is registered.
	 */
	public void registerGameTouchAreas() {
		registerTouchArea(bgTouchRectangle);
		for (Piece piece : pieces) {
			piece.quickUpdate();
			registerTouchArea(piece);
		}
		registerTouchArea(previewSprite);
		registerTouchArea(blurSprite, true);
	}

	/**
	 * Appending puts the piece at the top of the stack.
	 */
	public void insertPiece(Piece piece) {
		insertPiece(piece, pieces.size());
	}

	/**
	 * Undocks the piece, wires the shared listeners, inserts it at index and attaches and
	 * registers it; index 0 puts it at the bottom of the stack.
	 */
	public void insertPiece(Piece piece, int index) {
		piece.undockFromBackground();
		piece.setCameraRestricted(true);
		piece.setOnTouchListener(pieceTouched);
		piece.setOnAnimationEndListener(pieceAnimationEnded);

		pieces.add(index, piece);
		attachChild(piece);
		this.registerTouchArea(piece);
		sortChildren();
	}

	/**
	 * Clears the selection if it pointed at this piece, removes the listeners so no callback
	 * reaches a removed piece, then detaches it and drops its touch area.
	 */
	public void removePiece(Piece piece) {
		if (selectedPiece == piece) {
			setSelectedPiece(null);
		}

		piece.setOnAnimationEndListener(null);
		piece.setOnTouchListener(null);

		piece.detachSelf();
		pieces.remove(piece);

		this.unregisterTouchArea(piece);
	}

	/**
	 * Only wires listeners and sets z without adding or attaching the piece; z counts down from
	 * the front, so with size 4 index 0 gets 1000 and index 3 gets 250, the reverse of
	 * sortChildren.
	 */
	public void insertPiece(Piece piece, int i, float size) {
		piece.setCameraRestricted(true);
		piece.setOnTouchListener(pieceTouched);
		piece.setOnAnimationEndListener(pieceAnimationEnded);
		float zInterval = 1000.0f / size;
		piece.setZIndex(Math.round((size - i) * zInterval));
	}

	/**
	 * Restores each piece's position and rotation from its stored state, attaches it with z rising
	 * in list order, hands it to the strategy and docks it if the stored state says so.
	 */
	public void populateRestored() {
		int n = 0;
		for (Piece piece : pieces) {
			piece.setPosAndRotByDNA();
			piece.setCameraRestricted(true);
			piece.setOnTouchListener(pieceTouched);
			piece.setOnAnimationEndListener(pieceAnimationEnded);
			attachChild(piece);
			// For 4 pieces the interval is 250 and n runs from 1, giving z 250 to 1000 as
			// sortChildren would.
			float zInterval = 1000.0f / pieces.size();
			piece.setZIndex(Math.round((++n) * zInterval));
			gameAware.firstAttachOfPiece(piece);
			if (piece.getDNA().dock) {
				piece.dockToBackground();
			}
		}
	}

	public List<Piece> getPieces() {
		return pieces;
	}

	public void setPieces(List<Piece> pieces) {
		this.pieces = pieces;
	}

	public void setFinalListener(IFinalSceneListener finalListener) {
		this.finalListener = finalListener;
	}

	public IFinalSceneListener getFinalListener() {
		return finalListener;
	}

	/**
	 * Options are considered shown whenever the menu panel is visible, including during its show
	 * and hide animations.
	 */
	public boolean isOptionsShown() {
		return menuPanel.isVisible();
	}

	/**
	 * Does nothing but show ads while the menu is animating; otherwise pauses, grabs the screen
	 * for the blur, and shows the menu on the update thread.
	 */
	private void showOptions() {
		game.showAds();
		if (!EntityUtils.isBeingAnimated(menuPanel)) {
			setGamePaused(true);

			// Grab the screen to show it blurred behind the options panel
			grabber.grab(game.getDisplayMetrics().widthPixels, game.getDisplayMetrics().heightPixels,
					new ScreenGrabber.IScreenGrabberCallback() {

						@Override
						public void onScreenGrabbed(Bitmap pBitmap) {
							// The new screenshot becomes the blur texture right away; the previous
							// bitmap is recycled later on the update thread.
							final BitmapTextureAtlasSource prevSource = blurSprite.getImageWrapper().getSource();
							BitmapTextureAtlasSource source = new BitmapTextureAtlasSource(pBitmap);
							blurSprite.getImageWrapper().setAtlasSource(source);

							game.runOnUpdateThread(new Runnable() {
								@Override
								public void run() {
									if (prevSource.getBitmap() != null) {
										prevSource.getBitmap().recycle();
									}

									// The blur appears only if the game is still paused when the
									// grab completes, so a quick resume does not leave it on
									// screen.
									if (isGamePaused()) {
										blurSprite.setVisible(true);
									}
								}
							});
						}

						@Override
						public void onScreenGrabFailed(Exception pException) {
							System.out.println("Failed");
						}
					});
			game.runOnUpdateThread(new Runnable() {
				@Override
				public void run() {
					// If the panel is already visible its selectors are unregistered first so the
					// registration below does not add them twice.
					if (isOptionsShown()) {
						menuPanel.unregisterSelectorsOn(GameScene.this);
					}
					else {
						menuPanel.setVisible(true);
					}
					menuPanel.registerSelectorsOn(GameScene.this);

				}
			});
		}
	}

	/**
	 * Ignored while the menu is animating; otherwise unpauses, hides the blur and removes the menu
	 * selectors before hiding the panel.
	 */
	private void hideOptions() {
		game.hideAds();
		if (!EntityUtils.isBeingAnimated(menuPanel)) {
			setGamePaused(false);
			blurSprite.setVisible(false);

			menuPanel.unregisterSelectorsOn(this);
			menuPanel.setVisible(false);
		}
	}

	public void setSelectedPiece(Piece selectedPiece) {
		this.selectedPiece = selectedPiece;
		gameAware.setSelectedPiece(selectedPiece);
	}

	public Piece getSelectedPiece() {
		return selectedPiece;
	}

	public void setGamePaused(boolean gamePaused) {
		if (this.gamePaused != gamePaused) {
			this.gamePaused = gamePaused;
		}
	}

	public boolean isGamePaused() {
		return gamePaused;
	}

	public void setGameLost(boolean gameLost) {
		this.gameLost = gameLost;
	}

	public boolean isGameLost() {
		return gameLost;
	}

	/**
	 * Listener given to every piece: on a down event for a piece that is not yet selected it moves
	 * that piece to the end of the list on the update thread, which re-sorts it to the top and
	 * selects it.
	 */
	public IOnAreaTouchListener pieceTouched = new IOnAreaTouchListener() {

		@Override
		public boolean onAreaTouched(TouchEvent event, final ITouchArea touchPiece, float pTouchAreaLocalX, float pTouchAreaLocalY) {
			// Bring the touched piece to the front and select it
			if (event.isActionDown() && getSelectedPiece() != touchPiece) {
				game.runOnUpdateThread(new Runnable() {

					@Override
					public void run() {
						pieces.remove(touchPiece);
						pieces.add((Piece) touchPiece);
						sortChildren();
						setSelectedPiece((Piece) touchPiece);
					}
				});

			}
			// Returns false, so this listener never reports the event as handled.
			return false;

		}
	};

	/**
	 * With the camera rotated the touch point is mirrored through the camera centre; with centre
	 * (400, 240) a touch at (500, 300) becomes (300, 180). While paused the touch areas are
	 * swapped for the pause-enabled ones, the menu selectors and visible help, and restored after
	 * dispatch.
	 */
	@Override
	public boolean onSceneTouchEvent(TouchEvent pSceneTouchEvent) {
		float eventX = pSceneTouchEvent.getX();
		float eventY = pSceneTouchEvent.getY();

		if (gameCamera.getRotation() != 0) {
			eventX = gameCamera.getCenterX() * 2 - eventX;
			eventY = gameCamera.getCenterY() * 2 - eventY;
			pSceneTouchEvent.set(eventX, eventY);
		}

		// While paused only the pause-enabled touch areas receive the event
		SmartList<ITouchArea> areas = new SmartList<ITouchArea>();
		// The full list is copied before any change so it can be put back after a paused dispatch.
		areas.addAll(mTouchAreas);
		boolean returnValue;
		boolean gamePaused = isGamePaused();
		if (gamePaused) {
			mTouchAreas.clear();
			synchronized (touchOnPauseList) {
				for (ITouchArea area : touchOnPauseList) {
					registerTouchArea(area);
				}
			}
			if (menuPanel.isVisible()) {
				menuPanel.registerSelectorsOn(this);
			}
			if (help.isVisible()) {
				registerTouchArea(help);
			}
		}

		returnValue = super.onSceneTouchEvent(pSceneTouchEvent);

		// The paused flag read before dispatch decides the restore, so areas are restored even if
		// the touch unpaused the game.
		if (gamePaused) {
			mTouchAreas.clear();
			mTouchAreas.addAll(areas);
		}

		return returnValue;

	}

	/**
	 * Thumbnail of the whole puzzle: touches are first passed to the strategy, pressing makes it
	 * fully opaque, dragging beyond a quarter of its size enlarges it, and releasing shrinks it
	 * back.
	 */
	public class PreviewSprite extends WrappedSprite {

		public PreviewSprite(float pX, float pY, ImageWrapper imgWrapper) {
			super(pX, pY, imgWrapper);
		}

		@Override
		public boolean onAreaTouched(final TouchEvent event,
				final float pTouchAreaLocalX,
				final float pTouchAreaLocalY) {
			// Touches are ignored while the thumbnail is animating, which includes its fade-in and
			// the shrink after each release.
			if (EntityUtils.isBeingAnimated(previewSprite)) {
				return false;
			}
			gameAware.previewSpriteTouched(this, event, pTouchAreaLocalX, pTouchAreaLocalY);

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					game.runOnUpdateThread(new Runnable() {

						@Override
						public void run() {
							clearEntityModifiers();
							setAlpha(1.0f);
							soundTapIn.play();
						}
					});
					break;
				}
				case MotionEvent.ACTION_CANCEL:
				// Release and cancel both animate back over 0.3 s to the resting scale and 0.7
				// alpha, starting from the current scale.
				case MotionEvent.ACTION_UP: {
					game.runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							clearEntityModifiers();
							IEntityModifier modifier = new ParallelEntityModifier(new ScaleModifier(0.3f, getScaleX(), PREVIEW_SPRITE_SCALE),
									new AlphaModifier(0.3f, 1.0f, 0.7f));
							registerEntityModifier(modifier);
						}
					});
					soundTapOut.play();
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					game.runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							// Pointer position relative to the thumbnail's top-left, in scene
							// units.
							float xL = event.getX() - getX();
							float yL = event.getY() - getY();
							// The scale changes only when the pointer is past a quarter of the
							// width and of the height; with a 200x160 sprite and the pointer at
							// (150, 100) the ratios are 0.75 and 0.625, so the scale becomes 0.75.
							if (xL > previewSprite.getWidth() / 4 && yL > previewSprite.getHeight() / 4) {
								float scalX = xL / previewSprite.getWidth();
								float scalY = yL / previewSprite.getHeight();
								float scal = Math.max(scalX, scalY);
								setScale(scal);
								doCameraPositionChanged();
							}
						}
					});
					break;
				}
				default: {
					break;
				}
			}
			return true;
		}
	}

}
