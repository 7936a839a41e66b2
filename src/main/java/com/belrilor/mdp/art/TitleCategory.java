package com.belrilor.mdp.art;

/**
 * A category of titles.
 */
public final class TitleCategory extends Data
{
    /**
     * The category id string; the label is stored as the display name.
     */
    protected String id;
    
    protected TitleCategory(String id, String label)
    {
        this.id = id;
        displayName = label;
    }

    /** Nothing to initialize. */
    protected void init(int cacheType)
    {
    }

    /** Returns the id of the title category. */
    public String getId()
    {
        return id;
    }
}
