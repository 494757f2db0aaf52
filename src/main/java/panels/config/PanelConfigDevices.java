/*
 * Edits the point-of-sale device settings and opens the devices from them. The settings cover
 * barcode and card readers, printers, scale, customer display, fiskal module, payment terminal and
 * RFID, and each is stored in a TngParams as a combo index or a port text. setData loads the
 * stored values into the controls. Item listeners then enable each Nastaviť button, which opens a
 * modal dialog on that device's own sub-parameters named by a PARAMS_ key. doSave rewrites and
 * saves the parameters, then calls apply, whose worker runs openDevices: it sets the
 * KasaShare.config flags, closes all devices and reopens each one by its stored index. The order
 * of each combo model therefore has to match the index branches in the static openers and the
 * button handlers.
 */
package panels.config;

import devices.Display;
import devices.DisplayDsp800;
import devices.DisplayEd2500;
import devices.DisplayFl2024;
import devices.DisplayGvpos;
import devices.Fiskal;
import devices.FiskalCzech;
import devices.FiskalEasypos;
import devices.FiskalEfox;
import devices.FiskalEtrzby;
import devices.FiskalTraining;
import devices.FiskalUpos;
import devices.Readers;
import devices.RfidXr480;
import devices.TerminalAxa;
import devices.TerminalCsob;
import devices.TerminalPrintec;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

import kasa.FiskalUtilities;
import kasa.Kasa;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.PayTerminalUtilities;

import library.Nat;
import library.ReportFile;
import library.TngParams;
import library.TngPorts;

import panels.PanelWorker;
import panels.TngDlg;
import panels.TngPanel;
import panels.buttons.ToolsButtonDefault;

import swing.TngSwing;
import swing.TngWaitCursor;
import swing.component.TngComboBox;
import swing.component.TngLabel;
import swing.component.TngTextFieldInteger;

//------------------------------------------------------------------------------
public class PanelConfigDevices extends TngPanel
{
  // predvolené súbory inicializácie zariadení
  public static final String PARAMS_DISPLEJ_ED2500   = "Displej/Ed2500";
  /**
   * Each PARAMS_ key names a sub-parameter set fetched with KasaShare.getSubParams. The same key
   * is used by the Nastaviť dialog that edits a device and by the static opener that reads it, so
   * both sides must use the same constant or the opener reads settings the dialog never wrote.
   */
  public static final String PARAMS_DISPLEJ_GVPOS    = "Displej/Gvpos";
  public static final String PARAMS_DISPLEJ_FL2024   = "Displej/Fl2024";
  public static final String PARAMS_DISPLEJ_DSP800   = "Displej/Dsp800";
  public static final String PARAMS_VAHA_CASED       = "Vaha/CASED";
  public static final String PARAMS_KITCHEN_PRINTER  = "KitchenPrinter/Text";
  public static final String PARAMS_RFID_MOTOROLA    = "Rfid/Motorola";
  public static final String PARAMS_RFID_TSS         = "Rfid/Tss";
  public static final String PARAMS_FISKAL_TRENING   = "Fiskal/Trening";
  public static final String PARAMS_FISKAL_EASYPOS   = "Fiskal/Easypos";
  public static final String PARAMS_FISKAL_EFOX      = "Fiskal/Efox";
  public static final String PARAMS_FISKAL_UPOS      = "Fiskal/Upos";
  public static final String PARAMS_FISKAL_CZECH     = "Fiskal/Czech";
  public static final String PARAMS_FISKAL_ETRZBY    = "Fiskal/Etrzby";
  public static final String PARAMS_TERMINAL_AXA     = "Terminal/Axa";
  public static final String PARAMS_TERMINAL_PRINTEC = "Terminal/Printec";
  public static final String PARAMS_TERMINAL_CSOB    = "Terminal/Csob";

  /**
   * gridBagLayout1 lays out the panel itself, while gridBagLayout2 and gridBagLayout3 belong to
   * the two nested card-reader panels, since one GridBagLayout instance serves one container.
   */
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private GridBagLayout gridBagLayout2 = new GridBagLayout();
  private GridBagLayout gridBagLayout3 = new GridBagLayout();
  /**
   * Each of the two card-reader panels puts a reader-type combo and its port combo side by side in
   * a single row of the outer grid.
   */
  private JPanel panelCardReader1 = new JPanel();
  private JPanel panelCardReader2 = new JPanel();
  private TngLabel jLabelBarcode1 = new TngLabel();
  private TngLabel jLabelBarcode2 = new TngLabel();
  private TngLabel jLabelCardReader1 = new TngLabel();
  private TngLabel jLabelCardReader2 = new TngLabel();
  private TngLabel jLabelRfidReader = new TngLabel();
  private TngLabel jLabelZakaznickyDisplej = new TngLabel();
  private TngLabel jLabelMouseCursor = new TngLabel();
  private TngLabel jLabelVaha = new TngLabel();
  private TngLabel jLabelCardBits = new TngLabel();
  private TngLabel jLabelTouchPanel = new TngLabel();
  private TngLabel jLabelDisplayNazovPlu = new TngLabel();
  private TngLabel jLabelFiskal = new TngLabel();
  private TngLabel jLabelTerminal = new TngLabel();
  private TngLabel jLabelKitchenPrinter = new TngLabel();
  private TngLabel jLabelDocPrinter = new TngLabel();
  private ToolsButtonDefault btnFiskal = new ToolsButtonDefault();
  private ToolsButtonDefault btnTerminal = new ToolsButtonDefault();
  private ToolsButtonDefault btnDisplej = new ToolsButtonDefault();
  private ToolsButtonDefault btnVaha = new ToolsButtonDefault();
  private ToolsButtonDefault btnKitchenPrinter = new ToolsButtonDefault();
  private ToolsButtonDefault btnRfidReader = new ToolsButtonDefault();
  /**
   * Number of valid card bits, bounded to 0..40 in jbInit and enabled by
   * cardReader_itemStateChanged only while at least one card reader type is chosen.
   */
  private TngTextFieldInteger jCardBits = new TngTextFieldInteger();
  private TngComboBox jBarcode1 = new TngComboBox();
  private TngComboBox jBarcode2 = new TngComboBox();
  private TngComboBox jCardReader1 = new TngComboBox();
  /**
   * Editable port combos whose list cardReader_itemStateChanged rebuilds from the default port
   * parameters of the reader type chosen beside them.
   */
  private TngComboBox jCardReader1Com = new TngComboBox();
  private TngComboBox jCardReader2 = new TngComboBox();
  private TngComboBox jCardReader2Com = new TngComboBox();
  private TngComboBox jRfidReader = new TngComboBox();
  private TngComboBox jTouchPanel = new TngComboBox();
  private TngComboBox jMouseCursor = new TngComboBox();
  private TngComboBox jFiskal = new TngComboBox();
  private TngComboBox jTerminal = new TngComboBox();
  private TngComboBox jZakaznickyDisplej = new TngComboBox();
  private TngComboBox jVaha = new TngComboBox();
  private TngComboBox jDisplayNazovPlu = new TngComboBox();
  private TngComboBox jKitchenPrinter = new TngComboBox();
  private TngComboBox jDocPrinter = new TngComboBox();

