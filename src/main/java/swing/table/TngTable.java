/*
 * Shows a TngTableModel's rows in a single-selection table. One renderer asks each row's column
 * for the cell's text, alignment and font colour, and gives marked rows their own background.
 * setRow clamps the index, selects the row and scrolls to it; both the table's own keys and key
 * events passed in from another component through listenerKeyPressed end up there. Column widths
 * are kept by model index and applied again whenever the model's structure changes. The row header
 * is a list with one entry per table row, refreshed on every model change, and a click on it or
 * the space bar toggles a row's mark while marking is on.
 */
package swing.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import library.TngColumn;

/**
 * A table over a TngTableModel. A column shows the cell (prepareRender: text and colour),
 * the column's colour goes before the row's colour. Column indexes in the methods are model indexes
 * (hidden columns too). With row marking (setRowMarkable) the row header shows
 * the mark; a click on it or the space bar marks the row.
 */
public class TngTable<M extends TngTableModel> extends JTable
{
  /**
   * Background of marked rows that are not selected; a selected row keeps the selection
   * background.
   */
  private static final Color COLOR_MARKED = new Color(0xDD, 0xEA, 0xFF);

  /**
   * Off by default; the space bar and header clicks both check it, and setRowMarkable also shows
   * or hides the header.
   */
  private boolean rowMarkable = false;
  private final RowHeader rowHeader = new RowHeader();
  /**
   * Widths indexed by model column; null leaves the table's own widths alone.
   */
  private int[] columnsWidth = null;

