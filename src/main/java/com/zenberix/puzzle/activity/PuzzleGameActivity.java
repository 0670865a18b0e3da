/*
 * Base AndEngine activity for a puzzle game that sets up the engine, a splash phase, the game
 * scene, background persistence and an ad banner. onLoadEngine builds a SmoothCamera sized in
 * density-independent units, and onLoadScene shows a splash scene for 1.5 seconds. During that
 * delay the texture, font and sound managers are created, and then the onStartGame hook runs.
 * setGameScene applies zoom, rotation and camera centre before installing gameScene, and
 * unsetGameScene frees it and resets the per-game flags. gameScene and gameAware are not assigned
 * in this class, yet setGameScene and the finish and loss callbacks dereference them. Game-end
 * reporting runs on one background thread, and ad visibility changes are posted to the UI thread.
 */
package com.zenberix.puzzle.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenberix.aeexp.camara.SmoothCamera;
import com.zenberix.puzzle.BillingManager;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameFontsManager;
import com.zenberix.puzzle.GameSoundsManager;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.ILockedItemNotifier;
import com.zenberix.puzzle.gameaware.GameMeasure;
import com.zenberix.puzzle.gameaware.IGameAware;
import com.zenberix.puzzle.scene.GameScene;
import com.zenberix.puzzle.scene.IGameMenuScene;
import com.zenberix.puzzle.scene.SplashScene;
import com.zenberix.puzzle.storage.database.PuzzleDBAdapter;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.anddev.andengine.audio.music.MusicFactory;
import org.anddev.andengine.audio.sound.SoundFactory;
import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.util.FPSLogger;
import org.anddev.andengine.opengl.font.FontFactory;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.view.RenderSurfaceView;
import org.anddev.andengine.ui.activity.BaseGameActivity;
import org.anddev.andengine.util.modifier.IModifier;

public class PuzzleGameActivity extends BaseGameActivity{
	  
	/**
	 * DEF and MED are both 0.75, and MENU and MAX are both 1.0; setGameScene applies DEF.
	 */
	public static final float MAX_ZOOMFACTOR 	= (float) 1.0;
	public static final float DEF_ZOOMFACTOR 	= (float) 3.0/4;
	public static final float MENU_ZOOMFACTOR 	= (float) 1.0;
	public static final float MIN_ZOOMFACTOR 	= (float) 0.6;
	public static final float MED_ZOOMFACTOR	= (float) 3.0/4;

	// ===========================================================
	// Fields
	// ===========================================================
	protected SmoothCamera mCamera;
	protected FrameLayout mFrameLayout;
	protected AdView adView;
	private FrameLayout.LayoutParams adViewLayoutParams;
	private DisplayMetrics displayMetrics;
	private float displayWidth;
	private float displayHeight;
	protected BillingManager billingMgr;

	private SplashScene splashScene;
	protected GameScene gameScene;
	protected GameTexturesManager gameTexturesManager;
	protected GameFontsManager gameFontsManager;
	protected GameSoundsManager gameSoundsManager;
	protected IGameAware gameAware;

	/**
	 * A single-thread executor runs game-end tasks off the caller's thread, one at a time, in the
	 * order they were submitted; onDestroy shuts it down.
	 */
	private ExecutorService optimicerService;
	protected PuzzleDBAdapter dbAdapter;

	protected String gameID;
	/**
	 * unsetGameScene resets restoredGame, gameFinished and totallyLoaded together, so each new
	 * game starts with all three false.
	 */
	protected boolean restoredGame;

	private EngineOptions.ScreenOrientation screenOrientation;
	private boolean readyToStart;
	private boolean gameFinished;
	protected boolean totallyLoaded;
	
	
	// ===========================================================
	// Constructor
	// ===========================================================
	public PuzzleGameActivity() {
		 // Created in the constructor so it exists before any lifecycle callback can submit work.
		 optimicerService = Executors.newSingleThreadExecutor();
	}

