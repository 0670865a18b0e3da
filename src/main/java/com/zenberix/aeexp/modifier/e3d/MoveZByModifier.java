/*
 * Animates an entity's Z coordinate by a relative amount over a duration, as an AndEngine change
 * modifier. The superclass divides the total change by the duration. On each update it passes the
 * share for the elapsed seconds to onChangeValue, which adds that share to the current Z of an
 * entity implementing IExtension3D.
 */
package com.zenberix.aeexp.modifier.e3d;

import com.zenberix.aeexp.utils.IExtension3D;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.RotationByModifier;
import org.anddev.andengine.entity.modifier.SingleValueChangeEntityModifier;

public class MoveZByModifier extends SingleValueChangeEntityModifier {

	// ===========================================================
	// Constructors
	// ===========================================================
	
	public MoveZByModifier(float pDurationSeconds, float pRotationDelta) {
		super(pDurationSeconds, pRotationDelta);
	}

	public MoveZByModifier(float pDuration, float pRotationDelta, IEntityModifier.IEntityModifierListener pEntityModifierListener) {
		super(pDuration, pRotationDelta, pEntityModifierListener);
	}

	protected MoveZByModifier(final MoveZByModifier pTranslationByModifier) {
		super(pTranslationByModifier);
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	protected void onChangeValue(final float pSecondsElapsed, final IEntity pEntity, final float pZ) {
		// Entities without IExtension3D are left unchanged, though the modifier still runs for its
		// full duration.
		if (pEntity instanceof IExtension3D) {
			final IExtension3D item = (IExtension3D) pEntity;
			// Adds to the current Z rather than setting it, so other changes made to Z in the
			// meantime are kept. For example, a delta of 10 over 2 s adds 0.5 on a 0.1 s frame.
			item.setZ(item.getZ() + pZ);
		}
	}
	
	@Override
	public RotationByModifier deepCopy() {
		return null;
	}
}
