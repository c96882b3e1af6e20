package modelobjects.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the components out in a grid, row by row, with as many columns as the column list names.
 * Each entry of the column (or row) list is "p", sized to the preferred size of its widest
 * (or tallest) component, or "r", which in addition takes an equal share of the room left over.
 * Rows not named in the row list are "p".
 */
public class PartitionLayout implements LayoutManager
{
    private final boolean uniformRows;
    private final boolean[] resizableColumns;
    private final boolean[] resizableRows;
    private final int hgap, vgap, margin;

    public PartitionLayout(boolean uniformRows, String columns, int gap) {
        this(uniformRows, columns, gap, gap, 0, "");
    }

    /**
     * @param uniformRows  true gives every row the height of the tallest
     * @param columns      a comma separated list of "p" and "r", one per column
     * @param hgap         the room between columns
     * @param vgap         the room between rows
     * @param margin       the room around the grid
     * @param rows         a comma separated list of "p" and "r", one per row, or ""
     */
    public PartitionLayout(boolean uniformRows, String columns, int hgap, int vgap,
                           int margin, String rows) {
        this.uniformRows = uniformRows;
        this.resizableColumns = parse(columns);
        this.resizableRows = parse(rows);
        this.hgap = hgap;
        this.vgap = vgap;
        this.margin = margin;
    }

    private static boolean[] parse(String spec) {
        String[] parts = spec.trim().length() == 0 ? new String[0] : spec.split(",");
        boolean[] result = new boolean[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = parts[i].trim().toLowerCase().startsWith("r");
        }
        return result;
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        int[] widths = new int[resizableColumns.length];
        int[] heights = new int[rowCount(parent)];
        measure(parent, widths, heights);
        Insets insets = parent.getInsets();
        return new Dimension(sum(widths, hgap) + 2 * margin + insets.left + insets.right,
                             sum(heights, vgap) + 2 * margin + insets.top + insets.bottom);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    public void layoutContainer(Container parent) {
        int[] widths = new int[resizableColumns.length];
        int[] heights = new int[rowCount(parent)];
        measure(parent, widths, heights);
        Dimension preferred = preferredLayoutSize(parent);
        share(widths, resizableColumns, parent.getWidth() - preferred.width);
        share(heights, resizableRows, parent.getHeight() - preferred.height);

        Insets insets = parent.getInsets();
        int n = parent.getComponentCount();
        int y = insets.top + margin;
        for (int row = 0; row < heights.length; row++) {
            int x = insets.left + margin;
            for (int col = 0; col < widths.length; col++) {
                int i = row * widths.length + col;
                if (i < n) {
                    Component c = parent.getComponent(i);
                    int h = Math.min(c.getPreferredSize().height, heights[row]);
                    c.setBounds(x, y + (heights[row] - h) / 2, widths[col], h);
                }
                x += widths[col] + hgap;
            }
            y += heights[row] + vgap;
        }
    }

    private int rowCount(Container parent) {
        int columns = Math.max(1, resizableColumns.length);
        return (parent.getComponentCount() + columns - 1) / columns;
    }

    private void measure(Container parent, int[] widths, int[] heights) {
        int tallest = 0;
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Dimension d = parent.getComponent(i).getPreferredSize();
            int col = i % widths.length, row = i / widths.length;
            widths[col] = Math.max(widths[col], d.width);
            heights[row] = Math.max(heights[row], d.height);
            tallest = Math.max(tallest, d.height);
        }
        if (uniformRows) {
            java.util.Arrays.fill(heights, tallest);
        }
    }

    /**
     * Gives each resizable entry an equal share of extra, when there is room to spare.
     */
    private static void share(int[] sizes, boolean[] resizable, int extra) {
        int count = 0;
        for (int i = 0; i < sizes.length && i < resizable.length; i++) {
            if (resizable[i]) count++;
        }
        for (int i = 0; extra > 0 && i < sizes.length && i < resizable.length; i++) {
            if (resizable[i]) sizes[i] += extra / count;
        }
    }

    private static int sum(int[] sizes, int gap) {
        int total = 0;
        for (int i = 0; i < sizes.length; i++) {
            total += sizes[i];
        }
        return total + Math.max(0, sizes.length - 1) * gap;
    }
}
