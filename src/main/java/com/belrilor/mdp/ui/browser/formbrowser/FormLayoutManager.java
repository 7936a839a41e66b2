/*
 * Lays out a form of rows, each a label followed by value elements, in an area as wide as the
 * screen. layout() picks one label column width for all rows from the elements' minimum and
 * maximum widths. layoutRow() then stacks the rows top to bottom, and adjustValuesInRow() wraps
 * each row's values into lines, squeezing or widening them to fill the value column. The first
 * pass is a dry run that sizes elements but does not place values. Values reporting an
 * unacceptable layout are made full-screen and layout() repeats until a pass flags none, ending
 * with a placing pass that records the total height in extents. relayout() clears all sizes,
 * forces a fresh dry run and then lets each row update its elements.
 */
package com.belrilor.mdp.ui.browser.formbrowser;

import com.belrilor.mdp.ui.browser.BrowserRect;

import java.util.Vector;

public class FormLayoutManager
{
    /**
     * Passed as the height argument to every element layout call in this class.
     */
    public static final int ANY_HEIGHT = -1;
    public static final int ANY_WIDTH  = -1;

    /**
     * Rows in the order they are stacked from the top; each row's first element is treated as its
     * label.
     */
    private Vector formRows = new Vector();
    private FormLayoutConfig ls;
    private int labelWidth;
    private int valueWidth;
    private int screenWidth;
    /**
     * True while a pass should only size elements: values are not placed and extents is not
     * updated. It starts true, so the first layout() is always a dry run.
     */
    private boolean dryRun;
    /**
     * Total laid-out area; only its size is ever changed, set to the screen width and the final y
     * position after a placing pass.
     */
    private BrowserRect extents;

    public FormLayoutManager(FormLayoutConfig ls)
    {
        this.ls = ls;
        this.dryRun = true;

        // The field has no initializer, so this check always passes and extents starts as an empty
        // rectangle at the origin.
        if (extents == null)
        {
            extents = new BrowserRect(0, 0, 0, 0);
        }
    }

    public void addRow(FormRow formRow)
    {
        formRows.addElement(formRow);
    }

    public BrowserRect getExtents()
    {
        return extents;
    }

    /**
     * Asks each row, in order, to update its elements; relayout() calls this after layout() has
     * finished.
     */
    public void updateLayout()
    {
		System.out.println("in update layout of formlayoutmanager");
        int n = formRows.size();

        for (int i = 0; i < n; i ++)
        {
            FormRow row = (FormRow) formRows.elementAt(i);
			System.out.println("call updatelayout of row");
            row.updateLayout();
        }
    }

    /**
     * Decides whether element can join line by shrinking squeezable elements toward their minimum
     * widths. The shortfall is element.width minus remainingWidth. It fails when the combined
     * slack of the line's squeezable elements and element is smaller, when nothing is squeezable,
     * or when line holds an even number of elements, including none. On success the shrunken
     * elements are laid out again, so callers must reread their widths.
     */
    private boolean squeezeLine(Vector line, FormElement element, float remainingWidth)
    {
        int i;
        FormElement e;
        int maxSqueezableWidth = 0;

        boolean retVal = true;
        
        Vector squeezableElements = new Vector();

        for (i = 0; i < line.size(); i ++)
        {
            e = (FormElement) line.elementAt(i);

            if (e.canSqueeze())
            {
                maxSqueezableWidth +=  (e.width - e.getMinimumWidth());

                squeezableElements.addElement(e);
            }
        }

        if (element.canSqueeze())
        {
            maxSqueezableWidth +=  (element.width - element.getMinimumWidth());

            squeezableElements.addElement(element);
        }

        float extraWidthToAccomodate = (element.width - remainingWidth);

        if (extraWidthToAccomodate > maxSqueezableWidth ||
            squeezableElements.size() == 0)
        {
            retVal = false;
        }

        // Squeezing is allowed only when the line has an odd count, so a line that takes the new
        // element ends with an even count.
        if (line.size() % 2 == 0)
        {
            retVal = false;
        }

        if (retVal)
        {
            int[] widths = new int[squeezableElements.size()];

            for (i = 0; i < widths.length; i ++)
            {
                widths[i] = 0;
            }

            i = 0;

            // Take one pixel at a time from each squeezable element in turn
            while (extraWidthToAccomodate > 0)
            {
                if (i == squeezableElements.size())
                {
                    i = 0;
                }

                e = (FormElement) squeezableElements.elementAt(i);

                // An element stops giving pixels once its share reaches its slack. Example: a
                // shortfall of 5 with slacks of 1 and 10 gives shares of 1 and 4.
                if ((e.width - e.getMinimumWidth()) > widths[i])
                {
                    widths[i] ++;
                    extraWidthToAccomodate -= 1;
                }

                i ++;
            }

            for (i = 0; i < widths.length; i ++)
            {
                e = (FormElement) squeezableElements.elementAt(i);

                // Each element is laid out again at its reduced width rather than just resized, so
                // its final width comes from its own layout.
                e.layout(e.width - widths[i], ANY_HEIGHT);
            }
        }

        return retVal;
    }

