package com.belrilor.mdp.util;

/**
 * Keeps at most size entries in a doubly linked list, most recently used at head; lookup is a
 * linear search using equals.
 */
public class LRUCache {

  private LRUItem head;

  private LRUItem tail;

  private int items;

  private int size;


  /**
   * Constructor.
   *
   * @param size the size of the cache.
   */
  public LRUCache(int size) {
    this.size = size;
  }


  /**
   * Put an object in the cache. If an item already exists under that
   * key then return the old item and put the new one in its place.
   * The item is moved to the front of the list.
   *
   * @param key the key
   *
   * @param item the item to store
   *
   * @return the old item
   */
  public Object putItem(Object key, Object item) {
    Object oldObj;
    LRUItem cacheItem = get(key);
    if (cacheItem == null) {
      // newItem may evict the tail before the new item is linked, so the count stays within size.
      cacheItem = newItem(key, item);
      oldObj = null;
    } else {
      // Unlinking before link keeps the item from appearing in the list twice.
      unlink(cacheItem);
      oldObj = cacheItem.o;
      cacheItem.o = item;
    }
    link(cacheItem);
    return oldObj;
  }


  /**
   * Get an item from the cache by key. If found then swap to the front of the list.
   *
   * @param key the key
   *
   * @return the item
   */
  public Object getItem(Object key) {
    LRUItem cacheItem = get(key);
    if (cacheItem == null) {
      return null;
    }

    // Moves the found item to the beginning of the list
    if (cacheItem != head) {
      unlink(cacheItem);
      link(cacheItem);
    }
    return cacheItem.o;
  }


  /**
   * Invalidates the entire cache.
   */
  public void invalidate() {
    while (head != null) {
      // break the links and drop the values so they can be garbage collected
      if (head.prev != null) {
        head.prev.next = null;
        head.prev = null;
      }
      head.o = null;
      // Once head is null the loop ends, so every node's prev is cleared on the way.
      head = head.next;
    }
    tail = null;
    items = 0;
  }


  /**
   * Get an item from the list without updating the list.
   *
   * @param key the key we should match against.
   */
  private LRUItem get(Object key) {
    LRUItem cacheItem = head;

    while (cacheItem != null) {
      // equals is called on the stored key, so a null key argument returns null and never matches.
      if (cacheItem.id.equals(key)) return cacheItem;
      cacheItem = cacheItem.next;
    }
    return null;
  }


  /**
   * Link the supplied item to the start of the list.
   *
   * @param item the item to add to the list.
   */
  private void link(LRUItem item) {
    item.prev = null;

    if (head == null) {
      item.next = null;
      tail = item;
      head = item;
    } else {
      item.next = head;
      head.prev = item;
      head = item;
    }
  }


  /**
   * Unlink an item from the list.
   *
   * @param item the item
   */
  private void unlink(LRUItem item) {
    if (item.prev != null) {
      item.prev.next = item.next;
    }
    if (item.next != null) {
      item.next.prev = item.prev;
    }
    if (item == head) {
      head = item.next;
    }
    if (item == tail) {
      tail = item.prev;
    }
  }


  /**
   * Add a new item to the list.
   * @param key the key
   * @param item the item to store
   */
  private LRUItem newItem(Object key, Object item) {
    items++;
    checkSize();
    return new LRUItem(key, item);
  }


  /**
   * Checks the size of this cache. If we're over size then start turfing them.
   */
  private void checkSize() {
    // With size 0 or less every insert evicts; an empty tail would throw NullPointerException
    // here.
    while (items > size) {
      LRUItem last = tail;
      unlink(last);
      last.o = null;   // drop the value so it can be garbage collected
      items--;
    }
  }
}
