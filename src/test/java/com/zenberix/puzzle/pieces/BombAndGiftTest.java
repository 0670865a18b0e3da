package com.zenberix.puzzle.pieces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.android.vending.billing.StoreBillingService;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.gameaware.PunctuationGameAware;
import com.zenberix.puzzle.piece.BombPiece;
import com.zenberix.puzzle.piece.DamagedPiece;
import com.zenberix.puzzle.piece.EffectJunctionPiece;
import com.zenberix.puzzle.piece.Junction;
import com.zenberix.puzzle.piece.LockedPiece;
import com.zenberix.puzzle.piece.Piece;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.text.Text;
import org.junit.Test;

/** The bomb, the damaged piece, the effect-junction piece by the locked piece, and the power gift. */
public class BombAndGiftTest extends LevelPlay {

	@Override
	protected StoreBillingService store() {
		return new FullAppOwned();
	}

	/** The fuse of the bomb in land 3.1 burns round its outline; when it has gone round, the bomb explodes. */
	@Test
	public void theBombExplodesWhenItsFuseHasBurntRound() {
		playLand("land3.1.xml");
		BombPiece bomb = (BombPiece) piece(p -> p instanceof BombPiece);
		float[] flame = onUpdateThread(() -> ((float[]) get(bomb, "flamePos")).clone());
		waitFor("the flame moving along the outline", () -> onUpdateThread(() -> {
			float[] now = get(bomb, "flamePos");
			return Math.hypot(now[0] - flame[0], now[1] - flame[1]) > 5;
		}));
		assertEquals(60f, (Float) get(bomb, "flameTime"), 0f);
		// a lap takes the level's 60 s: let 2.5 s be left
		onUpdateThread(() -> set(bomb, "time", 57.5f));
		waitFor("the bomb exploded off the board", () -> piece(p -> p == bomb) == null && !bomb.hasParent());
	}

	/** The cancel power defuses the bomb: 10 points, and its fuse no longer burns. */
	@Test
	public void theCancelPowerDefusesTheBombForTenPoints() {
		playLand("land3.1.xml", "CancelEffect");
		BombPiece bomb = (BombPiece) piece(p -> p instanceof BombPiece);
		PunctuationGameAware points = campaign().getPunctuationGameAware();
		int before = points.getPunctuation();
		tap(powerIcon("CancelEffect"));
		pass(400);
		waitFor("the bomb defused", bomb::isPowerCanceled);
		waitFor("10 points", () -> points.getPunctuation() == before + 10);
		onUpdateThread(() -> set(bomb, "time", 59.5f));
		run(1000);
		assertEquals("the fuse stopped", 59.5f, (Float) get(bomb, "time"), 0f);
		assertSame(bomb, piece(p -> p == bomb));
	}

	/**
	 * The damaged piece has no junctions of its own: dropped at its place by a docked neighbour it neither docks nor
	 * joins; a loose neighbour brought to it joins it.
	 */
	@Test
	public void theDamagedPieceJoinsOnlyWhenANeighbourIsBroughtToIt() {
		playLand("land4.0.xml");
		DamagedPiece damaged = (DamagedPiece) piece(p -> p instanceof DamagedPiece);
		List<Piece> neighbours = onUpdateThread(() -> {
			List<Piece> found = new ArrayList<>();
			for (Piece p : gameScene.getPieces()) {
				for (Junction j : p.getJunctions()) {
					if (p.getClass() == Piece.class && j.getOppositeJunction().getParent() == damaged) {
						found.add(p);
					}
				}
			}
			return found;
		});
		assertTrue(damaged.getJunctions().isEmpty());
		Junction toDamaged = towards(neighbours.get(0), damaged).getOppositeJunction();
		dock(neighbours.get(0));
		// turned, the loose neighbour may join a piece that the scatter left at its side: it goes on as that piece
		Piece loose = turn(neighbours.get(1), 0);
		turn(damaged, 0);

		bring(damaged, toDamaged, toDamaged.getStaticPoint1());
		run(500);
		assertFalse(damaged.isDockedToBackground());
		assertTrue("not joined", onUpdateThread(() -> gameScene.getPieces().contains(damaged)));

		Junction toLoose = towards(loose, damaged);
		bring(loose, toLoose, onUpdateThread(() -> toLoose.getOppositeJunction().getPoint1()));
		waitFor("one piece holding both", () -> piece(p -> p.getDNA().isACompoundedDNA() && p.getDNA()
				.getCompoundDNAs().containsAll(Arrays.asList(damaged.getDNA(), neighbours.get(1).getDNA()))) != null);
	}

