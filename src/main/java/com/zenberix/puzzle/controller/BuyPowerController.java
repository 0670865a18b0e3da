/*
 * Builds and runs an overlay dialog where the current user spends money on in-game powers, opened
 * either from a non-game scene through show or over a running game scene through
 * showOverGameScene. The controller owns a dimming full-screen rectangle and a rounded panel. Each
 * PayablePower row attaches itself to that panel and adds itself to the powers list, and a nested
 * Money badge animates the balance. Buying goes through checkPricing, which saves powers and money
 * through the database adapter into GameContext.currentUser, then refreshes the scenes and this
 * controller. As a locked-item notifier in campaign-2 games, it returns a small tappable banner
 * that opens the dialog over the game.
 */
package com.zenberix.puzzle.controller;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zenberix.aeexp.opengl.roundrectangle.BaseRoundRectangle;
import com.zenberix.aeexp.opengl.roundrectangle.RoundRectangle;
import com.zenberix.aeexp.opengl.roundrectangle.UpLeftDownRightRoundRectangle;
import com.zenberix.aeexp.utils.EntityUtils;
import com.zenberix.aeexp.utils.IToFreeObject;
import com.zenberix.aeexp.utils.IUpdatableObject;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameFontsManager;
import com.zenberix.puzzle.GameSoundsManager;
import com.zenberix.puzzle.ILockedItemNotifier;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.component.box.Shop;
import com.zenberix.puzzle.gameaware.campaign.Campaign2GameAware;
import com.zenberix.puzzle.piece.effect.CancelEffect;
import com.zenberix.puzzle.piece.effect.IEffect;
import com.zenberix.puzzle.piece.effect.RevealJoinedPiecesEffect;
import com.zenberix.puzzle.piece.effect.ShowGamePathsEffect;
import com.zenberix.puzzle.piece.effect.TimeFreezeEffect;
import com.zenberix.puzzle.scene.GameScene;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.particle.ParticleSystem;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.ease.EaseElasticOut;

