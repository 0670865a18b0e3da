/*
 * Draws a piece whose rendering is clipped to an oval inscribed in the piece's square area inside
 * its bitmap. The base effects are drawn inside that oval, then covered with a translucent
 * white-centred radial gradient. It reports an empty junction list.
 */
package com.zenberix.puzzle.piece;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.component.ImageWrapper;
import com.zenberix.puzzle.path.BiggerPath;

import java.util.ArrayList;

public class DamagedPiece extends Piece {
	
	private Path damagePath;
	
	public DamagedPiece(float pX, float pY, DNA dna, ImageWrapper pImageWrapper, PuzzleGameActivity game, PieceCreationParams pieceCreationParams) {
		super(pX, pY, dna, pImageWrapper, game, pieceCreationParams);
		
		createPath();		
	}

	private void createPath() {
		damagePath = new Path();
		
		BiggerPath path = getImageWrapper().getPath();

		//Offsets of the piece inside its bitmap.
		float xOffset = path.getxOffset();
		float yOffset = path.getyOffset();
		
		// The oval's bounds are the square piece area, shifted by the path's offsets within the
		// bitmap.
		RectF rect = new RectF(xOffset, yOffset, xOffset+ path.getSquarePieceWidth(), yOffset+ path.getSquarePieceHeight());
		damagePath.addOval(rect, Path.Direction.CW);
	}

	@Override
	protected void setEffects(Canvas canvas, Bitmap sourceBitmap) {
		canvas.save();
		
		// The clip comes before the base effects, so everything drawn until restore stays inside
		// the oval.
		canvas.clipPath(damagePath); 
		
		super.setEffects(canvas, sourceBitmap);		
		
		Paint paint = new Paint();	
 
		paint.setStyle(Paint.Style.FILL_AND_STROKE);		
		// The gradient is centred on the piece and its radius is half the smaller side: a 100x80
		// piece gets radius 40, white at the centre and black from 40 outward.
		paint.setShader(new RadialGradient(getWidth()/2f, getHeight()/2f,  Math.min(getWidth(), getHeight()) /2f, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP));
		// An alpha of 150 out of 255 lets the base image show through the gradient.
		paint.setAlpha(150);
		
		canvas.drawPath(damagePath, paint);
				
		canvas.restore();
	}

	@Override
	public ArrayList<Junction> getJunctions() {
		// A new empty list is returned on each call.
		return new ArrayList<Junction>();
	}
}
