/*
 * Builds HTML pages describing drug interactions from InteractionEntry, InteractingDrugEntry and
 * InteractionMap data. getResultPage renders one interaction as a header naming both drugs
 * followed by a body chosen from the map's settings and the entry's flags.
 * interactionShowSectionInfo and getInfo read raw monograph section bytes from a Topic and turn
 * them into chars with EncodingConversions.iso8859ToUnicode, which maps bytes 0x80 to 0x9f through
 * its lookup table. getInfo renders either one block per reference or one block per interaction
 * entry, depending on whether the map gives an interacting-monograph section. The methods keep no
 * state between calls.
 */
package com.belrilor.mdp.util;

import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.InteractingDrugEntry;
import com.belrilor.mdp.art.InteractionEntry;
import com.belrilor.mdp.art.InteractionMap;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Topic;

public class MapInteractionUtility {

  /**
   * The result is sbHeader followed by sbShort. sbShort's body comes from the first case that
   * matches: additive effect, no result, fixed text, or the per-field summary. sbLong gathers the
   * long field descriptions, which only the summary case uses.
   */
  public String getResultPage(InteractionEntry ixEntry, InteractionMap ixMap, int displayWidth) {

    StringBuffer sbHeader = new StringBuffer();
    StringBuffer sbShort = new StringBuffer();
    StringBuffer sbLong = new StringBuffer();
    String fixedText;

    // render custom monograph text / icons
    if (ixMap.hasImages()) {
      // With images, the image and the drug names sit in a two-cell table whose right cell is
      // given displayWidth through its fixed attribute.
      sbHeader.append("<table><tr><td>");
      // add image
      sbHeader.append(ixEntry.getImage());
      sbHeader.append("</td><td fixed=\"");
      sbHeader.append(displayWidth);
      sbHeader.append("\">");
    }
    sbHeader.append("<p><b><font color=\"#008F00\">");
    sbHeader.append(ixEntry.getSourceName());
    sbHeader.append("</font><br>&nbsp;&nbsp;&amp;<br><font color=\"#00008F\">");
    sbHeader.append(ixEntry.getDestinationName());
    sbHeader.append("</font></b>");
    sbHeader.append("</p>");
    if (ixMap.hasImages()) {
      sbHeader.append("</td></tr></table>");
    }
    sbHeader.append("<p><hr><br></p>");
    // A non-negative ordinal takes the body from that monograph section of the entry's reference;
    // a negative one takes the map's long interactions text.
    int sectionOrd = ixMap.getInteractingMonographSectionOrdinal();
    if (sectionOrd >= 0) {
      fixedText = interactionShowSectionInfo(ixEntry, sectionOrd);
    } else {
      fixedText = ixMap.getInteractionsLong();
    }
    // The additive-effect flag is tested first, so it wins over the no-result flag when both are
    // set.
    if (ixEntry.isAdditiveEffect()) {
      sbShort.append("<p><b><font color=\"#BF0000\">");
      sbShort.append(ixMap.getAdditiveEffectsTitle());
      sbShort.append("</font></b><hr></p>");
      sbShort.append("<p><br></p><p>");
      sbShort.append(ixMap.getAdditiveEffectsLong());
      sbShort.append("</p>");
    } else if (ixEntry.isNoResult()) {
      sbShort.append("<p><b><font color=\"#8F0000\">");
      sbShort.append(ixMap.getNoInteractionsTitle());
      sbShort.append("</font></b><hr></p>");
      sbShort.append("<p><br></p><p>");
      sbShort.append(ixMap.getNoInteractionsLong());
      sbShort.append("</p>");
    } else if (fixedText != null) {
      sbShort.append(fixedText);
    } else { // hasInteraction.
      sbShort.append("<p><b>");
      String sep = "";
      boolean bSig = ixMap.hasSignificance();
      boolean bSev = ixMap.hasSeverity();
      boolean bOnset = ixMap.hasOnset();
      boolean bDoc = ixMap.hasDocumentation();
      // True when more than one of the four fields is enabled. Significance and onset on gives 2 >
      // 1, so true; severity alone gives 1, so false.
      boolean bShortVersion =
        ((bSig ? 1 : 0) + (bSev ? 1 : 0) + (bOnset ? 1 : 0) + (bDoc ? 1 : 0)) > 1;
      String sigLabel = ixMap.getSignificanceLabel();
      String sevLabel = ixMap.getSeverityLabel();
      String onsetLabel = ixMap.getOnsetLabel();
      String docLabel = ixMap.getDocumentationLabel();
      // Each enabled field adds "label: value" to the bold summary line, joined by sep, and a
      // heading plus its long text to sbLong when the entry has long text. The fields come in the
      // order significance, onset, severity, documentation, and an empty label drops the label
      // prefix.
      if (bSig) {
        if (sigLabel.length() > 0) {
          sbShort.append(sigLabel);
          sbShort.append(": ");
        }
        sbShort.append(ixEntry.getSignificanceValue());
        sep = ", ";
        String txt = ixEntry.getSignificanceLong();
        if (txt != null) {
          sbLong.append("<p><b>");
          if (sigLabel.length() > 0) {
            sbLong.append(sigLabel);
            sbLong.append(" - ");
          }
          sbLong.append(ixEntry.getSignificanceValue());
          sbLong.append(":</b></p>");
          sbLong.append("<p>");
          sbLong.append(txt);
          sbLong.append("</p>");
        }
        // The spacer paragraph is added even when the entry has no long text for this field.
        sbLong.append("<p><br></p>");
      }
      if (bOnset) {
        sbShort.append(sep);
        if (onsetLabel.length() > 0) {
          sbShort.append(onsetLabel);
          sbShort.append(": ");
        }
        sbShort.append(ixEntry.getOnsetValue());
        sep = ", ";
        String txt = ixEntry.getOnsetLong();
        if (txt != null) {
          sbLong.append("<p><b>");
          if (onsetLabel.length() > 0) {
            sbLong.append(onsetLabel);
            sbLong.append(" - ");
          }
          sbLong.append(ixEntry.getOnsetValue());
          sbLong.append(":</b></p>");
          sbLong.append("<p>");
          sbLong.append(txt);
          sbLong.append("</p>");
        }
        sbLong.append("<p><br></p>");
      }
      if (bSev) {
        sbShort.append(sep);
        if (sevLabel.length() > 0) {
          sbShort.append(sevLabel);
          sbShort.append(": ");
        }
        sbShort.append(ixEntry.getSeverityValue());
        sep = ", ";
        String txt = ixEntry.getSeverityLong();
        if (txt != null) {
          sbLong.append("<p><b>");
          if (sevLabel.length() > 0) {
            sbLong.append(sevLabel);
            sbLong.append(" - ");
          }
          sbLong.append(ixEntry.getSeverityValue());
          sbLong.append("</b></p>");
          sbLong.append("<p>");
          sbLong.append(txt);
          sbLong.append("</p>");
        }
        sbLong.append("<p><br></p>");
      }
      // Documentation is the last field, so sep is not updated and no spacer follows it.
      if (bDoc) {
        sbShort.append(sep);
        if (docLabel.length() > 0) {
          sbShort.append(docLabel);
          sbShort.append(": ");
        }
        sbShort.append(ixEntry.getDocumentationValue());
        String txt = ixEntry.getDocumentationLong();
        if (txt != null) {
          sbLong.append("<p><b>");
          if (docLabel.length() > 0) {
            sbLong.append(docLabel);
            sbLong.append(" - ");
          }
          sbLong.append(ixEntry.getDocumentationValue());
          sbLong.append("</b></p>");
          sbLong.append("<p>");
          sbLong.append(txt);
          sbLong.append("</p>");
        }
      }
      // In this branch the summary line is followed by the topic's section text, after a rule when
      // the map has a summary. sbLong is not used here.
      if (ixMap.showInteractionMonograph()) {
        if (ixMap.hasSummary()) {
          sbShort.append("<p><hr></p><p><br></p>");
        }
        sectionOrd = ixMap.getMonographSectionOrdinal();
        Topic drugInfo = ixEntry.getTopic();
        // A missing topic or section adds no text, as in interactionShowSectionInfo.
        byte[] txt = drugInfo != null ? drugInfo.getSection(sectionOrd) : null;
        if (txt != null) {
          sbShort.append(EncodingConversions.iso8859ToUnicode(txt, 0, txt.length));
        }
      } else {
        sbShort.append("</b></p>");
        sbShort.append("<p><br></p>");
        // sbLong is never null, so the test depends only on bShortVersion. With one field or none
        // enabled, the summary line is dropped and only the long text remains. For example, with
        // severity alone the body is the severity block and its spacer.
        if (!bShortVersion && sbLong != null) {
          sbShort = new StringBuffer();
        }
        sbShort.append(sbLong.toString());
      }
    }
    // then the body
    return sbHeader.append(sbShort.toString()).toString();
  }

