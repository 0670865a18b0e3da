/*
 * Builds and animates the classic-mode menu: an image gallery that slides down from above the
 * screen, a general options panel (last played game, random image, import, difficulty) and an
 * image options panel (continue, new, delete) that replaces it while a gallery item is selected.
 * Every button handler sends an analytics event when a tracker is present, plays the shared tap
 * sound and forwards to the registered IClassicModeOptionsListener; the difficulty button instead
 * writes the global difficulty and shows a toast. All motion is done with entity modifiers whose
 * finish listeners chain the next step, and the blockingTouches flag swallows every touch while a
 * transition runs. The constructor ends by calling prepare(), which parks everything off screen;
 * show() slides the gallery and panel in, and hide() slides them out and calls prepare() again
 * once the gallery is gone. The continue-button visibility and the difficulty tile are re-derived
 * from GameConfig and the database adapter in update().
 */
package com.zenberix.puzzle.nature.scene;

import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.zenberix.aeexp.component.OptionsPanel;
import com.zenberix.aeexp.component.button.BaseSelector;
import com.zenberix.aeexp.component.button.ButtonSelector;
import com.zenberix.aeexp.component.button.MultipleSelector;
import com.zenberix.aeexp.utils.EntityUtils;
import com.zenberix.aeexp.utils.IUpdatableObject;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameSoundsManager;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.component.gallery.ImageGallery;
import com.zenberix.puzzle.scene.IGameMenuScene;
import com.zenberix.puzzle.scene.PuzzleGameScene;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.List;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveYModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.ease.EaseQuadOut;

/**
 * Menu scene for classic mode. imgSize is the single length unit behind every position used here:
 * the gallery rests at y 0 and hides at -imgSize - 10, the general panel rests at imgSize + 10,
 * and the image panel rests at 2 * imgSize.
 */
