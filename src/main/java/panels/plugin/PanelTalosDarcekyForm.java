/*
 * Shows a form that inserts a new gift record into talos_body or edits an existing one, chosen by
 * the mode passed to setData. setData must run first: it loads the talos_darceky catalogue into
 * the gift combo and keeps the connection, mode and record key in fields. In edit mode it also
 * reads the record into the fields. doValidate checks that a card, a gift and a state are chosen,
 * and doSave turns the combo indexes back into codes, runs one INSERT or UPDATE and commits,
 * rolling back when it does not finish. After a save, getId and getIdxx give the key of the
 * written row.
 */
package panels.plugin;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

import kasa.KasaShare;

import library.Nat;
import library.TngConnection;
import library.TngUtilities;

import panels.TngPanel;

import plugin.Talos;

import swing.TngSwing;
import swing.TngValidationError;
import swing.component.TngComboBox;
import swing.component.TngLabel;
import swing.component.TngTextField;
import swing.component.TngTextFieldBigDecimal;
import swing.component.TngTextFieldUpperCase;

/**
 * Adds (mode 0) or edits (mode 1) a gift record in talos_body. A new gift draws its points from
 * the card balance and starts in state A.
 */
public class PanelTalosDarcekyForm extends TngPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelKarta = new TngLabel();
  private TngLabel jLabelDarcek = new TngLabel();
  private TngLabel jLabelBody = new TngLabel();
  private TngLabel jLabelStav = new TngLabel();
  private TngLabel jLabelPopis = new TngLabel();
  private TngTextFieldUpperCase jKarta = new TngTextFieldUpperCase(20);
  private TngComboBox jDarcek = new TngComboBox();
  private TngTextFieldBigDecimal jBody = new TngTextFieldBigDecimal();
  private TngComboBox jStav = new TngComboBox();
  private TngTextField jPopis = new TngTextField();

  private int mode;
  /**
   * Key of the record: the edited row in mode 1, the newly generated key after an insert in mode
   * 0.
   */
  private String xx;
  private TngConnection server;
  /**
   * Gift codes in combo order; index i of jDarcek is the gift darcekKody.get(i), which is how
   * selections turn into codes and back.
   */
  private Vector<String> darcekKody = new Vector<String>();

  public PanelTalosDarcekyForm()
  {
    try {
      jbInit();
    } catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception
  {
    setLayout(gridBagLayout1);
    jLabelKarta.setText(Nat.x("Karta"));
    jLabelDarcek.setText(Nat.x("Darček"));
    jLabelBody.setText(Nat.x("Body"));
    jLabelStav.setText(Nat.x("Stav"));
    jLabelPopis.setText(Nat.x("Popis"));

    Talos.Stav[] stavy = Talos.Stav.values();
    String[] items = new String[stavy.length];
    for (int i = 0; i < stavy.length; i++)
      items[i] = stavy[i].name() + " - " + stavy[i].getDesc();
    jStav.setModel(new DefaultComboBoxModel(items));

    addRow(0, jLabelKarta, jKarta);
    addRow(1, jLabelDarcek, jDarcek);
    addRow(2, jLabelBody, jBody);
    addRow(3, jLabelStav, jStav);
    addRow(4, jLabelPopis, jPopis);
    jKarta.setColumns(20);
    jBody.setFieldSize('+', 9, 2);
    jBody.setColumns(10);
    jPopis.setColumns(40);
    setOptimalSize();
  }

  private void addRow(int row, TngLabel label, java.awt.Component field)
  {
    this.add(label, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    this.add(field, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
  }

  /**
   * Loads the gift catalogue and, in mode 1, the record kod. Errors are shown and give false.
   */
  public boolean setData(int mode, String kod, TngConnection server)
  {
    this.mode = mode;
    this.xx = kod;
    this.server = server;
    PreparedStatement st = null;
    try
    {
      Vector<String> nazvy = new Vector<String>();
      // Cleared so a repeated setData does not leave codes from an earlier load out of step with
      // the new combo items.
      darcekKody.clear();
      st = server.prepareStatement("SELECT xx,nazov FROM " + server.schemaTable("talos_darceky") + " ORDER BY xx");
      ResultSet rs = st.executeQuery();
      while (rs.next())
      {
        darcekKody.add(rs.getString(1));
        nazvy.add(TngUtilities.strExt(rs.getString(1), " - ", rs.getString(2)));
      }
      server.close(st);
      // Nulled after closing so the finally block does not close the first statement a second
      // time.
      st = null;
      jDarcek.setModel(new DefaultComboBoxModel(nazvy));

      if (mode == 0)
      {
        setTitle(Nat.x("Nový darček"));
        // A new gift starts in state A and the user cannot change it, so doSave inserts state A.
        jStav.setSelectedIndex(Talos.Stav.A.ordinal());
        jStav.setEnabled(false);
        return true;
      }

      setTitle(Nat.x("Oprava darčeka"));
      st = server.prepareStatement("SELECT karta,darcek,bodyminus,f_darcek,popis FROM " + server.schemaTable("talos_body") + " WHERE xx=?");
      st.setString(1, kod);
      rs = st.executeQuery();
      if (!rs.next())
        return TngSwing.msgWarning(Nat.x("Darček %1 neexistuje", kod));
      jKarta.setText(rs.getString(1));
      jKarta.setReadOnly(true);
      // indexOf gives -1 for a gift code no longer in the catalogue, which leaves no selection;
      // doValidate then reports it.
      jDarcek.setSelectedIndex(darcekKody.indexOf(rs.getString(2)));
      jBody.setBigDecimal(rs.getBigDecimal(3));
      Talos.Stav stav = TngUtilities.valueOfOrNull(Talos.Stav.class, rs.getString(4));
      // An unknown or empty state likewise leaves the combo unselected and blocks saving through
      // doValidate.
      jStav.setSelectedIndex(stav == null ? -1 : stav.ordinal());
      jPopis.setText(rs.getString(5));
      // Only an active gift may change its gift or points.
      if (stav != Talos.Stav.A)
      {
        jDarcek.setEnabled(false);
        jBody.setReadOnly(true);
      }
      return true;
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
    finally
    {
      server.close(st);
    }
  }

  public void setKarta(String karta)
  {
    jKarta.setText(karta);
  }

  @Override
  public void doValidate(TngValidationError errors)
  {
    if (jKarta.isEmpty())
      errors.addError(jKarta, Nat.x("Zadajte kartu"));
    if (jDarcek.getSelectedIndex() < 0)
      errors.addError(jDarcek, Nat.x("Zvoľte darček"));
    if (jStav.getSelectedIndex() < 0)
      errors.addError(jStav, Nat.x("Zvoľte stav"));
  }

  @Override
  public boolean doSave() throws Exception
  {
    String karta = jKarta.getText().trim();
    // These index lookups need the selections that doValidate checks for.
    String darcek = darcekKody.get(jDarcek.getSelectedIndex());
    BigDecimal body = jBody.getBigDecimal();
    String stav = Talos.Stav.values()[jStav.getSelectedIndex()].name();
    String table = server.schemaTable("talos_body");
    PreparedStatement st = null;
    boolean ok = false;
    try
    {
      if (mode == 0)
      {
        // The balance check runs only for new gifts with positive points; a null or zero amount,
        // and any edit, skip it.
        if (body != null && body.signum() > 0)
        {
          BigDecimal zostatok = Talos.getZostatok(server, karta);
          // Equal is enough: with a balance of 50, a gift of 50 points passes and one of 80 points
          // is refused with the balance in the message.
          if (zostatok.compareTo(body) < 0)
            return TngSwing.msgNovalid(Nat.x("Na karte je len %1 bodov", TngUtilities.numberToString(zostatok)), jBody);
        }
        // The key is generated before the insert and kept in xx, so getId can find the new row
        // afterwards.
        xx = TngConnection.getNewXx();
        st = server.prepareStatement("INSERT INTO " + table + "(xx,datum,pohyb,bodyminus,darcek,f_darcek,sklad,xio,popis,karta) VALUES(?,SYSDATE,?,?,?,?,?,?,?,?)");
        st.setString(1, xx);
        st.setString(2, Talos.Pohyb.D.name());
        st.setBigDecimal(3, body);
        st.setString(4, darcek);
        st.setString(5, stav);
        st.setString(6, KasaShare.config.sklad);
        st.setString(7, KasaShare.getPokladnik().login);
        st.setString(8, TngUtilities.emptyToNull(jPopis.getText()));
        st.setString(9, karta);
      }
      else
      {
        st = server.prepareStatement("UPDATE " + table + " SET darcek=?,bodyminus=?,f_darcek=?,popis=? WHERE xx=?");
        st.setString(1, darcek);
        st.setBigDecimal(2, body);
        st.setString(3, stav);
        st.setString(4, TngUtilities.emptyToNull(jPopis.getText()));
        st.setString(5, xx);
      }
      server.executeUpdate(st);
      // Commit runs only after the statement succeeded; ok then stops the rollback below.
      server.commit();
      ok = true;
      return true;
    }
    finally
    {
      server.close(st);
      // Reached with ok false on any exception and on the balance refusal, so those paths roll
      // back.
      if (!ok)
        server.rollback();
    }
  }

  /**
   * Where-clause of the saved record for the table model.
   */
  public String getId()
  {
    // Single quotes are doubled for the SQL literal, so key A'1 gives B.xx='A''1'.
    return "B.xx='" + xx.replace("'", "''") + "'";
  }

  public String getIdxx()
  {
    return xx;
  }
}
