/*
 * Horizontal strip of tiled-sprite selectors laid side by side from x = 0; the strip widens to fit
 * them and swipes drag it sideways within left and right limits. A selector is one of three kinds:
 * OPTION toggles between tiles 0 and 1, BUTTON shows tile 1 while pressed, and MULTIPLE cycles
 * through all its tiles. Clicks go to the selector's listener. Sets of selectors can be stored
 * with createGroup and swapped with setGroup, which fades the old set out and the new one in.
 * Visibility changes can also be animated as fades and an optional scale-in.
 */
package com.zenberix.aeexp.component;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zenberix.aeexp.component.button.BaseSelector;
import com.zenberix.aeexp.modifier.AppearModifier;
import com.zenberix.aeexp.modifier.DisappearModifier;
import com.zenberix.aeexp.utils.EntityUtils;
import com.zenberix.aeexp.utils.IToFreeObject;
import com.zenberix.aeexp.utils.IUpdatableObject;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.modifier.IModifier;

public class OptionPanelEx extends Rectangle implements IToFreeObject, IUpdatableObject {

	/**
	 * Callback that a selector's update() hands the selector to.
	 */
	public interface IUpdatableSelector {
		public void update(BaseSelector baseSelector);
	}

	private enum SelectorType {
		OPTION, BUTTON, MULTIPLE
	}

	/**
	 * Constructing a Selector is what adds it: it is placed at nextSelectorPos and centered
	 * vertically, appended to the current list and attached as a child, and the panel grows to
	 * fit.
	 */
	private class Selector extends BaseSelector implements IUpdatableObject {

		private final int multipleCount;
		private SelectorType type;
		private IUpdatableSelector onUpdate;

		private Selector(TiledTextureRegion pTiledTextureRegion,
				SelectorType type, BaseSelector.IOnClickListener pOnClickListener,
				IUpdatableSelector onUpdate) {
			super(0, 0, pTiledTextureRegion);
			// Tile count is the cycle length for MULTIPLE selectors.
			this.multipleCount = pTiledTextureRegion.getTileCount();
			this.onUpdate = onUpdate;
			setOnClickListener(pOnClickListener);
			this.type = type;
			this.setPosition(nextSelectorPos,
					(OptionPanelEx.this.getHeight() - this.getHeight()) / 2);

			nextSelectorPos += this.getWidth();
			selectors.add(this);
			OptionPanelEx.this.attachChild(this);
			// The panel only grows here; clear and setGroup shrink it back to its starting width.
			if (nextSelectorPos > OptionPanelEx.this.getWidth()) {
				OptionPanelEx.this.setWidth(nextSelectorPos);
			}
		}

