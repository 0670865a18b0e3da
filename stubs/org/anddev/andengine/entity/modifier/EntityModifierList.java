// Stand-in for the AndEngine GLES1 engine: list of an entity's modifiers (the entity runs them), no rendering.
package org.anddev.andengine.entity.modifier;

import java.util.ArrayList;

import org.anddev.andengine.entity.IEntity;

public class EntityModifierList extends ArrayList<IEntityModifier> {
	private static final long serialVersionUID = 1L;

	private final IEntity mOwner;

	public EntityModifierList(final IEntity pOwner) {
		mOwner = pOwner;
	}

	public EntityModifierList(final IEntity pOwner, final int pCapacity) {
		super(pCapacity);
		mOwner = pOwner;
	}

	public IEntity getOwner() {
		return mOwner;
	}
}
