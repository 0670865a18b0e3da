/*
 * Runs the nature puzzle game's Android activity: it drives AndEngine menu scenes that are hosted
 * as children of one background scene, starts puzzle games from the classic, minigame and
 * puzzleland modes, and handles in-app billing, music crossfades, dialogs and key input. Every
 * menu change goes through setGameMenuScene, which records the MenuState that later decides where
 * the back, next and load-failure paths return. A game starts along this path: mode listener,
 * loading scene, startLoadingSceneForGame, a background thread, startGameScene, then a fade into
 * the game scene. Shared state lives in static GameContext and GameConfig fields and in the
 * inherited gameID, gameAware and restoredGame fields, which each listener sets before loading
 * begins.
 */
package com.zenberix.puzzle.nature.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.zenberix.aeexp.utils.IUpdatableObject;
import com.zenberix.puzzle.BillingManager;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameConfig.Difficulty;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameFontsManager;
import com.zenberix.puzzle.GameSoundsManager;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.controller.BuyPowerController;
import com.zenberix.puzzle.controller.ChangeDificulty;
import com.zenberix.puzzle.controller.DoMoreWithImageController;
import com.zenberix.puzzle.controller.achivement.AchivementController;
import com.zenberix.puzzle.gameaware.LevelLoaderGameAware;
import com.zenberix.puzzle.gameaware.campaign.Campaign2GameAware;
import com.zenberix.puzzle.gameaware.campaign.MiniGame2GameAware;
import com.zenberix.puzzle.gameaware.campaign.MiniGameGameAware;
import com.zenberix.puzzle.gameaware.campaign.SimpleCampaignGameAware;
import com.zenberix.puzzle.gameaware.classic.Classic2GameAware;
import com.zenberix.puzzle.nature.NatureTexturesManager;
import com.zenberix.puzzle.nature.scene.BgMenuScene;
import com.zenberix.puzzle.nature.scene.ClassicModeScene;
import com.zenberix.puzzle.nature.scene.ClassicModeScene.IClassicModeOptionsListener;
import com.zenberix.puzzle.nature.scene.LoadScene;
import com.zenberix.puzzle.nature.scene.MainMenuScene;
import com.zenberix.puzzle.nature.scene.MenuLoadingScene;
import com.zenberix.puzzle.nature.scene.MenuOptionsScene;
import com.zenberix.puzzle.nature.scene.MenuOptionsScene.IMainMenuListener;
import com.zenberix.puzzle.nature.scene.MinigameModeScene;
import com.zenberix.puzzle.nature.scene.MinigameModeScene.IMinigameModeOptionsListener;
import com.zenberix.puzzle.nature.scene.PuzzleLandModeScene;
import com.zenberix.puzzle.nature.scene.PuzzleLandModeScene.IPuzzlelandModeOptionsListener;
import com.zenberix.puzzle.piece.Piece;
import com.zenberix.puzzle.scene.GameScene;
import com.zenberix.puzzle.scene.GameScene.IFinalSceneListener;
import com.zenberix.puzzle.scene.IGameMenuScene;
import com.zenberix.utils.User;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.anddev.andengine.audio.music.Music;
import org.anddev.andengine.audio.music.MusicFactory;
import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier.IEntityModifierListener;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.IModifier.IModifierListener;

public class PuzzleNatureGameActivity extends PuzzleGameActivity {

	/**
	 * Ceiling for in-game track volume. Crossfades move game tracks between 0 and this value, menu
	 * music moves between 0 and 1, and final music plays at 1.
	 */
	private static final float GAME_VOLUME = 0.2f;
	/**
	 * Overlay text that onSetContentView adds to the frame layout. It is shown when the engine
	 * pauses and hidden again after the engine resumes.
	 */
	private TextView loadingText;

	/**
	 * Dialog ids handled in onCreateDialog; any other id goes to the superclass.
	 * DIALOG_BUY_NOTBACK differs from DIALOG_BUY only in that dismissing it never takes the
	 * back-to-menu path.
	 */
	public static final int DIALOG_EXIT = 32;
	public static final int DIALOG_RATE = 33;
	public static final int DIALOG_BUY = 34;
	public static final int DIALOG_BUY_NOTBACK = 35;
	/**
	 * Request code for the gallery pick that the classic import button starts; onActivityResult
	 * checks it.
	 */
	public static final int REQUEST_GALLERY = 64;

	private MainMenuScene mainMenuScene;
	private ClassicModeScene classicModeScene;
	public MinigameModeScene minigameModeScene;
	public PuzzleLandModeScene puzzlelandModeScene;
	private LoadScene loadingScene;
	private BgMenuScene bgMenuScene;
	/**
	 * The most recent background loader. Each menu or game load reassigns it, and startGameScene
	 * reassigns it again for the piece animation.
	 */
	private Thread loadingThread;
	/**
	 * Wall-clock start of the latest game load. startGameScene uses it to keep the loading scene
	 * up for at least 12 seconds when ads are enabled.
	 */
	private long loadingStart;
	/**
	 * While this is true, onKeyDown consumes every key without acting on it. It is set during
	 * texture reloads and cleared afterwards by a runnable on the update thread.
	 */
	private boolean loadingTextures;

	public Music menuMusic;
	private Music gameMusic1;
	private Music gameMusic2;
	public Music gameMusic;
	public Music finalMusic;
	public Music achivementMusic;

	final AchivementController achivementsInstance = AchivementController.getDefInstance();
	

