/*
 * Stores puzzle games in SQLite as a chain of tables: a games row keyed by its path string, pieces
 * rows linked to it through game_fk, and dnas rows linked to each piece through piece_fk, plus
 * levels, users and statistics tables for progress, accounts and scores. open must run before any
 * other call, because every method uses the database handle it sets, and close shuts down the
 * background executor and the helper. Saving writes the game, then each piece, then that piece's
 * DNA rows, and stores each generated id back on the Piece and DNA objects so later updates and
 * deletes can find rows by _id. Reading walks the same chain the other way, rebuilding DNA objects
 * from a piece cursor and a dna cursor.
 */
package com.zenberix.puzzle.storage.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameFeatures;
import com.zenberix.puzzle.piece.DNA;
import com.zenberix.puzzle.piece.Piece;
import com.zenberix.utils.Score;
import com.zenberix.utils.User;
import com.zenberix.utils.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Allows you to connect the database, save, update and delete the pieces game
 * save game scores and check the data.
 * 
 */
public class PuzzleDBAdapter {
	
	/**
	 * Database file name handed to DataBaseHelper together with the schema version from
	 * GameFeatures.
	 */
	private static final String DB_NAME = "puzzledb";
	private final Context mCtx;
	/**
	 * Set only by open; before open both the helper and mDB are null and every query or write
	 * method would fail.
	 */
	private DataBaseHelper mDBaseHelper;
	private SQLiteDatabase mDB;
	/**
	 * Single worker thread, so quickUpdate writes run one at a time in the order they were
	 * submitted, off the caller's thread; close shuts it down and open replaces it.
	 */
	ExecutorService optimizerService = Executors.newSingleThreadExecutor();

	public PuzzleDBAdapter(Context ctx) {
		this.mCtx = ctx;
	}
	
	public PuzzleDBAdapter open() throws SQLException {
		// A shut-down executor rejects new tasks, so after a close a fresh executor is created
		// here; this is what lets the adapter be closed and opened again.
		if (optimizerService.isShutdown()) {
			optimizerService = Executors.newSingleThreadExecutor();
		}
		mDBaseHelper = new DataBaseHelper(mCtx, DB_NAME, GameFeatures.Versioning.dbpuzzle_version);
		// Writable handle shared by every read and write below; open returns this so calls can be
		// chained.
		mDB = mDBaseHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		// shutdown accepts no new quickUpdate tasks but does not cancel ones already queued.
		optimizerService.shutdown();
		mDBaseHelper.close();
	}
	
	/**
	 * Inserts one games row, then saves each piece through create(Piece, long) using the new row
	 * id as its game_fk.
	 */
	public void create(String gameID, List<Piece> pieces, int column, int row, float playTime, 
			float punctuation, GameConfig.Difficulty difficulty) {

		ContentValues gameValues = new ContentValues();
		gameValues.put("path", gameID);
		gameValues.put("column", column);
		gameValues.put("row", row);
		gameValues.put("play_time", playTime);
		gameValues.put("punctuation", punctuation);
		// Difficulty is stored as ordinal plus one, so the first enum constant is saved as 1;
		// fetchGameDifficulty subtracts one to get back the same constant.
		gameValues.put("difficulty", (difficulty.ordinal()+1));
		
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
		Long game_id = mDB.insert("games", null, gameValues);
		for (Piece piece : pieces) {
			create(piece, game_id);
		}
	}
	
	/**
	 * Save a new piece and its DNAs
	 * @param piece
	 * @param game_id
	 * @return
	 */
	protected long create(Piece piece, long game_id) {
		
		// Writes one pieces row for position, rotation and dock state, then one dnas row per DNA
		// part, and returns the new piece id.
		DNA thedna = piece.getDNA();

		ContentValues pieceValues = new ContentValues();
		pieceValues.clear();
		pieceValues.put("x", piece.getX());
		pieceValues.put("y", piece.getY());
		pieceValues.put("rot", piece.getRotation());
		pieceValues.put("dock", thedna.dock);
		pieceValues.put("game_fk", game_id);
		
		long piece_id = (int) mDB.insert("pieces", null, pieceValues);
		
		// The piece id is written to both the Piece and its DNA so update, quickUpdate, join and
		// delete can address the pieces row later.
		piece.setPieceID(piece_id);
		thedna.pieceID = piece_id;
		piece.setDNA(thedna);
		
		// A DNA with compound entries gets one dnas row per entry, all sharing the same piece_fk;
		// otherwise the DNA itself gets a single row. For example a piece with three compound
		// entries yields one pieces row and three dnas rows.
		if (Validator.notEmpty(thedna.getCompoundDNAs())) {
			// The copy is shallow, so setDnaID below still sets the id on the same DNA objects
			// held by the piece, which update later relies on.
			List<DNA> compounds = new ArrayList<DNA>(thedna.getCompoundDNAs());
			for (DNA dna : compounds) {
				ContentValues values = new ContentValues();
				values.clear();
				values.put("px", dna.pX);
				values.put("py", dna.pY);
				values.put("piece_enum", dna.pieceEnum);
				values.put("instructions", dna.instructions);
				values.put("piece_fk", piece_id);
				dna.setDnaID((int) mDB.insert("dnas", null, values));
			}
			
		} else {
			ContentValues values = new ContentValues();
			values.put("px", thedna.pX);
			values.put("py", thedna.pY);
			values.put("piece_enum", thedna.pieceEnum);
			values.put("instructions", thedna.instructions);
			values.put("piece_fk", piece_id);
			thedna.setDnaID((int) mDB.insert("dnas", null, values));
		}
		
		return piece_id;
	}
	
