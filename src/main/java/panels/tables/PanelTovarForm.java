/*
 * Swing form that inserts, updates or copies one goods row in table tovary together with its
 * single price row in tovceny for the configured price group. setData stores the mode, the source
 * code and the connection, and in update or copy mode loads the row and its price into the fields.
 * doSave validates the fields and then calls updateRecord or insertRecord. Each of those writes
 * tovary, rewrites the price through saveCeny, commits and sets id for getId. The connection is
 * stored only in setData, so setData must run before doSave. Editing the VAT rate or the price
 * with VAT refreshes the read-only price without VAT.
 */
package panels.tables;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.VoucherCena;
import kasa.VoucherTovar;
import kasa.akcie.AkcieNCache;

import library.Filter;
import library.Nat;
import library.TngConnection;
import library.TngSqlException;
import library.TngUtilities;

import panels.TngDlg;
import panels.TngPanel;
import panels.buttons.ToolsButtonDefault;

import swing.TngSwing;
import swing.component.TngCheckBox;
import swing.component.TngComboBox;
import swing.component.TngLabel;
import swing.component.TngTextField;
import swing.component.TngTextFieldBigDecimal;
import swing.component.TngTextFieldUpperCase;
import swing.component.TngTitleBorder;

/**
 * Panel shown inside a dialog; the fields below hold the whole editable state, and connection,
 * operation and code are set by setData.
 */
