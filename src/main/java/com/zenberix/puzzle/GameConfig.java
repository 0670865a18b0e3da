/*
 * Persists the game's settings, progress flags and achievement counters between runs by copying
 * public static fields of the nested holder classes to and from the SharedPreferences file named
 * "preferences". Those static fields are the shared state. save writes all of them in one editor
 * commit. load overwrites them from storage, keeping each field's current value as the default
 * when its key is absent. Until load runs, every field holds its declared initial value, and
 * changes stay in memory only until save is called. DebbugingOptions, VisualOptions and
 * CodingOptions are never stored.
 */
package com.zenberix.puzzle;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenberix.puzzle.path.pathcreator.NormalPathCreator;

import org.anddev.andengine.engine.options.EngineOptions;

/**
 * Used only through static members; nothing here creates an instance.
 */
public final class GameConfig {
	
	/**
	 * Schema number written under the key "version"; load compares the stored number with it and,
	 * on a mismatch, rewrites the path creator setting before reading anything.
	 */
	public static int version = 1;
	
	/**
	 * Null until load assigns it; load falls back to "user" when the key is missing, unlike the
	 * other fields, which fall back to their current value.
	 */
	public static String lastUserName;
	
	/**
	 * Empty until a value is stored or loaded; load keeps it empty when the key is absent.
	 */
	public static String lastPlayed = "";
	
