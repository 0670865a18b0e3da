/*
 * Doubles the score multiplier from initialization until finalization, which sets it back to 1;
 * the effect color is fixed.
 */
package com.zenberix.puzzle.piece.effect;

import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.gameaware.PunctuationGameAware;
import com.zenberix.puzzle.gameaware.campaign.SimpleCampaignGameAware;

import org.anddev.andengine.entity.IEntity;

public class MultiplyPerTwoEffect extends BaseEffect {

    private PunctuationGameAware punctuationGameAware;

    @Override
    public void initialization(PuzzleGameActivity game, IEntity container) {
        super.initialization(game, container);

        // The cast assumes the game's aware object is a SimpleCampaignGameAware and fails
        // otherwise.
        punctuationGameAware = ((SimpleCampaignGameAware) game.getGameAware()).getPunctuationGameAware();
        punctuationGameAware.setPunctuationMultiplier(2);
    }

    @Override
    public void finalization() {
        // Resets the multiplier to 1 rather than to the value it held before initialization.
        punctuationGameAware.setPunctuationMultiplier(1);
    }

    @Override
    public IEffect.Color getEffectColor() {
        return new IEffect.Color(1, 1, 1, 0);
    }
}
