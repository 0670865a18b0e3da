/*
 * Builds the outline of each puzzle piece as a recorded path from the piece's top-right corner:
 * first its right edge, then its bottom edge, each either straight or bent into a knob of neck and
 * oval arcs whose direction is picked by a random sign. Each piece's right and bottom edge
 * instructions are saved in recList, and later pieces replay them reversed as their own left and
 * top edges, so neighbours fit exactly. The path is then shifted clear of negative coordinates,
 * given a bounding rect in puzzle space, and serialized into the DNA.
 */
package com.zenberix.puzzle.path.pathcreator.minigame;

import android.graphics.RectF;

import com.zenberix.puzzle.path.BiggerPath;
import com.zenberix.puzzle.path.pathcreator.BasePathCreator;
import com.zenberix.puzzle.piece.DNA;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.util.MathUtils;

public class Level8PathCreator extends BasePathCreator {

	// Right and bottom edges of a piece, reused by its right and lower neighbours
	private class Recorder {
		/**
		 * Stored ovals are shifted back by one piece width or height into the neighbour's
		 * coordinates, and stay null when that edge is straight.
		 */
		RectF rightOval, bottomOval;
		List<String> instRight = new ArrayList<String>();
		List<String> instBottom = new ArrayList<String>();
	}

	/**
	 * One entry per call, so the lookups at size-1 and size-pieceCountX only find the right
	 * neighbours if pieces are created row by row, left to right, starting at (0,0).
	 */
	private List<Recorder> recList = new ArrayList<Recorder>();

