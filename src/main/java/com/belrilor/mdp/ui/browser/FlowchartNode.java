package com.belrilor.mdp.ui.browser;

/**
 * An abstract class that represents one section of the Flowchart
 */
public abstract class FlowchartNode {
    protected String nodeId;

    public FlowchartNode(String nId) {
        nodeId = nId;
    }

    public String getNodeId() {
        return nodeId;
    }

    /**
     * Returns null when this node is the last one.
     */
    public abstract FlowchartNode getNextNode();

    /**
     * 1 means an information node, 2 a decision node.
     */
    public abstract int getType();
}