	// ===========================================================
	// Overridden methods Engine
	// ===========================================================
	public Engine onLoadEngine() {
		Display display = getWindowManager().getDefaultDisplay();
		displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		// These are raw pixels; the camera and the size getters divide by density, so 1080 px at
		// density 3.0 gives 360 camera units.
		displayWidth = displayMetrics.widthPixels;
		displayHeight = displayMetrics.heightPixels;
		
		mCamera = new SmoothCamera(0, 0,displayWidth/displayMetrics.density,displayHeight/displayMetrics.density, displayMetrics) {
			@Override
			public void doCameraChanged() {
				// While the game scene is current, the scene hears of every camera move before the
				// base camera handling runs.
				if(isGaming()){
					gameScene.doCameraPositionChanged();
				}
				super.doCameraChanged();
			}
		};
		screenOrientation = GameConfig.VisualOptions.screenOrientation;			
		// The first argument requests fullscreen, and RatioResolutionPolicy keeps the surface at
		// the display's pixel aspect ratio.
		final EngineOptions eOptions = new EngineOptions(true, screenOrientation, new RatioResolutionPolicy(displayWidth, displayHeight), mCamera);
		eOptions.setNeedsMusic(true);
		eOptions.setNeedsSound(true);
		return getGameEngine(eOptions);
	}

	/**
	 * Hook that lets subclasses return a different Engine built from the same options.
	 */
	protected Engine getGameEngine(EngineOptions eOptions) {
		return new Engine(eOptions);
	}

	@Override
	public void onLoadResources() {
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/");
		SoundFactory.setAssetBasePath("mfx/");
		MusicFactory.setAssetBasePath("mfx/");
		FontFactory.setAssetBasePath("fnt/");
		// Keeps notifiers ordered by descending priority.
		GameContext.lockedItemNotifierList = new ArrayList<ILockedItemNotifier>() {
		    @Override
		    public boolean add(ILockedItemNotifier object) {
		        int i;
		        for (i=0; i<this.size(); i++) {
		        	ILockedItemNotifier item = this.get(i);
	                if (item.getPriority()<object.getPriority())
	                    break;
		        }
		        this.add(i, object);
		        return true;
		    }
		};
	}

	// ===========================================================
	// Overridable methods Scene
	// ===========================================================
	public Scene onLoadScene() {
		mEngine.registerUpdateHandler(new FPSLogger());
		splashScene = new SplashScene(this);
		// The delay modifier fires once and is then removed: managers load when it starts, and the
		// game starts when it ends.
		final IEntityModifier mod = new DelayModifier(1.5F);
		mod.setRemoveWhenFinished(true);
		mod.addModifierListener(new IModifier.IModifierListener<IEntity>() {
			@Override
			public void onModifierStarted(final IModifier<IEntity> pModifier, final IEntity pItem) {
				loadManagers();
			}
			@Override
			public void onModifierFinished(final IModifier<IEntity> pModifier, final IEntity pItem) {
				// onStartGame runs while the splash is still the current scene; afterwards
				// splashScene is null, so isLoading returns false from then on.
				onStartGame();
				// Free memory from resources of splash.
				splashScene.freeResources();
				splashScene = null;
				System.gc();
			}
		});
		splashScene.registerEntityModifier(mod);
		return splashScene;
	}

	protected void loadManagers() {
		gameTexturesManager = new GameTexturesManager(this);
		gameFontsManager = new GameFontsManager(this);
		gameSoundsManager = new GameSoundsManager(this);
	}

	/**
	 * Empty hooks for subclasses.
	 */
	public void setGameMenuScene(IGameMenuScene menuScene){};

	protected void onStartGame(){};
	
	@Override
	public void onLoadComplete() {
	}

	@Override
	public void onUnloadResources(){
		// The game scene is released first, which also unloads game textures, before each manager
		// frees its own resources.
		if(gameScene != null){
			unsetGameScene();
		}
		if(gameTexturesManager != null){
			gameTexturesManager.freeResources();
		}
		if(gameFontsManager != null){
			gameFontsManager.freeResources();
		}
		if(gameSoundsManager != null){
			gameSoundsManager.freeResources();
		}
		super.onUnloadResources();
	}
	
	// ===========================================================
	// Game Life Cycle
	// ===========================================================
	public void onGameFinished(){
		gameScene.aniGameFinished();
		gameFinished = true;
		optimicerService.execute(new Runnable(){  
            @Override  
            public void run() {
    			gameAware.onGameFinished(GameContext.currentPlayTime, getGameID());
            	dbAdapter.deleteAll(getGameID());
    		}	
		});
	}
	
	/**
	 * Unlike a finish, a loss only notifies gameAware and leaves stored rows in place.
	 */
	public void onGameLost(){
		gameFinished = true;
		optimicerService.execute(new Runnable(){  
            @Override  
            public void run() {
    			gameAware.onGameLost();
    		}	
		});
	}
	
