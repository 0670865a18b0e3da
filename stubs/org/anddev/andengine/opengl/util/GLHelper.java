// Stand-in for the AndEngine GLES1 engine: GL state helpers as no-ops, no rendering.
package org.anddev.andengine.opengl.util;

import javax.microedition.khronos.opengles.GL10;

/**
 * Each method in this stub is empty; AndEngine's versions issue the matching GL10 calls.
 */
public class GLHelper {
	public static void enableTextures(final GL10 pGL) {
	}

	public static void disableTextures(final GL10 pGL) {
	}

	public static void enableTexCoordArray(final GL10 pGL) {
	}

	public static void disableTexCoordArray(final GL10 pGL) {
	}

	public static void enableCulling(final GL10 pGL) {
	}

	public static void disableCulling(final GL10 pGL) {
	}

	public static void lineWidth(final GL10 pGL, final float pLineWidth) {
	}

	public static void setProjectionIdentityMatrix(final GL10 pGL) {
	}

	public static void setModelViewIdentityMatrix(final GL10 pGL) {
	}
}
