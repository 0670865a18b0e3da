// Stand-in for the AndEngine GLES1 engine: entity tree, transforms, update handlers and modifiers, no rendering.
package org.anddev.andengine.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.engine.handler.UpdateHandlerList;
import org.anddev.andengine.entity.modifier.EntityModifierList;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.util.SmartList;
import org.anddev.andengine.util.Transformation;

public class Entity implements IEntity {
	private static final Comparator<IEntity> Z_INDEX_COMPARATOR = new Comparator<IEntity>() {
		@Override
		public int compare(final IEntity pA, final IEntity pB) {
			final int a = pA.getZIndex();
			final int b = pB.getZIndex();
			return a < b ? -1 : (a == b ? 0 : 1);
		}
	};

	protected boolean mVisible = true;
	protected boolean mChildrenVisible = true;
	protected int mZIndex = 0;
	private IEntity mParent;
	protected SmartList<IEntity> mChildren = new SmartList<IEntity>();
	private EntityModifierList mEntityModifiers;
	private UpdateHandlerList mUpdateHandlers;

	protected float mX;
	protected float mY;
	protected float mRotation = 0;
	protected float mRotationCenterX = 0;
	protected float mRotationCenterY = 0;
	protected float mScaleX = 1;
	protected float mScaleY = 1;
	protected float mScaleCenterX = 0;
	protected float mScaleCenterY = 0;
	protected float mRed = 1;
	protected float mGreen = 1;
	protected float mBlue = 1;
	protected float mAlpha = 1;
	private Object mUserData;

	public Entity() {
		this(0, 0);
	}

	public Entity(final float pX, final float pY) {
		mX = pX;
		mY = pY;
		mEntityModifiers = new EntityModifierList(this);
		mUpdateHandlers = new UpdateHandlerList();
	}

	// Visibility, z-index, user data

	public boolean isVisible() { return mVisible; }
	public void setVisible(final boolean pVisible) { mVisible = pVisible; }
	public boolean isChildrenVisible() { return mChildrenVisible; }
	public void setChildrenVisible(final boolean pChildrenVisible) { mChildrenVisible = pChildrenVisible; }
	public int getZIndex() { return mZIndex; }
	public void setZIndex(final int pZIndex) { mZIndex = pZIndex; }
	public Object getUserData() { return mUserData; }
	public void setUserData(final Object pUserData) { mUserData = pUserData; }

	// Tree

	public boolean hasParent() { return mParent != null; }
	public IEntity getParent() { return mParent; }
	public void setParent(final IEntity pParent) { mParent = pParent; }
	public void onAttached() { }
	public void onDetached() { }

	public int getChildCount() {
		return mChildren.size();
	}

	/**
	 * An index out of range gives null in this stub, and so do getFirstChild and getLastChild on
	 * an entity with no children. The library's list lookup throws instead.
	 */
	public IEntity getChild(final int pIndex) {
		synchronized (mChildren) {
			return pIndex >= 0 && pIndex < mChildren.size() ? mChildren.get(pIndex) : null;
		}
	}

	public IEntity getFirstChild() {
		return getChild(0);
	}

	public IEntity getLastChild() {
		return getChild(mChildren.size() - 1);
	}

	public void attachChild(final IEntity pEntity) throws IllegalStateException {
		if (pEntity.hasParent()) {
			throw new IllegalStateException("pEntity already has a parent!");
		}
		synchronized (mChildren) {
			mChildren.add(pEntity);
		}
		pEntity.setParent(this);
		pEntity.onAttached();
	}

	public boolean detachChild(final IEntity pEntity) {
		final boolean removed;
		synchronized (mChildren) {
			removed = mChildren.remove(pEntity);
		}
		if (removed) {
			pEntity.setParent(null);
			pEntity.onDetached();
		}
		return removed;
	}

	public boolean detachSelf() {
		final IEntity parent = mParent;
		return parent != null && parent.detachChild(this);
	}

	public void detachChildren() {
		final IEntity[] children;
		synchronized (mChildren) {
			children = mChildren.toArray(new IEntity[mChildren.size()]);
			mChildren.clear();
		}
		for (final IEntity child : children) {
			child.setParent(null);
			child.onDetached();
		}
	}

	/** Stable ascending sort on the z-index. */
	public void sortChildren() {
		synchronized (mChildren) {
			Collections.sort(mChildren, Z_INDEX_COMPARATOR);
		}
	}

	// Position, rotation, scale

	public float getX() { return mX; }
	public float getY() { return mY; }

	public void setPosition(final float pX, final float pY) {
		mX = pX;
		mY = pY;
	}

	public void setPosition(final IEntity pOther) {
		setPosition(pOther.getX(), pOther.getY());
	}

	public float getRotation() { return mRotation; }
	public void setRotation(final float pRotation) { mRotation = pRotation; }
	public float getRotationCenterX() { return mRotationCenterX; }
	public float getRotationCenterY() { return mRotationCenterY; }
	public void setRotationCenterX(final float pRotationCenterX) { mRotationCenterX = pRotationCenterX; }
	public void setRotationCenterY(final float pRotationCenterY) { mRotationCenterY = pRotationCenterY; }

