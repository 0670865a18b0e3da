// Stand-in for the AndEngine GLES1 engine: the four corners of a rectangle (8 floats), no rendering.
package org.anddev.andengine.opengl.vertex;

import org.anddev.andengine.opengl.util.FastFloatBuffer;

public class RectangleVertexBuffer extends VertexBuffer {
	public static final int VERTICES_PER_RECTANGLE = 4;

	public RectangleVertexBuffer(final int pDrawType, final boolean pManaged) {
		super(2 * VERTICES_PER_RECTANGLE, pDrawType, pManaged);
	}

	/** Writes the corners (0,0), (0,h), (w,0), (w,h). */
	public synchronized void update(final float pWidth, final float pHeight) {
		final int x1 = Float.floatToRawIntBits(0);
		final int y1 = Float.floatToRawIntBits(0);
		final int x2 = Float.floatToRawIntBits(pWidth);
		final int y2 = Float.floatToRawIntBits(pHeight);
		final int[] bufferData = mBufferData;
		bufferData[0] = x1;
		bufferData[1] = y1;
		bufferData[2] = x1;
		bufferData[3] = y2;
		bufferData[4] = x2;
		bufferData[5] = y1;
		bufferData[6] = x2;
		bufferData[7] = y2;
		final FastFloatBuffer buffer = getFloatBuffer();
		buffer.position(0);
		buffer.put(bufferData);
		buffer.position(0);
		setHardwareBufferNeedsUpdate();
	}
}
