package com.belrilor.android.ui.util;

/**
 * Defines a pool of items of type <tt>T</tt>.
 * 
 * @param <T>
 *            the type of object that the pool will hold
 */
public interface Pool<T extends Poolable<T>> {
    /**
     * Returns an instance from the pool. The instance may be a
     * new instance or a reused one, depending on the
     * implementation.
     * 
     * @return an instance from the pool
     */
    T acquire();

    /**
     * Pushes the specified instance into the pool. The instance
     * can later be retrieved using an {@link #acquire()} call.
     * 
     * @param element
     *            the element to return to the pool
     */
    void release(T element);
}
