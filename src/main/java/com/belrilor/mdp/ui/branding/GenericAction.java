package com.belrilor.mdp.ui.branding;

/**
 * The action given to an element whose action the reader does not offer; the
 * platform subclass tells the user so when it is performed.
 */
public abstract class GenericAction implements ElementAction
{
}
