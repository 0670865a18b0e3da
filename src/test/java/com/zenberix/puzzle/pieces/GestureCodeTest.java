/*
 * Tests the gesture codes entered on the background of land 0.1. gestures() makes each gesture at
 * a free background point and waits for the camera between gestures, because a double tap zooms
 * it. The first sequence must make every junction visible, and the second must stop the countdown.
 * The same sequence with one wrong gesture in the middle must not stop it.
 */
package com.zenberix.puzzle.pieces;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.zenberix.puzzle.piece.Junction;
import com.zenberix.puzzle.piece.Piece;

import org.junit.Test;

/** The hidden gesture codes on the background of a level. */
public class GestureCodeTest extends LevelPlay {

	/**
	 * Codes for gestures(): LONG is a press held for 1 s, TAP a single tap followed by a 400 ms
	 * pause, and DOUBLE a double tap.
	 */
	private static final int LONG = 1, TAP = 3, DOUBLE = 4;

	@Test
	public void theFirstCodeShowsAllJunctionsAndTheSecondStopsTheCountdown() {
		playLand("land0.1.xml");
		assertFalse(junctionsShown());
		gestures(DOUBLE, TAP, DOUBLE, TAP, TAP, TAP, LONG);
		waitFor("every junction shown", this::junctionsShown);
		assertFalse(campaign().getDownCounterGameAware().isTimeDownCountStopped());

		// a wrong gesture in the middle starts the second code over
		gestures(DOUBLE, TAP, DOUBLE, TAP, TAP, TAP, TAP, LONG);
		assertFalse(campaign().getDownCounterGameAware().isTimeDownCountStopped());
		gestures(DOUBLE, TAP, DOUBLE, TAP, TAP, DOUBLE, LONG);
		waitFor("the countdown stopped", () -> campaign().getDownCounterGameAware().isTimeDownCountStopped());
		float left = campaign().getDownCounterGameAware().getTimeDownCount();
		run(1500);
		// Over 1.5 s the remaining time must not change at all, so the values are compared for
		// exact equality.
		assertTrue(left == campaign().getDownCounterGameAware().getTimeDownCount());
	}

	private boolean junctionsShown() {
		return onUpdateThread(() -> {
			for (Piece piece : gameScene.getPieces()) {
				for (Junction junction : piece.getJunctions()) {
					if (!junction.isVisible()) {
						return false;
					}
				}
			}
			return true;
		});
	}

	/** Each gesture at a free place of the background (a double tap also zooms the camera). */
	private void gestures(int... codes) {
		for (int code : codes) {
			waitForCamera();
			float[] at = backgroundPoint();
			if (code == DOUBLE) {
				doubleTap(at[0], at[1]);
			} else if (code == TAP) {
				tap(at[0], at[1]);
				pass(400);
			} else {
				// DOWN and UP share one down time, so they form a single press held for 1000 ms.
				long down = SystemClock.uptimeMillis();
				touch(down, MotionEvent.ACTION_DOWN, at[0], at[1]);
				pass(1000);
				touch(down, MotionEvent.ACTION_UP, at[0], at[1]);
				pass(100);
			}
		}
	}
}