	/**
	 * Save an already completed game
	 * @param levelID
	 * @param gameID
	 */
	public void setLevelDone(String levelID, String gameID) {
		
		// Upserts the level by name: if a row exists its first match is updated, otherwise a row
		// is inserted, and either way done and payed become 1 and game_id records the finished
		// game for fetchLevelDoneGameID.
		Cursor cursor = mDB.query("levels", new String[] {"_id"}, "name=?", new String[] {String.valueOf(levelID)}, null, null, null);
		// When the query returns no cursor nothing is written.
		if (cursor != null) {
			
			// -1 marks "no row found" and chooses the insert branch below.
			int id = -1;
			if (cursor.getCount()>0) {
				cursor.moveToNext();
				id = cursor.getInt(0);
			}
			cursor.close();
					
			if (id != -1) {
				ContentValues values = new ContentValues();
				values.put("done", 1);
				values.put("payed", 1);
				values.put("game_id", gameID);
				
				mDB.update("levels", 
						   values,
						   "_id=?",
						   new String[] {String.valueOf(id)});
			} else {
				ContentValues values = new ContentValues();
				values.put("name", levelID);
				values.put("game_id", gameID);
				values.put("payed", 1);
				values.put("done", 1);
				
				mDB.insert("levels", null, values);
			}
		}
	}
	
	/**
	 * Same upsert by name as setLevelDone, but only marks the level as payed with an empty
	 * game_id; new rows start with done 0, while an existing row keeps its done flag and has its
	 * game_id cleared to an empty string.
	 */
	public void setLevelPayed(String levelID) {
		
		Cursor cursor = mDB.query("levels", new String[] {"_id"}, "name=?", new String[] {String.valueOf(levelID)}, null, null, null);
		if (cursor != null) {
			
			int id = -1;
			if (cursor.getCount()>0) {
				cursor.moveToNext();
				id = cursor.getInt(0);
			}
			cursor.close();
					
			if (id != -1) {
				ContentValues values = new ContentValues();
				values.put("payed", 1);
				values.put("game_id", "");
				
				mDB.update("levels", 
						   values,
						   "_id=?",
						   new String[] {String.valueOf(id)});
			} else {
				ContentValues values = new ContentValues();
				values.put("name", levelID);
				values.put("game_id", "");
				values.put("payed", 1);
				values.put("done", 0);
				
				mDB.insert("levels", null, values);
			}
		}
	}
	
	/**
	 * Creates a user with no money and no powers.
	 * @param userName
	 * @return
	 */
	public User createUser(String userName) {
		
		// Inserts a user row with zero money and an empty powers string; the returned User is
		// built with null powers, while fetchUser would read the stored empty string.
		ContentValues values = new ContentValues();
		values.clear();
		values.put("name", userName);
		values.put("money", 0);
		values.put("powers", "");
		
		mDB.insert("users", null, values);
		
		return new User(userName, 0, null);
	}
	
