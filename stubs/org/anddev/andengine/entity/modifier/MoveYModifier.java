// Stand-in for the AndEngine GLES1 engine: modifier moving Y from a start to an end value, no rendering.
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.util.modifier.ease.IEaseFunction;

public class MoveYModifier extends SingleValueSpanEntityModifier {
	public MoveYModifier(final float pDuration, final float pFromValue, final float pToValue) {
		super(pDuration, pFromValue, pToValue);
	}

	public MoveYModifier(final float pDuration, final float pFromValue, final float pToValue, final IEaseFunction pEaseFunction) {
		super(pDuration, pFromValue, pToValue, pEaseFunction);
	}

	public MoveYModifier(final float pDuration, final float pFromValue, final float pToValue, final IEntityModifierListener pEntityModifierListener) {
		super(pDuration, pFromValue, pToValue, pEntityModifierListener);
	}

	public MoveYModifier(final float pDuration, final float pFromValue, final float pToValue, final IEntityModifierListener pEntityModifierListener, final IEaseFunction pEaseFunction) {
		super(pDuration, pFromValue, pToValue, pEntityModifierListener, pEaseFunction);
	}

	protected MoveYModifier(final MoveYModifier pModifier) {
		super(pModifier);
	}

	@Override
	protected void onSetInitialValue(final IEntity pEntity, final float pValue) {
		pEntity.setPosition(pEntity.getX(), pValue);
	}

	@Override
	protected void onSetValue(final IEntity pEntity, final float pPercentageDone, final float pValue) {
		pEntity.setPosition(pEntity.getX(), pValue);
	}

	@Override
	public MoveYModifier deepCopy() {
		return new MoveYModifier(this);
	}
}