	/**
	 * Writes every persisted field through a single editor and one synchronous commit, whose
	 * boolean result is ignored. Each key must match the one read in load exactly, because a
	 * misspelled key silently falls back to the default on the next load.
	 */
	public static void save(Context context){
        // Mode 0 is Context.MODE_PRIVATE; load opens the same file name, so both must change
        // together.
        SharedPreferences s = context.getSharedPreferences("preferences", 0);
        
        SharedPreferences.Editor editor =  s.edit();
        
        // Stamps the current schema number, so a later load sees no mismatch and leaves the stored
        // gamePathCreator alone.
        editor.putInt("version", version);
        
        // UserChangeableOprions
        editor.putString("gamePathCreator", UserChangeableOptions.gamePathCreator);
        editor.putBoolean("flipperPieces", UserChangeableOptions.flipperPieces);
        editor.putBoolean("noWorkArea", UserChangeableOptions.noWorkArea);
        editor.putBoolean("adsEnable", UserChangeableOptions.adsEnable);
        // The enum is stored by its constant name (String.valueOf uses the enum's default
        // toString), e.g. "DIFFICULTY_MEDIUM"; load turns it back with Difficulty.valueOf, so
        // renaming a constant makes the stored value unreadable and valueOf throws
        // IllegalArgumentException.
        editor.putString("difficulty", String.valueOf(UserChangeableOptions.difficulty));
        editor.putBoolean("neverShowChangeDifficultyAgain", UserChangeableOptions.neverShowChangeDifficultyAgain);
        
        // Last played
        editor.putString("lastPlayed", GameConfig.lastPlayed);
        
        // last user name
        editor.putString("lastUserName", GameConfig.lastUserName);
        
        // GeneralOptions
        editor.putBoolean("soundEnable", GeneralOptions.soundEnable);
        editor.putBoolean("musicEnable", GeneralOptions.musicEnable);
        editor.putBoolean("rotationEnable", GeneralOptions.rotationEnable);
        editor.putBoolean("rated", GeneralOptions.rated);
        editor.putBoolean("first_open_campaign", GeneralOptions.first_open_campaign);
        editor.putBoolean("first_open_puzzleland", GeneralOptions.first_open_puzzleland);
        editor.putBoolean("first_open_mini", GeneralOptions.first_open_mini);
        editor.putBoolean("first_open_classic", GeneralOptions.first_open_classic);
        // Always stored as false regardless of any field, and load never reads this key.
        editor.putBoolean("first_time_app_starts", false);
        
        // HintsOptions
        editor.putBoolean("puzzleland_hints_enabled", HintsOptions.puzzlelandHintsEnabled);
        editor.putBoolean("minigame_hints_enabled", HintsOptions.minigameHintsEnabled);
        
        // Achivements Adquired Data
        editor.putInt("WonImportedImages", AchivementsAdquired.WonImportedImages);
        editor.putInt("AdquiredPointsPlaying", AchivementsAdquired.AdquiredPointsPlaying);
        editor.putInt("TotalPowers", AchivementsAdquired.TotalPowers);
        editor.putInt("UnlockedLevels", AchivementsAdquired.UnlockedLevels);
        editor.putInt("WonLevelsWithHardDifficulty", AchivementsAdquired.WonLevelsWithHardDifficulty);
        editor.putBoolean("ForAssemblingThePuzzleOutside", AchivementsAdquired.ForAssemblingThePuzzleOutside);
        editor.putBoolean("ForWinningALevelWithoutMissingAPiece", AchivementsAdquired.ForWinningALevelWithoutMissingAPiece);
        editor.putBoolean("ForWinningAllImagesInClassic", AchivementsAdquired.ForWinningAllImagesInClassic);
        editor.putBoolean("ForWinningAllMinigameLevels", AchivementsAdquired.ForWinningAllMinigameLevels);
        editor.putBoolean("ForWinningAllPuzzlelandLevels", AchivementsAdquired.ForWinningAllPuzzlelandLevels);
        editor.putBoolean("ForAdquiringXPointsPlaying", AchivementsAdquired.ForAdquiringXPointsPlaying);
        editor.putBoolean("ForWinningXImportedImages", AchivementsAdquired.ForWinningXImportedImages);
        editor.putBoolean("ForUsingMoreThanXPowersInAGame", AchivementsAdquired.ForUsingMoreThanXPowersInAGame);
        editor.putBoolean("ForWinningXPowersPlaying", AchivementsAdquired.ForWinningXPowersPlaying);
        editor.putBoolean("ForUnlockingAtLeastXLevels", AchivementsAdquired.ForUnlockingAtLeastXLevels);
        editor.putBoolean("ForActivateTheFirstExtraOption", AchivementsAdquired.ForActivateTheFirstExtraOption);
		editor.putBoolean("ForWinningAtLeastAClassicGameWithAllExtraOptions", AchivementsAdquired.ForWinningAtLeastAClassicGameWithAllExtraOptions);
        editor.putBoolean("ForWinningXGamesWithHardDifficulty", AchivementsAdquired.ForWinningXGamesWithHardDifficulty);
        
        // New Adquired Data
        editor.putBoolean("extraAdquired", NewAdquiredData.extraAdquired);
        editor.putBoolean("extraAdquiredPath", NewAdquiredData.extraAdquiredPath);
        editor.putBoolean("extraAdquiredNoBack", NewAdquiredData.extraAdquiredNoBack);
        editor.putBoolean("extraAdquiredFlipperWay", NewAdquiredData.extraAdquiredFlipperWay);
        editor.putBoolean("achivementAdquired", NewAdquiredData.achivementAdquired);
        editor.putBoolean("puzzlelandClicked", NewAdquiredData.puzzlelandClicked);
        
        // Commit the edits!	
        editor.commit();
	}
	
