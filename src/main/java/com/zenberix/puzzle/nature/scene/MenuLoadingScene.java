package com.zenberix.puzzle.nature.scene;

import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.scene.IGameMenuScene;
import com.zenberix.puzzle.scene.PuzzleGameScene;

import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;

/**
 * 
 * The menu loading scene
 */
public class MenuLoadingScene extends PuzzleGameScene implements IGameMenuScene {

	public MenuLoadingScene(PuzzleGameActivity game) {
		super(game);
		
		setBackgroundEnabled(false);
		
		// Fades from 1 to 0 over 0.5 s, starting on the first scene update, and removes itself
		// when done.
		IEntityModifier transiction = new AlphaModifier(0.5f, 1f, 0f);
		transiction.setRemoveWhenFinished(true);
		registerEntityModifier(transiction);
		
		// The modifier sets alpha to its starting value of 1 when it first runs, so this 0 only
		// holds until then.
		setAlpha(0f);
	}
	

	// ============================================================
	// IGameMenuScene interface Methods
	// ============================================================
	
	/**
	 * Use this to (re)build your scene's structure
	 */
	public void prepare() { }
	
	/**
	 * Per-frame update; nothing to do here.
	 */
	public void update() { }

	/**
	 * Used to reflect a return from navigation back to this scene.
	 */
	public void show() { }
	
	/**
	 * Use to reflect a navigation into another menu/hub.
	 */
	public void hide(IEntityModifier.IEntityModifierListener hideFinishListener) { }

	/**
	 * Event to catch that the menu should draw freezing higher menus focus.
	 */
	public boolean getModalDraw() {
		return false;
	}
	
	/**
	 * Event to catch that the menu should update freezing higher menus focus.
	 */
	public boolean getModalUpdate() {
		return false;
	}
	
	/**
	 * Event to detect that this menu should handle touch or it should be ignored.
	 */
	public boolean getModalTouch() {
		return false;
	}
	
}