	public void setRotationCenter(final float pRotationCenterX, final float pRotationCenterY) {
		mRotationCenterX = pRotationCenterX;
		mRotationCenterY = pRotationCenterY;
	}

	public float getScaleX() { return mScaleX; }
	public float getScaleY() { return mScaleY; }
	public void setScaleX(final float pScaleX) { mScaleX = pScaleX; }
	public void setScaleY(final float pScaleY) { mScaleY = pScaleY; }

	public void setScale(final float pScale) {
		mScaleX = pScale;
		mScaleY = pScale;
	}

	public void setScale(final float pScaleX, final float pScaleY) {
		mScaleX = pScaleX;
		mScaleY = pScaleY;
	}

	public boolean isScaled() {
		return mScaleX != 1 || mScaleY != 1;
	}

	public float getScaleCenterX() { return mScaleCenterX; }
	public float getScaleCenterY() { return mScaleCenterY; }
	public void setScaleCenterX(final float pScaleCenterX) { mScaleCenterX = pScaleCenterX; }
	public void setScaleCenterY(final float pScaleCenterY) { mScaleCenterY = pScaleCenterY; }

	public void setScaleCenter(final float pScaleCenterX, final float pScaleCenterY) {
		mScaleCenterX = pScaleCenterX;
		mScaleCenterY = pScaleCenterY;
	}

	// Colour

	public float getRed() { return mRed; }
	public float getGreen() { return mGreen; }
	public float getBlue() { return mBlue; }
	public float getAlpha() { return mAlpha; }
	public void setAlpha(final float pAlpha) { mAlpha = pAlpha; }

	public void setColor(final float pRed, final float pGreen, final float pBlue) {
		mRed = pRed;
		mGreen = pGreen;
		mBlue = pBlue;
	}

	public void setColor(final float pRed, final float pGreen, final float pBlue, final float pAlpha) {
		mRed = pRed;
		mGreen = pGreen;
		mBlue = pBlue;
		mAlpha = pAlpha;
	}

	// Modifiers and update handlers

	public void registerEntityModifier(final IEntityModifier pEntityModifier) {
		synchronized (mEntityModifiers) {
			mEntityModifiers.add(pEntityModifier);
		}
	}

	public boolean unregisterEntityModifier(final IEntityModifier pEntityModifier) {
		synchronized (mEntityModifiers) {
			return mEntityModifiers.remove(pEntityModifier);
		}
	}

	public void clearEntityModifiers() {
		synchronized (mEntityModifiers) {
			mEntityModifiers.clear();
		}
	}

	public void registerUpdateHandler(final IUpdateHandler pUpdateHandler) {
		synchronized (mUpdateHandlers) {
			mUpdateHandlers.add(pUpdateHandler);
		}
	}

	public boolean unregisterUpdateHandler(final IUpdateHandler pUpdateHandler) {
		synchronized (mUpdateHandlers) {
			return mUpdateHandlers.remove(pUpdateHandler);
		}
	}

	public void clearUpdateHandlers() {
		synchronized (mUpdateHandlers) {
			mUpdateHandlers.clear();
		}
	}

	// Update

	public void onUpdate(final float pSecondsElapsed) {
		// This stub always runs the managed update. The library's entity skips it when set to
		// ignore updates.
		onManagedUpdate(pSecondsElapsed);
	}

	/**
	 * Runs modifiers, update handlers and children, whether visible or not. Each runs from a snapshot and
	 * is skipped if it was removed meanwhile, so callbacks may attach, detach and (un)register freely.
	 */
	protected void onManagedUpdate(final float pSecondsElapsed) {
		final IEntityModifier[] modifiers;
		synchronized (mEntityModifiers) {
			modifiers = mEntityModifiers.isEmpty() ? null : mEntityModifiers.toArray(new IEntityModifier[mEntityModifiers.size()]);
		}
		if (modifiers != null) {
			for (final IEntityModifier modifier : modifiers) {
				synchronized (mEntityModifiers) {
					if (!mEntityModifiers.contains(modifier)) {
						continue;
					}
				}
				modifier.onUpdate(pSecondsElapsed, this);
				if (modifier.isFinished() && modifier.isRemoveWhenFinished()) {
					synchronized (mEntityModifiers) {
						mEntityModifiers.remove(modifier);
					}
				}
			}
		}

		final IUpdateHandler[] handlers;
		synchronized (mUpdateHandlers) {
			handlers = mUpdateHandlers.isEmpty() ? null : mUpdateHandlers.toArray(new IUpdateHandler[mUpdateHandlers.size()]);
		}
		if (handlers != null) {
			for (final IUpdateHandler handler : handlers) {
				synchronized (mUpdateHandlers) {
					if (!mUpdateHandlers.contains(handler)) {
						continue;
					}
				}
				handler.onUpdate(pSecondsElapsed);
			}
		}

		final IEntity[] children;
		synchronized (mChildren) {
			children = mChildren.isEmpty() ? null : mChildren.toArray(new IEntity[mChildren.size()]);
		}
		if (children != null) {
			for (final IEntity child : children) {
				if (child.getParent() == this) {
					child.onUpdate(pSecondsElapsed);
				}
			}
		}
	}

