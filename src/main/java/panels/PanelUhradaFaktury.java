/*
 * Records a cash-register payment of an invoice. The user picks a firm, enters the amount,
 * variable symbol and invoice, and splits the payment in the embedded PanelPlatby. doSave
 * validates the entry, fills the Voucher, stores it on the local connection and prints it on the
 * fiscal device. runModalNew opens the panel on a fresh voucher; runModalDodatocne opens it on a
 * voucher that is already stored, and doSave then only prints. setData sets the flags saved,
 * dodatocne and modified, save() flips saved, and a completed print sets modified. Under Czech
 * EET, the VAT breakdown fetched through Saldo is tied to a firm~invoice~VS key and is dropped in
 * doSave if that key no longer matches.
 */
package panels;

import devices.FiskalDocResult;
import devices.FiskalPay;
import devices.FiskalVat;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kasa.FiskalUtilities;
import kasa.KasaConfig;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Pokladnik;
import kasa.Voucher;
import kasa.Zakaznik;

import library.Nat;
import library.TngConnection;

import panels.tables.PanelFakturySelect;

import plugin.Czech;

import swing.Icons;
import swing.TngMsgException;
import swing.TngSwing;
import swing.component.TngButton;
import swing.component.TngLabel;
import swing.component.TngTextField;
import swing.component.TngTextFieldBigDecimal;
import swing.component.TngTextFieldUpperCase;

