package com.zenberix.puzzle.nature.scene;

import android.content.Intent;
import android.net.Uri;

import com.zenberix.aeexp.opengl.roundrectangle.RoundRectangle;
import com.zenberix.aeexp.utils.IUpdatableObject;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameSoundsManager;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.scene.IGameMenuScene;
import com.zenberix.puzzle.scene.PuzzleGameScene;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.util.modifier.IModifier;

/**
 * 
 * The Main Menu Scene
 */
public class MainMenuScene extends PuzzleGameScene implements IGameMenuScene {

	
	private boolean firstShowCall = true;
	
	private Sound soundTapOut;
	
	public MainMenuScene(PuzzleGameActivity game) 
	{
		super(game);
		
		soundTapOut = GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_TAPOUT);
		
		setBackgroundEnabled(false);
		setTouchAreaBindingEnabled(true);
		
		setAlpha(0.0f);
		
		if (GameConfig.CodingOptions.internalAds_enable) {
			createInternalAds();
		}
	}

	
	// ============================================================
	// Set up methods
	// ============================================================

	private void createInternalAds() {
		
		
		// Antique ad: opens the app link on touch release
		RoundRectangle adAntique = new RoundRectangle(0, 0, 106, 106, 10) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				
				// With touch-area binding on, the up event reaches this area even if the finger
				// slid off it, so the link opens once per tap. Returning true also consumes the
				// down and move events.
				if (pSceneTouchEvent.isActionUp()) {
					
					soundTapOut.play();

					String url = game.getResources().getString(R.string.app_antique);
			        Intent i = new Intent(Intent.ACTION_VIEW);
			        i.setData(Uri.parse(url));
			        game.startActivity(i);
				}
				
				return true;
			}
		};
		toFreeObjs.add(adAntique);
		adAntique.setColor(0, 0, 0, 0.5f);
		// This places the ad 20 px in from the top-right corner. With a display width of 800, x =
		// 800 - 106 - 20 = 674.
		adAntique.setPosition(game.getDisplayWidth() - adAntique.getWidth() - 20, 20);
		
		Sprite icon = new Sprite(0, 0, GameTexturesManager.getDefLibrary().get(GameTexturesManager.ICON_INDIAN));
		toFreeObjs.add(icon);
		// Centres the icon in the 106 x 106 box. A 64 px icon gets an offset of 21 on each axis.
		icon.setPosition(
				(adAntique.getWidth() - icon.getWidth()) / 2, 
				(adAntique.getHeight() - icon.getHeight()) / 2
			);
		
		adAntique.attachChild(icon);
		
		registerTouchArea(adAntique);
		attachChild(adAntique);
	}

	
	// ============================================================
	// IGameMenuScene interface Methods
	// ============================================================

	/**
	 * Use this to (re)build your scene's structure
	 */
	public void prepare() { }
	
	/**
	 * Updates the child scene, if it is updatable.
	 */
	public void update() {
		
		// instanceof is false when there is no child scene, so no separate null check is needed.
		if (getChildScene() instanceof IUpdatableObject) {
			((IUpdatableObject)getChildScene()).update();
		}
		
	}
	
	/**
	 * Used to reflect a return from navigation back to this scene.
	 */
	public void show() {
		
		// Only the first show waits 1 s before marking the game ready to start. Later calls do
		// nothing.
		if (firstShowCall) {
			
			firstShowCall = false;
			
			DelayModifier delay = new DelayModifier(1f);
			delay.setRemoveWhenFinished(true);
			registerEntityModifier(delay);
			
			delay.addModifierListener(new IModifier.IModifierListener<IEntity>() {

				public void onModifierStarted(IModifier<IEntity> pModifier,
						IEntity pItem) {}

				public void onModifierFinished(IModifier<IEntity> pModifier,
						IEntity pItem) {
					
					// Allow starting only after the initial delay ends
					game.setReadyToStart(true);
					
					// firstShowCall is already false here, so this call schedules nothing more and
					// the one-second delay runs once per scene instance.
					show();
				}
			});
			
		}
		
	}
	
	/**
	 * Use to reflect a navigation into another menu/hub.
	 */
	public void hide(IEntityModifier.IEntityModifierListener hideEnd) {
		
		DelayModifier delay = new DelayModifier(0.3f);
		delay.setRemoveWhenFinished(true);
		registerEntityModifier(delay);
		// Nothing changes on screen here. hideEnd is notified only after a 0.3 s pause.
		delay.addModifierListener(hideEnd);
		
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
	// Clean Up Methods
	// ============================================================
	
	public void free() {
		
		detachChildren();
		
		super.free();
	}
	
	
}
