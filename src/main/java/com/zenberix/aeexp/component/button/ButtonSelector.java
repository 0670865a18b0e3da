/*
 * Push button. Touching down shows tile 1, and lifting the finger or scrolling returns to tile 0.
 * A single tap plays the first sound and notifies the listener. Touches are refused while the
 * sprite or its direct parent is hidden. Otherwise each event is passed to the gesture detector
 * and reported as handled.
 */
package com.zenberix.aeexp.component.button;

import android.view.GestureDetector;
import android.view.MotionEvent;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class ButtonSelector extends BaseSelector
{
    // ===========================================================
    // Constructors
    // ===========================================================
    public ButtonSelector(float pX, float pY, float pWidth, float pHeight,
                          TiledTextureRegion pTiledTextureRegion, Sound tap)
    {
        super(pX, pY, pWidth, pHeight, pTiledTextureRegion, tap);
    }

    public ButtonSelector(float pX, float pY, TiledTextureRegion pTiledTextureRegion, Sound tap)
    {
        super(pX, pY, pTiledTextureRegion, tap);
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================
    @Override
    public boolean onAreaTouched(TouchEvent event, float pTouchAreaLocalX, float pTouchAreaLocalY)
    {
        boolean touched = false;

        if (!isVisible()) return false;
        // Only the direct parent is checked, so a hidden grandparent does not block touches.
        if (hasParent() && !getParent().isVisible()) return false;
        if (this.gestureDetector == null)
        {
            // Built once on the first accepted touch and kept for all later events.
            this.gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener()
            {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
                {
                    // A scroll means the finger moved, so the pressed look is dropped while
                    // dragging.
                    ButtonSelector.this.setCurrentTileIndex(0);
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e)
                {
                    // Only the first sound is used, and a button made with a null tap plays
                    // nothing.
                    if (sounds != null && sounds.length > 0)
                        sounds[0].play();
                    // The listener runs while the tile is still 1, so isSelected returns true
                    // inside onClick.
                    if (getOnClickListener() != null)
                        getOnClickListener().onClick(ButtonSelector.this);
                    ButtonSelector.this.setCurrentTileIndex(0);
                    return super.onSingleTapUp(e);
                }

                @Override
                public boolean onDown(MotionEvent e)
                {
                    ButtonSelector.this.setCurrentTileIndex(1);
                    return super.onDown(e);
                }
            });
        }
        // onDown in the listener sets tile 1 before any tap or scroll is recognised.
        this.gestureDetector.onTouchEvent(event.getMotionEvent());
        // Lifting the finger always clears the pressed tile, also after a long press.
        if (event.isActionUp()) this.setCurrentTileIndex(0);
        // Returns true even when the detector recognises no gesture, so the area consumes every
        // event while visible.
        touched = true;
        return touched;
    }
}