public class BuyPowerController implements ILockedItemNotifier, IUpdatableObject, IToFreeObject {
	/**
	 * Holds the most recently constructed controller. Each constructor call overwrites it, so
	 * getDefaultInstance returns the last one built, or null before any is built.
	 */
	private static BuyPowerController instance;
	private Sound soundTapOut = GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_TAPOUT);
	private Font font = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_SCORE_WHITE);
	private PuzzleGameActivity game;
	/**
	 * The rounded 460 by 305 panel that holds the title, the money badge, the four power rows and
	 * the no-powers message. It is created once in createPowersShop and reattached each time the
	 * dialog opens.
	 */
	private BaseRoundRectangle uiContainer;
	/**
	 * Half-transparent black cover sized to the display divided by the layout scale. Tapping it
	 * outside the panel closes the dialog, or only the shop if the shop is open.
	 */
	private Rectangle backRect;
	/**
	 * The banner last returned by notifyEntityIfUnlocked. showOverGameScene uses its parent as the
	 * area to attach the dialog into, so that method needs a banner that is already attached.
	 */
	private Rectangle inGameControllerContainer;
	private List<PayablePower> powers;
	/**
	 * Set only when the dialog opens over a game scene after hiding ads, so hidePowersShop
	 * restores ads only in that case.
	 */
	private boolean adsHided;
	private Money money;
	private Text textNoPowers;
	/**
	 * Sub-dialog opened with the user's money when a purchase cannot be afforded. While it is
	 * visible, the panel draws it in place of its own content.
	 */
	private Shop shop;

	/**
	 * Order matters here. createPowersShop needs game to be set and fills powers, and the cover's
	 * touch handler reads shop, which createPowersShop creates. Adding this controller to
	 * GameContext.lockedItemNotifierList makes it receive notifyEntityIfUnlocked calls.
	 */
	public BuyPowerController(PuzzleGameActivity game) {
		instance = this;
		this.game = game;
		powers = new ArrayList<BuyPowerController.PayablePower>();
		createPowersShop();
		// Displays narrower than 600 pixels use a 0.75 layout scale. For example, a 480-wide
		// display gives a cover width of 480 / 0.75 = 640.
		final float scale = 600 > game.getDisplayWidth() ? 0.75f : 1.0f;
		backRect = new Rectangle(0, 0, game.getDisplayWidth() / scale,
				game.getDisplayHeight() / scale) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				// Touches are ignored while the cover is detached or animating, so a tap cannot
				// close the dialog partway through opening or closing.
				if (hasParent() && !EntityUtils.isBeingAnimated(this)) {
					// The dialog reacts only on release, but returning true below also consumes
					// down and move events so they never reach entities underneath.
					if (pSceneTouchEvent.isActionUp()) {
						BuyPowerController.this.game
								.runOnUpdateThread(new Runnable() {
									@Override
									public void run() {
										// With the shop open, a tap outside it closes just the
										// shop; otherwise the whole dialog closes. The work is
										// posted to the update thread because it detaches
										// entities.
										if (shop.isVisible()) {
											if (!shop.contains(pTouchAreaLocalX,
													pTouchAreaLocalY)) {
												shop.hide();
											}
										} else {
											hidePowersShop();
										}
									}
								});
					}
					return true;
				} else {
					return false;
				}
			}
		};
		backRect.setColor(0, 0, 0, 0.5f);
		GameContext.lockedItemNotifierList.add(this);
	}

	public static BuyPowerController getDefaultInstance() {
		return instance;
	}

	@SuppressLint("UseValueOf")
	private void createPowersShop() {
		// While attached and idle, the panel consumes touches. While the shop is shown, the panel
		// skips its own background and children and draws the shop in their place.
		uiContainer = new RoundRectangle(0, 0, 460, 305, 20) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (hasParent() && !EntityUtils.isBeingAnimated(this)
						&& !shop.isVisible()) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			protected void doDraw(GL10 pGL, Camera pCamera) {
				if (!shop.isVisible()) {
					super.doDraw(pGL, pCamera);
				}
			}

			@Override
			public void onManagedDrawChildren(GL10 pGL, Camera pCamera) {
				if (shop.isVisible()) {
					shop.onDraw(pGL, pCamera);
				} else {
					super.onManagedDrawChildren(pGL, pCamera);
				}
			}

			// Hiding the attached, idle panel is turned into an animated close of the shop and the
			// dialog rather than an instant hide. Outside that state the call changes nothing.
			@Override
			public void setVisible(boolean pVisible) {
				if (hasParent() && !EntityUtils.isBeingAnimated(this)) {
					if (!pVisible) {
						BuyPowerController.this.game
								.runOnUpdateThread(new Runnable() {
									@Override
									public void run() {
										if (shop.isVisible()) {
											shop.hide();
										}
										hidePowersShop();
									}
								});
					} else {
						super.setVisible(true);
					}
				}
			}
		};
		uiContainer.setColor(0, 0, 0, 0.8f);
		uiContainer.setScaleCenter(0, 0);
		uiContainer.setUserData(new Integer(R.string.special));
		money = new Money();
		uiContainer.attachChild(money);
		Text txtName = new Text(0, 0, font, game.getResources().getString(
				R.string.text_powers_shop));
		txtName.setPosition(
				(uiContainer.getWidth() - txtName.getWidth()) / 2.0f, 0);
		uiContainer.attachChild(txtName);

		// Each row attaches itself to uiContainer and adds itself to powers, so the results are
		// not stored. Rows sit 59 units apart from y 60, at 60, 119, 178 and 237. Each array lists
		// level ids, and completing any one of them makes the row visible.
		new PayablePower(0, 60, new ShowGamePathsEffect(), 100,
				new String[] { "land0.1.xml", "land0.2.xml" },
				R.string.power1);
		new PayablePower(0, 60 + 59, new TimeFreezeEffect(), 225, new String[] {
				"land2.0.xml", "land2.1.xml" }, R.string.power2);
		new PayablePower(0, 60 + 59 * 2, new CancelEffect(), 200,
				new String[] { "land5.1.xml" }, R.string.power3);
		new PayablePower(0, 60 + 59 * 3, new RevealJoinedPiecesEffect(), 150,
				new String[] { "land7.2.xml" }, R.string.power4);
		// Centered message, visible only when no row is visible. show, showOverGameScene and
		// update toggle it.
		textNoPowers = new Text(0, 0, font, game.getResources().getString(
				R.string.text_not_powers));
		textNoPowers.setPosition(
				(uiContainer.getWidth() - textNoPowers.getWidth()) / 2.0f,
				(uiContainer.getHeight() - textNoPowers.getHeight()) / 2.0f);
		textNoPowers.setVisible(false);
		uiContainer.attachChild(textNoPowers);
		// The shop is created after the rows and starts hidden. The panel overrides above read it
		// only after construction has finished.
		shop = new Shop(game, null, uiContainer);
		shop.setAlpha(0.9f);
		shop.setVisible(false);
	}

	/**
	 * Opens the dialog on a non-game scene. The tracking event is sent at once, and all entity
	 * work is posted to the update thread. Any earlier attachment is removed first so that
	 * reopening never attaches the panel or cover twice.
	 */
	public void show(final Scene scene) {
		EasyTracker easyTracker = game.getEasyTracker();
		if (easyTracker != null) {
			easyTracker.send(MapBuilder.createEvent("DIALOGS",
					"dialog_show",
					"shop_show_menu",
					10L).build());
		}
		game.runOnUpdateThread(new Runnable() {

			@Override
			public void run() {
				if (uiContainer.hasParent()) {
					uiContainer.detachSelf();
				}
				if (backRect.hasParent()) {
					backRect.detachSelf();
				}
				final float scale = 600 > game.getDisplayWidth() ? 0.75f : 1.0f;
				uiContainer.setScale(scale);
				// Unregistering before registering keeps each touch area registered only once,
				// even when show is called repeatedly.
				scene.unregisterTouchArea(backRect);
				scene.unregisterTouchArea(uiContainer);
				scene.registerTouchArea(backRect);
				scene.registerTouchArea(uiContainer);
				boolean activePowers = false;
				// Re-registers every row's buy button and checks whether at least one row is
				// visible, to decide on the empty message.
				for (PayablePower power : powers) {
					scene.unregisterTouchArea(power.getBuyTouchArea());
					scene.registerTouchArea(power.getBuyTouchArea());
					if (power.isVisible()) {
						activePowers = true;
					}
				}
				textNoPowers.setVisible(!activePowers);
				backRect.setPosition(0, 0);
				scene.attachChild(backRect);
				// Centers the panel in the right three quarters of the display, or on the whole
				// display if it would run past the right edge. For example, width 800 and a 460
				// panel give x = 200 + (600 - 460) / 2 = 270, and 270 + 460 = 730 fits.
				float x = game.getDisplayWidth() / 4.0f
						+ (((game.getDisplayWidth() * 3.0f / 4.0f) - uiContainer
								.getWidthScaled()) / 2.0f);
				float y = (game.getDisplayHeight() - uiContainer
						.getHeightScaled()) / 2.0f;
				if (uiContainer.getWidthScaled() + x > game.getDisplayWidth()) {
					x = (game.getDisplayWidth() - uiContainer.getWidthScaled()) / 2f;
				}
				uiContainer.setPosition(x, y);
				scene.attachChild(uiContainer);
				// Over 0.3 seconds the panel grows from zero to the layout scale and the cover
				// fades in to 0.5 alpha. hidePowersShop reverses both.
				IEntityModifier scaleModifier = new ScaleModifier(0.3f, 0f,
						scale);
				scaleModifier.setRemoveWhenFinished(true);
				uiContainer.registerEntityModifier(scaleModifier);
				IEntityModifier alphaModifier = new AlphaModifier(0.3f, 0f,
						0.5f);
				alphaModifier.setRemoveWhenFinished(true);
				backRect.registerEntityModifier(alphaModifier);

				shop.setParentScene(scene);
				// The shop is placed in the panel's unscaled coordinates, centered and then moved
				// left by an eighth of the display width.
				shop
						.setPosition(
								(uiContainer.getWidth() - shop.getWidth())
										/ 2.0f - game.getDisplayWidth() / 8.0f,
								(uiContainer.getHeight() - shop.getHeight())
										/ 2.0f);
				money.update();
			}
		});
	}

	/**
	 * Opens the dialog over a running game. Ads are hidden, then the cover and panel are attached
	 * under wrapper entities inside the banner's parent, so positions are relative to that
	 * notifier area. Callers post it to the update thread. It needs inGameControllerContainer
	 * attached and a component found under R.string.final_panel, because both are cast to
	 * RectangularShape without checks.
	 */
	private void showOverGameScene(final GameScene scene) {
		game.hideAds();
		adsHided = true;
		EasyTracker easyTracker = game.getEasyTracker();
		if (easyTracker != null) {
			easyTracker.send(MapBuilder.createEvent("DIALOGS",
					"dialog_show",
					"shop_show_game",
					10L).build());
		}
		uiContainer.setScale(1);
		scene.unregisterTouchArea(backRect);
		scene.unregisterTouchArea(uiContainer);
		scene.registerTouchArea(backRect, true);
		scene.registerTouchArea(uiContainer, true);
		boolean activePowers = false;
		for (PayablePower power : powers) {
			scene.unregisterTouchArea(power.getBuyTouchArea());
			scene.registerTouchArea(power.getBuyTouchArea(), true);
			if (power.isVisible()) {
				activePowers = true;
			}
		}
		textNoPowers.setVisible(!activePowers);
		RectangularShape notifierArea = (RectangularShape) inGameControllerContainer
				.getParent();
		RectangularShape finalPanel = (RectangularShape) game
				.findComponentById(R.string.final_panel);
		final float scale = 600 > game.getDisplayWidth() ? 0.75f : 1.0f;
		// The notifier area is the origin here. The cover's right edge lands 5 units past the
		// notifier's right edge, and its bottom lands 10 units plus the final panel's height below
		// the notifier's bottom.
		Entity backParent = new Entity(notifierArea.getWidth() + 5f
				- game.getDisplayWidth() / scale,
				-backRect.getHeight() + notifierArea.getHeight() + 10f
						+ finalPanel.getHeight()) {
			// Removes itself once its child has been detached
			@Override
			protected void onManagedUpdate(float pSecondsElapsed) {
				super.onManagedUpdate(pSecondsElapsed);
				if (getChildCount() == 0) {
					// Detaching is posted to the update thread instead of being done while this
					// entity is still updating.
					game.runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							detachSelf();
						}
					});
				}
			}
		};
		backRect.setPosition(0, 0);
		backParent.attachChild(backRect);
		notifierArea.attachChild(backParent);
		// Centers the panel horizontally across the same span as the cover and lines its bottom up
		// with the notifier area's bottom.
		Entity uiParent = new Entity(notifierArea.getWidth() + 5f
				- game.getDisplayWidth() / scale
				+ (game.getDisplayWidth() / scale - uiContainer.getWidth())
				/ 2f, -uiContainer.getHeight() + notifierArea.getHeight()) {
			// Removes itself once its child has been detached
			@Override
			protected void onManagedUpdate(float pSecondsElapsed) {
				super.onManagedUpdate(pSecondsElapsed);
				if (getChildCount() == 0) {
					game.runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							detachSelf();
						}
					});
				}
			}
		};
		uiContainer.setPosition(0, 0);
		uiParent.attachChild(uiContainer);
		notifierArea.attachChild(uiParent);
		// The dialog opens at scale 1 whatever the display width, matching the setScale(1) above.
		IEntityModifier scaleModifier = new ScaleModifier(0.3f, 0f, 1f);
		scaleModifier.setRemoveWhenFinished(true);
		uiContainer.registerEntityModifier(scaleModifier);
		IEntityModifier alphaModifier = new AlphaModifier(0.3f, 0f, 0.5f);
		alphaModifier.setRemoveWhenFinished(true);
		backRect.registerEntityModifier(alphaModifier);

		shop.setParentScene(scene);
		// Here the shop is centered in the panel with no leftward shift, unlike in show.
		shop.setPosition((uiContainer.getWidth() - shop.getWidth()) / 2.0f,
				(uiContainer.getHeight() - shop.getHeight()) / 2.0f);
		money.update();
	}

	/**
	 * Closes the dialog: the panel shrinks from its current scale to zero and the cover fades from
	 * 0.5 to 0. Each entity detaches itself when its own modifier finishes, posted to the update
	 * thread. In the over-game case, those detaches leave the wrapper entities childless, and they
	 * then remove themselves.
	 */
	private void hidePowersShop() {
		if (adsHided) {
			adsHided = false;
			game.showAds(53);
		}
		// Starting from the current X scale, 0.75 or 1 depending on how the dialog opened, lets
		// the shrink begin without a jump.
		IEntityModifier scaleModifier = new ScaleModifier(0.3f, uiContainer
				.getScaleX(), 0f);
		scaleModifier.setRemoveWhenFinished(true);
		scaleModifier.addModifierListener(new IModifier.IModifierListener<IEntity>() {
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
						uiContainer.detachSelf();
					}
				});
			}
		});
		uiContainer.registerEntityModifier(scaleModifier);
		IEntityModifier alphaModifier = new AlphaModifier(0.3f, 0.5f, 0f);
		alphaModifier.setRemoveWhenFinished(true);
		alphaModifier.addModifierListener(new IModifier.IModifierListener<IEntity>() {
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
						backRect.detachSelf();
					}
				});
			}
		});
		backRect.registerEntityModifier(alphaModifier);
	}

	@Override
	public int getPriority() {
		return -10;
	}

	/**
	 * Acts only in campaign-2 games and returns null otherwise. Each row first gets a chance to
	 * report a newly unlocked power, and the first banner found is returned. With none, a generic
	 * banner inviting the player to get powers is built. Any earlier inGameControllerContainer has
	 * its touch area unregistered and its vertex buffer unloaded before being replaced.
	 */
	@Override
	public RectangularShape notifyEntityIfUnlocked(final GameScene gameScene) {
		if (game.getGameAware() instanceof Campaign2GameAware) {
			// Because the loop returns early, rows after the first reporting row are not updated
			// in this call, so their unlocks are reported on later calls.
			for (PayablePower power : powers) {
				RectangularShape entity = power
						.notifyEntityIfUnlocked(gameScene);
				if (entity != null) {
					return entity;
				}
			}
			// An undrawn 128-unit holder, scaled by 64 / 128 = 0.5, so the particle system laid
			// out in 128 units fits a 64-unit icon.
			Rectangle powerShop = new Rectangle(0, 0, 128, 128) {
				@Override
				protected void doDraw(GL10 pGL, Camera pCamera) {
					// Do not draw
				}
			};
			powerShop.setScaleCenter(0, 0);
			powerShop.setScale(64 / powerShop.getWidth());
			ParticleSystem power = ParticleSystems.getPower(game, 1, 1, 1,
					powerShop.getWidth() / 2f - 16f,
					powerShop.getHeight() / 2f - 16f);
			powerShop.attachChild(power);
			// The scaled height is 64, so the vertical offset works out to 0.
			powerShop.setPosition(0, (64 - powerShop.getHeightScaled()) / 2f);
			Text text = new Text(0, 0, font, game.getResources().getString(
					R.string.text_get_powers));
			text.setPosition(powerShop.getWidthScaled(), (powerShop
					.getHeightScaled() - text.getHeight()) / 2f);

			if (inGameControllerContainer != null) {
				gameScene.unregisterTouchArea(inGameControllerContainer);
				BufferObjectManager.getActiveInstance().unloadBufferObject(
						inGameControllerContainer.getVertexBuffer());
			}

			// The banner is as wide as the icon plus the text and draws nothing itself. Releasing
			// a touch on it opens the dialog over this game scene, unless the shop is showing.
			inGameControllerContainer = new Rectangle(0, 0, powerShop
					.getWidthScaled()
					+ text.getWidth(), powerShop.getHeightScaled()) {
				@Override
				protected void doDraw(GL10 pGL, Camera pCamera) {
					// Do not draw, it only wraps its children
				}

				@Override
				public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
						float pTouchAreaLocalX, float pTouchAreaLocalY) {
					if (!shop.isVisible()) {
						if (pSceneTouchEvent.isActionUp()) {
						game.runOnUpdateThread(new Runnable() {
							@Override
							public void run() {
								if (uiContainer.hasParent()) {
									uiContainer.detachSelf();
								}
								if (backRect.hasParent()) {
									backRect.detachSelf();
								}
								soundTapOut.play();
								showOverGameScene(gameScene);
							}
						});
						}
						return super.onAreaTouched(pSceneTouchEvent,
								pTouchAreaLocalX, pTouchAreaLocalY);
					} else {
						return false;
					}
				}
			};
			// The pulse grows to 1.1 in 0.5 seconds, then settles back with an elastic ease over
			// 1.5 seconds. It is never registered itself; each pulse registers a deep copy, so
			// every run starts from fresh state.
			final IEntityModifier scaleFun = new SequenceEntityModifier(
					new ScaleModifier(0.5f, 1, 1.1f),
					new ScaleModifier(1.5f, 1.1f, 1, EaseElasticOut
							.getInstance()));
			scaleFun.setRemoveWhenFinished(true);
			// The first pulse waits a random 2 to 6 seconds. The listener below then repeats
			// forever: it pulses only while the dialog is detached, then schedules itself again
			// after a random 2.5 to 10 seconds.
			float delayTime = MathUtils.random(2, 6);
			DelayModifier delay = new DelayModifier(delayTime);
			delay.setRemoveWhenFinished(true);
			text.registerEntityModifier(delay);
			final IModifier.IModifierListener<IEntity> delayListener = new IModifier.IModifierListener<IEntity>() {
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier,
						IEntity pItem) {
				}

				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier,
						final IEntity pItem) {
					// The listener keeps a reference to itself so it can attach to the next delay.
					// Its work is posted to the update thread because it fires while modifiers are
					// running.
					final IModifier.IModifierListener<IEntity> self = this;
					game.runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							if (!uiContainer.hasParent()) {
								pItem.registerEntityModifier(scaleFun
										.deepCopy());
							}
							DelayModifier delay = new DelayModifier(
									MathUtils.random(2.5f, 10f));
							delay.setRemoveWhenFinished(true);
							pItem.registerEntityModifier(delay);
							delay.addModifierListener(self);
						}
					});
				}
			};
			delay.addModifierListener(delayListener);
			inGameControllerContainer.attachChild(powerShop);
			inGameControllerContainer.attachChild(text);
			gameScene.registerTouchArea(inGameControllerContainer, true);

			// A separate 2-second delay on the banner opens the dialog by itself if, by then, the
			// game is lost and the dialog is not already attached.
			delay = new DelayModifier(2);
			delay.setRemoveWhenFinished(true);
			delay.addModifierListener(new IModifier.IModifierListener<IEntity>() {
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
							if (!uiContainer.hasParent()) {
								if (gameScene.isGameLost()) {
									showOverGameScene(gameScene);
								}
							}
						}
					});
				}
			});
			inGameControllerContainer.registerEntityModifier(delay);

			return inGameControllerContainer;
		} else {
			return null;
		}
	}

	/**
	 * Refreshes each row's visibility and count, shows the empty message when no row is visible,
	 * and starts the money animation if the shown balance is out of date. A purchase calls it when
	 * the scene it checks is a game scene.
	 */
	@Override
	public void update() {
		boolean activePower = false;
		for (PayablePower power : powers) {
			power.update();
			if (power.isVisible()) {
				activePower = true;
			}
		}
		textNoPowers.setVisible(!activePower);
		money.update();
	}

	/**
	 * One purchasable row: an icon with an owned-count badge, a name, a price and a buy button,
	 * laid out at POWER_SIZE height. Visibility follows level completion, and count matches how
	 * many entries in the user's power list equal this effect's class name.
	 */
	private class PayablePower extends Entity implements IUpdatableObject,
			ILockedItemNotifier, IToFreeObject {
		private ChangeableText countText;
		private Text textBuy, textName, textPrice;
		private int count;
		private IEffect effect;
		private float price;
		private RoundRectangle buyBack;
		private ParticleSystem power;
		private Rectangle pContainer;
		private static final float POWER_SIZE = 56;
		/**
		 * Level ids; completing any one of them makes the row visible. With null, update only sets
		 * the row visible and never refreshes count.
		 */
		private String[] priorIDs;

		public PayablePower(float x, float y, IEffect effect, float price,
				String[] priorIDs, int textID) {
			super(x, y);
			this.priorIDs = priorIDs;
			this.effect = effect;
			this.price = price;
			pContainer = new Rectangle(0, 0, 128, 128) {
				@Override
				protected void doDraw(GL10 pGL, Camera pCamera) {
					// Do not draw
				}
			};
			pContainer.setScaleCenter(0, 0);
			// 56 / 128 = 0.4375 scales the 128-unit holder to a 56-unit icon, so the vertical
			// centering below gives 0.
			pContainer.setScale(POWER_SIZE / pContainer.getWidth());
			attachChild(pContainer);

			power = ParticleSystems.getPower(game,
					effect.getEffectColor().red,
					effect.getEffectColor().green,
					effect.getEffectColor().blue,
					pContainer.getWidth() / 2f - 16f,
					pContainer.getHeight() / 2f - 16f);
			pContainer.attachChild(power);
			pContainer
					.setPosition(0, (POWER_SIZE - pContainer.getHeightScaled()) / 2f);

			textName = new Text(0, 0, font, game.getResources().getString(
					textID));
			// The name sits 3 units to the right of the icon and is vertically centered in the
			// 56-unit row.
			textName.setPosition(pContainer.getWidthScaled() + 3,
					(POWER_SIZE - textName.getHeight()) / 2f);
			attachChild(textName);
			textBuy = new Text(0, 0, font, game.getResources().getString(
					R.string.word_buy));
			// The buy label is right-aligned 10 units from the panel edge and centered vertically
			// using the name's height.
			textBuy.setPosition(uiContainer.getWidth() - textBuy.getWidth()
 - 10, (POWER_SIZE - textName.getHeight()) / 2f);

			final IEntityModifier scaleFun = new SequenceEntityModifier(
					new ScaleModifier(0.5f, 1, 1.05f), new ScaleModifier(1.5f,
							1.05f, 1, EaseElasticOut.getInstance()));
			scaleFun.setRemoveWhenFinished(true);
			// The first pulse comes after a random 2 to 10 seconds, then again after 5 to 20
			// seconds each time. Unlike the banners, these pulses run whether or not the dialog is
			// attached.
			float delayTime = MathUtils.random(2, 10);
			DelayModifier delay = new DelayModifier(delayTime);
			delay.setRemoveWhenFinished(true);
			textBuy.registerEntityModifier(delay);
			final IModifier.IModifierListener<IEntity> delayListener = new IModifier.IModifierListener<IEntity>() {
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier,
						IEntity pItem) {
				}

				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier,
						final IEntity pItem) {
					final IModifier.IModifierListener<IEntity> self = this;
					game.runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							pItem.registerEntityModifier(scaleFun.deepCopy());
							DelayModifier delay = new DelayModifier(
									MathUtils.random(5, 20));
							delay.setRemoveWhenFinished(true);
							pItem.registerEntityModifier(delay);
							delay.addModifierListener(self);
						}
					});
				}
			};
			delay.addModifierListener(delayListener);
			// The backdrop pads the label by 5 units on each side: it starts 15 units from the
			// panel edge against 10 for the label, and is 10 units wider and taller than the
			// label.
			buyBack = new RoundRectangle(uiContainer.getWidth()
					- textBuy.getWidth() - 15f, textBuy.getY() - 5, 10f
					+ textBuy.getWidth(), 10f + textBuy.getHeight(), 10) {
				private GestureDetector gestureDetector;

				@Override
				public boolean onAreaTouched(
						final TouchEvent pSceneTouchEvent,
						float pTouchAreaLocalX, float pTouchAreaLocalY) {
					// Accepts touches only while the row is visible, the dialog is attached and
					// not animating, the money text is not animating, and the shop is hidden.
					// Otherwise it returns false so the touch passes on.
					if (PayablePower.this.isVisible() && uiContainer.hasParent() &&
							!EntityUtils.isBeingAnimated(uiContainer) &&
							!EntityUtils.isBeingAnimated(money.userMoney) && 
							!shop.isVisible()) {
						// Darker green while pressed; the normal green comes back on release.
						if (pSceneTouchEvent.isActionDown()) {
							setColor(0, 0.4f, 0, 0.5f);
						}
						if (pSceneTouchEvent.isActionUp()) {
							setColor(0, 0.8f, 0, 0.5f);
						}
						// The detector is created on the first accepted touch and fed the raw
						// motion events, so a purchase fires on a confirmed single tap rather than
						// on every release.
						if (gestureDetector == null) {
							gestureDetector = new GestureDetector(
									new GestureDetector.SimpleOnGestureListener() {
										@Override
										public boolean onSingleTapConfirmed(
												MotionEvent arg0) {
											soundTapOut.play();
											// When the price is affordable, the purchase is
											// recorded and the engine's current scene is asked to
											// update if it is updatable. If that scene, or its
											// child, is a game scene, this controller updates too.
											// Otherwise the shop opens with the user's current
											// money.
											if (checkPricing()) {
												EasyTracker easyTracker = game
														.getEasyTracker();
												if (easyTracker != null) {
													easyTracker
															.send(MapBuilder
																	.createEvent(
																			"FEATURES",
																			"button_press",
																			"shop_buy_"
																					+ effect
																							.getClass()
																							.getName(),
																			20L)
																	.build());
												}
												Scene scene = game.getEngine()
														.getScene();
												if (scene != null) {
													if (scene instanceof IUpdatableObject) {
														((IUpdatableObject) scene)
																.update();
													}
													// Only one level of child scene is visited, and when
													// a child exists the game-scene check applies to the
													// child.
													if (scene.hasChildScene()) {
														scene = scene
																.getChildScene();
														if (scene instanceof IUpdatableObject) {
															((IUpdatableObject) scene)
																	.update();
														}
													}
													if (scene instanceof GameScene) {
														BuyPowerController.this
																.update();
													}
												}
											} else {
												shop.show(GameContext.currentUser
														.getMoney());
											}
											return true;
										}
									});
						}
						gestureDetector.onTouchEvent(pSceneTouchEvent
								.getMotionEvent());
						return true;
					} else {
						return false;
					}
				}
			};
			buyBack.setColor(0, 0.8f, 0, 0.5f);
			attachChild(buyBack);
			attachChild(textBuy);
			// The price is centered between the end of the name and the start of the button. x
			// begins at that midpoint and then moves left by half the text width; for example, a
			// name ending at 200 and a button at 380 center it at 290.
			textPrice = new Text((buyBack.getX() + textName.getX() + textName
					.getWidth()) / 2f, textName.getY(), font,
					String.valueOf((int) this.price) + "pts");
			textPrice.setColor(0, 1, 1);
			textPrice.setScale(1.05f);
			textPrice.setPosition(textPrice.getX() - textPrice.getWidth()
					/ 2.0f, textPrice.getY());
			attachChild(textPrice);
			// Attaching to the panel and joining powers happen here, so rows must be built after
			// uiContainer exists. The update call sets the starting visibility and count.
			uiContainer.attachChild(this);
			powers.add(this);
			this.update();
		}

		public Scene.ITouchArea getBuyTouchArea() {
			return buyBack;
		}

		/**
		 * For example, a power list with this class name twice and another name once gives 2.
		 */
		private int getPowersCount() {
			int pCount = 0;
			List<String> powers = GameContext.currentUser.getPowers();
			for (String poweri : powers) {
				if (effect.getClass().getName().equals(poweri)) {
					pCount++;
				}
			}
			return pCount;
		}

		/**
		 * Keeps the badge in step with count. At zero the badge is detached, its vertex buffer
		 * unloaded and the field cleared, so a later count builds a new one. Otherwise it is
		 * created on demand with room for 3 characters and placed at the lower left of the
		 * holder's 128-unit space.
		 */
		private void updateText() {
			if (pContainer != null) {
				if (count == 0) {
					if (countText != null) {
						if (countText.hasParent()) {
							countText.detachSelf();
						}
						BufferObjectManager.getActiveInstance()
								.unloadBufferObject(
										countText.getVertexBuffer());
					}
					countText = null;
				} else {
					if (countText == null) {
						countText = new ChangeableText(0, 0, GameFontsManager
								.getDefLibrary().get(GameFontsManager.FONT_NUMBERS2),
								"0", 3);
						countText.setScale(1.5f);
						pContainer.attachChild(countText);
					}
					countText.setText(String.valueOf(count));
					// The scale center sits at the middle of the text so the swell in
					// incrementAnimated grows around the number.
					countText.setScaleCenter(countText.getWidth() / 2f,
							countText.getHeight() / 2f);
					countText.setPosition(5, pContainer.getHeight()
							- countText.getHeightScaled() - 8);
				}
			}
		}

		/**
		 * With no badge yet, the count simply appears. With a badge, the number grows from 1.5 to
		 * 1.7, switches its text when the 0.1-second pause starts, and shrinks back, so the new
		 * number shows at the peak.
		 */
		private void incrementAnimated() {
			count++;
			if (countText == null) {
				updateText();
			} else {
				IEntityModifier animation = new SequenceEntityModifier(
						new ScaleModifier(0.2f, 1.5f, 1.7f), new DelayModifier(
								0.1f) {
							@Override
							protected void onModifierStarted(IEntity pItem) {
								updateText();
								super.onModifierStarted(pItem);
							}
						}, new ScaleModifier(0.2f, 1.7f, 1.5f));
				animation.setRemoveWhenFinished(true);
				countText.registerEntityModifier(animation);
			}
		}

		/**
		 * Money exactly equal to the price is enough; for example, 225 buys a 225 power and leaves
		 * 0. The power is saved first and the reduced money second, and each call's returned user
		 * replaces GameContext.currentUser. The money step therefore reads the user returned by
		 * the power step.
		 */
		private boolean checkPricing() {
			if (GameContext.currentUser.getMoney() >= price) {
				GameContext.currentUser = game.getDbAdapter()
						.updateUserPowers(
								GameContext.currentUser.getUserName(),
								GameContext.currentUser
										.addPower(effect.getClass().getName()));
				GameContext.currentUser = game.getDbAdapter()
						.updateUserMoney(
								GameContext.currentUser.getUserName(),
								GameContext.currentUser.getMoney() - price);
				incrementAnimated();
				return true;
			} else {
				return false;
			}
		}

		/**
		 * The loop makes the row visible and stops at the first completed level, or leaves it
		 * hidden after checking every id. An empty array leaves visibility as it was. Count and
		 * badge change only when the stored count differs.
		 */
		@Override
		public void update() {
			if (priorIDs != null) {
				for (String id : priorIDs) {
					if (game.getDbAdapter().isLevelDone(id)) {
						setVisible(true);
						break;
					} else {
						setVisible(false);
					}
				}
				int pCount = getPowersCount();
				if (pCount != count) {
					count = pCount;
					updateText();
				}
			} else {
				setVisible(true);
			}
		}

		@Override
		public int getPriority() {
			return 0;
		}

		/**
		 * Calls update and, if visibility changed in either direction, builds a new-power banner
		 * tinted with this effect's color; otherwise it returns null. The banner replaces the
		 * controller's inGameControllerContainer with the same tap behavior but no automatic
		 * opening when the game is lost.
		 */
		@Override
		public RectangularShape notifyEntityIfUnlocked(
				final GameScene gameScene) {
			boolean prevState = isVisible();
			update();
			if (prevState != isVisible()) {
				Rectangle powerShop = new Rectangle(0, 0, 128, 128) {
					@Override
					protected void doDraw(GL10 pGL, Camera pCamera) {
						// Do not draw
					}
				};
				powerShop.setScaleCenter(0, 0);
				powerShop.setScale(64 / powerShop.getWidth());
				ParticleSystem power = ParticleSystems.getPower(game,
						effect.getEffectColor().red,
						effect.getEffectColor().green,
						effect.getEffectColor().blue,
						powerShop.getWidth() / 2f - 16f,
						powerShop.getHeight() / 2f - 16f);
				powerShop.attachChild(power);
				powerShop.setPosition(0,
						(64 - powerShop.getHeightScaled()) / 2f);
				Text text = new Text(0, 0, BuyPowerController.this.font, game
						.getResources().getString(R.string.text_new_power));
				text.setPosition(powerShop.getWidthScaled(), (powerShop
						.getHeightScaled() - text.getHeight()) / 2f);

				final IEntityModifier scaleFun = new SequenceEntityModifier(
						new ScaleModifier(0.5f, 1, 1.1f),
						new ScaleModifier(1.5f, 1.1f, 1, EaseElasticOut
								.getInstance()));
				scaleFun.setRemoveWhenFinished(true);
				// Same repeating pulse as the controller's generic banner: a first wait of 2 to 6
				// seconds, then 2.5 to 10 seconds, pulsing only while the dialog is detached.
				float delayTime = MathUtils.random(2, 6);
				DelayModifier delay = new DelayModifier(delayTime);
				delay.setRemoveWhenFinished(true);
				text.registerEntityModifier(delay);
				final IModifier.IModifierListener<IEntity> delayListener = new IModifier.IModifierListener<IEntity>() {
					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier,
							IEntity pItem) {
					}

					@Override
					public void onModifierFinished(
							IModifier<IEntity> pModifier, final IEntity pItem) {
						final IModifier.IModifierListener<IEntity> self = this;
						game.runOnUpdateThread(new Runnable() {
							@Override
							public void run() {
								if (!uiContainer.hasParent()) {
									pItem.registerEntityModifier(scaleFun
											.deepCopy());
								}
								DelayModifier delay = new DelayModifier(
										MathUtils.random(2.5f, 10f));
								delay.setRemoveWhenFinished(true);
								pItem.registerEntityModifier(delay);
								delay.addModifierListener(self);
							}
						});
					}
				};
				delay.addModifierListener(delayListener);

				if (inGameControllerContainer != null) {
					gameScene.unregisterTouchArea(inGameControllerContainer);
					BufferObjectManager.getActiveInstance().unloadBufferObject(
							inGameControllerContainer.getVertexBuffer());
				}

				inGameControllerContainer = new Rectangle(0, 0, powerShop
						.getWidthScaled()
						+ text.getWidth(), powerShop.getHeightScaled()) {
					@Override
					protected void doDraw(GL10 pGL, Camera pCamera) {
						// Do not draw, it only wraps its children
					}

					@Override
					public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
							float pTouchAreaLocalX, float pTouchAreaLocalY) {
						if (!shop.isVisible()) {
							if (pSceneTouchEvent.isActionUp()) {
							game.runOnUpdateThread(new Runnable() {
								@Override
								public void run() {
									if (uiContainer.hasParent()) {
										uiContainer.detachSelf();
									}
									if (backRect.hasParent()) {
										backRect.detachSelf();
									}
									soundTapOut.play();
									showOverGameScene(gameScene);
								}
							});
							}
							return super.onAreaTouched(pSceneTouchEvent,
									pTouchAreaLocalX, pTouchAreaLocalY);
						} else {
							return false;
						}
					}
				};
				inGameControllerContainer.attachChild(powerShop);
				inGameControllerContainer.attachChild(text);
				gameScene.registerTouchArea(inGameControllerContainer, false);

				return inGameControllerContainer;
			} else {
				return null;
			}
		}

		@Override
		public void free() {
		}

	}

	@Override
	public void free() {
	}

	/**
	 * Green rounded badge showing the user's money as an integer followed by the suffix pts. Its
	 * width follows the text plus 24 units of padding, and the text stays centered.
	 */
	private class Money extends UpLeftDownRightRoundRectangle implements IUpdatableObject {
		private Font pointFont = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_NUMBERS2);
		private ChangeableText userMoney;
		private IUpdateHandler changeAnimation;

		public Money() {
			super(0, 0, 0, 0, 12);
			String str = String.valueOf((int) GameContext.currentUser
					.getMoney())
					+ "pts";
			// The text has capacity for 20 characters, which bounds the longest amount plus suffix
			// it can show.
			userMoney = new ChangeableText(0, 0, pointFont, str, 20);
			userMoney.setScale(0.8f);
			setSize(userMoney.getWidth() + 24, userMoney.getHeight());
			setColor(0, 0.8f, 0);
			userMoney
					.setPosition((getWidth() - userMoney.getWidth()) / 2, (getHeight() - userMoney
							.getHeight()) / 2 + 2);
			attachChild(userMoney);
		}

		/**
		 * Starts at most one counting run. The handler parses the shown number, takes the user's
		 * money at creation as its target, and moves by the whole gap per second, so a change
		 * takes about one second. For example, from 500 to 275 the velocity is -225 per second,
		 * and after 0.5 seconds the text shows 387.
		 */
		private void animateMoneyChange() {
			if (changeAnimation == null) {
				changeAnimation = new IUpdateHandler() {
					// Parsing relies on the text being an integer plus the suffix, which is the
					// form every setText in this class writes.
					int currentShowingMoney = Integer.valueOf(userMoney.getText().replace("pts", ""));
					float currentMoney = currentShowingMoney;
					final float finalMoney = GameContext.currentUser.getMoney();
					float distance = Math.abs(finalMoney - currentMoney);
					final float velocity = distance * Math.signum(finalMoney - currentShowingMoney);

					@Override
					public void reset() {
					}

					@Override
					public void onUpdate(float pSecondsElapsed) {
						currentMoney += velocity * pSecondsElapsed;
						int newShowingMoney = (int) currentMoney;
						if (newShowingMoney != currentShowingMoney) {
							currentShowingMoney = newShowingMoney;
							userMoney.setText(String.valueOf(currentShowingMoney) + "pts");
							// Width is recomputed on each shown change so the badge grows or
							// shrinks with the number of digits, and the text is recentered.
							setWidth(userMoney.getWidth() + 24);
							userMoney.setPosition(
									(getWidth() - userMoney.getWidth()) / 2, 
									(getHeight() - userMoney.getHeight()) / 2 + 2);
						}
						float newDistance = Math.abs(finalMoney - currentMoney);
						// Overshot the target: snap to the final amount and stop
						if (newDistance > distance) {
							currentShowingMoney = (int) finalMoney;
							userMoney.setText(String.valueOf(currentShowingMoney) + "pts");
							setWidth(userMoney.getWidth() + 24);
							userMoney.setPosition(
									(getWidth() - userMoney.getWidth()) / 2, 
									(getHeight() - userMoney.getHeight()) / 2 + 2);
							// Clearing changeAnimation lets a later update start a new run toward
							// a newer balance. The target is fixed when the handler is built, so
							// changes made during a run wait until then.
							userMoney.unregisterUpdateHandler(this);
							changeAnimation = null;
						}
						distance = newDistance;
					}
					
				}; 
				userMoney.registerUpdateHandler(changeAnimation);
			}
		}

		/**
		 * Compares the shown number, without its suffix, with the user's money truncated to int,
		 * and animates only when they differ.
		 */
		@Override
		public void update() {
			String currentMoney = String.valueOf((int) GameContext.currentUser.getMoney());
			if (!currentMoney.equals(userMoney.getText().replace("pts", ""))) {
				animateMoneyChange();
			}
		}
	}
}
