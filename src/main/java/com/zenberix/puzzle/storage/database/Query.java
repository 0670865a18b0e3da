/*
 * Holds the table and column names and the CREATE and DROP statements for the six SQLite tables
 * that DataBaseHelper builds. The statements are fixed strings, not assembled from the name
 * constants. Each constant must therefore be kept matching its CREATE text by hand.
 */
package com.zenberix.puzzle.storage.database;

/**
 * Query generator class
 *
 */
public class Query {

	/**
	 * The key column is called _id, the name Android cursor adapters expect for row identity.
	 */
	public static final String GAME_ID = "_id";
	public static final String GAME_PATH = "path";
	public static final String GAME_ROW = "row";
	public static final String GAME_COLUMN = "column";
	public static final String GAME_PLAYTIME = "play_time";
	public static final String GAME_PUNCTUATION = "punctuation";
	public static final String GAME_DIFFICULTY = "difficulty";
	public static final String DB_TABLE_GAME = "games";
	public static final String QUERY_CREATE_TABLE_GAME = "create table games " + 
			"(_id integer primary key autoincrement, " + 
				"path text not null, " + 
				"column integer not null, " + 
				"row integer not null, " + 
				"play_time real not null, " + 
				"punctuation real not null, " + 
				"difficulty integer not null" + 
				");";
	/**
	 * if exists lets onUpgrade drop this table even when an older schema never created it.
	 */
	public static final String QUERY_DROP_TABLE_GAME = "drop table if exists games";
	
	public static final String PIECE_ID = "_id";
	public static final String PIECE_X = "x";
	public static final String PIECE_Y = "y";
	public static final String PIECE_ROT = "rot";
	public static final String PIECE_DOCK = "dock";
	/**
	 * GAME_FK names the pieces column that holds a games._id, not a column of games.
	 */
	public static final String GAME_FK = "game_fk";
	public static final String DB_TABLE_PIECE = "pieces";
	/**
	 * Each piece row points to its game, and ON DELETE NO ACTION means no cascade: removing a game
	 * does not remove its pieces. The dock column is typed boolean, which SQLite stores with
	 * numeric affinity.
	 */
	public static final String QUERY_CREATE_TABLE_PIECE = "create table pieces " +
			"(_id integer primary key autoincrement, " +
				"x real not null, " +
				"y real not null, " +
				"rot real not null, " +
				"dock boolean, "+
				"game_fk integer not null, " +
				"CONSTRAINT fk_pieces_game FOREIGN KEY (game_fk) REFERENCES games (_id)" +
				" MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION " +
				");";
	public static final String QUERY_DROP_TABLE_PIECE = "drop table if exists pieces";
	
	public static final String DNA_ID = "_id";
	public static final String DNA_PX = "px";
	public static final String DNA_PY = "py";
	public static final String DNA_PIECE_ENUM = "piece_enum";
	public static final String DNA_INSTRUCTIONS = "instructions";
	public static final String PIECE_FK = "piece_fk";
	public static final String DB_TABLE_DNA = "dnas";
	/**
	 * Each dna row belongs to one piece through piece_fk, giving the chain dnas to pieces to
	 * games.
	 */
	public static final String QUERY_CREATE_TABLE_DNA = "create table dnas " +
			"(_id integer primary key autoincrement, " +
				"px real not null, " +
				"py real not null, " +
				"piece_enum integer not null, " +
				"instructions text not null, " +
				"piece_fk integer not null, " +
				"CONSTRAINT fk_dnas_piece FOREIGN KEY (piece_fk) REFERENCES pieces (_id)" +
				" MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION " +
				");";
	public static final String QUERY_DROP_TABLE_DNA = "drop table if exists dnas";
	
	public static final String STATISTIC_ID = "_id";
	public static final String STATISTIC_PUNCTUATION = "punctuation";
	public static final String STATISTIC_USER = "user";
	public static final String STATISTIC_TIME = "time";
	public static final String STATISTIC_DIFICULTY = "dificulty";
	public static final String DB_TABLE_STATISTIC = "statistics";
	/**
	 * This table has a path column with no name constant here, and it stores dificulty as text
	 * while games keeps difficulty as an integer. STATISTIC_DIFICULTY must match that dificulty
	 * spelling.
	 */
	public static final String QUERY_CREATE_TABLE_STATISTIC = "create table statistics " +
			"(_id integer primary key autoincrement, " +
				"path integer not null, "+
				"dificulty text not null, " +
				"user text not null, " +
				"time real not null, " +
				"punctuation integer not null" +
				");";
	public static final String QUERY_DROP_TABLE_STATISTIC = "drop table if exists statistics";
	
	public static final String LEVEL_ID = "_id";
	public static final String LEVEL_NAME = "name";
	public static final String LEVEL_GAMEID = "game_id";
	public static final String LEVEL_PAYED = "payed";
	public static final String LEVEL_DONE = "done";
	public static final String DB_TABLE_LEVEL = "levels";
	/**
	 * payed and done are integer columns, and game_id is a text column with no foreign-key
	 * constraint.
	 */
	public static final String QUERY_CREATE_TABLE_LEVEL = "create table levels " +
			"(_id integer primary key autoincrement, " +
				"name text not null,"+
				"game_id text not null," +
				"payed integer not null," +
				"done integer not null" +
				");";
	public static final String QUERY_DROP_TABLE_LEVEL = "drop table if exists levels";
	
	public static final String USER_ID = "_id";
	public static final String USER_NAME = "name";
	public static final String USER_MONEY = "money";
	public static final String USER_POWERS = "powers";
	public static final String DB_TABLE_USER = "users";
	public static final String QUERY_CREATE_TABLE_USER = "create table users " +
			"(_id integer primary key autoincrement, " +
				"name text not null, " +
				"money real not null, " +
				"powers text not null" +
				");";
	public static final String QUERY_DROP_TABLE_USER = "drop table if exists users";
}
