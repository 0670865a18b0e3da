/*
 * Selects the piece the player is holding once the base start time is reached. The piece must be
 * an unlocked, non-animating initial piece of exactly class Piece, lying wholly inside the
 * background picture area. A match is added to selPieces and sets done; because initialization
 * sets doneActivated first, the gate then stays shut unless a "done" property overrides it.
 */
package com.zenberix.puzzle.gameaware.dynamicchecker;

import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.gameaware.LevelLoaderGameAware;
import com.zenberix.puzzle.piece.Piece;
import com.zenberix.puzzle.piece.PieceCreationParams;

import java.util.List;

public class SelectedOverGraySpriteDynamicChecker extends BaseDynamicChecker {

	@Override
	public boolean dynamicCheck(float pSecondsElapsed, List selPieces) {
		boolean clearPiecesSelected = false;
		boolean activate = super.dynamicCheck(pSecondsElapsed, selPieces);
		if (activate) {
			Piece piece = levelLoaderGameAware.getSelectedPiece();
			// The area starts at the background origin minus the margins and spans the background
			// size, with strict bounds. With picBackgroundX 100, marginWidth 10 and width 300, x
			// must exceed 90 and x plus the piece width must stay under 390.
			if (piece != null
					&& piece.isInitialPiece()
					&& !piece.isAnimating()
					&& piece.getClass().equals(Piece.class)
					&& !piece.isLocked()
					&& (piece.getX() > levelLoaderGameAware.getGameMeasure().picBackgroundX
							- levelLoaderGameAware.getGameMeasure().marginWidth)
					&& (piece.getY() > levelLoaderGameAware.getGameMeasure().picBackgroundY
							- levelLoaderGameAware.getGameMeasure().marginHeight)
					&& (piece.getX() + piece.getWidth() < levelLoaderGameAware.getGameMeasure().picBackgroundX
							- levelLoaderGameAware.getGameMeasure().marginWidth
							+ levelLoaderGameAware.getGameMeasure().picBackgroundWidth)
					&& (piece.getY() + piece.getHeight() < levelLoaderGameAware.getGameMeasure().picBackgroundY
							- levelLoaderGameAware.getGameMeasure().marginHeight
							+ levelLoaderGameAware.getGameMeasure().picBackgroundHeight)) {
				selPieces.add(piece);
				clearPiecesSelected = true;
				done = true;

			}
		}
		return clearPiecesSelected;
	}

	@Override
	public void initialization(PuzzleGameActivity game, LevelLoaderGameAware levelLoaderGameAware,
			PieceCreationParams pieceCreationParams) {
		this.doneActivated = true;
		super.initialization(game, levelLoaderGameAware, pieceCreationParams);
	}

}
