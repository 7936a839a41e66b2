/*
 * Flowchart node of type INFORMATION_NODE holding an HTML string and a link to the following node,
 * both set only through package-private setters.
 */
package com.belrilor.mdp.ui.browser;

public class InformationNode extends FlowchartNode {

	public static final int INFORMATION_NODE = 1;
	private FlowchartNode nextNode;
	private String html = null;

	void setNextNode(FlowchartNode node) {
		nextNode = node;
	}

	void setHTML(String str) {
		html = str;
	}

	public InformationNode(String nodeId) {
		super(nodeId);
	}

	public String getHTML() {
		return html;
	}

	@Override
	public FlowchartNode getNextNode() {
		return nextNode;
	}

	@Override
	public int getType() {
		return INFORMATION_NODE;
	}
}
