/*
 * Scatters the puzzle pieces at game start. Each piece is first attached to the scene with a short
 * pause, then the pieces fly one after another to random spots around the picture area while
 * spinning. The animations are chained: when one piece's 75 ms delay ends, it starts the next
 * piece's animation, so pieces set off 75 ms apart. Chosen spots are kept in prevPos so that later
 * pieces avoid earlier ones. When the last piece lands, either a buy prompt or the hint set
 * through setHintGameAware is shown.
 */
package com.zenberix.puzzle.gameaware.classic;

import android.graphics.PointF;

import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.gameaware.HintGameAware;
import com.zenberix.puzzle.gameaware.SimpleGameAware;
import com.zenberix.puzzle.piece.Piece;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;
import org.anddev.andengine.entity.modifier.RotationByModifier;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.modifier.IModifier;

public class EntryAnimationGameAware extends SimpleGameAware {
	/**
	 * Every point returned by genPosOnGameScene is appended here, and later candidates must keep
	 * clear of all of them.
	 */
	private List<PointF> prevPos = new ArrayList<PointF>();
	private HintGameAware hintGameAware;

    public EntryAnimationGameAware(PuzzleGameActivity game) {
        super(game);
    }

	@Override
	public void firstAttachOfPiece(final Piece piece) {
		// Attaching happens on the update thread, and the 75 ms sleep on the calling thread spaces
		// out successive pieces; already-attached pieces are skipped with no wait.
		if (!piece.hasParent()){
			game.runOnUpdateThread(new Runnable() {				
				public void run() {
					gameScene.attachChild(piece);
				}
			});
			
			try {
				Thread.sleep(75);
			} catch (InterruptedException e) {
			}
		}
	}
	
