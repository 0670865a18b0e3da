/*
 * Shows a level's details as a popup panel over a full-screen backdrop: hint pictures with wrapped
 * hint text, a price or "free" tag, and a play button. show() loads LevelHintData for the chosen
 * level, builds and attaches the hint sprites and text lines, and, when there is more than one
 * hint, registers a timer that cross-fades them every seven seconds. Tapping play hides the panel
 * without bringing back the menu buttons, then play() charges the price through checkPricing and
 * either reports the level to the listener or opens the shop. hide() undoes show's touch
 * registrations and, once the shrink animation ends, detaches the hint content; free() unloads the
 * vertex buffers.
 */
package com.zenberix.puzzle.component.box;

import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zenberix.aeexp.opengl.roundrectangle.RoundRectangle;
import com.zenberix.aeexp.opengl.roundrectangle.UpRightDownLeftRoundRectangle;
import com.zenberix.aeexp.utils.EntityUtils;
import com.zenberix.aeexp.utils.IToFreeObject;
import com.zenberix.aeexp.utils.IUpdatableObject;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameFontsManager;
import com.zenberix.puzzle.GameSoundsManager;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.nature.scene.MenuOptionsScene;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.ColorModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.util.modifier.IModifier;

/**
 * The panel is the parent of the hints square, the play button and the price tag; hint text lines
 * are attached to the panel itself, not to Hints, because they sit to the left of the square.
 */
public class LevelHint extends RoundRectangle implements IUpdatableObject, IToFreeObject {
		
