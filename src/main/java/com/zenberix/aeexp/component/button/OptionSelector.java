/*
 * Two-state toggle on tiles 0 and 1. A single tap flips the tile, plays sounds[0] when switching
 * on or sounds[1] when switching off, and then notifies the listener. Touches are refused while it
 * or its direct parent is hidden. Otherwise each event is passed to a lazily built gesture
 * detector and reported as handled.
 */
package com.zenberix.aeexp.component.button;

import android.view.GestureDetector;
import android.view.MotionEvent;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class OptionSelector extends BaseSelector
{
    // ===========================================================
    // Constructors
    // ===========================================================
    public OptionSelector(float pX, float pY, TiledTextureRegion pTiledTextureRegion, final Sound... sounds)
    {
        super(pX, pY, pTiledTextureRegion, sounds);
    }

    public OptionSelector(float pX, float pY, float pTileWidth, float pTileHeight,
            TiledTextureRegion pTiledTextureRegion, final Sound... sounds)
    {
        super(pX, pY, pTileWidth, pTileHeight, pTiledTextureRegion, sounds);
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================
    @Override
    public boolean onAreaTouched(TouchEvent event, float pTouchAreaLocalX, float pTouchAreaLocalY)
    {
        boolean touched = false;
        if (!isVisible()) return false;
        if (hasParent() && !getParent().isVisible()) return false;
        // The detector is created on the first accepted touch and reused afterwards.
        if (this.gestureDetector == null)
        {
            this.gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener()
            {
                @Override
                public boolean onSingleTapUp(MotionEvent e)
                {
                    // Any tile other than 0 counts as on and is switched back to 0.
                    if (OptionSelector.this.getCurrentTileIndex() == 0)
                    {
                        OptionSelector.this.setCurrentTileIndex(1);
                        // Turning on uses the first sound; with no sounds the toggle is silent.
                        if (OptionSelector.this.sounds != null && OptionSelector.this.sounds.length > 0)
                            OptionSelector.this.sounds[0].play();
                    }
                    else
                    {
                        OptionSelector.this.setCurrentTileIndex(0);
                        // Turning off needs a second sound; with only one sound given, switching
                        // off plays nothing.
                        if (OptionSelector.this.sounds != null && OptionSelector.this.sounds.length > 1)
                            OptionSelector.this.sounds[1].play();
                    }
                    // Called after the flip, so isSelected inside the listener reports the new
                    // state.
                    if (OptionSelector.this.getOnClickListener() != null)
                        OptionSelector.this.getOnClickListener().onClick(OptionSelector.this);
                    return super.onSingleTapUp(e);
                }
            });
        }
        this.gestureDetector.onTouchEvent(event.getMotionEvent());
        touched = true;
        // Returns true even when no tap was recognised, so the area consumes all events while
        // visible.
        return touched;
    }
}