	/**
	 * The effect-junction piece joins the chained piece beside it like a plain piece: the chain on that side breaks, the
	 * other chains keep the joined piece locked.
	 */
	@Test
	public void aPieceJoinedToTheLockedPieceBreaksOnlyTheChainOfThatSide() {
		playLand("land4.2.xml");
		LockedPiece locked = (LockedPiece) piece(p -> p instanceof LockedPiece);
		EffectJunctionPiece piece = (EffectJunctionPiece) piece(p -> p.getClass() == EffectJunctionPiece.class);
		assertEquals(3, locked.getEffectJunctions().size());
		assertTrue(piece.getEffectJunctions().isEmpty());
		Junction junction = towards(piece, locked);
		turn(piece, onUpdateThread(locked::getRotation));
		bring(piece, junction, onUpdateThread(() -> junction.getOppositeJunction().getPoint1()));

		waitFor("one locked piece holding both", () -> piece(p -> p instanceof LockedPiece && p != locked) != null);
		LockedPiece joined = (LockedPiece) piece(p -> p instanceof LockedPiece);
		assertNull(piece(p -> p == piece || p == locked));
		assertEquals(Arrays.asList(locked.getDNA(), piece.getDNA()), joined.getDNA().getCompoundDNAs());
		assertTrue(joined.isLocked());
		assertEquals(2, joined.getEffectJunctions().size());
		assertFalse(joined.getEffectJunctions().contains(junction.getOppositeJunction()));
		List<AnimatedSprite> chains = get(joined, "chains");
		assertEquals(3, chains.size());
		assertEquals(2, onUpdateThread(() -> chains.stream().filter(IEntity::isVisible).count()).intValue());
	}

	/** Winning land 0.2 gives the player one more of its gift's power, and the final panel tells so. */
	@Test
	public void winningTheLevelGivesOneMoreOfItsGiftPower() {
		playLand("land0.2.xml");
		assertTrue(GameContext.currentUser.getPowers().isEmpty());
		solve();
		waitFor("the final panel", () -> get(campaign(), "finalPanel") != null
				&& !(Boolean) get(campaign(), "finishingActionRunning"));
		assertEquals(Arrays.asList(EFFECTS + "ShowGamePathsEffect"),
				game.getDbAdapter().fetchUser(GameContext.currentUser.getUserName()).getPowers());
		assertTrue(texts(get(campaign(), "notifiersArea")).contains(game.getString(R.string.text_gift_power)));
	}

	/** Turns the piece with taps until it, or the piece it joined meanwhile, lies at the rotation; gives that piece. */
	private Piece turn(Piece piece, float rotation) {
		for (Piece p = piece; turnsTo(p, rotation) > 0; p = holder(piece)) {
			Piece tapped = p;
			float before = onUpdateThread(tapped::getRotation);
			tapPiece(tapped);
			waitFor("the piece turned", () -> onUpdateThread(() -> !gameScene.getPieces().contains(tapped)
					|| tapped.getRotation() != before && !tapped.isAnimating()));
		}
		return holder(piece);
	}

	private int turnsTo(Piece piece, float rotation) {
		return onUpdateThread(() -> Math.round((((rotation - piece.getRotation()) % 360 + 360) % 360) / 90f) % 4);
	}

	/** Drags the piece until its junction's first point lies on the scene point (within a tap's reach) or it joined. */
	private void bring(Piece piece, Junction junction, PointF to) {
		for (int i = 0; i < 4; i++) {
			PointF offset = onUpdateThread(() -> gameScene.getPieces().contains(piece)
					? new PointF(to.x - junction.getPoint1().x, to.y - junction.getPoint1().y) : new PointF());
			if (Math.hypot(offset.x, offset.y) < 16) {
				return;
			}
			dragPieceBy(piece, offset.x, offset.y);
		}
		PointF at = onUpdateThread(junction::getPoint1);
		throw new AssertionError(piece + " at " + at + ", not at " + to);
	}

	/** The piece's junction whose opposite lies on the other piece. */
	private Junction towards(Piece piece, Piece other) {
		return onUpdateThread(() -> {
			for (Junction j : piece.getJunctions()) {
				if (j.getOppositeJunction() != null && j.getOppositeJunction().getParent() == other) {
					return j;
				}
			}
			throw new AssertionError(piece + " is no neighbour of " + other);
		});
	}

	private static String texts(IEntity entity) {
		StringBuilder all = new StringBuilder(entity instanceof Text ? ((Text) entity).getText() : "");
		for (int i = 0; i < entity.getChildCount(); i++) {
			all.append(' ').append(texts(entity.getChild(i)));
		}
		return all.toString();
	}
}
