/*
 * Wraps a Vector that stores int values as boxed Integers, offering index access, lookup, removal
 * and copying back into int arrays.
 */
package com.belrilor.mdp.impl;

import java.util.Vector;

public class IntVectorImpl {
	private Vector intVector;
			
	public IntVectorImpl( int size ){
		intVector = new Vector(size);
	}
	public IntVectorImpl(){
		intVector = new Vector();
	}
	public void addElement(int obj){
		intVector.add(new Integer(obj));
	}
	public boolean contains(int obj){
		// The int is boxed, so the match is by value.
		return intVector.contains( obj );
	}
	public int[] toArray(){
			// Builds a new array on each call.
			Integer[] elementArray = (Integer[])intVector.toArray(new Integer[0]);
			int arrayLength = elementArray.length;
			
			int[] resultArray = new int[arrayLength];
			for( int i = 0; i<arrayLength; i++ ){				
				resultArray[i] = elementArray[i].intValue();
			}
			
			return resultArray;
	} 
	
	public int size(){
		return intVector.size();
	}
	public int elementAt(int i){
		return ((Integer)intVector.elementAt(i)).intValue();
	}
	public void removeAllElements(){
		intVector.removeAllElements();
	}
	public void removeElementAt(int index) {
		intVector.removeElementAt(index);
	}
	public boolean removeElement(int obj) {
		// Removes the first element equal to the value, not the element at that index;
		// removeElementAt takes an index.
		return intVector.removeElement(obj);
	}
	public void copyInto(int [] anArray) {
	    // Copies as many elements as fit in both, so a short array gets only the leading values
	    // and a longer one keeps its extra slots unchanged.
	    for (int i = 0; ((i < intVector.size()) && (i < anArray.length)); i++) {
			if( intVector.elementAt(i) == null ){
				anArray[i] = -1;
			}else{
				anArray[i] = ((Integer)intVector.elementAt(i)).intValue();
			}
	    }
	}
}
