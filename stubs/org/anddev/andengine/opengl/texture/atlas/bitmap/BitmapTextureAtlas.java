// Stand-in for the AndEngine GLES1 engine: texture atlas holding bitmap sources at positions, no rendering.
package org.anddev.andengine.opengl.texture.atlas.bitmap;

import java.util.ArrayList;

import org.anddev.andengine.opengl.texture.Texture;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;

public class BitmapTextureAtlas extends Texture {
	/** A source placed in the atlas. */
	public static class Placement {
		public final IBitmapTextureAtlasSource mSource;
		public final int mX;
		public final int mY;

		Placement(final IBitmapTextureAtlasSource pSource, final int pX, final int pY) {
			mSource = pSource;
			mX = pX;
			mY = pY;
		}
	}

	private final ArrayList<Placement> mPlacements = new ArrayList<Placement>();

	public BitmapTextureAtlas(final int pWidth, final int pHeight) {
		this(pWidth, pHeight, TextureOptions.DEFAULT);
	}

	public BitmapTextureAtlas(final int pWidth, final int pHeight, final TextureOptions pTextureOptions) {
		super(pWidth, pHeight, pTextureOptions);
	}

	public synchronized void addTextureAtlasSource(final IBitmapTextureAtlasSource pSource, final int pTexturePositionX, final int pTexturePositionY) {
		// There is no bounds check here, while AndEngine throws IllegalArgumentException for a
		// negative position or a source that overruns the atlas.
		mPlacements.add(new Placement(pSource, pTexturePositionX, pTexturePositionY));
		setUpdateOnHardwareNeeded(true);
	}

	public synchronized void removeTextureAtlasSource(final IBitmapTextureAtlasSource pSource) {
		for (int i = mPlacements.size() - 1; i >= 0; i--) {
			if (mPlacements.get(i).mSource == pSource) {
				mPlacements.remove(i);
			}
		}
		setUpdateOnHardwareNeeded(true);
	}

	public synchronized void clearTextureAtlasSources() {
		mPlacements.clear();
		setUpdateOnHardwareNeeded(true);
	}

	public synchronized ArrayList<Placement> getTextureAtlasSources() {
		return new ArrayList<Placement>(mPlacements);
	}
}
