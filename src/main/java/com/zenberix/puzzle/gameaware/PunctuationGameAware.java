/*
 * Scores piece joins and first-time docking, then saves results and pays them to the user at game
 * end. addPunctuation batches awards from onNewJoinedPiece and onPieceDocked into one update
 * handler. After a delay it forwards the running total, scaled by getPunctuationMultiplier, to the
 * PunctuationController. firstAttachOfPiece sets a bit in alreadyDockedSet and the first dock
 * clears it, so each piece scores its docking once. addJoinedJunctions accumulates join data that
 * onNewJoinedPiece turns into points and clears. reset must run before setGameScene or any scoring
 * call, since it creates the controller and the set.
 */
package com.zenberix.puzzle.gameaware;

import android.graphics.RectF;

import com.zenberix.aeexp.camara.SmoothCamera;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameConfig.Difficulty;
import com.zenberix.puzzle.GameConfig.UserChangeableOptions;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.gameaware.classic.ClassicGameAware;
import com.zenberix.puzzle.gameaware.component.PunctuationController;
import com.zenberix.puzzle.path.pathcreator.RectangularPathCreator;
import com.zenberix.puzzle.path.pathcreator.TriangularPathCreator;
import com.zenberix.puzzle.piece.DNA;
import com.zenberix.puzzle.piece.Piece;
import com.zenberix.puzzle.scene.GameScene;
import com.zenberix.utils.Score;
import com.zenberix.utils.Validator;

import java.util.BitSet;
import java.util.List;

import org.anddev.andengine.engine.handler.IUpdateHandler;

public class PunctuationGameAware extends SimpleGameAware{

	//Control de puntuación
	private PunctuationController punctuation;
	private float puntuationTimeRatio = 1;
	//Multuplicador (1x defacto)
	private int punctuationMultiplier;
	
	//Puntosacumulados durante el delay.
	private float delayTime;
	private float currentPunctuation;
	/**
	 * Pending batched award; non-null from the first addPunctuation call until its handler fires,
	 * and shared by both overloads.
	 */
	private IUpdateHandler delay;
	
	private int joinedJunctions = 0;
	private float posXSume, posYSume;
	private float comboCount;
	
	/**
	 * One bit per piece enum that has been attached but not yet docked.
	 */
	private BitSet alreadyDockedSet;
	
	public PunctuationGameAware(PuzzleGameActivity game) {
		super(game);
	}

	@Override
	public void reset() {
		super.reset();
		joinedJunctions = 0;
		posXSume = 0;
		posYSume = 0;
		comboCount = 0;
		
		punctuation = new PunctuationController(game);
		setPunctuationMultiplier(1);
		alreadyDockedSet = new BitSet();
	}
	
	@Override
	public void firstAttachOfPiece(Piece piece) {
		DNA dna = piece.getDNA();
		if(dna.isACompoundedDNA()){
			for (DNA aDNA : dna.getCompoundDNAs()) {
				getAlreadyDockedSet().set(aDNA.getPieceEnum());
			}
		}
		else{
			getAlreadyDockedSet().set(piece.getPieceEnum());
		}
		super.firstAttachOfPiece(piece);
	}
	
	public void setGameScene(GameScene gameScene) {
		punctuation.showOverScene(gameScene);
		super.setGameScene(gameScene);
	}
	

	/**
	 * The first call starts a 0.2-second handler; each further call before it fires adds its
	 * points and extends the delay by 0.2 seconds. Calls of 1, 3 and 6 in quick succession send 10
	 * times the multiplier after 0.6 seconds, using only the first call's piece.
	 */
	public void addPunctuation(float toAdd, final Piece piece) {
		if(delay==null){
			currentPunctuation = toAdd;
			delayTime = 0.2f;
			delay = new IUpdateHandler() {
				float time;
				@Override
				public void reset() {}
				@Override
				public void onUpdate(float pSecondsElapsed) {
					time+=pSecondsElapsed;
					if(time>delayTime){
						gameScene.unregisterUpdateHandler(this);
						punctuation.addPunctuation(currentPunctuation*getPunctuationMultiplier(), piece);
						delay = null;
					}
				}
			};
			gameScene.registerUpdateHandler(delay);
		}
		else{
			currentPunctuation+=toAdd;
			delayTime += 0.2f;
		}
	}
	/**
	 * Same batching as the piece overload, keeping the first call's position and combo count; a
	 * call to either overload while a batch is pending joins that batch.
	 */
	public void addPunctuation(float toAdd, final float posX, final float posY, final float comboCount) {
		if(delay==null){
			currentPunctuation = toAdd;
			delayTime = 0.2f;
			delay = new IUpdateHandler() {
				float time;
				@Override
				public void reset() {}
				@Override
				public void onUpdate(float pSecondsElapsed) {
					time+=pSecondsElapsed;
					if(time>delayTime){
						gameScene.unregisterUpdateHandler(this);
						punctuation.addPunctuation(currentPunctuation*getPunctuationMultiplier(),posX, posY, comboCount);
						delay = null;
					}
				}
			};
			gameScene.registerUpdateHandler(delay);
		}
		else{
			currentPunctuation+=toAdd;
			delayTime += 0.2f;
		}
	}
	
