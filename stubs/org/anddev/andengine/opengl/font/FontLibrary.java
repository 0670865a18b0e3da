// Stand-in for the AndEngine GLES1 engine: fonts by id, no rendering.
package org.anddev.andengine.opengl.font;

import java.util.HashMap;

public class FontLibrary {
	private final HashMap<Integer, Font> mFonts;

	public FontLibrary(final int pInitialCapacity) {
		mFonts = new HashMap<Integer, Font>(Math.max(16, pInitialCapacity * 2));
	}

	public synchronized void put(final int pID, final Font pFont) {
		mFonts.put(pID, pFont);
	}

	public synchronized void remove(final int pID) {
		mFonts.remove(pID);
	}

	public synchronized Font get(final int pID) {
		return mFonts.get(pID);
	}
}
