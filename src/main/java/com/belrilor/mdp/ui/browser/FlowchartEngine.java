package com.belrilor.mdp.ui.browser;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.impl.IntVectorImpl;
import com.belrilor.mdp.util.EncodingConversions;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides the logic for linking flowchart pieces together and determining what lies next
 * given current inputs.
 */
public class FlowchartEngine {

    private Hashtable nodeMap = new Hashtable();  // <String>
    private AbstractBrowser abstractBrowser;
    private FlowchartNode startNode;
    private int totalNodes;
    private FlowchartPath path;

    public FlowchartEngine(AbstractBrowser abstractBrowser) {
        this.abstractBrowser = abstractBrowser;
        this.startNode = null;
        this.totalNodes = 0;
        this.path = null;
    }

    /**
     * Sets path and starting point to beginning of Flowchart
     *
     * @return array of flowchart nodes
     */
    public FlowchartNode[] getDefaultPath() {
        this.path = new FlowchartPath();

        FlowchartNode currentNode = startNode;
        Vector tempNodeVector = new Vector(); // <FlowchartNode>
        tempNodeVector.removeAllElements();
        boolean recursion = false;

        // Stops at the end of the chain, or when a node would come up a second time, so a cycle
        // gives a finite array.
        while ((currentNode != null) && (path != null) && !recursion) {
            tempNodeVector.addElement(currentNode);

            // Update Path. Uses current DecisionNode CurrentChoices (which should be the defaults)
            if (currentNode.getType() == 2) {
                DecisionNode decNode = (DecisionNode) currentNode;
                int defaultChoice = decNode.getDefaultChoice();
                // Choices are reset to the defaults on every call, so earlier user selections are
                // dropped.
                decNode.setCurrentChoice(defaultChoice);
                // A default choice of -1 means there is no default, and the node is left out of
                // the path.
                if (defaultChoice != -1) {
                    path = path.addDecision(decNode.getNodeId(), decNode.getCurrentChoice());
                }
            }

            // Move to next node
            currentNode = currentNode.getNextNode();

            // Check if next node has been seen before
            for (int i = 0; i < tempNodeVector.size(); i++) {
                // Identity comparison: a node counts as seen only if it is the same instance.
                if (tempNodeVector.elementAt(i) == currentNode) {
                    recursion = true;
                    break;
                }
            }
        }
        FlowchartNode[] pathAsArray = new FlowchartNode[tempNodeVector.size()];
        tempNodeVector.copyInto(pathAsArray);

        return pathAsArray;
    }

    /**
     * Resets the choices of the decision nodes that follow currentNodeId on the path to their defaults
     * Pre: (1) Path is initialized
     */
    public void resetPath(String currentNodeId) {
        // Only the decisions after currentNodeId are reset. That node's own choice is kept.
        boolean removeFromPath = false;

        if (path != null) {
            for (int j = 0; j < path.getCount(); j++) {
                String nodeId = (String) path.getNodeIdAt(j);
                if (removeFromPath) {
                    FlowchartNode node = (FlowchartNode) nodeMap.get(nodeId);
                    if ((node != null) && (node.getType() == 2)) {
                        DecisionNode decNode = (DecisionNode) node;
                        decNode.setDefaultChoice();
                    }
                }
                if (nodeId.equals(currentNodeId))
                    removeFromPath = true;
            }
        }
    }

    /**
     * Sets path and current location to specific points along the path
     *
     * @param newPath: flowchart path
     * @throws FlowchartPathException if the path is empty or does not fit this flowchart
     */
    public void setPath(FlowchartPath newPath) throws FlowchartPathException {
        // Checks if a path exists
        if (newPath.isEmpty())
            throw new FlowchartPathException("Flowchart path is empty or null");

        // Loops through each Choice and sets to appropriate choice location
        int pathCount = newPath.getCount();

        for (int i = 0; i < pathCount; i++) {
            String nodeId = (String) newPath.getNodeIdAt(i);
            int choice = newPath.getDecision(nodeId);

            // Compares NodeId to each node in FlowNodes
            FlowchartNode node = (FlowchartNode) nodeMap.get(nodeId);
            if ((node != null) && (node.getType() == 2)) {
                DecisionNode decNode = (DecisionNode) node;
                // A choice of -1 is allowed even when setCurrentChoice rejects it, because it
                // stands for a decision with no choice made.
                if (!decNode.setCurrentChoice(choice) && (choice != -1))
                    throw new FlowchartPathException("Failed setting path in Flowchart: No valid choice available");
            } else
                throw new FlowchartPathException("Failed setting path in Flowchart: Information Node found or node is NULL");
        }
        // The path is stored only after every node in it has been applied, so a failure leaves the
        // earlier path in place. Nodes updated before the failing one keep their new choices,
        // though.
        this.path = (FlowchartPath) newPath.createCopy();

        // The returned array is not used here.
        getPath();
    }

