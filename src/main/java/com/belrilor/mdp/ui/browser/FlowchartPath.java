package com.belrilor.mdp.ui.browser;

/**
 * Represents the path as it goes through the flowchart
 * A path is one of n-level deep
 * i.e. x(0,1) -> y(1,2) -> z(2,0) means at
 * root.choice0 then choice = 1, choice1 = 2...
 * */
public final class FlowchartPath {

    
    private final DecisionNodeData[] arrInstanceDecisionNodeData;
    /** parameterless contructor leads to the creation of an empty Path*/
    public FlowchartPath() {
        arrInstanceDecisionNodeData = new DecisionNodeData[0];
    }
    
    /**
     * private constructor that all must use in order to createCopy other
     * FlowchartPath instances.
     *
     * the passed array will be copied, not referenced
     *
     * @param decisionNodeData array to copy
     * @throws NullPointerException thrown if the passed array is null
     */
    private FlowchartPath(DecisionNodeData[] decisionNodeData) {
        arrInstanceDecisionNodeData = new DecisionNodeData[decisionNodeData.length];
        System.arraycopy(decisionNodeData, 0, arrInstanceDecisionNodeData, 0, decisionNodeData.length);
    }

    /**
     * return the index of the element with the specified <code>decisionNodeId</code>
     * @param decisionNodeId String decision node id
     * @return the index of the first occurrence of this
     *          node id, or -1 if it is not in the list
     */
    private int indexOfDecisionNodeId(String decisionNodeId) {
        for (int i = 0; i < arrInstanceDecisionNodeData.length; i++) {
            if (arrInstanceDecisionNodeData[i].strDecisionNodeIds.equals(decisionNodeId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * return <code>true</code> if this path already contains a decision node with
     * id <code>decisionNodeId</code> in it,  <code>false</code> otherwise.
     *
     * @param decisionNodeId DecisionNodeId to locate
     * @return <code>true</code> if the element is in the array;
     *          <code>false</code> otherwise
     */
    private boolean containsDecisionNodeId(String decisionNodeId) {
        return (indexOfDecisionNodeId(decisionNodeId) != -1);
    }

    /**
     * Creates a new created FlowchartPath from this one and the addition of the
     * new decision and choice pair.
     * Note: if the decision node already exists in this path, only a new copy
     * of the original is created.
     *
     * @param nodeId String node id
     * @param choice int choice made
     * @return Flowchart path
     */
    public FlowchartPath addDecision(String nodeId, int choice) {
        FlowchartPath path;

        // A node that is already on the path is not added again, so each node id appears at most
        // once.
        if ((nodeId != null) && !containsDecisionNodeId(nodeId)) {
            DecisionNodeData[] newDecisionNodeData = new DecisionNodeData[arrInstanceDecisionNodeData.length + 1];

            for (int i = 0; i < newDecisionNodeData.length; i++) {
                // These objects are replaced by the arraycopy that follows, except for the last
                // slot.
                newDecisionNodeData[i] = new DecisionNodeData();
            }

            // Copies references, so the new path shares its entries with this one.
            System.arraycopy(arrInstanceDecisionNodeData, 0, newDecisionNodeData, 0, arrInstanceDecisionNodeData.length);
            newDecisionNodeData[arrInstanceDecisionNodeData.length].strDecisionNodeIds = nodeId;
            newDecisionNodeData[arrInstanceDecisionNodeData.length].iChoiceIds = choice;
            path = new FlowchartPath(newDecisionNodeData);
        } else {
            path = new FlowchartPath(arrInstanceDecisionNodeData);
        }

        return path;
    }

    /**
     * Returns a particular decision node's choice. If not in the path, return -1
     *
     * @param nodeId String NodeId
     * @return Choice associated with <code>nodeId</code>
     */
    public int getDecision(String nodeId) {
        int choice = -1;
        int idx = indexOfDecisionNodeId(nodeId);

        if (idx != -1) {
            choice = arrInstanceDecisionNodeData[idx].iChoiceIds;
        }

        return choice;
    }

    /**
     * Returns a newly created FlowchartPath with the new choice associated
     * with the decisionNodeId. This also removes all the decision choices that
     * may have followed the updates decisionNodeId. If the newly requested
     * decision node cannot be found in the path, this function returns an
     * exact copy of this instance
     *
     * @param nodeId String node id
     * @param choice int choice made
     * @return Flowchart path
     */
    public FlowchartPath updateDecision(String nodeId, int choice) {
        int idx = indexOfDecisionNodeId(nodeId);
        FlowchartPath path;

        if (idx != -1) {
            // Keeps the entries up to and including idx. For example, with a path of size 5,
            // updating index 1 gives a path of size 2.
            DecisionNodeData[] newDecisionNodeData = new DecisionNodeData[idx + 1];
            System.arraycopy(arrInstanceDecisionNodeData, 0, newDecisionNodeData, 0, (idx + 1));

            // The updated entry is a new object, so paths sharing the old entry keep their choice.
            newDecisionNodeData[idx] = new DecisionNodeData();
            newDecisionNodeData[idx].strDecisionNodeIds = arrInstanceDecisionNodeData[idx].strDecisionNodeIds;
            newDecisionNodeData[idx].iChoiceIds = choice;
            path = new FlowchartPath(newDecisionNodeData);
        } else {
            path = new FlowchartPath(arrInstanceDecisionNodeData);
        }

        return path;
    }

    /**
     * Returns <code>true</code> if this path is empty (no decisions are included
     * in it), and <code>false</code> otherwise
     * @return boolean True: the path is empty, False: otherwise
     */
    public boolean isEmpty() {
        return (arrInstanceDecisionNodeData.length == 0);
    }

    /**
     * Returns the decision node Id at the given index. If the index is
     * out of bound, this function returns null
     *
     * @param idx in list
     * @return String NodeID at that index
     */
    public String getNodeIdAt(int idx) {
        return ((idx >= 0) && (idx < getCount())) ? arrInstanceDecisionNodeData[idx].strDecisionNodeIds : null;
    }

    /**
     * Returns a newly created FlowchartPath that is a copy of this one,
     * or null if this path is empty.
     *
     * @return Flowchart path
     */
    public FlowchartPath createCopy() {
        FlowchartPath path = null;
        int count = getCount();

        // An empty path gives null, not an empty path.
        if (count > 0) {
            path = new FlowchartPath();
            DecisionNodeData[] newDecisionNodeData = new DecisionNodeData[arrInstanceDecisionNodeData.length];

            for (int i = 0; i < newDecisionNodeData.length; i++) {
                newDecisionNodeData[i] = new DecisionNodeData();
            }

            System.arraycopy(arrInstanceDecisionNodeData, 0, newDecisionNodeData, 0, arrInstanceDecisionNodeData.length);
            path = new FlowchartPath(newDecisionNodeData);
        }

        return path;
    }

    /**
     * Creates an instance of FlowchartPath object with the passed arrays
     *
     * @param nodeIds   array of nodeIds
     * @param choiceIds array of choices
     * @return FlowchartPath, or null if either array is null
     */
    public FlowchartPath createPathInstance(String[] nodeIds, int[] choiceIds) {
        FlowchartPath path;

        if ((nodeIds != null) && (choiceIds != null)) {
            DecisionNodeData[] newDecisionNodeData = new DecisionNodeData[nodeIds.length];

            // choiceIds must be at least as long as nodeIds, or the read goes out of bounds.
            for (int i = 0; i < newDecisionNodeData.length; i++) {
                newDecisionNodeData[i] = new DecisionNodeData();
                newDecisionNodeData[i].strDecisionNodeIds = nodeIds[i];
                newDecisionNodeData[i].iChoiceIds = choiceIds[i];
            }

            path = new FlowchartPath(newDecisionNodeData);
        } else {
            path = null;
        }

        return path;
    }

    /**
     * Returns a count of all decisions in this path
     *
     * @return int number of elements in path
     */
    public int getCount() {
        return arrInstanceDecisionNodeData.length;
    }

    /**
     * Holds one decision: a node id and the choice made for it.
     */
    private class DecisionNodeData {
        private int iChoiceIds;
        private String strDecisionNodeIds;
    }
}
