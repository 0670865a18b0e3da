/*
 * Builds a puzzle game resolver from an XML level asset and drives level-specific behaviour during
 * play. The constructor registers one anonymous loader per element name (Level, Hint, Gift,
 * GameAware, ConfigPiece, InitialPiece, DynamicPiece) and parses the asset, filling lists that
 * later calls read: resolveClass places initial pieces, createPiece applies per-class settings,
 * and onUpdate asks each dynamic checker when to swap or add a piece. Dynamic pieces are built on
 * one background thread and attached to the scene through runOnUpdateThread. Global user options
 * that the Level element overwrites are captured before parsing and restored in free.
 */
package com.zenberix.puzzle.gameaware;

import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameConfig.Difficulty;
import com.zenberix.puzzle.GameConfig.UserChangeableOptions;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.component.box.HintData;
import com.zenberix.puzzle.gameaware.dynamicchecker.IDynamicChecker;
import com.zenberix.puzzle.gameaware.gifts.IGameGift;
import com.zenberix.puzzle.nature.NatureTexturesManager;
import com.zenberix.puzzle.path.BiggerPath;
import com.zenberix.puzzle.path.pathcreator.IPathCreator;
import com.zenberix.puzzle.piece.DNA;
import com.zenberix.puzzle.piece.ICancelablePower;
import com.zenberix.puzzle.piece.Piece;
import com.zenberix.puzzle.piece.PieceCreationParams;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.anddev.andengine.level.LevelLoader;
import org.anddev.andengine.util.MathUtils;
import org.xml.sax.Attributes;

public class LevelLoaderGameAware extends SimpleEffectsGameResolver {

    private String levelID;
	/**
	 * Stays 0 until the Level element resolves its image resource; initMeasures and the game and
	 * classic-list IDs read it.
	 */
	private int imageID = 0;
	/**
	 * Default of 600 (10 * 60) holds unless the Level element has a duration attribute.
	 */
	private float levelDuration = 10 * 60;
	/**
	 * Filled by the InitialPiece loader and searched in order by resolveClass, one entry per
	 * placed piece, so count="3" yields three entries.
	 */
	private List<InitialPieceInfo> initialPieceInfoList = new ArrayList<InitialPieceInfo>();
	private List<LevelLoaderGameAware.DynamicPieceInfo> dynamicPieceInfoList = new ArrayList<LevelLoaderGameAware.DynamicPieceInfo>();
	private List<ConfigPiece> configPieceList = new ArrayList<ConfigPiece>();
	private List<HintData> hints = new ArrayList<HintData>();
    private List<IGameGift> gifts = new ArrayList<IGameGift>();

	/**
	 * FIXED uses the index attribute as given; RANDOM draws free cells and overwrites it.
	 */
	protected enum InitialDistribution {RANDOM, FIXED}

	/**
	 * How the piece to replace is chosen from the candidates: a random one or the first in the
	 * list.
	 */
	protected enum DynamicDistribution {RANDOM, FIRST}

	/**
	 * REPLACE swaps a piece in place and restores the original when the new piece is freed,
	 * FULL_REPLACE swaps without restoring, and INSERT adds a new piece from outside the picture
	 * while the source stays in the scene.
	 */
	protected enum DynamicWay {REPLACE, INSERT, FULL_REPLACE}

	/**
	 * Adds a reset hook for per-parse state such as the initial loader's taken-cell set; only
	 * initialPieceLoader's reset is called from this class.
	 */
	private interface ILevelLoader extends LevelLoader.IEntityLoader {
		public void reset();
	}

	// ===========================================================
	// Constructor
	// ===========================================================

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public LevelLoaderGameAware(PuzzleGameActivity game, String levelID, IGameAware ...gameAwares) {
		super(game, gameAwares);
		// NOTE LevelLoader for loading level from assets
		LevelLoader levelLoader = new LevelLoader("lvl/");
		levelLoader.registerEntityLoader("Level", this.levelLoader);
		levelLoader.registerEntityLoader("Hint", this.levelHint);
        levelLoader.registerEntityLoader("Gift", levelGift);
		levelLoader.registerEntityLoader("GameAware", this.gameAwareLoader);
		levelLoader.registerEntityLoader("ConfigPiece", this.configPieceLoader);
		levelLoader.registerEntityLoader("InitialPiece", this.initialPieceLoader);
		levelLoader.registerEntityLoader("DynamicPiece", this.dynamicPieceLoader);
		try {
			// Parsing runs synchronously, so every list and option is filled before the
			// constructor returns; an IOException is printed and leaves the defaults in place.
			levelLoader.loadLevelFromAsset(game, levelID);
		} catch (final IOException e) {
			e.printStackTrace();
		}
		this.levelID = levelID;
	}
	
