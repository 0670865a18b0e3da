// Stand-in for the AndEngine GLES1 engine: scene with child scene, touch areas and background, no rendering.
package org.anddev.andengine.entity.scene;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.scene.background.ColorBackground;
import org.anddev.andengine.entity.scene.background.IBackground;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.util.SmartList;

public class Scene extends Entity {
	protected Scene mParentScene;
	protected Scene mChildScene;
	private boolean mChildSceneModalDraw;
	private boolean mChildSceneModalUpdate;
	private boolean mChildSceneModalTouch;

	protected SmartList<ITouchArea> mTouchAreas = new SmartList<ITouchArea>();
	private boolean mTouchAreaBindingEnabled = false;
	private boolean mOnAreaTouchTraversalBackToFront = true;
	private final HashMap<Integer, ITouchArea> mTouchAreaBindings = new HashMap<Integer, ITouchArea>();

	private IBackground mBackground = new ColorBackground(0, 0, 0);
	private boolean mBackgroundEnabled = true;
	private float mSecondsElapsedTotal;

	public Scene() {
	}

	public float getSecondsElapsedTotal() {
		return mSecondsElapsedTotal;
	}

	// Background

	public IBackground getBackground() { return mBackground; }
	public void setBackground(final IBackground pBackground) { mBackground = pBackground; }
	public boolean isBackgroundEnabled() { return mBackgroundEnabled; }
	public void setBackgroundEnabled(final boolean pEnabled) { mBackgroundEnabled = pEnabled; }

	// Child scene

	public Scene getParentScene() { return mParentScene; }
	public void setParentScene(final Scene pParentScene) { mParentScene = pParentScene; }
	public Scene getChildScene() { return mChildScene; }
	public boolean hasChildScene() { return mChildScene != null; }

	/** Not modal: the parent still updates, and gets touches the child scene does not take. */
	public void setChildScene(final Scene pChildScene) {
		setChildScene(pChildScene, false, false, false);
	}

	public void setChildScene(final Scene pChildScene, final boolean pModalDraw, final boolean pModalUpdate, final boolean pModalTouch) {
		if (pChildScene != null) {
			pChildScene.setParentScene(this);
		}
		mChildScene = pChildScene;
		mChildSceneModalDraw = pModalDraw;
		mChildSceneModalUpdate = pModalUpdate;
		mChildSceneModalTouch = pModalTouch;
	}

	public void clearChildScene() {
		mChildScene = null;
	}

	public void back() {
		clearChildScene();
		if (mParentScene != null) {
			mParentScene.clearChildScene();
			mParentScene = null;
		}
	}