    /**
     * Wraps the value elements into lines no wider than lineWidth, widens each line's elements to
     * fill it and, outside a dry run, places them line by line from (xPosition, yPosition).
     * Returns the y below the last line, or yPosition unchanged during a dry run.
     */
    private float adjustValuesInRow(Vector elements, float lineWidth,
                                    float xPosition, float yPosition)
    {
        FormElement element;
        Vector lines = new Vector();

        Vector line = null;
        int parseWidth = 0;
        int i;

        for (i = 0; i < elements.size(); i ++)
        {
            element = (FormElement) elements.elementAt(i);

            // A full-screen element closes any open line and takes a line of its own at the full
            // line width.
            if (element.hasFullScreenWidth())
            {
                if (line != null)
                {
                    lines.addElement(line);
                }

                line = new Vector();
                element.layout(lineWidth, ANY_HEIGHT);
                line.addElement(element);
                lines.addElement(line);

                line = null;
                parseWidth = 0;
                continue;
            }

            if (line == null)
            {
                line = new Vector();
                parseWidth = 0;
            }

            if (line != null)
            {
                // Laid out at the whole line width first, so the width read below is what the
                // element takes with no limit beyond the line.
                element.layout(lineWidth, ANY_HEIGHT);

                // TODO: Handle cases where there are elements whose maxWidth is < lineWidth/2;
                //		 These will never get into a line for symmetric strategy to be applied!!
                //       Make a list of elements that must be squeezable, so they can be squeezed
                //		 when the next element causes the first to spill to next line!
                if ((element.width + parseWidth) <= lineWidth)
                {
					line.addElement(element);

					parseWidth += element.width;
                }
                else
                {
					// The element does not fit in the width left on this line, so shrinking the
					// line is tried before wrapping.
					if (squeezeLine(line, element, (lineWidth - parseWidth)))
					{
						// Squeezing changed widths through layout, so the used width is summed
						// again from the line's elements.
						parseWidth = 0;
						FormElement e;
	
						for (int k = 0; k < line.size(); k ++)
						{
							e = (FormElement) line.elementAt(k);
			
							parseWidth += e.width;
						}

						line.addElement(element);

						parseWidth += element.width;
					}
					else
					{
						// A line still empty because its first element is wider than the whole
						// line is reused rather than stored empty.
						if (line.size() > 0)
						{
							lines.addElement(line);

							line = new Vector();
						}

						line.addElement(element);
						parseWidth = 0;

						parseWidth += element.width;
					}
                }
            }
        }

        // Stores the last open line; a trailing full-screen element has already stored its own
        // line and left this null.
        if (line != null)
        {
            lines.addElement(line);
        }

        for (i = 0; i < lines.size(); i ++)
        {
            Vector line1 = (Vector) lines.elementAt(i);

            int noOfElements = line1.size();
            // Equal share of the line per element, truncated to an int; the line is split evenly
            // only if every element fits in it.
            int individualElementWidth = (int) (lineWidth / noOfElements);
            boolean hasSymmetry = true;

            int totalMinWidth = 0;
            int j;

            for (j = 0; j < noOfElements; j ++)
            {
                FormElement fe = (FormElement) line1.elementAt(j);

                if (fe.width > individualElementWidth)
				{
					hasSymmetry = false;
				}

                totalMinWidth += fe.width;
            }

            if (hasSymmetry)
            {
				// The remainder is dropped so every element gets the same whole share. Example:
				// width 131 and 3 elements give 129, so each element is 43 wide.
				float newLineWidth = lineWidth - (lineWidth % noOfElements);
				float equatedWidth = newLineWidth / noOfElements;

                for (j = 0; j < noOfElements; j ++)
                {
                    FormElement fe = (FormElement) line1.elementAt(j);

                    fe.setSize(equatedWidth, fe.height);
                }
            }
            else
            {
                // Otherwise the unused width is divided evenly and added to each element, dropping
                // the remainder. Example: width 131 with elements of 70 and 40 leaves 21, trimmed
                // to 20, so they become 80 and 50.
                float leftOverWidth = lineWidth - totalMinWidth;
				leftOverWidth -= (leftOverWidth % noOfElements);

                float incrWidth = leftOverWidth / noOfElements;

                for (j = 0; j < noOfElements; j ++)
                {
                    FormElement fe = (FormElement) line1.elementAt(j);

                    fe.setSize(fe.width + incrWidth, fe.height);
                }
            }
        }

        // Position the elements line by line; each line is as tall as its tallest element.
        if (!dryRun)
        {
            float yPos = yPosition;

            for (i = 0; i < lines.size(); i ++)
            {
                Vector line1 = (Vector) lines.elementAt(i);

                int noOfElements = line1.size();
                float maxHeight = 0;
                float xPos = xPosition;

                int j;

                for (j = 0; j < noOfElements; j ++)
                {
                    FormElement fe = (FormElement) line1.elementAt(j);

                    fe.setLocation(xPos, yPos);

                    xPos += fe.width;

                    if (fe.height > maxHeight)
                    {
                        maxHeight = fe.height;
                    }
                }

                yPos += maxHeight;
            }

            yPosition = yPos;
        }

        return yPosition;
    }

