// Stand-in for the AndEngine GLES1 engine: list of update handlers, run in order on a snapshot so handlers may change it, no rendering.
package org.anddev.andengine.engine.handler;

import java.util.ArrayList;

public class UpdateHandlerList extends ArrayList<IUpdateHandler> implements IUpdateHandler {
	private static final long serialVersionUID = 1L;

	public UpdateHandlerList() {
	}

	public UpdateHandlerList(final int pCapacity) {
		super(pCapacity);
	}

	@Override
	public void onUpdate(final float pSecondsElapsed) {
		final IUpdateHandler[] handlers = toArray(new IUpdateHandler[size()]);
		for (final IUpdateHandler handler : handlers) {
			handler.onUpdate(pSecondsElapsed);
		}
	}

	@Override
	public void reset() {
		final IUpdateHandler[] handlers = toArray(new IUpdateHandler[size()]);
		for (final IUpdateHandler handler : handlers) {
			handler.reset();
		}
	}
}
