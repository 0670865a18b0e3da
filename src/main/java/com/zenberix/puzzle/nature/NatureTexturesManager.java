/*
 * Loads several image assets and three gradients drawn in code into texture atlases, then records
 * rectangular regions of them in the inherited library under the integer ids declared at the top.
 * All loading happens during construction: loadMenuBackground, which calls createGradients part
 * way through, runs first, then loadHintsAndHelp. Other code looks regions up by these ids.
 * freeResources unloads every atlas held in this class's fields and then hands over to the base
 * class.
 */
package com.zenberix.puzzle.nature;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;

import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.activity.PuzzleGameActivity;

import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.EmptyBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.decorator.FillBitmapTextureAtlasSourceDecorator;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.decorator.shape.RectangleBitmapTextureAtlasSourceDecoratorShape;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class NatureTexturesManager extends GameTexturesManager {
	/**
	 * Ids start at 200 and rise by one with no gaps up to NEW. Each one is the key for a single
	 * region in the inherited library.
	 */
	public static final int MENU_BG = 200;
	public static final int MENU_WATER = 201;
	public static final int MENU_WAVES = 202;
	public static final int MENU_CLOUD1 = 203;
	public static final int MENU_CLOUD2 = 204;
	public static final int MENU_CLOUD3 = 205;
	public static final int MENU_BRANCH1 = 206;
	public static final int MENU_BRANCH2 = 207;
	public static final int MENU_BRANCH3A = 208;
	public static final int MENU_BRANCH3B = 209;
	public static final int MENU_HEADPIECE = 210;
	public static final int MENU_HEADPIECE1 = 211;
	public static final int MENU_SKY = 212;
	public static final int MENU_MAINMENU = 213;
	public static final int MENU_MAINPANEL = 214;
	public static final int MENU_LAWN = 215;
	public static final int MENU_LEVEL = 216;
	
	public static final int MENU_ACHIEVEMENT = 217;
	
	public static final int HELP_1 = 218;
	public static final int HELP_2 = 219;
	public static final int HELP_3 = 220;
	public static final int HELP_4 = 221;
	public static final int HELP_5 = 222;
	
	public static final int HINT_1 = 223;
	public static final int HINT_2 = 224;
	public static final int HINT_3 = 225;
	public static final int HINT_4 = 226;
	public static final int HINT_5 = 227;
	public static final int HINT_6 = 228;
	public static final int HINT_7 = 229;
	public static final int HINT_8 = 230;
	public static final int HINT_9 = 231;
	public static final int HINT_10 = 232;
	public static final int HINT_11 = 233;
	public static final int HINT_12 = 234;
	
	/**
	 * LEVELHINT_BASE is 235. The level hint ids below run in groups named by their first number,
	 * with four per group except groups 4 and 7, which have six. They end at LEVELHINT_8_1_2 = 235
	 * + 35 = 270.
	 */
	public static final int LEVELHINT_BASE = 235;
	
	public static final int LEVELHINT_1_0_1 = LEVELHINT_BASE;
	public static final int LEVELHINT_1_0_2 = LEVELHINT_1_0_1 + 1;
	public static final int LEVELHINT_1_1_1 = LEVELHINT_1_0_1 + 2;
	public static final int LEVELHINT_1_1_2 = LEVELHINT_1_0_1 + 3;

	public static final int LEVELHINT_2_0_1 = LEVELHINT_1_0_1 + 4;
	public static final int LEVELHINT_2_0_2 = LEVELHINT_1_0_1 + 5;
	public static final int LEVELHINT_2_1_1 = LEVELHINT_1_0_1 + 6;
	public static final int LEVELHINT_2_1_2 = LEVELHINT_1_0_1 + 7;
	
	public static final int LEVELHINT_3_0_1 = LEVELHINT_1_0_1 + 8;
	public static final int LEVELHINT_3_0_2 = LEVELHINT_1_0_1 + 9;
	public static final int LEVELHINT_3_1_1 = LEVELHINT_1_0_1 + 10;
	public static final int LEVELHINT_3_1_2 = LEVELHINT_1_0_1 + 11;
	
	public static final int LEVELHINT_4_0_1 = LEVELHINT_1_0_1 + 12;
	public static final int LEVELHINT_4_0_2 = LEVELHINT_1_0_1 + 13;
	public static final int LEVELHINT_4_1_1 = LEVELHINT_1_0_1 + 14;
	public static final int LEVELHINT_4_1_2 = LEVELHINT_1_0_1 + 15;
	public static final int LEVELHINT_4_2_1 = LEVELHINT_1_0_1 + 16;
	public static final int LEVELHINT_4_2_2 = LEVELHINT_1_0_1 + 17;
	
	public static final int LEVELHINT_5_0_1 = LEVELHINT_1_0_1 + 18;
	public static final int LEVELHINT_5_0_2 = LEVELHINT_1_0_1 + 19;
	public static final int LEVELHINT_5_1_1 = LEVELHINT_1_0_1 + 20;
	public static final int LEVELHINT_5_1_2 = LEVELHINT_1_0_1 + 21;
	
	public static final int LEVELHINT_6_0_1 = LEVELHINT_1_0_1 + 22;
	public static final int LEVELHINT_6_0_2 = LEVELHINT_1_0_1 + 23;
	public static final int LEVELHINT_6_1_1 = LEVELHINT_1_0_1 + 24;
	public static final int LEVELHINT_6_1_2 = LEVELHINT_1_0_1 + 25;
	
	public static final int LEVELHINT_7_0_1 = LEVELHINT_1_0_1 + 26;
	public static final int LEVELHINT_7_0_2 = LEVELHINT_1_0_1 + 27;
	public static final int LEVELHINT_7_1_1 = LEVELHINT_1_0_1 + 28;
	public static final int LEVELHINT_7_1_2 = LEVELHINT_1_0_1 + 29;
	public static final int LEVELHINT_7_2_1 = LEVELHINT_1_0_1 + 30;
	public static final int LEVELHINT_7_2_2 = LEVELHINT_1_0_1 + 31;
	
	public static final int LEVELHINT_8_0_1 = LEVELHINT_1_0_1 + 32;
	public static final int LEVELHINT_8_0_2 = LEVELHINT_1_0_1 + 33;
	public static final int LEVELHINT_8_1_1 = LEVELHINT_1_0_1 + 34;
	public static final int LEVELHINT_8_1_2 = LEVELHINT_1_0_1 + 35;
	
	/**
	 * These ids continue directly after the level hints, as 271 to 282. So the 48-step loop in
	 * loadHintsAndHelp that starts at LEVELHINT_BASE fills them too: MINIHINT_1_0 is step 36,
	 * which is column 4, row 4, pixel origin (512, 512) of levelhints.jpg.
	 */
	public static final int MINIHINT_1_0 = LEVELHINT_8_1_2 + 1;
	public static final int MINIHINT_2_0 = LEVELHINT_8_1_2 + 2;
	public static final int MINIHINT_3_0 = LEVELHINT_8_1_2 + 3;
	public static final int MINIHINT_4_0 = LEVELHINT_8_1_2 + 4;
	public static final int MINIHINT_5_0 = LEVELHINT_8_1_2 + 5;
	public static final int MINIHINT_6_0 = LEVELHINT_8_1_2 + 6;
	public static final int MINIHINT_7_0 = LEVELHINT_8_1_2 + 7;
	public static final int MINIHINT_8_0 = LEVELHINT_8_1_2 + 8;
	public static final int MINIHINT_9_0 = LEVELHINT_8_1_2 + 9;
	public static final int MINIHINT_10_0 = LEVELHINT_8_1_2 + 10;
	public static final int MINIHINT_11_0 = LEVELHINT_8_1_2 + 11;
	public static final int MINIHINT_12_0 = LEVELHINT_8_1_2 + 12;
	
	/**
	 * ACHIEVE_1 to ACHIEVE_13 are 283 to 295, which makes ACHIVEMENTS_BACKGROUND 296 and NEW 297.
	 */
	public static final int ACHIEVE_1 = MINIHINT_12_0 + 1;
	public static final int ACHIEVE_2 = MINIHINT_12_0 + 2;
	public static final int ACHIEVE_3 = MINIHINT_12_0 + 3;
	public static final int ACHIEVE_4 = MINIHINT_12_0 + 4;
	public static final int ACHIEVE_5 = MINIHINT_12_0 + 5;
	public static final int ACHIEVE_6 = MINIHINT_12_0 + 6;
	public static final int ACHIEVE_7 = MINIHINT_12_0 + 7;
	public static final int ACHIEVE_8 = MINIHINT_12_0 + 8;
	public static final int ACHIEVE_9 = MINIHINT_12_0 + 9;
	public static final int ACHIEVE_10 = MINIHINT_12_0 + 10;
	public static final int ACHIEVE_11 = MINIHINT_12_0 + 11;
	public static final int ACHIEVE_12 = MINIHINT_12_0 + 12;
	public static final int ACHIEVE_13 = MINIHINT_12_0 + 13;
	
	public static final int ACHIVEMENTS_BACKGROUND = ACHIEVE_13 + 1;
	
	public static final int NEW = ACHIVEMENTS_BACKGROUND + 1;

	/**
	 * Each atlas is kept in a field so that freeResources can unload it. The constructor assigns
	 * every one of them, gradientsAtlas included, through createGradients.
	 */
	private BitmapTextureAtlas menuAtlas;
	private BitmapTextureAtlas helpAtlas;
	private BitmapTextureAtlas hintsAtlas;
	private BitmapTextureAtlas levelHintAtlas;
	
	private BitmapTextureAtlas gradientsAtlas;
	
	private BitmapTextureAtlas achievement1Atlas;
	private BitmapTextureAtlas achievement2Atlas;
	
	private BitmapTextureAtlas newAtlas;
	
	/**
	 * Both loaders rely on the inherited game and library fields. Menu textures, gradients
	 * included, are loaded before the help, hint, level-hint, badge and achievement textures.
	 */
	public NatureTexturesManager(PuzzleGameActivity game) {
		super(game);
		loadMenuBackground();
		loadHintsAndHelp();
	}
	
	/**
	 * Fills one 1024x1024 atlas with three generated gradients instead of image assets. They are
	 * packed so that their outer edges meet the atlas edges exactly.
	 */
	private void createGradients() {
		gradientsAtlas = new BitmapTextureAtlas(1024, 1024, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		IBitmapTextureAtlasSource gradientOne = new EmptyBitmapTextureAtlasSource(1024, 449);
		FillBitmapTextureAtlasSourceDecorator gradientOneDecorator = new FillBitmapTextureAtlasSourceDecorator(gradientOne, new RectangleBitmapTextureAtlasSourceDecoratorShape(), Color.WHITE);
		// When a shader is set, it replaces the plain WHITE fill colour. The gradient runs from
		// y=449 (white) to y=0 (the blue), so the region is blue at the top and fades to white at
		// its bottom edge. CLAMP keeps the end colours beyond those points.
		gradientOneDecorator.getPaint().setShader(new LinearGradient(0, 449, 0, 0, Color.WHITE, Color.rgb(5, 147, 229), Shader.TileMode.CLAMP));
		gradientsAtlas.addTextureAtlasSource(gradientOneDecorator, 0, 0);
		// The region's rectangle must match the position and size passed to addTextureAtlasSource,
		// otherwise it would sample the wrong pixels.
		this.library.put(MENU_SKY, new TextureRegion(gradientsAtlas, 0, 0, 1024, 449));
		game.getEngine().getTextureManager().loadTexture(gradientsAtlas);
		
		// This source is placed directly below the first, at y=449. Since 449 + 575 = 1024, it
		// takes the atlas's entire remaining height.
		IBitmapTextureAtlasSource gradientTwo = new EmptyBitmapTextureAtlasSource(230, 575);
		FillBitmapTextureAtlasSourceDecorator gradientTwoDecorator = new FillBitmapTextureAtlasSourceDecorator(gradientTwo, new RectangleBitmapTextureAtlasSourceDecoratorShape(), Color.WHITE);
		// Three stops at alpha 128, so the panel stays half transparent. The positions array is
		// null, so the stops are spread evenly: white at y=0, green at the middle, black at y=575.
		int colors[] = new int[] {Color.argb(128, 255, 255, 255), Color.argb(128, 3, 90, 38), Color.argb(128, 0, 0, 0)};
		gradientTwoDecorator.getPaint().setShader(new LinearGradient(0, 0, 0, 575, colors, null, Shader.TileMode.CLAMP));
		gradientsAtlas.addTextureAtlasSource(gradientTwoDecorator, 0, 449);
		this.library.put(MENU_MAINPANEL, new TextureRegion(gradientsAtlas, 0, 449, 230, 575));
		game.getEngine().getTextureManager().loadTexture(gradientsAtlas);
		
		// This source sits to the right of the second one, at x=230. Since 230 + 794 = 1024, it
		// uses the remaining width, and it covers y 449 to 549.
		IBitmapTextureAtlasSource gradientThree = new EmptyBitmapTextureAtlasSource(794, 100);
		FillBitmapTextureAtlasSourceDecorator gradientThreeDecorator = new FillBitmapTextureAtlasSourceDecorator(gradientThree, new RectangleBitmapTextureAtlasSourceDecoratorShape(), Color.WHITE);
		// The stops are evenly spaced at 0, 50 and 100. The result is opaque black down to y=50,
		// then a fade to fully transparent black at y=100.
		int colortable[] = new int[] {Color.argb(255, 0, 0, 0), Color.argb(255, 0, 0, 0), Color.argb(0, 0, 0, 0)};
		gradientThreeDecorator.getPaint().setShader(new LinearGradient(0, 0, 0, 100, colortable, null, Shader.TileMode.CLAMP));
		gradientsAtlas.addTextureAtlasSource(gradientThreeDecorator, 230, 449);
		this.library.put(MENU_ACHIEVEMENT, new TextureRegion(gradientsAtlas, 230, 449, 794, 100));
	}
	
	/**
	 * Draws each image at its atlas origin, then cuts regions out of it by fixed pixel rectangles.
	 * Every rectangle must therefore match the layout of its image file.
	 */
	private void loadHintsAndHelp() {
		helpAtlas = new BitmapTextureAtlas(1024, 1024, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		// The region returned here is not kept; only the pixels placed at (0,0) are needed, and
		// the regions below are cut by hand.
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(helpAtlas, game, "help.png", 0, 0);
		game.getEngine().getTextureManager().loadTexture(helpAtlas);
		// Help panels are 333x252 cells in columns starting at x 0, 345 and 685 and rows starting
		// at y 0 and 254. Five cells are used.
		this.library.put(HELP_1, new TextureRegion(helpAtlas, 0, 0, 333, 252));
		this.library.put(HELP_2, new TextureRegion(helpAtlas, 345, 0, 333, 252));
		this.library.put(HELP_3, new TextureRegion(helpAtlas, 685, 0, 333, 252));
		this.library.put(HELP_4, new TextureRegion(helpAtlas, 0, 254, 333, 252));
		this.library.put(HELP_5, new TextureRegion(helpAtlas, 345, 254, 333, 252));
		
		hintsAtlas = new BitmapTextureAtlas(1024, 1024, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(hintsAtlas, game, "hints.png", 0, 0);
		game.getEngine().getTextureManager().loadTexture(hintsAtlas);
		this.library.put(HINT_1, new TextureRegion(hintsAtlas, 0, 0, 344, 252));
		this.library.put(HINT_2, new TextureRegion(hintsAtlas, 345, 0, 333, 252));
		this.library.put(HINT_4, new TextureRegion(iconsAtlas, 117, 480, 107, 107));
		this.library.put(HINT_5, new TextureRegion(hintsAtlas, 685, 0, 333, 252));
		this.library.put(HINT_6, new TextureRegion(hintsAtlas, 0, 244, 333, 252));
		this.library.put(HINT_7, new TextureRegion(hintsAtlas, 345, 244, 333, 252));
		this.library.put(HINT_8, new TextureRegion(hintsAtlas, 685, 244, 333, 252));
		this.library.put(HINT_9, new TextureRegion(hintsAtlas, 0, 496, 333, 252));
		this.library.put(HINT_10, new TextureRegion(hintsAtlas, 345, 496, 333, 252));
		this.library.put(HINT_11, new TextureRegion(hintsAtlas, 685, 496, 333, 252));
		this.library.put(HINT_12, new TextureRegion(hintsAtlas, 0, 744, 333, 252));
		
		levelHintAtlas = new BitmapTextureAtlas(1024, 1024, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(levelHintAtlas, game, "levelhints.jpg", 0, 0);
		game.getEngine().getTextureManager().loadTexture(levelHintAtlas);
		// 48 level hints of 128x128, eight per row
		int dstx = 0;
		int dsty = 0;
		int rid = LEVELHINT_BASE;
		// Walks a row-major grid: rid rises by one per step, while dstx wraps to 0 after 8 and
		// then dsty increases. For example, step 9 gives rid 244 at column 1, row 1, pixel (128,
		// 128). Six rows of 128 cover y 0 to 768.
		for (int i=0; i<48; i++) {
			this.library.put(rid, new TextureRegion(levelHintAtlas, dstx * 128, dsty * 128, 128, 128));
			rid++;
			dstx ++;
			if (dstx >= 8) {
				dstx = 0; 
				dsty++;
			}
		}

		// A 128x128 atlas holds the single badge image. Here the region returned by
		// createFromAsset is stored directly, so its size comes from the image itself and not from
		// a hand-set rectangle.
		newAtlas = new BitmapTextureAtlas(128, 128, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		this.library.put(NEW, BitmapTextureAtlasTextureRegionFactory.createFromAsset(newAtlas, game, "new.png", 0, 0));
		game.getEngine().getTextureManager().loadTexture(newAtlas);
		
		achievement1Atlas = new BitmapTextureAtlas(1024, 1024, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(achievement1Atlas, game, "achievement1.png", 0, 0);
		game.getEngine().getTextureManager().loadTexture(achievement1Atlas);
		
		achievement2Atlas = new BitmapTextureAtlas(1024, 1024, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(achievement2Atlas, game, "achievement2.png", 0, 0);
		game.getEngine().getTextureManager().loadTexture(achievement2Atlas);
		
		// Each region is a 512x256 cell split into two 256x256 tiles side by side.
		// achievement1Atlas holds a grid of 2 columns by 4 rows, giving ACHIEVE_1 to ACHIEVE_8.
		// achievement2Atlas holds the remaining five, in rows 0 to 2.
		this.library.put(ACHIEVE_1, new TiledTextureRegion(achievement1Atlas,  0,  0, 512, 256, 2, 1));
		this.library.put(ACHIEVE_2, new TiledTextureRegion(achievement1Atlas,  512,  0, 512, 256, 2, 1));
		this.library.put(ACHIEVE_3, new TiledTextureRegion(achievement1Atlas,  0,  256, 512, 256, 2, 1));
		this.library.put(ACHIEVE_4, new TiledTextureRegion(achievement1Atlas,  512,  256, 512, 256, 2, 1));
		this.library.put(ACHIEVE_5, new TiledTextureRegion(achievement1Atlas,  0,  512, 512, 256, 2, 1));
		this.library.put(ACHIEVE_6, new TiledTextureRegion(achievement1Atlas,  512,  512, 512, 256, 2, 1));
		this.library.put(ACHIEVE_7, new TiledTextureRegion(achievement1Atlas,  0,  768, 512, 256, 2, 1));
		this.library.put(ACHIEVE_8, new TiledTextureRegion(achievement1Atlas,  512,  768, 512, 256, 2, 1));
		this.library.put(ACHIEVE_9, new TiledTextureRegion(achievement2Atlas,  0,  0, 512, 256, 2, 1));
		this.library.put(ACHIEVE_10, new TiledTextureRegion(achievement2Atlas,  512,  0, 512, 256, 2, 1));
		this.library.put(ACHIEVE_11, new TiledTextureRegion(achievement2Atlas,  0,  256, 512, 256, 2, 1));
		this.library.put(ACHIEVE_12, new TiledTextureRegion(achievement2Atlas,  512,  256, 512, 256, 2, 1));
		this.library.put(ACHIEVE_13, new TiledTextureRegion(achievement2Atlas,  0,  512, 512, 256, 2, 1));
	}
	
	/**
	 * Every menu region comes from the single nature.png image at fixed rectangles, so these
	 * coordinates are tied to that image's layout.
	 */
	private void loadMenuBackground() {
		menuAtlas = new BitmapTextureAtlas(1024, 1024, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(menuAtlas, game, "nature.png", 0, 0);
		game.getEngine().getTextureManager().loadTexture(menuAtlas);
		library.put(MENU_BG, new TextureRegion(menuAtlas, 0, 0, 1024, 443));
		library.put(MENU_LAWN, new TextureRegion(menuAtlas, 0, 452, 1024, 89));
		library.put(MENU_WATER, new TextureRegion(menuAtlas, 0, 566, 303, 141));
		// One 306x449 strip split into 1 column and 3 rows, so its frames are stacked vertically.
		library.put(MENU_WAVES, new TiledTextureRegion(menuAtlas, 360, 573, 306, 449, 1, 3));
		
		// createGradients fills its own atlas, so calling it between these puts does not shift any
		// menuAtlas coordinates.
		createGradients();
		library.put(MENU_CLOUD1, new TextureRegion(menuAtlas, 301, 617, 205, 57));
		library.put(MENU_CLOUD2, new TextureRegion(menuAtlas, 301, 677, 138, 49));
		library.put(MENU_CLOUD3, new TextureRegion(menuAtlas, 301, 725, 100, 45));
		
		library.put(MENU_BRANCH1, new TextureRegion(menuAtlas, 748, 555, 80, 173));
		library.put(MENU_BRANCH2, new TextureRegion(menuAtlas, 843, 565, 71, 98));
		library.put(MENU_BRANCH3A, new TextureRegion(menuAtlas, 740, 742, 150, 104));
		library.put(MENU_BRANCH3B, new TextureRegion(menuAtlas, 897, 738, 127, 140));
		
		library.put(MENU_HEADPIECE, new TextureRegion(menuAtlas, 968, 938, 40, 75));
		library.put(MENU_HEADPIECE1, new TextureRegion(menuAtlas, 922, 957, 21, 41));
		
		// A 300x300 block split 2 by 2 into four 150x150 tiles, starting at y=719.
		library.put(MENU_LEVEL, new TiledTextureRegion(menuAtlas, 0, 719, 300, 300, 2, 2));
	}
	
	/**
	 * Unloads all eight atlases this class created through the engine's texture manager, then
	 * calls the base class so it can release its own resources.
	 */
	@Override
	public void freeResources() {
		game.getEngine().getTextureManager().unloadTexture(menuAtlas);
		game.getEngine().getTextureManager().unloadTexture(helpAtlas);
		game.getEngine().getTextureManager().unloadTexture(hintsAtlas);
		game.getEngine().getTextureManager().unloadTexture(gradientsAtlas);
		game.getEngine().getTextureManager().unloadTexture(levelHintAtlas);
		game.getEngine().getTextureManager().unloadTexture(newAtlas);
		game.getEngine().getTextureManager().unloadTexture(achievement1Atlas);
		game.getEngine().getTextureManager().unloadTexture(achievement2Atlas);
		super.freeResources();
	}
}
