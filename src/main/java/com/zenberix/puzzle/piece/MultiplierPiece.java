/*
 * Acts as a puzzle piece that, on a touch down inside its outline, spawns a FalsePiece shaped like
 * the touched sub-shape and passes that touch and later ones to it while it drags. The sub-shape
 * can be this piece, one of its initial multiplier pieces, or a piece it was created from.
 * createFalsePiece builds the FalsePiece and queues its scene insertion on the update thread. The
 * createdFrom methods merge part outlines into multiplierPath, which onAreaTouched hit-tests. Two
 * static hint flags are shared by every instance, and onManagedUpdate swaps the join hint (pHint3)
 * for the undock hint (pHint6) each frame. cancelPower makes touches and joins fall back to the
 * parent's behaviour.
 */
package com.zenberix.puzzle.piece;

import android.graphics.RectF;
import android.graphics.Region;

import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.component.ImageWrapper;
import com.zenberix.puzzle.gameaware.campaign.SimpleCampaignGameAware;
import com.zenberix.puzzle.path.BiggerPath;
import com.zenberix.puzzle.scene.GameScene;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.input.touch.TouchEvent;

public class MultiplierPiece extends Piece implements ICancelablePower {

	/**
	 * Holds only the MultiplierPiece entries of the constructor's list; the loop below drops every
	 * other kind.
	 */
	private List<MultiplierPiece> initialPieces = new ArrayList<MultiplierPiece>();
	private BiggerPath multiplierPath;
	private boolean pieceTouched;
	/**
	 * Static, so once checkHints or joinedTo sets it, the join hint is suppressed for every
	 * MultiplierPiece.
	 */
	private static boolean joinHintShown;
	private static boolean undockHintShown;
	private boolean powerCanceled;
	/**
	 * While non-null, onAreaTouched forwards each event to this FalsePiece instead of handling it
	 * here.
	 */
	private Piece touchedFalsePiece;
	/**
	 * Neighbour that was given pHint6; used to match and terminate that hint later.
	 */
	private Piece oppositePieceWithHint;
	private boolean cancelAnimationRunning;
	/**
	 * Pieces whose outlines are hit-tested on touch down; when two multiplier pieces join, both
	 * lists are carried into the new piece.
	 */
	private List<Piece> createdFromNormals;
	private boolean notKeepLikeMultiplier;


	public MultiplierPiece(float pX, float pY, DNA dna, ImageWrapper pImageWrapper, PuzzleGameActivity puzzleGameActivity, PieceCreationParams creationParams, List<Piece> initialPieces) {
		super(pX, pY, dna, pImageWrapper, puzzleGameActivity, creationParams);
		
		for(Piece piece: initialPieces)
			if(piece instanceof MultiplierPiece) 
				this.initialPieces.add((MultiplierPiece) piece);
		
		createdFromNormals = new ArrayList<Piece>();
	}

	@Override
	public void checkHints(String hints) {
		// The hints string is searched for the resource id written as decimal text.
		if(hints.contains(String.valueOf(R.string.pHint3))) 
			joinHintShown = true;
		if(hints.contains(String.valueOf(R.string.pHint6))) 
			undockHintShown = true;
		super.checkHints(hints);
	}

	public int getPriority(){
		return 10;
	}


	public Class getDefaultJoinClass(){
		// Joins keep producing a MultiplierPiece only while the power is active and
		// setNotKeepLikeMultiplier(true) has not been called.
		return !powerCanceled && !notKeepLikeMultiplier ? MultiplierPiece.class : super.getDefaultJoinClass(); 
	}

	public void setNotKeepLikeMultiplier(boolean notKeepLikeMultiplier) {
		this.notKeepLikeMultiplier = notKeepLikeMultiplier;
	}