public class PanelTovarForm extends TngPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private GridBagLayout gridBagLayout2 = new GridBagLayout();
  private GridBagLayout gridBagLayout3 = new GridBagLayout();
  private GridBagLayout gridBagLayout4 = new GridBagLayout();
  private GridBagLayout gridBagLayout5 = new GridBagLayout();
  private GridBagLayout gridBagLayout6 = new GridBagLayout();
  private JPanel jPanelMain = new JPanel();
  private JPanel jPanelDetail = new JPanel();
  private JPanel jPanelCena = new JPanel();
  private JPanel jPanelChecks = new JPanel();
  private JPanel jPanelTop = new JPanel();
  private TngLabel jLabelNazov = new TngLabel();
  private TngLabel jLabelKod = new TngLabel();
  private TngLabel jLabelTovskup = new TngLabel();
  private TngLabel jLabelMj = new TngLabel();
  private TngLabel jLabelKategoria = new TngLabel();
  private TngLabel jLabelObal = new TngLabel();
  private TngLabel jLabelSadzbaDph = new TngLabel();
  private TngLabel jLabelCenaSdph = new TngLabel();
  private TngLabel jLabelCenaBdph = new TngLabel();
  private TngLabel jLabelZlava = new TngLabel();
  private TngLabel jLabelZlavaTyp = new TngLabel();
  private TngLabel jLabelNazovPlu = new TngLabel();
  private TngLabel jLabelAkcia = new TngLabel();
  private TngLabel jLabelPerc1 = new TngLabel();
  private TngLabel jLabelPerc2 = new TngLabel();
  private TngTextFieldUpperCase jKod = new TngTextFieldUpperCase(20);
  private TngTextField jNazov = new TngTextField(50);
  private TngTextField jNazovPlu = new TngTextField(24);
  private TngTextFieldUpperCase jTovskup = new TngTextFieldUpperCase(6);
  private TngTextFieldUpperCase jObal = new TngTextFieldUpperCase(20);
  private TngTextField jMj = new TngTextField(3);
  private TngComboBox jKategoria = new TngComboBox();
  private TngTextFieldBigDecimal jSadzbaDph = new TngTextFieldBigDecimal();
  private TngTextFieldBigDecimal jCenaSdph = new TngTextFieldBigDecimal();
  private TngTextFieldBigDecimal jCenaBdph = new TngTextFieldBigDecimal();
  private TngTextFieldBigDecimal jZlava = new TngTextFieldBigDecimal();
  private TngTextFieldUpperCase jAkcia = new TngTextFieldUpperCase(8);
  private TngComboBox jZlavaTyp = new TngComboBox();
  private TngCheckBox jNeaktivna = new TngCheckBox();
  private TngCheckBox jMjcele = new TngCheckBox();
  private TngCheckBox jVyrcislo = new TngCheckBox();
  private ToolsButtonDefault jButtonTovskup = new ToolsButtonDefault();
  private ToolsButtonDefault jButtonMj = new ToolsButtonDefault();
  private ToolsButtonDefault jButtonObal = new ToolsButtonDefault();

  private TngConnection connection;
  /**
   * Only mode 1 goes to updateRecord in doSave; copy (2) and insert (0) both go through
   * insertRecord, and copy also requires a new code.
   */
  private int operation; // 1-update, 2-copy, 0-insert
  /**
   * Key of the source row, used in the WHERE of loadRecord and updateRecord, and compared with the
   * typed code in copy mode.
   */
  private String code;
  /**
   * Filter on the saved key, built only after a successful commit and returned by getId; stays
   * null until then.
   */
  String id;

  /**
   * Errors from building the layout are shown to the user rather than thrown, so the panel may
   * still appear partly built.
   */
  public PanelTovarForm()
  {
    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception
  {
    this.setLayout(gridBagLayout1);
    jPanelMain.setLayout(gridBagLayout4);
    jPanelCena.setLayout(gridBagLayout2);
    jPanelDetail.setLayout(gridBagLayout3);
    jPanelChecks.setLayout(gridBagLayout5);
    jPanelTop.setLayout(gridBagLayout6);
    jPanelMain.setOpaque(false);
    jPanelCena.setOpaque(false);
    jPanelDetail.setOpaque(false);
    jPanelChecks.setOpaque(false);
    jPanelTop.setOpaque(false);
    jLabelKod.setText(Nat.x("Kód tovaru"));
    jLabelNazov.setText(Nat.x("Názov tovaru"));
    jLabelNazovPlu.setText(Nat.x("Skrátený názov"));
    jLabelTovskup.setText(Nat.x("Tovskup"));
    jLabelMj.setText(Nat.x("Merná jednotka"));
    jLabelKategoria.setText(Nat.x("Kategória"));
    jLabelObal.setText(Nat.x("Viazaný obal"));
    jLabelSadzbaDph.setText(Nat.x("Sadzba DPH"));
    jLabelCenaSdph.setText(Nat.x("Cena s DPH"));
    jLabelCenaBdph.setText(Nat.x("Cena bez DPH"));
    jLabelZlava.setText(Nat.x("Tovarová zľava"));
    jNeaktivna.setText(Nat.x("Neaktívna"));
    jMjcele.setText(Nat.x("Len celé"));
    jVyrcislo.setText(Nat.x("Výrobné číslo"));
    jLabelZlavaTyp.setText(Nat.x("Typ zľavy"));
    jLabelAkcia.setText(Nat.x("Akcia"));
    jLabelPerc1.setText("%");
    jLabelPerc1.setHorizontalAlignment(SwingConstants.LEFT);
    jLabelPerc2.setHorizontalAlignment(SwingConstants.LEFT);
    jLabelPerc2.setText("%");
    // The price-group code from the configuration is appended to the border title only outside
    // design mode, where KasaShare.config is read.
    String cenaTitle = Nat.x("Cena skupiny") + " ";
    if (!TngSwing.isDesignMode())
      cenaTitle += KasaShare.config.censkup;
    TngTitleBorder cenaBorder = new TngTitleBorder(cenaTitle);
    jPanelCena.setBorder(cenaBorder);
    TngTitleBorder detailBorder = new TngTitleBorder(Nat.x("Podrobnosti"));
    jPanelDetail.setBorder(detailBorder);
    // Pressing Enter in the name field refills the short name from it, which overwrites any short
    // name typed before.
    jNazov.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jNazovChanged();
      }
    });
    jSadzbaDph.setFieldSize('+', 4, 2);
    jSadzbaDph.setMinDecimals(0);
    jCenaSdph.setFieldSize(14, 5);
    jCenaSdph.setMinDecimals(2);
    // Enter in the price with VAT recomputes the derived price without VAT; the rate field gets
    // the same listener further down.
    jCenaSdph.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        recalcCenaBezDph();
      }
    });
    jCenaBdph.setFieldSize(14, 5);
    jCenaBdph.setMinDecimals(2);
    jZlava.setFieldSize(6, 2);
    // The price without VAT is only ever filled by recalcCenaBezDph or loadCeny, never typed.
    jCenaBdph.setReadOnly(true);
    jButtonTovskup.setText(Nat.nox("..."));
    jButtonTovskup.setToolTipText("");
    // The three lookup buttons get hit keys F5, F6 and F7 for tovskup, unit and packaging.
    jButtonTovskup.setHitKey(KeyEvent.VK_F5);
    jButtonTovskup.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jButtonTovskup_actionPerformed();
      }
    });
    jButtonMj.setText(Nat.nox("..."));
    jButtonMj.setHitKey(KeyEvent.VK_F6);
    jButtonMj.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jButtonMj_actionPerformed();
      }
    });
    jButtonObal.setText(Nat.nox("..."));
    jButtonObal.setHitKey(KeyEvent.VK_F7);
    jButtonObal.setToolTipText("");
    jButtonObal.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jButtonObal_actionPerformed();
      }
    });
    jPanelMain.add(jLabelKod, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    jPanelMain.add(jKod, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    jPanelMain.add(jLabelNazov, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    jPanelMain.add(jNazov, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    jPanelMain.add(jNazovPlu, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanelMain.add(jLabelNazovPlu, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    jPanelChecks.add(jVyrcislo, new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0
        , GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    jPanelChecks.add(jNeaktivna, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0
        , GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    jPanelChecks.add(jMjcele, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0
        , GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    jPanelTop.add(jPanelMain, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanelTop.add(jPanelChecks, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0
        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 0), 0, 0));
    jPanelDetail.add(jMj, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    jPanelDetail.add(jLabelMj, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    jPanelDetail.add(jObal, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    jPanelDetail.add(jLabelObal, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    jPanelDetail.add(jTovskup, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    jPanelDetail.add(jLabelTovskup, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    jPanelDetail.add(jLabelKategoria, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    jPanelDetail.add(jKategoria, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    jPanelDetail.add(jButtonTovskup, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 1, 0), 0, 0));
    jPanelDetail.add(jButtonMj, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 1, 0), 0, 0));
    jPanelDetail.add(jButtonObal, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 1, 0), 0, 0));
    jPanelCena.add(jLabelSadzbaDph, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    jPanelCena.add(jSadzbaDph, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    jPanelCena.add(jLabelPerc1, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 1, 0), 0, 0));
    jPanelCena.add(jLabelCenaSdph, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    jPanelCena.add(jCenaSdph, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    jPanelCena.add(jLabelCenaBdph, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    jPanelCena.add(jCenaBdph, new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    jPanelCena.add(jLabelAkcia, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    jPanelCena.add(jAkcia, new GridBagConstraints(1, 3, 2, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    jPanelCena.add(jLabelZlavaTyp, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    jPanelCena.add(jZlavaTyp, new GridBagConstraints(1, 4, 2, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    jPanelCena.add(jLabelZlava, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    jPanelCena.add(jZlava, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanelCena.add(jLabelPerc2, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 1, 0), 0, 0));
    this.add(jPanelTop, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.add(jPanelDetail, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 10), 0, 0));
    this.add(jPanelCena, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));
    // A changed VAT rate also refreshes the price without VAT, so both inputs of the calculation
    // trigger it.
    jSadzbaDph.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        recalcCenaBezDph();
      }
    });

    // Each lookup button is sized to the height of the field it fills.
    jButtonTovskup.setHightByComponent(jTovskup);
    jButtonMj.setHightByComponent(jMj);
    jButtonObal.setHightByComponent(jObal);

    jKategoria.setModel(new DefaultComboBoxModel<String>(VoucherTovar.TEXT_KATEG_ALL));
    // The order of these four items is the storage code: index 0 to 3 maps to 'A' to 'D' in
    // setZlavaTyp and getZlavaTyp, so reordering changes the stored discount types.
    jZlavaTyp.setModel(new DefaultComboBoxModel<String>(new String[] {
        Nat.x("Zakázaná"), Nat.x("Tovarová"), Nat.x("Tovarová+Dokladová"), Nat.x("Dokladová") }));

    jKod.setColumns(22);
    jNazov.setColumns(54);
    jSadzbaDph.setColumns(6);
    jZlava.setColumns(6);
    setOptimalSize();
  }

  /**
   * Returns false only when loading fails in update or copy mode, which tells the caller not to
   * show the form. Price decimals come from the configuration, while the price without VAT allows
   * 4.
   */
  public boolean setData(int type, String kod, TngConnection connection)
  {
    operation = type;
    code = kod;
    this.connection = connection;
    jCenaSdph.setMaxDecimals(KasaShare.config.zlavnenaCenaDesatiny);
    jCenaBdph.setMaxDecimals(4);
    // Insert mode skips loading and starts with empty fields.
    if ((operation != 0) && (!loadRecord()))
      return false;
    String title = Nat.x("Vloženie tovaru");
    if (operation == 1)
      title = Nat.x("Úprava tovaru");
    else if (operation == 2)
      title = Nat.x("Kopírovanie tovaru");
    setTitle(title);
    return true;
  }

  /**
   * When the combo does not find the category name, the name is added as an extra item and
   * selected, so an unlisted code still shows and round-trips on save.
   */
  private void setKategoria(char kateg)
  {
    String name = VoucherTovar.getKategoriaName(kateg);
    if (!jKategoria.setSelectedItem(name, -1))
    {
      jKategoria.addItem(name);
      jKategoria.setSelectedItem(name);
    }
  }

  /**
   * Maps the displayed name back to its code; when the name is not recognized ('?'), the first
   * character of the shown text is stored instead.
   */
  private String getKategoria()
  {
    String text = jKategoria.getText();
    char kateg = VoucherTovar.getKategoriaFromName(text);
    if (kateg != '?')
      return Character.toString(kateg);
    else
      return text.substring(0, 1);
  }

  /**
   * Maps 'A' to 'D' onto indexes 0 to 3, for example 'C' gives 2. A letter beyond 'D', such as
   * 'F', gives 5, so an item "F ???" is added and index 4 is selected so the value is kept.
   */
  private void setZlavaTyp(char zlavaTyp)
  {
    int index = zlavaTyp - 'A';
    if (index > 3)
    {
      jZlavaTyp.addItem(zlavaTyp + " ???");
      index = 4;
    }
    jZlavaTyp.setSelectedIndex(index);
  }

  /**
   * Index 4 (the added extra item) returns the first letter of its text, so "F ???" gives back
   * 'F'. No selection (-1) is treated as index 0 and returns 'A'.
   */
  private char getZlavaTyp()
  {
    int index = jZlavaTyp.getSelectedIndex();
    if (index > 3)
      return TngUtilities.strFirstChar(jZlavaTyp.getSelectedItem().toString(), '?');
    else
    {
      if (index < 0)
        index = 0;
      return (char) ('A' + index);
    }
  }

  /**
   * Reads the row by code into the fields and then loads its price. Shows a warning when the row
   * is gone and shows any exception; in both cases it returns false. The statement is closed in
   * every case.
   */
  private boolean loadRecord()
  {
    String sql = "SELECT xx,nazov,nazovplu,kategoria,druh,obal,mj,vyrcislo,mjcele" + ",neaktivna,sadzba_dph"
        + " FROM tovary WHERE " + Filter.equals("xx", code);
    Statement st = null;
    ResultSet rs = null;
    boolean loaded = false;
    try
    {
      st = connection.execStatement(st, sql);
      rs = st.getResultSet();
      if (rs.next())
      {
        jKod.setText(rs.getString(1));
        jNazov.setText(rs.getString(2));
        jNazovPlu.setText(rs.getString(3));
        setKategoria(TngUtilities.strFirstChar(rs.getString(4), '?'));
        jTovskup.setText(rs.getString(5));
        jObal.setText(rs.getString(6));
        jMj.setText(rs.getString(7));
        // The three flag columns are written as "A" or null on save, so any non-null value counts
        // as checked.
        jVyrcislo.setSelected(rs.getString(8) != null);
        jMjcele.setSelected(rs.getString(9) != null);
        jNeaktivna.setSelected(rs.getString(10) != null);
        jSadzbaDph.setBigDecimal(rs.getBigDecimal(11));
        // Runs after the row's VAT rate is set, so a found price row overrides that rate with its
        // own.
        loadCeny(code);
        loaded = true;
      }
      else
        TngSwing.msgWarning(Nat.x("Záznam bol medzičasom vymazaný, tovar %1 neexistuje", code));
    }
    catch (Exception e)
    {
      TngSwing.exceptionShow(e);
      return loaded;
    }
    finally
    {
      connection.close(st);
    }
    return loaded;
  }

  /**
   * Checks run in order and stop at the first failure, which focuses the offending field; no
   * database access happens until all of them pass.
   */
  @Override
  public boolean doSave() throws Exception
  {
    // ==== validacie ====
    if (jKod.isEmpty())
      return TngSwing.msgNovalid(Nat.x("Zadajte kód tovaru"), jKod);
    if (jNazov.isEmpty())
      return TngSwing.msgNovalid(Nat.x("Zadajte názov tovaru"), jNazov);
    if (jNazovPlu.isEmpty())
      return TngSwing.msgNovalid(Nat.x("Zadajte skrátený názov tovaru"), jNazovPlu);
    if (jSadzbaDph.isEmpty())
      return TngSwing.msgNovalid(Nat.x("Zadajte sadzbu DPH"), jSadzbaDph);
    if (!verifyZlava())
      return false;
    // A copy must get a code different from the record it was copied from.
    if (((operation == 2) && jKod.getText().equals(code)))
      return TngSwing.msgNovalid(Nat.x("Zadajte nový kód tovaru"), jKod);
    // The promotion cache is dropped before writing, whether or not the write then succeeds.
    AkcieNCache.unload();
    if (operation == 1)
      return updateRecord();
    else
      return insertRecord();
  }

  /**
   * Discount types 'A' (first item) and 'D' (fourth item) allow no discount. For example, type 'D'
   * with a discount of 5 is rejected, while 'D' with 0 passes.
   */
  private boolean verifyZlava()
  {
    char typZlavy = getZlavaTyp();
    String textZlavy = jZlavaTyp.getSelectedItem().toString();
    BigDecimal zlava = jZlava.getBigDecimal();
    if ((typZlavy == 'A') || (typZlavy == 'D'))
    {
      if (zlava.signum() != 0)
        return TngSwing
            .msgNovalid(Nat.x("Pre typ zľavy %1 nesmie byť zadaná zľava", textZlavy), jZlava);
    }
    return true;
  }

  /**
   * Inserts the row under the typed code and then its price, committing both together. A
   * unique-key violation rolls back, reports the code as existing and returns false. Any other
   * TngSqlException is rolled back and rethrown.
   */
  private boolean insertRecord() throws Exception
  {
    String kod = jKod.getText();
    PreparedStatement st = null;
    try
    {
      // Parameter 1 is the cashier login for xio. Parameters 2 to 12 follow the column list from
      // xx to sadzba_dph, and xc and xid are fixed in the SQL.
      st = connection.prepareStatement("INSERT INTO tovary(" + "xc,xio,xid"
          + ",xx,nazov,nazovplu,kategoria,druh,obal,mj,vyrcislo,mjcele" + ",neaktivna,sadzba_dph)"
          + " VALUES(1,?,sysdate" + ",?,?,?,?,?,?" + ",?,?,?,?,?" + ")");
      st.setString(1, KasaShare.getPokladnik().login);
      st.setString(2, kod);
      st.setString(3, jNazov.getText());
      st.setString(4, jNazovPlu.getText());
      st.setString(5, getKategoria());
      st.setString(6, jTovskup.getText());
      st.setString(7, jObal.getText());
      st.setString(8, jMj.getText());
      st.setString(9, jVyrcislo.isSelected() ? "A" : null);
      st.setString(10, jMjcele.isSelected() ? "A" : null);
      st.setString(11, jNeaktivna.isSelected() ? "A" : null);
      st.setBigDecimal(12, jSadzbaDph.getBigDecimal());
      connection.executeUpdate(st);
      // A null old code makes saveCeny only insert; in copy mode the source record's prices are
      // left as they are.
      saveCeny(kod, null);
      connection.commit();
      // Built from the new code only after the commit succeeds, so a failed save leaves id
      // unchanged.
      id = Filter.equals("xx", kod);
    }
    catch (TngSqlException f)
    {
      connection.rollback();
      if (!f.isUniqueViolation())
        throw f;
      TngSwing.msgError(Nat.x("Tovar %1 už existuje", kod));
      return false;
    }
    finally
    {
      connection.close(st);
    }
    return true;
  }

  /**
   * Updates the row found by the original code, which allows the key xx itself to be renamed. It
   * then replaces the price under the new code and moves barcodes to it, all in one commit. Error
   * handling matches insertRecord.
   */
  private boolean updateRecord() throws Exception
  {
    String kod = jKod.getText();
    PreparedStatement st = null;
    try
    {
      st = connection.prepareStatement("UPDATE tovary set " + "xuo=?,xud=sysdate,xx=?"
          + ",nazov=?,nazovplu=?,kategoria=?,druh=?,obal=?,mj=?" + ",vyrcislo=?,mjcele=?,neaktivna=?,sadzba_dph=?" + " where "
          + Filter.equals("xx", code));
      st.setString(1, KasaShare.getPokladnik().login);
      st.setString(2, kod);
      st.setString(3, jNazov.getText());
      st.setString(4, jNazovPlu.getText());
      st.setString(5, getKategoria());
      st.setString(6, jTovskup.getText());
      st.setString(7, jObal.getText());
      st.setString(8, jMj.getText());
      st.setString(9, jVyrcislo.isSelected() ? "A" : null);
      st.setString(10, jMjcele.isSelected() ? "A" : null);
      st.setString(11, jNeaktivna.isSelected() ? "A" : null);
      st.setBigDecimal(12, jSadzbaDph.getBigDecimal());
      connection.executeUpdate(st);
      // zmen kod v ceniku
      saveCeny(kod, code);
      // Barcode rows are re-pointed inside the same transaction, so a rollback also undoes the
      // rename there.
      updateBarcodes(kod, code);
      connection.commit();
      id = Filter.equals("xx", kod);
    }
    catch (TngSqlException f)
    {
      connection.rollback();
      if (!f.isUniqueViolation())
        throw f;
      TngSwing.msgError(Nat.x("Tovar %1 už existuje", kod));
      return false;
    }
    finally
    {
      connection.close(st);
    }
    return true;
  }

  /**
   * Warns when more than one price exists for the code in the current group, because saveCeny
   * deletes all of them and writes back one. When findCena returns null, the price fields keep
   * their current values.
   */
  private void loadCeny(String kod) throws Exception
  {
    String censkup = KasaShare.config.censkup;
    int count = connection.queryInt("SELECT COUNT(*) FROM tovceny"
        + " WHERE " + Filter.equals("kod", kod) + " AND " + Filter.equals("censkup", censkup));
    if (count > 1)
      TngSwing.msgWarning(Nat.x("Tovar %1 obsahuje viac cien v cenovej skupine %2. Editácia tovaru "
          + "podporuje len jednu cenu. Pri uložení zmien tohto tovaru budú ceny zmazané.", kod, censkup));
    VoucherCena cena = VoucherCena.findCena(connection, kod, censkup, null, null, null);
    if (cena == null)
      return;
    setZlavaTyp(cena.zlavaTyp);
    jCenaSdph.setBigDecimal(cena.cenaSdph);
    jCenaBdph.setBigDecimal(cena.cenaBdph);
    // The price row's VAT rate replaces the one loaded from tovary.
    jSadzbaDph.setBigDecimal(cena.sadzbaDph);
    jZlava.setBigDecimal(cena.zlava);
    jAkcia.setText(cena.akcia);
  }

  /**
   * On update (old code not null), all prices of the old code in the current group are deleted
   * first. When the price with VAT is empty, no price row is written, so an update then leaves the
   * goods without a price in this group.
   */
  private void saveCeny(String newKod, String oldKod) throws Exception
  {
    PreparedStatement st = null;
    try
    {
      String censkup = KasaShare.config.censkup;
      if (oldKod != null)
      {
        // zmaz povodne ceny tovaru v cenovej skupine
        st = connection.prepareStatement("DELETE FROM tovceny WHERE " + Filter.equals("kod", oldKod)
            + " AND " + Filter.equals("censkup", censkup));
        st.executeUpdate();
        // The delete statement is closed here because st is reused for the insert, and the finally
        // block closes only the last statement.
        connection.close(st);
      }
      if (jCenaSdph.isEmpty())
        return;
      // The new price has typceny 'A' and is valid from today's date until 31.12.2999. Its marza,
      // prepocet and rounding columns are fixed in the SQL.
      st = connection.prepareStatement("INSERT INTO tovceny("
          + "xc,xio,xid,xx,datum_od,datum_do,marza,prepocet,zaokrbd,zaokrsd" + ",kod,censkup,typceny,cm_sdph,cm_bdph,sadzba_dph" + ",zl_typ,zl_t,akcia) VALUES("
          + "1,?,sysdate,?,trunc(sysdate),'31.12.2999',0,'A','X','X',?,?,?,?,?,?,?,?,?" + ")");
      st.setString(1, KasaShare.getPokladnik().login);
      // Each price row gets a fresh key from getNewXx.
      st.setString(2, TngConnection.getNewXx());

      st.setString(3, newKod);
      st.setString(4, censkup);
      // Price type is always 'A'; the discount type stored below comes from the combo index
      // through getZlavaTyp.
      st.setString(5, Character.toString('A'));
      st.setBigDecimal(6, jCenaSdph.getBigDecimal());
      st.setBigDecimal(7, jCenaBdph.getBigDecimal());
      st.setBigDecimal(8, jSadzbaDph.getBigDecimal());
      st.setString(9, Character.toString(getZlavaTyp()));
      st.setBigDecimal(10, jZlava.getBigDecimal());
      st.setString(11, jAkcia.getText());
      connection.executeUpdate(st);
    }
    finally
    {
      connection.close(st);
    }
  }

  /**
   * Runs only when the code changed, for example from "ABC" to "ABD". Otherwise no barcode
   * statement is executed.
   */
  private void updateBarcodes(String newKod, String oldKod) throws Exception
  {
    if (!newKod.equals(oldKod))
      connection.exec("UPDATE tovbarcode SET kod=" + Filter.sqlStrValue(newKod)
          + " WHERE " + Filter.equals("kod", oldKod));
  }

  public String getId()
  {
    return id;
  }

  /**
   * Keeps the first 24 characters, matching the short-name field width, so a 30-character name
   * loses its last 6.
   */
  private void jNazovChanged()
  {
    jNazovPlu.setText(TngUtilities.strLeft(jNazov.getText(), 24));
  }

  /**
   * The price without VAT is derived from the price with VAT and the rate by calcCenaBd5. It is
   * shown with up to the 4 decimals set in setData.
   */
  private void recalcCenaBezDph()
  {
    BigDecimal dph = jSadzbaDph.getBigDecimal();
    BigDecimal cenaSdph = jCenaSdph.getBigDecimal();
    jCenaBdph.setBigDecimal(KasaUtilities.calcCenaBd5(cenaSdph, dph));
  }

  /**
   * Focus moves to the field first, so it has focus after the dialog closes. A cancelled dialog
   * leaves the field unchanged.
   */
  private void jButtonTovskup_actionPerformed()
  {
    jTovskup.requestFocus();
    PanelTovskupEdit p = new PanelTovskupEdit(true);
    if (!TngDlg.runModal(p, 96))
      return;
    jTovskup.setText(p.getTovskup());
  }

  /**
   * Works like the tovskup lookup, but fills the unit of measure.
   */
  private void jButtonMj_actionPerformed()
  {
    jMj.requestFocus();
    PanelMjEdit p = new PanelMjEdit(true);
    if (!TngDlg.runModal(p, 96))
      return;
    jMj.setText(p.getMj());
  }

  /**
   * Opens the price list of the current group filtered to packaging only, over the local
   * connection rather than the form's connection. The chosen goods code becomes the bound
   * packaging.
   */
  private void jButtonObal_actionPerformed()
  {
    jObal.requestFocus();
    PanelCennikSelect p = new PanelCennikSelect(true, false);
    p.setTitle(Nat.x("Cenník obalov"));
    p.setData(KasaShare.config.censkup, false, KasaShare.connectionLocal);
    p.setFilterObalyOnly();
    if (!TngDlg.runModal(p, 96))
      return;
    jObal.setText(p.getTovar());
  }
}
