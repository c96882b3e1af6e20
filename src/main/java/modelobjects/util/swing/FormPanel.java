package modelobjects.util.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

// FormPanel
//
// A JPanel that lays out rows & columns of input elements, separators, etc.
// Provides a separate instance of the GridBagLayout to each table to gain
// more control over putting widgets at specific relative sizes.
//
// To use, just add elements in row order, top to bottom, using the addElement method. You then decide how
// far to the right the item should go.

public class FormPanel extends JPanel
{
	public FormPanel() {
		this(2);	// 2 col = label, input widget
	}
	public FormPanel(int numColumns) {
		this.numColumns = numColumns;
		layout	        = new GridBagLayout();
		setLayout(layout);
		// JPanel's constructor calls setLayout before these fields are assigned; with layout still
		// null and this flag false, that call is ignored.
		doneWithConstructor = true;
	}
	public void setLayout(LayoutManager layout)
    {
        // Only this panel's own GridBagLayout is installed. Other managers are ignored during
        // construction and rejected afterwards.
        if (layout == this.layout)
			super.setLayout(layout);
        else if (doneWithConstructor)
			throw new IllegalArgumentException("can't change layout manager");
    }
    /**
     * Add an element that is one form-column wide and not centered
     */
    public void addElement(Component elem, int startCol)
	{
		// Only the last column grows and fills by default. With 2 columns, startCol 1 grows and
		// startCol 0 keeps its preferred width.
		addElement(elem, startCol, startCol == numColumns-1, startCol == numColumns-1);
	}
	/**
	 * Same as above, with the sizing behaviour given explicitly.
	 */
    public void addElement(Component elem, int startCol, boolean variableWidth, boolean fillWidth)
	{
		addElement(elem, startCol, 1, variableWidth, fillWidth);
	}
    public void addElement(Component elem, int startCol, int numCols,
					boolean variableWidth, boolean fillWidth)
	{
		addElement(elem, startCol, numCols, WEST, variableWidth, false, fillWidth, false);
	}
    public void addElement(
	   	Component 	elem,
		int 		startCol,
		int 		numCols,
		int 		gravity,
		boolean		variableWidth,
		boolean		fillWidth)
	{
		addElement(elem, startCol, numCols, gravity, variableWidth, false, fillWidth, false);
	}
    // Layout an element.
    //
    // param elem:	the element to add to the panel
    // param startCol:	the column to start this element on
    // param numCols:   the number of columns the control is allowed to occupy
    // param gravity:	if there is extra space around the control, how to anchor it on the row?
    // param variableWidth:	 can the widget grow/shrink in the X direction?
    // param variableHeight: can the widget grow/shrink in the Y direction?
    // param fillWidth:	can the widget take advantage of extra horizontal space by making itself bigger?
    // param fillHeight: can the widget take advantage of extra vertical space by making itself bigger?
	//
    public void addElement(
	   	Component 	elem,
		int 		startCol,
		int 		numCols,
		int 		gravity,
		boolean		variableWidth,
		boolean		variableHeight,
		boolean		fillWidth,
		boolean		fillHeight)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.gridx	        = startCol;
		c.gridwidth	= numCols;
		c.anchor	= gravity;
		c.weightx	= (variableWidth)  ? 1.0	: 0.0;
		c.weighty	= (variableHeight) ? 1.0	: 0.0;
		// Fill is derived from the two flags. Width only gives HORIZONTAL, both give BOTH, neither
		// gives NONE.
		c.fill		= (fillWidth && fillHeight) ? GridBagConstraints.BOTH : (fillWidth) ? GridBagConstraints.HORIZONTAL :
					  (fillHeight) ? GridBagConstraints.VERTICAL : GridBagConstraints.NONE;
		// Each element gets its own copy, so later changes to the shared itemInsets object do not
		// alter elements already added.
		c.insets	= (Insets)itemInsets.clone();
		layout.setConstraints(elem,c);
		// gridy is left relative, so rows follow the order of the add calls.
		add(elem, c, getComponentCount()); // add explicitly at end
	}
	public void addHorizontalDivider(Insets insets)
	{
		addHorizontalDivider(insets,BorderFactory.createLoweredBevelBorder());
	}
	public void addHorizontalDivider(Insets insets, Border dividerBorder)
	{
		Divider d = new Divider(insets,dividerBorder);
		// The divider spans every column and stretches horizontally only.
		addElement(d, 0, numColumns, CENTER, true, false, true, false);
	}
	public Insets getItemInsets() { return itemInsets; }
	/**
	 * This affects only elements added later. A null value makes the next addElement fail when the
	 * insets are cloned.
	 */
	public void	setItemInsets(Insets itemInsets) { this.itemInsets = itemInsets; }

	private Insets		itemInsets	= new Insets(2,2,2,2);
	private int		numColumns;
	private GridBagLayout	layout;
	private boolean		doneWithConstructor;

	// GridBagConstraint anchor-type constants
	public static final int EAST	= GridBagConstraints.EAST;
	public static final int WEST	= GridBagConstraints.WEST;
	public static final int NORTH	= GridBagConstraints.NORTH;
	public static final int SOUTH	= GridBagConstraints.SOUTH;
	public static final int NORTHEAST	= GridBagConstraints.NORTHEAST;
	public static final int SOUTHEAST	= GridBagConstraints.SOUTHEAST;
	public static final int NORTHWEST	= GridBagConstraints.NORTHWEST;
	public static final int SOUTHWEST	= GridBagConstraints.SOUTHWEST;
	public static final int CENTER	= GridBagConstraints.CENTER;

	/**
	 * A component with no content whose size is exactly its compound border: the outer margin plus
	 * the divider border.
	 */
	private static class Divider extends JComponent
	{
		Divider(Insets i, Border dividerBorder) {
			Border margin = BorderFactory.createEmptyBorder(i.top, i.left, i.bottom, i.right);
			setBorder(BorderFactory.createCompoundBorder(margin,dividerBorder));
		}
		public Dimension getPreferredSize() {
			// The preferred height is margin top+bottom plus the divider border's top+bottom
			// insets, and the width is likewise.
			Insets i = getBorder().getBorderInsets(this);
			return new Dimension(i.left + i.right, i.top + i.bottom);
		}
		/**
		 * Keeps GridBagLayout from shrinking the divider below its border, which would hide the
		 * line.
		 */
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}
	}
}
