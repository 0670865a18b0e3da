package com.zenberix.puzzle.gameaware.dynamicchecker;

import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.gameaware.LevelLoaderGameAware;
import com.zenberix.puzzle.piece.BombPiece;
import com.zenberix.puzzle.piece.ICancelablePower;
import com.zenberix.puzzle.piece.Piece;
import com.zenberix.puzzle.piece.PieceCreationParams;

import java.util.List;

/**
 * Picks one compound piece of at least "count" parts and marks done, so with doneActivated set it
 * selects only once.
 */
public class CountDynamicChecker extends BaseDynamicChecker {
	private int pieceCount = 0;

	@Override
	public void reset() {
		super.reset();
		String countS = creationParams.creationProperties.getProperty("count");
		if (countS != null) {
			// Without "count" the previous value stays, 0 at first, which accepts any compound
			// piece.
			pieceCount = Integer.valueOf(countS);
		}
	}

	@Override
	public boolean dynamicCheck(float pSecondsElapsed, List selPieces) {
		boolean clearPiecesSelected = false;
		boolean activate = super.dynamicCheck(pSecondsElapsed, selPieces);
		if (activate) {
			List<Piece> allpieces = GameContext.pieces;
			for (Piece piece : allpieces) {
				if (piece != null
						// only if is a joint piece or compound piece
						&& !piece.getDNA().isASingleDNA()
						&& !piece.isAnimating()
						// not if is a bomb piece
						&& !(piece instanceof BombPiece)
						// only if is a normal Piece or implements ICancelablePower
						&& (piece.getClass().equals(Piece.class) || (piece instanceof ICancelablePower))
						// not if is joining
						&& !piece.isJoining()
						// not if is locked (except background locked pieces)
						&& !(piece.isLocked() && !piece.isDockedToBackground())
						// only if has at least pieceCount pieces
						&& piece.getDNA().getCompoundDNAs().size() >= pieceCount) {
					// Only the first matching piece in GameContext.pieces is taken.
					selPieces.add(piece);
					clearPiecesSelected = true;
					done = true;
					break;
				}
			}
		}
		return clearPiecesSelected;
	}

	@Override
	public void initialization(PuzzleGameActivity game, LevelLoaderGameAware levelLoaderGameAware,
			PieceCreationParams pieceCreationParams) {
		// Must precede super.initialization, whose reset keeps this value unless a "done" property
		// overrides it.
		this.doneActivated = true;
		super.initialization(game, levelLoaderGameAware, pieceCreationParams);
	}

}
