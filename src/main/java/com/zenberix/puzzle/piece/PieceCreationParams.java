/*
 * Bundles the piece class to instantiate with a property set; the shorter constructors chain down,
 * defaulting the class to null and the properties to a new empty Properties.
 */
package com.zenberix.puzzle.piece;

import java.util.Properties;

public class PieceCreationParams {
	
	public Class pieceClass;
	public Properties creationProperties;

	public PieceCreationParams(){
		this(null);

	}

	public PieceCreationParams(Class pieceClass){
		this(pieceClass, new Properties());
	}
	
	public PieceCreationParams(Class pieceClass, Properties creationProperties){
		this.pieceClass = pieceClass;
		this.creationProperties = creationProperties;
	}

}
