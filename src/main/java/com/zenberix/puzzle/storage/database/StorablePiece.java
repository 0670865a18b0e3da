package com.zenberix.puzzle.storage.database;

/**
 * Interface for store a piece in DB for maintain the consistence of the game.
 *
 */
public interface StorablePiece {
	
	/**
	 * update all stuff related with a piece in a immediate way
	 */
	public void quickUpdate();
	
	/**
	 * update all stuff related with a piece
	 */
	public void update();
	
	
	/**
	 * delete a piece
	 */
	public void delete();

}
