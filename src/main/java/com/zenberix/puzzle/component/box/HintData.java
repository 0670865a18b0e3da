package com.zenberix.puzzle.component.box;

/**
 * Pairs a hint's string resource ID with its texture region ID.
 */
public class HintData {
	public int textID;
	public int regionID;
	
	public HintData() {
		this( 0, 0 );
	}
	
	public HintData( int textID, int regionID ) {
		this.textID = textID;
		this.regionID = regionID;
	}
}
