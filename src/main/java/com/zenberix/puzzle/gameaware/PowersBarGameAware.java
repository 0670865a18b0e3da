/*
 * Shows the user's owned powers as a bar of rounded tiles, pinned to the bottom-right corner of
 * the camera view, with one tile per distinct power name and a count of its copies. setGameScene
 * builds the bar from GameContext.currentUser's power list and slides it in from the right.
 * cameraPositionChanged keeps it pinned and scaled against zoom, and onGameLost and onGameFinished
 * slide it back out. The slide handlers and camera updates share powersContainerAnimatorLength as
 * an extra x offset and read lastCameraWindow, so cameraPositionChanged must have run before the
 * bar's first update. A single tap on a tile spends one stored copy, saves the rest and runs that
 * power's effect, and a one-time hint bubble appears once two or more copies are held.
 */
package com.zenberix.puzzle.gameaware;

import android.content.SharedPreferences;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zenberix.aeexp.camara.SmoothCamera;
import com.zenberix.aeexp.modifier.AppearModifier;
import com.zenberix.aeexp.modifier.DisappearModifier;
import com.zenberix.aeexp.opengl.roundrectangle.RoundRectangle;
import com.zenberix.aeexp.utils.EntityUtils;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameFontsManager;
import com.zenberix.puzzle.GameSoundsManager;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.controller.ParticleSystems;
import com.zenberix.puzzle.piece.effect.IEffect;
import com.zenberix.puzzle.scene.GameScene;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.particle.ParticleSystem;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.ease.EaseElasticOut;

public class PowersBarGameAware extends SimpleGameAware {

    /**
     * Side of each tile on screen in pixels: 56 by default, 38 when the display is under 600 wide.
     * Tiles are built at 128 and scaled by POWER_SIZE / 128, e.g. 56 / 128 = 0.4375.
     */
    private int POWER_SIZE = 56;

    /**
     * One entry per distinct power name, in the order each name first appears in the user's list;
     * hint display sums their counts.
     */
    private List<PowersBarGameAware.PowerSprite> powers;
    private Rectangle powersContainer;
    /**
     * Last window passed to cameraPositionChanged; the slide handlers position the bar against it.
     */
    private RectF lastCameraWindow;
    /**
     * Inverse of the camera zoom, e.g. zoom 2 gives 0.5, so the bar keeps the same size on screen.
     */
    private float lastScaleInverse;
    /**
     * Extra x offset added to the right-aligned position: 0 means the bar sits flush in the
     * corner, positive values push it right, off screen.
     */
    private float powersContainerAnimatorLength;

    // Hint data
    private boolean hintShown;
    /**
     * Background bubble of the hint; after showHint it is never set back to null.
     */
    private RoundRectangle hint;
    private RoundRectangle hintBorder;
    private Text hintText;

    /**
     * The "hints" preferences hold a comma-joined list of hint resource ids, and the hint counts
     * as already shown when that list contains this hint's id as text.
     */
    public PowersBarGameAware(PuzzleGameActivity game) {
        super(game);
        if (game.getDisplayWidth() < 600)
            POWER_SIZE = 38;

        String shownHints = game.getSharedPreferences("hints", 0).getString("shownHints", "");
        hintShown = shownHints.contains(String.valueOf(R.string.gHint1));
    }

    @Override
    public void setGameScene(GameScene scene) {
        super.setGameScene(scene);
        createBar();
    }

    @Override
    public void onUpdate(float pSecondsElapsed) {
        // The hint appears only while the game is fully loaded and not finished, once the tiles'
        // counts add up to two or more, e.g. one power with two copies or two powers with one
        // each.
        super.onUpdate(pSecondsElapsed);

        if (!hintShown && game.isTotallyLoaded() && !game.isGameFinished()) {
            int pCount = 0;
            for (PowerSprite pSprite : powers)
                pCount += pSprite.count;
            if (pCount >= 2)
                showHint();
        }

        // The isBeingAnimated check keeps a fade-out from starting while the bubble's appear
        // modifiers are still running.
        if (hint != null && game.isGameFinished() && !EntityUtils.isBeingAnimated(hint))
            hideHint();
    }

