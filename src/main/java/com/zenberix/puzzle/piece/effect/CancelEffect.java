/*
 * Cancels the power of one other piece. After the base class moves the shine sprite into the
 * scene, a qualifying piece is chosen at random, the shine flies to that piece's centre, and on
 * arrival a growing, fading cancel sprite appears there and the piece's power is canceled. When
 * nothing qualifies, the shine just fades out. toCancel and sceneToCancelPos are set in
 * applyEffectAnimation and read by cancelEffectOfPiece, so that method only runs after both are
 * filled.
 */
package com.zenberix.puzzle.piece.effect;

import android.graphics.RectF;

import com.zenberix.aeexp.modifier.AppearModifier;
import com.zenberix.aeexp.modifier.DisappearModifier;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.path.BiggerPath;
import com.zenberix.puzzle.piece.ICancelablePower;
import com.zenberix.puzzle.piece.LockedPiece;
import com.zenberix.puzzle.piece.Piece;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveByModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.modifier.IModifier;

public class CancelEffect extends BaseEffect {

    /**
     * Target piece; null when no piece qualified in the last search.
     */
    private Piece toCancel;

    /**
     * Scene coordinates of the target's centre, used to place the cancel sprite.
     */
    private float[] sceneToCancelPos;

    @Override
    public void initialization(PuzzleGameActivity game, IEntity container) {
        super.initialization(game, container);

        if (!durationSetted) {
            // The base class has already set its default of 20, so an unset duration becomes 5,
            // while a value given through setDuration is kept.
            this.duration = 5f;
        }
    }

    @Override
    public Color getEffectColor() {
        return new Color(1.0f, 0.752f, 0.015f, 0.015f);
    }

    @Override
    public void finalization() {

    }

    /**
     * Sets toCancel to a random qualifying piece, choosing among pieces inside the camera view
     * when there are any.
     */
    private void searchPieceToCancel() {
        List<Piece> validPieces = new ArrayList<Piece>();
        int insideCameraViewPort = -1;
        toCancel = null;

        // Loops over a copy, so changes to the shared piece list during the loop do not affect it.
        List<Piece> gamePiece = new ArrayList<Piece>(GameContext.pieces);
        for (Piece piece : gamePiece) {
            // Skips pieces that are locked but not a LockedPiece, docked, animating, without a
            // cancelable power, or already canceled.
            if (piece.isLocked() && !(piece instanceof LockedPiece) ||
                    piece.isDockedToBackground() ||
                    piece.isAnimating() ||
                    !(piece instanceof ICancelablePower) ||
                    ((ICancelablePower) piece).isPowerCanceled()) {
                continue;
            } else if (!piece.isCulled(game.getEngine().getCamera())) {
                // Visible pieces are put at the front and the counter starts at -1, so it ends as
                // the index of the last visible piece.
                insideCameraViewPort++;
                validPieces.add(0, piece);
            } else {
                validPieces.add(piece);
            }
        }

        if (!validPieces.isEmpty()) {
            // Picks from any candidate only when none is visible. For example, with 3 visible and
            // 2 culled pieces the counter is 2 and the pick is from indices 0..2. toCancel stays
            // null when there are no candidates.
            if (insideCameraViewPort == -1) {
                toCancel = validPieces.get(MathUtils.random(0, validPieces.size() - 1));
            } else {
                toCancel = validPieces.get(MathUtils.random(0, insideCameraViewPort));
            }
        }
    }

