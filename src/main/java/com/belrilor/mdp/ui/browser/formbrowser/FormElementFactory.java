package com.belrilor.mdp.ui.browser.formbrowser;

/**
 * Creates the platform's form elements for AbstractForm.
 */
public interface FormElementFactory {
	/** A horizontal rule ("---" label). */
	public FormElement createLineFormElement(String name);

	/** A heading ("~text" label). */
	public FormElement createHeadingFormElement(String name, String text);

	/** The label in front of a field. */
	public FormElement createLabelFormElement(String name, String label);

	/** A numeric input field (FLOAT). */
	public FormElement createFieldFormElement(String name);

	/** A field showing a result (READONLY). */
	public FormElement createReadOnlyFormElement(String name);

	/** A field with one choice of several (CHOICE). */
	public ChoiceElement createChoiceFormElement(String name, ChoiceItem[] choices);

	/** A field with any number of choices (MCHOICE). */
	public ChoiceElement createMultiChoiceFormElement(String name, ChoiceItem[] choices);
}
