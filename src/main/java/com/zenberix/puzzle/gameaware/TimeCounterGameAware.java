/*
 * Shows the elapsed play time as a minutes:seconds label inside a translucent rounded box that
 * sits at the end of a rail pinned near the camera's lower-left corner. setGameScene builds the
 * box and rail, then calls animateRail. animateRail grows the rail with a decelerating width
 * formula while a move sequence slides the box to the rail's end with a small overshoot. onUpdate
 * rewrites the label only when the whole-second play time changes, and cameraPositionChanged
 * rescales and repositions the rail to follow zoom. onGameFinished stretches the rail across the
 * display, and free queues vertex-buffer unloading on the update thread.
 */
package com.zenberix.puzzle.gameaware;

import android.graphics.RectF;

import com.zenberix.aeexp.camara.SmoothCamera;
import com.zenberix.aeexp.opengl.roundrectangle.RoundRectangle;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameFontsManager;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.scene.GameScene;

import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveXModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.util.modifier.ease.EaseQuadIn;
import org.anddev.andengine.util.modifier.ease.EaseQuadOut;

public class TimeCounterGameAware extends SimpleGameAware {

    private ChangeableText timeSeconds;
    private ChangeableText timeMinutes;
    private RoundRectangle backRound;
    private RoundRectangle backRail;
    /**
     * Last whole second drawn; onUpdate compares against it so the text is re-set at most once per
     * second.
     */
    private int currentShowingTime;
    /**
     * Camera zoom from the last camera change, divided by 0.75 on narrow displays; the rail is
     * scaled by its inverse.
     */
    private float lastZoomFactor;
    private RectF lastCameraWindow;
    /**
     * Overshoot distance of the box's slide, 10 while playing and 30 once the game has finished.
     */
    private float backRoundRelativeDistace;

