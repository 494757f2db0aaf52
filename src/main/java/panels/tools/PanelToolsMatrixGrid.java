/*
 * Shows a slice of the items array on a columns×rows grid of buttons. When there are more items
 * than buttons, the last button becomes "next" and each page shows buttons.length - 1 items; page
 * holds the current slice and wraps to 0. refreshButtons redraws every button from items and page.
 * buttonPressed turns a press into an ActionEvent whose source is the item stored in the button's
 * userObject.
 */
package panels.tools;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import design.Design;

import kasa.Buttonable;

import library.Nat;

import panels.buttons.ToolsButton3Lines;

/**
 * Grid of buttons (columns x rows) drawing Buttonable items; null items are gaps. When the items
 * do not fit, the last button of a page shows the next page. A pressed button fires an
 * ActionEvent with its Buttonable as the source.
 */
public class PanelToolsMatrixGrid extends JPanel
{
  protected int columns;
  protected int rows;
  protected ToolsButton3Lines[] buttons = new ToolsButton3Lines[0];
  private Buttonable[] items = new Buttonable[0];
  private int page = 0;
  private String nextHitkeyText = null;
  private ActionListener listener = null;

  public PanelToolsMatrixGrid()
  {
    this(3, 2, 2, 2);
  }

  protected PanelToolsMatrixGrid(int columns, int rows, int hgap, int vgap)
  {
    super();
    setOpaque(false);
    setLayout(new GridLayout(rows, columns, hgap, vgap));
    setMatrix(columns, rows);
  }

  /** size of the grid; the buttons are created again */
  public void setMatrix(int columns, int rows)
  {
    // At least one column and one row, so the buttons array is never empty and GridLayout never
    // gets zero rows and zero columns.
    this.columns = Math.max(1, columns);
    this.rows = Math.max(1, rows);
    GridLayout l = (GridLayout) getLayout();
    l.setColumns(this.columns);
    l.setRows(this.rows);
    removeAll();
    buttons = new ToolsButton3Lines[this.columns * this.rows];
    Dimension d = new Dimension(Design.getDefaultButtonWidth(), Design.getDefaultButtonHeight());
    for (int i = 0; i < buttons.length; i++)
    {
      final ToolsButton3Lines b = new ToolsButton3Lines();
      b.setMargin(new Insets(0, 0, 0, 0));
      b.setFocusable(false);
      b.setPreferredSize(d);
      // Each listener passes its own button, so buttonPressed can tell the "next" button apart and
      // read the button's item.
      b.addActionListener(e -> buttonPressed(b, e));
      buttons[i] = b;
      add(b);
    }
    // The page is reset because pageSize depends on the number of buttons.
    page = 0;
    refreshButtons();
    revalidate();
  }

  public void setButtons(Buttonable[] items)
  {
    this.items = items == null ? new Buttonable[0] : items;
    page = 0;
    refreshButtons();
  }

  public void setActionListener(ActionListener listener)
  {
    this.listener = listener;
  }

  public void setButtonNextHitkeyText(String text)
  {
    nextHitkeyText = text;
    refreshButtons();
  }

  public int count()
  {
    return buttons.length;
  }

  public ToolsButton3Lines getButton(int i)
  {
    return buttons[i];
  }

  private boolean hasPages()
  {
    return items.length > buttons.length;
  }

  /** items on one page (the last button is "next" when there are more pages) */
  private int pageSize()
  {
    // Example: 3×2 gives 6 buttons; with 14 items, pageSize is 5 and the sixth button is "next".
    return hasPages() ? Math.max(1, buttons.length - 1) : buttons.length;
  }

  /** shows the next page (the first after the last) */
  public void buttonNextPressed()
  {
    if (!hasPages())
      return;
    page++;
    // Example: 14 items with pageSize 5 gives pages 0 (items 0-4), 1 (5-9) and 2 (10-13). page 3
    // gives 15 >= 14, so it wraps to 0.
    if (page * pageSize() >= items.length)
      page = 0;
    refreshButtons();
  }

  protected void refreshButtons()
  {
    int size = pageSize();
    for (int i = 0; i < buttons.length; i++)
    {
      ToolsButton3Lines b = buttons[i];
      Buttonable item = null;
      if (hasPages() && i == buttons.length - 1)
      {
        b.userObject = null;
        b.setText(Nat.x("Ďalšie"));
        b.setHitKeyText(nextHitkeyText);
        b.setBackground(null);
        b.setEnabled(true);
        b.setVisible(true);
        continue;
      }
      // With pages, i < size keeps the "next" slot out of the item range; that slot has already
      // been handled above.
      int index = page * size + i;
      if (i < size && index < items.length)
        item = items[index];
      b.userObject = item;
      if (item == null)
      {
        b.setText("");
        b.setHitKeyText("");
        b.setBackground(null);
        b.setEnabled(false);
        // A null element inside items stays a visible, disabled gap, while a slot past the end of
        // items is hidden.
        b.setVisible(index < items.length);
        continue;
      }
      b.setEnabled(true);
      b.setVisible(true);
      b.setText(item.getButtonText());
      b.setHitKeyText(item.getButtonHitkeyText());
      b.setBackground(item.getButtonColor());
    }
  }

  private void buttonPressed(ToolsButton3Lines b, ActionEvent e)
  {
    if (hasPages() && b == buttons[buttons.length - 1])
    {
      buttonNextPressed();
      return;
    }
    if (b.userObject == null || listener == null)
      return;
    // Re-fires the event with the item as source, keeping the original command, time and
    // modifiers.
    listener.actionPerformed(new ActionEvent(b.userObject, ActionEvent.ACTION_PERFORMED, e.getActionCommand(), e.getWhen(), e.getModifiers()));
  }
}
