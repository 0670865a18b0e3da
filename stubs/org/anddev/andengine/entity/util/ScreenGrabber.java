// Stand-in for the AndEngine GLES1 engine: "grabs" the screen as a blank bitmap of the asked size, no rendering.
package org.anddev.andengine.entity.util;

import android.graphics.Bitmap;

import org.anddev.andengine.entity.Entity;

/** With no renderer there is nothing to read back: grab hands over a blank bitmap at once. */
public class ScreenGrabber extends Entity {
	public ScreenGrabber() {
	}

	public void grab(final int pGrabWidth, final int pGrabHeight, final IScreenGrabberCallback pCallback) {
		grab(0, 0, pGrabWidth, pGrabHeight, pCallback);
	}

	public void grab(final int pGrabX, final int pGrabY, final int pGrabWidth, final int pGrabHeight, final IScreenGrabberCallback pCallback) {
		final Bitmap bitmap;
		try {
			bitmap = Bitmap.createBitmap(pGrabWidth, pGrabHeight, Bitmap.Config.ARGB_8888);
		} catch (final Exception e) {
			pCallback.onScreenGrabFailed(e);
			return;
		}
		pCallback.onScreenGrabbed(bitmap);
	}

	public static interface IScreenGrabberCallback {
		void onScreenGrabbed(Bitmap pBitmap);
		void onScreenGrabFailed(Exception pException);
	}
}
