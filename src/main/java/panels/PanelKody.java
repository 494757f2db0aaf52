/*
 * Abstract dialog panel that collects codes into a list, typed into one text field or read by a
 * barcode reader, while the subclass decides what a code means. Enter in the field and each
 * barcode read both go to addKod, and the delete button (F8) passes the selected row index to
 * deleteRow. listModel is the shared list that subclasses fill. On save, text still in the field
 * is first taken as a code and the save does not complete; saveKody runs only when the field is
 * empty.
 */
package panels;

import devices.Readers;
import devices.ReadersListener;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.DefaultListModel;

import kasa.Voucher;

import library.Nat;

import swing.Icons;
import swing.TngSwing;
import swing.component.TngButton;
import swing.component.TngLabel;
import swing.component.TngList;
import swing.component.TngScrollPane;
import swing.component.TngTextField;

/**
 * A list of codes typed or scanned into one field (PanelKupony, PanelHromadnySken). The subclass
 * takes a code in addKod, removes the selected row in deleteRow and stores the list in saveKody.
 */
public abstract class PanelKody extends TngPanel implements ReadersListener {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelKod = new TngLabel();
  protected TngTextField jKod;
  private TngButton jDelete = new TngButton();
  private TngScrollPane jScroll = new TngScrollPane();
  protected DefaultListModel<String> listModel = new DefaultListModel<String>();
  protected TngList jList = new TngList();
  protected Voucher voucher;

  /**
   * The field is passed in so a subclass can choose its kind, as PanelKupony does with an
   * upper-case field. It must be assigned before jbInit, which configures it and lays it out.
   * Errors while building are shown rather than thrown, so the object is still constructed.
   */
  protected PanelKody(TngTextField jKod, String title, String label, Dimension size) {
    this.jKod = jKod;
    try {
      jbInit(title, label, size);
    }
    catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit(String title, String label, Dimension size) throws Exception {
    setLayout(gridBagLayout1);
    setTitle(title);
    jLabelKod.setText(label);
    jKod.setColumns(20);
    jKod.enterNotTransferFocus();
    jKod.actionNotLostFocus();
    jKod.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The text is trimmed first, so a blank entry reaches addKod as an empty string, and each
        // subclass must handle that.
        addKod(jKod.getText().trim());
      }
    });
    jDelete.setText(Nat.x("Zmazať"));
    jDelete.setIcon(Icons.getIcon("delete.png"));
    jDelete.setHitKey(KeyEvent.VK_F8);
    jDelete.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // getSelectedIndex gives -1 when no row is selected, so deleteRow only ever receives an
        // existing row.
        int i = jList.getSelectedIndex();
        if (i >= 0)
          deleteRow(i);
      }
    });
    jList.setModel(listModel);
    jScroll.getViewport().add(jList, null);
    jScroll.setPreferredSize(size);
    // Row 0 holds the label and the field. Row 1 holds the list across two columns, with the
    // delete button in column 2 pinned to the top. Only the field and the list take extra width,
    // and only the list takes extra height.
    add(jLabelKod, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
    add(jKod, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
    add(jScroll, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    add(jDelete, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
    setOptimalSize();
  }

  protected abstract void addKod(String code);

  protected abstract void deleteRow(int i);

  protected abstract boolean saveKody() throws Exception;

  @Override
  public void doAfterShow() {
    jKod.requestFocusInWindow();
  }

  @Override
  public boolean doSave() throws Exception {
    // A code left in the field is added first and false is returned, so the user sees it in the
    // list before confirming again.
    if (!jKod.isEmpty()) {
      addKod(jKod.getText().trim());
      return false;
    }
    return saveKody();
  }

  public void codeReaded(Object device, String code, int type) {
    // Only barcode reads become codes, passed untrimmed; any other reader type is reported as
    // unused.
    if (type == Readers.TYPE_BARCODE)
      addKod(code);
    else
      Readers.showMsgUnusedCode(code);
  }
}