	/**
	 * Reads each persisted key back into its static field, passing the field's current value as
	 * the default so that keys never saved leave the in-memory value unchanged. It writes to
	 * storage only when the stored schema number differs from version.
	 */
	public static void load(Context context){
        // Same file and mode as save; the two must stay in step.
        SharedPreferences s = context.getSharedPreferences("preferences", 0);
        
        // A missing key reads as 0, so a first run with nothing saved always counts as a mismatch
        // against version 1.
        int configVersion = s.getInt("version", 0);
        // On a mismatch, for example stored 0 against current 1, the stored gamePathCreator is
        // overwritten with the in-memory value before the read below. The path creator therefore
        // reverts to whatever the field holds, which is NormalPathCreator's class name if nothing
        // has changed it. Other keys stay as stored, and this block must stay ahead of the reads.
        if(configVersion != version){
            SharedPreferences.Editor editor =  s.edit();
            editor.putInt("version", version);
            // UserChangeableOprions
            editor.putString("gamePathCreator", UserChangeableOptions.gamePathCreator);
            
            // Commit the edits!
            editor.commit();
        }
        
        // UserChangeableOprions
        UserChangeableOptions.gamePathCreator = s.getString("gamePathCreator", UserChangeableOptions.gamePathCreator);
        UserChangeableOptions.flipperPieces = s.getBoolean("flipperPieces", UserChangeableOptions.flipperPieces);
        UserChangeableOptions.noWorkArea = s.getBoolean("noWorkArea", UserChangeableOptions.noWorkArea);
        UserChangeableOptions.adsEnable = s.getBoolean("adsEnable", UserChangeableOptions.adsEnable);
        // Throws IllegalArgumentException if the stored text is not an exact constant name; the
        // default is built from the current field, so a missing key maps back to the same
        // constant.
        UserChangeableOptions.difficulty = Difficulty.valueOf(s.getString("difficulty", String.valueOf(UserChangeableOptions.difficulty)));
        UserChangeableOptions.neverShowChangeDifficultyAgain = s.getBoolean("neverShowChangeDifficultyAgain", UserChangeableOptions.neverShowChangeDifficultyAgain);
        
        // Last played
        GameConfig.lastPlayed = s.getString("lastPlayed", GameConfig.lastPlayed);
        
        // last user name
        GameConfig.lastUserName = s.getString("lastUserName", "user");
        
        // GeneralOptions
        GeneralOptions.soundEnable = s.getBoolean("soundEnable", GeneralOptions.soundEnable);
        GeneralOptions.musicEnable = s.getBoolean("musicEnable", GeneralOptions.musicEnable);
        GeneralOptions.rotationEnable = s.getBoolean("rotationEnable", GeneralOptions.rotationEnable);
        GeneralOptions.rated = s.getBoolean("rated", GeneralOptions.rated);
        GeneralOptions.first_open_campaign = s.getBoolean("first_open_campaign", GeneralOptions.first_open_campaign);
        GeneralOptions.first_open_puzzleland = s.getBoolean("first_open_puzzleland", GeneralOptions.first_open_puzzleland);
        GeneralOptions.first_open_mini = s.getBoolean("first_open_mini", GeneralOptions.first_open_mini);
        GeneralOptions.first_open_classic = s.getBoolean("first_open_classic", GeneralOptions.first_open_classic);
        
        // HintsOptions
        HintsOptions.puzzlelandHintsEnabled = s.getBoolean("puzzleland_hints_enabled", HintsOptions.puzzlelandHintsEnabled);
        HintsOptions.minigameHintsEnabled = s.getBoolean("minigame_hints_enabled", HintsOptions.minigameHintsEnabled);
        
        // Achivements Adquired Data
        AchivementsAdquired.WonImportedImages = s.getInt("WonImportedImages", AchivementsAdquired.WonImportedImages);
        AchivementsAdquired.AdquiredPointsPlaying = s.getInt("AdquiredPointsPlaying", AchivementsAdquired.AdquiredPointsPlaying);
        AchivementsAdquired.TotalPowers = s.getInt("TotalPowers", AchivementsAdquired.TotalPowers);
        AchivementsAdquired.UnlockedLevels = s.getInt("UnlockedLevels", AchivementsAdquired.UnlockedLevels);
        AchivementsAdquired.WonLevelsWithHardDifficulty = s.getInt("WonLevelsWithHardDifficulty", AchivementsAdquired.WonLevelsWithHardDifficulty);
        AchivementsAdquired.ForAssemblingThePuzzleOutside = s.getBoolean("ForAssemblingThePuzzleOutside", AchivementsAdquired.ForAssemblingThePuzzleOutside);
        AchivementsAdquired.ForWinningALevelWithoutMissingAPiece = s.getBoolean("ForWinningALevelWithoutMissingAPiece", AchivementsAdquired.ForWinningALevelWithoutMissingAPiece);
        AchivementsAdquired.ForWinningAllImagesInClassic = s.getBoolean("ForWinningAllImagesInClassic", AchivementsAdquired.ForWinningAllImagesInClassic);
        AchivementsAdquired.ForWinningAllMinigameLevels = s.getBoolean("ForWinningAllMinigameLevels", AchivementsAdquired.ForWinningAllMinigameLevels);
        AchivementsAdquired.ForWinningAllPuzzlelandLevels = s.getBoolean("ForWinningAllPuzzlelandLevels", AchivementsAdquired.ForWinningAllPuzzlelandLevels);
        AchivementsAdquired.ForAdquiringXPointsPlaying = s.getBoolean("ForAdquiringXPointsPlaying", AchivementsAdquired.ForAdquiringXPointsPlaying);
        AchivementsAdquired.ForWinningXImportedImages = s.getBoolean("ForWinningXImportedImages", AchivementsAdquired.ForWinningXImportedImages);
        AchivementsAdquired.ForUsingMoreThanXPowersInAGame = s.getBoolean("ForUsingMoreThanXPowersInAGame", AchivementsAdquired.ForUsingMoreThanXPowersInAGame);
        AchivementsAdquired.ForWinningXPowersPlaying = s.getBoolean("ForWinningXPowersPlaying", AchivementsAdquired.ForWinningXPowersPlaying);
        AchivementsAdquired.ForUnlockingAtLeastXLevels = s.getBoolean("ForUnlockingAtLeastXLevels", AchivementsAdquired.ForUnlockingAtLeastXLevels);
        AchivementsAdquired.ForActivateTheFirstExtraOption = s.getBoolean("ForActivateTheFirstExtraOption", AchivementsAdquired.ForActivateTheFirstExtraOption);
		AchivementsAdquired.ForWinningAtLeastAClassicGameWithAllExtraOptions = s.getBoolean("ForWinningAtLeastAClassicGameWithAllExtraOptions", AchivementsAdquired.ForWinningAtLeastAClassicGameWithAllExtraOptions);
        AchivementsAdquired.ForWinningXGamesWithHardDifficulty = s.getBoolean("ForWinningXGamesWithHardDifficulty", AchivementsAdquired.ForWinningXGamesWithHardDifficulty);
        
        // New Adquired Data
        NewAdquiredData.extraAdquired = s.getBoolean("extraAdquired", NewAdquiredData.extraAdquired);
        NewAdquiredData.extraAdquiredPath = s.getBoolean("extraAdquiredPath", NewAdquiredData.extraAdquiredPath);
        NewAdquiredData.extraAdquiredNoBack = s.getBoolean("extraAdquiredNoBack", NewAdquiredData.extraAdquiredNoBack);
        NewAdquiredData.extraAdquiredFlipperWay = s.getBoolean("extraAdquiredFlipperWay", NewAdquiredData.extraAdquiredFlipperWay);
        NewAdquiredData.achivementAdquired = s.getBoolean("achivementAdquired", NewAdquiredData.achivementAdquired);
        NewAdquiredData.puzzlelandClicked = s.getBoolean("puzzlelandClicked", NewAdquiredData.puzzlelandClicked);
	}
	
