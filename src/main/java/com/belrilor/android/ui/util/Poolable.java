package com.belrilor.android.ui.util;

/**
 * Lets pooled objects link to one another, so a pool can chain released instances without a
 * separate container.
 */
public interface Poolable<T> {
    /**
     * Returns the next {@link Poolable} instance after this
     * instance is released to the pool.
     * 
     * @return the next {@link Poolable} instance after this
     *         one
     */
    T getNextPoolable();

    /**
     * Sets the next {@link Poolable} instance after this
     * instance is released to the pool.
     * 
     * @param poolable
     *            the next {@link Poolable} instance after this
     *            one
     */
    void setNextPoolable(T poolable);
}