	/**
	 * xOffset/yOffset locate the touched sub-shape inside this piece. With a null outline the
	 * method prints and returns without touching touchedFalsePiece or pieceTouched.
	 */
	private void createFalsePiece(Piece touchedPiece, float xOffset, float yOffset){
		BiggerPath btp;
		if(touchedPiece instanceof MultiplierPiece)
			btp =  ((MultiplierPiece)touchedPiece).getMultiplierPath();
		else
			btp =  touchedPiece.getImageWrapper().getPath();

		if(btp == null){
			System.out.println("Null path");
			return;
		}

		// The sub-shape's centre plus offset is mapped to scene space, and subtracting the
		// rotation centre places the copy's origin. Example: centre (50,40) and offset (100,0) map
		// local (150,40); position = that scene point − (50,40).
		float [] xy = convertLocalToSceneCoordinates(touchedPiece.getRotationCenterX() + xOffset,touchedPiece.getRotationCenterY() + yOffset);
		touchedFalsePiece = game.getGameAware().createPiece(btp, new DNA(), new PieceCreationParams(FalsePiece.class));
		touchedFalsePiece.setPosition(xy[0] - touchedPiece.getRotationCenterX(), xy[1] - touchedPiece.getRotationCenterY() );
		touchedFalsePiece.setRotation(getRotation());
		touchedFalsePiece.setEffects();
		
		// Insertion into the scene runs later on the update thread. pieceToInsert pins the current copy
		// because touchedFalsePiece may be cleared or replaced before this runs.
		game.runOnUpdateThread(new Runnable(){
			Piece pieceToInsert = touchedFalsePiece;
			@Override
			public void run() {
				GameScene scene = (GameScene) game.getEngine().getScene();
				scene.insertPiece(pieceToInsert);				
			}
			
		});
		
		// The join hint appears only if it was never recorded as shown and no other hint is
		// active.
		if(!joinHintShown && getHint() == null) 
			showHint(R.string.pHint3);
		
		// Lets onManagedUpdate start the undock hint.
		pieceTouched = true;
	}
	

	public boolean onAreaTouched(TouchEvent event, float pTouchAreaLocalX, float pTouchAreaLocalY) {
		// Touch coordinates are moved into the false piece's local space. Example: false piece x
		// 120, this x 100, local x 10 → 30.
		if(touchedFalsePiece != null){
			float x = touchedFalsePiece.getX() - getX() + pTouchAreaLocalX;
			float y = touchedFalsePiece.getY() - getY() + pTouchAreaLocalY;
			boolean handled = touchedFalsePiece.onAreaTouched(event, x, y);

			// Once dragging stops the reference is dropped, so the next touch down runs the hit
			// test again.
			if(!touchedFalsePiece.isDragging())
				touchedFalsePiece = null;

			return handled;
		}
		
		//If power canceled act like a normal piece
		if(powerCanceled){
			return super.onAreaTouched(event, pTouchAreaLocalX, pTouchAreaLocalY);
		}

		//This first. check if the ACTION_DOWN if touches the MultiplierPath. If not, returns super.onAreaTouched()
		if(event.isActionDown()){
			BiggerPath btp = getMultiplierPath();
			// setPath with r as clip gives the multiplier outline's area clipped to this piece's
			// bounds.
			Region r = new Region(0,0,(int)getWidth(),(int)getHeight());
			r.setPath(btp, r);
			// While animating, a touch down is handled by super.
			if(!isAnimating()){
				//If not inside path checks only the square piece rect.
				if(!r.contains((int)pTouchAreaLocalX, (int)pTouchAreaLocalY)){
					// For a touch outside the outline, compound paths defer to super at once.
					// Other paths still accept touches inside the square body rect placed at the
					// path's x/y offset.
					if(btp.isCompoundPath())
						return super.onAreaTouched(event,pTouchAreaLocalX,pTouchAreaLocalY);
					float squareLeft = btp.getxOffset();
					float squareTop = btp.getyOffset();
					RectF rect = new RectF(squareLeft,squareTop,squareLeft+btp.getSquarePieceWidth(),squareTop+btp.getSquarePieceHeight());
					if(!rect.contains(pTouchAreaLocalX,pTouchAreaLocalY))
						return super.onAreaTouched(event,pTouchAreaLocalX,pTouchAreaLocalY);
				}

				//Test if we touched other piece inside the compound path. 
				if(!getDNA().isACompoundedDNA())
				{
					//If it is not a compounded DNA, just creates a normal FalsePiece
					createFalsePiece(this, 0,0);
					return touchedFalsePiece.onAreaTouched(event, pTouchAreaLocalX, pTouchAreaLocalY);
				}else{
					// With a compound DNA, initial multiplier pieces are tested first, then
					// created-from pieces, and the first outline containing the point wins.
					// Offsets are the difference of pieceRect corners. Example: sub-rect left 200,
					// own left 120 → xOffset 80, so local x 130 is tested at 50.
					for(MultiplierPiece multiplierPiece : initialPieces){
						float xOffset = multiplierPiece.getMultiplierPath().getPieceRect().left  - getImageWrapper().getPath().getPieceRect().left;
						float yOffset = multiplierPiece.getMultiplierPath().getPieceRect().top  - getImageWrapper().getPath().getPieceRect().top;
						
						Region re = new Region(0,0,(int)multiplierPiece.getWidth(),(int)multiplierPiece.getHeight());
						re.setPath(multiplierPiece.getMultiplierPath(), re);

						if(re.contains((int)(pTouchAreaLocalX - xOffset), (int)(pTouchAreaLocalY - yOffset))){
							createFalsePiece(multiplierPiece, xOffset, yOffset);
							// The touch is forwarded in the sub-shape's own local coordinates.
							return touchedFalsePiece.onAreaTouched(event, pTouchAreaLocalX - xOffset, pTouchAreaLocalY - yOffset);
						}
					}
					
					for(Piece normalPiece : createdFromNormals){
						float xOffset = normalPiece.getImageWrapper().getPath().getPieceRect().left  - getImageWrapper().getPath().getPieceRect().left;
						float yOffset = normalPiece.getImageWrapper().getPath().getPieceRect().top  - getImageWrapper().getPath().getPieceRect().top;
						Region r2 = new Region(0,0,(int)normalPiece.getWidth(),(int)normalPiece.getHeight());
						r2.setPath(normalPiece.getImageWrapper().getPath(), r2);	

						if(r2.contains((int)(pTouchAreaLocalX - xOffset), (int)(pTouchAreaLocalY - yOffset))){
							createFalsePiece(normalPiece, xOffset, yOffset);
							return touchedFalsePiece.onAreaTouched(event, pTouchAreaLocalX - xOffset, pTouchAreaLocalY - yOffset);
						}
						
					}
					//no other piece inside the bounds. Just create a normal FalsePiece
					createFalsePiece(this, 0,0);
					// No sub-shape contains the point, so the whole piece is copied.
					return touchedFalsePiece.onAreaTouched(event, pTouchAreaLocalX, pTouchAreaLocalY);
				}

			}
		}

		return super.onAreaTouched(event, pTouchAreaLocalX, pTouchAreaLocalY);
	}


