/*
 * Animates an entity's Z coordinate from one absolute value to another over a duration, using
 * AndEngine's span modifier. The superclass first passes the start value to onSetInitialValue. On
 * each update it computes the eased value between the from and to Z and passes it to onSetValue.
 * Both write the value straight to an entity implementing IExtension3D and ignore all other
 * entities.
 */
package com.zenberix.aeexp.modifier.e3d;

import com.zenberix.aeexp.utils.IExtension3D;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.SingleValueSpanEntityModifier;
import org.anddev.andengine.util.modifier.ease.IEaseFunction;

public class MoveZModifier extends SingleValueSpanEntityModifier {

	// ===========================================================
	// Constructors
	// ===========================================================

	public MoveZModifier(float pDuration, float pFromZ, float pToZ) {
		super(pDuration, pFromZ, pToZ);
	}

	public MoveZModifier(float pDuration, float pFromZ, float pToZ, final IEaseFunction pEaseFunction) {
		// Attaches no listener; only the easing differs from the three-argument form.
		this(pDuration, pFromZ, pToZ, null, pEaseFunction);
	}

	public MoveZModifier(float pDuration, float pFromZ, float pToZ, IEntityModifier.IEntityModifierListener pEntityModifierListener) {
		// IEaseFunction.DEFAULT gives linear progress: from 0 to 100 over 1 s yields Z 25 after
		// 0.25 s.
		super(pDuration, pFromZ, pToZ, pEntityModifierListener, IEaseFunction.DEFAULT);
	}

	public MoveZModifier(float pDuration, float pFromZ, float pToZ, IEntityModifier.IEntityModifierListener pEntityModifierListener, final IEaseFunction pEaseFunction) {
		super(pDuration, pFromZ, pToZ, pEntityModifierListener, pEaseFunction);
	}

	protected MoveZModifier(MoveZModifier pTranslate3DModifier) {
		super(pTranslate3DModifier);
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	protected void onSetInitialValue(final IEntity pEntity, final float pZ) {
		if (pEntity instanceof IExtension3D){
			final IExtension3D item = (IExtension3D) pEntity;
			item.setZ(pZ);
		}
		
	}

	@Override
	protected void onSetValue(IEntity pEntity, float pPercentageDone, float pZ) {
		if (pEntity instanceof IExtension3D){
			final IExtension3D item = (IExtension3D) pEntity;
			// Sets the absolute eased value, so any other change made to Z in between is
			// overwritten on the next update.
			item.setZ(pZ);
		}
	}

	@Override
	public MoveZModifier deepCopy() {
		// Returns a new modifier built by the copy constructor, so each entity can run its own
		// timing state.
		return new MoveZModifier(this);
	}
}