		@Override
		public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
				final float pTouchAreaLocalX, final float pTouchAreaLocalY) {

			boolean res = false;

			// Touches are ignored while the selector is hidden, while its parent is hidden, or
			// while EntityUtils.isBeingAnimated reports the panel as animated.
			if (this.isVisible()
					&& !(this.hasParent() && !this.getParent().isVisible())
					&& !EntityUtils.isBeingAnimated(OptionPanelEx.this)) {

				// The detector is created on first touch and stored in the panel's gestureDetector
				// field.
				if (gestureDetector == null) {
					gestureDetector = new GestureDetector(
							new GestureDetector.SimpleOnGestureListener() {
								@Override
								public boolean onScroll(MotionEvent e1,
										MotionEvent e2, float distanceX,
										float distanceY) {
									float dTemp;
									// With the camera turned by 90 or -90 degrees the screen axes
									// are swapped, so the distances are remapped to scene axes: at
									// 90, a screen distanceY of 10 becomes distanceX 10.
									switch ((int) engine.getCamera()
											.getRotation()) {
									case 90:
										dTemp = distanceX;
										distanceX = distanceY;
										distanceY = -dTemp;
										break;
									case -90:
										dTemp = distanceX;
										distanceX = -distanceY;
										distanceY = dTemp;
										break;
									}

									// GestureDetector gives distanceX as the previous position
									// minus the current one, so subtracting it moves the panel
									// with the finger. setPosition drops moves past the limits.
									OptionPanelEx.this.setPosition(
											OptionPanelEx.this.getX()
													- distanceX,
											OptionPanelEx.this.getY());
									// A drag that began on a button clears its pressed tile.
									if (type.equals(SelectorType.BUTTON)) {
										Selector.this.setCurrentTileIndex(0);
									}
									return super.onScroll(e1, e2, distanceX,
											distanceY);
								}

								@Override
								public boolean onSingleTapUp(MotionEvent e) {
									if (type.equals(SelectorType.MULTIPLE)) {
										// Wraps around: with 3 tiles, index 2 goes back to 0.
										Selector.this
												.setCurrentTileIndex((Selector.this
														.getCurrentTileIndex() + 1)
														% multipleCount);
										soundTapIn.play();
									}

									if (type.equals(SelectorType.OPTION)) {
										if (Selector.this.getCurrentTileIndex() == 0) {
											Selector.this
													.setCurrentTileIndex(1);
											soundTapIn.play();
										} else {
											Selector.this
													.setCurrentTileIndex(0);
											soundTapOut.play();
										}
									}

									// The listener runs after OPTION and MULTIPLE have updated
									// their tile, so it sees the new state.
									if (Selector.this.getOnClickListener() != null) {
										Selector.this.getOnClickListener()
												.onClick(Selector.this);
									}

									// Buttons play their sound and return to tile 0 only after the
									// listener has run.
									if (type.equals(SelectorType.BUTTON)) {
										soundTapOut.play();
										Selector.this.setCurrentTileIndex(0);
									}

									return super.onSingleTapUp(e);
								}

								@Override
								public boolean onDown(MotionEvent e) {
									// The pressed tile shows from the moment the finger goes down.
									if (type.equals(SelectorType.BUTTON)) {
										Selector.this.setCurrentTileIndex(1);
									}
									return super.onDown(e);
								}
							});
				}

				gestureDetector.onTouchEvent(pSceneTouchEvent.getMotionEvent());
				// Lifting the finger always clears a button's pressed tile, also after a long press.
				if (type.equals(SelectorType.BUTTON) && pSceneTouchEvent.isActionUp())
					Selector.this.setCurrentTileIndex(0);
				// True only when the selector accepted the touch under the conditions above.
				res = true;
			}
			return res;
		}

