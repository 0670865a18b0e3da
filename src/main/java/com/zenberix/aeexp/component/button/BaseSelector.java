/*
 * Base for a tiled-sprite button whose current tile shows its state, with tile 0 as the normal
 * look and tile 1 counted as selected. It holds the click listener, the sounds and a gesture
 * detector. Subclasses build that detector on their first touch, feed it touch events and decide
 * how taps change the tile and which sound plays.
 */
package com.zenberix.aeexp.component.button;

import android.view.GestureDetector;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.entity.sprite.TiledSprite;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class BaseSelector extends TiledSprite
{
    /**
     * Subclasses call this after handling a single tap, passing the selector itself.
     */
    public interface IOnClickListener
    {
        public void onClick(final BaseSelector selector);
    }

    /**
     * Comes from varargs, so it may be empty; subclasses check its length before indexing.
     * OptionSelector reads indexes 0 and 1.
     */
    protected Sound[] sounds;

    // ===========================================================
    // Fields
    // ===========================================================
    private IOnClickListener onClickListener;

    /**
     * Stays null until the first touch in a subclass, then is reused.
     */
    protected GestureDetector gestureDetector;

    // ===========================================================
    // Constructors
    // ===========================================================
    public BaseSelector(float pX, float pY, TiledTextureRegion pTiledTextureRegion, final Sound... sounds)
    {
        // Sizes the sprite to one tile of the region.
        this(pX, pY, pTiledTextureRegion.getTileWidth(), pTiledTextureRegion.getTileHeight(), pTiledTextureRegion, sounds);
    }

    public BaseSelector(float pX, float pY, float pTileWidth, float pTileHeight,
                        TiledTextureRegion pTiledTextureRegion, final Sound... sounds)
    {
        super(pX, pY, pTileWidth, pTileHeight, pTiledTextureRegion);
        this.sounds = sounds;
        // Every selector starts unselected on tile 0.
        setCurrentTileIndex(0);
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================
    public void setOnClickListener(IOnClickListener onClickListener)
    {
        this.onClickListener = onClickListener;
    }

    public IOnClickListener getOnClickListener()
    {
        return onClickListener;
    }

    public boolean isSelected()
    {
        // Only index 1 counts, so on a MultipleSelector, tiles 2 and above report false.
        return getCurrentTileIndex() == 1;
    }

}