  /**
   * Returns the given section of the reference's topic as chars. A missing topic or section gives
   * an empty string.
   */
  public String interactionShowSectionInfo(InteractionEntry ixEntry, int sectionNum) {
    StringBuffer pagetext = new StringBuffer();
    Reference ref = ixEntry.getReference();
    Topic topic = ref.getTopic();
    byte[] buf = null;
    if (topic != null) {
      buf = topic.getSection(sectionNum);
      if (buf != null) {
        pagetext.append(EncodingConversions.iso8859ToUnicode(buf, 0, buf.length));
      }
    }
    return pagetext.toString();
  }

  /**
   * Renders every interaction between the indexed drug and one interacting drug. If any of the
   * three arguments is null, a fixed error page is returned instead.
   */
  public String getInfo(InteractingDrugEntry ixEntry, IndexEntry index, InteractionMap ixMap) {

    String pagetext;
    if ((ixEntry != null) && (index != null) && (ixMap != null)) {
      StringBuffer sb = new StringBuffer();
      InteractionEntry[] es = ixEntry.getInteractionEntries();
      //Has Interactions.
      int infoGroup = ixMap.getInteractingMonographSectionOrdinal();
      // A non-negative ordinal gives one block per reference, each showing that section of the
      // reference's topic. A negative one gives one block per interaction entry with its short
      // field texts.
      if (infoGroup >= 0) {
        //Show Interaction info group
        Reference[] toc = ixEntry.getReferences();
        if (toc != null) {
          // The link bar appears only with two or more references. Each link points to the anchor
          // "a" plus the reference's index set in the loop below, so the second reference is
          // "#a1".
          if (toc.length > 1) {
            sb.append("<p><b>");
            for (int i = 0; i < toc.length; i++) {
              sb.append("<a href=\"#a");
              sb.append(Integer.toString(i));
              sb.append("\">");
              sb.append(toc[i].getDisplayName().trim());
              sb.append("</a>");
              sb.append("&nbsp;&nbsp;&nbsp;");
            }
            sb.append("</b>");
            sb.append("<hr></p><p><br></p>");
          }

          for (int i = 0; i < toc.length; i++) {
            Reference ref = toc[i];
            // A rule separates consecutive blocks; none comes before the first.
            if (i > 0) {
              sb.append("<hr>");
            }
            sb.append("<p><a name=\"a");
            sb.append(Integer.toString(i));
            sb.append("\"></a>");
            sb.append("<b><font color=#008F00>");
            sb.append(index.getDisplayName());
            sb.append("</font><br>&nbsp;&nbsp;&amp;<br><font color=#00008F>");
            sb.append(ixEntry.getDisplayName());
            sb.append("</font></b>");
            sb.append("<hr></p><p><br></p>");
            Topic tc = ref.getTopic();
            if (tc != null) {
              byte[] ba = tc.getSection(infoGroup);
              if (ba != null) {
                sb.append(EncodingConversions.iso8859ToUnicode(ba, 0, ba.length));
              }
            }
          }
        }
      } else {
        //Show Interaction Map - multiple interactions for this item,
        for (int i = 0; i < es.length; i++) {
          // Each entry gets the same drug-name heading. Then, for each field the map enables, it
          // shows the value and any short text, in the order significance, onset, severity,
          // documentation.
          InteractionEntry e = es[i];
          if (i > 0) {
            sb.append("<hr>");
          }
          sb.append("<p>");
          sb.append("<b><font color=#008F00>");
          sb.append(index.getDisplayName());
          sb.append("</font><br>&nbsp;&nbsp;&amp;<br><font color=#00008F>");
          sb.append(ixEntry.getDisplayName());
          sb.append("</font></b>");
          sb.append("<hr></p><p><br></p>");

          // An empty label drops the "label: " prefix and shows only the value.
          String sigLabel = ixMap.getSignificanceLabel();
          String sevLabel = ixMap.getSeverityLabel();
          String onsetLabel = ixMap.getOnsetLabel();
          String docLabel = ixMap.getDocumentationLabel();
          if (ixMap.hasSignificance()) {
            sb.append("<p>");
            if (sigLabel.length() > 0) {
              sb.append(sigLabel);
              sb.append(": ");
            }
            sb.append(e.getSignificanceValue());
            sb.append("</p>");
            String txt = e.getSignificanceShort();
            if (txt != null) {
              sb.append("<p>");
              sb.append(txt);
              sb.append("</p>");
            }
            sb.append("<p><br></p>");
          }
          if (ixMap.hasOnset()) {
            sb.append("<p>");
            if (onsetLabel.length() > 0) {
              sb.append(onsetLabel);
              sb.append(": ");
            }
            sb.append(e.getOnsetValue());
            sb.append("</p>");
            String txt = e.getOnsetShort();
            if (txt != null) {
              sb.append("<p>");
              sb.append(txt);
              sb.append("</p>");
            }
            sb.append("<p><br></p>");
          }
          if (ixMap.hasSeverity()) {
            sb.append("<p>");
            if (sevLabel.length() > 0) {
              sb.append(sevLabel);
              sb.append(": ");
            }
            sb.append(e.getSeverityValue());
            sb.append("</p>");
            String txt = e.getSeverityShort();
            if (txt != null) {
              sb.append("<p>");
              sb.append(txt);
              sb.append("</p>");
            }
            sb.append("<p><br></p>");
          }
          if (ixMap.hasDocumentation()) {
            sb.append("<p>");
            if (docLabel.length() > 0) {
              sb.append(docLabel);
              sb.append(": ");
            }
            sb.append(e.getDocumentationValue());
            sb.append("</p>");
            String txt = e.getDocumentationShort();
            if (txt != null) {
              sb.append("<p>");
              sb.append(txt);
              sb.append("</p>");
            }
          }
        }
      }
      // If toc is null in the section case, the page is an empty string.
      pagetext = sb.toString();
    } else {
      StringBuffer sb = new StringBuffer();
      // This page is returned only when an argument is null; the other branches return fragments
      // with no html or body tags.
      sb.append("<html><body><h2>This content cannot be rendered.");
      sb.append("</h2></body></html>");
      pagetext = sb.toString();
    }
    return pagetext;
  }
}
