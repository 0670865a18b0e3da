/*
 * Contract for checkers: initialization binds the game, level loader and creation parameters,
 * reset reloads settings, and dynamicCheck reports whether to act, adding any chosen pieces to the
 * list.
 */
package com.zenberix.puzzle.gameaware.dynamicchecker;

import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.gameaware.LevelLoaderGameAware;
import com.zenberix.puzzle.piece.PieceCreationParams;

import java.util.List;

public interface IDynamicChecker {
	public void reset();
	public boolean dynamicCheck(float pSecondsElapsed, List selPieces);
	public void initialization(PuzzleGameActivity game, LevelLoaderGameAware levelLoaderGameAware, PieceCreationParams pieceCreationParams);
}
