// Stand-in for the AndEngine GLES1 engine: keeps the loaded textures and marks them loaded, no rendering.
package org.anddev.andengine.opengl.texture;

import java.util.HashSet;

public class TextureManager {
	private final HashSet<ITexture> mTexturesLoaded = new HashSet<ITexture>();

	/** Returns false if the texture was already loaded. */
	public synchronized boolean loadTexture(final ITexture pTexture) {
		pTexture.setLoadedToHardware(true);
		return mTexturesLoaded.add(pTexture);
	}

	public synchronized void loadTextures(final ITexture... pTextures) {
		for (final ITexture texture : pTextures) {
			loadTexture(texture);
		}
	}

	/** Returns false if the texture was not loaded. */
	public synchronized boolean unloadTexture(final ITexture pTexture) {
		pTexture.setLoadedToHardware(false);
		return mTexturesLoaded.remove(pTexture);
	}

	public synchronized void unloadTextures(final ITexture... pTextures) {
		for (final ITexture texture : pTextures) {
			unloadTexture(texture);
		}
	}

	public synchronized boolean isTextureLoaded(final ITexture pTexture) {
		return mTexturesLoaded.contains(pTexture);
	}

	public synchronized int getLoadedTextureCount() {
		return mTexturesLoaded.size();
	}

	public synchronized void clear() {
		for (final ITexture texture : mTexturesLoaded) {
			texture.setLoadedToHardware(false);
		}
		mTexturesLoaded.clear();
	}
}
