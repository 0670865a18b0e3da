/*
 * Helpers shared by the path creators. One reverses a recorded edge so a piece can retrace the
 * edge it shares with a neighbour. The other rebuilds a path from the ':'-joined instruction
 * string that the creators store in DNA. Each instruction is a comma-separated string: the first
 * field is the operation and the rest are float arguments.
 */
package com.zenberix.puzzle.path.pathcreator;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenberix.puzzle.path.BiggerPath;
import com.zenberix.puzzle.piece.DNA;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePathCreator implements IPathCreator{
	
	// Walks a neighbour's edge instructions backwards, shifted by (dx, dy), so the shared edge can be traced in reverse
	protected List<String> inverseInstructionsWithOffset(List<String> inst, 
			float dx, float dy){
		List<String> newInst = new ArrayList<String>();
		
		// Stops at index 1 because entry 0 only supplies the edge's start point, so a list of zero
		// or one entries gives an empty result. For example, ["moveTo,100,0","lineTo,100,100"]
		// with dx -100 becomes ["lineTo,0.0,0.0"].
		for(int i = inst.size() - 1; i > 0; i--){
			String[] args = inst.get(i).split(",");
			String[] argsPrev = inst.get(i-1).split(",");
			PointF prev = new PointF();
			if(argsPrev[0].equals("lineTo")){
				prev.x = Float.valueOf(argsPrev[1]);
				prev.y = Float.valueOf(argsPrev[2]);
			}
			if(argsPrev[0].equals("moveTo")){
				prev.x = Float.valueOf(argsPrev[1]);
				prev.y = Float.valueOf(argsPrev[2]);
			}
				prev.offset(dx, dy);
			if(args[0].equals("arcTo")){
				// Reversing an arc swaps its ends: start 30 with sweep 90 becomes start 120 with
				// sweep -90.
				float startAngle = Float.valueOf(args[5])+Float.valueOf(args[6]);
				float sweepAngle = -Float.valueOf(args[6]);
				RectF oval = new RectF(Float.valueOf(args[1]),
						Float.valueOf(args[2]),
						Float.valueOf(args[3]),
						Float.valueOf(args[4]));
				oval.offset(dx, dy);
				newInst.add("arcTo," + 
						String.valueOf(oval.left) + "," + 
						String.valueOf(oval.top) + "," + 
						String.valueOf(oval.right) + "," + 
						String.valueOf(oval.bottom) + "," + 
						String.valueOf(startAngle) + "," + 
						String.valueOf(sweepAngle));
				// An earlier arc is reversed on its own pass and begins where this one ends, so no
				// line is added for it.
				if(!argsPrev[0].equals("arcTo")){
				newInst.add("lineTo," + 
							String.valueOf(prev.x) + "," + 
							String.valueOf(prev.y));
				}
			} else if(args[0].equals("lineTo")) {
				if(!argsPrev[0].equals("arcTo")){
					newInst.add("lineTo," + 
							String.valueOf(prev.x) + "," + 
							String.valueOf(prev.y));
				}
			}
		}
		
		return newInst;
	}

	
	// creates a new BiggerPath from the stored instructions
	public BiggerPath restorePathFromDNA(DNA restoredDNA){
		// Splitting on ':' undoes the joining done at the end of each createPathForPiece.
		String[] array = restoredDNA.instructions.split(":");
		List<String> list = new ArrayList<String>();
		for(String string : array){
			list.add(string);
		}
		BiggerPath aPath= new BiggerPath();
		aPath.setRecording(true);
		aPath.createFromList(list);
		aPath.setRecording(false);
		
		return aPath;
	}
}
