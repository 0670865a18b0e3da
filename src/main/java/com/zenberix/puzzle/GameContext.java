/*
 * Holds the running game's mutable static state in public fields, with no persistence of its own;
 * pieces, classicPlayableList and lockedItemNotifierList start null.
 */
package com.zenberix.puzzle;

import android.graphics.drawable.Drawable;

import com.zenberix.puzzle.piece.Piece;
import com.zenberix.utils.Score;
import com.zenberix.utils.User;

import java.util.ArrayList;
import java.util.List;

public final class GameContext {
	
	public static float currentPunctuation = 0;
	public static float currentPlayTime = 0;
	
	public static Drawable currentDrawable = null;
	public static User currentUser = null;
	public static Score lastScore = null;
	
	public static float joinDistance = 0;
	
	public static int loadingCount = 0;
	
	public static List<Piece> pieces;
	
	public static List<String> classicPlayableList;
	
	/**
	 * Filled through an anonymous ArrayList subclass with an instance initializer; its 21 entries
	 * set the starting value of GameConfig.AchivementsAdquired.UnlockedLevels.
	 */
	public static List<String> lockedLevels = new ArrayList<String>() {
		{
			add("land3.1.xml");
			add("land4.0.xml");
			add("land4.1.xml");
			add("land4.2.xml");
			add("land5.0.xml");
			add("land5.1.xml");
			add("land6.0.xml");
			add("land6.1.xml");
			add("land7.0.xml");
			add("land7.1.xml");
			add("land7.2.xml");
			add("land8.0.xml");
			add("land8.1.xml");
			add("level5.xml");
			add("level6.xml");
			add("level7.xml");
			add("level8.xml");
			add("level9.xml");
			add("level10.xml");
			add("level11.xml");
			add("level12.xml");
		}
	};
	
	public static List<ILockedItemNotifier> lockedItemNotifierList;
}
