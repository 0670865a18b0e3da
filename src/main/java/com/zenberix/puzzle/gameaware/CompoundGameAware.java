/*
 * Fans every game-aware callback out to a list of child IGameAware objects, so several behaviours
 * act as one. Children are called in the order they were passed to the constructor, and each
 * SimpleGameAware child gets this compound as its game resolver. Update, reset, scene, selection
 * and camera callbacks run the inherited SimpleGameAware handling first and then the children.
 * free runs the children first and the inherited handling last. Piece, touch, animation, key and
 * game-end events go to the children only.
 */
package com.zenberix.puzzle.gameaware;

import android.graphics.RectF;
import android.view.KeyEvent;

import com.zenberix.aeexp.camara.SmoothCamera;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.piece.Piece;
import com.zenberix.puzzle.scene.GameScene;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.util.modifier.IModifier;

public class CompoundGameAware extends SimpleGameAware implements IGameAware{
	/**
	 * Children in call order. Duplicates are not filtered, so an instance added twice receives
	 * every event twice.
	 */
	private List<IGameAware> gameAwareList = new ArrayList<IGameAware>();
	
	/**
	 * A null varargs array leaves the list empty. Children that are not SimpleGameAware are still
	 * forwarded to but get no resolver.
	 */
	public CompoundGameAware(PuzzleGameActivity pGame,
			IGameAware ...pGameAwares) {
		super(pGame);
		if(pGameAwares!=null)
			for (IGameAware gameAware : pGameAwares) {
				getGameAwareList().add(gameAware);
				if(gameAware instanceof SimpleGameAware) //Setting GameResolver for only SimpleGameAware
				{
					SimpleGameAware simple = (SimpleGameAware)gameAware;
					simple.setGameResolver(this);
				}
			}
		
	}

	@Override
	public IGameAware copy() {
		// The copy shares the same child instances rather than cloning them. Building the new
		// compound repoints each SimpleGameAware child's resolver at the copy, away from this
		// object.
		IGameAware[] gameAwares = new IGameAware[getGameAwareList().size()];
		for(int i=0;i<getGameAwareList().size();i++)
			gameAwares[i]=getGameAwareList().get(i);
		return new CompoundGameAware(game,gameAwares);
	}
	
	/**
	 * Returns the live list. Children added through it skip the resolver wiring the constructor
	 * does.
	 */
	public  List<IGameAware> getGameAwareList() {
		return gameAwareList;
	}
	
	

	@Override
	public void onUpdate(float pSecondsElapsed) {
		super.onUpdate(pSecondsElapsed);
		for (IGameAware gameAware : getGameAwareList()) {
			gameAware.onUpdate(pSecondsElapsed);
		}
		
	}

	@Override
	public void reset() {
		super.reset();
		// The list field is only assigned after the superclass constructor returns, so a reset
		// call made during that constructor would see null here. The check skips forwarding in
		// that case.
		if(getGameAwareList()!=null)
		for (IGameAware gameAware : getGameAwareList()) {
			gameAware.reset();
		}
		
	}
	
	
	
	@Override
	public void setGameScene(GameScene pGameScene) {
		super.setGameScene(pGameScene);
		for (IGameAware gameAware : getGameAwareList()) {
			gameAware.setGameScene(pGameScene);
		}
		
	}

	@Override
	public void setSelectedPiece(Piece pSelectedPiece) {
		super.setSelectedPiece(pSelectedPiece);
		for (IGameAware gameAware : getGameAwareList()) {
			gameAware.setSelectedPiece(pSelectedPiece);
		}
		
	}

	@Override
	public void firstAttachOfPiece(Piece piece) {
		for (IGameAware gameAware : getGameAwareList()) {
			gameAware.firstAttachOfPiece(piece);
		}
		
	}

	@Override
	public void startingAnimation(IModifier.IModifierListener<IEntity> lastAniListener) {
		for (IGameAware gameAware : getGameAwareList()) {
			gameAware.startingAnimation(lastAniListener);
		}
		
	}

	@Override
	public void previewSpriteTouched(GameScene.PreviewSprite previewSprite,
			TouchEvent pSceneTouchEvent, float pTouchAreaLocalX,
			float pTouchAreaLocalY) {
		
		for (IGameAware gameAware : getGameAwareList()) {
			gameAware.previewSpriteTouched(previewSprite, pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
		}
		
	}

	@Override
	public void bgTouchRectangleTouched(Rectangle bgTouchRectangle,
			TouchEvent pSceneTouchEvent, float pTouchAreaLocalX,
			float pTouchAreaLocalY) {
		for (IGameAware gameAware : getGameAwareList()) {
			gameAware.bgTouchRectangleTouched(bgTouchRectangle, pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
		}
		
	}

	

	@Override
	public void cameraPositionChanged(SmoothCamera pGameCamera, RectF currentCameraWindow) {
		super.cameraPositionChanged(pGameCamera, currentCameraWindow);
		for (IGameAware gameAware : getGameAwareList()) {
			gameAware.cameraPositionChanged(pGameCamera, currentCameraWindow);
		}
	}

	@Override
	public void free() {
		for (IGameAware gameAware : getGameAwareList()) {
			// Children are released before the inherited free of this compound runs.
			gameAware.free();
		}
		super.free();
	}
	
	
	@Override
	public void onNewJoinedPiece(Piece newPiece) {
		for (IGameAware gameAware : getGameAwareList()) {
			gameAware.onNewJoinedPiece(newPiece);
		}
	}

	@Override
	public void onPieceDocked(Piece doquedPiece) {
		for (IGameAware gameAware : getGameAwareList()) {
			gameAware.onPieceDocked(doquedPiece);
		}
	}

	@Override
	public void onGameFinished(float gameTime, String gameID) {
		for (IGameAware gameAware : getGameAwareList()) {
			gameAware.onGameFinished(gameTime,gameID);
		}
		
	}

	@Override
	public void onKeyDown(int keyCode, KeyEvent event) {
		for (IGameAware gameAware : getGameAwareList()) {
			gameAware.onKeyDown(keyCode,event);
		}
	}

	@Override
	public void onGameLost() {

		for (IGameAware gameAware : getGameAwareList()) {
			gameAware.onGameLost();
		}
		
	}
	
}
