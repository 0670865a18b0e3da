/*
 * Selector that steps through all tiles of its region, one per single tap, wrapping back to tile 0
 * after the last. Each tap plays the first sound and then notifies the listener. Like the other
 * selectors, it ignores touches while it or its direct parent is hidden, and otherwise reports
 * every event as handled.
 */
package com.zenberix.aeexp.component.button;

import android.view.GestureDetector;
import android.view.MotionEvent;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class MultipleSelector extends BaseSelector
{
    // ===========================================================
    // Fields
    // ===========================================================
    private int multipleCount;

    // ===========================================================
    // Constructors
    // ===========================================================
    public MultipleSelector(float pX, float pY, float pTileWidth,
            float pTileHeight, TiledTextureRegion pTiledTextureRegion, final Sound... sounds)
    {
        super(pX, pY, pTileWidth, pTileHeight, pTiledTextureRegion, sounds);
        // The tile count is read once here and sets the cycle length.
        multipleCount = pTiledTextureRegion.getTileCount();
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
        if (this.gestureDetector == null)
        {
            // Only single taps are handled, so unlike ButtonSelector there is no pressed look on
            // touch down.
            this.gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener()
            {
                @Override
                public boolean onSingleTapUp(MotionEvent e)
                {
                    // With 3 tiles the index goes 0, 1, 2, 0; isSelected is true only on tile 1.
                    MultipleSelector.this.setCurrentTileIndex(
                            (MultipleSelector.this.getCurrentTileIndex() + 1) % multipleCount);
                    // The same first sound plays on every tap, whatever tile is reached.
                    if (sounds != null && sounds.length > 0)
                        sounds[0].play();
                    // Runs after the tile has advanced, so the listener reads the new index
                    // through getCurrentTileIndex.
                    if (getOnClickListener() != null)
                        getOnClickListener().onClick(MultipleSelector.this);
                    return super.onSingleTapUp(e);
                }
            });
        }
        this.gestureDetector.onTouchEvent(event.getMotionEvent());
        // Reported as handled even when no tap was recognised.
        touched = true;
        return touched;
    }
}
