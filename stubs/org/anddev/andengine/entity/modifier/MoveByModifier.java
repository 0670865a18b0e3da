// Stand-in for the AndEngine GLES1 engine: modifier moving by a total offset, no rendering.
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;

public class MoveByModifier extends DoubleValueChangeEntityModifier {
	public MoveByModifier(final float pDuration, final float pX, final float pY) {
		super(pDuration, pX, pY);
	}

	public MoveByModifier(final float pDuration, final float pX, final float pY, final IEntityModifierListener pEntityModifierListener) {
		super(pDuration, pX, pY, pEntityModifierListener);
	}

	protected MoveByModifier(final MoveByModifier pModifier) {
		super(pModifier);
	}

	@Override
	protected void onChangeValues(final float pSecondsElapsed, final IEntity pEntity, final float pX, final float pY) {
		pEntity.setPosition(pEntity.getX() + pX, pEntity.getY() + pY);
	}

	@Override
	public MoveByModifier deepCopy() {
		return new MoveByModifier(this);
	}
}
