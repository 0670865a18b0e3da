/*
 * Animates a puzzle piece dropping onto its board position from a random start, as if from a
 * height. After an optional delay, the piece falls along Z from 500 to 0 with quadratic easing
 * while it moves to (pDestX, pDestY), spins in-plane and turns in 3D, all in pTime seconds. The
 * piece is hidden until the sequence starts. Once the sequence ends, the piece's flipped flag is
 * set from the final 3D angle.
 */
package com.zenberix.puzzle.animation;

import com.zenberix.aeexp.modifier.e3d.MoveZModifier;
import com.zenberix.aeexp.modifier.e3d.Rotation3DByModifier;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.piece.FlipperPiece;
import com.zenberix.puzzle.piece.Piece;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;
import org.anddev.andengine.entity.modifier.RotationByModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.util.modifier.ease.EaseQuadIn;

public final class GameAnimation
{
	public static void createHighFallAnimation( final Piece pPiece,
													final float pTime,
													final float pDelay,
													final PuzzleGameActivity pGame,
													final float pDestX,
													final float pDestY)
	{
		// Math.round(random*3) yields 0..3, so the extra spin is 0, 90, 180 or 270 degrees on top
		// of one full turn. For example, 2 gives 540, so the piece ends half a turn from where it
		// began.
		float rot = (float) Math.round( Math.random()*3 )*90f + 360;
		float rot3D = -360f;
		// With flipper pieces enabled, or for a FlipperPiece, the 3D turn is -360 or -540 with
		// even odds. Otherwise it is always -360, which leaves the piece face up.
		if( GameConfig.UserChangeableOptions.flipperPieces || pPiece instanceof FlipperPiece ) {
	        rot3D = -( 360f + ( Math.round( Math.random() )*180f ) );
		}
		// Each off-screen edge lies one piece's larger side beyond the camera bounds, so a rotated
		// piece starts fully out of view.
		float posLeft = -Math.max( pPiece.getWidth(), pPiece.getHeight() );
		float posRight = pGame.getEngine().getCamera().getMaxX() + Math.max( pPiece.getWidth(), pPiece.getHeight() );
		float posTop = -Math.max( pPiece.getWidth(), pPiece.getHeight() );
		float posBottom = pGame.getEngine().getCamera().getMaxY() + Math.max( pPiece.getWidth(), pPiece.getHeight() );
		float posFromX = 0f;
		float posFromY = 0f;
		
		// Rounding random*3 gives 0 with 1/6 chance, 1 with 1/3, 2 with 1/3 and 3 with 1/6. So the
		// start is left 1/6 of the time, right 1/3 of the time, and x = 0 otherwise. The same
		// holds for Y below.
		switch( (int) Math.round( Math.random()*3 ) ) {
			case 0: {
				posFromX = posLeft;
			} break;
			case 1: {
				posFromX = posRight;
			} break;
		}
		
		switch( (int) Math.round( Math.random()*3 ) ) {
			case 0: {
				posFromY = posTop;
			} break;
			case 1: {
				posFromY = posBottom;
			} break;
		}
		
		pPiece.setPosition( posFromX, posFromY );
		
		IEntityModifier fallModifier = new SequenceEntityModifier(
				new DelayModifier( pDelay ),
				new ParallelEntityModifier(
						new MoveZModifier( pTime, 500f, 0f, EaseQuadIn.getInstance() ),
						new RotationByModifier( pTime, rot ),
						new Rotation3DByModifier( pTime, rot3D ),
						new MoveModifier( pTime, posFromX, pDestX, posFromY, pDestY )
						)
						) {
			@Override
			protected void onModifierStarted(IEntity pItem) {
				// The 3D angle is reset to 0 here because Rotation3DByModifier adds a relative
				// amount. The end-angle check further down relies on starting from zero.
				super.onModifierStarted(pItem);
				pPiece.setZ( 500f );
				pPiece.setRotation3D( 0f );
				pPiece.setDrawBevel( false );
				pPiece.setVisible( true );
			}
			
			@Override
			protected void onModifierFinished(IEntity pItem) {
				super.onModifierFinished(pItem);
				pPiece.setDrawBevel( true );
				// From 0, -360 ends as 0 and -540 ends as -180. Adding 360 gives -180 only in the
				// second case, which is the one marked flipped, through the piece's own flip
				// handling (an effect piece runs its effect and turns back).
				pPiece.setRotation3D( pPiece.getRotation3D() + 360f );
				
				if( pPiece.getRotation3D() < -90f ) {
					pPiece.setFlipped( true );
				}
				else {
					pPiece.setFlipped( false );
				}
			};
		};
		// The piece is hidden until onModifierStarted makes it visible, so it is not drawn at its
		// start spot before the sequence begins.
		pPiece.setVisible( false );
		fallModifier.setRemoveWhenFinished( true );
		pPiece.registerEntityModifier( fallModifier );
	}
}
