/*
 * Base class for a title's formulary data, holding the parent title plus plan tables that
 * subclasses fill through syncFormularyPlans: plans maps plan name to plan file name and planNames
 * keeps the plan order. Reads of the plan list call checkInit(67108864) first, before planNames is
 * used. getTopicContent takes the "Formulary" section of a referenced topic and sends it to one of
 * two abstract formatters, depending on which code attributes the topic carries. isPlanInstalled
 * matches plan ids derived from file names, and installFormularyPlan combines it with a version
 * comparison.
 */
package com.belrilor.mdp.art;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Formulary:
 * <p>
 * A Formulary represents the content and utility classes relating to a formulary, e.g. this abstract class
 * <p>
 * encapsulates some utility and defines abstracts methods.
 *
 */
public abstract class Formulary extends Data  {
  public static final String FORMULARY_TOPIC = "formulary";
  public static final String FORMULARY_SELECTED_PLAN = "/Formulary/SelectedPlan";
  /**
   * Topic attribute names read in getTopicContent; their values go to the abstract formatters as
   * the branches and strengths arguments.
   */
  public static final String FORMULARY_BRAND_CODES = "brand_code";
  public static final String FORMULARY_STRENGTH_CODES = "multum_code";

  public static final String FORMULARY_SELECTPLAN_IMAGE = "selectplan.png";
  public static final String FORMULARY_CHANGEPLAN_IMAGE = "changeplan.png";

  // The title this content belongs to.
  protected Title title;

  // Plan file names keyed by plan name.
  protected Hashtable plans;

  // for ordering
  protected Vector planNames;

  /**
   * Creates a new Formulary with the given Title as a parent.
   * @param title the parent title to this object
   */
  public Formulary(Title title) {
    this.title = title;

    plans = new Hashtable();

    planNames = new Vector();
  }

  public abstract void syncFormularyPlans(Vector dpv);
  public abstract boolean isPlanExistByName(String planName);
  protected abstract byte[] getFormularyContentForSelectedPlan(byte [] topicContent, String planName, String branches);
  protected abstract byte[] getFormularyContentForSelectedBrands(byte [] topicContent, String planName, String branches, String strengths);

  public boolean isPlanAvailable() {
     checkInit(67108864);
     return(planNames.size() > 0);
  }

  public Vector getPlans() {
    checkInit(67108864);
    return planNames;
  }

  /**
   * The image name is joined to the ../frm/ path, so callers pass a file such as
   * FORMULARY_SELECTPLAN_IMAGE or FORMULARY_CHANGEPLAN_IMAGE.
   */
  public  String getPlanButton(String buttonImage) {
      String html = "<p><a href=\"artinart:PLAN%LIST:url=null\"><img alt=\"plan\" border=\"0\" src=\"../frm/"
					+ buttonImage + "\"></a></p>";
      return html;
  }

  public byte [] getHelpContent() {
     String helpContent = "<p>Formulary coverage information for drugs is shown according to selected " +
                          "health plans. Currently there are no plans downloaded to this device. " +
                          "Formulary plan data and use in RxDrugs is provided free of charge by Medibook. " +
                          "Plan information is updated on a monthly basis.</p>" +
                          "<p>&#160;</p>" +
                          "<p>To select plans to be download, go to <a href=\"http://www.medibook.example\">www.medibook.example</a>, " +
                          "login to the My Account page, and choose Formulary Plan Selection.  Once " +
                          "downloaded, your collection of plans remains on the device until you make " +
                          "a change in your preferred collection.</p>" +
                          "<p>&#160;</p>" +
                          "<p>To download or refresh your collection of plan data, use Update Resources in " +
                          "the Updates section of the Medibook app.</p>";

      return helpContent.getBytes();
  }

  public byte [] getTopicContent(String selectedPlan, Reference formularyTopicRef) {

      // only format the formulary topic
      byte [] rtnValue = null;
      byte [] topicContent = null;

      if(formularyTopicRef != null) {
         com.belrilor.mdp.art.Topic formularyTopic = formularyTopicRef.getTopic();

         if(formularyTopic != null) {
             String brandCodes = null;
             String strengthCodes = null;

             // Codes are read only for formulary topics, so for any other topic both stay null and
             // the section is returned as it is.
             if(formularyTopic.isFormularyTopic()) {
                brandCodes = formularyTopic.getAttribute(FORMULARY_BRAND_CODES);
                strengthCodes = formularyTopic.getAttribute(FORMULARY_STRENGTH_CODES);
             }

             formularyTopicRef.getOrdinal();

             topicContent = formularyTopic.getSection("Formulary");

             // Both codes present selects the brand-and-strength formatter, brand codes alone
             // select the plan formatter, and no brand codes leaves the section unformatted;
             // strength codes without brand codes are ignored.
             if(brandCodes != null) {
                // we need to parse the plan and build up the table
                if(strengthCodes != null) {
                   rtnValue = getFormularyContentForSelectedBrands(topicContent, selectedPlan,
                                                             brandCodes, strengthCodes);
                } else {
                   rtnValue = getFormularyContentForSelectedPlan(topicContent, selectedPlan, brandCodes);
                }

                // A null result from either formatter falls back to the unformatted section.
                if (rtnValue == null) {
                   // original content
                   rtnValue = topicContent;
                }

             } else {
                // original content
                rtnValue = topicContent;
             }
         }
     }
     // Null when the reference is null or has no topic.
     return rtnValue;
  }

  /*
   * @return true if formulary plan is installed on the device
   */
  public boolean isPlanInstalled(String planName) {
    boolean planExist = false;

    // Keeps the text after the last '/' and drops the last four characters, so "plans/abc123.pln"
    // gives "abc123"; with no '/', lastIndexOf gives -1 and the cut starts at 0.
    String planId = planName.substring(planName.lastIndexOf('/')+1, planName.length()-4);

    if(isPlanAvailable()) {
       for(int i=0; i<planNames.size(); i++) {
            String l_planName = (String)planNames.elementAt(i);
            String l_planFile = (String)plans.get(l_planName);
            // Each stored plan file name must contain ".pln"; the id is the text before its first
            // occurrence.
            String l_planId = l_planFile.substring(0, l_planFile.indexOf(".pln"));
            if(l_planId.equals(planId)) {
               planExist = true;
               break;
            }
        }
    }

    return planExist;
  }

  public boolean installFormularyPlan(String planName, Version version) {
      Version orgVersion = new Version(title.getVersion());
      boolean rtnValue = false;

      // Install is wanted when the offered version is newer than the title's version or the plan
      // id is not yet installed; an older or equal version of an installed plan gives false.
      if(version.greaterThan(orgVersion) || (!isPlanInstalled(planName))) {
         rtnValue = true;
      }
      return rtnValue;
  }

  public int getNumberOfPlans() {
      // Reads planNames without checkInit, so it reports only what is already loaded.
      return planNames != null ? planNames.size() : 0;
  }
}
