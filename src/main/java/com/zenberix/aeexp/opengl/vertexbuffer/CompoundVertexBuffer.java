/*
 * Vertex buffer filled from a list of 2D points. update packs each point's x and y as raw float
 * bits into the int array, copies that array into the float buffer, and flags the hardware buffer
 * for re-upload.
 */
package com.zenberix.aeexp.opengl.vertexbuffer;

import android.graphics.PointF;

import java.util.List;

import org.anddev.andengine.opengl.util.FastFloatBuffer;
import org.anddev.andengine.opengl.vertex.VertexBuffer;

public class CompoundVertexBuffer extends VertexBuffer {

    public CompoundVertexBuffer(final int pVertexCount, final int pDrawType, final boolean pManaged) {
        super(pVertexCount, pDrawType, pManaged);
    }

    public synchronized void update(List<PointF> pointList) {
        final int[] bufferData = mBufferData;

        for (int i = 0; i < pointList.size(); i++) {
            PointF point = pointList.get(i);
            // Point i fills slots 2i and 2i+1, so the list must hold no more points than the
            // buffer's vertex count.
            bufferData[2 * i] = Float.floatToRawIntBits(point.x);
            bufferData[2 * i + 1] = Float.floatToRawIntBits(point.y);
        }

        final FastFloatBuffer buffer = this.mFloatBuffer;
        buffer.position(0);
        buffer.put(bufferData);
        // Rewinding after put lets later reads start at the first vertex.
        buffer.position(0);

        super.setHardwareBufferNeedsUpdate();
    }
}
