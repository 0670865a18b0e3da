/*
 * When the player loses a game driven by LevelLoaderGameAware while difficulty is hard, this shows
 * a dialog offering to switch to medium, unless the user has ticked "never show again". It adds
 * nothing to the scene: the notifier only triggers the dialog. It reads and writes the static
 * GameConfig.UserChangeableOptions fields, and it also writes the saved difficulty on the
 * game-aware object.
 */
package com.zenberix.puzzle.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.ILockedItemNotifier;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.gameaware.LevelLoaderGameAware;
import com.zenberix.puzzle.scene.GameScene;

import org.anddev.andengine.entity.shape.RectangularShape;

public class ChangeDificulty implements ILockedItemNotifier {

	private PuzzleGameActivity game;

	public ChangeDificulty(PuzzleGameActivity pGame) {
		game = pGame;
	}

	@Override
	public RectangularShape notifyEntityIfUnlocked(final GameScene pScene) {
		// The Yes handler later casts getGameAware() to LevelLoaderGameAware, and this check is
		// what makes that cast hold.
		if (!(game.getGameAware() instanceof LevelLoaderGameAware)) {
			return null;
		}
		if (pScene.isGameLost() == true) {
			if (GameConfig.UserChangeableOptions.difficulty == GameConfig.Difficulty.DIFFICULTY_HARD) {
				// The checkbox listener writes this flag on every toggle, so ticking it takes
				// effect even if the user then answers No.
				if (!GameConfig.UserChangeableOptions.neverShowChangeDifficultyAgain) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(
							game);
					builder.setMessage(
							game.getResources().getString(
									R.string.change_dificulty_info))
							.setTitle(
									game.getResources().getString(
											R.string.change_dificulty_title));
					LayoutInflater li = (LayoutInflater) game
							.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
					// The layout is inflated with no parent and becomes the dialog's custom view
					// through setView below.
					View v = li.inflate(R.layout.checker, null);
					final CheckBox neverCheckAgain = (CheckBox) v
							.findViewById(R.id.neverShowAgainCheckBox);
					neverCheckAgain
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									GameConfig.UserChangeableOptions.neverShowChangeDifficultyAgain = isChecked;

								}
							});
					builder.setPositiveButton(game.getResources().getString(
							R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Both the in-memory option and the difficulty saved on the game-aware
							// object are lowered, so they stay in step.
							GameConfig.UserChangeableOptions.difficulty = GameConfig.Difficulty.DIFFICULTY_MEDIUM;
							((LevelLoaderGameAware) game.getGameAware())
									.setSavedDifficulty(GameConfig.Difficulty.DIFFICULTY_MEDIUM);
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(game.getResources().getString(
							R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					builder.setView(v);
					// The dialog is built and shown through runOnUiThread, so this works whatever
					// thread calls notifyEntityIfUnlocked.
					game.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					});
				}
			}
		}

		// Every path returns null, because no entity is contributed to the scene.
		return null;
	}

	@Override
	public int getPriority() {
		return 0;
	}

}
