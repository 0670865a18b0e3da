// Stand-in for the AndEngine GLES1 engine: vertex buffer, no rendering.
package org.anddev.andengine.opengl.vertex;

import org.anddev.andengine.opengl.buffer.BufferObject;

public class VertexBuffer extends BufferObject {
	public VertexBuffer(final int pCapacity, final int pDrawType, final boolean pManaged) {
		super(pCapacity, pDrawType, pManaged);
	}
}
