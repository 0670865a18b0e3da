/*
 * Contract for building one piece's outline from its grid cell, recording it in DNA, and
 * rebuilding an outline from that DNA.
 */
package com.zenberix.puzzle.path.pathcreator;

import com.zenberix.puzzle.path.BiggerPath;
import com.zenberix.puzzle.piece.DNA;

public interface IPathCreator {

	public BiggerPath createPathForPiece(int pieceCountX, int pieceCountY, int column,
										 int row, float pieceWidth, float pieceHeight, DNA dna);
	
	public BiggerPath restorePathFromDNA(DNA dna);
}
