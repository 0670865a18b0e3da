// Stand-in for the AndEngine GLES1 engine: float buffer with a position, no rendering.
package org.anddev.andengine.opengl.util;

public class FastFloatBuffer {
	/**
	 * The values live in a plain float array here, while AndEngine's class wraps a direct native
	 * buffer that GL reads.
	 */
	private final float[] mData;
	private int mPosition;

	public FastFloatBuffer(final int pCapacity) {
		mData = new float[pCapacity];
	}

	public int capacity() {
		return mData.length;
	}

	public int position() {
		return mPosition;
	}

	public FastFloatBuffer position(final int pPosition) {
		if (pPosition < 0 || pPosition > mData.length) {
			throw new IllegalArgumentException("position " + pPosition);
		}
		mPosition = pPosition;
		return this;
	}

	/** Puts floats given as raw int bits (Float.floatToRawIntBits). */
	public void put(final int[] pRawFloatBits) {
		if (mPosition + pRawFloatBits.length > mData.length) {
			throw new java.nio.BufferOverflowException();
		}
		for (final int bits : pRawFloatBits) {
			mData[mPosition++] = Float.intBitsToFloat(bits);
		}
	}

	public void put(final float[] pValues) {
		if (mPosition + pValues.length > mData.length) {
			throw new java.nio.BufferOverflowException();
		}
		for (final float value : pValues) {
			mData[mPosition++] = value;
		}
	}

	public void put(final float pValue) {
		mData[mPosition++] = pValue;
	}

	public float get(final int pIndex) {
		return mData[pIndex];
	}

	public void clear() {
		mPosition = 0;
	}
}
