/*
 * Builds the nature game's menu backdrop: a screen-filling background sprite carrying a sky with
 * drifting clouds, animated water and a two-line title, plus a MenuOptionsScene that receives key
 * presses and is hung beneath whatever child scene is set. The constructor's order matters: the
 * background comes first because water, sky and titles are attached to it, and both child lists
 * are sorted by z before the titles are added. The background's custom draw pass relies on that
 * order. While the game is loading or not ready, only the child scene is updated. Touches are
 * mirrored through the camera centre when the camera is rotated.
 */
package com.zenberix.puzzle.nature.scene;

import android.view.KeyEvent;

import com.zenberix.aeexp.modifier.VelocityMoveXModifier;
import com.zenberix.aeexp.utils.IUpdatableObject;
import com.zenberix.puzzle.GameFontsManager;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.nature.NatureTexturesManager;
import com.zenberix.puzzle.nature.activity.PuzzleNatureGameActivity;
import com.zenberix.puzzle.scene.PuzzleGameScene;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.LoopEntityModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.util.FastFloatBuffer;
import org.anddev.andengine.opengl.vertex.RectangleVertexBuffer;

/**
 * Creates the background and the menu for the nature game.
 * 
 */
public class BgMenuScene extends PuzzleGameScene implements IUpdatableObject {

