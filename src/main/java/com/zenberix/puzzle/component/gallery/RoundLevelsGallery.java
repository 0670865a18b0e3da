/*
 * Lays out level buttons as a horizontally scrolling set of pages, each a full display width
 * apart. addLevel places each new level in a grid on the newest page, opening a page when the grid
 * is full. Scroll and fling gestures on the strip or on any level move it, and when no finger or
 * fling is active each frame eases it toward a page edge. Per-level state from the database and
 * GameContext decides each level's tile, alpha and label. Callers refresh it with update or
 * notifyEntityIfUnlocked.
 */
package com.zenberix.puzzle.component.gallery;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import com.zenberix.aeexp.opengl.roundrectangle.RoundRectangle;
import com.zenberix.aeexp.utils.IToFreeObject;
import com.zenberix.aeexp.utils.IUpdatableObject;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameFontsManager;
import com.zenberix.puzzle.GameSoundsManager;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.ILockedItemNotifier;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.component.box.LevelHint;
import com.zenberix.puzzle.nature.NatureTexturesManager;
import com.zenberix.puzzle.scene.GameScene;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveByModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.sprite.TiledSprite;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.util.modifier.IModifier;

/**
 * Full-screen container that draws nothing itself; its width grows by one display width for each
 * page added.
 */
@SuppressLint("FloatMath")
public class RoundLevelsGallery extends Rectangle implements IToFreeObject, IUpdatableObject, ILockedItemNotifier {
	
	/**
	 * Position, size and corner radius for every page; page i is placed at x = i * displayWidth +
	 * pX, so with width 800 and pX 20 the third page starts at 1620.
	 */
	private float pX;
	private float pY;
	private float pWidth;
	private float pHeight;
	private float pRadius;
	
	private PuzzleGameActivity game;
	
	/**
	 * Left empty so only the attached pages and levels are drawn.
	 */
	@Override
	protected void doDraw(GL10 pGL, Camera pCamera) {
		
	}
	
	
	/**
	 * While not dragged or flinging, pulls the strip toward aligning the closest page's right edge
	 * with the screen's right edge.
	 */
	@Override
	protected void onManagedUpdate(float pSecondsElapsed) {
        super.onManagedUpdate(pSecondsElapsed);
        if (!touched && !isFling) {
        	float initPos = game.getDisplayWidth();
        	float nearest = game.getDisplayWidth();
        	for (LevelContainer levelContainer : levelContainers) {
        		// Positive when the page's right edge lies left of the screen edge, so the strip
        		// moves right.
        		float distance = initPos - (levelContainer.getX() + this.getX() + levelContainer.getWidth()); 
        		if (Math.abs(distance) < Math.abs(nearest)) {
        			nearest = distance;
        		}
        	}
            // Moves a share of the gap proportional to frame time: a gap of -200 at 0.02 s moves
            // -40 px, so motion slows as the gap closes.
            setPosition(getX() + 10 * nearest * pSecondsElapsed, getY());
        }
    }

	/**
	 * Clamps x into [displayWidth - width, 0]; with three pages on an 800 px display x stays
	 * within [-1600, 0].
	 */
	@Override
	public void setPosition(float pX, float pY) {
		if (pX > 0) {
			pX = 0;
		}
		super.setPosition(pX + mWidth < game.getDisplayWidth() ? game.getDisplayWidth() - mWidth : pX, pY);
	}
	
	
	/**
	 * Every page in creation order; only the last one receives new levels.
	 */
	private List<LevelContainer> levelContainers;
	/**
	 * Index of the page being filled; LevelContainer reads it for its x offset and for the strip
	 * width, so it must be advanced before a page is created.
	 */
	private int currentContainer;
	
	/**
	 * Each page is created and attached inside LevelContainer's constructor, so the first page
	 * exists as soon as this returns.
	 */
	public RoundLevelsGallery(PuzzleGameActivity game, float pX, float pY, float pWidth,
			float pHeight, float pRadius) {
		super(0, 0, game.getDisplayWidth(), game.getDisplayHeight());
		
		this.game = game;
		
		this.pX = pX;
		this.pY = pY;
		this.pWidth = pWidth;
		this.pHeight = pHeight;
		this.pRadius = pRadius;
		
		levelContainers = new ArrayList<LevelContainer>();
		currentContainer = 0;
		levelContainers.add(new LevelContainer());
	}