	/**
	 * Bound billing service. It is set when the connection comes up and cleared on disconnect, and
	 * billingMgr is built from it.
	 */
	private IInAppBillingService mService;
	/**
	 * Connection that onCreate passes to bindService when billing is enabled; onDestroy unbinds
	 * it.
	 */
	private ServiceConnection mServiceConn =  new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name,
				IBinder service) {
			// BillingManager is created only here, so billingMgr stays null until the service
			// connects. The buy dialog disables its button in that case.
			mService = IInAppBillingService.Stub.asInterface(service);
			billingMgr = new BillingManager(PuzzleNatureGameActivity.this, mService
					, new BillingManager.IPurchaseDataListener() {

						@Override
						public void onPurchaseDataUpdated(BillingManager billingMng) {
							// Grants the purchase reward only on the change to bought. If the flag
							// was already set, the else branch just copies the current purchase
							// state.
							if (billingMng.isFullAppPurchase() && !GameConfig.GeneralOptions.fullAppBought ) {
								EasyTracker easyTracker = getEasyTracker();
								if(easyTracker != null) {
									easyTracker.send(MapBuilder
											.createEvent("PURCHASE",
													"done", 
													"full_app", 
													1220L
													).build());
								}
								GameConfig.GeneralOptions.fullAppBought = billingMng.isFullAppPurchase();
								// The "option_ads" level record is a persistent marker that the
								// full-app reward was granted. onPurchaseDataRetreived checks it
								// so the reward is not granted twice.
								dbAdapter.setLevelDone("option_ads", "");
								GameConfig.UserChangeableOptions.adsEnable = false;
								GameConfig.save(PuzzleNatureGameActivity.this);
								hideAds();
								// Adds 1500 to the current user's money and replaces
								// GameContext.currentUser with the returned record. A current user
								// must already be loaded.
								GameContext.currentUser=getDbAdapter().updateUserMoney(GameContext.currentUser.getUserName(), GameContext.currentUser.getMoney()+1500);

								// Refreshes what is on screen: the engine's top scene, then its
								// child scene if one exists, then the power-up controller when
								// that child is a game scene.
								Scene scene = getEngine().getScene();
								if (scene !=null) {
									if (scene instanceof IUpdatableObject) {
										((IUpdatableObject) scene).update();
									}
									if (scene.hasChildScene()) {
										scene = scene.getChildScene();
										if (scene instanceof IUpdatableObject) {
											((IUpdatableObject) scene).update();
										}
										if (scene instanceof GameScene) {
											BuyPowerController.getDefaultInstance().update();
										}
									}
								}
							}   else {
								GameConfig.GeneralOptions.fullAppBought = billingMng.isFullAppPurchase();
							}

						}

						@Override
						public void onPurchaseDataRetreived(BillingManager billingMng) {
							GameConfig.GeneralOptions.fullAppBought = billingMng.isFullAppPurchase();

							// Grants the reward once on retrieved purchase data. Here the
							// "option_ads" marker decides, not the previous value of the flag.
							if (GameConfig.GeneralOptions.fullAppBought  && !dbAdapter.isLevelDone("option_ads")) {

								EasyTracker easyTracker = getEasyTracker();
								if(easyTracker != null) {
									easyTracker.send(MapBuilder
											.createEvent("PURCHASE",
													"done", 
													"full_app", 
													1220L
													).build());
								}


								dbAdapter.setLevelDone("option_ads", "");
								GameConfig.UserChangeableOptions.adsEnable = false;
								GameConfig.save(PuzzleNatureGameActivity.this);
								// Polls every 10 ms on the calling thread until a user exists and
								// the main menu is on screen, so the money update and scene
								// refresh have a target.
								if (GameContext.currentUser == null) {
									// Wait until the user is loaded and the main menu is shown
									while (GameContext.currentUser == null || !isOnMainMenuScene()) {
										try {
											Thread.sleep(10);
										} catch (InterruptedException e) {
										}
									}
								}
								// One-second pause before crediting the money. It comes after the
								// wait above, or straight away if a user was already set.
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {}
								GameContext.currentUser=getDbAdapter().updateUserMoney(GameContext.currentUser.getUserName(), GameContext.currentUser.getMoney()+1500);

								Scene scene = getEngine().getScene();
								if (scene !=null) {
									if (scene instanceof IUpdatableObject) {
										((IUpdatableObject) scene).update();
									}
									if (scene.hasChildScene()) {
										scene = scene.getChildScene();
										if (scene instanceof IUpdatableObject) {
											((IUpdatableObject) scene).update();
										}
										if (scene instanceof GameScene) {
											BuyPowerController.getDefaultInstance().update();
										}
									}
								}
							}	
						}

						@Override
						public void onConsume(int id) {
							// Maps a consumable product index to the coins added and the value
							// sent to analytics: 0 gives 1500 (990), 1 gives 3500 (1990), 2 gives
							// 8000 (2990), 3 gives 15000 (3990). Any other id leaves money at 0,
							// and the method then does nothing.
							float money=0;
							long cost = 0;
							switch(id) {
							case 0:
								cost = 990;
								money=1500;
								break;
							case 1:
								cost = 1990;
								money=3500;
								break;
							case 2:
								cost = 2990;
								money=8000;
								break;
							case 3:
								cost = 3990;
								money=15000;
								break;
							}
							if (money != 0F) {
								EasyTracker easyTracker = getEasyTracker();
								if(easyTracker != null) {
									easyTracker.send(MapBuilder
											.createEvent("PURCHASE",
													"done", 
													"money", 
													cost
													).build());
								}
								GameContext.currentUser=getDbAdapter().updateUserMoney(GameContext.currentUser.getUserName(), GameContext.currentUser.getMoney()+money);

								Scene scene = getEngine().getScene();
								if (scene !=null) {
									if (scene instanceof IUpdatableObject) {
										((IUpdatableObject) scene).update();
									}
									if (scene.hasChildScene()) {
										scene = scene.getChildScene();
										if (scene instanceof IUpdatableObject) {
											((IUpdatableObject) scene).update();
										}
										if (scene instanceof GameScene) {
											BuyPowerController.getDefaultInstance().update();
										}
									}
								}
							}
						}
					});
		}
	};

	private BuyPowerController buyPowerController;

	/**
	 * The mode area of the menu the player is in. It is kept while a game runs, so back, next and
	 * load-failure handling return to the right mode scene and getGameID picks its key format.
	 */
	public static enum MenuState {
		MAINMENU,
		CLASSIC,
		MINIGAME,
		PUZZLELAND
	}

	/**
	 * Null until the first setGameMenuScene or getMenuState call; getMenuState turns null into
	 * MAINMENU.
	 */
	private MenuState menuState;

	/**
	 * Mode buttons from the background scene. Each handler animates the current scene out and
	 * switches in onModifierFinished, so the new scene appears only after the hide animation ends.
	 * Leaving the main menu also hides the title as the animation starts. Clicking the mode
	 * already shown matches no case and does nothing.
	 */
	private IMainMenuListener mainMenuListener = new IMainMenuListener() {
		
		@Override
		public void onClassicClicked() {
			switch (getMenuState()) {
			case MAINMENU:
				mainMenuScene.hide(new IEntityModifierListener() {
					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
						bgMenuScene.hideTitle();
					}

					@Override
					public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
						setGameMenuScene(classicModeScene);
					}
				});
				break;
			case MINIGAME:
				minigameModeScene.hide(new IEntityModifierListener() {
					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
					}

					@Override
					public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
						setGameMenuScene(classicModeScene);
					}
				});
				break;
			case PUZZLELAND:
				puzzlelandModeScene.hide(new IEntityModifierListener() {
					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
					}

					@Override
					public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
						setGameMenuScene(classicModeScene);
					}
				});
				break;
			}
		}
		
		@Override
		public void onMinigameClicked() {
			switch (getMenuState()) {
			case MAINMENU:
				mainMenuScene.hide(new IEntityModifierListener() {
					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
						bgMenuScene.hideTitle();
					}

					@Override
					public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
						setGameMenuScene(minigameModeScene);
					}
				});
				break;
			case CLASSIC:
				classicModeScene.hide(new IEntityModifierListener() {
					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
					}

					@Override
					public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
						setGameMenuScene(minigameModeScene);
					}
				});
				break;
			case PUZZLELAND:
				puzzlelandModeScene.hide(new IEntityModifierListener() {
					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
					}

					@Override
					public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
						setGameMenuScene(minigameModeScene);
					}
				});
				break;
			}
		}
		
		@Override
		public void onPuzzleLandClicked() {
			switch (getMenuState()) {
			case MAINMENU:
				mainMenuScene.hide(new IEntityModifierListener() {
					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
						bgMenuScene.hideTitle();
					}

					@Override
					public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
						setGameMenuScene(puzzlelandModeScene);
					}
				});
				break;
			case CLASSIC:
				classicModeScene.hide(new IEntityModifierListener() {
					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {}

					@Override
					public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
						setGameMenuScene(puzzlelandModeScene);
					}
				});
				break;
			case MINIGAME:
				minigameModeScene.hide(new IEntityModifierListener() {
					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
					}

					@Override
					public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
						setGameMenuScene(puzzlelandModeScene);
					}
				});
				break;
			}
		}
		
		@Override
		public void onAchievementsClicked(AchivementController achivementController) {
			// Hides the shared options panel before the achievement view opens over it.
			MenuOptionsScene.getSharedInstance().hideMainPanel(false);
			achivementController.show();
		}

		
	};

	private IPuzzlelandModeOptionsListener puzzlelandModeOptionsListener = new IPuzzlelandModeOptionsListener() {
		@Override
		public void onPuzzlelandLevelSelected(final SimpleCampaignGameAware puzzlelandLevel) {

			EasyTracker easyTracker = getEasyTracker();
			if(easyTracker != null) {
				easyTracker.send(MapBuilder
						.createEvent("GAMING",
								"button_press", 
								"puzzleland_play_" + puzzlelandLevel.getImageIDForGame() + "_" + puzzlelandLevel.getLevelID() , 
								10L
								).build());
			}
			// gameID and gameAware must be set before startLoadingSceneForGame runs, because the
			// loading thread and getGameID read them. Loading starts only after the hide animation
			// finishes.
			gameID = puzzlelandLevel.getImageIDForGame();
			gameAware = puzzlelandLevel;
			puzzlelandModeScene.hide(new IEntityModifierListener() {
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				}

				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
					setGameMenuScene(loadingScene);
					startLoadingSceneForGame();
				}
			});
		}
	};
	
	private IMinigameModeOptionsListener minigameModeOptionsListener = new IMinigameModeOptionsListener() {
		@Override
		public void onMinigameLevelSelected(final SimpleCampaignGameAware minigameLevel) {

			EasyTracker easyTracker = getEasyTracker();
			if(easyTracker != null) {
				easyTracker.send(MapBuilder
						.createEvent("GAMING",
								"button_press", 
								"minigame_play_" + minigameLevel.getImageIDForGame() + "_" + minigameLevel.getLevelID() , 
								10L
								).build());
			}
			// Same flow as the puzzleland listener: store the level and its image id, hide the
			// mode scene, then show the loading scene and start loading.
			gameID = minigameLevel.getImageIDForGame();
			gameAware = minigameLevel;
			minigameModeScene.hide(new IEntityModifierListener() {
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				}

				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
					setGameMenuScene(loadingScene);
					startLoadingSceneForGame();
				}
			});
		}
	};

	/**
	 * Classic buttons. New, continue and last-played each build a fresh Classic2GameAware, take
	 * the drawable and identifier from the classic scene, set restoredGame, and load once the hide
	 * animation ends.
	 */
	private IClassicModeOptionsListener classicModeOptionsListener = new IClassicModeOptionsListener() {
		@Override
		public void onNewClicked() {
			gameAware = new Classic2GameAware(PuzzleNatureGameActivity.this);
			GameContext.currentDrawable = classicModeScene.getSelectedDrawable();
			gameID = classicModeScene.getSelectedIdentifier();
			
			EasyTracker easyTracker = getEasyTracker();
			if(easyTracker != null) {
				easyTracker.send(MapBuilder
						.createEvent("GAMING",
								"button_press", 
								"classic_play_" + gameID , 
								10L
								).build());
			}
			
			// With false, startGameScene deletes any stored records for this id and builds new
			// pieces instead of restoring them.
			restoredGame = false;
			classicModeScene.hide(new IEntityModifierListener() {
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				}

				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier,
						IEntity pItem) {
					setGameMenuScene(loadingScene);
					startLoadingSceneForGame();
				}
			});
		}

		@Override
		public void onDeleteClicked() {
			classicModeScene.getSelectedDrawable();
			// The selected identifier is used as a file path. The image file and its database rows
			// are removed on a background thread, while the list entry is removed at once on the
			// calling thread.
			final String toDeleteID = classicModeScene.getSelectedIdentifier();
			Thread optimizator = new Thread("Delete Optimizer") {
				@Override
				public void run() {
					File file = new File(toDeleteID);
					file.delete();
					if (dbAdapter.gameExists(toDeleteID)) {
						dbAdapter.deleteAll(toDeleteID);
					}
					super.run();
				}
			};
			optimizator.start();
			classicModeScene.deleteSelected();
		}

		@Override
		public void onContinueClicked() {
			gameAware = new Classic2GameAware(PuzzleNatureGameActivity.this);
			GameContext.currentDrawable = classicModeScene.getSelectedDrawable();
			gameID = classicModeScene.getSelectedIdentifier();
			// Loads the difficulty saved with the game so the restored pieces match it. With
			// restoredGame true, the loader reads play time, score and pieces from the database.
			GameConfig.UserChangeableOptions.difficulty = dbAdapter.fetchGameDifficulty(gameID);
			restoredGame = true;
			classicModeScene.hide(new IEntityModifierListener() {
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				}

				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier,
						IEntity pItem) {
					setGameMenuScene(loadingScene);
					startLoadingSceneForGame();
				}
			});
		}

		@Override
		public void onLastPlayedClicked() {
			gameAware = new Classic2GameAware(PuzzleNatureGameActivity.this);
			// Uses the last-played drawable but the currently selected identifier as gameID.
			GameContext.currentDrawable = classicModeScene.getLastPlayedDrawable();
			gameID = classicModeScene.getSelectedIdentifier();
			GameConfig.UserChangeableOptions.difficulty = dbAdapter.fetchGameDifficulty(gameID);
			restoredGame = true;
			classicModeScene.hide(new IEntityModifierListener() {
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				}

				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier,
						IEntity pItem) {
					setGameMenuScene(loadingScene);
					startLoadingSceneForGame();
				}
			});
		}

		@Override
		public void onNewRandomClicked() {
			// Delegates unchanged to onNewClicked, so it plays the selected drawable.
			onNewClicked();
		}

		@Override
		public void onImportClicked() {
			// Opens the system image picker; onActivityResult processes the chosen image under
			// REQUEST_GALLERY.
			Intent intentGalery = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intentGalery, REQUEST_GALLERY);
		}
	};
	
	/**
	 * Buttons on the game's final screen. Same and next reload through the loading scene; back
	 * fades out and returns to the current mode scene.
	 */
	private IFinalSceneListener finalSceneListener = new IFinalSceneListener() {
		
		@Override
		public void onSameClicked() {
			EasyTracker easyTracker = getEasyTracker();
			if(easyTracker != null) {
				easyTracker.send(MapBuilder
						.createEvent("GAMING",
								"button_press", 
								"final_same_" + getGameID() , 
								20L
								).build());
			}
			// Frees the finished game's resources, then replays the same level with a copy of its
			// gameAware.
			gameAware.free();
			gameAware = gameAware.copy();
			if (finalMusic != null && finalMusic.isPlaying()) {
				finalMusic.pause();
			}
			if (GameConfig.GeneralOptions.musicEnable && gameMusic != null) {
				if (gameMusic.isPlaying()) {
					gameMusic.pause();
				}
				// Picks one of the two game tracks with equal odds (the draw is 1 or 2) and starts
				// it at GAME_VOLUME.
				int rand = MathUtils.random(1, 2);
				switch (rand) {
				case 1:
					gameMusic = gameMusic1;
					break;
				case 2:
					gameMusic = gameMusic2;
					break;
				}
				gameMusic.setVolume(GAME_VOLUME);
				gameMusic.play();
			}
			// Keys are ignored while textures reload. The flag is cleared by a runnable queued on
			// the update thread behind the steps that follow.
			setLoadingTextures(true);
			bgMenuScene.loadResources();
			setGameMenuScene(loadingScene);
			unsetGameScene();
			startLoadingSceneForGame();
			restoredGame = false;
			runOnUpdateThread(new Runnable(){
				@Override
				public void run() {
					setLoadingTextures(false);
				}});
		}
		
		@Override
		public void onNextClicked() {
			EasyTracker easyTracker = getEasyTracker();
			if(easyTracker != null) {
				easyTracker.send(MapBuilder
						.createEvent("GAMING",
								"button_press", 
								"final_next_" + getGameID() , 
								20L
								).build());
			}
			gameAware.free();
			if (finalMusic != null && finalMusic.isPlaying()) {
				finalMusic.pause();
			}
			if (GameConfig.GeneralOptions.musicEnable && gameMusic != null) {
				if (gameMusic.isPlaying()) {
					gameMusic.pause();
				}
				int rand = MathUtils.random(1, 2);
				switch (rand) {
				case 1:
					gameMusic = gameMusic1;
					break;
				case 2:
					gameMusic = gameMusic2;
					break;
				}
				gameMusic.setVolume(GAME_VOLUME);
				gameMusic.play();
			}
			String nextLevel;
			// Chooses the next game by mode. Classic takes a random image from the classic list.
			// Minigame and puzzleland build the next level with the same gameAware subclass and
			// the current level list. When no next level exists, it returns before any reload,
			// after gameAware was already freed and the music switched.
			switch (getMenuState()) {
			case CLASSIC:
				gameAware = gameAware.copy();
				List<Object> data = classicModeScene.getRandomDrawable();
				// getRandomDrawable returns a two-item list: index 0 is the drawable, index 1 its
				// identifier.
				GameContext.currentDrawable = (Drawable) data.get(0);
				gameID = (String) data.get(1);
				break;
			case MINIGAME:
				nextLevel = ((SimpleCampaignGameAware) gameAware).getNextLevel() ;
				if (nextLevel != null) {
					if (gameAware instanceof MiniGame2GameAware) {
						gameAware = new MiniGame2GameAware(PuzzleNatureGameActivity.this, nextLevel, ((SimpleCampaignGameAware)gameAware).getLevels());
					} else {
						gameAware = new MiniGameGameAware(PuzzleNatureGameActivity.this, nextLevel, ((SimpleCampaignGameAware)gameAware).getLevels());
					}
					gameID = ((LevelLoaderGameAware)gameAware).getImageIDForGame();
				} else {
					return;
				}
				break;
			case PUZZLELAND:
				nextLevel = ((SimpleCampaignGameAware) gameAware).getNextLevel() ;
				if (nextLevel != null) {
					if (gameAware instanceof Campaign2GameAware) {
						gameAware = new Campaign2GameAware(PuzzleNatureGameActivity.this, nextLevel, ((SimpleCampaignGameAware)gameAware).getLevels());
					} else {
						gameAware = new SimpleCampaignGameAware(PuzzleNatureGameActivity.this, nextLevel, ((SimpleCampaignGameAware)gameAware).getLevels());
					}
					gameID = ((LevelLoaderGameAware)gameAware).getImageIDForGame();
				} else {
					return;
				}
				break;
			default:
				break;
			}
			setLoadingTextures(true);
			bgMenuScene.loadResources();
			setGameMenuScene(loadingScene);
			unsetGameScene();
			startLoadingSceneForGame();
			restoredGame = false;
			runOnUpdateThread(new Runnable(){
				@Override
				public void run() {
					setLoadingTextures(false);
				}});
		}
		
		@Override
		public void onBackClicked() {
			EasyTracker easyTracker = getEasyTracker();
			if(easyTracker != null) {
				easyTracker.send(MapBuilder
						.createEvent("GAMING",
								"button_press", 
								"final_back_" + getGameID() , 
								0L
								).build());
				// Also reports the time played so far in milliseconds; for example, 42.5 s becomes
				// 42500.
				easyTracker.send(MapBuilder
				.createTiming("GAMING", 
							(long)(GameContext.currentPlayTime*1000f),
							"leftPlayingTime",
							getGameID()
						   )
				.build());
			}
			
			// Clears any pause a menu visit left on the game before the leave animation starts.
			if (gameScene.isGamePaused()) {
				gameScene.setGamePaused(false);
			}
			// Animates the game scene's alpha from 0 to 1 over 0.3 s. When it ends, an unfinished
			// game's progress is saved, the game is freed, and the mode scene returns while its
			// alpha goes from 1 to 0.
			IEntityModifier entityModifier = new AlphaModifier(0.3f, 0, 1);
			entityModifier.addModifierListener(new IEntityModifierListener() {
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier,
						IEntity pItem) {
				}

				@Override
				public void onModifierFinished(
						IModifier<IEntity> pModifier, IEntity pItem) {
					// Only unfinished games are written back, so continuing later restores this
					// state.
					if (!isGameFinished()) {
						dbAdapter.updateGame(getGameID());
					}
					if (finalMusic != null && finalMusic.isPlaying()) {
						finalMusic.pause();
					}
					gameAware.free();
					setLoadingTextures(true);
					bgMenuScene.loadResources();
					IEntityModifier entityModifier = new AlphaModifier(0.3f, 1, 0);
					entityModifier.setRemoveWhenFinished(true);
					switch (getMenuState()) {
					case CLASSIC:
						classicModeScene.registerEntityModifier(entityModifier);
						setGameMenuScene(classicModeScene);
						break;
					case MINIGAME:
						minigameModeScene.registerEntityModifier(entityModifier);
						setGameMenuScene(minigameModeScene);
						break;
					case PUZZLELAND:
						puzzlelandModeScene.registerEntityModifier(entityModifier);
						setGameMenuScene(puzzlelandModeScene);
						break;
					}
					unsetGameScene();
					runOnUpdateThread(new Runnable(){
						@Override
						public void run() {
							setLoadingTextures(false);
						}});
				}
			});
			gameScene.registerEntityModifier(entityModifier);
		}
		
		@Override
		public void onScoreClicked() {
			// Hides ads while the score view is open.
			hideAds();
		}
	};

	@Override
	public void showAds() {
		// Ads show unless a loading scene is up before game loading begins. With an ad view
		// present during loading, they pass only once the loading scene reports isGameLoading.
		if (adView == null || !isLoading() || loadingScene.isGameLoading()) {
			super.showAds();
		}
	}

	@Override
	protected Engine getGameEngine(EngineOptions eOptions) {
		// Wraps the engine so that pausing stops all three tracks and shows the loading overlay,
		// and resuming restarts the matching track.
		Engine engine = new Engine(eOptions) {
			@Override
			public void onPause() {
				super.onPause();
				if (menuMusic!= null && menuMusic.isPlaying()) {
					menuMusic.pause();
				}
				if (gameMusic != null && gameMusic.isPlaying()) {
					gameMusic.pause();
				}
				if (finalMusic != null && finalMusic.isPlaying()) {
					finalMusic.pause();
				}

				loadingText.setVisibility(View.VISIBLE);
			}

			@Override
			public void onResume() {
				super.onResume();
				if (GameConfig.GeneralOptions.musicEnable) {
					// Game-side music resumes while a game runs, while loading, or when menu music
					// failed to load. The final track plays if the game is finished, otherwise the
					// game track.
					if (isGaming() || isLoading() || menuMusic == null) {
						if (isGameFinished()) {
							if (finalMusic !=null)
								finalMusic.play();
						} else {
							if (gameMusic != null)
								gameMusic.play();
						}
					} else {
						menuMusic.play();
					}
				}

				// Hides the overlay from the UI thread only after the engine's update thread has
				// run this runnable, so it stays visible until the engine is updating again.
				runOnUpdateThread(new Runnable(){
					@Override
					public void run() {
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								loadingText.setVisibility(View.INVISIBLE);
							}});
					}});
			}
		};
		return engine;
	}

	@Override
	public void onUnloadResources() {
		// Each scene is null-checked because the menu loading thread creates them and they may not
		// exist yet.
		if (bgMenuScene != null) {
			bgMenuScene.free();
		}
		if (mainMenuScene != null) {
			mainMenuScene.free();
		}
		if (classicModeScene != null) {
			classicModeScene.free();
		}
		if (minigameModeScene != null) {
			minigameModeScene.free();
		}
		if (puzzlelandModeScene != null) {
			puzzlelandModeScene.free();
		}
		if (loadingScene != null) {
			loadingScene.free();
		}

		super.onUnloadResources();
	}

	@Override
	protected void onSetContentView() {
		super.onSetContentView();
		// Builds a centred white-on-black label over the engine view, hidden until the engine
		// pauses.
		loadingText = new TextView(this);
		loadingText.setText(R.string.loadingTextures);
		loadingText.setTextColor(Color.WHITE);
		loadingText.setTextSize(18.0f);
		loadingText.setBackgroundColor(Color.BLACK);
		loadingText.setVisibility(View.INVISIBLE);
		FrameLayout.LayoutParams loadingTextLeyoutParams =
				new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		mFrameLayout.addView(loadingText, loadingTextLeyoutParams);
	}

	@Override
	protected void loadManagers() {
		// Installs the nature texture manager together with the standard font and sound managers.
		gameTexturesManager = new NatureTexturesManager(this);
		gameFontsManager = new GameFontsManager(this);
		gameSoundsManager = new GameSoundsManager(this);
	}

	@Override
	protected void onStartGame() {
		// Picks the user whose name matches GameConfig.lastUserName. Failing that it takes the
		// first stored user, or creates a user with that name when none exist.
		List<User> users = dbAdapter.fetchUsers();
		for (User user : users) {
			if (user.getUserName().equals(GameConfig.lastUserName)) {
				GameContext.currentUser = user;
				break;
			}
		}
		if (GameContext.currentUser == null) {
			if (users.isEmpty()) {
				GameContext.currentUser = dbAdapter.createUser(GameConfig.lastUserName);
			} else {
				GameContext.currentUser = users.get(0);
			}
		}

		// The background scene must exist before the menu loader starts, because setGameMenuScene
		// and the loader's wait loop both use it.
		bgMenuScene = new BgMenuScene(this);
		bgMenuScene.setMainMenuListener(mainMenuListener);
		startLoadingSceneForMenu();
	}

	@Override
	public void onGameFinished() {
		// Reports the winning play time, shows ads top-right and, when the app is not yet rated,
		// opens the rate dialog on one draw in four (values 1 to 4).
		EasyTracker easyTracker = getEasyTracker();
		if(easyTracker != null) {
			easyTracker.send(MapBuilder
					.createTiming("GAMING", 
								(long)(GameContext.currentPlayTime*1000f),
									"winPlayingTime",
									getGameID()
							   )
					.build());
		}
		super.onGameFinished();
		showAds(Gravity.TOP|Gravity.RIGHT);
		if (!GameConfig.GeneralOptions.rated) {
			int rand = MathUtils.random(1, 4);
			if (rand == 1) {
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						showDialog(DIALOG_RATE);
					}});
			}
		}

		// Restarts the final track from the beginning at full volume in place of the game track.
		if (GameConfig.GeneralOptions.musicEnable && finalMusic != null) {
			if (gameMusic != null && gameMusic.isPlaying()) {
				gameMusic.pause();
			}
			finalMusic.setVolume(1.0f);
			finalMusic.seekTo(0);
			finalMusic.play();
		}

	}

	@Override
	public void onGameLost() {
		EasyTracker easyTracker = getEasyTracker();
		if(easyTracker != null) {
			easyTracker.send(MapBuilder
					.createTiming("GAMING", 
								(long)(GameContext.currentPlayTime*1000f),
									"lostPlayingTime",
									getGameID()
							   )
					.build());
		}
		super.onGameLost();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binds the billing service only when billing is enabled; the connection callback then
		// creates billingMgr.
		if (GameConfig.CodingOptions.billing_enable) {
			bindService(new
					Intent("com.android.vending.billing.InAppBillingService.BIND"),
					mServiceConn, Context.BIND_AUTO_CREATE);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds only under the same flag that guarded the bind in onCreate.
		if (GameConfig.CodingOptions.billing_enable) {
			if (mServiceConn != null) {
				unbindService(mServiceConn);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A gallery pick becomes a new classic game, with the image decoded and saved off the UI
		// thread.
		if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {

			final Uri uriImage = data.getData();
			gameAware = new Classic2GameAware(this);
			// Shows the loading scene right away; decoding and saving happen on a background
			// thread.
			setGameMenuScene(loadingScene);
			Thread optimizator = new Thread("External Loader Optimizer") {
				@Override
				public void run() {
					InputStream in = null;
					FileOutputStream out = null;
					try {
						ContentResolver cr = getContentResolver();
						in = cr.openInputStream(uriImage);
						Bitmap tempBmp = BitmapFactory.decodeStream(in);
						// Scales to fit 800×600 while keeping the aspect ratio, enlarging small
						// images too. For example, 1600×900 gives r = min(0.5, 0.667) = 0.5, so
						// 800×450; 400×300 gives r = 2, so 800×600.
						float r = Math.min(800f / tempBmp.getWidth() , 600f / tempBmp.getHeight()) ;
						int width = (int) (tempBmp.getWidth() *  r);
						int height = (int) (tempBmp.getHeight()* r);
						Bitmap bmp = ThumbnailUtils.extractThumbnail(tempBmp, width, height,
								ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
						// Makes sure the folder named by R.string.puzzle exists on external
						// storage; mkdir creates only that last folder.
						File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.puzzle) + "/" );
						if (!dir.exists()) {
							dir.mkdir();
						}

						// A random suffix names the saved JPEG. The full path becomes gameID and
						// joins the classic playable list, so it appears with the classic images.
						gameID = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
								+ getResources().getString(R.string.puzzle) + "/ext_" + Math.random() + ".jpeg";
						out = new FileOutputStream(getGameID());
						bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.close();
						in.close();
						GameContext.classicPlayableList.add(getGameID());
						GameContext.currentDrawable = new BitmapDrawable(bmp);
						startLoadingSceneForGame();
						restoredGame = false;
					} catch (Exception e) {
						closeQuietly(out);
						closeQuietly(in);
						// On any failure, waits until the loading scene is the current child
						// before switching back to the classic scene, so the queued loading-scene
						// change cannot override the return.
						while(!isLoading()) {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e1) {}
						}
						setGameMenuScene(classicModeScene);
					}
				};
			};
			optimizator.start();
		}
		// Request code 256 carries purchase results, which go to billingMgr if it exists.
		if (requestCode == 256 && resultCode == RESULT_OK) {
			if (billingMgr != null) {
				billingMgr.purchaseDone(data);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returns true (consumed) for every key except non-back keys, which go to the superclass.
		// While loadingTextures is set, nothing is acted on.
		boolean handled = true;
		if (!isLoadingTextures()) {

			if (isGaming()) {
				// The current gameAware sees every key while a game is on screen.
				gameAware.onKeyDown(keyCode, event);
			}
			if (isGaming() && isTotallyLoaded() && (keyCode == KeyEvent.KEYCODE_MENU)
					&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
				gameScene.onKeyActionMenu();
			}
			// When the background menu consumes the key, nothing else runs.
			if (isOnBgMenu()) {
				boolean result =  bgMenuScene.onKeyDown(keyCode, event);
				if (result) {
					return handled;
				}
			}

			// Back is resolved in order: the game's child scene or its back action, an open
			// minigame shop, the minigame hint, the puzzleland shop, the puzzleland hint, then
			// mode navigation when not loading.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
				if (isGaming()) {
					if (gameScene.hasChildScene()) {
						gameScene.clearChildScene();
					} else if (isTotallyLoaded()) {
						gameScene.onKeyActionBack();
					}
				} else if (minigameModeScene != null 
						&& minigameModeScene.gallery != null
						&& minigameModeScene.gallery.hint != null 
						&& minigameModeScene.gallery.hint.shop != null
						&& minigameModeScene.gallery.hint.shop.isVisible()) {
					minigameModeScene.gallery.hint.shop.hide();
				} else if (minigameModeScene != null 
						&& minigameModeScene.gallery != null
						&& minigameModeScene.gallery.hint != null 
						&& minigameModeScene.gallery.hint.isVisible()) {
					minigameModeScene.gallery.hint.hide();
				}else if (puzzlelandModeScene != null 
						&& puzzlelandModeScene.gallery != null
						&& puzzlelandModeScene.gallery.hint != null 
						&& puzzlelandModeScene.gallery.hint.shop != null
						&& puzzlelandModeScene.gallery.hint.shop.isVisible()) {
					puzzlelandModeScene.gallery.hint.shop.hide();
				} else if (puzzlelandModeScene != null 
						&& puzzlelandModeScene.gallery != null
						&& puzzlelandModeScene.gallery.hint != null 
						&& puzzlelandModeScene.gallery.hint.isVisible()) {
					puzzlelandModeScene.gallery.hint.hide();
				} else if (!isLoading()) {
					// Back from the main menu asks to exit and from classic returns to the main
					// menu. In minigame or puzzleland, it first returns to the mode scene if
					// another scene is showing, otherwise it goes to the main menu.
					switch (getMenuState()) {
					case MAINMENU:
						if (isOnMainMenuScene()) {
							showDialog(DIALOG_EXIT);
						}
						break;
					case CLASSIC:
						classicModeScene.hide(new IEntityModifierListener() {
							@Override
							public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
							}

							@Override
							public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
								setGameMenuScene(mainMenuScene);
							}
						});
						break;
					case MINIGAME:
						if (!isOnMinigameModeScene()) {
							setGameMenuScene(minigameModeScene);
						} else {
							minigameModeScene.hide(new IEntityModifierListener() {
								@Override
								public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
								}

								@Override
								public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
									setGameMenuScene(mainMenuScene);
								}
							});
						}
						break;
					case PUZZLELAND:
						if (!isOnPuzzleLandModeScene()) {
							setGameMenuScene(puzzlelandModeScene);
						} else {
							puzzlelandModeScene.hide(new IEntityModifierListener() {
								@Override
								public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
								}

								@Override
								public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
									setGameMenuScene(mainMenuScene);
								}
							});
						}
						break;
					}
				}
			} else {
				handled =  super.onKeyDown(keyCode, event);
			}
		}
		return handled;
	}
	
	@Override
	public void showBuy() {
		super.showBuy();
		// && binds tighter than ||, so the isGaming check applies only to the classic clause. When
		// the current mode's first-open flag is false, a toast appears instead of the buy dialog.
		if ((getMenuState().equals(MenuState.PUZZLELAND) && !GameConfig.GeneralOptions.first_open_puzzleland) ||
				(getMenuState().equals(MenuState.MINIGAME) && !GameConfig.GeneralOptions.first_open_mini) ||
				(getMenuState().equals(MenuState.CLASSIC) && !GameConfig.GeneralOptions.first_open_classic) && !isGaming()) {
			Toast.makeText(this, R.string.text_start_playing, Toast.LENGTH_LONG).show();
		} else {
			showDialog(DIALOG_BUY);
		}
	}
	

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		// Exit dialog: exit finishes the activity, continue only dismisses it, and rate behaves
		// like the rate dialog's button without closing the dialog.
		if (id == DIALOG_EXIT) {
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.exit_dialog);
			dialog.setTitle(getResources().getString(R.string.text_sure));
			((TextView) dialog.findViewById(R.id.txtMessage)).setText(R.string.text_exit);
			ImageButton exitButton = (ImageButton) dialog
					.findViewById(R.id.exitButton);
			exitButton.setVisibility(View.VISIBLE);
			exitButton.setEnabled(true);
			exitButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					EasyTracker easyTracker = getEasyTracker();
					if(easyTracker != null) {
						easyTracker.send(MapBuilder
								.createEvent("DIALOGS",
										"button_press", 
										"exit" , 
										0L
										).build());
					}
					finish();
				}
			});
			ImageButton continueButton = (ImageButton) dialog
					.findViewById(R.id.continueButton);
			final Dialog exitDialog = dialog;
			continueButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					EasyTracker easyTracker = getEasyTracker();
					if(easyTracker != null) {
						easyTracker.send(MapBuilder
								.createEvent("DIALOGS",
										"button_press", 
										"continue" , 
										3L
										).build());
					}
					exitDialog.dismiss();
				}
			});
			Button rateButton = (Button) dialog.findViewById(R.id.btnRate);
			rateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					EasyTracker easyTracker = getEasyTracker();
					if(easyTracker != null) {
						easyTracker.send(MapBuilder
								.createEvent("DIALOGS",
										"button_press", 
										"rate" , 
										50L
										).build());
					}
					// Marks the app as rated and saves, which stops the random rate prompt in
					// onGameFinished, then opens the app_home URL.
					GameConfig.GeneralOptions.rated = true;
					GameConfig.save(PuzzleNatureGameActivity.this);
					String url = getResources().getString(R.string.app_home);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			});
		} else if (id == DIALOG_RATE) {
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.rate_dialog);
			dialog.setTitle(getResources().getString(R.string.app_name));
			Button rateButton = (Button) dialog.findViewById(R.id.btnRateDialog);
			rateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					EasyTracker easyTracker = getEasyTracker();
					if(easyTracker != null) {
						easyTracker.send(MapBuilder
								.createEvent("DIALOGS",
										"button_press", 
										"rate" , 
										50L
										).build());
					}
					GameConfig.GeneralOptions.rated = true;
					GameConfig.save(PuzzleNatureGameActivity.this);
					String url = getResources().getString(R.string.app_home);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			});
		}	else if (id == DIALOG_BUY || id == DIALOG_BUY_NOTBACK) {
			final Dialog buyDialog = new Dialog(this);
			buyDialog.setContentView(R.layout.buy_dialog);
			buyDialog.setTitle(getResources().getString(R.string.text_get_fullgame));
			Button btnBuy = (Button) buyDialog.findViewById(R.id.btnBuy);
			btnBuy.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					EasyTracker easyTracker = getEasyTracker();
					if(easyTracker != null) {
						easyTracker.send(MapBuilder
								.createEvent("PURCHASE",
										"button_press", 
										"full_app" , 
										100L
										).build());
					}
					billingMgr.purchaseFullApp();
					buyDialog.dismiss();		
				}
			});
			btnBuy.setText(R.string.word_buy);
			// Buy stays disabled until billing connects, and once the full app is owned.
			if (billingMgr == null) {
				btnBuy.setEnabled(false);
			} else {
				btnBuy.setEnabled(!billingMgr.isFullAppPurchase());			
			}
			buyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Dismissing the buy dialog during a game leaves it through the final screen's
					// back path, except for DIALOG_BUY_NOTBACK.
					if (isGaming() && id != DIALOG_BUY_NOTBACK) {
						finalSceneListener.onBackClicked();
					}
				}
			});
			dialog = buyDialog;

		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Crossfades menu music out and a game track in over 5 s, picking a random track if none is
	 * chosen. For example, at 2.5 s the menu volume is 1 - 0.5 = 0.5 and the game volume 0.5 × 0.2
	 * = 0.1. After 5 s the handler unregisters and menu music pauses if the game track is playing.
	 * Does nothing when menu music is not playing.
	 */
	private void sndMenuDown() {
		if (gameMusic == null) {
			int rand = MathUtils.random(1, 2);
			switch (rand) {
			case 1:
				gameMusic = gameMusic1;
				break;
			case 2:
				gameMusic = gameMusic2;
				break;
			}
		}
		if (menuMusic.isPlaying()) {
			getEngine().registerUpdateHandler(new IUpdateHandler() {

				float time;

				@Override
				public void reset() {
				}

				@Override
				public void onUpdate(float dt) {
					time += dt;
					if (time > 5) {
						getEngine().unregisterUpdateHandler(this);
						if (gameMusic != null) {
							gameMusic.setVolume(GAME_VOLUME);
						}
						if (gameMusic != null && gameMusic.isPlaying()) {
							menuMusic.pause();
						}
					}
					menuMusic.setVolume(1-(time/5));
					if (gameMusic != null) {
						gameMusic.setVolume((time/5)*GAME_VOLUME);
					}
				}
			});
			if (gameMusic != null) {
				gameMusic.setVolume(0);
				gameMusic.play();
			}
		}
	}

	/**
	 * Reverse crossfade, run only when menu music is silent and music is enabled. Menu music
	 * starts and rises to 1 over 5 s while the game track falls from 0.2 to 0. After that, if no
	 * game is loading or running, the game track is paused and cleared so sndMenuDown picks a new
	 * one.
	 */
	private void sndMenuUp() {
		if (!menuMusic.isPlaying() && GameConfig.GeneralOptions.musicEnable) {
			getEngine().registerUpdateHandler(new IUpdateHandler() {

				float time;

				@Override
				public void reset() {
				}

				@Override
				public void onUpdate(float dt) {
					time += dt;
					if (time > 5) {
						getEngine().unregisterUpdateHandler(this);
						menuMusic.setVolume(1);
						if (gameMusic !=null && !isLoading() && !isGaming()) {
							if (gameMusic.isPlaying()) {
								gameMusic.pause();
							}
							gameMusic = null;
						}
					}
					menuMusic.setVolume(time/5);
					if (gameMusic != null) {
						gameMusic.setVolume(GAME_VOLUME * (1-(time/5)));
					}
				}
			});
			menuMusic.play();
		}
	}

	@Override
	public void setGameMenuScene(final IGameMenuScene menuScene) {

		// Runs side effects on the calling thread (menu state, music, ads, pause, resource
		// loading), then swaps the background scene's child on the update thread. The match is by
		// identity, so a scene not matched here, such as MenuLoadingScene, gets only the shared
		// steps at the end.
		if (menuScene == mainMenuScene) {
			sndMenuUp();
			menuState = MenuState.MAINMENU;
		}
		if (menuScene == minigameModeScene || menuScene == puzzlelandModeScene ) {
			// Campaign modes never run on easy; easy is raised to medium.
			if (GameConfig.UserChangeableOptions.difficulty.equals(Difficulty.DIFFICULTY_EASY)) {
				GameConfig.UserChangeableOptions.difficulty = Difficulty.DIFFICULTY_MEDIUM;
			}
			if (isGaming()) {
				gameScene.setGamePaused(true);
			}
			sndMenuUp();
			hideAds();
		}
		if (menuScene == minigameModeScene) {
			menuState = MenuState.MINIGAME;
		}
		if (menuScene == puzzlelandModeScene) {
			menuState = MenuState.PUZZLELAND;
		}
		if (menuScene == classicModeScene) {
			if (isGaming()) {
				gameScene.setGamePaused(true);
			}
			setLoadingTextures(true);
			classicModeScene.setBlockingTouches(true);
			classicModeScene.loadResources();
			bgMenuScene.loadResources();
			sndMenuUp();
			hideAds();
			menuState = MenuState.CLASSIC;
			classicModeScene.deselectAll();
		}
		// Entering the loading scene starts ads and the fade to game music.
		if (menuScene == loadingScene) {
			showAds();
			sndMenuDown();
		}
		bgMenuScene.update();
		menuScene.update();
		// Scene changes happen on the update thread, with the camera reset to the menu view each
		// time. The previous child's prepare() runs before it is replaced, and the new scene's
		// show() runs after.
		runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				getEngine().setScene(bgMenuScene);
				mCamera.setRotation(0);
				mCamera.setZoomFactor(MENU_ZOOMFACTOR);
				mCamera.setCenter(getDisplayWidth() / 2.0f, getDisplayHeight() / 2.0f);
				if (bgMenuScene.getChildScene() instanceof IGameMenuScene) {
					((IGameMenuScene) bgMenuScene.getChildScene()).prepare();
				}
				bgMenuScene.setChildScene((Scene)menuScene, menuScene.getModalDraw(), menuScene.getModalUpdate(), menuScene.getModalTouch());
				if (menuScene == mainMenuScene) {
					bgMenuScene.showTitle();
				}
				menuScene.show();

			}
		});
		// Queued after the scene swap, so the texture flag and the classic touch block clear only
		// once the new scene is set.
		if (isLoadingTextures()) {
			runOnUpdateThread(new Runnable(){
				@Override
				public void run() {
					setLoadingTextures(false);
					classicModeScene.setBlockingTouches(false);
				}});
		}
	}

	/**
	 * Records the game as last played and builds a fresh game scene wired to the final-screen
	 * listener. The loading thread calls it before startGameScene.
	 */
	private void createGameScene() {
		GameConfig.lastPlayed = getGameID();
		gameScene = new GameScene(this);
		gameScene.setFinalListener(finalSceneListener);
	}

	/**
	 * Animates firstScene's alpha from 0 to 1 in 0.3 s. At the end it sets the game scene's alpha
	 * to 1, then on the update thread animates secondScene from 1 to 0 and runs whenDark, which
	 * may be null.
	 */
	private void scenesFadeInOut(final Scene firstScene, final Scene secondScene, final Runnable whenDark) {
		IEntityModifier transiction = new AlphaModifier(0.3f, 0, 1);
		transiction.setRemoveWhenFinished(true);
		transiction.addModifierListener(new IEntityModifierListener() {
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
			}

			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				gameScene.setAlpha(1);
				runOnUpdateThread(new Runnable() {
					@Override
					public void run() {
						IEntityModifier transiction = new AlphaModifier(0.3f, 1, 0);
						transiction.setRemoveWhenFinished(true);
						secondScene.registerEntityModifier(transiction);

						if (whenDark != null) {
							whenDark.run();
						}
					}
				});
			}
		});
		firstScene.registerEntityModifier(transiction);
	}

	/**
	 * Prepares the pieces, waits out the minimum loading time when ads are
	 * enabled and fades from the loading scene into the game scene.
	 * 
	 * @throws InterruptedException
	 */
	private void startGameScene() throws InterruptedException {

		// Each branch raises GameContext.loadingCount twice around piece setup. New games clear
		// stored rows for the id, build pieces and store them; restored games read their pieces
		// and register touch areas straight away.
		buyPowerController.update();
		if (!isRestoredGame()) {
			dbAdapter.deleteAll(getGameID());
			GameContext.loadingCount++;
			getPieces();
			createDBGame();
			GameContext.loadingCount++;
		} else {
			GameContext.loadingCount++;
			getPieces();

			gameScene.populateRestored();

			gameScene.registerGameTouchAreas();
			gameScene.aniPreviewSprite();

			GameContext.loadingCount++;
		}
		// Fixed 2 s pause on the loading thread before the game appears.
		Thread.sleep(2000);
		// New games attach and animate their pieces. Touch areas are registered and totallyLoaded
		// is set only after that animation ends. Restored games are marked loaded at once.
		loadingThread = new Thread() {
			@Override
			public void run() {

				if (!isRestoredGame()) {

					gameScene.attachPieces();
					gameScene.aniPieces(new IModifierListener<IEntity>() {
						@Override
						public void onModifierStarted(IModifier<IEntity> arg0,
								IEntity arg1) {
						}

						@Override
						public void onModifierFinished(
								IModifier<IEntity> arg0, IEntity arg1) {
							runOnUiThread(new Runnable(){

								@Override
								public void run() {
									gameScene.registerGameTouchAreas();
								}});
								runOnUpdateThread(new Runnable() {
									@Override

									public void run() {
										totallyLoaded = true;
										gameScene.aniPreviewSprite();

									}
								});
						}
					});
				} else {
					totallyLoaded = true;
				}
				gameScene.doCameraPositionChanged();
			};
		};
		if (GameConfig.UserChangeableOptions.adsEnable) {
			// With ads on, the loading scene stays for at least 12 s from loadingStart, polling
			// every 100 ms. A load that took 5 s waits about 7 s more.
			while (System.currentTimeMillis()-loadingStart < 12000) {
				Thread.sleep(100);
			}
		}
		hideAds();
		loadingThread.start();
		// The game scene becomes the engine scene through whenDark, once the loading scene's alpha
		// animation has finished.
		scenesFadeInOut(loadingScene, gameScene, new Runnable() {
			@Override
			public void run() {
				setGameScene();
			}
		});
	}

	private void startLoadingSceneForMenu() {
		// Loads music and basic textures on a background thread while a MenuLoadingScene is shown.
		// The thread waits until the background scene is the engine scene, which the
		// setGameMenuScene call after start brings about. It then builds every mode scene, the
		// loading scene and the power controller, and opens the main menu.
		loadingThread = new Thread(){
			public void run() {
				PuzzleNatureGameActivity game = PuzzleNatureGameActivity.this;
				try {
					menuMusic = MusicFactory.createMusicFromAsset(getEngine()
							.getMusicManager(), game, "menusound.mp3");
					menuMusic.setLooping(true);
					// Game, final and achievement tracks load only when game music is enabled;
					// otherwise they stay null and the null checks elsewhere skip them.
					if (GameConfig.CodingOptions.gamemusic_enable) {
						gameMusic1 = MusicFactory.createMusicFromAsset(getEngine()
							.getMusicManager(), game, "gamesound.mp3");
						gameMusic1.setLooping(true);
						gameMusic2 = MusicFactory.createMusicFromAsset(getEngine()
								.getMusicManager(), game, "gamesound1.mp3");
						gameMusic2.setLooping(true);
						finalMusic = MusicFactory.createMusicFromAsset(getEngine()
								.getMusicManager(), game, "finalsound.mp3");
						finalMusic.setLooping(true);
						achivementMusic = MusicFactory.createMusicFromAsset(getEngine()
								.getMusicManager(), game, "achievement.mp3");
					}
				} catch (IOException e) {
					// A failed asset load is only printed; tracks loaded before it are kept.
					e.printStackTrace();
				} 
				if (!GameConfig.GeneralOptions.soundEnable) {
					getSoundManager().setMasterVolume(0f);
				}
				if (GameConfig.GeneralOptions.musicEnable) {
					menuMusic.play();
				}
				GameTexturesManager.getDefInstance().loadGameTexturesBasic();
				GameContext.lockedItemNotifierList.add(new DoMoreWithImageController(PuzzleNatureGameActivity.this));
				GameContext.lockedItemNotifierList.add(new ChangeDificulty(PuzzleNatureGameActivity.this));
				while (!isOnBgMenu()) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				mainMenuScene = new MainMenuScene(PuzzleNatureGameActivity.this);
				classicModeScene = new ClassicModeScene(PuzzleNatureGameActivity.this);
				classicModeScene.setClassicModeOptionsListener(classicModeOptionsListener);
				
				minigameModeScene = new MinigameModeScene(PuzzleNatureGameActivity.this);
				minigameModeScene.setMinigameModeOptionsListener(minigameModeOptionsListener);
				puzzlelandModeScene = new PuzzleLandModeScene(PuzzleNatureGameActivity.this);
				puzzlelandModeScene.setPuzzlelandModeOptionsListener(puzzlelandModeOptionsListener);
				loadingScene = new LoadScene(PuzzleNatureGameActivity.this);
				buyPowerController = new BuyPowerController(PuzzleNatureGameActivity.this);
				setGameMenuScene(mainMenuScene);
				super.run();
			}
		};
		loadingThread.start();
		setGameMenuScene(new MenuLoadingScene(PuzzleNatureGameActivity.this));
	}

	private void startLoadingSceneForGame() {
		// The loader thread starts 0.5 s later through a delay modifier on the loading scene. It
		// waits for the loading scene to be ready, loads game textures, resets or restores play
		// time and score, creates the game scene and runs startGameScene.
		loadingStart = System.currentTimeMillis();
		loadingThread = new Thread() {
			@Override
			public void run() {

				while (!loadingScene.isLoadingReady()) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {}
				}
				GameContext.loadingCount++;
				GameTexturesManager.getDefInstance().loadGameTextures();
				GameContext.currentPlayTime = 0;
				GameContext.currentPunctuation = 0;
				// Restored games continue from the stored play time and score under the same
				// getGameID key.
				if (restoredGame) {
					
					GameContext.currentPlayTime = dbAdapter.fetchGamePlayTime(getGameID());
					GameContext.currentPunctuation = dbAdapter.fetchGamePunctuation(getGameID());
				}
				createGameScene();

				GameContext.loadingCount++;
				try {
					startGameScene();
				} catch (Exception e) {
					gameAware.free();
					switch (getMenuState()) {
					case CLASSIC:
						setGameMenuScene(classicModeScene);
						break;
					case MINIGAME:
						setGameMenuScene(minigameModeScene);
						break;
					case PUZZLELAND:
						setGameMenuScene(puzzlelandModeScene);
						break;
					}
					unsetGameScene();
					e.printStackTrace();
				}

			};
		};
		DelayModifier delay = new DelayModifier(0.5f);
		delay.setRemoveWhenFinished(true);
		delay.addModifierListener(new IEntityModifierListener() {

			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier,
					IEntity pItem) {

			}

			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier,
					IEntity pItem) {
				loadingThread.start();

			}
		});
		loadingScene.registerEntityModifier(delay);
	}

	/**
	 * Closes a stream that may be null and ignores close errors; the import failure path uses it.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	public List<Piece> getGamePieces() {
		return gameScene.getPieces();
	}

	private void getPieces() {
		// Restored games drop null pieces, looping from the end so each removal does not shift
		// entries not yet checked.
		if (restoredGame) {
			GameContext.pieces  = gameAware.restorePieces();
			for (int i = GameContext.pieces.size()-1; i >=0; i--) {
				if (GameContext.pieces.get(i) == null) {
					GameContext.pieces.remove(i);
				}
			}
			gameScene.setPieces(GameContext.pieces);
		} else {
			GameContext.pieces  = gameAware.createPieces();
			for (Piece piece : GameContext.pieces) {
				// Each new piece is inserted with its position and the total count pieceCountX ×
				// pieceCountY, for example 6 × 4 = 24. indexOf returns the first equal element, so
				// positions rely on the pieces being distinct.
				gameScene.insertPiece(piece, GameContext.pieces.indexOf(piece), gameAware.getGameMeasure().pieceCountX*gameAware.getGameMeasure().pieceCountY);
			}
			gameScene.setPieces(GameContext.pieces);
		}
	}

	public void createDBGame() {
		// Stores the new game's pieces, grid size and current difficulty under getGameID, with 0
		// for the two values after the grid size.
		dbAdapter.create(getGameID(), 
				getGamePieces(), 
				gameAware.getGameMeasure().pieceCountX, 
				gameAware.getGameMeasure().pieceCountY, 
				0, 0,
				GameConfig.UserChangeableOptions.difficulty);
	}

	public void deleteDBGame() {
		dbAdapter.deleteAll(getGameID());
	}

	public String getGameID() {
		// Outside classic mode the key is gameID plus "_level"; for example, "abc" in minigame
		// mode becomes "abc_level". Classic uses the superclass result. Database rows, analytics
		// and lastPlayed all use this form.
		return !getMenuState().equals(MenuState.CLASSIC)? gameID + "_" + "level": super.getGameID();
	}

	public boolean isLoading() {
		// True only when the background scene is the engine scene and the loading scene is its
		// child. The isOn checks below follow the same pattern for their own scenes.
		return loadingScene != null
				&& isOnBgMenu() 
				&& mEngine.getScene().getChildScene() == loadingScene;
	}

	public boolean isOnClassicModeScene() {
		return classicModeScene !=null 
				&& isOnBgMenu() 
				&& mEngine.getScene().getChildScene() == classicModeScene;
	}

	public boolean isOnBgMenu() {
		return bgMenuScene != null && mEngine.getScene() == bgMenuScene;
	}

	public boolean isOnMinigameModeScene() {
		return minigameModeScene != null 
				&& isOnBgMenu() 
				&& mEngine.getScene().getChildScene() == minigameModeScene;
	}
	
	public boolean isOnPuzzleLandModeScene() {
		return puzzlelandModeScene != null 
				&& isOnBgMenu() 
				&& mEngine.getScene().getChildScene() == puzzlelandModeScene;
	}

	public boolean isOnMainMenuScene() {
		return mainMenuScene != null 
				&& isOnBgMenu() 
				&& mEngine.getScene().getChildScene() == mainMenuScene;
	}

	public void setLoadingTextures(boolean loadingTextures) {
		this.loadingTextures = loadingTextures;
	}

	public boolean isLoadingTextures() {
		return loadingTextures;
	}

	public MenuState getMenuState() {
		if (menuState == null) {
			menuState = MenuState.MAINMENU; 
		}
		return menuState;
	}

}
