package com.zenberix.puzzle.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.zenberix.puzzle.component.gallery.ImageGallery.GallerySprite;

import org.anddev.andengine.entity.Entity;
import org.junit.Test;

/** Browse the classic gallery (scroll, fling) and select or deselect an image. */
public class ClassicGalleryTest extends ClassicTest {

	@Test
	public void scrollFlingSelectAndDeselectAnImage() {
		openClassic();

		// A slow drag (the finger rests before lifting) moves the images with it.
		GallerySprite sprite = middleSprite();
		float x0 = onUpdateThread(sprite::getX);
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x0 + 90, 90);
		for (int i = 1; i <= 10; i++) {
			hold(20);
			touch(down, MotionEvent.ACTION_MOVE, x0 + 90 - 20 * i, 90);
		}
		hold(200);
		touch(down, MotionEvent.ACTION_UP, x0 - 110, 90);
		// (A move step can be lost by the sprites when the ring recycles one of them during it.)
		float moved = onUpdateThread(sprite::getX) - x0;
		assertTrue("scrolled with the finger: " + moved, moved < -155 && moved > -230);

		// A quick drag flings: the images run on well past the finger, then drift on that way.
		GallerySprite flung = middleSprite();
		float x1 = onUpdateThread(flung::getX);
		drag(x1 + 90, 90, x1 - 110, 90, 4);
		waitFor("the fling to carry the images on", () -> !flung.hasParent() || flung.getX() < x1 - 400);
		assertEquals(-1f, (Float) get(gallery(), "aniDirection"), 0);

		// Tap an image: it is selected, the general panel goes and the image panel offers a new game only.
		waitFor("the fling to slow down to the drift", () -> {
			GallerySprite any = middleSprite();
			if (any == null) {
				return false;
			}
			float before = onUpdateThread(any::getX);
			run(100);
			return any.hasParent() && Math.abs(onUpdateThread(any::getX) - before) < 15;
		});
		GallerySprite image = middleSprite();
		select(image);
		waitFor("the general panel hidden", () -> !((Entity) get(classic(), "genOptionPanel")).isVisible());
		assertTrue(shown(button("newSelector")));
		assertFalse("no saved game to continue", button("continueSelector").isVisible());
		assertFalse("a shipped image cannot be deleted", button("deleteSelector").isVisible());

		// Tap it again: deselected, the image panel goes and the general panel comes back.
		tap(image);
		waitForGallery();
		waitFor("the image panel hidden", () -> !((Entity) get(classic(), "imgOptionPanel")).isVisible());
		assertNull(get(gallery(), "selectedSprite"));
		assertTrue(shown(button("genNewSelector")) && shown(button("genImportSelector"))
				&& shown(button("genDifficultySelector")));
		assertFalse("no last played game", button("genContinueSelector").isVisible());
	}

	@Test
	public void whileAnImageIsSelectedATouchElsewhereOnlyDeselectsIt() {
		openClassic();
		GallerySprite image = middleSprite();
		select(image);

		// The selected image is shown enlarged on the left; tap the right end of the gallery strip.
		tap(game.getDisplayWidth() - 40, 90);
		waitForGallery();
		assertNull("nothing selected", get(gallery(), "selectedSprite"));
		assertFalse(((Entity) get(classic(), "imgOptionPanel")).isVisible());
	}
}
