/*
 * Declares a priority value and a method that takes a GameScene and returns a RectangularShape.
 */
package com.zenberix.puzzle;

import com.zenberix.puzzle.scene.GameScene;

import org.anddev.andengine.entity.shape.RectangularShape;

public interface ILockedItemNotifier
{

	public abstract int getPriority();

	public abstract RectangularShape notifyEntityIfUnlocked(
			GameScene game);

}
