/*
 * Game-aware base that counts seconds received through onUpdate and remembers the selected piece.
 * When a resolver has been set, it forwards piece creation, restoring, joining and measures to
 * that resolver instead of the inherited versions. Most event callbacks are empty hooks for
 * subclasses. reset clears the timer and selection, and free unregisters from the scene only after
 * time has been counted.
 */
package com.zenberix.puzzle.gameaware;

import android.graphics.RectF;
import android.view.KeyEvent;

import com.zenberix.aeexp.camara.SmoothCamera;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.piece.Piece;
import com.zenberix.puzzle.scene.GameScene;

import java.util.List;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.util.modifier.IModifier;

public class SimpleGameAware extends SimpleGameResolver implements IGameAware {

	protected float elapsedTime;

	protected GameScene gameScene;

	private Piece selectedPiece;

	protected IGameResolver gameResolver;

	public SimpleGameAware(PuzzleGameActivity game) {
		super(game);
		// reset() can be overridden, so a subclass's version runs here before that subclass's
		// field initializers have run.
		reset();
	}

	public void onUpdate(final float pSecondElapsed) {
		elapsedTime += pSecondElapsed;
		
	}

	public void reset() {
		elapsedTime = 0;
		selectedPiece = null;
	}

	public void setGameScene(GameScene pGameScene) {
		gameScene = pGameScene;

	}
	public void setCameraBounds(){
		// Both the resolver's bounds and the inherited ones are applied, resolver first.
		if(gameResolver!=null)
			gameResolver.setCameraBounds();
		super.setCameraBounds();
	}

	public void setSelectedPiece(final Piece pPiece) {
		selectedPiece = pPiece;

	}

	public void firstAttachOfPiece(Piece pReference) {
	};

	public Piece getSelectedPiece() {
		return selectedPiece;
	}

	public void onNewJoinedPiece(Piece joinedPiece) {
	}


	public void previewSpriteTouched(final GameScene.PreviewSprite pPreviewSprite,
			final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX,
			final float pTouchAreaLocalY) {
	};


	public void bgTouchRectangleTouched(final Rectangle pTouchRectangle,
			final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX,
			final float pTouchAreaLocalY) {
	};


	protected void setGameResolver(IGameResolver pGameResolver){
		this.gameResolver = pGameResolver;
	}
	
	   /**
	    * Each of these delegates wholesale when a resolver is set; the inherited version runs only
	    * without one.
	    */
	   public List createPieces(){
		   return (this.gameResolver !=null) ? this.gameResolver.createPieces(): super.createPieces();
	   }
	   
	   public List restorePieces(){
		   return (this.gameResolver !=null) ? this.gameResolver.restorePieces(): super.restorePieces();
	   }
	   
	   
	   public Piece joinPieces(Piece pDraggedPiece, Piece pDocked){
		   return (this.gameResolver !=null) ? this.gameResolver.joinPieces(pDraggedPiece,pDocked): super.joinPieces(pDraggedPiece,pDocked);
	   }
	   
	   /**
		 * Define las medidas del joc
		 */
		public GameMeasure getGameMeasure() {
			return (this.gameResolver !=null) ? this.gameResolver.getGameMeasure(): super.getGameMeasure();
		}
		public void startingAnimation(IModifier.IModifierListener<IEntity> animationListener) {
		}
		public void onPieceDocked(Piece lastDrop) {
			
		}
		@Override
		public void onGameFinished(float finalScore, String intent) {
			
		}
		@Override
		public void onGameLost() {
			
			
		}
		@Override
		public void cameraPositionChanged(SmoothCamera camera, RectF worldRect) {
			
		}
		@Override
		public void free() {
			// A nonzero time means onUpdate ran since the last reset; reset then zeroes it, so a
			// second free skips the unregister.
			if(this.elapsedTime!=0){
				if(this.gameScene!=null)
					this.gameScene.unregisterUpdateHandler(this);
				reset();
			}
			super.free();
		}
		
		@Override
		public void onKeyDown(int keyCode, KeyEvent event) {
			
		}
		@Override
		public IGameAware copy() {
			// The copy gets only the game; the scene, selection, time and resolver are not carried
			// over.
			return new SimpleGameAware(this.game);
		}
		
}
