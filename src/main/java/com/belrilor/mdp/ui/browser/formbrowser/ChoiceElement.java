/*
 * Base for elements offering a fixed list of ChoiceItems, each with display text and a submitted
 * value; subclasses hold the selection through setSelectedIndex, getSelectedIndex and
 * isSelectedIndex.
 */
package com.belrilor.mdp.ui.browser.formbrowser;

public abstract class ChoiceElement extends FormElement {
	protected ChoiceItem[] choices;
	/**
	 * Index of the item chosen as default, or -1 while none has matched.
	 */
	public int defaultChoice;

	public ChoiceElement(String name, ChoiceItem[] choices) {
		super(name);
		this.choices = choices;
		defaultChoice = -1;
	}

	private void setDefault(int defaultChoice) throws Exception {
		this.defaultChoice = defaultChoice;
		selectChoiceAt(defaultChoice);
	}

	/**
	 * Picks the first item whose matches accepts defaultValue, records and selects its index, then
	 * stores that item's text as the element default; with no match nothing changes and
	 * defaultChoice stays -1.
	 */
	public void setDefault(String defaultValue) throws Exception {
		for (int i = 0; i < choices.length; i++) {
			choices[i].getValue();
			if (choices[i].matches(defaultValue)) {
				setDefault(i);
				super.setDefault(choices[i].getText());
				break;
			}
		}
	}

	protected void selectChoiceAt(int index) throws Exception {
    	if (index < 0 && index > choices.length) {
   			throw new Exception("Choice Array Index Out of Bounds");
    	}
        setSelectedIndex(index);
	}

	public String[] getChoices() {
		String[] choicesStr = new String[choices.length];
		for (int i = 0; i < choices.length; i++) {
			choicesStr[i] = choices[i].getText();
		}
		return choicesStr;
	}

	protected abstract void clearAll();

	/**
	 * Ignoring text means FormElement.setDefault only stores the default text here, and a result
	 * that parseResult assigns to a choice leaves its selection unchanged.
	 */
	public void setText(String text) {
	}

	public boolean isMultiSelect() {
		return false;
	}

	/**
	 * row must lie in 0..getCount()-1, or the array access throws.
	 */
	public String getAtIndex(int row) {
		return choices[row].getText();
	}

	public int getCount() {
		return choices.length;
	}

	public abstract void setSelectedIndex(int index);

	public abstract int getSelectedIndex();

	public abstract boolean isSelectedIndex(int n);

}
