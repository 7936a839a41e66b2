/*
 * Wraps a Hashtable so int keys can be used, boxing each key to an Integer on every call.
 */
package com.belrilor.mdp.impl;

import java.util.Enumeration;
import java.util.Hashtable;

public class IntHashtableImpl {
		
	Hashtable intHashtable = new Hashtable();

	public void put(int key, Object obj){		
		intHashtable.put(new Integer(key), obj);
	}
	public Object get(int key){		
		return intHashtable.get(new Integer(key));
	}
	public Enumeration elements(){
		return intHashtable.elements();
	}
	public boolean containsKey(int i){
		return intHashtable.containsKey( new Integer(i));
	}
	public Object remove(int key){
		return intHashtable.remove(new Integer(key));
	}
	public int size(){
		return intHashtable.size();
	}
	public void keysToArray( int [] array ){
		// The caller's array must be exactly size() long or IndexOutOfBoundsException is thrown;
		// keys come out in hash table iteration order, not sorted.
		Object[] intArray = intHashtable.keySet().toArray(new Integer[0]);
		int arrayLength = intArray.length;
		
		if( arrayLength != array.length ){
			throw new IndexOutOfBoundsException();
		}
		
		for( int i = 0; i < arrayLength; i++ ){
			array[i] = ((Integer)intArray[i]).intValue();
		}


	}
	
	public IntHashtableImpl() {
	}
}
