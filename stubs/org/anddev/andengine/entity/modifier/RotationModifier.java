// Stand-in for the AndEngine GLES1 engine: modifier turning rotation from a start to an end angle, no rendering.
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.util.modifier.ease.IEaseFunction;

public class RotationModifier extends SingleValueSpanEntityModifier {
	public RotationModifier(final float pDuration, final float pFromValue, final float pToValue) {
		super(pDuration, pFromValue, pToValue);
	}

	public RotationModifier(final float pDuration, final float pFromValue, final float pToValue, final IEaseFunction pEaseFunction) {
		super(pDuration, pFromValue, pToValue, pEaseFunction);
	}

	public RotationModifier(final float pDuration, final float pFromValue, final float pToValue, final IEntityModifierListener pEntityModifierListener) {
		super(pDuration, pFromValue, pToValue, pEntityModifierListener);
	}

	public RotationModifier(final float pDuration, final float pFromValue, final float pToValue, final IEntityModifierListener pEntityModifierListener, final IEaseFunction pEaseFunction) {
		super(pDuration, pFromValue, pToValue, pEntityModifierListener, pEaseFunction);
	}

	protected RotationModifier(final RotationModifier pModifier) {
		super(pModifier);
	}

	@Override
	protected void onSetInitialValue(final IEntity pEntity, final float pValue) {
		pEntity.setRotation(pValue);
	}

	@Override
	protected void onSetValue(final IEntity pEntity, final float pPercentageDone, final float pValue) {
		pEntity.setRotation(pValue);
	}

	@Override
	public RotationModifier deepCopy() {
		return new RotationModifier(this);
	}
}
