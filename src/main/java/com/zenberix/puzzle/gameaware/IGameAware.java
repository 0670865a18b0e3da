package com.zenberix.puzzle.gameaware;

import android.graphics.RectF;
import android.view.KeyEvent;

import com.zenberix.aeexp.camara.SmoothCamera;
import com.zenberix.puzzle.piece.Piece;
import com.zenberix.puzzle.scene.GameScene;

import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.util.modifier.IModifier;

/**
 * Ente "orquestador" que recibe los distintos eventos de una partida desde GameScene.
 * 
 * */
public interface IGameAware extends IUpdateHandler, IGameResolver {

	/**
	 * Eventos de android
	 * 
	 * */
	public void onKeyDown(int keyCode, KeyEvent data);

	/**
	 * Evento del touch del rectángulo de fondo.
	 * 
	 * */
	public void bgTouchRectangleTouched(Rectangle rect,
			TouchEvent pSceneTouchEvent, float pTouchAreaLocalX,
			float pTouchAreaLocalY);

	/**
	 * Si aplica, gestionará el touch sobre las previews de piezas de 
	 * la parte inferior
	 * 
	 * */
	public void previewSpriteTouched(GameScene.PreviewSprite previewSprite,
			TouchEvent pSceneTouchEvent, float pTouchAreaLocalX,
			float pTouchAreaLocalY);
	
	/**
	 * La pieza que tenemos actualmente seleccionada.
	 * 
	 * */
	public Piece getSelectedPiece();

	/**
	 * Damos una nueva pieza seleccionada.
	 * 
	 * */
	public void setSelectedPiece(Piece piece);

	/**
	 * Estamos inicializando el siguiente estado del juego.
	 * 
	 * */
	public void setGameScene(GameScene gameScene);

	/**
	 * Para hacer una copia exacta del gameAware en curso.
	 * 
	 * */
	public IGameAware copy();

	/**
	 * Se ha producido un cambio de posición o de escala de la cámara.
	 * 
	 * */
	public void cameraPositionChanged(SmoothCamera mCamera, RectF windowBounds);

	/**
	 * El juego debe finalizar por completo.
	 * 
	 * */
	public void onGameFinished(float totaltime, String pGameID);

	/**
	 * El juego se ha perdido
	 * 
	 * */
	public void onGameLost();

	/**
	 * Primera vez que se añade una pieza al juego
	 * 
	 * */
	public void firstAttachOfPiece(final Piece newPiece);

	/**
	 * Método al que se llama una vez se ha unido una pieza nueva a la
	 * anterior.
	 * 
	 * */
	public void onNewJoinedPiece(Piece newPiece);

	/**
	 * Una pieza ha sido colocada con éxito en el panel de colocación.
	 * 
	 * */
	public void onPieceDocked(final Piece piece);

	/**
	 * Se ha de empezar el juego con alguna "ceremonia" inicial (opcional)
	 * 
	 * */
	public void startingAnimation(final IModifier.IModifierListener<IEntity> startGameListener);

}
