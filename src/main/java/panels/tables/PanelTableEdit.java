package panels.tables;

import java.awt.event.KeyEvent;

import library.Nat;

import panels.buttons.ToolsButtonDefault;

import swing.Icons;

/**
 * PanelTableSelect with insert, edit, copy and delete of rows (tableAdd, tableEdit, tableCopy,
 * tableDelete of the subclass). Out of selectable mode Enter edits the row.
 */
public class PanelTableEdit extends PanelTableSelect
{
  // created in initTools (called from the constructor of PanelTableSelect), so no initializers
  private ToolsButtonDefault jInsert;
  private ToolsButtonDefault jEdit;
  private ToolsButtonDefault jCopy;
  private ToolsButtonDefault jDelete;

  public PanelTableEdit(boolean selectableMode, boolean filterOnShow)
  {
    super(selectableMode, filterOnShow);
  }

  @Override
  protected void initTools()
  {
    jInsert = createButton(Nat.x("Pridať"), "add.png", KeyEvent.VK_INSERT, () -> tableAdd());
    jEdit = createButton(Nat.x("Opraviť"), "edit.png", KeyEvent.VK_F2, () -> tableEdit());
    jCopy = createButton(Nat.x("Kopírovať"), "add.png", KeyEvent.VK_F5, () -> tableCopy());
    jDelete = createButton(Nat.x("Vymazať"), "delete.png", KeyEvent.VK_DELETE, () -> tableDelete());
  }

  private ToolsButtonDefault createButton(String text, String icon, int key, Runnable action)
  {
    ToolsButtonDefault b = new ToolsButtonDefault();
    b.setText(text);
    b.setIcon(Icons.getIcon(icon));
    b.setHitKey(key);
    b.addActionListener(e -> {
      action.run();
      getTable().requestFocusInWindow();
    });
    addQuickComponent(null, b);
    return b;
  }

  public void setInsertVisible(boolean visible)
  {
    jInsert.setVisible(visible);
  }

  public void setCopyVisible(boolean visible)
  {
    jCopy.setVisible(visible);
  }

  public void setDeleteVisible(boolean visible)
  {
    jDelete.setVisible(visible);
  }

  /* operations of the subclass */
  protected void tableAdd()
  {
  }

  protected void tableEdit()
  {
  }

  protected void tableCopy()
  {
  }

  protected void tableDelete()
  {
  }

  @Override
  protected void deletePressed()
  {
    // the table takes the Delete key before the hit key of the delete button
    if (jDelete.isVisible())
      tableDelete();
  }

  @Override
  protected void enterPressed()
  {
    if (isSelectableMode())
      super.enterPressed();
    else if (jEdit.isVisible())
      tableEdit();
  }
}
