/*
 * Loads the game's sound effects from assets once and keys each one by an integer in a shared
 * SoundLibrary. The constructor creates the library, loads every sound, and only then publishes
 * itself as the default instance that other code reaches through the static getters. Sounds are
 * created through the engine's sound manager, so the engine must already exist when this is
 * constructed.
 */
package com.zenberix.puzzle;

import java.io.IOException;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.audio.sound.SoundFactory;
import org.anddev.andengine.audio.sound.SoundLibrary;
import org.anddev.andengine.ui.activity.BaseGameActivity;

/**
 * Sound manager
 * 
 */
public class GameSoundsManager {

	/**
	 * Keys into the sound library; each key is stored once in loadSounds.
	 */
	public static final int SOUND_CLICKDOWN = 0;
	public static final int SOUND_CLICKUP = 1;
	public static final int SOUND_ROTING = 2;
	public static final int SOUND_ZOOMIN = 3;
	public static final int SOUND_ZOOMOUT = 4;
	public static final int SOUND_MERGING = 5;
	public static final int SOUND_COLLISION = 6;
	public static final int SOUND_TAPIN = 7;
	public static final int SOUND_TAPOUT = 8;
	public static final int SOUND_CHAINOUT = 9;
	public static final int SOUND_CHAINBREAK = 10;
	public static final int SOUND_POWER = 11;
	public static final int SOUND_LEGS = 12;
	public static final int SOUND_EXPLOSION = 13;
	public static final int SOUND_SPARK = 14;
	public static final int SOUND_POINTS = 15;

	/**
	 * Null until the first constructor finishes; a later construction replaces it.
	 */
	private static GameSoundsManager defInstance;

	public static GameSoundsManager getDefInstance() {
		return defInstance;
	}

	/**
	 * Throws a NullPointerException if called before any manager has been constructed.
	 */
	public static SoundLibrary getDefLibrary() {
		return defInstance.getLibrary();
	}

	private BaseGameActivity game;

	private SoundLibrary library;

	public GameSoundsManager(BaseGameActivity game) {
		this.game = game;
		this.library = new SoundLibrary();
		loadSounds();
		defInstance = this;
	}

	public SoundLibrary getLibrary() {
		return library;
	}

	private void loadSounds() {
		// All loads share one try block: if any asset fails with an IOException, the remaining
		// sounds are skipped, the ones already stored stay in the library, and the error is only
		// printed.
		try {
			library.put(SOUND_CLICKDOWN,
					SoundFactory.createSoundFromAsset(game.getEngine()
							.getSoundManager(), game, "clickdown.mp3"));
			library.put(SOUND_CLICKUP,
					SoundFactory.createSoundFromAsset(game.getEngine()
							.getSoundManager(), game, "clickup.mp3"));
			library.put(SOUND_ROTING,
					SoundFactory.createSoundFromAsset(game.getEngine()
							.getSoundManager(), game, "roting.mp3"));
			library.put(SOUND_ZOOMIN,
					SoundFactory.createSoundFromAsset(game.getEngine()
							.getSoundManager(), game, "zoom.mp3"));
			// Zoom in and zoom out are two separate Sound objects created from the same zoom.mp3
			// file.
			library.put(SOUND_ZOOMOUT,
					SoundFactory.createSoundFromAsset(game.getEngine()
							.getSoundManager(), game, "zoom.mp3"));
			library.put(SOUND_MERGING,
					SoundFactory.createSoundFromAsset(game.getEngine()
							.getSoundManager(), game, "merging.mp3"));
			library.put(SOUND_COLLISION,
					SoundFactory.createSoundFromAsset(game.getEngine()
							.getSoundManager(), game, "collision.mp3"));
			Sound s = null;
			library.put(SOUND_TAPIN, (s = SoundFactory.createSoundFromAsset(
					game.getEngine().getSoundManager(), game, "tap-in.mp3")));
			// s holds the Sound just stored, so its volume can be set after the put; both tap
			// sounds play at half volume.
			s.setVolume(0.5f);
			library.put(SOUND_TAPOUT, (s = SoundFactory.createSoundFromAsset(
					game.getEngine().getSoundManager(), game, "tap-out.mp3")));
			s.setVolume(0.5f);

			library.put(SOUND_CHAINOUT,
					SoundFactory.createSoundFromAsset(game.getEngine()
							.getSoundManager(), game, "chain-out.mp3"));
			library.put(SOUND_CHAINBREAK,
					SoundFactory.createSoundFromAsset(game.getEngine()
							.getSoundManager(), game, "chain-break.mp3"));
			library.put(SOUND_POWER,
					SoundFactory.createSoundFromAsset(game.getEngine()
							.getSoundManager(), game, "power.mp3"));
			library.put(SOUND_LEGS,
					SoundFactory.createSoundFromAsset(game.getEngine()
							.getSoundManager(), game, "legs.mp3"));
			library.put(SOUND_SPARK,
					SoundFactory.createSoundFromAsset(game.getEngine()
							.getSoundManager(), game, "spark.mp3"));
			library.put(SOUND_EXPLOSION,
					SoundFactory.createSoundFromAsset(game.getEngine()
							.getSoundManager(), game, "explosion.mp3"));
			library.put(SOUND_POINTS, (s = SoundFactory.createSoundFromAsset(
					game.getEngine().getSoundManager(), game, "points.wav")));
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	public void freeResources() {
	}
}
