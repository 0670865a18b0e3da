/*
 * Drives the classic gallery's import. Tapping import must start the device gallery's picker, and
 * the test answers it with PNG bytes served through a registered content URI. An imported 1600x600
 * image is then followed as it is scaled, written as an ext_ JPEG under PuzzleImages on external
 * storage and added to the playable list. Its game is saved and held at the full-game purchase
 * dialog. Turning that dialog down returns to the gallery, where the image can be deleted. A
 * cancelled pick or bytes that are not an image must leave the gallery, the folder and the games
 * table unchanged.
 */
package com.zenberix.puzzle.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.component.gallery.ImageGallery.GallerySprite;
import com.zenberix.puzzle.nature.activity.PuzzleNatureGameActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 19 and 18: import an image from the device gallery (stops at the buy dialog), delete an imported image. */
public class ClassicImportTest extends ClassicTest {

	private final File folder = new File(Environment.getExternalStorageDirectory(), "PuzzleImages");

	/** Taps import and answers the picker with the given bytes as the picked image's content. */
	private void pick(byte[] content, int result) {
		tap(button("genImportSelector"));
		answerPicker(game, content, result);
	}

	/** Answers the device gallery's picker that the import started with the given bytes as the picked image. */
	public static void answerPicker(Activity game, byte[] content, int result) {
		// This consumes the activity start recorded for the import tap, so each pick needs its own
		// tap, and the result is null if no picker was started.
		ShadowActivity.IntentForResult picker = shadowOf(game).getNextStartedActivityForResult();
		assertNotNull("the picker is started", picker);
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.intent.getData());
		assertEquals(PuzzleNatureGameActivity.REQUEST_GALLERY, picker.requestCode);
		// The URI is made distinct by the content's length, so picks with different byte counts
		// never share a registered stream.
		Uri uri = Uri.parse("content://media/external/images/media/" + content.length);
		shadowOf(game.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
		// The answer is delivered with the picker's own request code, so the activity's result
		// handling sees it as a gallery pick.
		shadowOf(game).receiveResult(picker.intent, result, new Intent().setData(uri));
	}

	public static byte[] image(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A single solid colour is enough, because only the size and whether the bytes decode
		// matter.
		bitmap.eraseColor(Color.rgb(40, 120, 200));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Imports a 1600x600 image; its game starts and stops at the buy dialog. Gives the dialog. */
	private Dialog importImage() {
		openClassic();
		// 1600x600 scaled to fit 800x600 uses the width's factor of 0.5 and gives 800x300, the
		// size asserted below.
		pick(image(1600, 600), Activity.RESULT_OK);
		waitFor("the imported image's game", () -> game.isGaming() && GameContext.pieces != null
				&& !GameContext.pieces.isEmpty());
		waitFor("the buy dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void importedImageIsScaledSavedAddedAndPlayedUpToTheBuyDialog() {
		Dialog buy = importImage();

		String id = game.getGameID();
		File file = new File(id);
		assertEquals(folder.getAbsolutePath(), file.getParent());
		assertTrue(id, file.getName().startsWith("ext_") && file.getName().endsWith(".jpeg") && file.exists());
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only the saved file's width and height are read into
		// outWidth and outHeight, without pixels.
		BitmapFactory.decodeFile(id, size);
		assertEquals("scaled to fit 800x600", 800, size.outWidth);
		assertEquals(300, size.outHeight);
		assertTrue("added to the gallery", GameContext.classicPlayableList.contains(id));
		// Every piece of the running game has its row saved under the image's path.
		assertEquals(GameContext.pieces.size(), savedPieces(id));

		assertEquals(game.getString(R.string.text_get_fullgame), shadowOf(buy).getTitle());
		run(500);
		// Half a second later the game is still not playable while the dialog is open.
		assertFalse("the purchase check holds the game", game.isTotallyLoaded());
	}

	@Test
	public void deleteAnImportedImage() {
		Dialog buy = importImage();
		String id = game.getGameID();
		buy.cancel(); // the player turns the offer down: back to the gallery, the game saved
		waitForGallery();

		select(scrollTo(id));
		assertTrue("its saved game can be continued", shown(button("continueSelector")));
		assertTrue("an imported image can be deleted", shown(button("deleteSelector")));
		// The sprite is kept so that, after deleting, the test can check it was taken off the
		// gallery.
		GallerySprite sprite = get(gallery(), "selectedSprite");
		tap(button("deleteSelector"));

		// Deleting removes the JPEG, its games row, its place in the playable list and its sprite,
		// and the wait ends only when all four have happened.
		waitFor("the image deleted", () -> !new File(id).exists() && !game.getDbAdapter().gameExists(id)
				&& !GameContext.classicPlayableList.contains(id) && !sprite.hasParent());
		// Its piece rows are gone with the game.
		assertEquals(0, savedPieces(id));
		waitForGallery();
		// Every sprite is checked, since the gallery reuses sprites and the image could come back
		// on another one.
		for (Object o : gallery().getSprites()) {
			assertFalse("gone from the gallery", id.equals(resource((GallerySprite) o)));
		}
	}

	@Test
	public void aCancelledOrUnreadablePickLeavesTheGalleryAsItWas() {
		openClassic();
		// This count is the baseline that no pick in this test may change.
		int images = GameContext.classicPlayableList.size();

		// A cancelled pick is still answered with content, so only the result code decides.
		pick(image(40, 30), Activity.RESULT_CANCELED);
		run(1000);
		assertTrue(game.isOnClassicModeScene());

		// Not an image: the loading screen shows, then the gallery comes back.
		pick("not an image".getBytes(), Activity.RESULT_OK);
		// Either condition ends the wait, because the loading screen may already be gone when the
		// gallery starts moving back.
		waitFor("the loading screen or the gallery coming back", () -> game.isLoading() || gallery().isAnimating());
		waitForGallery();
		assertEquals(images, GameContext.classicPlayableList.size());
		String[] files = folder.list();
		assertTrue("nothing saved", files == null || files.length == 0);
		// No game row was written for the failed import.
		assertEquals(0, count("select count(*) from games"));
	}
}
