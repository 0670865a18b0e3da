/*
 * Extends the zoom camera so that center and zoom changes either apply at once or are stored as
 * targets that onUpdate approaches a little each frame. setCenter, offsetCenter and setZoomFactor
 * clamp the request, keeping the center inside the bounds held here and the zoom between 0.2 and
 * 1, and write targetCenter or targetZoom. Unsmoothed calls also push the value to the superclass.
 * onUpdate moves the real center at a speed proportional to the remaining gap and moves the zoom
 * at a fixed rate, then calls doCameraChanged. Scene and background draw through a 60-degree
 * perspective projection instead of the inherited matrix.
 */
package com.zenberix.aeexp.camara;

import android.graphics.PointF;
import android.opengl.GLU;
import android.util.DisplayMetrics;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.ZoomCamera;
import org.anddev.andengine.opengl.util.GLHelper;

/**
 * Zoom camera with a linear smooth easing of its center and zoom factor.
 */
public class SmoothCamera extends ZoomCamera {


    /**
     * Targets start at the initial center and at zoom 1. The clamping bounds start as the camera
     * rectangle itself, so the center stays inside it until setBounds changes them.
     */
    public SmoothCamera(final float pX, final float pY, final float pWidth, final float pHeight, DisplayMetrics displayMetrics) {
        super(pX, pY, pWidth, pHeight);
        this.displayMetrics = displayMetrics;
        this.targetCenter.set(getCenterX(), getCenterY());
        this.targetZoom = 1.0f;
        this.boundsMinX = pX;
        this.boundsMinY = pY;
        this.boundsMaxX = pX + pWidth;
        this.boundsMaxY = pY + pHeight;
    }

    /**
     * Center the camera is heading for; set by setCenter and offsetCenter and read each frame by
     * onUpdate.
     */
    private PointF targetCenter = new PointF();

    /**
     * Zoom the camera is heading for, kept within 0.2 to 1 when set through setZoomFactor.
     */
    private float targetZoom;

    /**
     * Limits used by setCenter to clamp the target; setBounds keeps them in step with the
     * superclass.
     */
    private float boundsMinX, boundsMinY, boundsMaxX, boundsMaxY;

    /**
     * Supplies the screen density that scales the pan speed in onUpdate.
     */
    private DisplayMetrics displayMetrics;


    /**
     * Scene and background both get the same perspective projection from setFrustum.
     */
    @Override
    public void onApplySceneMatrix(final GL10 pGL) {
        setFrustum(pGL);
    }

    @Override
    public void onApplySceneBackgroundMatrix(final GL10 pGL) {
        setFrustum(pGL);
    }

    @Override
    public void onApplyCameraSceneMatrix(final GL10 pGL) {
        // Near and far planes are reset to -1 and 1 before the superclass applies its matrix,
        // replacing the values setFrustum stores in the same clipping-plane fields.
        this.setNearZClippingPlane(-1);
        this.setFarZClippingPlane(1);
        super.onApplyCameraSceneMatrix(pGL);
    }

