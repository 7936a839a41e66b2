package com.belrilor.mdp.art;

/**
 * An <CODE>InteractionEntry</CODE> instance represents an interaction
 * between a drug that is represented by its source name and a drug that is
 * represented by its destination name.
 * <P>
 * An interaction entry without a reference represents a check for which no
 * interaction was found; see <CODE>isNoResult</CODE>.
 * <P>
 * The short, long and value strings for significance, documentation,
 * severity, and onset are provided by the entry's {@link InteractionMap}.
 * <P>
 * The <CODE>isAdditiveEffect</CODE> method can be used to determine if the
 * interaction entry has any additive effects associated with it.
 **/
public abstract class InteractionEntry extends Data
{
  /**
   * The source name of this interaction entry.
   */
  protected String sourceName;

  /**
   * The destination name of this interaction entry.
   */
  protected String destinationName;

  /**
   * The topic corresponding to this interaction entry.
   */
  protected Topic topic;

  /**
   * The reference corresponding to this interaction entry.
   */
  protected Reference reference;

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the source name for this interaction entry.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return a <CODE>String</CODE> containing the source name
   * for this interaction entry.
   */
  public String getSourceName() {
    // Each getter asks Data to load its own field first; the numbers are load flags passed to
    // checkInit.
    checkInit(16);
    return sourceName;
  }

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the destination name for this interaction entry.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return a <CODE>String</CODE> containing the destination name
   * for this interaction entry.
   */
  public String getDestinationName() {
    checkInit(32);
    return destinationName;
  }

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the interaction's documentation rating.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return an integer representing the documentation rating.
   */
  public abstract int getDocumentation();

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the interaction's documentation rating string.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return a <CODE>String</CODE> containing the interaction map's
   * value for the documentation rating.
   */
  public String getDocumentationValue() {
    // The value, short and long forms of every rating come from the interaction map, looked up by
    // the rating number from the subclass.
    return getInteractionMap().getDocumentationValue(getDocumentation());
  }

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the interaction's documentation rating shortform.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return a <CODE>String</CODE> containing the interaction map's
   * short form of the documentation rating.
   */
  public String getDocumentationShort() {
    return getInteractionMap().getDocumentationShort(getDocumentation());
  }

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the interaction's documentation rating longform.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return a <CODE>String</CODE> containing the interaction map's
   * long form of the documentation rating.
   */
  public String getDocumentationLong() {
    return getInteractionMap().getDocumentationLong(getDocumentation());
  }

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the interaction's significance rating.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return an integer for the significance rating.
   */ 
  public abstract int getSignificance();

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the interaction's significance rating string.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return a <CODE>String</CODE> containing the interaction map's
   * value for the significance rating.
   */
  public String getSignificanceValue() {
    return getInteractionMap().getSignificanceValue(getSignificance());
  }

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the interaction's significance rating shortform.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return a <CODE>String</CODE> containing the interaction map's
   * short form of the significance rating.
   */
  public String getSignificanceShort() {
    return getInteractionMap().getSignificanceShort(getSignificance());
  }

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the interaction's significance rating longform.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return a <CODE>String</CODE> containing the interaction map's
   * long form of the significance rating.
   */
  public String getSignificanceLong() {
    return getInteractionMap().getSignificanceLong(getSignificance());
  }

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the interaction's severity rating.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return an integer for the severity of the interaction.
   */
  public abstract int getSeverity();

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the interaction's severity rating string.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return a <CODE>String</CODE> containing the interaction map's
   * value for the severity.
   */
  public String getSeverityValue() {
    return getInteractionMap().getSeverityValue(getSeverity());
  }

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the interaction's severity rating shortform.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return a <CODE>String</CODE> containing the interaction map's
   * short form of the severity.
   */
  public String getSeverityShort() {
    return getInteractionMap().getSeverityShort(getSeverity());
  }

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the interaction's severity rating longform.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return a <CODE>String</CODE> containing the interaction map's
   * long form of the severity.
   */
  public String getSeverityLong() {
    return getInteractionMap().getSeverityLong(getSeverity());
  }

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the interaction's onset rating.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return an integer containing the onset.
   */
  public abstract int getOnset();

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the interaction's onset rating string.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return a <CODE>String</CODE> containing the interaction map's
   * value for the onset.
   */
  public String getOnsetValue() {
    return getInteractionMap().getOnsetValue(getOnset());
  }

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the interaction's onset rating shortform.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return a <CODE>String</CODE> containing the interaction map's
   * short form of the onset.
   */
  public String getOnsetShort() {
    return getInteractionMap().getOnsetShort(getOnset());
  }

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the interaction's onset rating longform.
   * <p><!-- END_PUBLIC_COM_HTML -->
   * @return a <CODE>String</CODE> containing the interaction map's
   * long form of the onset.
   */
  public String getOnsetLong() {
    return getInteractionMap().getOnsetLong(getOnset());
  }

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns <CODE>true</CODE> if the interaction pair
   * has additive effects with other interaction pairs
   * containing either drug in the pair; <CODE>false</CODE>
   * if they don't.
   * <p><!-- END_PUBLIC_COM_HTML -->
   */
  public abstract boolean isAdditiveEffect();

  /**
   * Returns the corresponding topic with this entry if the latter was
   * found.
   */
  public Topic getTopic() {
    checkInit(8388608);
    return topic;
  }

  /**
   * Returns the corresponding topic reference with this entry if the latter
   * was found.
   */
  public Reference getReference() {
    checkInit(65536);
    // null when no interaction was found.
    return reference;
  }

  /**
   * Returns <CODE>true</CODE> if this interaction represents an interaction
   * in which an interaction couldn't be found; <CODE>false</CODE> otherwise.
   */
  public boolean isNoResult()
  {
    checkInit(65536);
    // A missing reference is what marks a "no interaction" result.
    return reference == null;
  }

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the name of the UI image that should be used for this interaction
   * result item.
   * <p><!-- END_PUBLIC_COM_HTML -->
   */
  public String getImage()
  {
    // A no-result entry never asks for its severity; every other entry's image is chosen by
    // severity.
    return isNoResult()
      ? getInteractionMap().getNoInteractionsImage()
      : getInteractionMap().getImage(getSeverity());
  }

  /**
   * <p><!-- BEGIN_PUBLIC_COM_HTML -->
   * Returns the interaction map.
   * <p><!-- END_PUBLIC_COM_HTML -->
   */
  public abstract InteractionMap getInteractionMap();
}
