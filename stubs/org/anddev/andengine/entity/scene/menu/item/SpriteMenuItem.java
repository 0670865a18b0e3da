// Stand-in for the AndEngine GLES1 engine: sprite used as a menu item, no rendering.
package org.anddev.andengine.entity.scene.menu.item;

import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class SpriteMenuItem extends Sprite implements IMenuItem {
	private final int mID;

	public SpriteMenuItem(final int pID, final TextureRegion pTextureRegion) {
		super(0, 0, pTextureRegion);
		mID = pID;
	}

	public int getID() {
		return mID;
	}

	public void onSelected() {
	}

	public void onUnselected() {
	}
}