    /**
     * Builds a 60-degree perspective projection at the distance where the camera height just fills
     * the view, then moves and rotates the scene into place.
     */
    private void setFrustum(final GL10 pGL) {
        //-------Constants and values--//
        float fov_degrees = 60;
        float aspect = this.getWidth()/this.getHeight();
        float zoomFactor = 1.0f;

        //----Calculate the distance the camera must be from the texture so it still fills--//
        float fov_radians = fov_degrees/180.0f * 3.1415927f;
        // Distance at which the vertical field of view spans the camera height: for height 480,
        // 240 / tan(30°) ≈ 415.7.
        float requiredFocalDistance = (this.getHeight()/2.0f)/(float)Math.tan(fov_radians/2.0f);
        // The local zoomFactor is 1, so this equals requiredFocalDistance; the camera zoom enters
        // only through the translation below.
        float calculatedFocalDistance = requiredFocalDistance/zoomFactor;

        //---Plane information--//
        float minZ = (calculatedFocalDistance/10.0f);
        // Planes at a tenth and ten times the distance keep z = 0 well inside the frustum: about
        // 41.6 and 4157 in the example above.
        float maxZ = (calculatedFocalDistance*10.0f);

        setNearZClippingPlane(minZ);
        setFarZClippingPlane(maxZ);

        //---Reset the projection matrix--//
        GLHelper.setProjectionIdentityMatrix(pGL);

        //---Setup the perspective, and camera position--//
        GLU.gluPerspective(pGL, fov_degrees, aspect, this.getNearZClippingPlane(), this.getFarZClippingPlane());
        // Eye on the z axis looking at the origin with y up, so z = 0 is the drawing plane.
        GLU.gluLookAt(pGL,
                    0,0,calculatedFocalDistance,	//camera position
                    0,0,0,
                    0.0f, 1.0f, 0.0f);


        // Flipping y makes it grow downwards. The translation then moves the point minX + widthRaw
        // / (2 * zoom), minY + heightRaw / (2 * zoom) to the origin, where the eye looks.
        pGL.glScalef(1, -1, 1); //downwards
        pGL.glTranslatef(-(this.getMinX() + (this.getWidthRaw()/(this.getZoomFactor() * 2.0f))),
                -(this.getMinY() + (this.getHeightRaw()/(2.0f*this.getZoomFactor()))),
                0); //top left at the end

        //---End the rotation after the position transformations--//
        final float rotation = this.mRotation;
        // Rotation happens around the camera center: move the center to the origin, rotate about
        // z, move back.
        if(rotation != 0) {
            pGL.glTranslatef(this.getCenterX(), this.getCenterY(), 0);
            pGL.glRotatef(rotation, 0, 0, 1);
            pGL.glTranslatef(-this.getCenterX(), -this.getCenterY(), 0);
        }
    }


    /**
     * Hook called after each applied center or zoom change; it does nothing here and can be
     * overridden.
     */
    public void doCameraChanged(){
    }



    @Override
    public void setBounds(float pBoundMinX, float pBoundMaxX, float pBoundMinY,  float pBoundMaxY) {
        // Stored before the superclass call so that setCenter clamps against the same limits.
        this.boundsMinX = pBoundMinX;
        this.boundsMaxX = pBoundMaxX;
        this.boundsMinY = pBoundMinY;
        this.boundsMaxY = pBoundMaxY;
       super.setBounds(pBoundMinX, pBoundMaxX, pBoundMinY, pBoundMaxY);
    }

    /**
     * This offsets the target location relative to the current location.
     * @param dx
     * @param dy
     */
    @Override
    public void offsetCenter(float dx, float dy) {
        // Offsets add to the target, not the current center, so repeated offsets during an
        // animation add up. This override always animates.
        setCenter(targetCenter.x + dx, targetCenter.y + dy, true);
    }

    public void offsetCenter(float dx, float dy, boolean smoothed) {
        setCenter(targetCenter.x + dx, targetCenter.y + dy, smoothed);
    }

    /**
     * Clamps so half the width and height around the center stay inside the bounds, using getWidth
     * and getHeight at the time of the call. With bounds 0..1000 and width 480, centerX must be in
     * 240..760, so 900 becomes 760. Smoothed calls only set the target.
     */
    public void setCenter(float centerX, float centerY, boolean smoothed) {
        //Check we are inside the boundaries
        final float minX = this.boundsMinX + this.getWidth() / 2;
        final float minY = this.boundsMinY + this.getHeight() / 2;
        final float maxX = this.boundsMaxX - this.getWidth() / 2;
        final float maxY = this.boundsMaxY - this.getHeight() / 2;

        if (centerX < minX)
            centerX = minX;
        if (centerX > maxX)
            centerX = maxX;
        if (centerY < minY)
            centerY = minY;
        if (centerY > maxY)
            centerY = maxY;

        targetCenter.set(centerX, centerY);

        if (!smoothed){
            super.setCenter(centerX, centerY);
            doCameraChanged();
        }
    }

    //to maintain standard behavior
    @Override
    public void setCenter(float centerX, float centerY) {
        // Plain calls apply immediately, as in the superclass.
        setCenter(centerX, centerY, false);
    }
    