	private PuzzleGameActivity game;
	private Scene parentScene;
	private Hints hints;
	private Button btnPlay;
	private Points points;
	private float size;
	/**
	 * play() calls this without a null check, so it must be set before play runs; the button only
	 * calls play when it is set.
	 */
	private ILevelSelectListener levelSelectListener;
	/**
	 * levelID, levels and levelPrice are stored by show() and handed back to play() when the
	 * button is tapped.
	 */
	private List<String> levels;
	private String levelID;
	private float levelPrice;
	private OpaqueBackground opaqueBackground;
	/**
	 * show() hides this menu's buttons and hide(true) shows them again.
	 */
	final MenuOptionsScene menu = MenuOptionsScene.getSharedInstance();
	Font hintFont = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_SCORE_WHITE);
	/**
	 * Filled by reflection in the constructor and left null if the lookup fails; createTexts
	 * relies on it for line breaking.
	 */
	Paint paint = null;
	private Sound soundTapIn = GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_TAPIN);
	public boolean hintsEnabled = true;
	/**
	 * Created hidden; play() shows it when the user cannot afford the level.
	 */
	public Shop shop;


	
	public interface ILevelSelectListener {
		public void onLevelSelected(String levelID, List<String> levels);
	}
	
	/**
	 * Sizes from the display, e.g. 800x480 gives size 240, panel 720x360 centred at (40, 60), and
	 * a hints square of side 180 at (530, 90); the scale centre is the middle so the open and
	 * close animations grow and shrink from there.
	 */
	public LevelHint(PuzzleGameActivity game, Scene scene) {
		super(0, 0, 0, 0, 12);
		this.parentScene = scene;
		this.game = game;	
		// OpaqueBackground attaches itself to parentScene in its constructor, so parentScene must
		// be assigned first.
		opaqueBackground = new OpaqueBackground(0, 0);
		size = (Math.min(game.getDisplayWidth(), game.getDisplayHeight()))/2.0f;	
		setHeight(size + size / 2);
		setWidth((game.getDisplayWidth()) - (game.getDisplayWidth())/10.0f);
		setColor(0, 0, 0, 0.7f);
		setPosition((game.getDisplayWidth() - getWidth())/2, (game.getDisplayHeight() - getHeight())/2);
		setScaleCenter(getWidth()/2, getHeight()/2);
		parentScene.attachChild(this);
		hints = new Hints(getWidth() - size * 0.75f - 10, (getHeight() - size * 0.75f)/2, size * 0.75f);
		attachChild(hints);		
		btnPlay = new Button(game.getResources().getString(R.string.btn_play));
		btnPlay.setPosition(getWidth() - btnPlay.getWidth() - 10, getHeight() - btnPlay.getHeight() - 10);
		attachChild(btnPlay);
		// The price tag spans the top-right corner, 15 wider and 12 shorter than the play button.
		points = new Points(getWidth() - (btnPlay.getWidth() + 15), 0, btnPlay.getWidth() + 15, btnPlay.getHeight() - 12);
		attachChild(points);	 	
		shop = new Shop(game, scene);	
		shop.setVisible(false);
		setVisible(false);
		// The font's Paint is needed to measure where hint lines break
		try {
			Field f = Font.class.getDeclaredField("mPaint");
			f.setAccessible(true);
			paint = (Paint) f.get(hintFont);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The price is stored before checkPricing because it reads the field; checkPricing also uses
	 * the levelID field set by show, not the levelID argument.
	 */
	public void play(String levelID, List<String> levels, float levelPrice) {
		this.levelPrice = levelPrice;
		if (checkPricing()) {
			levelSelectListener.onLevelSelected(levelID, levels);
			return;
		}
		// Reached only when checkPricing found the balance too low and charged nothing.
		shop.show( GameContext.currentUser.getMoney());
	}
	
	public void free() {		
		BufferObjectManager.getActiveInstance().unloadBufferObject(getVertexBuffer());
		BufferObjectManager.getActiveInstance().unloadBufferObject(btnPlay.getVertexBuffer());
		BufferObjectManager.getActiveInstance().unloadBufferObject(hints.getVertexBuffer());
		BufferObjectManager.getActiveInstance().unloadBufferObject(points.getVertexBuffer());
		BufferObjectManager.getActiveInstance().unloadBufferObject(opaqueBackground.getVertexBuffer());			
		// Hint data exists only after a first show(), so it is freed only when present.
		if (hints.levelHintData != null)	
			hints.levelHintData.free();
	}

	@Override
	public void update() {

	}
	
	public void setLevelSelectListener(ILevelSelectListener listener) {
		levelSelectListener = listener;
	}
	
	public ILevelSelectListener getLevelSelectListener() {
		return levelSelectListener;
	}	
	
	public void show(String levelID, List<String> levels, float levelPrice) {
		// Calls while the panel is visible do nothing; this includes the time hide's shrink
		// animation runs, since it only clears visibility when it ends.
		if (!isVisible()) {
			setVisible(true);
			menu.hideButtons();	
			this.levelID = levelID;
			this.levels = levels;
			this.levelPrice = levelPrice;
			// The fields are set first because updatePoints reads levelID and levelPrice; the
			// price is truncated to an int for display.
			points.updatePoints((int)this.levelPrice);
			
			parentScene.registerTouchArea(btnPlay);
			IEntityModifier scaleIn = new ScaleModifier(0.3f, 0f, 1);
			scaleIn.setRemoveWhenFinished(true);	
			registerEntityModifier(scaleIn);
			IEntityModifier blurIn = new AlphaModifier(0.3f, 0f, 0.4f);
			blurIn.setRemoveWhenFinished(true);
			opaqueBackground.registerEntityModifier(blurIn);
			parentScene.registerTouchArea(opaqueBackground);
			// Any previous level's hint data is freed before new data is loaded.
			if (hints.levelHintData != null)		
				hints.levelHintData.free();
			hints.levelHintData = new LevelHintData(levelID, game);	
			hints.initialize();
			// Resetting the timer makes the first swap happen a full interval after opening.
			hints.changeHints.reset();
			// With a single hint there is nothing to rotate; hide() checks the same condition
			// before unregistering.
			if (hints.levelHintData.sprites.size() > 1) {
				registerUpdateHandler(hints.changeHints);
			}
		}
	}
	
	public void hide() {
		hide(true);
	}
	public void hide(boolean startMenu) {
		if (isVisible()) {
			// The price Text is unloaded and detached so the next show's updatePoints starts with
			// an empty tag.
			for (int i = 0; i < points.getChildCount(); i++) {
				IEntity child = points.getChild(i);
				if (child instanceof Text)
					BufferObjectManager.getActiveInstance().unloadBufferObject(((Text) child).getVertexBuffer());
			}
			points.detachChildren();
			parentScene.unregisterTouchArea(btnPlay);	
			if (hints.levelHintData.sprites.size() > 1) {
				unregisterUpdateHandler(hints.changeHints);
			}
			if (startMenu) menu.showButtons();	
			IEntityModifier blurOut = new AlphaModifier(0.3f, 0.4f, 0);
			blurOut.setRemoveWhenFinished(true);		
			opaqueBackground.registerEntityModifier(blurOut);			
			parentScene.unregisterTouchArea(opaqueBackground);			
			IEntityModifier scaleOut = new ScaleModifier(0.3f, 1f, 0);
			scaleOut.setRemoveWhenFinished(true);	
			// Content is detached only after the shrink finishes, so it stays visible while the
			// panel scales down.
			scaleOut.addModifierListener(new IModifier.IModifierListener<IEntity>() {

				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier,
						IEntity pItem) {
					setVisible(false);
					hints.levelHintData.free();
					for (Sprite spr : hints.levelHintData.sprites) {
						hints.detachChild(spr);
					}
					hints.levelHintData.sprites.clear();
					// Text lines were attached to the panel in Hints.initialize, so they are
					// detached from the panel here.
					for (List<Text> list : hints.levelHintData.texts) {
						for (int j = 0; j < list.size(); j++) {
							detachChild(list.get(j));
						}
					}
					hints.levelHintData.strings.clear();
					hints.levelHintData.texts.clear();
				}

				@Override
				public void onModifierStarted(
						IModifier<IEntity> pModifier, IEntity pItem) {
					
				}			
			});
			registerEntityModifier(scaleOut);
		}		
	}
	
	/**
	 * Returns true when the level is already recorded as paid, or when the balance covers the
	 * price, in which case it records the level as paid and replaces currentUser with the record
	 * returned after deducting the price. Example: balance 100, price 30 gives true and balance
	 * 70; balance 20 gives false and nothing changes. With a null levelID the price is charged
	 * whenever affordable but nothing is recorded.
	 */
	private boolean checkPricing() {
		boolean result = true;	
		if (!(levelID != null && game.getDbAdapter().isLevelPayed(levelID)))
			if (GameContext.currentUser.getMoney() >= levelPrice) {
				if (levelID != null)
					game.getDbAdapter().setLevelPayed(levelID);			
				GameContext.currentUser = game.getDbAdapter().updateUserMoney(GameContext.currentUser.getUserName(), GameContext.currentUser.getMoney() - levelPrice);			
			} else {
				result = false;
			}	
		return result;
	}
	
	private class Hints extends RoundRectangle {
		LevelHintData levelHintData = null;
		
		/**
		 * The hint on screen is always the last in the queues. Every 7 seconds it fades out
		 * (colour and alpha to zero over 0.5 s) while the first fades in, then the first moves to
		 * the end. With sprites A, B, C: initialize shows A and leaves B, C, A; the first tick
		 * fades A out and B in, leaving C, A, B.
		 */
		IUpdateHandler changeHints = new IUpdateHandler() {
			float time = 0;
			final float duration = 0.5f;
			final float interval = 7.0f;
			
			@Override
			public void reset() {
				time = 0;					
			}
			@Override
			public void onUpdate(float pSecondsElapsed) {
				time += pSecondsElapsed;
				if (time >= interval) {
					time = 0;		
					IEntityModifier colorOut = new ColorModifier(duration, 1, 0, 1, 0, 1, 0);
					IEntityModifier alphaOut = new AlphaModifier(duration, 1, 0);
					ParallelEntityModifier out = new ParallelEntityModifier(colorOut, alphaOut);
					// Each entity gets its own deepCopy because one modifier instance holds its
					// own progress.
					levelHintData.sprites.getLast().registerEntityModifier(out.deepCopy());
					for (int i = 0; i < levelHintData.texts.getLast().size();i++) {
						levelHintData.texts.getLast().get(i).registerEntityModifier(out.deepCopy());
					}
					IEntityModifier colorIn = new ColorModifier(duration, 0, 1, 0, 1, 0, 1);
					IEntityModifier alphaIn = new AlphaModifier(duration, 0, 1);
					ParallelEntityModifier in = new ParallelEntityModifier(colorIn, alphaIn);
					levelHintData.sprites.getFirst().registerEntityModifier(in.deepCopy());
					for (int i = 0; i < levelHintData.texts.getFirst().size();i++) {
						levelHintData.texts.getFirst().get(i).registerEntityModifier(in.deepCopy());
					}
					levelHintData.sprites.addLast(levelHintData.sprites.poll());
					// Texts rotate in step with sprites, so both queues must hold one entry per
					// hint in the same order.
					levelHintData.texts.addLast(levelHintData.texts.poll());
				}				
			}
		};
		
		public Hints(float x, float y, float size) {
			super(x, y, size, size, 0, true);
			setColor(0.46666667f, 0.38431373f, 0.28235295f);				
		}
		
		/**
		 * Each sprite is scaled to fill the square minus a one-pixel border and starts fully
		 * transparent; only the first is made visible, then moved to the tail so the rotation
		 * treats it as the current one.
		 */
		private void initialize() {				
			for (Sprite sprite : levelHintData.sprites) {
				sprite.setScaleCenter(0f, 0f);		
				sprite.setScale((hints.getWidth() - 2) / sprite.getWidth(),
						(hints.getHeight() - 2) / sprite.getHeight());
				sprite.setPosition(1, 1);		
				sprite.setColor(0, 0, 0, 0);
				this.attachChild(sprite);
			}	
			levelHintData.sprites.getFirst().setColor(1, 1, 1, 1);		
			levelHintData.sprites.addLast(levelHintData.sprites.poll());
			for (String str : levelHintData.strings) {
				createTexts(str, game.getDisplayWidth() < 600);
			}
			for (List<Text> list : levelHintData.texts) {
				for(int j = 0; j < list.size(); j++) {
					list.get(j).setColor(0, 0, 0, 0);
					// Attached to the panel, which must already be Hints' parent; the constructor
					// attaches Hints before any show().
					this.getParent().attachChild(list.get(j));
				}
			}	
			for (int j = 0; j < levelHintData.texts.getFirst().size(); j++) {
				levelHintData.texts.getFirst().get(j).setColor(1, 1, 1, 1);
			}	
			levelHintData.texts.addLast(levelHintData.texts.poll());
			
		}
		
		/**
		 * Wraps one hint string into lines that fit beside the hints square and queues them as one
		 * Text list. Width is panel width minus square width minus 20, e.g. 720 - 180 - 20 = 520;
		 * on screens narrower than 600 px it is widened by 1.5 and the text later scaled to 0.74,
		 * against 0.84 otherwise.
		 */
		private void createTexts(String str, boolean isNarrow) {
			TextureRegion clRegion = GameTexturesManager.getDefLibrary().get(GameTexturesManager.ICON_FULL).deepCopy();
			float width;
			if (isNarrow){
				width = 1.5f * (((RectangularShape) getParent()).getWidth() - getWidth() - 20);	
			} else {
				width = 1.0f * (((RectangularShape) getParent()).getWidth() - getWidth() - 20);
			}
			// The ICON_FULL region's width, capped at 10% of the line width (52 for width 520),
			// plus 10 is reserved on the right of the first lines.
			int percRes = clRegion.getWidth() > 0.1f * width ? (int)(0.1f * width) : clRegion.getWidth(); 
			int rest = percRes + 10;
			boolean pastTextureHeight = false;			
			List<String> list = new ArrayList<String>();			
			while (true) {
				// Lines below the texture height get a narrower margin
				if (!pastTextureHeight && list.size() * hintFont.getLineHeight() > clRegion.getHeight() ) {
					pastTextureHeight = true;
					rest = 20;
				}
				// breakText counts the characters that fit; if the string does not fit entirely,
				// the scan backs up to the last space before that point. Example: if 13 characters
				// of "hello world foo" fit, the space at index 11 gives the line "hello world" and
				// "foo" continues after the space is skipped.
				int n = paint.breakText(str, true, width - rest, null);
				// Forces at least one character per line so the loop always advances even when
				// nothing fits.
				int fit = Math.max(n, 1);
				if (n != str.length()) {
					n--;
					while (n >= 0 && str.charAt(n) != ' ') n--;
					// With no space in the fitting part, the line breaks where the text stops fitting.
					if (n < 0) n = fit;
				}
				list.add(str.substring(0, n));
				if (n == str.length()) break;
				// A break at a space drops that space; a forced break at fit keeps every
				// character.
				str = str.substring(n == fit ? n : n + 1);
			}			
			List<Text> listText = new ArrayList<Text>();
			for (int i = 0; i < list.size(); i++) {
				Text text = new Text(0, 0, hintFont, list.get(i));
				listText.add(text);
			}	
			if (isNarrow) {
				for (int i = 0; i < listText.size(); i++) {
					listText.get(i).setScaleCenter(0, 0);
					listText.get(i).setScale(0.74f);
				}
			} else {
				for (int i = 0; i < listText.size(); i++) {
					listText.get(i).setScaleCenter(0, 0);
					listText.get(i).setScale(0.84f);
				}
			}	
			// Lines are stacked at x = 10 and centred vertically in the panel height, size * 1.5,
			// using the first line's scaled height.
			for (int i = 0; i < listText.size(); i++) {
				listText.get(i).setPosition(10, i * listText.get(0).getHeightScaled() + ((size + size/2) - 
						listText.get(0).getHeightScaled()*listText.size())/2);				
			}
			levelHintData.texts.add(listText);		
		}
	}

	private class Button extends RoundRectangle {

		private GestureDetector gestureDetector;
		private Font textFont = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_SCORE_WHITE);
		private Text text;
		/**
		 * Sized from its label plus 30 horizontal and 2 vertical padding, with the label centred.
		 */
		public Button(String label) {
			super(0f, 0f, 0f, 0f, 6f);			
			text = new Text(0, 0, textFont, label);	
			setSize(text.getWidth()+30,text.getHeight()+2);
			setColor(0.0f, 0.8f, 0.0f, 0.5f);
			text.setPosition((getWidth() - text.getWidth())/2, (getHeight() - text.getHeight())/2);
			attachChild(text);
		}
		@Override
		public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
				float pTouchAreaLocalX, float pTouchAreaLocalY) {
			boolean result = false;
			// Touches are ignored and not consumed while EntityUtils reports the panel as
			// animated, so the button cannot fire during open or close.
			if (!EntityUtils.isBeingAnimated(LevelHint.this)) {
				result = true;		
				if (pSceneTouchEvent.isActionDown()) {
					setColor(0, 0.4f, 0, 0.5f);
					text.setColor(0.46666667f, 0.38431373f, 0.28235295f);
				}
				if (pSceneTouchEvent.isActionUp()) {
					setColor(0, 0.8f, 0, 0.5f);
					text.setColor(1f, 1f, 1f);
				}
				if (gestureDetector == null) {
					// Created on the first touch and fed the raw MotionEvent, so a play only
					// happens on a confirmed single tap.
					gestureDetector =
						new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
							@Override
							public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
								// The work is posted with runOnUpdateThread; hide(false) runs
								// before play so the menu buttons stay hidden while the level
								// starts or the shop opens.
								game.runOnUpdateThread(new Runnable() {
									
									@Override
									public void run() {
										if (levelSelectListener != null) {
											hide(false);
											soundTapIn.play();
											play(levelID, levels, levelPrice);
										}
									}
								});	
								return true; 
							}
						});
				}
				this.gestureDetector.onTouchEvent(pSceneTouchEvent.getMotionEvent());
			}
			return result;
		}
	}
	
	private class OpaqueBackground extends Rectangle {
		public OpaqueBackground(float x, float y) {
			// Covers the whole display, starts transparent and is faded to 0.4 alpha by show().
			super(x, y, game.getDisplayWidth(), game.getDisplayHeight());
			setColor(0, 0, 0, 0);
			setZIndex(1000);
			parentScene.attachChild(this);
		}
		
		/**
		 * Touches inside the panel return false so they are not consumed here; any other touch is
		 * consumed, and a press outside closes the panel and restores the menu buttons.
		 */
		public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
			boolean result = true;
			if (LevelHint.this.contains(pTouchAreaLocalX, pTouchAreaLocalY)) {
				result = false;
			} else {
				if (pSceneTouchEvent.isActionDown()) {
					LevelHint.this.hide();									
				}
			}
			return result;
		}
	}
	
	private class Points extends UpRightDownLeftRoundRectangle {
		Font pointFont = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_SCORE_WHITE);

		public Points(float x, float y, float width, float height) {
			super(x, y, width, height, 8);
			setColor(0, 0.4f, 0);
		}
		
		/**
		 * Shows "-N" plus the points label, green when the balance covers levelPrice and dark red
		 * otherwise; an already paid level or a zero price shows the free label instead. Each call
		 * adds one Text, which hide() removes.
		 */
		public void updatePoints(int points) {			
			if (!(game.getDbAdapter().isLevelPayed(levelID)) && 
				 points != 0) {
				String priceText = "-" + String.valueOf(points) + game.getResources().getString(R.string.pts);
				Text textP = new Text(0, 0, pointFont, priceText);
				textP.setScale(0.8f);
				textP.setPosition((getWidth() - textP.getWidth())/2, (getHeight() - textP.getHeight())/2);
				if (GameContext.currentUser.getMoney() >= levelPrice) {
					textP.setColor(0, 0.8f, 0);
				} else {
					textP.setColor(0.4f, 0, 0);
				}
				attachChild(textP);
			} else {
				String free = game.getResources().getString(R.string.free);
				Text textF = new Text(0, 0, pointFont, free);
				textF.setScale(0.8f);
				textF.setPosition((getWidth() - textF.getWidth())/2, (getHeight() - textF.getHeight())/2);
				textF.setColor(0, 0.8f, 0);
				attachChild(textF);
			}
		}
	}
}
