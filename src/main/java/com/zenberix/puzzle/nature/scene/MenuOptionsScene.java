/*
 * Builds the slide-out main menu layer of the nature puzzle game. It holds a scaled side panel
 * with the mode entries, the user's points and power counts, plus a translucent options panel with
 * three groups (settings, extras, scrolling credits) and a timed buy prompt for locked extras. The
 * constructor builds the panel, options panel, buy prompt, toast and overlay in that order, then
 * publishes the scene through a static field. Each frame, onManagedUpdate syncs panel position,
 * head tab, entry highlights and overlay alpha with the current parent scene. Key, touch and
 * gesture handlers queue panel changes onto the update thread and skip them while the panel or
 * options panel is still animating.
 */
package com.zenberix.puzzle.nature.scene;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.zenberix.aeexp.component.OptionPanelEx;
import com.zenberix.aeexp.component.OptionPanelEx.IUpdatableSelector;
import com.zenberix.aeexp.component.button.BaseSelector;
import com.zenberix.aeexp.component.button.BaseSelector.IOnClickListener;
import com.zenberix.aeexp.component.button.ButtonSelector;
import com.zenberix.aeexp.opengl.roundrectangle.RoundRectangle;
import com.zenberix.aeexp.opengl.roundrectangle.UpperRightRoundRectangle;
import com.zenberix.aeexp.utils.EntityUtils;
import com.zenberix.aeexp.utils.IToFreeObject;
import com.zenberix.aeexp.utils.IUpdatableObject;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameFontsManager;
import com.zenberix.puzzle.GameSoundsManager;
import com.zenberix.puzzle.ILockedItemNotifier;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.component.NewAdquiredWatcher;
import com.zenberix.puzzle.controller.BuyPowerController;
import com.zenberix.puzzle.controller.ParticleSystems;
import com.zenberix.puzzle.controller.achivement.AchivementController;
import com.zenberix.puzzle.nature.NatureTexturesManager;
import com.zenberix.puzzle.nature.activity.PuzzleNatureGameActivity;
import com.zenberix.puzzle.path.pathcreator.NormalPathCreator;
import com.zenberix.puzzle.path.pathcreator.RectangularPathCreator;
import com.zenberix.puzzle.path.pathcreator.TriangularPathCreator;
import com.zenberix.puzzle.piece.effect.CancelEffect;
import com.zenberix.puzzle.piece.effect.IEffect;
import com.zenberix.puzzle.piece.effect.RevealJoinedPiecesEffect;
import com.zenberix.puzzle.piece.effect.ShowGamePathsEffect;
import com.zenberix.puzzle.piece.effect.TimeFreezeEffect;
import com.zenberix.puzzle.scene.GameScene;
import com.zenberix.puzzle.scene.PuzzleGameScene;
import com.zenberix.utils.Email;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.LoopEntityModifier;
import org.anddev.andengine.entity.modifier.MoveXModifier;
import org.anddev.andengine.entity.modifier.MoveYModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;
import org.anddev.andengine.entity.modifier.RotationByModifier;
import org.anddev.andengine.entity.modifier.RotationModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.particle.ParticleSystem;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.sprite.TiledSprite;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.IModifier.IModifierListener;
import org.anddev.andengine.util.modifier.ease.EaseBackIn;
import org.anddev.andengine.util.modifier.ease.EaseBackOut;
import org.anddev.andengine.util.modifier.ease.EaseElasticOut;
import org.anddev.andengine.util.modifier.ease.EaseQuadOut;

/**
 * The toast is built once with makeText and shown later, after its text is changed, so the lint
 * check that expects show() right after makeText is silenced.
 */
