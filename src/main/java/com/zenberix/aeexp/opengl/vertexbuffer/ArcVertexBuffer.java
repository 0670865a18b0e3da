/*
 * Vertex buffer sized to twice VERTICES_PER_ARC, so it holds 20 vertices.
 */
package com.zenberix.aeexp.opengl.vertexbuffer;

public class ArcVertexBuffer extends CompoundVertexBuffer {

    public static final int VERTICES_PER_ARC = 10;

    public ArcVertexBuffer(final int pDrawType, final boolean pManaged) {
        super(VERTICES_PER_ARC * 2, pDrawType, pManaged);
    }
}
