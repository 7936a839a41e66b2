package com.belrilor.mdp.art;

import com.belrilor.mdp.impl.ArraysImpl;
import com.belrilor.mdp.impl.ComparatorImpl;
import com.belrilor.mdp.impl.IntVectorImpl;

import java.util.Vector;

/**
 * The FormularyStrengthCode class represents the formulary content of a given drug strength:
 * the strength text, its formulary status and the attached notes, together with their
 * offsets in the parsed section. It can render itself as HTML.
 *
 */
public class FormularyStrengthCode {

  /**
   * Indexed by status; the last entry is the fallback text for status 99 and for codes past the
   * end.
   */
  public static String[] statusStrings =
      new String[] {"", "Preferred", "Covered", "Approved", "Tier 3",
      "Prior Authorization", "Non Formulary", "Not Reimbursed", "Tier 4",
      "Tier 5",
      "Tier 6", "Tier 7", "Tier 8", "Tier 9", "Preferred / PDL",
      "Covered / Non-PDL",
      "Non-Preferred / PDL", "Non-Preferred / Non-PDL", "Unknown"};

	/**
	 * Indexed by unlistedStatus, used only when status is 0; the empty strings are positions with
	 * no text.
	 */
	public static String [] unlistDrugStatus =new String [] {"", "Covered", "Not Reimbursed",
	"Prior Authorization Required", "Differential Copay","Covered, but varies by plan/group","",
	"Tier 2", "Tier 3", "Unknown",
	"Tier 4", "Tier 5", "Tier 6", "Tier 7", "Tier 8",
	"Tier 9", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
	"Covered / Non-PDL", "Non-Preferred / Non-PDL"};

    /**
     * Status 0 is ranked as this value when sorting, so unlisted items share a place with status
     * 99.
     */
    public static int notListedValue = 99;
    public static String notListedImageName = "NL";

  private String strength = null;
  private int status = 0;
  private Vector notes = new Vector();

  public int strengthOffset = 0;
  /** The offsets of the notes*/
  public IntVectorImpl noteOffsets = new IntVectorImpl();
  private int unlistedStatus = 0;

  /**
   * Sets the strength of the formulary content item
   *
   * @param strength the strength to set or null for 'Details'
   */
  public void setStrength(String strength) {
    this.strength = strength;
  }

  /**
   * Return the strength of the formulary content item
   *
   * @return the strength of this content item or null for 'Details'
   */
  public String getStrength() {
    return strength;
  }

   /**
   * Sets the strength's offset of the formulary content item
   *
   * @param ofs the offset of strength
   */
  public void setStrengthOffset(int ofs) {
    strengthOffset = ofs;
  }

  /**
   * Return the strength's offset in the formulary content item
   *
   * @return the strength offset
   */
  public int getStrengthOffset() {
    return strengthOffset;
  }


  /**
   * Sets the status of the formulary content item
   * @param st the status of the conent item
   */
  public void setStatus(int st) {
    status = st;
  }

  /**
   * Returns the status of the formulary content item.
   *
   * @return the status of the formulary content item.
   */
  public int getStatus() {
    return status;
  }

  /**
   * Sets the unlisted status of the formulary content item
   * @param sts the status of the conent item
   */
  public void setUnlistedStatus(int sts) {
    unlistedStatus = sts;
  }

  /**
   * Returns the unlisted status of the formulary content item.
   *
   * @return the unlisted status of the formulary content item.
   */
  public int getUnlistedStatus() {
    return unlistedStatus;
  }

  /**
   * Adds a note to the formulary content item.
   *
   * @param note the note to add.
   */
  public void addNotes(String note) {
    if(notes != null)
      notes.addElement(note == null? null : new String(note));
  }

  /**
   * Returns the notes attached to the formulary content item.
   *
   * @return the notes attached to the formulary content item.
   */
  public Vector getNotes() {
    return notes;
  }

 /**
 * Adds a note offset to the note offsets of the formulary content item.
 *
 * @param offset the note offset to add.
 */
  public void addNoteOffset(int offset) {
    if(noteOffsets != null)
      noteOffsets.addElement(offset);
  }

 /**
   * Returns the notes' offset attached to the formulary content item.
   *
   * @return the notes' offset attached to the formulary content item.
   */
  public IntVectorImpl getNoteOffsets() {
    return noteOffsets;
  }

