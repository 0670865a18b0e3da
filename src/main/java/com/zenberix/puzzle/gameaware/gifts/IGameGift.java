/*
 * Gift configured from a Properties set through createFromProps, on top of the ILockedItemNotifier
 * contract.
 */
package com.zenberix.puzzle.gameaware.gifts;

import com.zenberix.puzzle.ILockedItemNotifier;
import com.zenberix.puzzle.activity.PuzzleGameActivity;

import java.util.Properties;

public interface IGameGift extends ILockedItemNotifier {
	
	public void createFromProps(PuzzleGameActivity game, Properties props);

}