public class PanelUhradaFaktury extends TngPanel 
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelFirma = new TngLabel();
  private TngLabel jLabelNazov = new TngLabel();
  private TngLabel jLabelSuma = new TngLabel();
  private TngLabel jLabelFaktVs = new TngLabel();
  private TngLabel jLabelPoznamka = new TngLabel();
  private TngLabel jLabelFaktura = new TngLabel();
  private TngTextFieldUpperCase jFirma = new TngTextFieldUpperCase(17);
  private TngTextField jNazov = new TngTextField();
  private TngButton jBtnFirma = new TngButton();
  private TngButton jBtnSaldo = new TngButton();
  private TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();
  private TngTextFieldUpperCase jFaktVs = new TngTextFieldUpperCase(12);
  private TngTextFieldUpperCase jFaktura = new TngTextFieldUpperCase(30);
  private TngTextField jPoznamka = new TngTextField(250);
  /**
   * Payment sub-panel bound to jSuma in jbInit; in doSave it writes the chosen payments into the
   * voucher for the given amount.
   */
  private PanelPlatby platby = new PanelPlatby();
  private Voucher voucher;
  /**
   * Becomes true once the voucher is stored, either in save() or because setData received a
   * voucher with non-zero cdok; runModalNew returns it.
   */
  private boolean saved;
  /**
   * Set only after a print succeeds; runModalDodatocne returns it.
   */
  private boolean modified;
  /**
   * Fixed in setData to the initial value of saved; when true, doSave skips validation and saving
   * and only prints.
   */
  private boolean dodatocne;
  public PanelUhradaFaktury()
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
    setSize(new Dimension(741, 587));
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Úhrada faktúry"));
    jLabelFirma.setText(Nat.x("Firma"));
    jLabelNazov.setText(Nat.x("Názov"));
    jLabelSuma.setText(Nat.x("Suma úhrady"));
    jLabelFaktVs.setText(Nat.x("Variabilný symbol"));
    jLabelPoznamka.setText(Nat.x("Poznámka"));
    jLabelFaktura.setText(Nat.x("Faktúra"));
    jSuma.setFieldSize('±', 11, 2);
    jSuma.setMinDecimals(2);
    jBtnFirma.setText(Nat.x("Hľadať"));
    jBtnFirma.setHitKey(KeyEvent.VK_F3);
    jBtnFirma.setIcon(Icons.getIcon("filter.png"));
    jBtnFirma.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        jBtnFirma_actionPerformed();
      }
    });
    jBtnSaldo.setText(Nat.x("Saldo"));
    jBtnSaldo.setHitKey(KeyEvent.VK_F4);
    jBtnSaldo.setIcon(Icons.getIcon("saldo.png"));
    jBtnSaldo.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        jBtnSaldo_actionPerformed();
      }
    });

    add(jLabelFirma, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jFirma, new GridBagConstraints(1, 0, 3, 1, 1.0, 0.0 ,GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelNazov, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0 ,GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets(0, 0, 8, 10), 0, 0));
    add(jNazov, new GridBagConstraints(1, 1, 3, 1, 1.0, 0.0 ,GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 8, 0), 0, 0));
    add(jBtnFirma, new GridBagConstraints(4, 0, 1, 2, 0.0, 0.0 ,GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
    add(jBtnSaldo, new GridBagConstraints(4, 2, 1, 2, 0.0, 0.0 ,GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));

    add(jLabelSuma, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0 ,GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jSuma, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelFaktVs, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0 ,GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jFaktVs, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    add(jLabelFaktura, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets(0, 10, 1, 10), 0, 0));
    add(jFaktura, new GridBagConstraints(3, 2, 1, 1, 1.0, 0.0 ,GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelPoznamka, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0 ,GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
    add(jPoznamka, new GridBagConstraints(3, 3, 1, 1, 1.0, 0.0 ,GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    add(platby, new GridBagConstraints(0, 8, 5, 1, 1.0, 1.0 ,GridBagConstraints.EAST,
            GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));

    // Enter in the firm field resolves the typed code immediately instead of waiting for doSave.
    jFirma.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        search();
      }
    });
    // Enter in the VS field passes the symbol on to the payment panel.
    jFaktVs.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        platby.setVs(jFaktVs.getText());
      }
    });
    jNazov.setReadOnly( true );
    jSuma.setColumns(12);
    jFaktVs.setColumns(12);
    // Clears the customer fields and sets up Saldo; dodatocne is still false here, so Saldo is
    // visible but stays disabled until a customer with an odberatel is chosen.
    setZakaznik(null);
    platby.initialize(KasaShare.config.limitFakturaHotovost, false, false);
    platby.setFieldSuma(jSuma);
    setOptimalHeight();
  }
  /**
   * Collects what the fiscal device reports for this document; its printed flag makes print() a
   * no-op after a successful run.
   */
  private FiskalDocResult docPrinted = new FiskalDocResult();
  private String faktss;
  private String faktucet;
  /**
   * VAT rows loaded through Saldo; null means no breakdown, so Czech.beforeSafeUhradaFaktury gets
   * null and the whole sum goes to the default rate.
   */
  private ArrayList<FiskalVat> favvats;
  /**
   * Snapshot of createFavVatsKey taken right after Saldo filled the fields; it stays null until a
   * Saldo selection completes.
   */
  private String favvatsKey;
  private Zakaznik zakaznik;
  private void setData( Voucher voucher )
  {
    this.voucher = voucher;
    modified = false;
    // A non-zero cdok is treated as an already stored voucher, which switches the panel into
    // dodatocne mode.
    saved = voucher.cdok != 0;
    dodatocne = saved;

    if ( saved )
    {
      setTitle( Voucher.DODATOCNE_OPERATION_NAME );
      setZakaznik(voucher.zakaznik);
      jFaktVs.setText(voucher.faktvs);
      faktss = voucher.faktss;
      faktucet = voucher.faktucet;
      jFaktura.setText(voucher.faktura);
      jPoznamka.setText(voucher.poznamka);
      // The amount shown includes rounding, and the same value is handed to the payment panel so
      // both agree.
      jSuma.setBigDecimal(voucher.calcSumaWithZaokr());
      platby.setUhradaAndPlatbyByVoucher(voucher.calcSumaWithZaokr(), voucher);
      afterSaved();
      docPrinted.canExists = true;
    }
    setOptimalHeight();
  }
  public boolean doCancel() throws Exception 
  {
    // Only a voucher saved during this dialog triggers the question; vouchers opened as already
    // saved close without asking.
    if ( saved && !dodatocne )
      return TngSwing.msgAsk(Nat.x("Doklad bol uložený, ale nebol vytlačený. Naozaj si želáte pokračovať bez vytlačenia dokladu?"));

    return true;
  }
  public boolean doSave() throws Exception 
  {
    if ( !dodatocne )
    {
      // Resolves a typed but unconfirmed firm code first; if the lookup failed, the field no
      // longer matches the shown customer and save aborts, the error having been shown by search.
      search();
      if ( !jFirma.getText().equals(zakaznik == null ? "" : zakaznik.odberatel.getFirmaPobocka()) )
        return false;
      if ( zakaznik != null && !zakaznik.odberatel.existsFirma )
        return TngSwing.msgNovalid( Nat.x("Neznáma firma"), jFirma );
      BigDecimal suma = jSuma.getBigDecimal();
      // Only zero is rejected; the field allows a sign, so negative amounts pass.
      if ( suma.signum() == 0 )
        return TngSwing.msgNovalid(Nat.x("Zadajte sumu faktúry"), jSuma);
      if ( jFaktVs.isEmpty() )
        return TngSwing.msgNovalid(Nat.x("Zadajte variabilný symbol"), jFaktVs);
      // When no invoice number is typed, the VS is used as the invoice number.
      if ( jFaktura.isEmpty() )
        jFaktura.setText(jFaktVs.getText());
      
      if ( Czech.isEet() )
      {
        // VAT breakdown from the Saldo is valid only while firm, invoice and VS are unchanged
        String nullKey = createFavVatsKey();
        // Example: Saldo filled firm ABC, invoice F1 and VS 123, giving key ABC~F1~123; editing
        // the VS to 124 changes the key, so the breakdown is dropped and the user must confirm
        // booking the full sum at the default rate.
        if ( !nullKey.equals(favvatsKey) )
          favvats = null;
        if ( favvats == null && 
            !TngSwing.msgAsk( Nat.x("Faktúra nebola zvolená zo Salda, celá suma úhrady bude zaregistrovaná na sadzbu DPH %1%.\nNaozaj si želáte vykonať úhradu faktúry?",Czech.getEetDphDefault())) )
        {
          return false;
        }
      }
      // Payment validation happens before any voucher field is overwritten, so a refusal leaves
      // the voucher untouched.
      if ( !platby.setPlatbyToVoucher(voucher, suma) )
        return false;

      voucher.typdokladu = 'F';
      voucher.zakaznik = zakaznik;
      voucher.faktvs = jFaktVs.getText();
      voucher.faktss = faktss;
      voucher.faktucet = faktucet;
      voucher.faktura = jFaktura.getText();
      voucher.poznamka = jPoznamka.getText().trim();
      voucher.suma = suma;
      
      Czech.beforeSafeUhradaFaktury(voucher, favvats);

      save();
    }
    // Runs in both modes; in dodatocne mode this is the only work doSave does, and the export
    // follows the print attempt.
    print();
    voucher.exportAfterSave();
    return true;
  }
  private void save() throws Exception
  {
    // If doSave runs again after the voucher was stored, for example after a failed print, nothing
    // is written a second time.
    if ( saved )
      return;

    // The header must be set before saveAndCommit; only after a successful commit does the form
    // lock.
    voucher.setNewHeaderBeforeSave(KasaShare.connectionLocal);
    voucher.saveAndCommit(KasaShare.connectionLocal);
    saved = true;
    afterSaved();
  }
  /**
   * Locks every input and both buttons so the stored voucher cannot be edited before or during
   * printing.
   */
  private void afterSaved()
  {
    jBtnFirma.setEnabled(false);
    jBtnSaldo.setEnabled(false);
    jFirma.setReadOnly(true);
    jSuma.setReadOnly(true);
    jFaktVs.setReadOnly(true);
    jFaktura.setReadOnly(true);
    jPoznamka.setReadOnly(true);
    platby.freezePlatby();
  }
  private void print() throws Exception 
  {
    if ( docPrinted.printed )
      return;

    // Vouchers opened as already stored are prepared through setBeforePrintDodatocne before any
    // print attempt.
    if ( dodatocne )
      voucher.setBeforePrintDodatocne();

    // Retries until the print succeeds or the user declines; declining returns without storing
    // fiscal data, so modified stays false and docPrinted.printed is not set here.
    for( ;; )
    {
      try
      {
        KasaShare.fiskal.join("Invoice");
        printTry();
        FiskalUtilities.getAndShowFreeMemoryInJoin();
        KasaShare.fiskal.unjoin("Invoice");
        break;
      }
      catch ( Throwable e )
      {
        // Unjoin is repeated in the catch because a failure skips the unjoin on the success path.
        KasaShare.fiskal.unjoin("Invoice");
        TngSwing.exceptionShow(e);
        if ( !TngSwing.msgAsk(Nat.x("Doklad nebol vytlačený. Opakovať?")) )
          return;
      }
    }
    // Fiscal results are committed only after a successful print, together with the dodatocne
    // flag.
    voucher.saveFiscalDataAndCommit(KasaShare.connectionLocal, docPrinted, dodatocne);

    modified = true;
    // An extra copy of the last document is made only when the configuration asks for it.
    if ( KasaShare.config.tlacDuplikatUhradyFa )
      FiskalUtilities.copyLastDocument();
  }
  private void printTry() throws Exception 
  {
    PanelWorker w = new PanelWorker( Nat.x("tlač dokladu") )
    {
      @Override
      public void compute() throws Exception 
      {
        // The invoice call runs only when existsInFiskal(docPrinted) returns false; the device's
        // results are written into docPrinted, whose vats are set to the voucher's VAT rows
        // beforehand.
        if ( !voucher.existsInFiskal(docPrinted) )
        {
          List<FiskalPay> fiskalPlatby = voucher.createFiskalPays();
          docPrinted.vats = voucher.vats;
          KasaShare.fiskal.invoice(
                  KasaShare.config.kasaKod, 
                  FiskalUtilities.getFiskalCashier(), 
                  voucher.faktura, 
                  getInfo(), 
                  voucher.calcSumaWithZaokr(), 
                  voucher.xx, 
                  voucher.cdok, 
                  voucher.datum, 
                  fiskalPlatby, 
                  docPrinted);
        }
      }
    };
    w.execute();
  }
  /**
   * Builds the text block printed with the invoice. Example: an odberatel customer, faktvs 123, no
   * faktss and poznamka "x" give "Prijaté od: ", a newline, the address, then "Variabilný symbol:
   * 123" and "x" on separate lines.
   */
  private String getInfo()
  {
    StringBuilder info = new StringBuilder();
    if ( voucher.zakaznik != null && voucher.zakaznik.isOdberatel() )
    {
      addInfo( info, Nat.x("Prijaté od"), '\n' + voucher.zakaznik.odberatel.adresa.getNazovAdresaAndData(true) );
    }
    addInfo( info, Nat.x("Variabilný symbol"), voucher.faktvs);
    addInfo( info, Nat.x("Špecifický symbol"), voucher.faktss );
    addInfo(info, null, voucher.poznamka);
    return info.toString();
  }
  /**
   * Skips null or empty values, puts a newline between entries and adds the "name: " prefix only
   * when a name is given.
   */
  private void addInfo( StringBuilder info, String name, String value )
  {
    if ( value == null || value.length() == 0 )
      return;
    if ( info.length() != 0 )
      info.append( '\n' );
    if ( name != null )
    {
      info.append( name );
      info.append( ": " );
    }
    info.append( value );
  }
  private void jBtnFirma_actionPerformed() 
  {
    // Boolean.FALSE marks a cancelled dialog; any other result is taken as the chosen Zakaznik.
    Object o = PanelFirma.runModal(zakaznik, false);
    if ( o == Boolean.FALSE )
      return;
    setZakaznik((Zakaznik) o);
  }

  private void jBtnSaldo_actionPerformed() 
  {
    // A null connection means the central server could not be locked, and the action ends
    // silently; otherwise the finally block always releases the lock.
    TngConnection server = KasaShare.lockConnectionCentral(true);
    if (server ==  null )
      return;
    try
    {
      PanelFakturySelect p = new PanelFakturySelect(true);
      // zakaznik is not checked here because the button is enabled only for a non-null customer
      // with an odberatel.
      p.setData(zakaznik.odberatel, server);
      if (!TngDlg.runModal(p, 96))
        return;
      
      // Clears the old breakdown before loading, so an exception during loading leaves no stale
      // VAT rows behind.
      favvats = null;
      favvatsKey = null;
      if ( Czech.isEet() )
      {
        favvats = loadVatsFromFavrozuct(server, p.getFakturaXx());
        if (favvats.isEmpty())
          TngSwing.msgWarning(Nat.x("Faktúra nemá rozpis DPH, celá suma úhrady bude zaregistrovaná na sadzbu DPH %1%",Czech.getEetDphDefault()));
      }
      jSuma.setBigDecimal(p.getZostatok());
      jFaktura.setText(p.getFaktura());
      jFaktVs.setText(p.getVs());
      faktss = p.getSs();
      faktucet = p.getUcet();
      // The key is computed last, after the fields hold the Saldo values, so doSave sees a match
      // until the user edits firm, invoice or VS.
      favvatsKey = createFavVatsKey();
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
    finally
    {
      KasaShare.unlockConnectionCentral(server);
    }        
  }

  /**
   * Does nothing when the typed code equals the shown firm. An empty field clears the customer;
   * any other code is loaded from the local connection. If loading fails, the error is shown and
   * the previous customer stays.
   */
  private void search()
  {
    try
    {
      String firma = jFirma.getText();
      String firmaShowed = zakaznik == null ? "" : zakaznik.odberatel.getFirmaPobocka();
      if (firma.equals(firmaShowed))
        return;

      if (firma.length() == 0)
        setZakaznik(null);
      else
        {
          Zakaznik z = new Zakaznik();
          z.odberatel.load(KasaShare.connectionLocal, firma);
          setZakaznik(z);
        }
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }
  
  private void setZakaznik( Zakaznik z )
  {
    zakaznik = z;
    if ( zakaznik == null )
    {
      jFirma.empty();
      jNazov.empty();
      
    }
    else
    {
      jFirma.setText( zakaznik.odberatel.getFirmaPobocka() );
      jNazov.setText(zakaznik.odberatel.adresa.getNazovOneLine());
    }
    
    // Saldo needs the central server, so it is hidden in dodatocne mode and in the mode without a
    // central server; otherwise it is enabled only for an odberatel customer.
    if ( dodatocne || KasaShare.config.kasaMode == KasaConfig.KASA_MODE_BEZ_CENTRALY )
    {
      jBtnSaldo.setVisible(false);
      jBtnSaldo.setEnabled(false);
    }
    else
    {
      jBtnSaldo.setVisible(true);
      jBtnSaldo.setEnabled(zakaznik != null && zakaznik.isOdberatel());
    }
  }
  /**
   * Sums tax base and tax per VAT rate over the rows of type D for the given invoice, ordered by
   * rate; single quotes in favxx are doubled before being put into the SQL text.
   */
  private static ArrayList<FiskalVat> loadVatsFromFavrozuct( TngConnection server, String favxx ) throws Exception
  {
    ArrayList<FiskalVat> vats = new ArrayList<FiskalVat>();
    Statement st = null;
    try 
    {
      st = server.execStatement(st, "SELECT D.sadzba,SUM(F.sumbd),SUM(F.sumdan) " +
                              "FROM favrozuct F LEFT JOIN c_typdph D on D.xx=F.dphtyp " +
                              "WHERE F.xh='"+(favxx == null ? favxx : favxx.replace("'", "''"))+"' AND F.typ='D' " +
                              "GROUP BY D.sadzba " +
                              "ORDER BY D.sadzba");
      ResultSet rs = st.getResultSet();
      while ( rs.next() )
      {
        BigDecimal sadzba = rs.getBigDecimal(1);
        BigDecimal bdph = rs.getBigDecimal(2);
        BigDecimal dph = rs.getBigDecimal(3);
        // A null rate comes from the left join finding no matching c_typdph row; it aborts the
        // whole load with a message.
        if ( sadzba == null )
          throw new TngMsgException(Nat.x("Faktúra obsahuje neznámy typ DPH"));
        if ( !FiskalUtilities.verifyTax(sadzba) )
          throw new TngMsgException(Nat.x("Faktúra obsahuje nepovolenú sadzbu DPH %1%",sadzba));
        bdph = KasaUtilities.nullToZero(bdph);
        dph = KasaUtilities.nullToZero(dph);
        // The gross amount is the base plus the tax; for example, a base of 100 and tax of 21 give
        // 121, with missing sums counted as zero.
        BigDecimal sdph = bdph.add(dph);
        
        FiskalVat v = new FiskalVat(sadzba, 'A', bdph, dph, sdph);
        v.adjust();
        vats.add(v);
      }
    }
    finally
    {
      server.close(st);
    }    
    return vats;
  }
  /**
   * The tilde separates the three texts, so the key changes whenever any one of them is edited.
   */
  private String createFavVatsKey()
  {
    return jFirma.getText() + "~" +jFaktura.getText() + "~" + jFaktVs.getText();
  }
  /**
   * Requires the sale right and a passing fiscal pre-print check for document type F; both entry
   * points refuse to open the panel otherwise.
   */
  private static boolean isPossible()
  {
    if ( !KasaShare.getAccess(Pokladnik.PRAVO_PREDAJ) )
      return false;
    if ( !FiskalUtilities.checkBeforePrintDoklad('F') )
      return false;
    return true;
  }
  public static boolean runModalNew()
  {
    if ( !isPossible() )
      return false;
    PanelUhradaFaktury p = new PanelUhradaFaktury();
    p.setData(new Voucher());
    TngDlg.runModal(p, 19);
    // true when the voucher was stored, even if the print was later abandoned.
    return p.saved;
  }
  public static boolean runModalDodatocne( Voucher voucher )
  {
    if ( !isPossible() )
      return false;
    PanelUhradaFaktury p = new PanelUhradaFaktury();
    p.setData(voucher);
    TngDlg.runModal(p, 3);
    // true only when a print completed and its fiscal data was committed.
    return p.modified;
  }
}
