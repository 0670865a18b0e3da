/*
 * Draws a rectangle with rounded bottom corners, black at half opacity by default, that can
 * optionally be cut by one OpenGL user clip plane. clipPlane stores the plane and turns clipping
 * on. onManagedDraw then enables GL_CLIP_PLANE0 with those coefficients only around the superclass
 * draw, and disables it afterwards so entities drawn later are not clipped. free hands the vertex
 * buffer to the active BufferObjectManager for unloading.
 */
package com.zenberix.aeexp.component;

import com.zenberix.aeexp.opengl.IClippedObject;
import com.zenberix.aeexp.opengl.roundrectangle.BottomRoundRectangle;
import com.zenberix.aeexp.utils.IToFreeObject;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;

public class OptionsPanel extends BottomRoundRectangle implements IClippedObject, IToFreeObject
{
    // ===========================================================
    // Fields
    // ===========================================================
    // Coefficients of the clip plane equation Ax + By + Cz + D = 0
    private float planeA;
    private float planeB;
    private float planeC;
    private float planeD;

    /**
     * Only clipPlane sets this, and nothing in this class sets it back to false, so once a plane
     * is given every later draw is clipped.
     */
    private boolean clipEnable;

    // ===========================================================
    // Constructors
    // ===========================================================
    public OptionsPanel(float pWidth, float pHeight, float radius)
    {
        this(0, 0, pWidth, pHeight, radius);
    }

    /**
     * Uses a default corner radius of 10.
     */
    public OptionsPanel(float pWidth, float pHeight)
    {
        this(0, 0, pWidth, pHeight, 10);
    }

    public OptionsPanel(float pX, float pY, float pWidth, float pHeight, float radius)
    {
        super(pX, pY, pWidth, pHeight, radius);
        // Black at 0.5 alpha is only the starting look; callers can change color or alpha after
        // construction.
        setColor(0, 0, 0);
        setAlpha(0.5f);
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================
    @Override
    public void free()
    {
        BufferObjectManager.getActiveInstance().unloadBufferObject(getVertexBuffer());
    }

    @Override
    protected void onManagedDraw(GL10 pGL, Camera pCamera)
    {
        // The cast requires a GL11 context; a plain GL10 object would throw ClassCastException
        // here.
        GL11 pGL11 = (GL11) pGL;
        if (isClipEnable())
        {
            // The buffer is rebuilt on every draw, so the latest coefficients from clipPlane apply
            // at once. OpenGL keeps points where Ax+By+Cz+D >= 0, in the modelview space current
            // at this call; for example (0, -1, 0, 100) keeps points with y <= 100.
            FloatBuffer buf = FloatBuffer.wrap(new float[]
            { planeA, planeB, planeC, planeD });
            pGL11.glEnable(GL11.GL_CLIP_PLANE0);
            pGL11.glClipPlanef(GL11.GL_CLIP_PLANE0, buf);
        }
        super.onManagedDraw(pGL, pCamera);
        if (isClipEnable())
        {
            // Disabling after the draw keeps the plane from clipping whatever the scene renders
            // next.
            pGL11.glDisable(GL11.GL_CLIP_PLANE0);
        }
    }

    @Override
    public void clipPlane(float A, float B, float C, float D)
    {
        clipEnable = true;
        planeA = A;
        planeB = B;
        planeC = C;
        planeD = D;
    }

    @Override
    public boolean isClipEnable()
    {
        return clipEnable;
    }

}