	protected void onManagedUpdate(float pSecondsElapsed) {		
		super.onManagedUpdate(pSecondsElapsed);

		//if I am a MultiplierPiece and all my neightbours are docked, hint "undock".
		boolean canShowHint3 = true;
		// canShowHint3 stays true only if every neighbour across a junction is docked or is itself
		// a MultiplierPiece.
		for(Junction junction : getJunctions()){
			Piece piece = junction.getOppositeJunction().getParent();			
			if(!(piece.isDockedToBackground() || piece instanceof MultiplierPiece)){
				canShowHint3 = false;
				break;
			}
		}

		//If all neightbours are docked and I remove the piece, undock hint.
		PieceHint hint = getHint();
		// Under those conditions this piece's own join hint is dropped without being marked as
		// shown.
		if(!undockHintShown && canShowHint3 && hint != null
				&& hint.getHintId() == R.string.pHint3
				&& hint.getParent() == this)
			hint.terminate(false);

		// After a touch, with no hint active, the first non-null neighbour found in junction order
		// gets the undock hint.
		if(!undockHintShown && hint == null && canShowHint3 && pieceTouched){
			int i = 0;
			do{
				oppositePieceWithHint = getJunctions().get(i++).getOppositeJunction().getParent();
			}while(oppositePieceWithHint == null && i < getJunctions().size());

			if(oppositePieceWithHint != null)
				oppositePieceWithHint.showHint(R.string.pHint6);
		}

		// The undock hint ends, and the static flag blocks it for all instances, once its
		// neighbour is neither docked nor locked.
		if(hint != null
				&& hint.getHintId() == R.string.pHint6
				&& hint.getParent() == oppositePieceWithHint
				&& (!oppositePieceWithHint.isDockedToBackground() && !oppositePieceWithHint.isLocked()))
		{
			hint.terminate(true);
			undockHintShown = true;
		}

	}

