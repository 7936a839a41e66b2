package com.belrilor.mdp.art;

import com.belrilor.mdp.util.TypeConversions;

import java.io.InputStream;
import java.util.Enumeration;

/**
 * A presentation of a single question topic as a CME topic.
 * The presentation consists of a subset of the original topic's sections.
 */
public class CMEQuestionTopic
extends Topic
{
    /** Question type: question and answer. */
    public static final int TYPE_QANDA = 1;
    
    /** Question type: survey. */
    public static final int TYPE_SURVEY = 2;
    
    /** The array offset of the question section. */
    public static final int SECTION_ORD_QUESTION = 0;
    
    /** The array offset of the answer choices section. */
    public static final int SECTION_ORD_CHOICES = 1;
    
    /** The array offset of the correct answer section. */
    public static final int SECTION_ORD_CORRECT = 2;
    
    /** The array offset of the incorrect answer section. */
    public static final int SECTION_ORD_INCORRECT = 3;
    
    /** The CME unit holding this topic. */
    private CMEUnit unit;
    
    /** The real topic underlying this CME view of the question. */
    private com.belrilor.mdp.art.Topic topic;
    
    
    /**
     * Build the CME presentation of a topic.
     * 
     * @param unit The containing CME unit.
     * @param topic The underlying topic for which this is a view.
     */
    protected CMEQuestionTopic(CMEUnit unit, Topic topic)
    {
        this.unit = unit;
        this.topic = topic;
    }
    
    
    /**
     * Get the title of the question.
     * 
     * @return A display name for the question.
     */
    public String getDisplayName()
    {
        return topic.getDisplayName();
    }
    
    
    /**
     * Get the actual topic wrapped by this topic.
     */
    protected com.belrilor.mdp.art.Topic getTopic()
    {
        return topic;
    }

    
    /**
     * Retrieve the sequence number of this topic in the containing title.
     */
    public int getOrdinal()
    {
        return topic.getOrdinal();
    }
    
    
    /**
     * Get the question type.
     * @return Either {@link CMEQuestionTopic#TYPE_QANDA} or {@link
     * CMEQuestionTopic#TYPE_SURVEY}.
     */
    protected int getType()
    {
        // Any type value other than "Question", including a missing one, is treated as a survey.
        return "Question".equals(
            topic.getAttribute(CMEUnit.KEY_TOPIC_TYPE))
            ? TYPE_QANDA : TYPE_SURVEY;
    }
    
    
    /**
     * Get a number by which CME questions may be sorted.
     */
    public int getSequence()
    {
        // The sequence comes from an attribute parsed as text; how a missing or non-numeric value
        // converts is decided by TypeConversions.
        return TypeConversions.stringToInt(topic.getAttribute(
                                              CMEUnit.KEY_SEQUENCE_NUMBER));
    }
    
    
    /** 
     * Topic does not demand lazy initialization.
     */
    protected void init(int flags)
    {
        // Nothing in this wrapper is loaded lazily; every value is read from the wrapped topic, so
        // any call here signals misuse.
        throw new RuntimeException(getClass() + ": Unexpected lazy initialization: " + flags);
    }

    
    /**
     * Retrieve the URL of this topic.
     */
    public String getUrl()
    {
        return topic.getUrl();
    }

    
    /**
     * Get the title that contains this topic.
     */
    public Title getTitle()
    {
        return topic.getTitle();
    }
    
    
    /**
     * Get a reference to this topic.
     */
    public Reference getReference()
    {
        return new CMEReference(this);
    }
    
    
    /**
     * Get the displayable names of the question's sections.
     */
    public String[] getSectionNames()
    {
        // This shows only the question section name, matching getSectionCount, because the choices
        // are joined into the question.
        return new String[] {topic.getSectionNames()[0]};
    }
    
    
    /**
     * Get the abbreviations for the sections.
     */
    public String[] getSectionAbbreviations()
    {
        return new String[] { topic.getSectionAbbreviations()[0] };
    }
    
    
    /**
     * Gets the number of sections in the CME question topic. This is always
     * 1 because the answer choices have been merged into the question text
     * for the CME presentation.
     */
    public int getSectionCount()
    {
        return 1;
    }
    
    
    /**
     * Get a topic section by name.
     */
    public byte[] getSection(String name)
    {
        // Section names are looked up in the wrapped topic's title, and the ordinal then goes
        // through this class's merging rules.
        int ordinal = topic.getTitle().getSectionOrdinal(name);
        return getSection(ordinal);
    }
    
    
    /**
     * Get a topic section by ordinal.
     */
    public byte[] getSection(int ordinal)
    {
        byte[] section;
        
        if (ordinal == SECTION_ORD_QUESTION) {
            
            byte[] question = topic.getSection(SECTION_ORD_QUESTION);
            // This calls this class's getSection, not the topic's, so an unnamed choices section
            // gets the form placeholder. A null result here gives the question alone.
            byte[] choices = getSection(SECTION_ORD_CHOICES);
            if (choices == null) {
                return question;
            }
            
            byte[] seperator;
            Reference ref = topic.getReference();
            // References whose class name ends in "ActReference" get a bare rule; all others get a
            // heading built from the title's name for the choices section.
            if (ref.getClass().getName().endsWith("ActReference")) {
                // ActReference separator
                seperator = "<p><hr><p>".getBytes();
            } else {
                String[] names = topic.getTitle().getSectionNames();
                seperator = ("<p><hr><p><b><font color=#990000>"
                             + names[SECTION_ORD_CHOICES] + "</font></b><p><hr>").getBytes();
            }
            
            // The result is the question bytes, then the separator, then the choices; its length
            // is the sum of all three.
            section = new byte[question.length + choices.length + seperator.length];
            System.arraycopy(question, 0, section, 0,                                   question.length);
            System.arraycopy(seperator, 0, section, question.length,                    seperator.length);
            System.arraycopy(choices,   0, section, question.length + seperator.length, choices.length);

        } else if (ordinal < 0 || ordinal >= topic.getSectionCount() || topic.getSectionNames()[ordinal] == null) {
            
            // A choices section that exists but has no name gets the placeholder; any other
            // missing or out-of-range section gives null.
            if (ordinal != SECTION_ORD_CHOICES || ordinal >= topic.getSectionCount()) {
                
                // Not an error to request maybe-missing sections -- just return null.
                section = null;
                
            } else {
                
                // Supply a form placeholder for the unnamed choices section.
                section = "<p><a href=\"artinart:FORM%FTAN\"></a>".getBytes();
                
            }
            
        } else {
            
            section = topic.getSection(ordinal);
            
        }
        
        return section;
    }
    
    
    /**
     * Open the underlying topic's input stream.
     */
    public InputStream openInputStream()
    {
        return topic.openInputStream();
    }
    
    
    /**
     * Check for a refresh tag.
     */
    public boolean isRefreshTopic()
    {
        return topic.isRefreshTopic();
    }
    
    
    /**
     * Determine if this is an InfoButton pattern.
     */
    public boolean isPatternTopic()
    {
        return topic.isPatternTopic();
    }
    
    
    /**
     * Determine if this is a Formulary XML entry.
     */
    public boolean isFormUnitTopic()
    {
        return topic.isFormUnitTopic();
    }
    
    
    /**
     * Determine if this is a XHTML flowchart.
     */
    public boolean isFlowchartTopic()
    {
        return topic.isFlowchartTopic();
    }
    
    
    /**
     * Determine if this is a panel element topic.
     */
    public boolean isPanelElementTopic()
    {
        return topic.isPanelElementTopic();
    }
    
    
    /**
     * Determine if this is a popup window definition.
     */
    public boolean isPopupElementTopic()
    {
        return topic.isPopupElementTopic();
    }
    
    
    /**
     * Determine if this is an XML topic.
     */
    public boolean isXMLTopic()
    {
        return topic.isXMLTopic();
    }
    
    
    /**
     * Determine if this topic contains images or media.
     */
    public boolean isBinaryTopic()
    {
        return topic.isBinaryTopic();
    }
    
    
    /**
     * Check if the topic contains an appropriate security section.
     */
    public boolean isEncryptedTopic()
    {
        return topic.isEncryptedTopic();
    }
    
    
    /**
     * Check if the topic is empty.
     */
    public boolean isEmptyTopic()
    {
        return topic.isEmptyTopic();
    }
    
    
    /**
     * Always treated as a single-tag topic.
     */
    public boolean isSingleTagTopic()
    {
        return true;
    }
    
    
    /**
     * Check if the topic is locked.
     */
    public boolean isLockedTopic()
    {
        return topic.isLockedTopic();
    }
    
    
    /**
     * Determine if this is a formulary topic.
     */
    public boolean isFormularyTopic()
    {
        return topic.isFormularyTopic();
    }
    
    
    /**
     * Test if this topic has a See Also List.
     */
    public boolean hasSeeAlsoList()
    {
        return topic.hasSeeAlsoList();
    }
    
    
    /**
     * Get the See Also List.
     */
    public Reference[] getSeeAlsoList()
    {
        return topic.getSeeAlsoList();
    }
    
    
    /**
     * Retrieve a list of locally-defined subject words.
     */
    public String[] getKeywords(TitleCategory category)
    {
        return topic.getKeywords(category);
    }
    
    
    /**
     * Get the value of a named attribute.
     */
    public String getAttribute(String key)
    {
        return topic.getAttribute(key);
    }
    
    
    /**
     * Get the attribute keys for this list.
     */
    public Enumeration attributeKeys()
    {
        return topic.attributeKeys();
    }
    
    
    /**
     * Find the value of a given key among the topic's list of attributes.
     */
    public boolean hasAttribute(String key, String value)
    {
        return topic.hasAttribute(key, value);
    }
    
} // CMEQuestionTopic
