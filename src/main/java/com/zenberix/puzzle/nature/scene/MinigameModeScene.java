/*
 * Shows a round gallery of twelve minigame levels, reports the level the player picks and animates
 * the gallery in and out as the menu is navigated. The constructor builds the gallery once and
 * then calls prepare, which leaves it hidden at scale 0. show scales it in, and hide scales it out
 * and then calls prepare again. Picking a level goes through the gallery's LevelHint, which calls
 * the listener stored here, so setMinigameModeOptionsListener has to be called before a level can
 * be chosen.
 */
package com.zenberix.puzzle.nature.scene;

import com.zenberix.aeexp.utils.IUpdatableObject;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.component.box.LevelHint;
import com.zenberix.puzzle.component.gallery.RoundLevelsGallery;
import com.zenberix.puzzle.gameaware.campaign.MiniGame2GameAware;
import com.zenberix.puzzle.gameaware.campaign.SimpleCampaignGameAware;
import com.zenberix.puzzle.scene.IGameMenuScene;
import com.zenberix.puzzle.scene.PuzzleGameScene;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.util.modifier.IModifier;

/**
 * 
 * The minigames mode scene
 */
public class MinigameModeScene extends PuzzleGameScene implements IGameMenuScene {

	
	// ============================================================
	// Classes Members
	// ============================================================

	public RoundLevelsGallery gallery;
	
	/**
	 * Receives the selected level wrapped as a MiniGame2GameAware; it is read through its getter
	 * inside the hint callback.
	 */
	private IMinigameModeOptionsListener minigameModeOptionsListener;
	
	
	
	public MinigameModeScene(PuzzleGameActivity game) {
		super(game);
		
		setTouchAreaBindingEnabled(true);
		// The scene's touch areas are checked front to back.
		setOnAreaTouchTraversalFrontToBack();
		setBackgroundEnabled(false);
		
		createLevelGallery();
		
		setAlpha(0.0f);
		
		// The gallery must exist before this call, since prepare uses it. The alpha was just set
		// to 0, so prepare registers no fade-out here.
		prepare();
	}

	
	
	// ============================================================
	// Set up methods
	// ============================================================

	private void createLevelGallery() {

		final float SW = game.getDisplayWidth();
		final float SH = game.getDisplayHeight();
		
		// The gallery gets SH / 2, topOffset, SW - SH / 2 and SH - 2 * topOffset as its first four
		// numbers. For an 800x480 display these are 240, 20, 560 and 440.
		final float topOffset = 20;
		
		// Add the level gallery
		gallery = new RoundLevelsGallery(game, SH / 2, topOffset, SW - SH / 2,  SH - topOffset * 2, 20);
		
		attachChild(gallery);

		toFreeObjs.add(gallery);
		
		gallery.hint = new LevelHint(game, this);
		// The hint's enabled flag comes from the minigame setting in GameConfig, and the hint
		// starts hidden.
		gallery.hint.hintsEnabled = GameConfig.HintsOptions.minigameHintsEnabled;
		gallery.hint.setVisible(false);
		gallery.hint.setLevelSelectListener(new LevelHint.ILevelSelectListener() {
			
			// Wraps the chosen level ID and its package list in a new MiniGame2GameAware before
			// passing it to the listener.
			public void onLevelSelected(String levelID, List<String> gameAwarePackage) {
				
				getMinigameModeOptionsListener().onMinigameLevelSelected(
						new MiniGame2GameAware(game, levelID, gameAwarePackage));
				
			}
		});
		
		registerTouchArea(gallery);
		// The gallery is added to the shared GameContext notifier list as well as being a touch
		// area.
		GameContext.lockedItemNotifierList.add(gallery);
		
		// Every addLevel call below receives this same full list of level names as its last
		// argument.
		List<String> levels = new ArrayList<String>();

		levels.add("level1.xml");
		levels.add("level2.xml");
		levels.add("level3.xml");
		levels.add("level4.xml");
		levels.add("level5.xml");
		levels.add("level6.xml");
		levels.add("level7.xml");
		levels.add("level8.xml");
		levels.add("level9.xml");
		levels.add("level10.xml");
		levels.add("level11.xml");
		levels.add("level12.xml");
		
		// The first number rises from 0 to 350 across the twelve levels. The first six levels pass
		// null as their array. From level 7 onward, each level passes an array of earlier level
		// names that loses its first entry each time, so it goes from six names down to just
		// level6.xml.
		gallery.addLevel(0f, "level1.xml", null, levels);
		gallery.addLevel(150f, "level2.xml", null, levels);
		gallery.addLevel(180f, "level3.xml", null, levels);
		gallery.addLevel(200f, "level4.xml", null, levels);
		gallery.addLevel(200f, "level5.xml", null, levels);
		gallery.addLevel(220f, "level6.xml", null, levels);
		gallery.addLevel(240f, "level7.xml",
				new String[] {"level1.xml", "level2.xml", "level3.xml", "level4.xml", "level5.xml", "level6.xml"}, levels);
		gallery.addLevel(290f, "level8.xml", 
				new String[] {"level2.xml", "level3.xml", "level4.xml", "level5.xml", "level6.xml"}, levels);
		gallery.addLevel(300f, "level9.xml", new String[] {"level3.xml", "level4.xml", "level5.xml", "level6.xml"}, levels);
		gallery.addLevel(320f, "level10.xml", new String[] {"level4.xml", "level5.xml", "level6.xml"}, levels);
		gallery.addLevel(350f, "level11.xml", new String[] {"level5.xml", "level6.xml"}, levels);
		gallery.addLevel(350f, "level12.xml", new String[] {"level6.xml"}, levels);
		
	}