	// Update

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		mSecondsElapsedTotal += pSecondsElapsed;
		final Scene childScene = mChildScene;
		if (childScene == null || !mChildSceneModalUpdate) {
			if (mBackground != null) {
				mBackground.onUpdate(pSecondsElapsed);
			}
			super.onManagedUpdate(pSecondsElapsed);
		}
		if (childScene != null) {
			childScene.onUpdate(pSecondsElapsed);
		}
	}

	@Override
	protected void onManagedDraw(final GL10 pGL, final Camera pCamera) {
		final Scene childScene = mChildScene;
		if (childScene == null || !mChildSceneModalDraw) {
			if (mBackgroundEnabled && mBackground != null) {
				mBackground.onDraw(pGL, pCamera);
			}
			super.onManagedDraw(pGL, pCamera);
		}
		if (childScene != null) {
			childScene.onDraw(pGL, pCamera);
		}
	}

	// Touch

	public void registerTouchArea(final ITouchArea pTouchArea) {
		synchronized (mTouchAreas) {
			mTouchAreas.add(pTouchArea);
		}
	}

	public boolean unregisterTouchArea(final ITouchArea pTouchArea) {
		synchronized (mTouchAreaBindings) {
			mTouchAreaBindings.values().remove(pTouchArea);
		}
		synchronized (mTouchAreas) {
			return mTouchAreas.remove(pTouchArea);
		}
	}

	public void clearTouchAreas() {
		synchronized (mTouchAreas) {
			mTouchAreas.clear();
		}
	}

	public SmartList<ITouchArea> getTouchAreas() {
		return mTouchAreas;
	}

	/** Front to back: the last registered area is tried first (by default the first registered is). */
	public void setOnAreaTouchTraversalFrontToBack() {
		mOnAreaTouchTraversalBackToFront = false;
	}

	public boolean isTouchAreaBindingEnabled() { return mTouchAreaBindingEnabled; }

	public void setTouchAreaBindingEnabled(final boolean pEnabled) {
		mTouchAreaBindingEnabled = pEnabled;
		if (!pEnabled) {
			synchronized (mTouchAreaBindings) {
				mTouchAreaBindings.clear();
			}
		}
	}

	/**
	 * A child scene gets the event first (a modal one keeps it). With binding enabled, the area that
	 * took the down gets the following events of that pointer. Otherwise areas are tried first
	 * registered first (back to front; last registered first after setOnAreaTouchTraversalFrontToBack):
	 * contains(x, y), then onAreaTouched with local coordinates, stopping at true.
	 */
	public boolean onSceneTouchEvent(final TouchEvent pSceneTouchEvent) {
		final Scene childScene = mChildScene;
		if (childScene != null) {
			if (childScene.onSceneTouchEvent(pSceneTouchEvent)) {
				return true;
			}
			if (mChildSceneModalTouch) {
				return false;
			}
		}

		final float x = pSceneTouchEvent.getX();
		final float y = pSceneTouchEvent.getY();
		final Integer pointerID = Integer.valueOf(pSceneTouchEvent.getPointerID());
		final boolean down = pSceneTouchEvent.isActionDown();
		final boolean ends = pSceneTouchEvent.isActionUp() || pSceneTouchEvent.isActionCancel();

		ITouchArea bound = null;
		if (mTouchAreaBindingEnabled && !down) {
			synchronized (mTouchAreaBindings) {
				bound = ends ? mTouchAreaBindings.remove(pointerID) : mTouchAreaBindings.get(pointerID);
			}
			if (bound != null) {
				final float[] local = bound.convertSceneToLocalCoordinates(x, y);
				if (bound.onAreaTouched(pSceneTouchEvent, local[0], local[1])) {
					return true;
				}
			}
		}

		final ITouchArea[] areas;
		synchronized (mTouchAreas) {
			areas = mTouchAreas.toArray(new ITouchArea[mTouchAreas.size()]);
		}
		for (int n = 0; n < areas.length; n++) {
			final ITouchArea area = areas[mOnAreaTouchTraversalBackToFront ? n : areas.length - 1 - n];
			if (area != bound && area.contains(x, y)) {
				final float[] local = area.convertSceneToLocalCoordinates(x, y);
				// The area is asked directly; unlike AndEngine, no IOnAreaTouchListener can be set
				// on this scene, so none is given the touch in the area's place.
				if (area.onAreaTouched(pSceneTouchEvent, local[0], local[1])) {
					if (mTouchAreaBindingEnabled && down) {
						synchronized (mTouchAreaBindings) {
							mTouchAreaBindings.put(pointerID, area);
						}
					}
					return true;
				}
			}
		}
		// AndEngine would next offer the event to the scene's own touch listener; this stub has no
		// such listener and reports the event as unhandled.
		return false;
	}

	public static interface ITouchArea {
		boolean contains(float pX, float pY);
		float[] convertSceneToLocalCoordinates(float pX, float pY);
		float[] convertLocalToSceneCoordinates(float pX, float pY);
		boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY);
	}

	public static interface IOnAreaTouchListener {
		boolean onAreaTouched(TouchEvent pSceneTouchEvent, ITouchArea pTouchArea, float pTouchAreaLocalX, float pTouchAreaLocalY);
	}
}
