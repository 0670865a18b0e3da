/*
 * Wraps one bitmap source in a power-of-two texture atlas and a texture region at its origin, and
 * loads the atlas through the engine's texture manager on construction. The source can later be
 * swapped for another source or a Bitmap while the same atlas and region are kept. freeResources
 * unloads the atlas. An optional BiggerPath is stored only so callers can read it back.
 */
package com.zenberix.puzzle.component;

import android.graphics.Bitmap;

import com.zenberix.puzzle.path.BiggerPath;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.BitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

/**
 * Encapsulates a source and its texture atlas
 */
public class ImageWrapper
{
	private BitmapTextureAtlas    atlas;
	private BitmapTextureAtlasSource source;
	private TextureRegion         region;
	private Engine                engine;
	private BiggerPath            path;

	/**
	 * Default options, kept by the constructors that take none. The four-argument constructor with
	 * options assigns this before building the atlas so the options take effect.
	 */
	private TextureOptions textureOptions = TextureOptions.BILINEAR_PREMULTIPLYALPHA;
	
	
	/**
	 * Sets only the engine. The atlas, source and region stay null until a subclass builds them,
	 * for example via createAtlasFrom.
	 */
	protected ImageWrapper(Engine aEngine) {
		this.engine = aEngine;
	}

	public ImageWrapper( BitmapTextureAtlasSource aSource, Engine aEngine ) {
		this( aSource, (BiggerPath) null, aEngine );
	}

	public ImageWrapper( BitmapTextureAtlasSource aSource, Engine aEngine, TextureOptions textureOptions ) {
		this( aSource, (BiggerPath) null, aEngine, textureOptions );
	}

	/**
	 * The atlas size comes from aWidth and aHeight rather than from the source, so the source can
	 * be smaller than the atlas.
	 */
	public ImageWrapper( BitmapTextureAtlasSource aSource, int aWidth, int aHeight, Engine aEngine )
	{
		this(aEngine);

		createAtlasFrom( aWidth, aHeight );
		source = aSource;
		region = BitmapTextureAtlasTextureRegionFactory.createFromSource( atlas, source, 0, 0 );
		// The region is trimmed by one texel in width and height from the size given by the
		// factory.
		region.setWidth( region.getWidth() - 1 );
		region.setHeight( region.getHeight() - 1 );
		engine.getTextureManager().loadTexture( atlas );
	}
	
	public ImageWrapper( BitmapTextureAtlasSource aSource, BiggerPath path, Engine aEngine ) {
		this(aSource, path, aEngine, TextureOptions.BILINEAR_PREMULTIPLYALPHA );
	}
	
	public ImageWrapper( BitmapTextureAtlasSource aSource, BiggerPath path, Engine aEngine, TextureOptions textureOptions )
	{
		this(aEngine);
		
		this.path = path;
		this.textureOptions = textureOptions;

		createAtlasFrom( aSource.getWidth(), aSource.getHeight() );
		source = aSource;
		region = BitmapTextureAtlasTextureRegionFactory.createFromSource( atlas, source, 0, 0 );
		region.setWidth( region.getWidth() - 1 );
		region.setHeight( region.getHeight() - 1 );
		engine.getTextureManager().loadTexture( atlas );
	}

	/**
	 * Rounds each size up to the next power of two, starting at 2. For example, 300x100 gives a
	 * 512x128 atlas, and 0x0 gives 2x2. It uses the current textureOptions.
	 */
	protected void createAtlasFrom( int rwidth, int rheight )
	{
		int width = 2;
		int height = 2;
		while( width < rwidth ) {
			width *= 2;
		}
		while( height < rheight ) {
			height *= 2;
		}
		this.atlas = new BitmapTextureAtlas( width, height, textureOptions );
	}


	/**
	 * A null bitmap leaves the atlas unchanged. Otherwise this does the same as
	 * setAtlasFromBitmap(Bitmap).
	 */
	public void setAtlasFromBitmap( Bitmap bitmap, boolean updateBitmap ) {
		if( bitmap != null ) {
			setAtlasFromBitmap( bitmap );
		}
	}

	/**
	 * Replaces every source in the atlas with aSource at (0,0). The atlas size and the region are
	 * not recomputed.
	 */
	public void setAtlasSource(BitmapTextureAtlasSource aSource)
	{
		atlas.clearTextureAtlasSources();
		source = aSource;
		atlas.addTextureAtlasSource( source, 0, 0 );
	}

	public void freeResources()
	{
		// Unloads only the atlas texture. The wrapper's references are kept.
		engine.getTextureManager().unloadTexture( this.atlas );
	}
	
	/* Getters & setters */
	
	public BitmapTextureAtlas getAtlas()
	{
		return atlas;
	}

	public BitmapTextureAtlasSource getSource()
	{
		return source;
	}

	public TextureRegion getRegion()
	{
		return region;
	}

	public void setAtlasFromBitmap( Bitmap bm )
	{
		atlas.clearTextureAtlasSources();
		source = new BitmapTextureAtlasSource(bm);
		atlas.addTextureAtlasSource( source, 0, 0);
	}

	public BiggerPath getPath() {
		return path; 
	}
}
