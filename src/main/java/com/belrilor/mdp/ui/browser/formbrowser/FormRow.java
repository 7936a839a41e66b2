/*
 * Holds one form row as an ordered list of elements and forwards layout updates to each in turn;
 * the layout manager treats the first element as the row's label.
 */
package com.belrilor.mdp.ui.browser.formbrowser;

import java.util.Vector;

public class FormRow
{
    private Vector formElements = new Vector();

    public void add(FormElement element)
    {
        formElements.addElement(element);
    }

    public Vector getFormElementArray()
    {
        return formElements;
    }

    public void updateLayout()
	{
		System.out.println("in updatelayout of formRow ");
		FormElement e;

		int n = formElements.size();

		for (int i = 0; i < n; i ++)
		{
			e  = (FormElement) formElements.elementAt(i);
			System.out.println("FormElement" + formElements.elementAt(i));
			e.updateLayout();
		}
	}
}
