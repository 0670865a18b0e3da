// Stand-in for the AndEngine GLES1 engine: entity modifier adding a total change to one value, no rendering.
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.util.modifier.BaseSingleValueChangeModifier;

public abstract class SingleValueChangeEntityModifier extends BaseSingleValueChangeModifier<IEntity> implements IEntityModifier {
	public SingleValueChangeEntityModifier(final float pDuration, final float pValueChange) {
		this(pDuration, pValueChange, null);
	}

	public SingleValueChangeEntityModifier(final float pDuration, final float pValueChange, final IEntityModifierListener pEntityModifierListener) {
		super(pDuration, pValueChange, pEntityModifierListener);
	}

	protected SingleValueChangeEntityModifier(final SingleValueChangeEntityModifier pModifier) {
		super(pModifier);
	}

	@Override
	public abstract IEntityModifier deepCopy() throws DeepCopyNotSupportedException;
}