    /**
     * Returns current path as set in this engine, along with any jumps set in decisionNodes
     *
     * @return array containing FlowchartNodes
     */
    public FlowchartNode[] getPath() {
        FlowchartNode currentNode = startNode;
        Vector tempNodeVector = new Vector(); // <FlowchartNode>
        tempNodeVector.removeAllElements();
        boolean recursion = false;

        while ((currentNode != null) && !recursion) {
            tempNodeVector.addElement(currentNode);
            currentNode = currentNode.getNextNode();

            // Check if next node has been seen before
            for (int i = 0; i < tempNodeVector.size(); i++) {
                if (tempNodeVector.elementAt(i) == currentNode) {
                    recursion = true;
                    break;
                }
            }

        }
        FlowchartNode[] pathAsArray = new FlowchartNode[tempNodeVector.size()];
        tempNodeVector.copyInto(pathAsArray);

        return pathAsArray;
    }

    /**
     * Returns FlowchartPath for current path order of choice nodes visited
     *
     * @return FlowchartPath
     */
    public FlowchartPath getFlowchartPath() {
        // createCopy returns null for an empty path. A path that was never set throws a
        // NullPointerException here.
        return path.createCopy();
    }

    /**
     * Creates Nodes corresponding to the given section
     */
    public void createNodes(InputStream bais) {
        Vector tempNodeVector = new Vector(); // <FlowchartNode>
        DataInputStream dis = new DataInputStream(bais);

        try {
            dis.readShort();    // number of infobox shortcuts
            dis.readShort();    // number of cross refs
            // Node ids are the indices 0 to totalNodes-1 as strings. Next-node ids in the choice
            // records refer to these indices.
            totalNodes = dis.readShort();    // number of nodes
            int totalChoices = dis.readShort();    // qty of elements in the Choice tablet
            dis.readShort();    // Size of the str pool for Text attribute
            if (totalChoices < 0) {
                throw new IOException("Invalid flowchart choice count: " + totalChoices);
            }

            IntVectorImpl startChoiceIds = new IntVectorImpl();

            // create each node and store in vector -- first pass through gets the IDs
            for (int i = 0; i < totalNodes; i++) {
                int nodeType = dis.readShort();
                int totalChoiceInNode = dis.readShort();
                int defaultChoice = dis.readShort();
                int startChoiceId = dis.readShort();

                FlowchartNode node = null;
                // Create Node as Decision or Information
                String key = new String(Integer.toString(i));
                if (nodeType == 1)
                    node = new InformationNode(key);
                else if (nodeType == 2)
                    node = new DecisionNode(key, totalChoiceInNode, defaultChoice);
                else
                    throw new IOException("Unknown flowchart node type: " + nodeType);
                nodeMap.put(key, node);
                startChoiceIds.addElement(startChoiceId);
                tempNodeVector.addElement(node);
            }

            // read in entire choice tablet
            byte[] choiceBuffer = new byte[totalChoices * 10];
            dis.read(choiceBuffer);
            ByteArrayInputStream choiceBais = new ByteArrayInputStream(choiceBuffer);
            DataInputStream choiceDis = new DataInputStream(choiceBais);

            int choiceStringPoolOffset = dis.readShort();
            // The offset in the stream counts from the start of the section, but dis is already
            // past the 10-byte header, 8 bytes per node, the choice table and this 2-byte short.
            // For example, 4 nodes and 3 choices subtract 10 + 32 + 30 + 2 = 74.
            choiceStringPoolOffset -= ((totalNodes * 8) + 10 + (totalChoices * 10) + 2); // remove fixed header and node data

            // The mark is set just after the pool offset, and every later reset comes back to it.
            // Section offsets are skipped from here, so reading anything from dis before this line
            // would shift every text.
            dis.mark(Integer.MAX_VALUE);
            // cycle through all the nodes and hook them up - second pass through
            for (int i = 0; i < totalNodes; i++) {
                int startChoiceId = startChoiceIds.elementAt(i);
                FlowchartNode node = (FlowchartNode) tempNodeVector.elementAt(i);

                if (node.getType() == 1) {
                    InformationNode infoNode = (InformationNode) node;

                    // get the data for the start choice id for this node into the stream
                    choiceDis.reset();
                    // Jumps to this node's first choice record. An information node uses a single
                    // record, with its next node id in the fifth short.
                    choiceDis.skip(startChoiceId * 10);

                    // data structures
                    int sectionStartOffset = choiceDis.readShort();
                    int sectionLength = choiceDis.readShort();
                    // These bytes hold the option text fields, which only decision choices use.
                    choiceDis.skip(4); //not used yet
                    int nextNodeId = choiceDis.readShort();
                    // end of data structures

                    // get the inbox
                    if ((sectionStartOffset != -1) && (sectionLength != -1)) {
                        checkLength(sectionLength);
                        dis.reset();
                        dis.skip(sectionStartOffset);
                        byte[] buffer = new byte[sectionLength];
                        dis.read(buffer);

                        // set the inbox on the Information node
                        String str = new String(EncodingConversions.iso8859ToUnicode(buffer, 0, sectionLength));
                        infoNode.setHTML(str);
                    }

                    // set the next node
                    if (nextNodeId != -1) {
                        infoNode.setNextNode(nodeAt(tempNodeVector, nextNodeId));
                    }
                } else if (node.getType() == 2) {
                    DecisionNode decNode = (DecisionNode) node;
                    int availableChoiceList = decNode.getNumberOfChoices();

                    // get the data for the start choice id for this node into the stream
                    choiceDis.reset();
                    // A decision node's records are consecutive, starting at startChoiceId. After
                    // its choices come two more records, for the pre text and the post text.
                    choiceDis.skip(startChoiceId * 10);

                    // loop through the individual choices for this node
                    for (int j = 0; j < availableChoiceList; j++) {
                        // data structures
                        int sectionStartOffset = choiceDis.readShort();    // used for InBox
                        int sectionLength = choiceDis.readShort();    // used for InBox
                        int optionTextOffset = choiceDis.readShort(); // Pick the correct start of String
                        int optionTextLength = choiceDis.readShort(); // Get the lenght of the string
                        int nextNodeId = choiceDis.readShort();

                        FlowchartChoice choice = new FlowchartChoice(j);

                        if ((sectionStartOffset != -1) &&
                                (sectionLength != -1)) {
                            checkLength(sectionLength);
                            dis.reset();
                            dis.skip(sectionStartOffset);
                            byte[] buffer = new byte[sectionLength];
                            dis.read(buffer);

                            // set the inbox on the choice node
                            String str = new String(EncodingConversions.iso8859ToUnicode(buffer, 0, sectionLength));
                            choice.setChoiceHtml(str);
                        }

                        if ((optionTextOffset != -1) && (optionTextLength != -1)) {
                            checkLength(optionTextLength);
                            dis.reset();
                            // Option text lives in the string pool, so its offset is relative to
                            // choiceStringPoolOffset, not to the mark.
                            dis.skip(choiceStringPoolOffset + optionTextOffset);
                            byte[] buffer = new byte[optionTextLength];
                            dis.read(buffer);

                            // set the option text on the choice node
                            String str = new String(EncodingConversions.iso8859ToUnicode(buffer, 0, optionTextLength));
                            choice.setOptionText(str);
                        }

                        if (nextNodeId != -1) {
                            // set next node
                            choice.setNextNode(nodeAt(tempNodeVector, nextNodeId));
                        }

                        // add choice to choice list
                        decNode.addChoice(choice);

                    }


                    // The pre text must be read before the post text, because readerText takes the
                    // next record from choiceDis in order.
                    decNode.setPreText(readerText(dis, choiceDis));
                    decNode.setPostText(readerText(dis, choiceDis));


                }
            }
            choiceDis.close();
        } catch (IOException ioe) {
            System.out.println("FlowchartEngine.createNodes: " + ioe);
        } finally {
            DataSource.close(dis);
        }

        // the first node is the start node
        startNode = tempNodeVector.isEmpty() ? null : (FlowchartNode) tempNodeVector.elementAt(0);
    }

