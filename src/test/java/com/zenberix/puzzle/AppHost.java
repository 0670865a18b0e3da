package com.zenberix.puzzle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;
import com.zenberix.puzzle.nature.activity.PuzzleNatureGameActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of running the app under Robolectric: what the device would give it (the store's billing
 * service for the app's bind intent, media the player can open), then the launcher activity through its real
 * lifecycle, with the main looper idled while the engine's own update thread runs.
 */
public class AppHost {

	public final ActivityController<PuzzleNatureGameActivity> controller;
	public final PuzzleNatureGameActivity activity;

	public AppHost(StoreBillingService store) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(StoreBillingService.ACTION_BIND),
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
		// The longest duration: Robolectric's player schedules two events on each completion of a looping player, so a
		// short looping track doubles the main looper's messages every loop, and the tests' waits (SystemClock.sleep)
		// move the looper's clock on by days.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
		// A device's UI thread is named "main" (GameScene registers touch areas at once only there).
		Thread.currentThread().setName("main");
		controller = Robolectric.buildActivity(PuzzleNatureGameActivity.class).setup();
		activity = controller.get();
	}

	public AppHost() {
		this(new StoreBillingService(RuntimeEnvironment.getApplication()));
	}

	/** Runs the main looper's due work. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