	public LevelHint hint = null;

	/**
	 * Set on touch down and cleared on up or cancel; blocks the snapping in onManagedUpdate while
	 * a finger is down.
	 */
	private boolean touched;

	private GestureDetector gestureDetector;

	private Sound soundTapIn = GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_TAPIN);

	/**
	 * True from the start of a fling animation until its modifier finishes; also blocks snapping.
	 */
	private boolean isFling;
	
	/**
	 * Touches are ignored while the hint or the shop is visible; otherwise every event is consumed
	 * and passed to a lazily created gesture detector.
	 */
	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
		if (hint.isVisible() || hint.shop.isVisible()) {
			return false;
		}
		
		if (pSceneTouchEvent.isActionDown()) {
			touched = true;
		}
		if (pSceneTouchEvent.isActionUp() || pSceneTouchEvent.isActionCancel()) {
			touched = false;
		}
		
		// A cancelled gesture detaches the hint and stops here, so the detector never sees the
		// cancel.
		if (pSceneTouchEvent.isActionCancel() && hint != null) {
			this.detachChild(hint);
			return false;
		}
		if (gestureDetector == null) {
        	gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					// The detector reports distance as the finger's travel backwards, so
					// subtracting it makes the strip follow the finger.
					setPosition(getX() - distanceX, getY());
					return super.onScroll(e1, e2, distanceX, distanceY);
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					isFling = true;
					// The gallery is moved by the velocity value in pixels over 0.3 s.
					IEntityModifier fling = new MoveByModifier(0.3f, velocityX, 0);
					// Removed from the entity once done, so repeated flings don't accumulate
					// modifiers.
					fling.setRemoveWhenFinished(true);
					fling.addModifierListener(new IModifier.IModifierListener<IEntity>() {
						
						@Override
						public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {

						}
						
						@Override
						public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
							isFling = false;
						}
					});
					RoundLevelsGallery.this.registerEntityModifier(fling);
					return super.onFling(e1, e2, velocityX, velocityY);
				}
				
        	});
        }
        gestureDetector.onTouchEvent(pSceneTouchEvent.getMotionEvent());
		
		return true;
	}
	
	/**
	 * The sprite attaches itself to the current page; the gallery must already be attached to a
	 * Scene, since the sprite registers its touch area there.
	 */
	public void addLevel(float levelPrice, String levelID, String[] priorIDs, List<String> levels) {
		new LevelSprite(levelPrice, levelID, priorIDs, levels);
	}
	
	/**
	 * Frees the hint and unloads the vertex buffers of each page's three rounded rectangles.
	 */
	@Override
	public void free() {
		if (hint != null) {
			hint.free();
		}
		for (LevelContainer levelContainer : levelContainers) {
			levelContainer.free();
		}
	}
	
	/**
	 * Refreshes every level's look; every child of a page's inner rectangle is assumed to be a
	 * LevelSprite.
	 */
	@Override
	public void update() {
		for (LevelContainer levelContainer : levelContainers) {
			for (int i = 0; i < levelContainer.shownRectangle.getChildCount(); i++) {
	    		LevelSprite levelSprite = (LevelSprite) levelContainer.shownRectangle.getChild(i);
	    		levelSprite.update();
	    	}
		}
	}

	@Override
	public int getPriority() {
		return 0;
	}
	
	/**
	 * One level button. Tile 0 shows an unpaid priced level, tile 1 a level locked behind earlier
	 * ones, tile 2 a paid or free level.
	 */
	private class LevelSprite extends TiledSprite implements IUpdatableObject {
		
		private float levelPrice;
		private String levelID;
		private String[] priorIDs;
		private List<String> levels;
		/**
		 * True only when priorIDs is given and none of those levels is done; recomputed on each
		 * update.
		 */
		private boolean locked;
		private GestureDetector gestureDetector;
		private Font fontPrice = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_NUMBERS1);
		private ChangeableText priceText;
		private Text noPriceText;
		
		/**
		 * Starts at the texture size, halving until at least a 2x2 grid fits the page's inner
		 * rectangle, then takes the next free grid cell.
		 */
		@SuppressLint("FloatMath")
		public LevelSprite(float levelPrice, String levelID, String[] priorIDs, List<String> levels) {
    		super(0, 0, NatureTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.MENU_LEVEL).deepCopy());
    		this.levelID = levelID;
    		this.priorIDs = priorIDs;
    		this.levels = levels;
    		
    		
    		float scale = 1;
    		RectangularShape shownRectangle = levelContainers.get(currentContainer).shownRectangle;
    		// Shrink the sprite until at least a 2x2 grid fits, opening a new container when the current one is full
    		while (true) {
    			
    			// Example: a 400x300 area and 150x150 sprite give 2 columns, 2 rows, offsets 50
    			// and 0; the fourth sprite (3 children) gets cell (1,1) at (200,150).
    			float amountX = (float) Math.floor(shownRectangle.getWidth() / this.getWidth() );
        		float posXInit = (shownRectangle.getWidth() - this.getWidth() * amountX) / 2;
        		
        		float amountY = (float) Math.floor(shownRectangle.getHeight() / this.getHeight());
        		float posYInit = (shownRectangle.getHeight() - this.getHeight() * amountY) / 2;
        		
        		// Halving both sides multiplies the text scale by 0.5; this repeats until both
        		// counts reach 2.
        		if (amountX < 2  || amountY < 2) {
        			this.setWidth(mWidth / 2);
        			this.setHeight(mHeight / 2);
        			scale *= 0.5f;
        			continue;
        		}
        		
        		// Row-major cell from the number of sprites already on this page.
        		float indexX = shownRectangle.getChildCount() % amountX;
        		float indexY = (float) Math.floor(shownRectangle.getChildCount() / amountX);
        		
        		// A row beyond the grid means the page is full: the index advances before the new
        		// page is built, since its constructor reads currentContainer.
        		if (indexY >= amountY) {
            		currentContainer++;
            		levelContainers.add(new LevelContainer());
            		shownRectangle = levelContainers.get(currentContainer).shownRectangle;
            		continue;
            	}
        		
    			setPosition(this.getWidth() * indexX + posXInit, 
            			this.getHeight() * indexY + posYInit);  
        		
    			shownRectangle.attachChild(this);
    			break;
    		}
        	this.levelPrice = levelPrice;
        	
        	// Scaled from its top-left and centred horizontally on 75 * scale; at scale 0.5 it
        	// centres on 37.5 and sits at y 53.
        	priceText = new ChangeableText(0, 0, fontPrice, ((int)levelPrice) + "pts", 20);
        	priceText.setScaleCenter(0, 0);
        	priceText.setScale(scale);
        	priceText.setPosition(75 * scale - priceText.getWidthScaled() * 0.5f, 106 * scale);
        	priceText.setColor(0.3f, 0.8f, 0.3f);
        	this.attachChild(priceText);
        	
        	// Placeholder shown in place of the price text when a paid level has no best score
        	// yet.
        	noPriceText = new Text(0, 0, fontPrice, "---");
        	noPriceText.setScaleCenter(0, 0);
        	noPriceText.setScale(scale);
        	noPriceText.setPosition(75 * scale - noPriceText.getWidthScaled() * 0.5f, 106 * scale);
        	noPriceText.setColor(0.3f, 0.8f, 0.3f);
        	noPriceText.setVisible(false);
        	this.attachChild(noPriceText);
        	((Scene) RoundLevelsGallery.this.getParent()).registerTouchArea(this);
        	
        	
        	// Sets tile, colours, alpha and label from current state right after creation.
        	update();
    	}
		
		/**
		 * Ignores touches while the hint or shop shows or when this sprite or its page is hidden;
		 * scrolls and flings move the whole gallery so dragging can start on a level.
		 */
		@Override
		public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
				float pTouchAreaLocalX, float pTouchAreaLocalY) {
			if (hint.isVisible() || hint.shop.isVisible()) {
				return false;
			}
			
			boolean parentIsVisible = this.getParent().isVisible();
			if (!this.isVisible() || !parentIsVisible) {
				return false;
			}
			
			if (pSceneTouchEvent.isActionDown()) {
				touched = true;
			}
			if (pSceneTouchEvent.isActionUp() || pSceneTouchEvent.isActionCancel()) {
				touched = false;
			}
			if (gestureDetector == null) {
	        	gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
	        		
	        		@Override
	        		public boolean onSingleTapConfirmed(MotionEvent arg0) {
	        			// Levels listed as locked without the full app only play a sound and open
	        			// the buy screen.
	        			if (!GameConfig.GeneralOptions.fullAppBought && GameContext.lockedLevels.contains(LevelSprite.this.levelID)) {
	        				// Play sound
	        				soundTapIn.play();
	        				
	        				game.showBuy();
	        				return false;
	        			}
	        			
	        			// Show hint or play the level
	        			if (hint.hintsEnabled) {
	        				// Tiles 0 and 2 open the hint, queued on the engine's update thread; a
	        				// tile-1 level that is still locked only shows a toast.
	        				if (LevelSprite.this.getCurrentTileIndex() == 0 || LevelSprite.this.getCurrentTileIndex() == 2) {
			        			game.runOnUpdateThread(new Runnable() {
									
									@Override
									public void run() {
										// Play sound
				        				soundTapIn.play();
										hint.show(levelID, levels, levelPrice);
									}
								});
			        			return false;
	        				} else if (LevelSprite.this.getCurrentTileIndex() == 1 && locked) {
	        					Toast.makeText(game, game.getResources().getString(R.string.locked), Toast.LENGTH_SHORT).show();
	        					return false;
	        				}
	        			} else {
	        				// With hints disabled the level is played at once, whatever its tile.
	        				hint.play(levelID, levels, levelPrice);
	        			}
	        			
		    			return true;
	        		}

	        		@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
						RoundLevelsGallery.this.setPosition(RoundLevelsGallery.this.getX() - distanceX,
								RoundLevelsGallery.this.getY());
						return super.onScroll(e1, e2, distanceX, distanceY);
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
						isFling = true;
						IEntityModifier fling = new MoveByModifier(0.3f, velocityX, 0);
						fling.setRemoveWhenFinished(true);
						fling.addModifierListener(new IModifier.IModifierListener<IEntity>() {
							
							@Override
							public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {

							}
							
							@Override
							public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
								isFling = false;
							}
						});
						RoundLevelsGallery.this.registerEntityModifier(fling);
						return super.onFling(e1, e2, velocityX, velocityY);
					}
					
	        	});
	        }
	        // The shared gesture detector fed here drives tap, scroll and fling.
	        gestureDetector.onTouchEvent(pSceneTouchEvent.getMotionEvent());
	        
			return true;
		}
		
		/**
		 * Order matters: dimming for the unbought app is applied first, then a prior-level lock
		 * returns early with tile 1 before any payment check.
		 */
		@Override
    	public void update() {
			if (!GameConfig.GeneralOptions.fullAppBought && GameContext.lockedLevels.contains(this.levelID)) {
    			this.setAlpha(0.4f);
    			priceText.setAlpha(0.4f);
    			noPriceText.setAlpha(0.4f);
    		} else {
    			this.setAlpha(1);
    			priceText.setAlpha(1);
    			noPriceText.setAlpha(1);
    			
    		}
			
    		// One completed prior level is enough to unlock this one.
    		if (priorIDs != null) {
        		locked = true;
        		for (String priorID : priorIDs) {
    				if (game.getDbAdapter().isLevelDone(priorID)) {
    					locked = false;
    					break;
    				}
    			}
        		
        		if (locked) {
		    		this.setCurrentTileIndex(1);
		    		priceText.setColor(0.2f, 0.2f, 0.2f);
		    		noPriceText.setColor(0.2f, 0.2f, 0.2f);
        			return;
        		}
    		}
    		
    		// A paid level or one priced 0 gets tile 2; it shows its best score when the level has
    		// a finished game with a non-zero score, else the "---" placeholder.
    		if (game.getDbAdapter().isLevelPayed(levelID)
    				|| levelPrice == 0) {
    			priceText.setColor(0.243f, 0.419f, 0.262f);
    			noPriceText.setColor(0.243f, 0.419f, 0.262f);
    			String gameID = game.getDbAdapter().fetchLevelDoneGameID(levelID);
    			if (gameID != null) {
    				priceText.setVisible(true);
    				noPriceText.setVisible(false);
    				int score = game.getDbAdapter().fetchGameBestScore(gameID);
    				if (score != 0) {
    					float scale = priceText.getScaleX();
    					priceText.setText(score + "pts");
    					// Repositions after the text changes length, since the score string can be
    					// wider than the price.
    					priceText.setPosition(75 * scale - priceText.getWidthScaled() * 0.5f / scale, 106 * scale - priceText.getHeightScaled() * (1 - scale));
    				} else {
    					priceText.setVisible(false);
    					noPriceText.setVisible(true);
    				}
    			} else {
    				priceText.setVisible(false);
    				noPriceText.setVisible(true);
    			}
    			this.setCurrentTileIndex(2);
    		} else {
    			// Unpaid levels show the price on tile 0.
    			priceText.setColor(0.396f, 0.325f, 0.239f);
    			noPriceText.setColor(0.396f, 0.325f, 0.239f);
    			priceText.setVisible(true);
				noPriceText.setVisible(false);
    			this.setCurrentTileIndex(0);
    		}
    	}
		
	}
	
	/**
	 * One page: a tinted rounded outer box with two inset boxes; levels go into the innermost one.
	 */
	private class LevelContainer extends RoundRectangle implements IToFreeObject {

		public RoundRectangle middleRectangle;
		public RoundRectangle shownRectangle;

		public LevelContainer() {
			// Offset by one display width per earlier page and widens the gallery to cover this
			// page before attaching itself to it.
			super(RoundLevelsGallery.this.game.getDisplayWidth() * RoundLevelsGallery.this.currentContainer + RoundLevelsGallery.this.pX,
					RoundLevelsGallery.this.pY, RoundLevelsGallery.this.pWidth, RoundLevelsGallery.this.pHeight, 
					RoundLevelsGallery.this.pRadius);
			RoundLevelsGallery.this.setWidth(game.getDisplayWidth() * (currentContainer + 1));
			createStructure();
			RoundLevelsGallery.this.attachChild(this);
		}
		
		/**
		 * Middle box is inset 10 px and the shown box 20 px on every side, with corner radii at
		 * 0.9 and 0.8 of the outer radius.
		 */
		private void createStructure() {
			this.setColor(0.192f, 0.251f, 0.18f, 0.48f);
			middleRectangle = new RoundRectangle(10, 10, this.mWidth - 20, this.mHeight - 20, radius * 0.9f);
			middleRectangle.setColor(1f, 1f, 1f, 0.75f);
			this.attachChild(middleRectangle);
			shownRectangle = new RoundRectangle(20, 20, this.mWidth - 40, this.mHeight - 40, radius * 0.8f);
			shownRectangle.setColor(0.063f, 0.863f, 0.063f, 0.38f);
			this.attachChild(shownRectangle);
		}
		
		@Override
		public void free() {
			BufferObjectManager.getActiveInstance().unloadBufferObject(this.getVertexBuffer());
			BufferObjectManager.getActiveInstance().unloadBufferObject(middleRectangle.getVertexBuffer());
			BufferObjectManager.getActiveInstance().unloadBufferObject(shownRectangle.getVertexBuffer());
		}
		
	}

	/**
	 * Re-runs update on every level and counts those that went from locked to unlocked; returns
	 * null when none did.
	 */
	@Override
	public RectangularShape notifyEntityIfUnlocked(GameScene gameScene) {
		RectangularShape entity = null;
		int unlockeds = 0;
		for (LevelContainer levelContainer : levelContainers) {
			for (int i = 0; i < levelContainer.shownRectangle.getChildCount(); i++) {
	    		LevelSprite levelSprite = (LevelSprite) levelContainer.shownRectangle.getChild(i);
	    		boolean wasLocked = levelSprite.locked;
	    		levelSprite.update();
	    		boolean locked = levelSprite.locked;
	    		if (wasLocked && !locked) {
	    			unlockeds++;
	    		}
	    	}
		}
		if (unlockeds != 0) {
			// A 56x56 copy of the level tile at index 2, used as the icon.
			AnimatedSprite lock = new AnimatedSprite(0, 0, 56, 56,  GameTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.MENU_LEVEL).deepCopy());
			lock.setCurrentTileIndex(2);
			
			Text text = new Text(0, 0, GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_SCORE_WHITE),unlockeds + " " + game.getResources().getString(R.string.text_levels_unlocked));
			// Text sits to the right of the icon and is centred vertically on it; with 3 newly
			// unlocked levels it begins with "3 ".
			text.setPosition(lock.getWidth(), (lock.getHeight() - text.getHeight()) / 2);
			
			// Non-drawing holder sized to fit icon and text side by side.
			entity = new Rectangle(0, 0, lock.getWidth() + text.getWidth(), lock.getHeight()) {
				@Override
				protected void doDraw(GL10 pGL, Camera pCamera) {
					
				}
			};
			entity.attachChild(lock);
			entity.attachChild(text);
		}
		return entity;
	}

}
