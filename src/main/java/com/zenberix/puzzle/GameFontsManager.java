/*
 * Builds every text font the game draws with and registers each one under an integer key in a
 * shared FontLibrary. The constructor runs createFonts, which repeats one pattern per font: make a
 * texture atlas, make a font on it, load the atlas into the engine's texture manager, load the
 * font into its font manager, store the font under its constant and remember the atlas.
 * freeResources later unloads those remembered atlases. Some faces come from string resources, and
 * an inner font class draws an offset outline behind each glyph.
 */
package com.zenberix.puzzle;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.font.FontLibrary;
import org.anddev.andengine.opengl.font.StrokeFont;
import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.ui.activity.BaseGameActivity;

/**
 * Fonts manager
 * 
 */
public class GameFontsManager {

	/**
	 * Keys into the font library; createFonts stores exactly one font under each of these ten
	 * values.
	 */
	public static final int FONT_DEFAULT_10_WHITE = 0;
	public static final int FONT_DEFAULT_16_WHITE = 1;
	public static final int FONT_DEFAULT_24_WHITE = 2;
	public static final int FONT_DEFAULT_16_SELECTABLE = 3;
	public static final int FONT_DEFAULT_24_SELECTABLE = 4;
	public static final int FONT_SCORE_WHITE = 5;
	public static final int FONT_NUMBERS = 6;
	public static final int FONT_NUMBERS1 = 7;
	public static final int FONT_NUMBERS2 = 8;
	public static final int FONT_TITLE = 9;
	
	/**
	 * Set to the most recently constructed manager, only after all its fonts are loaded, so it is
	 * null until the first constructor finishes.
	 */
	private static GameFontsManager defInstance;
	
	private BaseGameActivity game;

	private FontLibrary library;
	
	/**
	 * Every atlas created in createFonts, in creation order, kept so freeResources can unload
	 * them.
	 */
	private List<BitmapTextureAtlas> atlas = new ArrayList<BitmapTextureAtlas>();
	
	public static GameFontsManager getDefInstance(){
		return defInstance;
	}

	/**
	 * Calls through defInstance, so it throws a NullPointerException if no manager has been
	 * constructed yet.
	 */
	public static FontLibrary getDefLibrary(){
		return defInstance.getLibrary();
	}
	
	public GameFontsManager(BaseGameActivity game) {
		this.game = game;
		
		// The library must exist before createFonts runs, because each font is put into it as soon
		// as it is loaded.
		this.library = new FontLibrary(50);

		createFonts();
		
		defInstance = this;
	}
	
