/*
 * Lays out level thumbnails as a horizontal strip that the user drags or flings. It snaps the
 * thumbnail nearest the middle into place and enlarges a tapped thumbnail to fill the screen's
 * shorter side. The gallery is a transparent rectangle that widens with each level; each
 * LevelGallerySprite attaches itself, takes its x position from its index in levels, and is
 * registered as a touch area by addLevel. Touch handlers in both classes set the shared touched
 * flag and move the gallery through the bounded setPosition, while onManagedUpdate snaps only when
 * nothing is touched, animating or selected.
 */
package com.zenberix.puzzle.component.gallery;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zenberix.puzzle.activity.PuzzleGameActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.modifier.EntityModifierList;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveByModifier;
import org.anddev.andengine.entity.modifier.MoveYModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;
import org.anddev.andengine.entity.modifier.ScaleAtModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.sprite.BaseSprite;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class LevelGallery extends Rectangle {

    /**
     * Thumbnails in insertion order; a sprite's index here fixes its x position in the strip.
     */
    private List<LevelGallerySprite> levels;
    /**
     * Bounds checked in setPosition; minX also marks the left edge used when snapping and
     * selecting.
     */
    private float maxX;
    private float minX;
    private PuzzleGameActivity game;

    private GestureDetector gestureDetector;
    /**
     * True between a down and an up or cancel on the gallery or any thumbnail; while set,
     * onManagedUpdate does no snapping.
     */
    private boolean touched;

    /**
     * Edge length of an unselected thumbnail, half the shorter display side; e.g. 800x480 gives
     * 240.
     */
    final float size;

    private IOnLevelTouchedListener onLevelTouchedListener;

    public LevelGallery(PuzzleGameActivity game) {
        super(0, 0, 0, 0);
        levels = new ArrayList<LevelGallerySprite>();

        this.game = game;
        size = Math.min(game.getDisplayWidth(), game.getDisplayHeight()) / 2.0f;
        // A thumbnail placed at y = size/2 ends exactly at this height of 1.5 size.
        setHeight(size + size / 2);
        setWidth(game.getDisplayWidth());
        setColor(0, 0, 0, 0);
    }

    @Override
    protected void onManagedUpdate(float pSecondsElapsed) {
        super.onManagedUpdate(pSecondsElapsed);
        // A finger on the strip, a running gallery modifier such as a fling, or a selected
        // thumbnail (checked in the loop) stops snapping.
        if (touched || isAnimating()) return;
        // Snap the level closest to the center of the gallery into place
        float center = game.getDisplayWidth() / 2.0f + minX;
        float minDistance = game.getDisplayWidth();
        for (LevelGallerySprite sprite : levels) {
            if (sprite.isSelected()) {
                return;
            }
            float spritePositionX = sprite.getX() + getX() + sprite.getWidthScaled() / 2;
            float distance = center - spritePositionX;
            // Keeps the signed distance of the nearest thumbnail, so the strip moves toward it
            // from either side.
            if (Math.abs(distance) < Math.abs(minDistance)) {
                minDistance = distance;
            }
        }
        // Moves a fraction of the gap each frame, so the strip eases in: with display 800, minX 0,
        // gallery x -100 and size 240, thumbnail 0's centre is 260, the gap 140, and at 1/60 s the
        // step is about 23 px.
        setPosition(getX() + 10 * minDistance * pSecondsElapsed, getY());
    }

    public LevelGallerySprite addLevel(TextureRegion pTextureRegion) {
        // The cast requires the gallery to be attached to a Scene already; the sprite constructor
        // does the attaching, list insertion and placement.
        Scene scene = (Scene) getParent();
        LevelGallerySprite levelSprite = new LevelGallerySprite(pTextureRegion);
        scene.registerTouchArea(levelSprite);
        return levelSprite;
    }

    public void setBounds(float minX, float maxX) {
        this.minX = minX;
        this.maxX = maxX;
    }

    @Override
    public void setPosition(float pX, float pY) {
        // Rejects the whole move rather than clamping: the left edge must stay left of minX and
        // the right edge right of maxX. Drags, snaps and flings all pass through here.
        if ((pX < minX) && (getWidth() + pX > maxX)) {
            super.setPosition(pX, pY);
        }
    }

    @Override
    public void onAttached() {
        super.onAttached();
        // Registers the whole strip as a touch area so drags that start between thumbnails still
        // scroll.
        if (getParent() instanceof Scene) {
            Scene scene = (Scene) getParent();
            scene.registerTouchArea(this);
        }
    }

    @Override
    public void sortChildren() {
        for (LevelGallerySprite sprite : levels) {
            if (sprite.isSelected()) {
                // Raises the selected thumbnail so its enlarged image draws over its neighbours.
                sprite.setZIndex(1);
            } else {
                sprite.setZIndex(0);
            }
        }
        super.sortChildren();
    }

    @Override
    public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
        boolean handled = true;
        // While a thumbnail is enlarged, every touch on the strip goes to it, so a tap anywhere
        // shrinks it.
        for (LevelGallerySprite sprite : levels) {
            if (sprite.isSelected()) {
                return sprite.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
            }
        }
        if (pSceneTouchEvent.isActionDown()) {
            touched = true;
        }
        if (pSceneTouchEvent.isActionUp() || pSceneTouchEvent.isActionCancel()) {
            touched = false;
        }
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    // distanceX is the previous minus the current x, so subtracting it makes the
                    // strip follow the finger.
                    setPosition(getX() - distanceX, getY());
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    float mult = Math.signum(velocityX);
                    // Moves one fixed step of 0.75 size + 5 in the fling's direction, e.g. 185 px
                    // for size 240, whatever the speed; snapping settles on the nearest thumbnail
                    // once the modifier finishes.
                    float minDistance = (size - size / 4) + 5;
                    float distance = mult * minDistance;
                    IEntityModifier animation = new MoveByModifier(0.3f, distance, 0);
                    animation.setRemoveWhenFinished(true);
                    LevelGallery.this.registerEntityModifier(animation);
                    return super.onFling(e1, e2, velocityX, velocityY);
                }
            });
        }
        gestureDetector.onTouchEvent(pSceneTouchEvent.getMotionEvent());
        return handled;
    }

    public boolean isAnimating() {
        // True only when the gallery's modifier list exists and is non-empty; a reflection failure
        // counts as not animating, so snapping continues.
        boolean animating = true;
        try {
            // Entity keeps its modifier list private, so it is read by reflection
            Field mEntityModifiersField = Entity.class.getDeclaredField("mEntityModifiers");
            mEntityModifiersField.setAccessible(true);
            EntityModifierList mEntityModifiers = (EntityModifierList) mEntityModifiersField.get(this);
            if ((mEntityModifiers == null) || (mEntityModifiers.size() == 0)) {
                animating = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            animating = false;
        }
        return animating;
    }

    public void setOnLevelTouchedListener(IOnLevelTouchedListener onLevelTouchedListener) {
        this.onLevelTouchedListener = onLevelTouchedListener;
    }

    public IOnLevelTouchedListener getOnLevelTouchedListener() {
        return onLevelTouchedListener;
    }

    public class LevelGallerySprite extends Sprite {

        /**
         * Set by a scroll or fling in the current gesture and cleared on the next down, so
         * releasing a drag over a thumbnail does not enlarge it.
         */
        private boolean scrolled;
        private boolean selected;
        /**
         * When false, a tap still notifies the listener but neither enlarges nor shrinks the
         * thumbnail.
         */
        private boolean selectedEnable;
        private GestureDetector gestureDetector;

        public LevelGallerySprite(TextureRegion pTextureRegion) {
            super(0, 0, pTextureRegion);

            // Scaling about the top-left corner keeps getX/getY at that corner, and the two
            // factors stretch any texture to a size by size square.
            setScaleCenter(0, 0);
            setScaleX(size / getWidth());
            setScaleY(size / getHeight());


            LevelGallery.this.attachChild(this);
            LevelGallery.this.setWidth(LevelGallery.this.getWidth() + size + size / 4);


            levels.add(this);
            int index = levels.indexOf(this);
            // This resolves to the sprite's own setPosition, not the bounded gallery one. With
            // size 240, level i sits at x = 240 + 300i, y = 120, and the gallery widens by the same
            // 300 per level.
            setPosition(size + index * (size + size / 4), size / 2);

            selectedEnable = true;

            createBackContainer();
        }

        private void createBackContainer() {
        }

        @Override
        protected void onManagedUpdate(float pSecondsElapsed) {
            super.onManagedUpdate(pSecondsElapsed);
        }

        @Override
        protected void doDraw(GL10 pGL, Camera pCamera) {
            super.doDraw(pGL, pCamera);
        }

        public void select() {
            float cameraSize = Math.min(game.getDisplayHeight(), game.getDisplayWidth());
            // The listener runs on every call, before the scrolled and selectedEnable checks.
            if (onLevelTouchedListener != null) {
                onLevelTouchedListener.onLevelTouched(this);
            }
            if (isSelectedEnable()) {
                if (!scrolled) {
                    // Grows from size to the shorter display side while moving y to minus the
                    // gallery's y, so the top edge meets y = 0 in the gallery's parent; with
                    // 800x480 it goes from 240 to 480 px.
                    IEntityModifier scaleAnimation = new ParallelEntityModifier(new ScaleAtModifier(0.3f, size / getWidth(), cameraSize / getWidth(), size / getHeight(), cameraSize / getHeight(), 0, 0), new MoveYModifier(0.3f, getY(), -LevelGallery.this.getY()));
                    scaleAnimation.setRemoveWhenFinished(true);
                    registerEntityModifier(scaleAnimation);

                    // Distance that brings the thumbnail's left edge, in scene coordinates, to
                    // minX; the gallery, not the sprite, is moved.
                    float difX = (minX - convertLocalToSceneCoordinates(0, 0)[0]);
                    IEntityModifier moveTransform = new MoveByModifier(0.3f, difX, 0);
                    moveTransform.setRemoveWhenFinished(true);
                    LevelGallery.this.registerEntityModifier(moveTransform);
                    // Set at once, not when the animation ends, so snapping stops immediately.
                    selected = true;
                }
            }
            game.runOnUpdateThread(new Runnable() {
                @Override
                public void run() {
                    LevelGallery.this.sortChildren();
                }
            });
        }

        @Override
        public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
            if (!isVisible()) {
                return false;
            }
            boolean handled = true;
            if (pSceneTouchEvent.isActionDown()) {
                scrolled = false;
            }
            if (gestureDetector == null) {
                gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        // Drags that start on a thumbnail move the whole gallery, through its
                        // bounded setPosition.
                        LevelGallery.this.setPosition(LevelGallery.this.getX() - distanceX, LevelGallery.this.getY());
                        scrolled = true;
                        return super.onScroll(e1, e2, distanceX, distanceY);
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        scrolled = true;
                        float mult = Math.signum(velocityX);
                        float minDistance = (size - size / 4) + 5;
                        float distance = mult * minDistance;
                        IEntityModifier animation = new MoveByModifier(0.3f, distance, 0);
                        animation.setRemoveWhenFinished(true);
                        LevelGallery.this.registerEntityModifier(animation);
                        return super.onFling(e1, e2, velocityX, velocityY);
                    }
                });
            }
            gestureDetector.onTouchEvent(pSceneTouchEvent.getMotionEvent());

            if (pSceneTouchEvent.isActionDown()) {
                touched = true;
            }
            if (pSceneTouchEvent.isActionUp() || pSceneTouchEvent.isActionCancel()) {
                touched = false;
            }

            float cameraSize = Math.min(game.getDisplayHeight(), game.getDisplayWidth());

            // On release, an unselected thumbnail either forwards to the enlarged one, which then
            // shrinks, or selects itself; an enlarged one shrinks back.
            if (pSceneTouchEvent.isActionUp()) {
                if (!isSelected()) {
                    for (LevelGallerySprite sprite : levels) {
                        if (sprite.isSelected()) {
                            return sprite.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
                        }
                    }
                    select();
                } else if (isSelectedEnable()) {
                    // Reverses the select animation: scale back to size and y back to size/2, the
                    // resting row; the gallery's x is left for snapping to correct.
                    IEntityModifier scaleAnimation = new ParallelEntityModifier(new ScaleAtModifier(0.3f, cameraSize / getWidth(), size / getWidth(), cameraSize / getHeight(), size / getHeight(), 0, 0), new MoveYModifier(0.3f, getY(), size / 2));
                    scaleAnimation.setRemoveWhenFinished(true);
                    registerEntityModifier(scaleAnimation);

                    // Clearing this lets onManagedUpdate resume snapping; z order is not re-sorted
                    // here, so the sprite keeps z-index 1 until the next sortChildren.
                    selected = false;
                }
            }
            return handled;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelectedEnable(boolean enable) {
            this.selectedEnable = enable;
        }

        public boolean isSelectedEnable() {
            return selectedEnable;
        }
    }

    /**
     * Callback given the tapped thumbnail whenever select runs.
     */
    public interface IOnLevelTouchedListener {
        public void onLevelTouched(BaseSprite pLevelSprite);
    }
}
