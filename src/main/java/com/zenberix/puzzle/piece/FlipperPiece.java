/*
 * Makes a puzzle piece flip itself over at random intervals while its power is active, and lets
 * that power be cancelled. The power counts as active while flip-on-double-click is enabled, so
 * cancelPower, createdFrom and getDefaultJoinClass all work through that one switch. A static flag
 * shared by every flipper records whether the pHint7 flip hint has been seen; saved hint text or
 * flipping with the hint attached sets it, and until then setDragging offers the hint. Inside a
 * compound piece, random flipping only runs when flippedInCompoundPieceEnable is set.
 */
package com.zenberix.puzzle.piece;

import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.component.ImageWrapper;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.modifier.IModifier;

public class FlipperPiece extends Piece implements ICancelablePower {

	/**
	 * Seconds left until the next automatic flip; the first wait is drawn from 20–140 and each
	 * later one from 45–240 in onManagedUpdate.
	 */
	private float time = MathUtils.random(20, 140);
	private boolean flippedInCompoundPieceEnable;
	/**
	 * Static, so once any instance sets it, no flipper offers the flip hint again in this process.
	 */
	private static boolean flipHintShown;
	private boolean cancelAnimationRunning;

	public FlipperPiece(float pX, float pY, DNA dna,
			ImageWrapper pImageWrapper, PuzzleGameActivity puzzleGameActivity,
			PieceCreationParams creationParams) {
		super(pX, pY, dna, pImageWrapper, puzzleGameActivity, creationParams);
		setFlippedOnDoubleClickEnable(true);
	}

	@Override
	public void checkHints(String shownHints) {
		// shownHints holds hint resource ids as text, so the numeric id is matched as a substring.
		if (shownHints.contains(String.valueOf(R.string.pHint7))) {
			flipHintShown = true;
		}
		super.checkHints(shownHints);
	}

	@Override
	public int getPriority() {
		return 20;
	}

	@Override
	public Class getDefaultJoinClass() {
		// A cancelled flipper joins as the superclass default, so merged pieces do not keep
		// flipping.
		return isPowerCanceled() ? super.getDefaultJoinClass()
				: FlipperPiece.class;
	}

	@Override
	public boolean isPowerCanceled() {
		return !isFlippedOnDoubleClickEnable();
	}

	public void cancelPower() {
		if (isFlipped()) {
			animateFlip();
			// Callers polling cancelAnimationRunning can wait out the flip-back; the 0.7 s delay
			// below clears the flag when it finishes.
			cancelAnimationRunning = true;
			DelayModifier delay = new DelayModifier(0.7F);
			delay.setRemoveWhenFinished(true);
			delay.addModifierListener(new IModifier.IModifierListener<IEntity>() {
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier,
						IEntity pItem) {

				}

				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier,
						IEntity pItem) {
					cancelAnimationRunning = false;
				}
			});
			registerEntityModifier(delay);
		}
		setFlippedOnDoubleClickEnable(false);
		flippedInCompoundPieceEnable = false;
		PieceHint hint = getHint();
		// Only the flip hint attached to this very piece is ended; other hints are left alone.
		if (hint != null && hint.getHintId() == R.string.pHint7
				&& hint.getParent() == this) {
			hint.terminate(false);
		}
	}

	@Override
	public void setFlipped(boolean flipped) {
		super.setFlipped(flipped);
		PieceHint hint = getHint();
		if (hint != null && hint.getHintId() == R.string.pHint7
				&& hint.getParent() == this) {
			flipHintShown = true;
			hint.setVisible(false);
			hint.terminate(true);
		}
	}

	@Override
	public void setDragging(boolean dragging) {
		// The flip hint is offered when a flipped piece is lifted or let go, as Piece does with its
		// rotation hint, while no other hint is attached.
		if (!flipHintShown && getHint() == null && isFlipped()) {
			showHint(R.string.pHint7);
		}
		super.setDragging(dragging);
	}

	@Override
	protected void onManagedUpdate(float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		// Counts down only with the power active, not docked, and, for compound DNA, only when
		// compound flipping is enabled.
		if (!isPowerCanceled() && !isDockedToBackground()
				&& (getDNA().isACompoundedDNA() ? flippedInCompoundPieceEnable : true)) {
			time -= pSecondsElapsed;
			// The threshold is 1, not 0: with time 1.5 and a 0.6 s frame, time becomes 0.9 and a
			// flip fires.
			if (time < 1) {
				time = MathUtils.random(45, 240);
				PieceHint hint = getHint();
				// The timer still resets, but no flip happens while this piece shows its own flip
				// hint.
				if (hint == null || hint.getHintId() != R.string.pHint7
						|| hint.getParent() != this) {
					animateFlip();
				}
			}
		}

	}

	@Override
	public void createdFrom(Piece joinPiece, Piece oppositePiece) {
		super.createdFrom(joinPiece, oppositePiece);
		// Runs after super so that, unless compound flipping was enabled beforehand, the joined
		// piece loses its power.
		if (!flippedInCompoundPieceEnable) {
			setFlippedOnDoubleClickEnable(false);
		}
	}

	public void setFlippedInCompoundPieceEnable(
			boolean flippedInCompoundPieceEnable) {
		this.flippedInCompoundPieceEnable = flippedInCompoundPieceEnable;
	}
	
	public boolean isFlippedInCoumpoundPieceEnable() {
		return flippedInCompoundPieceEnable;
	}

	@Override
	public boolean cancelAnimationRunning() {
		return cancelAnimationRunning;
	}
}
