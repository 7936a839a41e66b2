package com.belrilor.mdp.install;

/**
 * Notified by the ProductUpdateClient when a background check of the
 * account's purchased products has completed without an error.
 */
public interface ProductUpdateListener
{
    /**
     * Receives the finished check holding the retrieved purchased products' information.
     */
    public void updateCompleted(SubscriptionCheck subscriptionCheck);
}
