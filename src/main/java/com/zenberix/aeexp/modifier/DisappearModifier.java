/*
 * Runs the reverse of AppearModifier, ramping color from 1 to 0 with alpha from 1 to 0, so the
 * entity darkens while fading and ends black.
 */
package com.zenberix.aeexp.modifier;

import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.ColorModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;

/**
 * Efecto que atenua un objeto hasta esconderlo.
 */
public class DisappearModifier extends ParallelEntityModifier
{
    public DisappearModifier(final float pDuration)
    {
        super(new ColorModifier(pDuration, 1, 0, 1, 0, 1, 0), new AlphaModifier(pDuration, 1, 0));
    }
}
