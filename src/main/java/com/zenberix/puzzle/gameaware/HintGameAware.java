/*
 * Shows one not-yet-seen hint box at the start of a game and holds the game start until the player
 * dismisses it. showHintAndWaitPress picks the hint from a comma-joined ID list kept in the
 * "hints" SharedPreferences and records the choice. It then slides the box down from above the
 * camera window and, after a one-second delay, registers a full-background touch rectangle. A tap
 * or any key runs hideHint, which slides the box away, frees it and calls the stored start
 * listener. cameraPositionChanged must have run first, since lastCameraWindow supplies every size
 * and position.
 */
package com.zenberix.puzzle.gameaware;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.RectF;
import android.view.KeyEvent;

import com.zenberix.aeexp.camara.SmoothCamera;
import com.zenberix.aeexp.utils.EntityUtils;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.component.box.Hint;
import com.zenberix.puzzle.component.box.HintData;
import com.zenberix.puzzle.component.box.VisualInfoBox;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.MoveYModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.IModifier.IModifierListener;

public class HintGameAware extends SimpleGameAware{
	
	/**
	 * hideHint calls this with a null modifier and the game scene once the hint has slid away;
	 * showHintAndWaitPress calls it directly when no hint is picked.
	 */
	private IModifierListener<IEntity> startGameListener;
	private List<HintData> hints = new ArrayList<HintData>();
	private VisualInfoBox hint;
	
	public HintGameAware(PuzzleGameActivity game) {
		super(game);
	}

	private RectF lastCameraWindow;
	/**
	 * Touch catcher covering the bg_game component while a hint is on screen; null when none is
	 * registered.
	 */
	private Rectangle touchHintRect;
	
	@Override
	public void onKeyDown(int keyCode, KeyEvent data) {
		super.onKeyDown(keyCode, data);
		// Any key dismisses the hint, but only while it is still attached to a scene.
		if(hint!=null && hint.hasParent()){
			hideHint();
		}
	}
	
	/**
	 * Fills the game_help rectangle with one box per hint, stacked top to bottom and centred
	 * horizontally, then sizes it to the camera width and the summed heights.
	 */
	private void createHelp() {

		Rectangle help = (Rectangle) game.findComponentById(
				R.string.game_help, gameScene);

		List<VisualInfoBox> helpList = new ArrayList<VisualInfoBox>();

		for (HintData data : getHints()) {
			VisualInfoBox hint = Hint.createHint(game,
					0.85f * lastCameraWindow.width(), data);
			int i;
			for (i = 0; i < helpList.size(); i++) {
				// Se inserta antes del primero más estrecho: la lista queda de más ancho a más estrecho
				if (helpList.get(i).getWidth() < hint.getWidth()) {
					break;
				}
			}
			helpList.add(i, hint);
		}

		help.setWidth(lastCameraWindow.width());
		help.setScaleCenterX(help.getWidth()/2);
		
		// y accumulates box heights: boxes 40 and 60 tall land at y 0 and 40, and the rectangle
		// ends 100 tall.
		float y = 0;

		for (VisualInfoBox Hint : helpList) {
			float x = (help.getWidth() / 2) - (Hint.getWidth() / 2);
			Hint.setPosition(x, y);
			y += Hint.getHeight();

			help.attachChild(Hint);
		}
		help.setHeight(y);
	}
	
	private void hideHint() {
		// Skips while the hint already has a modifier running, so repeated taps or keys, or a tap
		// during the show slide, do not start a second hide or call the start listener twice.
		if (!EntityUtils.isBeingAnimated(hint)) {
			MoveYModifier hide = new MoveYModifier(
					0.3f, lastCameraWindow.top, lastCameraWindow.top-hint.getHeightScaled());
			hide.setRemoveWhenFinished(true);
			hint.registerEntityModifier(hide);
			hide.addModifierListener(new IModifierListener<IEntity>() {
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier,
						IEntity pItem) {
				}
				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier,
						IEntity pItem) {
					
					game.runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							gameScene.detachChild(hint);
							hint.free();
						}
					});
					