  public TngTable()
  {
    super();
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Object.class is the fallback for every column class, so all cells go through CellRenderer.
    setDefaultRenderer(Object.class, new CellRenderer());
    setAutoCreateColumnsFromModel(true);
    setFillsViewportHeight(true);
    getTableHeader().setReorderingAllowed(false);
    // Raises the row height to at least the font height plus 4 pixels and never lowers the
    // look-and-feel default.
    setRowHeight(Math.max(getRowHeight(), getFontMetrics(getFont()).getHeight() + 4));
    addKeyListener(new java.awt.event.KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        // Only a space with no modifier is handled; with no selected row, -1 reaches toggleMark,
        // whose range check in setMarked makes it do nothing.
        if (rowMarkable && e.getKeyCode() == KeyEvent.VK_SPACE && e.getModifiersEx() == 0)
        {
          getTableModel().toggleMark(getSelectedRow());
          e.consume();
        }
      }
    });
  }

  /**
   * Returns null for any other model, so callers check it first; the cast to M is unchecked.
   */
  @SuppressWarnings("unchecked")
  public M getTableModel()
  {
    TableModel m = getModel();
    return m instanceof TngTableModel ? (M)m : null;
  }

  @Override
  public void setModel(TableModel model)
  {
    super.setModel(model);
    // JTable's constructor calls setModel before this class's fields are set, so rowHeader can
    // still be null here.
    if (rowHeader != null) rowHeader.refresh();
  }

  @Override
  public void tableChanged(TableModelEvent e)
  {
    super.tableChanged(e);
    // A HEADER_ROW event rebuilds the columns from the model and resets their widths, so the
    // stored widths are applied again.
    if (e.getFirstRow() == TableModelEvent.HEADER_ROW && columnsWidth != null)
      applyColumnsWidth();
    if (rowHeader != null) rowHeader.refresh();
  }

  /*--------------------------------------------------------------------------------------------*/
  /* values */

  public String getColumnValueAsString(int row, int modelColumn)
  {
    TngTableModel m = getTableModel();
    // Out-of-range rows, including -1 for no selection, give null instead of an exception.
    if (m == null || row < 0 || row >= m.getRowCount()) return null;
    return m.getValueAsString(row, modelColumn);
  }

  public String getSelectedColumnValueAsString(int modelColumn)
  {
    return getColumnValueAsString(getSelectedRow(), modelColumn);
  }

  /*--------------------------------------------------------------------------------------------*/
  /* moving over the rows */

  /** selects a row (kept within the table, Integer.MAX_VALUE = the last) */
  public void setRow(int row)
  {
    // Clamps the index into the table: with 5 rows, 7 selects row 4 and -1 selects row 0; an empty
    // table just loses its selection.
    int count = getRowCount();
    if (count == 0)
    {
      clearSelection();
      return;
    }
    if (row >= count) row = count - 1;
    if (row < 0) row = 0;
    setRowSelectionInterval(row, row);
    // The cell of column 0, spacing included, is enough to scroll vertically to the row.
    Rectangle r = getCellRect(row, 0, true);
    scrollRectToVisible(r);
  }

  public void toFirstRow()
  {
    setRow(0);
  }

  public void toLastRow()
  {
    setRow(Integer.MAX_VALUE);
  }

  /** reloads the model and selects the first row */
  public void refreshAndReset()
  {
    TngTableModel m = getTableModel();
    if (m == null) return;
    m.refreshSafe();
    toFirstRow();
  }

  /**
   * Moving keys (arrows, PageUp/PageDown, Ctrl+Home/End) from another component (e.g. the
   * barcode field) that has the focus in place of the table.
   */
  public void listenerKeyPressed(KeyEvent e)
  {
    int row = getSelectedRow();
    // A page is the number of rows that fit in the visible height, minus one, and at least 1: 200
    // pixels at 20 per row give 9.
    int page = Math.max(1, getVisibleRect().height / Math.max(1, getRowHeight()) - 1);
    boolean ctrl = (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0;
    switch (e.getKeyCode())
    {
      case KeyEvent.VK_UP: setRow(row - 1); break;
      case KeyEvent.VK_DOWN: setRow(row + 1); break;
      case KeyEvent.VK_PAGE_UP: setRow(row - page); break;
      case KeyEvent.VK_PAGE_DOWN: setRow(row + page); break;
      // Home and End without Ctrl return early and are not consumed, so the focused component
      // still receives them.
      case KeyEvent.VK_HOME: if (!ctrl) return; toFirstRow(); break;
      case KeyEvent.VK_END: if (!ctrl) return; toLastRow(); break;
      default: return;
    }
    // Only the keys handled above are consumed.
    e.consume();
  }

  /*--------------------------------------------------------------------------------------------*/
  /* columns */

  /** column widths in the order of the model's columns (hidden columns are skipped) */
  public void setColumnsWidth(int[] widths)
  {
    // Stored so that tableChanged can apply the widths again after a structure change.
    columnsWidth = widths;
    applyColumnsWidth();
  }

  private void applyColumnsWidth()
  {
    TngTableModel m = getTableModel();
    if (m == null || columnsWidth == null) return;
    // i is a model column; hidden columns have no view column and are passed over, and only as
    // many columns as both the array and the model hold are set.
    for (int i = 0; i < columnsWidth.length && i < m.getColumns().length; i++)
    {
      int view = m.getViewColumn(i);
      if (view < 0 || view >= getColumnModel().getColumnCount()) continue;
      TableColumn c = getColumnModel().getColumn(view);
      c.setPreferredWidth(columnsWidth[i]);
      // A width of 0 also pins the minimum and maximum to 0, so the column cannot be dragged
      // wider.
      if (columnsWidth[i] == 0)
      {
        c.setMinWidth(0);
        c.setMaxWidth(0);
      }
    }
  }

  /*--------------------------------------------------------------------------------------------*/
  /* row marking */

  public void setRowMarkable(boolean rowMarkable)
  {
    this.rowMarkable = rowMarkable;
    rowHeader.setVisible(rowMarkable);
  }

  /** the row header (for JScrollPane.setRowHeaderView) */
  public Component getRowHeader()
  {
    return rowHeader;
  }

  /*--------------------------------------------------------------------------------------------*/
  private class CellRenderer extends DefaultTableCellRenderer
  {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      // The superclass sets the selection and focus look first; the lines below override only the
      // text, alignment, foreground and, for unselected rows, the background.
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      TngTableModel m = getTableModel();
      if (m == null) return this;
      // Converts the view column to a model column, because the TngColumn array holds hidden
      // columns too.
      TngColumn c = m.getColumn(m.getModelColumn(column));
      // The value goes in through renderValue and the text comes back in renderString after
      // prepareRender, so one column object serves every cell it renders.
      c.renderValue = value;
      c.prepareRender();
      setText(c.renderString);
      TngVisualizer v = c.getVisualizer();
      setHorizontalAlignment(v == null ? SwingConstants.LEFT : v.getAlignment());
      // Colour order: the column's colour, then the row's, then the table's selection or normal
      // foreground.
      Color fg = c.foregroundColor != null ? c.foregroundColor : m.getRow(row).foregroundColor;
      if (fg == null) fg = isSelected ? table.getSelectionForeground() : table.getForeground();
      setForeground(fg);
      if (!isSelected)
        setBackground(m.isMarked(row) ? COLOR_MARKED : table.getBackground());
      return this;
    }
  }

  /** the row header: the mark of a marked row */
  private class RowHeader extends JList<Integer>
  {
    private final HeaderModel model = new HeaderModel();

    RowHeader()
    {
      setModel(model);
      setFixedCellWidth(20);
      // Not focusable, so a click on the header leaves keyboard focus where it is.
      setFocusable(false);
      // Hidden until setRowMarkable(true).
      setVisible(false);
      setBackground(UIManager.getColor("Panel.background"));
      setCellRenderer(new ListCellRenderer<Integer>()
      {
        private final JLabel label = new JLabel();
        public Component getListCellRendererComponent(JList<? extends Integer> list, Integer value, int index, boolean isSelected, boolean cellHasFocus)
        {
          TngTableModel m = getTableModel();
          // The list index equals the table row, because HeaderModel takes its size from the
          // table's row count.
          label.setText(m != null && m.isMarked(index) ? "\u2714" : "");
          label.setHorizontalAlignment(SwingConstants.CENTER);
          return label;
        }
      });
      addMouseListener(new MouseAdapter()
      {
        public void mousePressed(MouseEvent e)
        {
          // locationToIndex gives -1 when there is no row; toggleMark fires a row update, and the
          // table's tableChanged then refreshes this header.
          int row = locationToIndex(e.getPoint());
          TngTableModel m = getTableModel();
          if (m != null && row >= 0 && rowMarkable) m.toggleMark(row);
        }
      });
    }

    void refresh()
    {
      // Matching the table's row height keeps each header cell level with its row.
      setFixedCellHeight(TngTable.this.getRowHeight());
      model.fire();
      revalidate();
      repaint();
    }
  }

  private class HeaderModel extends AbstractListModel<Integer>
  {
    public int getSize()
    {
      return getRowCount();
    }

    public Integer getElementAt(int index)
    {
      return index;
    }

    void fire()
    {
      // Reports the whole list as changed; with no rows the range is 0 to 0.
      fireContentsChanged(this, 0, Math.max(0, getSize() - 1));
    }
  }
}