	protected void setGameScene(){
		mCamera.setZoomFactor(PuzzleGameActivity.DEF_ZOOMFACTOR);	
		// With rotation enabled, landscape turns the camera -90 degrees and any other orientation
		// turns it 90; otherwise rotation is cleared.
		if(GameConfig.GeneralOptions.rotationEnable){
			if(GameConfig.VisualOptions.screenOrientation.equals(EngineOptions.ScreenOrientation.LANDSCAPE)){
				getEngine().getCamera().setRotation(-90); 
			}else{
				getEngine().getCamera().setRotation(90);
			}
		}else{
			getEngine().getCamera().setRotation(0);    
		}
		// Bounds are set before the camera is centred on the picture.
		gameAware.setCameraBounds();
		GameMeasure gameMeasure = gameAware.getGameMeasure();			
		// The centre is the background origin plus half its size, shifted back by the margin. For
		// example, x 20, width 400 and margin 10 give -10 + 20 + 200 = 210.
		mCamera.setCenter(-gameMeasure.marginWidth + gameMeasure.picBackgroundX+gameMeasure.picBackgroundWidth/2.0F,-gameMeasure.marginHeight+ gameMeasure.picBackgroundY+gameMeasure.picBackgroundHeight/2.0F); 
		// The scene is told of its camera position before becoming the engine's scene, because
		// isGaming is still false until setScene runs.
		gameScene.doCameraPositionChanged();
		mEngine.setScene(gameScene);
	}

	protected void unsetGameScene(){
		// Can be called when no game scene exists; the textures are still unloaded and the flags
		// cleared.
		if(gameScene != null){
			gameScene.free();
		}
		gameScene = null;
		GameTexturesManager.getDefInstance().unloadGameTextures();
		System.gc();
		gameFinished = false;
		totallyLoaded = false;
		restoredGame = false;
	}

