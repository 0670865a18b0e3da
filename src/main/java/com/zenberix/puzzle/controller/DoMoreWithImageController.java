/*
 * After a game that was not lost, this builds a touchable banner: an invisible rectangle that
 * holds a tilted icon and a text message, and the text pulses at random intervals. Releasing a
 * touch on the banner opens a single-choice dialog to share the puzzle image or set it as
 * wallpaper; the wallpaper option is gated on GameConfig.GeneralOptions.fullAppBought. Both
 * actions decode the bitmap and do their I/O on a single background executor. The flag
 * alreadyShown keeps a second dialog from opening while one is up, and the dialog's dismiss
 * listener clears it.
 */
package com.zenberix.puzzle.controller;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameFontsManager;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.ILockedItemNotifier;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.gameaware.LevelLoaderGameAware;
import com.zenberix.puzzle.scene.GameScene;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.ease.EaseElasticOut;

public class DoMoreWithImageController implements ILockedItemNotifier {

	private PuzzleGameActivity game;
	/**
	 * A single-thread executor runs the queued share and wallpaper jobs one at a time, in order,
	 * away from the UI thread.
	 */
	private Executor optizerExecutor = Executors.newSingleThreadExecutor();

	public DoMoreWithImageController(PuzzleGameActivity pGame) {
		game = pGame;
	}

