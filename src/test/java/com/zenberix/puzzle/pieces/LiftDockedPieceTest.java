package com.zenberix.puzzle.pieces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zenberix.puzzle.piece.Piece;

import org.junit.Test;

/** A long press on the background over a docked piece lifts it and the finger drags it on. */
public class LiftDockedPieceTest extends LevelPlay {

	@Test
	public void longPressLiftsTheDockedPieceAndDragsIt() {
		playLand("land0.1.xml");
		Piece piece = piece(p -> p.getClass() == Piece.class && !p.isDockedToBackground());
		dock(piece);
		float[] at = middle(piece);
		lookAt(at[0] + 75, at[1] + 30);
		longPressAndMove(at[0], at[1], at[0] + 150, at[1] + 60);
		waitFor("the piece to settle", () -> !piece.isAnimating() && !piece.isDragging());
		assertFalse(onUpdateThread(piece::isDockedToBackground));
		float[] now = middle(piece);
		assertEquals(at[0] + 150, now[0], 20);
		assertEquals(at[1] + 60, now[1], 20);
	}
}