    /**
     * Builds the hint bubble sized to its text, scaled to 0.7 and placed above the bar's right
     * edge, then fades it in and starts an endless random pulse on the text.
     */
    private void showHint() {
        // The 56 x 56 size is a placeholder; the real size is set once the text has been measured.
        hint = new RoundRectangle(0, 0, 56, 56, 10);
        hint.setColor(0, 0, 0, 0);
        hint.setRotationCenter(0, 0);
        hintText = new Text(0, 0, GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_SCORE_WHITE),
                game.getResources().getString(R.string.gHint1));
        hintText.setColor(0, 0, 0, 0);
        hint.attachChild(hintText);
        // The bubble is 10 percent wider than the text plus 6 px and 10 px taller, e.g. text of
        // 200 x 30 gives 226 x 40.
        hint.setWidth(hintText.getWidth() * 1.1f + 6);
        hint.setHeight(hintText.getHeight() + 10);
        hintText.setPosition((hint.getWidth() - hintText.getWidth()) / 2,
                (hint.getHeight() - hintText.getHeight()) / 2);

        // The border matches the background's final size and radius and sits over it as a child.
        hintBorder = new RoundRectangle(0, 0, hint.getWidth(), hint.getHeight(), 10, true);
        hintBorder.setLineWidth(3);
        hintBorder.setColor(0, 0, 0, 0);
        hint.attachChild(hintBorder);

        hint.setScaleCenter(0, 0);
        hint.setScale(0.7f);
        // Position is in container coordinates: the scaled right edge ends 5 px left of the
        // container's right edge and the bottom 5 px above its top, e.g. container 126 wide and
        // bubble 226 wide give x = 126 - 158.2 - 5 = -37.2.
        hint.setPosition(powersContainer.getWidth() - hint.getWidthScaled() - 5, -hint.getHeightScaled() - 5);
        powersContainer.attachChild(hint);

        // The pulse grows the text to 1.1 over 0.5 s, then springs back to 1 over 1.5 s with an
        // elastic ease. It is kept as a template and deep-copied for each run.
        final IEntityModifier scaleFun = new SequenceEntityModifier(
                new ScaleModifier(0.5f, 1.f, 1.1f),
                new ScaleModifier(1.5f, 1.1f, 1.f, EaseElasticOut.getInstance())
        );
        scaleFun.setRemoveWhenFinished(true);

        // The first pulse waits a random whole number of seconds from the integer overload of
        // random; each later one waits 2.5 to 10 s.
        final DelayModifier delay = new DelayModifier(MathUtils.random(2, 6));
        delay.setRemoveWhenFinished(true);
        hintText.registerEntityModifier(delay);
        final IModifier.IModifierListener<IEntity> delayListener = new IModifier.IModifierListener<IEntity>() {
            @Override
            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {

            }

            @Override
            public void onModifierFinished(IModifier<IEntity> pModifier, final IEntity pItem) {
                // Captured so every new delay reuses this same listener, which keeps the pulse
                // loop going for as long as the text exists.
                final IModifier.IModifierListener listener = this;
                // The new modifiers are registered on the update thread instead of inside the
                // finishing modifier's callback.
                game.runOnUpdateThread(new Runnable() {
                    @Override
                    public void run() {
                        // The pulse and the next delay start together, so the 2 s pulse always
                        // ends before the next one, which waits at least 2.5 s.
                        pItem.registerEntityModifier(scaleFun.deepCopy());
                        DelayModifier delay = new DelayModifier(MathUtils.random(2.5f, 10));
                        delay.setRemoveWhenFinished(true);
                        pItem.registerEntityModifier(delay);
                        delay.addModifierListener(listener);
                    }
                });
            }
        };
        delay.addModifierListener(delayListener);

        IEntityModifier appear;
        // The background fades in to alpha 0.5 and the border to full alpha, both over 0.5 s like
        // the text.
        appear = new AlphaModifier(0.5f, 0, 0.5f);
        appear.setRemoveWhenFinished(true);
        hint.registerEntityModifier(appear);

        appear = new AppearModifier(0.5f);
        appear.setRemoveWhenFinished(true);
        hintText.registerEntityModifier(appear);

        appear = new AlphaModifier(0.5f, 0, 1f);
        appear.setRemoveWhenFinished(true);
        hintBorder.registerEntityModifier(appear);

