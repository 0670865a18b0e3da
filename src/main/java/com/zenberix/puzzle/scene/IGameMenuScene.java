package com.zenberix.puzzle.scene;

import com.zenberix.aeexp.utils.IUpdatableObject;

import org.anddev.andengine.entity.modifier.IEntityModifier;

/**
 * Common interface for all modal menu scene in game.
 * 
 *
 */
public interface IGameMenuScene extends IUpdatableObject {
	/**
	 * @return true if it is currently showing, false in other case.
	 */
	public boolean getModalDraw();
	
	/**
	 * @return true if it is currently showing, false in other case.
	 */
	public boolean getModalUpdate();
	
	/**
	 * @return true if it is currently showing, false in other case.
	 */
    public boolean getModalTouch();
    
    /**
     * Prepares the menu scene for showing. It's used to do prior work like
     * setting dynamic elements in current configuration, etc.
     */
    public void prepare();
    
	/**
	 * Shows / plays the showing scene modifieres.
	 */
	public void show();
	
	/**
	 * Starts hiding modifiers.
	 * @param pEntityModifierListener  modifier listener for modal dissapearing.
	 */
	public void hide(IEntityModifier.IEntityModifierListener pEntityModifierListener);
}