	/**
	 * Bypasses both the batching and the multiplier.
	 */
	public void addPunctuationDirect(float toAdd) {
		punctuation.addPunctuation(toAdd, true, null);
	}
	
	@Override
	public void cameraPositionChanged(SmoothCamera mCamera, RectF windowBounds) {
		if(punctuation!=null)
			punctuation.setPositionsInto(mCamera, windowBounds);
		super.cameraPositionChanged(mCamera, windowBounds);
	}

	public void setPunctuationMultiplier(int punctuationMultiplier) {
		this.punctuationMultiplier = punctuationMultiplier;
	}

	/**
	 * Multiplies the stored base by each matching factor and truncates only at the end. With base
	 * 1, a ClassicGameAware game with only noWorkArea set, on hard: 1.5 × 1.5 = 2.25, returned as
	 * 2. Hard alone gives 1.5, returned as 1.
	 */
	public int getPunctuationMultiplier() {
		
		float punctuationMult = punctuationMultiplier;
		
		if(game.getGameAware() instanceof ClassicGameAware){
			if(UserChangeableOptions.noWorkArea){
				punctuationMult = punctuationMult*1.5f;
			}
			if(UserChangeableOptions.flipperPieces){
				punctuationMult = punctuationMult*2.5f;
			}
			if(UserChangeableOptions.gamePathCreator.equals(TriangularPathCreator.class.getName())){
				punctuationMult = punctuationMult*1.5f;
			}
			if(UserChangeableOptions.gamePathCreator.equals(RectangularPathCreator.class.getName())){
				punctuationMult = punctuationMult*2.5f;
			}
		}
		if(UserChangeableOptions.difficulty.equals(Difficulty.DIFFICULTY_HARD)){
			punctuationMult = punctuationMult*1.5f;
		}
		
		return (int) punctuationMult;
	}

	public int getPunctuation() {
		return punctuation.getPunctuation();
	}

	public void setPuntuationTimeRatio(float puntuationTimeRatio) {
		this.puntuationTimeRatio = puntuationTimeRatio;
	}

	public float getPuntuationTimeRatio() {
		return puntuationTimeRatio;
	}
	

	public void addJoinedJunctions(int joinedJunctions, float posXSume, float posYSume) {
		this.joinedJunctions+=joinedJunctions;
		this.posXSume+=posXSume;
		this.posYSume+=posYSume;
		comboCount++;
	}
	@Override
	public void onNewJoinedPiece(Piece newPiece) {
		// Awards the triangular number of joined junctions, so 3 junctions give 3·4/2 = 6 points,
		// shown at the summed coordinates divided by twice the junction count; the sums are then
		// cleared for the next join.
		addPunctuation(((joinedJunctions)*(joinedJunctions+1))/2, posXSume/(joinedJunctions*2), posYSume/(joinedJunctions*2), comboCount);
		joinedJunctions = 0;
		posXSume = 0;
		posYSume = 0;
		comboCount = 0;
	}
	
	@Override
	public void onPieceDocked(Piece piece) {
		// For a compound piece, each constituent still marked attached is cleared and counted, and
		// n newly docked constituents score n(n+1)/2, so 3 give 6.
		DNA dna = piece.getDNA();
		if(dna.isACompoundedDNA()){
			float size = 0f;
			for (DNA aDNA : dna.getCompoundDNAs()) {
				if(getAlreadyDockedSet().get(aDNA.getPieceEnum())){
					getAlreadyDockedSet().clear(aDNA.getPieceEnum());
					size++;
				}
			}
			// Bits are cleared even before the game is totally loaded, but points are awarded only
			// after it, so docks reported earlier never score.
			if(size!=0 && game.isTotallyLoaded())
				addPunctuation((size+1)*size/2, piece);
			return;
		}
		
		if(getAlreadyDockedSet().get(piece.getPieceEnum())){
			getAlreadyDockedSet().clear(piece.getPieceEnum());
			if(game.isTotallyLoaded())
				addPunctuation(1f, piece);
		}
	}
	

	public BitSet getAlreadyDockedSet() {
		return alreadyDockedSet;
	}

