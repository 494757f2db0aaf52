/*
 * Lists the goods codes of a hotkey's sample book with their names and returns the chosen code.
 * setData loads each code's name from the local database into a list model, and runModal shows the
 * dialog. doSave maps the selected list index back to the code in hotkey.vzorky. A double click
 * confirms the same way as OK.
 */
package panels;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;

import kasa.Hotkey;
import kasa.KasaShare;
import kasa.VoucherTovar;

import library.Nat;
import library.TngUtilities;

import swing.TngSwing;
import swing.component.TngList;
import swing.component.TngScrollPane;

/**
 * Sample book of a hotkey: one of its goods is picked for the sale.
 */
public class PanelVzorkovnik extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngScrollPane jScroll = new TngScrollPane();
  private DefaultListModel<String> listModel = new DefaultListModel<String>();
  private TngList jList = new TngList();
  private Hotkey hotkey;
  private String kod;

  public PanelVzorkovnik() {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Vzorkovník"));
    jList.setModel(listModel);
    jList.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2)
          dlgOkAction();
      }
    });
    jScroll.getViewport().add(jList, null);
    jScroll.setPreferredSize(new Dimension(480, 260));
    add(jScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }

  private void setData(Hotkey hotkey) {
    this.hotkey = hotkey;
    setTitle(TngUtilities.strExt(Nat.x("Vzorkovník"), " - ", hotkey.name));
    // Adds one list entry per code, in the same order as vzorky. That is what lets doSave use the
    // list index directly as an index into vzorky.
    for (String k : hotkey.vzorky) {
      String nazov = null;
      try {
        VoucherTovar t = new VoucherTovar();
        // A code that is not found leaves nazov null, so only the code is passed to strExt. A load
        // error puts the error text in place of the name.
        if (t.load(KasaShare.connectionLocal, k))
          nazov = t.nazov;
      }
      catch (Throwable e) {
        nazov = e.toString();
      }
      listModel.addElement(TngUtilities.strExt(k, "  ", nazov));
    }
    // The first entry is preselected, so confirming at once picks it. An empty sample book leaves
    // nothing selected, and doSave refuses.
    if (!listModel.isEmpty())
      jList.setSelectedIndex(0);
  }

  @Override
  public void doAfterShow() {
    jList.requestFocusInWindow();
  }

  @Override
  public boolean doSave() throws Exception {
    int i = jList.getSelectedIndex();
    if (i < 0)
      return TngSwing.msgNovalid(Nat.x("Zvoľte tovar"), jList);
    kod = hotkey.vzorky.get(i);
    return true;
  }

  /**
   * Returns the chosen goods code, or null when cancelled.
   */
  public static String runModal(Hotkey hotkey) {
    PanelVzorkovnik p = new PanelVzorkovnik();
    p.setData(hotkey);
    if (!TngDlg.runModal(p, 19))
      return null;
    return p.kod;
  }
}
