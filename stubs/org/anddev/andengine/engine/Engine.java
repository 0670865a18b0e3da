// Stand-in for the AndEngine GLES1 engine: the update loop on its own "UpdateThread", touch input and resource managers, no rendering.
package org.anddev.andengine.engine;

import java.util.ArrayList;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import org.anddev.andengine.audio.music.MusicManager;
import org.anddev.andengine.audio.sound.SoundManager;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.engine.handler.UpdateHandlerList;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.FontManager;
import org.anddev.andengine.opengl.texture.TextureManager;

/**
 * Runs the game loop on a thread named "UpdateThread": each tick (about every 16 ms, with the real elapsed seconds)
 * runs the queued runnables, the engine's update handlers, the scene and the camera. Touch events from the render view
 * are dispatched to the scene on the UI thread that delivers them. The loop runs between onResume() and onPause().
 */
public class Engine {
	public static final String UPDATE_THREAD_NAME = "UpdateThread";
	private static final long TICK_MILLIS = 16;
	private static final String TAG = "AndEngine";

	private final EngineOptions mEngineOptions;
	private final Camera mCamera;
	private volatile Scene mScene;

	private final UpdateHandlerList mUpdateHandlers = new UpdateHandlerList();
	private final ArrayList<Runnable> mUpdateThreadRunnables = new ArrayList<Runnable>();
	private final Object mUpdateLock = new Object();
	private final Object mStateLock = new Object();

	private final TextureManager mTextureManager = new TextureManager();
	private final FontManager mFontManager = new FontManager();
	private final SoundManager mSoundManager;
	private final MusicManager mMusicManager;

	private Thread mUpdateThread;
	private boolean mRunning;
	private boolean mDestroyed;
	private long mLastTickNanos = -1;
	private float mSecondsElapsedTotal;
	private volatile Throwable mUpdateThreadError;

	private int mSurfaceWidth;
	private int mSurfaceHeight;

	public Engine(final EngineOptions pEngineOptions) {
		mEngineOptions = pEngineOptions;
		mCamera = pEngineOptions.getCamera();
		mSoundManager = new SoundManager();
		mMusicManager = new MusicManager();
	}

	public EngineOptions getEngineOptions() {
		return mEngineOptions;
	}

	public Camera getCamera() {
		return mCamera;
	}

	public Scene getScene() {
		return mScene;
	}

	public void setScene(final Scene pScene) {
		mScene = pScene;
	}

	public TextureManager getTextureManager() {
		return mTextureManager;
	}

	public FontManager getFontManager() {
		return mFontManager;
	}

	public SoundManager getSoundManager() {
		return mSoundManager;
	}

	public MusicManager getMusicManager() {
		return mMusicManager;
	}

	public float getSecondsElapsedTotal() {
		return mSecondsElapsedTotal;
	}

	/** The first error thrown on the update thread (which then stopped), or null. */
	public Throwable getUpdateThreadError() {
		return mUpdateThreadError;
	}

	public void registerUpdateHandler(final IUpdateHandler pUpdateHandler) {
		synchronized (mUpdateHandlers) {
			mUpdateHandlers.add(pUpdateHandler);
		}
	}

	public void unregisterUpdateHandler(final IUpdateHandler pUpdateHandler) {
		synchronized (mUpdateHandlers) {
			mUpdateHandlers.remove(pUpdateHandler);
		}
	}

	public void clearUpdateHandlers() {
		synchronized (mUpdateHandlers) {
			mUpdateHandlers.clear();
		}
	}

	/** Queues the runnable for the start of the next tick (never runs it inline). */
	public void runOnUpdateThread(final Runnable pRunnable) {
		synchronized (mUpdateThreadRunnables) {
			mUpdateThreadRunnables.add(pRunnable);
		}
	}

	// ===========================================================
	// Loop control
	// ===========================================================

	public boolean isRunning() {
		synchronized (mStateLock) {
			return mRunning;
		}
	}

	/** Starts (or resumes) the update loop. */
	public void start() {
		synchronized (mStateLock) {
			if (mDestroyed) {
				return;
			}
			mRunning = true;
			mLastTickNanos = -1;
			if (mUpdateThread == null) {
				mUpdateThread = new Thread(new Runnable() {
					@Override
					public void run() {
						runLoop();
					}
				}, UPDATE_THREAD_NAME);
				mUpdateThread.setDaemon(true);
				mUpdateThread.start();
			}
			mStateLock.notifyAll();
		}
	}

	/** Pauses the update loop; queued work waits for the next start. */
	public void stop() {
		synchronized (mStateLock) {
			mRunning = false;
			mStateLock.notifyAll();
		}
	}

	/** Called when the activity resumes: starts the loop. Overridable (call super). */
	public void onResume() {
		start();
	}

	/** Called when the activity pauses: stops the loop. Overridable (call super). */
	public void onPause() {
		stop();
	}

