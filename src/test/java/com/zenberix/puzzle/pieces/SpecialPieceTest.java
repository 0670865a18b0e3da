package com.zenberix.puzzle.pieces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.StoreBillingService;
import com.zenberix.puzzle.piece.EffectPiece;
import com.zenberix.puzzle.piece.FalsePiece;
import com.zenberix.puzzle.piece.LockedPiece;
import com.zenberix.puzzle.piece.MultiplierPiece;
import com.zenberix.puzzle.piece.Piece;

import org.anddev.andengine.entity.IEntity;
import org.junit.Test;

/** Special pieces read from the level files (the later levels with the full app owned). */
public class SpecialPieceTest extends LevelPlay {

	@Override
	protected StoreBillingService store() {
		return new FullAppOwned();
	}

	/** The job: a double tap flips the effect piece, its effect (all outlines shown) runs and ends, the piece turns back. */
	@Test
	public void aDoubleTapOnTheEffectPieceRunsItsEffect() {
		playLand("land0.2.xml");
		EffectPiece piece = (EffectPiece) piece(p -> p instanceof EffectPiece);
		piece.getEffect().setDuration(3f);
		lookAt(middle(piece)[0], middle(piece)[1]);
		doubleTap(piece);
		waitFor("the piece flipped", piece::isFlipped);
		assertTrue(piece.getJunctions().isEmpty());
		waitFor("the outlines shown", () -> {
			IEntity paths = get(piece.getEffect(), "backPaths");
			return paths != null && paths.hasParent();
		});
		waitFor("the effect over", () -> piece.isFlippedOnDoubleClickEnable() && !piece.isFlipped()
				&& !((IEntity) get(piece.getEffect(), "backPaths")).hasParent());
		assertFalse(piece.getJunctions().isEmpty());
	}

	/**
	 * The starting fall of a flipper level turns some pieces face down; when it turns the effect piece, its effect runs
	 * and it comes face up again, and it can then be placed.
	 */
	@Test
	public void theEffectPieceTurnedDownByTheStartingFallComesBackUp() {
		EffectPiece turned = null;
		for (int start = 0; start < 10 && turned == null; start++) {
			if (start > 0) {
				stopApp();
				startApp();
			}
			playLand("land8.0.xml");
			EffectPiece piece = (EffectPiece) piece(p -> p instanceof EffectPiece);
			// turned by the fall: still face down, or its effect has started
			if (piece.isFlipped() || get(piece.getEffect(), "game") != null) {
				turned = piece;
			}
		}
		assertNotNull("the fall turns the effect piece down in one of ten starts", turned);
		EffectPiece piece = turned;
		waitFor("the effect piece face up", () -> !piece.isFlipped() && piece.isFlippedOnDoubleClickEnable());
		dock(piece);
	}

	/** A locked piece takes no drag while chained; the cancel power breaks its chains and it can be moved. */
	@Test
	public void theLockedPieceStaysUntilTheCancelPowerBreaksItsChains() {
		playLand("land2.0.xml", "CancelEffect");
		LockedPiece locked = (LockedPiece) piece(p -> p instanceof LockedPiece);
		assertTrue(locked.isLocked());
		float[] at = middle(locked);
		lookAt(at[0], at[1]);
		at = middle(locked);
		slide(at[0], at[1], at[0] + 60, at[1] + 40);
		assertEquals(at[0], middle(locked)[0], 0.5f);

		tap(powerIcon("CancelEffect"));
		pass(400);
		waitFor("the chains broken", () -> locked.isPowerCanceled() && !locked.isLocked());
		waitFor("the cancel over", () -> !locked.cancelAnimationRunning() && !locked.isAnimating());
		at = middle(locked);
		slide(at[0], at[1], at[0] + 60, at[1] + 40);
		assertEquals(at[0] + 60, middle(locked)[0], 10);
	}

	/** A touch on the multiplier piece drags out a false copy of it, which joins the board. */
	@Test
	public void draggingTheMultiplierPieceSpawnsAFalsePiece() {
		playLand("land4.1.xml");
		MultiplierPiece multiplier = (MultiplierPiece) piece(p -> p instanceof MultiplierPiece);
		float[] at = middle(multiplier);
		lookAt(at[0], at[1]);
		at = grabPoint(multiplier);
		slide(at[0], at[1], at[0] + 80, at[1] + 80);
		Piece copy = piece(p -> p instanceof FalsePiece);
		assertNotNull(copy);
		assertEquals(60f, (Float) get(copy, "inCameraWalkTimeMin"), 0f);
	}

	/** The interval checker inserts a false piece from outside the picture 10 s into land 5.0. */
	@Test
	public void theIntervalCheckerInsertsAFalsePiece() {
		playLand("land5.0.xml");
		assertTrue(piece(p -> p instanceof FalsePiece) == null);
		waitFor("a false piece inserted", () -> piece(p -> p instanceof FalsePiece) != null);
		assertTrue((Boolean) get(piece(p -> p instanceof FalsePiece), "carryPieceOutEnable"));
	}
}
