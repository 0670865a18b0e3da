package com.zenberix.puzzle.piece.effect;

import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.piece.EffectPiece;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.sprite.AnimatedSprite;

/**
 * Shared base for effects: stores the game and the container entity, and moves the shine from the
 * container into the scene at the same on-screen spot.
 */
public abstract class BaseEffect implements IEffect {

    protected IEntity container;
    protected PuzzleGameActivity game;
    protected float duration;

    protected float shineScenePos[];
    protected boolean durationSetted = false;

    @Override
    public float getDuration() {
        return duration;
    }

    @Override
    public void initialization(PuzzleGameActivity game, IEntity container) {
        this.game = game;
        this.container = container;

        // Initialize duration to default values if is not setted.
        if (!durationSetted) {
            // Only applies when setDuration was not called before initialization. Subclasses set
            // their own default the same way after calling super.
            this.duration = 20f;
        }
    }

    @Override
    public void setDuration(final Float duration) {
        this.duration = duration;
        durationSetted = true;
    }

    @Override
    public void applyEffectAnimation(final AnimatedSprite shine) {
        // Temporarily attach shine entity to the container to compute its position in the scene.
        container.attachChild(shine);
        final float[] center = new float[]{shine.getRotationCenterX(), shine.getRotationCenterY()};
        shine.getLocalToParentTransformation().transform(center);
        // Cloned so the point stays a private copy. CancelEffect later reads it as the shine's
        // start point.
        shineScenePos = container.convertLocalToSceneCoordinates(center[0], center[1]).clone();

        // Correctly translate to scene
        container.detachChild(shine);

        shine.setZIndex(2000);
        shine.setRotation(container.getRotation());
        // Subtracting the rotation center puts the shine's rotation center exactly on the computed
        // scene point.
        shine.setPosition(shineScenePos[0] - shine.getRotationCenterX(), shineScenePos[1] - shine.getRotationCenterY());
        game.getEngine().getScene().attachChild(shine);

        // Only scale the effect if we are not in an EffectPiece
        if (!(container instanceof EffectPiece)) {

            // calculate the max hypotenuse of the piece to use as max value to scale effect
            float maxWidth = game.getGameAware().getGameMeasure().pieceWidth;
            float maxHeight = game.getGameAware().getGameMeasure().pieceHeight;
            float factor = 1.5f;
            float maxHypotenuse = (float) Math.sqrt(maxWidth * maxWidth + maxHeight * maxHeight);

            // Apply scale modifier to the shine effect.
            shine.setRotationCenter(shine.getWidth() / 2, shine.getHeight() / 2);
            shine.setScaleCenter(shine.getWidth() / 2, shine.getHeight() / 2);

            // Grows over 0.3s until the shine's width is 1.5 times the piece diagonal. For
            // example, a 60x80 piece has a diagonal of 100, so a shine 50 wide ends at scale
            // 1.5*100/50 = 3.
            ScaleModifier sMod = new ScaleModifier(0.3f, shine.getScaleX(), factor * maxHypotenuse / shine.getWidth());
            sMod.setRemoveWhenFinished(true);
            shine.registerEntityModifier(sMod);
        }
    }
}