	/** Ends the update thread for good; waits up to a second for a running tick to end. */
	public void onDestroy() {
		final Thread thread;
		synchronized (mStateLock) {
			mDestroyed = true;
			mRunning = false;
			mStateLock.notifyAll();
			thread = mUpdateThread;
		}
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join(1000);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void runLoop() {
		try {
			while (true) {
				synchronized (mStateLock) {
					while (!mRunning && !mDestroyed) {
						mStateLock.wait();
					}
					if (mDestroyed) {
						return;
					}
				}
				final long start = System.nanoTime();
				final float secondsElapsed = mLastTickNanos < 0 ? 0 : (start - mLastTickNanos) / 1e9f;
				mLastTickNanos = start;
				onTickUpdate(secondsElapsed);
				final long sleepMillis = TICK_MILLIS - (System.nanoTime() - start) / 1000000L;
				if (sleepMillis > 0) {
					Thread.sleep(sleepMillis);
				}
			}
		} catch (final InterruptedException e) {
			// ends the loop
		} catch (final Throwable t) {
			mUpdateThreadError = t;
			Log.e(TAG, "Update thread stopped by an error", t);
		}
	}

	/** One tick: queued runnables, update handlers, scene, camera. Runs on the update thread (tests may call it too). */
	public void onTickUpdate(final float pSecondsElapsed) {
		synchronized (mUpdateLock) {
			mSecondsElapsedTotal += pSecondsElapsed;
			final Runnable[] runnables;
			synchronized (mUpdateThreadRunnables) {
				runnables = mUpdateThreadRunnables.toArray(new Runnable[mUpdateThreadRunnables.size()]);
				mUpdateThreadRunnables.clear();
			}
			for (final Runnable runnable : runnables) {
				runnable.run();
			}
			final IUpdateHandler[] handlers;
			synchronized (mUpdateHandlers) {
				handlers = mUpdateHandlers.toArray(new IUpdateHandler[mUpdateHandlers.size()]);
			}
			for (final IUpdateHandler handler : handlers) {
				handler.onUpdate(pSecondsElapsed);
			}
			final Scene scene = mScene;
			if (scene != null) {
				scene.onUpdate(pSecondsElapsed);
			}
			if (mCamera != null) {
				mCamera.onUpdate(pSecondsElapsed);
			}
		}
	}

	// ===========================================================
	// Touch
	// ===========================================================

	/** Size of the render surface in pixels (set by the render view). */
	public void setSurfaceSize(final int pSurfaceWidth, final int pSurfaceHeight) {
		mSurfaceWidth = pSurfaceWidth;
		mSurfaceHeight = pSurfaceHeight;
	}

	public int getSurfaceWidth() {
		return mSurfaceWidth;
	}

	public int getSurfaceHeight() {
		return mSurfaceHeight;
	}

	/** Called by the render view's onTouchEvent on the UI thread. */
	public boolean onTouch(final View pView, final MotionEvent pMotionEvent) {
		if (pView != null && pView.getWidth() > 0 && pView.getHeight() > 0) {
			setSurfaceSize(pView.getWidth(), pView.getHeight());
		}
		return onTouchEvent(pMotionEvent);
	}

	/**
	 * Dispatches a surface touch (view pixels) to the scene on the calling (UI) thread, as the engine's default touch
	 * options do (not run on the update thread): touch handlers may build Android objects that need the UI looper.
	 */
	public boolean onTouchEvent(final MotionEvent pMotionEvent) {
		dispatchTouchEvent(pMotionEvent, mSurfaceWidth, mSurfaceHeight);
		return true;
	}

	private void dispatchTouchEvent(final MotionEvent pMotionEvent, final int pSurfaceWidth, final int pSurfaceHeight) {
		final Scene scene = mScene;
		if (scene == null) {
			return;
		}
		int action = pMotionEvent.getActionMasked();
		int pointerIndex = 0;
		if (action == MotionEvent.ACTION_POINTER_DOWN) {
			action = MotionEvent.ACTION_DOWN;
			pointerIndex = pMotionEvent.getActionIndex();
		} else if (action == MotionEvent.ACTION_POINTER_UP) {
			action = MotionEvent.ACTION_UP;
			pointerIndex = pMotionEvent.getActionIndex();
		}
		final float width = pSurfaceWidth > 0 ? pSurfaceWidth : mCamera.getWidthRaw();
		final float height = pSurfaceHeight > 0 ? pSurfaceHeight : mCamera.getHeightRaw();
		final float[] coords = mCamera.convertSurfaceToSceneCoordinates(pMotionEvent.getX(pointerIndex), pMotionEvent.getY(pointerIndex), width, height);
		final TouchEvent touchEvent = TouchEvent.obtain(coords[0], coords[1], action, pMotionEvent.getPointerId(pointerIndex), pMotionEvent);
		scene.onSceneTouchEvent(touchEvent);
		touchEvent.recycle();
	}
}
