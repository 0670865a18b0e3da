/*
 * Keeps a fixed list of slots, all null at first, with a window from an initial to a final
 * position that can wrap past the end. Slots inside the window are filled by the subclass's
 * loadElement. Moving the window loads the slot that enters on a new thread, and may null out the
 * slot that leaves. Positions are mutable indices into the shared list that wrap around its size.
 */
package com.zenberix.utils;

import java.util.ArrayList;
import java.util.List;

/** An imitation of a circular queue with a moving window. Elements inside the window are loaded on demand and elements left outside of it can be freed */

public abstract class CircularQueue<E> {

	private boolean freeOutOfWindow = true;
	public List<E> list=new ArrayList<E>();
	private Window window;
	
	public CircularQueue(int windowWidth,int width){
		for(int i=0;i<width;i++){
			list.add(null);
		}
		// For windowWidth 3 and width 10 the window spans slots 0 to 2.
		this.window=new Window(new Position(0), new Position(windowWidth -1));
		loadWindowElements();
	}
	
	public Window getWindow() {
		return window;
	}

	public void setFreeOutOfWindow(boolean freeOutOfWindow) {
		this.freeOutOfWindow = freeOutOfWindow;
	}
	
	public boolean isFreeOutOfWindow() {
		return freeOutOfWindow;
	}

	public void insert(int index){
		list.add(index, null);
		loadElement(index);
		// After the insert the old last index is size-2, so a window ending there grows to cover
		// the new last slot.
		if(getWindow().finalPosition.getIndex()==list.size()-2)getWindow().finalPosition.moveNext();
	}
	
	public void remove(int index){
		list.remove(index);
		// A final position left one past the end after the shrink steps back onto the new last
		// slot.
		if(getWindow().finalPosition.getIndex()==list.size())getWindow().finalPosition.movePrev();
		if(getWindow().initPosition.getIndex()==list.size()){
			getWindow().initPosition.movePrev();
			// Keeps the two ends from meeting after the initial position steps back.
			if(getWindow().initPosition.equals(getWindow().finalPosition))getWindow().finalPosition.movePrev();
		}
	}
	
	public void loadWindowElements(){
		Position p=getWindow().getInitPosition();
		do{
			// Walks from the initial position, loading only empty slots, and stops on leaving the
			// window or on coming back to the start.
			if(list.get(p.index)==null)loadElement(p.index);
			p=p.getNext();
		}while(getWindow().isInWindow(p)&&!p.equals(getWindow().getInitPosition()));
	}
	
	protected abstract void loadElement(int index);
 
	public class Position {
		private int index;
		
		private Position(int index){
			this.index=index;
		}
		
		/** Waits until the element has been loaded */
		public E getElement(){
			while(list.get(index)==null);
			return list.get(index);
		}
		public void setElement(E element){
			list.set(index, element);
		}
		
		public Position getNext(){
			return getNext(1);
		}
		
		public Position getPrev(){
			return getPrev(1);
		}
		
		public Position getNext(int amount){
			int index=this.index;
			index+=amount;
			// Subtracting the size repeatedly wraps any non-negative amount: index 8 plus 5 in a
			// list of 10 gives 3.
			while(index>=list.size()){
				index-=list.size();
			}
			return new Position(index);
		}
		
		public Position getPrev(int amount){
			int index=this.index;
			index-=amount;
			// The size is added once, so the result stays in range only when amount is at most the
			// list size.
			if(index<0)index+=list.size();
			return new Position(index);
		}
		
		public void moveNext(){
			index++;
			if(index>=list.size())index=0;
		}
		
		public void movePrev(){
			index--;
			if(index<0)index=list.size()-1;
		}
		
		public boolean equals(Position pos){
			return pos.index==index;
		}
		
		public int getIndex() {
			return index;
		}
	}
	
	public class Window {
		private Position initPosition;
		private Position finalPosition;
		private final int width;
		
		private Window(Position initPosition,Position finalPosition){
			this.initPosition=initPosition;
			this.finalPosition=finalPosition;
			// Computed once, so later moves and removals never change it.
			width=this.finalPosition.getIndex()-this.initPosition.getIndex()+1;
		}

		public int getWidth() {
			return width;
		}

		public Position getInitPosition() {
			return initPosition;
		}
		
		public Position getFinalPosition() {
			return finalPosition;
		}
		
		public Position getPosition(E element){
			// Returns the first slot whose element equals the argument.
			int index=list.indexOf(element);
			return index!=-1?new Position(index):null;
		}	
		
		public void moveNext(){
			initPosition.moveNext();
			finalPosition.moveNext();
			if(list.get(finalPosition.index)==null){
				final int ind=finalPosition.index;
				Thread loadingThread=new Thread(){
					@Override
					public void run(){
						loadElement(ind);
					}
				};
				loadingThread.setName("Loader"+String.valueOf(finalPosition.index));
				loadingThread.start();
			}
			// Frees the slot that just left, unless the window covers the whole ring so that slot
			// is the final one: size 5, window 1..3 moves to 2..4 and frees slot 1.
			if(isFreeOutOfWindow()&&!initPosition.getPrev().equals(finalPosition)){
				System.out.println("Ha ocurrido una liberaci\u00f3n");
				list.set(initPosition.getPrev().index, null);
				System.gc();
			}
		}
		public void movePrev(){
			initPosition.movePrev();
			finalPosition.movePrev();
			if(list.get(initPosition.index)==null){
				final int ind=initPosition.index;
				Thread loadingThread=new Thread(){
					@Override
					public void run(){
						loadElement(ind);
					}
				};
				loadingThread.setName("Loader"+String.valueOf(initPosition.index));
				loadingThread.start();
			}
			if(isFreeOutOfWindow()&&!finalPosition.getNext().equals(initPosition)){
				System.out.println("Ha ocurrido una liberaci\u00f3n");
				list.set(finalPosition.getNext().index, null);
				System.gc();
			}
		}
		
		public boolean isInWindow(Position pos) {
			// When the window wraps, for example init 8 and final 1 in a list of 10, slots 8, 9, 0
			// and 1 count as inside.
			return finalPosition.index>initPosition.index?(pos.index<=finalPosition.index&&pos.index>=initPosition.index):(pos.index<=finalPosition.index||pos.index>=initPosition.index);			
		}
	}

}
