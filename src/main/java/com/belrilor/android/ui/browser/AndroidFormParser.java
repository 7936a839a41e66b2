/*
 * Turns a list of pipe-delimited variable definitions into a self-contained HTML calculator page.
 * generateHtml drives the work: it writes the form body first, calling parseVar for each
 * definition. parseVar appends input rows to one buffer and read-only result divs to a second, and
 * returns a Var recording whether the entry is an input, a result or neither. The head, with the
 * stylesheet, shared script and a generated __calculate__ function, is built only after the body,
 * because that script needs the collected Vars and the final precision. The finished page goes
 * through toUTF8, so characters above 127 become percent-encoded two-byte sequences.
 */
package com.belrilor.android.ui.browser;

import com.belrilor.mdp.ui.browser.FormParser;
import com.belrilor.mdp.util.EncodingConversions;
import com.belrilor.mdp.util.StringParser;

import java.util.Vector;
import java.util.regex.Pattern;

public class AndroidFormParser extends FormParser {
    /**
     * Kinds of Var, compared by equality and never combined as masks: RESULT marks a read-only
     * output div, SCALAR an input whose value the generated script reads, and IGNORE anything that
     * yields no script variable.
     */
    private static final int VARTYPE_RESULT = 1;
    private static final int VARTYPE_IGNORE = 2;
    private static final int VARTYPE_SCALAR = 4;

    /**
     * Written into the page as the initial __precision__ value and used to preselect the precision
     * popup; generateHtml overwrites it with 8 for an "EMBEDDED!" result, and that value stays for
     * later calls on the same instance.
     */
    private int precision;
    private boolean expandMultipleChoice;

    private static final String STYLESHEET = "/com/belrilor/mdp/ui/browser/belrilor.css";
    private static final String SCRIPTFILE = "/com/belrilor/mdp/ui/browser/script.js";
    /**
     * Cached stylesheet and script text, static so they are loaded once and shared by every
     * instance; null means not loaded yet.
     */
    private static String styleSheet;
    private static String commonScript;

    /**
     * Outcome of parsing one definition; generateHtml emits script lines keyed by name, which is
     * also the element id. It starts as IGNORE and parseVar may upgrade it.
     */
    private class Var {
        int type;
        String name;

        Var(String varName) {
            type = VARTYPE_IGNORE;
            name = varName;
        }
    }

    public AndroidFormParser(int precision, boolean expandMultipleChoice) {
    	super();
    	this.precision = precision;
    	this.expandMultipleChoice = expandMultipleChoice;
    }

