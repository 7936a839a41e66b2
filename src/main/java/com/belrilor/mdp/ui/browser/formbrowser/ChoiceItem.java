package com.belrilor.mdp.ui.browser.formbrowser;

/**
 * One option of a choice field: the text shown and the value handed to the
 * calculator, as written "text[value]" in the variable definition.
 */
public class ChoiceItem {
	private String text;
	private String value;

	public ChoiceItem(String text, String value) {
		this.text = text;
		this.value = value;
	}

	public String getText() {
		return text;
	}

	public String getValue() {
		return value;
	}

	/**
	 * True if the given default value names this option's value.
	 */
	public boolean matches(String defaultValue) {
		// Both sides are trimmed, so " 5" matches the value "5 "; a null on either side never
		// matches.
		return defaultValue != null && value != null && value.trim().equals(defaultValue.trim());
	}
}
