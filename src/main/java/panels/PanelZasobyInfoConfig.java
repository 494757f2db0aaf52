/*
 * Lets the user choose which warehouses appear in the stock-level dialog, and in what order.
 * setData loads the items from the given TngParams into a ZasobyInfo, and refreshItems rebuilds
 * the list model from it after every change. The buttons, and Ctrl+Up/Ctrl+Down in the list,
 * reorder items, toggle one item's visibility, or show or hide all of them after a confirmation.
 * doSave rejects a setup with no visible warehouse; otherwise it writes the items back into the
 * same params object and persists it. runModal reports whether the dialog ended in a save, and the
 * caller uses that result to reload.
 */
package panels;

import design.Design;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.DefaultListModel;
import javax.swing.JList;

import kasa.ZasobyInfo;

import library.Nat;
import library.TngParams;

import panels.buttons.ToolsButtonDefault;

import swing.TngSwing;
import swing.component.TngList;
import swing.component.TngListRendererCell;
import swing.component.TngScrollPane;

public class PanelZasobyInfoConfig extends TngPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngScrollPane jScrollPane1 = new TngScrollPane();
  private ToolsButtonDefault bUp = new ToolsButtonDefault();
  private ToolsButtonDefault bEdit = new ToolsButtonDefault();
  private ToolsButtonDefault bDown = new ToolsButtonDefault();
  private ToolsButtonDefault bVisibleAll = new ToolsButtonDefault();
  private ToolsButtonDefault bHideAll = new ToolsButtonDefault();
  private TngList jItems = new TngList();
  /**
   * Rebuilt from zasobyInfo on every change, so its order always follows the order held in
   * zasobyInfo.
   */
  private DefaultListModel itemsModel = new DefaultListModel();
  private TngParams params;
  /**
   * Holds the working order and visibility; nothing reaches params until doSave.
   */
  private ZasobyInfo zasobyInfo;

  public PanelZasobyInfoConfig() throws Exception
  {
    jbInit();
  }

  private void jbInit() throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Konfigurácia skladov pre stavy zásob"));
    setSize(new Dimension(614, 500));
    bUp.setText(Nat.x("Posunúť hore"));
    bUp.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        bUp_actionPerformed();
      }
    });
    bUp.setHitKey(KeyEvent.VK_UP, 2);
    bUp.setFocusable(false);
    bEdit.setText(Nat.x("Zobraziť/Skryť"));
    bEdit.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        bEdit_actionPerformed();
      }
    });
    bEdit.setHitKey(KeyEvent.VK_ENTER, 2);
    bEdit.setFocusable(false);
    bVisibleAll.setText(Nat.x("Zobraziť všetko"));
    bVisibleAll.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        bVisibleAll_actionPerformed();
      }
    });
    bVisibleAll.setFocusable(false);
    bHideAll.setText(Nat.x("Skryť všetko"));
    bHideAll.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        bHideAll_actionPerformed();
      }
    });
    bHideAll.setFocusable(false);
    bDown.setText(Nat.x("Posunúť dole"));
    bDown.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        bDown_actionPerformed();
      }
    });
    bDown.setHitKey(KeyEvent.VK_DOWN, 2);
    bDown.setFocusable(false);
    jItems.setCellRenderer(new TngListRenderer());
    jItems.setModel(itemsModel);
    // The listener gives the list its own Ctrl+arrow handling, because focus stays in the list:
    // every button is set not focusable.
    jItems.addKeyListener(new KeyAdapter()
    {
      @Override
      public void keyPressed(KeyEvent e)
      {
        jPolozky_keyPressed(e);
      }
    });
    jScrollPane1.getViewport().add(jItems, null);
    add(jScrollPane1,
        new GridBagConstraints(0, 1, 1, 6, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
    add(bEdit, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 42, 22));
    add(bUp, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 42, 22));
    add(bDown, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 18, 0), 42, 22));
    add(bVisibleAll, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 42, 22));
    add(bHideAll, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 42, 22));
  }

  /**
   * Consuming the event keeps the list from also moving its selection one row, which would leave
   * the moved item unselected.
   */
  private void jPolozky_keyPressed(KeyEvent e)
  {
    if (e.getKeyCode() == KeyEvent.VK_UP && e.isControlDown())
    {
      e.consume();
      bUp_actionPerformed();
    }
    if (e.getKeyCode() == KeyEvent.VK_DOWN && e.isControlDown())
    {
      e.consume();
      bDown_actionPerformed();
    }
  }

  private void bUp_actionPerformed()
  {
    int selIndex = jItems.getSelectedIndex();
    // The check stops both when nothing is selected (index -1) and when the first row is selected,
    // so the move never goes to index -1.
    if (selIndex <= 0)
      return;
    zasobyInfo.changePosition(selIndex, selIndex - 1);
    // The selection follows the moved item to its new position.
    refreshItems(selIndex - 1);
  }

  private void bDown_actionPerformed()
  {
    int selIndex = jItems.getSelectedIndex();
    // The last row cannot move further down; for example, with 5 items and index 4 selected, 4 >=
    // 4 returns.
    if (selIndex >= itemsModel.size() - 1)
      return;
    zasobyInfo.changePosition(selIndex, selIndex + 1);
    refreshItems(selIndex + 1);
  }

  private void bEdit_actionPerformed()
  {
    int selIndex = jItems.getSelectedIndex();
    // The range check ignores the request when nothing is selected.
    if (selIndex < 0 || selIndex > itemsModel.size() - 1)
      return;
    ZasobyInfo.Item item = (ZasobyInfo.Item)itemsModel.get(selIndex);
    // The model is rebuilt next so that the renderer repaints the row in its new visible or hidden
    // colour.
    item.visible = !item.visible;
    refreshItems(selIndex);
  }

  private void bVisibleAll_actionPerformed()
  {
    // A bulk change affects every warehouse, so the user must confirm it first; the current
    // selection is kept.
    if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte zobraziť všetky sklady?")))
      return;
    zasobyInfo.setVisibleAll(true);
    refreshItems(jItems.getSelectedIndex());
  }

  private void bHideAll_actionPerformed()
  {
    if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte skryť všetky sklady?")))
      return;
    zasobyInfo.setVisibleAll(false);
    refreshItems(jItems.getSelectedIndex());
  }

  /**
   * Clears and refills the whole model, then selects and scrolls to index; callers pass the row
   * that should stay highlighted after the change.
   */
  private void refreshItems(int index)
  {
    itemsModel.clear();
    for (int i=0; i < zasobyInfo.count(); i++)
      itemsModel.addElement(zasobyInfo.getItem(i));
    jItems.setSelectedIndex(index);
    jItems.ensureIndexIsVisible(index);
  }

  /**
   * Shows each item's label, and shows hidden items in a separate colour so they stay in the list
   * and can be made visible again.
   */
  static private class TngListRenderer extends TngListRendererCell
  {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      // The base call sets the default colours for the selected and normal states first, so the
      // hidden colour is applied only as an override.
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      ZasobyInfo.Item item = (ZasobyInfo.Item)value;
      setText(item.label);
      if (!item.visible)
        setForeground(Design.COLOR_ITEM_HIDDEN);
      return this;
    }
  }

  /**
   * Starts with the first row selected so the keyboard actions work at once.
   */
  private void setData(TngParams params) throws Exception
  {
    this.params = params;
    zasobyInfo = new ZasobyInfo();
    zasobyInfo.loadFromParams(params);
    refreshItems(0);
  }

  @Override
  public boolean doSave() throws Exception
  {
    // An empty stock dialog would be useless, so saving is refused until at least one warehouse is
    // visible; the returned value keeps the dialog open.
    if (!zasobyInfo.isAnyVisible())
      return TngSwing.msgNovalid(Nat.x("Aspoň jeden sklad musí byť zobrazený"));
    // Writing into params happens before params.save(), so the caller's params object already
    // holds the new settings when runModal returns.
    zasobyInfo.saveToParams(params);
    params.save();
    return true;
  }

  static public boolean runModal(TngParams params)
  {
    try
    {
      PanelZasobyInfoConfig p = new PanelZasobyInfoConfig();
      p.setData(params);
      // A setup or dialog failure is shown to the user and counts as not saved, so the caller does
      // not reload.
      return TngDlg.runModal(p, 67);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
  }
}