    /**
     * Lays out one row starting at yPosition and returns the y where the next row starts. The
     * first element is taken as the label, so the row must not be empty. A full-screen label spans
     * the screen and its values go beneath it across the full width. Otherwise the label fills the
     * left column and its values fill the value column to its right.
     */
    private float layoutRow(FormRow row, float yPosition)
    {
        Vector elements = row.getFormElementArray();
        FormElement leftLabel = (FormElement) elements.elementAt(0);

        int valWidth = valueWidth;
        int xPosition = labelWidth;

        if (leftLabel.hasFullScreenWidth())
        {
            valWidth = screenWidth;

            xPosition = 0;

            leftLabel.layout(screenWidth, ANY_HEIGHT);
            leftLabel.setSize(screenWidth, leftLabel.height);
            leftLabel.setLocation(0f, yPosition);
			System.out.println("yPosition is::" + yPosition + "leftLabel.height is::" + leftLabel.height);
			
			// Only a full-screen label moves y down here; a column label shares its top with its
			// values.
			yPosition += leftLabel.height;
        }
        else
        {
            leftLabel.layout(labelWidth, ANY_HEIGHT);
            leftLabel.setSize(labelWidth, leftLabel.height);
            leftLabel.setLocation(0f, yPosition);
        }	

        if (elements.size() > 1)
        {
            Vector rightElements = new Vector();

            // compute the row starting y
            float originalYPos = yPosition;

            for (int i = 1; i < elements.size(); i ++)
            {
                rightElements.addElement(elements.elementAt(i));
            }

            // layout values horizontally beside the label
			System.out.println("yPosition is::" + yPosition);
            // During a dry run this returns yPosition unchanged, so the label height alone decides
            // how far the row advances.
            yPosition = adjustValuesInRow(rightElements, valWidth,
            							  xPosition, yPosition);

            // make the label and its values equally tall
            if (!leftLabel.hasFullScreenWidth())
            {
                // The row ends at whichever is lower, the label or its values; a label shorter
                // than its values is stretched to their height.
                if (yPosition < (leftLabel.height + originalYPos))
                {
                    yPosition = originalYPos + leftLabel.height;
                }
                else
                {
                    leftLabel.setSize(leftLabel.width, (yPosition - originalYPos));
                }
            }
        }

		return yPosition;
    }