	/** Back to the initial look (visible, no rotation, scale 1, white), modifiers reset; children too. */
	public void reset() {
		mVisible = true;
		mChildrenVisible = true;
		mRotation = 0;
		mScaleX = 1;
		mScaleY = 1;
		mRed = 1;
		mGreen = 1;
		mBlue = 1;
		mAlpha = 1;
		final IEntityModifier[] modifiers;
		synchronized (mEntityModifiers) {
			modifiers = mEntityModifiers.toArray(new IEntityModifier[mEntityModifiers.size()]);
		}
		for (final IEntityModifier modifier : modifiers) {
			modifier.reset();
		}
		final IEntity[] children;
		synchronized (mChildren) {
			children = mChildren.toArray(new IEntity[mChildren.size()]);
		}
		for (final IEntity child : children) {
			child.reset();
		}
	}

	// Transformations, computed on demand

	/** Local point -> scale about the scale centre -> rotate about the rotation centre -> translate. */
	public Transformation getLocalToParentTransformation() {
		final Transformation t = new Transformation();
		if (mScaleX != 1 || mScaleY != 1) {
			t.postTranslate(-mScaleCenterX, -mScaleCenterY);
			t.postScale(mScaleX, mScaleY);
			t.postTranslate(mScaleCenterX, mScaleCenterY);
		}
		if (mRotation != 0) {
			t.postTranslate(-mRotationCenterX, -mRotationCenterY);
			t.postRotate(mRotation);
			t.postTranslate(mRotationCenterX, mRotationCenterY);
		}
		t.postTranslate(mX, mY);
		return t;
	}

	public Transformation getParentToLocalTransformation() {
		return getLocalToParentTransformation().invert();
	}

	/**
	 * This stub builds a new Transformation on every call, so a caller may keep it. The library
	 * reuses one object per entity and overwrites it on the next call.
	 */
	public Transformation getLocalToSceneTransformation() {
		final Transformation t = getLocalToParentTransformation();
		IEntity parent = getParent();
		while (parent != null) {
			t.postConcat(parent.getLocalToParentTransformation());
			parent = parent.getParent();
		}
		return t;
	}

	public Transformation getSceneToLocalTransformation() {
		return getLocalToSceneTransformation().invert();
	}

	/**
	 * This stub returns a new array on each call. The library fills and returns one shared
	 * two-element array, so its result is overwritten by the next conversion.
	 */
	public float[] convertLocalToSceneCoordinates(final float pX, final float pY) {
		final float[] xy = { pX, pY };
		getLocalToSceneTransformation().transform(xy);
		return xy;
	}

	public float[] convertLocalToSceneCoordinates(final float[] pCoordinates) {
		return convertLocalToSceneCoordinates(pCoordinates[0], pCoordinates[1]);
	}

	public float[] convertSceneToLocalCoordinates(final float pX, final float pY) {
		final float[] xy = { pX, pY };
		getSceneToLocalTransformation().transform(xy);
		return xy;
	}

	public float[] convertSceneToLocalCoordinates(final float[] pCoordinates) {
		return convertSceneToLocalCoordinates(pCoordinates[0], pCoordinates[1]);
	}

	// Draw hooks: the stand-in draws nothing, but the chain is kept for the project's overrides.

	public void onDraw(final GL10 pGL, final Camera pCamera) {
		if (mVisible) {
			onManagedDraw(pGL, pCamera);
		}
	}

	/**
	 * The library wraps these three steps in glPushMatrix and glPopMatrix so that a child's
	 * transform does not leak to its siblings; this stub makes no GL calls.
	 */
	protected void onManagedDraw(final GL10 pGL, final Camera pCamera) {
		onApplyTransformations(pGL);
		doDraw(pGL, pCamera);
		onDrawChildren(pGL, pCamera);
	}

	protected void onDrawChildren(final GL10 pGL, final Camera pCamera) {
		if (mChildrenVisible) {
			onManagedDrawChildren(pGL, pCamera);
		}
	}

	protected void onManagedDrawChildren(final GL10 pGL, final Camera pCamera) {
		final IEntity[] children;
		synchronized (mChildren) {
			children = mChildren.toArray(new IEntity[mChildren.size()]);
		}
		for (final IEntity child : children) {
			child.onDraw(pGL, pCamera);
		}
	}

	protected void doDraw(final GL10 pGL, final Camera pCamera) {
	}

	protected void onApplyTransformations(final GL10 pGL) {
		applyTranslation(pGL);
		applyRotation(pGL);
		applyScale(pGL);
	}

	/**
	 * Empty here; the library translates by the position with glTranslatef. Its applyRotation and
	 * applyScale turn and scale about their centres with glRotatef and glScalef when rotation or
	 * scale differ from the identity.
	 */
	protected void applyTranslation(final GL10 pGL) {
	}

	protected void applyRotation(final GL10 pGL) {
	}

	protected void applyScale(final GL10 pGL) {
	}
}
