/*
 * Creates and migrates the game's SQLite schema from the statements in Query, with six tables:
 * games, pieces, dnas, statistics, levels and users. Every upgrade drops and rebuilds the four
 * game-progress tables, losing their rows. The levels and users tables are rebuilt only when
 * coming from a version below 21.
 */
package com.zenberix.puzzle.storage.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Database helper class
 *
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	public static final String TAG = "DbHelper";

	/**
	 * Constructor to get access to the database.
	 */
	public DataBaseHelper(Context context, String name, int target_version) {
		// A null cursor factory makes the database use the default cursor; target_version decides
		// whether onCreate or onUpgrade runs when the database is opened.
		super(context, name, null, target_version);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The statements are logged only after all six have run, so a failing statement throws
		// before anything is logged.
		db.execSQL(Query.QUERY_CREATE_TABLE_GAME);
		db.execSQL(Query.QUERY_CREATE_TABLE_PIECE);
		db.execSQL(Query.QUERY_CREATE_TABLE_DNA);
		db.execSQL(Query.QUERY_CREATE_TABLE_STATISTIC);
		db.execSQL(Query.QUERY_CREATE_TABLE_LEVEL);
		db.execSQL(Query.QUERY_CREATE_TABLE_USER);
		
		Log.d(TAG, "onCreated sql: " + Query.QUERY_CREATE_TABLE_GAME);
		Log.d(TAG, "onCreated sql: " + Query.QUERY_CREATE_TABLE_PIECE);
		Log.d(TAG, "onCreated sql: " + Query.QUERY_CREATE_TABLE_DNA);
		Log.d(TAG, "onCreated sql: " + Query.QUERY_CREATE_TABLE_STATISTIC);
		Log.d(TAG, "onCreated sql: " + Query.QUERY_CREATE_TABLE_LEVEL);
		Log.d(TAG, "onCreated sql: " + Query.QUERY_CREATE_TABLE_USER);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Tables are dropped children first, dnas before pieces before games, following the
		// foreign keys declared in Query.
		db.execSQL(Query.QUERY_DROP_TABLE_DNA);
		db.execSQL(Query.QUERY_DROP_TABLE_PIECE);
		db.execSQL(Query.QUERY_DROP_TABLE_STATISTIC);
		db.execSQL(Query.QUERY_DROP_TABLE_GAME);
		
		// Upgrading from 20 drops and recreates all six tables, while upgrading from 21 or later
		// keeps the level and user rows.
		if (oldVersion < 21) {
			// level and user tables are only recreated when upgrading from old versions
			db.execSQL(Query.QUERY_DROP_TABLE_LEVEL);
			db.execSQL(Query.QUERY_DROP_TABLE_USER);
			
			Log.d(TAG, "onCreated sql: " + Query.QUERY_DROP_TABLE_LEVEL);
			Log.d(TAG, "onCreated sql: " + Query.QUERY_DROP_TABLE_USER);
			
			db.execSQL(Query.QUERY_CREATE_TABLE_LEVEL);
			db.execSQL(Query.QUERY_CREATE_TABLE_USER);
	
			Log.d(TAG, "onCreated sql: " + Query.QUERY_CREATE_TABLE_LEVEL);
			Log.d(TAG, "onCreated sql: " + Query.QUERY_CREATE_TABLE_USER);
		}
		
		Log.d(TAG, "onCreated sql: " + Query.QUERY_DROP_TABLE_DNA);
		Log.d(TAG, "onCreated sql: " + Query.QUERY_DROP_TABLE_PIECE);
		Log.d(TAG, "onCreated sql: " + Query.QUERY_DROP_TABLE_STATISTIC);
		Log.d(TAG, "onCreated sql: " + Query.QUERY_DROP_TABLE_GAME);
		
		db.execSQL(Query.QUERY_CREATE_TABLE_GAME);
		db.execSQL(Query.QUERY_CREATE_TABLE_PIECE);
		db.execSQL(Query.QUERY_CREATE_TABLE_DNA);
		db.execSQL(Query.QUERY_CREATE_TABLE_STATISTIC);

		Log.d(TAG, "onCreated sql: " + Query.QUERY_CREATE_TABLE_GAME);
		Log.d(TAG, "onCreated sql: " + Query.QUERY_CREATE_TABLE_PIECE);
		Log.d(TAG, "onCreated sql: " + Query.QUERY_CREATE_TABLE_DNA);
		Log.d(TAG, "onCreated sql: " + Query.QUERY_CREATE_TABLE_STATISTIC);
	}
}
