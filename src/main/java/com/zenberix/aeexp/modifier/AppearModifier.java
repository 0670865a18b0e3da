/*
 * Fades an entity in over pDuration by ramping red, green and blue from 0 to 1 alongside alpha
 * from 0 to 1, ending at full white tint.
 */
package com.zenberix.aeexp.modifier;

import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.ColorModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;

public class AppearModifier extends ParallelEntityModifier
{
    public AppearModifier(float pDuration)
    {
        super(new ColorModifier(pDuration, 0, 1, 0, 1, 0, 1), new AlphaModifier(pDuration, 0, 1));
    }
}
