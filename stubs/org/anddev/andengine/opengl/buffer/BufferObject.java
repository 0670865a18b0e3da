// Stand-in for the AndEngine GLES1 engine: vertex data held in memory (never uploaded), no rendering.
package org.anddev.andengine.opengl.buffer;

import org.anddev.andengine.opengl.util.FastFloatBuffer;

public abstract class BufferObject {
	protected final int[] mBufferData;
	protected FastFloatBuffer mFloatBuffer;
	private final int mDrawType;
	private final boolean mManaged;
	private boolean mHardwareBufferNeedsUpdate = true;

	public BufferObject(final int pCapacity, final int pDrawType, final boolean pManaged) {
		mBufferData = new int[pCapacity];
		mFloatBuffer = new FastFloatBuffer(pCapacity);
		mDrawType = pDrawType;
		// Managed is only stored here, while AndEngine's constructor also loads a managed buffer
		// into the active BufferObjectManager.
		mManaged = pManaged;
	}

	public FastFloatBuffer getFloatBuffer() {
		return mFloatBuffer;
	}

	public int getCapacity() {
		return mBufferData.length;
	}

	public int getDrawType() {
		return mDrawType;
	}

	public boolean isManaged() {
		return mManaged;
	}

	public boolean isHardwareBufferNeedsUpdate() {
		return mHardwareBufferNeedsUpdate;
	}

	public void setHardwareBufferNeedsUpdate() {
		mHardwareBufferNeedsUpdate = true;
	}
}