	void createFonts() {
		// All fonts use premultiplied-alpha bilinear atlases; larger point sizes get larger
		// atlases (512x512 for the 28, 32 and 64 point fonts, 128x128 for the 10 point one).
		BitmapTextureAtlas fontAtlas = new BitmapTextureAtlas(256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		Font font = new Font(fontAtlas, Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC), 24, true, 0xFFFFFFFF);
		
		game.getEngine().getTextureManager().loadTextures(fontAtlas);
		game.getEngine().getFontManager().loadFont(font);
		
		this.library.put(FONT_DEFAULT_24_WHITE, font);
		
		atlas.add(fontAtlas);
		
		fontAtlas = new BitmapTextureAtlas(128, 128, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		font = new Font(fontAtlas, Typeface.create(Typeface.DEFAULT, Typeface.NORMAL), 10, true, 0xFFFFFFFF);
		
		game.getEngine().getTextureManager().loadTextures(fontAtlas);
		game.getEngine().getFontManager().loadFont(font);
		
		this.library.put(FONT_DEFAULT_10_WHITE, font);
		
		atlas.add(fontAtlas);
		
		fontAtlas = new BitmapTextureAtlas(256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		font = new Font(fontAtlas, Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC), 16, true, 0xFFFFFFFF);
		
		game.getEngine().getTextureManager().loadTextures(fontAtlas);
		game.getEngine().getFontManager().loadFont(font);
		
		this.library.put(FONT_DEFAULT_16_WHITE, font);
		
		atlas.add(fontAtlas);
		
		fontAtlas = new BitmapTextureAtlas(256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		// The two selectable fonts differ from the white ones only in colour: RGB 255,255,150, a
		// pale yellow.
		font = new Font(fontAtlas, Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC), 24, true, Color.rgb(255, 255, 150));
		
		game.getEngine().getTextureManager().loadTextures(fontAtlas);
		game.getEngine().getFontManager().loadFont(font);
		
		this.library.put(FONT_DEFAULT_24_SELECTABLE, font);
		
		atlas.add(fontAtlas);		

		fontAtlas = new BitmapTextureAtlas(256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		font = new Font(fontAtlas, Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC), 16, true, Color.rgb(255, 255, 150));
		
		game.getEngine().getTextureManager().loadTextures(fontAtlas);
		game.getEngine().getFontManager().loadFont(font);
		
		this.library.put(FONT_DEFAULT_16_SELECTABLE, font);
		
		atlas.add(fontAtlas);		
		
		fontAtlas = new BitmapTextureAtlas(512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		// When the font_score resource is exactly "default", a built-in bold italic StrokeFont at
		// 28 points is used; otherwise the resource names a file loaded from the asset path "fnt/"
		// plus that name, drawn by OutStrokeFont at 32 points.
		if(game.getResources().getString(R.string.font_score).equals("default"))
			font = new StrokeFont(fontAtlas, Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC), 28, true, 0xFFFFFFFF, 2, 0xFF000000);
		else
			font = new OutStrokeFont(fontAtlas, Typeface.createFromAsset(game.getAssets(), "fnt/"+game.getResources().getString(R.string.font_score)), 32, true, 0xFFFFFFFF, 2, 0xFF000000);
		
		game.getEngine().getTextureManager().loadTextures(fontAtlas);
		game.getEngine().getFontManager().loadFont(font);
		
		this.library.put(FONT_SCORE_WHITE, font);
		
		atlas.add(fontAtlas);		
		
		fontAtlas = new BitmapTextureAtlas(512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		// The title, numbers and numbers1 fonts all read font_title, differing only in size (64,
		// 36, 24), so one resource switches all three faces.
		if(game.getResources().getString(R.string.font_title).equals("default"))
			font = new Font(fontAtlas, Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC), 64, true, 0xFFFFFFFF);
		else
			font = new Font(fontAtlas, Typeface.createFromAsset(game.getAssets(), "fnt/"+game.getResources().getString(R.string.font_title)), 64, true, 0xFFFFFFFF);
		
		game.getEngine().getTextureManager().loadTextures(fontAtlas);
		game.getEngine().getFontManager().loadFont(font);
		
		this.library.put(FONT_TITLE, font);
		
		atlas.add(fontAtlas);		
		
		fontAtlas = new BitmapTextureAtlas(256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		if(game.getResources().getString(R.string.font_title).equals("default"))
			font = new Font(fontAtlas, Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC), 36, true, 0xFFFFFFFF);
		else
			font = new Font(fontAtlas, Typeface.createFromAsset(game.getAssets(), "fnt/"+game.getResources().getString(R.string.font_title)), 36, true, 0xFFFFFFFF);
		
		game.getEngine().getTextureManager().loadTextures(fontAtlas);
		game.getEngine().getFontManager().loadFont(font);
		
		this.library.put(FONT_NUMBERS, font);
		
		atlas.add(fontAtlas);		
		
		fontAtlas = new BitmapTextureAtlas(256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		if(game.getResources().getString(R.string.font_title).equals("default"))
			font = new Font(fontAtlas, Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC), 24, true, 0xFFFFFFFF);
		else
			font = new Font(fontAtlas, Typeface.createFromAsset(game.getAssets(), "fnt/"+game.getResources().getString(R.string.font_title)), 24, true, 0xFFFFFFFF);
		
		game.getEngine().getTextureManager().loadTextures(fontAtlas);
		game.getEngine().getFontManager().loadFont(font);
		
		this.library.put(FONT_NUMBERS1, font);
		
		atlas.add(fontAtlas);		
		
		fontAtlas = new BitmapTextureAtlas(256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		// Same size as FONT_NUMBERS1, but adds a 2-pixel black outline through StrokeFont or
		// OutStrokeFont.
		if(game.getResources().getString(R.string.font_title).equals("default"))
			font = new StrokeFont(fontAtlas, Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC), 24, true, 0xFFFFFFFF, 2, 0xFF000000);
		else
			font = new OutStrokeFont(fontAtlas, Typeface.createFromAsset(game.getAssets(), "fnt/"+game.getResources().getString(R.string.font_title)), 24, true, 0xFFFFFFFF, 2, 0xFF000000);
		
		game.getEngine().getTextureManager().loadTextures(fontAtlas);
		game.getEngine().getFontManager().loadFont(font);
		
		this.library.put(FONT_NUMBERS2, font);
		
		atlas.add(fontAtlas);		
	}

	/**
	 * Only the texture atlases are unloaded.
	 */
	public void freeResources() {
		for(BitmapTextureAtlas atl: atlas)
			this.game.getEngine().getTextureManager().unloadTexture(atl);
	}	
	
	public FontLibrary getLibrary() {
		return library;
	}

	/**
	 * A Font that paints a black outline copy of each glyph, shifted one pixel right and down,
	 * underneath the normal fill.
	 */
	private class OutStrokeFont extends Font{

	    private Paint mStrokePaint;
	    private Float strokWidth;
	    public OutStrokeFont(ITexture pTexture, Typeface pTypeface,
	            float pSize, boolean pAntiAlias, int pColor,float pStrokeWidth,
	            int pStrokeColor) {
	        super(pTexture, pTypeface, pSize, pAntiAlias, pColor);
	        strokWidth=pStrokeWidth;
	        mStrokePaint = new Paint();
	        mStrokePaint.setTypeface(pTypeface);
	        mStrokePaint.setStyle(Paint.Style.STROKE);
	        // A stroke is centred on the glyph outline, so doubling the width makes it extend
	        // pStrokeWidth pixels beyond the outline; with 2 passed in, the paint width is 4.
	        mStrokePaint.setStrokeWidth(2*pStrokeWidth);
	        mStrokePaint.setColor(pStrokeColor);
	        mStrokePaint.setTextSize(pSize);
	        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);

	        mStrokePaint.setAntiAlias(pAntiAlias);
	    }
	    
	  
	   
	    @Override
	    public int getLineHeight() {
	        // Two extra pixels make room for the outline pass, which is drawn up to two pixels
	        // lower than the default baseline.
	        return super.getLineHeight() +2;
	    }
	    @Override
	    protected void drawCharacterString(String pCharacterAsString) {
	        // The ascent is negative, so -ascent places the baseline where the glyph top lands
	        // near y=0. The stroke pass goes first so the fill drawn next covers it; with a stroke
	        // width of 2, the stroke is at x=3, baseline+2 and the fill at x=2, baseline+1.
	        mCanvas.drawText(pCharacterAsString, 0 +strokWidth + 1, -this.mFontMetrics.ascent+2, mStrokePaint);
	        mCanvas.drawText(pCharacterAsString, 0 +strokWidth, -this.mFontMetrics.ascent +1, mPaint);
	    }
	   
	}
	
}