    private Font font = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_NUMBERS);

    public TimeCounterGameAware(PuzzleGameActivity game) {
        super(game);
    }

    public void reset() {
        super.reset();
        currentShowingTime = 0;
    }

    @Override
    public void free() {
        // Free vertex buffers of resources
        game.runOnUpdateThread(new Runnable() {
            // The resources that will be freed
            final RectangularShape[] resources = {
                    timeSeconds, timeMinutes, backRound, backRail
            };

            public void run() {
                for (RectangularShape resource : resources) {
                    if (resource != null) {
                        BufferObjectManager.getActiveInstance().unloadBufferObject(resource.getVertexBuffer());
                    }
                }
            }
        });
        timeSeconds = null;
        timeMinutes = null;
        super.free();
    }

    private void createTimeCounter() {
        currentShowingTime = (int) GameContext.currentPlayTime;

        // The x of -600 keeps the box far left of the rail until the slide modifier in animateRail
        // sets its position.
        backRound = new RoundRectangle(-600, -10, 120, 40, 10);
        backRound.setColor(.0f, .0f, .0f, 0.5f);
        backRound.setZIndex(2500);
        // Set resource translated string id
        backRound.setUserData(new Integer(R.string.time_counter));

        // Minutes
        timeMinutes = new ChangeableText(0, 0, font, String.valueOf(currentShowingTime / 60) + ":", 8) {
            // Re-right-aligns the minutes to the box's horizontal centre whenever the text width
            // changes, for example from "9:" to "10:".
            public void setText(String pText) {
                super.setText(pText);
                timeMinutes.setPosition(backRound.getWidth() / 2 - timeMinutes.getWidth(), timeMinutes.getY());
            }
        };
        timeMinutes.setPosition(backRound.getWidth() / 2 - timeMinutes.getWidth(), (backRound.getHeight() - timeMinutes.getHeight()) / 2);
        backRound.attachChild(timeMinutes);

        // Seconds
        timeSeconds = new ChangeableText(0, 0, font, "", 8) {
            // Places the seconds just right of the minutes and 2 pixels lower, so the minutes text
            // must be updated first, as onUpdate does.
            public void setText(String pText) {
                super.setText(pText);
                timeSeconds.setPosition(timeMinutes.getX() + timeMinutes.getWidth(), timeMinutes.getY() + 2);
            }
        };
        // Scaling about the bottom-left corner keeps the shrunken seconds anchored beside the
        // minutes.
        timeSeconds.setScaleCenter(0, timeSeconds.getHeight());
        timeSeconds.setScale(0.8f);
        timeSeconds.setText(String.format("%02d", currentShowingTime % 60));
        backRound.attachChild(timeSeconds);

        // The rail is half the box's height, and the box is its child, so the box moves and scales
        // with it.
        backRail = new RoundRectangle(0, 0, 20, backRound.getHeight() / 2, 10);
        backRail.setColor(.0f, .0f, .0f, 0.5f);
        backRail.setScaleCenter(0, 0);
        backRail.setScale(1 / lastZoomFactor);
        backRail.setZIndex(2499);
        backRail.attachChild(backRound);
        gameScene.attachChild(backRail, true);

        backRoundRelativeDistace = 10;
    }

    /**
     * Width follows w0 + r*t + c*t*t/2 with r = 2*delta/duration and c = -r/duration, so growth
     * slows linearly to zero at t = duration. Example: w0 = 20, finalSize = 160, duration = 1
     * gives r = 280, c = -280 and w(1) = 20 + 280 - 140 = 160.
     */
    private void animateRail(final float duration, final float finalSize) {

        IUpdateHandler sizeXHandler = new IUpdateHandler() {
            final float initSizeX;
            final float finalSizeX;
            final float deltaX;
            final float sizeRate;
            final float celerity;
            float time;

            {
                initSizeX = backRail.getWidth();
                finalSizeX = finalSize;
                deltaX = finalSizeX - initSizeX;
                sizeRate = 2 * deltaX / duration;
                celerity = -sizeRate / duration;

                // The box slides until it overshoots the rail's final end by the relative
                // distance, then eases back to that distance inside the end over 0.3 s.
                IEntityModifier bounce = new SequenceEntityModifier(
                        new MoveXModifier(duration,
                                backRail.getWidth() - backRound.getWidth() - backRoundRelativeDistace,
                                backRail.getWidth() - backRound.getWidth() + deltaX + backRoundRelativeDistace,
                                EaseQuadOut.getInstance()),
                        new MoveXModifier(0.3f,
                                backRail.getWidth() - backRound.getWidth() + deltaX + backRoundRelativeDistace,
                                backRail.getWidth() - backRound.getWidth() + deltaX - backRoundRelativeDistace,
                                EaseQuadIn.getInstance()));
                bounce.setRemoveWhenFinished(true);
                backRound.registerEntityModifier(bounce);
            }

            @Override
            public void reset() {
            }

            @Override
            public void onUpdate(float dt) {
                time += dt;
                backRail.setWidth(initSizeX + sizeRate * time + celerity * time * time / 2);
                // Once the growth rate turns negative, the handler removes itself and snaps the
                // width to the exact target.
                if (sizeRate + celerity * time < 0) {
                    backRail.unregisterUpdateHandler(this);
                    backRail.setWidth(finalSizeX);
                }
            }
        };

        backRail.registerUpdateHandler(sizeXHandler);
    }

    @Override
    public void setGameScene(GameScene scene) {
        super.setGameScene(scene);
        createTimeCounter();
        // The extra 40 makes the rail extend past the box's width.
        animateRail(1, backRound.getWidth() + 40);
    }

    @Override
    public void onUpdate(float pSecondsElapsed) {
        super.onUpdate(pSecondsElapsed);
        int newShowingTime = (int) GameContext.currentPlayTime;
        // The null check skips updates until createTimeCounter has run.
        if (newShowingTime != currentShowingTime && backRound != null) {
            currentShowingTime = newShowingTime;
            timeMinutes.setText(String.valueOf(currentShowingTime / 60) + ":");
            timeSeconds.setText(String.format("%02d", currentShowingTime % 60));
        }
    }

    @Override
    public void cameraPositionChanged(SmoothCamera gameCamera, RectF cameraWindow) {
        super.cameraPositionChanged(gameCamera, cameraWindow);
        if (backRound != null) {
            lastCameraWindow = cameraWindow;
            lastZoomFactor = gameCamera.getZoomFactor();
            // Dividing the zoom by 0.75 makes the rail's scale 0.75 of what it would be; zoom 1
            // becomes about 1.333, giving a scale of 0.75.
            if (600 > game.getDisplayWidth())
                lastZoomFactor /= 0.75f;
            backRail.setScale(1 / lastZoomFactor);
            // Offsets are divided by the zoom so they stay a fixed distance on screen; the rail
            // starts 20 units past the left edge and about 50 above the bottom.
            backRail.setPosition(lastCameraWindow.left - 20 / lastZoomFactor,
                    lastCameraWindow.bottom - 50 / lastZoomFactor + backRail.getHeightScaled() / 2);
        }
    }

    public void onGameFinished(final float gameTime, String gameID) {
        super.onGameFinished(gameTime, gameID);
        backRoundRelativeDistace = 30;
        float zoom = 1;
        if (600 > game.getDisplayWidth()) {
            zoom = 0.75f;
        }
        // Dividing by the same 0.75 lets the shrunken rail still span the screen; a 480-wide
        // display gives 520 / 0.75, about 693.
        animateRail(1, (game.getDisplayWidth() + 40) / zoom);
    }

}
