/*
 * Flowchart node that offers a list of choices and sends the walk on through the selected one.
 * Code in the same package adds choices with addChoice. That call grows the choice array and a
 * matching array of option strings together, so index i of each refers to the same choice. The
 * current choice starts at the default, can be changed by the caller, and decides both getNextNode
 * and getCurrentChoiceHtml.
 */
package com.belrilor.mdp.ui.browser;

public class DecisionNode extends FlowchartNode {

    public final static int DECISION_NODE = 0x02;
    private String preText = null;
    private String postText = null;
    private FlowchartChoice[] choiceList = new FlowchartChoice[0];
    /**
     * numberOfChoices comes from the constructor and does not depend on how many choices have been
     * added.
     */
    private int defaultChoice, currentChoice, numberOfChoices;
    private String[] choiceStrings;

    public DecisionNode(String nodeId, int numberOfChoices, int defaultChoice) {
        super(nodeId);
        /*
         * A positive default choice is 1-based; convert it to a
         * 0-based index. Zero and negative values are kept as given.
         */
        if (defaultChoice > 0) {
            defaultChoice--;
        }
        this.defaultChoice = defaultChoice;
        // The walk starts on the default choice; setDefaultChoice restores it later.
        currentChoice = defaultChoice;
        this.numberOfChoices = numberOfChoices;
        choiceStrings= new String[0];
    }

    void setPreText(String preText) {
        this.preText = preText;
    }

    public String getPreText() {
        return preText;
    }

    void setPostText(String postText) {
        this.postText = postText;
    }

    public String getPostText() {
        return postText;
    }

    public FlowchartChoice[] getChoiceList() {
        return choiceList;
    }

    public String[] getChoiceListStrings() {
        return choiceStrings;
    }

    public int getDefaultChoice() {
        return defaultChoice;
    }

    public void setDefaultChoice() {
        this.currentChoice = defaultChoice;
    }

    public boolean setCurrentChoice(int curChoice) {
        // Valid indices are 0 to numberOfChoices - 1; with 3 choices, 3 is refused and false is
        // returned.
        if (curChoice < 0 || curChoice >= numberOfChoices) {
            return false;
        } else {
            currentChoice = curChoice;
            return true;
        }
    }

    public int getCurrentChoice() {
        return currentChoice;
    }

    public int getNumberOfChoices() {
        return numberOfChoices;
    }

    public FlowchartNode getNextNode() {
        FlowchartChoice thisChoice = null;
        FlowchartNode nextNode = null;

        // A current choice of -1 means nothing is selected, so the result stays null.
        if (choiceList != null && currentChoice != -1) {
            thisChoice = choiceList[currentChoice];
        }

        if (thisChoice != null) {
            nextNode = thisChoice.getNextNode();
        }

        return nextNode;
    }

    public int getType() {
        return DECISION_NODE;
    }

    /**
     * Null choices are ignored. The option text should be set before this call, because copying a
     * null string throws.
     */
    void addChoice(FlowchartChoice choice) {
        if (choiceList != null && choice != null) {
            // Arrays are copied into new ones one slot longer, so each added choice costs time in
            // proportion to the current count.
            FlowchartChoice[] tempFcCC = new FlowchartChoice[choiceList.length + 1];
            int count;

            for (count = 0; count < choiceList.length; ++count) {
                tempFcCC[count] = choiceList[count];
            }

            tempFcCC[count] = choice;
            choiceList = tempFcCC;

            String[] tempStringArray = new String[choiceStrings.length + 1];

            for (count = 0; count < choiceStrings.length; ++count) {
                tempStringArray[count] = choiceStrings[count];
            }

            tempStringArray[count] = new String(choice.getOptionText());
            choiceStrings = tempStringArray;
        }
    }

    /**
     * Selects the choice the same way getNextNode does, but returns its HTML instead of the next
     * node.
     */
    public String getCurrentChoiceHtml() {
        FlowchartChoice thisChoice = null;
        String result = null;

        if (choiceList != null && currentChoice != -1) {
            thisChoice = choiceList[currentChoice];
        }

        if (thisChoice != null) {
            result = thisChoice.getChoiceHtml();
        }

        return result;
    }
}
