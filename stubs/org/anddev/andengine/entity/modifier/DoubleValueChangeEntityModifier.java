// Stand-in for the AndEngine GLES1 engine: entity modifier adding total changes to two values, no rendering.
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.util.modifier.BaseDoubleValueChangeModifier;

public abstract class DoubleValueChangeEntityModifier extends BaseDoubleValueChangeModifier<IEntity> implements IEntityModifier {
	public DoubleValueChangeEntityModifier(final float pDuration, final float pValueChangeA, final float pValueChangeB) {
		this(pDuration, pValueChangeA, pValueChangeB, null);
	}

	public DoubleValueChangeEntityModifier(final float pDuration, final float pValueChangeA, final float pValueChangeB, final IEntityModifierListener pEntityModifierListener) {
		super(pDuration, pValueChangeA, pValueChangeB, pEntityModifierListener);
	}

	protected DoubleValueChangeEntityModifier(final DoubleValueChangeEntityModifier pModifier) {
		super(pModifier);
	}

	@Override
	public abstract IEntityModifier deepCopy() throws DeepCopyNotSupportedException;
}