	/**
	 * Persisted by constant name, so the names themselves are part of the stored format.
	 */
	public static enum Difficulty{
		DIFFICULTY_EASY,
		DIFFICULTY_MEDIUM,
		DIFFICULTY_HARD
	}
	
	/**
	 * Every field here is saved and loaded; the initializers are the values seen before anything
	 * has been stored.
	 */
	public static final class UserChangeableOptions {
		/**
		 * Holds a fully qualified class name rather than an instance; the same string is written
		 * back when load finds a version mismatch.
		 */
		public static String gamePathCreator = NormalPathCreator.class.getName();
		public static boolean flipperPieces = false;
		public static boolean noWorkArea = false;
		public static boolean adsEnable = true;
		public static Difficulty difficulty = Difficulty.DIFFICULTY_MEDIUM;
		public static boolean neverShowChangeDifficultyAgain = false;
	}
	
	/**
	 * Not saved or loaded, so the value returns to its initializer each time the process starts.
	 */
	final public static class DebbugingOptions {
		public static boolean show_junctions = false;
	}
	
	final public static class VisualOptions {
		/**
		 * Kept in memory only; neither save nor load touches it.
		 */
		public static EngineOptions.ScreenOrientation screenOrientation = EngineOptions.ScreenOrientation.LANDSCAPE;
	}
	
