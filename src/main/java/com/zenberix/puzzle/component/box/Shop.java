/*
 * Shows a modal points shop: a dark rounded box with a title and four green offer buttons in a
 * two-by-two grid, plus the player's current points. On a Scene parent it also adds a full-screen
 * layer that dims the scene and closes the shop when touched outside the box. show() checks a
 * config flag, scales the box in, rebuilds the points label and registers touch areas; hide()
 * unregisters them at once and clears visibility only when the shrink animation ends. A confirmed
 * tap on an offer starts the matching billing purchase, then hides the shop.
 */
package com.zenberix.puzzle.component.box;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import com.zenberix.aeexp.opengl.roundrectangle.RoundRectangle;
import com.zenberix.aeexp.opengl.roundrectangle.UpLeftDownRightRoundRectangle;
import com.zenberix.aeexp.utils.IToFreeObject;
import com.zenberix.aeexp.utils.IUpdatableObject;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameFontsManager;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.nature.scene.MenuOptionsScene;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.util.modifier.IModifier;

public class Shop extends RoundRectangle implements IUpdatableObject, IToFreeObject {
	
	private Scene parentScene;
	private OpaqueBackground opaqueBackground;
	private PuzzleGameActivity game;
	private Entity parentEntity;
	private List<Bidding> biddings = new ArrayList<Bidding>();
	/**
	 * The menu's buttons are hidden while the shop is open and shown again only after the hide
	 * animation finishes.
	 */
	final MenuOptionsScene menu = MenuOptionsScene.getSharedInstance();
	/**
	 * Null until the first show(); rebuilt on each show so the label matches the points passed in.
	 */
	private Money money;
	private Font titleFont = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_SCORE_WHITE);
	
	public Shop(PuzzleGameActivity game, Scene parentScene, Entity parentEntity) {
		super(0, 0, 0, 0, 12);
		this.parentScene = parentScene;
		this.parentEntity = parentEntity;
		this.game = game;
		// Only a Scene parent gets the dimming layer, so every later use of opaqueBackground
		// checks for null.
		if (parentEntity instanceof Scene) {
			opaqueBackground = new OpaqueBackground(0f, 0f);
		}
		// Example: on an 800x480 display base is 240, so the box is 720 wide and 360 high and sits
		// at (40, 60).
		final float base = Math.min(game.getDisplayWidth(),
				game.getDisplayHeight()) / 2f;
		this.setHeight(base + base / 2);
		this.setWidth(game.getDisplayWidth() - game.getDisplayWidth() / 10f);
		this.setColor(0f, 0f, 0f, 0.7f);
		this.setPosition((game.getDisplayWidth() - this.getWidth()) / 2f,
				(game.getDisplayHeight() - this.getHeight()) / 2f);
		// Scaling about the centre makes the show/hide ScaleModifiers grow and shrink the box in
		// place rather than from its top-left corner.
		this.setScaleCenter(this.getWidth() / 2, this.getHeight() / 2);
		
		Text title = new Text(0, 0, titleFont, game.getResources().
				getString(R.string.shop_title));
		title.setScaleCenter(title.getWidth() / 2, title.getHeight() / 2);
		title.setScale(1.3f);
		title.setPosition((this.getWidth() - title.getWidth()) / 2, 10);
		this.attachChild(title);
		
		// Offers laid out in a 2x2 grid
		Bidding b = new Bidding(R.string.bidding1);
		// Every Bidding is one third of the box width, so the three horizontal gaps are equal:
		// with a 720 box each offer is 240 wide, the gap is 80, column one starts at x=80 and
		// column two at 80+240+80=400.
		b.setPosition((this.getWidth() - 2 * b.getWidth()) / 3,
				(this.getHeight() - title.getHeight()) / 2f);
		biddings.add(b);
		
		b = new Bidding(R.string.bidding2);
		b.setPosition((this.getWidth() - 2 * b.getWidth()) / 3,
				b.getHeight() + b.getHeight() / 2 + (this.getHeight() - title.getHeight()) / 2f);
		biddings.add(b);
		
		b = new Bidding(R.string.bidding3);
		b.setPosition(2 * (this.getWidth() - 2 * b.getWidth()) / 3 + biddings.get(0).getWidth(),
				(this.getHeight() - title.getHeight()) / 2f);
		biddings.add(b);
		
		b = new Bidding(R.string.bidding4);
		b.setPosition(2 * (this.getWidth() - 2 * b.getWidth()) / 3 + biddings.get(0).getWidth(),
				b.getHeight() + b.getHeight() / 2 + (this.getHeight() - title.getHeight()) / 2f);
		biddings.add(b);
		
		for (Bidding bb : biddings) {
			this.attachChild(bb);
		}
		
		// Attaching happens last, after the size and every child are set; the dimming layer was
		// already attached by its own constructor.
		parentEntity.attachChild(this);
		
	}
	
	public Shop(PuzzleGameActivity game, Scene parentScene){
		this(game, parentScene, parentScene);
	}
	
	public void setParentScene(Scene parentScene){
		this.parentScene = parentScene;
	}
	
	public void show(float userMoney) {
		// Until this flag is set the shop does not open, and a toast is shown instead; Android
		// toasts must be made on the UI thread, hence runOnUiThread.
		if (!GameConfig.GeneralOptions.first_open_campaign) {
			game.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
							game,
							game.getResources().getString(R.string.text_start_playing),
							Toast.LENGTH_LONG).show();
				}
			});
			return;
		}
		
		// Repeated calls while the box is visible (including during the hide animation) do
		// nothing, so touch areas are not registered twice.
		if (!isVisible()) {
			EasyTracker easyTracker = game.getEasyTracker();
			if (easyTracker!=null)
				easyTracker.send(MapBuilder
					.createEvent("DIALOGS", "dialog_show", "points_shop_show", (long)10)
					.build());
			// Starting at scale 0 keeps the box from flashing at full size before the grow
			// modifier runs.
			setScale(0f);
			menu.hideButtons();
			setVisible(true);
			
			// The previous label was detached at the end of hide(); here its vertex buffer is
			// released before a replacement is made.
			if (money != null)
				BufferObjectManager.getActiveInstance().unloadBufferObject(money.getVertexBuffer());
			money = new Money((int) userMoney);
			this.attachChild(money);
			
			IEntityModifier boxShow = new ScaleModifier(0.3f, 0, 1.0f);
			boxShow.setRemoveWhenFinished(true);
			this.registerEntityModifier(boxShow);
			if(opaqueBackground!=null){
				IEntityModifier opaqueShow = new AlphaModifier(0.3f, 0f, 0.4f);
				opaqueShow.setRemoveWhenFinished(true);
				opaqueBackground.registerEntityModifier(opaqueShow);
				// The dimming layer only gets touches while the shop is open, and it is registered
				// before the offers.
				parentScene.registerTouchArea(opaqueBackground);
			}

			for (Bidding bb : biddings) {
				parentScene.registerTouchArea(bb);
			}
		}
	}
	
	public void hide() {
		
		if (isVisible()) {
			for (Bidding bb : biddings) {
				// Touch areas are dropped right away so no offer can be tapped while the box is
				// shrinking.
				parentScene.unregisterTouchArea(bb);
			}
			if(opaqueBackground!=null){
				IEntityModifier opaqueHide = new AlphaModifier(0.3f, 0.4f, 0f);
				opaqueHide.setRemoveWhenFinished(true);
				opaqueBackground.registerEntityModifier(opaqueHide);
				parentScene.unregisterTouchArea(opaqueBackground);
			}
			
			final IEntityModifier boxHide = new ScaleModifier(0.3f, 1.0f, 0f);
			boxHide.setRemoveWhenFinished(true);
			boxHide.addModifierListener(new IModifier.IModifierListener<IEntity>() {
				
				@Override
				public void onModifierStarted(
						IModifier<IEntity> pModifier,
						IEntity pItem) {
				}
				
				@Override
				public void onModifierFinished(
						IModifier<IEntity> pModifier,
						IEntity pItem) {
					// Visibility is cleared only here, so isVisible() stays true for the whole 0.3
					// s close and show() is ignored until it ends.
					setVisible(false);
					detachChild(money);
					menu.showButtons();
				}
			});
			this.registerEntityModifier(boxHide);
		}
	}
	
	@Override
	public void update() {
	}
	
	/**
	 * One offer button; biddingID is both its label's string resource and the key that picks which
	 * purchase to start.
	 */
	private class Bidding extends RoundRectangle {
		private int biddingID;
		private Text text;
		Font offerFont = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_SCORE_WHITE);
		private GestureDetector gestureDetector;
		
		public Bidding(int biddingID) {
			super(0, 0, 0, 0, 6);
			this.biddingID = biddingID;
			
			text = new Text(0, 0,
					offerFont,
					game.getResources().getString(biddingID));
			text.setScale(0.9f);
			this.setColor(.0f, .8f, .0f, .5f);
			// One third of the shop's width; the grid spacing in the Shop constructor relies on
			// this.
			this.setWidth((game.getDisplayWidth() - game.getDisplayWidth() / 10f) / 3f);
			this.setHeight(text.getHeight());
			text.setPosition((this.getWidth() - text.getWidth()) / 2, (this.getHeight() - text.getHeight()) / 2);
			this.attachChild(text);
		}

		@Override
		public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX,
				float pTouchAreaLocalY) {
			// Down darkens the button and tints the text; up restores both, giving press feedback
			// even without billing.
			if(pSceneTouchEvent.isActionDown()){
				setColor(.0f, .4f, .0f, .5f);
				text.setColor(0.46666667f, 0.38431373f, 0.28235295f);
			}
			if(pSceneTouchEvent.isActionUp()){
				setColor(.0f, .8f, .0f, .5f);
				text.setColor(1, 1, 1);
			}
			// With no billing manager a tap only changes colours and nothing is bought.
			if(game.getBillingManager()!=null){
				if(gestureDetector==null){
					// Built once per offer on first touch; every later touch feeds the same
					// detector so it can tell a single tap from other gestures.
					gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener(){
						@Override
						public boolean onSingleTapConfirmed(MotionEvent e) {
							
							EasyTracker easyTracker = game.getEasyTracker();
							if (easyTracker!=null){
								easyTracker.send(MapBuilder
									.createEvent("PURCHASE", "button_press",
											"points_"+text.getText(), (long)100)
									.build());
							}
							
							// Each of the four offer string IDs maps to one purchase call; any
							// other ID buys nothing but the shop still closes.
							switch (biddingID) {
								case R.string.bidding1:
									game.getBillingManager().purchaseFirstOrderMoney();
									break;
								case R.string.bidding2:
									game.getBillingManager().purchaseSecondOrderMoney();
									break;
								case R.string.bidding3:
									game.getBillingManager().purchaseThirdOrderMoney();
									break;
								case R.string.bidding4:
									game.getBillingManager().purchaseFourthOrderMoney();
									break;
								default:
									break;
							}
							hide();
							return true;
						}
					});
				}
				gestureDetector.onTouchEvent(pSceneTouchEvent.getMotionEvent());
			}
			// Every touch is consumed, whether or not a purchase happened.
			return true;
		}
	}
	
	private class Money extends UpLeftDownRightRoundRectangle {
		private Font pointFont = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_NUMBERS2);
		
		public Money(int points) {
			super(0, 0, 0, 0, 12);
			
			// Example: 150 points gives "150" followed by the pts resource string.
			String text = points + game.getResources().getString(R.string.pts);
			Text textP = new Text(0, 0, pointFont, text);
			textP.setScale(0.8f);
			
			// 16 units wider than the text so the rounded ends leave room around it.
			this.setSize(16 + textP.getWidth(), textP.getHeight());
			this.setColor(0f, 0.8f, 0f);
			textP.setPosition((getWidth() - textP.getWidth()) / 2, (getHeight() - textP.getHeight()) / 2);
			this.attachChild(textP);
		}
	}
	
	private class OpaqueBackground extends Rectangle {
		
		public OpaqueBackground(float pX, float pY) {
			// Covers the whole display and starts fully transparent; show() fades its alpha to
			// 0.4.
			super(pX, pY, game.getDisplayWidth(), game.getDisplayHeight());
			this.setColor(0f, 0f, 0f, 0f);
			this.setZIndex(1000);
			parentEntity.attachChild(this);
		}
		
		// Touches outside the shop box close it
		@Override
		public boolean onAreaTouched(final TouchEvent pTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
			// Touches inside the shop box are left unhandled so the offer buttons can take them.
			if(Shop.this.contains(pTouchAreaLocalX, pTouchAreaLocalY))
				return false;
			
			if (pTouchEvent.isActionDown()) {
				// Only a press outside the box closes the shop; the matching move and up events
				// are still consumed.
				hide();
			}
			return true;
		}
	}
	
	@Override
	public void free() {
		// Releases the GPU vertex buffers of the box, the points label, the dimming layer and
		// every offer.
		BufferObjectManager.getActiveInstance().unloadBufferObject(getVertexBuffer());
		if (money != null)
			BufferObjectManager.getActiveInstance().unloadBufferObject(money.getVertexBuffer());
		if (opaqueBackground != null)
			BufferObjectManager.getActiveInstance().unloadBufferObject(opaqueBackground.getVertexBuffer());
		for(Bidding b : biddings){
			BufferObjectManager.getActiveInstance().unloadBufferObject(b.getVertexBuffer());
		}
	}
	
}
