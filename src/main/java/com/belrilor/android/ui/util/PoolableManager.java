package com.belrilor.android.ui.util;

/**
 * Callbacks a pool uses to create instances and to react as instances are taken out of it and
 * returned to it, for example to reset state.
 */
public interface PoolableManager<T extends Poolable<T>> {
    /**
     * Creates and returns a new instance of the object that
     * implement this interface
     * 
     * @return a new instance of the object that implement this
     *         interface
     */
    T newInstance();

    /**
     * Called when the object is acquired ie. taken from the
     * pool.
     * 
     * @param element
     *            the element that is acquired
     */
    void onAcquired(T element);

    /**
     * Called when the object is released ie. returned to the
     * pool.
     * 
     * @param element
     *            the element that is released
     */
    void onReleased(T element);
}
