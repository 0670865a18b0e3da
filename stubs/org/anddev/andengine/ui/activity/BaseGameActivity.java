// Stand-in for the AndEngine GLES1 engine: the game activity and its lifecycle, no rendering.
package org.anddev.andengine.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.anddev.andengine.audio.music.MusicManager;
import org.anddev.andengine.audio.sound.SoundManager;
import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.opengl.view.RenderSurfaceView;
import org.anddev.andengine.ui.IGameInterface;

/**
 * onCreate: onLoadEngine (stored in mEngine), then onSetContentView. First onResume: onLoadResources, onLoadScene,
 * engine.setScene, start of the update loop (engine.onResume), onLoadComplete. Later resumes and pauses reach
 * engine.onResume/onPause. onDestroy ends the update thread, then calls onUnloadResources.
 */
public abstract class BaseGameActivity extends Activity implements IGameInterface {
	protected Engine mEngine;
	protected RenderSurfaceView mRenderSurfaceView;
	protected boolean mHasWindowFocused;
	private boolean mGameLoaded;

	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		mEngine = onLoadEngine();
		if (mEngine.getEngineOptions() != null && mEngine.getEngineOptions().isFullscreen()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		onSetContentView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The game loads on the first onResume whether or not the window has focus, whereas
		// AndEngine waits until the window also has focus before loading and resuming.
		if (!mGameLoaded) {
			mGameLoaded = true;
			onLoadResources();
			final Scene scene = onLoadScene();
			mEngine.setScene(scene);
			mEngine.onResume();
			onLoadComplete();
		} else {
			mEngine.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mEngine != null) {
			mEngine.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mEngine != null) {
			mEngine.onDestroy();
		}
		onUnloadResources();
	}

	@Override
	public void onWindowFocusChanged(final boolean pHasWindowFocus) {
		super.onWindowFocusChanged(pHasWindowFocus);
		// Only the flag is recorded here; losing or gaining focus pauses or resumes nothing,
		// unlike AndEngine, which pauses on focus loss and resumes on focus gain.
		mHasWindowFocused = pHasWindowFocus;
	}

	@Override
	public void onUnloadResources() {
	}

	public boolean isGameLoaded() {
		return mGameLoaded;
	}

	public Engine getEngine() {
		return mEngine;
	}

	public SoundManager getSoundManager() {
		return mEngine.getSoundManager();
	}

	public MusicManager getMusicManager() {
		return mEngine.getMusicManager();
	}

	/** Queues the runnable for the engine's update thread. */
	public void runOnUpdateThread(final Runnable pRunnable) {
		mEngine.runOnUpdateThread(pRunnable);
	}

	protected void onSetContentView() {
		mRenderSurfaceView = new RenderSurfaceView(this);
		mRenderSurfaceView.setRenderer(mEngine);
		setContentView(mRenderSurfaceView, createSurfaceViewLayoutParams());
	}

	protected FrameLayout.LayoutParams createSurfaceViewLayoutParams() {
		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		return layoutParams;
	}
}