	// ===========================================================
	// Game Activity Life Cycle 
	// ===========================================================
	public void onCreate(final Bundle savedInstanceState) {
		// Config is loaded first because the requested orientation depends on it. The frame layout
		// must exist before super.onCreate, since AndEngine builds the engine and calls
		// onSetContentView from there, which adds views to it.
		GameConfig.load(this);
		dbAdapter = new PuzzleDBAdapter(this).open();
		if(GameConfig.VisualOptions.screenOrientation.equals(EngineOptions.ScreenOrientation.PORTRAIT)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		mFrameLayout = new FrameLayout(this);
		super.onCreate(savedInstanceState);
	}
	
	public void onWindowFocusChanged(final boolean pHasWindowFocus){
		// Losing focus only clears the flag and skips the base handling; regaining focus goes
		// through the base class.
		if(!pHasWindowFocus){
			this.mHasWindowFocused = false;
		}else{
			super.onWindowFocusChanged(pHasWindowFocus);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		final EasyTracker easyTracker = this.getEasyTracker();
		// The tracker is null when analytics is disabled or its lookup throws.
		if (easyTracker != null) {
			easyTracker.activityStart(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		final EasyTracker easyTracker = this.getEasyTracker();
		if (easyTracker != null) {
			easyTracker.activityStop(this);
		}
	}
	
	@Override
	protected void onResume() {
		// Config is reloaded on every resume and saved on every pause, so changes persist across
		// backgrounding.
		GameConfig.load(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		GameConfig.save(this);
		super.onPause();
	}
	
	@Override
	protected void onDestroy(){
		// The banner and executor are released before the database closes; queued game-end tasks
		// may still be running when the adapter is closed.
		if(adView != null){
			adView.destroy();
		}
		optimicerService.shutdown();
		dbAdapter.close();
		super.onDestroy();
	}
	
	@Override
	protected void onSetContentView() {
		this.mRenderSurfaceView = new RenderSurfaceView(this);
		// The surface uses 8 bits per colour channel and alpha, with no depth or stencil buffer.
		this.mRenderSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 0, 0); 
		this.mRenderSurfaceView.setRenderer(this.mEngine);
		this.mRenderSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);			
		final FrameLayout.LayoutParams surfaceViewLayoutParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams)super.createSurfaceViewLayoutParams());			
		// The render surface is added first, so the banner added afterwards draws on top of it.
		mFrameLayout.addView(this.mRenderSurfaceView, surfaceViewLayoutParams);
		createAdvertiseStuff();			
		final FrameLayout.LayoutParams frameLayoutLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		this.setContentView(mFrameLayout, frameLayoutLayoutParams);
	}
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The configured orientation is requested again after every configuration change.
		if(GameConfig.VisualOptions.screenOrientation.equals(EngineOptions.ScreenOrientation.PORTRAIT)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	
	/**
	 * Linear scan of the app's private files by exact name; it returns false when none match.
	 */
	public boolean fileExists(String fileName){
		boolean fileFound = false;
		String[] listFiles = fileList();
		for(String file:listFiles){
			if(file.equals(fileName)){
				fileFound = true;
				break;
			}
		}
		return fileFound;
	}
	
	public IEntity findComponentById(final int id){
		// Searches the entity tree of whatever scene is current.
		final Scene scene = getEngine().getScene();
		return findComponentById(id, scene);
	}
	
	/**
	 * Depth-first, pre-order search that returns the first child whose userData is an Integer
	 * equal to id. It returns null for a null entity or when nothing matches.
	 */
	public IEntity findComponentById(final int id, final IEntity entity){
		if(entity != null){
			for(int i= 0; i< entity.getChildCount(); i++){
				IEntity child = entity.getChild(i);
				// id is boxed to Integer, so equals compares values; a Long with the same number
				// would not match.
				if(child.getUserData() != null && child.getUserData() instanceof Integer && child.getUserData().equals(id)){
					return child;
				}
				child = findComponentById(id, child);
				if(child != null){
					return child;
				}
			}
		}
		return null;
	}
	
	private void createAdvertiseStuff(){
		adView = new AdView(this,AdSize.BANNER,"ca-app-pub-0000000000000000/0000000000"){
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				if(isGaming()){
					gameAware.setCameraBounds();
					gameScene.doCameraPositionChanged();
				}
			}
		};
		adView.refreshDrawableState();
		// The banner loads hidden; showAds reveals it only if ads are enabled.
		adView.setVisibility(View.INVISIBLE);
		adViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.CENTER);
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);
		mFrameLayout.addView(adView, adViewLayoutParams);
	}
	
	/**
	 * The adsEnable check happens on the UI thread when the runnable runs, not when showAds is
	 * called.
	 */
	public void showAds(final int gravity){
		if(adView != null){
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(GameConfig.UserChangeableOptions.adsEnable){
						adViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity);
						adView.setLayoutParams(adViewLayoutParams);	
						adView.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	};
	
	public void showAds(){
		 showAds(Gravity.TOP|Gravity.CENTER);
	}
	
	public void hideAds(){
		if(adView != null){
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Hiding also resets gravity to top-centre, so the next showAds() without
					// arguments starts from the default place.
					adViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.CENTER);
					adView.setLayoutParams(adViewLayoutParams);
					adView.setVisibility(View.INVISIBLE);
				}
			});
		};
	}
	
	public void removeAds(){
		// The null check runs on the caller's thread, while the nulling happens later on the UI
		// thread. After that, show, hide and remove all do nothing.
		if(adView != null){
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					adViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER);
					adView.setLayoutParams(adViewLayoutParams);
					adView.setVisibility(View.INVISIBLE);
					adView.destroy();
					adView = null;
				}
			});
		}
	}
	
	public void showBuy(){
	}
	
	// ===========================================================
	// Getter & Setter
	// ===========================================================
	
	public float getDisplayWidth() {
		// Density-independent width, matching the camera's width.
		return displayWidth/displayMetrics.density;
	}
	
	public DisplayMetrics getDisplayMetrics() {
		return displayMetrics;
	}
	
	public float getDisplayHeight() {
		return displayHeight/displayMetrics.density;
	}

	public PuzzleDBAdapter getDbAdapter() {
		return dbAdapter;
	}

	public boolean isGaming() {
		// True only while a game scene exists and is the engine's current scene.
		return gameScene != null && mEngine.getScene() == gameScene;
	}
	 
	public boolean isLoading() {
		return (splashScene != null && mEngine.getScene() == splashScene);
	}
	
	public boolean isGameFinished() {
		return gameFinished;
	}

	public String getGameID() {
		return gameID;
	}
	
	public void setReadyToStart(boolean ready) {
		this.readyToStart = ready;
	}

	public boolean isReadyToStart() {
		return readyToStart;
	}

	public boolean isRestoredGame() {
		return restoredGame;
	}

	public boolean isTotallyLoaded(){
		return totallyLoaded;
	}
	
	public IGameAware getGameAware() {
		return gameAware;
	}

	public BillingManager getBillingManager(){
		return this.billingMgr;
	}
	
	public EasyTracker getEasyTracker() {
		// Any exception from getInstance is swallowed and yields null, the same as when analytics
		// is disabled.
		if(GameConfig.CodingOptions.gAnalytic_enable)	{
			try{
				return EasyTracker.getInstance(this);
			}catch (Exception e){
			}
		}
		return null;
	}
}