    public void setZoomFactor(float zoomFactor, boolean smoothed) {
    	// Clamped to 0.2..1, so 1.5 becomes 1 and 0.1 becomes 0.2.
    	if(zoomFactor < 0.2) {
    		zoomFactor = 0.2f;
    	}
    	
    	if(zoomFactor > 1) {
    		zoomFactor = 1;
    	}
        targetZoom = zoomFactor;
        
        if (!smoothed){
            super.setZoomFactor(zoomFactor);
            doCameraChanged();
        }
    }

    //to maintain standard behavior
    @Override
    public void setZoomFactor(float zoomFactor) {
        // Applies immediately, as the inherited signature does.
        setZoomFactor(zoomFactor, false);
    }

    @Override
    public void onUpdate(float dt) {
        super.onUpdate(dt);


        boolean somethingChanged = false;
        
        float zoomFactor = getZoomFactor();


        // Works on a copy of the current center; only super.setCenter is called, so the target is
        // left as it is.
        PointF centerPoint = new PointF(getCenterX(), getCenterY());

        float dx = Math.abs(targetCenter.x - centerPoint.x);
        float dy = Math.abs(targetCenter.y - centerPoint.y);

        // Speed grows with the remaining gap and the density and falls as zoom rises. With dx 50,
        // density 2 and zoom 1, vx is 1000 units per second, so a 0.016 s frame moves 16 and the
        // motion slows near the target.
        float vx = 10*dx*displayMetrics.density/zoomFactor;
        float vy = 10*dy*displayMetrics.density/zoomFactor;

        //linearity requires same speed for all directioms.
        if (dx != 0) {
            // Scaling vx by dy/dx makes both axes close the same fraction of their gap each frame,
            // so the path is straight: dx 50 and dy 25 give vy 500.
            vy = vx * dy/dx;
        }

        // Gaps of 1 or less are left alone. Each step is clipped at the target so it never
        // overshoots.
        if (Math.abs(dx) > 1) {
            if (targetCenter.x < centerPoint.x) {
                centerPoint.x -= vx * dt;
                if (centerPoint.x < targetCenter.x)
                    centerPoint.x = targetCenter.x;
            } else {
                centerPoint.x += vx * dt;
                if (centerPoint.x > targetCenter.x)
                    centerPoint.x = targetCenter.x;
            }
            super.setCenter(centerPoint.x, centerPoint.y);
            somethingChanged = true;
        }

        if (Math.abs(dy) > 1) {
            if (targetCenter.y < centerPoint.y) {
                centerPoint.y -= vy * dt;
                if (centerPoint.y < targetCenter.y)
                    centerPoint.y = targetCenter.y;
            } else {
                centerPoint.y += vy * dt;
                if (centerPoint.y > targetCenter.y)
                    centerPoint.y = targetCenter.y;
            }
            super.setCenter(centerPoint.x, centerPoint.y);
            somethingChanged = true;
        }
        
        // Zoom moves at a fixed 0.7 per second; a gap of 0.01 or less snaps straight to the
        // target.
        if(targetZoom != zoomFactor){
        	if(Math.abs(targetZoom - zoomFactor) > 0.01f){
        		if (targetZoom < zoomFactor) {
        			zoomFactor -= 0.7 * dt;
        			if (zoomFactor < targetZoom)
        				zoomFactor = targetZoom;
        		} else {
        			zoomFactor += 0.7 * dt;
        			if (zoomFactor > targetZoom)
        				zoomFactor = targetZoom;
        		}
        		
                super.setZoomFactor(zoomFactor);
            } else {
            	zoomFactor = targetZoom;
            	super.setZoomFactor(zoomFactor);
            }
            //Trigger a new target check on the new centering since we can see more area
            offsetCenter(0, 0);
            somethingChanged = true;
        }
        
        //If the camera has moved or zoomed, notify the change
        if (somethingChanged){
            // Fires once per frame even when both center and zoom moved.
            doCameraChanged();
        }
    }
}