    /**
     * Chooses the label column width for all rows, lays the rows out top to bottom and, after a
     * dry run, flags values that need full width and runs again. Each call restarts from half the
     * screen width, so flags set by one pass change the columns of the next.
     */
    public void layout()
    {
        if (formRows != null)
        {
            screenWidth = ls.screenWidth;

            labelWidth	= screenWidth / 2;

            // Choose the label column width from the minimum and maximum
            // widths of the labels and their values.
            int maxLeftWidth = 0;
            int minLeftWidth = screenWidth / 3;
            int maxRightWidth = 0;

            int i = 0; 	int n = formRows.size();
            for (; i < n; i ++)
            {
                FormRow row = (FormRow) formRows.elementAt(i);
                Vector elements = row.getFormElementArray();

                FormElement leftLabel = (FormElement) elements.elementAt(0);

                // A label whose maximum width is more than twice the screen, or whose row holds
                // any full-screen value, is made full-screen so the row stacks instead of using
                // two columns.
                if (leftLabel.getMaximumWidth() > (screenWidth * 2))
                {
                    leftLabel.setFullScreenWidth();
                }

                if (elements.size() > 1)
                {
                    for (int j = 1; j < elements.size(); j ++)
                    {
                        FormElement f = (FormElement) elements.elementAt(j);

                        if (f.hasFullScreenWidth())
                        {
                            leftLabel.setFullScreenWidth();
                            break;
                        }
                    }
                }
            }

            i = 0; n = formRows.size();
            for (; i < n; i ++)
            {
                FormRow row = (FormRow) formRows.elementAt(i);
                Vector elements = row.getFormElementArray();

                FormElement leftLabel = (FormElement) elements.elementAt(0);

                // Rows with a full-screen label, or with no values, do not affect the column
                // widths.
                if (!leftLabel.hasFullScreenWidth() && elements.size() > 1)
                {
                    int minLW = leftLabel.getMinimumWidth();
                    int maxLW = leftLabel.getMaximumWidth();

                    int minRW = 0;
                    int maxRW = 0;

                    for (int j = 1; j < elements.size(); j ++)
                    {
                        FormElement e = (FormElement) elements.elementAt(j);

                        minRW += e.getMinimumWidth();
                        maxRW += e.getMaximumWidth();
                    }

                    if (maxLW > maxLeftWidth)
                    {
                        maxLeftWidth = maxLW;
                    }

                    if (minLW > minLeftWidth)
                    {
                        minLeftWidth = minLW;
                    }

                    if (maxRW > maxRightWidth)
                    {
                        maxRightWidth = maxRW;
                    }
                }
            }

            // If the widest label and the widest set of values fit side by side, the label column
            // is exactly as wide as the widest label; if not, it still shrinks to the widest label
            // when that is under half the screen.
            if ((maxLeftWidth + maxRightWidth) <= screenWidth)
            {
                labelWidth = maxLeftWidth;
            }
            else if (labelWidth > maxLeftWidth)
            {
                labelWidth = maxLeftWidth;
            }
            else
            {
            	// Otherwise values are measured as if they wrap two per line, so the widest pair
            	// of maximum widths is used instead of each whole row.
            	maxRightWidth = 0;

	            i = 0; n = formRows.size();
	            for (; i < n; i ++)
	            {
	                FormRow row = (FormRow) formRows.elementAt(i);
	                Vector elements = row.getFormElementArray();

	                FormElement leftLabel = (FormElement) elements.elementAt(0);

	                if (!leftLabel.hasFullScreenWidth())
	                {
	                	int j = 1;

		                while (j < elements.size())
		                {
		                	// Values are measured two at a time
							int minRW = 0;
		                    int maxRW = 0;

		                	for (int k = 0; k < 2; k ++, j ++)
		                	{
	                        	// check for j overflow!
	                        	if (j >= elements.size())
	                        	{
	                        		break;
	                        	}

		                    	FormElement e = (FormElement) elements.elementAt(j);

	                        	minRW += e.getMinimumWidth();
	                        	maxRW += e.getMaximumWidth();
		                	}

                        	if (maxRW > maxRightWidth)
                        	{
                        		maxRightWidth = maxRW;
                        	}
	                	}
	                }
	            }

	            if ((maxLeftWidth + maxRightWidth) <= screenWidth)
				{
				    labelWidth = maxLeftWidth;
				}
	            else if (maxRightWidth < (screenWidth - labelWidth))
				{
				    // The pairs fit beside a half-screen label, so the label column takes all the
				    // width the values leave.
				    labelWidth = screenWidth - maxRightWidth;
				}
				else
				{
				    // Otherwise the screen is split in proportion to the widest label and widest
				    // pair. Example: screen 240, label 150 and pair 180 give 36000 / 330 = 109,
				    // leaving 131 for values.
				    labelWidth = (screenWidth * maxLeftWidth) / (maxLeftWidth + maxRightWidth);
				}
            }

            valueWidth = screenWidth - labelWidth;
            float yPosition = 0;

            i = 0; n = formRows.size();
            for (; i < n; i ++)
            {
                FormRow row = (FormRow) formRows.elementAt(i);
                // Each row starts where the previous one ended.
                yPosition = layoutRow(row, yPosition);
            }

            if (!dryRun)
            {
				System.out.println("ls.screenWidth, yPosition" + ls.screenWidth + ", " + yPosition);
            	// Only a placing pass records the height; the x and y of extents stay as they are.
            	extents.setSize(ls.screenWidth, yPosition);
            }
            else
            {
            	// The next pass places elements unless a value below asks for full width, which
            	// makes it another dry run. The recursion ends only after a pass flags no value
            	// and a placing pass has run.
            	dryRun = false;

	            i = 0; n = formRows.size();
	            for (; i < n; i ++)
	            {
	                FormRow row = (FormRow) formRows.elementAt(i);
	                Vector elements = row.getFormElementArray();

	                if (elements.size() > 1)
	                {
	                    for (int j = 1; j < elements.size(); j ++)
	                    {
	                        FormElement f = (FormElement) elements.elementAt(j);

	                        // A value whose sized layout is not acceptable is made full-screen, so
	                        // the next pass gives it a line of its own.
	                        if (!f.hasFullScreenWidth() && !f.isAcceptableLayout())
	                        {
	                            f.setFullScreenWidth();
	                            dryRun = true;
	                        }
	                    }
	                }
	            }

				// Layout again!
	            layout();
            }
        }
    }

    /**
     * Clears every element's location and size to zero and forces a dry run, so the whole layout
     * sequence runs from scratch before each row updates its elements.
     */
    public void relayout()
    {
        int i = 0; int n = formRows.size();
        for (; i < n; i ++)
        {
            FormRow row = (FormRow) formRows.elementAt(i);
            Vector elements = row.getFormElementArray();

            for (int j = 0; j < elements.size(); j ++)
            {
                FormElement element = (FormElement) elements.elementAt(j);

                element.setLocation(0, 0);
                element.setSize(0, 0);
            }
        }

        dryRun = true;
        layout();
		System.out.println("call a updatelayout");
    	updateLayout();
    }
}
