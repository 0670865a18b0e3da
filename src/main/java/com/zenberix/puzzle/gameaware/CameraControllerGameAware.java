/*
 * Adds camera control to the base game mode: scrolling and double-tap zoom on the background, and
 * automatic panning while a dragged piece nears the screen edge. setGameScene must run before
 * panning works, since it creates four edge arrows in the scene and registers the panning handler
 * on it. cameraPositionChanged then keeps the arrows at a constant screen size along the edges of
 * the visible window. Background touches go to a lazily built Android gesture detector and then to
 * an AndEngine scroll detector. free hands handler removal and buffer unloading to the update
 * thread and clears the arrow fields at once.
 */
package com.zenberix.puzzle.gameaware;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zenberix.aeexp.camara.SmoothCamera;
import com.zenberix.puzzle.GameSoundsManager;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.scene.GameScene;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.input.touch.detector.ScrollDetector;
import org.anddev.andengine.input.touch.detector.SurfaceScrollDetector;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;

public class CameraControllerGameAware extends SimpleGameAware implements ScrollDetector.IScrollDetectorListener {

	/**
	 * The four arrows are null until setGameScene creates them and again after free, and the code
	 * below checks for that.
	 */
	private AnimatedSprite arrowLeft;
	private AnimatedSprite arrowRight;
	private AnimatedSprite arrowTop;
	private AnimatedSprite arrowBottom;

	// ===========================================================
	// Variables
	// ===========================================================

	private SmoothCamera gameCamera;
	private SurfaceScrollDetector scrollDetector;
	private GestureDetector gestureDetector;
	/**
	 * Scene coordinates of the most recent background touch, which double-tap zoom uses as its
	 * centre.
	 */
	private float lastBgTouchX;
	private float lastBgTouchY;

	// ===========================================================
	// Constructor
	// ===========================================================

	public CameraControllerGameAware(final PuzzleGameActivity game) {
		super(game);

		// The engine's camera must be a SmoothCamera, or this cast throws ClassCastException.
		this.gameCamera = (SmoothCamera) this.game.getEngine().getCamera();
		this.scrollDetector = new SurfaceScrollDetector(this);
		this.scrollDetector.setEnabled(true);
	}

	@Override
	public void reset() {
		super.reset();
		// Dropping the detector makes the next background touch build a fresh one.
		this.gestureDetector = null;
	}

	// ===========================================================
	// Ayudant
	// ===========================================================

	private void createArrows() {
		// Crear flecha izquierda.
		this.arrowLeft = new AnimatedSprite(0, 0, GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_ARROWS).deepCopy());

		// Configurar flecha.
		this.arrowLeft.setRotationCenter(0f, 0f);
		// Every arrow uses the same texture rotated about its top-left corner: 180 points it left,
		// -90 up, 0 right and 90 down. Each sprite gets its own deep copy of the tiled region, so
		// their animations run independently.
		this.arrowLeft.setRotation(180);
		// A high Z index keeps the arrows above the puzzle content.
		this.arrowLeft.setZIndex(2000);
		this.arrowLeft.setScaleCenter(0f, 0f);
		this.arrowLeft.setVisible(false);
		// Nine frame durations in milliseconds, seven of 70 and two of 0, the same for all four
		// arrows.
		this.arrowLeft.animate(new long[] { 70, 70, 70, 70, 70, 70, 70, 0, 0 });