	/**
	 * None of these are stored by save or load, so changes last only for the running process.
	 */
	final public static class CodingOptions {	
		public static boolean gAnalytic_enable = true;
		public static boolean gamemusic_enable = true;
		public static int scores_max_row = 1;
		public static boolean internalAds_enable = false;
		public static boolean show_hints_always = false;
		public static boolean billing_enable = true;
	}
	
	/**
	 * Every field except fullAppBought is saved and loaded.
	 */
	final public static class GeneralOptions {	
		public static boolean soundEnable = true;
		public static boolean musicEnable = true;
		public static boolean rotationEnable = false;
		/**
		 * Neither saved nor loaded, so it is false again whenever the process starts.
		 */
		public static boolean fullAppBought = false;
		public static boolean rated = false;
		public static boolean first_open_campaign = false;
		public static boolean first_open_puzzleland = false;
		public static boolean first_open_mini = false;
		public static boolean first_open_classic = false;
	}
	
	final public static class NewAdquiredData {
		public static boolean extraAdquired = false;
		public static boolean extraAdquiredPath = false;
		public static boolean extraAdquiredNoBack = false;
		public static boolean extraAdquiredFlipperWay = false;
		public static boolean achivementAdquired = false;
		/**
		 * The only flag in this group that starts true, so it reads as true until a false value is
		 * saved.
		 */
		public static boolean puzzlelandClicked = true;
	}
	
	final public static class HintsOptions {
		public static boolean puzzlelandHintsEnabled = true;
		public static boolean minigameHintsEnabled = true;
	}
	
	/**
	 * Combines fixed thresholds (the final constants, never stored) with counters and flags that
	 * save and load persist.
	 */
	final public static class AchivementsAdquired {
		public static final int IMPORTED_IMAGES_LIMIT = 10;
		public static final int POINTS_PLAYING_LIMIT = 3000;
		public static final int WON_POWERS_LIMIT = 10;
		public static final int USED_POWERS_LIMIT = 8;
		public static final int LOCKED_LEVELS_LIMIT = 7;
		public static final int LEVELS_WITH_HARD_DIFFICULTY_LIMIT = 10;
		
		/**
		 * The counter keys in save and load are spelled exactly like these field names.
		 */
		public static int WonImportedImages = 0;
		public static int AdquiredPointsPlaying = 0;
		public static int TotalPowers = 0;
		/**
		 * Set from the size of GameContext.lockedLevels when this nested class is first
		 * initialized, which is 21 with the entries listed there; load replaces it only if a value
		 * was stored.
		 */
		public static int UnlockedLevels = GameContext.lockedLevels.size();
		public static int WonLevelsWithHardDifficulty = 0;
		
		/**
		 * Every flag below starts false and is stored under a key identical to its field name.
		 */
		public static boolean ForAssemblingThePuzzleOutside = false;
		public static boolean ForWinningALevelWithoutMissingAPiece = false;
		public static boolean ForWinningAllImagesInClassic = false;
		public static boolean ForWinningAllMinigameLevels = false;
		public static boolean ForWinningAllPuzzlelandLevels = false;
		public static boolean ForAdquiringXPointsPlaying = false;
		public static boolean ForWinningXImportedImages = false;
		public static boolean ForUsingMoreThanXPowersInAGame = false;
		public static boolean ForWinningXPowersPlaying = false;
		public static boolean ForUnlockingAtLeastXLevels = false;
		public static boolean ForActivateTheFirstExtraOption = false;
		public static boolean ForWinningAtLeastAClassicGameWithAllExtraOptions = false;
		public static boolean ForWinningXGamesWithHardDifficulty = false;
	}
}
