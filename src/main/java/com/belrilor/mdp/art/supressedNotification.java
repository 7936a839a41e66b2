/*
 * Holds a notification name with a long stamp; equals takes a plain String and compares only the
 * stored name.
 */
package com.belrilor.mdp.art;

class supressedNotification{
	private String name;
	private long stamp;
	
	public supressedNotification(String notificationName, long Stamp){
		name = notificationName;
		stamp = Stamp;
	}
	
	public boolean equals(String nameToCompare){
		return (this.name.equals(nameToCompare));
	}
	
	public String getName(){
		return name;
	}
	
	public long getStamp(){
		return stamp;
	}
}
