package com.belrilor.mdp.art;

/**
 * Immutable result of a keyword match: the keyword, the index it matched and the field ordinal.
 * All fields are set in the constructor.
 */
public class LinkMatch extends Data
{
	private Index index;
	private int ordinal;
	/**
	 * @param keyword display
	 * @param index index
	 * @param ordinal component
	 */
	protected LinkMatch(String keyword, Index index, int ordinal)
	{
		this.displayName = keyword;
		this.index = index;
		this.ordinal = ordinal;
		// Marks every field as initialised up front, so init, which throws, should not be reached.
		initDone(1052673);
	}
	
	/**
	 * Gets the keyword that matched
	 * @return keyword
	 */
	public String getKeyword()
	{
		return displayName;
	}
	/**
	 * Gets the index that matched the keyword
	 * @return index
	 */
	public Index getIndex()
	{
		return index;
	}
	/**
	 * Gets the ordinal in the index of the field
	 * @return ordinal
	 */
	public int getOrdinal()
	{
		return ordinal;
	}
	public String toString()
	{
		return displayName;
	}
	/**
	 * Generates an exception; lazy initialization is not supported
	 */
	protected void init(int which)
	{
		throw new RuntimeException(getClass()+": Unexpected lazy initialization: "+which);
	}
}
