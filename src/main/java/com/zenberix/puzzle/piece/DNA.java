/*
 * Holds one puzzle piece's placement (x, y, pX, pY, rot), identifiers, dock flag and instruction
 * text, and records merges with other pieces. After the first addDNA call the instance keeps two
 * parallel lists: the member DNAs and their piece IDs cast to int. isASingleDNA and
 * isACompoundedDNA look only at the member DNA list. setCompound(String) fills only the ID list,
 * so such an instance still reports single until setCompoundDNAs is called. clear() drops both
 * lists, and the instance reports single again.
 */
package com.zenberix.puzzle.piece;

import com.zenberix.utils.Validator;

import java.util.ArrayList;
import java.util.List;

public class DNA {

	public float x, y, pX, pY, rot;
	public long pieceID;
	public int pieceEnum;
	public int dnaID;
	public boolean dock;
	public String instructions = "";
	
	private List<Integer> compound;
	
	private List<DNA> compoundDNAs;

	
	public DNA() {}
	
	public void addDNA(DNA dna) {
		// The first merge creates both lists and puts this DNA first, so the receiver always heads
		// its own compound.
		if(this.isASingleDNA()) {
			compoundDNAs = new ArrayList<DNA>();
			compound = new ArrayList<Integer>();
			compoundDNAs.add(this);
			// The cast keeps only the low 32 bits of the long ID.
			compound.add((int)this.getPieceID());
			if(dna.isASingleDNA()) {
				compoundDNAs.add(dna);
				compound.add((int)dna.getPieceID());
			} else {
				// A compound argument gives up its members and IDs, not itself; merging single A
				// (id 3) with compound [B, C] (ids 5, 7) gives ids [3, 5, 7].
				compoundDNAs.addAll(dna.getCompoundDNAs());
				compound.addAll(dna.compound);
			}
		} else if(this.isACompoundedDNA()) {
			if(dna.isASingleDNA()) {
				compoundDNAs.add(dna);
				compound.add((int)dna.getPieceID());
			} else {
				compoundDNAs.addAll(dna.getCompoundDNAs());
				compound.addAll(dna.compound);
			}
		}
	}
	
	public boolean isASingleDNA() {
		return !Validator.notEmpty(compoundDNAs);
	}
	
	public boolean isACompoundedDNA() {
		return Validator.notEmpty(compoundDNAs);
	}
	
	public float getX() {
		return x;
	}
	public void setX(float x) {
		this.x = x;
	}
	public float getY() {
		return y;
	}
	public void setY(float y) {
		this.y = y;
	}
	public float getRot() {
		return rot;
	}
	public void setRot(float rot) {
		this.rot = rot;
	}
	public float getpX() {
		return pX;
	}
	public void setpX(float pX) {
		this.pX = pX;
	}
	public float getpY() {
		return pY;
	}
	public void setpY(float pY) {
		this.pY = pY;
	}

	public List getCompound() {
		return compound;
	}
	
	public List<DNA> getCompoundDNAs() {
		return compoundDNAs;	
	}

	public void setCompound(String compound) {
		// Text that Validator.notEmpty rejects sets the ID list to null, not to an empty list.
		if(!Validator.notEmpty(compound)) {
			this.compound = null;
			return;
		}
		
		String[] strSplited = compound.split(",");
		
		this.compound = new ArrayList<Integer>();
		
		// Each entry is trimmed, so "3, 5,7" yields [3, 5, 7]; a non-numeric entry makes
		// Integer.valueOf throw NumberFormatException after the earlier entries were added.
		for(String string : strSplited)
			this.compound.add(Integer.valueOf(string.trim()));
		
	}

	public long getPieceID() {
		return pieceID;
	}

	public void setPieceID(long pieceID) {
		this.pieceID = pieceID;
	}

	public int getPieceEnum() {
		return pieceEnum;
	}

	public void setPieceEnum(int pieceEnum) {
		this.pieceEnum = pieceEnum;
	}



	public boolean isDock() {
		return dock;
	}

	public void setDock(boolean dock) {
		this.dock = dock;
	}
	
	public void setCompoundDNAs(List<DNA> compoundDNAs) {
		this.compoundDNAs = compoundDNAs;
	}
	
	public void setCompound(List<Integer> compound) {
		this.compound = compound;
	}

	public int getDnaID() {
		return dnaID;
	}

	public void setDnaID(int dnaID) {
		this.dnaID = dnaID;
	}
	
	public void clear() {
		this.compound = null;
		this.compoundDNAs = null;
	}
}