    /**
     * Negative lengths are rejected here. A length of -1 has already been taken to mean "no
     * section" by the caller.
     */
    private static void checkLength(int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid flowchart section length: " + length);
        }
    }

    private static FlowchartNode nodeAt(Vector nodes, int index) throws IOException {
        if ((index < 0) || (index >= nodes.size())) {
            throw new IOException("Flowchart node index out of range: " + index);
        }
        return (FlowchartNode) nodes.elementAt(index);
    }


    /**
     * Reads the next choice record and returns the section text it points to,
     * or null if it has none
     */
    private String readerText(DataInputStream dis, DataInputStream choiceDis) {
        String text = null;
        try {
            // data structures
            int sectionStartOffset = choiceDis.readShort();    // used for InBox
            int sectionLength = choiceDis.readShort();    // used for InBox
            choiceDis.skip(6);

            if ((sectionStartOffset != -1) &&
                    (sectionLength != -1)) {
                checkLength(sectionLength);
                byte[] buffer = new byte[sectionLength];
                dis.reset();
                dis.skip(sectionStartOffset);
                dis.read(buffer);

                text = new String(EncodingConversions.iso8859ToUnicode(buffer, 0, sectionLength));
            }
        } catch (IOException iox) {
            System.out.println("FlowchartEngine.readerText():" + iox);
        }
        return text;
    }


    /**
     * Lets the browser obtain a path for the selected DecisionNode
     * Pre: (1) Valid Node Id is passed in
     */
    public void selectDecisionNode(String nodeId, BrowserRect itemRect) {
        FlowchartNode node = (FlowchartNode) nodeMap.get(nodeId);

        // Decision nodes only. Any other node type makes the cast fail.
        abstractBrowser.obtainPath((DecisionNode) node, path, itemRect);
    }

    public String getNodeText(String anchor) {
        String htmlString = null;
        String nameAnchor;

        // A "box:" anchor is a direct node id. Any other anchor is searched for as name="..."
        // inside the information node HTML.
        if (anchor.startsWith("box:")) {
            nameAnchor = anchor.substring(4);

            FlowchartNode node = (FlowchartNode) nodeMap.get(nameAnchor);
            if ((node != null) && (node.getType() == 1)) {
                InformationNode infoNode = (InformationNode) node;
                htmlString = infoNode.getHTML();
            }
        } else {
            nameAnchor = "name=\"" + anchor + "\"";

            // Walks through keys "0" to size-1, which only works if every key is a plain node
            // index.
            for (int i = 0; i < nodeMap.size(); i++) {
                String s = Integer.toString(i);

                FlowchartNode node = (FlowchartNode) nodeMap.get(s);

                if ((node != null) && (node.getType() == 1)) {
                    InformationNode infoNode = (InformationNode) node;
                    htmlString = infoNode.getHTML();

                    // If found, then return it
                    if (htmlString.indexOf(nameAnchor) != -1)
                        return htmlString;
                    else
                        htmlString = null;
                }
            }
        }
        return htmlString;
    }


    /**
     * Post:   Returns all of the flowchart nodes in an xml format
     */
    public String getFlowchartXML(String title) {
        // Text is inserted as is, with no escaping, so HTML in a node stays as markup inside the
        // XML.
        String xml = "<flowchart startnode=\"0\">\n";
        xml += "<title>\n     ";
        xml += title;
        xml += "\n</title>";

        int size = nodeMap.size();
        StringBuffer b = new StringBuffer(100);

        for (int i = 0; i < size; i++) {
            String key = Integer.toString(i);
            FlowchartNode node = (FlowchartNode) nodeMap.get(key);

            if (node instanceof InformationNode) {
                InformationNode infoNode = (InformationNode) node;

                b.append("  <infonode nodeid=\"");
                b.append(key);
                b.append("\"");

                if (node.getNextNode() != null) {
                    b.append(" nextnode=\"");
                    b.append(node.getNextNode().getNodeId());
                    b.append("\"");
                } else {
                    b.append(" nextnode=\"");
                    b.append("-1");
                    b.append("\"");
                }

                b.append(">\n");

                b.append("    <nodetext>");
                b.append(infoNode.getHTML());
                b.append("</nodetext>\n");

                b.append("  </infonode>\n");

                // The buffer is cleared after each node so it can be reused for the next one.
                xml += b.toString();
                b.delete(0, b.length());
            } else if (node instanceof DecisionNode) {
                DecisionNode decNode = (DecisionNode) node;

                b.append("  <jumpnode nodeid=\"");
                b.append(key);
                b.append("\">\n");

                // Add prepended text
                String preText = decNode.getPreText();
                if (preText != null) {
                    b.append("    <nodetext>");
                    b.append(preText);
                    b.append("</nodetext>\n");
                }

                // Add option nodes
                FlowchartChoice[] options = decNode.getChoiceList();
                int defaultOption = decNode.getDefaultChoice();

                for (int j = 0; j < options.length; j++) {
                    FlowchartChoice option = options[j];

                    b.append("    <optionnode nextnode=\"");
                    if (option.getNextNode() != null)
                        b.append(option.getNextNode().getNodeId());
                    else
                        b.append("-1");
                    b.append("\">\n");

                    // Add option text
                    if (option.getChoiceHtml() != null) {
                        b.append("      <nodetext>");
                        b.append(option.getChoiceHtml());
                        b.append("</nodetext>\n");
                    }

                    // Add default node
                    if (defaultOption == j)
                        b.append("      <default/>\n");

                    b.append("    </optionnode>\n");
                }

                // Add appended text
                String postText = decNode.getPostText();
                if (postText != null) {
                    b.append("    <nodetext>");
                    b.append(postText);
                    b.append("</nodetext>\n");
                }

                b.append("  </jumpnode>\n");

                xml += b.toString();
                b.delete(0, b.length());
            }
        }

        return xml + "</flowchart>";
    }

    public static final int CHOICE_SIZE = 10;

}