	@Override
	public IGameAware copy() {
		// The new instance re-parses the same level asset and receives references to the
		// game-aware objects currently in the list.
		IGameAware[] gameAwares = new IGameAware[getGameAwareList().size()];
		for (int i = 0; i < getGameAwareList().size(); i++) {
			gameAwares[i] = getGameAwareList().get(i);
		}
		return new LevelLoaderGameAware(game, getLevelID(), gameAwares);
	}
	
	@Override
	public void reset() {
		super.reset();
		// Clearing the taken-cell set lets a later InitialPiece parse draw from the whole board
		// again; initialPieceInfoList itself is kept.
		if (initialPieceLoader != null) initialPieceLoader.reset();
		if (dynamicPieceInfoList == null) return;
		for (DynamicPieceInfo pieceInfo : dynamicPieceInfoList) {
			// Each dynamic entry returns to idle: with piece null onUpdate asks the checker again,
			// and a null fromPiece means no replaced piece will be restored.
			pieceInfo.dynamicChecker.reset();
			pieceInfo.fromPiece = null;
			pieceInfo.piece = null;
		}
	}
	
	// ===========================================================
	// Class Properties
	// ===========================================================
	
	private boolean savedFlipperPiece = GameConfig.UserChangeableOptions.flipperPieces;
	/**
	 * These captures run as field initializers, before the constructor parses the level, so free
	 * can put the global options back as they were.
	 */
	private String savedPathCreator = GameConfig.UserChangeableOptions.gamePathCreator;
	private Difficulty savedDifficulty = UserChangeableOptions.difficulty;
	private boolean savedNoWorkArea = GameConfig.UserChangeableOptions.noWorkArea;

	/**
	 * Per-element state for one DynamicPiece entry, also passed as the creation parameters of the
	 * piece it produces; piece is non-null while a produced piece is alive, fromPiece is the scene
	 * piece it came from, and selPieces is the candidate list the checker may fill.
	 */
	public class DynamicPieceInfo extends PieceCreationParams {
		public DynamicWay way;
		public DynamicDistribution distribution;
		public IDynamicChecker dynamicChecker;

		public Piece fromPiece;
		public Piece piece;
		/**
		 * Set while a background creation is pending so onUpdate does not start a second one for
		 * the same entry.
		 */
		protected boolean lockDydamicChecking;
		public List<Piece> selPieces = new ArrayList<Piece>();
	}
	/**
	 * One ConfigPiece element: a method found by name on a piece class, called with a boolean on
	 * each new piece of exactly that class.
	 */
	private class ConfigPiece {
		public Class pieceClass;
		public Method pieceMethod;
		public boolean value;
	}

	// ===========================================================
	// Levels
	// ===========================================================

