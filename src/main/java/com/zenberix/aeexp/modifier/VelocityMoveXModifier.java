package com.zenberix.aeexp.modifier;

import org.anddev.andengine.entity.modifier.MoveXModifier;

/**
 * Movera un objeto hasta pToX a una velocidad pPixelsPerSecond de izq-der
 */
public class VelocityMoveXModifier extends MoveXModifier
{
    // ===========================================================
    // Constructors
    // ===========================================================
    public VelocityMoveXModifier(final float pPixelsPerSecond, final float pFromX, final float pToX)
    {
        // Duration is distance over speed: moving from 0 to 300 at 150 pixels per second takes 2
        // seconds.
        super((pToX - pFromX) / pPixelsPerSecond, pFromX, pToX);
    }
}
