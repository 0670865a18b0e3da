// Stand-in for the AndEngine GLES1 engine: texture contract, no rendering.
package org.anddev.andengine.opengl.texture;

public interface ITexture {
	int getWidth();

	int getHeight();

	TextureOptions getTextureOptions();

	boolean isLoadedToHardware();

	void setLoadedToHardware(boolean pLoadedToHardware);

	boolean isUpdateOnHardwareNeeded();

	void setUpdateOnHardwareNeeded(boolean pUpdateOnHardwareNeeded);
}
