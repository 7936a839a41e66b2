package com.belrilor.mdp.art;

/**
 * A collection of Data objects.
 * Analogous to directories in a file system.
 */
public abstract class Container extends Data {

	/**
	 * Number of objects in the container.
	 */
	protected int count;
	
	
	/**
	 * Returns the number of objects in the container.
	 * @return  The number of objects in the container.
	 */
	public int getCount() {
		// Loads the count lazily on first access. Subclasses fill it in through init(INIT_COUNT).
		checkInit(INIT_COUNT);
		return count;
	}
	
	
	/**
	 * Returns just the Title info for the container.  This is useful
	 *  because all Container Data derive from a Title and this info
	 *  is usually not loaded immediately.  It is more efficient
	 *  than calling checkInit() and casting a Container to a Title.
	 * @return  The title info for the container.
	 */
	public abstract Title getTitle();
	
	
	/**
	 * Returns the ordinal index of the specified item in the container.
	 * This would be the insertion ordinal of the item if it were in the container.
	 * @param itemText Display name of the item.
	 * @return The ordinal of the item. Will be zero or more.
	 */
	public abstract int ordinalOf(String itemText);
	
}