	@Override
	public void startingAnimation(IModifier.IModifierListener<IEntity> lastAniListener) {
		final List<Piece> pieces = gameScene.getPieces();
		final Piece piece = pieces.get(0);
    	final PointF pointf = genPosOnGameScene(piece);
    	// round(random*3) gives 0 to 3, with 0 and 3 half as likely as 1 and 2, so a piece spins
    	// one full turn plus 0, 90, 180 or 270 degrees.
    	final float rot = Math.round(Math.random()*3)*90 + 360;
    	DelayModifier delay = new DelayModifier(0.075f);
		// This listener is the link in the chain. When a piece's delay ends, it may flip that
		// piece, then animates the next piece in the list. It re-attaches itself to that piece's
		// delay unless that piece is the last one.
		delay.addModifierListener(new IModifier.IModifierListener<IEntity>() {
        	public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
        	}

	        public void onModifierFinished(IModifier<IEntity> pModifier, IEntity thisPiece) {
	        	if (GameConfig.UserChangeableOptions.flipperPieces && MathUtils.RANDOM.nextBoolean())
    				((Piece)thisPiece).animateFlip();
            	
            	final Piece piece = pieces.get(pieces.indexOf(thisPiece) + 1);
            	final PointF pointf = genPosOnGameScene(piece);
            	float rot = Math.round(Math.random()*3)*90 + 360;
            	DelayModifier delay = new DelayModifier(0.075f);
            	if (pieces.indexOf(piece) != pieces.size() - 1)
            		delay.addModifierListener(this);
    			// The parallel modifier runs 0.75 s, but only its 0.075 s delay drives the chain,
    			// so about ten pieces are moving at once.
    			IEntityModifier animation = new ParallelEntityModifier(delay,
    								 new MoveModifier(.75f, piece.getX(), pointf.x, piece.getY(), pointf.y),
    								 new RotationByModifier(.75f, rot));
    	    	animation.setRemoveWhenFinished(true);
    	    	
    	    	// Only the last piece's animation decides what follows. Game IDs containing "ext"
    	    	// without the full app bought get the buy prompt on the UI thread; otherwise the
    	    	// hint is shown and handed lastAniListener.
    	    	if (pieces.indexOf(piece) == pieces.size() - 1) {
    	        		animation.addModifierListener(new IModifier.IModifierListener<IEntity>() {
    		        	public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
    		        	}
    
    			        public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
    			        	if (game.getGameID().contains("ext") && !GameConfig.GeneralOptions.fullAppBought) {
                                game.runOnUiThread(new Runnable() {
                                    public void run() {
                                        game.showBuy();
                                    }
                                });
    			        	} else
    			        		hintGameAware.showHintAndWaitPress(lastAniListener);
    			        }
        	    	});
    	    	}
    			piece.registerEntityModifier(animation);
	        }
        });
		IEntityModifier animation = new ParallelEntityModifier(delay,
				 new MoveModifier(.75f, piece.getX(), pointf.x, piece.getY(), pointf.y),
				 new RotationByModifier(.75f, rot));
    	animation.setRemoveWhenFinished(true);
    	piece.registerEntityModifier(animation);
	}
	
	/**
	 * Tries at most nine candidates, because the pre-increment makes try_ run from 1 to 9. A
	 * candidate within maxSize/2 of any earlier point is rejected. If all nine fail, the last
	 * candidate is used anyway, and the result is recorded in prevPos either way.
	 */
	private PointF genPosOnGameScene(Piece piece) {
		boolean resolved = false;
		int try_ = 0;
		float pX = 0;
		float pY = 0;
		while (!resolved && ++try_ != 10) {
			int random;
			random = MathUtils.random(1, 4);
			// For a 60 by 40 piece, maxSize is 60 and diffSize is 10. Subtracting maxSize keeps
			// the piece wholly past the left and top edges, while diffSize pads the right and
			// bottom.
			float maxSize = Math.max(piece.getWidth(), piece.getHeight());
			float diffSize = Math.abs(piece.getHeight() - piece.getWidth())/2;
			pX = 0;
			pY = 0;
			// With noWorkArea the point may fall anywhere in the box around the picture, over it
			// included. Otherwise it sits on one randomly chosen side, at a random spot along that
			// side.
			if (GameConfig.UserChangeableOptions.noWorkArea) {
				pX = MathUtils.random(
					getGameMeasure().picBackgroundX - getGameMeasure().marginWidth - maxSize, 
					getGameMeasure().picBackgroundX - getGameMeasure().marginWidth + getGameMeasure().picBackgroundWidth + diffSize);
				pY = MathUtils.random(
					getGameMeasure().picBackgroundY - getGameMeasure().marginHeight - maxSize, 
					getGameMeasure().picBackgroundY - getGameMeasure().marginHeight + getGameMeasure().picBackgroundHeight + diffSize);
			} else {
				switch (random) {
				//left side
				case 1: 
					pX = getGameMeasure().picBackgroundX - getGameMeasure().marginWidth - maxSize;
					pY = MathUtils.random(
							getGameMeasure().picBackgroundY - getGameMeasure().marginHeight - maxSize, 
							getGameMeasure().picBackgroundY - getGameMeasure().marginHeight + getGameMeasure().picBackgroundHeight + diffSize);
					break;
				//right side
				case 2: 
					pX = getGameMeasure().picBackgroundX - getGameMeasure().marginWidth + getGameMeasure().picBackgroundWidth + diffSize;
					pY = MathUtils.random(
							getGameMeasure().picBackgroundY - getGameMeasure().marginHeight - maxSize, 
							getGameMeasure().picBackgroundY - getGameMeasure().marginHeight + getGameMeasure().picBackgroundHeight + diffSize);
					break;
				//top side
				case 3: 
					pY = getGameMeasure().picBackgroundY - getGameMeasure().marginHeight - maxSize;
					pX = MathUtils.random(
							getGameMeasure().picBackgroundX - getGameMeasure().marginWidth - maxSize, 
							getGameMeasure().picBackgroundX - getGameMeasure().marginWidth + getGameMeasure().picBackgroundWidth + diffSize);
					break;
				//bottom side
				case 4:
					pY = getGameMeasure().picBackgroundY - getGameMeasure().marginHeight + getGameMeasure().picBackgroundHeight + diffSize; 
					pX = MathUtils.random(
							getGameMeasure().picBackgroundX - getGameMeasure().marginWidth - maxSize, 
							getGameMeasure().picBackgroundX - getGameMeasure().marginWidth + getGameMeasure().picBackgroundWidth + diffSize);
					break;
				}
			}
			resolved = true;
			for (PointF point : prevPos) {
				if (MathUtils.distance(pX, pY, point.x, point.y) < (maxSize/2)) {
					resolved = false;
					break;
				}
			}
		}
		
		PointF pointF = new PointF(pX, pY);
		prevPos.add(pointF);
		
		return pointF;
	}

    public void setHintGameAware(HintGameAware hintGameAware) {
        this.hintGameAware = hintGameAware;
    }
}
