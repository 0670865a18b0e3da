package com.zenberix.puzzle.gameaware;

import com.zenberix.aeexp.utils.IToFreeObject;
import com.zenberix.puzzle.path.BiggerPath;
import com.zenberix.puzzle.piece.DNA;
import com.zenberix.puzzle.piece.Piece;
import com.zenberix.puzzle.piece.PieceCreationParams;

import java.util.List;

/**
 * Interfaz que engloba los métodos de interrogación de UI y de lógica hacia el gameScene.
 * 
 * */
public interface IGameResolver extends IToFreeObject{

	public GameMeasure getGameMeasure();

	/**
	 * Raw List types do not fix the element type, so implementations and callers must agree on it.
	 */
	public List createPieces();

	public List restorePieces();

	public Piece createPiece(BiggerPath path, DNA dna, PieceCreationParams pieceParams);

	/**
	 * Indicamos a la cámara que se actualice, es decir, obtendremos los bounds
	 * o ajusamos la posición según el tipo de comportamiento que haya de la cámara.
	 * */
	public void setCameraBounds();

	/**
	 * Une dos piezas. 
	 * 
	 * */
	public Piece joinPieces(Piece father, Piece son);

}
