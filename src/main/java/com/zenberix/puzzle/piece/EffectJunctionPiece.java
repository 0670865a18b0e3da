/*
 * Keeps a list of effect junctions apart from the base junctions; entries stay in the order they
 * were added.
 */
package com.zenberix.puzzle.piece;

import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.component.ImageWrapper;

import java.util.ArrayList;
import java.util.List;

public class EffectJunctionPiece extends Piece {

	private List effectJunctions;

	public EffectJunctionPiece(float pX, float pY, DNA dna, ImageWrapper pImageWrapper, PuzzleGameActivity game, PieceCreationParams pieceCreationParams) {
		super(pX, pY, dna, pImageWrapper, game, pieceCreationParams);
		
		effectJunctions = new ArrayList();
	}

	public void addEffectJunctions(Junction effectJunction) {
		effectJunctions.add(effectJunction);
	}
	
	/**
	 * The live list is returned, so changes made by callers show up here.
	 */
	public List<Junction> getEffectJunctions() {
		return effectJunctions;
	}
	
}
