/*
 * Contract for a piece power that can be switched off, with an animation-status query.
 */
package com.zenberix.puzzle.piece;

public interface ICancelablePower {

	public abstract boolean isPowerCanceled();

	public abstract void cancelPower();
	
	public abstract boolean cancelAnimationRunning();

}