	public interface IMinigameModeOptionsListener {
		
		void onMinigameLevelSelected(SimpleCampaignGameAware gameAware);
		
	}
	
	
	// ============================================================
	// Clean Up Methods
	// ============================================================
	
	public void free() {
		
		detachChildren();
		
		super.free();
	}
	
	
	
	// ============================================================
	// Setters / Getters and Minor Checkers
	// ============================================================

	public void setMinigameModeOptionsListener(
			IMinigameModeOptionsListener campaignModeOptionsListener) {
		// The parameter name mentions campaign, but the value is stored as the minigame listener.
		this.minigameModeOptionsListener = campaignModeOptionsListener;
	}

	public IMinigameModeOptionsListener getMinigameModeOptionsListener() {
		return minigameModeOptionsListener;
	}
	
	

	// ============================================================
	// IGameMenuScene Methods
	// ============================================================

	/**
	 * Use this to (re)build your scene's structure
	 */
	public void prepare() {
		
		// Scale 0 and invisible is the state that show looks for before it plays the scale-in.
		gallery.setScale(0f);
		gallery.setVisible(false);
		
		// A fade-out from 1 to 0 is registered only when the scene's alpha is not already 0.
		if (mAlpha != 0f) {
			
			IEntityModifier fadeOut = new AlphaModifier(0.3f, 1f, 0f);
			fadeOut.setRemoveWhenFinished(true);
			registerEntityModifier(fadeOut);
		}
	}
	
	/**
	 * Used to reflect a return from navigation back to this scene.
	 */
	public void show() {
		
		// Checking visibility keeps repeated show calls from restarting the scale-in while the
		// gallery is already shown.
		if (!gallery.isVisible()) {
			
			gallery.setVisible(true);
			
			IEntityModifier scaleAnim = new ScaleModifier(0.3f, 0f, 1f);
			scaleAnim.setRemoveWhenFinished(true);
			
			gallery.registerEntityModifier(scaleAnim);
		}
		
	}
	
	/**
	 * Use to reflect a navigation into another menu/hub.
	 */
	public void hide(IEntityModifier.IEntityModifierListener hideFinishListener) {
		
		// The scale-out runs from 1 to 0 over 0.3 seconds on the gallery, not on the scene.
		IEntityModifier scaleAnim = new ScaleModifier(0.3f, 1f, 0f);
		scaleAnim.setRemoveWhenFinished(true);
		gallery.registerEntityModifier(scaleAnim);
		
		scaleAnim.addModifierListener(new IModifier.IModifierListener<IEntity>() {

			public void onModifierStarted(IModifier<IEntity> pModifier,
					IEntity pItem) { }

			public void onModifierFinished(IModifier<IEntity> pModifier,
					IEntity pItem) {
				
				// When the scale-out ends, prepare resets the gallery to hidden so that the next
				// show animates it in again.
				prepare();
			}
		});
		
		// The caller's listener is added after the reset listener, on the same modifier.
		scaleAnim.addModifierListener(hideFinishListener);
	}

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
	
	
	
	// ============================================================
	// Update Methods
	// ============================================================
	
	/**
	 * Updates the gallery and the child scene, if it is updatable.
	 */
	public void update() {
		
		// The gallery is updated on every call, whether or not a child scene is present.
		gallery.update();

		if (this.getChildScene() instanceof IUpdatableObject) {
			((IUpdatableObject)getChildScene()).update();
		}
	}
	
}
