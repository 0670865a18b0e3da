/*
 * Builds plain rectangular outlines with no tabs, using the same sequence as the tabbed creators.
 * The right and bottom edges are recorded, the left and top edges replay the neighbours' recorded
 * edges in reverse, and the instructions are written to the DNA.
 */
package com.zenberix.puzzle.path.pathcreator;

import android.graphics.RectF;

import com.zenberix.puzzle.path.BiggerPath;
import com.zenberix.puzzle.piece.DNA;

import java.util.ArrayList;
import java.util.List;

public class RectangularPathCreator extends BasePathCreator{
	
	/**
	 * One Recorder per piece in call order, so pieces must be made row by row, left to right.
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
		
		int indRight = aPath.getInstructions().size() - 1;
		
		aPath.lineTo(pieceWidth, pieceHeight);
		rec.instRight.addAll(aPath.getInstructions()
				.subList(indRight, aPath.getInstructions().size()));
		
		
		int indBottom = aPath.getInstructions().size() - 1;
		
		aPath.lineTo(0, pieceHeight);
		rec.instBottom.addAll(aPath.getInstructions()
				.subList(indBottom, aPath.getInstructions().size()));
		
		
		
		if(column != 0){
			Recorder prevRec = recList.get(recList.size() - 1);
			// The edge [moveTo,W,0; lineTo,W,H] becomes lineTo,0.0,0.0, the same point that column
			// 0 reaches directly.
			List<String> inst = inverseInstructionsWithOffset(prevRec.instRight, -pieceWidth, 0);
			aPath.createFromList(inst);
		} else {
			aPath.lineTo(0, 0);
		}
		
		if(row != 0){
			Recorder prevRec = recList.get(recList.size() - pieceCountX);
			// The upper edge [lineTo,W,H; lineTo,0,H], shifted by -H, reverses to lineTo,W,0.0,
			// which closes the outline at its start.
			List<String> inst = inverseInstructionsWithOffset(prevRec.instBottom, 0, -pieceHeight);
			aPath.createFromList(inst);
		} else {
			aPath.lineTo(pieceWidth, 0);
		}
		
		xOffset+=2;
		yOffset+=2;
		xAdd+=2;
		yAdd+=2;
		yOffset++;
		// Both offsets end at 3, as in the tabbed creators, and xAdd and yAdd add 2 beyond the far
		// edges.
		aPath.offset(xOffset+1, yOffset);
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
		
		recList.add(rec);
		return aPath;
	}

	private class Recorder {
		List<String> instRight = new ArrayList<String>();
		List<String> instBottom = new ArrayList<String>();
	}
	
}
