/*
 * Describes a rectangle with only its upper-right corner rounded. The three square corners are
 * added as plain points, and an arc then stands in for the fourth corner.
 */
package com.zenberix.aeexp.opengl.roundrectangle;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenberix.aeexp.opengl.vertexbuffer.CompoundVertexBuffer;

import javax.microedition.khronos.opengles.GL11;

public class UpperRightRoundRectangle extends BaseRoundRectangle {

    public UpperRightRoundRectangle(float pX, float pY, float pWidth, float pHeight, float radius) {
        super(pX, pY, pWidth, pHeight, radius,
                new CompoundVertexBuffer(46, GL11.GL_STATIC_DRAW, true));
    }

    @Override
    protected void addPoints() {
        pointList.add(new PointF(0, 0));
        pointList.add(new PointF(0, mHeight));
        pointList.add(new PointF(mWidth, mHeight));
        float arcBox = 2 * radius;
        // The arc's bounding box is a square of side 2*radius, flush with the top and right edges.
        // For example, width 100 and radius 10 give a box from x 80 to 100 and y 0 to 20.
        addArc(new RectF(mWidth - arcBox, 0f, mWidth, arcBox),
                0,
                -90);
    }

}
