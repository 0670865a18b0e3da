package com.zenberix.aeexp.utils;

/**
 * An object that can be freed
 * 
 */
public interface IToFreeObject {
	/**
	 * Called when the object won't be needed anymore
	 */
	public void free();
}
