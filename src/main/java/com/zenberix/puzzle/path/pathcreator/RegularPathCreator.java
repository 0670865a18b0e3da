/*
 * Builds the outline of one jigsaw piece with rounded tabs. It draws the right edge, the bottom
 * edge, then the left and top edges. Right and bottom tabs take a random direction and are drawn
 * as a neck arc, an oval arc and a second neck arc. The left and top edges replay the reversed
 * records of the neighbours, so pieces must be created once each, in row-major order from (0,0),
 * on one instance.
 */
package com.zenberix.puzzle.path.pathcreator;

import android.graphics.RectF;

import com.zenberix.puzzle.path.BiggerPath;
import com.zenberix.puzzle.piece.DNA;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.util.MathUtils;

public class RegularPathCreator extends BasePathCreator {

	/**
	 * Holds the right and bottom edge instructions for later neighbours, each starting with the
	 * instruction that placed the edge's start point. Each tab oval is shifted by -pw or -ph into
	 * that neighbour's coordinates. An oval stays null on the last column or row, where no
	 * neighbour reads it.
	 */
	private class Recorder {
		List<String> instRight = new ArrayList<String>();
		List<String> instBottom = new ArrayList<String>();
		RectF rightOval;
		RectF bottomOval;
	}

	/**
	 * Holds one entry per created piece, so size()-1 is the left neighbour and size()-width is the
	 * upper one.
	 */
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

		// Points at the moveTo just recorded, so the right edge's list starts at its start point.
		int indRight = aPath.getInstructions().size() - 1;
		// RIGHT
		float ovalWidth = pw / 3.25f;
		float ovalHeight = ph / 2.65f;
		float rMove = ovalWidth / 2;
		float sign = MathUtils.randomSign();
		float neckSize = ovalWidth / 2.65f;

		float rPos = (ph - ovalHeight) / 2;

		if (x != width - 1) {
			rec.rightOval = new RectF(pw - ovalWidth / 2, rPos, ovalWidth / 2 + pw, rPos + ovalHeight);

			rMove *= sign;
			// Finds where the neck joins the oval. With ovalWidth 20, neckSize 7.55 and sign 1,
			// the argument is about -0.62, giving about 128.5 degrees.
			float angle = (float) Math.acos(-2 * sign * (ovalWidth / 2 - neckSize / 2) / ovalWidth);

			// This is 0 when the tab points outward (sign 1) and neckSize when it points inward (sign
			// -1), so the neck circle sits on the inner side of the edge.
			float neckInset = (1 - sign) * neckSize / 2;
			float left_1 = pw - neckInset;
			float top_1 = (ovalHeight / 2) - (ovalHeight / 2) * (float) Math.sin(angle) + rPos - neckSize / 2;
			RectF cirRight_1 = new RectF(left_1, top_1, left_1 + neckSize, top_1 + neckSize);
			cirRight_1.offset(-2 * sign, 0);
			aPath.arcTo(cirRight_1, -180 + 180 * (1 - sign) / 2, -180 * sign);

			rMove += (neckSize / 2) * sign -2 * sign;
			angle = (float) Math.toDegrees(angle);

			// Only an outward tab widens the piece. With pw 65, ovalWidth is 20 and neckSize about 7.55, so
			// rMove is about 11.77 and xAdd grows by 21 after truncation.
			if (ovalWidth / 2 + rMove > 0) {
				xAdd += (ovalWidth / 2 + rMove);
			}

			// Moves the oval out of the piece for sign 1 and into it for sign -1.
			rec.rightOval.offset(rMove, 0);
			aPath.arcTo(rec.rightOval, -angle, 180 * (sign - 1) + 2 * angle);

			// second neck, mirrored around the oval's center
			float p = rec.rightOval.centerY();

			float top = cirRight_1.bottom + 2 * (p - cirRight_1.bottom);
			float left = left_1;
			RectF cirRight_2 = new RectF(left, top, left + neckSize, top + neckSize);
			cirRight_2.offset(-2 * sign, 0);
			aPath.arcTo(cirRight_2, -180 * (1 - sign) / 2, -180 * sign);

			// Re-expresses the oval relative to the right neighbour's left edge at x = 0.
			rec.rightOval.offset(-pw, 0);
			xAdd+=2;
		}

		aPath.lineTo(pw, ph);
		rec.instRight.addAll(aPath.getInstructions().subList(indRight, aPath.getInstructions().size()));

