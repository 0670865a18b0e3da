/*
 * Builds the end-of-level overlay for a campaign level and sequences it after a win or a loss.
 * Both end paths set finishingActionRunning and block the calling thread, polling every 100 ms,
 * until the score animation is off air. They then post the overlay creation to the update thread:
 * a message box, a button panel and a notifier list that grows above the panel.
 * cameraPositionChanged stores the camera window and zoom that every slide-in handler and
 * placement reads, so it must have run at least once before any overlay is created. free unloads
 * the overlays' vertex buffers on the update thread.
 */
package com.zenberix.puzzle.gameaware.campaign;

import android.graphics.RectF;

import com.zenberix.aeexp.camara.SmoothCamera;
import com.zenberix.aeexp.component.button.BaseSelector;
import com.zenberix.aeexp.component.button.ButtonSelector;
import com.zenberix.aeexp.opengl.roundrectangle.RoundRectangle;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameFontsManager;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.ILockedItemNotifier;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.gameaware.IGameAware;
import com.zenberix.puzzle.gameaware.gifts.IGameGift;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveXModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;

/**
 * Timer expiry loses the game here, and leftover countdown time turns into bonus points at the
 * end.
 */
public class Campaign2GameAware extends SimpleCampaignGameAware {

    /**
     * Button panel. It stays null until createFinalPanel runs, and the null checks in the camera
     * callback and the notifier handler depend on that.
     */
    private RoundRectangle finalPanel;
    /**
     * World-units offset subtracted from the panel's centered X. It starts at the camera width, so
     * the panel begins one screen to the left, and it falls to 0 over one second.
     */
    private float panelRelativePos;
    /**
     * Message box at the bottom-left; null until createMessageHolder runs.
     */
    private RoundRectangle newScoreHolder;
    /**
     * Slide offset for the message box. It follows the same width-to-zero rule as
     * panelRelativePos.
     */
    private float newScoreRelativePos;
    /**
     * Last camera window received. Both create methods read its width to start their slides, so it
     * must be set before either runs.
     */
    private RectF lastCameraWindow;
    /**
     * Zoom used to keep overlays a constant size on screen through a scale of 1/zoom. On displays
     * narrower than 600 px it is divided by 0.75 once the panel exists.
     */
    private float lastZoomFactor;
    private RoundRectangle notifiersArea;
    /**
     * Sum of the stacked notifier heights. It is the target height of the area's grow animation
     * and the offset used to sit the area above the panel.
     */
    private float notifierAreaSize;
    /**
     * True while end-of-level work is pending. The button listener ignores clicks while it is set.
     */
    private boolean finishingActionRunning;

    public Campaign2GameAware(PuzzleGameActivity game, String levelID,
            List<String> levels) {
        super(game, levelID, levels);
        // The game is lost when the countdown reaches zero.
        downCounterGameAware.setLostWhenDownCountFinish(true);
        // Remaining seconds are divided by this ratio to give bonus points in doFinishingActions.
        punctuationGameAware.setPuntuationTimeRatio(1.5f);
    }

    @Override
    public void onUpdate(float pSecondsElapsed) {
        super.onUpdate(pSecondsElapsed);
        // Fires once the game is fully loaded and still running, and only while the campaign flag
        // is false. Because it sets that flag, it runs once and then persists the three first-open
        // flags through GameConfig.save.
        if (game.isTotallyLoaded() && !game.isGameFinished()
                && GameConfig.GeneralOptions.first_open_campaign == false) {
            GameConfig.GeneralOptions.first_open_campaign = true;
            GameConfig.GeneralOptions.first_open_puzzleland = true;
            GameConfig.GeneralOptions.first_open_mini = true;
            GameConfig.save(game);
        }
    }

