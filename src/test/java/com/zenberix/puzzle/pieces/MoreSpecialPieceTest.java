package com.zenberix.puzzle.pieces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.StoreBillingService;
import com.zenberix.puzzle.piece.BombPiece;
import com.zenberix.puzzle.gameaware.GameMeasure;
import com.zenberix.puzzle.piece.FlipperPiece;
import com.zenberix.puzzle.piece.LightingBlackPiece;
import com.zenberix.puzzle.piece.LightingMatterPiece;
import com.zenberix.puzzle.piece.Piece;
import com.zenberix.puzzle.piece.WhoIsPiece;

import java.util.List;

import org.anddev.andengine.entity.IEntity;
import org.junit.Test;

/** The special pieces and the gift of the level files not covered by {@link SpecialPieceTest}. */
public class MoreSpecialPieceTest extends LevelPlay {

	@Override
	protected StoreBillingService store() {
		return new FullAppOwned();
	}

	/** The flipper piece turns itself over when its timer runs out. */
	@Test
	public void theFlipperPieceFlipsItselfOverTime() {
		playLand("land2.1.xml");
		FlipperPiece flipper = (FlipperPiece) piece(p -> p instanceof FlipperPiece);
		waitFor("the piece at rest", () -> onUpdateThread(() -> !flipper.isAnimating()));
		boolean before = onUpdateThread(flipper::isFlipped);
		// its first flip comes 20 to 140 s in: let it be 2 s away
		onUpdateThread(() -> set(flipper, "time", 2f));
		waitFor("the piece flipped over by itself", () -> onUpdateThread(flipper::isFlipped) != before);
	}

	/** Each lighting piece carries a light that runs along its outline (land 6.1 holds both kinds). */
	@Test
	public void theLightsRunAlongTheLightingPieces() {
		playLand("land6.1.xml");
		for (Class<?> kind : new Class<?>[] { LightingMatterPiece.class, LightingBlackPiece.class }) {
			Piece piece = piece(p -> p.getClass() == kind);
			List<?> lights = get(piece, "lights");
			assertEquals(1, lights.size());
			float[] was = onUpdateThread(() -> ((float[]) get(lights.get(0), "lightPos")).clone());
			waitFor("the light of the " + kind.getSimpleName() + " moved on", () -> onUpdateThread(() -> {
				float[] now = get(lights.get(0), "lightPos");
				IEntity sprite = get(lights.get(0), "lightSprite");
				return Math.hypot(now[0] - was[0], now[1] - was[1]) > 5 && sprite.getParent() == piece;
			}));
		}
	}

	/** A plain piece the player drops over the picture of land 5.1 is replaced by a who-is piece. */
	@Test
	public void aPieceDroppedOnThePictureTurnsIntoAWhoIsPiece() {
		playLand("land5.1.xml");
		assertNull(piece(p -> p instanceof WhoIsPiece));
		Piece plain = piece(p -> p.getClass() == Piece.class && !p.isDockedToBackground());
		float[] to = onUpdateThread(() -> {
			GameMeasure m = game.getGameAware().getGameMeasure();
			return new float[] { m.picBackgroundX - m.marginWidth + m.picBackgroundWidth / 2,
					m.picBackgroundY - m.marginHeight + m.picBackgroundHeight / 2 };
		});
		float[] at = middle(plain);
		dragPieceBy(plain, to[0] - at[0], to[1] - at[1]);
		waitFor("a who-is piece in its place", () -> piece(p -> p instanceof WhoIsPiece
				&& p.getDNA().equals(plain.getDNA())) != null);
		assertNull(piece(p -> p == plain));
	}

	/** Once the player has joined three pieces in land 7.0, the count checker replaces them with a bomb. */
	@Test
	public void theCountCheckerTurnsThreeJoinedPiecesIntoABomb() {
		playLand("land7.0.xml");
		for (int i = 0; i < 30 && piece(p -> p instanceof BombPiece) == null; i++) {
			List<Piece> loose = loosePieces();
			if (loose.isEmpty()) {
				break;
			}
			place(loose.get(0));
		}
		waitFor("a bomb on the board", () -> piece(p -> p instanceof BombPiece) != null);
		assertTrue(piece(p -> p instanceof BombPiece).getDNA().getCompoundDNAs().size() >= 3);
	}
}
