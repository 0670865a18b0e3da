/*
 * Extends a lighting piece with black outline paths that are drawn on top of the image and that
 * capture the piece's moving lights. The list begins with this piece's outer path, and merges add
 * copies of each black source piece's paths, shifted into this piece's coordinates. On every
 * update, and after each merge, any light not already on a black path is tested, and if its
 * position lies on one, the light is moved onto that path.
 */
package com.zenberix.puzzle.piece;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.component.ImageWrapper;
import com.zenberix.puzzle.path.BiggerPath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LightingBlackPiece extends LightingMatterPiece {

	/**
	 * Paths are kept in this piece's local coordinates; merges offset copies to keep that true.
	 */
	private List<BiggerPath> blackPaths = new ArrayList<BiggerPath>();

	public LightingBlackPiece(float pX, float pY, DNA dna,
			ImageWrapper pImageWrapper, PuzzleGameActivity puzzleGameActivity,
			PieceCreationParams resolvedClass, List<Piece> initialPieces) {
		super(pX, pY, dna, pImageWrapper, puzzleGameActivity, resolvedClass,
				initialPieces);
	}

	@Override
	public int getPriority() {
		return 41;
	}

	@Override
	public Class getDefaultJoinClass() {
		return LightingBlackPiece.class;
	}

	@Override
	protected void setEffects(Canvas canvas, Bitmap sourceBitmap) {
		super.setEffects(canvas, sourceBitmap);
		// painta path negro
		Paint paint;
		// Each path is stroked 4 px, opaque black and anti-aliased, after the superclass effects
		// so it lies over them.
		for (Path blackPath : blackPaths) {
			paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
			paint.setColor(0xff000000);
			paint.setAntiAlias(true);
			canvas.drawPath(blackPath, paint);
		}
	}

	

	@Override
	protected void onManagedUpdate(float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		for (LightProps light : lights) {
			// Lights already following a black path are skipped, so they are not re-snapped each
			// frame.
			if (!blackPaths.contains(light.path)) {
				doLightOverBlackPath(light);
			}
		}
	}

	private boolean doLightOverBlackPath(LightProps light) {
		BiggerPath blackPath;
		for (Iterator<BiggerPath> iterator = blackPaths.iterator(); iterator
				.hasNext();) {
			blackPath = iterator.next();
			float distance;
			// A result of -1 means the light's position is not on this path.
			distance = blackPath.distanceOverPath(light.lightPos[0],
					light.lightPos[1]);
			if (distance != -1) {
				// Restarts the light at its point on the path: 30 units along at velocity 60 gives
				// time 0.5.
				light.time = distance / light.lightVelocity;
				light.path = blackPath;
				light.pathMeasure = blackPath.getPathMeasure();
				light.inner = true;
				// The first matching path in list order wins.
				return true;
			}
		}
		return false;
	}

	@Override
	public void createdFrom(Piece fromPiece) {
		super.createdFrom(fromPiece);
		blackPaths.add(mOutterPath);
	}

	@Override
	public void createdFrom(Piece joinPiece, Piece oppositePiece) {
		super.createdFrom(joinPiece, oppositePiece);
		float pathCorrectionX, pathCorrectionY;
		RectF rect;
		RectF thisRect;

		if (joinPiece instanceof LightingBlackPiece) {
			rect = joinPiece.getImageWrapper().getPath().getPieceRect();
			thisRect = getImageWrapper().getPath().getPieceRect();

			// Shifts source paths by the rect difference: source left 100 and this left 40 give an
			// offset of 60.
			pathCorrectionX = rect.left - thisRect.left;
			pathCorrectionY = rect.top - thisRect.top;

			for (BiggerPath addingPath : ((LightingBlackPiece) joinPiece).blackPaths) {
				// Copied before offsetting so the source piece's own paths stay unchanged.
				BiggerPath blackPath = new BiggerPath(addingPath);
				blackPath.offset(pathCorrectionX, pathCorrectionY);
				blackPaths.add(blackPath);
			}
		}
		if (oppositePiece instanceof LightingBlackPiece) {
			rect = oppositePiece.getImageWrapper().getPath().getPieceRect();
			thisRect = getImageWrapper().getPath().getPieceRect();

			pathCorrectionX = rect.left - thisRect.left;
			pathCorrectionY = rect.top - thisRect.top;

			for (BiggerPath addingPath : ((LightingBlackPiece) oppositePiece).blackPaths) {
				BiggerPath blackPath = new BiggerPath(addingPath);
				blackPath.offset(pathCorrectionX, pathCorrectionY);
				blackPaths.add(blackPath);
			}
		}
		// Newly added paths may now lie under existing lights, so they are rechecked at once
		// rather than next frame.
		for (LightProps light : lights) {
			if (!blackPaths.contains(light.path)) {
				doLightOverBlackPath(light);
			}
		}
	}

}
