package com.belrilor.mdp.art;

/**
 * Holds a user's answer to a CME question; subclasses assign the fields.
 */
public abstract class CMEAnswer 
{
    protected int type;
    protected int[] options;
    protected int sequence;
    protected String text;
    protected boolean correct;
    
    /**
     * The meaning of type is defined by subclasses.
     */
    public int getType() { return type; }

    /**
     * Returns the numerical index of this answer within its parent question.
     */    
    public int getSequence() { return sequence; }
    
    /**
     * Returns the zero-based index of the corresponding option
     * which the user selected, or -1 if no single option was selected.
     */
    public int getOption() { return (options != null && options.length == 1) ? options[0] : -1; }

    /**
     * Returns an array with zero-based indices of corresponding options
     * which the user selected, or null if no options were selected.
     */    
    public int[] getOptions() { return options; }

    /**
     * Returns the user provided text, or null if not supplied.
     */
    public String getText() { return text; }
    
    /**
     * Reports the stored flag; nothing here computes correctness.
     */
    public boolean isCorrect() { return correct; }
}
