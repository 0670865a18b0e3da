/*
 * Public mutable holder for a puzzle's layout numbers: piece grid counts and sizes, background
 * picture bounds, margins and padding.
 */
package com.zenberix.puzzle.gameaware;

public class GameMeasure  {
	
	public int pieceCountX;
	public int pieceCountY;
	
	public float picBackgroundWidth;
	public float picBackgroundHeight;

	public float pieceWidth;
	public float pieceHeight;
	
	public int marginWidth;
	public int marginHeight;

	public float picBackgroundX;
	public float picBackgroundY;
	
	
	public float paddingWidth;
	public float paddingHeight;
	
}