 /**
   * Replace the data from the offset of the formulary content item with the input text.
   * If the offset is the strength's offset the strength is replaced; otherwise the text
   * is added as a note and the matching note offset is removed.
   */
  public void replace(int offset, String text) {
    // strength
    if(strengthOffset != offset) {
        int cnt = noteOffsets.size();
        for(int i=0; i<cnt; i++) {
           int ofs = noteOffsets.elementAt(i);
           if(ofs == offset) {
              if(text != null) {
                 addNotes(text);
              } else {
                 addNotes(null);
              }
              noteOffsets.removeElementAt(i);
              break;
           }
        }
    } else {
       // An empty text is stored as null, so getHTML leaves out the strength line.
       if(text != null && text.length() > 0) {
          setStrength(text);
       } else {
          setStrength(null);
       }
    }
  }

   public String getHTML() {

       String htmlRtnValue = "";
       String statusText = "";
       String insert = "&#160;";

       // formatting strength
       String strengthText = "";

       if(strength != null && strength.length() > 0) {
          strengthText = "<li>" + boldHTML(strength);

          // add note
         if(notes != null && notes.size() > 0) {
            strengthText += "<ul>";
            for(int i=0; i<notes.size(); i++) {
            String noteItem = (String) notes.elementAt(i);
              if(noteItem != null) {
                strengthText += liHTML(noteItem);
              }
            }
            strengthText += "</ul>";
         }
         strengthText += "</li>";
       }

       // The outer list is emitted even when there is no strength, giving an empty list.
       strengthText = "<ul>" + strengthText + "</ul>";

       // status
       String image = null;
       // Unlisted items use the fixed image name; an unlistedStatus past the table falls through
       // to the status checks below.
       if (status == 0 && this.unlistedStatus < FormularyStrengthCode.unlistDrugStatus.length) {
          image = notListedImageName;
          statusText = FormularyStrengthCode.unlistDrugStatus[this.unlistedStatus];
       } else {
          if (this.status == notListedValue) {
             image = Integer.toString(this.status);
             // Status 99 uses its own number for the image and the last table entry, the fallback
             // text, for its label.
             statusText = FormularyStrengthCode.statusStrings[statusStrings.length - 1];
          } else if (this.status < FormularyStrengthCode.statusStrings.length) {
             image = Integer.toString(this.status);
             statusText = FormularyStrengthCode.statusStrings[this.status];
          } else {
            // An unknown status still renders, with a null image name that becomes "null.png", and
            // the fallback label. A negative status throws ArrayIndexOutOfBoundsException.
            statusText = FormularyStrengthCode.statusStrings[statusStrings.length - 1];
          }
       }

       String h_ruler = "<hr>";

       htmlRtnValue = h_ruler + paraHTML(imageHTML(image)+ insert + fontHTML(boldHTML(statusText))) + strengthText;

       return htmlRtnValue;
   }

    /*
   * This function sorts the input vector by status, not listed items last
   */
    public static Vector sort(Vector vec) {
      // Sorts in place through an array and refills the same Vector, which is also returned.
      Object[] objects = new Object[vec.size()];
      vec.copyInto(objects);
      sort(objects);
      vec.removeAllElements();
      for (int i = 0; i < objects.length; i++)
          vec.addElement(objects[i]);
      return vec;
    }

    /*
   **	This function sorts input objects by status, not listed items last
   */
    private static void sort(Object[] objects)
    {
      ArraysImpl.sort(objects, new ComparatorImpl() {

          public int compare(Object o1, Object o2) {
		    int status1 = ((FormularyStrengthCode) o1).getStatus();
		    int status2 = ((FormularyStrengthCode) o2).getStatus();

		    // Status 0 sorts as 99, so unlisted items come after every lower status.
		    if (status1 == 0) {
                status1 = FormularyStrengthCode.notListedValue;
            }

		    if (status2 == 0) {
                status2 = FormularyStrengthCode.notListedValue;
            }

		    if (status1 < status2)
			     return -1;
		    else if (status1 == status2)
			      return 0;
		    else
			      return 1;
          }
      });
    }

   public static String imageHTML(String image) {
       String h_file = "../frm/";
       String h_img_ext = ".png";

       return "<img border=\"0\" src=\"" + h_file + image + h_img_ext + "\">";
   }

   public static String fontHTML(String contents) {
       return  "<font color=\"#000080\">" + contents + "</font>";
   }

   public static String boldHTML(String contents) {
       return  "<b>" + contents + "</b>";
   }

   public static String paraHTML(String contents) {
       return "<br>" + contents + "<br>";
   }

   public static String liHTML(String contents) {
       return "<li>" + contents + "</li>";
   }
}