		// Crear flecha superior.
		this.arrowTop = new AnimatedSprite(0, 0, GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_ARROWS).deepCopy());

		// Configurar flecha.
		this.arrowTop.setRotationCenter(0f, 0f);
		this.arrowTop.setRotation(-90);
		this.arrowTop.setZIndex(2000);
		this.arrowTop.setScaleCenter(0f, 0f);
		this.arrowTop.setVisible(false);
		this.arrowTop.animate(new long[] { 70, 70, 70, 70, 70, 70, 70, 0, 0 });

		// Crear flecha Derecha.
		this.arrowRight = new AnimatedSprite(0, 0, GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_ARROWS).deepCopy());

		// Configurar flecha.
		this.arrowRight.setRotationCenter(0f, 0f);
		this.arrowRight.setRotation(0);
		this.arrowRight.setZIndex(2000);
		this.arrowRight.setScaleCenter(0f, 0f);
		this.arrowRight.setVisible(false);
		this.arrowRight.animate(new long[] { 70, 70, 70, 70, 70, 70, 70, 0, 0 });

		// Crear flecha Inferior.
		this.arrowBottom = new AnimatedSprite(0, 0, GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_ARROWS).deepCopy());

		// Configurar flecha.
		this.arrowBottom.setRotationCenter(0f, 0f);
		this.arrowBottom.setRotation(90);
		this.arrowBottom.setZIndex(2000);
		this.arrowBottom.setScaleCenter(0f, 0f);
		this.arrowBottom.setVisible(false);
		this.arrowBottom.animate(new long[] { 70, 70, 70, 70, 70, 70, 70, 0, 0 });

		// Agregar al scene.
		this.gameScene.attachChild(this.arrowLeft);
		// The arrows start hidden and are placed only when the camera next reports a position
		// change.
		this.gameScene.attachChild(this.arrowTop);
		this.gameScene.attachChild(this.arrowRight);
		this.gameScene.attachChild(this.arrowBottom);
	}

	// ===========================================================
	// Events
	// ===========================================================

	@Override
	public void cameraPositionChanged(SmoothCamera camera, RectF cameraWindow) {
		super.cameraPositionChanged(camera, cameraWindow);

		if (this.arrowLeft != null) {
			// Scaling by the inverse zoom keeps the arrows the same size on screen. For example,
			// at zoom 2 the scale is 0.5.
			this.arrowLeft.setScale(1 / camera.getZoomFactor());
			this.arrowTop.setScale(1 / camera.getZoomFactor());
			this.arrowRight.setScale(1 / camera.getZoomFactor());
			this.arrowBottom.setScale(1 / camera.getZoomFactor());

			// Because each arrow is rotated about its top-left corner, its drawn area lies on a
			// rotated side of its position. The left arrow, turned 180, extends left and up from
			// its position, so adding its width puts it flush with the left edge, and adding half
			// its height centres it vertically.
			this.arrowLeft.setPosition(cameraWindow.left + this.arrowLeft.getWidthScaled(),
					cameraWindow.top + (cameraWindow.height() + this.arrowLeft.getHeightScaled()) / 2);

			// The top arrow, turned -90, extends upward by its width and rightward by its height.
			// That is why the width is added to top and the height sets the horizontal centring.
			this.arrowTop.setPosition(cameraWindow.left + (cameraWindow.width() - this.arrowTop.getHeightScaled()) / 2,
					cameraWindow.top + this.arrowTop.getWidthScaled());

			this.arrowRight.setPosition(cameraWindow.right - this.arrowRight.getWidthScaled(), cameraWindow.top
					+ (cameraWindow.height() - this.arrowRight.getHeightScaled()) / 2);

			// The bottom arrow, turned 90, extends leftward by its height and downward by its
			// width. So it is centred with plus half its height and lifted from the bottom by its
			// width.
			this.arrowBottom.setPosition(cameraWindow.left + (cameraWindow.width() + this.arrowBottom.getHeightScaled()) / 2,
					cameraWindow.bottom - this.arrowBottom.getWidthScaled());
		}
	}

	@Override
	public void setGameScene(final GameScene gameScene) {
		// The base class must store the scene first, because createArrows attaches to
		// this.gameScene.
		super.setGameScene(gameScene);

		// Crear las flechas para indicacion de camara.
		this.createArrows();

		// Registrar update de movimiento de camara.
		this.gameScene.registerUpdateHandler(this.cameraMoverByPiece);
	}

	// ===========================================================
	// UpdateHandlers
	// ===========================================================

	// Mueve la camara cuando la pieza arrastrada se acerca a los bordes.
	private IUpdateHandler	cameraMoverByPiece	= new IUpdateHandler() {
													// Pending camera offsets in scene units, carried
													// across frames until they exceed one unit.
													float	cameraX;
													float	cameraY;

													@Override
													public void reset() {
													}

													@Override
													public void onUpdate(float dt) {
														// Panning only happens while a piece is being
														// dragged and the arrows exist. Otherwise the else
														// branch hides the arrows.
														if ((CameraControllerGameAware.this.getSelectedPiece() != null)
															&& (CameraControllerGameAware.this.getSelectedPiece().isDragging())
															&& (CameraControllerGameAware.this.arrowLeft != null)) {

															// Pixels in 7 mm: dpi divided by 25.4 mm per inch,
															// times 7. For example, an xdpi of 320 gives about
															// 88 pixels.
															float valorPulgada = (float) ((CameraControllerGameAware.this.game.getDisplayMetrics().xdpi / 25.4) * 7);
															float heightBorderLimit = (float) ((CameraControllerGameAware.this.game.getDisplayMetrics().ydpi / 25.4) * 7);
															float extraBorderX = 0f;
															float extraBorderY = 0f;

															// Encontrar el rectangulo fuera del cual se mueve la camara.
															RectF cam = new RectF(
																CameraControllerGameAware.this.gameCamera.getMinX() + valorPulgada + extraBorderX,
																CameraControllerGameAware.this.gameCamera.getMinY() + heightBorderLimit
																	+ extraBorderY,
																CameraControllerGameAware.this.gameCamera.getMaxX() - valorPulgada - extraBorderX,
																CameraControllerGameAware.this.gameCamera.getMaxY() - heightBorderLimit
																	- extraBorderY);

															// Ajustar el rectangulo cuando la camara esta rotada.
															if (CameraControllerGameAware.this.gameCamera.getRotation() != 0) {
																// With the camera rotated, the margins are swapped
																// between axes. The rectangle also grows
																// horizontally and shrinks vertically by half the
																// difference between display height and width.
																// Tracing left gives minX + heightBorderLimit -
																// factor, and top gives minY + valorPulgada +
																// factor.
																float removeRicibleFactor = (CameraControllerGameAware.this.game.getDisplayHeight() - CameraControllerGameAware.this.game.getDisplayWidth()) / 2.0f;
																float borderDistanceDiff = heightBorderLimit - valorPulgada;
																cam.set(cam.left - removeRicibleFactor + borderDistanceDiff, cam.top + removeRicibleFactor - borderDistanceDiff,
																	cam.right + removeRicibleFactor - borderDistanceDiff, cam.bottom - removeRicibleFactor + borderDistanceDiff);
															}

															// El factor de mover la camara.
															float _cameraX = 0;
															float _cameraY = 0;

															// A drag point outside the inner rectangle sets a
															// speed of 350 toward that side. A point inside on
															// an axis leaves that axis at 0.
															if (CameraControllerGameAware.this.getSelectedPiece().getLastDragX() < cam.left) {
																_cameraX = -350;
															}

															if (CameraControllerGameAware.this.getSelectedPiece().getLastDragX() > cam.right) {
																_cameraX = 350;
															}

															if (CameraControllerGameAware.this.getSelectedPiece().getLastDragY() < cam.top) {
																_cameraY = -350;
															}

															if (CameraControllerGameAware.this.getSelectedPiece().getLastDragY() > cam.bottom) {
																_cameraY = 350;
															}

															// =================================================
															// Ensenar las flechitas.
															// =================================================

															float marginX = -CameraControllerGameAware.this.getGameMeasure().marginWidth;
															float marginY = -CameraControllerGameAware.this.getGameMeasure().marginHeight;
															float sceneW = CameraControllerGameAware.this.getGameMeasure().picBackgroundWidth
																+ (CameraControllerGameAware.this.getGameMeasure().paddingWidth * 2) + (CameraControllerGameAware.this.getGameMeasure().marginWidth * 2);
															float sceneH = CameraControllerGameAware.this.getGameMeasure().picBackgroundHeight
																+ (CameraControllerGameAware.this.getGameMeasure().paddingHeight * 2) + (CameraControllerGameAware.this.getGameMeasure().marginHeight * 2);

															// An arrow shows when the drag point is within twice
															// the margin of that rectangle edge or past it, and
															// there is still more than twice the margin of scene
															// left beyond the edge. The scene spans from minus
															// the margin to that plus picture, two paddings and
															// two margins.
															if (CameraControllerGameAware.this.getSelectedPiece().getLastDragX() - cam.left < 2 * valorPulgada
																&& cam.left > 2 * valorPulgada + marginX) {
																// Izquierda.
																CameraControllerGameAware.this.arrowLeft.setVisible(true);
															} else {
																CameraControllerGameAware.this.arrowLeft.setVisible(false);
															}

															if (cam.right - CameraControllerGameAware.this.getSelectedPiece().getLastDragX() < 2 * valorPulgada
																&& cam.right < -2 * valorPulgada + marginX + sceneW) {
																// Derecha.
																CameraControllerGameAware.this.arrowRight.setVisible(true);
															} else {
																CameraControllerGameAware.this.arrowRight.setVisible(false);
															}

															if (CameraControllerGameAware.this.getSelectedPiece().getLastDragY() - cam.top < 2 * heightBorderLimit
																&& cam.top > 2 * heightBorderLimit + marginY) {
																// Superior.
																CameraControllerGameAware.this.arrowTop.setVisible(true);
															} else {
																CameraControllerGameAware.this.arrowTop.setVisible(false);
															}

															if (cam.bottom - CameraControllerGameAware.this.getSelectedPiece().getLastDragY() < 2 * heightBorderLimit
																&& cam.bottom < -2 * heightBorderLimit + marginY + sceneH) {
																// Inferior.
																CameraControllerGameAware.this.arrowBottom.setVisible(true);
															} else {
																CameraControllerGameAware.this.arrowBottom.setVisible(false);
															}

															if (_cameraX != 0) {
																// The speed is scaled by frame time and screen
																// density and divided by zoom. For example, a dt of
																// 0.016, density 2 and zoom 1 adds 11.2 per frame.
																// Leaving the edge zone clears the pending offset.
																this.cameraX += _cameraX * dt * CameraControllerGameAware.this.game.getDisplayMetrics().density / CameraControllerGameAware.this.gameCamera.getZoomFactor();
															} else {
																this.cameraX = 0;
															}

															if (_cameraY != 0) {
																this.cameraY += _cameraY * dt * CameraControllerGameAware.this.game.getDisplayMetrics().density / CameraControllerGameAware.this.gameCamera.getZoomFactor();
															} else {
																this.cameraY = 0;
															}

															if (Math.abs(this.cameraX) > 1) {
																// The camera and the dragged piece move by the same
																// amount, so the piece stays under the finger while
																// the view scrolls. The offset is then reset.
																CameraControllerGameAware.this.gameCamera.offsetCenter(this.cameraX, 0, false);
																CameraControllerGameAware.this.getSelectedPiece().setPosition(
																	CameraControllerGameAware.this.getSelectedPiece().getX() + this.cameraX,
																	CameraControllerGameAware.this.getSelectedPiece().getY());
																this.cameraX = 0;
															}

															if (Math.abs(this.cameraY) > 1) {
																CameraControllerGameAware.this.gameCamera.offsetCenter(0, this.cameraY, false);
																CameraControllerGameAware.this.getSelectedPiece().setPosition(
																	CameraControllerGameAware.this.getSelectedPiece().getX(),
																	CameraControllerGameAware.this.getSelectedPiece().getY() + this.cameraY);
																this.cameraY = 0;
															}

														} else {
															// Ocultar las flechitas.
															try {
																// Before setGameScene or after free the arrows are
																// null. The resulting NullPointerException is caught
																// and ignored here.
																CameraControllerGameAware.this.arrowLeft.setVisible(false);
																CameraControllerGameAware.this.arrowRight.setVisible(false);
																CameraControllerGameAware.this.arrowTop.setVisible(false);
																CameraControllerGameAware.this.arrowBottom.setVisible(false);
															} catch (Exception err) {
															}
														}
													}
												};

	@Override
	public void onScroll(ScrollDetector pScrollDetector, TouchEvent pTouchEvent, float pDistanceX, float pDistanceY) {
		// Dividing by zoom times density turns a finger distance into scene units. For example, at
		// zoom 2 and density 1.5, a 30 pixel drag moves the camera 10 units. The sign is flipped
		// so the content follows the finger.
		float factor = this.gameCamera.getZoomFactor() * this.game.getDisplayMetrics().density;

		// Rotations of 90 and -90 swap and negate the axes. Any other rotation value except 0
		// leaves the camera unmoved.
		switch ((int) this.gameCamera.getRotation()) {
			case 0:
				this.gameCamera.offsetCenter(-pDistanceX / factor, -pDistanceY / factor);
				break;
			case 90:
				this.gameCamera.offsetCenter(-pDistanceY / factor, pDistanceX / factor);
				break;
			case -90:
				this.gameCamera.offsetCenter(pDistanceY / factor, -pDistanceX / factor);
				break;
		}
	}

	@Override
	public void bgTouchRectangleTouched(Rectangle rectangle, TouchEvent event, float pTouchAreaLocalX,
			float pTouchAreaLocalY) {
		if (this.gestureDetector == null) {

			this.gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
				private Sound	soundZoomIn		= GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_ZOOMIN);
				private Sound	soundZoomOut	= GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_ZOOMOUT);

				@Override
				public boolean onDoubleTap(MotionEvent e) {

					// Exact comparisons make the zoom cycle MIN, then MED, then MAX, then back to
					// MIN. Any zoom matching neither MIN nor MED returns to MIN with the zoom-in
					// sound.
					if (CameraControllerGameAware.this.gameCamera.getZoomFactor() == PuzzleGameActivity.MIN_ZOOMFACTOR) {
						CameraControllerGameAware.this.gameCamera.setZoomFactor(PuzzleGameActivity.MED_ZOOMFACTOR, true);
						this.soundZoomOut.play();
					} else if (CameraControllerGameAware.this.gameCamera.getZoomFactor() == PuzzleGameActivity.MED_ZOOMFACTOR) {
						CameraControllerGameAware.this.gameCamera.setZoomFactor(PuzzleGameActivity.MAX_ZOOMFACTOR, true);
						this.soundZoomOut.play();
					} else {
						CameraControllerGameAware.this.gameCamera.setZoomFactor(PuzzleGameActivity.MIN_ZOOMFACTOR, true);
						this.soundZoomIn.play();
					}

					// Centres on the scene coordinates of the latest background touch, not on the
					// MotionEvent e.
					CameraControllerGameAware.this.gameCamera.setCenter(CameraControllerGameAware.this.lastBgTouchX,
							CameraControllerGameAware.this.lastBgTouchY, true);

					return true;
				}

			});
		}

		// This is stored before the gesture detector sees the event, so a double tap detected on
		// this touch centres on this touch's position.
		this.lastBgTouchX = event.getX();
		this.lastBgTouchY = event.getY();
		// The same event goes to the gesture detector, then the scroll detector, then the base
		// class, in that order.
		this.gestureDetector.onTouchEvent(event.getMotionEvent());
		this.scrollDetector.onTouchEvent(event);
		super.bgTouchRectangleTouched(rectangle, event, pTouchAreaLocalX, pTouchAreaLocalY);
	}

	@Override
	public void free() {
		// The work is deferred to the update thread. The runnable captures the scene and the four
		// arrows now, because the fields are cleared below before it runs.
		this.game.runOnUpdateThread(new Runnable() {
			final Scene						lastScene	= CameraControllerGameAware.this.gameScene;
			final RectangularShape[]	resources	= { CameraControllerGameAware.this.arrowLeft, CameraControllerGameAware.this.arrowTop,
															CameraControllerGameAware.this.arrowRight, CameraControllerGameAware.this.arrowBottom };

			@Override
			public void run() {
				if (this.lastScene != null) {
					this.lastScene.unregisterUpdateHandler(CameraControllerGameAware.this.cameraMoverByPiece);
				}

				// All four arrows are created together in createArrows, so checking the first one
				// is enough to know whether any buffers exist.
				if (this.resources[0] != null) {
					for (RectangularShape resource : this.resources) {
						BufferObjectManager.getActiveInstance().unloadBufferObject(resource.getVertexBuffer());
					}
				}
			}
		});

		this.arrowLeft = null;
		this.arrowTop = null;
		this.arrowRight = null;
		this.arrowBottom = null;

		// The base class is freed last, after this class has queued its own cleanup.
		super.free();
	}
}