    /**
     * Parses one definition of the form name|label|type|help|value|choices and appends its markup.
     * The label picks the layout: a leading "~" opens a full-width text row, "." continues the
     * open row, "-" opens a row spanning both columns, text wrapped in "---" makes a divider, and
     * anything else gives a right-aligned label cell. The first flag skips closing a previous row,
     * since the first entry has none. Read-only entries go to divResult instead of buffer.
     */
    private Var parseVar (String text, StringBuffer buffer, StringBuffer divResult, boolean first) {
        StringParser st = new StringParser(text, "|");
        String name = st.nextToken(); // tag name
        String label = st.nextToken(); // label
        String type = st.nextToken(); // var type (FLOAT, CHOICE, MCHOICE, READONLY)
        String help = st.nextToken(); // help text
        String value = st.nextToken();
        String choices = st.nextToken();

        // Set for a "-" label so a FLOAT input fills the wide two-column row with size 35 instead
        // of 5.
        boolean boolReadonlyDashes = false;
        name = name.trim();
        type = type.trim();
        // The label tests below run on the escaped text.
        label = escapeEntities(label);
        help = escapeEntities(help);
        value = escapeEntities(value);
        Var var = new Var(name);
        // A "~" label only writes heading text and leaves the Var as IGNORE, so no script variable
        // is generated for it.
        if (label.startsWith("~")) {
            if (!first) {
                buffer.append("</td></tr>\n");
            }
            buffer.append("<tr><td colspan=\"2\"><div class=\"wideLabel\">");
            buffer.append(label.substring(1));
            buffer.append("</div>");
        }
        else if ("READONLY".equalsIgnoreCase(type)) {
            // A read-only "." label is written literally into the row as a suffix span, and the
            // Var stays IGNORE.
            if (".".equals(label)) {
                buffer.append("<span class=\"CalcSuffix\">");
                buffer.append(label);
                buffer.append("</span>");
            }
            else if (label.startsWith("---") && label.endsWith("---")) {
                // read-only dividers produce no output
            }
            else {
                // Each result gets a div whose id is the variable name, which __calculate__ looks
                // up by that id. Label "Total" yields the line "Total" and then the div; label "-"
                // yields only the div.
                var.type = VARTYPE_RESULT;
                if (!"-".equals(label)) {
                    divResult.append(label);
                    divResult.append('\n');
                }
                divResult.append("<div id=\"");
                divResult.append(name);
                divResult.append("\" class=\"formOutput\"> </div>\n");
            }
        }
        else if (label.startsWith("---") && label.endsWith("---")) {
            // A divider on a non-read-only entry opens a row holding a rule and stays IGNORE.
            buffer.append("<tr><td colspan=\"2\"><hr class=\"CalcDivider\">");
        }
        else {
            // Every remaining entry becomes an input variable, even when its type is none of
            // FLOAT, CHOICE or MCHOICE and so no control is written.
            var.type = VARTYPE_SCALAR;
            // A "." label adds the control to the row already open; only as the first entry does
            // it open a row itself.
            if (".".equals(label)) {
                if (first) {
                    buffer.append("<tr><td colspan=\"2\">");
                }
            }
            else {
                if (!first) {
                    buffer.append("</td></tr>\n");
                }
                if ("-".equals(label)) {
                    buffer.append("<tr><td colspan=\"2\">");
                    boolReadonlyDashes = true;
                }
                else {
                  buffer.append("<tr><td align=\"right\" class=\"CalcLabel\">");
                  buffer.append(label);
                  buffer.append("</td>\n<td>");
                }
            }

            if ("FLOAT".equalsIgnoreCase(type)) {
                // The id and name both equal the variable name, which the generated script reads
                // back through obj.name; any change schedules __delayedCalculate__.
                buffer.append("<input type=\"text\" class=\"formInput\" onfocus=\"javascript: __showText__(this.value); return false;\" onchange=\"javascript: __delayedCalculate__();\" id=\"");
                buffer.append(name);
                buffer.append("\" name=\"");
                buffer.append(name);
                if (boolReadonlyDashes) {
                	buffer.append("\" size=\"35\"");
                }
                else {
                	buffer.append("\" size=\"5\"");
                }
                // An all-whitespace default is left out, so the field starts empty.
                if (value.trim().length() > 0) {
                    buffer.append(" value=\"");
                    buffer.append(value);
                    buffer.append('"');
                }
                buffer.append('>');
            }
            else if ("CHOICE".equalsIgnoreCase(type)) {
                StringBuffer optionsBuffer = new StringBuffer();
                // Options are written to a separate buffer first, because the return value
                // (whether any label has 20 or more characters) picks the select's CSS class,
                // which must precede the options.
                if (parseOptions(choices, value, optionsBuffer, true)) {
                    buffer.append("<select class=\"popupFullWidth\" onchange=\"javascript: __delayedCalculate__();\" id=\"");
                }
                else {
                    buffer.append("<select class=\"popup\" onchange=\"javascript: __delayedCalculate__();\" id=\"");
                }
                buffer.append(name);
                buffer.append("\" name=\"");
                buffer.append(name);
                buffer.append("\" size=\"1\">\n");
                buffer.append(optionsBuffer);
                buffer.append("</select>");
            }
            else if ("MCHOICE".equalsIgnoreCase(type)) {
                // Parse the checkboxes here
                multipleChoiceCheckboxes (name, choices, value, buffer);
            }
        }
        return var;
    }

