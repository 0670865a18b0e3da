/*
 * Shows the campaign levels in a RoundLevelsGallery and animates it in and out as one of the
 * game's menu scenes. The constructor builds the gallery with every level, then sets alpha 0
 * before calling prepare, so the first prepare only hides the gallery without fading. show scales
 * a hidden gallery up from zero. hide scales it down and, when that ends, runs prepare again and
 * notifies the caller's listener. Each update is forwarded to the gallery and to an updatable
 * child scene.
 */
package com.zenberix.puzzle.nature.scene;

import com.zenberix.aeexp.utils.IUpdatableObject;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.component.gallery.RoundLevelsGallery;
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
 * Displays the campaign levels and manages when the user selects one
 * 
 */
public class CampaignModeScene extends PuzzleGameScene implements IGameMenuScene {

	/**
	 * RoundLevelsGallery with the levels
	 */
	private RoundLevelsGallery gallery;
	/**
	 * The listener with the data
	 */
	private ICampaignModeOptionsListener campaignModeOptionsListener;

	/**
	 * Public constructor
	 */
	public CampaignModeScene(PuzzleGameActivity game) {
		super(game);
		// Once the gallery takes a down event, the rest of that touch keeps going to it even after
		// leaving its bounds; touch areas are checked front to back.
		setTouchAreaBindingEnabled(true);
		setOnAreaTouchTraversalFrontToBack();
		setBackgroundEnabled(false);
		createLevelGallery();
		setAlpha(0);
		// Alpha is already 0 here, so the fade branch is skipped and only the gallery is hidden.
		prepare();
	}

	/**
	 * Creates the round levels gallery
	 */
	private void createLevelGallery() {
		float displayWidth = game.getDisplayWidth();
		float displayHeight = game.getDisplayHeight();
		// The gallery starts half the display height in from the left, reaches the right edge and
		// leaves 20 units above and below; on 800x480 it spans X 240 to 800 and Y 20 to 460.
		gallery = new RoundLevelsGallery(game, displayHeight / 2, 20, displayWidth
				- displayHeight / 2, displayHeight - 40, 20);
		attachChild(gallery);
		toFreeObjs.add(gallery);
		registerTouchArea(gallery);
		// Adds the gallery to the shared GameContext.lockedItemNotifierList so it can be reached
		// from outside this scene.
		GameContext.lockedItemNotifierList.add(gallery);
		// Names all 18 campaign levels in order; this same list is passed to every land addLevel
		// call.
		List<String> levels = new ArrayList<String>();
		levels.add("land1.0.xml");
		levels.add("land1.1.xml");
		levels.add("land2.0.xml");
		levels.add("land2.1.xml");
		levels.add("land3.0.xml");
		levels.add("land3.1.xml");
		levels.add("land4.0.xml");
		levels.add("land4.1.xml");
		levels.add("land4.2.xml");
		levels.add("land5.0.xml");
		levels.add("land5.1.xml");
		levels.add("land6.0.xml");
		levels.add("land6.1.xml");
		levels.add("land7.0.xml");
		levels.add("land7.1.xml");
		levels.add("land7.2.xml");
		levels.add("land8.0.xml");
		levels.add("land8.1.xml");
		gallery.addLevel(0.0f, "land1.0.xml", null, levels);
		gallery.addLevel(50.0f, "land1.1.xml", null, levels);
		// From here on, each level passes an array of earlier level names as its third argument,
		// where the first two passed null.
		gallery.addLevel(250.0f, "land2.0.xml", new String[] { "land1.0.xml",
				"land1.1.xml" }, levels);
		gallery.addLevel(250.0f, "land2.1.xml", new String[] { "land1.0.xml",
				"land1.1.xml" }, levels);
		gallery.addLevel(200.0f, "land3.0.xml", new String[] { "land2.1.xml" }, levels);
		gallery.addLevel(350.0f, "land3.1.xml", new String[] { "land2.1.xml" }, levels);
		gallery.addLevel(300.0f, "land4.0.xml", new String[] { "land3.1.xml" }, levels);
		gallery.addLevel(200.0f, "land4.1.xml", new String[] { "land3.1.xml" }, levels);
		gallery.addLevel(400.0f, "land4.2.xml", new String[] { "land3.1.xml" }, levels);
		gallery.addLevel(200.0f, "land5.0.xml", new String[] { "land4.2.xml" }, levels);
		gallery.addLevel(400.0f, "land5.1.xml", new String[] { "land4.2.xml" }, levels);
		gallery.addLevel(200.0f, "land6.0.xml", new String[] { "land5.1.xml" }, levels);
		gallery.addLevel(400.0f, "land6.1.xml", new String[] { "land5.1.xml" }, levels);
		gallery.addLevel(200.0f, "land7.0.xml", new String[] { "land6.1.xml" }, levels);
		gallery.addLevel(200.0f, "land7.1.xml", new String[] { "land6.1.xml" }, levels);
		gallery.addLevel(450.0f, "land7.2.xml", new String[] { "land6.1.xml" }, levels);
		gallery.addLevel(250.0f, "land8.0.xml", new String[] { "land7.2.xml" }, levels);
		gallery.addLevel(500.0f, "land8.1.xml", new String[] { "land7.2.xml" }, levels);
		// The final entry passes null for both the name array and the level list.
		gallery.addLevel(0, "proof.xml", null, null);
	}

