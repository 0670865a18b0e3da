// Stand-in for the AndEngine GLES1 engine: entity interface, no rendering.
package org.anddev.andengine.entity;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.util.Transformation;

/**
 * Declares only part of AndEngine's IEntity. For example, the ignore-update flag (isIgnoreUpdate,
 * setIgnoreUpdate) is not declared here, so code that uses it against this stub will not compile.
 */
public interface IEntity extends IUpdateHandler {
	boolean isVisible();
	void setVisible(boolean pVisible);
	boolean isChildrenVisible();
	void setChildrenVisible(boolean pChildrenVisible);

	int getZIndex();
	void setZIndex(int pZIndex);

	boolean hasParent();
	IEntity getParent();
	void setParent(IEntity pParent);
	void onAttached();
	void onDetached();

	int getChildCount();
	IEntity getChild(int pIndex);
	IEntity getFirstChild();
	IEntity getLastChild();
	void attachChild(IEntity pEntity);
	boolean detachChild(IEntity pEntity);
	boolean detachSelf();
	void detachChildren();
	void sortChildren();

	float getX();
	float getY();
	void setPosition(float pX, float pY);
	void setPosition(IEntity pOther);

	float getRotation();
	void setRotation(float pRotation);
	float getRotationCenterX();
	float getRotationCenterY();
	void setRotationCenterX(float pRotationCenterX);
	void setRotationCenterY(float pRotationCenterY);
	void setRotationCenter(float pRotationCenterX, float pRotationCenterY);

	float getScaleX();
	float getScaleY();
	void setScale(float pScale);
	void setScale(float pScaleX, float pScaleY);
	void setScaleX(float pScaleX);
	void setScaleY(float pScaleY);
	float getScaleCenterX();
	float getScaleCenterY();
	void setScaleCenterX(float pScaleCenterX);
	void setScaleCenterY(float pScaleCenterY);
	void setScaleCenter(float pScaleCenterX, float pScaleCenterY);

	float getRed();
	float getGreen();
	float getBlue();
	float getAlpha();
	void setAlpha(float pAlpha);
	void setColor(float pRed, float pGreen, float pBlue);
	void setColor(float pRed, float pGreen, float pBlue, float pAlpha);

	Object getUserData();
	void setUserData(Object pUserData);

	void registerEntityModifier(IEntityModifier pEntityModifier);
	boolean unregisterEntityModifier(IEntityModifier pEntityModifier);
	void clearEntityModifiers();
	void registerUpdateHandler(IUpdateHandler pUpdateHandler);
	boolean unregisterUpdateHandler(IUpdateHandler pUpdateHandler);
	void clearUpdateHandlers();

	Transformation getLocalToParentTransformation();
	Transformation getParentToLocalTransformation();
	Transformation getLocalToSceneTransformation();
	Transformation getSceneToLocalTransformation();
	float[] convertLocalToSceneCoordinates(float pX, float pY);
	float[] convertLocalToSceneCoordinates(float[] pCoordinates);
	float[] convertSceneToLocalCoordinates(float pX, float pY);
	float[] convertSceneToLocalCoordinates(float[] pCoordinates);

	void onDraw(GL10 pGL, Camera pCamera);
}