		// Starts at the lineTo(pw, ph), so the bottom list carries its start point.
		int indBottom = aPath.getInstructions().size() - 1;
		// BOTTOM
		ovalWidth = pw / 2.65f;
		ovalHeight = ph / 3.25f;
		rMove = ovalHeight / 2;
		sign = MathUtils.randomSign();
		neckSize = ovalHeight / 2.65f;

		rPos = (pw + ovalWidth) / 2;
		if (y != height - 1) {
			rec.bottomOval = new RectF(rPos - ovalWidth, ph - ovalHeight / 2, rPos, ph + ovalHeight / 2);

			rMove *= sign;
			float angle = (float) Math.asin(2 * sign * (ovalHeight / 2 - neckSize / 2) / ovalHeight);

			float neckInset = (1 - sign) * neckSize / 2;
			float top_1 = ph - neckInset;
			float left_1 = rPos - (ovalWidth / 2 - (ovalWidth / 2) * (float) Math.cos(angle)) - neckSize / 2;
			RectF cirBottom_1 = new RectF(left_1, top_1, left_1 + neckSize, top_1 + neckSize);
			cirBottom_1.offset(0, -2 * sign);
			aPath.arcTo(cirBottom_1, -90 + 180 * (1 - sign) / 2, -180 * sign);

			rMove += (neckSize / 2) * sign -2 * sign; 
			angle = (float) Math.toDegrees(angle);

			if (ovalHeight / 2 + rMove > 0) {
				yAdd += (ovalHeight / 2 + rMove);
			}

			rec.bottomOval.offset(0, rMove);
			aPath.arcTo(rec.bottomOval, -angle, 180 * sign + 2 * angle);

			// second neck, mirrored around the oval's center
			float p = cirBottom_1.left - 2 * (cirBottom_1.left - rec.bottomOval.centerX());

			float left = p - neckSize;
			float top = top_1;
			RectF cirBottom_2 = new RectF(left, top, left + neckSize, top + neckSize);
			cirBottom_2.offset(0, -2 * sign);
			aPath.arcTo(cirBottom_2, 90 * sign, -180 * sign);

			rec.bottomOval.offset(0, -ph);
			yAdd+=2;
		}

		aPath.lineTo(0, ph);
		rec.instBottom.addAll(aPath.getInstructions().subList(indBottom, aPath.getInstructions().size()));

		// Reverses the left neighbour's right edge and shifts it by -pw so it runs up this piece's
		// left side.
		if (x != 0) {
			Recorder prevRec = recList.get(recList.size() - 1);
			List<String> inst = inverseInstructionsWithOffset(prevRec.instRight, -pw, 0);
			aPath.createFromList(inst);

			// A negative left means this piece has a knob in negative x. With pw 65 and an inward
			// neighbour tab, left is about -21.77, and int truncation makes xOffset 21.
			if (prevRec.rightOval.left < 0) {
				xOffset -= prevRec.rightOval.left;
			}
		} else {
			aPath.lineTo(0, 0);
		}
		if (y != 0) {
			Recorder prevRec = recList.get(recList.size() - width);
			List<String> inst = inverseInstructionsWithOffset(prevRec.instBottom, 0, -ph);
			aPath.createFromList(inst);

			if (prevRec.bottomOval.top < 0) {
				yOffset -= prevRec.bottomOval.top;
			}
		} else {
			aPath.lineTo(pw, 0);
		}

		// Adds three pixels of margin on top of any neighbour knob before the path is shifted.
		xOffset += 2;
		yOffset += 2;
		
		xAdd += 2;
		yAdd += 2;
		
		xOffset++;
		yOffset++;

		aPath.offset(xOffset, yOffset);

		float py = ph * y;
		float px = pw * x;

		dna.pX = px;
		dna.pY = py;

		// Sets the bounds: the square's grid position, widened up and left by the path's reported
		// offset less one, and down and right by yAdd and xAdd plus one.
		RectF rect = new RectF(px - (aPath.getxOffset() - 1), py - (aPath.getyOffset() - 1), px + pw +xAdd+ 1,	py + ph +yAdd + 1);
		aPath.setPieceRect(rect);

		aPath.setRecording(false);

		// Joins the instructions onto dna.instructions with ':', with no leading separator when it
		// is empty.
		for (String string : aPath.getInstructions()) {
			if (dna.instructions.equals("")) {
				dna.instructions = string;
			} else {
				dna.instructions += ":" + string;
			}
		}

		// Added only after the lookups, so the neighbour indices above stay correct.
		recList.add(rec);

		return aPath;
	}
}
