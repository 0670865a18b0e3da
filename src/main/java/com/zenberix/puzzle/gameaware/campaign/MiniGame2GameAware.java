/*
 * Mini-game variant of the campaign mode that converts leftover time at 2 seconds per point
 * instead of 1.5, and adds one extra hint.
 */
package com.zenberix.puzzle.gameaware.campaign;

import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.component.box.HintData;
import com.zenberix.puzzle.gameaware.IGameAware;

import java.util.List;

public class MiniGame2GameAware extends Campaign2GameAware {

	public MiniGame2GameAware(PuzzleGameActivity game, String levelID,
			List<String> levels) {
		super(game, levelID, levels);
		// With this ratio, 30 s remaining gives 15 bonus points.
		punctuationGameAware.setPuntuationTimeRatio(2);
        getHints().add(new HintData(R.string.help2, 219));
	}

	
	@Override
	public IGameAware copy() {
		return new MiniGame2GameAware(this.game, this.getLevelID(),
				this.getLevels());
	}

}
