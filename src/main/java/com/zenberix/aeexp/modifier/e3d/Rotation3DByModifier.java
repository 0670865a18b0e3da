/*
 * Turns an entity's 3D rotation by a relative amount spread over a duration. The AndEngine
 * change-modifier superclass splits the total delta by the duration. On each update it hands
 * onChangeValue the portion for the elapsed seconds, which is added to getRotation3D of an
 * IExtension3D entity; any other entity is skipped.
 */
package com.zenberix.aeexp.modifier.e3d;

import com.zenberix.aeexp.utils.IExtension3D;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.RotationByModifier;
import org.anddev.andengine.entity.modifier.SingleValueChangeEntityModifier;

public class Rotation3DByModifier extends SingleValueChangeEntityModifier {

	// ===========================================================
	// Constructors
	// ===========================================================
	
	public Rotation3DByModifier(float pDurationSeconds, float pRotationDelta) {
		super(pDurationSeconds, pRotationDelta);
	}

	public Rotation3DByModifier(float pDuration, float pRotationDelta, IEntityModifier.IEntityModifierListener pEntityModifierListener) {
		super(pDuration, pRotationDelta, pEntityModifierListener);
	}

	protected Rotation3DByModifier(final Rotation3DByModifier pRotationByModifier) {
		super(pRotationByModifier);
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	protected void onChangeValue(final float pSecondsElapsed, final IEntity pEntity, final float pRotation) {
		if (pEntity instanceof IExtension3D) {
			final IExtension3D item = (IExtension3D) pEntity;
			// Accumulates onto the current value: a delta of 90 over 3 s adds 3 on a 0.1 s frame
			// and 90 in total.
			item.setRotation3D(item.getRotation3D() + pRotation);
		}
	}
	
	@Override
	public RotationByModifier deepCopy() {
		return null;
	}
}
