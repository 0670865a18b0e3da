package com.zenberix.puzzle.gameaware;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenberix.aeexp.camara.SmoothCamera;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.component.ImageWrapper;
import com.zenberix.puzzle.path.BiggerPath;
import com.zenberix.puzzle.path.pathcreator.IPathCreator;
import com.zenberix.puzzle.piece.DNA;
import com.zenberix.puzzle.piece.Junction;
import com.zenberix.puzzle.piece.Piece;
import com.zenberix.puzzle.piece.PieceCreationParams;
import com.zenberix.utils.Validator;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.anddev.andengine.opengl.texture.atlas.bitmap.source.BitmapTextureAtlasSource;
import org.anddev.andengine.util.sort.InsertionSorter;

/**
 * Builds, restores and merges the puzzle pieces on a pieceCountX by pieceCountY grid. The measures
 * behind every position are computed on first use and kept until free().
 */
public class SimpleGameResolver implements IGameResolver {
	protected PuzzleGameActivity game;
	protected IPathCreator pathCreator;
	protected IGameAware gameAware;
	
	private GameMeasure gameMeasure;
	
	public SimpleGameResolver(PuzzleGameActivity aGame) {
		this.game = aGame;
	}

	
	/**
	 * Objeto que se encarga de generar las fronteras de las piezas.
	 * Se instancia por reflexión a partir de la clase configurada en las opciones del juego.
	 */
	protected IPathCreator getPathCreator() {
		// Created once and reused. If reflection fails, the stack trace is printed, the field
		// stays null and null is returned, so the next call tries again.
		if (this.pathCreator == null) {
			try {
				final Class<?> mPathCreator = Class.forName(GameConfig.UserChangeableOptions.gamePathCreator);
				final Constructor<?> classConstructor = mPathCreator.getConstructor();
				pathCreator = (IPathCreator) classConstructor.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		return pathCreator;
	}
	
	/**
	 * Retorna una pieza con el patrón de carga seteado.
	 * @param pX
	 * @param pY
	 * @param dna
	 * @param aImageWrapper
	 * @param creationParams
	 */
	protected Piece getElementalPiece(float pX, float pY, DNA dna, ImageWrapper aImageWrapper, PieceCreationParams creationParams) {
		try {
			// Only the first public constructor is used. It must take exactly six parameters in
			// this order, or the method returns null.
			final Constructor constructor=creationParams.pieceClass.getConstructors()[0];
			
			switch (constructor.getParameterTypes().length) {
				//El modo de carga normal (respeta cualquier modo que se le seteó).
				case 6: 
					return (Piece) constructor.newInstance(pX, pY, dna, aImageWrapper, game, creationParams);
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public Piece createPiece(BiggerPath aPath,DNA dna,  PieceCreationParams creationParams) {
		// Posición dibujada (local)
		float pieceX=dna.pX;
		float pieceY= dna.pY;
		
		// Se crea una textura a medida
		BitmapTextureAtlasSource bitmapTextureAtlasSource = new BitmapTextureAtlasSource((int)aPath.getPieceRect().width()+1, (int)aPath.getPieceRect().height()+1) {
			@Override
			public Bitmap onLoadBitmap(Bitmap.Config pBitmapConfig) {
				return Bitmap.createBitmap(1, 1,Bitmap.Config.ARGB_8888);
			}
		};
		ImageWrapper imageWrapper = new ImageWrapper(bitmapTextureAtlasSource,aPath,this.game.getEngine());
		
		// picBackgroundX minus marginWidth equals paddingWidth, the grid origin. The path offset
		// is subtracted so the path origin, not the square cell, lands on the cell. With an
		// 800x480 display: 500 - 400 = 100.
		return getElementalPiece(getGameMeasure().picBackgroundX-getGameMeasure().marginWidth+pieceX-aPath.getxOffset(), 
					 getGameMeasure().picBackgroundY-getGameMeasure().marginHeight+pieceY-aPath.getyOffset(), dna, imageWrapper, creationParams);
	}

	@Override
	public List createPieces() {
		List<Piece> aPieces = new ArrayList<Piece>();
		
		for (int row_index = 0; row_index < getGameMeasure().pieceCountY; row_index++) {
			for (int column_index=0; column_index < getGameMeasure().pieceCountX; column_index++) {
				
				DNA dna=new DNA();
				
				//Entrega la creación correspondiente de la pieza
				int pieceEnum=getGameMeasure().pieceCountX * row_index + column_index;
				dna.setPieceEnum(pieceEnum);
				
				//Se genera el trazo de la pieza
				BiggerPath aPath = getPathCreator().createPathForPiece(getGameMeasure().pieceCountX, getGameMeasure().pieceCountY, column_index, row_index, getGameMeasure().pieceWidth, getGameMeasure().pieceHeight,dna);
				
				Piece piece=createPiece(aPath,dna, resolveClass(pieceEnum));
				aPieces.add(piece);
				if (pieceEnum == getGameMeasure().pieceCountY*getGameMeasure().pieceCountX/2) {
					GameContext.loadingCount++;
				}
			}
		}
		
		GameContext.loadingCount++;
		
		//crea las relaciones entre las piezas que las componen
		createJunctionsForPieces(aPieces);
		
		//Genera los efectos de las piezas, y las une con la fichera general
		for (Piece piece : aPieces) {
			piece.createdFrom(null);
			piece.setEffects();
			if (piece == aPieces.get(aPieces.size()/2)) {
				GameContext.loadingCount++;
			}
		}
		
		return aPieces;
	}

	@Override
	public List restorePieces() {
		//Obtiene toda la data para reconstruir el JigasPuzze, localizada en la base de datos ubicada
		//en el celular
		List<DNA> trackList = game.getDbAdapter().fetchSingles(game.getGameID());
		
		List<Integer> dims = game.getDbAdapter().fetchGameDimension(game.getGameID());
		
		// dims holds the X count, then the Y count. Piece sizes are recomputed from the current
		// background size rather than read back.
		getGameMeasure().pieceCountX = dims.get(0);
		getGameMeasure().pieceCountY = dims.get(1); 
		getGameMeasure().pieceWidth=getGameMeasure().picBackgroundWidth / getGameMeasure().pieceCountX;
		getGameMeasure().pieceHeight=getGameMeasure().picBackgroundHeight / getGameMeasure().pieceCountY;
		
		List<Piece> pieces= new ArrayList<Piece>();
		for (DNA restoredDNA : trackList ) {
			BiggerPath aPath=getPathCreator().restorePathFromDNA(restoredDNA);
			
			//Creamos una pieza suelta
			Piece piece=createPiece(aPath,restoredDNA,new PieceCreationParams(Piece.class));
			
			//En caso que el id de las piezas corresponda, significa que se debe fusionar en una sola pieza,
			//después de eso cada pieza tiene que referenciar a la pieza original, es decir le da un pieceID igual a la original
			//creada
			
			pieces.add(piece);
			if (restoredDNA == trackList.get(trackList.size()/2)) {
				GameContext.loadingCount++;
			}
		}
		
		GameContext.loadingCount++;
		
		//crea las relaciones entre las piezas que las componen
		createJunctionsForPieces(pieces);
		
		//Teniendo las piezas y sus juntas puedo hacer la fusion y reemplazo de las piezas que contienen el mismo id
		List<Piece> piecesToErase = new ArrayList<Piece>();
		List<Piece> piecesToAdd = new ArrayList<Piece>();
		List<Long> analizedIds = new ArrayList<Long>();
		for (Piece aPiece : pieces) {
			Long id = aPiece.getDNA().getPieceID(); 
			// Each pieceID is handled once. The first piece found with that id becomes the base of
			// its group.
			if (!analizedIds.contains(id)) {
				List<Piece> piecesToCompound = getPiecesWithSameIds(id, pieces);
				analizedIds.add(id);
				// An empty group means the id has a single piece, which stays in the list
				// unchanged.
				if (Validator.notEmpty(piecesToCompound)) {
					piecesToErase.addAll(piecesToCompound);
					Piece newPiece = aPiece;
					// The base is joined first, then the rest in pieceEnum order.
					piecesToCompound.remove(aPiece);
					sortByPieceEnum(piecesToCompound);
					for (Piece toCompound : piecesToCompound) {
						newPiece = joinPieces(newPiece, toCompound);
					}
					piecesToAdd.add(newPiece);
				}
			} 
		}
		//Finalmente removemos los antiguos piezas
		pieces.removeAll(piecesToErase);
		for (Piece piece : piecesToErase) {
			piece.free();
		}
		//Y agregamos las nuevas piezas
		pieces.addAll(piecesToAdd);
		
		
		//Genera los efectos de las piezas, y las une con la fichera general
		for (Piece piece : pieces) {
			piece.createdFrom(null);
			piece.setEffects();
			if (piece == pieces.get(pieces.size()/2)) {
				GameContext.loadingCount++;
			}
		}
		
		return pieces;
	}
	
	/**
	 * Retorna los parámetros de creación para la pieza indicada
	 * @param pieceEnum
	 */
	protected PieceCreationParams resolveClass(int pieceEnum) {
		//Por el simplemente por defecto se iran a crear las piezas genéricas
		return new PieceCreationParams(Piece.class);
	}	
	
	/**
	 * Retorna los parámetros de creación de la pieza resultante de unir ambas piezas
	 * @param joinPiece
	 * @param oppositePiece
	 */	
	protected PieceCreationParams resolveClass(Piece joinPiece, Piece oppositePiece) {
		//La clase la decide la pieza con mayor prioridad
		return joinPiece.getPriority()>oppositePiece.getPriority()?
				new PieceCreationParams(joinPiece.getDefaultJoinClass())
				:new PieceCreationParams(oppositePiece.getDefaultJoinClass());
	}
	
	@Override
	public Piece joinPieces(Piece joinPiece, Piece oppositePiece) {
		//Trabajamos con el trazo principal de la pieza
		BiggerPath joinPath = new BiggerPath(joinPiece.getImageWrapper().getPath());
		// Both copies are shifted by their own rect's top-left into a shared frame. The combined
		// path is then moved so the union's top-left becomes its origin. With rect lefts 100 and
		// 180, the union left is 100, so they end at 0 and 80.
		joinPath.offset(joinPath.getPieceRect().left, joinPath.getPieceRect().top);
		BiggerPath oppositePath = new BiggerPath(oppositePiece.getImageWrapper().getPath());
		oppositePath.offset(oppositePath.getPieceRect().left, oppositePath.getPieceRect().top);
		//La unión de los rects
		RectF newRect = new RectF(joinPath.getPieceRect());
		newRect.union(oppositePath.getPieceRect());
		
		BiggerPath aPath=new BiggerPath();
		aPath.addPath(joinPath);
		aPath.addPath(oppositePath);
		
		aPath.offset(-newRect.left, -newRect.top);
		aPath.setPieceRect(newRect);
		
		// The copies are shifted back by the same amounts used above.
		joinPath.offset(-joinPath.getPieceRect().left, -joinPath.getPieceRect().top);
		oppositePath.offset(-oppositePath.getPieceRect().left, -oppositePath.getPieceRect().top);
		
		// The opposite piece's DNA object is reused and extended with the join piece's DNA.
		DNA newDNA=oppositePiece.getDNA();
		newDNA.addDNA(joinPiece.getDNA());
		Piece newPiece=createPiece(aPath,newDNA, resolveClass(joinPiece, oppositePiece));
		
		float oldOppositePieceX= oppositePath.getPieceRect().left- newRect.left;
		float oldOppositePieceY= oppositePath.getPieceRect().top-newRect.top;
		// The new piece takes the opposite piece's rotation, flip and parent before the scene
		// correction, because the coordinate conversion depends on them.
		newPiece.setPositionDirect(0, 0);
		newPiece.setRotationDirect(oppositePiece.getRotation());
		newPiece.setRotation3DEnable(oppositePiece.isRotation3DEnable());
		newPiece.setRotation3DAngle(oppositePiece.getRotation3DAngle());
		newPiece.setRotation3D(oppositePiece.getRotation3D());
		newPiece.setFlippedDirect(oppositePiece.isFlipped());
		
		if (oppositePiece.hasParent()) {
			oppositePiece.getParent().attachChild(newPiece);
		}
		
		// Moves the new piece so the point where the opposite piece sits inside it falls on the
		// opposite piece's current scene origin.
		float sceneFixX=oppositePiece.convertLocalToSceneCoordinates(0, 0)[0]-newPiece.convertLocalToSceneCoordinates(oldOppositePieceX, oldOppositePieceY)[0];
		float sceneFixY=oppositePiece.convertLocalToSceneCoordinates(0, 0)[1]-newPiece.convertLocalToSceneCoordinates(oldOppositePieceX, oldOppositePieceY)[1];
		newPiece.setPositionDirect(newPiece.getX()+sceneFixX, newPiece.getY()+sceneFixY);
		
		float oldJoinPieceX=joinPath.getPieceRect().left- newRect.left;
		float oldJoinPieceY=joinPath.getPieceRect().top-newRect.top;
		// The old pieces get their offsets inside the merged piece and lose their own rotation.
		joinPiece.setPositionDirect(oldJoinPieceX, oldJoinPieceY);
		joinPiece.setRotationDirect(0);
		
		oppositePiece.setPositionDirect(oldOppositePieceX, oldOppositePieceY);
		oppositePiece.setRotationDirect(0);
		
		//Inicia el proceso de los junction
		for (Junction aJunction : joinPiece.getJunctions()) {
			// Junctions facing the other merged piece become internal and are dropped, as are
			// unlinked ones. The rest are shifted into the new frame and moved to the new piece.
			if (aJunction.getOppositeJunction()!=null 
					&& aJunction.getOppositeJunction().getParent()!=oppositePiece) {
				PointF point1=new PointF(aJunction.getX1(), aJunction.getY1());
				PointF point2=new PointF(aJunction.getX2(), aJunction.getY2());
				point1.offset(oldJoinPieceX, oldJoinPieceY);
				point2.offset(oldJoinPieceX, oldJoinPieceY);
				aJunction.setPosition(point1.x, point1.y, point2.x, point2.y);
				newPiece.addJunction(aJunction);
			}
		}
		//Inicia el proceso de los junction
		for (Junction aJunction : oppositePiece.getJunctions()) {
			if (aJunction.getOppositeJunction()!=null 
					&& aJunction.getOppositeJunction().getParent()!=joinPiece) {
				PointF point1=new PointF(aJunction.getX1(), aJunction.getY1());
				PointF point2=new PointF(aJunction.getX2(), aJunction.getY2());
				point1.offset(oldOppositePieceX, oldOppositePieceY);
				point2.offset(oldOppositePieceX, oldOppositePieceY);
				aJunction.setPosition(point1.x, point1.y, point2.x, point2.y);
				newPiece.addJunction(aJunction);
			}
		}
		newPiece.createdFrom(joinPiece, oppositePiece);
		return newPiece;
	}
	
	/*
	 * Obtiene las dimensiones de las piezas, y todos los datos pertenecientes al 
	 * background del JigsawPuzzle (Si la imagen es mas larga que alta, entonces
	 * el ancho de la imagen de deja fija).
	 * 
	 * Sin importar el tamaño de la pantalla es necesario medir antes que ninguna cosa
	 * los bordes que se le colocarán al fondo del puzzle.
	 */
	protected void initMeasures() {
		gameMeasure=new GameMeasure();
		
		// The range bounds the total piece count.
		int difMin=0;//Depende de la dificultad seleccionada
		int difMax=0;//Depende de la dificultad seleccionada
		switch (GameConfig.UserChangeableOptions.difficulty) {
		case DIFFICULTY_EASY:
			difMin=7;difMax=14;break;
		case DIFFICULTY_MEDIUM:
			difMin=17;difMax=26;break;
		case DIFFICULTY_HARD:
			difMin=28;difMax=37;break;
		default:
			break;
		}	
				
		//Inicializamos las variables que serán utilizadas para obtener las dimensiones de las piezas
		gameMeasure.paddingWidth=(int) Math.max(game.getDisplayWidth(), game.getDisplayHeight())/8;
		gameMeasure.paddingHeight=(int) Math.max(game.getDisplayWidth(), game.getDisplayHeight())/8;
		gameMeasure.marginWidth=(int) Math.max(game.getDisplayWidth(), game.getDisplayHeight())/2;
		gameMeasure.marginHeight=(int) Math.max(game.getDisplayWidth(), game.getDisplayHeight())/2;
		gameMeasure.picBackgroundX=gameMeasure.paddingWidth+gameMeasure.marginWidth;
		gameMeasure.picBackgroundY=gameMeasure.paddingHeight+gameMeasure.marginHeight;
		//Con esta metodología de dibujo se obtienen las piezas
		float picBackgroundOriginalWidth= (float) GameContext.currentDrawable.getIntrinsicWidth();
		float picBackgroundOriginalHeight= (float) GameContext.currentDrawable.getIntrinsicHeight();
		//El número menor de la pantalla se convierte en el mayor número del background del jigsaw
		
		float scale= (Math.min(game.getDisplayHeight(), game.getDisplayWidth())/0.75f) / (Math.max(picBackgroundOriginalHeight,picBackgroundOriginalWidth));
		gameMeasure.picBackgroundWidth=picBackgroundOriginalWidth*scale;
		gameMeasure.picBackgroundHeight=picBackgroundOriginalHeight*scale;
		
		int betterCountX=0;
		int betterCountY=0;
		
		// Starts at the area, so the first valid candidate always wins.
		float betterDiff = gameMeasure.picBackgroundWidth*gameMeasure.picBackgroundHeight;
		
		for (int i=difMin; i<=difMax; i++) {
			/*
			 * Calculo para las piezas el resultado sea parecido a la regla de 3
			 * alturaBackground/anchoBackground = #piezasY/#piezasX
			 * 
			 * #piezasX*#piezasY=i
			 * 
			 * Luego de resolver el sistema de ecuaciones resulta:
			 */
			gameMeasure.pieceCountX = (int) Math.sqrt( (gameMeasure.picBackgroundWidth/gameMeasure.picBackgroundHeight)*i);
			gameMeasure.pieceCountY = (int) Math.sqrt( (gameMeasure.picBackgroundHeight/gameMeasure.picBackgroundWidth)*i);
			
			if (gameMeasure.pieceCountX*gameMeasure.pieceCountY>=difMin && gameMeasure.pieceCountX*gameMeasure.pieceCountY<=difMax) {
				
				// The gap between piece height and width; the squarest pieces win. For 4x3 on
				// 640x480: 160 - 160 = 0.
				float currentDiff= Math.abs(gameMeasure.picBackgroundHeight/gameMeasure.pieceCountY - gameMeasure.picBackgroundWidth/gameMeasure.pieceCountX);
				
				if (currentDiff < betterDiff) {
					betterDiff = currentDiff;
					betterCountX = gameMeasure.pieceCountX;
					betterCountY = gameMeasure.pieceCountY;
				}
			}
		}
		
		// Piece sizes and the join distance are set only when a candidate was found.
		if ( !(betterCountX==0 || betterCountY==0) ) {
			gameMeasure.pieceCountX = betterCountX;
			gameMeasure.pieceCountY = betterCountY;
			gameMeasure.pieceWidth=gameMeasure.picBackgroundWidth / gameMeasure.pieceCountX;
			gameMeasure.pieceHeight=gameMeasure.picBackgroundHeight / gameMeasure.pieceCountY;
			//La distancia para unir a las piezas, cuando la distancia entre las piezas
			//se menor a esta distancia, las piezas se unirán
			GameContext.joinDistance=0.28f*Math.min(gameMeasure.pieceWidth,gameMeasure.pieceHeight);
		}
	}
	
	
	@Override
	public GameMeasure getGameMeasure() {
		
		// gameMeasure is assigned at the start of initMeasures, so the calls to getGameMeasure
		// inside setCameraBounds return it instead of measuring again.
		if (gameMeasure==null){
			//Asigna las medidas y fija los límites de la cámara
			initMeasures();
			setCameraBounds();
		}
		
		return gameMeasure;
	}
	
	@Override
	public void free() {
		// The next getGameMeasure call recomputes the measures and resets the camera bounds.
		gameMeasure=null;
	}

	@Override
	public void setCameraBounds() {
		float adTermLeft=0;
		float adTermRight=0;
		float adTermTop=0;
		float adTermBottom=0;
		
		final SmoothCamera gameCamera = (SmoothCamera) game.getEngine().getCamera();
		
		//Fija los bounds de la cámara
		if (gameCamera.getRotation()!=0) {
			// For an 800x480 display at zoom 1: (800 - 480) / 2 = 160.
			final float rectanglesDiff = (game.getDisplayHeight()-game.getDisplayWidth())/(2*gameCamera.getZoomFactor());
			gameCamera.setBounds(-getGameMeasure().marginWidth+rectanglesDiff-adTermLeft, 
					 getGameMeasure().paddingWidth+getGameMeasure().picBackgroundWidth+getGameMeasure().paddingWidth+getGameMeasure().marginWidth-rectanglesDiff+adTermRight,
					-getGameMeasure().marginHeight-rectanglesDiff-adTermTop, 
					 getGameMeasure().paddingHeight+getGameMeasure().picBackgroundHeight+getGameMeasure().paddingHeight+getGameMeasure().marginHeight+rectanglesDiff+adTermBottom);
		} else {
			// Spans from -margin to padding + image + padding + margin. With margin 400, padding
			// 100 and width 640: -400 to 1240.
			gameCamera.setBounds(-getGameMeasure().marginWidth-adTermLeft, 
					 getGameMeasure().paddingWidth+getGameMeasure().picBackgroundWidth+getGameMeasure().paddingWidth+getGameMeasure().marginWidth+adTermRight,
					-getGameMeasure().marginHeight-adTermTop, 
					 getGameMeasure().paddingHeight+getGameMeasure().picBackgroundHeight+getGameMeasure().paddingHeight+getGameMeasure().marginHeight+adTermBottom);
		}
	}
	
	/**
	 * Se crean las uniones para las piezas 
	 */
	protected void createJunctionsForPieces(List<Piece> pieces) {
		Comparator<Piece> pieceEnumComparator = new Comparator<Piece>() {
			@Override
			public int compare(Piece p1, Piece p2) {
				
				return ((p1.getPieceEnum()==p2.getPieceEnum())?0
						:(p1.getPieceEnum()<p2.getPieceEnum())?-1:1);
			}
		};
		InsertionSorter<Piece> sorter = new InsertionSorter<Piece>();
		// After sorting, the list index equals pieceEnum.
		sorter.sort(pieces, pieceEnumComparator);
		for (int row_index=0; row_index < getGameMeasure().pieceCountY;row_index++) {
			for (int column_index=0; column_index < getGameMeasure().pieceCountX; column_index++) {
				int pieceEnum=getGameMeasure().pieceCountX * row_index + column_index;
				Piece piece = pieces.get(pieceEnum);
				
				Piece rightPiece = null, bottomPiece = null;
				// Last column has no right neighbour; last row has no bottom neighbour.
				if (column_index+1 != getGameMeasure().pieceCountX) {
					rightPiece = pieces.get(pieceEnum + 1);
				}
				
				if (row_index+1 != getGameMeasure().pieceCountY) {
					// The piece below is one full row, pieceCountX, further along.
					bottomPiece = pieces.get(getGameMeasure().pieceCountX + pieceEnum);
				}
				
				//Es la posición de los objetos dibujados en el grid, los bordes
				float startPosX=getGameMeasure().picBackgroundX-getGameMeasure().marginWidth;
				float startPosY=getGameMeasure().picBackgroundY-getGameMeasure().marginHeight;
				
				//Si encuentra una de las piezas coloca las junctions respectivas 
				//a las piezas
				if (rightPiece != null) {
					float pX= piece.getDNA().pX;
					float pY= piece.getDNA().pY;
					//Se obtiene el trazo de la pieza
					BiggerPath path=piece.getImageWrapper().getPath();
					// The right edge of the square cell, in path-local points shifted by the path
					// offset, paired with grid coordinates. The neighbour gets the matching left
					// edge and both are joined.
					PointF point1=new PointF(path.getSquarePieceWidth(), 0);
					PointF point2=new PointF(path.getSquarePieceWidth(), path.getSquarePieceHeight());
					
					point1.offset(path.getxOffset(), path.getyOffset());
					point2.offset(path.getxOffset(), path.getyOffset());
					//Crea el junction
					Junction junction = new Junction(point1, point2, 
							new PointF(path.getSquarePieceWidth()+pX+startPosX, pY+startPosY), 
							new PointF(path.getSquarePieceWidth()+pX+startPosX, path.getSquarePieceHeight()+pY+startPosY));
					piece.addJunction(junction);
					
					pX= rightPiece.getDNA().pX;
					pY= rightPiece.getDNA().pY;
					path=rightPiece.getImageWrapper().getPath();
					point1=new PointF(0, 0);
					point2=new PointF(0, path.getSquarePieceHeight());
					point1.offset(path.getxOffset(), path.getyOffset());
					point2.offset(path.getxOffset(), path.getyOffset());
					
					
					Junction anotherJunction = new Junction(point1, point2,
							new PointF(pX+startPosX, pY+startPosY), 
							new PointF(pX+startPosX, path.getSquarePieceHeight()+pY+startPosY));
					rightPiece.addJunction(anotherJunction);
					anotherJunction.join(junction);
				}
				
				if (bottomPiece != null) {
					float pX= piece.getDNA().pX;
					float pY= piece.getDNA().pY;
					//Se obtiene el trazo de la pieza
					BiggerPath path=piece.getImageWrapper().getPath();
					// The bottom edge, matched with the top edge of the piece below.
					PointF point1=new PointF(0, path.getSquarePieceHeight());
					PointF point2=new PointF(path.getSquarePieceWidth(), path.getSquarePieceHeight());
					
					point1.offset(path.getxOffset(), path.getyOffset());
					point2.offset(path.getxOffset(), path.getyOffset());
					//Crea el junction
					Junction junction = new Junction(point1, point2, 
							new PointF(pX+startPosX, path.getSquarePieceHeight()+pY+startPosY), 
							new PointF(path.getSquarePieceWidth()+pX+startPosX, path.getSquarePieceHeight()+pY+startPosY));
					piece.addJunction(junction);
					
					pX= bottomPiece.getDNA().pX;
					pY= bottomPiece.getDNA().pY;
					path=bottomPiece.getImageWrapper().getPath();
					point1=new PointF(0, 0);
					point2=new PointF(path.getSquarePieceWidth(), 0);
					point1.offset(path.getxOffset(), path.getyOffset());
					point2.offset(path.getxOffset(), path.getyOffset());
					
					
					Junction anotherJunction = new Junction(point1, point2,
							new PointF(pX+startPosX, pY+startPosY), 
							new PointF(path.getSquarePieceWidth()+pX+startPosX, pY+startPosY));
					bottomPiece.addJunction(anotherJunction);
					anotherJunction.join(junction);
				}
			}
		}
	}
	
	/**
	 * Ordena por su pieceEnum....
	 * @param piecesToCompound
	 */
	private void sortByPieceEnum(List<Piece> piecesToCompound) {
		// Exchange sort in place, ascending by pieceEnum.
		for (int a=0; a<piecesToCompound.size()-1; a++) {
			for (int	b=a+1; b<piecesToCompound.size(); b++) {
				if (piecesToCompound.get(a).getDNA().getPieceEnum()>piecesToCompound.get(b).getDNA().getPieceEnum()) {
					Piece temp=piecesToCompound.get(b);
					piecesToCompound.set(b, piecesToCompound.get(a));
					piecesToCompound.set(a,temp);
				}
			}
		}
	}

	private List getPiecesWithSameIds(Long id, List<Piece> pieces) {
		List list=new ArrayList();
		for (Piece aPiece : pieces) {
			// Compares long values, not Long identity.
			if (aPiece.getDNA().getPieceID()==id.longValue()) {
				list.add(aPiece);
			}
		}
		//Si no se encontraron por lo menos dos objetos, no se realiza ningún cambio
		list = list.size()>1?list: new ArrayList();
		return list;
	}
}
