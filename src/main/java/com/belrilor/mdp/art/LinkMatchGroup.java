/*
 * Extends a LinkMatch with a TitleGroup and a start index, copying keyword, index and ordinal from
 * an existing match through the parent constructor.
 */
package com.belrilor.mdp.art;

public class LinkMatchGroup extends LinkMatch 
{
	private TitleGroup titleGroup;
	private int startIndex;
	protected LinkMatchGroup(LinkMatch another, TitleGroup group, int startIndex)
	{
		super(another.getKeyword(), another.getIndex(), another.getOrdinal());
		this.titleGroup = group;
		this.startIndex = startIndex;
	}
	public TitleGroup getTitleGroup()
	{
		return titleGroup;
	}
	public int getStartIndex()
	{
		return startIndex;
	}
}
