/*
 * Creates the game's texture atlases and registers regions cut from them in one shared
 * TextureRegionLibrary, keyed by the int IDs declared here, so drawing code looks regions up by ID
 * rather than holding atlases. The constructor builds and loads the icon and map atlases at once,
 * then publishes the instance as the static default. Game atlases take a separate path:
 * createGameAtlas fills them from assets, loadGameAtlas sends them to the engine's texture
 * manager, and createGameRegions maps animation IDs onto them. The gameLoadedOnce flag makes
 * creation happen once, while load and unload can repeat.
 */
package com.zenberix.puzzle;

import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.gameaware.campaign.SimpleCampaignGameAware;

import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TextureRegionLibrary;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class GameTexturesManager
{
	/**
	 * Key for a region covering the whole icons atlas; the other icon IDs are sub-rectangles of
	 * that same atlas.
	 */
	public static final int ICON_FULL = 0;
	public static final int ICON_LASTGAME = 1;
	public static final int ICON_RESTART = 2;
	public static final int ICON_SOUND = 3;
	public static final int ICON_MUSIC = 4;
	public static final int ICON_IMPORT = 5;
	public static final int ICON_ROTATE = 6;
	public static final int ICON_TWITTER = 7;
	public static final int ICON_PLAY = 8;
	public static final int ICON_HELP = 9;
	public static final int ICON_EMAIL = 10;
	public static final int ICON_FACEBOOK = 11;
	public static final int ICON_SHOPPING = 12;
	public static final int ICON_RANDOM = 13;
	public static final int ICON_MEDIUM = 14;
	public static final int ICON_HARD = 15;
	public static final int ICON_COMMENT = 16;
	public static final int ICON_CREDITS = 17;
	public static final int ICON_SAVE = 18;
	public static final int ICON_DELETE = 19;
	public static final int ICON_SCORE = 20;
	/**
	 * The two LEVEL_TILED regions and the EASY, MEDIUM and HARD regions overlap on the atlas, so
	 * the same pixels can be used as a tile strip or as single images.
	 */
	public static final int ICON_LEVEL_TILED = 21;
	public static final int ICON_LEVEL_TILED2 = 22;
	public static final int ICON_LEVEL_EASY = 23;
	public static final int ICON_LEVEL_MEDIUM = 24;
	public static final int ICON_LEVEL_HARD = 25;
	public static final int ICON_PATHS_TILED = 26;
	public static final int ICON_CONFIG = 27;
	public static final int ICON_EXTRAS = 28;
	public static final int ICON_BEST = 29;
	public static final int ICON_PAUSED = 30;
	public static final int ICON_LOADING = 31;
	public static final int ICON_ARROWS = 32;
	public static final int ICON_HOBNAIL1 = 33;
	public static final int ICON_HOBNAIL2 = 34;
	public static final int ICON_FLIPPERWAY = 35;
	public static final int ICON_NOBACKWAY = 36;
	public static final int ICON_USERMONEY = 37;
	public static final int ICON_BUY = 38;
	public static final int ICON_PARTICLE_FIRE = 39;
	public static final int ICON_PARTICLE_SMOKE = 40;
	public static final int ICON_NEXTBACK = 41;
	public static final int ICON_ADS = 42;
	public static final int ICON_BACKBALL = 43;
	public static final int ICON_INDIAN = 44;
	public static final int ICON_FRAME = 45;
	
	
	//animation regions ids
	public static final int ANIMATION_CHAIN = 400;
	public static final int ANIMATION_FLAME = 401;
	public static final int ANIMATION_FLAMEOFF = 402;
	public static final int ANIMATION_TNT = 403;
	public static final int ANIMATION_EFFECT = 404;
	public static final int ANIMATION_APPEAR = 405;
	public static final int ANIMATION_LEGSTRANS = 406;
	public static final int ANIMATION_LEGSWALK = 407;
	public static final int ANIMATION_APPLYEFFECT = 408;
	public static final int ANIMATION_FREEZE = 409;
	public static final int ANIMATION_CANCEL = 410;
	public static final int ANIMATION_LIGHT = 411;
	public static final int ANIMATION_RAY = 412;
	public static final int ANIMATION_RAYLIGHT = 413;
	
	//back regions ids
	public static final int IMAGE_REPEATINGBACK = 600;
	public static final int IMAGE_REPEATINGBACK1 = 601;
	public static final int IMAGE_REPEATINGBACK2 = 602;
	public static final int IMAGE_REPEATINGBACK3 = 603;

	
	/**
	 * Key for a region covering the whole map atlas, registered the same way as ICON_FULL.
	 */
	public static final int PUZZLE_LAND_FULL = 800;
	public static final int PUZZLE_LAND_MAP = 801;
	public static final int PUZZLE_LAND_LEVEL = 802;
	
	/**
	 * Loaded by the constructor; only freeResources unloads it and puzzleLandAtlas.
	 */
	protected BitmapTextureAtlas iconsAtlas;
	protected TextureRegionLibrary library;
	protected BitmapTextureAtlas animations1Atlas;
	protected BitmapTextureAtlas animations2Atlas;
	protected BitmapTextureAtlas animations3Atlas;
	protected BitmapTextureAtlas animations4Atlas;	
	protected BitmapTextureAtlas animationsAtlas;
	protected BitmapTextureAtlas backAtlas;
	protected BitmapTextureAtlas backAtlas1;
	protected BitmapTextureAtlas backAtlas2;
	protected BitmapTextureAtlas backAtlas3;
	protected BitmapTextureAtlas puzzleLandAtlas;

	/**
	 * Supplies the asset context for loading bitmaps and the engine whose texture manager uploads
	 * and releases each atlas.
	 */
	protected PuzzleGameActivity game;

	/**
	 * Holds the most recently constructed manager; it stays null until a constructor has finished.
	 */
	private static GameTexturesManager defInstance;
	
	public static GameTexturesManager getDefInstance()
	{
		return defInstance;
	}
	
	public static TextureRegionLibrary getDefLibrary()
	{
		// Throws NullPointerException if called before any manager has been constructed.
		return defInstance.getLibrary();
	}
	
	public GameTexturesManager(PuzzleGameActivity game)
	{
		this.game = game;
		// 50 is only the starting capacity; the keys themselves run up to 802.
		library = new TextureRegionLibrary(50);
		loadIcons();
		loadPuzzleLandImgs();
		// Set last, so the default instance is published only after both atlases and their regions
		// are registered.
		defInstance = this;
	}
	
	private void loadIcons()
	{
		final int id = ICON_FULL; //support only one texture for common icons
		int width = 1024;
		int height = 1024;
		iconsAtlas = new BitmapTextureAtlas(width, height, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		// The region returned for the whole image at the atlas origin is kept under ICON_FULL;
		// every region below reuses this atlas's coordinates.
		library.put(id, BitmapTextureAtlasTextureRegionFactory.createFromAsset(iconsAtlas, game, "icons.png", 0, 0));
		// Uploading before the sub-regions exist is fine because the regions below only record
		// rectangles in the atlas.
		game.getEngine().getTextureManager().loadTexture(iconsAtlas);

	
		// Arguments are x, y, width, height, columns, rows; for example ICON_SOUND's 213 by 107
		// box split into 2 columns gives two frames about 106 by 107.
		library.put(ICON_SOUND, new TiledTextureRegion(iconsAtlas, 105, 127, 213, 107, 2, 1));
		library.put(ICON_MUSIC, new TiledTextureRegion(iconsAtlas, 311, 132, 202, 102, 2, 1));
		library.put(ICON_ROTATE, new TiledTextureRegion(iconsAtlas, 0, 127, 97, 205, 1, 2));
		library.put(ICON_CONFIG, new TiledTextureRegion(iconsAtlas, 117, 376, 213, 107, 2, 1));
		library.put(ICON_EXTRAS, new TiledTextureRegion(iconsAtlas, 117, 480, 213, 107, 2, 1));
		library.put(ICON_DELETE, new TiledTextureRegion(iconsAtlas, 327, 376, 213, 107, 2, 1));
		library.put(ICON_RANDOM, new TiledTextureRegion(iconsAtlas, 313, 232, 195, 102, 2, 1));
		library.put(ICON_PLAY, new TiledTextureRegion(iconsAtlas, 105, 231, 213, 107, 2, 1));
		library.put(ICON_IMPORT, new TiledTextureRegion(iconsAtlas, 0, 373, 107, 213, 1, 2));
		library.put(ICON_SCORE, new TiledTextureRegion(iconsAtlas, 327, 480, 213, 107, 2, 1));
		library.put(ICON_CREDITS, new TiledTextureRegion(iconsAtlas, 726, 600, 110, 220, 1, 2));
		library.put(ICON_SAVE, new TiledTextureRegion(iconsAtlas, 0, 0, 210, 98, 2, 1));
		// 474 pixels in 3 columns gives three frames 158 wide.
		library.put(ICON_PATHS_TILED, new TiledTextureRegion(iconsAtlas, 0, 589, 474, 159, 3, 1));
		// Spans x 214 to 532 as 3 frames of 106, which are the same rectangles ICON_LEVEL_EASY,
		// MEDIUM and HARD use below; TILED2 starting at 320 covers only the last two.
		library.put(ICON_LEVEL_TILED, new TiledTextureRegion(iconsAtlas, 214, 0, 318, 109, 3, 1));
		library.put(ICON_LEVEL_TILED2, new TiledTextureRegion(iconsAtlas, 320, 0, 212, 109, 2, 1));
		library.put(ICON_LEVEL_EASY, new TextureRegion(iconsAtlas, 214, 0, 106, 109));
		library.put(ICON_LEVEL_MEDIUM, new TextureRegion(iconsAtlas, 320, 0, 106, 109));
		library.put(ICON_LEVEL_HARD, new TextureRegion(iconsAtlas, 426, 0, 109, 109));
		library.put(ICON_PAUSED, new TextureRegion(iconsAtlas, 537, 165, 42, 45));
		// A vertical strip the full 1024 atlas height split into 5 rows, so each frame is about
		// 204 pixels tall.
		library.put(ICON_LOADING, new TiledTextureRegion(iconsAtlas, 836, 0, 188, 1024, 1 ,5));
		// A 3 by 3 grid, so each frame is about 58 by 85.
		library.put(ICON_ARROWS, new TiledTextureRegion(iconsAtlas, 177, 768, 175, 256, 3, 3));
		library.put(ICON_HOBNAIL1, new TextureRegion(iconsAtlas, 529, 0, 96, 83));
		library.put(ICON_HOBNAIL2, new TextureRegion(iconsAtlas, 628, 0, 94, 83));
		library.put(ICON_FLIPPERWAY, new TiledTextureRegion(iconsAtlas, 545, 248, 154, 247, 1, 2));
		library.put(ICON_NOBACKWAY, new TiledTextureRegion(iconsAtlas, 697, 250, 97, 245, 1, 2));
		library.put(ICON_LASTGAME, new TiledTextureRegion(iconsAtlas, 0, 748, 177, 112, 2, 1));
		library.put(ICON_BEST, new TextureRegion(iconsAtlas, 0, 917, 157, 107));
		library.put(ICON_RESTART, new TiledTextureRegion(iconsAtlas, 424, 818, 82, 170, 1, 2));
		library.put(ICON_USERMONEY, new TextureRegion(iconsAtlas, 611, 127, 124, 100));
		library.put(ICON_BUY, new TiledTextureRegion(iconsAtlas, 616, 847, 185, 154, 1, 2));
		library.put(ICON_PARTICLE_FIRE, new TextureRegion(iconsAtlas, 545, 495, 72, 72));
		library.put(ICON_PARTICLE_SMOKE, new TextureRegion(iconsAtlas, 617, 495, 32, 32));
		library.put(ICON_NEXTBACK, new TiledTextureRegion(iconsAtlas, 514, 820, 84, 167, 1, 2));
		library.put(ICON_ADS, new TiledTextureRegion(iconsAtlas, 638, 644, 88, 176, 1, 2));
		library.put(ICON_BACKBALL, new TextureRegion(iconsAtlas, 589, 17, 231, 230));
		library.put(ICON_INDIAN, new TextureRegion(iconsAtlas, 699, 504, 93, 93));
		library.put(ICON_FRAME, new TextureRegion(iconsAtlas, 476, 761, 92, 31));
		library.put(ICON_HELP, new TiledTextureRegion(iconsAtlas, 511, 605, 91, 186, 1, 2));
		// social icons are laid out in two columns, one row per icon
		int cont = 0;
		int width1 = 96;
		int height1 = 48;
		library.put(ICON_TWITTER, new TiledTextureRegion(iconsAtlas, 0, 0, width1, height1, 2, 1));
		cont++;
		library.put(ICON_FACEBOOK, new TiledTextureRegion(iconsAtlas, 0, cont*height1, width1, height1, 2, 1));
		cont = 0;
		library.put(ICON_EMAIL, new TiledTextureRegion(iconsAtlas, width1, cont*height1, width1, height1, 2, 1));
		cont++;
		library.put(ICON_SHOPPING, new TiledTextureRegion(iconsAtlas, width1, cont*height1, width1, height1, 2, 1));
		cont++;
		library.put(ICON_COMMENT, new TiledTextureRegion(iconsAtlas, width1, cont*height1, width1, height1, 2, 1));

	}

	private void loadPuzzleLandImgs()
	{
		// Mirrors loadIcons: a whole-image region at the origin, then the atlas is loaded, then
		// sub-regions are cut from it.
		final int id = PUZZLE_LAND_FULL; //support only one texture for full puzzles
		int width = 1024;
		int height = 1024;
		puzzleLandAtlas = new BitmapTextureAtlas(width, height, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		library.put(id, BitmapTextureAtlasTextureRegionFactory.createFromAsset(puzzleLandAtlas, game, "puzzlelandia.png", 0, 0));
		game.getEngine().getTextureManager().loadTexture(puzzleLandAtlas);
		
		// One column and one row make a single-frame TiledTextureRegion, which fits code expecting
		// a tiled region.
		library.put(PUZZLE_LAND_MAP, new TiledTextureRegion(puzzleLandAtlas, 0, 0, 574, 574, 1, 1));
		library.put(PUZZLE_LAND_LEVEL, new TiledTextureRegion(puzzleLandAtlas, 620, 0, 190, 180, 1, 1));
	}
	
	/**
	 * Releases only the icon and map atlases; game atlases are released through unloadGameTextures.
	 */
	public void freeResources()
	{
		// The regions stay in the library after this and still point at these atlases, which are
		// no longer loaded.
		game.getEngine().getTextureManager().unloadTexture(iconsAtlas);
		game.getEngine().getTextureManager().unloadTexture(puzzleLandAtlas);
	}
	
	public TextureRegionLibrary getLibrary()
	{
		return library;
	}
	/**
	 * Does nothing in this class.
	 */
	public void unloadMenuResources()
	{
	}
	
	/**
	 * Does nothing in this class.
	 */
	public void loadMenuResources()
	{
	}
	
	/**
	 * Allocates the game atlases and fills them from assets without loading them; loadGameAtlas
	 * does that. The regions returned for the animation images are discarded because
	 * createGameRegions cuts its own regions, while each background region is kept under its
	 * IMAGE_REPEATINGBACK key.
	 */
	protected void createGameAtlas()
	{
		int width = 1024;
		int height = 1024;
		animationsAtlas = new BitmapTextureAtlas(width, height, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(animationsAtlas, game, "animations.png", 0, 0);

		width = 1024;
		height = 1024;
		animations1Atlas = new BitmapTextureAtlas(width, height, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(animations1Atlas, game, "animations1.png", 0, 0);
		
		width = 1024;
		height= 1024;
		animations2Atlas = new BitmapTextureAtlas(width, height, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(animations2Atlas, game, "animations2.png", 0, 0);
		
		width = 1024;
		height= 1024;
		animations3Atlas = new BitmapTextureAtlas(width, height, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(animations3Atlas, game, "animations3.png", 0, 0);
		
		width = 1024;
		height= 1024;
		animations4Atlas = new BitmapTextureAtlas(width, height, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(animations4Atlas, game, "animations4.png", 0, 0);

		
		width = 512;
		height= 512;
		// Repeating options let the background tile past its own size; the first uses bilinear
		// filtering, the other three nearest.
		backAtlas = new BitmapTextureAtlas(width, height, TextureOptions.REPEATING_BILINEAR_PREMULTIPLYALPHA);
	    library.put(IMAGE_REPEATINGBACK, BitmapTextureAtlasTextureRegionFactory.createFromAsset(backAtlas, game, "background.jpg", 0, 0));

		width = 512;
		height= 512;
		backAtlas1 = new BitmapTextureAtlas(width, height, TextureOptions.REPEATING_NEAREST_PREMULTIPLYALPHA);
	    library.put(IMAGE_REPEATINGBACK1, BitmapTextureAtlasTextureRegionFactory.createFromAsset(backAtlas1, game, "background1.jpg", 0, 0));

		width = 512;
		height= 512;
		backAtlas2 = new BitmapTextureAtlas(width, height, TextureOptions.REPEATING_NEAREST_PREMULTIPLYALPHA);
	    library.put(IMAGE_REPEATINGBACK2, BitmapTextureAtlasTextureRegionFactory.createFromAsset(backAtlas2, game, "background2.jpg", 0, 0));

		width = 512;
		height= 512;
		backAtlas3 = new BitmapTextureAtlas(width, height, TextureOptions.REPEATING_NEAREST_PREMULTIPLYALPHA);
	    library.put(IMAGE_REPEATINGBACK3, BitmapTextureAtlasTextureRegionFactory.createFromAsset(backAtlas3, game, "background3.jpg", 0, 0));

		
	}
	
	/**
	 * Needs createGameAtlas to have run first, or the atlas fields are still null. The five
	 * animation atlases are loaded only when the game's aware object is a SimpleCampaignGameAware;
	 * the four backgrounds are always loaded.
	 */
	protected void loadGameAtlas()
	{
		if(game.getGameAware() instanceof SimpleCampaignGameAware)
		{
			game.getEngine().getTextureManager().loadTexture(animationsAtlas);
			game.getEngine().getTextureManager().loadTexture(animations1Atlas);
			game.getEngine().getTextureManager().loadTexture(animations2Atlas);
			game.getEngine().getTextureManager().loadTexture(animations3Atlas);
			game.getEngine().getTextureManager().loadTexture(animations4Atlas);
		}
		game.getEngine().getTextureManager().loadTexture(backAtlas);
		game.getEngine().getTextureManager().loadTexture(backAtlas1);
		game.getEngine().getTextureManager().loadTexture(backAtlas2);
		game.getEngine().getTextureManager().loadTexture(backAtlas3);
	}

	/**
	 * Unloads all nine game atlases whatever loadGameAtlas loaded, and leaves the regions
	 * registered so a later loadGameAtlas can reuse them.
	 */
	protected void unloadGameAtlas()
	{
		game.getEngine().getTextureManager().unloadTexture(animationsAtlas);
		game.getEngine().getTextureManager().unloadTexture(animations1Atlas);
		game.getEngine().getTextureManager().unloadTexture(animations2Atlas);
		game.getEngine().getTextureManager().unloadTexture(animations3Atlas);
		game.getEngine().getTextureManager().unloadTexture(animations4Atlas);
		game.getEngine().getTextureManager().unloadTexture(backAtlas);
		game.getEngine().getTextureManager().unloadTexture(backAtlas1);
		game.getEngine().getTextureManager().unloadTexture(backAtlas2);
		game.getEngine().getTextureManager().unloadTexture(backAtlas3);
	}
	
	/**
	 * Reads the atlas fields, so it has to follow createGameAtlas. ANIMATION_LEGSTRANS, for
	 * example, fills its whole 1024 atlas as 3 by 4 frames of about 341 by 256.
	 */
	protected void createGameRegions()
	{

		library.put(ANIMATION_CHAIN, new TiledTextureRegion(animationsAtlas, 0, 0, 375, 820, 3, 5));
		library.put(ANIMATION_FLAME, new TiledTextureRegion(animationsAtlas, 373, 0, 375, 326, 3, 2));
		library.put(ANIMATION_FLAMEOFF, new TiledTextureRegion(animationsAtlas, 0, 830, 366, 194, 6, 1));
		library.put(ANIMATION_TNT, new TiledTextureRegion(animationsAtlas, 865, 56, 120, 120, 1, 2));
		library.put(ANIMATION_EFFECT, new TiledTextureRegion(animations1Atlas, 0, 0, 800, 602, 4, 3));
		library.put(ANIMATION_RAY, new TiledTextureRegion(animations1Atlas, 0, 619, 555, 48, 3, 1));
		library.put(ANIMATION_RAYLIGHT, new TextureRegion(animations1Atlas, 646, 602, 299, 304));
		library.put(ANIMATION_APPEAR, new TiledTextureRegion(animations2Atlas, 0, 336, 583, 516, 3, 3));
		library.put(ANIMATION_APPLYEFFECT, new TiledTextureRegion(animations2Atlas, 551, 0, 472, 311, 3, 2));
		library.put(ANIMATION_FREEZE, new TiledTextureRegion(animations2Atlas, 706, 302, 306, 465, 1, 3));
		library.put(ANIMATION_CANCEL, new TextureRegion(animations2Atlas, 603, 353, 55, 55));
		library.put(ANIMATION_LIGHT, new TiledTextureRegion(animations2Atlas, 0, 0, 471, 301, 3, 2));
		library.put(ANIMATION_LEGSTRANS, new TiledTextureRegion(animations3Atlas, 0, 0, 1024, 1024, 3, 4));
		library.put(ANIMATION_LEGSWALK, new TiledTextureRegion(animations4Atlas, 0, 0, 1024, 512, 3, 2));

	}
	
	
	/**
	 * Tells loadGameTextures that the atlases and regions already exist, so later calls only load
	 * them again.
	 */
	private boolean gameLoadedOnce = false;
	
	/**
	 * Creates the atlases and regions without loading them; a later loadGameTextures then sees the
	 * flag and only loads. Calling this again makes new atlases and replaces the library entries.
	 */
	public void loadGameTexturesBasic()
	{
		gameLoadedOnce = true;
		createGameAtlas();
		createGameRegions();
	}
	
	/**
	 * First call: sets the flag, creates the atlases, loads them, then cuts the regions. Each
	 * later call, such as after unloadGameTextures, only runs loadGameAtlas on the atlases kept in
	 * the fields.
	 */
	public void loadGameTextures() 
	{
		if(gameLoadedOnce)
		{
			loadGameAtlas();
		}
		else
		{
			gameLoadedOnce = true;
			createGameAtlas();
			loadGameAtlas();
			createGameRegions();
		}
	}
	
	/**
	 * Keeps gameLoadedOnce set, so the next loadGameTextures reloads the same atlases instead of
	 * creating new ones.
	 */
	public void unloadGameTextures()
	{
		unloadGameAtlas();
	}

}