	public void joinedTo(Piece piece){
		super.joinedTo(piece);
		PieceHint ph = getHint();
		// getPrevParent is checked because the hint is matched by the parent it had before this
		// join; the hint is then saved to preferences.
		if(ph != null && ph.getHintId() == R.string.pHint3 && ph.getPrevParent() == this) {
			ph.saveHintsInPrefs();
			joinHintShown = true;
		}
	}

	/**
	 * A null fromPiece is not recorded. The outline becomes this piece's own image path.
	 */
	public void createdFrom(Piece fromPiece){
		if(fromPiece != null) createdFromNormals.add(fromPiece);
		setMultiplierPath(getImageWrapper().getPath());
		super.createdFrom(fromPiece);
	}

	/**
	 * Builds the outline only from parts that are MultiplierPieces; each part is shifted by its
	 * pieceRect top-left minus this piece's. If neither part is one, the path stays empty. The
	 * path is set before super.createdFrom runs.
	 */
	public void createdFrom( Piece joinPiece, Piece oppositePiece){
		BiggerPath btp = new BiggerPath();

		if(oppositePiece instanceof MultiplierPiece){
			RectF joinOffset = oppositePiece.getImageWrapper().getPath().getPieceRect();
			RectF joinOffset2 = getImageWrapper().getPath().getPieceRect();

			float xOffset2 = joinOffset.left - joinOffset2.left;
			float yOffset2 = joinOffset.top - joinOffset2.top;

			BiggerPath btp2 = new BiggerPath(((MultiplierPiece)oppositePiece).getMultiplierPath());
			btp2.offset(xOffset2, yOffset2);

			btp.addPath(btp2);
			createdFromNormals.addAll(((MultiplierPiece)oppositePiece).createdFromNormals);
		}

		if(joinPiece instanceof MultiplierPiece){
			RectF joinOffset = joinPiece.getImageWrapper().getPath().getPieceRect();
			RectF joinOffset2 = getImageWrapper().getPath().getPieceRect();

			float xOffset2 = joinOffset.left - joinOffset2.left;
			float yOffset2 = joinOffset.top - joinOffset2.top;

			BiggerPath btp2 = new BiggerPath(((MultiplierPiece)joinPiece).getMultiplierPath());
			btp2.offset(xOffset2, yOffset2);

			btp.addPath(btp2);
			createdFromNormals.addAll(((MultiplierPiece)joinPiece).createdFromNormals);
		}		
		setMultiplierPath(btp);
		super.createdFrom(joinPiece, oppositePiece);
	}


	public void setMultiplierPath(BiggerPath multiplierPath) {
		this.multiplierPath = multiplierPath;
	}


	public BiggerPath getMultiplierPath() {
		return multiplierPath;
	}

	@Override
	public boolean isPowerCanceled() {
		return powerCanceled;
	}

	@Override
	public void cancelPower() {
		// The flag is true only for the synchronous body of this method and is reset at the end.
		cancelAnimationRunning = true;
		//hide the hint.
		PieceHint hint = getHint();
		//Just in case, remove the hint
		if(hint != null
				&& hint.getHintId() == R.string.pHint3
				&& hint.getParent() == this)
			hint.terminate(false);
		// pHint6 sits on the neighbour, so it is matched against oppositePieceWithHint rather than
		// this.
		if(hint != null
				&& hint.getHintId() == R.string.pHint6
				&& hint.getParent() == oppositePieceWithHint)
			hint.terminate(false);
		// From now on onAreaTouched goes straight to super and getDefaultJoinClass uses the
		// parent's class.
		powerCanceled = true;
		
		if(game.getGameAware() instanceof SimpleCampaignGameAware){
			SimpleCampaignGameAware campaign = (SimpleCampaignGameAware)game.getGameAware();
			// Campaign games award 15 points for cancelling the power.
			campaign.getPunctuationGameAware().addPunctuation(15, this);
		}
		cancelAnimationRunning = false;
	}
	
    public boolean cancelAnimationRunning(){
    	return cancelAnimationRunning;
    }
}
