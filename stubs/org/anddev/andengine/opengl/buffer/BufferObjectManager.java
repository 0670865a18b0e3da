// Stand-in for the AndEngine GLES1 engine: buffer bookkeeping (nothing to upload or free), no rendering.
package org.anddev.andengine.opengl.buffer;

public class BufferObjectManager {
	private static final BufferObjectManager sActiveInstance = new BufferObjectManager();

	public static BufferObjectManager getActiveInstance() {
		return sActiveInstance;
	}

	public void loadBufferObject(final BufferObject pBufferObject) {
	}

	public void unloadBufferObject(final BufferObject pBufferObject) {
	}

	public void unloadBufferObjects(final BufferObject... pBufferObjects) {
	}
}
