/*
 * Builds a full-screen achievements panel that is attached to the given scene hidden and off to
 * the right, and slides in and out horizontally. Each achievement becomes a card stacked in one
 * column, with its image box on alternating sides, its title, and a description word-wrapped and
 * drawn with an additive blur. Vertical drags on the panel or on any card scroll all cards one
 * pixel at a time between fixed bounds, and a fling keeps scrolling under constant deceleration
 * through an update handler. The constructor builds everything and show() and hide() register and
 * unregister the touch areas, update() recolors cards from their acquired state, and free()
 * unloads the vertex buffers of every tracked shape.
 */
package com.zenberix.puzzle.controller.achivement;

import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zenberix.aeexp.opengl.roundrectangle.RoundRectangle;
import com.zenberix.aeexp.utils.IToFreeObject;
import com.zenberix.aeexp.utils.IUpdatableObject;
import com.zenberix.puzzle.GameFontsManager;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveXModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.sprite.TiledSprite;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.util.modifier.IModifier;

/**
 * The panel is a round rectangle covering the display; the cards, header and title are its
 * children, so they move with its slide.
 */
public class AchivementController extends RoundRectangle implements
        IUpdatableObject, IToFreeObject {
    @SuppressWarnings("unused")
    private static AchivementController instance = null;
    /**
     * Supplies display size, string resources and the update thread used for scrolling.
     */
    private PuzzleGameActivity game = null;
    /**
     * List order is the on-screen top-to-bottom order; moveScroll uses the first and last cards as
     * scroll bounds.
     */
    private LinkedList<Achivement> achivementList = new LinkedList<Achivement>();
    private Scene parentScene = null;
    private GestureDetector gestureDetector = null;
    /**
     * Cleared on every touch down and when hide starts; a running fling handler unregisters itself
     * once it sees false.
     */
    private boolean isFling = false;
    /**
     * The font's internal Paint, used by createTexts to measure where lines break; it stays null
     * if the reflective read fails.
     */
    private Paint paint = null;
    private Font infoFont = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_SCORE_WHITE);
    private Font titleFont = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_SCORE_WHITE);
    /**
     * Every shape whose vertex buffer free() unloads, including the panel itself.
     */
    private List<RectangularShape> toFreeObjs = new ArrayList<RectangularShape>();
    private Text titleAchiv = null;

    /**
     * Number of cards built so far; each card's constructor uses it as its row index and then
     * increments it.
     */
    private int counter;
    /**
     * Side of the card where the image box sits; the cards alternate LEFT and RIGHT.
     */
    private static final int LEFT = 0;

    private static final int RIGHT = 1;

    public AchivementController(PuzzleGameActivity game, Scene parentScene) {
        super(0, 0, game.getDisplayWidth(), game.getDisplayHeight(), 0);
        this.game = game;
        this.parentScene = parentScene;
        // Black at 80% alpha, dimming whatever the scene draws beneath the panel.
        setColor(0, 0, 0, 0.8f);
        setScaleCenter(getWidth() / 2, getHeight() / 2);

        // Font does not expose its Paint, so the private field is read by reflection; on any
        // exception the stack trace is printed and paint stays null.
        try {
            Field field = Font.class.getDeclaredField("mPaint");
            field.setAccessible(true);
            paint = (Paint) field.get(infoFont);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The title must exist before the cards are built, because each card's Y position is
        // computed from its scaled height.
        titleAchiv = new Text(0, 0, titleFont, game.getResources().getString(
                R.string.achivs_title));
        toFreeObjs.add(titleAchiv);
        titleAchiv.setScale(1.4f);
        titleAchiv.setPosition((getWidth() - titleAchiv.getWidth()) / 2, 0);
        // Each card reads this as its row, so it must be zero before the first card is
        // constructed.
        counter = 0;

        // Add all achivement modules
        achivementList.add(new Achivement(new ForActivateTheFirstExtraOption(
                game), LEFT));
        achivementList.add(new Achivement(new ForUnlockingAtLeastXLevels(game),
                RIGHT));
        achivementList.add(new Achivement(new ForAdquiringXPointsPlaying(game),
                LEFT));
        achivementList.add(new Achivement(
                new ForWinningAllPuzzlelandLevels(game), RIGHT));
        achivementList.add(new Achivement(
                new ForWinningAllMinigameLevels(game), LEFT));
        achivementList.add(new Achivement(new ForWinningAllImagesInClassic(
                game), RIGHT));
        achivementList.add(new Achivement(new ForWinningXImportedImages(game),
                LEFT));
        achivementList.add(new Achivement(new ForWinningXPowersPlaying(game),
                RIGHT));
        achivementList.add(new Achivement(new ForUsingMoreThanXPowersInAGame(
                game), LEFT));
        achivementList.add(new Achivement(new ForAssemblingThePuzzleOutside(
                game), RIGHT));
        achivementList.add(new Achivement(
                new ForWinningXGamesWithHardDifficulty(game), LEFT));
        achivementList.add(new Achivement(
                new ForWinningALevelWithoutMissingAPiece(game), RIGHT));
        achivementList.add(new Achivement(
                new ForWinningAtLeastAClassicGameWithAllExtraOptions(game),
                LEFT));

        // Cards are attached before the header so the header, attached later in createBackground,
        // draws over cards scrolled beneath it.
        for (Achivement a : achivementList) {
            this.attachChild(a);
        }
        createBackground();

        // Starts invisible and one display width to the right, which is the start point of the
        // slide in show().
        this.parentScene.attachChild(this);
        setVisible(false);
        this.setPosition(game.getDisplayWidth(), mY);
        toFreeObjs.add(this);
    }

    public static AchivementController getDefInstance() {
        return instance;
    }

    /**
     * One achievement card, two thirds of the display wide and a quarter of it high; its own fill
     * is made transparent, so only its children show.
     */
    private class Achivement extends RoundRectangle implements
            IUpdatableObject {
        Font titleFont = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_SCORE_WHITE);
        Text title = null;
        TiledSprite img = null;
        List<Text> textList = new ArrayList<Text>();
        RoundRectangle imgContainer = null;
        /**
         * Source of the card's sprite, title, description and acquired flag, queried again on
         * every update().
         */
        IAchivement achivement;

        public Achivement(IAchivement achiv, int position) {
            super(0, 0, game.getDisplayWidth() / 1.5f,
                    game.getDisplayHeight() / 4.0f, 0);
            this.achivement = achiv;
            // The sprite may be null; layout then leaves the image box empty.
            img = achiv.getSprite();

            if (position == LEFT) {
                // LEFT layout: a square box of side height-20, inset 10 px from the top-left
                // corner.
                imgContainer = new RoundRectangle(10, 10, getHeight() - 20,
                        getHeight() - 20, 0, false);
                toFreeObjs.add(imgContainer);
                imgContainer.setColor(1, 1, 1);
                if (img != null) {
                    toFreeObjs.add(img);
                    img.setScaleCenter(0, 0);
                    // Scaling from the top-left corner fills the box minus a 1 px border on each
                    // side; for a 100 px box and a 64 px sprite the scale is 98/64, about 1.53,
                    // placed at (1,1).
                    img.setScale((imgContainer.getWidth() - 2)
                            / img.getWidth(), (imgContainer.getHeight() - 2)
                            / img.getHeight());
                    img.setPosition(1, 1);
                    imgContainer.setRotationCenter(imgContainer.getWidth() / 2,
                            imgContainer.getHeight() / 2);
                    // Tilted 10 degrees around its own center; the RIGHT layout tilts the other
                    // way.
                    imgContainer.setRotation(-10);
                    imgContainer.attachChild(img);
                }
                this.attachChild(imgContainer);

                title = new Text(0, 0, titleFont, achiv.getTitle());
                toFreeObjs.add(title);
                title.setScaleCenter(0, 0);
                // Displays narrower than 600 px get a smaller title, matching the narrow text
                // wrapping below.
                if (game.getDisplayWidth() < 600) {
                    title.setScale(0.6f);
                }
                else {
                    title.setScale(0.7f);
                }
                // Title sits 10 px right of the image box, at the card's top.
                title.setPosition(imgContainer.getX() + imgContainer.getWidth()
                        + 10, 0);
                this.attachChild(title);

                createTexts(achiv.getText(), (game.getDisplayWidth() < 600));
                // This local counter shadows the panel's field; line i is placed at the title's
                // scaled height plus i line heights.
                int counter = 0;
                for (Text t : textList) {
                    t.setPosition(
                            imgContainer.getX() + imgContainer.getWidth() + 10,
                            title.getHeightScaled() + counter
                                    * t.getHeightScaled());
                    this.attachChild(t);
                    counter++;
                }
            }
            else {
                // RIGHT layout: the box's left edge is width-height+10, so its right edge, after
                // adding its side height-20, lands 10 px inside the card's right edge.
                imgContainer = new RoundRectangle(getWidth() - getHeight() + 10,
                        10, getHeight() - 20, getHeight() - 20, 0, false);
                toFreeObjs.add(imgContainer);
                imgContainer.setColor(1, 1, 1);
                if (img != null) {
                    toFreeObjs.add(img);
                    img.setScaleCenter(0, 0);
                    img.setScale((imgContainer.getWidth() - 2)
                            / img.getWidth(), (imgContainer.getHeight() - 2)
                            / img.getHeight());
                    img.setPosition(1, 1);
                    imgContainer.setRotationCenter(imgContainer.getWidth() / 2,
                            imgContainer.getHeight() / 2);
                    imgContainer.setRotation(10);
                    imgContainer.attachChild(img);
                }
                this.attachChild(imgContainer);

                title = new Text(0, 0, titleFont, achiv.getTitle());
                toFreeObjs.add(title);
                title.setScaleCenter(0, 0);
                if (game.getDisplayWidth() < 600) {
                    title.setScale(0.6f);
                }
                else {
                    title.setScale(0.7f);
                }
                // Right-aligned 10 px left of the box; the scaled width is used because the scale
                // center is the top-left corner.
                title.setPosition(imgContainer.getX()
                        - (title.getWidthScaled() + 10), 0);
                this.attachChild(title);

                createTexts(achiv.getText(), (game.getDisplayWidth() < 600));
                int counter = 0;
                for (Text t : textList) {
                    // Each wrapped line is right-aligned on its own against the image box.
                    t.setPosition(
                            imgContainer.getX() - (t.getWidthScaled() + 10),
                            title.getHeightScaled() + counter
                                    * t.getHeightScaled());
                    this.attachChild(t);
                    counter++;
                }
            }
            // Both branches center the card horizontally and put it below the header with no gap
            // between cards; with a 60 px title and 200 px cards, the third card (counter 2) lands
            // at Y = 60+10+400 = 470.
            if (AchivementController.this.counter == 0) {
                this.setPosition((game.getDisplayWidth() - this.getWidth()) / 2,
                        titleAchiv.getHeightScaled() + 10
                                + AchivementController.this.counter
                                * this.getHeight());
            }
            else {
                this.setPosition((game.getDisplayWidth() - this.getWidth()) / 2,
                        titleAchiv.getHeightScaled() + 10
                                + AchivementController.this.counter
                                * this.getHeight());
            }
            AchivementController.this.counter = AchivementController.this.counter + 1;
            // Hides the card's own fill; update() then gives the children their initial acquired
            // or unacquired colors.
            this.setAlpha(0);
            this.update();
        }

        /**
         * Wraps the description into lines measured with the font's Paint, makes one blurred Text
         * per line, and scales them all.
         */
        private void createTexts(String text, boolean isNarrow) {
            // The icon region serves only as a measure: its width sets the space reserved beside
            // the first lines, and its height sets how many lines reserve it.
            TextureRegion container = GameTexturesManager.getDefLibrary().get(GameTexturesManager.ICON_FULL).deepCopy();
            float maxWidth = 0;
            // Width beside the image box, in unscaled font pixels, multiplied to offset the 0.5 or
            // 0.6 scale applied at the end; for 313 px of space, narrow gives 782.5, which at
            // scale 0.5 spans about 391 px.
            if (isNarrow) {
                maxWidth = 2.5f * (this.getWidth() - this.getHeight() - 20);
            }
            else {
                maxWidth = 2 * (this.getWidth() - this.getHeight() - 20);
            }
            int reviewWidth;
            // The reserved width is capped at 10% of maxWidth; with maxWidth 782.5 and a 64 px
            // icon, 64 is kept.
            if (container.getWidth() > 0.1f * maxWidth) {
                reviewWidth = (int) (0.1f * maxWidth);
            }
            else {
                reviewWidth = container.getWidth();
            }

            int indexPaintText = 0;
            // Lines reserve 10+reviewWidth px until the unscaled height of the lines so far
            // exceeds the icon's height, then only 20 px; indexPaintText makes that switch happen
            // once.
            int separation = 10 + reviewWidth;
            List<String> strings = new ArrayList<String>();
            while (true) {
                if ((indexPaintText == 0)
                        && (strings.size() * infoFont.getLineHeight() > container.getHeight())) {
                    indexPaintText = strings.size();
                    separation = 20;
                }
                // Counts how many leading characters fit in the remaining width.
                int count = paint.breakText(text, true, maxWidth - separation, null);
                // Move the break back to the last space before it
                if (count != text.length()) {
                    int fit = count;
                    count--;
                    // Scans back from the first character that does not fit; for "ab cd" with 4
                    // fitting characters it stops at index 2, giving the line "ab" and the
                    // remainder "cd".
                    while (count >= 0 && text.charAt(count) != ' ') {
                        count--;
                    }
                    // With no space to break at, the line is cut where the text stops fitting.
                    if (count < 0) {
                        // Taking at least one character keeps the loop moving even when breakText
                        // returns 0.
                        fit = Math.max(fit, 1);
                        strings.add(text.substring(0, fit));
                        text = text.substring(fit);
                        continue;
                    }
                }

                // The line stops before the space and the next substring skips past it, so no line
                // starts with that space.
                strings.add(text.substring(0, count));
                if (count == text.length()) {
                    break;
                }
                text = text.substring(count + 1);
            }
            int b = 0;
            for (b = 0; b < strings.size(); b++) {
                String s = strings.get(b);
                Text tmpText = new Text(0, 0, infoFont, s) {
                    // Blur radius in steps, 4 while unacquired; once the achievement is acquired
                    // it is set to 1 each frame and never goes back up.
                    int BLUR_DISTANCE = 4;

                    @Override
                    protected void onManagedUpdate(float pSecondsElapsed) {
                        super.onManagedUpdate(pSecondsElapsed);

                        if (achivement.isAdquired()) {
                            BLUR_DISTANCE = 1;
                        }
                    }

                    @Override
                    protected boolean isCulled(Camera pCamera) {
                        // Visibility is tested from the line's offset plus its card's offset
                        // against the camera bounds, using the unscaled size.
                        final float x = this.mX + this.getParent().getX();
                        final float y = this.mY + this.getParent().getY();
                        return (x > pCamera.getMaxX()) || (y > pCamera.getMaxY())
                                || (x + this.getWidth() < pCamera.getMinX())
                                || (y + this.getHeight() < pCamera.getMinY());
                    }

                    @Override
                    protected void onManagedDraw(GL10 pGL, Camera pCamera) {
                        if (this.isCulled(pCamera) == false) {
                            // Draws (2d+1)^2 copies offset by up to d scaled units, each at alpha
                            // 1/total; with the additive blend they sum to roughly the full color,
                            // so d=4 gives 81 copies at 1/81 each and d=1 gives 9 at 1/9.
                            float total = (BLUR_DISTANCE * 2 + 1) * (BLUR_DISTANCE * 2 + 1);
                            float X = mX;
                            float Y = mY;
                            // Alpha is overwritten on every draw, so the dimming set in update()
                            // shows through the RGB values only.
                            mAlpha = 1f / total;
                            for (int x = -BLUR_DISTANCE; x <= BLUR_DISTANCE; ++x) {
                                for (int y = -BLUR_DISTANCE; y <= BLUR_DISTANCE; ++y) {
                                    this.mX = X + x * this.mScaleX;
                                    this.mY = Y + y * this.mScaleY;

                                    pGL.glPushMatrix();
                                    {
                                        this.onApplyTransformations(pGL);
                                        this.doDraw(pGL, pCamera);
                                    }
                                    pGL.glPopMatrix();
                                }
                            }

                            // Restores the real position so layout and culling are not left at the
                            // last offset.
                            this.mX = X;
                            this.mY = Y;
                        }
                    }
                };
                toFreeObjs.add(tmpText);
                // Additive blending is what lets the faint copies add up into a glow.
                tmpText.setBlendFunction(GL10.GL_SRC_ALPHA,
                        GL10.GL_ONE);
                textList.add(tmpText);
            }
            int k;
            // Scale anchored at the top-left corner so the positions set by the card stay the
            // lines' top-left corners.
            if (isNarrow) {
                for (k = 0; k < textList.size(); k++) {
                    textList.get(k).setScaleCenter(0, 0);
                    textList.get(k).setScale(0.5f);
                }
            }
            else {
                for (k = 0; k < textList.size(); k++) {
                    textList.get(k).setScaleCenter(0, 0);
                    textList.get(k).setScale(0.6f);
                }
            }
        }

        /**
         * Cards forward touches to the same gesture detector as the panel, so a drag starting on a
         * card scrolls the whole list; the event is always consumed.
         */
        @Override
        public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
                float pTouchAreaLocalX, float pTouchAreaLocalY) {
            if (pSceneTouchEvent.isActionDown()) {
                isFling = false;
            }

            // Built lazily by whichever area is touched first; the card and panel versions install
            // equivalent listeners.
            if (AchivementController.this.gestureDetector == null) {
                AchivementController.this.gestureDetector = new GestureDetector(
                        new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public boolean onScroll(MotionEvent e1,
                                    MotionEvent e2, final float distanceX,
                                    final float distanceY) {
                                // Moving entities is handed to the update thread; a positive
                                // distanceY, meaning the finger moved up, moves the cards up.
                                game.runOnUpdateThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (distanceY != 0) {
                                            AchivementController.this.moveScroll(distanceY);
                                        }
                                    }
                                });
                                return true;
                            }

                            @Override
                            public boolean onFling(MotionEvent e1,
                                    MotionEvent e2, float velocityX,
                                    float velocityY) {
                                isFling = true;
                                // Negated so the fling direction uses the same sign convention as
                                // scroll distances.
                                moveFling(-1 * velocityY);
                                return true;
                            }
                        });
            }

            AchivementController.this.gestureDetector.onTouchEvent(
                    pSceneTouchEvent.getMotionEvent());
            return true;
        }

        /**
         * Unacquired cards go grey at 0.4 and show sprite tile 1; acquired ones show tile 0 in
         * full white with a yellow title and cyan lines.
         */
        @Override
        public void update() {
            boolean isAdquired = achivement.isAdquired();
            if (isAdquired == false) {
                imgContainer.setColor(0.4f, 0.4f, 0.4f, 0.4f);
                img.setCurrentTileIndex(1);
                img.setColor(0.4f, 0.4f, 0.4f, 0.4f);
                title.setColor(0.4f, 0.4f, 0.4f, 0.4f);
                for (Text t : textList) {
                    t.setColor(0.4f, 0.4f, 0.4f, 0.4f);
                }
            }
            else {
                imgContainer.setColor(1.0f, 1.0f, 1.0f, 1.0f);
                img.setCurrentTileIndex(0);
                img.setColor(1.0f, 1.0f, 1.0f, 1.0f);
                title.setColor(1.0f, 1.0f, 0.0f, 1.0f);
                for (Text t : textList) {
                    t.setColor(0, 1, 1, 1);
                }
            }
        }
    }

    /**
     * Builds the header: a sprite spanning the display at height title+20, then a black bar
     * holding the title, attached after the sprite so both draw over it.
     */
    private void createBackground() {
        Rectangle auxRound = new Rectangle(0, 0, game
                .getDisplayWidth(), titleAchiv.getHeightScaled() - 20);
        toFreeObjs.add(auxRound);
        auxRound.setColor(0, 0, 0, 0);

        Sprite back = new Sprite(0, 0, game.getDisplayWidth(),
                20 + titleAchiv.getHeightScaled(),
                GameTexturesManager.getDefLibrary().get(217));
        toFreeObjs.add(back);
        this.attachChild(back);

        auxRound.setColor(0, 0, 0, 1);
        this.attachChild(auxRound);
        // The title becomes a child of the bar, so its position is now relative to the bar.
        auxRound.attachChild(titleAchiv);
    }

    /**
     * Only vertex buffers are unloaded; entities stay attached to their parents.
     */
    @Override
    public void free() {
        for (RectangularShape r : toFreeObjs) {
            BufferObjectManager.getActiveInstance().unloadBufferObject(
                    r.getVertexBuffer());
        }
    }

    /**
     * Re-reads each card's acquired state; call it after achievements change so the colors catch
     * up.
     */
    @Override
    public void update() {
        for (Achivement a : achivementList) {
            a.update();
        }
    }

    /**
     * Same gesture handling as the cards, so drags on empty panel space also scroll.
     */
    @Override
    public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
            float pTouchAreaLocalX, float pTouchAreaLocalY) {
        if (pSceneTouchEvent.isActionDown()) {
            isFling = false;
        }

        if (AchivementController.this.gestureDetector == null) {
            AchivementController.this.gestureDetector = new GestureDetector(
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                final float distanceX, final float distanceY) {
                            game.runOnUpdateThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (distanceY != 0) {
                                        AchivementController.this.moveScroll(distanceY);
                                    }
                                }
                            });
                            return true;
                        }

                        @Override
                        public boolean onFling(MotionEvent e1, MotionEvent e2,
                                final float velocityX, final float velocityY) {
                            isFling = true;
                            moveFling(-1 * velocityY);
                            return true;
                        }
                    });
        }

        AchivementController.this.gestureDetector.onTouchEvent(pSceneTouchEvent.getMotionEvent());

        return true;
    }

    /**
     * Moves every card 1 px per step for ceil(|distanceY|) steps, so 2.3 gives 3 steps; it returns
     * false and stops early at a bound, otherwise true.
     */
    private boolean moveScroll(final float distanceY) {
        final int signum = (int) Math.signum(distanceY);
        for (int i = 0; i < Math.abs(distanceY); i++) {
            // Top bound: the first card is back at its rest row just below the header, so
            // scrolling down is refused; integer casts make equality reachable because 1 px steps
            // keep the fraction fixed.
            if (((int) achivementList.getFirst().getY() == (int) (titleAchiv.getHeightScaled() + 10))
                    && (signum == -1)) {
                return false;
            }
            // Bottom bound: the last card's top is one card height plus 40 px above the display
            // bottom, so scrolling up is refused.
            if (((int) achivementList.getLast().getY() == (int) (game.getDisplayHeight() - (achivementList.getLast()
                    .getHeight() + 40)))
                    && (signum == 1)) {
                return false;
            }

            for (Achivement a : achivementList) {
                a.setPosition(a.getX(), a.getY() - signum);
            }
        }
        return true;
    }

    /**
     * With zero velocity no handler is registered; otherwise a handler on the panel scrolls each
     * frame until the speed reaches zero, a bound is hit, or isFling is cleared.
     */
    private void moveFling(final float velocityY) {
        final float signum = Math.signum(velocityY);
        if (signum != 0) {
            IUpdateHandler handler = new IUpdateHandler() {
                // velocity: Pixels/Seconds
                final float initVel = Math.abs(velocityY);
                final float stopVel = 0;
                // Deceleration of 150 px/s²; a 600 px/s fling stops after 4 s, having covered
                // 600*4 - 0.5*150*16 = 1200 px.
                final float accel = -375 * 0.4f;
                float dist = 0;
                float time = 0;

                @Override
                public void onUpdate(float pSecondsElapsed) {
                    // After unregistering, the rest of this call still runs once for the current
                    // frame.
                    if (isFling == false) {
                        AchivementController.this.unregisterUpdateHandler(this);
                    }

                    // Distance covered in this step under uniform deceleration:
                    // integral of v(t) = initVel + accel*t from time to time+dt
                    dist = initVel * pSecondsElapsed + 0.5f * accel
                            * (pSecondsElapsed * ((2 * time) + pSecondsElapsed));
                    time += pSecondsElapsed;

                    // Hitting a scroll bound ends the fling at once.
                    if (dist > 0 && (moveScroll(signum * dist) == false)) {
                        isFling = false;
                        AchivementController.this.unregisterUpdateHandler(this);
                    }

                    // Use kinematic: v = a*t + v0
                    float vel = initVel + accel * time;
                    if (vel <= stopVel) {
                        isFling = false;
                        AchivementController.this.unregisterUpdateHandler(this);
                    }
                }

                @Override
                public void reset() {
                }
            };
            AchivementController.this.registerUpdateHandler(handler);
        }
    }

    /**
     * Slides from X = display width to 0 over 0.4 s and makes every card and the panel touchable.
     */
    public void show() {
        this.setVisible(true);
        IEntityModifier modifier;
        modifier = new MoveXModifier(0.4f, game.getDisplayWidth(), 0);
        modifier.setRemoveWhenFinished(true);
        this.registerEntityModifier(modifier);

        for (Achivement a : achivementList) {
            parentScene.registerTouchArea(a);
        }
        parentScene.registerTouchArea(this);
    }

    /**
     * Touch areas are removed immediately, so no input reaches the panel during the slide out; the
     * start listener stops any fling, and the finish listener hides the panel.
     */
    public void hide() {
        IEntityModifier modifier;
        modifier = new MoveXModifier(0.4f, this.getX(),
                game.getDisplayWidth());
        modifier.setRemoveWhenFinished(true);
        modifier.addModifierListener(new IModifier.IModifierListener<IEntity>() {
            @Override
            public void onModifierStarted(IModifier<IEntity> pModifier,
                    IEntity entity) {
                isFling = false;
            }

            @Override
            public void onModifierFinished(IModifier<IEntity> pModifier,
                    IEntity pItem) {
                AchivementController.this.setVisible(false);
            }
        });
        this.registerEntityModifier(modifier);

        for (Achivement a : achivementList) {
            parentScene.unregisterTouchArea(a);
        }
        parentScene.unregisterTouchArea(this);
    }
}
