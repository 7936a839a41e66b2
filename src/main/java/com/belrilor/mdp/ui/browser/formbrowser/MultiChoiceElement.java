/*
 * A choice element that always reports multi-select and leaves subclasses to read and set the
 * selection as an index array.
 */
package com.belrilor.mdp.ui.browser.formbrowser;

public abstract class MultiChoiceElement extends ChoiceElement
{
    public MultiChoiceElement(String name, ChoiceItem[] choices)
    {
        super(name, choices);
    }

    @Override
    public boolean isMultiSelect()
    {
        return true;
    }

    public abstract int[] getSelectedIndices();

    public abstract void setSelectedIndices(int[] selectedIndices);
}