	/**
	 * @see org.anddev.andengine.entity.scene.Scene#free()
	 */
	@Override
	public void free() {
		detachChildren();
		super.free();
	}

	/**
	 * @param campaignModeOptionsListener
	 *            the campaignModeOptionsListener to set
	 */
	public void setCampaignModeOptionsListener(
			ICampaignModeOptionsListener campaignModeOptionsListener) {
		this.campaignModeOptionsListener = campaignModeOptionsListener;
	}

	/**
	 * @return the campaignModeOptionsListener
	 */
	public ICampaignModeOptionsListener getCampaignModeOptionsListener() {
		return campaignModeOptionsListener;
	}

	/*
	 * Hides the gallery and fades the scene out if it is visible
	 */
	@Override
	public void prepare() {
		gallery.setScale(0);
		gallery.setVisible(false);

		// The fade always runs from 1 to 0 over 0.3 seconds, whatever the current non-zero alpha,
		// and removes itself when done.
		if (mAlpha != 0) {
			IEntityModifier transiction = new AlphaModifier(0.3f, 1, 0);
			transiction.setRemoveWhenFinished(true);
			registerEntityModifier(transiction);
		}
	}

	@Override
	public void show() {
		// Does nothing when the gallery is already visible, so repeated calls don't stack scale
		// modifiers.
		if (!gallery.isVisible()) {
			gallery.setVisible(true);
			IEntityModifier scale = new ScaleModifier(0.3f, 0, 1);
			scale.setRemoveWhenFinished(true);
			gallery.registerEntityModifier(scale);
		}
	}

	@Override
	public void hide(IEntityModifier.IEntityModifierListener hideFinishListener) {
		// Unlike show there is no visibility check; the gallery shrinks from 1 to 0 over 0.3
		// seconds.
		IEntityModifier scale = new ScaleModifier(0.3f, 1, 0);
		scale.setRemoveWhenFinished(true);
		gallery.registerEntityModifier(scale);
		scale.addModifierListener(new IModifier.IModifierListener<IEntity>() {

			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier,
					IEntity pItem) {
			}

			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier,
					IEntity pItem) {
				// After shrinking, prepare hides the gallery and fades the scene out if it still
				// has alpha.
				prepare();
			}
		});
		// The caller's listener is added after the internal one that runs prepare.
		scale.addModifierListener(hideFinishListener);
	}

	@Override
	public boolean getModalDraw() {
		// All three modal flags report false.
		return false;
	}

	@Override
	public boolean getModalUpdate() {
		return false;
	}

	@Override
	public boolean getModalTouch() {
		return false;
	}

	@Override
	public void update() {
		gallery.update();
		// The child scene is updated only when it implements IUpdatableObject.
		if (getChildScene() instanceof IUpdatableObject) {
			((IUpdatableObject) getChildScene()).update();
		}
	}

	/**
	 * Simple listener with the selected level
	 * 
	 */
	public interface ICampaignModeOptionsListener {
		/**
		 * Info about the levels
		 * 
		 * @param selectedLevel
		 */
		void onCampaignLevelSelected(SimpleCampaignGameAware selectedLevel);
	}

}