	@Override
	public BiggerPath createPathForPiece(int pieceCountX, int pieceCountY,
			int column, int row, float pieceWidth, float pieceHeight, DNA dna) {
		
		// Offsets push knobs that reach into negative coordinates back into view, while the adds
		// widen the rect for knobs past the right or bottom edge.
		int xOffset = 0, yOffset = 0;
		int xAdd = 0, yAdd = 0;
		
		Recorder rec = new Recorder();
		

		BiggerPath aPath = new BiggerPath();
		aPath.setRecording(true);

		aPath.setSquarePieceWidth(pieceWidth);
		aPath.setSquarePieceHeight(pieceHeight);

		aPath.moveTo(pieceWidth, 0);
		
		// Starts at the moveTo, so the saved right edge includes its own start point.
		int indRight=aPath.getInstructions().size()-1;
		
		float ovalWidth = pieceWidth / 3.25f;
		float ovalHeight = pieceHeight / 2.65f;

		float rMove = ovalWidth / 2f;

		float sign = MathUtils.randomSign();

		float neckSize = ovalWidth / 2.65f;
		float rPos = (pieceHeight - ovalHeight) / 2;
		// Edges stay straight on the last column and for the piece at column 0, row 1.
		if (!((column == 0 && row == 1) || column == pieceCountX - 1)) {

			rec.rightOval = new RectF(pieceWidth - ovalWidth / 2, rPos, ovalWidth / 2
					+ pieceWidth, rPos + ovalHeight);

			rMove *= sign;
			// For pieceWidth 100 and sign +1, the acos argument is about -0.62, so the oval is
			// entered at about 128.5 degrees.
			float initAngle = (float) Math.acos(-2 * sign
					* (ovalWidth / 2 - neckSize / 2) / (ovalWidth));

			float neckX = pieceWidth - (1 - sign) * neckSize / 2;
			float neckY = ovalHeight / 2 - (ovalHeight / 2)
					* (float) Math.sin(initAngle) + rPos - neckSize / 2;
			RectF neck1 = new RectF(neckX, neckY, neckX + neckSize, neckY + neckSize);

			// Neck arcs move 2 px against the knob, and rMove is cut by 2*sign below to keep the
			// oval touching them.
			neck1.offset(-sign * 2, 0);
			aPath.arcTo(neck1, -180 + 180 * (1 - sign) / 2, -180 * sign);

			rMove += sign * neckSize / 2 - 2 * sign;

			initAngle = (float) Math.toDegrees(initAngle);

			// Only a positive sign pushes the oval past the right edge and so widens the rect.
			if (ovalWidth / 2 + rMove > 0) {
				xAdd += ovalWidth / 2 + rMove;
			}
			rec.rightOval.offset(rMove, 0);
			aPath.arcTo(rec.rightOval, -initAngle, 180 * (sign - 1) + 2
					* initAngle);

			neckY = neck1.bottom + 2 * (rec.rightOval.centerY() - neck1.bottom);

			RectF neck2 = new RectF(neckX, neckY, neckX + neckSize, neckY + neckSize);

			neck2.offset(-sign * 2, 0);
			aPath.arcTo(neck2, -180 * (1 - sign) / 2, -180 * sign);
			rec.rightOval.offset(-pieceWidth, 0);
			xAdd += 2;
		}

		aPath.lineTo(pieceWidth, pieceHeight);

		rec.instRight.addAll(aPath.getInstructions().subList(indRight, aPath.getInstructions().size()));
		
		ovalWidth = pieceWidth / 2.65f;
		ovalHeight = pieceHeight / 3.25f;

		int indBottom=aPath.getInstructions().size()-1;
		
		rMove = ovalHeight / 2f;

		sign = MathUtils.randomSign();
		
		neckSize = ovalHeight / 2.65f;
		rPos = (pieceWidth + ovalWidth) / 2f;

		// Straight on the last row and for the piece at column 3, row 3.
		if (!((column == 3 && row == 3) || row == pieceCountY - 1)) {
			rec.bottomOval = new RectF(rPos - ovalWidth, pieceHeight - ovalHeight / 2, rPos,
					pieceHeight + ovalHeight / 2);

			rMove *= sign;
			float initAngle = (float) Math.asin(2 * sign
					* (ovalHeight / 2 - neckSize / 2) / (ovalHeight));

			float neckX = rPos
					- (ovalWidth / 2 - (ovalWidth / 2)
							* (float) Math.cos(initAngle)) - neckSize / 2;
			float neckY = pieceHeight - (1 - sign) * neckSize / 2;

			RectF neck1 = new RectF(neckX, neckY, neckX + neckSize, neckY + neckSize);

			neck1.offset(0, -sign * 2);
			aPath.arcTo(neck1, -90 + 180 * (1 - sign) / 2, -180 * sign);

			rMove += sign * neckSize / 2 - 2 * sign;

			initAngle = (float) Math.toDegrees(initAngle);

			if (ovalHeight / 2 + rMove > 0) {
				yAdd += ovalHeight / 2 + rMove;
			}
			rec.bottomOval.offset(0, rMove);

			aPath.arcTo(rec.bottomOval, -initAngle, 180 * sign + 2 * initAngle);

			// Mirrors the first neck about the oval's centre.
			neckX = neck1.left - 2 * (neck1.left - rec.bottomOval.centerX()) - neckSize;

			RectF neck2 = new RectF(neckX, neckY, neckX + neckSize, neckY + neckSize);

			neck2.offset(0, -sign * 2);
			aPath.arcTo(neck2, 90 * sign, -180 * sign);

			rec.bottomOval.offset(0, -pieceHeight);
			yAdd += 2;
		}

		aPath.lineTo(0, pieceHeight);

		rec.instBottom.addAll(aPath.getInstructions().subList(indBottom, aPath.getInstructions().size()));

		if (column != 0) {
			Recorder prevRec = recList.get(recList.size() - 1);
			List<String> inst = inverseInstructionsWithOffset(prevRec.instRight,- pieceWidth,0);
			aPath.createFromList(inst);
			// A negative left means the neighbour's knob went inward there, so this piece bulges
			// past x=0 and must shift right.
			if(prevRec.rightOval!=null&&prevRec.rightOval.left < 0)
				xOffset-=prevRec.rightOval.left;		
		} else {
			aPath.lineTo(0, 0);
		}
		if (row != 0) {
			Recorder prevRec = recList.get(recList.size() - pieceCountX);
			List<String> inst = inverseInstructionsWithOffset(prevRec.instBottom,0,-pieceHeight);
			aPath.createFromList(inst);
			if(prevRec.bottomOval!=null&&prevRec.bottomOval.top < 0)
				yOffset-=prevRec.bottomOval.top;
		} else {
			aPath.lineTo(pieceWidth, 0);
		}
		
		// Leaves 3 px of padding before the path and 2 px after it.
		xOffset+=2;
		yOffset+=2;

		xAdd+=2;
		yAdd+=2;
		
		xOffset++;
		yOffset++;
		
		aPath.offset(xOffset, yOffset);
		
		float pieceY = pieceHeight * row;
		float pieceX = pieceWidth * column;

		dna.pX=pieceX;
		dna.pY=pieceY;
		
		// The rect is widened at each side by the knobs and padding found above.
		aPath.setPieceRect(new RectF(pieceX-(aPath.getxOffset()-1),
				 pieceY-(aPath.getyOffset()-1),
				 pieceX + pieceWidth+xAdd+1,
				 pieceY + pieceHeight+yAdd+1));

		aPath.setRecording(false);
		
		// Appends colon-joined to any instructions the DNA already holds.
		for (String string : aPath.getInstructions()) {
			if (dna.instructions.equals(""))
				dna.instructions = string;
			else {
				dna.instructions += ":" + string;
			}
		}
		
		// Added last, so the lookups above still see only earlier pieces.
		recList.add(rec);
		
		
		return aPath;
	}

}