	/**
	 * Retrieves the saved pieces and settings of a game.
	 * @param gameID
	 */
	public List<DNA> fetch(String gameID) {
		
		// Rebuilds one DNA per saved piece of the game. A piece with exactly one dnas row becomes
		// a plain DNA; a piece with several rows becomes a parent DNA holding one compound entry
		// per row; a piece with no dnas rows is skipped. An unknown game gives an empty list.
		DNA thedna = null;
		List<DNA> pieces = null;
		Cursor pieceCursor = null;
	
		long game_id;
		Cursor gameCursor = mDB.query("games", 
									  new String[] {"_id"}, 
									  "path= ?", 
									  new String[] {String.valueOf(gameID)}, 
									  null, null, null);
		if (gameCursor == null) {
			pieces = new ArrayList<DNA>();
		} else	if (gameCursor.getCount() != 0) {
			gameCursor.moveToFirst();
			game_id = gameCursor.getLong(0);
			// game_id is a long read from the games table, so concatenating it into the selection
			// yields a plain number.
			pieceCursor = mDB.query("pieces", 
									new String[] {"_id", "x", "y", "rot", "dock"}, 
									"game_fk="+game_id, 
									null, 
									null, null, null);
			if (pieceCursor != null) {
				pieces = new ArrayList<DNA>();
				while(pieceCursor.moveToNext()) {
					
					long piece_id = pieceCursor.getLong(0);
					
					// The leading true makes this a DISTINCT query.
					Cursor dnaCursor = mDB.query(true, 
												 "dnas", 
												 new String[]{"_id", "px", "py", "piece_enum", "instructions"}, 
												 "piece_fk="+String.valueOf(piece_id), 
												 null, 
												 null, null, null, null);
					if (dnaCursor == null) {
						// Returns an empty list here, dropping any pieces already collected for
						// this game.
						return new ArrayList<DNA>();
						
					} else if (dnaCursor.getCount() == 1) { // Piezas sin compuesto (singles)
						dnaCursor.moveToFirst();
						
						thedna = new DNA();
						thedna.pieceID = piece_id;
						thedna = fillDNAWithCursor(thedna, pieceCursor, dnaCursor);
						pieces.add(thedna);
						
						dnaCursor.close();
					} else if (dnaCursor.getCount() > 1) {
						
						// The parent DNA takes position, rotation and dock from the pieces row;
						// the per-part columns live only in its compound entries. For example a
						// piece with two dnas rows yields a parent with two compound entries, each
						// also carrying the piece's x, y, rot and dock through fillDNAWithCursor.
						thedna = new DNA();
						thedna.pieceID = piece_id;
						
						thedna.setX(pieceCursor.getFloat(1));
						thedna.setY(pieceCursor.getFloat(2));
						thedna.setRot(pieceCursor.getFloat(3));
						String dock = pieceCursor.getString(4);
						// dock was written as a boolean, which SQLite keeps as 1 or 0, so it reads
						// back as "1" or "0"; any other text leaves the DNA's existing dock value.
						if (dock.equals("0")) {
							thedna.dock = false;
						} else if (dock.equals("1")) {
							thedna.dock = true;
						}
						
						while (dnaCursor.moveToNext()) {
							DNA itemdna = new DNA();
							
							itemdna = fillDNAWithCursor(itemdna, pieceCursor, dnaCursor);
							// The compound list is created lazily on the first row so parents
							// always end up with a list when they have two or more rows.
							if (thedna.getCompoundDNAs() == null) {
								thedna.setCompoundDNAs(new ArrayList<DNA>());
							}
							thedna.getCompoundDNAs().add(itemdna);
						}
						pieces.add(thedna);
						
						dnaCursor.close();
					}
					
				}
				// Both outer cursors are closed only after every piece has been read, since
				// pieceCursor must stay positioned while fillDNAWithCursor reads its current row.
				gameCursor.close();
				pieceCursor.close();
			} else {
				pieces = new ArrayList<DNA>();
			}
		} else {
			gameCursor.close();
			pieces = new ArrayList<DNA>();
		}
		
		return pieces;
	}
	
	/**
	 * Retrieves the saved pieces and settings of a game. 
	 * Return a list of simples DNAs.
	 * @param gameID
	 */
	public List<DNA> fetchSingles(String gameID) {
		
		// Flattens the game into one DNA per dnas row, each stamped with its piece id and the
		// piece's position, with no parent or compound grouping. For example pieces with one and
		// three dnas rows give four DNAs.
		DNA dna = null;
		List<DNA> singles = null;
		Cursor pieceCursor = null;
	
		long game_id;
		Cursor gameCursor = mDB.query("games", 
									  new String[] {"_id"}, 
									  "path= ?", 
									  new String[] {String.valueOf(gameID)}, 
									  null, null, null);
		if (gameCursor == null) {
			singles = new ArrayList<DNA>();
			
		} else	if (gameCursor.getCount() != 0) {
			gameCursor.moveToFirst();
			game_id = gameCursor.getLong(0);
			pieceCursor = mDB.query("pieces", 
									new String[] {"_id", "x", "y", "rot", "dock"}, 
									"game_fk="+game_id, 
									null, 
									null, null, null);
			if (pieceCursor != null) {
				singles = new ArrayList<DNA>();
				while(pieceCursor.moveToNext()) {
					
					long piece_id = pieceCursor.getLong(0);
					
					Cursor dnaCursor = mDB.query(true, 
												 "dnas", 
												 new String[]{"_id", "px", "py", "piece_enum", "instructions"}, 
												 "piece_fk="+String.valueOf(piece_id), 
												 null, 
												 null, null, null, null);
					if (dnaCursor == null) {
						// As in fetch, a null DNA cursor returns an empty list and discards what
						// was gathered.
						return new ArrayList<DNA>();
						
					} else {
						
						while (dnaCursor.moveToNext()) {
							dna = new DNA();
							dna.pieceID = piece_id;
							dna = fillDNAWithCursor(dna, pieceCursor, dnaCursor);
							singles.add(dna);
						}
						dnaCursor.close();
					}
					
				}
				gameCursor.close();
				pieceCursor.close();
			} else {
				singles = new ArrayList<DNA>();
			}
		} else {
			singles = new ArrayList<DNA>();
			gameCursor.close();
		}
		return singles;
	}
	
