/*
 * Builds a calculator form from the topic's variable definitions and runs the topic's script on
 * it. setFormLayoutManager clears earlier state and parses each definition string into rows of
 * label, line, heading, field, read-only and choice elements. Each row is registered with the
 * layout manager, and the input and result elements are collected in creation order in
 * calculationElements. Calculate turns that list into a call of the script's main function,
 * executes the topic's compiled script, and writes the returned string back into elements picked
 * by their index in the same list. The layout manager must be set before Calculate or getExtents
 * is used.
 */
package com.belrilor.mdp.ui.browser.formbrowser;

import com.belrilor.mdp.ui.browser.BrowserRect;
import com.belrilor.mdp.ui.browser.FormParser;
import com.belrilor.mdp.util.StringParser;
import com.belrilor.mdp.wml.ScriptGlobals;
import com.belrilor.mdp.wml.ScriptSlot;

import java.util.Vector;

public abstract class AbstractForm implements FormElementFactory {

	private static final String MAIN_FUNCTION = "M#main";
	private static final String RESULT_ELEMENT_SEPERATOR = ":";
	private static final String RESULT_SEPERATOR = "|";
	/**
	 * Every row created, in display order; replaced by a fresh vector on each setFormLayoutManager
	 * call.
	 */
	private Vector rows = new Vector();
	/**
	 * An element's position here is both its argument position in the script call and the index
	 * used by "index:text" results; line and heading elements are included, so they take an index
	 * too.
	 */
	private Vector calculationElements = new Vector();
	private FormParser topicInfo;
	private FormLayoutManager formLayoutManager;

	public AbstractForm(FormParser topic) {
		this.topicInfo = topic;
		// Stays null until setFormLayoutManager; createFormRow, Calculate and getExtents all use
		// it, so the form is only built from that call on.
		formLayoutManager = null;
		rows = new Vector();
		calculationElements = new Vector();
	}

	/**
	 * Adds an empty row to both the layout manager and rows, so the two keep the same order; needs
	 * a non-null layout manager.
	 */
	private FormRow createFormRow() {
		FormRow formRow = new FormRow();
		formLayoutManager.addRow(formRow);
		rows.addElement(formRow);
		return formRow;
	}

	public Vector getFormRows() {
		return rows;
	}

	/**
	 * Discards any earlier build and rebuilds the whole form for the new manager, so calling it
	 * twice does not duplicate rows.
	 */
	public void setFormLayoutManager(FormLayoutManager layoutManager) {
		rows = new Vector();
		calculationElements = new Vector();
		formLayoutManager = layoutManager;
		topicInfo.getVarDefinition();
		parseVarDefinition(topicInfo.getVarDefinition());
	}

	/**
	 * Splits "text[value]:text[value]" on ":", e.g. "Yes[1]" gives text "Yes" and value "1". Each
	 * entry must hold "[" before "]", else substring throws and parseVarDefinition's catch ends
	 * the whole parse.
	 */
	private ChoiceItem[] parseChoiceOptions(String options) {
		Vector vItems = new Vector();
		StringParser st = new StringParser(options, ":");
		while (st.hasMoreTokens()) {
			String tok = st.nextToken();
			int pos = tok.indexOf("[");
			int pos2 = tok.indexOf("]");
			String text = tok.substring(0, pos);
			String value = tok.substring(pos + 1, pos2);
			vItems.addElement(new ChoiceItem(text, value));
		}
		ChoiceItem[] items = new ChoiceItem[vItems.size()];
		int n = vItems.size();
		for (int i = 0; i < n; i++)
			items[i] = (ChoiceItem) vItems.elementAt(i);
		return items;
	}

