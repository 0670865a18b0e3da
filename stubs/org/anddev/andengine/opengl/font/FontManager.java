// Stand-in for the AndEngine GLES1 engine: keeps the loaded fonts, no rendering.
package org.anddev.andengine.opengl.font;

import java.util.ArrayList;

public class FontManager {
	private final ArrayList<Font> mFonts = new ArrayList<Font>();

	public synchronized void loadFont(final Font pFont) {
		if (pFont != null && !mFonts.contains(pFont)) {
			mFonts.add(pFont);
		}
	}

	public synchronized void loadFonts(final Font... pFonts) {
		for (final Font font : pFonts) {
			loadFont(font);
		}
	}

	public synchronized void unloadFont(final Font pFont) {
		mFonts.remove(pFont);
	}

	public synchronized boolean isFontLoaded(final Font pFont) {
		return mFonts.contains(pFont);
	}

	public synchronized void clear() {
		mFonts.clear();
	}
}