	@Override
	public RectangularShape notifyEntityIfUnlocked(final GameScene pScene) {
		if (pScene.isGameLost() == false) {
			// The shared tiled region is deep-copied, so this sprite gets its own region object
			// rather than the library's instance.
			TiledTextureRegion tiled = GameTexturesManager.getDefLibrary()
					.getTiled(GameTexturesManager.ICON_LEVEL_TILED).deepCopy();
			final AnimatedSprite itemImage = new AnimatedSprite(0, 0, 56, 56,
					tiled);
			itemImage.setCurrentTileIndex(0);
			itemImage.setRotation(-45);
			Font font = GameFontsManager.getDefLibrary().get(GameFontsManager.FONT_SCORE_WHITE);
			String message = game.getResources().getString(R.string.domore_message);
			Text msg = new Text(0, 0, font, message);
			// The banner is as wide as the text plus the 56-px icon and is fixed at 56 px high.
			float width = msg.getWidth() + itemImage.getWidth();
			final Rectangle rect = new Rectangle(0, 0, width, 56) {

				// This is set on touch-up and cleared only by the dialog's dismiss listener. While
				// it is set, touches return false and pass through.
				private boolean alreadyShown = false;

				// Invisible touch area; only the attached children are drawn.
				@Override
				protected void doDraw(GL10 pGL, Camera pCamera) {
				}

				@Override
				public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
						float pTouchAreaLocalX, float pTouchAreaLocalY) {
					if (alreadyShown) {
						return false;
					}
					// Only an up event opens the dialog. Down and move events fall through to
					// return true, so they are still consumed.
					if (pSceneTouchEvent.isActionUp()) {
						alreadyShown = true;
						final AlertDialog.Builder builder = new AlertDialog.Builder(game);
						builder.setTitle(game.getResources().getString(R.string.domore_title));
						final CharSequence[] options = { game.getResources().getString(R.string.domore_option0), game.getResources().getString(R.string.domore_option1) };
						// A one-element array lets the anonymous listeners update the choice from
						// inside their callbacks. It starts at 0, which matches the item
						// preselected in the dialog.
						final int[] selectedOption = new int[1];
						selectedOption[0] = 0;
						builder.setSingleChoiceItems(options, selectedOption[0], new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								selectedOption[0] = which;
							}
						});

						builder.setPositiveButton(game.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								EasyTracker et;
								// Option 0 shares the image and option 1 sets the wallpaper; any
								// other value does nothing except dismiss.
								switch(selectedOption[0]) {

									case 0:
										et = game.getEasyTracker();
										if (et != null) {
											et.send(MapBuilder
													.createEvent("FEATURES",     // Event category (required)
													 "button_press",  // Event action (required)
													 "domore_share",  // Event label
													 20L)            // Event value
													.build());
										}
										Toast.makeText(game, game.getResources().getString(R.string.sharing), Toast.LENGTH_LONG).show();
										optizerExecutor.execute(new Runnable() {

											@Override
											public void run() {
												Bitmap bmToShare;
												// The image source is chosen in order: the level
												// loader's image resource; a game ID containing
												// "ext_", decoded as a file; otherwise the game ID
												// parsed as an integer resource ID, which must
												// therefore be numeric.
												if (game.getGameAware() instanceof LevelLoaderGameAware) {
													bmToShare = BitmapFactory.decodeResource(game.getResources(), ((LevelLoaderGameAware)game.getGameAware()).getImageID());
												} else if (game.getGameID().contains("ext_")) {
													// An imported image's game ID is its file path.
													bmToShare = BitmapFactory.decodeFile(game.getGameID());
												} else {
													bmToShare = BitmapFactory.decodeResource(game.getResources(), Integer.valueOf(game.getGameID()));
												}
												// A new MediaStore image row, titled with the app
												// name and typed JPEG, is inserted. The Uri it
												// returns is both where the bitmap is written and
												// what is attached as EXTRA_STREAM.
												ContentValues values = new ContentValues();
												values.put(MediaStore.Images.Media.TITLE, game.getResources().getString(
														R.string.app_name));
												values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
												Uri uri = game.getContentResolver().insert(
														MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
												OutputStream outstream = null;
												try {
													outstream = game.getContentResolver()
															.openOutputStream(uri);
													// The image is written as a JPEG at quality 100, the
													// highest setting.
													bmToShare.compress(
															Bitmap.CompressFormat.JPEG, 100, outstream);
													outstream.close();
												} catch (Exception e) {
													// If writing fails, the stream is closed if it was
													// opened and the job returns early, so no chooser is
													// shown.
													if (outstream != null) {
														try {
															outstream.close();
														} catch (Exception ignored) {
														}
													}
													e.printStackTrace();
													return;
												}
												Intent share = new Intent(Intent.ACTION_SEND);
												share.setType("image/jpeg");
												share.putExtra(Intent.EXTRA_STREAM, uri);
												// The share text is the share_image_text string
												// immediately followed by app_url, with no separator
												// added.
												share.putExtra(
														Intent.EXTRA_TEXT,
														game.getResources().getString(
																R.string.share_image_text)
																+ game.getResources().getString(
																		R.string.app_url));
												// This starts the chooser from the executor thread,
												// after the image has been fully written.
												game.startActivity(Intent.createChooser(share, game.getResources().getString(R.string.domore_option0)));
											}
										});

										break;
									case 1:
										// Without the full app, dialog 35 is shown and the method
										// returns before the dismiss at the end, so this branch
										// dismisses the dialog itself and queues no wallpaper job.
										if (GameConfig.GeneralOptions.fullAppBought == false) {
											game.showDialog(35);
											dialog.dismiss();
											return;
										}
										et = game.getEasyTracker();
										if (et != null) {
											et.send(MapBuilder
													.createEvent("FEATURES",     // Event category (required)
													 "button_press",  // Event action (required)
													 "domore_setwallpaper",  // Event label
													 20L)            // Event value
													.build());
										}
										Toast.makeText(game, game.getResources().getString(R.string.changing_wallpaper), Toast.LENGTH_LONG).show();
										optizerExecutor.execute(new Runnable() {

											@Override
											public void run() {
												// WallpaperManager is taken from the application
												// context, not the activity. Any failure from
												// setBitmap is only printed.
												WallpaperManager wpMng = WallpaperManager.getInstance(game.getApplicationContext());
												Bitmap mBitmap;
												if (game.getGameAware() instanceof LevelLoaderGameAware) {
													mBitmap = BitmapFactory.decodeResource(game.getResources(), ((LevelLoaderGameAware)game.getGameAware()).getImageID());
												} else if (game.getGameID().contains("ext_")) {
													mBitmap = BitmapFactory.decodeFile(game.getGameID());
												} else {
													mBitmap = BitmapFactory.decodeResource(game.getResources(), Integer.valueOf(game.getGameID()));
												}
												try {
													wpMng.setBitmap(mBitmap);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
										break;
									default:
										break;
								}
								// The dialog is dismissed right after the job is queued; the
								// background work carries on without it.
								dialog.dismiss();

							}
						});
						builder.setNegativeButton(game.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								EasyTracker et = game
										.getEasyTracker();
								if (et != null) {
									et.send(MapBuilder
											.createEvent(
													"DIALOGS",
													"button_press",
													"dismiss_domore",
													0L).build());
								}
								dialog.dismiss();
							}
						});
						// The analytics event and the dialog are created on the UI thread,
						// whatever thread delivered the touch.
						game.runOnUiThread(new Runnable() {

							@Override
							public void run() {

								EasyTracker et = game
										.getEasyTracker();
								if (et != null) {
									et.send(MapBuilder
											.createEvent(
													"DIALOGS",
													"dialog_show",
													"domore_show",
													10L).build());
								}
								final AlertDialog dialog = builder.create();
								// Dismissal clears alreadyShown whether the dialog closed through
								// Yes, No or cancellation, so the banner can be tapped again.
								dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										alreadyShown = false;
									}

								});
								dialog.show();

							}
						});
					}
					return true;
				}
			};
			// One pulse scales 1 to 1.1 over 0.5 s, then settles elastically back to 1 over 1.5 s,
			// for 2 s in all. Only deep copies of scaleFun are ever registered.
			final ScaleModifier scale = new ScaleModifier(0.5f, 1f, 1.1f);
			final ScaleModifier scale2 = new ScaleModifier(1.5f, 1.1f, 1f,
					EaseElasticOut.getInstance());
			final SequenceEntityModifier scaleFun = new SequenceEntityModifier(
					scale, scale2);

			scaleFun.setRemoveWhenFinished(true);
			// The first pulse waits a random whole 2 to 6 seconds.
			final int delayTime = MathUtils.random(2, 6);
			final DelayModifier delay = new DelayModifier(delayTime);
			delay.setRemoveWhenFinished(true);
			// The modifiers are registered on the text rather than the rectangle, so only the
			// message pulses and the icon stays still.
			msg.registerEntityModifier(delay);
			final IModifier.IModifierListener<IEntity> delayListener = new IModifier.IModifierListener<IEntity>() {
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier,
						IEntity pItem) {
				}

				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier,
						final IEntity pItem) {
					// Keeping a reference to this listener lets each new delay reuse it, which
					// forms an endless cycle of pulse then wait. Because every later wait is at
					// least 2.5 s and a pulse lasts 2 s, pulses never overlap.
					final IModifier.IModifierListener<IEntity> outerListener = this;
					// The new modifiers are registered through runOnUpdateThread, not directly
					// inside the finishing modifier's callback.
					game.runOnUpdateThread(new Runnable() {

						@Override
						public void run() {
							// Each pulse needs a fresh copy, because scaleFun is marked to be
							// removed when finished. The pulse and the next delay start together.
							pItem.registerEntityModifier((IEntityModifier) scaleFun
									.deepCopy());
							DelayModifier delay = new DelayModifier(
									MathUtils.random(2.5f, 10));
							delay.setRemoveWhenFinished(true);
							pItem.registerEntityModifier(delay);
							delay.addModifierListener(outerListener);
						}
					});
				}
			};
			delay.addModifierListener(delayListener);
			// The text sits to the right of the icon and is centred vertically. For example, text
			// 30 px high gives y = (56 − 30) / 2 = 13.
			msg.setPosition(itemImage.getWidth(),
					(rect.getHeight() - msg.getHeight()) / 2);
			rect.attachChild(msg);
			rect.attachChild(itemImage);
			// Registering the rectangle as a touch area is what lets onAreaTouched fire. The
			// caller receives the rectangle to attach it.
			pScene.registerTouchArea(rect);
			return rect;
		}
		// A lost game gets no banner.
		return null;
	}

	@Override
	public int getPriority() {
		return 0;
	}
}