    /**
     * Scales the cancel sprite so its width matches the piece's smaller side. For example, with a
     * 120x80 piece and a 64-pixel sprite, the factor is 80 / 64 = 1.25.
     */
    private void cancelEffectOfPiece() {
        final Sprite cancel = new Sprite(0, 0, GameTexturesManager.getDefLibrary().get(GameTexturesManager.ANIMATION_CANCEL).deepCopy());

        final BiggerPath fromPath = toCancel.getImageWrapper().getPath();
        float factor;
        if (fromPath.isCompoundPath()) {
            RectF computedRect = new RectF();
            fromPath.computeBounds(computedRect, false);
            factor = Math.min(computedRect.width(), computedRect.height()) / cancel.getWidth();
        } else {
            factor = Math.min(fromPath.getSquarePieceWidth(), fromPath.getSquarePieceHeight()) / cancel.getWidth();
        }

        cancel.setScale(factor);
        // Centres the sprite's unscaled rectangle on the target point.
        cancel.setPosition(sceneToCancelPos[0] - cancel.getWidth() / 2, sceneToCancelPos[1] - cancel.getHeight() / 2);
        cancel.setZIndex(2000);
        game.getEngine().getScene().attachChild(cancel);

        // The sprite appears while growing from factor to 1.5 times factor over 0.3 s, then fades
        // while growing to 2 times factor over 1 s.
        IEntityModifier modifier = new SequenceEntityModifier(
                new ParallelEntityModifier(new AppearModifier(0.3f),
                        new ScaleModifier(0.3f, factor, 1.5f * factor)),
                new ParallelEntityModifier(new DisappearModifier(1.0f),
                        new ScaleModifier(1.0f, 1.5f * factor, 2.0f * factor)));
        modifier.addModifierListener(new IModifier.IModifierListener<IEntity>() {
            @Override
            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {

            }

            @Override
            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                // Removal is deferred to the update thread so the sprite leaves the scene outside
                // its own modifier update; its vertex buffer is unloaded because the sprite is not
                // reused.
                game.runOnUpdateThread(new Runnable() {
                    @Override
                    public void run() {
                        cancel.detachSelf();
                        BufferObjectManager.getActiveInstance().unloadBufferObject(cancel.getVertexBuffer());
                    }
                });
            }
        });
        modifier.setRemoveWhenFinished(true);
        cancel.registerEntityModifier(modifier);

        ((ICancelablePower) toCancel).cancelPower();
    }

    @Override
    public void applyEffectAnimation(final AnimatedSprite shine) {
        super.applyEffectAnimation(shine);

        // Runs after super so that the shine is already attached to the scene and shineScenePos
        // holds its centre.
        searchPieceToCancel();

        if (toCancel == null) {
            // With no target, the shine fades from its current alpha to 0 over 0.5 s and is then
            // removed.
            IEntityModifier modifier = new AlphaModifier(0.5f, shine.getAlpha(), 0);
            modifier.addModifierListener(new IModifier.IModifierListener<IEntity>() {
                @Override
                public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {

                }

                @Override
                public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                    game.runOnUpdateThread(new Runnable() {
                        @Override
                        public void run() {
                            shine.detachSelf();
                            BufferObjectManager.getActiveInstance().unloadBufferObject(shine.getVertexBuffer());
                        }
                    });
                }
            });
            shine.registerEntityModifier(modifier);
        } else {
            // A compound path uses the centre of its bounds, and any other path uses its offset
            // plus half its square size. The result is converted to scene coordinates and cloned
            // to keep an independent copy.
            final BiggerPath fromPath = toCancel.getImageWrapper().getPath();
            if (fromPath.isCompoundPath()) {
                RectF computedRect = new RectF();
                fromPath.computeBounds(computedRect, false);
                sceneToCancelPos = toCancel.convertLocalToSceneCoordinates(computedRect.centerX(), computedRect.centerY()).clone();
            } else {
                sceneToCancelPos = toCancel.convertLocalToSceneCoordinates(fromPath.getxOffset() + fromPath.getSquarePieceWidth() / 2,
                        fromPath.getyOffset() + fromPath.getSquarePieceHeight() / 2).clone();
            }
            // Moves the shine by the gap between the two centres. For example, a shine at (100,
            // 200) and a target at (300, 250) give dx = 200 and dy = 50.
            float dx = sceneToCancelPos[0] - shineScenePos[0];
            float dy = sceneToCancelPos[1] - shineScenePos[1];

            IEntityModifier move = new MoveByModifier(0.3f, dx, dy);
            move.setRemoveWhenFinished(true);
            move.addModifierListener(new IModifier.IModifierListener<IEntity>() {
                @Override
                public void onModifierStarted(IModifier<IEntity> iEntityIModifier, IEntity iEntity) {

                }

                @Override
                public void onModifierFinished(IModifier<IEntity> iEntityIModifier, IEntity iEntity) {
                    // The cancel sprite and the power cancel start only once the shine reaches the
                    // target.
                    cancelEffectOfPiece();
                }
            });
            // The shine flies for 0.3 s, fades for 0.5 s, and is removed when the whole sequence
            // ends.
            IEntityModifier modifier = new SequenceEntityModifier(move, new AlphaModifier(0.5f, shine.getAlpha(), 0));
            modifier.addModifierListener(new IModifier.IModifierListener<IEntity>() {
                @Override
                public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {

                }

                @Override
                public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                    game.runOnUpdateThread(new Runnable() {
                        @Override
                        public void run() {
                            shine.detachSelf();
                            BufferObjectManager.getActiveInstance().unloadBufferObject(shine.getVertexBuffer());
                        }
                    });
                }
            });
            shine.registerEntityModifier(modifier);
        }
    }
}