    /**
     * Emits one option per colon-separated choice, each written as label[value] and split on the
     * bracket characters. defValue may hold several colon-separated defaults, and every option
     * whose value matches one is marked selected. If none matches and useEmptyEntry is set, an
     * empty selected option is inserted at the buffer position saved on entry, so it comes first.
     * Example: "Small[s]:Large[l]" with default "l" gives two options with Large selected; with
     * default "x" an empty selected option precedes them.
     */
    private boolean parseOptions(String choices, String defValue, StringBuffer buffer, boolean useEmptyEntry) {
        Vector defValues = StringParser.splitIntoVector(defValue, ":");

        boolean hasDefaultValue = false;
        boolean exceedsWidth = false;

        int insertionPoint = buffer.length();

        StringParser st = new StringParser(choices, ":");
        while (st.hasMoreTokens()) {
            StringParser cst = new StringParser(st.nextToken(), "[]");
            String label = cst.nextToken();
            String value = cst.nextToken();
            label = escapeEntities(label);
            value = escapeEntities(value);
            buffer.append("<option value=\"");
            buffer.append(value);
            buffer.append('"');
            // Both sides are escaped: the option value just above, and defValue already in
            // parseVar.
            if (defValues.contains(value)) {
                buffer.append(" selected");
                hasDefaultValue = true;
            }
            buffer.append('>');
            buffer.append(label);
            buffer.append("</option>\n");
            if (label.length() >= 20) {
                exceedsWidth = true;
            }
        }
        if (!hasDefaultValue && useEmptyEntry) {
            buffer.insert(insertionPoint, "<option value=\"\" selected></option>\n");
        }
        return exceedsWidth;
    }

    /**
     * Writes one checkbox per choice, using the same label[value] syntax and colon-separated
     * defaults as parseOptions. Every checkbox shares tagName as both name and id, and those
     * matching a default start checked.
     */
    private void multipleChoiceCheckboxes (String tagName, String choices, String defValue, StringBuffer buffer) {
      Vector defValues = StringParser.splitIntoVector(defValue, ":");

      StringParser st = new StringParser(choices, ":");
      while (st.hasMoreTokens()) {
          StringParser cst = new StringParser(st.nextToken(), "[]");
          String label = cst.nextToken();
          String value = cst.nextToken();
          label = escapeEntities(label);
          value = escapeEntities(value);
          buffer.append("<div class=\"MChoicepopupFullWidth\"><input type=\"checkbox\" value=\"");
          buffer.append(value);
          buffer.append('"');
          if (defValues.contains(value)) {
              buffer.append(" checked");
          }
          buffer.append(" name=\"");
          buffer.append(tagName);
          buffer.append("\" id=\"");
          buffer.append(tagName);
          buffer.append("\" onchange=\"javascript: __delayedCalculate__();\"> ");
          buffer.append(label);
          buffer.append("</div>\n");
      }
      buffer.append("</div>");
    }

