/*
 * One choice of a decision node: its option text, its HTML and the node it leads to. Package code
 * fills it in through the setters, and callers read it back through the public getters.
 */
package com.belrilor.mdp.ui.browser;

public class FlowchartChoice {

    private int choiceId;
    private String optionText;
    private String choiceHtml;
    private FlowchartNode nextNode;

    void setOptionText(String optionText) {
        this.optionText = optionText;
    }

    void setChoiceHtml(String choiceHtml) {
        this.choiceHtml = choiceHtml;
    }

    void setNextNode(FlowchartNode nextNode) {
        this.nextNode = nextNode;
    }

    /**
     * All content starts null until the package setters fill it in.
     */
    public FlowchartChoice(int choiceId) {
        this.choiceId = choiceId;
        optionText = null;
        choiceHtml = null;
        nextNode = null;
    }

    public String getOptionText() {
        return optionText;
    }

    public String getChoiceHtml() {
        return choiceHtml;
    }

    public FlowchartNode getNextNode() {
        return nextNode;
    }
}
