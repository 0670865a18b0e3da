// Stand-in for the AndEngine GLES1 engine: texture size, options and load state, no rendering.
package org.anddev.andengine.opengl.texture;

public abstract class Texture implements ITexture {
	private final int mWidth;
	private final int mHeight;
	private final TextureOptions mTextureOptions;
	private volatile boolean mLoadedToHardware;
	private volatile boolean mUpdateOnHardwareNeeded;

	public Texture(final int pWidth, final int pHeight, final TextureOptions pTextureOptions) {
		mWidth = pWidth;
		mHeight = pHeight;
		mTextureOptions = pTextureOptions == null ? TextureOptions.DEFAULT : pTextureOptions;
	}

	@Override
	public int getWidth() {
		return mWidth;
	}

	@Override
	public int getHeight() {
		return mHeight;
	}

	@Override
	public TextureOptions getTextureOptions() {
		return mTextureOptions;
	}

	@Override
	public boolean isLoadedToHardware() {
		return mLoadedToHardware;
	}

	@Override
	public void setLoadedToHardware(final boolean pLoadedToHardware) {
		mLoadedToHardware = pLoadedToHardware;
	}

	@Override
	public boolean isUpdateOnHardwareNeeded() {
		return mUpdateOnHardwareNeeded;
	}

	@Override
	public void setUpdateOnHardwareNeeded(final boolean pUpdateOnHardwareNeeded) {
		mUpdateOnHardwareNeeded = pUpdateOnHardwareNeeded;
	}
}