	/**
	 * Each definition adds at most one label or decoration and at most one input element. The
	 * label token picks the row: "---" draws a full-width line and no field, "-" starts a row with
	 * no label and a full-width field, "." puts the field in the current row, "~text" draws a
	 * full-width heading and no field, and any other text starts a row with a label. Any exception
	 * stops parsing and is only printed, keeping the rows built so far.
	 */
	private void parseVarDefinition(String[] varDefs) {
		try {
			FormRow formRow = null;
			if (varDefs != null) {
				for (int i = 0; i < varDefs.length; i++) {
					String varDef = varDefs[i];
					String name = null;
					String label = null;
					String type = null;
					String explanation = null;
					String defaultValue = null;
					String choicesStr = null;
					boolean readFieldDefinition = true;
					boolean needsFullScreenWidth = false;
					// fields: name|label|type|explanation|default|choices
					StringParser st = new StringParser(varDef, "|");
					System.out.println("varDef is::" + varDef);
					// Tokens fill the six fields in order; tokens after the sixth are ignored and
					// missing ones stay null.
					while (st.hasMoreTokens()) {
						String tok = st.nextToken();
						if (name == null) {
							name = tok;
							continue;
						}
						if (label == null) {
							label = tok;
							continue;
						}
						if (type == null) {
							type = tok;
							continue;
						}
						if (explanation == null) {
							explanation = tok;
							continue;
						}
						if (defaultValue == null) {
							defaultValue = tok;
							continue;
						}
						if (choicesStr == null) {
							choicesStr = tok;
							continue;
						}
					}
					if (label != null) {
						label = label.trim();
					}
					// Label and type are required: if either is null, the equals calls below throw
					// and the outer catch ends the parse.
					if (label.equals("---")) {
						formRow = createFormRow();
						System.out.println("draw a line element");
						FormElement lineElement = createLineFormElement(name);
						formRow.add(lineElement);
						calculationElements.addElement(lineElement);
						lineElement.setFullScreenWidth();
						readFieldDefinition = false;
					} else if (label.equals("-")) {
						formRow = createFormRow();
						needsFullScreenWidth = true;
						if (type.equals("READONLY")) {
						}
					} else if (label.equals(".")) {
						// no label, the field goes into the current row
					} else {
						formRow = createFormRow();
						FormElement formLabel;
						if (label.startsWith("~")) {
							System.out.println("draw a Heading " + label.substring(1));
							formLabel = createHeadingFormElement(name, label.substring(1));
							formLabel.setFullScreenWidth();
							readFieldDefinition = false;
							calculationElements.addElement(formLabel);
						} else {
							System.out.println("before adding readonly calculationelement size is::" + calculationElements.size());
							System.out.println("darw a label" + label);
							formLabel = createLabelFormElement(name, label);
							// A READONLY definition's label is left-justified and flagged as a
							// result like its field; other labels are right-justified against
							// their input.
							if (type.equals("READONLY")) {
								formLabel.setJustification(FormElement.LEFT_JUSTIFIED);
								formLabel.setResultElement(true);
							} else {
								formLabel.setJustification(FormElement.RIGHT_JUSTIFIED);
							}
						}
						formRow.add(formLabel);
					}
					if (readFieldDefinition) {
						FormElement element = null;
						// Only these four types create an input element; any other type leaves
						// element null, so the definition adds at most its label.
						if (type.equals("FLOAT")) {
							System.out.println("draw a field ");
							element = createFieldFormElement(name);
							// An empty default is not passed to setDefault.
							if (defaultValue != null && !defaultValue.equals("")) {
								element.setDefault(defaultValue);
							}
						} else if (type.equals("READONLY")) {
							element = createReadOnlyFormElement(name);
							needsFullScreenWidth = true;
							element.setResultElement(true);
						} else if (type.equals("CHOICE")) {
							System.out.println("draw a choice" + choicesStr);
							ChoiceItem[] choices = parseChoiceOptions(choicesStr);
							ChoiceElement chElement = createChoiceFormElement(name, choices);
							System.out.println("set default choice as" + defaultValue + "done");
							// A default that matches no item leaves nothing selected; see
							// ChoiceElement.setDefault.
							chElement.setDefault(defaultValue);
							element = chElement;
						} else if (type.equals("MCHOICE")) {
							System.out.println("draw a multi choice");
							ChoiceItem[] choices = parseChoiceOptions(choicesStr);
							ChoiceElement chElement = createMultiChoiceFormElement(name, choices);
							chElement.setDefault(defaultValue);
							element = chElement;
						}
						if (element != null) {
							// A "." label on the first definition leaves formRow null, so a row is
							// made here.
							if (formRow == null) {
								formRow = createFormRow();
							}
							formRow.add(element);
							calculationElements.addElement(element);
							// Set by a "-" label or a READONLY type.
							if (needsFullScreenWidth) {
								element.setFullScreenWidth();
							}
							element.setExplaination(explanation);
						}
					}
				}
				// A stand-alone topic gets a final row of a line, a left-justified label with the
				// topic's result name, and a read-only element. Only that read-only element enters
				// calculationElements, as its last entry, which Calculate leaves out of the
				// arguments and parseResult fills when the script returns a single value.
				if (!topicInfo.isEmbedded()) {
					System.out.println("before adding readonly calculationelement size is::" + calculationElements.size());
					System.out.println("embedded");
					formRow = createFormRow();
					FormElement element = createLineFormElement("result");
					formRow.add(element);
					element.setFullScreenWidth();
					element = createLabelFormElement("result", topicInfo.getResultName());
					element.setFullScreenWidth();
					element.setJustification(FormElement.LEFT_JUSTIFIED);
					element.setResultElement(true);
					formRow.add(element);
					element = createReadOnlyFormElement("result");
					element.setFullScreenWidth();
					element.setResultElement(true);
					formRow.add(element);
					calculationElements.addElement(element);
				}
			}
			// Layout runs once after all rows exist; a layout failure is printed and the built
			// rows are kept.
			if (formLayoutManager != null && varDefs != null) {
				try {
					formLayoutManager.layout();
				} catch (Exception e) {
					System.out.println("exp in layout" + e);
				}
			}
		} catch (Exception e) {
			System.out.println("Exception is:::" + e);
		}
	}