	private ILevelLoader initialPieceLoader = new ILevelLoader() {
		// Cells already given to an initial piece during this parse; FIXED entries mark their cell
		// too, so RANDOM draws in later elements avoid them, but only when the FIXED element comes
		// first in the file.
		private BitSet bitSet = new BitSet();

		@Override
		public void onLoadEntity(final String pEntityName, final Attributes pAttributes) {
			InitialPieceInfo pieceInfo = new InitialPieceInfo();
			for (int i = 0; i < pAttributes.getLength(); i++) {
				pieceInfo.creationProperties.setProperty(pAttributes.getLocalName(i), pAttributes.getValue(i));
			}
			try {
				// An unknown name leaves pieceClass null without any message.
				pieceInfo.pieceClass = Class.forName("com.zenberix.puzzle.piece." + pAttributes.getValue("name"));
			} catch (ClassNotFoundException cnfe) {
			}
			int count;
			if (pAttributes.getValue("count") == null) {
				count = 1;
			} else {
				count = Integer.valueOf(pAttributes.getValue("count"));
			}
			String index = pAttributes.getValue("index");
			if (index == null) {
				index = "0";
			}
			pieceInfo.index = Integer.valueOf(index);
			String distribution = pAttributes.getValue("distribution");
			if (distribution == null) distribution = "RANDOM";
			InitialDistribution initDistribution = InitialDistribution.valueOf(distribution);
			switch (initDistribution) {
			case RANDOM:
				// Example with count=3: each pass draws an unused cell and marks it; after the
				// first and second draws the filled entry is added and a fresh one sharing the
				// same properties object and class is started, and the third is added after the
				// switch, giving three entries on three distinct cells.
				while (count != 0) {
					// pick a free cell not yet taken by another initial piece
					do {
						// The draw spans every cell of the pieceCountX by pieceCountY grid, so the
						// game measures must be available while the level is parsed.
						pieceInfo.index = MathUtils.random(0,
								getGameMeasure().pieceCountX * getGameMeasure().pieceCountY - 1);
					} while (bitSet.get(pieceInfo.index));
					bitSet.set(pieceInfo.index);
					count--;
					if (count > 0) {
						InitialPieceInfo temp = pieceInfo;
						initialPieceInfoList.add(pieceInfo);
						pieceInfo = new InitialPieceInfo();
						pieceInfo.creationProperties = temp.creationProperties;
						pieceInfo.pieceClass = temp.pieceClass;
					}
				}
				break;
			case FIXED:
				bitSet.set(pieceInfo.index);
				break;
			}
			initialPieceInfoList.add(pieceInfo);

		}

		@Override
		public void reset() {
			bitSet = new BitSet();
		}
	};

