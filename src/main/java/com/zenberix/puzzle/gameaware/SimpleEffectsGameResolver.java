/*
 * Builds puzzle pieces for a compound game-aware and keeps every piece returned by createPieces in
 * initialPieces. Plain pieces are made unless a class with a seven-argument constructor is
 * requested. reset later frees the kept pieces on the engine's update thread, and onGameFinished
 * cancels any still-active piece powers there.
 */
package com.zenberix.puzzle.gameaware;

import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.component.ImageWrapper;
import com.zenberix.puzzle.piece.DNA;
import com.zenberix.puzzle.piece.ICancelablePower;
import com.zenberix.puzzle.piece.LockedPiece;
import com.zenberix.puzzle.piece.Piece;
import com.zenberix.puzzle.piece.PieceCreationParams;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class SimpleEffectsGameResolver extends CompoundGameAware {

	public SimpleEffectsGameResolver(PuzzleGameActivity game, IGameAware ... pGameAwares) {
		super(game,pGameAwares);
	}
	@Override
	public IGameAware copy() {
		final IGameAware[] gameAwares=new IGameAware[getGameAwareList().size()];
		for(int i=0;i<getGameAwareList().size();i++){
			gameAwares[i] = getGameAwareList().get(i);
		}
		return new SimpleEffectsGameResolver(game,gameAwares);
	}
	
	@Override
	public void reset() {
		super.reset();
		// initialPieces is null if reset runs before this class's field initializers, such as from
		// a superclass constructor.
		if(this.initialPieces != null) {
			this.game.runOnUpdateThread(new Runnable(){
				// The snapshot is taken when the Runnable is built, before the clear below, so
				// clearing initialPieces does not empty the list the deferred task frees.
				private List<Piece> pieces = new ArrayList<Piece>(initialPieces);
				@Override
				public void run() {
					while(pieces.size() > 0){
						Piece piece = pieces.get(0);
						pieces.remove(0);
						piece.freeResourcesDirect();
					}
				}});
			this.initialPieces.clear();
		}
	}
	
	
	@Override
	protected void initMeasures() {
		
		super.initMeasures();
		//Oversize de background mantenemos el tama–o de la celda indicado pero le asignamos el maximo del display
		//dado que la Camara ya hace el scroll por si sola y no hay que guiarse por la proporcionalidad
		//del background
		getGameMeasure().marginWidth = (int) Math.max(this.game.getDisplayWidth(), this.game.getDisplayHeight());
		getGameMeasure().marginHeight = (int) Math.max(this.game.getDisplayWidth(), this.game.getDisplayHeight());
		// Example: on an 800x480 display both margins become 800, so with a padding width of 10
		// the background starts at x = 810.
		getGameMeasure().picBackgroundX = getGameMeasure().paddingWidth + getGameMeasure().marginWidth;
		getGameMeasure().picBackgroundY = getGameMeasure().paddingHeight + getGameMeasure().marginHeight;
		
	}
	
	public class InitialPieceInfo extends PieceCreationParams{
		public int index;
	}
	@Override
	protected Piece getElementalPiece(final float pX, final float pY, final DNA dna, final ImageWrapper pImageWrapper,final PieceCreationParams pParams) {
		
		final Class pieceClass = pParams.pieceClass;
		
		if(pieceClass.equals(Piece.class)){
			return new Piece(pX, pY, dna,pImageWrapper,this.game,pParams);
		}
		
		final Piece superPiece = super.getElementalPiece(pX, pY, dna,pImageWrapper,pParams);
		if(superPiece != null)
			return superPiece;
		
		// Only a first public constructor taking seven parameters is used, and it also receives
		// initialPieces; any other arity, or a failure while invoking, falls through to a plain
		// Piece.
		try{
			Constructor constructor = pieceClass.getConstructors()[0];
			if(constructor.getParameterTypes().length==7){
				return (Piece) constructor.newInstance(pX, pY, dna,pImageWrapper,this.game,pParams,initialPieces);
			}
		}catch(Exception e){
			//Error instanciando la pieza, procedemos a instanciar una pieza base
			e.printStackTrace();
		}
		//Creamos una pieza base
		return new Piece(pX, pY, dna,pImageWrapper,this.game,pParams);
	}

	private List<Piece> initialPieces = new ArrayList<Piece>();
	@Override
	public List createPieces() {
		final List pieces = super.createPieces();
		// Recorded so reset can free these pieces later.
		this.initialPieces.addAll(pieces);
		return pieces;
	}
	
	@Override
	protected PieceCreationParams resolveClass(int pElementalPieceIndex) {
		// index is left at its default of 0 and only pieceClass is set, so pieces resolved here
		// take the plain-Piece branch of getElementalPiece.
		final InitialPieceInfo params = new InitialPieceInfo();
		params.pieceClass = Piece.class;
		return params;
	}
	
	@Override
	public Piece joinPieces(Piece pDraggedPiece, Piece pDocked) {
		if((pDraggedPiece instanceof LockedPiece)&& (!(((LockedPiece)pDraggedPiece).isPowerCanceled()))){//Si es locked se devuelve la sobrante para que se trate como un potencial docking
			return super.joinPieces(pDocked, pDraggedPiece);
		}
		return super.joinPieces(pDraggedPiece, pDocked);
	}
	
	@Override
	public void onGameFinished(float gameTime, String gameID) {
		super.onGameFinished(gameTime, gameID);
		// Deferred to the update thread, where the scene's piece list is walked; pieces whose
		// power is already canceled are skipped.
		this.game.runOnUpdateThread(new Runnable(){
			public void run() {
				final List<Piece> pieces = SimpleEffectsGameResolver.this.gameScene.getPieces();
				for(final Piece piece : pieces){
					if((piece instanceof ICancelablePower) && (!((ICancelablePower)piece).isPowerCanceled()))
						((ICancelablePower)piece).cancelPower();
				}
				
			}
		});
	}
	
}
