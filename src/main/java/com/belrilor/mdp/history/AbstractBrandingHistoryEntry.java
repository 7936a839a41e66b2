/*
 * Declares an abstract HistoryEntry subtype with no fields or behaviour of its own.
 */
package com.belrilor.mdp.history;

public abstract class AbstractBrandingHistoryEntry extends HistoryEntry
{
}
