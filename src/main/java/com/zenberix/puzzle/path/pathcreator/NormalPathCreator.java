/*
 * Builds outlines whose tabs are ovals joined to the edge by small neck arcs, one piece per call.
 * Each outline starts at the top-right corner and runs down, left, up and back. The right and
 * bottom edges get a random tab each, and the left and top edges replay in reverse the edges
 * recorded for the neighbours to the left and above. Because those neighbours are looked up in
 * recList, pieces must be created row by row, left to right, on one instance per puzzle.
 */
package com.zenberix.puzzle.path.pathcreator;

import android.graphics.RectF;

import com.zenberix.puzzle.path.BiggerPath;
import com.zenberix.puzzle.piece.DNA;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.util.MathUtils;

public class NormalPathCreator extends BasePathCreator{
	
	/**
	 * One Recorder per created piece, in call order. size()-1 is the left neighbour and
	 * size()-pieceCountX is the one above.
	 */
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
		
		// Index of the moveTo, so the recorded right edge keeps its start point, which the
		// reversal needs.
		int indRight = aPath.getInstructions().size() - 1;
		float ovalWidth = MathUtils.random(pieceWidth/3.5f, pieceWidth/3.0f);
		float ovalHeight = MathUtils.random(pieceHeight/2.8f, pieceHeight/2.5f);
		float rMove = ovalWidth/2f;
		float sign = MathUtils.randomSign();
		float neckSize = ovalWidth/ 2.65f;
		float loLimit = ovalHeight/4f , hiLimit = pieceHeight - ovalHeight - ovalHeight/4f;
		// A positive sign puts the tab outside the piece. An inward tab near the top could meet
		// the upper piece's bottom tab, so rPos is pushed below how far that tab reaches in.
		if(sign < 0){
			if(row != 0){
				Recorder prevRec = recList.get(recList.size() - pieceCountX);
				if(prevRec.bottomOval.right > 
					pieceWidth - ovalWidth - neckSize/2f)
					loLimit += prevRec.bottomOval.bottom;
			}
		} else {
			if(row != 0 && column!=pieceCountX-1){
				Recorder prevRec = recList.get(recList.size() - pieceCountX + 1);
				if(prevRec.bottomOval.left < pieceWidth + ovalWidth - neckSize)
					loLimit += prevRec.bottomOval.bottom;
			}
		}
		float rPos = MathUtils.random(loLimit, hiLimit);
		
		if(column != pieceCountX - 1){
			rec.rightOval = new RectF(pieceWidth-ovalWidth/2f, 
					rPos,
					pieceWidth+ovalWidth/2f, 
					rPos+ovalHeight);
			rMove *= sign;
			
			// Angle where the oval meets the neck. With sign 1, ovalWidth 30 and neckSize about
			// 11.32, this is acos(-0.6226), about 128.5°, so the oval starts at -128.5° and sweeps
			// 257°.
			float initAngle = (float) Math.acos(-2*sign*(ovalWidth/2f - neckSize/2f)/ovalWidth);
			float neckX = pieceWidth - (1-sign)*neckSize/2f;
			float neckY= ovalHeight/2f - ovalHeight/2f * (float)Math.sin(initAngle) + rPos - neckSize/2f;
			RectF neck1 = new RectF(neckX, neckY, 
					neckX+neckSize, neckY+neckSize);
			// The necks are nudged 2 units toward the piece, and rMove gets the same shift so the
			// oval stays joined to them.
			neck1.offset(-sign*2, 0);
			aPath.arcTo(neck1, -180 + 180*(1-sign)/2f, -180*sign);
			rMove += sign*neckSize/2f - 2*sign;
			
			initAngle = (float) Math.toDegrees(initAngle);
			if(ovalWidth/2 +rMove > 0){
				xAdd+= ovalWidth/2 +rMove;
			}
			rec.rightOval.offset(rMove,0);
			aPath.arcTo(rec.rightOval,
					-initAngle, 
					180*(sign-1) + 2*initAngle);
			neckY = neck1.bottom + 2*(rec.rightOval.centerY() - neck1.bottom);
			RectF neck2 = new RectF(neckX, neckY, 
					neckX+neckSize, neckY+neckSize);
			neck2.offset(-sign*2, 0);
			aPath.arcTo(neck2, -180*(1-sign)/2f, -180*sign);
			// Stored in the right neighbour's coordinates, where a negative left means the tab
			// reaches into this piece.
			rec.rightOval.offset(-pieceWidth,0);
			xAdd+= 2;
		}
		
