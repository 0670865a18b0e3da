package com.zenberix.aeexp.utils;

/**
 * An object that can be updated
 * 
 */
public interface IUpdatableObject {
	/**
	 * No elapsed time is passed in, so implementations must keep track of timing themselves.
	 */
	public void update();
}
