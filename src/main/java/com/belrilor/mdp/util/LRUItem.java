package com.belrilor.mdp.util;

/**
 * An entry of LRUCache's doubly linked list: the key, the cached object,
 * and the neighbouring entries.
 */
class LRUItem
{
	Object id;
	Object o;
	LRUItem prev;
	LRUItem next;

	/**
	 * A new entry is unlinked: prev and next start null.
	 */
	LRUItem(Object id, Object o)
	{
		this.id = id;
		this.o = o;
	}
}