					startGameListener.onModifierFinished(null, gameScene);
				}
			});
			
			// Touch area removal and buffer unloading run on the UI thread; the null check makes a
			// second run do nothing.
			game.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (touchHintRect == null) return;
					gameScene.unregisterTouchArea(touchHintRect);
					BufferObjectManager.getActiveInstance().unloadBufferObject(touchHintRect.getVertexBuffer());
					touchHintRect = null;
				}
			});
		}
	}
	
	public void showHintAndWaitPress(final IModifierListener<IEntity> startGameListener) {
		createHelp();
		this.startGameListener = startGameListener;
		SharedPreferences settings = game.getSharedPreferences("hints", 0);
		String shownHints = settings.getString("shownHints", "");
		HintData hintData = null;
		// Takes the first hint in list order whose textID, as decimal text, does not appear inside
		// the stored string.
		for (int i = 0; i < getHints().size(); i++) {
			if(!shownHints.contains(String.valueOf(getHints().get(i).textID))){
				hintData = getHints().get(i);
				break;
			}
		}
		// When every hint has been shown and show_hints_always is set, the stored list is cleared
		// and the first hint is reused; this needs a non-empty hint list.
		if(hintData==null && GameConfig.CodingOptions.show_hints_always){
			Editor editor = settings.edit();
			editor.putString("shownHints", "");
			editor.apply();
			hintData = getHints().get(0); 
			shownHints = "";
		}
		if(hintData==null){
			startGameListener.onModifierFinished(null, gameScene);
			return;
		}
		else{
			// Appends the chosen ID, so after IDs 5 and 7 the stored value reads ",5,7".
			shownHints += ","+hintData.textID;
			Editor editor = settings.edit();
			editor.putString("shownHints", shownHints);
			editor.commit();
		}
		
		hint = Hint.createHint(game, 0.85f * lastCameraWindow.width(), hintData);
		// Starts fully above the camera window's top edge, centred horizontally; the show modifier
		// slides it down over 0.3 seconds until its top meets the window top.
		hint.setPosition(lastCameraWindow.centerX() - hint.getWidthScaled()/2,
						lastCameraWindow.top - hint.getHeightScaled());
		MoveYModifier show = new MoveYModifier(0.3f, lastCameraWindow.top - hint.getHeightScaled(), lastCameraWindow.top);
		show.setRemoveWhenFinished(true);
		hint.registerEntityModifier(show);
		gameScene.attachChild(hint);
		
		RectangularShape bgTouchOfGame = (RectangularShape) game.findComponentById(R.string.bg_game);
		
		touchHintRect = new Rectangle(bgTouchOfGame.getX(), bgTouchOfGame.getY(),
				bgTouchOfGame.getWidth(), bgTouchOfGame.getHeight()){
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				
				if(pSceneTouchEvent.isActionDown()){
					hideHint();
				}
				
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
		};
		// The touch area is registered only after this one-second scene modifier finishes, so
		// touches in that first second do not dismiss the hint; the null check skips registration
		// if a key already hid it.
		DelayModifier delay = new DelayModifier(1);
		delay.setRemoveWhenFinished(true);
		gameScene.registerEntityModifier(delay);
		
		delay.addModifierListener(new IModifierListener<IEntity>() {
			
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {}
			
			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				game.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (HintGameAware.this.touchHintRect != null) {
							HintGameAware.this.gameScene.registerTouchArea(HintGameAware.this.touchHintRect);
						}
					}
				});
			}
		});
	}

	@Override
	public void cameraPositionChanged(SmoothCamera gameCamera, RectF cameraWindow) {
		super.cameraPositionChanged(gameCamera, cameraWindow);
		lastCameraWindow = cameraWindow;
	}

	public void setHints(List<HintData> hints) {
		this.hints = hints;
	}

	public List<HintData> getHints() {
		return hints;
	}

	@Override
	public void free() {
		// The array initializer runs when the Runnable is built, so it captures the touch
		// rectangle as it is at this call.
		game.runOnUpdateThread(new Runnable() {
			
			//Aquí definimos todos los objetos que hay que liberar
			final RectangularShape[] resources = {
				touchHintRect
			};
			
			@Override
			public void run() {
				for (RectangularShape resource : resources) {
					if(resource!=null)
						BufferObjectManager.getActiveInstance().unloadBufferObject(resource.getVertexBuffer());
				}
			}
		});
		super.free();
	}
	
}