    /**
     * Builds the page in two passes over one buffer: first the body with form, results and
     * comment, saved as a string, then the head, which is placed in front. Definitions are parsed
     * in order, and each one's index becomes its slot in the generated __vars__ array.
     */
    protected String generateHtml(Vector varDefs, String result, String script, String comment) {
        StringBuffer buffer = new StringBuffer();
        StringBuffer divResult = new StringBuffer();
        int i;
        Vector vars = new Vector();

        // The body tag and a notice for browsers without JavaScript are emitted only when a title
        // is set.
        if (getTitle() != null) {
            buffer.append("<body>\n");
            buffer.append("<noscript>\n");
            buffer.append("<font size=\"+1\" color=\"#C00000\">You <b>must</b> enable JavaScript in your browser \"Options->Browser Configuration\" for this calculator to work correctly.</font><p>&nbsp;\n");
            buffer.append("<hr>\n");
            buffer.append("</noscript>");
        }

        buffer.append("<a name=\"top\"></a>\n");
        buffer.append("<form action=\"#\" id=\"artform\" name=\"artform\" onsubmit=\"javascript: __delayedCalculate__();\">\n");
        buffer.append("<table class=\"content\" bgcolor=\"#ffffff\" cellpadding=\"0\" cellspacing=\"0\">\n<tr><td><table border=\"0\">\n");

        // Results are collected apart from the input rows, so every result div lands after the
        // input table whatever order the definitions come in.
        divResult.append("<div class=\"result\">\n<div id=\"divResultText\">\n");
        for (i = 0; i < varDefs.size(); i++) {
            // Only index zero passes first = true, so parseVar closes no row before the first.
            vars.addElement(parseVar((String) varDefs.elementAt(i), buffer, divResult, i == 0));
        }

        buffer.append("</td></tr>\n<tr><td></td><td align=\"left\"></td></tr>\n</table>\n</td></tr>\n</table>\n");

        // "EMBEDDED!" replaces the result caption and precision popup with a bare result div, and
        // sets precision to 8 before the script below writes __precision__.
        if ("EMBEDDED!".equals(result)) {
            divResult.append("<div id=\"div_txtResult\" class=\"formResult\"></div>\n");
            precision = 8;
        } else {
            divResult.append("<table border=\"0\">\n<tr><td>");
            divResult.append(result);
            divResult.append("<div id=\"div_txtResult\" class=\"formOutput\"></div>\n");
            divResult.append("<div align=\"right\"><b>Precision</b> <select class=\"popup\"  onchange=\"javascript: __changePrecision__(this.options[this.selectedIndex].value);\" id=\"precision\" name=\"precision\" size=\"1\">\n");
            // Offers precisions 0, 2, 4, 6 and 8, each labelled by a sample with that many zeros
            // after the point: i = 4 gives "[0.0000]" and i = 0 gives "[0]". The option equal to
            // the current precision is preselected.
            for (i = 0; i <= 8; i += 2) {
                divResult.append("<option value=\"");
                divResult.append(i);
                divResult.append('"');
                if (i == precision) {
                    divResult.append(" selected");
                }
                divResult.append(">[0");
                if (i > 0) {
                    divResult.append('.');
                    for (int j = 0; j < i; j++) {
                        divResult.append('0');
                    }
                }
                divResult.append("]</option>\n");
            }
            divResult.append("</select></div>\n");
            divResult.append("</td></tr>\n</table>\n");
        }
        divResult.append("</div>\n");
        divResult.append("</div>\n");

        buffer.append(divResult);

        buffer.append("</form>\n");

        if (comment != null) {
            buffer.append("<hr><div>\n");
            buffer.append(clean(comment));
            buffer.append("</div>\n");
        }

        buffer.append("</body>\n</html>\n");

        // The body is complete; the buffer is cleared and reused for the head, which is joined in
        // front of the body at the end.
        String body = buffer.toString();
        buffer.setLength(0);
        buffer.append("<html>\n");
        buffer.append("<head>\n<title>");
        if (getTitle() != null) {
            buffer.append(getTitle());
        }
        buffer.append("</title>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n");

        // The first generated page reads the resource, and later pages reuse the cached text.
        if (styleSheet == null) {
            styleSheet = getResource(STYLESHEET);
        }
        buffer.append(styleSheet);

        // scripts
        buffer.append("<script type=\"text/javascript\">\n");

        if (commonScript == null) {
            commonScript = getResource(SCRIPTFILE);
        }
        buffer.append(commonScript);

        buffer.append("var __oldInputValues__ = \"\";\n");
        buffer.append("var __precision__ = ");
        buffer.append(precision);
        buffer.append(";\n");

        // The generated __calculate__(obj) first stores each result element in __vars__ at its
        // definition index. The array is therefore sized to all definitions with only result slots
        // filled, and it is created only if at least one result exists.
        buffer.append("\nfunction __calculate__(obj) {\n");
        boolean resultVars = false;
        for (i = 0; i < vars.size(); i++) {
            Var var = (Var) vars.elementAt(i);
            if (var.type == VARTYPE_RESULT) {
                if (!resultVars) {
                    buffer.append("    __vars__ = new Array(");
                    buffer.append(vars.size());
                    buffer.append(");\n");
                    resultVars = true;
                }
                buffer.append("    __vars__[");
                buffer.append(i);
                buffer.append("] = document.getElementById(\"");
                buffer.append(var.name);
                buffer.append("\");\n");
            }
        }
        // Each input becomes a local script variable with its own name, read through
        // __getInputValue__ from the form field of the same name.
        for (i = 0; i < vars.size(); i++) {
            Var var = (Var) vars.elementAt(i);
            if (var.type == VARTYPE_SCALAR) {
                buffer.append("    var ");
                buffer.append(var.name);
                buffer.append(" = __getInputValue__(obj.");
                buffer.append(var.name);
                buffer.append(");\n");
            }
        }
        // Joins all input values with "|" separators; inputs a = 2 and b = 3 give "|2|3|". When
        // this equals the string from the previous call, __calculate__ returns false without
        // running the page script.
        buffer.append("__newInputValues__ = \"|\"");
        for (i = 0; i < vars.size(); i++) {
            Var var = (Var) vars.elementAt(i);
            if (var.type == VARTYPE_SCALAR) {
                buffer.append(" + ");
                buffer.append(var.name);
                buffer.append(" + \"|\"");
            }
        }
        buffer.append(";\nif (__oldInputValues__ == __newInputValues__) { return false; }\n");
        buffer.append("__oldInputValues__ = __newInputValues__;\n");
        // Removes everything from "//" to the end of each line of the supplied script before
        // inlining it into the function body.
        Pattern pattern = Pattern.compile("//.*$", Pattern.MULTILINE);
        buffer.append(pattern.matcher(script).replaceAll(""));
        buffer.append("\nreturn true;\n}\n");
        buffer.append("</script>");

        buffer.append("</head>\n");
        String html = buffer.toString() + body;

        html = toUTF8(html);

        return html;
    }

