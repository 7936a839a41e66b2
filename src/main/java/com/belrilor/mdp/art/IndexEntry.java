package com.belrilor.mdp.art;

import java.util.Vector;

/**
 * <p><!-- BEGIN_PUBLIC_COM_HTML -->
 * An <CODE>IndexEntry</CODE> instance represents an index entry in an
 * {@link Index} instance. Each index entry is an association of an index term
 * with one or more topics.
 * <p><!-- END_PUBLIC_COM_HTML -->
 */
 public abstract class IndexEntry extends Data
{
  /**
   * The ordinal of this index entry.
   */
  protected int ordinal;

  /**
   * The index under which this object is listed.
   */
  protected Index index;

  /**
   * The references that correspond to the topics associated with this
   * index entry.
   */
  protected Reference [] references;

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the index entry's ordinal. The index entry ordinal is an internal
   * number used in the data store to identify the given index entry. 
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return an <code>int</code> containing the index entry ordinal.
   */
  public int getOrdinal()
  {
    checkInit(1048576);
    return ordinal;
  }

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the topic ordinals of the references of
   * this index entry.
   * <p><!-- END_PUBLIC_COM_HTML -->
   */
  public int[] getTopicOrnials() {
        // references must be loaded and non-null here, or this throws.
        checkInit(536870912);
        int []topicOrd = new int[this.references.length];
        for(int i=0, nRefs=this.references.length; i<nRefs; i++)
          topicOrd[i] = references[i].getOrdinal();
        return topicOrd;
  }

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the topic references associated with this index entry,
   * each set with the notifications of this entry.
   * <p><!-- END_PUBLIC_COM_HTML -->
   */
  public Reference [] getReferences()
  {
    checkInit(65536);
    // Each call sets every reference's notifications again, recomputing the matcher result.
    for(int i=0, nRefs=this.references.length; i<nRefs; i++)
      references[i].setNotifications(getNotifications());
    return references;
  }

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns <CODE>true</CODE> if there's only one topic
   * associated with this index entry.
   * <p><!-- END_PUBLIC_COM_HTML -->
   */
  public boolean hasSingleReference()
  {
    checkInit(65536);
    // Guards against null, unlike getReferences and getTopicOrnials.
    return references != null && references.length == 1;
  }

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the reference associated with this index entry if
   * there's only one; <CODE>null</CODE>
   * otherwise.
   * <p><!-- END_PUBLIC_COM_HTML -->
   */
  public Reference getSingleReference()
  {
    return hasSingleReference()? references[0]: null;
  }

  /**
   * Checks whether the index's notification matcher has notifications
   * for this entry's display name.
   */
  public boolean hasNotifications() {
    return index.getNotificationMatcher().hasNotifications(getDisplayName());
  }

  /**
   * Get the list of notifications matched on this term display name.
   */
  public Notification[] getNotifications() {
    // The matcher is asked for each call. The returned Vector is emptied after copying, so it must
    // not be a list the matcher keeps for reuse.
    Vector notifications =
        index.getNotificationMatcher().getNotifications(getDisplayName());
    Notification[] array = new Notification[notifications.size()];
    notifications.copyInto(array);
    notifications.removeAllElements();
    return array;
  }
}
