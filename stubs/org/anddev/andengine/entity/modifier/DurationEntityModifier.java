// Stand-in for the AndEngine GLES1 engine: entity modifier with a duration, no rendering.
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.util.modifier.BaseDurationModifier;

public abstract class DurationEntityModifier extends BaseDurationModifier<IEntity> implements IEntityModifier {
	public DurationEntityModifier(final float pDuration) {
		super(pDuration);
	}

	public DurationEntityModifier(final float pDuration, final IEntityModifierListener pEntityModifierListener) {
		super(pDuration, pEntityModifierListener);
	}

	protected DurationEntityModifier(final DurationEntityModifier pDurationEntityModifier) {
		super(pDurationEntityModifier);
	}

	@Override
	public abstract IEntityModifier deepCopy() throws DeepCopyNotSupportedException;
}