	/**
	 * Without "|" the whole string becomes the text of the last calculation element. Otherwise
	 * each "|"-separated entry is "index:text", e.g. "0:12|3:ok" sets element 0 to "12" and
	 * element 3 to "ok"; entries without ":" are skipped. A non-numeric or out-of-range index
	 * throws out of Calculate.
	 */
	private void parseResult(String result) {

		if (result.indexOf(RESULT_SEPERATOR) == -1) {
			((FormElement) calculationElements.elementAt(calculationElements.size() - 1))
					.setText(result);
		} else {
			Vector individualResult = StringParser.splitIntoVector(result,
					RESULT_SEPERATOR);

			int i = 0;
			for (i = 0; i < calculationElements.size(); i++) {
				System.out.println("element is::"
						+ calculationElements.elementAt(i));
			}
			if (individualResult != null && individualResult.size() > 0) {
				int size = individualResult.size();
				for (i = 0; i < size; i++) {
					Vector singleResultVector = StringParser.splitIntoVector(
							(String) individualResult.elementAt(i),
							RESULT_ELEMENT_SEPERATOR);
					if (singleResultVector.size() > 1) {
						int elementId = Integer.parseInt((String) singleResultVector.elementAt(0));
						String elementText = (String) singleResultVector.elementAt(1);
						((FormElement)calculationElements.elementAt(elementId)).setText(elementText);
					}
				}
			}
		}
	}

	/**
	 * Returns false before running anything when an input element has no value or the topic has no
	 * compiled script; otherwise true, even when the script returns no string.
	 */
	public boolean Calculate() throws Exception {
		boolean firstTime = true;
		String mainFunction = MAIN_FUNCTION;
		mainFunction += "(";
		if (calculationElements == null) {
			return false;
		}
		int count;
		// For a stand-alone topic the last element is the appended result display, so it is not
		// passed as an argument.
		if (topicInfo.isEmbedded()) {
			count = calculationElements.size();
		} else {
			count = calculationElements.size() - 1;
		}
		for (int i = 0; i < count; i++) {
			FormElement fElement = (FormElement) calculationElements.elementAt(i);
			// Result elements still take an argument slot, filled with 0, so argument positions
			// keep matching element indexes; e.g. a field holding 5, a result, and a field holding
			// 2 give "M#main(5,0,2)".
			if (!fElement.isResultElement()) {
				String value = fElement.getValueForCalculator();

				if (value == null) {
					System.out.println("no value found" + value + "fElement is:" + fElement);
					return false;
				} else if (firstTime) {
					// The first argument takes no leading comma.
					mainFunction += value;
					firstTime = false;
				} else {
					mainFunction += "," + value;
				}
				System.out.println("value in cal is::" + value + "fElement is::" + fElement);
			} else {
				mainFunction += firstTime ? "0" : ",0";
				firstTime = false;
			}
		}
		mainFunction += ")";
		byte[] compiledCode = topicInfo.getWMLScript();
		if (compiledCode == null) {
			return false;
		} else {
			ScriptGlobals scriptGlobals = new ScriptGlobals(256);
			String calculatedValue = null;
			ScriptSlot result = new ScriptSlot();
			scriptGlobals.ScriptExecute(mainFunction, result, compiledCode);
			result.SlotToString();
			System.out.println("result.getType() is::" + result.getType() + "ScriptType.scriptTypeString is::3");
			// 3 is the script string type
			if (result.getType() == 3) {
				calculatedValue = result.getStringValue();
			}
			System.out.println("calculatedValue is::" + calculatedValue);
			// The slot is freed and the modules unloaded before the result is applied; each call
			// builds a new ScriptGlobals.
			result.SlotFree();
			if (scriptGlobals != null) {
				scriptGlobals.ScriptUnloadModules();
			}
			// When the script does not return a string, calculatedValue stays null and no
			// result is set.
			if (calculatedValue != null && calculatedValue.length() > 0) {
				parseResult(calculatedValue);
				// Layout is redone only when some text was changed.
				formLayoutManager.relayout();
			}
		}
		return true;
	}

	public BrowserRect getExtents() {
		return formLayoutManager.getExtents();
	}
}