@SuppressLint("ShowToast")
public class MenuOptionsScene extends PuzzleGameScene implements
	IUpdatableObject
{
	/**
	 * Assigned as the last step of the constructor and returned by getSharedInstance, so it stays
	 * null until the first scene finishes building, and each newly built scene replaces it.
	 */
	public static MenuOptionsScene	instance;
	
	/**
	 * Created in the constructor and added to toFreeObjs; the back key checks its visibility
	 * before anything else, and update() refreshes it together with the rest of the menu.
	 */
	public AchivementController		achivement;
	
	/**
	 * Holds three selector groups whose IDs are kept in configID, extrasID and creditsID; its
	 * visibility is the sole test behind isOptionsShown, which changes how keys and stray touches
	 * are handled.
	 */
	private OptionPanelEx optionsPanel;
	/**
	 * Slides only along X: fully shown at savedPos, hidden at minus its scaled width so only the
	 * head tab shows, and parked a further 250 units left while the game is loading. Its children
	 * are laid out in unscaled local units.
	 */
	private Sprite mainPanel;
	private Sprite headPiece;
	private Sprite headArrow;
	private Sprite branch1;
	private Sprite branch2;
	private Sprite branch3A;
	private Sprite lawn;
	
	private ButtonSelector extraSelector;
	private ButtonSelector configSelector;

	private Text puzzlelandText;
	private Text classicText;
	private Text miniGameText;
	private Text achievementsText;
	
	/**
	 * Returned by optionsPanel.createGroup and compared with getCurrentGroupID to decide whether a
	 * tap must switch groups before showing the panel.
	 */
	private int configID;
	private int extrasID;
	private int creditsID;
	
	private Rectangle	opaqueBackground;
	
	/**
	 * Display height divided by the menu background height plus 132; onManagedUpdate divides scene
	 * offsets by it to turn them back into the panel's local units.
	 */
	private float		scaleMainPanel;
	/**
	 * Makes the first return from the loading park also slide the panel fully open, once per
	 * scene.
	 */
	private boolean shownFirstTime;
	
	/**
	 * True while the panel sits in the loading park. createMainPanel sets it true after the
	 * constructor set it false, so the scene starts parked, and the first frame where loading has
	 * ended and the game is ready slides it back.
	 */
	private boolean userInfoLoadDone;
	private Rectangle creditsContainer;
	
	private ChangeableText userMoney;
	/**
	 * Local X of the money text's centre at creation; the money text is re-centred on it every
	 * frame while jumpOut holds, even after its width changes.
	 */
	private float userMoneyFixedCenterPosition;
	private RoundRectangle userItemsContainer;
	private float userItemsContainerFixedPosition;
	
	private float		timeTouched;
	/**
	 * Set at the start of each hide, cleared at the start of each show, so it reflects the target
	 * of the slide, not where the panel currently is.
	 */
	private boolean		mainPanelHidden;
	
	private IMainMenuListener	mainMenuListener;
	/**
	 * Panel X recorded when the panel was last hidden; showMainPanel slides back to it. Starts at
	 * 0.
	 */
	private float				savedPos;
	
	private Sound soundTapIn = GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_TAPIN);
	private Sound soundTapOut = GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_TAPOUT);
	private Font fontTitle = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_TITLE);
	private Font fontBig = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_DEFAULT_24_WHITE);
	private Font fontSmall = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_DEFAULT_16_WHITE);
	private Font fontBigS = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_DEFAULT_24_SELECTABLE);
	private Font fontSmallS = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_DEFAULT_16_SELECTABLE);

	/**
	 * True when hideButtons found the panel already hidden and only hid the money and items, so
	 * showButtons restores just those instead of sliding the panel in.
	 */
	private boolean areOnlyButtonsShown;
	
	/**
	 * The two extras notifiers built in createExtras; the buy prompt polls both after a purchase
	 * so newly unlocked extras update their flags at once.
	 */
	private ILockedItemNotifier[] lockedNotifiers;
	private Toast optionsToast;
	
	private ChangeableText buyText;
	private RectangularShape buyOptions;
	/**
	 * First requirement ID of the last locked option tapped; buying marks this ID done, which from
	 * then on satisfies the lock check for that option.
	 */
	private String buyItem;
	private float buyPrice;

	/**
	 * On-screen side of one power slot in container units; slots are placed POWER_SIZE + 3 apart.
	 */
	private final float POWER_SIZE = 56f;
	private List<PowerSprite> powers;
	
	/**
	 * Non-null while a money count animation runs; animateMoneyChange starts nothing new while it
	 * is set.
	 */
	private IUpdateHandler changeAnimation;
	/**
	 * When true, onManagedUpdate shifts the money text and items container against the panel's
	 * slide so they stay put on screen while the panel leaves. Only hideMainPanel changes it.
	 */
	private boolean jumpOut;
	
	/**
	 * The build order matters: the main panel must exist before the options panel, because the
	 * extras notifiers and item container size themselves against it, and the overlay is attached
	 * after the others.
	 */
	public MenuOptionsScene(PuzzleNatureGameActivity game)
	{
		super(game);
		
		// Overwritten to true inside createMainPanel below, so the effective starting value is
		// true.
		userInfoLoadDone = false;
		
		mainPanelHidden = false;
		shownFirstTime = false;
		areOnlyButtonsShown = false;
		
		headPiece = null;
		
		powers = new ArrayList<MenuOptionsScene.PowerSprite>();
		
		jumpOut = false;
		
		// With binding on, move and up events go to the area that received the down, which lets a
		// scroll that starts on the head tab keep reaching its gesture detector; front-to-back
		// traversal gives the topmost area the first chance.
		this.setTouchAreaBindingEnabled(true);
		this.setOnAreaTouchTraversalFrontToBack();
		
		// No background is drawn, so whatever is rendered behind this scene stays visible around
		// the panel.
		this.setBackgroundEnabled(false);
		
		createMainPanel();
		
		createOptionsPanel();
		
		createBuyOptions();
		
		// A Toast must be created on the Android UI thread, so it is posted there; the field is
		// therefore assigned asynchronously, possibly after the constructor has returned.
		game.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				optionsToast = Toast.makeText(
						MenuOptionsScene.this.game, "", Toast.LENGTH_SHORT);
			};
		});
		
		createOpaqueBackground();
		
		achivement = new AchivementController(game, this);
		toFreeObjs.add(achivement);

		instance = this;
	}
	
	/**
	 * Handles keys in a fixed priority: back with achievements visible, then any key while options
	 * are shown, then menu, then back. It returns false only when the key was not handled, so the
	 * activity can apply its default behaviour.
	 */
	public boolean onKeyDown(final int pKeyCode, final KeyEvent pEvent) {
		boolean res = true;
		// Hides the achievements view and restores the menu buttons; this branch runs even if the
		// options panel is also visible.
		if(pKeyCode == KeyEvent.KEYCODE_BACK && pEvent.getAction() == KeyEvent.ACTION_DOWN && achivement.isVisible())
		{
			achivement.hide();
			showButtons();
		}
		else if(isOptionsShown())
		{
			game.runOnUpdateThread(new Runnable() {
				@Override
				public void run() {
					// Rechecked inside the runnable because state may change between queueing and
					// running; a close is skipped while either panel is mid-animation or once it
					// is already hidden.
					if(!EntityUtils.isBeingAnimated(mainPanel) && !EntityUtils.isBeingAnimated(optionsPanel) && optionsPanel.isVisible())
					{
						showButtons();
						optionsPanel.unregisterSelectorsOn(MenuOptionsScene.this);
						optionsPanel.setVisible(false);
						// The credits group is shown with the panel enlarged to scale 2 and the
						// scrolling container attached, so closing it detaches the container and
						// scales the panel back from 2 to 1 over 0.3 s.
						if(optionsPanel.getCurrentGroupID() == creditsID)
						{
							creditsContainer.detachSelf();
							IEntityModifier modifier = null;
							modifier = new ScaleModifier(0.3f, 2, 1);
							modifier.setRemoveWhenFinished(true);
							optionsPanel.registerEntityModifier(modifier);
						}
					}
				}
			});
		}
		else if(pKeyCode == KeyEvent.KEYCODE_MENU && pEvent.getAction() == KeyEvent.ACTION_DOWN)
		{
			// The key is reported unhandled while the panel slides, and no change is queued.
			if(EntityUtils.isBeingAnimated(mainPanel))
			res = false;
			else
			{
				game.runOnUpdateThread(new Runnable() {
					@Override
					public void run()
					{
						if(!EntityUtils.isBeingAnimated(optionsPanel))
						{
							// Switching groups unregisters the old selectors before setGroup and
							// registers the new ones only if the panel is visible, so a hidden
							// panel never catches touches; leaving credits also undoes its
							// enlargement.
							if(optionsPanel.getCurrentGroupID() != configID)
							{
								if(optionsPanel.getCurrentGroupID() == creditsID)
								{
									creditsContainer.detachSelf();
									if(optionsPanel.isVisible())
									{
										IEntityModifier modifier = null;
										modifier = new ScaleModifier(0.3f, 2, 1);
										modifier.setRemoveWhenFinished(true);
										optionsPanel.registerEntityModifier(modifier);
									}
								}
								optionsPanel.unregisterSelectorsOn(MenuOptionsScene.this);
								optionsPanel.setGroup(configID);
								if(optionsPanel.isVisible())
								optionsPanel.registerSelectorsOn(MenuOptionsScene.this);
							}
							if(!optionsPanel.isVisible())
							{
								// The main panel is pushed aside only when the game is ready to
								// start; false means the money and items slide out with it.
								if(MenuOptionsScene.this.game.isReadyToStart())
									hideMainPanel(false);
								optionsPanel.registerSelectorsOn(MenuOptionsScene.this);
								optionsPanel.setVisible(true);
							}
						}
					}
				});
			}
		}
		else if(pKeyCode == KeyEvent.KEYCODE_BACK && pEvent.getAction() == KeyEvent.ACTION_DOWN)
		{
			// A child scene takes the back key first and is cleared on the update thread.
			if (this.hasChildScene())
            {
				game.runOnUpdateThread(new Runnable() {
	                public void run()
	                {
	                	MenuOptionsScene.this.clearChildScene();
	                }
                });
            }
			else
			{
                // An entity registered under R.string.special is hidden by back; with none present
                // the key is returned as unhandled.
                IEntity special = game.findComponentById(R.string.special, this);
                if(special != null)
                	special.setVisible(false);
                else
                	res = false;
			}
		}
		else
			res = false;

		return res;
	}

	/**
	 * Per-frame sync: pins money and items during jumpOut, grows or shrinks the head tab by parent
	 * type, starts and ends the loading park, creates the lawn once, matches the overlay to the
	 * parent's alpha, and tints the active mode entry.
	 */
	@Override
	protected void onManagedUpdate(float pSecondsElapsed)
	{
		super.onManagedUpdate(pSecondsElapsed);
		
		if(jumpOut)
		{
			// Example: with scale 0.5 and the panel at scene X -200, the offset is 200 / 0.5 = 400
			// local units, which is again 200 on screen and cancels the panel's shift; the money
			// text is also re-centred on its fixed centre using its current width.
			userMoney.setPosition(userMoneyFixedCenterPosition - userMoney.getWidth() / 2 + Math.abs(mainPanel.getX()) / scaleMainPanel, userMoney.getY());
			userItemsContainer.setPosition(userItemsContainerFixedPosition + Math.abs(mainPanel.getX()) / scaleMainPanel, userItemsContainer.getY());
		}
		
		// The head tab is shown only while the parent is one of the three mode scenes; its scale
		// centre is its left middle, so it grows out of the panel edge.
		if(headPiece != null)
			if((mParentScene instanceof ClassicModeScene) || (mParentScene instanceof MinigameModeScene) || (mParentScene instanceof PuzzleLandModeScene))
			{
				if(!headPiece.isVisible())
				{
					IEntityModifier modifier = null;
					// X scale from 0.01 to 1 in 0.2 s with Y kept at 1; the tab is made visible
					// when the animation starts, so this branch stops repeating on the next frame.
					modifier = new ScaleModifier(0.2f, 0.01f, 1, 1, 1);
					modifier.setRemoveWhenFinished(true);
					modifier.addModifierListener(new IModifierListener<IEntity>() {
						@Override
						public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
							headPiece.setVisible(true);
						}
						@Override
						public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {}
					});
					headPiece.registerEntityModifier(modifier);
					
				}
			}
			else
			{
				if(headPiece.isVisible())
				{
					IEntityModifier modifier = null;
					// The reverse shrink; the tab is hidden only when it finishes, so the tab
					// keeps its visible state for the 0.2 s of the shrink.
					modifier = new ScaleModifier(0.2f, 1, 0.01f, 1, 1);
					modifier.setRemoveWhenFinished(true);
					modifier.addModifierListener(new IModifierListener<IEntity>() {
						@Override
						public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {}
						@Override
						public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
							headPiece.setVisible(false);
						}
					});
					headPiece.registerEntityModifier(modifier);
				}
			}
		
		if(!mainPanelHidden)
			timeTouched += pSecondsElapsed;
		
		// Loading has started: the panel moves from its hidden edge to a further 250 units left,
		// and the flag set first keeps this from repeating each frame.
		if(game.isLoading() && !userInfoLoadDone)
		{
			mainPanelHidden = true;
			userInfoLoadDone = true;
			IEntityModifier modifier = null;

            modifier = new MoveXModifier(0.3f, -mainPanel.getWidthScaled(), -mainPanel.getWidthScaled()-250);

            modifier.setRemoveWhenFinished(true);
            mainPanel.registerEntityModifier(modifier);
            modifier.addModifierListener(new IModifierListener<IEntity>()
            {
        		@Override
        		public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {}
				
                @Override
                public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem)
                {
                	// Once parked, the arrow is reset to rotation 0 and local X 10, the same state
                	// hideMainPanel's arrow animation ends in.
                	headArrow.setRotation(0f);
                	headArrow.setPosition(10, headArrow.getY());
                }
            });
		}
		
		// Loading has finished and the game is ready: the panel returns from the park to its
		// hidden edge with the tab showing; later steps depend on the parent scene.
		if(!game.isLoading() && game.isReadyToStart() && userInfoLoadDone)
		{
			userInfoLoadDone = false;
			IEntityModifier modifier = null;
			modifier = new MoveXModifier(0.3f, -mainPanel.getWidthScaled()-250, -mainPanel.getWidthScaled(), EaseQuadOut.getInstance());
            modifier.setRemoveWhenFinished(true);
            mainPanel.registerEntityModifier(modifier);
            // In minigame mode the panel then slides fully open once the return finishes.
            if(mParentScene instanceof MinigameModeScene)
            {
            	modifier.addModifierListener(new IModifierListener<IEntity>()
                {
    				@Override
    				public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {}
    				
                    @Override
                    public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem)
                    {
                    	showMainPanel();
                    }
                });
            }
            // In puzzle land mode, showButtons runs right away, which slides the panel open unless
            // only the buttons were hidden.
            if(mParentScene instanceof PuzzleLandModeScene)
            {
                showButtons();
            }
            // The first return after the scene is built also opens the panel fully, whatever the
            // parent scene.
            if(!shownFirstTime)
            {
            	shownFirstTime = true;
            	modifier.addModifierListener(new IModifierListener<IEntity>()
	        	{
		    		@Override
		    		public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {}
		    		
	                @Override
	        		public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) 
	                {
	                	showMainPanel();
	                }
	        	});
            }
		}
		
		// Built on the first frame rather than in the constructor because it is placed from the
		// bg_menu entity found through the game. It sits at that sprite's local point (0, 489)
		// converted to scene coordinates, with the same scale, and z 150 takes effect through
		// sortChildren.
		if(lawn == null)
		{
			Sprite bgMenu = ((Sprite) game.findComponentById(R.string.bg_menu));
			float[] lawnPos = bgMenu.convertLocalToSceneCoordinates(0, 489);
			lawn = new Sprite(lawnPos[0], lawnPos[1], NatureTexturesManager.getDefLibrary().get(NatureTexturesManager.MENU_LAWN));
			lawn.setScaleCenter(0, 0);
			lawn.setScale(bgMenu.getScaleX());
			lawn.setZIndex(150);
			attachChild(lawn);
			sortChildren();
		}
		
		// The overlay starts black with alpha 0 and from then on copies the parent scene's alpha
		// every frame.
		opaqueBackground.setAlpha(mParentScene.getAlpha());
		
		// All three entries are reset to white except while the parent is a LoadScene, where the
		// last colours are kept; the entry of the active mode then gets a fixed highlight colour.
		if(!(mParentScene instanceof LoadScene))
		{
		classicText.setColor(1, 1, 1);
		miniGameText.setColor(1, 1, 1);
		puzzlelandText.setColor(1, 1, 1);
		}
		if(mParentScene instanceof ClassicModeScene)
		classicText.setColor(0.46666666666666666666666666666667f, 0.3843137254901960784313725490196f, 0.28235294117647058823529411764706f);
		if(mParentScene instanceof MinigameModeScene)
		miniGameText.setColor(0.46666666666666666666666666666667f, 0.3843137254901960784313725490196f, 0.28235294117647058823529411764706f);
		if(mParentScene instanceof PuzzleLandModeScene)
    	puzzlelandText.setColor(0.46666666666666666666666666666667f, 0.3843137254901960784313725490196f, 0.28235294117647058823529411764706f);
	}
	
	/**
	 * A touch that no area consumed, while options are shown, closes the panel on release and is
	 * then reported as handled, so nothing behind reacts to it.
	 */
	@Override
	public boolean onSceneTouchEvent(final TouchEvent pSceneTouchEvent)
	{
		
		boolean res = super.onSceneTouchEvent(pSceneTouchEvent);
		
		if(isOptionsShown() && !res)
		{
			if(pSceneTouchEvent.isActionUp())
				game.runOnUpdateThread(new Runnable() {
					@Override
					public void run()
					{
						if(!EntityUtils.isBeingAnimated(mainPanel) && !EntityUtils.isBeingAnimated(optionsPanel) && optionsPanel.isVisible())
						{
							// This path slides the main panel straight back in, whereas the back
							// key goes through showButtons and respects areOnlyButtonsShown.
							showMainPanel();
							optionsPanel.unregisterSelectorsOn(MenuOptionsScene.this);
							optionsPanel.setVisible(false);
							if(optionsPanel.getCurrentGroupID() == creditsID)
							{
								creditsContainer.detachSelf();
								IEntityModifier modifier = null;
								modifier = new ScaleModifier(0.3f, 2, 1);
								modifier.setRemoveWhenFinished(true);
								optionsPanel.registerEntityModifier(modifier);
							}
						}
					}
				});
			res = true;
		}
		return res;
	}
	
	/**
	 * Makes the money and items visible, then slides the panel from its hidden edge to savedPos
	 * over 0.5 s with an overshoot. The arrow turns 180 degrees while moving from X 10 to 5, and
	 * the three branches swing one after another.
	 */
	private void showMainPanel()
	{
		
		userMoney.setVisible(true);
		userItemsContainer.setVisible(true);
		
		mainPanelHidden = false;
		IEntityModifier modifier = null;
		
		modifier = new MoveXModifier(0.5f, -mainPanel.getWidthScaled(), savedPos, EaseBackOut.getInstance());
		modifier.setRemoveWhenFinished(true);
		mainPanel.registerEntityModifier(modifier);
		IEntityModifier modifier2 = null;
		modifier2 = new ParallelEntityModifier(new RotationByModifier(0.5f, 180), new MoveXModifier(0.5f, 10, 5));
		modifier2.setRemoveWhenFinished(true);
		headArrow.registerEntityModifier(modifier2);
		
		// Running branch modifiers are cleared and rotation reset first, so reversing direction
		// mid-swing starts from 0 instead of stacking two swings.
		branch1.clearEntityModifiers();
		branch1.setRotation(0);
		branch2.clearEntityModifiers();
		branch2.setRotation(0);
		branch3A.clearEntityModifiers();
		branch3A.setRotation(0);
		
		// Swing from 0 to 30 degrees, a 0.1 s hold, then to -20, then an elastic 2 s settle to 0,
		// for 2.6 s in total.
		IEntityModifier third_branch_mod = new SequenceEntityModifier( 
				new RotationModifier(0.2f, 0, 30, EaseQuadOut.getInstance()),
				new DelayModifier(0.1f),
				new RotationModifier(0.3f, 30, -20 , EaseQuadOut.getInstance()),
				new RotationModifier(2.0f, -20, 0 , EaseElasticOut.getInstance())
			);
		third_branch_mod.setRemoveWhenFinished(true);
		branch3A.registerEntityModifier(third_branch_mod);
		
		// A modifier keeps its own progress, so each branch gets a deep copy. branch2 starts 0.05
		// s after branch3A, and branch1 wraps branch2's copy again, starting 0.1 s after it.
		IEntityModifier second_branch_mod = new SequenceEntityModifier(new DelayModifier(0.05f), third_branch_mod.deepCopy());
		
		second_branch_mod.setRemoveWhenFinished(true);
		branch2.registerEntityModifier(second_branch_mod);
		
		IEntityModifier first_branch_mod = new SequenceEntityModifier(new DelayModifier(0.05f), second_branch_mod.deepCopy());
		first_branch_mod.setRemoveWhenFinished(true);
		branch1.registerEntityModifier(first_branch_mod);
	}
	
	/**
	 * Saves the current X as the return point, stores jumpOut for onManagedUpdate, and slides the
	 * panel to minus its scaled width over 0.5 s, easing back before leaving. The arrow and branch
	 * animations mirror showMainPanel.
	 */
	public void hideMainPanel(boolean jumpOut)
	{
		mainPanelHidden = true;

		savedPos = mainPanel.getX();
		this.jumpOut = jumpOut;
		
		IEntityModifier modifier = null;
		
		modifier = new MoveXModifier(0.5f, savedPos, -mainPanel.getWidthScaled(), EaseBackIn.getInstance());
		modifier.setRemoveWhenFinished(true);
		mainPanel.registerEntityModifier(modifier);
		IEntityModifier modifier2 = null;
		modifier2 = new ParallelEntityModifier(new RotationByModifier(0.5f, -180), new MoveXModifier(0.5f, 5, 10));
		modifier2.setRemoveWhenFinished(true);
		headArrow.registerEntityModifier(modifier2);

		branch1.clearEntityModifiers();
		branch1.setRotation(0);
		branch2.clearEntityModifiers();
		branch2.setRotation(0);
		branch3A.clearEntityModifiers();
		branch3A.setRotation(0);
		
		// The mirror of the show swing, with the same 2.6 s length, starting on branch1; branch2
		// and branch3A follow after 0.05 s and 0.1 s.
		IEntityModifier first_branch_mod = new SequenceEntityModifier( 
				new RotationModifier(0.2f, 0, -30, EaseQuadOut.getInstance()),
				new DelayModifier(0.1f),
				new RotationModifier(0.3f, -30, 20 , EaseQuadOut.getInstance()),
				new RotationModifier(2.0f, 20, 0 , EaseElasticOut.getInstance())
			);
		first_branch_mod.setRemoveWhenFinished(true);
		branch1.registerEntityModifier(first_branch_mod);
		
		IEntityModifier second_branch_mod = new SequenceEntityModifier(new DelayModifier(0.05f), first_branch_mod.deepCopy());
		
		second_branch_mod.setRemoveWhenFinished(true);
		branch2.registerEntityModifier(second_branch_mod);
		
		IEntityModifier third_branch_mod = new SequenceEntityModifier(new DelayModifier(0.05f), second_branch_mod.deepCopy());
		third_branch_mod.setRemoveWhenFinished(true);
		branch3A.registerEntityModifier(third_branch_mod);
	}
	
	private void createOpaqueBackground()
	{
		// A square with the larger display side covers the screen in either orientation.
		float maxDim = Math.max(game.getDisplayWidth(), game.getDisplayHeight());
		
		opaqueBackground = new Rectangle(0, 0, maxDim, maxDim);
		opaqueBackground.setColor(0, 0, 0, 0);
		
		// z 1000 places it above the menu content but below the buy prompt at 2000.
		opaqueBackground.setZIndex(1000);
		
		toFreeObjs.add(opaqueBackground);
		this.attachChild(opaqueBackground);
		
	}
	
	private void createMainPanel()
	{
		
		// Example: a display 480 high and a background 668 high give 480 / (668 + 132) = 0.6.
		scaleMainPanel = game.getDisplayHeight()
				/ (NatureTexturesManager.getDefLibrary().get(NatureTexturesManager.MENU_BG).getHeight() + 132);
		
		mainPanel = new Sprite(0, 0, NatureTexturesManager.getDefLibrary().get(NatureTexturesManager.MENU_MAINPANEL));
		
		mainPanel.setScale(scaleMainPanel);
		mainPanel.setScaleCenter(0, 0);
		
		toFreeObjs.add(mainPanel);
		savedPos = 0;
		mainPanelHidden = true;
		
		userInfoLoadDone = true;
		
		// Starts in the loading park with mainPanelHidden and userInfoLoadDone both set, the same
		// state the loading branch of onManagedUpdate produces.
		mainPanel.setPosition(-mainPanel.getWidthScaled()-250, 0);
		
		this.attachChild(mainPanel);

		// The mode entries and corner selectors are attached before the tab and branches, so those
		// later children are drawn above them.
		createOptionsAccess();
		
		// A second copy of the panel texture, one panel width to the left, covers the space left
		// of the panel, for example while the slide-in overshoots past its target.
		Sprite panelExt = new Sprite(-mainPanel.getWidth(), 0, mainPanel.getTextureRegion());
		mainPanel.attachChild(panelExt);
		toFreeObjs.add(panelExt);
		
		headPiece = new Sprite(0, 0, NatureTexturesManager.getDefLibrary().get(NatureTexturesManager.MENU_HEADPIECE))
		{
			private GestureDetector gestureDetector;
			
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
			{
				// The gesture detector is created lazily on the first touch and then reused for
				// every later touch on the tab.
				if(gestureDetector == null)
				{
					gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener()
					{
						// A single tap toggles the panel while it is not sliding: it opens when
						// hidden; otherwise it closes, keeping money and items on screen in puzzle
						// land and minigame modes but not in classic mode.
						@Override
						public boolean onSingleTapUp(MotionEvent e) {
							if(!EntityUtils.isBeingAnimated(mainPanel))
							{
							    EasyTracker easyTracker = MenuOptionsScene.this.game.getEasyTracker();
							    if(easyTracker != null)
							    	easyTracker.send(
										    		MapBuilder.createEvent(
										    			"FUNCTIONALITY",     // Event category (required)
										    			"button_press",  // Event action (required)
										    			"tab", 		  // Event label
										    			null)            // Event value
												    .build());
								MenuOptionsScene.this.game.runOnUpdateThread(new Runnable() {
									@Override
									public void run()
									{
										if(mainPanelHidden)
											showMainPanel();
										else 
										{
											if(mParentScene instanceof PuzzleLandModeScene)
												hideMainPanel(true);
											if(mParentScene instanceof ClassicModeScene)
												hideMainPanel(false);
											if(mParentScene instanceof MinigameModeScene)
												hideMainPanel(true);
										}
									}
								});
							}
							return super.onSingleTapUp(e);
						}
						
						// Android reports distanceX as the previous X minus the current X, so a
						// negative value is a drag to the right, which opens the panel, and a
						// positive value is a drag to the left, which closes it.
						@Override
						public boolean onScroll(MotionEvent e1, MotionEvent e2, final float distanceX,
								final float distanceY)
						{
							if(!EntityUtils.isBeingAnimated(mainPanel))
							{
								EasyTracker easyTracker = MenuOptionsScene.this.game.getEasyTracker();
							    if(easyTracker != null)
							    	easyTracker.send(
									    		MapBuilder.createEvent(
									    			"FUNCTIONALITY",     // Event category (required)
									    			"button_scroll",  // Event action (required)
									    			"tab", 		  // Event label
									    			null)            // Event value
											    .build());
							    
								MenuOptionsScene.this.game.runOnUpdateThread(new Runnable()
								{
									public void run()
									{						
										if(mainPanelHidden && distanceX < 0)
											showMainPanel();
										if(!mainPanelHidden && distanceX > 0)
										{
											if(mParentScene instanceof PuzzleLandModeScene)
												hideMainPanel(true);
											if(mParentScene instanceof ClassicModeScene)
												hideMainPanel(false);
											if(mParentScene instanceof MinigameModeScene)
												hideMainPanel(true);
										}
									}
								});
							}
							return super.onScroll(e1, e2, distanceX, distanceY);
						}
					});
				}
				
				this.gestureDetector.onTouchEvent(pSceneTouchEvent.getMotionEvent());
				
				// Always consumes the touch, so touches on the tab never reach areas behind it.
				return true;
			}
		};
	
		// The tab overlaps the panel's right edge by 8 local units and is centred on its height.
		headPiece.setPosition(mainPanel.getWidth() - 8, (mainPanel.getHeight() - headPiece.getHeight())/2);
		
		toFreeObjs.add(headPiece);
		headPiece.setScaleCenter(0, headPiece.getHeight()/2);
		
		// The arrow starts at rotation 180; the show and hide animations turn it by +180 and -180.
		headArrow = new Sprite( 12,17, NatureTexturesManager.getDefLibrary().get(NatureTexturesManager.MENU_HEADPIECE1));
		
		headArrow.setRotation(180);
		headPiece.attachChild(headArrow);
		toFreeObjs.add(headArrow);
		
		mainPanel.attachChild(headPiece);
		registerTouchArea(headPiece);
		
		createUserMoney();
		createUserItemsContainer();
		
		// Each branch's rotation centre is the pivot for the swing animations; branch3B is
		// attached to branch3A so it swings with it.
		branch1 = new Sprite(-18, -13, NatureTexturesManager.getDefLibrary().get(NatureTexturesManager.MENU_BRANCH1));
		branch1.setRotationCenter(33, -5);
		mainPanel.attachChild(branch1);
		toFreeObjs.add(branch1);

		branch2 = new Sprite(107,-24, NatureTexturesManager.getDefLibrary().get(NatureTexturesManager.MENU_BRANCH2));
		branch2.setRotationCenter(28, -8);
		mainPanel.attachChild(branch2);
		toFreeObjs.add(branch2);
		
		branch3A = new Sprite(134,-5, NatureTexturesManager.getDefLibrary().get(NatureTexturesManager.MENU_BRANCH3A));
		branch3A.setRotationCenter(99, -10);
		mainPanel.attachChild(branch3A);
		toFreeObjs.add(branch3A);
		
		Sprite branch3B = new Sprite(37,56, NatureTexturesManager.getDefLibrary().get(NatureTexturesManager.MENU_BRANCH3B));
		branch3A.attachChild(branch3B);
		toFreeObjs.add(branch3B);
		
	}
	
	private void showUserItems()
	{
		// Plays the tap sound and opens the shared power purchase controller over this scene.
		soundTapIn.play();
		BuyPowerController.getDefaultInstance().show(this);
	}
	
	private void createUserMoney()
	{
		// Text capacity is 20 characters; money is shown as an integer followed by "pts".
		userMoney = new ChangeableText(0,
				0, GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_TITLE),
						String.valueOf((int)GameContext.currentUser.getMoney()) + "pts", 20);
		toFreeObjs.add(userMoney);
		
		// Scaled by half around its default centre, so centring with the unscaled width still
		// centres it on the panel.
		userMoney.setScale(0.5f);
		userMoney.setPosition((mainPanel.getWidth() - userMoney.getWidth()) / 2, 25);
		
		mainPanel.attachChild(userMoney);	
		// Saved in local units as the centre that onManagedUpdate keeps the text on.
		userMoneyFixedCenterPosition = userMoney.getX() + userMoney.getWidth()/2;
	}
	
	private void createUserItemsContainer()
	{
		userItemsContainer = 
				new RoundRectangle(0, 0, 64, 80, 20){
					@Override
					public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
							float pTouchAreaLocalX, float pTouchAreaLocalY) {
						
						// While hidden it returns false, so the touch falls through to areas
						// behind it.
						if(!isVisible())
							return false;
						
						// Only a release opens the power purchase view, while every touch on the
						// visible container is consumed.
						if(pSceneTouchEvent.isActionUp())
							showUserItems();
						
						return true;
					}
				};
		toFreeObjs.add(userItemsContainer);
		
		userItemsContainer.setColor(0.05882352941176470588235294117647f,
				0.63529411764705882352941176470588f, 0.28627450980392156862745098039216f, 0.6f);
		
		// each PowerSprite attaches itself to userItemsContainer
		new PowerSprite(0, 0, new ShowGamePathsEffect());
		// Slots sit at X 0, 59, 118 and 177; the last one ends at 233, and the container width of
		// 4 x 56 + 12 = 236 leaves a 3-unit right margin.
		new PowerSprite(POWER_SIZE + 3, 0, new TimeFreezeEffect());
		new PowerSprite(POWER_SIZE * 2 + 6, 0, new CancelEffect());
		new PowerSprite(POWER_SIZE * 3 + 9, 0, new RevealJoinedPiecesEffect());
		
		userItemsContainer.setWidth(POWER_SIZE * 4 + 12);
		userItemsContainer.setScaleCenter(0, 0);
		// Scaled so its width is 8/9 of the panel's: with a panel 360 wide the target is 320, so
		// the scale is 320 / 236, about 1.36.
		userItemsContainer.setScale(mainPanel.getWidth() * 8f/9f / userItemsContainer.getWidth());
		// The money text is half scale around its centre, so its visible bottom lies at Y + 0.75 ×
		// height; the container is placed exactly there, centred horizontally.
		userItemsContainer.setPosition((mainPanel.getWidth() - userItemsContainer.getWidthScaled()) / 2, userMoney.getY() + (userMoney.getHeight() + userMoney.getHeightScaled()) / 2);
		
		mainPanel.attachChild(userItemsContainer);
		userItemsContainerFixedPosition = userItemsContainer.getX();
		
		// Registering makes the whole container one tap target; the power slots inside are not
		// registered.
		this.registerTouchArea(userItemsContainer);
		
		// The hint is drawn 24 units tall; each frame it sits at Y 28, mid-container, when no
		// power slot is visible, and at Y 56, under the icons, once any is.
		Text tapToSeeText = new Text(0, 0, fontSmall, game.getResources().getString(R.string.text_tap_tosee))
		{
			@Override
			protected void onManagedUpdate(float pSecondsElapsed)
			{
				super.onManagedUpdate(pSecondsElapsed);
				
				boolean hasPower = false;
				
				for(PowerSprite power : powers)
					if(power.isVisible())
					{
						hasPower = true;
						break;
					}
				
				if(!hasPower)
					setPosition(mX, POWER_SIZE - POWER_SIZE / 2 );
				
				else
					setPosition(mX, POWER_SIZE);
			}
		};
		toFreeObjs.add(tapToSeeText);
		tapToSeeText.setScaleCenter(0, 0);
		// Scale chosen so the hint's drawn height is 24 units, whatever the font height.
		tapToSeeText.setScale(24f / tapToSeeText.getHeight());
		tapToSeeText.setPosition((userItemsContainer.getWidth() - tapToSeeText.getWidthScaled()) / 2, POWER_SIZE);
		
		userItemsContainer.attachChild(tapToSeeText);
		
	}
	
	/**
	 * Shows the locked message with the given string ID if no listed level is done.
	 */
	private boolean checkLockedOptions(String[] levelsToCheck, float price, int idOptionLocked)
	{
		return checkLockedOptions(levelsToCheck, price, true, idOptionLocked);
	}
	
	/**
	 * With showUserInfo false, the check only returns whether any listed level is done and has no
	 * other effect.
	 */
	private boolean checkLockedOptions(String[] levelsToCheck, float price, boolean showUserInfo)
	{
		return checkLockedOptions(levelsToCheck, price, showUserInfo, 0);
	}
	
	// Returns true when any of the given levels is done; otherwise optionally offers to buy the option
	private boolean checkLockedOptions(String[] levelsToCheck, float price, boolean showUserInfo, int idOptionLocked)
	{
		// Unlocked when any listed ID is done in the database; the IDs are checked in order and
		// the first hit returns at once.
		boolean res = true;
		
		for(String priorID : levelsToCheck)
			if(game.getDbAdapter().isLevelDone(priorID))
				return res;
		
		if(!showUserInfo)
			res = false;
		else
		{
			optionsToast.setText(idOptionLocked);
			optionsToast.show();
			// The first listed ID is the one a purchase will mark done, for example "option_ads"
			// for the ads option.
			buyItem = levelsToCheck[0];
			buyPrice = price;
			
			// If the prompt is still fading, it is not restarted; the item and price above are
			// still replaced, so its text follows the latest option tapped.
			if(EntityUtils.isBeingAnimated(buyOptions))
				res = false;
			else
			{
				// Fade from 0 to 0.5 alpha in 0.3 s, becoming visible at the start, hold for 3 s,
				// then fade out and hide; a locked result is false in both branches.
				IEntityModifier buyOptionModifier = new SequenceEntityModifier
						(
								new AlphaModifier(0.3f, 0, 0.5f){
									@Override
									protected void onModifierStarted(
											IEntity pItem) {
										pItem.setVisible(true);
										
										super.onModifierStarted(pItem);
									}
								},
								new DelayModifier(3),
								new AlphaModifier(0.3f, 0.5f, 0f){
									@Override
									protected void onModifierFinished(
											IEntity pItem) {
										pItem.setVisible(false);
										
										super.onModifierFinished(pItem);
									}
								}
						);
				
				buyOptionModifier.setRemoveWhenFinished(true);
				buyOptions.registerEntityModifier(buyOptionModifier);
				
				res = false;
			}
		}
		
		return res;
	}
	
	private void createBuyOptions()
	{
		Font borderFont = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_SCORE_WHITE);
		final String strText = game.getResources().getString(R.string.option_buy);
		// Capacity is the label length plus 10, enough for a space, the price and "pts", for
		// example " 5000pts", which is 8 characters.
		buyText = new ChangeableText(0 + 10, 0 + 10, borderFont, strText , strText.length() + 10);
		toFreeObjs.add(buyText);
		
		buyOptions = new UpperRightRoundRectangle(0, 0, buyText.getWidth() + 20, buyText.getHeight() + 20, 20) {

			private String lastItem;

			@Override
			protected void onManagedUpdate(float pSecondsElapsed) {
				super.onManagedUpdate(pSecondsElapsed);
				
				// Reference comparison: the label and size are rebuilt only when a different item
				// string was set by checkLockedOptions; before the first locked tap both are null
				// and nothing is rebuilt.
				if(lastItem != buyItem)
				{
					buyText.setText(strText + " " + String.valueOf((int)buyPrice) + "pts");
					lastItem = buyItem;
					setWidth(buyText.getWidth() + 20);
					setHeight(buyText.getHeight() + 20);
				}
			}

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				boolean res = false;
				
				// Consumes touches only while visible, so the hidden prompt never blocks touches
				// meant for the panel.
				if(isVisible())
				{
					res = true;
					if(pSceneTouchEvent.isActionUp())
					{
						// On release with enough money, the item is marked done, the price
						// deducted through the database, which returns the updated user, and the
						// menu refreshed.
						if(GameContext.currentUser.getMoney() >= buyPrice)
						{
							game.getDbAdapter().setLevelDone(buyItem, "");
							GameContext.currentUser = game.getDbAdapter().updateUserMoney(GameContext.currentUser.getUserName(),
									GameContext.currentUser.getMoney() - buyPrice);
							
							MenuOptionsScene.this.update();
							
							// Both extras notifiers are polled with no scene, so their unlock
							// flags and badges update right after the purchase.
							for(ILockedItemNotifier itemNotifier : lockedNotifiers)
								itemNotifier.notifyEntityIfUnlocked(null);
							
							// Null entries are removed from the shared notifier list in place; the
							// index advances only when nothing was removed, so adjacent nulls are
							// not skipped.
							for(int i = 0; i < GameContext.lockedItemNotifierList.size(); )
							{
								if(GameContext.lockedItemNotifierList.get(i) == null)
									GameContext.lockedItemNotifierList.remove(i);
								else
									i++;
							}
						}
						else
						{
							optionsToast.setText(R.string.noEnoughPoints);
							optionsToast.show();
						}
					}
				}
				
				return res;
			}
			
		};
		buyOptions.setAlpha(0.5f);
		buyOptions.setColor(0f, 0f, 0f);
		// z 2000 keeps the prompt above the overlay; it is placed at the bottom-left corner using
		// its initial height.
		buyOptions.setZIndex(2000);
		buyOptions.attachChild(buyText);
		toFreeObjs.add(buyOptions);
		
		buyOptions.setPosition(0, game.getDisplayHeight() - buyOptions.getHeight());
		
		this.attachChild(buyOptions);
		this.registerTouchArea(buyOptions);
		
		// Hidden until a locked option starts its fade animation.
		buyOptions.setVisible(false);
		
	}
	
	private void createOptionsAccess()
	{
		
		extraSelector = new ButtonSelector(0, 0, NatureTexturesManager.getDefLibrary()
						.getTiled(NatureTexturesManager.ICON_EXTRAS),
						this.soundTapIn);
		extraSelector.setScaleCenter(0, 0);
		toFreeObjs.add(extraSelector);
		
		configSelector = new ButtonSelector(0, 0, NatureTexturesManager.getDefLibrary()
						.getTiled(NatureTexturesManager.ICON_CONFIG),
				this.soundTapIn);
		configSelector.setScaleCenter(0, 0);
		toFreeObjs.add(configSelector);
		
		
		float margin = 10;
		
		// If both icons plus the margin are wider than the panel, both are scaled by the same
		// ratio: for example, 200 + 200 + 10 = 410 against a panel 360 wide gives 360 / 410, about
		// 0.88.
		if(extraSelector.getWidth() + configSelector.getWidth() + margin > mainPanel.getWidth())
		{
			float scale = mainPanel.getWidth() / (extraSelector.getWidth() + configSelector.getWidth() + margin);
			extraSelector.setScale(scale);
			configSelector.setScale(scale);
		}
		
		// Extras goes in the bottom-right corner; config goes at the bottom-left, indented by half
		// the margin and raised by the margin at the icons' scale.
		extraSelector.setPosition(mainPanel.getWidth() - extraSelector.getWidthScaled(), mainPanel.getHeight() - extraSelector.getHeightScaled());
		configSelector.setPosition(margin/2, mainPanel.getHeight() - configSelector.getHeightScaled() - margin * configSelector.getScaleY());
		
		// Its key string matches the GameConfig.NewAdquiredData field that the extras options set
		// and clear.
		final NewAdquiredWatcher newExtraAdquiredWatcher = new NewAdquiredWatcher(game, extraSelector.getWidth() - 16 - 20, 10, "extraAdquired");
		toFreeObjs.add(newExtraAdquiredWatcher);
		extraSelector.attachChild(newExtraAdquiredWatcher);
		
		
		// While the panel is not sliding, sends an analytics event whose label records whether the
		// extras badge is showing, then queues hiding the buttons and switching the options panel
		// to the extras group.
		extraSelector.setOnClickListener(new IOnClickListener()
		{	
			@Override
			public void onClick(BaseSelector pButtonSprite) 
			{
				if(!EntityUtils.isBeingAnimated(mainPanel))
				{
				    EasyTracker easyTracker = MenuOptionsScene.this.game.getEasyTracker();
				    if(easyTracker != null)
				    	easyTracker.send(
						    		MapBuilder.createEvent(
						    			"FUNCTIONALITY",     // Event category (required)
						    			"button_press",  // Event action (required)
						    			"extraSelector_" + String.valueOf(newExtraAdquiredWatcher.isVisible()), 		  // Event label
						    			null)            // Event value
								    .build());
					MenuOptionsScene.this.game.runOnUpdateThread(new Runnable() {
						@Override
						public void run()
						{
							hideButtons();
							if(!EntityUtils.isBeingAnimated(optionsPanel))
							{
								if(optionsPanel.getCurrentGroupID() != extrasID)
								{
									if(optionsPanel.getCurrentGroupID() == creditsID)
									{
										creditsContainer.detachSelf();
										if(optionsPanel.isVisible())
										{
											IEntityModifier modifier = null;
											modifier = new ScaleModifier(0.3f, 2, 1);
											modifier.setRemoveWhenFinished(true);
											optionsPanel.registerEntityModifier(modifier);
										}
									}
									optionsPanel.unregisterSelectorsOn(MenuOptionsScene.this);
									optionsPanel.setGroup(extrasID);
									if(optionsPanel.isVisible())
										optionsPanel.registerSelectorsOn(MenuOptionsScene.this);
								}
								if(!optionsPanel.isVisible())
								{
									optionsPanel.registerSelectorsOn(MenuOptionsScene.this);
									optionsPanel.setVisible(true);
								}
							}
						}
					});
				}
			}
		});
		// Same switch to the config group, but here hideButtons runs at once on the calling
		// thread, while the group switch is queued.
		configSelector.setOnClickListener(new IOnClickListener()
		{	
			@Override
			public void onClick(BaseSelector pButtonSprite) 
			{
				if(!EntityUtils.isBeingAnimated(mainPanel))
				{
				    EasyTracker easyTracker = MenuOptionsScene.this.game.getEasyTracker();
				    if(easyTracker != null)
				    	easyTracker.send(
					    		MapBuilder.createEvent(
					    			"FUNCTIONALITY",     // Event category (required)
					    			"button_press",  // Event action (required)
					    			"configSelector", 		  // Event label
					    			null)            // Event value
							    .build());
					MenuOptionsScene.this.game.runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							if(!EntityUtils.isBeingAnimated(optionsPanel))
							{
								if(optionsPanel.getCurrentGroupID() != configID)
								{
									if(optionsPanel.getCurrentGroupID() == creditsID)
									{
										creditsContainer.detachSelf();
										if(optionsPanel.isVisible())
										{
											IEntityModifier modifier = null;
											modifier = new ScaleModifier(0.3f, 2, 1);
											modifier.setRemoveWhenFinished(true);
											optionsPanel.registerEntityModifier(modifier);
										}
									}
									optionsPanel.unregisterSelectorsOn(MenuOptionsScene.this);
									optionsPanel.setGroup(configID);
									if(optionsPanel.isVisible())
									optionsPanel.registerSelectorsOn(MenuOptionsScene.this);
								}
								if(!optionsPanel.isVisible())
								{
									optionsPanel.registerSelectorsOn(MenuOptionsScene.this);
									optionsPanel.setVisible(true);
								}
							}
						};
						});
					hideButtons();
				}
			}
		});
		
		mainPanel.attachChild(extraSelector);
		mainPanel.attachChild(configSelector);
		
		registerTouchArea(extraSelector);
		registerTouchArea(configSelector);
		
		// The mode entries are spaced from the height of the possibly scaled corner icons.
		final float ICONS_HEIGHT = configSelector.getHeightScaled();
		
		float puzzlelandScale = 1;
		float classicScale = 1;
		// Entries are centred at k × interval + ICONS_HEIGHT for k = 1 classic, 2 puzzle land, 3
		// minigame, 4 achievements: with a panel 800 high and icons 100 high, interval is 600 / 4
		// - 15 = 135, giving centres 235, 370, 505 and 640.
		float interval = (mainPanel.getHeight() - 2 * ICONS_HEIGHT)/4 - 15;
		
		puzzlelandText = new Text(0, 0, fontTitle,
				game.getResources().getString(R.string.option_puzzleland)) {
			// Every touch is consumed; only a release with a listener set fires the mode change,
			// clears the puzzle land badge flag and slides the panel aside, keeping money and
			// items on screen.
			public boolean onAreaTouched(
					final TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					if(MenuOptionsScene.this.getMainMenuListener() != null)
					{
						soundTapOut.play();
						MenuOptionsScene.this.getMainMenuListener().onPuzzleLandClicked();
						GameConfig.NewAdquiredData.puzzlelandClicked = false;
						
					    EasyTracker easyTracker = MenuOptionsScene.this.game.getEasyTracker();
					    if(easyTracker != null)
					    	easyTracker.send(
						    		MapBuilder.createEvent(
						    			"FUNCTIONALITY",     // Event category (required)
						    			"button_press",  // Event action (required)
						    			"puzzleLand", 		  // Event label
						    			null)            // Event value
								    .build());
						MenuOptionsScene.this.game.runOnUpdateThread(new Runnable() {
							@Override
							public void run() {
								if(!mainPanelHidden)
									hideMainPanel(true);								
							};
						});
					}
				}
				return true;
			}
			
		};
		// Puzzle land is fitted to the panel width less 40; the other entries are capped at its
		// scale so no title is drawn larger than it.
		puzzlelandScale = (mainPanel.getWidth() - 40) / puzzlelandText.getWidth();
		puzzlelandText.setScale(puzzlelandScale);
		
		puzzlelandText.setPosition(
				(mainPanel.getWidth() - puzzlelandText.getWidth()) / 2,
				2 * interval + ICONS_HEIGHT - puzzlelandText.getHeight() / 2);
		
		toFreeObjs.add(puzzlelandText);
		
		mainPanel.attachChild(puzzlelandText);
		registerTouchArea(puzzlelandText);
		
		
		classicText = new Text(0, 0, fontTitle, game
				.getResources().getString(R.string.option_classic)) {
			public boolean onAreaTouched(
					final TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					if(MenuOptionsScene.this.getMainMenuListener() != null)
					{
						soundTapOut.play();
						MenuOptionsScene.this.getMainMenuListener().onClassicClicked();
					    EasyTracker easyTracker = MenuOptionsScene.this.game.getEasyTracker();
					    if(easyTracker != null)
					    	easyTracker.send(
							    		MapBuilder.createEvent(
							    			"FUNCTIONALITY",     // Event category (required)
							    			"button_press",  // Event action (required)
							    			"classic", 		  // Event label
							    			null)            // Event value
									    .build());
						MenuOptionsScene.this.game.runOnUpdateThread(new Runnable() {
							@Override
							public void run() {
								if(!mainPanelHidden)
									hideMainPanel(false);								
							};
						});
					}
				}
				return true;
			}

		};
		classicScale = (mainPanel.getWidth() - 40) / classicText.getWidth();
		// Classic also hides the panel on release, but without keeping money and items on screen.
		classicText.setScale(classicScale > puzzlelandScale ? puzzlelandScale : classicScale);
		classicText.setPosition((mainPanel.getWidth() - classicText
				.getWidth()) / 2, 1 * interval
				+ ICONS_HEIGHT
				- classicText.getHeight() / 2);
		
		toFreeObjs.add(classicText);
		
		mainPanel.attachChild(classicText);
		registerTouchArea(classicText);
		
		
		miniGameText = new Text(0, 0, fontTitle, game
				.getResources().getString(R.string.option_minigame)) {
			// Minigame only notifies the listener; the panel is not hidden here.
			public boolean onAreaTouched(
					final TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					if(MenuOptionsScene.this.getMainMenuListener() != null)
					{
						soundTapOut.play();
						MenuOptionsScene.this.getMainMenuListener().onMinigameClicked();
					    EasyTracker easyTracker = MenuOptionsScene.this.game.getEasyTracker();
					    if(easyTracker != null)
					    	easyTracker.send(
							    		MapBuilder.createEvent(
							    			"FUNCTIONALITY",     // Event category (required)
							    			"button_press",  // Event action (required)
							    			"minigame", 		  // Event label
							    			null)            // Event value
									    .build());
					}
				}
				return true;
			}

		};
		
		float miniGameScale = (mainPanel.getWidth() - 40) / miniGameText.getWidth();
		miniGameText.setScale(miniGameScale > puzzlelandScale ? puzzlelandScale : miniGameScale);
		miniGameText.setPosition((mainPanel.getWidth() - miniGameText
				.getWidth()) / 2, 3 * interval
				+ ICONS_HEIGHT
				- miniGameText.getHeight() / 2);
		
		toFreeObjs.add(miniGameText);
		
		mainPanel.attachChild(miniGameText);
		registerTouchArea(miniGameText);
		
		
		achievementsText = new Text(0, 0, fontTitle, game
				.getResources().getString(R.string.achivs_title)) {
			// The analytics label reads the badge stored as user data, which is set further down
			// in this method, before any touch can arrive.
			public boolean onAreaTouched(
					final TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					if(MenuOptionsScene.this.getMainMenuListener() != null)
					{
					    EasyTracker easyTracker = MenuOptionsScene.this.game.getEasyTracker();
					    if(easyTracker != null)
						    easyTracker.send(
						    		MapBuilder.createEvent(
						    			"FUNCTIONALITY",     // Event category (required)
						    			"button_press",  // Event action (required)
						    			"achievements" + String.valueOf(((IEntity) getUserData()).isVisible()), 		  // Event label
						    			null)            // Event value
								    .build());
					    
						soundTapOut.play();
						MenuOptionsScene.this.getMainMenuListener().onAchievementsClicked(achivement);
						GameConfig.NewAdquiredData.achivementAdquired = false;
					}
				}
				return true;
			}

		};
		float achivSCale = (mainPanel.getWidth() - 40) / achievementsText.getWidth();
		achievementsText.setScale(achivSCale > puzzlelandScale ? puzzlelandScale : achivSCale);
		achievementsText.setPosition((mainPanel.getWidth() - achievementsText
				.getWidth()) / 2, 4 * interval
				+ ICONS_HEIGHT
				- achievementsText.getHeight() / 2);
		
		toFreeObjs.add(achievementsText);
		
		mainPanel.attachChild(achievementsText);
		registerTouchArea(achievementsText);
		
		// Badges sit 16 units inside the right edge of their text and 5 above its top.
		NewAdquiredWatcher newAchievementAdquiredWatcher = new NewAdquiredWatcher(game, achievementsText.getWidth() - 16, -5, "achivementAdquired");
		achievementsText.setUserData(newAchievementAdquiredWatcher);
		toFreeObjs.add(newAchievementAdquiredWatcher);
		achievementsText.attachChild(newAchievementAdquiredWatcher);

		NewAdquiredWatcher newPuzzlelandOnFirstTime = new NewAdquiredWatcher(game, puzzlelandText.getWidth() - 16, -5, "puzzlelandClicked");
		toFreeObjs.add(newPuzzlelandOnFirstTime);
		puzzlelandText.attachChild(newPuzzlelandOnFirstTime);

	}

	private void createOptionsPanel()
	{
		// Spans the full display width and the middle half of its height, from Y = H / 4 with
		// height H / 2.
		optionsPanel = new OptionPanelEx(0, game.getDisplayHeight() / 4, 
				game.getDisplayWidth(), game.getDisplayHeight() / 2, 
				game.getEngine(), soundTapIn, soundTapOut);
		
		// Hidden at first; showing or hiding it later animates and scales it.
		optionsPanel.setVisible(false);
		optionsPanel.setAnimateWhenVisibleCalled(true);
		optionsPanel.setScaleWhenVisibleCalled(true);
		
		optionsPanel.setAlpha(0.5f);
		optionsPanel.setColor(0, 0, 0);
		
		toFreeObjs.add(optionsPanel);
		
		this.attachChild(optionsPanel);
		
		// Each create method adds its selectors, calls createGroup to get that group's ID, then
		// calls clear so the next group starts empty; the order fixes the three IDs.
		createConfig();
		createExtras();
		createCredits();
		
		optionsPanel.setLimits(0, game.getDisplayWidth());
		
		// Brings every selector's tile into line with the current configuration.
		optionsPanel.update();
	}
	
	private void createConfig()
	{

		optionsPanel.addOption(NatureTexturesManager.getDefLibrary()
				.getTiled(NatureTexturesManager.ICON_SOUND),
				new IOnClickListener() {

					@Override
					public void onClick(BaseSelector pButtonSprite) {
						EasyTracker easyTracker = game.getEasyTracker();
						if(easyTracker != null)
							easyTracker.send(
								    		MapBuilder.createEvent(
								    			"FUNCTIONALITY",     // Event category (required)
								    			"button_press",  // Event action (required)
								    			"config_sound", 		  // Event label
								    			null)            // Event value
										    .build());
						// The selector's selected state becomes the sound flag; master volume is
						// set to 1 or 0 to match, and a toast confirms.
						GameConfig.GeneralOptions.soundEnable = pButtonSprite.isSelected();
						if(GameConfig.GeneralOptions.soundEnable)
						{
							game.getSoundManager().setMasterVolume(1);
							optionsToast.setText(R.string.option_sound_on);
							optionsToast.show();
						}
						else
						{
							game.getSoundManager().setMasterVolume(0);
							optionsToast.setText(R.string.option_sound_off);
							optionsToast.show();
						}
					}
				}, 
				new IUpdatableSelector() {

					@Override
					public void update(BaseSelector selector) {
						// Tile 1 shows the enabled state and tile 0 the disabled state; the other
						// toggles use the same mapping.
						if (GameConfig.GeneralOptions.soundEnable)
							selector.setCurrentTileIndex(1);
						else
							selector.setCurrentTileIndex(0);
					}
				});

		optionsPanel.addOption(
				NatureTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.ICON_MUSIC),
				new IOnClickListener() {

					@Override
					public void onClick(BaseSelector pButtonSprite) {
						EasyTracker easyTracker = game.getEasyTracker();
						if(easyTracker != null)
							easyTracker.send(
								    		MapBuilder.createEvent(
								    			"FUNCTIONALITY",     // Event category (required)
								    			"button_press",  // Event action (required)
								    			"config_music", 		  // Event label
								    			null)            // Event value
										    .build());
						GameConfig.GeneralOptions.musicEnable = pButtonSprite
								.isSelected();
						// Music toggles the activity's menu music, pausing it only if it is
						// playing.
						if(GameConfig.GeneralOptions.musicEnable)
						{
							((PuzzleNatureGameActivity) game).menuMusic.play();
							optionsToast.setText(R.string.option_music_on);
							optionsToast.show();
						}
						else 
						{
							if(((PuzzleNatureGameActivity) game).menuMusic.isPlaying())
								((PuzzleNatureGameActivity) game).menuMusic.pause();
							optionsToast.setText(R.string.option_music_off);
							optionsToast.show();
						}
					}
				}, 
				new IUpdatableSelector() {

					@Override
					public void update(BaseSelector selector) {
						if (GameConfig.GeneralOptions.musicEnable)
							selector.setCurrentTileIndex(1);
						else
							selector.setCurrentTileIndex(0);
					}
				});

		optionsPanel.addOption(
				NatureTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.ICON_ADS),
				new IOnClickListener() {

					@Override
					public void onClick(BaseSelector pButtonSprite) {
						EasyTracker easyTracker = game.getEasyTracker();
						if(easyTracker != null)
							easyTracker.send(
								    		MapBuilder.createEvent(
								    			"FUNCTIONALITY",     // Event category (required)
								    			"button_press",  // Event action (required)
								    			"config_ads", 		  // Event label
								    			null)            // Event value
										    .build());
						String[] adsPriorRequirements = {"option_ads"};
						// Removing ads stays locked until "option_ads" is done; while locked, ads
						// are forced back on and update() moves the tile back.
						boolean doingAdsBlockOperation = !checkLockedOptions(adsPriorRequirements, 5000, R.string.option_ads_blocked);

						if (doingAdsBlockOperation)
						{
							GameConfig.UserChangeableOptions.adsEnable = true;
							update();
						}
						else
						{
							GameConfig.UserChangeableOptions.adsEnable = pButtonSprite
									.isSelected();
							if (GameConfig.UserChangeableOptions.adsEnable)
							{
								optionsToast.setText(R.string.option_ads_on);
								optionsToast.show();
							}
							else
							{
								optionsToast.setText(R.string.option_ads_off);
								optionsToast.show();
							}
						}
					}
				}, 
				new IUpdatableSelector() {

					@Override
					public void update(BaseSelector selector) {
						if (GameConfig.UserChangeableOptions.adsEnable)
							selector.setCurrentTileIndex(1);
						else
							selector.setCurrentTileIndex(0);
					}
				});
		

		optionsPanel.addButton(
				NatureTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.ICON_CREDITS),
				new IOnClickListener() {

					@Override
					public void onClick(BaseSelector pButtonSprite) {
						if (!EntityUtils.isBeingAnimated(optionsPanel))
						{

						    EasyTracker easyTracker = MenuOptionsScene.this.game.getEasyTracker();
						    if(easyTracker != null)
							    easyTracker.send(
							    		MapBuilder.createEvent(
							    			"FUNCTIONALITY",     // Event category (required)
							    			"button_press",  // Event action (required)
							    			"config_credits", 		  // Event label
							    			null)            // Event value
									    .build());
							
							// Only a real change to credits unregisters the old selectors. If the
							// panel is visible, it is enlarged from 1 to 2 over 0.3 s, and the
							// scrolling container is attached just below its bottom edge once the
							// enlargement ends.
							if (optionsPanel.getCurrentGroupID() != creditsID) 
							{
								optionsPanel.unregisterSelectorsOn(MenuOptionsScene.this);
								optionsPanel.setGroup(creditsID);
								if (optionsPanel.isVisible()) 
								{
									game.runOnUpdateThread(new Runnable() {
										public void run()
										{
											IEntityModifier modifier = null;
											modifier = new ScaleModifier(0.3f,1, 2);
											modifier.setRemoveWhenFinished(true);
											optionsPanel.registerEntityModifier(modifier);	
											modifier.addModifierListener(new IModifierListener<IEntity>() {
												@Override
												public void onModifierStarted(
														IModifier<IEntity> pModifier,
														IEntity pItem) {
												}

												@Override
												public void onModifierFinished(
														IModifier<IEntity> pModifier,
														IEntity pItem) {
													creditsContainer.setPosition(0, optionsPanel.getHeight());
													optionsPanel.attachChild(creditsContainer);
												}
											});
										}
									});
								}
							}
							if (!optionsPanel.isVisible())
							{
								optionsPanel.registerSelectorsOn(MenuOptionsScene.this);
								optionsPanel.setVisible(true);
							}
						}
					}
				});

		// The credits button is part of the config group; the credits group itself has no
		// selectors.
		configID = optionsPanel.createGroup();
		optionsPanel.clear();
	}
	
	private RectangularShape createExtraInfo(TiledTextureRegion region,
			int index)
	{
		// The icon is drawn as a 56 by 56 tile at the requested index, with the "new extra" text
		// to its right, vertically centred.
		TiledSprite image = new TiledSprite(0, 0, 56, 56, region);
		image.setCurrentTileIndex(index);
		
		Text text = new Text(0, 0, GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_SCORE_WHITE), game.getResources().getString(R.string.text_new_extra));

		text.setPosition(image.getWidth(), (image.getHeight() - text.getHeight()) / 2);
		
		// The holder draws nothing itself and is exactly as wide as the icon and text together;
		// notifiers return it as the unlock announcement.
		Rectangle rect = new Rectangle(0, 0, image.getWidth() + text.getWidth(), image.getHeight())
		{
			@Override
			protected void doDraw(GL10 pGL, Camera pCamera) {
			}
		};

		rect.attachChild(image);
		rect.attachChild(text);
		
		return rect;
	}
	
	private void createExtras()
	{

		BaseSelector pathSelector = optionsPanel.addMultiple(
				NatureTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.ICON_PATHS_TILED),
				new IOnClickListener() {
					@Override
					public void onClick(BaseSelector pButtonSprite) {

						EasyTracker easyTracker = game.getEasyTracker();
						if(easyTracker != null)
							easyTracker.send(
								    		MapBuilder.createEvent(
								    			"FUNCTIONALITY",     // Event category (required)
								    			"button_press",  // Event action (required)
								    			"extra_paths", 		  // Event label
								    			null)            // Event value
										    .build());
						// Clearing this option's badge flag also clears the global extras flag
						// once all three extras flags are clear.
						GameConfig.NewAdquiredData.extraAdquiredPath = false;
						if(!GameConfig.NewAdquiredData.extraAdquiredPath && !
								GameConfig.NewAdquiredData.extraAdquiredFlipperWay &&
								!GameConfig.NewAdquiredData.extraAdquiredNoBack)
						GameConfig.NewAdquiredData.extraAdquired = false;
						
						// The tile index chosen by the multi-selector picks the path style: 0
						// normal, 1 triangular, 2 rectangular.
						switch (pButtonSprite.getCurrentTileIndex()) {
						case 0 : {
							GameConfig.UserChangeableOptions.gamePathCreator = NormalPathCreator.class.getName();
							optionsToast.setText(R.string.option_path_normal);
							optionsToast.show();
							break;
						}
						case 1: {

							// Triangular unlocks when any of these four IDs is done, or by buying
							// for 1000; while locked, the creator reverts to normal and update()
							// moves the tile back to 0.
							String[] adsPriorRequirements = {"option_path_triangular", "land2.1.xml", "land4.1.xml", "land7.2.xml"};
							boolean doingTriangularPathOperation = !checkLockedOptions(adsPriorRequirements, 1000, R.string.option_path_blocked);
							
							if (doingTriangularPathOperation)
							{
								GameConfig.UserChangeableOptions.gamePathCreator = NormalPathCreator.class.getName();
								update();
							}
							else
							{
								GameConfig.UserChangeableOptions.gamePathCreator = TriangularPathCreator.class.getName();
								optionsToast.setText(R.string.option_path_triangular);
								optionsToast.show();
							}
							
							break;
						}
						case 2: {
							
							// Rectangular unlocks with either of its two IDs, or by buying for
							// 1000, with the same fallback to normal while locked.
							String[] adsPriorRequirements = {"option_path_rectangular", "land4.0.xml"};
							boolean doingRectangularPathOperation = !checkLockedOptions(adsPriorRequirements, 1000, R.string.option_path_blocked);
							
							if (doingRectangularPathOperation)
							{
								GameConfig.UserChangeableOptions.gamePathCreator = NormalPathCreator.class.getName();
								update();
							}
							else
							{
								GameConfig.UserChangeableOptions.gamePathCreator = RectangularPathCreator.class.getName();
								optionsToast.setText(R.string.option_path_rectangular);
								optionsToast.show();
							}
							
							break;
						}
						}
					}
				}, 
				new IUpdatableSelector() {

					@Override
					public void update(BaseSelector selector) {
						// Tiles follow the stored class name; a name matching none of the three
						// leaves the tile as it was.
						if (GameConfig.UserChangeableOptions.gamePathCreator
								.equals(NormalPathCreator.class.getName()))
							selector.setCurrentTileIndex(0);
						if (GameConfig.UserChangeableOptions.gamePathCreator
								.equals(TriangularPathCreator.class.getName()))
							selector.setCurrentTileIndex(1);
						if (GameConfig.UserChangeableOptions.gamePathCreator
								.equals(RectangularPathCreator.class.getName()))
							selector.setCurrentTileIndex(2);
					}
				});
		
		NewAdquiredWatcher newAdquiredWatcher = new NewAdquiredWatcher(game, pathSelector.getWidth() - 16 - 50, 40, "extraAdquiredPath");
		toFreeObjs.add(newAdquiredWatcher);
		pathSelector.attachChild(newAdquiredWatcher);
		
		
		ILockedItemNotifier pathsNotifier = new ILockedItemNotifier()
		{
			private String[] triangular = {"option_path_triangular", "land2.1.xml", "land4.1.xml", "land7.2.xml"};
			private String[] rectangular = {"option_path_rectangular", "land4.0.xml"};
			// Field initialisers record which paths are already unlocked when the notifier is
			// built, so only later unlocks are reported.
			private boolean triangularDone = checkLockedOptions(triangular, 0, false);
			private boolean rectangularDone = checkLockedOptions(rectangular, 0, false);
			
			@Override
			public RectangularShape notifyEntityIfUnlocked(GameScene gameScene) {
				
				RectangularShape res = null;
				
				// At most one unlock is reported per call: triangular is checked first, and
				// rectangular is checked only when triangular did not change, so a second unlock
				// is reported on the next call. The result is null when nothing changed.
				boolean done = triangularDone;
				triangularDone = checkLockedOptions(triangular, 0, false);
				
				if(done != triangularDone)
				{
					GameConfig.NewAdquiredData.extraAdquired = true;
					GameConfig.NewAdquiredData.extraAdquiredPath = true;
					res = createExtraInfo(NatureTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.ICON_PATHS_TILED), 1);
				}
				else
				{
					done = rectangularDone;
					rectangularDone = checkLockedOptions(rectangular, 0, false);
					
					if(done != rectangularDone)
					{
						GameConfig.NewAdquiredData.extraAdquired = true;
						GameConfig.NewAdquiredData.extraAdquiredPath = true;
						res = createExtraInfo(NatureTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.ICON_PATHS_TILED), 2);
					}
				}
				
				return res;
			}
			
			@Override
			public int getPriority() {
				// Both extras notifiers report the same priority of 5.
				return 5;
			}
		};
		// Added to the shared list so code elsewhere can poll it, besides the direct poll made
		// after a purchase.
		GameContext.lockedItemNotifierList.add(pathsNotifier);
		
		// A deep copy of the icon region gives this selector its own region instance, separate
		// from the one funcsNotifier passes to createExtraInfo.
		BaseSelector noBackSelector = optionsPanel.addOption(
				NatureTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.ICON_NOBACKWAY).deepCopy(),
				new IOnClickListener() {

					@Override
					public void onClick(BaseSelector pButtonSprite) {
						EasyTracker easyTracker = game.getEasyTracker();
						if(easyTracker != null)
							easyTracker.send(
								    		MapBuilder.createEvent(
								    			"FUNCTIONALITY",     // Event category (required)
								    			"button_press",  // Event action (required)
								    			"extra_workarea", 		  // Event label
								    			null)            // Event value
										    .build());

						GameConfig.NewAdquiredData.extraAdquiredNoBack = false;
						if(!GameConfig.NewAdquiredData.extraAdquiredPath && !
								GameConfig.NewAdquiredData.extraAdquiredFlipperWay &&
								!GameConfig.NewAdquiredData.extraAdquiredNoBack)
						GameConfig.NewAdquiredData.extraAdquired = false;
						
						String[] adsPriorRequirements = {"option_back", "land6.0.xml", "land7.1.xml", "land7.2.xml"};
						// Unlocks with any of four IDs or by buying for 1500; while locked,
						// noWorkArea is forced false and update() restores the tile.
						boolean doingBackPieceOperation = !checkLockedOptions(adsPriorRequirements, 1500, R.string.option_back_blocked);
						
						if (doingBackPieceOperation)
						{
							GameConfig.UserChangeableOptions.noWorkArea = false;
							update();
						}
						else
						{
							GameConfig.UserChangeableOptions.noWorkArea = pButtonSprite
									.isSelected();
							// The toast is chosen from the noWorkArea flag: set shows the "back
							// off" message, clear shows "back on".
							if (GameConfig.UserChangeableOptions.noWorkArea)
							{
								optionsToast.setText(R.string.option_back_off);
								optionsToast.show();
							}
							else
							{
								optionsToast.setText(R.string.option_back_on);
								optionsToast.show();
							}
						}
					}
				}, 
				new IUpdatableSelector() {

					@Override
					public void update(BaseSelector selector) {
						if (GameConfig.UserChangeableOptions.noWorkArea)
							selector.setCurrentTileIndex(1);
						else
							selector.setCurrentTileIndex(0);
					}
				});
		
		NewAdquiredWatcher newAdquiredWatcher1 = new NewAdquiredWatcher(game, noBackSelector.getWidth() - 16 - 5, -5, "extraAdquiredNoBack");
		toFreeObjs.add(newAdquiredWatcher1);
		noBackSelector.attachChild(newAdquiredWatcher1);
		
		BaseSelector flipperWaySelector = optionsPanel.addOption(
				NatureTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.ICON_FLIPPERWAY).deepCopy(),
				new IOnClickListener() {

					@Override
					public void onClick(BaseSelector pButtonSprite) {
						EasyTracker easyTracker = game.getEasyTracker();
						if(easyTracker != null)
							easyTracker.send(
								    		MapBuilder.createEvent(
								    			"FUNCTIONALITY",     // Event category (required)
								    			"button_press",  // Event action (required)
								    			"extra_flipper", 		  // Event label
								    			null)            // Event value
										    .build());

						GameConfig.NewAdquiredData.extraAdquiredFlipperWay = false;
						if(!GameConfig.NewAdquiredData.extraAdquiredPath && !
								GameConfig.NewAdquiredData.extraAdquiredFlipperWay &&
								!GameConfig.NewAdquiredData.extraAdquiredNoBack)
						GameConfig.NewAdquiredData.extraAdquired = false;
						
						String[] adsPriorRequirements = {"option_flipper", "land8.0.xml"};
						// Flipper pieces unlock with either ID or by buying for 1500; while
						// locked, the flag is forced false.
						boolean doingFlipperPieceOperation = !checkLockedOptions(adsPriorRequirements, 1500, R.string.option_flipper_blocked);
						
						if (doingFlipperPieceOperation)
						{
							GameConfig.UserChangeableOptions.flipperPieces = false;
							update();
						}
						else
						{
							GameConfig.UserChangeableOptions.flipperPieces = pButtonSprite
									.isSelected();
							if (GameConfig.UserChangeableOptions.flipperPieces)
							{
								optionsToast.setText(R.string.option_flipper_on);
								optionsToast.show();
							}
							else
							{
								optionsToast.setText(R.string.option_flipper_off);
								optionsToast.show();
							}
						}
					}
				}, 
				new IUpdatableSelector() {

					@Override
					public void update(BaseSelector selector) {
						if (GameConfig.UserChangeableOptions.flipperPieces)
							selector.setCurrentTileIndex(1);
						else
							selector.setCurrentTileIndex(0);
					}
				});

		NewAdquiredWatcher newAdquiredWatcher2 = new NewAdquiredWatcher(game, flipperWaySelector.getWidth() - 16 - 5, -5, "extraAdquiredFlipperWay");
		toFreeObjs.add(newAdquiredWatcher2);
		flipperWaySelector.attachChild(newAdquiredWatcher2);

		
		ILockedItemNotifier funcsNotifier = new ILockedItemNotifier()
		{
			private String[] optionBack = {"option_back", "land6.0.xml", "land7.1.xml", "land7.2.xml"};
			private String[] optionFlipper = {"option_flipper", "land8.0.xml"};
			private boolean backDone = checkLockedOptions(optionBack, 0, false);
			private boolean flipperDone = checkLockedOptions(optionFlipper, 0, false);
			
			@Override
			public RectangularShape notifyEntityIfUnlocked(GameScene gameScene) {
				
				RectangularShape res = null;
				
				boolean done = backDone;
				// Same single-report rule as pathsNotifier: back is checked first, flipper only
				// when back did not change, and both announcements use tile 1.
				backDone = checkLockedOptions(optionBack, 0, false);
				
				if(done != backDone)
				{
					GameConfig.NewAdquiredData.extraAdquired = true;
					GameConfig.NewAdquiredData.extraAdquiredNoBack = true;
					res = createExtraInfo(NatureTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.ICON_NOBACKWAY), 1);
				}
				else
				{
					done = flipperDone;
					flipperDone = checkLockedOptions(optionFlipper, 0, false);
					
					if(done != flipperDone)
					{
						GameConfig.NewAdquiredData.extraAdquired = true;
						GameConfig.NewAdquiredData.extraAdquiredFlipperWay = true;
						res = createExtraInfo(NatureTexturesManager.getDefLibrary().getTiled(NatureTexturesManager.ICON_FLIPPERWAY), 1);
					}
				}
				
				return res;
			}
			
			@Override
			public int getPriority() {
				return 5;
			}
		};
		GameContext.lockedItemNotifierList.add(funcsNotifier);
	
		
		extrasID = optionsPanel.createGroup();
		optionsPanel.clear();
		
		lockedNotifiers = new ILockedItemNotifier[] {pathsNotifier, funcsNotifier};
		
	}
	
	private void createCredits()
	{
		
		// Full-display holder that draws nothing; it is scaled by half toward its top edge, so
		// with the options panel enlarged to 2 the credits appear at natural size.
		creditsContainer = new Rectangle(0,0,game.getDisplayWidth(), game.getDisplayHeight())
		{
			private IEntityModifier modifier;
			@Override
			protected void doDraw(GL10 pGL, Camera pCamera) {}
			
			@Override
			public void onAttached() {
				if(modifier != null)
					unregisterEntityModifier(modifier);
				modifier = new LoopEntityModifier(new MoveYModifier(20, optionsPanel.getHeight(), -getHeightScaled()));
				registerEntityModifier(modifier);
				super.onAttached();
			}			
		};
		creditsContainer.setScaleCenter(creditsContainer.getScaleCenterX(), 0);
		creditsContainer.setScale(0.5f);
		
		toFreeObjs.add(creditsContainer);
		
		// y accumulates line heights; each line is centred horizontally, and a blank line is made
		// by adding the previous line's height again.
		float x;
		float y = 0;
		
		Text title1Shadow = new Text(0,0, fontBigS, "Nimbus Games 2014")
		{
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX, final float pTouchAreaLocalY)
			{
				// These lines are registered as scene touch areas even while detached. The handler
				// only opens email, on release, when the container is attached under a visible
				// parent and is itself visible; otherwise it returns false.
				if(getParent().isVisible() && (!getParent().hasParent() || getParent().getParent().isVisible()) && getParent().hasParent())
				{
					if(pSceneTouchEvent.isActionUp())
						emailZenberix();
				}
				else
					return false;
				return true;
			}
		};
		x = (creditsContainer.getWidth() - title1Shadow.getWidth()) / 2;
		title1Shadow.setPosition(x, y);
		creditsContainer.attachChild(title1Shadow);
		// Registered on the scene at build time, so the touch test inside the handler is what
		// keeps it inert while the credits are not shown.
		registerTouchArea(title1Shadow);
		toFreeObjs.add(title1Shadow);
		y += title1Shadow.getHeight();
		
		Text title1ShadowEmail = new Text(0,0, fontSmallS, "Email: contacto@nimbusgames.example")
		{
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX, final float pTouchAreaLocalY)
			{
				if(getParent().isVisible() && (!getParent().hasParent() || getParent().getParent().isVisible()) && getParent().hasParent())
				{
					if(pSceneTouchEvent.isActionUp())
						emailZenberix();
				}
				else
					return false;
				return true;
			}
		};
		x = (creditsContainer.getWidth() - title1ShadowEmail.getWidth()) / 2;
		title1ShadowEmail.setPosition(x, y);
		creditsContainer.attachChild(title1ShadowEmail);
		registerTouchArea(title1ShadowEmail);
		toFreeObjs.add(title1ShadowEmail);
		
		y += title1ShadowEmail.getHeight();
		y += title1ShadowEmail.getHeight();
		
		// Plain credit lines are not registered as touch areas and only scroll.
		Text title2Shadow = new Text(0,0, fontBig, "Programación");
		x = (creditsContainer.getWidth() - title2Shadow.getWidth()) / 2;
		title2Shadow.setPosition(x, y);
		creditsContainer.attachChild(title2Shadow);
		toFreeObjs.add(title2Shadow);
		y += title2Shadow.getHeight();
		Text title3Shadow = new Text(0,0, fontSmall, "Lucas Ferrer");
		x = (creditsContainer.getWidth() - title3Shadow.getWidth()) / 2;
		title3Shadow.setPosition(x, y);
		creditsContainer.attachChild(title3Shadow);
		toFreeObjs.add(title3Shadow);
		y += title3Shadow.getHeight();
		Text title4Shadow = new Text(0,0, fontSmall, "Tomás Beltrán");
		x = (creditsContainer.getWidth() - title4Shadow.getWidth()) / 2;
		title4Shadow.setPosition(x, y);
		creditsContainer.attachChild(title4Shadow);
		toFreeObjs.add(title4Shadow);
		
		y += title4Shadow.getHeight();

		y += title4Shadow.getHeight();

		Text title5Shadow = new Text(0,0, fontBig, "Diseño visual");
		x = (creditsContainer.getWidth() - title5Shadow.getWidth()) / 2;
		title5Shadow.setPosition(x, y);
		creditsContainer.attachChild(title5Shadow);
		toFreeObjs.add(title5Shadow);
		y += title5Shadow.getHeight();
		Text title6Shadow = new Text(0,0, fontSmall, "Marcos Ibarra");
		x = (creditsContainer.getWidth() - title6Shadow.getWidth()) / 2;
		title6Shadow.setPosition(x, y);
		creditsContainer.attachChild(title6Shadow);
		toFreeObjs.add(title6Shadow);

		y += title6Shadow.getHeight();

		y += title6Shadow.getHeight();

		Text title7Shadow = new Text(0,0, fontBig, "Música y Sonido");
		x = (creditsContainer.getWidth() - title7Shadow.getWidth()) / 2;
		title7Shadow.setPosition(x, y);
		creditsContainer.attachChild(title7Shadow);
		toFreeObjs.add(title7Shadow);
		y += title7Shadow.getHeight();
		Text title8Shadow = new Text(0,0, fontSmall, "DJ Nexo");
		x = (creditsContainer.getWidth() - title8Shadow.getWidth()) / 2;
		title8Shadow.setPosition(x, y);
		creditsContainer.attachChild(title8Shadow);
		toFreeObjs.add(title8Shadow);

		y += title8Shadow.getHeight();

		y += title8Shadow.getHeight();
		y += title8Shadow.getHeight();
		
		Text title9Shadow = new Text(0,0, fontBig, "Equipo de Nimbus Games");
		x = (creditsContainer.getWidth() - title9Shadow.getWidth()) / 2;
		title9Shadow.setPosition(x, y);
		creditsContainer.attachChild(title9Shadow);
		toFreeObjs.add(title9Shadow);
		y += title9Shadow.getHeight();
		
		y += title9Shadow.getHeight();
		Text title10Shadow = new Text(0,0, fontBig, "Programadores");
		x = (creditsContainer.getWidth() - title10Shadow.getWidth()) / 2;
		title10Shadow.setPosition(x, y);
		creditsContainer.attachChild(title10Shadow);
		toFreeObjs.add(title10Shadow);
		y += title10Shadow.getHeight();
		Text title11Shadow = new Text(0,0, fontSmall, "Hugo Salinas");
		x = (creditsContainer.getWidth() - title11Shadow.getWidth()) / 2;
		title11Shadow.setPosition(x, y);
		creditsContainer.attachChild(title11Shadow);
		toFreeObjs.add(title11Shadow);
		y += title11Shadow.getHeight();
		Text title12Shadow = new Text(0,0, fontSmall, "Lucas Ferrer");
		x = (creditsContainer.getWidth() - title12Shadow.getWidth()) / 2;
		title12Shadow.setPosition(x, y);
		creditsContainer.attachChild(title12Shadow);
		toFreeObjs.add(title12Shadow);

		y += title12Shadow.getHeight();

		Text title13Shadow = new Text(0,0, fontSmall, "Tomás Beltrán");
		x = (creditsContainer.getWidth() - title13Shadow.getWidth()) / 2;
		title13Shadow.setPosition(x, y);
		creditsContainer.attachChild(title13Shadow);
		toFreeObjs.add(title13Shadow);

		y += title13Shadow.getHeight();

		y += title13Shadow.getHeight();
		
		Text title14Shadow = new Text(0,0, fontBig, "Diseño");
		x = (creditsContainer.getWidth() - title14Shadow.getWidth()) / 2;
		title14Shadow.setPosition(x, y);
		creditsContainer.attachChild(title14Shadow);
		toFreeObjs.add(title14Shadow);
		y += title14Shadow.getHeight();
		Text title15Shadow = new Text(0,0, fontSmall, "Marcos Ibarra");
		x = (creditsContainer.getWidth() - title15Shadow.getWidth()) / 2;
		title15Shadow.setPosition(x, y);
		creditsContainer.attachChild(title15Shadow);
		toFreeObjs.add(title15Shadow);

		y += title15Shadow.getHeight();

		y += title15Shadow.getHeight();

		Text title16Shadow = new Text(0,0, fontBig, "Miembros especiales");
		x = (creditsContainer.getWidth() - title16Shadow.getWidth()) / 2;
		title16Shadow.setPosition(x, y);
		creditsContainer.attachChild(title16Shadow);
		toFreeObjs.add(title16Shadow);
		y += title16Shadow.getHeight();
		Text title17Shadow = new Text(0,0, fontSmall, "Iván Morales");
		x = (creditsContainer.getWidth() - title17Shadow.getWidth()) / 2;
		title17Shadow.setPosition(x, y);
		creditsContainer.attachChild(title17Shadow);
		toFreeObjs.add(title17Shadow);
		y += title17Shadow.getHeight();
		Text title18Shadow = new Text(0,0, fontSmall, "Nicolás Vega");
		x = (creditsContainer.getWidth() - title18Shadow.getWidth()) / 2;
		title18Shadow.setPosition(x, y);
		creditsContainer.attachChild(title18Shadow);
		toFreeObjs.add(title18Shadow);

		y += title18Shadow.getHeight();

		y += title18Shadow.getHeight();

		Text title19Shadow = new Text(0,0, fontBig, "Agradecimiento especial");
		x = (creditsContainer.getWidth() - title19Shadow.getWidth()) / 2;
		title19Shadow.setPosition(x, y);
		creditsContainer.attachChild(title19Shadow);
		toFreeObjs.add(title19Shadow);
		y += title19Shadow.getHeight();
		Text title20Shadow = new Text(0,0, fontSmall, "Lucía Paredes");
		x = (creditsContainer.getWidth() - title20Shadow.getWidth()) / 2;
		title20Shadow.setPosition(x, y);
		creditsContainer.attachChild(title20Shadow);
		toFreeObjs.add(title20Shadow);

		y += title20Shadow.getHeight();

		y += title20Shadow.getHeight();

		Text title21Shadow = new Text(0,0, fontBig, "Agradecimientos");
		x = (creditsContainer.getWidth() - title21Shadow.getWidth()) / 2;
		title21Shadow.setPosition(x, y);
		creditsContainer.attachChild(title21Shadow);
		toFreeObjs.add(title21Shadow);
		y += title21Shadow.getHeight();
		Text title22Shadow = new Text(0,0, fontSmall, "Marta Campos");
		x = (creditsContainer.getWidth() - title22Shadow.getWidth()) / 2;
		title22Shadow.setPosition(x, y);
		creditsContainer.attachChild(title22Shadow);
		toFreeObjs.add(title22Shadow);
		y += title22Shadow.getHeight();
		Text title23Shadow = new Text(0,0, fontSmall, "Raúl Medina");
		x = (creditsContainer.getWidth() - title23Shadow.getWidth()) / 2;
		title23Shadow.setPosition(x, y);
		creditsContainer.attachChild(title23Shadow);
		toFreeObjs.add(title23Shadow);
		y += title23Shadow.getHeight();
		Text title24Shadow = new Text(0,0, fontSmall, "Sara Navarro");
		x = (creditsContainer.getWidth() - title24Shadow.getWidth()) / 2;
		title24Shadow.setPosition(x, y);
		creditsContainer.attachChild(title24Shadow);
		toFreeObjs.add(title24Shadow);
		
		y += title24Shadow.getHeight();
		Text title25Shadow = new Text(0,0, fontSmall, "Daniel Ortiz");
		x = (creditsContainer.getWidth() - title25Shadow.getWidth()) / 2;
		title25Shadow.setPosition(x, y);
		creditsContainer.attachChild(title25Shadow);
		toFreeObjs.add(title25Shadow);

		y += title25Shadow.getHeight();
		Text title26Shadow = new Text(0,0, fontSmall, "Pablo Serrano");
		x = (creditsContainer.getWidth() - title26Shadow.getWidth()) / 2;
		title26Shadow.setPosition(x, y);
		creditsContainer.attachChild(title26Shadow);
		toFreeObjs.add(title26Shadow);

		y += title26Shadow.getHeight();
		Text title27Shadow = new Text(0,0, fontSmall, "Óscar Prieto");
		x = (creditsContainer.getWidth() - title27Shadow.getWidth()) / 2;
		title27Shadow.setPosition(x, y);
		creditsContainer.attachChild(title27Shadow);
		toFreeObjs.add(title27Shadow);

		y += title27Shadow.getHeight();
		y += title27Shadow.getHeight();
		Text title28Shadow = new Text(0,0, fontBig, "Fotografías");
		x = (creditsContainer.getWidth() - title28Shadow.getWidth()) / 2;
		title28Shadow.setPosition(x, y);
		creditsContainer.attachChild(title28Shadow);
		toFreeObjs.add(title28Shadow);
		y += title28Shadow.getHeight();
		Text title29Shadow = new Text(0,0, fontSmall, "Selección del dominio público");
		x = (creditsContainer.getWidth() - title29Shadow.getWidth()) / 2;
		title29Shadow.setPosition(x, y);
		creditsContainer.attachChild(title29Shadow);
		toFreeObjs.add(title29Shadow);
		y += title29Shadow.getHeight();
		Text title30Shadow = new Text(0,0, fontSmall, "Selección bajo licencia CC-BY");
		x = (creditsContainer.getWidth() - title30Shadow.getWidth()) / 2;
		title30Shadow.setPosition(x, y);
		creditsContainer.attachChild(title30Shadow);
		toFreeObjs.add(title30Shadow);
		y += title30Shadow.getHeight();

		y += title30Shadow.getHeight();
		// The closing title and address repeat the opening pair and also open the email chooser on
		// release.
		Text title1ShadowBack2 = new Text(0,0, fontBigS, "Nimbus Games 2014")
		{
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX, final float pTouchAreaLocalY)
			{
				if(getParent().isVisible() && (!getParent().hasParent() || getParent().getParent().isVisible()) && getParent().hasParent())
				{
					if(pSceneTouchEvent.isActionUp())
						emailZenberix();
				}
				else
					return false;
				return true;
			}
		};
		x = (creditsContainer.getWidth() - title1ShadowBack2.getWidth()) / 2;
		title1ShadowBack2.setPosition(x, y);
		creditsContainer.attachChild(title1ShadowBack2);
		registerTouchArea(title1ShadowBack2);
		toFreeObjs.add(title1ShadowBack2);
		y += title1ShadowBack2.getHeight();
		
		Text title1ShadowEmail2 = new Text(0,0, fontSmallS, "Email: contacto@nimbusgames.example")
		{
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX, final float pTouchAreaLocalY)
			{
				if(getParent().isVisible() && (!getParent().hasParent() || getParent().getParent().isVisible()) && getParent().hasParent())
				{
					if(pSceneTouchEvent.isActionUp())
						emailZenberix();
				}
				else
					return false;
				return true;
			}
		};
		x = (creditsContainer.getWidth() - title1ShadowEmail2.getWidth()) / 2;
		title1ShadowEmail2.setPosition(x, y);
		creditsContainer.attachChild(title1ShadowEmail2);
		registerTouchArea(title1ShadowEmail2);
		toFreeObjs.add(title1ShadowEmail2);
		y += title1ShadowEmail2.getHeight();

		
		// The final height is the sum of all rows, so the scroll's end point, minus the scaled
		// height, leaves the last row just past the top.
		creditsContainer.setHeight(y);
		
		// The group is created empty; the container is attached to the panel only when the credits
		// button enlarges it.
		creditsID = optionsPanel.createGroup();
		optionsPanel.clear();
		
		
	}
	
	private void emailZenberix()
	{
		// A send intent with any MIME type and the contact address as recipient is wrapped in the
		// email-only chooser helper, then started from the activity.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		emailIntent.setType("*/*");
		
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { "contacto@nimbusgames.example" });
		Intent i = Email.createEmailOnlyChooserIntent(emailIntent, "Send email", game);
		game.startActivity(i);

	}
	
	@Override
	public void update()
	{
		// Scale is reset before measuring so centring uses consistent values.
		userMoney.setScale(0.5f);
		String currentMoney = String.valueOf((int)GameContext.currentUser.getMoney());
		
		// The displayed number, without "pts", is compared with the user's money truncated to an
		// integer; any difference starts the count animation.
		if(!currentMoney.equals(userMoney.getText().replace("pts", "")))
		{
		animateMoneyChange();
		}
		
		userMoney.setPosition((mainPanel.getWidth() - userMoney.getWidth()) / 2, userMoney.getY());

		// Also refreshes option tiles, power counts, achievements and the purchase controller, so
		// one call after any money or unlock change updates the whole menu.
		optionsPanel.update();
		
		for(PowerSprite power : powers)
			power.update();
		
		achivement.update();

		BuyPowerController.getDefaultInstance().update();

	}
	
	private void animateMoneyChange()
	{
		// A call while an animation runs is ignored; the next update() after it ends starts a new
		// one if the amount still differs.
		if(changeAnimation == null)
		{
			changeAnimation = new IUpdateHandler() {
				// Initial values are read once when the handler is created: the shown amount is
				// parsed from the text, and the target is the user's money at that moment.
				int currentShowingMoney = Integer.valueOf(userMoney.getText().replace("pts", ""));
				float currentMoney = currentShowingMoney;
				final float finalMoney = GameContext.currentUser.getMoney();
				float distance = Math.abs(finalMoney - currentMoney);
				// Speed is half the distance per second above 200 points, so it takes about 2 s,
				// and 100 points per second otherwise; the sign gives the direction.
				final float velocity = ((distance > 200) ? distance / 2 : 100) * Math.signum(finalMoney - currentShowingMoney);
				
				@Override
				public void reset() {	
				}
				
				@Override
				public void onUpdate(float pSecondsElapsed) {
					// Example: showing 100 with target 250 gives speed 100; with 0.5 s frames the
					// amount goes 150, 200, 250, then 300, whose distance of 50 exceeds the
					// previous 0, so the final 250 is shown and the handler stops.
					currentMoney += velocity * pSecondsElapsed;
					int newShowingMoney = (int)currentMoney;
					if(newShowingMoney != currentShowingMoney)
					{
						currentShowingMoney = newShowingMoney;
						
						userMoney.setText(String.valueOf(currentShowingMoney) + "pts");
						userMoney.setScale(0.5f);
						userMoney.setPosition((mainPanel.getWidth() - userMoney.getWidth()) / 2, userMoney.getY());
						
					}
					float newDistance = Math.abs(finalMoney - currentMoney);
					
					// passed the target: show the final amount and stop
					if(newDistance > distance)
					{
						// Snapping to the target corrects the last step's overshoot; unregistering
						// and clearing the field lets a later change animate again.
						currentShowingMoney = (int) finalMoney;
						userMoney.setText(String.valueOf(currentShowingMoney) + "pts");			
						userMoney.setScale(0.5f);
						userMoney.setPosition((mainPanel.getWidth() - userMoney.getWidth()) / 2, userMoney.getY());
										
						userMoney.unregisterUpdateHandler(this);
						changeAnimation = null;
					}
					// Saved for the next frame's overshoot check.
					distance = newDistance;
				}
			};
			userMoney.registerUpdateHandler(changeAnimation);
		}
	}
	
	public void freeResources()
	{
		// The buy prompt and credits container are emptied separately because the credits
		// container may be detached from the scene at this point.
		detachChildren();
		buyOptions.detachChildren();
		creditsContainer.detachChildren();

		super.free();
	}
	
	public boolean isOptionsShown()
	{
		return optionsPanel.isVisible();
	}
	
	/**
	 * Does nothing if the panel is already shown or sliding open.
	 */
	public void show()
	{
		if(mainPanelHidden)
			showMainPanel();
	}
	
	public static interface IMainMenuListener
	{
		void onClassicClicked();
		void onMinigameClicked();
		void onPuzzleLandClicked();
		void onAchievementsClicked(AchivementController achivs);
	}
	
	public void setMainMenuListener(IMainMenuListener pMainMenuListener)
	{
		mainMenuListener = pMainMenuListener;
	}
	
	public IMainMenuListener getMainMenuListener()
	{
		return mainMenuListener;
	}
	
	public void showButtons()
	{
		// Restores only the money and items when hideButtons had hidden just those; otherwise
		// slides the whole panel in.
		if(areOnlyButtonsShown)
		{
			userMoney.setVisible(true);
			userItemsContainer.setVisible(true);
		}
		else
		{
			showMainPanel();
		}
	}

	public void hideButtons()
	{
		// A shown panel slides out with money and items; a hidden one keeps its position, and only
		// the money and items are hidden.
		if(!mainPanelHidden)
		{
		hideMainPanel(false);
		areOnlyButtonsShown = false;
		}
		else
		{
			userMoney.setVisible(false);
			userItemsContainer.setVisible(false);
			areOnlyButtonsShown = true;
		}
	}
	
	public static MenuOptionsScene getSharedInstance()
	{
		return instance;
	}
	
	/**
	 * One power slot in the items container: an invisible 128-unit square holding a coloured
	 * particle effect and a count label, visible only while the user owns at least one of its
	 * effect.
	 */
	private class PowerSprite extends Rectangle implements IUpdatableObject, IToFreeObject
	{
		/**
		 * Same value as the outer POWER_SIZE, so the slot spacing and the slot size match.
		 */
		private static final float POWER_SIZE = 56f;
		private IEffect effect;
		private int count;
		private ChangeableText countText;
		private ParticleSystem power;
		
		public PowerSprite(float pX, float pY, IEffect effect)
		{
			super(pX, pY, 128, 128);
			this.effect = effect;
			setScaleCenter(0, 0);
			// The 128-unit square is scaled to 56 units from its top-left corner.
			setScale(POWER_SIZE / getHeight());
			
			// The particle source uses the effect's colour and is placed 16 units up and left of
			// the slot centre; spawning is off until the next frame decides.
			power = ParticleSystems.getPower(game, effect.getEffectColor().red,
					effect.getEffectColor().green, effect.getEffectColor().blue,
					this.getWidth() / 2 - 16, this.getHeight() / 2 - 16);
			
			attachChild(power);
			power.setParticlesSpawnEnabled(false);
			
			// Each slot adds itself to the scene's list and attaches itself to the container, so
			// callers keep no reference.
			powers.add(this);
			userItemsContainer.attachChild(this);
			
			update();
		}
		
		@Override
		protected void onManagedUpdate(float pSecondsElapsed)
		{
			super.onManagedUpdate(pSecondsElapsed);
			
			// Particles spawn only while no entity is registered under R.string.special.
			IEntity special = game.findComponentById(R.string.special, MenuOptionsScene.this);
			power.setParticlesSpawnEnabled(special == null);
		}
		
		private void updateCount()
		{
			// The count is the number of entries in the user's power list equal to this effect's
			// class name.
			count = 0;
			List<String> powers = GameContext.currentUser.getPowers();
			
			for(String powerElement : powers)
			{
				if(effect.getClass().getName().equals(powerElement))
					increment();
			}
		}
		
		private void updateText()
		{
			// At zero the label is detached and its vertex buffer unloaded, then the field is
			// dropped so a later count creates a fresh label.
			if(count == 0)
			{
				if(countText != null)
				{
					if(countText.hasParent())
						countText.detachSelf();
					BufferObjectManager.getActiveInstance().unloadBufferObject(countText.getVertexBuffer());
				}
				countText = null;
			}
			else
			{
				// Created lazily with room for 3 digits, then placed 8 units in from the slot's
				// bottom-left corner after each change.
				if(countText == null)
				{
					countText = new ChangeableText(0, 0, GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_NUMBERS2), "0", 3);
					countText.setScale(1.5f);
					attachChild(countText);
				}
				countText.setText(String.valueOf(count));
				countText.setScaleCenter(countText.getWidth() / 2, countText.getHeight() / 2);
				countText.setPosition(8, getHeight() - countText.getHeightScaled() - 8);
			}
		}
		
		private void increment()
		{
			count++;
			updateText();
		}
		
		@Override
		public void update() {
			updateCount();
			updateText();
			// The slot hides whenever the user owns none of this power.
			setVisible(count != 0);
		}

		@Override
		protected void doDraw(GL10 pGL, Camera pCamera) {
			
		}

		@Override
		public void free() {
			
		}
		
	}

}