public class ClassicModeScene extends PuzzleGameScene implements
        IGameMenuScene {

    private ImageGallery gallery;
    /**
     * Side length of one gallery image, fixed in the constructor. The panel layouts, clip planes
     * and every MoveYModifier start and end point in the class are derived from it, so changing it
     * shifts all of the animations together.
     */
    private float imgSize;
    private OptionsPanel genOptionPanel;

    private ButtonSelector genContinueSelector;
    private ButtonSelector genNewSelector;
    private ButtonSelector genImportSelector;
    private MultipleSelector genDifficultySelector;
    private OptionsPanel imgOptionPanel;
    private ButtonSelector continueSelector;
    /**
     * While true, onSceneTouchEvent consumes every touch before any touch area sees it. prepare()
     * and hide() set it; the end of the gallery slide in show() and in animateGalleryUp() clears
     * it.
     */
    private boolean blockingTouches;
    /**
     * One sound instance shared by all seven selectors and played again in each click handler.
     */
    private Sound soundTapIn;
    private ButtonSelector deleteSelector;
    private ButtonSelector newSelector;
    /**
     * May stay null; every handler fetches it through the getter at click time and skips the
     * callback when it is null, so it can be set or replaced after construction.
     */
    private IClassicModeOptionsListener classicModeOptionsListener;

    /**
     * Callbacks for the menu buttons. The mapping is: general last-played goes to
     * onLastPlayedClicked, random goes to onNewRandomClicked, import goes to onImportClicked,
     * image continue goes to onContinueClicked, image play goes to onNewClicked and image delete
     * goes to onDeleteClicked. Playing a gallery item also calls onNewClicked.
     */
    public static interface IClassicModeOptionsListener {
        public void onNewRandomClicked();

        public void onLastPlayedClicked();

        public void onContinueClicked();

        public void onNewClicked();

        public void onImportClicked();

        public void onDeleteClicked();
    }

    /**
     * The construction order matters: imgSize must be computed before either panel is built
     * because both use it for position and clipping, and all three components must exist before
     * prepare() moves them. galleryItemListener is a field initializer, so it is already set when
     * createGalleryComponent reads it.
     */
    public ClassicModeScene(PuzzleGameActivity game) {
        super(game);

        // Looked up once so every button and handler plays the same Sound object.
        soundTapIn = GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_TAPIN);

        // Define image sizes
        float dim = game.getDisplayHeight() > 400 ? 104 : 60;
        // dim reserves room for a panel row, larger on displays taller than 400 pixels; minSize is
        // the shorter screen side.
        float minSize = Math.min(game.getDisplayWidth(),
                game.getDisplayHeight());
        // Starts at a third of the longer side, so three images span the long edge.
        imgSize = Math.max(game.getDisplayWidth(), game.getDisplayHeight()) / 3f;
        // Shrinks the image when two rows plus the reserved strip would not fit the short side.
        // For example, at 800x480 dim is 104 and imgSize starts at 266.67; since 533.3 > 376,
        // imgSize becomes 188. At 480x320 dim is 60 and imgSize goes from 160 to 130.
        if (imgSize * 2 > minSize - dim) {
            imgSize = (minSize - dim) / 2f;
        }

        // Create selection component
        createImageOptions();

        // create Options
        createGeneralOptions();

        // Create gallery
        createGalleryComponent(imgSize);

        // Prepare this reference
        setTouchAreaBindingEnabled(true);
        // The scene draws no background of its own, so whatever lies behind it stays visible.
        setBackgroundEnabled(false);

        // Put at initial position and hide at first
        prepare();

        // Do a final sort of the components
        sortChildren();

        // The gallery is registered after the selector touch areas that the two create methods
        // already added.
        registerTouchArea(gallery);

        // Hide completely
        setAlpha(0f);
    }

    /**
     * Places the gallery at the origin and hooks galleryItemListener, which drives the swap
     * between the two option panels on select, deselect and play.
     */
    private void createGalleryComponent(float imgSize) {
        // Create the gallery
        gallery = new ImageGallery(0, 0, this.game, imgSize);
        // The listener field is non-null here because field initializers run before the
        // constructor body.
        gallery.setOnGalleryItemListener(galleryItemListener);

        attachChild(gallery);
    }

    /**
     * Builds the per-image panel. Its width is sized for four slots, but the three buttons are
     * spaced over thirds of it. With dim 96 the width is 396, pos is 128 and initPos is 22, so the
     * icons sit at x 22, 150 and 278 inside the panel.
     */
    private void createImageOptions() {
        // Create the option panel
        float dim = game.getDisplayHeight() > 400 ? 96 : 56;

        imgOptionPanel = new OptionsPanel(4f * dim + 12,
                dim);

        // The x value offsets the panel by 0.7 * imgSize and centres it on an image-wide span. The
        // y value is 2 * imgSize, the line that the select and deselect animations move it down to
        // and up from.
        imgOptionPanel.setPosition(
                imgSize * 0.7f + (imgSize - imgOptionPanel.getWidth()) / 2f,
                imgSize * 2); // Hidden position
        // Kept hidden until a gallery item is selected; the select animation makes it visible when
        // its slide starts.
        imgOptionPanel.setVisible(false);
        // The clip plane is tied to the same 2 * imgSize line that the panel slides out from.
        imgOptionPanel.clipPlane(0, 1, 0, -2f * imgSize);
        imgOptionPanel.setColor(0.3f, 0.3f, 0.3f, 0.6f);

        // The panel and, below, its three selectors go into the inherited toFreeObjs list.
        toFreeObjs.add(imgOptionPanel);

        // Auxiliar vars
        float pos = (imgOptionPanel.getWidth() - 12) / 3f;
        // Centres a dim-wide icon inside each slot: 6 is half of the 12-pixel padding, plus half
        // of the slot space the icon leaves free. Icons whose tiles are not square end up wider or
        // narrower than dim.
        float initPos = 6 + ((pos - dim) / 2);
        // Post-incremented in each constructor call, so the buttons take slots 0, 1 and 2 in
        // creation order.
        int posCount = 0;

        // Create the icons
        TiledTextureRegion region = GameTexturesManager.getDefLibrary()
                .getTiled(GameTexturesManager.ICON_SAVE);
        // Each icon height is dim and its width scales the tile width by the same factor, which
        // keeps the tile's aspect ratio.
        continueSelector = new ButtonSelector(initPos + posCount++ * pos, 0,
                region.getTileWidth() * (dim / (float) region.getTileHeight()),
                dim, region, soundTapIn);

        region = GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_PLAY);
        newSelector = new ButtonSelector(initPos + posCount++ * pos, 0,
                region.getTileWidth() * (dim / (float) region.getTileHeight()),
                dim, region, soundTapIn);

        region = GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_DELETE);
        deleteSelector = new ButtonSelector(initPos + posCount++ * pos, 0,
                region.getTileWidth() * (dim / (float) region.getTileHeight()),
                dim, region, soundTapIn);

        toFreeObjs.add(continueSelector);
        toFreeObjs.add(newSelector);
        toFreeObjs.add(deleteSelector);

        // Registers listener
        continueSelector.setOnClickListener(new BaseSelector.IOnClickListener() {

            // All click handlers follow the same order: send the analytics event when the tracker
            // exists, play the tap sound, then forward to the listener if one is set.
            @Override
            public void onClick(BaseSelector baseSelector) {
                EasyTracker tracker = ClassicModeScene.this.game.getEasyTracker();
                // Without a tracker the event is skipped, but the sound and the callback still
                // run.
                if (tracker != null) {
                    tracker.send(MapBuilder
                            .createEvent(
                                    "FUNCTIONALITY",
                                    "button_press",
                                    "continue_classic",
                                    null).build());
                }

                soundTapIn.play();
                // Resumes the saved game for the selected image.
                if (getClasicModeOptionsListener() != null) {
                    getClasicModeOptionsListener()
                            .onContinueClicked();
                }
            }
        });
        newSelector.setOnClickListener(new BaseSelector.IOnClickListener() {

            @Override
            public void onClick(BaseSelector baseSelector) {
                EasyTracker tracker = ClassicModeScene.this.game.getEasyTracker();
                if (tracker != null) {
                    tracker.send(MapBuilder
                            .createEvent(
                                    "FUNCTIONALITY",
                                    "button_press",
                                    "newgame_classic",
                                    null).build());
                }
                soundTapIn.play();
                if (getClasicModeOptionsListener() != null) {
                    // Starts a new game with the selected image; onGalleryItemPlayed calls the
                    // same callback without the event and sound.
                    getClasicModeOptionsListener().onNewClicked();
                }
            }
        });

        deleteSelector.setOnClickListener(new BaseSelector.IOnClickListener() {

            @Override
            public void onClick(BaseSelector baseSelector) {
                EasyTracker tracker = ClassicModeScene.this.game.getEasyTracker();
                if (tracker != null) {
                    tracker.send(MapBuilder
                            .createEvent(
                                    "FUNCTIONALITY",
                                    "button_press",
                                    "delete_classic",
                                    null).build());
                }
                soundTapIn.play();
                if (getClasicModeOptionsListener() != null) {
                    // The delete button is only visible for imported images (see
                    // onGalleryItemSelected), so this callback is reached only for those.
                    getClasicModeOptionsListener().onDeleteClicked();
                }
            }
        });

        // Child coordinates are panel-local, so the selectors' x values are offsets inside the
        // panel and y 0 is its top.
        imgOptionPanel.attachChild(continueSelector);
        imgOptionPanel.attachChild(newSelector);
        imgOptionPanel.attachChild(deleteSelector);

        // Add selectors to touch area
        registerTouchArea(continueSelector);
        // Touch areas are registered on the scene itself; attaching to the panel alone would not
        // route touches to the buttons.
        registerTouchArea(newSelector);
        registerTouchArea(deleteSelector);

        // Add the option panel to scene
        attachChild(imgOptionPanel);
    }

    /**
     * Builds the always-available panel with four slots. With dim 96 the width is 492, pos is 120
     * and initPos is 18, so the icons land at x 18, 138, 258 and 378.
     */
    private void createGeneralOptions() {
        // Create the option panel
        float dim = game.getDisplayHeight() > 400 ? 96 : 56;

        genOptionPanel = new OptionsPanel(5f * dim + 12,
                dim);

        // Centred horizontally. The y value puts its bottom at imgSize + 10, but prepare() later
        // moves it further up, above the hidden gallery.
        genOptionPanel.setPosition((game.getDisplayWidth() - genOptionPanel
                .getWidth()) / 2f, imgSize + 10 - genOptionPanel.getHeight()); // Hidden
                                                                               // position
        genOptionPanel.setVisible(false);
        // The clip line is the panel's resting top, imgSize + 10.
        genOptionPanel.clipPlane(0, 1, 0, -imgSize - 10);
        genOptionPanel.setColor(0.3f, 0.3f, 0.3f, 0.6f);

        toFreeObjs.add(genOptionPanel);

        // Auxiliar vars
        float pos = (genOptionPanel.getWidth() - 12) / 4f;
        float initPos = 6 + ((pos - dim) / 2);
        int posCount = 0;

        // Create the icons
        TiledTextureRegion region = GameTexturesManager.getDefLibrary()
                .getTiled(GameTexturesManager.ICON_LASTGAME);
        // This button resumes the last played game rather than a selected image.
        genContinueSelector = new ButtonSelector(initPos + posCount++ * pos, 0,
                region.getTileWidth() * (dim / (float) region.getTileHeight()),
                dim, region, soundTapIn);

        region = GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_RANDOM);
        // Asks for a new game on a random image via onNewRandomClicked.
        genNewSelector = new ButtonSelector(initPos + posCount++ * pos, 0,
                region.getTileWidth() * (dim / (float) region.getTileHeight()),
                dim, region, soundTapIn);

        region = GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_IMPORT);
        genImportSelector = new ButtonSelector(initPos + posCount++ * pos, 0,
                region.getTileWidth() * (dim / (float) region.getTileHeight()),
                dim, region, soundTapIn);

        region = GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_LEVEL_TILED);

        // A MultipleSelector whose tile index encodes the difficulty: 0 is easy, 1 medium and 2
        // hard.
        genDifficultySelector = new MultipleSelector(initPos + posCount++ * pos, 0,
                region.getTileWidth() * (dim / (float) region.getTileHeight()),
                dim,
                region, soundTapIn);

        toFreeObjs.add(genContinueSelector);
        toFreeObjs.add(genNewSelector);
        toFreeObjs.add(genImportSelector);
        toFreeObjs.add(genDifficultySelector);

        // Registers listener
        genContinueSelector.setOnClickListener(new BaseSelector.IOnClickListener() {

            @Override
            public void onClick(BaseSelector baseSelector) {
                EasyTracker tracker = ClassicModeScene.this.game.getEasyTracker();
                if (tracker != null) {
                    tracker.send(MapBuilder
                            .createEvent(
                                    "FUNCTIONALITY",
                                    "button_press",
                                    "continue_classic",
                                    null).build());
                }

                soundTapIn.play();
                if (getClasicModeOptionsListener() != null) {
                    // The event label matches the image panel's continue button, but this one
                    // calls onLastPlayedClicked.
                    getClasicModeOptionsListener()
                            .onLastPlayedClicked();
                }
            }
        });
        genNewSelector.setOnClickListener(new BaseSelector.IOnClickListener() {

            @Override
            public void onClick(BaseSelector baseSelector) {
                EasyTracker tracker = ClassicModeScene.this.game.getEasyTracker();
                if (tracker != null) {
                    tracker.send(MapBuilder
                            .createEvent(
                                    "FUNCTIONALITY",
                                    "button_press",
                                    "new_classic",
                                    null).build());
                }
                soundTapIn.play();
                if (getClasicModeOptionsListener() != null) {
                    getClasicModeOptionsListener()
                            .onNewRandomClicked();
                }
            }
        });

        genImportSelector.setOnClickListener(new BaseSelector.IOnClickListener() {

            @Override
            public void onClick(BaseSelector baseSelector) {
                EasyTracker tracker = ClassicModeScene.this.game
                        .getEasyTracker();
                if (tracker != null) {
                    tracker.send(MapBuilder
                            .createEvent(
                                    "FUNCTIONALITY",
                                    "button_press",
                                    "import_classic",
                                    null).build());
                }

                soundTapIn.play();
                if (getClasicModeOptionsListener() != null) {
                    getClasicModeOptionsListener().onImportClicked();
                }
            }
        });

        // This handler changes a global setting instead of calling the options listener, and it
        // plays no tap sound of its own.
        genDifficultySelector
                .setOnClickListener(new BaseSelector.IOnClickListener() {

                    // A single toast reused for every click; setText swaps its message, so
                    // repeated clicks update one toast instead of creating new ones.
                    private Toast toast;

                    {
                        // Android's Toast.makeText must run on a thread with a Looper, so creation
                        // is posted to the UI thread. The field is therefore filled in
                        // asynchronously and has to be set before the first click reaches onClick.
                        ClassicModeScene.this.game.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast tmpToast = Toast.makeText(
                                        ClassicModeScene.this.game,
                                        R.string.option_difficulty_easy,
                                        Toast.LENGTH_SHORT);

                                toast = tmpToast;
                            }
                        });
                    }

                    @Override
                    public void onClick(BaseSelector baseSelector) {
                        EasyTracker tracker = ClassicModeScene.this.game
                                .getEasyTracker();
                        if (tracker != null) {
                            tracker.send(MapBuilder
                                    .createEvent(
                                            "FUNCTIONALITY",
                                            "button_press",
                                            "difficulty_classic",
                                            null).build());
                        }
                        // Reads the selector's current tile and maps it to a GameConfig
                        // difficulty. Any index outside 0 to 2 leaves the difficulty unchanged and
                        // shows no toast.
                        switch (baseSelector.getCurrentTileIndex()) {
                        case 0:
                            // Easy
                            GameConfig.UserChangeableOptions.difficulty =
                                    GameConfig.Difficulty.DIFFICULTY_EASY;

                            // Writes the static GameConfig.UserChangeableOptions.difficulty
                            // directly, so the choice applies to every reader of that field.
                            toast.setText(R.string.option_difficulty_easy);
                            toast.show();
                            break;
                        case 1:
                            // Medium
                            GameConfig.UserChangeableOptions.difficulty =
                                    GameConfig.Difficulty.DIFFICULTY_MEDIUM;

                            toast.setText(R.string.option_difficulty_medium);
                            toast.show();
                            break;
                        case 2:
                            // Hard
                            GameConfig.UserChangeableOptions.difficulty =
                                    GameConfig.Difficulty.DIFFICULTY_HARD;

                            toast.setText(R.string.option_difficulty_hard);
                            toast.show();
                            break;
                        default:
                            break;
                        }
                        // The menu refresh is queued on the engine update thread, so successive
                        // clicks are applied one at a time in order. Only a child scene that
                        // implements IGameMenuScene is updated.
                        ClassicModeScene.this.game.runOnUpdateThread(new Runnable() {

                            @Override
                            public void run() {
                                // When this scene is that child, its update() re-derives the
                                // selector tile from the stored difficulty and also refreshes the
                                // gallery and the continue button.
                                if (ClassicModeScene.this.game.getEngine().getScene()
                                        .getChildScene() instanceof IGameMenuScene) {
                                    ((IGameMenuScene) ClassicModeScene.this.game
                                            .getEngine().getScene()
                                            .getChildScene()).update();
                                }
                            }
                        });
                    }
                });

        genOptionPanel.attachChild(genContinueSelector);
        genOptionPanel.attachChild(genNewSelector);
        genOptionPanel.attachChild(genImportSelector);
        genOptionPanel.attachChild(genDifficultySelector);

        // Add selectors to touch area
        registerTouchArea(genContinueSelector);
        registerTouchArea(genNewSelector);
        registerTouchArea(genImportSelector);
        registerTouchArea(genDifficultySelector);

        // The last-played button is shown only when a saved game exists for GameConfig.lastPlayed
        // and that identifier does not contain "_level". The same test is repeated in
        // onGalleryItemDeselected and update(), so all three must change together.
        if (!game.getDbAdapter().gameExists(GameConfig.lastPlayed)
                || GameConfig.lastPlayed.contains("_level")) {
            // If we don't have a game in progress, there is no need to enable
            // this option
            genContinueSelector.setVisible(false);
        } else {
            genContinueSelector.setVisible(true);
        }

        // Add the option panel to scene
        attachChild(genOptionPanel);
    }

    /**
     * Children are detached first, then the gallery frees its own resources, then the parent class
     * runs its cleanup.
     */
    @Override
    public void free() {
        // detach all children
        detachChildren();
        // Deregister all to free resources
        gallery.free();

        super.free();
    }

    /**
     * These accessors delegate to the gallery, which owns the images, the selection and the
     * last-played lookup.
     */
    public Drawable getLastPlayedDrawable() {
        return gallery.getLastPlayedDrawable();
    }

    /**
     * Returns the gallery's raw List unchanged.
     */
    public List getRandomDrawable() {
        return gallery.getRandomDrawable();
    }

    public Drawable getSelectedDrawable() {
        return gallery.getSelectedDrawable();
    }

    public String getSelectedIdentifier() {
        return gallery.getSelectedIdentifier();
    }

    /**
     * Clears the gallery selection; hide() calls this before lifting the gallery when an image is
     * selected.
     */
    public void deselectAll() {
        gallery.deselectSprite();
    }

    public void deleteSelected() {
        gallery.deleteSelected();
    }

    /**
     * Switches between the two option panels and answers a play gesture on an item. It is created
     * as a field initializer so that it exists before the constructor body wires the gallery.
     */
    ImageGallery.IOnGalleryItemListener galleryItemListener = new ImageGallery.IOnGalleryItemListener() {

        // The general panel moves in 0.3 s from imgSize + 10 up to imgSize - height and is hidden
        // at the end. A separate 0.5 s delay on the image panel then slides that panel from 2 *
        // imgSize - height down to 2 * imgSize with ease-out. Since 0.5 > 0.3, the general panel
        // is gone before the image panel appears. With imgSize 188 and height 96, the general
        // panel goes from 198 to 92 and the image panel from 280 to 376.
        @Override
        public void onGalleryItemSelected(Sprite item,
                String resourceIdentifier) {
            // Hide the general options, then show the image options after a delay
            IEntityModifier genOptMove = new MoveYModifier(0.3f,
                    imgSize + 10, imgSize
                            - genOptionPanel.getHeight());
            genOptMove.setRemoveWhenFinished(true);

            genOptMove.addModifierListener(new IModifier.IModifierListener<IEntity>() {

                @Override
                public void onModifierStarted(
                        IModifier<IEntity> pModifier,
                        IEntity pItem) {
                    // Do nothing
                }

                @Override
                public void onModifierFinished(
                        IModifier<IEntity> pModifier,
                        IEntity pItem) {
                    // Hide
                    genOptionPanel.setVisible(false);
                }
            });
            genOptionPanel.registerEntityModifier(genOptMove);

            // Used purely as a timer; the image panel itself does not move until the delay's
            // finish listener registers the real move.
            IEntityModifier modifier = new DelayModifier(0.5f);
            modifier.setRemoveWhenFinished(true);
            modifier.addModifierListener(new IModifier.IModifierListener<IEntity>() {

                @Override
                public void onModifierStarted(
                        IModifier<IEntity> pModifier,
                        IEntity pItem) {
                    // Do nothing
                }

                @Override
                public void onModifierFinished(
                        IModifier<IEntity> pModifier,
                        IEntity pItem) {
                    IEntityModifier move = new MoveYModifier(0.3f, 2f
                            * imgSize - imgOptionPanel.getHeight(),
                            2f * imgSize, EaseQuadOut
                                    .getInstance());
                    move.setRemoveWhenFinished(true);
                    move.addModifierListener(new IModifier.IModifierListener<IEntity>() {

                        @Override
                        public void onModifierStarted(
                                IModifier<IEntity> pModifier,
                                IEntity pItem) {
                            // Shows
                            imgOptionPanel.setVisible(true);
                        }

                        @Override
                        public void onModifierFinished(
                                IModifier<IEntity> pModifier,
                                IEntity pItem) {
                            // Do nothing
                        }
                    });
                    imgOptionPanel.registerEntityModifier(move);
                }
            });
            imgOptionPanel.registerEntityModifier(modifier);
            // Continue is offered only when the database holds a saved game keyed by this image's
            // identifier.
            if (game.getDbAdapter().gameExists(
                    String.valueOf(resourceIdentifier))) {
                // If we have a game stored for this, enable the continue button
                continueSelector.setVisible(true);
            } else {
                continueSelector.setVisible(false);
            }

            // If the image has "ext_" in its name, it is imported, so must be
            // able to delete it
            if (resourceIdentifier.contains("ext_")) {
                deleteSelector.setVisible(true);
            } else {
                deleteSelector.setVisible(false);
            }

        }

        // This reverses the select animation. The image panel retracts in 0.1 s, while the general
        // panel waits 0.4 s and then slides 0.1 s from imgSize - height back down to imgSize + 10,
        // becoming visible when that sequence starts.
        @Override
        public void onGalleryItemDeselected(Sprite item,
                String resourceIdentifier) {

            // Show the general options again unless they are already animating
            if (!EntityUtils.isBeingAnimated(genOptionPanel)) {
                // The 0.4 s delay lets the image panel's 0.1 s retreat finish before the general
                // panel comes back.
                IEntityModifier genOptMove = new SequenceEntityModifier(new DelayModifier(0.4f),
                        new MoveYModifier(0.1f,
                                imgSize - genOptionPanel.getHeight(),
                                imgSize + 10));
                genOptMove.setRemoveWhenFinished(true);
                genOptMove.addModifierListener(new IModifier.IModifierListener<IEntity>() {

                    @Override
                    public void onModifierStarted(
                            IModifier<IEntity> pModifier,
                            IEntity pItem) {
                        // show
                        genOptionPanel.setVisible(true);
                    }

                    @Override
                    public void onModifierFinished(
                            IModifier<IEntity> pModifier,
                            IEntity pItem) {
                        // Do nothing
                    }
                });
                genOptionPanel.registerEntityModifier(genOptMove);
            }

            // If we don't have a last played game, there is no need to enable
            // this option
            if (game.getDbAdapter().gameExists(
                    GameConfig.lastPlayed)
                    && !GameConfig.lastPlayed
                            .contains("_level")) {
                // This repeats the last-played rule from createGeneralOptions: a saved game must
                // exist and the identifier must not contain "_level".
                genContinueSelector.setVisible(true);
            } else {
                genContinueSelector.setVisible(false);
            }

            // The move runs opposite to the select animation, from 2 * imgSize up to 2 * imgSize -
            // height, and the panel is hidden when it ends.
            IEntityModifier move = new MoveYModifier(0.1f, 2f * imgSize,
                    2f * imgSize - imgOptionPanel.getHeight());
            move.setRemoveWhenFinished(true);
            move.addModifierListener(new IModifier.IModifierListener<IEntity>() {

                @Override
                public void onModifierStarted(
                        IModifier<IEntity> pModifier,
                        IEntity pItem) {
                    // Do nothing
                }

                @Override
                public void onModifierFinished(
                        IModifier<IEntity> pModifier,
                        IEntity pItem) {
                    imgOptionPanel.setVisible(false);
                }
            });
            imgOptionPanel.registerEntityModifier(move);

        }

        @Override
        public void onGalleryItemPlayed(Sprite item,
                String resourceIdentifier) {
            // Treated as a press of the image panel's play button, but with no analytics event and
            // no tap sound.
            if (getClasicModeOptionsListener() != null) {
                // We simulate that the user has pressed the play button only
                // without a raising of events
                getClasicModeOptionsListener().onNewClicked();
            }
        }
    };

    /**
     * Parks the gallery and the general panel above the screen and blocks touches. Both the
     * constructor and the end of animateGalleryUp() call it, so show() always starts from these
     * positions.
     */
    @Override
    public void prepare() {

        gallery.setPosition(gallery.getX(), -imgSize - 10);
        // Running modifiers are cleared so that no unfinished animation moves a component back out
        // of its parked position.
        gallery.clearEntityModifiers();

        genOptionPanel.clearEntityModifiers();
        // The general panel sits one panel height above the hidden gallery, at -imgSize - 10 -
        // height, which is exactly where show() starts its move.
        genOptionPanel.setPosition(genOptionPanel.getX(), -imgSize - 10
                - genOptionPanel.getHeight());
        genOptionPanel.setVisible(false);
        // The image panel is only hidden; its position and modifiers are left as they are.
        imgOptionPanel.setVisible(false);

        setBlockingTouches(true);

    }

    /**
     * Slides everything in. The gallery moves in 0.3 s from -imgSize - 10 to 0. The general panel
     * waits 0.3 s, then moves 0.1 s from its parked spot to imgSize + 10, so it arrives at 0.4 s.
     * Touches are released when the gallery finishes, at about 0.3 s, while the panel is still
     * moving.
     */
    @Override
    public void show() {

        // Move the general options!
        IEntityModifier genOptMove = new SequenceEntityModifier(new DelayModifier(0.3f),
                new MoveYModifier(0.1f, -imgSize - 10
                        - genOptionPanel.getHeight(), imgSize + 10));
        genOptMove.setRemoveWhenFinished(true);
        genOptMove.addModifierListener(new IModifier.IModifierListener<IEntity>() {

            @Override
            public void onModifierStarted(
                    IModifier<IEntity> pModifier,
                    IEntity pItem) {
                // Shows
                genOptionPanel.setVisible(true);
            }

            @Override
            public void onModifierFinished(
                    IModifier<IEntity> pModifier,
                    IEntity pItem) {
                // Do nothing
            }
        });
        genOptionPanel.registerEntityModifier(genOptMove);

        // Move the gallery!
        final IEntityModifier move = new MoveYModifier(0.3f, -imgSize - 10, 0);
        move.setRemoveWhenFinished(true);
        // The listener is attached right after registering, which is before the first update could
        // finish a 0.3 s move.
        gallery.registerEntityModifier(move);
        move.addModifierListener(new IModifier.IModifierListener<IEntity>() {

            @Override
            public void onModifierStarted(
                    IModifier<IEntity> pModifier,
                    IEntity pItem) {
                // Do nothing

            }

            @Override
            public void onModifierFinished(
                    IModifier<IEntity> pModifier,
                    IEntity pItem) {
                // The cleanup is posted to the update thread rather than run inside the modifier's
                // own finish callback, so the gallery's modifier list changes after the current
                // update pass.
                game.runOnUpdateThread(new Runnable() {

                    @Override
                    public void run() {
                        gallery.unregisterEntityModifier(move);
                        setBlockingTouches(false);
                        // Ensures the image panel stays hidden once the menu is shown, since
                        // prepare() does not cancel its modifiers.
                        imgOptionPanel.setVisible(false);
                    }
                });
            }
        });
    }

    /**
     * Lifts the gallery in 0.3 s from 0 to -imgSize - 10. When it finishes, it queues a step that
     * unblocks touches and calls prepare(). The caller's listener is called from the same finish
     * notification, so it runs before the queued prepare().
     */
    private void animateGalleryUp(final IEntityModifier.IEntityModifierListener hideFinishListener) {
        // Move the gallery
        final IEntityModifier move = new MoveYModifier(0.3f, 0, -imgSize - 10);
        move.setRemoveWhenFinished(true);
        gallery.registerEntityModifier(move);
        move.addModifierListener(new IModifier.IModifierListener<IEntity>() {

            @Override
            public void onModifierStarted(
                    IModifier<IEntity> pModifier,
                    IEntity pItem) {
                // Do nothing

            }

            @Override
            public void onModifierFinished(
                    IModifier<IEntity> pModifier,
                    IEntity pItem) {
                game.runOnUpdateThread(new Runnable() {

                    @Override
                    public void run() {
                        gallery.unregisterEntityModifier(move);
                        // prepare() sets blockingTouches back to true, so touches end up blocked
                        // after a hide until the next show() completes.
                        setBlockingTouches(false);
                        prepare();
                    }
                });
            }
        });
        // Execute also the parent hide finish listener executed
        move.addModifierListener(hideFinishListener);
    }

    /**
     * Blocks touches, then takes one of two paths. If the general panel is showing, it slides up
     * for 0.3 s and the gallery lift follows, about 0.6 s in total. Otherwise an image is
     * selected: the selection is cleared, a 0.5 s pause runs, and then the gallery lifts, about
     * 0.8 s in total. Either way hideFinishListener fires when the gallery lift ends.
     */
    @Override
    public void hide(final IEntityModifier.IEntityModifierListener hideFinishListener) {
        setBlockingTouches(true);

        // Visibility tells the two states apart: onGalleryItemSelected hides the general panel at
        // the end of its slide.
        if (genOptionPanel.isVisible()) {
            // Move the general options away!
            IEntityModifier genOptMove = new MoveYModifier(0.3f,
                    imgSize + 10, imgSize
                            - genOptionPanel.getHeight());
            genOptMove.setRemoveWhenFinished(true);

            genOptMove.addModifierListener(new IModifier.IModifierListener<IEntity>() {

                @Override
                public void onModifierStarted(
                        IModifier<IEntity> pModifier,
                        IEntity pItem) {
                    // Do nothing
                }

                @Override
                public void onModifierFinished(
                        IModifier<IEntity> pModifier,
                        IEntity pItem) {
                    // Hide
                    genOptionPanel.setVisible(false);
                    // Starting the lift from this finish callback makes the panel leave before the
                    // gallery moves.
                    animateGalleryUp(hideFinishListener);
                }
            });
            genOptionPanel.registerEntityModifier(genOptMove);
        } else {
            // Hide the gallery
            deselectAll();
            IEntityModifier delay = new DelayModifier(0.5f);
            delay.setRemoveWhenFinished(true);
            // The delay is registered on the general panel only to get a timer; that panel does
            // not move in this branch.
            genOptionPanel.registerEntityModifier(delay);
            delay.addModifierListener(new IModifier.IModifierListener<IEntity>() {

                @Override
                public void onModifierStarted(
                        IModifier<IEntity> pModifier,
                        IEntity pItem) {
                    // Do nothing
                }

                @Override
                public void onModifierFinished(
                        IModifier<IEntity> pModifier,
                        IEntity pItem) {
                    animateGalleryUp(hideFinishListener);
                }
            });
        }

    }

    /**
     * Re-derives the menu state from shared data. The last-played button uses the same rule as
     * elsewhere, the gallery refreshes itself, the difficulty tile is set from GameConfig, and a
     * child scene that implements IUpdatableObject is updated as well. The difficulty handler
     * reaches this method through the update thread.
     */
    @Override
    public void update() {

        // always check the general options
        if (game.getDbAdapter().gameExists(GameConfig.lastPlayed)
                && !GameConfig.lastPlayed
                .contains("_level")) {
            // If we have a game in progress, enable this option
            genContinueSelector.setVisible(true);
        } else {
            genContinueSelector.setVisible(false);
        }

        // Update gallery
        gallery.update();

        // Update the difficulty selector
        switch (GameConfig.UserChangeableOptions.difficulty) {
        case DIFFICULTY_EASY:
            genDifficultySelector.setCurrentTileIndex(0);
            break;
        case DIFFICULTY_MEDIUM:
            genDifficultySelector.setCurrentTileIndex(1);
            break;
        case DIFFICULTY_HARD:
            genDifficultySelector.setCurrentTileIndex(2);
            break;
        default:
            break;
        }

        // Nested refresh: a game scene attached as this scene's child is updated in the same pass.
        if (getChildScene() instanceof IUpdatableObject) {
            // Update the game scene
            ((IUpdatableObject) getChildScene()).update();
        }
    }

    /**
     * All three modal flags reported through IGameMenuScene are false.
     */
    @Override
    public boolean getModalDraw() {
        return false;
    }

    @Override
    public boolean getModalUpdate() {
        return false;
    }

    @Override
    public boolean getModalTouch() {
        return false;
    }

    /**
     * Texture loading and unloading is delegated to the gallery; the panels' icons come from
     * GameTexturesManager and are not touched here.
     */
    public void unloadResources() {
        gallery.unloadResources();
    }

    public void loadResources() {
        gallery.loadResources();
    }

    /**
     * Returning true marks the event as handled, so while transitions run neither the gallery nor
     * any selector receives touches.
     */
    @Override
    public boolean onSceneTouchEvent(TouchEvent pSceneTouchEvent) {

        return isBlockingTouches() ? true : super.onSceneTouchEvent(pSceneTouchEvent);
    }

    public boolean isBlockingTouches() {
        return blockingTouches;
    }

    public void setBlockingTouches(boolean blockingTouches) {
        this.blockingTouches = blockingTouches;
    }

    /**
     * The parameter spelling differs from the field name, but it is the same value that the getter
     * returns.
     */
    public void setClassicModeOptionsListener(IClassicModeOptionsListener clasicModeOptionsListener) {
        this.classicModeOptionsListener = clasicModeOptionsListener;
    }

    /**
     * Every click handler reads the listener through this getter, so the listener in place at
     * click time is the one that gets called.
     */
    public IClassicModeOptionsListener getClasicModeOptionsListener() {
        return classicModeOptionsListener;
    }

}