    @Override
    public void onGameLost() {
        super.onGameLost();
        finishingActionRunning = true;
        // Busy-waits on this thread until the score animation ends. An interrupt is only printed,
        // and polling continues.
        while (punctuationGameAware.isPunctuationOnAir()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Scene changes are posted to the update thread instead of being made on this thread.
        game.runOnUpdateThread(new Runnable() {

            @Override
            public void run() {
                // The panel is built before the message box here. Its next button stays hidden
                // because the scene is lost.
                createFinalPanel();
                createMessageHolder(
                        game.getResources().getString(R.string.text_lost1),
                        game.getResources().getString(R.string.text_lost2));
                // Cleared only after the overlays exist, so clicks arriving during creation are
                // dropped.
                finishingActionRunning = false;
            }
        });
    }

    private void createNotifiersArea() {
        // Creamos un RoundRectangle para la nueva zona
        notifiersArea = new RoundRectangle(0, 0, 50, 0, 10) {

            @Override
            public void onManagedDrawChildren(final GL10 pGL,
                    final Camera pCamera) {
                // Draws a RectangularShape child only once its bottom edge fits inside the current
                // height, so entries appear whole, one by one, as the area grows. For example, a
                // child at y=40 with height 40 appears once mHeight reaches 80.
                final ArrayList<IEntity> children = mChildren;
                int childCount = children.size();

                for (int i = 0; i < childCount; i++) {
                    RectangularShape entity;
                    if (children.get(i) instanceof RectangularShape) {
                        entity = ((RectangularShape) children.get(i));
                    } else {
                        entity = null;
                    }

                    if (entity != null) {

                        // Si el elemento esta fuera de los limites del tamaño
                        // máximo
                        // no lo voy a dibujar
                        if (!(entity.getY() + entity.getHeight() > mHeight)) {
                            entity.onDraw(pGL, pCamera);
                        }
                    } else {
                        // Children that are not RectangularShape are drawn without the height
                        // check.
                        children.get(i).onDraw(pGL, pCamera);
                    }
                }
            }

            @Override
            protected void onManagedDraw(final GL10 pGL, final Camera pCamera) {
                super.onManagedDraw(pGL, pCamera);
            }

        };
        notifiersArea.setColor(0, 0, 0, 0.5f);
        notifiersArea.setScaleCenter(0, 0);
        // Sits above the final panel (2501) and the message box (2500). The order takes effect
        // when the scene sorts its children.
        notifiersArea.setZIndex(2502);
        // Hidden until the first grow tick, so the zero-height area never shows.
        notifiersArea.setVisible(false);

        // Creamos la lista de notifiers que voy a mostrar ordenados por
        // prioridades
        List<ILockedItemNotifier> notifiers = new ArrayList<ILockedItemNotifier>();
        // Global notifiers come first, and each gift is inserted before the first notifier with a
        // lower priority. Entries of equal priority keep the gift after them. For example, with
        // priorities [5,3,1], a gift of priority 3 stops at index 2 and the list becomes
        // [5,3,gift,1].
        notifiers.addAll(GameContext.lockedItemNotifierList);
        // Añadimos los regalos
        for (IGameGift gift : this.getGifts()) {
            int i;
            for (i = 0; i < notifiers.size(); i++) {
                ILockedItemNotifier notifier = notifiers.get(i);
                if (notifier.getPriority() < gift.getPriority()) {
                    break;
                }
            }
            notifiers.add(i, gift);
        }

        // Entries stack from y=0 with a 10-unit left inset. The area widens to the widest entry
        // plus 20, which gives a 10-unit margin on each side.
        float posY = 0;
        for (ILockedItemNotifier notifier : notifiers) {
            RectangularShape entity = notifier.notifyEntityIfUnlocked(gameScene);
            // Notifiers that return null add no height and no child.
            if (entity != null) {
                entity.setPosition(10, posY);
                posY += entity.getHeight();
                notifiersArea.attachChild(entity);
                if (entity.getWidth() + 20 > notifiersArea.getWidth()) {
                    notifiersArea.setWidth(entity.getWidth() + 20);
                }
            }
        }
        this.notifierAreaSize = posY;
        // Grows the height by 100 units per second, then clamps to notifierAreaSize and
        // unregisters. A 120-unit list takes 1.2 s; if notifierAreaSize is 0, the first tick
        // clamps to 0 and stops.
        IUpdateHandler updateHandler = new IUpdateHandler() {
            final float vel = 100;

            @Override
            public void reset() {
            }

            @Override
            public void onUpdate(float pSecondsElapsed) {
                notifiersArea.setVisible(true);
                float offset = vel * pSecondsElapsed;
                final float nextSize = notifiersArea.getHeight() + offset;
                notifiersArea.setHeight(nextSize);
                if (nextSize >= notifierAreaSize) {
                    notifiersArea.setHeight(notifierAreaSize);
                    notifiersArea.unregisterUpdateHandler(this);
                }
                // Keeps the area right-aligned 5/zoom from the camera's right edge, with its full
                // final height plus 5/zoom above the panel top. With the scale center at the
                // origin, growth unrolls downward toward the panel.
                if (finalPanel != null) {
                    notifiersArea
                            .setPosition(
                                    lastCameraWindow.right
                                            - notifiersArea
                                                    .getWidthScaled()
                                            - 5.0f
                                            / lastZoomFactor,
                                    finalPanel.getY()
                                            - notifierAreaSize
                                            / lastZoomFactor
                                            - 5.0f
                                            / lastZoomFactor);
                }
            }
        };
        notifiersArea.registerUpdateHandler(updateHandler);
        gameScene.attachChild(notifiersArea, true);
    }

    private void createFinalPanel() {
        // The notifier handler checks finalPanel, which is assigned later in this method before
        // any update tick runs.
        createNotifiersArea();

        // Creamos los botones
        final ButtonSelector backSelector = new ButtonSelector(0, 0,
                GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_NEXTBACK), soundTapOut);

        final ButtonSelector restartSelector = new ButtonSelector(0, 0,
                GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_RESTART), soundTapOut);

