/*
 * Shows the codes of the coupons entered on a voucher as one label line. The line is hidden at
 * construction and again whenever the voucher yields no coupon text.
 */
package panels.tools;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

import kasa.Voucher;

import library.Nat;

import swing.component.TngLabel;

/**
 * Line under the rows with the coupons entered for the voucher; hidden while there are none.
 */
public class ToolsPanelPredajKupony extends JPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jKupony = new TngLabel();

  public ToolsPanelPredajKupony() {
    setLayout(gridBagLayout1);
    setOpaque(false);
    jKupony.setFocusable(false);
    jKupony.changeFontAbsolute(Font.PLAIN, 15);
    jKupony.setForeground(new Color(44, 83, 127));
    add(jKupony, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
    setVisible(false);
  }

  public void showKupony(Voucher voucher) {
    StringBuilder h = new StringBuilder();
    // Codes are joined with ", ", and the separator is added only before the second and later
    // codes; two coupons K1 and K2 give "K1, K2".
    for (int i = 0; i < voucher.kuponyIn.size(); i++) {
      if (h.length() > 0)
        h.append(", ");
      h.append(voucher.kuponyIn.get(i).kupon);
    }
    jKupony.setText(Nat.x("Kupóny: %1", h.toString()));
    // Visibility follows the joined codes, not the label text, which always carries its prefix.
    setVisible(h.length() > 0);
  }
}