		aPath.lineTo(pieceWidth, pieceHeight);
		rec.instRight.addAll(aPath.getInstructions()
				.subList(indRight, aPath.getInstructions().size()));
		
		
		int indBottom = aPath.getInstructions().size() - 1;
		ovalWidth = MathUtils.random(pieceWidth/2.8f, pieceWidth/2.5f);
		ovalHeight = MathUtils.random(pieceHeight/3.5f, pieceHeight/3.0f);
		rMove = ovalHeight/2f;
		sign = MathUtils.randomSign();
		neckSize = ovalHeight/ 2.65f;
		loLimit = ovalWidth + ovalWidth/4f; 
		hiLimit = pieceWidth - ovalWidth/4f;
		if(sign < 0){
			if(column != 0){
				Recorder prevRec = recList.get(recList.size() - 1);
				if(prevRec.rightOval.bottom > 
					pieceHeight - ovalHeight - neckSize/2f)
					loLimit += prevRec.rightOval.right;
			}
			// The column test must come first, because the last column never sets rightOval.
			if(column!=pieceCountX-1 && rec.rightOval.left < 0){
				if(rec.rightOval.bottom > 
					pieceHeight - ovalHeight - neckSize/2f)
					hiLimit += rec.rightOval.left;
			}
		}
		// When the clearances leave no valid range, the tab flips direction and the margins shrink
		// to an eighth.
		if(hiLimit < loLimit){
			sign=-sign;
			loLimit = ovalWidth + ovalWidth/8f; 
			hiLimit = pieceWidth - ovalWidth/8f;
		}
		rPos = MathUtils.random(loLimit, hiLimit);
		
		if(row != pieceCountY - 1){
			rec.bottomOval = new RectF(rPos-ovalWidth, 
					pieceHeight-ovalHeight/2f, 
					rPos,
					pieceHeight+ovalHeight/2f);
			rMove *= sign;
			
			float initAngle = (float) Math.asin(2*sign*(ovalHeight/2f - neckSize/2f)/ovalHeight);
			float neckX= rPos - (ovalWidth/2f - ovalWidth/2f*(float)Math.cos(initAngle)) - neckSize/2f;
			float neckY = pieceHeight - (1-sign)*neckSize/2f ;
			RectF neck1 = new RectF(neckX, neckY, 
					neckX+neckSize, neckY+neckSize);
			neck1.offset(0, -sign*2);
			aPath.arcTo(neck1, -90 + 180*(1-sign)/2f, -180*sign);
			rMove += sign*neckSize/2f - 2*sign;
			
			initAngle = (float) Math.toDegrees(initAngle);
			if(ovalHeight/2 +rMove > 0){
				yAdd+= ovalHeight/2f + rMove;
			}
			rec.bottomOval.offset(0, rMove);
			aPath.arcTo(rec.bottomOval,
					-initAngle, 
					180*sign + 2*initAngle);
			neckX = neck1.left - 2*(neck1.left - rec.bottomOval.centerX())-neckSize;
			RectF neck2 = new RectF(neckX, neckY, 
					neckX+neckSize, neckY+neckSize);
			neck2.offset(0, -sign*2);
			aPath.arcTo(neck2, 90*sign, -180*sign);
			// Kept in the lower neighbour's coordinates, where bottom is how far the tab reaches
			// into that piece.
			rec.bottomOval.offset(0, -pieceHeight);
			yAdd+= 2;
		}
		
		aPath.lineTo(0, pieceHeight);
		rec.instBottom.addAll(aPath.getInstructions()
				.subList(indBottom, aPath.getInstructions().size()));
		
		
		
		if(column != 0){
			Recorder prevRec = recList.get(recList.size() - 1);
			// Retraces the left neighbour's right edge backwards, shifted one piece width left, so
			// both pieces share exactly the same edge.
			List<String> inst = inverseInstructionsWithOffset(prevRec.instRight, -pieceWidth, 0);
			aPath.createFromList(inst);
			// An outward tab on this left edge has negative x, so the path is shifted right by
			// that amount.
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
		// Adds three units of margin, on top of any shift made for left or top tabs.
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
		
		// Joined with ':' so restorePathFromDNA can split it back into the same list.
		for (String string : aPath.getInstructions()) {
			if(dna.instructions.equals("")){
				dna.instructions = string;
				continue;
			}
			dna.instructions+= ":"+string;
				
		}
		
		// Added last, because the neighbour lookups above index from the list size before this
		// piece.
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
