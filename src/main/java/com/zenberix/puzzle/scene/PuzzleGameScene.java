/*
 * Base scene for the game that keeps the activity reference and a list of shapes whose GPU
 * resources subclasses register for release.
 */
package com.zenberix.puzzle.scene;

import com.zenberix.aeexp.utils.IToFreeObject;
import com.zenberix.puzzle.activity.PuzzleGameActivity;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;

/**
 * Common methods for all Scenes on this game.
 *
 */
public class PuzzleGameScene extends Scene implements IToFreeObject {

    public PuzzleGameActivity game;
    protected List<RectangularShape> toFreeObjs = new ArrayList<RectangularShape>();

    /**
     * Set Base Scene properties
     */
    public PuzzleGameScene(PuzzleGameActivity game) {
        this.game = game;
    }

    @Override
    public void free() {
        // Shapes that manage their own resources free themselves; any other shape only has its
        // vertex buffer unloaded, and the list is neither cleared nor detached here.
        for(RectangularShape object: toFreeObjs) {
            if(object instanceof IToFreeObject) {
                ((IToFreeObject) object).free();
            } else {
                BufferObjectManager.getActiveInstance().unloadBufferObject(object.getVertexBuffer());
            }
        }
    }
}