        // The next button gets its own copy of the back icon's region, which it then mirrors
        // horizontally.
        final ButtonSelector nextSelector = new ButtonSelector(0, 0,
                GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_NEXTBACK).deepCopy(),
                soundTapOut);

        // Creamos el tamaño global de la ventana
        final float panelWidth = nextSelector.getWidth()
                + restartSelector.getWidth() + backSelector.getWidth() + 40.0f; // Separacion
                                                                                // de
                                                                                // los
                                                                                // elementos
        final float panelHeight = nextSelector.getHeight() + 20.0f;

        // Creamos la ventana
        finalPanel = new RoundRectangle(0, 0, panelWidth, panelHeight, 20) {

            // Enganchamos al nuevo panel los botones para poder observarlos
            @Override
            public void onAttached() {
                // Touch areas are registered when the panel is attached. Visibility for the next
                // button is set before attachment, so a hidden next button is never registered.
                gameScene.registerTouchArea(backSelector, true);
                gameScene.registerTouchArea(restartSelector, true);
                if (nextSelector.isVisible())
                    gameScene.registerTouchArea(nextSelector, true);
            }
        };
        finalPanel.setColor(0, 0, 0, 0.5f);
        finalPanel.setScaleCenter(0, 0);
        finalPanel.setZIndex(2501);
        finalPanel.setUserData(Integer.valueOf(R.string.final_panel));

        // Anyadimos el boton de next
        nextSelector.setVisible(this.getNextLevel() != null
                && !gameScene.isGameLost());
        nextSelector.setFlippedHorizontal(true);
        nextSelector.setPosition(finalPanel.getWidth()
                - nextSelector.getWidth(), (finalPanel.getHeight() - nextSelector
                .getHeight()) / 2.0f);

        // Anyadimos el boton de reinicio
        restartSelector.setPosition(nextSelector.getX()
                - restartSelector.getWidth() - 20, (finalPanel.getHeight() - restartSelector
                .getHeight()) / 2.0f);

        // Anyadimos el boton de volver
        backSelector.setPosition(restartSelector.getX()
                - backSelector.getWidth() - 20, (finalPanel.getHeight() - backSelector
                .getHeight()) / 2.0f);

        // Enganchamos los elementos
        finalPanel.attachChild(backSelector);
        finalPanel.attachChild(restartSelector);
        finalPanel.attachChild(nextSelector);

        // Escuchamos las pulsaciones de los botones
        BaseSelector.IOnClickListener btnListener = new BaseSelector.IOnClickListener() {

            @Override
            public void onClick(BaseSelector selectorClicked) {
                // One listener dispatches by identity to the scene's final listener, and does
                // nothing while end-of-level work is pending.
                if (!finishingActionRunning) {
                    if (selectorClicked == backSelector) {
                        gameScene.getFinalListener().onBackClicked();
                    }
                    if (selectorClicked == restartSelector) {
                        gameScene.getFinalListener().onSameClicked();
                    }
                    if (selectorClicked == nextSelector) {
                        gameScene.getFinalListener().onNextClicked();
                    }
                }
            }

        };
        backSelector.setOnClickListener(btnListener);
        restartSelector.setOnClickListener(btnListener);
        nextSelector.setOnClickListener(btnListener);
        // Slides in from one camera width to the left of the centered position.
        panelRelativePos = lastCameraWindow.width();
        // Desplazamos el panel hasta su posicion y terminamos con un rebote
        IUpdateHandler updateHandler = new IUpdateHandler() {
            final float duration = 1; // Un segundo maximo de tiempo para
                                      // realizar el efecto
            final float initPosX = panelRelativePos;
            float time; // Tiempo trancurrido
            final float finalPosX = 0;
            // Covers the full width in one second. For an 800-wide window the rate is -800 per
            // second, so after 0.5 s the offset is 400.
            final float sizeRate = (finalPosX - initPosX) / duration;

            public void reset() {
            }

            public void onUpdate(float pSecondsElapsed) {
                time += pSecondsElapsed;
                panelRelativePos = initPosX + sizeRate * time;
                // On arrival, the handler snaps to center, unregisters and starts a bounce.
                if (panelRelativePos <= 0) {
                    finalPanel.unregisterUpdateHandler(this);
                    panelRelativePos = 0;
                    finalPanel
                            .setPosition(
                                    lastCameraWindow.centerX() - 0.5f
                                            * finalPanel.getWidthScaled()
                                            - panelRelativePos, finalPanel
                                            .getY());
                    float diff = 20;
                    // Each bounce leg lasts as long as the slide takes to cover 20/zoom. At zoom 1
                    // with an 800 rate, that is 0.025 s.
                    float time = -(20 / lastZoomFactor) / sizeRate;
                    IEntityModifier mod1 = new SequenceEntityModifier(
                            new MoveXModifier(time, finalPanel.getX(),
                                    finalPanel.getX() + diff / lastZoomFactor),
                            new MoveXModifier(time, finalPanel.getX() + diff
                                    / lastZoomFactor, finalPanel.getX()));
                    mod1.setRemoveWhenFinished(true);
                    finalPanel.registerEntityModifier(mod1);
                    // The restart and back buttons repeat the bounce with a pause of half and of
                    // three quarters of a leg, so they settle in a stagger. The next button does
                    // not bounce.
                    IEntityModifier mod2 = new SequenceEntityModifier(
                            new MoveXModifier(time, restartSelector.getX(),
                                    restartSelector.getX() + diff
                                            / lastZoomFactor),
                            new DelayModifier(time / 2),
                            new MoveXModifier(time, restartSelector.getX()
                                    + diff / lastZoomFactor, restartSelector
                                    .getX()));
                    mod2.setRemoveWhenFinished(true);
                    restartSelector.registerEntityModifier(mod2);
                    IEntityModifier mod3 = new SequenceEntityModifier(
                            new MoveXModifier(time, backSelector.getX(),
                                    backSelector.getX() + diff
                                            / lastZoomFactor),
                            new DelayModifier(time / 2 + time / 4),
                            new MoveXModifier(time, backSelector.getX() + diff
                                    / lastZoomFactor, backSelector.getX()));
                    mod3.setRemoveWhenFinished(true);
                    backSelector.registerEntityModifier(mod3);
                } else {
                    // While sliding, only X changes. Y and the 1/zoom scale come from
                    // cameraPositionChanged.
                    finalPanel
                            .setPosition(
                                    lastCameraWindow.centerX() - 0.5f
                                            * finalPanel.getWidthScaled()
                                            - panelRelativePos, finalPanel
                                            .getY());
                }
            }
        };
        finalPanel.registerUpdateHandler(updateHandler);

        // Lo anyadimos a la escena
        gameScene.attachChild(finalPanel, true);
        // Sorting applies the z-indices, and the camera refresh places and scales the new
        // overlays.
        gameScene.sortChildren();
        gameScene.doCameraPositionChanged();
    }

    private void createMessageHolder(String title, String desc) {

        final Text newRecord1 = new Text(0, 0, GameFontsManager.getDefLibrary()
                .get(GameFontsManager.FONT_NUMBERS), title);
        final Text newRecord2 = new Text(0, 0, GameFontsManager.getDefLibrary()
                .get(GameFontsManager.FONT_NUMBERS), desc);

        // The box is the wider text plus 10, which leaves 5 on each side. The title is centered in
        // the 0–40 band and the description in the 50–90 band, so the box is 90 tall. For example,
        // a 30-tall title sits at y=5.
        final float panelWidth = Math.max(newRecord1.getWidth(),
                newRecord2.getWidth()) + 10;
        newRecord1.setPosition((panelWidth - newRecord1.getWidth()) / 2.0f,
                (40.0f - newRecord1.getHeight()) / 2.0f);
        newRecord2.setPosition((panelWidth - newRecord2.getWidth()) / 2.0f,
                50.0f + (40.0f - newRecord2.getHeight()) / 2.0f);

        // Creamos un RoundRectangle para el mensaje
        newScoreHolder = new RoundRectangle(0, 0, panelWidth, 90, 10);
        newScoreHolder.setScaleCenter(0, 0);
        newScoreHolder.setColor(0, 0, 0, 0.5f);
        newScoreHolder.setZIndex(2500);

        // Same one-second slide as the panel, ending 10/zoom in from the camera's left edge.
        newScoreRelativePos = lastCameraWindow.width();
        // Desplazamos el mensaje hasta su posicion y terminamos con un rebote
        IUpdateHandler updateHandler = new IUpdateHandler() {
            final float duration = 1; // Un segundo maximo de tiempo para
                                      // realizar el efecto
            final float initPosX = newScoreRelativePos;
            float time; // Tiempo trancurrido
            final float finalPosX = 0;
            final float sizeRate = (finalPosX - initPosX) / duration;

            public void reset() {
            }

            public void onUpdate(float pSecondsElapsed) {
                time += pSecondsElapsed;
                newScoreRelativePos = initPosX + sizeRate * time;
                if (newScoreRelativePos <= 0) {
                    newScoreHolder.unregisterUpdateHandler(this);
                    newScoreRelativePos = 0;
                    newScoreHolder
                            .setPosition(
                                    lastCameraWindow.left + 10
                                            / lastZoomFactor
                                            - newScoreRelativePos, newScoreHolder
                                            .getY());
                    // Creo el efecto de rebote sobre el texto
                    float diff = 20;
                    // Only the box bounces; its two texts move with it as children.
                    float time = -(20 / lastZoomFactor) / sizeRate;
                    IEntityModifier mod1 = new SequenceEntityModifier(
                            new MoveXModifier(time, newScoreHolder.getX(),
                                    newScoreHolder.getX()
                                            + diff
                                            / lastZoomFactor), new MoveXModifier(
                                    time,
                                    newScoreHolder.getX() + diff
                                            / lastZoomFactor, newScoreHolder
                                            .getX()));
                    mod1.setRemoveWhenFinished(true);
                    newScoreHolder.registerEntityModifier(mod1);
                } else {
                    newScoreHolder.setPosition(lastCameraWindow.left + 10
                            / lastZoomFactor - newScoreRelativePos,
                            newScoreHolder.getY());
                }
            }
        };
        newScoreHolder.registerUpdateHandler(updateHandler);

        newScoreHolder.attachChild(newRecord1);
        newScoreHolder.attachChild(newRecord2);

        // Lo anyadimos a la escena
        gameScene.attachChild(newScoreHolder, true);
        gameScene.sortChildren();
        gameScene.doCameraPositionChanged();

    }

    @Override
    protected void doFinishingActions(final float gameTime, final String gameID) {
        finishingActionRunning = true;
        while (punctuationGameAware.isPunctuationOnAir()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Guardamos el nivel siguiente indicando que debe tener un nivel
        // play gratis
        final String nextLevel = getNextLevel();
        // Runs on the calling thread during the busy-wait phase, before the update-thread work.
        if (nextLevel != null) {
            game.getDbAdapter().setLevelPayed(nextLevel);
        }
        // Ejecutamos el resto de acciones en el hilo de updates
        game.runOnUpdateThread(new Runnable() {

            @Override
            public void run() {
                // Bonus is remaining countdown divided by the ratio, truncated to an int. For
                // example, 30 s left at ratio 1.5 gives 20 points.
                int gameTimePoints = (int) (downCounterGameAware.getTimeDownCount() / punctuationGameAware
                        .getPuntuationTimeRatio());
                // Read before the bonus is added, so the saved total counts the bonus only once.
                int points = punctuationGameAware.getPunctuation();
                if (gameTimePoints != 0) {
                    punctuationGameAware.addPunctuationDirect(gameTimePoints);
                }
                punctuationGameAware.saveRecords(gameTime, gameID, points
                        + gameTimePoints);

                // Checked after saveRecords has run, and shows the new-score message only when
                // lastScore's id is not -1.
                if (GameContext.lastScore.getId() != -1) {
                    createMessageHolder(
                            game.getResources().getString(
                                    R.string.text_newscore1),
                            game.getResources().getString(
                                    R.string.text_newscore2));
                }
                // Created after the message box, so the panel and notifiers draw above it.
                createFinalPanel();
                finishingActionRunning = false;
            }
        });
    }

    @Override
    public IGameAware copy() {
        // Builds a fresh instance from the same game, level and list; overlay state is not carried
        // over.
        return new Campaign2GameAware(this.game, this.getLevelID(),
                this.getLevels());
    }

    @Override
    public void cameraPositionChanged(SmoothCamera gameCamera,
            RectF cameraWindow) {
        super.cameraPositionChanged(gameCamera, cameraWindow);
        this.lastCameraWindow = cameraWindow;
        this.lastZoomFactor = gameCamera.getZoomFactor();
        if (finalPanel != null) {
            // The zoom is divided by 0.75 on narrow displays. Zoom 1 becomes about 1.33, so
            // overlays render at 0.75 scale. The adjusted value stays in lastZoomFactor, so the
            // slide and bounce handlers use it too.
            if (600.0f > game.getDisplayWidth()) {
                lastZoomFactor /= 0.75f;
            }
            finalPanel.setScale(1.0f / lastZoomFactor);
            // Centers the panel horizontally, less its slide offset, and rests it 5/zoom above the
            // camera's bottom edge.
            finalPanel
                    .setPosition(
                            cameraWindow.centerX() - 0.5f
                                    * finalPanel.getWidthScaled()
                                    - panelRelativePos, cameraWindow.bottom
                                    - finalPanel.getHeightScaled() - 5.0f
                                    / lastZoomFactor);
        }
        if (newScoreHolder != null) {
            newScoreHolder.setScale(1.0f / lastZoomFactor);
            // Places the box 10/zoom from the left and from the bottom, less its slide offset.
            newScoreHolder
                    .setPosition(
                            cameraWindow.left + 10f / lastZoomFactor
                                    - newScoreRelativePos, cameraWindow.bottom
                                    - newScoreHolder.getHeightScaled() - 10.0f
                                    / lastZoomFactor);
        }
        // The notifier area is placed only with a panel present, because its Y is measured from
        // the panel's top.
        if (notifiersArea != null && finalPanel != null) {
            notifiersArea.setScale(1.0f / lastZoomFactor);
            notifiersArea
                    .setPosition(
                            cameraWindow.right
                                    - notifiersArea.getWidthScaled()
                                    - 5.0f
                                    / lastZoomFactor,
                            finalPanel.getY()
                                    - notifierAreaSize
                                    / lastZoomFactor
                                    - 5.0f
                                    / lastZoomFactor);
        }
    }

    @Override
    public void free() {
        // Ejecutamos el resto de acciones en el hilo de updates
        game.runOnUpdateThread(new Runnable() {

            // The three fields are read when free() posts this runnable. Any overlay not yet
            // created is null and skipped.
            final RectangularShape[] resources = new RectangularShape[] {
                    finalPanel, newScoreHolder, notifiersArea };

            @Override
            public void run() {
                int i;
                // Vertex buffers of each container's rectangular children are unloaded first, then
                // the containers' own buffers in the loop below.
                if (notifiersArea != null) {
                    for (i = 0; i < notifiersArea.getChildCount(); i++) {
                        if (notifiersArea.getChild(i) instanceof RectangularShape) {
                            BufferObjectManager
                                    .getActiveInstance()
                                    .unloadBufferObject(
                                            ((RectangularShape) notifiersArea
                                                    .getChild(i))
                                                    .getVertexBuffer());
                        }
                    }
                }
                if (newScoreHolder != null) {
                    for (i = 0; i < newScoreHolder.getChildCount(); i++) {
                        if (newScoreHolder.getChild(i) instanceof RectangularShape) {
                            BufferObjectManager.getActiveInstance().unloadBufferObject(
                                    ((RectangularShape) newScoreHolder.getChild(i)).getVertexBuffer());
                        }
                    }
                }
                if (finalPanel != null) {
                    for (i = 0; i < finalPanel.getChildCount(); i++) {
                        if (finalPanel.getChild(i) instanceof RectangularShape) {
                            BufferObjectManager
                                    .getActiveInstance()
                                    .unloadBufferObject(
                                            ((RectangularShape) finalPanel
                                                    .getChild(i))
                                                    .getVertexBuffer());
                        }
                    }
                }
                for (RectangularShape resource : resources) {
                    if (resource != null) {
                        BufferObjectManager.getActiveInstance()
                                .unloadBufferObject(resource.getVertexBuffer());
                    }
                }
            }
        });
        // Called right after posting, without waiting for the runnable to run.
        super.free();
    }

}
