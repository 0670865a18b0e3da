/*
 * Gates dynamic piece actions on a start time. initialization stores the game context and calls
 * reset, which reads the optional "done" and "from" properties. dynamicCheck then returns true
 * once the value passed reaches the offset start. Subclasses call it first and set done when they
 * act; with doneActivated also true, that closes the gate for good.
 */
package com.zenberix.puzzle.gameaware.dynamicchecker;

import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.gameaware.LevelLoaderGameAware;
import com.zenberix.puzzle.piece.PieceCreationParams;

import java.util.List;

public class BaseDynamicChecker implements IDynamicChecker {
	protected boolean done = false;
	protected boolean doneActivated = false;

	private float fromTime = 0;

	private boolean initializedTime = false;

	protected PuzzleGameActivity game;
	protected LevelLoaderGameAware levelLoaderGameAware;
	protected PieceCreationParams creationParams;
	protected Class excluded_class;
	protected Class joinedExcludedClass;

	@Override
	public void reset() {
		fromTime = 0;
		initializedTime = false;
		done = false;
		String doneAct = creationParams.creationProperties.getProperty("done");
		if (doneAct != null) {
			doneActivated = Boolean.valueOf(doneAct);
		}
		String from = creationParams.creationProperties.getProperty("from");
		if (from != null) {
			fromTime = Float.valueOf(from);
		}
	}

	@Override
	public boolean dynamicCheck(float pSecondsElapsed, List selPieces) {
		boolean activate = false;
		// Lets check if we must to activate the Dynamic Creator
		if (!done || !doneActivated) {
			// The first open call only anchors the start. With from 5 and a value of 2 passed,
			// fromTime becomes 7 and false is returned; a later call passing 7 or more activates.
			if (!initializedTime) {
				fromTime += pSecondsElapsed;
				initializedTime = true;
			}
			else {
				if (!(pSecondsElapsed < fromTime)) {
					activate = true;
				}
			}
		}
		return activate;
	}

	@Override
	public void initialization(PuzzleGameActivity game, LevelLoaderGameAware levelLoaderGameAware,
			PieceCreationParams pieceCreationParams) {
		this.game = game;
		this.levelLoaderGameAware = levelLoaderGameAware;
		this.creationParams = pieceCreationParams;
		this.reset();
	}

}