	/**
	 * Returns a raw list holding column then row as Integers, or an empty list when the game is
	 * not found.
	 */
	public List fetchGameDimension(String gameID) {
		List dimension;
		
		Cursor cu = mDB.query("games", new String[] {"column", "row"}, "path= ?", new String[] {String.valueOf(gameID)}, null, null, null);
		if (cu == null) {
			dimension = new ArrayList();
		} else {
			dimension = new ArrayList();
			if (cu.getCount() != 0) {
				cu.moveToFirst();
				int column = cu.getInt(0); 
				int row = cu.getInt(1);
				
				dimension.add(column);
				dimension.add(row);
			}
			cu.close();
		}
		
		return dimension;
	}
	
	public float fetchGamePlayTime(String gameID) {
		// -1 is returned when the cursor is null or no games row matches the path.
		float playTime = -1;
		
		Cursor puntuacion = mDB.query("games", 
				new String[] {"play_time"}, 
				"path= ?", 
				new String[] {String.valueOf(gameID)}, 
				null, null, null);
		if (puntuacion != null) {
			if (puntuacion.getCount() != 0) {
				puntuacion.moveToFirst();
				float total = puntuacion.getFloat(0); 
				
				playTime = total;
			}
			puntuacion.close();
		}
		
		return playTime;
	}
	
	public float fetchGamePunctuation(String gameID) {
		// -1 signals that no games row matched, so callers can tell a missing game from a score of
		// zero.
		float puntuation = -1;
		
		// Compruebo si existe la partida con sus puntos y tiempo
		Cursor puntuacion = mDB.query("games", 
				new String[] {"punctuation"}, 
				"path= ?", 
				new String[] {String.valueOf(gameID)}, 
				null, null, null);
		if (puntuacion != null) {
			if (puntuacion.getCount() != 0) {
				puntuacion.moveToFirst();
				float saved_punct = puntuacion.getFloat(0); 
				
				puntuation = saved_punct;
			}
			puntuacion.close();
		}
		
		return puntuation;
	}
	
	public GameConfig.Difficulty fetchGameDifficulty(String gameID) {
		// Easy is returned only when the query gives no cursor; otherwise the stored value picks
		// the constant.
		GameConfig.Difficulty difficulty = GameConfig.Difficulty.DIFFICULTY_EASY;
		
		// Compruebo si existe la partida con sus puntos y tiempo
		Cursor dificultad = mDB.query("games", 
				new String[] {"difficulty"}, 
				"path= ?", 
				new String[] {String.valueOf(gameID)}, 
				null, null, null);
		if (dificultad == null) {
			
		} else {
			int saved_difficulty = -1;			
			if (dificultad.getCount() != 0) {
				dificultad.moveToFirst();
				saved_difficulty = dificultad.getInt(0); 
			}
			dificultad.close();
			
			// Inverse of the ordinal plus one stored by create: a stored 2 selects values()[1].
			difficulty = GameConfig.Difficulty.values()[saved_difficulty-1];
		}
		
		return difficulty;
	}
	
	public boolean gameExists(String gameID) {
		boolean exists = false;
		
		// An empty game ID returns false without querying.
		if (Validator.notEmpty(gameID)) {
			Cursor gameCursor = mDB.query("games", 
					  new String[] {"_id"}, 
					  "path= ?", 
					  new String[] {gameID}, 
					  null, null, null);
			if (gameCursor == null) {
				exists = false;
			} else {
				if (gameCursor.getCount() == 0) {
					exists = false;
					gameCursor.close();
					
				} else {
					exists = true;
					gameCursor.close();
				}
			}
		}
		return exists;
	}
	