        // Set right away so onUpdate does not build a second bubble on the next frame.
        hintShown = true;
    }

    /**
     * Fades all three parts out over 0.5 s, then after a 0.6 s delay that outlasts the fades,
     * detaches the bubble and unloads its vertex buffers on the update thread.
     */
    private void hideHint() {
        IEntityModifier disappear;
        disappear = new AlphaModifier(0.5f, 0.5f, 0);
        disappear.setRemoveWhenFinished(true);
        hint.registerEntityModifier(disappear);

        disappear = new DisappearModifier(0.5f);
        disappear.setRemoveWhenFinished(true);
        hintText.registerEntityModifier(disappear);

        disappear = new AlphaModifier(0.5f, 1f, 0);
        disappear.setRemoveWhenFinished(true);
        hintBorder.registerEntityModifier(disappear);

        final DelayModifier delay = new DelayModifier(0.6f);
        delay.setRemoveWhenFinished(true);
        delay.addModifierListener(new IModifier.IModifierListener<IEntity>() {
            @Override
            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {

            }

            @Override
            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                game.runOnUpdateThread(new Runnable() {
                    @Override
                    public void run() {
                        hint.detachSelf();
                        BufferObjectManager.getActiveInstance().unloadBufferObject(hintBorder.getVertexBuffer());
                        BufferObjectManager.getActiveInstance().unloadBufferObject(hintText.getVertexBuffer());
                        BufferObjectManager.getActiveInstance().unloadBufferObject(hint.getVertexBuffer());
                    }
                });

            }
        });
        hint.registerEntityModifier(delay);
    }

    /**
     * Builds the bar, merges duplicate power names into one tile with a count, attaches the bar
     * above the scene and starts the slide-in.
     */
    private void createBar() {
        powers = new ArrayList<PowersBarGameAware.PowerSprite>();

        // doDraw is empty, so the container draws nothing itself and only groups, scales and
        // places its children.
        powersContainer = new Rectangle(0, 0, POWER_SIZE, POWER_SIZE + 8) {
            @Override
            protected void doDraw(GL10 pGL, Camera pCamera) {

            }
        };
        List<String> powersList = GameContext.currentUser.getPowers();
        // Each list entry is one copy of a power, e.g. ["A", "B", "A"] gives tile A with 2 and
        // tile B with 1.
        for (String powerElement : powersList) {
            PowersBarGameAware.PowerSprite powerSprite = null;
            // Find the power and increment it
            for (PowersBarGameAware.PowerSprite power : powers)
                if (power.getName().equals(powerElement)) {
                    powerSprite = power;
                    break;
                }
            if (powerSprite == null) {
                powerSprite = new PowersBarGameAware.PowerSprite(powerElement);
                powers.add(powerSprite);
                // Tiles are laid out left to right with a 3 px gap, e.g. the third 56 px tile sits
                // at x = 59 * 2 = 118.
                powerSprite.setPosition((powerSprite.getWidthScaled() + 3) * powersContainer.getChildCount(), 0);
                powersContainer.attachChild(powerSprite);
                // Width is scaled size plus the 3 px gap, times sprite count, plus 8, e.g. two 56 px
                // sprites give 126.
                powersContainer.setWidth((powerSprite.getWidthScaled() + 3) * powersContainer.getChildCount() + 8);
                // Registered so onAreaTouched below receives touches on this tile.
                gameScene.registerTouchArea(powerSprite);
            }
            powerSprite.increment();
        }

        // Scaling from the top-left corner keeps the bottom-right pinning maths in
        // cameraPositionChanged valid.
        powersContainer.setScaleCenter(0, 0);
        powersContainer.setZIndex(2000);
        gameScene.attachChild(powersContainer);

        // Slide-in: the offset falls linearly from twice the container width to 0 over 1 s, e.g.
        // width 126 gives 252 at start, 126 at 0.5 s and 0 at 1 s.
        IUpdateHandler positionHandler = new IUpdateHandler() {
            float time;
            final float duration = 1f;
            final float initPosX = powersContainer.getWidth() * 2;
            final float finalPosX = 0;
            final float sizeRate = (finalPosX - initPosX) / duration;

            @Override
            public void reset() {

            }

            @Override
            public void onUpdate(float dt) {
                time += dt;
                powersContainerAnimatorLength = initPosX + (sizeRate * time);

                // On the last step the offset is clamped to exactly 0 so the bar ends flush in the
                // corner, and the handler removes itself.
                if (powersContainerAnimatorLength <= 0) {
                    powersContainer.unregisterUpdateHandler(this);
                    powersContainerAnimatorLength = 0;
                    powersContainer.setPosition(lastCameraWindow.right - powersContainer.getWidthScaled() + powersContainerAnimatorLength, lastCameraWindow.bottom - powersContainer.getHeightScaled());
                } else {
                    powersContainer.setPosition(lastCameraWindow.right - powersContainer.getWidthScaled() + powersContainerAnimatorLength, lastCameraWindow.bottom - powersContainer.getHeightScaled());
                }
            }
        };
        powersContainer.registerUpdateHandler(positionHandler);

    }

    @Override
    public void onGameLost() {
        super.onGameLost();
        gameScene.detachChild(powersContainer);
        gameScene.attachChild(powersContainer, true);

        IUpdateHandler positionHandler = new IUpdateHandler() {
            float time;
            final float duration = 1f;
            final float initPosX = 0;
            final float finalPosX = powersContainer.getWidth() * 2;
            final float sizeRate = (finalPosX - initPosX) / duration;

            @Override
            public void reset() {

            }

            @Override
            public void onUpdate(float dt) {
                time += dt;
                powersContainerAnimatorLength = initPosX + (sizeRate * time);

                // The offset is clamped at its end value so the bar stops just off screen, and the
                // handler removes itself.
                if (powersContainerAnimatorLength >= finalPosX) {
                    powersContainer.unregisterUpdateHandler(this);
                    powersContainerAnimatorLength = finalPosX;
                    powersContainer.setPosition(lastCameraWindow.right - powersContainer.getWidthScaled() + powersContainerAnimatorLength, lastCameraWindow.bottom - powersContainer.getHeightScaled());
                } else {
                    powersContainer.setPosition(lastCameraWindow.right - powersContainer.getWidthScaled() + powersContainerAnimatorLength, lastCameraWindow.bottom - powersContainer.getHeightScaled());
                }
            }
        };
        powersContainer.registerUpdateHandler(positionHandler);
    }

    @Override
    public void onGameFinished(float gameTime, String gameID) {
        super.onGameFinished(gameTime, gameID);

        IUpdateHandler positionHandler = new IUpdateHandler() {
            float time;
            final float duration = 1f;
            final float initPosX = 0;
            final float finalPosX = powersContainer.getWidth() * 2;
            final float sizeRate = (finalPosX - initPosX) / duration;

            @Override
            public void reset() {

            }

            @Override
            public void onUpdate(float dt) {
                time += dt;
                powersContainerAnimatorLength = initPosX + (sizeRate * time);

                if (powersContainerAnimatorLength >= finalPosX) {
                    powersContainer.unregisterUpdateHandler(this);
                    powersContainerAnimatorLength = finalPosX;
                    powersContainer.setPosition(lastCameraWindow.right - powersContainer.getWidthScaled() + powersContainerAnimatorLength, lastCameraWindow.bottom - powersContainer.getHeightScaled());
                } else {
                    powersContainer.setPosition(lastCameraWindow.right - powersContainer.getWidthScaled() + powersContainerAnimatorLength, lastCameraWindow.bottom - powersContainer.getHeightScaled());
                }
            }
        };
        powersContainer.registerUpdateHandler(positionHandler);
    }

    @Override
    public void cameraPositionChanged(SmoothCamera gameCamera, RectF cameraWindow) {
        super.cameraPositionChanged(gameCamera, cameraWindow);
        lastCameraWindow = cameraWindow;
        lastScaleInverse = 1f / gameCamera.getZoomFactor();
        if (powersContainer != null) {
            powersContainer.setScale(lastScaleInverse);
            powersContainer.setPosition(cameraWindow.right - powersContainer.getWidthScaled() + powersContainerAnimatorLength, cameraWindow.bottom - powersContainer.getHeightScaled());
        }
    }

    @Override
    public void free() {
        game.runOnUpdateThread(new Runnable() {
            final List<PowersBarGameAware.PowerSprite> powerResource = new ArrayList<PowersBarGameAware.PowerSprite>(powers);
            final RectangularShape resource = powersContainer;

            @Override
            public void run() {

                if (resource != null) {
                    resource.detachChildren();
                    BufferObjectManager.getActiveInstance().unloadBufferObject(resource.getVertexBuffer());
                    for (PowersBarGameAware.PowerSprite sprite : powerResource) {
                        BufferObjectManager.getActiveInstance().unloadBufferObject(sprite.getVertexBuffer());
                    }

                }
            }
        });
        powersContainer = null;
        powers.clear();
        super.free();
    }

    /**
     * A 128 x 128 rounded tile scaled down to POWER_SIZE for one power. The name is the class name
     * of an IEffect built by reflection, and the tile shows its copy count and a particle system
     * tinted with the effect colour. Tapping it spends a copy and activates the effect for that
     * effect's duration.
     */
    private class PowerSprite extends RoundRectangle {
        private Font font = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_NUMBERS2);
        private ChangeableText countText;
        private Scene.ITouchArea bgTouchOfGame;
        private GestureDetector gestureDetector;
        private IEffect effect;
        private Sound soundPower = GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_POWER);
        private int count;
        /**
         * True from the end of the apply animation until the effect's duration has passed; while
         * true, taps are ignored and no particles spawn.
         */
        private boolean powerActivated;
        private ParticleSystem power;

        private float activatedTime;

        private String name;

        public PowerSprite(String name) {
            super(0, 0, 128, 128, 20);
            this.name = name;
            setLineWidth(2);
            setScaleCenter(0, 0);
            setScale(POWER_SIZE / getWidth());
            setColor(0, 0, 0, 0.5f);
            try {
                // The name must be a loadable class name. Its first public constructor is called
                // with no arguments, and any failure only prints the stack trace.
                final Class<?> effectClass = Class.forName(name);
                final Constructor<?> constructor = effectClass.getConstructors()[0];
                effect = (IEffect) constructor.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The emitter offset is half the tile size minus 16 in tile units, 48 x 48 for the 128
            // tile.
            power = ParticleSystems.getPower(game, effect.getEffectColor().red,
                    effect.getEffectColor().green,
                    effect.getEffectColor().blue, getWidth() / 2 - 16, getHeight() / 2 - 16);
            attachChild(power);
            updateText();
        }

        @Override
        protected void onManagedUpdate(float pSecondsElapsed) {
            super.onManagedUpdate(pSecondsElapsed);
            if (powerActivated) {
                activatedTime += pSecondsElapsed;
                if (activatedTime > effect.getDuration() || game.isGameFinished()) {
                    activatedTime = 0;
                    powerActivated = false;
                    power.setParticlesSpawnEnabled(true);
                    effect.finalization();
                    if (count == 0) {
                        game.runOnUpdateThread(new Runnable() {
                            @Override
                            public void run() {
                                detachSelf();
                                gameScene.unregisterTouchArea(PowerSprite.this);
                            }
                        });
                    }
                }
            }
        }

        /**
         * Plays the power sound and overlays a one-shot animation matching the tile's position,
         * size, centres and scale, tinted with the effect colour. When the animation ends, the
         * tile becomes active and the overlay is handed to the effect.
         */
        private void applyEffectAnimation() {
            soundPower.play();
            // The tiled region is deep-copied so this sprite's frame changes do not touch the
            // shared region.
            final AnimatedSprite powerApply = new AnimatedSprite(getX(), getY(), GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ANIMATION_APPLYEFFECT).deepCopy());
            powerApply.setWidth(getWidth());
            powerApply.setHeight(getHeight());
            powerApply.setRotationCenter(getRotationCenterX(), getRotationCenterY());
            powerApply.setScaleCenter(getScaleCenterX(), getScaleCenterY());
            powerApply.setScale(getScaleX());
            if (effect != null) {
                powerApply.setColor(effect.getEffectColor().red, effect.getEffectColor().green, effect.getEffectColor().blue);
                powerApply.setAlpha(effect.getEffectColor().alpha);
            }
            powersContainer.attachChild(powerApply);
            // 100 ms per frame, with no looping.
            powerApply.animate(100, false, new AnimatedSprite.IAnimationListener() {
                @Override
                public void onAnimationEnd(AnimatedSprite pAnimatedSprite) {
                    powerActivated = true;
                    power.setParticlesSpawnEnabled(false);
                    game.runOnUpdateThread(new Runnable() {
                        @Override
                        public void run() {
                            powerApply.detachSelf();
                            effect.applyEffectAnimation(powerApply);
                        }
                    });

                }
            });

        }

        @Override
        public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
            // Looked up once and cached for later touches.
            if (bgTouchOfGame == null)
                bgTouchOfGame = (Scene.ITouchArea) game.findComponentById(R.string.bg_game);
            // The coordinates are copied so a later conversion cannot overwrite them before they
            // are read.
            float[] touchAreaLocalCoordinates = bgTouchOfGame.convertSceneToLocalCoordinates(pSceneTouchEvent.getX(), pSceneTouchEvent.getY()).clone();
            pTouchAreaLocalX = touchAreaLocalCoordinates[0];
            pTouchAreaLocalY = touchAreaLocalCoordinates[1];
            if (game.isTotallyLoaded() && !game.isGameFinished() && !powerActivated) {
                if (pSceneTouchEvent.isActionDown()) {
                    // Darkens the tile while pressed (alpha 0.8) and restores 0.5 on release.
                    setColor(0, 0, 0, .8f);
                }
                if (pSceneTouchEvent.isActionUp()) {
                    setColor(0, 0, 0, .5f);
                }
                // Built on the first accepted touch. A single tap is confirmed only once a double
                // tap is ruled out.
                if (gestureDetector == null)
                    gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent event) {
                            final EasyTracker easyTracker = game.getEasyTracker();
                            // Analytics event whose label includes the effect's class name, sent
                            // only when a tracker is available.
                            if (easyTracker != null)
                                easyTracker.send(MapBuilder
                                        .createEvent("FEATURES", // Category
                                                "button_press", // Action
                                                "shop_consume_" + effect.getClass().getName(), // Label
                                                20L)
                                        .build()
                                );
                            // Consume one unit of the power and store the remaining ones
                            int index = GameContext.currentUser.getPowers().indexOf(name);
                            // If the name is no longer in the stored list, nothing is spent and
                            // the tap still counts as handled.
                            if (index < 0)
                                return true;
                            // Removes only the first occurrence, e.g. ["A", "B", "A"] becomes
                            // ["B", "A"] when A is tapped.
                            GameContext.currentUser.getPowers().remove(index);
                            String powerLeft = GameContext.currentUser.getPowersString();
                            // The adapter's returned user replaces the current one, so later reads
                            // see the saved power list.
                            GameContext.currentUser = game
                                    .getDbAdapter()
                                    .updateUserPowers(
                                            GameContext.currentUser
                                                    .getUserName(), powerLeft);
                            // Effect setup, count change and animation run on the update thread.
                            // On the first use while the hint is idle, the hint is hidden and
                            // recorded in preferences on the UI thread.
                            game.runOnUpdateThread(new Runnable() {
                                @Override
                                public void run() {
                                    effect.initialization(game, powersContainer);
                                    decrement();
                                    applyEffectAnimation();
                                    if (hint != null && !EntityUtils.isBeingAnimated(hint)) {
                                        hideHint();
                                        game.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                SharedPreferences prefs = game.getSharedPreferences("hints", 0);
                                                String shownHints = prefs.getString("shownHints", "");
                                                // Appends "," and the id, e.g. "" becomes ","
                                                // followed by the id, which the constructor's
                                                // contains check then finds.
                                                shownHints = shownHints + "," + String.valueOf(R.string.gHint1);
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putString("shownHints", shownHints);
                                                editor.apply();
                                            }
                                        });
                                    }
                                }
                            });
                            return true;
                        }
                    });

                gestureDetector.onTouchEvent(pSceneTouchEvent.getMotionEvent());
            }
            return bgTouchOfGame.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
        }

        /**
         * Creates the count label on first use with room for 3 characters (up to 999), at 1.5
         * scale, then refreshes it 8 px in from the tile's bottom-left in tile units.
         */
        private void updateText() {
            if (countText == null) {
                countText = new ChangeableText(0, 0, font, "0", 3);
                countText.setScaleCenter(0, 0);
                countText.setScale(1.5f);
                attachChild(countText);
            }
            countText.setText(String.valueOf(getCount()));
            countText.setPosition(8, getHeight() - countText.getHeightScaled() - 8);
        }

        public void increment() {
            count++;
            updateText();
        }

        /**
         * The count can reach 0; the tile is removed only after its running effect ends in
         * onManagedUpdate.
         */
        public void decrement() {
            count--;
            updateText();
        }

        public int getCount() {
            return count;
        }

        public String getName() {
            return name;
        }
    }
}
