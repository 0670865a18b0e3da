// Stand-in for the AndEngine GLES1 engine: texture regions by id, no rendering.
package org.anddev.andengine.opengl.texture.region;

import java.util.HashMap;

public class TextureRegionLibrary {
	private final HashMap<Integer, BaseTextureRegion> mTextureRegions;

	public TextureRegionLibrary(final int pInitialCapacity) {
		mTextureRegions = new HashMap<Integer, BaseTextureRegion>(Math.max(16, pInitialCapacity * 2));
	}

	public synchronized void put(final int pID, final BaseTextureRegion pTextureRegion) {
		mTextureRegions.put(pID, pTextureRegion);
	}

	public synchronized void remove(final int pID) {
		mTextureRegions.remove(pID);
	}

	public synchronized TextureRegion get(final int pID) {
		return (TextureRegion) mTextureRegions.get(pID);
	}

	public synchronized TiledTextureRegion getTiled(final int pID) {
		return (TiledTextureRegion) mTextureRegions.get(pID);
	}
}
