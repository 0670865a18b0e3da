/*
 * The contract for an achievement: whether it is unlocked, its title, text and sprite, plus the
 * notifier and per-frame update roles it inherits.
 */
package com.zenberix.puzzle.controller.achivement;

import com.zenberix.puzzle.ILockedItemNotifier;

import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.sprite.TiledSprite;

public interface IAchivement extends ILockedItemNotifier, IUpdateHandler {

	public boolean isAdquired();

	public String getTitle();

	public String getText();

	public TiledSprite getSprite();
}
