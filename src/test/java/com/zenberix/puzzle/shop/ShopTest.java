package com.zenberix.puzzle.shop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;

import com.android.vending.billing.StoreBillingService;
import com.zenberix.aeexp.utils.EntityUtils;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.AppHost;
import com.zenberix.puzzle.GameTest;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.controller.BuyPowerController;
import com.zenberix.puzzle.controller.DoMoreWithImageController;
import com.zenberix.puzzle.nature.activity.PuzzleNatureGameActivity;
import com.zenberix.puzzle.nature.scene.MainMenuScene;
import com.zenberix.utils.User;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowDialog;

/** Shops and billing as a player meets them: the menu's power shop, the points shop, the store's buy flow. */
public abstract class ShopTest extends GameTest {

	/** The store the host connected: unpaid unless a test class gives a {@link PayingStore}. */
	protected StoreBillingService store;

	@Override
	protected StoreBillingService store() {
		return store = super.store();
	}

	/** A store whose player goes through with every purchase (tests only). */
	protected static class PayingStore extends StoreBillingService {
		public PayingStore(Context context) {
			super(context);
		}

		@Override
		protected boolean buys(String sku) {
			return true;
		}
	}

	protected static StoreBillingService payingStore() {
		return new PayingStore(RuntimeEnvironment.getApplication());
	}

	/** Starts as a fresh install: the first-open, bought and ads options are static and outlast a test. */
	@Before
	@Override
	public void startApp() {
		forgetPlayedAndBought();
		super.startApp();
	}

	/** The first-open, bought and ads options live in static fields that outlast the test's preferences. */
	@After
	public void forgetPlayedAndBought() {
		GameConfig.GeneralOptions.first_open_campaign = false;
		GameConfig.GeneralOptions.first_open_puzzleland = false;
		GameConfig.GeneralOptions.first_open_mini = false;
		GameConfig.GeneralOptions.fullAppBought = false;
		GameConfig.UserChangeableOptions.adsEnable = true;
	}

	/** A player who has these points and has finished these levels comes back to the main menu from Minigame. */
	protected void playerWith(float points, String... levelsDone) {
		for (String level : levelsDone) {
			game.getDbAdapter().setLevelDone(level, "");
		}
		GameContext.currentUser = game.getDbAdapter().updateUserMoney(GameContext.currentUser.getUserName(), points);
		openMinigame();
		key(KeyEvent.KEYCODE_BACK);
		waitFor("the main menu", () -> game.getEngine().getScene().getChildScene() instanceof MainMenuScene
				&& !EntityUtils.isBeingAnimated((Entity) get(menuOptions(), "mainPanel")));
	}

	protected void openMinigame() {
		tap((RectangularShape) get(menuOptions(), "miniGameText"));
		Entity gallery = get(game.minigameModeScene, "gallery");
		waitFor("the Minigame levels", () -> game.getEngine().getScene().getChildScene() == game.minigameModeScene
				&& gallery.isVisible() && gallery.getScaleX() == 1f && !EntityUtils.isBeingAnimated(gallery));
	}

	/** The Minigame level's sprite in the level gallery. */
	protected RectangularShape level(String levelID) {
		return find(get(game.minigameModeScene, "gallery"), levelID);
	}

	private static RectangularShape find(IEntity entity, String levelID) {
		if (entity.getClass().getSimpleName().equals("LevelSprite") && levelID.equals(get(entity, "levelID"))) {
			return (RectangularShape) entity;
		}
		for (int i = 0; i < entity.getChildCount(); i++) {
			RectangularShape found = find(entity.getChild(i), levelID);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps a locked Minigame level and waits for the buy dialog; gives its buy button. */
	protected Button buyDialogFromLockedLevel() {
		tap(level("level5.xml"));
		waitFor("the buy dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog().findViewById(R.id.btnBuy);
	}

	protected User user() {
		return game.getDbAdapter().fetchUser(GameContext.currentUser.getUserName());
	}

	/** Taps the owned-powers strip under the points and waits for the power shop. */
	protected void openPowerShop() {
		tap((RectangularShape) get(menuOptions(), "userItemsContainer"));
		Entity panel = get(BuyPowerController.getDefaultInstance(), "uiContainer");
		waitFor("the power shop", () -> panel.hasParent() && !EntityUtils.isBeingAnimated(panel));
	}

	/** The power shop's row (0: show paths, 1: time freeze, 2: cancel, 3: reveal joined). */
	protected IEntity powerRow(int row) {
		List<IEntity> rows = get(BuyPowerController.getDefaultInstance(), "powers");
		return rows.get(row);
	}

	protected RectangularShape buyButton(int row) {
		return get(powerRow(row), "buyBack");
	}

	/** A player who has played a campaign game, with too few points for a power, opens the points shop. */
	protected void openPointsShop() {
		GameConfig.GeneralOptions.first_open_campaign = true;
		playerWith(0, "land0.1.xml");
		openPowerShop();
		tap(buyButton(0));
		waitFor("the points shop", () -> pointsShop().isVisible() && !EntityUtils.isBeingAnimated((Entity) pointsShop()));
	}

	/** The points shop inside the power shop. */
	protected RectangularShape pointsShop() {
		return get(BuyPowerController.getDefaultInstance(), "shop");
	}

	/** The points shop's offer (0..3 in the order of its four biddings). */
	protected RectangularShape offer(int index) {
		List<RectangularShape> biddings = get(pointsShop(), "biddings");
		return biddings.get(index);
	}

	/** The share/wallpaper banner in the won game's notifier area once that area has grown to show it, else null. */
	static RectangularShape doMoreBanner(PuzzleNatureGameActivity game) {
		RectangularShape area = get(game.getGameAware(), "notifiersArea");
		if (area == null || !area.isVisible() || area.getHeight() != (Float) get(game.getGameAware(), "notifierAreaSize")) {
			return null;
		}
		for (int i = 0; i < area.getChildCount(); i++) {
			if (area.getChild(i).getClass().getName().startsWith(DoMoreWithImageController.class.getName())) {
				return (RectangularShape) area.getChild(i);
			}
		}
		return null; // not (yet) among the area's notices
	}

	/** The store's buy intent that the app started for result with its buy request code. */
	protected Intent startedBuyFlow() {
		waitFor("the store's buy flow", () -> shadowOf(game).getLastIntentSenderRequest() != null);
		return buyIntent(game);
	}

	/** The store's buy intent of the app's last request for a result through an intent sender. */
	static Intent buyIntent(PuzzleNatureGameActivity game) {
		IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
		assertEquals(256, request.requestCode);
		return shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
	}

	/** The store's UI runs the buy flow and Android hands its result to the activity. */
	protected void storeAnswers(Intent buyIntent) {
		storeAnswers(store, game, buyIntent);
	}

	static void storeAnswers(StoreBillingService store, PuzzleNatureGameActivity game, Intent buyIntent) {
		Intent result = store.finishBuyFlow(buyIntent);
		shadowOf(game).callOnActivityResult(256, StoreBillingService.resultCode(result), result);
		AppHost.idle();
	}
}
