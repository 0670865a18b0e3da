/*
 * Builds a level-selection scene with a difficulty toggle in the top-right corner and a circular
 * gallery of twenty level files. Picking a level in the gallery's hint box wraps the path and the
 * full level list in a Campaign2GameAware and passes it to the listener set through
 * setPuzzlelandModeOptionsListener. That listener must be set before a level is picked. prepare
 * hides the gallery, show scales it in, and hide scales it out and then calls prepare again.
 * Difficulty is kept in the shared GameConfig.UserChangeableOptions.difficulty. Tapping the toggle
 * writes it and refreshes the current scene so the display re-reads it.
 */
package com.zenberix.puzzle.nature.scene;

import com.zenberix.aeexp.component.button.BaseSelector;
import com.zenberix.aeexp.component.button.OptionSelector;
import com.zenberix.aeexp.utils.IToFreeObject;
import com.zenberix.aeexp.utils.IUpdatableObject;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameFontsManager;
import com.zenberix.puzzle.GameSoundsManager;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.component.box.LevelHint;
import com.zenberix.puzzle.component.gallery.CircularGallery;
import com.zenberix.puzzle.gameaware.campaign.Campaign2GameAware;
import com.zenberix.puzzle.gameaware.campaign.SimpleCampaignGameAware;
import com.zenberix.puzzle.scene.IGameMenuScene;
import com.zenberix.puzzle.scene.PuzzleGameScene;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.modifier.IModifier;

