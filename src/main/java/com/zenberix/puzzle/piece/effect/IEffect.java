package com.zenberix.puzzle.piece.effect;

import com.zenberix.puzzle.activity.PuzzleGameActivity;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.sprite.AnimatedSprite;

/**
 * A power: built by name through its no-arg constructor, initialized on the entity that holds it,
 * shown with a shine animation and finalized when its duration is over.
 */
public interface IEffect {

	float getDuration();

	void setDuration(Float duration);

	void initialization(PuzzleGameActivity game, IEntity container);

	void applyEffectAnimation(AnimatedSprite shine);

	Color getEffectColor();

	void finalization();

	/** The colour that marks the effect: its shine, particles and flash. */
	public static class Color {
		public float alpha;
		public float red;
		public float green;
		public float blue;

		public Color(float alpha, float red, float green, float blue) {
			this.alpha = alpha;
			this.red = red;
			this.green = green;
			this.blue = blue;
		}
	}
}
