/*
 * Measures FlowLayout sizes that allow for wrapping, so the container asks for enough height to
 * show every row. layoutSize walks the visible components in order and fills rows up to the width
 * available. When the next component would overflow, it starts a new row, and addRow folds each
 * finished row into the running total. Preferred and minimum sizes both come from this one pass,
 * using each component's preferred or minimum size, and the work runs under the container's tree
 * lock.
 */
package swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A FlowLayout that wraps the components onto further rows when the width is short
 * and returns the preferred height to match (usable in a JScrollPane).
 */
public class WrapLayout extends FlowLayout
{
  public WrapLayout(int align, int hgap, int vgap)
  {
    super(align, hgap, vgap);
  }

  @Override
  public Dimension preferredLayoutSize(Container target)
  {
    return layoutSize(target, true);
  }

  @Override
  public Dimension minimumLayoutSize(Container target)
  {
    Dimension d = layoutSize(target, false);
    // The minimum width ends hgap + 1 pixels below the measured one: with hgap 5, a measured 200
    // becomes 194.
    d.width -= getHgap() + 1;
    return d;
  }

  private Dimension layoutSize(Container target, boolean preferred)
  {
    synchronized (target.getTreeLock())
    {
      // the container's width; before the first layout the parent's width
      Container c = target;
      while (c.getSize().width == 0 && c.getParent() != null) c = c.getParent();
      int targetWidth = c.getSize().width;
      // When no ancestor has a width yet, the width is unbounded, so every component fits on one
      // row.
      if (targetWidth == 0) targetWidth = Integer.MAX_VALUE;

      Insets insets = target.getInsets();
      // Example: width 400, no insets and hgap 5 give rows of at most 390 pixels.
      int maxWidth = targetWidth - (insets.left + insets.right + getHgap() * 2);
      Dimension dim = new Dimension(0, 0);
      int rowWidth = 0, rowHeight = 0;

      for (int i = 0; i < target.getComponentCount(); i++)
      {
        Component m = target.getComponent(i);
        if (!m.isVisible()) continue;
        Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();
        if (rowWidth + d.width > maxWidth)
        {
          addRow(dim, rowWidth, rowHeight);
          rowWidth = 0;
          rowHeight = 0;
        }
        // A gap goes only between components, never before the first in a row.
        if (rowWidth != 0) rowWidth += getHgap();
        rowWidth += d.width;
        rowHeight = Math.max(rowHeight, d.height);
      }
      // The last row is flushed after the loop; with no visible components it adds nothing, so
      // only insets and gaps remain.
      addRow(dim, rowWidth, rowHeight);

      dim.width += insets.left + insets.right + getHgap() * 2;
      dim.height += insets.top + insets.bottom + getVgap() * 2;

      // in a JScrollPane the width must not exceed the visible part
      Container scrollPane = SwingUtilities.getAncestorOfClass(JScrollPane.class, target);
      // The reduction applies only once the container has been validated.
      if (scrollPane != null && target.isValid())
        dim.width -= (getHgap() + 1);
      return dim;
    }
  }

  private void addRow(Dimension dim, int rowWidth, int rowHeight)
  {
    dim.width = Math.max(dim.width, rowWidth);
    // The vertical gap goes only between rows: heights 20 and 30 with vgap 5 give 55.
    if (dim.height > 0) dim.height += getVgap();
    dim.height += rowHeight;
  }
}