	/**
	 * Background sprite
	 */
	private Sprite bgMenu;
	/**
	 * Manages the options for the user
	 */
	private MenuOptionsScene menuOptionsScene;
	/**
	 * If the title is currently shown
	 */
	private boolean titleShown = true;
	/**
	 * Font for the title
	 */
	private Font fontTitle = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_TITLE);

	/**
	 * Public constructor
	 */
	public BgMenuScene(PuzzleNatureGameActivity game) {
		super(game);
		createBgMenu();
		createWater();
		createSky();
		sortChildren();
		// Orders the background's children by z index so sky (-20), water (-5) and waves (-4) come
		// in that order; the titles created next keep the default z and are appended after them.
		bgMenu.sortChildren();
		// Titles must come after createBgMenu, because their placement converts screen coordinates
		// through the background's final scale and position.
		createTitle();
		menuOptionsScene = new MenuOptionsScene(game);
	}

	@Override
	protected void onManagedUpdate(float pSecondsElapsed) {
		// Outside this state the scene's own entities, clouds and waves included, stop advancing;
		// only the child scene keeps updating, so menus layered on it still animate.
		if (!game.isLoading() && game.isReadyToStart()) {
			super.onManagedUpdate(pSecondsElapsed);
		} else {
			if (getChildScene() != null)
				getChildScene().onUpdate(pSecondsElapsed);
		}
	}

	/**
	 * Propagate to the menuOptions scene the key pressed
	 */
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Returns false when no options scene exists, so the key is reported as unhandled.
		if (menuOptionsScene != null) {
			return menuOptionsScene.onKeyDown(keyCode, event);
		}
		return false;
	}

	@Override
	public void setChildScene(Scene pChildScene, boolean pModalDraw, boolean pModalUpdate, boolean pModalTouch) {
		super.setChildScene(pChildScene, pModalDraw, pModalUpdate, pModalTouch);
		// Puts menuOptionsScene beneath the new child so the options stay layered on whichever
		// scene is shown; pChildScene must be non-null since it is dereferenced here.
		pChildScene.setChildScene(menuOptionsScene);
	}

	@Override
	public boolean onSceneTouchEvent(TouchEvent pSceneTouchEvent) {
		float newX = pSceneTouchEvent.getX();
		float newY = pSceneTouchEvent.getY();
		// Any non-zero rotation is handled as a mirror: each coordinate is reflected through the
		// camera centre, e.g. with centre X 400 a touch at X 100 becomes 700.
		if (game.getEngine().getCamera().getRotation() != 0) {
			// invert rotation
			newX = game.getEngine().getCamera().getCenterX() * 2 - newX;
			newY = game.getEngine().getCamera().getCenterY() * 2 - newY;
			pSceneTouchEvent.set(newX, newY);
		}
		return super.onSceneTouchEvent(pSceneTouchEvent);
	}

	/**
	 * Creates the title as game name
	 */
	private void createTitle() {
		// Maps the display's bottom-right corner into the background's local space, so the titles
		// can be placed relative to the visible screen.
		float[] pos = bgMenu.convertSceneToLocalCoordinates(game.getDisplayWidth(), game
				.getDisplayHeight()).clone();

		Text title1 = new Text(0, 0, fontTitle, game.getResources().getString(
				R.string.title1));
		// Places the main title 20 units in from that corner on both axes.
		title1.setPosition(pos[0] - title1.getWidth() - 20, pos[1]
				- title1.getHeight() - 20);
		bgMenu.attachChild(title1);

		Text title2 = new Text(0, 0, fontTitle, game.getResources().getString(
				R.string.title2));
		// With the scale centre on the top edge, shrinking to 0.4 keeps the top Y fixed, so
		// subtracting the scaled height makes the subtitle's bottom touch the main title's top.
		title2.setScaleCenterY(0);
		title2.setScale(0.4f);
		// X uses the unscaled widths to centre the subtitle over the main title.
		title2.setPosition(title1.getX() + (title1.getWidth() - title2.getWidth()) / 2,
				title1.getY() - title2.getHeightScaled());
		bgMenu.attachChild(title2);
	}

	/**
	 * Creates the background and panel where the menu will be attached
	 */
	private void createBgMenu() {
		RectangleVertexBuffer vertexBuffer = new RectangleVertexBuffer(
				GL11.GL_STATIC_DRAW, true) {
			public synchronized void update(final float pWidth, final float pHeight) {

				// The quad spans Y from 132 to pHeight instead of from 0; since the sprite's
				// height is the texture height plus 132, the texture keeps its own height and
				// fills the lower part of the sprite's bounds.
				final int x1 = Float.floatToRawIntBits(0);
				final int y1 = Float
						.floatToRawIntBits(132);
				final int x2 = Float.floatToRawIntBits(pWidth);
				final int y2 = Float.floatToRawIntBits(pHeight);

				final int[] bufferData = this.mBufferData;
				// Vertices go in as raw float bits in triangle-strip order: top-left, bottom-left,
				// top-right, bottom-right.
				bufferData[0] = x1;
				bufferData[1] = y1;
				bufferData[2] = x1;
				bufferData[3] = y2;
				bufferData[4] = x2;
				bufferData[5] = y1;
				bufferData[6] = x2;
				bufferData[7] = y2;

				final FastFloatBuffer buffer = this.getFloatBuffer();
				buffer.position(0);
				buffer.put(bufferData);
				buffer.position(0);

				// Flags the buffer so the rewritten vertices are uploaded to the hardware buffer.
				super.setHardwareBufferNeedsUpdate();
			}
		};

		bgMenu = new Sprite(
				0,
				0,
				NatureTexturesManager.getDefLibrary().get(NatureTexturesManager.MENU_BG).getWidth(),
				NatureTexturesManager.getDefLibrary().get(NatureTexturesManager.MENU_BG).getHeight() + 132,
				NatureTexturesManager.getDefLibrary().get(NatureTexturesManager.MENU_BG), vertexBuffer) {
			{
				// cause the buffer to be uploaded with the correct parameters
				updateVertexBuffer();
			}

			@SuppressWarnings("null")
			private void drawBackChildren(GL10 pGL, Camera pCamera) {
				final ArrayList<IEntity> children = this.mChildren;
				final int childCount = children.size();

				for (int i = 0; i < childCount; i++) {
					if (children.get(i).getZIndex() < 0)
						children.get(i).onDraw(pGL, pCamera);
				}
			}

			@Override
			protected void doDraw(GL10 pGL, Camera pCamera) {
				drawBackChildren(pGL, pCamera);
				super.doDraw(pGL, pCamera);
			}

			@SuppressWarnings("null")
			@Override
			public void onManagedDrawChildren(GL10 pGL, Camera pCamera) {
				final ArrayList<IEntity> children = this.mChildren;
				final int childCount = children.size();

				for (int i = 0; i < childCount; i++) {
					if (children.get(i).getZIndex() >= 0)
						children.get(i).onDraw(pGL, pCamera);
				}
			}
		};
		bgMenu.setUserData(new Integer(R.string.bg_menu));
		// scale the background to fill screen
		float scale = game.getDisplayHeight() / bgMenu.getHeight();
		if (bgMenu.getWidth() * scale < game.getDisplayWidth()) {
			scale = game.getDisplayWidth() / bgMenu.getWidth();
		}
		bgMenu.setScale(scale);
		// Centres the unscaled rectangle on the display.
		bgMenu.setPosition((game.getDisplayWidth() - bgMenu.getWidth()) / 2,
				(game.getDisplayHeight() - bgMenu.getHeight()) / 2);

		toFreeObjs.add(bgMenu);
		attachChild(bgMenu);
	}

	/**
	 * Creates the background water
	 */
	private void createWater() {
		Sprite water = new Sprite(303, 409, NatureTexturesManager.getDefLibrary().get(
				201));
		// Both z values are negative, so water and waves are drawn in the back pass behind the
		// background texture, with the waves (-4) over the water (-5).
		water.setZIndex(-5);
		AnimatedSprite waves = new AnimatedSprite(303, 409, NatureTexturesManager
				.getDefLibrary().getTiled(NatureTexturesManager.MENU_WAVES));
		waves.setZIndex(-4);
		// Advances the wave frames every 150 milliseconds.
		waves.animate(150);
		bgMenu.attachChild(water);
		bgMenu.attachChild(waves);
	}

	/**
	 * Creates the background sky with some animated clouds in it
	 */
	private void createSky() {
		Sprite sky = new Sprite(0, 0, NatureTexturesManager.getDefLibrary().get(NatureTexturesManager.MENU_SKY));
		sky.setPosition(0, 0);
		// Lowest z of all background children, so the sky is drawn before everything else.
		sky.setZIndex(-20);
		toFreeObjs.add(sky);
		bgMenu.attachChild(sky);

		// 2 clouds
		Sprite cloud1 = new Sprite(0, 40, NatureTexturesManager.getDefLibrary().get(
				203));
		cloud1.setPosition(sky.getWidth() / 2, cloud1.getY());
		toFreeObjs.add(cloud1);
		float velocity = 10;
		// cloud1 starts at the sky's middle and makes one pass to just beyond the right edge, then
		// loops forever from fully off the left edge to fully off the right; the clouds move in
		// the sky's local space.
		IEntityModifier move = new SequenceEntityModifier(new VelocityMoveXModifier(
				velocity, sky.getWidth() / 2, sky.getWidth() + cloud1.getWidth()), new LoopEntityModifier(
				new VelocityMoveXModifier(velocity, -cloud1.getWidth(), sky.getWidth()
						+ cloud1.getWidth())));
		cloud1.registerEntityModifier(move);

		Sprite cloud2 = new Sprite(0, 40, NatureTexturesManager.getDefLibrary().get(
				203));
		cloud2.setPosition(-cloud2.getWidth(), cloud2.getY());
		toFreeObjs.add(cloud2);
		// cloud2 starts fully off the left edge and loops over the same span with no opening pass,
		// keeping it apart from cloud1.
		IEntityModifier move1 = new SequenceEntityModifier(new LoopEntityModifier(
				new VelocityMoveXModifier(velocity, -cloud2.getWidth(), sky.getWidth()
						+ cloud2.getWidth())));
		cloud2.registerEntityModifier(move1);

		// 2 cloud far away (slower)
		velocity /= 1.5;

		Sprite cloud3 = new Sprite(0, 120, NatureTexturesManager.getDefLibrary().get(
				204));
		cloud3.setPosition(sky.getWidth() / 2, cloud3.getY());
		toFreeObjs.add(cloud3);
		IEntityModifier move2 = new SequenceEntityModifier(new VelocityMoveXModifier(
				velocity, sky.getWidth() / 2, sky.getWidth() + cloud3.getWidth()),
				new LoopEntityModifier(new VelocityMoveXModifier(velocity, -cloud3
						.getWidth(), sky.getWidth() + cloud3.getWidth())));
		cloud3.registerEntityModifier(move2);

		Sprite cloud4 = new Sprite(0, 120, NatureTexturesManager.getDefLibrary().get(
				205));
		toFreeObjs.add(cloud4);
		cloud4.setPosition(-cloud3.getWidth(), cloud4.getY());
		IEntityModifier move3 = new SequenceEntityModifier(new LoopEntityModifier(
				new VelocityMoveXModifier(velocity, -cloud3.getWidth(), sky.getWidth()
						+ cloud3.getWidth())));
		cloud4.registerEntityModifier(move3);

		// far clouds first, so the nearer ones are drawn over them
		sky.attachChild(cloud3);
		sky.attachChild(cloud4);
		sky.attachChild(cloud1);
		sky.attachChild(cloud2);
	}

	/**
	 * @return the menuOptionsScene
	 */
	public MenuOptionsScene getMenuOptionsScene() {
		return menuOptionsScene;
	}

	/**
	 * Marks the menu title as hidden
	 */
	public void hideTitle() {
		// Only clears the flag; it is showTitle that acts on the options scene.
		if (titleShown)
			titleShown = false;
	}

	/**
	 * Shows the menu title
	 */
	public void showTitle() {
		// The options scene is shown again only when the title was marked hidden, so repeated
		// calls do nothing.
		if (!titleShown) {
			titleShown = true;
			menuOptionsScene.show();
		}
	}

	@Override
	public void update() {
	}

	@Override
	public void free() {
		// Options resources are freed before the children are detached and the base free runs.
		if (menuOptionsScene != null) {
			menuOptionsScene.freeResources();
		}
		detachChildren();
		super.free();
	}
	
	/**
	 * Unloads the menu resources
	 */
	public void unloadResources() {
		NatureTexturesManager.getDefInstance().unloadMenuResources();
	}
	
	/**
	 * Loads the needed resources to show the menu
	 */
	public void loadResources() {
		NatureTexturesManager.getDefInstance().loadMenuResources();
	}
	
	/**
	 * @param mainMenuListener the mainMenuListener to set
	 */
	public void setMainMenuListener(MenuOptionsScene.IMainMenuListener mainMenuListener) {
		// Delegates to menuOptionsScene, which the constructor always creates, so this needs no
		// null check.
		menuOptionsScene.setMainMenuListener(mainMenuListener);
	}
	
	/**
	 * @return the mainMenuListener
	 */
	public MenuOptionsScene.IMainMenuListener getMainMenuListener() {
		return this.menuOptionsScene.getMainMenuListener();
	}

}
