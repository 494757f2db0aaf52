package panels.tables;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import library.Nat;
import library.TngParams;
import library.TngUtilities;

import panels.TngPanel;
import panels.buttons.ToolsButtonDefault;

import swing.Icons;
import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngScrollPane;
import swing.table.TngTable;
import swing.table.TngTableModelSql;
import swing.table.TngTableRow;

/**
 * Panel with a table over SQL (TngTableModelSql) with a user filter. The subclass sets the
 * columns and tables in tableInitialize (called from the constructor), fills computed values
 * in tableRowValues and builds the condition of its filter in getFilter.
 * In selectable mode Enter or double click confirms the dialog (doSave of the subclass).
 */
public class PanelTableSelect extends TngPanel
{
  /** values of the user filter (subclasses read them in getFilter) */
  public TngParams filter = new TngParams();

  private boolean selectableMode;
  private boolean filterOnShow;
  private boolean markableMode;

  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngTable<TngTableModelSql> jTable = new TngTable<>();
  private TngScrollPane jScroll = new TngScrollPane();
  private JPanel jPanelInfo = new JPanel();
  private JPanel jPanelQuick = new JPanel();
  private JPanel jPanelButtons = new JPanel();
  private ToolsButtonDefault jFilter = new ToolsButtonDefault();
  private ToolsButtonDefault jSelect = new ToolsButtonDefault();
  private ToolsButtonDefault jClose = new ToolsButtonDefault();

  public PanelTableSelect(boolean selectableMode, boolean filterOnShow)
  {
    this(selectableMode, filterOnShow, false);
  }

  public PanelTableSelect(boolean selectableMode, boolean filterOnShow, boolean markableMode)
  {
    this.selectableMode = selectableMode;
    this.filterOnShow = filterOnShow;
    this.markableMode = markableMode;
    try
    {
      jbInit();
      initTools();
      tableInitialize();
    }
    catch (Exception e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception
  {
    setLayout(gridBagLayout1);
    jTable.setModel(new TngTableModelSql()
    {
      @Override
      protected void rowValues(TngTableRow r)
      {
        tableRowValues(r);
      }
    });
    jScroll.getViewport().add(jTable);
    jPanelInfo.setLayout(new GridBagLayout());
    jPanelInfo.setOpaque(false);
    jPanelQuick.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
    jPanelQuick.setOpaque(false);
    jPanelButtons.setLayout(new FlowLayout(FlowLayout.RIGHT, 3, 0));
    jPanelButtons.setOpaque(false);

    jFilter.setText(Nat.x("Filter"));
    jFilter.setIcon(Icons.getIcon("filter.png"));
    jFilter.setHitKey(KeyEvent.VK_F7);
    jFilter.addActionListener(e -> jFilter_actionPerformed());
    jSelect.setText(Nat.x("Vybrať"));
    jSelect.setIcon(Icons.getIcon("button_ok.png"));
    jSelect.setHitKeyText("Enter");
    jSelect.addActionListener(e -> dlgOkAction());
    jSelect.setVisible(selectableMode);
    jClose.setText(Nat.x("Zavrieť"));
    jClose.setIcon(Icons.getIcon("button_cancel.png"));
    jClose.setHitKey(KeyEvent.VK_ESCAPE);
    jClose.addActionListener(e -> dlgCancelAction());
    jPanelButtons.add(jFilter);
    jPanelButtons.add(jSelect);
    jPanelButtons.add(jClose);

    if (markableMode)
    {
      jTable.setRowMarkable(true);
      jScroll.setRowHeaderView(jTable.getRowHeader());
      jScroll.setCorner(JScrollPane.UPPER_LEFT_CORNER, new PanelTableCornerSelect(jTable));
    }

    // Enter and double click: select (selectable mode) or the action of the panel
    jTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "tableEnter");
    jTable.getActionMap().put("tableEnter", new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        enterPressed();
      }
    });
    // JTable's own F2 (start editing) and F8 (focus header) would take the hit keys of the buttons
    jTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "none");
    jTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), "none");
    jTable.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "tableDelete");
    jTable.getActionMap().put("tableDelete", new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        deletePressed();
      }
    });
    jTable.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        if (e.getClickCount() == 2 && jTable.rowAtPoint(e.getPoint()) >= 0)
          enterPressed();
      }
    });

    add(jPanelInfo, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    add(jPanelQuick, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 6, 0), 0, 0));
    add(jPanelButtons, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));
    add(jScroll, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    setSize(new Dimension(800, 500));
  }

  /** hook for the buttons of subclasses, created before tableInitialize */
  protected void initTools()
  {
  }

  /*-----------------------------------------------------------------------*/
  public TngTable<TngTableModelSql> getTable()
  {
    return jTable;
  }

  public boolean isFilterOnShow()
  {
    return filterOnShow;
  }

  public boolean isSelectableMode()
  {
    return selectableMode;
  }

  public void setFilterVisible(boolean visible)
  {
    jFilter.setVisible(visible);
  }

  /** component (button) in the tool row of the panel; label may be null */
  public void addQuickComponent(String label, JComponent c)
  {
    if (label != null)
      jPanelQuick.add(new TngLabel(label));
    jPanelQuick.add(c);
  }

  /** component (header, info) above the table */
  public void addInfoComponent(JComponent c)
  {
    jPanelInfo.add(c, new GridBagConstraints(0, jPanelInfo.getComponentCount(), 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 6, 0), 0, 0));
  }

  /*-----------------------------------------------------------------------*/
  /* overridden by subclasses */

  /** columns, tables, order of the model */
  public void tableInitialize()
  {
  }

  /** computed values (columns without SQL) and color of a row */
  protected void tableRowValues(TngTableRow r)
  {
  }

  /** dialog of the filter; false = cancelled */
  protected boolean openFilter()
  {
    return false;
  }

  /** SQL condition of the user filter (null or empty = none) */
  protected String getFilter()
  {
    return null;
  }

  /** SQL condition of the user filter; the values of its ? marks go to params */
  protected String getFilter(List<Object> params)
  {
    return getFilter();
  }

  /** Delete key on the table */
  protected void deletePressed()
  {
  }

  /** Enter or double click on a row */
  protected void enterPressed()
  {
    if (selectableMode)
      dlgOkAction();
  }

  /** appends a condition joined by "and"; null or empty condition is skipped */
  protected void andFilter(StringBuilder h, String cond)
  {
    if (cond == null || cond.trim().length() == 0)
      return;
    if (h.length() > 0)
      h.append(" and ");
    h.append(cond);
  }

  /*-----------------------------------------------------------------------*/
  /** reloads the rows by the filter */
  public void tableRefresh()
  {
    TngTableModelSql tm = jTable.getTableModel();
    List<Object> params = new ArrayList<Object>();
    tm.setSqlFilter(TngUtilities.emptyToNull(getFilter(params)), params.toArray());
    jTable.refreshAndReset();
  }

  private void jFilter_actionPerformed()
  {
    if (openFilter())
      tableRefresh();
    jTable.requestFocusInWindow();
  }

  @Override
  public boolean doBeforeShow()
  {
    dlgCloseButton(jClose);
    return true;
  }

  @Override
  public void doAfterShow()
  {
    if (filterOnShow && !openFilter())
    {
      dlgCancelAction();
      return;
    }
    tableRefresh();
    jTable.requestFocusInWindow();
  }
}