	/**
	 * Returns the highest punctuation among the game's statistics rows, or 0 when none exists.
	 */
	public int fetchGameBestScore (String gameID) {
		
		// Rows are ordered by punctuation descending, so the first row read is the highest score
		// across every difficulty for this path.
		int puntuation = 0;
		
		Cursor cursor = mDB.query("statistics", new String[]{"punctuation"}, "path=?",
					new String[] {String.valueOf(gameID)}, null, null, "punctuation DESC");
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
			} else {
				if (cursor.moveToNext()) {
					puntuation = cursor.getInt(0);
					cursor.close();
				}
			}
		}
		return puntuation; 
	}
	
	/**
	 * Builds Score objects for one game and difficulty, ordered by time ascending by default so
	 * the fastest time comes first, or descending when asked. The difficulty string is passed to
	 * Difficulty.valueOf for each row, so it must exactly match an enum constant name whenever
	 * rows exist.
	 */
	public List fetchTopStatisticWithDifficulty(String gameID, String difficulty, boolean descending) {
		
		String orden = " ASC";
		if (descending) {
			orden = " DESC";
		}
				
		List top = null;
		Cursor statistics = mDB.query("statistics", new String[] {"user", "time", "punctuation", "_id"},
				"path=? AND dificulty=?",
				new String[] {String.valueOf(gameID), String.valueOf(difficulty)}, null, null, "time"+orden+""); 
		if (statistics == null) {
			top = new ArrayList();
		} else if (statistics.getCount() == 0) {
			statistics.close();
			top = new ArrayList();
		} else {
			Score score;
			top = new ArrayList();
			while (statistics.moveToNext()) {
				score = new Score(statistics.getString(0), statistics.getFloat(1), statistics.getInt(2),
						  GameConfig.Difficulty.valueOf(difficulty), statistics.getInt(3));
				top.add(score);
			}
			statistics.close();
		}
		
		return top;
	}
	
	/**
	 * Defaults to ascending time order.
	 */
	public List fetchTopStatisticWithDifficulty(String gameID, String difficulty) {
		return fetchTopStatisticWithDifficulty(gameID, difficulty, false);
	}
	
	/**
	 * Returns the game_id saved by setLevelDone for the first done row with this name, or null for
	 * an empty name or no match.
	 */
	public String fetchLevelDoneGameID(String levelID) {
		
		if (Validator.notEmpty(levelID)) {
			
			String game_id = null;
			
			Cursor done = mDB.query("levels", new String[] {"game_id"},
					"name= ? AND done=1",
					new String[] {levelID}, null, null, null); 
			if (done == null) {
				game_id = null;
			} else if (done.getCount() == 0) {
				done.close();
				game_id = null;
			} else {
				if (done.moveToNext()) {
					game_id = done.getString(0);
					done.close();
					
				} else {
					game_id = null;
				}				  
			}
			
			return game_id;
		} else {
			return null;
		}
	}
	
	/**
	 * Collects the game ids of all done levels, skipping empty strings such as those setLevelPayed
	 * writes.
	 */
	public List fetchLevelDone() {
		Cursor done = mDB.query("levels", new String[] {"game_id"},
								"done=1",
								null, null, null, null); 
		
		List levels = null;
		if (done == null) {
			levels = new ArrayList();
			
		} else if (done.getCount() == 0) {
			done.close();
			levels = new ArrayList();
			
		} else {
			levels = new ArrayList();
			
			while (done.moveToNext()) {
				String game_id = done.getString(0);
				if (!game_id.equals("")) {
					levels.add(done.getString(0));
				}
			}
			
			done.close();
		}
		
		return levels;
	}
	
	/**
	 * True only when some row with this name has done set to 1; an empty name returns false
	 * without a query.
	 */
	public boolean isLevelDone(String levelID) {
		
		if (Validator.notEmpty(levelID)) {
			
			boolean isDone = true;
			
			Cursor done = mDB.query("levels", new String[] {"_id"},
									"name= ? AND done=1",
									new String[] {levelID}, null, null, null); 
			if (done == null) {
				isDone = false;
			} else {
				if (done.getCount() == 0) {
					isDone = false;
					done.close();
					
				} else {
					isDone = true;
					done.close();
				}				  
			}
			
			return isDone;
		} else {
			return false;
		}
	}
	
	/**
	 * True only when some row with this name has payed set to 1; an empty name returns false.
	 */
	public boolean isLevelPayed(String levelID) {
		if (Validator.notEmpty(levelID)) {
			
			boolean isPay = true;
			
			Cursor payed = mDB.query("levels", new String[] {"_id"},
									"name= ? AND payed=1",
									new String[] {levelID}, null, null, null); 
			if (payed == null) {
				isPay = false;
			} else {
				if (payed.getCount() == 0) {
					isPay = false;
					payed.close();
					
				} else {
					isPay = true;
					payed.close();
				}				  
			}
			
			return isPay;
		} else {
			return false;
		}
	}
	
	/**
	 * Reads every users row into a User, with money read as a float; an empty table gives an empty
	 * list.
	 */
	public List fetchUsers() {
		List users = null;

		Cursor cursor = mDB.query("users", new String[]{"name", "money", "powers"}, null, null, null, null, null);
		if (cursor == null) {
			users = new ArrayList();
		} else if (cursor.getCount() == 0) {
			cursor.close();
			users = new ArrayList();
		} else {
			User user;
			users = new ArrayList();
			while (cursor.moveToNext()) {
				user = new User(cursor.getString(0), cursor.getFloat(1), cursor.getString(2));
				users.add(user);
			}
			cursor.close();
		}
		
		return users;
	}
	
	/**
	 * Returns the first user with this exact name, or null when none exists.
	 */
	public User fetchUser(String userName) {
		
		User user = null;
		
		Cursor cursor = mDB.query("users", new String[]{"name", "money", "powers"}, "name= ?", new String[] {String.valueOf(userName)}, null, null, null);		
		if (cursor == null) {
		} else if (cursor.getCount() == 0) {
			cursor.close();
		} else {
			cursor.moveToNext();
			user = new User(cursor.getString(0), cursor.getFloat(1), cursor.getString(2));
			cursor.close();
		}
		
		return user;
	}
	
	// updates
	// ---------------------------------------------------------------------------
	
	public void updateGamePunctuation(String gameID, float punctuation) {
	
		// Compruebo si existe la partida con sus puntos y tiempo
		Cursor game = mDB.query("games", 
								new String[] {}, 
								"path= ?", 
								new String[] {String.valueOf(gameID)}, 
								null, null, null);
		
		// An empty column array selects all columns; only the row count is used, to decide whether
		// to update the punctuation of the matching games row.
		game.moveToFirst();
		if (game.getCount() > 0) {
			game.close();
			
			// Actualización de los datos de la partida
			ContentValues values = new ContentValues();
			values.clear();
			values.put("punctuation", punctuation);
			
			mDB.update("games", values, "path=?", new String[]{gameID});
		} else {
			game.close();
		}
	}
	
	/**
	 * Copies the static play time and punctuation held in GameContext at the moment of the call
	 * into the games row, if one exists for the path.
	 */
	public void updateGame(String gameID) {
		
		// Compruebo si existe la partida con sus puntos y tiempo
		Cursor puntuacion = mDB.query("games", 
				new String[] {}, 
				"path= ?", 
				new String[] {String.valueOf(gameID)}, 
				null, null, null);
		
		puntuacion.moveToFirst();
		if (puntuacion.getCount() > 0) {
			puntuacion.close();
			
			// Actualización de los datos de la partida
			ContentValues values = new ContentValues();
			values.clear();
			values.put("play_time", GameContext.currentPlayTime);
			values.put("punctuation", GameContext.currentPunctuation);
			
			mDB.update("games", values, "path=?", new String[]{gameID});
		} else {
			puntuacion.close();
		}
	}
	
	/**
	 * Updates the piece position on a background thread.
	 * @param piece
	 */
	public void quickUpdate(final Piece piece) {
		
		// Writes only the pieces row (position, rotation, dock), not the dnas rows, on the single
		// background thread. The piece is read when the task runs, not when it is queued, so the
		// latest values at that time are saved. Calling after close throws
		// RejectedExecutionException because the executor has been shut down.
		optimizerService.execute(new Runnable() {
			@Override
			public void run() {
				DNA thedna = piece.getDNA();
				ContentValues pieceValues = new ContentValues();
				pieceValues.clear();
				pieceValues.put("x", piece.getX());
				pieceValues.put("y", piece.getY());
				pieceValues.put("rot", piece.getRotation());
				pieceValues.put("dock", thedna.dock);
				
				mDB.update("pieces", 
						   pieceValues, 
						   "_id=?", 
						   new String[]{String.valueOf(piece.getPieceID())});
			}
		});
	}
	
	/**
	 * It is used to update piece values and the DNA pieces.
	 * @param piece
	 */
	public void update(Piece piece) {
		
		// Synchronous counterpart of quickUpdate that also rewrites the DNA rows, choosing single
		// or compound DNAs the same way create does and addressing each row by the id create
		// stored.
		DNA thedna = piece.getDNA();

		ContentValues pieceValues = new ContentValues();
		ContentValues values = new ContentValues();
		
		pieceValues.put("x", piece.getX());
		pieceValues.put("y", piece.getY());
		pieceValues.put("rot", piece.getRotation());
		pieceValues.put("dock", thedna.dock);
		
		mDB.update("pieces", 
				   pieceValues, 
				   "_id=?", 
				   new String[]{String.valueOf(piece.getPieceID())});

		List<DNA> dnas = new ArrayList<DNA>(); // Para actualizar SINGLES
		if (!Validator.notEmpty(thedna.getCompoundDNAs())) {
			dnas.add(thedna);
		} else {
			dnas.addAll(thedna.getCompoundDNAs());
		}
		
		// One ContentValues is reused; every key is overwritten on each pass, so no value carries
		// over between DNAs. A compound with two entries gives two dnas updates.
		for (DNA dna : dnas) {
			values.put("px", dna.pX);
			values.put("py", dna.pY);
			values.put("piece_enum", dna.pieceEnum);
			values.put("instructions", dna.instructions);

			mDB.update("dnas", 
					   values, 
					   "_id=?", 
					   new String[]{String.valueOf(dna.getDnaID())});
			
		}

	}
	
	// Este método no modifica ninguna información.
	public void updateAll(List<Piece> pieces) {
	}
	
	/**
	 * Merges two pieces: the game of the opposite piece is looked up first, because its row is
	 * deleted afterwards, then newPiece is saved under that game with fresh ids, and both old
	 * pieces are removed with their DNA rows. If the opposite piece's row is not found nothing
	 * changes.
	 */
	public void join(Piece oppositePiece, Piece joinPiece, Piece newPiece) {
		Cursor cursor = mDB.query("pieces", new String[]{"game_fk"}, "_id="+oppositePiece.getPieceID(),
				null, null, null, null);
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			// The int game key is widened to long for create.
			int game_fk = cursor.getInt(0);
			cursor.close();
			create(newPiece, game_fk);
			
			delete(oppositePiece.getPieceID());
			delete(joinPiece.getPieceID());
			
		}
		
	}
	
	/**
	 * Replaces the user name on a statistics row, only when exactly one row has this _id.
	 */
	public void replaceScoreUsername(int statisticId, String user) {
		
		Cursor statistics = mDB.query("statistics", new String[]{"_id"}, "_id='"+statisticId+"'",
				null, null, null, null);
		if (statistics != null) {
			statistics.moveToFirst();
			if (statistics.getCount() == 1) {
				ContentValues values = new ContentValues();
				values.put("user", user);
				
				mDB.update("statistics", values, "_id=?", new String[]{String.valueOf(statisticId)});
			}
			statistics.close();
		}
	}
	
	/**
	 * Replace score in the statistics of a saved game.
	 * @param gameID
	 * @param difficulty
	 * @param user
	 * @param time
	 * @param punctuation
	 * @param maxNumberOfRows
	 * @return
	 */
	public Score replaceScore(String gameID, String difficulty, String user, float time, 
			int punctuation, int maxNumberOfRows) {
		
		// Keeps at most maxNumberOfRows scores per game and difficulty, deleting rows in
		// time-descending order (slowest first) before inserting the new score, which is always
		// inserted. With a maximum of 5: five stored rows give filas 0, one deletion, then the
		// insert brings it back to 5; seven rows give filas 2 and three deletions; three rows
		// delete nothing.
		Score score = null;
		
		int dbID = 0;
		Cursor statistics = mDB.query("statistics", 
									  new String[]{"_id"}, 
									  "path=? AND dificulty=?",
									  new String[] {String.valueOf(gameID), String.valueOf(difficulty)}, null, null, "time DESC");
		if (statistics == null) {
			
		} else {
			if (statistics.getCount() > (maxNumberOfRows-1)) {
				int filas = statistics.getCount()-maxNumberOfRows;
				
				for (int i=filas+1 ; i>0 ; i--) {
					statistics.moveToNext();
					dbID = statistics.getInt(0);
					mDB.delete("statistics", "_id=?", new String[]{String.valueOf(dbID)});
				}
			}
		
			ContentValues values = new ContentValues();
			values.clear();
			values.put("path", gameID);
			values.put("dificulty", difficulty);
			values.put("user", user);
			values.put("time", time);
			values.put("punctuation", punctuation);
			
			dbID = (int) mDB.insert("statistics", null, values);
			statistics.close();
			
			// The returned Score carries the new row id, which replaceScoreUsername can later use
			// to rename it.
			score = new Score(user, time, punctuation, GameConfig.Difficulty.valueOf(difficulty), dbID);
		}
		
		return score;
	}
	
	/**
	 * Update user money
	 * @param userName
	 * @param money
	 * @return
	 */
	public User updateUserMoney(String userName, float money) {
		
		// Overwrites the stored money with the given amount rather than adding to it, then rereads
		// the user, which is null when no row has this name.
		ContentValues values = new ContentValues();
		values.put("money", money);
		
		mDB.update("users", values, "name=?", new String[]{userName});
		
		return fetchUser(userName);
	}
	
	/**
	 * Renames every row with the old name and rereads the user under the new name.
	 */
	public User updateUserName(String userName, String newName) {
		
		ContentValues values = new ContentValues();
		values.put("name", newName);
		
		mDB.update("users", values, "name=?", new String[]{userName});
		
		return  fetchUser(newName);
	}
	
	/**
	 * The powers string is stored exactly as passed and replaces the previous value.
	 */
	public User updateUserPowers(String userName, String powers) {
		
		ContentValues values = new ContentValues();
		values.put("powers", powers);
		
		mDB.update("users", values, "name=?", new String[]{userName});
		
		return  fetchUser(userName);
	}
	
	// deletes
	// ---------------------------------------------------------------------------
	public void delete(long pieceID) {
		
		// DNA rows are removed before their piece, so none are left pointing at a deleted pieces
		// row.
		mDB.delete("dnas", "piece_fk=?", new String[] {String.valueOf(pieceID)});
		mDB.delete("pieces", "_id=?", new String[] {String.valueOf(pieceID)});
	}
	
	/**
	 * Deletes every piece of the game and its DNA rows, then the games row; statistics and levels
	 * rows that mention the game are not touched.
	 */
	public void deleteAll(String gameID) {
		
		long game_id;
		Cursor game = mDB.query("games", 
				  				new String[] {"_id"}, 
				  				"path= ?", 
				  				new String[] {String.valueOf(gameID)}, 
				  				null, null, null);
		if (game != null) {
			if (game.getCount() != 0) {
				game.moveToFirst();
				// The games _id read here scopes the piece query and the final delete.
				game_id = game.getInt(0);
				Cursor cursor = mDB.query("pieces", 
										  new String[] {"_id", "x", "y", "rot", "dock"}, 
										  "game_fk="+game_id, 
										  null, 
										  null, null, null);
				if (cursor == null) {
					return;
				}
				while(cursor.moveToNext()) {
					String piece_id = String.valueOf(cursor.getInt(0)); // piece id
				
					mDB.delete("dnas", "piece_fk=?", new String[] {piece_id});
					mDB.delete("pieces", "_id=?", new String[] {piece_id});
				}
				mDB.delete("games", "_id=?", new String[] {String.valueOf(game_id)}); // delete game
				cursor.close();
			}
			game.close();
		}
		
	}
	
	/**
	 * Removes the users row by name; statistics rows that store the user name as text are left as
	 * they are.
	 */
	public void deleteUser(String userName) {
		mDB.delete("users", "name=?", new String[]{userName});
	}
	
	// traduct
	// ---------------------------------------------------------------------------
	private DNA fillDNAWithCursor(DNA dna, Cursor pieceCursor, Cursor dnaCursor) {
		
		// Reads the current row of both cursors, so the caller must already have positioned them;
		// columns are read by index in the order the callers project them: _id, x, y, rot, dock
		// for pieces and _id, px, py, piece_enum, instructions for dnas. Returns null when either
		// cursor is null or empty, and creates a DNA when null is passed in.
		if (pieceCursor == null || pieceCursor.getCount() == 0 || 
			dnaCursor == null || dnaCursor.getCount() == 0) {
			
			return null;
			
		} else {
			if (dna == null) {
				dna = new DNA();
			}
			
			dna.setX(pieceCursor.getFloat(1));
			dna.setY(pieceCursor.getFloat(2));
			dna.setRot(pieceCursor.getFloat(3));
			String dock = pieceCursor.getString(4);
			if (dock.equals("0")) {
				dna.dock = false;
			} else if (dock.equals("1")) {
				dna.dock = true;
			}
			
			// The dnas _id is kept on the DNA so update can later target this exact row.
			dna.setDnaID(dnaCursor.getInt(0));
			dna.pX = dnaCursor.getFloat(1);
			dna.pY = dnaCursor.getFloat(2);
			dna.pieceEnum = dnaCursor.getInt(3);
			dna.instructions = dnaCursor.getString(4);
			
			return dna;
		}
		
	}
	
}