	@Override
	public void free() {
		
		// The array captures the controller when the Runnable is built, before the field is nulled
		// below; the null checks in onUpdate and the end-of-game callbacks cover calls after free.
		game.runOnUpdateThread(new Runnable() {
			
			//Aquí definimos todos los objetos que hay que liberar
			final PunctuationController[] resources = {
				punctuation
			};
			
			@Override
			public void run() {
				for (PunctuationController resource : resources) {
					if(resource!=null)
						resource.freeResources();
				}
			}
		});
		punctuation = null;
		super.free();
	}
	

	@Override
	public void onUpdate(float pSecondsElapsed) {
		super.onUpdate(pSecondsElapsed);
		if(punctuation!=null)
			punctuation.onUpdate(pSecondsElapsed);
	}
	
	@Override
	public void onGameFinished(float time, String pGameID) {
		super.onGameFinished(time, pGameID);
		if(punctuation!=null)
			punctuation.onGameFinish();
	}

	@Override
	public void onGameLost() {
		super.onGameLost();
		if(punctuation!=null)
			punctuation.onGameLost();
	}

	public void animateAddingPoints(int puntuation, Runnable runnable) {
		punctuation.addPunctuation(puntuation, true, runnable);
	}
	
	/**
	 * True while the controller reports an animation or a batched award is still pending.
	 */
	public boolean isPunctuationOnAir(){
		return punctuation.punctuationOnAir || delay!=null;
	}
	
	/**
	 * When the stored list already holds scores_max_row entries, the time is written only if lower
	 * than the first returned entry's; otherwise lastScore is an unsaved Score with -1. With room
	 * left the time is always written. Either way the points are added to the user's money and the
	 * scene finish is posted to the update thread.
	 */
	public void saveBestTime(final float gameTime, final String gameID) {
		List<Score> topScores = game.getDbAdapter().fetchTopStatisticWithDifficulty(gameID,
				UserChangeableOptions.difficulty.toString(), false);
		if(Validator.notEmpty(topScores) && topScores.size()>=GameConfig.CodingOptions.scores_max_row){
			if(gameTime < topScores.get(0).getTime()){
				GameContext.lastScore = game.getDbAdapter().replaceScore(gameID, UserChangeableOptions.difficulty.toString(), 
						GameContext.currentUser.getUserName(), gameTime, getPunctuation(), GameConfig.CodingOptions.scores_max_row);
			}
			else{
				GameContext.lastScore = new Score(GameContext.currentUser.getUserName(), 
						gameTime, getPunctuation(), UserChangeableOptions.difficulty, -1);
			}
		}
		else{
			GameContext.lastScore = game.getDbAdapter().replaceScore(gameID, UserChangeableOptions.difficulty.toString(), 
					GameContext.currentUser.getUserName(), gameTime, getPunctuation(), GameConfig.CodingOptions.scores_max_row);
		}
		GameContext.currentUser = game.getDbAdapter().updateUserMoney(
				GameContext.currentUser.getUserName(), 
				GameContext.currentUser.getMoney() + getPunctuation());
		
		game.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				gameScene.doGameFinish();
			}
		});
	}
	public void saveRecords(final float gameTime, final String gameID) {
		saveRecords(gameTime, gameID, getPunctuation());
	}
	
	/**
	 * Same flow as saveBestTime, but a full list accepts only a punctuation greater than the first
	 * returned entry's, and the given punctuation is saved and paid.
	 */
	public void saveRecords(final float gameTime, final String gameID, 
			final int punctuation) {
		List<Score> topScores = game.getDbAdapter().fetchTopStatisticWithDifficulty(gameID,
				UserChangeableOptions.difficulty.toString(), false);
		if(Validator.notEmpty(topScores) && topScores.size()>=GameConfig.CodingOptions.scores_max_row){
			if(punctuation > topScores.get(0).getPunctuation()){
				GameContext.lastScore = game.getDbAdapter().replaceScore(gameID, UserChangeableOptions.difficulty.toString(), 
						GameContext.currentUser.getUserName(), gameTime, punctuation, GameConfig.CodingOptions.scores_max_row);
			}
			else{
				GameContext.lastScore = new Score(GameContext.currentUser.getUserName(), 
						gameTime, punctuation, UserChangeableOptions.difficulty, -1);
			}
		}
		else{
			GameContext.lastScore = game.getDbAdapter().replaceScore(gameID, UserChangeableOptions.difficulty.toString(), 
					GameContext.currentUser.getUserName(), gameTime, punctuation, GameConfig.CodingOptions.scores_max_row);
		}
		GameContext.currentUser = game.getDbAdapter().updateUserMoney(
				GameContext.currentUser.getUserName(), 
				GameContext.currentUser.getMoney() + punctuation);
		
		game.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				gameScene.doGameFinish();
			}
		});
	}
}
