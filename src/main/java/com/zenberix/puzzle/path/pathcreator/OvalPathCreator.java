/*
 * Builds outlines whose tabs are plain elliptical arcs without necks, one piece per call. The
 * right and bottom edges each get a random tab. The left and top edges replay in reverse the edges
 * recorded for the neighbours to the left and above, so pieces must be created row by row, left to
 * right, on one instance. The outline is shifted to make room for tabs that stick out left or up,
 * and its instructions are written to the DNA.
 */
package com.zenberix.puzzle.path.pathcreator;

import android.graphics.RectF;

import com.zenberix.puzzle.path.BiggerPath;
import com.zenberix.puzzle.piece.DNA;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.util.MathUtils;

public class OvalPathCreator extends BasePathCreator{
	
	private List<Recorder> recList = new ArrayList<Recorder>();
	
	public BiggerPath createPathForPiece(int pieceCountX, int pieceCountY,
			int column, int row, float pieceWidth, 
			float pieceHeight, DNA dna){
		
		int xOffset = 0, yOffset = 0;
		int xAdd = 0, yAdd = 0;
		Recorder rec = new Recorder();
		
		
		BiggerPath aPath = new BiggerPath();
		aPath.setRecording(true);
		aPath.setSquarePieceWidth(pieceWidth);
		aPath.setSquarePieceHeight(pieceHeight);
		

		aPath.moveTo(pieceWidth, 0);
		
		int indRight = aPath.getInstructions().size() - 1;
		float ovalWidth = MathUtils.random(pieceWidth/3.5f, pieceWidth/2.65f);
		float ovalHeight = MathUtils.random(pieceHeight/3.5f, pieceHeight/2.65f);
		// Ranges from a sixth of the width to one unit short of half, which keeps the acos
		// argument below strictly inside -1 to 1.
		float rMove = MathUtils.random(ovalWidth/6, ovalWidth/2f - 1);
		float sign = MathUtils.randomSign();
		float loLimit = ovalHeight/8f , hiLimit = pieceHeight - ovalHeight - ovalHeight/8f;
		if(sign < 0){
			if(row != 0){
				Recorder prevRec = recList.get(recList.size() - pieceCountX);
				if(prevRec.bottomOval.right > 
					pieceWidth - ovalWidth)
					loLimit += prevRec.bottomOval.bottom;
			}
		} else {
			if(row != 0 && column!=pieceCountX-1){
				Recorder prevRec = recList.get(recList.size() - pieceCountX + 1);
				if(prevRec.bottomOval.left < pieceWidth + ovalWidth)
					loLimit += prevRec.bottomOval.bottom;
			}
		}
		float rPos = MathUtils.random(loLimit, hiLimit);
		
		aPath.lineTo(pieceWidth, rPos);
		if(column != pieceCountX - 1){
			rec.rightOval = new RectF(pieceWidth-ovalWidth/2f, 
					rPos,
					pieceWidth+ovalWidth/2f, 
					rPos+ovalHeight);
			rMove *= sign;
			// Angle where the ellipse crosses the edge. With ovalWidth 30 and rMove 10,
			// acos(-0.667) is about 131.8°, so the arc starts at -131.8° and sweeps 263.6°. With
			// rMove -10 it sweeps -263.6°.
			float initAngle = (float) Math.acos(-2*rMove/ovalWidth);
			initAngle = (float)Math.toDegrees(initAngle);
			// The tab's reach past the right edge. It stays positive even for inward tabs, because
			// |rMove| is under half the width.
			xAdd+= ovalWidth/2 +rMove;
			rec.rightOval.offset(rMove,0);
			aPath.arcTo(rec.rightOval,
					-initAngle, 
					180*(sign-1) + 2*initAngle);
			// Now in the right neighbour's coordinates, which the next piece's lookups expect.
			rec.rightOval.offset(-pieceWidth,0);
		}
		
		aPath.lineTo(pieceWidth, pieceHeight);
		rec.instRight.addAll(aPath.getInstructions()
				.subList(indRight, aPath.getInstructions().size()));
		
		
		int indBottom = aPath.getInstructions().size() - 1;
		ovalWidth = MathUtils.random(pieceWidth/3.5f, pieceWidth/2.65f);
		ovalHeight = MathUtils.random(pieceHeight/3.5f, pieceHeight/2.65f);
		rMove = MathUtils.random(ovalHeight/6, ovalHeight/2f - 1);
		sign = MathUtils.randomSign();
		loLimit = ovalWidth + ovalWidth/8f; hiLimit = pieceWidth - ovalWidth/8f;
		// Only inward bottom tabs are checked against the left neighbour's tab and this piece's
		// own right tab. Only they can flip outward with wider margins when no room is left.
		if(sign < 0){
			if(column != 0){
				Recorder prevRec = recList.get(recList.size() - 1);
				if(prevRec.rightOval.bottom > 
					pieceHeight - ovalHeight)
					loLimit += prevRec.rightOval.right;
			}
			if(column!=pieceCountX-1&& rec.rightOval.bottom > 
				pieceHeight - ovalHeight){
				hiLimit += rec.rightOval.left;
			}
			if(loLimit > hiLimit){
				sign = -sign;
				loLimit = ovalWidth + ovalWidth/8f; hiLimit = pieceWidth - ovalWidth/8f;
			}
				
		}
		rPos = MathUtils.random(loLimit, hiLimit);
		aPath.lineTo(rPos, pieceHeight);
		if(row != pieceCountY - 1){
			rec.bottomOval = new RectF(rPos-ovalWidth, 
					pieceHeight-ovalHeight/2f, 
					rPos,
					pieceHeight+ovalHeight/2f);
			rMove *= sign;
			// The same crossing angle turned a quarter turn; the sign of the sweep follows the
			// tab's direction.
			float initAngle = (float) Math.asin(2*rMove/ovalHeight);
			initAngle = (float)Math.toDegrees(initAngle);
			yAdd+= ovalHeight/2 + rMove;
			rec.bottomOval.offset(0, rMove);
			aPath.arcTo(rec.bottomOval,
					-initAngle, 
					180*sign + 2*initAngle);
			rec.bottomOval.offset(0, -pieceHeight);
		}
		
		aPath.lineTo(0, pieceHeight);
		rec.instBottom.addAll(aPath.getInstructions()
				.subList(indBottom, aPath.getInstructions().size()));
		
		
		
		if(column != 0){
			Recorder prevRec = recList.get(recList.size() - 1);
			// Shared edge taken from the left neighbour, reversed and moved one piece width left.
			List<String> inst = inverseInstructionsWithOffset(prevRec.instRight, -pieceWidth, 0);
			aPath.createFromList(inst);
			if(prevRec.rightOval.left < 0){
				xOffset -= prevRec.rightOval.left;
			}
		} else {
			aPath.lineTo(0, 0);
		}
		
		if(row != 0){
			Recorder prevRec = recList.get(recList.size() - pieceCountX);
			List<String> inst = inverseInstructionsWithOffset(prevRec.instBottom, 0, -pieceHeight);
			aPath.createFromList(inst);
			if(prevRec.bottomOval.top < 0){
				yOffset -= prevRec.bottomOval.top;
			}
		} else {
			aPath.lineTo(pieceWidth, 0);
		}
		
		xOffset+=2;
		yOffset+=2;
		xAdd+=2;
		yAdd+=2;
		xOffset++;
		yOffset++;
		// Three units of margin plus room for outward left or top tabs.
		aPath.offset(xOffset, yOffset);
		float pieceY =  pieceHeight * row;
		float pieceX =  pieceWidth * column;
		dna.pX = (pieceX);
		dna.pY = (pieceY);
		aPath.setPieceRect(
				new RectF(pieceX - (aPath.getxOffset() -1),
						pieceY - (aPath.getyOffset() -1),
						pieceX + pieceWidth + xAdd +1,
						pieceY + pieceHeight + yAdd +1));
		aPath.setRecording(false);
		
		for (String string : aPath.getInstructions()) {
			if(dna.instructions.equals("")){
				dna.instructions = string;
				continue;
			}
			dna.instructions+= ":"+string;
				
		}
		
		// Added after the lookups, which index from the size before this piece.
		recList.add(rec);
		return aPath;
	}

	private class Recorder {
		List<String> instRight = new ArrayList<String>();
		List<String> instBottom = new ArrayList<String>();
		
		RectF rightOval;
		RectF bottomOval;
	}
	
}