	private ILevelLoader dynamicPieceLoader = new ILevelLoader() {

		@Override
		public void onLoadEntity(final String pEntityName, final Attributes pAttributes) {
			DynamicPieceInfo pieceInfo = new DynamicPieceInfo();
			for (int i = 0; i < pAttributes.getLength(); i++) {
				pieceInfo.creationProperties.setProperty(pAttributes.getLocalName(i), pAttributes.getValue(i));
			}
			try {
				pieceInfo.pieceClass = Class.forName("com.zenberix.puzzle.piece." + pAttributes.getValue("name"));
			} catch (ClassNotFoundException e1) { 
				e1.printStackTrace();
			}
			try {
				String checker = pAttributes.getValue("checker");
				// Checkers are built through a public no-argument constructor, then given the
				// game, this resolver and their own entry.
				if (checker == null) checker = "BaseDynamicChecker";
				Class dynamicCheckerClass = Class.forName("com.zenberix.puzzle.gameaware.dynamicchecker." + checker);
				Constructor gameAwareConstruct = dynamicCheckerClass.getConstructor();
				pieceInfo.dynamicChecker = (IDynamicChecker) gameAwareConstruct.newInstance();
				pieceInfo.dynamicChecker.initialization(game, LevelLoaderGameAware.this, pieceInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String way = pAttributes.getValue("way");
			if (way == null) way = "REPLACE";
			// valueOf needs the exact constant name, so an unknown way or distribution throws out
			// of the parse.
			pieceInfo.way = DynamicWay.valueOf(way);
	      String distribution = pAttributes.getValue("distribution");
	      if (distribution == null) distribution = "RANDOM";
	      pieceInfo.distribution = DynamicDistribution.valueOf(distribution);

	      dynamicPieceInfoList.add(pieceInfo);
	    }

		@Override
		public void reset() {

		}
	};

	/**
	 * String form used as the key in the classic playable list.
	 */
	public String getImageIDForGame() {
		return String.valueOf(imageID);
	}
	
	public int getImageID() {
		return imageID;
	}
	
	private ILevelLoader levelLoader = new ILevelLoader() {

		@Override
		public void onLoadEntity(final String pEntityName, final Attributes pAttributes) {
			final String image = pAttributes.getValue("image");
			// getIdentifier is called with no type, so the image attribute must carry it, as in
			// type/name; an unresolved name gives 0.
			imageID = game.getResources().getIdentifier(image, null, game.getPackageName());
			
			final String duration = pAttributes.getValue("duration");
			
			if (duration != null) {
				setLevelDuration(Float.valueOf(duration));
			}
			
			final String difficulty = pAttributes.getValue("difficulty");
			if (difficulty != null) {
                // Overwrites the global difficulty; free restores it from savedDifficulty, which
                // setSavedDifficulty can replace.
                UserChangeableOptions.difficulty = Difficulty.valueOf(difficulty);
            }
			
			String pathCreatorName = pAttributes.getValue("path");
			if (pathCreatorName == null) pathCreatorName = "NormalPathCreator";
			try {
				Class pathCreatorClass = Class.forName("com.zenberix.puzzle.path.pathcreator." + pathCreatorName);
				// The first public constructor is invoked with no arguments; any failure is
				// printed and pathCreator keeps its previous value.
				Constructor pathCreatorConstructor = pathCreatorClass.getConstructors()[0];
				pathCreator = (IPathCreator) pathCreatorConstructor.newInstance();

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			String waysToPlay = pAttributes.getValue("ways");
			if (waysToPlay != null) {
			    // Matching is by substring, so ways="flipper,no_back" turns on both options and
			    // text containing neither turns both off.
			    if (waysToPlay.contains("flipper")) {
			        UserChangeableOptions.flipperPieces = true;
                } else {
                    UserChangeableOptions.flipperPieces = false;
                }

                if (waysToPlay.contains("no_back")) {
                    UserChangeableOptions.noWorkArea = true;
                } else {
                    UserChangeableOptions.noWorkArea = false;
                }
            } else {
                // Without a ways attribute both options are forced off for this level rather than
                // left at the user's choice.
                UserChangeableOptions.flipperPieces = false;
                UserChangeableOptions.noWorkArea = false;
            }
		}

		@Override
		public void reset() {

		}
	};

	private ILevelLoader gameAwareLoader = new ILevelLoader() {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public void onLoadEntity(final String pEntityName, final Attributes pAttributes) {
			try {
				Class gameAwareClass = Class.forName("com.zenberix.puzzle.gameaware." + pAttributes.getValue("name"));
				// Game awares are created through their first public constructor with the game as
				// the single argument.
				Constructor gameAwareConstruct = gameAwareClass.getConstructors()[0];
				IGameAware gameAware = (IGameAware) gameAwareConstruct.newInstance(game);
				getGameAwareList().add(gameAware);
                if (gameAware instanceof SimpleGameAware) {
                    ((SimpleGameAware)gameAware).setGameResolver(LevelLoaderGameAware.this);
                }
			} catch (Exception e) {
				e.printStackTrace();
			}
        }

		@Override
		public void reset() {

		}
	};

	private ILevelLoader configPieceLoader = new ILevelLoader() {
		@SuppressWarnings({ "unchecked" })
		@Override
		public void onLoadEntity(final String pEntityName, final Attributes pAttributes) {
			ConfigPiece config = new ConfigPiece();
			try {
				config.pieceClass = Class.forName("com.zenberix.puzzle.piece." + pAttributes.getValue("name"));
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}
			String methodName = pAttributes.getValue("method");
			if (methodName != null) {
				// getMethods covers public methods, inherited ones included; the first with a
				// matching name is taken, so overloads are not told apart.
				for (Method m: config.pieceClass.getMethods()) {
					if (m.getName().equals(methodName)) {
						config.pieceMethod = m;
						break;
					}
				}
				String value = pAttributes.getValue("value");
				if (value != null) {
					// Boolean.valueOf gives true only for "true" in any letter case; without a
					// value the method receives false.
					config.value = Boolean.valueOf(value);
				}
			}
			configPieceList.add(config);
        }

		@Override
		public void reset() {

		}
	};

	@SuppressWarnings("unchecked")
	@Override
	public Piece createPiece(BiggerPath aPath, DNA dna, PieceCreationParams creationParams) {
		// Every ConfigPiece whose class equals the piece's exact runtime class calls its method
		// with the stored boolean; subclasses do not match, and reflective failures are printed
		// while the piece is still returned.
		Piece piece = super.createPiece(aPath, dna, creationParams);
		for (ConfigPiece config: configPieceList) {
			if (config.pieceClass.equals(piece.getClass())) {
				try {
					config.pieceMethod.invoke(piece, config.value);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return piece;
	}

	public String getLevelID() {
	    return levelID;
    }

	@Override
	public void onUpdate(float pSecondsElapsed) {
		super.onUpdate(pSecondsElapsed);
		if (! game.isTotallyLoaded() || game.isGameFinished()) return;

		for (DynamicPieceInfo pieceInfo: dynamicPieceInfoList) {
			if (pieceInfo.piece == null) {
				pieceInfo.selPieces.clear();
				// The checker is consulted only while the entry is idle and unlocked; it gets the
				// elapsed time and may fill selPieces with its own candidates.
				if (! pieceInfo.lockDydamicChecking && pieceInfo.dynamicChecker.dynamicCheck(elapsedTime, pieceInfo.selPieces)) {
					executeDynamicPieceInfo(pieceInfo);
				}
			} else {
				// While a produced piece exists the entry waits for it to be freed. For REPLACE
				// fromPiece is still set then, so if the freed piece is still attached to
				// something other than a piece, the original goes back into the scene with the
				// freed piece's properties copied onto it.
				if (pieceInfo.piece.isFreed()) {
					if (pieceInfo.fromPiece != null && pieceInfo.piece.hasParent() && !(pieceInfo.piece.getParent() instanceof Piece)) {
						gameScene.removePiece(pieceInfo.piece);
						gameScene.insertPiece(pieceInfo.fromPiece);
						pieceInfo.fromPiece.copyPieceProperties(pieceInfo.piece);
					}
					pieceInfo.piece = null;
				}
			}
		}
	}

	/**
	 * One worker thread means pending dynamic creations run one after another, never in parallel.
	 */
	private ExecutorService executerOptimizer = Executors.newSingleThreadExecutor();
	private void executeDynamicPieceInfo(final DynamicPieceInfo pieceInfo) {

		// Fallback pool when the checker chose nothing: initial pieces of exactly the Piece class
		// that are unlocked, not docked to the background, not animating and not joining.
		if (pieceInfo.selPieces.isEmpty()) {
			List<Piece> gamePiece = new ArrayList<Piece>(gameScene.getPieces());
			for (Piece piece: gamePiece)
				if (piece.isInitialPiece() && ! piece.isLocked() &&
						piece.getClass().equals(Piece.class) && !piece.isDockedToBackground() &&
						! piece.isAnimating() && !piece.isJoining()) {
					pieceInfo.selPieces.add(piece);
				}
		}
		switch(pieceInfo.way) {
		case INSERT:
		case REPLACE:
		case FULL_REPLACE:
			// No candidate means nothing happens and the lock flag stays clear, so the checker is
			// asked again on the next update.
			if (pieceInfo.selPieces.isEmpty()) return;
			switch(pieceInfo.distribution) {
			case RANDOM:
				pieceInfo.fromPiece = pieceInfo.selPieces.get(MathUtils.random(0, pieceInfo.selPieces.size() -1));
				break;
			case FIRST:
				pieceInfo.fromPiece = pieceInfo.selPieces.get(0);
				break;
			}
			if (pieceInfo.fromPiece == null) {
				return;
			} else if (pieceInfo.fromPiece.isLocked() && !pieceInfo.fromPiece.isDockedToBackground()) {
				System.out.println("ZENBERIX ERROR: DynamicChecker " + pieceInfo.dynamicChecker.getClass().getCanonicalName() + " selected a locked piece");
				return;
			} else {
				if (pieceInfo.fromPiece.isDockedToBackground()) {
					pieceInfo.fromPiece.undockFromBackground();
				}
				if (pieceInfo.fromPiece instanceof ICancelablePower && !((ICancelablePower) pieceInfo.fromPiece).isPowerCanceled()) {
					((ICancelablePower) pieceInfo.fromPiece).cancelPower();
				}
				// Locked so the source is not picked again while its replacement is built.
				pieceInfo.fromPiece.lock();
			}
			break;
		}
		// Set on the update thread before the task is queued, so onUpdate starts no other creation
		// for this entry.
		pieceInfo.lockDydamicChecking = true;
		executerOptimizer.execute(new Runnable() {
			
			@Override
			public void run() {
				if (pieceInfo.fromPiece instanceof ICancelablePower) {
					// Polls every 100 ms until the source's cancel animation ends, keeping that
					// wait off the update thread.
					while(((ICancelablePower) pieceInfo.fromPiece).cancelAnimationRunning()) {
						try { Thread.sleep(100); } catch (InterruptedException e) {}
					}
				}
				// The new piece reuses the source's path and DNA and takes this entry as creation
				// parameters, so createPiece applies ConfigPiece settings to it as well.
				pieceInfo.piece = createPiece(pieceInfo.fromPiece.getImageWrapper().getPath(), pieceInfo.fromPiece.getDNA(), pieceInfo);
				pieceInfo.piece.setEffects();
				if (pieceInfo.way.equals(DynamicWay.INSERT)) {
					// Scene changes are posted to the update thread; if the game finished
					// meanwhile, the new piece is freed instead of added.
					game.runOnUpdateThread(new Runnable() {
						
						@Override
						public void run() {
							if (game.isGameFinished()) pieceInfo.piece.free();
							else {
								pieceInfo.piece.createdFrom(pieceInfo.fromPiece);
								GameMeasure gameMeasure = getGameMeasure();
								// A random side from 1 to 4 places the piece just outside the
								// picture area; case 4, for example, puts its right edge at
								// -marginWidth.
								switch(MathUtils.random(1, 4)) {
								case 1: //top
									pieceInfo.piece.setPosition(gameMeasure.picBackgroundX - gameMeasure.marginWidth,
																 -gameMeasure.marginHeight - pieceInfo.piece.getHeight());
									break;
								case 2: //right
									pieceInfo.piece.setPosition(gameMeasure.picBackgroundWidth + gameMeasure.paddingWidth*2 + gameMeasure.marginWidth,
																 gameMeasure.picBackgroundY - gameMeasure.marginHeight);
									break;
								case 3: //bottom
									pieceInfo.piece.setPosition(gameMeasure.picBackgroundX - gameMeasure.marginWidth,
											gameMeasure.picBackgroundHeight + gameMeasure.paddingHeight*2 + gameMeasure.marginHeight);
									break;
								case 4: //left
									pieceInfo.piece.setPosition(-gameMeasure.marginWidth - pieceInfo.piece.getWidth(),
																 gameMeasure.picBackgroundY - gameMeasure.marginHeight);
									break;
								}
								gameScene.insertPiece(pieceInfo.piece);
								// The source stays in the scene, so it is unlocked and forgotten;
								// with fromPiece null no restore happens when the new piece is
								// freed.
								pieceInfo.fromPiece.unlock();
								pieceInfo.fromPiece = null;
							}
						}
					});
					// Cleared right after posting; the entry already holds a non-null piece, so
					// onUpdate waits for it to be freed instead of re-checking.
					pieceInfo.lockDydamicChecking = false;
				} else {
					game.runOnUpdateThread(new Runnable() {
						
						@Override
						public void run() {
							if (game.isGameFinished()) pieceInfo.piece.free();
							else {
								pieceInfo.piece.createdFrom(pieceInfo.fromPiece);
								// The new piece takes the source's position in the scene's piece
								// list; if the source is gone, the new piece is freed.
								int index = gameScene.getPieces().indexOf(pieceInfo.fromPiece);
								if (index != -1) {
									gameScene.removePiece(pieceInfo.fromPiece);
									gameScene.insertPiece(pieceInfo.piece, index);
								} else {
									pieceInfo.piece.free();
								}
								pieceInfo.fromPiece.unlock();
								// Only FULL_REPLACE forgets the source; REPLACE keeps it so
								// onUpdate can restore it later.
								if (pieceInfo.way.equals(DynamicWay.FULL_REPLACE)) {
									pieceInfo.fromPiece = null;
								}
							}
						}
					});
					pieceInfo.lockDydamicChecking = false;
				}
			}
		});
	}

	@Override
	protected void initMeasures() {
		// The drawable for imageID is published before the base measures are computed, so this
		// relies on the Level element having set imageID.
		GameContext.currentDrawable = game.getResources().getDrawable(imageID);
		super.initMeasures();
	}

	@Override
	protected PieceCreationParams resolveClass(int piecePosition) {
		// The first entry whose index matches wins, so with duplicate indexes only the earliest
		// counts.
		for (InitialPieceInfo pieceInfo: initialPieceInfoList) {
			if (pieceInfo.index == piecePosition) {
				return pieceInfo;
			}
		}
		return super.resolveClass(piecePosition);
	}

	public void setLevelDuration(final float duration) {
		this.levelDuration = duration;
	}

	public float getLevelDuration() {
		return this.levelDuration;
	}

	public void setSavedDifficulty(Difficulty difficulty) {
	    savedDifficulty = difficulty;
    }
	
	@Override
	public void free() {
		// Restores the four global options captured before parsing, then stops the worker;
		// shutdown lets already queued tasks run but accepts no new ones.
		GameConfig.UserChangeableOptions.difficulty = savedDifficulty;
		GameConfig.UserChangeableOptions.flipperPieces = savedFlipperPiece;
		GameConfig.UserChangeableOptions.gamePathCreator = savedPathCreator;
		GameConfig.UserChangeableOptions.noWorkArea = savedNoWorkArea;
		executerOptimizer.shutdown();
		super.free();
	}

	public List<HintData> getHints() {
		return this.hints;
	}

	private ILevelLoader levelHint = new ILevelLoader() {
		@SuppressWarnings({ "unchecked" })
		@Override
		public void onLoadEntity(final String pEntityName, final Attributes pAttributes) {

			HintData data = new HintData();
			String textRes = pAttributes.getValue("text");
			// Same getIdentifier lookup as the level image, so text must name a type as well.
			data.textID = game.getResources().getIdentifier(textRes, null, game.getPackageName());
			String glyphIndex = pAttributes.getValue("texture");

			try {
				NatureTexturesManager texturesManager = (NatureTexturesManager) NatureTexturesManager.getDefInstance();
				// texture names a field declared on the texture manager's class; its int value
				// becomes the hint's region ID, and any failure is printed while the hint is still
				// added.
				final Field field = texturesManager.getClass().getDeclaredField(glyphIndex);
				data.regionID = field.getInt(field);
			} catch (Exception e) {
				e.printStackTrace();
			}
			hints.add(data);
		}

		public void reset() {
		}
	};

	@Override
	public void onGameFinished(float gameTime, String gameID) {
		super.onGameFinished(gameTime, gameID);
		// The image ID string is added only once, so finishing the same level again does not
		// duplicate it.
		if(!GameContext.classicPlayableList.contains(getImageIDForGame())) {
			GameContext.classicPlayableList.add(getImageIDForGame());
		}
		// Stored as the level game id (image id + "_level") that its records use and the classic gallery reads back.
		game.getDbAdapter().setLevelDone(this.getLevelID(), gameID);
	}

    private ILevelLoader levelGift = new ILevelLoader() {
        @SuppressWarnings({ "unchecked" })
        @Override
        public void onLoadEntity(final String pEntityName, final Attributes pAttributes) {
            // Every attribute, name included, goes to the gift so createFromProps can read its
            // settings.
            Properties props = new Properties();
            for (int i = 0; i < pAttributes.getLength(); i++) {
                props.setProperty(pAttributes.getLocalName(i), pAttributes.getValue(i));
            }
            final String name = pAttributes.getValue("name");

            // A Gift element without name is skipped; a failed lookup or construction is printed
            // and adds nothing.
            if (name != null) {
                try {
                    Class gift = Class.forName("com.zenberix.puzzle.gameaware.gifts." + name);
                    Constructor giftConstructor = gift.getConstructor();
                    IGameGift gameGift = (IGameGift) giftConstructor.newInstance();
                    gameGift.createFromProps(game, props);
                    gifts.add(gameGift);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void reset() {

        }
    };

	public List<IGameGift> getGifts() {
        return this.gifts;
    }
}
