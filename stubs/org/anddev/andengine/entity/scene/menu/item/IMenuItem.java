// Stand-in for the AndEngine GLES1 engine: menu item type, no rendering.
package org.anddev.andengine.entity.scene.menu.item;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.scene.Scene.ITouchArea;

public interface IMenuItem extends IEntity, ITouchArea {
	int getID();
	void onSelected();
	void onUnselected();
}
