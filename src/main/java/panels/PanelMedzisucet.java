/*
 * Shows the voucher subtotals: one line per configured criterion plus a bold total. For each item
 * of the VoucherSubtotal, setData calls calcSuma, which asks the local database which of the
 * voucher's goods codes meet that item's SQL condition. calcSuma then adds the row sums of those
 * goods. The sum of the item at findStravny's index is kept for getStravne. When no criteria are
 * configured, runModal shows only a message with the total.
 */
package panels;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;

import kasa.KasaShare;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.VoucherSubtotal;
import kasa.VoucherSubtotalItem;

import library.Nat;
import library.TngConnection;
import library.TngUtilities;

import swing.TngSwing;
import swing.component.TngLabel;

/**
 * Subtotals of the voucher by the configured criteria (KasaShare.voucherSubtotal). Each criterion
 * is an SQL condition over the goods (tovary T); the row sums of the matching goods are added.
 * The criterion marked as meal ticket ("stravné") gives getStravne.
 */
public class PanelMedzisucet extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  /**
   * Null until setData reaches the item at the findStravny index, and also null when that item's
   * query fails.
   */
  private BigDecimal stravne;

  public PanelMedzisucet() {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Medzisúčet"));
  }

  public void setData(VoucherSubtotal vs, Voucher voucher) {
    // Clearing the panel first lets setData run again on the same panel without doubling the
    // lines.
    removeAll();
    stravne = null;
    // If the returned index matches no item index, stravne stays null.
    int stravny = vs.findStravny();
    int row = 0;
    for (int i = 0; i < vs.items.size(); i++) {
      VoucherSubtotalItem item = vs.items.get(i);
      BigDecimal suma = calcSuma(item.getCondition(), voucher);
      if (i == stravny)
        stravne = suma;
      addLine(row++, item.getInfoName(), suma, false);
    }
    // The total comes from voucher.calcSuma and not from the lines above, so it does not depend on
    // how the criteria overlap or what they leave out.
    addLine(row, Nat.x("Spolu"), voucher.calcSuma(), true);
    setOptimalSize();
  }

  private void addLine(int row, String name, BigDecimal suma, boolean bold) {
    TngLabel l = new TngLabel();
    TngLabel s = new TngLabel();
    l.setText(name);
    // A null sum comes from a failed query and shows the error text instead of a price.
    s.setText(suma == null ? Nat.x("chyba") : TngUtilities.price(suma));
    if (bold) {
      l.changeFontRelative(Font.BOLD, 1.0f);
      s.changeFontRelative(Font.BOLD, 1.0f);
    }
    // The name column takes all the extra width, which pushes the amounts against the right edge.
    add(l, new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 15), 0, 0));
    add(s, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
  }

  /**
   * Sum of the live rows whose goods meet the condition; null when the condition fails.
   */
  private static BigDecimal calcSuma(String condition, Voucher voucher) {
    BigDecimal suma = BigDecimal.ZERO;
    // A set binds each goods code only once, even when several rows share it. Deleted rows and
    // rows where isSadaMaster is true are left out.
    HashSet<String> kody = new HashSet<String>();
    for (int i = 0; i < voucher.count(); i++) {
      VoucherItem vi = voucher.get(i);
      if (!vi.zmazany && !vi.isSadaMaster())
        kody.add(vi.tovar.kod);
    }
    // When there are no live rows, the result is zero and no query is run.
    if (kody.isEmpty())
      return suma;
    HashSet<String> match = new HashSet<String>();
    TngConnection conn = KasaShare.connectionLocal;
    PreparedStatement st = null;
    try {
      StringBuilder in = new StringBuilder();
      // One placeholder per code: three codes give "?,?,?".
      for (int i = 0; i < kody.size(); i++)
        in.append(i == 0 ? "?" : ",?");
      // The condition is inserted as SQL text in parentheses and joined with AND; an empty
      // condition matches every goods code in the voucher.
      String where = TngUtilities.isEmpty(condition) ? "" : " AND (" + condition + ")";
      st = conn.prepareStatement("SELECT T.xx FROM tovary T WHERE T.xx IN (" + in + ")" + where);
      int p = 1;
      for (String k : kody)
        st.setString(p++, k);
      ResultSet rs = st.executeQuery();
      while (rs.next())
        match.add(rs.getString(1));
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
      // A failed query returns null for this item only; setData still computes the other items.
      return null;
    }
    finally {
      // The statement is closed on both the success and the failure path.
      conn.close(st);
    }
    for (int i = 0; i < voucher.count(); i++) {
      VoucherItem vi = voucher.get(i);
      // The second pass adds the sum of each live matching row and skips rows with a null sum.
      // Example: goods A on two rows with 1.20 and 2.30, goods B with 5.00, and a condition
      // matching only A give 3.50.
      if (!vi.zmazany && !vi.isSadaMaster() && match.contains(vi.tovar.kod) && vi.suma != null)
        suma = suma.add(vi.suma);
    }
    return suma;
  }

  public BigDecimal getStravne() {
    return stravne;
  }

  public static void runModal(Voucher voucher) {
    VoucherSubtotal vs = KasaShare.voucherSubtotal;
    if (vs == null || vs.items.size() == 0) {
      TngSwing.msgInfo(Nat.x("Spolu: %1", TngUtilities.price(voucher.calcSuma())));
      return;
    }
    PanelMedzisucet p = new PanelMedzisucet();
    p.setData(vs, voucher);
    TngDlg.runModal(p, TngDlg.FLAG_NEXT);
  }
}
