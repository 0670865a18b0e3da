/*
 * Holds one finished game's result, with the time in seconds, and prints it as minutes and
 * seconds, two tabs, then the user.
 */
package com.zenberix.utils;

import com.zenberix.puzzle.GameConfig;

public class Score {
	private String user;
	private float time;
	private int punctuation;
	private GameConfig.Difficulty difficulty;
	private int id;

	public Score(String user, float time,int punctuation, GameConfig.Difficulty difficulty,int id) {
		super();
		this.user = user;
		this.time = time;
		this.punctuation = punctuation;
		this.difficulty = difficulty;
		this.id = id;
	}

	@Override
	public String toString() {
		return convertTimeToString(time) + '\t'+'\t' +user;
	}
	
	public static String convertTimeToString(float time){
		float minutes = (time / 60);
		// For 125.7 seconds, minutes is 2.095, truncated to 2, leaving 5.7 seconds, which prints
		// as 02:05.
		float seconds = time - (int) minutes * 60;
		return String.format("%02d:%02d", (int) minutes, (int) seconds);
	}

	public String getUser() {
		return user;
	}
	
	public float getTime() {
		return time;
	}
	
	public int getId() {
		return id;
	}
	
	
	public void setPunctuation(int punctuation) {
		this.punctuation = punctuation;
	}
	
	public int getPunctuation() {
		return punctuation;
	}
	
	public GameConfig.Difficulty getDifficulty() {
		return difficulty;
	}
	
	public void setUser(String user) {
		this.user = user;
	}
	
}
