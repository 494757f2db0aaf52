/*
 * Blocks a person's food cards from a small dialog panel. The user types a personal number and
 * presses the search button (or F3), and showCard loads the matching card and fills the read-only
 * name and organization fields. doSave repeats that lookup and asks for confirmation. It then
 * calls cardLock, which rewrites every fo_karty row holding that osc on the central connection and
 * reports how many rows changed. runModal creates the panel and shows it through TngDlg.
 */
package panels.plugin;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.PreparedStatement;
import java.util.Date;

import javax.swing.SwingConstants;

import kasa.KasaShare;

import library.Nat;
import library.TngConnection;
import library.TngUtilities;

import panels.TngDlg;
import panels.TngPanel;

import plugin.FoodCard;

import swing.Icons;
import swing.TngSwing;
import swing.component.TngButton;
import swing.component.TngLabel;
import swing.component.TngTextField;
import swing.component.TngTextFieldUpperCase;

public class PanelFoodLock extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngTextFieldUpperCase jOsc = new TngTextFieldUpperCase(8);
  private TngLabel jLabelMeno = new TngLabel();
  private TngLabel jLabelOrganizacia = new TngLabel();
  private TngLabel jLabelOsc = new TngLabel();
  private TngButton btnSearch = new TngButton();
  private TngTextField jMeno = new TngTextField();
  private TngTextField jStredisko = new TngTextField();
  /**
   * Last card found by showCard; doSave reads its osc, so a save is only possible right after a
   * successful lookup.
   */
  private FoodCard card;

  public PanelFoodLock() {
    try {
      jbInit();
    }
    catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  /**
   * Builds a three-row grid: label, input and search button on row 0, and name and organization
   * spanning columns 1–2 on rows 1 and 2. Weight 1.0 on those fields makes them take any extra
   * width.
   */
  private void jbInit() throws Exception {
    this.setLayout(gridBagLayout1);
    this.setTitle(Nat.x("Zablokovanie karty"));
    jLabelOsc.setText(Nat.x("Osobné číslo"));
    jLabelMeno.setText(Nat.x("Meno"));
    jLabelOrganizacia.setText(Nat.x("Organizácia"));
    this.add(jLabelOsc,
        new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(0, 0, 10, 10), 0, 0));
    this.add(jOsc,
        new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));
    this.add(btnSearch, new GridBagConstraints(2, 0, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
        new Insets(0, 3, 10, 0), 0, 0));
    this.add(jLabelMeno,
        new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    this.add(jMeno,
        new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jLabelOrganizacia,
        new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    this.add(jStredisko,
        new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    btnSearch.setText(Nat.x("Hľadať"));
    btnSearch.setHitKey(KeyEvent.VK_F3);
    btnSearch.setIcon(Icons.getIcon("filter.png"));
    btnSearch.setHorizontalAlignment(SwingConstants.CENTER);
    btnSearch.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showCard();
      }
    });
    jOsc.setColumns(9);
    this.jOsc.enterNotTransferFocus();
    jMeno.setReadOnly(true);
    jStredisko.setReadOnly(true);
    jMeno.setColumns(40);
    setOptimalSize();
  }

  /**
   * Clears both result fields first so an earlier person's data is never left beside a new number.
   * An empty input shows a validation message focused on jOsc and returns that call's result. When
   * the load returns null, the method returns false and "?" stays in the name field.
   */
  private boolean showCard() {
    String osc = jOsc.getText();
    jMeno.empty();
    jStredisko.empty();
    if (TngUtilities.isEmpty(osc)) {
      return TngSwing.msgNovalid(Nat.x(
          "Zadajte osobné číslo ktoré si želáte zablokovať"), jOsc);
    }
    jMeno.setText("?");
    card = FoodCard.loadCardByOsc(osc, false);
    if (card == null) {
      return false;
    }
    jMeno.setText(card.meno);
    jStredisko.setText(card.getStredisko());
    return true;
  }

  /**
   * Reloads the card from the current text instead of trusting an earlier search, so the confirmed
   * name matches what gets locked. Declining the question returns false and changes nothing.
   */
  public boolean doSave() throws Exception {
    if (!showCard()) {return false;}
    if (!TngSwing.msgAsk(Nat.x(
        "Naozaj si želáte zablokovať všetky karty priradené k osobnému číslu %1?",
        card.osc))) {
      return false;
    }
    cardLock(card.osc);
    return true;
  }

  /**
   * A null connection means the central server could not be locked, and the method returns without
   * a message. The WHERE clause matches by osc, so all cards tied to the number are locked in one
   * statement. Commit happens before the user is told the count, and the finally block always
   * releases the statement and the connection.
   */
  private void cardLock(String osc) throws Exception {
    TngConnection server = KasaShare.lockConnectionCentral(true);
    if (server == null) {return;}
    PreparedStatement st = null;
    try {
      String kasa1 = KasaShare.config.kasaKod;
      String pokladnik = KasaShare.getPokladnik().login;
      String datum = TngUtilities.dateTimeToStr(new Date());
      // The old osc goes into the description because the update overwrites the osc column, so
      // this text is the only place the number remains on the row.
      String popis = Nat.x(
          "Zablokovaná, Osč: %1, PC Kasa: %2, Pokl.: %3, Dátum: %4", osc, kasa1,
          pokladnik, datum);
      st = server.prepareStatement(
          "update " + server.schemaTable("fo_karty") +
          " set osc=?,popis=?,xuo=?,xud=SYSDATE WHERE osc=?");
      st.setString(1, "#LOCK"); // staré číslo odložím
      st.setString(2, popis);
      st.setString(3, pokladnik);
      st.setString(4, osc);
      int count = server.executeUpdate(st);
      server.commit();
      if (count == 0) {
        TngSwing.msgInfo(Nat.x("K osobnému číslu nie je priradená žiadna karta"));
      }
      else {
        TngSwing.msgInfo(Nat.x("Karty k osobnému číslo boli zablokované, počet: %1",
                               count));
      }
    }
    finally {
      server.close(st);
      KasaShare.unlockConnectionCentral(server);
    }
  }

  public static void runModal() {
    PanelFoodLock p = new PanelFoodLock();
    TngDlg.runModal(p, 19);
  }

}
