/*
 * Fires repeatedly at the intervals listed in the comma separated "intervals" property, once the
 * base start gate opens. Each interval is armed as a deadline and consumed when used, but an
 * interval followed by "..." is kept and repeats forever.
 */
package com.zenberix.puzzle.gameaware.dynamicchecker;

import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.gameaware.LevelLoaderGameAware;
import com.zenberix.puzzle.piece.PieceCreationParams;

import java.util.ArrayList;
import java.util.List;

public class IntervalsDynamicChecker extends BaseDynamicChecker {
	private List<String> intervals = new ArrayList<String>();
	private float intervalControlTime;

	@Override
	public void reset() {
		intervalControlTime = 0;
		intervals.clear();
		// The property must exist, because split is called on it without a null check; for example
		// "3,5,..." yields the entries 3, 5 and "...".
		String allIds = creationParams.creationProperties.getProperty("intervals");
		// comma separated intervals
		String[] ids = allIds.split(",");
		for (String id : ids) {
			intervals.add(id);
		}
	}

	@Override
	public boolean dynamicCheck(float pSecondsElapsed, List selPieces) {
		boolean clearPiecesSelected = false;
		boolean activate = super.dynamicCheck(pSecondsElapsed, selPieces);
		if (!activate || (intervals.isEmpty() && intervalControlTime == 0)) {
			clearPiecesSelected = false;
		}
		else {
			if (intervalControlTime == 0) {
				// Entries must be plain integers. At time 10 with "3,5,..." the deadline becomes
				// 13 and "3" is dropped; when 5 is armed later it stays, because "..." follows it.
				intervalControlTime = Integer.valueOf(intervals.get(0)).intValue() + pSecondsElapsed;
				if (intervals.size() > 1 && !intervals.get(1).equals("...")) {
					// remove first interval
					intervals.remove(0);
				}
				else if (intervals.size() == 1) {
					// remove the last
					intervals.remove(0);
				}
			}
			// lets check if the interval period is over
			if (intervalControlTime < pSecondsElapsed) {
				intervalControlTime = 0;
				clearPiecesSelected = true;
			}
		}
		return clearPiecesSelected;
	}

	@Override
	public void initialization(PuzzleGameActivity game, LevelLoaderGameAware levelLoaderGameAware,
			PieceCreationParams pieceCreationParams) {
		this.doneActivated = false;
		super.initialization(game, levelLoaderGameAware, pieceCreationParams);

	}
}
