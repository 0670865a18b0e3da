/*
 * Holds static version values for the puzzle database and gallery.
 */
package com.zenberix.puzzle;

final public class GameFeatures {
	
	final static public class Versioning{
		public static int dbpuzzle_version = 21;
		public static String gallery_version = "v212.jpeg";
	}

}