    protected byte[] generateWMLScript(String wmlData) throws Exception {
        
        return null;
    }

    /**
     * Percent-encodes each character above 127 as a two-byte sequence and escapes "%" as "%25",
     * keeping other ASCII characters as they are. Characters above 0xff first pass through
     * EncodingConversions.unicodeToISO8859.
     */
    private String toUTF8(String in) {
        StringBuffer sb = new StringBuffer();
        int n = in.length();
        for (int i = 0; i < n; i++) {
            char c = in.charAt(i);
            
            if (c > 0xff) {
                char buffer[] = new char[1];
                buffer[0] = c;
                buffer = EncodingConversions.unicodeToISO8859(buffer);
                c = buffer[0];
            }

            // we encode everything outside of 0-127 with the UTF-8 two byte sequence
            if (c > 0x7f) {
                sb.append('%');
                // Only the low eight bits of c are used, so the lead byte is 0xc2 or 0xc3.
                // Example: 'é' (0xE9) gives (0xE9 >> 6) & 3 = 3, hence "%c3", then 0x80 | 0x29
                // gives "%a9"; toHexString writes lowercase digits.
                sb.append(Integer.toHexString(0xc0 | ((c >> 6) & 0x3)));
                sb.append('%');
                sb.append(Integer.toHexString(0x80 | (c & 0x3f)));
            } else if (c == '%') {
                sb.append("%25");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