  /**
   * Parameter set handed to setData; doSave clears and rewrites this same object, so setData must
   * run before doSave.
   */
  private TngParams params;

  //----------------------------------------------------------------------------
  public PanelConfigDevices()
  {
    // Exceptions from building the controls are shown to the user instead of thrown, so the
    // constructor returns even when the panel is only partly built.
    try
    {
      jbInit();
    }
    catch(Exception e)
    {
      TngSwing.exceptionShow(e);
    }
  }
  //----------------------------------------------------------------------------
  private void jbInit() throws Exception
  {
    // Builds the layout, wires the listeners and fills the combo models; stored values are loaded
    // later by setData.
    setTitle(Nat.x("Konfigurácia zariadení"));
    setLayout(gridBagLayout1);
    panelCardReader1.setLayout(gridBagLayout2);
    panelCardReader1.setOpaque(false);
    panelCardReader2.setLayout(gridBagLayout3);
    panelCardReader2.setOpaque(false);
    jLabelBarcode1.setText(Nat.x("1. skener čiarového kódu"));
    jLabelBarcode2.setText(Nat.x("2. skener čiarového kódu"));
    jLabelCardReader1.setText(Nat.x("1. skener čipových kariet"));
    jLabelCardReader2.setText(Nat.x("2. skener čipových kariet"));
    jLabelCardBits.setText(Nat.x("Platné bity karty"));
    jLabelZakaznickyDisplej.setText(Nat.x("Zákaznícky displej"));
    jLabelMouseCursor.setText(Nat.x("Kurzor myši"));
    jLabelVaha.setText(Nat.x("Váha"));
    jLabelTouchPanel.setText(Nat.x("Dotykový displej"));
    jLabelDisplayNazovPlu.setText(Nat.x("Názov tovaru"));
    jLabelFiskal.setText(Nat.x("Fiškálny modul"));
    jLabelTerminal.setText(Nat.x("Platobný terminál"));
    jLabelKitchenPrinter.setText(Nat.x("Kuchynská tlačiareň"));
    jLabelDocPrinter.setText(Nat.x("Tlačiareň"));
    jLabelRfidReader.setText(Nat.x("RFID skener"));
    // Outer grid: column 0 holds right-aligned labels on rows 1 to 15, column 1 the matching
    // inputs and column 2 the Nastaviť buttons. Barcode, card-reader and printer inputs span
    // columns 1 and 2 because those rows have no button.
    this.add(jLabelBarcode1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jLabelBarcode2, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 1, 5), 0, 0));
    this.add(jLabelCardReader1, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jLabelCardReader2, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jLabelCardBits, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jLabelDocPrinter, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jLabelKitchenPrinter, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jLabelVaha, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jLabelZakaznickyDisplej, new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jLabelDisplayNazovPlu, new GridBagConstraints(0, 10, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jLabelTouchPanel, new GridBagConstraints(0, 11, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jLabelMouseCursor, new GridBagConstraints(0, 12, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jLabelFiskal, new GridBagConstraints(0, 13, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jLabelTerminal, new GridBagConstraints(0, 14, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jLabelRfidReader, new GridBagConstraints(0, 15, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    this.add(jBarcode1, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jBarcode2, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(panelCardReader1, new GridBagConstraints(1, 3, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(panelCardReader2, new GridBagConstraints(1, 4, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jCardBits, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jDocPrinter, new GridBagConstraints(1, 6, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jKitchenPrinter, new GridBagConstraints(1, 7, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.add(jVaha, new GridBagConstraints(1, 8, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jZakaznickyDisplej, new GridBagConstraints(1, 9, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jDisplayNazovPlu, new GridBagConstraints(1, 10, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jTouchPanel, new GridBagConstraints(1, 11, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jMouseCursor, new GridBagConstraints(1, 12, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jFiskal, new GridBagConstraints(1, 13, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jTerminal, new GridBagConstraints(1, 14, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jRfidReader, new GridBagConstraints(1, 15, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.add(btnKitchenPrinter, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 1, 0), 0, 0));
    this.add(btnVaha, new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 1, 0), 0, 0));
    this.add(btnDisplej, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 1, 0), 0, 0));
    this.add(btnFiskal, new GridBagConstraints(2, 13, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 1, 0), 0, 0));
    this.add(btnTerminal, new GridBagConstraints(2, 14, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 1, 0), 0, 0));
    this.add(btnRfidReader, new GridBagConstraints(2, 15, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

    panelCardReader1.add(jCardReader1         , new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    panelCardReader1.add(jCardReader1Com      , new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));

    // Both reader-type combos share one handler, which tells them apart by the event source.
    jCardReader1.addItemListener(new ItemListener ()
    {
      public void itemStateChanged(ItemEvent e)
      {
        cardReader_itemStateChanged(e);
      }
    });

    panelCardReader2.add(jCardReader2         , new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    panelCardReader2.add(jCardReader2Com      , new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));

    jCardReader2.addItemListener(new ItemListener ()
    {
      public void itemStateChanged(ItemEvent e)
      {
        cardReader_itemStateChanged(e);
      }
    });
    jTouchPanel.addItemListener(new ItemListener ()
    {
      public void itemStateChanged(ItemEvent e)
      {
        touchPanel_itemStateChanged(e);
      }
    });
    // The fiskal combo gets no item listener, so btnFiskal is never disabled here; that fits its
    // handler, where index 0 also opens a dialog (the training module).
    btnFiskal.setText(Nat.x("Nastaviť"));
    btnFiskal.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        btnFiskal_actionPerformed();
      }
    });
    // Terminal, display, scale, kitchen printer and RFID combos each switch their Nastaviť button
    // on or off through an item listener like this one.
    jTerminal.addItemListener(new ItemListener ()
    {
      public void itemStateChanged(ItemEvent e)
      {
        terminal_itemStateChanged(e);
      }
    });
    btnTerminal.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        btnTerminal_actionPerformed();
      }
    });
    btnTerminal.setText(Nat.x("Nastaviť"));
    jZakaznickyDisplej.addItemListener(new ItemListener ()
    {
      public void itemStateChanged(ItemEvent e)
      {
        zakaznickyDisplej_itemStateChanged(e);
      }
    });
    btnDisplej.setText(Nat.x("Nastaviť"));
    btnDisplej.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        btnDisplej_actionPerformed();
      }
    });
    jVaha.addItemListener(new ItemListener ()
    {
      public void itemStateChanged(ItemEvent e)
      {
        vaha_itemStateChanged(e);
      }
    });
    btnVaha.setText(Nat.x("Nastaviť"));
    btnVaha.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        btnVaha_actionPerformed();
      }
    });
    btnKitchenPrinter.setText(Nat.x("Nastaviť"));
    btnKitchenPrinter.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        btnKitchenPrinter_actionPerformed();
      }
    });
    jKitchenPrinter.addItemListener(new ItemListener ()
    {
      public void itemStateChanged(ItemEvent e)
      {
        kitchenPrinter_itemStateChanged(e);
      }
    });
    btnRfidReader.setText(Nat.x("Nastaviť"));
    btnRfidReader.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        btnRfidReader_actionPerformed();
      }
    });
    jRfidReader.addItemListener(new ItemListener ()
    {
      public void itemStateChanged(ItemEvent e)
      {
        rfidReader_itemStateChanged(e);
      }
    });
    btnFiskal.setHightByComponent(jFiskal);
    btnTerminal.setHightByComponent(jTerminal);
    btnDisplej.setHightByComponent(jZakaznickyDisplej);
    btnVaha.setHightByComponent(jVaha);
    btnKitchenPrinter.setHightByComponent(jKitchenPrinter);

    // inicializácia zoznamov
    jKitchenPrinter.setModel(new DefaultComboBoxModel<>(new String[] { Nat.x("Áno"), Nat.x("Nie") }));
    // Stored values are combo indexes, not texts, so the order of each model below is part of the
    // saved format; openDevices and the button handlers map the same indexes back to devices.
    jDocPrinter.setModel(new DefaultComboBoxModel<>(ReportFile.getPrinters()));
    jTouchPanel.setModel(new DefaultComboBoxModel<>(new String[] { Nat.x("Áno"), Nat.x("Nie") }));
    jMouseCursor.setModel(new DefaultComboBoxModel<>(new String[] { Nat.x("Zobraziť"), Nat.x("Skryť") }));
    // Both card-reader combos use CARD_READER_MODELS, so a stored index maps back through
    // getCardReaderType, with 0 meaning no reader.
    jCardReader1.setModel(new DefaultComboBoxModel<>(CARD_READER_MODELS));
    jCardReader2.setModel(new DefaultComboBoxModel<>(CARD_READER_MODELS));
    // Indexes 1 to 4 match the typ branches in openDisplay and btnDisplej_actionPerformed; index 0
    // opens nothing.
    jZakaznickyDisplej.setModel(new DefaultComboBoxModel<>(new String[] { Nat.x("Žiaden"), "ED-2500", "GVPOS", "FL-2024MW", "DSP-800" }));
    jVaha.setModel(new DefaultComboBoxModel<>(new String[] { Nat.x("Žiadna"), "CAS-ED" }));
    jDisplayNazovPlu.setModel(new DefaultComboBoxModel<>(new String[] { Nat.x("Skrátený"), Nat.x("Dlhý") }));
    // This list has no "none" entry. Index 0 is the training module, which openFiskal also uses
    // for any index outside 1 to 5.
    jFiskal.setModel(new DefaultComboBoxModel<>(new String[] { FiskalTraining.NAME, FiskalEasypos.NAME, FiskalEfox.NAME, FiskalUpos.NAME, FiskalCzech.NAME, FiskalEtrzby.NAME }));
    // Index 0 is none; 1 to 3 match the branches in openTerminal and btnTerminal_actionPerformed.
    jTerminal.setModel(new DefaultComboBoxModel<>(new String[] { Nat.x("Žiaden"), TerminalAxa.NAME, TerminalPrintec.NAME, TerminalCsob.NAME }));
    // Index 1 opens a separate RfidXr480 stored in KasaShare.rfid, while index 2 is added to the
    // shared reader chain in openRfidReader.
    jRfidReader.setModel(new DefaultComboBoxModel<>(new String[] { Nat.x("Žiaden"), "Motorola RX480", "TSS" }));
    // The serial ports are refreshed before both barcode lists are filled, so the lists show the
    // ports found now.
    TngPorts.refreshSerialPorts();
    // Both barcode scanners list ports with the same parameter string. The combos are made
    // editable below, so a port missing from the list can still be typed.
    jBarcode1.setModel(new DefaultComboBoxModel<>(TngPorts.getSerialPorts("9600,N,8,1")));
    jBarcode2.setModel(new DefaultComboBoxModel<>(TngPorts.getSerialPorts("9600,N,8,1")));
    // This range bounds what doSave can store under CardBits.
    jCardBits.setMinValue(0);
    jCardBits.setMaxValue(40);
    jCardBits.setColumns(2);
    setOptimalSize();

    // editovateľné zoznamy
    jBarcode1.setEditable(true);
    jBarcode2.setEditable(true);
    jCardReader1Com.setEditable(true);
    jCardReader2Com.setEditable(true);
  }
  //----------------------------------------------------------------------------
  public void setData(TngParams params)
  {
    // Kept so doSave writes back into the same parameter object that was loaded.
    this.params = params;

    // vymazaný aktuálny výber
    jCardReader1.setSelectedIndex(-1);
    // Resetting to -1 first makes the later setSelectedIndex a real change even when the stored
    // index equals the current one. Each listener therefore sees a SELECTED event and sets its
    // button state from the loaded value.
    jCardReader2.setSelectedIndex(-1);
    jZakaznickyDisplej.setSelectedIndex(-1);
    jVaha.setSelectedIndex(-1);
    jKitchenPrinter.setSelectedIndex(-1);
    jTerminal.setSelectedIndex(-1);
    jRfidReader.setSelectedIndex(-1);

    // vyplnenie položiek
    jBarcode1.setText(params.getString("Barcode1Port"));
    jBarcode2.setText(params.getString("Barcode2Port"));
    // Selecting the reader type fires cardReader_itemStateChanged, which rebuilds the port list
    // and selects an empty item. The stored port text is applied only on the next line, so it must
    // stay after the type or the saved port would be wiped.
    jCardReader1.setSelectedIndex(params.getInt("CardReader", 0));
    jCardReader1Com.setText(params.getString("CardReaderPort"));
    // Same order as for the first reader: type first, then the stored port text.
    jCardReader2.setSelectedIndex(params.getInt("CardReader2", 0));
    jCardReader2Com.setText(params.getString("CardReader2Port"));
    jCardBits.setInteger(params.getInt("CardBits", 0));
    jTouchPanel.setSelectedIndex(params.getInt("DotykovyDisplej", 0));
    jMouseCursor.setSelectedIndex(params.getInt("KurzorMysi", 0));
    jZakaznickyDisplej.setSelectedIndex(params.getInt("ZakaznickyDisplej", 0));
    jDisplayNazovPlu.setSelectedIndex(params.getInt("ZakaznickyDisplejNazovPlu", 0));
    jVaha.setSelectedIndex(params.getInt("Vaha", 0));
    jFiskal.setSelectedIndex(params.getInt("FiskalnyModul", 0));
    jTerminal.setSelectedIndex(params.getInt("PlatobnyTerminal", 0));
    jDocPrinter.setText(params.getString("Tlaciaren"));
    // Default 1 selects Nie, matching openKitchenPrinter, which treats only index 0 as enabled.
    jKitchenPrinter.setSelectedIndex(params.getInt("KuchynskaTlaciaren", 1));
    jRfidReader.setSelectedIndex(params.getInt("RfidReader", 0));
  }
  //----------------------------------------------------------------------------
  @Override
  public boolean doSave() throws Exception
  {
    // overenie servisného hesla pre uloženie
    if ( !KasaUtilities.verifyServicePassword() ) return false;

    // vyčistenie parametrov
    params.clear();

    // uloženie parametrov
    params.setString("Barcode1Port", jBarcode1.getText());
    // After the service password check and params.clear(), every key is written again from the
    // controls, so a key not written here is dropped from the saved parameters.
    params.setString("Barcode2Port", jBarcode2.getText());
    // An empty selection stores -1. The openers treat it like any unmatched index: no display, no
    // terminal, no scale, or the training fiskal module.
    params.setInt("CardReader", jCardReader1.getSelectedIndex());
    params.setString("CardReaderPort", jCardReader1Com.getText());
    params.setInt("CardReader2", jCardReader2.getSelectedIndex());
    params.setString("CardReader2Port", jCardReader2Com.getText());
    params.setInt("CardBits", jCardBits.getInteger());
    params.setInt("DotykovyDisplej", jTouchPanel.getSelectedIndex());
    params.setInt("KurzorMysi", jMouseCursor.getSelectedIndex());
    params.setInt("ZakaznickyDisplej", jZakaznickyDisplej.getSelectedIndex());
    params.setInt("ZakaznickyDisplejNazovPlu", jDisplayNazovPlu.getSelectedIndex());
    params.setInt("Vaha", jVaha.getSelectedIndex());
    params.setInt("FiskalnyModul", jFiskal.getSelectedIndex());
    params.setInt("PlatobnyTerminal", jTerminal.getSelectedIndex());
    // An index below 1, meaning no selection or the first entry of the printer list, is stored as
    // an empty string; any other choice stores the combo's text.
    params.setString("Tlaciaren", jDocPrinter.getSelectedIndex() < 1 ? "" : jDocPrinter.getText());
    params.setInt("KuchynskaTlaciaren", jKitchenPrinter.getSelectedIndex());
    params.setInt("RfidReader", jRfidReader.getSelectedIndex());

    // uloženie a inicializácia zariadení
    params.save();
    // The new settings take effect at once: apply reopens all devices from the same params that
    // were just saved.
    apply(params);
    Kasa.getInstance().configChanged(false);
    return true;
  }
  //----------------------------------------------------------------------------
  public static void apply(TngParams params)
  {
    try
    {
      // apply is static, so devices can be opened from any parameter set without building this
      // panel. openDevices runs inside the worker's compute, started by execute.
      PanelWorker w = new PanelWorker(Nat.x("inicializácia zariadení"))
      {
        @Override
        public void compute() throws Exception
        {
          openDevices(params);
        }
      };
      w.execute();
    }
    catch(Throwable er)
    {
      // This catch covers only creating and starting the worker; errors thrown inside compute are
      // handled by PanelWorker.
      TngSwing.exceptionShow(er);
    }
  }
  //----------------------------------------------------------------------------
  private static void openDevices(TngParams params)
  {
    // vymazanie upozornenia na neplatnú pamäť
    Kasa.setMemoryStatus(-1);

    // načítanie konfigurácie
    KasaShare.config.touchPanel = params.getInt("DotykovyDisplej", 0) == 0;
    // A stored index of 0, the first list entry, turns each flag on: touchPanel for Áno,
    // displayNazovPlu for Skrátený and mouseCursor for Zobraziť.
    KasaShare.config.displayNazovPlu = params.getInt("ZakaznickyDisplejNazovPlu", 0) == 0;
    boolean mouseCursor = params.getInt("KurzorMysi", 0) == 0;
    KasaShare.config.docPrinter = params.getString("Tlaciaren");
    // The wait cursor is hidden only with a touch panel and the mouse cursor set to hide. For
    // example, DotykovyDisplej 0 and KurzorMysi 1 give true && !false, so hidden mode is on.
    TngWaitCursor.setHiddenMode(KasaShare.config.touchPanel && !mouseCursor);

    // inicializácia zariadení
    KasaShare.closeDevices();
    // Devices are opened only after closeDevices. The display, fiskal, terminal, scale and
    // Motorola RFID openers catch and show their own errors, so a failure there does not stop the
    // devices opened after it.
    openReaders(params);
    openDisplay(params);
    openFiskal(params);
    openTerminal(params);
    openWeightReader(params);
    openKitchenPrinter(params);
    openRfidReader(params);
  }
  //----------------------------------------------------------------------------
  private static void openReaders(TngParams params)
  {
    Readers readers = KasaShare.readers;
    // Card bits are set before any reader is opened. Both barcode ports then open as EAN, and the
    // two card readers open with the type name from getCardReaderType, which is null for index 0.
    readers.setCardBits(params.getInt("CardBits", 0));
    readers.openNext("EAN", params.getString("Barcode1Port"));
    readers.openNext("EAN", params.getString("Barcode2Port"));
    readers.openNext(getCardReaderType(params.getInt("CardReader", 0)), params.getString("CardReaderPort"));
    readers.openNext(getCardReaderType(params.getInt("CardReader2", 0)), params.getString("CardReader2Port"));
  }
  //----------------------------------------------------------------------------
  private static void openDisplay(TngParams params)
  {
    // Only 1 to 4 assign display2; 0, -1 or any other value leaves KasaShare.display2 as
    // closeDevices left it.
    int typ = params.getInt("ZakaznickyDisplej", 0);
    if (typ == 1) KasaShare.display2 = openDisplayEd2500();
    else if (typ == 2) KasaShare.display2 = openDisplayGvpos();
    else if (typ == 3) KasaShare.display2 = openDisplayFl2024();
    else if (typ == 4) KasaShare.display2 = openDisplayDsp800();
  }
  //----------------------------------------------------------------------------
  private static Display openDisplayEd2500()
  {
    // Each display opener returns its object even when opening fails. The catch closes it and
    // shows the error, and openDisplay still stores that closed instance in display2.
    DisplayEd2500 ed2500 = new DisplayEd2500();
    try
    {
      TngParams par = KasaShare.getSubParams(PARAMS_DISPLEJ_ED2500);
      ed2500.setComPort(par.getString("ComPort"));
      // The last setConfig argument is true when PriUkonceni is non-zero, next to the two
      // configured line texts Riadok1 and Riadok2.
      ed2500.setConfig(par.getString("Riadok1"), par.getString("Riadok2"), par.getInt("PriUkonceni", 0) != 0);
      ed2500.open();
    }
    catch(Throwable e)
    {
      ed2500.close();
      TngSwing.exceptionShow(e);
    }
    return ed2500;
  }
  //----------------------------------------------------------------------------
  private static Display openDisplayGvpos()
  {
    // GVPOS is configured with a port only, without the line texts and PriUkonceni flag the other
    // displays take.
    DisplayGvpos gvpos = new DisplayGvpos();
    try
    {
      TngParams par = KasaShare.getSubParams(PARAMS_DISPLEJ_GVPOS);
      gvpos.setComPort(par.getString("ComPort"));
      gvpos.open();
    }
    catch(Throwable e)
    {
      gvpos.close();
      TngSwing.exceptionShow(e);
    }
    return gvpos;
  }
  //----------------------------------------------------------------------------
  private static Display openDisplayFl2024()
  {
    // Same pattern as ED-2500: port, two line texts, PriUkonceni flag, then open, with close and
    // error display on failure.
    DisplayFl2024 fl = new DisplayFl2024();
    try
    {
      TngParams par = KasaShare.getSubParams(PARAMS_DISPLEJ_FL2024);
      fl.setComPort(par.getString("ComPort"));
      fl.setConfig(par.getString("Riadok1"), par.getString("Riadok2"), par.getInt("PriUkonceni", 0) != 0);
      fl.open();
    }
    catch(Throwable e)
    {
      fl.close();
      TngSwing.exceptionShow(e);
    }
    return fl;
  }
  //----------------------------------------------------------------------------
  private static Display openDisplayDsp800()
  {
    // Same pattern again, reading the DSP-800 sub-parameters.
    DisplayDsp800 gigatek = new DisplayDsp800();
    try
    {
      TngParams par = KasaShare.getSubParams(PARAMS_DISPLEJ_DSP800);
      gigatek.setComPort(par.getString("ComPort"));
      gigatek.setConfig(par.getString("Riadok1"), par.getString("Riadok2"), par.getInt("PriUkonceni", 0) != 0);
      gigatek.open();
    }
    catch(Throwable e)
    {
      gigatek.close();
      TngSwing.exceptionShow(e);
    }
    return gigatek;
  }
  //----------------------------------------------------------------------------
  private static void openRfidReader(TngParams params)
  {
    // typ holds one value, so at most one branch runs. Type 1 stores an RfidXr480 in
    // KasaShare.rfid, and type 2 appends a TSS reader to KasaShare.readers, after the barcode and
    // card readers opened earlier by openReaders.
    int typ = params.getInt("RfidReader", 0);
    if (typ == 1) KasaShare.rfid = openRfidMotorola();
    if (typ == 2)
    {
      TngParams par = KasaShare.getSubParams(PARAMS_RFID_TSS);
      KasaShare.readers.openNext("TSS", par.getString("ComPort"));
    }
  }
  //----------------------------------------------------------------------------
  private static RfidXr480 openRfidMotorola()
  {
    // On failure the reader is closed and the error shown, and the closed instance is still
    // returned and stored in KasaShare.rfid.
    RfidXr480 rx480 = new RfidXr480();
    try
    {
      TngParams par = KasaShare.getSubParams(PARAMS_RFID_MOTOROLA);
      rx480.setHost(par.getString("Host"));
      rx480.open();
    }
    catch(Throwable e)
    {
      rx480.close();
      TngSwing.exceptionShow(e);
    }
    return rx480;
  }
  //----------------------------------------------------------------------------
  private static void openFiskal(TngParams params)
  {
    try
    {
      // typ follows the jFiskal list: 1 Easypos, 2 Efox, 3 Upos, 4 Czech, 5 Etrzby. 0 and every
      // other value, including -1, fall through to the training module.
      int typ = params.getInt("FiskalnyModul", 0);
      if (typ == 1)
      {
        KasaShare.fiskal = PanelConfigFiskalEasypos.createFiskal(KasaShare.getSubParams(PARAMS_FISKAL_EASYPOS));
      }
      else if (typ == 2)
      {
        KasaShare.fiskal = PanelConfigFiskalEfox.createFiskal(KasaShare.getSubParams(PARAMS_FISKAL_EFOX));
      }
      else if (typ == 3)
      {
        KasaShare.fiskal = PanelConfigFiskalUpos.createFiskal(KasaShare.getSubParams(PARAMS_FISKAL_UPOS));
      }
      else if (typ == 4)
      {
        KasaShare.fiskal = PanelConfigFiskalCzech.createFiskal(KasaShare.getSubParams(PARAMS_FISKAL_CZECH));
      }
      else if (typ == 5)
      {
        KasaShare.fiskal = PanelConfigFiskalEtrzby.createFiskal(KasaShare.getSubParams(PARAMS_FISKAL_ETRZBY));
      }
      else
      {
        KasaShare.fiskal = PanelConfigFiskalTraining.createFiskal(KasaShare.getSubParams(PARAMS_FISKAL_TRENING));
      }
      // The created module is stored in KasaShare.fiskal before this call, so the isOpened check
      // inside tryOpenFiskal, which reads KasaShare.fiskal, sees the module just created.
      tryOpenFiskal(KasaShare.fiskal);
    }
    catch(Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }
  //----------------------------------------------------------------------------
  private static void tryOpenFiskal(Fiskal fiskal)
  {
    // A null module, or one already open, returns at once without running initFiskal.
    if (fiskal == null || fiskal.isOpened()) return;
    // Loops until opening succeeds or the user declines to retry. Each failed attempt closes the
    // module and shows the error first, so every retry starts from a closed state.
    while (true)
    {
      try
      {
        fiskal.open();
      }
      catch(Throwable e)
      {
        fiskal.close();
        TngSwing.exceptionShow(e);
      }
      if (KasaShare.fiskal.isOpened()) break;
      // Declining returns before initFiskal, leaving the closed module stored in KasaShare.fiskal.
      if (!TngSwing.msgAsk(Nat.x("Došlo k chybe pri otváraní fiškálneho modulu %1.\nŽeláte si zopakovať otvorenie fiškálneho modulu?", KasaShare.fiskal.getName()))) return;
    }
    // Reached only after a successful open.
    initFiskal();
  }
  //----------------------------------------------------------------------------
  private static void initFiskal()
  {
    try
    {
      // The free-memory and check calls run between join and unjoin on the same "Initialize" name.
      // The catch unjoins too, so a failure in either call does not leave that join held.
      KasaShare.fiskal.join("Initialize");
      FiskalUtilities.getAndShowFreeMemoryInJoin();
      FiskalUtilities.fiskalCheckInJoin();
      KasaShare.fiskal.unjoin("Initialize");
    }
    catch(Throwable e)
    {
      KasaShare.fiskal.unjoin("Initialize");
      TngSwing.exceptionShow(e);
    }
  }
  //----------------------------------------------------------------------------
  private static void openTerminal(TngParams params)
  {
    try
    {
      // Index 0 or any value outside 1 to 3 creates no terminal, yet tryOpen still receives
      // whatever KasaShare.terminal holds at this point.
      int typ = params.getInt("PlatobnyTerminal", 0);
      if (typ == 1)
      {
        KasaShare.terminal = PanelConfigTerminalAxa.createTerminal(KasaShare.getSubParams(PARAMS_TERMINAL_AXA));
      }
      else if (typ == 2)
      {
        KasaShare.terminal = PanelConfigTerminalPrintec.createTerminal(KasaShare.getSubParams(PARAMS_TERMINAL_PRINTEC));
      }
      else if (typ == 3)
      {
        KasaShare.terminal = PanelConfigTerminalCsob.createTerminal(KasaShare.getSubParams(PARAMS_TERMINAL_CSOB));
      }
      PayTerminalUtilities.tryOpen(KasaShare.terminal);
    }
    catch(Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }
  //----------------------------------------------------------------------------
  private static void openWeightReader(TngParams params)
  {
    // Only index 1 opens the CAS-ED scale, configuring the shared KasaShare.scaleCasEd instead of
    // creating a new object; RezimVazenia 1 turns on setProcessShown.
    int typ = params.getInt("Vaha", 0);
    try
    {
      if (typ == 1)
      {
        TngParams par = KasaShare.getSubParams(PARAMS_VAHA_CASED);
        KasaShare.scaleCasEd.setConfig(par.getString("ComPort"));
        KasaShare.scaleCasEd.setProcessShown(par.getInt("RezimVazenia", 0) == 1);
        KasaShare.scaleCasEd.open();
      }
    }
    catch(Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }
  //----------------------------------------------------------------------------
  private static void openKitchenPrinter(TngParams params)
  {
    // Index 0 (Áno) enables the printer, and the default 1 keeps it off when the key is missing.
    // When it is disabled, KasaShare.kitchenPrinter is not assigned here.
    boolean enabled = params.getInt("KuchynskaTlaciaren", 1) == 0;
    if (enabled) KasaShare.kitchenPrinter = PanelConfigKitchenPrinter.openPrinter(KasaShare.getSubParams(PARAMS_KITCHEN_PRINTER));
  }
  //----------------------------------------------------------------------------
  private void btnTerminal_actionPerformed()
  {
    // Opens the settings dialog of the selected terminal on its own sub-parameters. Index 0 opens
    // nothing, and terminal_itemStateChanged disables the button for it.
    int typ = jTerminal.getSelectedIndex();
    if (typ == 1) // Axa
    {
      PanelConfigTerminalAxa p = new PanelConfigTerminalAxa();
      p.setData(KasaShare.getSubParams(PARAMS_TERMINAL_AXA));
      TngDlg.runModal(p, 3);
    }
    if (typ == 2) // Printec
    {
      PanelConfigTerminalPrintec p = new PanelConfigTerminalPrintec();
      p.setData(KasaShare.getSubParams(PARAMS_TERMINAL_PRINTEC));
      TngDlg.runModal(p, 3);
    }
    if (typ == 3) // ČSOB
    {
      PanelConfigTerminalCsob p = new PanelConfigTerminalCsob();
      p.setData(KasaShare.getSubParams(PARAMS_TERMINAL_CSOB));
      TngDlg.runModal(p, 3);
    }
  }
  //----------------------------------------------------------------------------
  private void terminal_itemStateChanged(ItemEvent e)
  {
    // Deselection events are ignored, so only the newly selected index decides the button state,
    // enabled for any index above 0.
    if (e.getStateChange() != ItemEvent.SELECTED) return;
    boolean enabled = jTerminal.getSelectedIndex() > 0;
    btnTerminal.setEnabled(enabled);
  }
  //----------------------------------------------------------------------------
  private void btnFiskal_actionPerformed()
  {
    // Unlike the other buttons, index 0 and any unmatched index open the training module's dialog,
    // mirroring the fallback in openFiskal.
    int typ = jFiskal.getSelectedIndex();
    if (typ == 1)
    {
      PanelConfigFiskalEasypos p = new PanelConfigFiskalEasypos();
      p.setData(KasaShare.getSubParams(PARAMS_FISKAL_EASYPOS));
      TngDlg.runModal(p, 3);
    }
    else if (typ == 2)
    {
      PanelConfigFiskalEfox p = new PanelConfigFiskalEfox();
      p.setData(KasaShare.getSubParams(PARAMS_FISKAL_EFOX));
      TngDlg.runModal(p, 3);
    }
    else if (typ == 3)
    {
      PanelConfigFiskalUpos p = new PanelConfigFiskalUpos();
      p.setData(KasaShare.getSubParams(PARAMS_FISKAL_UPOS));
      TngDlg.runModal(p, 3);
    }
    else if (typ == 4)
    {
      PanelConfigFiskalCzech p = new PanelConfigFiskalCzech();
      p.setData(KasaShare.getSubParams(PARAMS_FISKAL_CZECH));
      TngDlg.runModal(p, 3);
    }
    else if (typ == 5)
    {
      PanelConfigFiskalEtrzby p = new PanelConfigFiskalEtrzby();
      p.setData(KasaShare.getSubParams(PARAMS_FISKAL_ETRZBY));
      TngDlg.runModal(p, 3);
    }
    else
    {
      PanelConfigFiskalTraining p = new PanelConfigFiskalTraining();
      p.setData(KasaShare.getSubParams(PARAMS_FISKAL_TRENING));
      TngDlg.runModal(p, 3);
    }
  }
  //----------------------------------------------------------------------------
  private void btnDisplej_actionPerformed()
  {
    // Same index mapping as openDisplay, so each dialog edits the sub-parameters its opener will
    // read.
    int typ = jZakaznickyDisplej.getSelectedIndex();
    if (typ == 1) // ED-2500
    {
      PanelConfigDisplayEd2500 p = new PanelConfigDisplayEd2500();
      p.setData(KasaShare.getSubParams(PARAMS_DISPLEJ_ED2500));
      TngDlg.runModal(p, 3);
    }
    if (typ == 2) // GVPOS
    {
      PanelConfigDisplayGvpos p = new PanelConfigDisplayGvpos();
      p.setData(KasaShare.getSubParams(PARAMS_DISPLEJ_GVPOS));
      TngDlg.runModal(p, 3);
    }
    if (typ == 3) // FL-2024MW
    {
      PanelConfigDisplayFl2024 p = new PanelConfigDisplayFl2024();
      p.setData(KasaShare.getSubParams(PARAMS_DISPLEJ_FL2024));
      TngDlg.runModal(p, 3);
    }
    if (typ == 4) // DSP-800
    {
      PanelConfigDisplayDsp800 p = new PanelConfigDisplayDsp800();
      p.setData(KasaShare.getSubParams(PARAMS_DISPLEJ_DSP800));
      TngDlg.runModal(p, 3);
    }
  }
  //----------------------------------------------------------------------------
  private void zakaznickyDisplej_itemStateChanged(ItemEvent e)
  {
    // The PLU-name choice and the display button are both enabled only for an actual display, an
    // index above 0.
    if (e.getStateChange() != ItemEvent.SELECTED) return;
    boolean enabled = jZakaznickyDisplej.getSelectedIndex() > 0;
    jDisplayNazovPlu.setEnabled(enabled);
    btnDisplej.setEnabled(enabled);
  }
  //----------------------------------------------------------------------------
  private void kitchenPrinter_itemStateChanged(ItemEvent e)
  {
    if (e.getStateChange() != ItemEvent.SELECTED) return;
    // Index 0 is Áno, so the button is enabled only while the kitchen printer is switched on.
    boolean enabled = jKitchenPrinter.getSelectedIndex() == 0;
    btnKitchenPrinter.setEnabled(enabled);
  }
  //----------------------------------------------------------------------------
  private void btnKitchenPrinter_actionPerformed()
  {
    // Checks index 0 again, so the dialog opens only when the printer is switched on.
    if (jKitchenPrinter.getSelectedIndex() == 0)
    {
      PanelConfigKitchenPrinter p = new PanelConfigKitchenPrinter();
      p.setData(KasaShare.getSubParams(PARAMS_KITCHEN_PRINTER));
      TngDlg.runModal(p, 3);
    }
  }
  //----------------------------------------------------------------------------
  private void rfidReader_itemStateChanged(ItemEvent e)
  {
    if (e.getStateChange() != ItemEvent.SELECTED) return;
    // Index 0 is none, so the RFID settings button is enabled for Motorola or TSS only.
    boolean enabled = jRfidReader.getSelectedIndex() > 0;
    btnRfidReader.setEnabled(enabled);
  }
  //----------------------------------------------------------------------------
  private void btnRfidReader_actionPerformed()
  {
    // Each RFID type has its own dialog on the sub-parameters that openRfidReader reads: Host for
    // Motorola, ComPort for TSS.
    int typ = jRfidReader.getSelectedIndex();
    if (typ == 1) // Motorola XR 480
    {
      PanelConfigRfidXr480 p = new PanelConfigRfidXr480();
      p.setData(KasaShare.getSubParams(PARAMS_RFID_MOTOROLA));
      TngDlg.runModal(p, 3);
    }
    if (typ == 2) // TSS
    {
      PanelConfigRfidTss p = new PanelConfigRfidTss();
      p.setData(KasaShare.getSubParams(PARAMS_RFID_TSS));
      TngDlg.runModal(p, 3);
    }
  }
  //----------------------------------------------------------------------------
  private void touchPanel_itemStateChanged(ItemEvent e)
  {
    if (e.getStateChange() != ItemEvent.SELECTED) return;
    // The mouse-cursor choice is enabled only with the touch panel on, index 0, which is the only
    // case where openDevices can hide the cursor.
    boolean enabled = jTouchPanel.getSelectedIndex() == 0;
    jMouseCursor.setEnabled(enabled);
  }
  //----------------------------------------------------------------------------
  private void btnVaha_actionPerformed()
  {
    // Only CAS-ED at index 1 has a dialog; index 0 means no scale.
    int typ = jVaha.getSelectedIndex();
    if (typ == 1) // CAS-ED
    {
      PanelConfigScaleCasEd p = new PanelConfigScaleCasEd();
      p.setData(KasaShare.getSubParams(PARAMS_VAHA_CASED));
      TngDlg.runModal(p, 3);
    }
  }
  //----------------------------------------------------------------------------
  private void vaha_itemStateChanged(ItemEvent e)
  {
    if (e.getStateChange() != ItemEvent.SELECTED) return;
    // The scale button is enabled for any index above 0, which for this list is only CAS-ED.
    boolean enabled = jVaha.getSelectedIndex() > 0;
    btnVaha.setEnabled(enabled);
  }
  //----------------------------------------------------------------------------
  private static final String[] CARD_READER_MODELS =
  {
    Nat.x("Žiaden"), "AR", "GP", "KABA", "DUHA", "AHL", "DIP"
  };
  //----------------------------------------------------------------------------
  private static String getCardReaderType(int index)
  {
    // For example, index 3 gives "KABA", while 0 (none), -1 and 7 or more give null, which
    // openReaders and getDefComportParams then receive for "no reader".
    if (index >= 1 && index < CARD_READER_MODELS.length) return CARD_READER_MODELS[index];
    return null;
  }
  //----------------------------------------------------------------------------
  private void cardReader_itemStateChanged(ItemEvent e)
  {
    if (e.getStateChange() != ItemEvent.SELECTED) return;
    // Picks the type combo and port combo that belong to the reader that fired, so both readers
    // share this code.
    TngComboBox reader = e.getSource() == jCardReader1 ? jCardReader1 : jCardReader2;
    TngComboBox com = e.getSource() == jCardReader1 ? jCardReader1Com : jCardReader2Com;
    String type = getCardReaderType(reader.getSelectedIndex());
    // The default port parameters of the chosen type feed the port list; with no reader chosen,
    // the type passed is null.
    String comportParams = Readers.getDefComportParams(type);
    String[] serialPorts = TngPorts.getSerialPorts(comportParams);
    // A null port list keeps the old model and disables the port combo. Either way the selection
    // is set to an empty item, which is why setData applies the stored port only after the type.
    if (serialPorts != null) com.setModel(new DefaultComboBoxModel<>(serialPorts));
    com.setSelectedItem("");
    com.setEnabled(serialPorts != null);
    // Card bits stay editable while either reader is not at index 0; the -1 set during setData
    // also counts as not 0.
    jCardBits.setEnabled(jCardReader1.getSelectedIndex() != 0 || jCardReader2.getSelectedIndex() != 0);
  }
  //----------------------------------------------------------------------------
}
//------------------------------------------------------------------------------