		@Override
		public void update() {
			// A null callback makes update do nothing.
			if (onUpdate != null) {
				onUpdate.update(this);
			}
		}

	}

	// ===========================================================
	// Constants
	// ===========================================================

	private static final float PAUSE_ANIMATION_DURATION = 0.5f;

	// ===========================================================
	// Fields
	// ===========================================================
	private boolean mAnimateWhenVisibleCalled;
	private boolean mScaleWhenVisibleCalled;
	/**
	 * Its camera rotation decides the swipe axis mapping, and its update thread runs the deferred
	 * detaches.
	 */
	private Engine engine;
	/**
	 * Width restored by clear and setGroup before selectors are laid out again.
	 */
	private float minimumWidth;
	/**
	 * Running x for the next selector, which equals the total width of the current selectors.
	 */
	private float nextSelectorPos;

	/**
	 * Current set of selectors; new selectors join this list.
	 */
	private List<Selector> selectors;
	/**
	 * Holds the list objects themselves, so selectors added to a stored list later also belong to
	 * its group.
	 */
	private List<List<Selector>> groups;
	private GestureDetector gestureDetector;
	/**
	 * Zero until setLimits is called.
	 */
	private float mLeftLimit;
	private float mRightLimit;

	private Sound soundTapIn;
	private Sound soundTapOut;

	// ===========================================================
	// Constructors
	// ===========================================================

	public OptionPanelEx(float pX, float pY, final float pWidth,
			final float pHeight, Engine engine, Sound... sounds) {
		super(pX, pY, pWidth, pHeight);
		this.engine = engine;
		minimumWidth = pWidth;

		selectors = new ArrayList<Selector>();
		groups = new ArrayList<List<Selector>>();

		// At least two sounds are needed: the first plays on tap-in and the second on tap-out.
		// Fewer throw ArrayIndexOutOfBoundsException.
		this.soundTapIn = sounds[0];
		this.soundTapOut = sounds[1];
	}

	@Override
	public void setPosition(float pX, float pY) {
		// A move is accepted only if the left edge stays left of mLeftLimit + 1 and the right edge
		// right of mRightLimit - 1; otherwise it is dropped whole, Y included. With limits 0..480
		// and width 800, x from -320 to just under 1 passes, while -330 leaves the right edge at
		// 470 and is refused.
		if (((mLeftLimit - pX) > -1)
				&& (((this.getWidthScaled() + pX) - mRightLimit) > -1)) {
			super.setPosition(pX, pY);
		}
	}

	/**
	 * Each add method builds a Selector, which attaches itself; the onUpdate callback is optional.
	 */
	public BaseSelector addOption(TiledTextureRegion pTiledTextureRegion,
			BaseSelector.IOnClickListener pOnClickListener) {
		return new Selector(pTiledTextureRegion, SelectorType.OPTION,
				pOnClickListener, null);
	}

	public BaseSelector addOption(TiledTextureRegion pTiledTextureRegion,
			BaseSelector.IOnClickListener pOnClickListener, IUpdatableSelector onUpdate) {
		return new Selector(pTiledTextureRegion, SelectorType.OPTION,
				pOnClickListener, onUpdate);
	}

	public BaseSelector addButton(TiledTextureRegion pTiledTextureRegion,
			BaseSelector.IOnClickListener pOnClickListener) {
		return new Selector(pTiledTextureRegion, SelectorType.BUTTON,
				pOnClickListener, null);
	}

	public BaseSelector addButton(TiledTextureRegion pTiledTextureRegion,
			BaseSelector.IOnClickListener pOnClickListener, IUpdatableSelector onUpdate) {
		return new Selector(pTiledTextureRegion, SelectorType.BUTTON,
				pOnClickListener, onUpdate);
	}

	public BaseSelector addMultiple(TiledTextureRegion pTiledTextureRegion,
			BaseSelector.IOnClickListener pOnClickListener) {
		return new Selector(pTiledTextureRegion, SelectorType.MULTIPLE,
				pOnClickListener, null);
	}

	public BaseSelector addMultiple(TiledTextureRegion pTiledTextureRegion,
			BaseSelector.IOnClickListener pOnClickListener, IUpdatableSelector onUpdate) {
		return new Selector(pTiledTextureRegion, SelectorType.MULTIPLE,
				pOnClickListener, onUpdate);
	}

	/**
	 * Stores the current list as a group and returns its index. The usual order is: add selectors,
	 * createGroup, clear, then add the next set, since clear starts a new list and leaves the
	 * stored one alone. Calling twice without clear stores the same list twice and returns the
	 * first index.
	 */
	public int createGroup() {
		groups.add(selectors);
		return groups.indexOf(selectors);
	}

	public void clear() {
		// Selectors are detached, but their list stays in groups if one was created from it.
		this.nextSelectorPos = 0;
		for (Selector selector : selectors) {
			selector.detachSelf();
		}
		selectors = new ArrayList<Selector>();
		this.setWidth(minimumWidth);
	}

	public void setGroup(int groupID) {

		final IEntity pItem = this;
		float pDuration;
		// A hidden panel switches without animation.
		if (isVisible()) {
			pDuration = 0.3f;
		} else {
			pDuration = 0f;
		}

		// Registers a delay on the panel for the length of the switch; selectors skip touches
		// while EntityUtils.isBeingAnimated reports the panel as animated.
		IEntityModifier forAnimationTesting = new DelayModifier(pDuration);
		forAnimationTesting.setRemoveWhenFinished(true);
		pItem.registerEntityModifier(forAnimationTesting);

		// Old selectors fade out, then are detached on the update thread and made visible again so
		// they show when their group comes back.
		for (final Selector selector : selectors) {
			IEntityModifier disappear = new DisappearModifier(pDuration);
			disappear.setRemoveWhenFinished(true);
			selector.registerEntityModifier(disappear);
			disappear
					.addModifierListener(new IModifier.IModifierListener<IEntity>() {
						@Override
						public void onModifierStarted(
								IModifier<IEntity> pModifier, IEntity pItem) {

						}

						@Override
						public void onModifierFinished(
								IModifier<IEntity> pModifier,
								final IEntity pItem) {
							engine.runOnUpdateThread(new Runnable() {
								@Override
								public void run() {
									pItem.detachSelf();
									pItem.setVisible(true);
								}
							});
						}
					});
			// If the panel is hidden, the outgoing selectors are hidden at once.
			selector.setVisible(this.mVisible);
		}

		// groupID must be an index returned by createGroup; any other value throws
		// IndexOutOfBoundsException.
		selectors = groups.get(groupID);

		nextSelectorPos = 0;
		this.setWidth(minimumWidth);
		// New selectors are laid out from x = 0, attached, and kept hidden until their appear
		// modifier starts.
		for (Selector selector : selectors) {
			selector.setPosition(nextSelectorPos,
					(OptionPanelEx.this.getHeight() - selector.getHeight()) / 2);
			nextSelectorPos += selector.getWidth();
			attachChild(selector);
			selector.setVisible(false);

			IEntityModifier appear = new AppearModifier(pDuration);
			appear.setRemoveWhenFinished(true);
			selector.registerEntityModifier(appear);
			appear
					.addModifierListener(new IModifier.IModifierListener<IEntity>() {
						@Override
						public void onModifierStarted(
								IModifier<IEntity> pModifier, IEntity pItem) {
							pItem.setVisible(true);
						}

						@Override
						public void onModifierFinished(
								IModifier<IEntity> pModifier, IEntity pItem) {

						}
					});
		}
		if (nextSelectorPos > OptionPanelEx.this.getWidth()) {
			OptionPanelEx.this.setWidth(nextSelectorPos);
		}

		// Moves back to the left limit, then setLimits centers the selectors if they fit between
		// the limits.
		setPosition(mLeftLimit, this.getY());
		setLimits(mLeftLimit, mRightLimit);
	}

	/**
	 * Returns -1 when the current list was never stored, for example after clear.
	 */
	public int getCurrentGroupID() {
		return groups.indexOf(selectors);
	}

	@Override
	public void free() {
		// With groups, every grouped selector is covered, including those of groups not shown;
		// without groups, only the current ones.
		if (!groups.isEmpty()) {
			for (List<Selector> group : groups) {
				for (Selector selector : group) {
					BufferObjectManager.getActiveInstance()
							.unloadBufferObject(selector.getVertexBuffer());
				}
			}
		} else {
			for (Selector selector : selectors) {
				BufferObjectManager.getActiveInstance().unloadBufferObject(
						selector.getVertexBuffer());
			}
		}

		BufferObjectManager.getActiveInstance().unloadBufferObject(
				this.getVertexBuffer());
	}

	@Override
	public void update() {
		// Same coverage as free: all grouped selectors, or the current list when there are no
		// groups.
		if (!groups.isEmpty()) {
			for (List<Selector> group : groups) {
				for (Selector selector : group) {
					selector.update();
				}
			}
		} else {
			for (Selector selector : selectors) {
				selector.update();
			}
		}
	}

	/**
	 * Only the selectors in the current list at the time of the call are registered.
	 */
	public void registerSelectorsOn(Scene scene) {
		scene.registerTouchArea(this);
		for (Selector selector : selectors) {
			scene.registerTouchArea(selector);
		}
	}

	public void unregisterSelectorsOn(Scene scene) {
		scene.unregisterTouchArea(this);
		for (Selector selector : selectors) {
			scene.unregisterTouchArea(selector);
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================

	@Override
	public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
			final float pTouchAreaLocalX, final float pTouchAreaLocalY) {

		boolean res = false;

		// The panel's own handler only scrolls. It uses the same visibility test as the selectors
		// but without the animation check.
		if (this.isVisible() && !(this.hasParent() && !this.getParent().isVisible())) {

			if (gestureDetector == null) {
				gestureDetector = new GestureDetector(
						new GestureDetector.SimpleOnGestureListener() {
							@Override
							public boolean onScroll(MotionEvent e1,
									MotionEvent e2, float distanceX,
									float distanceY) {

								float dTemp;

								// Same ±90 degree axis remapping as in Selector.
								switch ((int) engine.getCamera().getRotation()) {
								case 90:
									dTemp = distanceX;
									distanceX = distanceY;
									distanceY = -dTemp;
									break;
								case -90:
									dTemp = distanceX;
									distanceX = -distanceY;
									distanceY = dTemp;
									break;
								}

								OptionPanelEx.this.setPosition(
										OptionPanelEx.this.getX() - distanceX,
										OptionPanelEx.this.getY());
								return super.onScroll(e1, e2, distanceX,
										distanceY);
							}
						});
			}

			gestureDetector.onTouchEvent(pSceneTouchEvent.getMotionEvent());
			res = true;
		}

		return res;
	}

	@Override
	public void setVisible(boolean pVisible) {
		// Without the animate flag this is a plain visibility change.
		if (isAnimateWhenVisibleCalled()) {

			final IEntity pItem = this;
			int childrens = getChildCount();
			for (int pIndex = 0; pIndex < childrens; pIndex++) {
				IEntity item = getChild(pIndex);
				// Each child fades in or out over the same 0.5 s.
				if (pVisible) {
					IEntityModifier fadeIn = new AppearModifier(
							PAUSE_ANIMATION_DURATION);
					fadeIn.setRemoveWhenFinished(true);
					item.registerEntityModifier(fadeIn);
				} else {
					IEntityModifier fadeOut = new DisappearModifier(
							PAUSE_ANIMATION_DURATION);
					fadeOut.setRemoveWhenFinished(true);
					item.registerEntityModifier(fadeOut);
				}
			}

			// Showing makes the panel visible at once, then fades its alpha from 0 to 0.5. With
			// the scale flag it also shrinks from twice its scale over 0.3 s.
			if (pVisible) {
				IEntityModifier fadeIn = new AlphaModifier(
						PAUSE_ANIMATION_DURATION, 0, 0.5f);
				fadeIn.setRemoveWhenFinished(true);
				pItem.registerEntityModifier(fadeIn);
				if (mScaleWhenVisibleCalled) {
					IEntityModifier scale = new ScaleModifier(
							PAUSE_ANIMATION_DURATION * 0.6f, this.mScaleX * 2,
							this.mScaleX);
					scale.setRemoveWhenFinished(true);
					pItem.registerEntityModifier(scale);
				}
				super.setVisible(pVisible);
			} else {
				// Hiding keeps the panel drawn during the 0.5-to-0 fade and hides it only when the
				// fade finishes.
				IEntityModifier fadeOut = new AlphaModifier(
						PAUSE_ANIMATION_DURATION, 0.5f, 0);
				fadeOut.setRemoveWhenFinished(true);
				pItem.registerEntityModifier(fadeOut);
				fadeOut
						.addModifierListener(new IModifier.IModifierListener<IEntity>() {

							@Override
							public void onModifierFinished(
									IModifier<IEntity> pModifier,
									final IEntity pItem) {
								setInvisible();
							}

							@Override
							public void onModifierStarted(
									IModifier<IEntity> pModifier,
									final IEntity pItem) {
							}
						});
			}

		} else {
			super.setVisible(pVisible);
		}
	}

	/**
	 * Calls the superclass directly, because this class's setVisible would start another fade-out
	 * instead of hiding the panel.
	 */
	private void setInvisible() {
		super.setVisible(false);
	}

	// ===========================================================
	// Setter & Getter
	// ===========================================================
	public void setAnimateWhenVisibleCalled(boolean mOnVisibleAnimate) {
		this.mAnimateWhenVisibleCalled = mOnVisibleAnimate;
	}

	public boolean isAnimateWhenVisibleCalled() {
		return mAnimateWhenVisibleCalled;
	}

	public void setScaleWhenVisibleCalled(boolean mScaleWhenVisibleCalled) {
		this.mScaleWhenVisibleCalled = mScaleWhenVisibleCalled;
	}

	public boolean isScaleWhenVisibleCalled() {
		return mScaleWhenVisibleCalled;
	}

	public float getLeftLimit() {
		return mLeftLimit;
	}

	public void setLimits(float leftLimit, float rightLimit) {
		mLeftLimit = leftLimit;
		mRightLimit = rightLimit;
		// If the limits are wider than the selectors, the selectors are centered within the panel
		// width: a 480-wide panel with 300 of selectors puts the first at x 90. Otherwise their
		// positions stay unchanged.
		if ((rightLimit - leftLimit) > nextSelectorPos) {
			float x = (this.getWidth() - nextSelectorPos) / 2;
			for (Selector selector : selectors) {
				selector.setPosition(x,
						(this.getHeight() - selector.getHeight()) / 2);
				x += selector.getWidth();
			}
		}
	}

	public float getRightLimit() {
		return mRightLimit;
	}

}