public class PuzzleLandModeScene extends PuzzleGameScene implements
        IGameMenuScene {

    /**
     * Receives the game-aware object built for the level chosen in the gallery.
     */
    public interface IPuzzlelandModeOptionsListener {
        public void onPuzzlelandLevelSelected(SimpleCampaignGameAware gameAware);
    }

    /**
     * A two-tile toggle: tile 0 with the normal label stands for medium, and tile 1 with the hard
     * label stands for hard. Both labels sit in the same spot, and update keeps only one of them
     * visible.
     */
    private class DifficultySelector extends OptionSelector implements
            IUpdatableObject, IToFreeObject {

        /** The text normal. */
        private Text textNormal = new Text(
                0, 0,
                GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_SCORE_WHITE),
                game.getResources().getString(R.string.option_difficulty_normal));

        /** The text hard. */
        private Text textHard;

        /**
         * Instantiates a new difficulty selector.
         * 
         * @param pX
         *            the x axis coordinate of the selector.
         * @param pY
         *            the y axis coordinate of the selector.
         * @param pTileWidth
         *            the width of each selector part.
         * @param pTileHeight
         *            the height of each selector part.
         * @param pTiledTextureRegion
         *            the tiled TextureRegion containing the selector art.
         */
        public DifficultySelector(float pX, float pY, float pTileWidth,
                float pTileHeight, TiledTextureRegion pTiledTextureRegion) {
            super(pX, pY, pTileWidth, pTileHeight, pTiledTextureRegion);
            // The label is centred with 5 pixels taken off each axis, so it sits slightly up and
            // left. For example, a 96-wide selector and a 40-wide label give x = (96 - 40 - 5) / 2
            // = 25.5.
            textNormal.setPosition(
                    (getWidth() - textNormal.getWidth() - 5) / 2,
                    (getHeight() - textNormal.getHeight() - 5) / 2);
            attachChild(textNormal);
            // This label is attached on top of the normal one, so both show until update first
            // runs and hides one of them.
            textHard = new Text(0, 0, GameFontsManager.getDefLibrary().get(
                    5), game.getResources().getString(
                    R.string.option_difficulty_hard));
            textHard.setPosition((getWidth() - textHard.getWidth() - 5) / 2,
                    (getHeight() - textHard.getHeight() - 5) / 2);
            attachChild(textHard);

            // toggles between medium and hard difficulty when clicked
            this.setOnClickListener(new BaseSelector.IOnClickListener() {
                @Override
                public void onClick(BaseSelector selector) {
                    // The tap sound plays before anything else, whichever state results.
                    GameSoundsManager.getDefLibrary()
                            .get(GameSoundsManager.SOUND_TAPIN).play();

                    // The tracker may be null, and in that case the analytics event is simply
                    // skipped.
                    EasyTracker tracker = game.getEasyTracker();
                    if (tracker != null) {
                        tracker.send(MapBuilder.createEvent(
                                "FUNCTIONALITY",
                                "button_press",
                                "difficulty_puzzleland", null)
                                .build());
                    }

                    // The selected state maps to hard and the unselected state to medium, so any
                    // other difficulty value is overwritten here.
                    if (selector.isSelected()) {
                        GameConfig.UserChangeableOptions.difficulty = GameConfig.Difficulty.DIFFICULTY_HARD;
                    } else {
                        GameConfig.UserChangeableOptions.difficulty = GameConfig.Difficulty.DIFFICULTY_MEDIUM;
                    }

                    // The refresh runs on the engine's update thread, so entities change between
                    // frames rather than from the touch thread.
                    game.runOnUpdateThread(new Runnable() {
                        @Override
                        public void run() {
                            Scene scene = game.getEngine().getScene();
                            if (scene != null) {
                                if (scene instanceof IUpdatableObject)
                                    ((IUpdatableObject) scene).update();
                                // Only the direct child scene is refreshed; scenes nested deeper
                                // are not updated.
                                if (scene.hasChildScene()) {
                                    scene = scene.getChildScene();
                                    if (scene instanceof IUpdatableObject) {
                                        ((IUpdatableObject) scene).update();
                                    }
                                }
                            }
                        }
                    });
                }
            });

        }

        /**
         * Maps the shared difficulty to a tile and a visible label. Any value other than medium or
         * hard falls to the default case and leaves the tile and labels as they were.
         */
        @Override
        public void update() {
            switch (GameConfig.UserChangeableOptions.difficulty) {
            case DIFFICULTY_MEDIUM:
                setCurrentTileIndex(0);
                textHard.setVisible(false);
                textNormal.setVisible(true);
                break;
            case DIFFICULTY_HARD:
                setCurrentTileIndex(1);
                textHard.setVisible(true);
                textNormal.setVisible(false);
                break;
            default:
                break;
            }
        }

        /**
         * Unloads the vertex buffers of both labels and of the selector itself from the active
         * buffer manager.
         */
        @Override
        public void free() {
            BufferObjectManager
                    .getActiveInstance()
                    .unloadBufferObjects(textNormal.getVertexBuffer(),
                            textHard.getVertexBuffer(), getVertexBuffer());

        }
    }

    /**
     * Null until setPuzzlelandModeOptionsListener is called; the hint callback calls it without
     * checking.
     */
    private IPuzzlelandModeOptionsListener puzzlelandModeOptionsListener;
    /**
     * Set in createLevelGallery. prepare, show, hide and update all dereference it, so it must
     * exist before any of them run.
     */
    public CircularGallery gallery;
    private DifficultySelector difficultySelector;

    public PuzzleLandModeScene(PuzzleGameActivity game) {
        super(game);

        // configure scene
        setTouchAreaBindingEnabled(true);
        // The front-most touch area gets a touch first, and binding keeps later events of a touch
        // on the area that received its down event.
        setOnAreaTouchTraversalFrontToBack();
        setBackgroundEnabled(false);

        // create difficulty selector and level gallery
        createDifficultyOptions();
        // The gallery must be created before prepare runs in the next steps, because prepare
        // dereferences it.
        createLevelGallery();

        // Alpha starts at 0, so the prepare call below does not register a fade-out.
        setAlpha(0);

        prepare();
    }

    public void createDifficultyOptions() {

        // The selector is 96 pixels square when the display is taller than 400 (for example 480),
        // and 56 otherwise.
        float difficultySelectorSize = game.getDisplayHeight() > 400 ? 96 : 56;
        difficultySelector = new DifficultySelector(0, 0,
                difficultySelectorSize, difficultySelectorSize, GameTexturesManager
                        .getDefLibrary().getTiled(GameTexturesManager.ICON_LEVEL_TILED2));
        toFreeObjs.add(difficultySelector);
        // Places the selector 40 pixels from the right edge and 10 from the top. For example, an
        // 800-wide display with a 96 selector gives x = 800 - 96 - 40 = 664.
        difficultySelector.setPosition(game.getDisplayWidth()
                - difficultySelector.getWidthScaled() - 40, 10);
        registerTouchArea(difficultySelector);
        attachChild(difficultySelector);
    }

    public void createLevelGallery() {
        // This ordered list is handed to the gallery for every level and later to
        // Campaign2GameAware along with the chosen path.
        List<String> levels = new ArrayList<String>();
        levels.add("land0.1.xml");
        levels.add("land0.2.xml");
        levels.add("land1.0.xml");
        levels.add("land1.1.xml");
        levels.add("land2.0.xml");
        levels.add("land2.1.xml");
        levels.add("land3.0.xml");
        levels.add("land3.1.xml");
        levels.add("land4.0.xml");
        levels.add("land4.1.xml");
        levels.add("land4.2.xml");
        levels.add("land5.0.xml");
        levels.add("land5.1.xml");
        levels.add("land6.0.xml");
        levels.add("land6.1.xml");
        levels.add("land7.0.xml");
        levels.add("land7.1.xml");
        levels.add("land7.2.xml");
        levels.add("land8.0.xml");
        levels.add("land8.1.xml");

        // The gallery is created with room for the twenty listed levels.
        gallery = CircularGallery.create(game, this, levels.size());
        toFreeObjs.add(gallery);
        registerTouchArea(gallery);
        // The gallery is added to the shared static list in GameContext, so it stays referenced
        // there beyond this scene.
        GameContext.lockedItemNotifierList.add(gallery);
        // Levels are added in reverse list order, from land8.1 down to land0.1. Each gets an
        // integer, the array of earlier level files it names, and the whole list. For example,
        // land2.1 names land1.0 and land1.1, while the two land0 levels name none (null).
        gallery.addLevel(500, "land8.1.xml", new String[] { "land7.2.xml" },
                levels);
        gallery.addLevel(250, "land8.0.xml", new String[] { "land7.2.xml" },
                levels);
        gallery.addLevel(450, "land7.2.xml", new String[] { "land6.1.xml" },
                levels);
        gallery.addLevel(200, "land7.1.xml", new String[] { "land6.1.xml" },
                levels);
        gallery.addLevel(200, "land7.0.xml", new String[] { "land6.1.xml" },
                levels);
        gallery.addLevel(200, "land6.1.xml", new String[] { "land5.1.xml" },
                levels);
        gallery.addLevel(200, "land6.0.xml", new String[] { "land5.1.xml" },
                levels);
        gallery.addLevel(400, "land5.1.xml", new String[] { "land4.2.xml" },
                levels);
        gallery.addLevel(200, "land5.0.xml", new String[] { "land4.2.xml" },
                levels);
        gallery.addLevel(400, "land4.2.xml", new String[] { "land3.1.xml" },
                levels);
        gallery.addLevel(200, "land4.1.xml", new String[] { "land3.1.xml" },
                levels);
        gallery.addLevel(300, "land4.0.xml", new String[] { "land3.1.xml" },
                levels);
        gallery.addLevel(350, "land3.1.xml", new String[] { "land2.1.xml" },
                levels);
        gallery.addLevel(200, "land3.0.xml", new String[] { "land2.1.xml" },
                levels);
        gallery.addLevel(250, "land2.1.xml", new String[] { "land1.0.xml",
                "land1.1.xml" }, levels);
        gallery.addLevel(250, "land2.0.xml", new String[] { "land1.0.xml",
                "land1.1.xml" }, levels);
        gallery.addLevel(40, "land1.1.xml", new String[] { "land0.1.xml",
                "land0.2.xml" }, levels);
        gallery.addLevel(0, "land1.0.xml", new String[] { "land0.1.xml",
                "land0.2.xml" }, levels);
        gallery.addLevel(0, "land0.2.xml", null, levels);
        gallery.addLevel(0, "land0.1.xml", null, levels);
        // The opening animation starts only after all twenty levels have been added.
        gallery.initialAnimation();
        // The hint reports the chosen path and level list. These are wrapped in a
        // Campaign2GameAware and sent to the listener, which must be non-null by then.
        gallery.hint
                .setLevelSelectListener(new LevelHint.ILevelSelectListener() {
                    @Override
                    public void onLevelSelected(String levelPath,
                            List<String> levels) {
                        getPuzzlelandModeOptionsListener()
                                .onPuzzlelandLevelSelected(
                                        new Campaign2GameAware(game, levelPath,
                                                levels));
                    }
                });
    }

    @Override
    public void free() {
        // Children are detached before the superclass frees its own objects.
        detachChildren();
        super.free();
    }

    public void setPuzzlelandModeOptionsListener(
            IPuzzlelandModeOptionsListener campaignModeOptionsListener) {
        this.puzzlelandModeOptionsListener = campaignModeOptionsListener;
    }

    public IPuzzlelandModeOptionsListener getPuzzlelandModeOptionsListener() {
        return puzzlelandModeOptionsListener;
    }

    /**
     * Resets the gallery to zero scale and hides it. The scene itself fades from 1 to 0 over 0.3
     * seconds only when its alpha is not already 0. The modifier removes itself when finished.
     */
    @Override
    public void prepare() {

        gallery.setScale(0);
        gallery.setVisible(false);
        if (mAlpha != 0) {
            IEntityModifier transiction = new AlphaModifier(0.3f, 1, 0);
            transiction.setRemoveWhenFinished(true);
            this.registerEntityModifier(transiction);
        }
    }

    @Override
    public void show() {
        // The grow animation starts only when the gallery is hidden, so repeated show calls while
        // it is visible do nothing. It grows from the zero scale that prepare set, up to 1 over
        // 0.3 seconds.
        if (!gallery.isVisible()) {
            gallery.setVisible(true);
            IEntityModifier scale = new ScaleModifier(0.3f, 0, 1);
            scale.setRemoveWhenFinished(true);
            gallery.registerEntityModifier(scale);
        }
    }

    @Override
    public void hide(IEntityModifier.IEntityModifierListener hideFinishListener) {
        // Clears the gallery's fling flag before the 0.3 second shrink from 1 to 0 begins.
        gallery.isFling = false;
        IEntityModifier scale = new ScaleModifier(0.3f, 1, 0);
        scale.setRemoveWhenFinished(true);

        gallery.registerEntityModifier(scale);
        scale
                .addModifierListener(new IModifier.IModifierListener<IEntity>() {
                    @Override
                    public void onModifierStarted(IModifier<IEntity> pModifier,
                            IEntity pItem) {
                    }

                    @Override
                    public void onModifierFinished(
                            IModifier<IEntity> pModifier, IEntity pItem) {
                        // Once the shrink ends, prepare hides the gallery, so a later show can
                        // grow it again.
                        prepare();
                    }
                });
        // The caller's listener is added after the one that calls prepare, on the same shrink
        // modifier.
        scale.addModifierListener(hideFinishListener);
    }

    @Override
    public void update() {
        // Refreshes the gallery and the difficulty toggle from shared state, then any child scene
        // that can update itself.
        gallery.update();
        difficultySelector.update();
        if (getChildScene() instanceof IUpdatableObject) {
            ((IUpdatableObject) getChildScene()).update();
        }
    }

    /**
     * All three modal queries return false, so the scene reports itself as non-modal for drawing,
     * updating and touches.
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
}
