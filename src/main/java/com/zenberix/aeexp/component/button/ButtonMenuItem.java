/*
 * Menu item that shows a second image while selected by moving its texture region and plays a tap
 * sound on selection. The constructor records the region's original texture position so
 * onUnselected can restore it exactly.
 */
package com.zenberix.aeexp.component.button;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.entity.scene.menu.item.SpriteMenuItem;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class ButtonMenuItem extends SpriteMenuItem
{
    // ===========================================================
    // Fields
    // ===========================================================
    private Sound tap;
    /**
     * Original texture position, restored on unselect.
     */
    private int regionX, regionY;

    // ===========================================================
    // Constructors
    // ===========================================================
    public ButtonMenuItem(final int pID, final TextureRegion pTextureRegion, final Sound tap)
    {
        super(pID, pTextureRegion);
        this.tap = tap;
        regionX = pTextureRegion.getTexturePositionX();
        regionY = pTextureRegion.getTexturePositionY();
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================
    @Override
    public void onSelected()
    {
        int dim = 48;
        // Shifts the region 48 texels down; a region at (0, 96) shows (0, 144) while selected.
        getTextureRegion().setTexturePosition(regionX, regionY + dim);
        // tap must not be null, or play throws NullPointerException.
        tap.play();
        super.onSelected();
    }

    @Override
    public void onUnselected()
    {
        getTextureRegion().setTexturePosition(regionX, regionY);
        super.onUnselected();
    }
}
