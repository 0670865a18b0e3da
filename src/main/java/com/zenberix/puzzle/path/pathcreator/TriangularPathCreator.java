/*
 * Builds a jigsaw piece outline in the same order as the rounded creator, but each tab is a
 * triangle. The edge runs from the base start to an apex on the moved oval and back to the base
 * end. Right and bottom edges are recorded in recList, and the left and top edges replay the
 * neighbours' reversed records. Pieces must therefore be created once each, in row-major order
 * from (0,0), on one instance.
 */
package com.zenberix.puzzle.path.pathcreator;

import android.graphics.RectF;

import com.zenberix.puzzle.path.BiggerPath;
import com.zenberix.puzzle.piece.DNA;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.util.MathUtils;

public class TriangularPathCreator extends BasePathCreator {

	private class Recorder {
		List<String> instRight = new ArrayList<String>();
		List<String> instBottom = new ArrayList<String>();
		RectF rightOval;
		RectF bottomOval;
	}

	private List<Recorder> recList = new ArrayList<Recorder>();

	@Override
	public BiggerPath createPathForPiece(int width, int height, int x, int y, float pw, float ph, DNA dna) {
		int xOffset = 0;
		int yOffset = 0;

		int xAdd = 0;
		int yAdd = 0;
		
		Recorder rec = new Recorder();

		BiggerPath aPath = new BiggerPath();
		aPath.setRecording(true);
		aPath.setSquarePieceWidth(pw);
		aPath.setSquarePieceHeight(ph);

		aPath.moveTo(pw, 0);

		int indRight = aPath.getInstructions().size() - 1;
		// RIGHT
		float ovalWidth = pw / 3.25f;
		float ovalHeight = ph / 2.65f;
		float rMove = ovalWidth / 2;
		float sign = MathUtils.randomSign();

		float rPos = (ph - ovalHeight) / 2;

		// Adds this split point even on the last column, leaving a straight edge drawn in two
		// segments.
		aPath.lineTo(pw, rPos);

		if (x != width - 1) {
			rec.rightOval = new RectF(pw - ovalWidth / 2, rPos, ovalWidth / 2 + pw, rPos + ovalHeight);

			rMove *= sign;
			// With pw 65, ovalWidth is 20, so an outward tab (sign 1) adds 20 and an inward one adds 0.
			xAdd+= ovalWidth / 2 + rMove;

			rec.rightOval.offset(rMove, 0);

			// Outward, the oval spans pw to pw+ovalWidth and the apex is on its right. Inward, it
			// spans pw-ovalWidth to pw and the apex is on its left. Both end back on x = pw.
			if (sign > 0) {
				aPath.lineTo(rec.rightOval.right, rec.rightOval.centerY());
				aPath.lineTo(rec.rightOval.left, rec.rightOval.bottom);
			} else {
				aPath.lineTo(rec.rightOval.left, rec.rightOval.centerY());
				aPath.lineTo(rec.rightOval.right, rec.rightOval.bottom);
			}

			rec.rightOval.offset(-pw, 0);
		}

		aPath.lineTo(pw, ph);
		rec.instRight.addAll(aPath.getInstructions().subList(indRight, aPath.getInstructions().size()));

		int indBottom = aPath.getInstructions().size() - 1;
		// BOTTOM
		ovalWidth = pw / 2.65f;
		ovalHeight = ph / 3.25f;
		rMove = ovalHeight / 2;
		sign = MathUtils.randomSign();

		rPos = (pw + ovalWidth) / 2;
		
		// The bottom edge runs right to left, so the base begins at the oval's right end.
		aPath.lineTo(rPos, ph);
		if (y != height - 1) {
			rec.bottomOval = new RectF(rPos - ovalWidth, ph - ovalHeight / 2, rPos, ph + ovalHeight / 2);

			rMove *= sign;
			
			yAdd+= ovalHeight / 2 + rMove;
			
			rec.bottomOval.offset(0, rMove);

			// Outward, the oval's top lies on ph and the apex is at its bottom. Inward, its bottom
			// lies on ph and the apex is at its top.
			if (sign > 0) {
				aPath.lineTo(rec.bottomOval.centerX(), rec.bottomOval.bottom);
				aPath.lineTo(rec.bottomOval.left, rec.bottomOval.top);
			} else {
				aPath.lineTo(rec.bottomOval.centerX(), rec.bottomOval.top);
				aPath.lineTo(rec.bottomOval.left, rec.bottomOval.bottom);
			}

			rec.bottomOval.offset(0, -ph);
		}

		aPath.lineTo(0, ph);
		rec.instBottom.addAll(aPath.getInstructions().subList(indBottom, aPath.getInstructions().size()));

		if (x != 0) {
			Recorder prevRec = recList.get(recList.size() - 1);
			List<String> inst = inverseInstructionsWithOffset(prevRec.instRight, -pw, 0);
			aPath.createFromList(inst);

			// A neighbour with an inward tab leaves left at -ovalWidth, which is -20 for pw 65.
			// xOffset becomes 20, and 23 with the margin below.
			if (prevRec.rightOval.left < 0) {
				xOffset -= prevRec.rightOval.left;
			}
		} else {
			aPath.lineTo(0, 0);
		}
		if (y != 0) {
			// Takes the upper neighbour by row-major index.
			Recorder prevRec = recList.get(recList.size() - width);
			List<String> inst = inverseInstructionsWithOffset(prevRec.instBottom, 0, -ph);
			aPath.createFromList(inst);

			if (prevRec.bottomOval.top < 0) {
				yOffset -= prevRec.bottomOval.top;
			}
		} else {
			aPath.lineTo(pw, 0);
		}

		xOffset += 2;
		yOffset += 2;

		xAdd += 2;
		yAdd+=2;
		
		xOffset++;
		yOffset++;

		aPath.offset(xOffset, yOffset);

		float py = ph * y;
		float px = pw * x;

		dna.pX = px;
		dna.pY = py;

		// Widens the bounds up and left by the path's reported offset, and down and right by yAdd
		// and xAdd.
		RectF rect = new RectF(px - (aPath.getxOffset() - 1), py - (aPath.getyOffset() - 1), px + pw + xAdd + 1, py + ph + yAdd + 1);
		aPath.setPieceRect(rect);

		aPath.setRecording(false);

		for (String string : aPath.getInstructions()) {
			if (dna.instructions.equals("")) {
				dna.instructions = string;
			} else {
				dna.instructions += ":" + string;
			}
		}

		// Added after the lookups, so size()-1 and size()-width still refer to neighbours.
		recList.add(rec);

		return aPath;
	}
}
