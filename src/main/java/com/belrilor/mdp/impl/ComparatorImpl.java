package com.belrilor.mdp.impl;

import java.util.Comparator;

/**
 * ComparatorImpl. Implementation interface for java.util.Comparator, the
 * comparator that ArraysImpl sorts with.
 */
public interface ComparatorImpl extends Comparator
{
	/**
	 * Negative, zero or positive for less, equal or greater, as Comparator requires.
	 */
	public int compare(Object o1, Object o2);
}
