package com.zenberix.puzzle;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.android.vending.billing.StoreBillingService;
import com.zenberix.aeexp.utils.EntityUtils;
import com.zenberix.puzzle.nature.activity.PuzzleNatureGameActivity;
import com.zenberix.puzzle.nature.scene.BgMenuScene;
import com.zenberix.puzzle.nature.scene.MenuOptionsScene;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the host does and plays it as a player would: taps as MotionEvents on the render view at the
 * place a thing is shown, keys to the activity, waiting on conditions while the engine's update thread runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {

	protected static final long TIMEOUT_MS = 60000;

	protected AppHost host;
	protected PuzzleNatureGameActivity game;

	/** The store the host connects for billing; test classes may give one that sells. */
	protected StoreBillingService store() {
		return new StoreBillingService(RuntimeEnvironment.getApplication());
	}

	@Before
	public void startApp() {
		// Robolectric keeps the app's statics from an earlier test while its files are fresh: the user comes from this DB.
		GameContext.currentUser = null;
		host = new AppHost(store());
		game = host.activity;
		waitFor("the main menu with its side panel open", () -> game.isReadyToStart() && menuOptions() != null
				&& (Boolean) get(menuOptions(), "shownFirstTime") && !(Boolean) get(menuOptions(), "mainPanelHidden")
				&& !EntityUtils.isBeingAnimated((Entity) get(menuOptions(), "mainPanel")));
	}

	@After
	public void stopApp() {
		host.controller.pause().stop().destroy();
	}

	protected MenuOptionsScene menuOptions() {
		Object scene = game.getEngine().getScene();
		return scene instanceof BgMenuScene ? ((BgMenuScene) scene).getMenuOptionsScene() : null;
	}

	/** Idles the main looper while the update thread runs, until the condition holds. */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			AppHost.idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			SystemClock.sleep(10);
		}
	}

	/** Lets the game run for a while (for things that must not happen). */
	protected void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			AppHost.idle();
			SystemClock.sleep(10);
		}
	}

	/** Runs the call on the engine's update thread, between ticks, and gives its result. */
	protected <T> T onUpdateThread(Callable<T> call) {
		FutureTask<T> task = new FutureTask<T>(call);
		game.runOnUpdateThread(task);
		waitFor("the update thread", task::isDone);
		try {
			return task.get();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Taps the middle of the shape where it is shown. */
	protected void tap(RectangularShape shape) {
		float[] at = centre(shape);
		tap(at[0], at[1]);
	}

	protected float[] centre(RectangularShape shape) {
		return onUpdateThread(() -> {
			assertTrue(shape + " is shown", shown(shape));
			return shape.convertLocalToSceneCoordinates(shape.getWidth() / 2, shape.getHeight() / 2).clone();
		});
	}

	/** Whether the entity and all its parents are visible. */
	protected static boolean shown(IEntity entity) {
		for (IEntity e = entity; e != null; e = e.getParent()) {
			if (!e.isVisible()) {
				return false;
			}
		}
		return true;
	}

	/** Taps at a point of the scene. */
	protected void tap(float sceneX, float sceneY) {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, sceneX, sceneY);
		// The finger rests 60 ms of real time while the update thread runs; the looper's clock stays put, so Android's
		// gesture detectors see a tap, not a long press (run() moves that clock faster than real time).
		long end = System.currentTimeMillis() + 60;
		while (System.currentTimeMillis() < end) {
			AppHost.idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		touch(down, MotionEvent.ACTION_UP, sceneX, sceneY);
		run(60);
	}

	/** Drags from one point of the scene to another in a few moves, 30 ms apart. */
	protected void drag(float fromX, float fromY, float toX, float toY, int moves) {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, fromX, fromY);
		for (int i = 1; i <= moves; i++) {
			moveOn(30);
			touch(down, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / moves, fromY + (toY - fromY) * i / moves);
		}
		moveOn(30);
		touch(down, MotionEvent.ACTION_UP, toX, toY);
		run(60);
	}

	/**
	 * The finger moves on: the looper's clock advances by exactly these milliseconds (run() moves it faster than real
	 * time, which gesture detectors would read as a long press) while the update thread runs for that real time.
	 */
	private void moveOn(long millis) {
		org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(millis));
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			AppHost.idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Sends a touch to the render view at the screen point that shows this scene point (camera not rotated). */
	protected void touch(long downTime, int action, float sceneX, float sceneY) {
		View view = renderView();
		Camera camera = game.getEngine().getCamera();
		float x = (sceneX - camera.getMinX()) / camera.getWidth() * view.getWidth();
		float y = (sceneY - camera.getMinY()) / camera.getHeight() * view.getHeight();
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	protected View renderView() {
		return (View) get(game, "mRenderSurfaceView");
	}

	/** Presses and releases a key on the activity. */
	protected void key(int keyCode) {
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		run(60);
	}

	/** Reads a field by name, declared on the object's class or a superclass. */
	@SuppressWarnings("unchecked")
	protected static <T> T get(Object target, String name) {
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(target);
			} catch (NoSuchFieldException e) {
				// look further up
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name + " on " + target.getClass());
	}

	/** Sets a static field by name. */
	protected static void setStatic(Class<?> type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
