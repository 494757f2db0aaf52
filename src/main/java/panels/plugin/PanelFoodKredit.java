/*
 * Runs the top-up of credit on a food card as a voucher of type 'G'. The voucher is validated,
 * stored locally, credited with Food.doKredit, printed on the fiscal device and exported, in that
 * order. runModalNew opens a fresh voucher and returns whether it was stored; runModalDodatocne
 * reopens a stored one (cdok != 0) and only repeats crediting and printing, returning whether
 * anything changed. The amount is either count × Food.kreditCenaJedn or, when that price is zero,
 * typed in directly. The flags saved, dodatocne and modified, together with docPrinted, carry
 * state between doSave, doCancel and the print retry loop, so repeating doSave does not store or
 * print twice.
 */
package panels.plugin;

import devices.FiskalDocResult;
import devices.FiskalPay;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.JPanel;

import kasa.DokladBuilder;
import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.PlatbaDruh;
import kasa.Pokladnik;
import kasa.Voucher;

import library.Nat;

import panels.PanelPlatby;
import panels.PanelWorker;
import panels.TngDlg;
import panels.TngPanel;

import plugin.Food;
import plugin.FoodCard;

import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngTextField;
import swing.component.TngTextFieldBigDecimal;
import swing.component.TngTextFieldInteger;

public class PanelFoodKredit extends TngPanel
  {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private GridBagLayout gridBagLayout2 = new GridBagLayout();
  private JPanel jPanelPocetAndSuma = new JPanel();
  private TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();
  private TngTextFieldInteger jPocet = new TngTextFieldInteger();
  private TngLabel jLabelPocet = new TngLabel();
  private TngLabel jLabelSuma = new TngLabel();
  private TngLabel jLabelOsc = new TngLabel();
  private TngLabel jLabelStredisko = new TngLabel();
  private TngLabel jLabeZostatok = new TngLabel();
  private TngTextField jMeno = new TngTextField();
  private TngTextField jStredisko = new TngTextField();
  private TngTextFieldBigDecimal jZostatok = new TngTextFieldBigDecimal();
  private PanelPlatby platby = new PanelPlatby();
  
  /**
   * Copied from Food.kreditCenaJedn in setCenaJedn; zero means the amount is typed freely.
   * resolveCenaJednByVoucher may replace it with the whole voucher sum.
   */
  private BigDecimal cenaJedn;
  private Voucher voucher;
  /**
   * Set once the voucher is stored locally, or when it was already stored on opening; save() uses
   * it so it stores only once.
   */
  private boolean saved;
  /**
   * Set when crediting or fiscal printing actually happened; runModalDodatocne returns it.
   */
  private boolean modified;
  /**
   * True for a voucher that was already stored when opened; doSave then skips validation and
   * storing.
   */
  private boolean dodatocne;
  
  public PanelFoodKredit()
    {
    try
      {
      jbInit();
      }
    catch(Exception e)
      {
      TngSwing.exceptionShow(e);
      }
    }
  
  private void jbInit() throws Exception
    {
    this.setLayout(gridBagLayout1);
    this.setTitle(Nat.x("Dobitie kreditu"));
    this.setSize(new Dimension(741, 400));
    jPanelPocetAndSuma.setOpaque(false);
    jPanelPocetAndSuma.setLayout(gridBagLayout2);
    jLabelPocet.setText(Nat.x("Počet jednotiek"));
    jLabelSuma.setText(Nat.x("Suma"));
    jLabelOsc.setText(Nat.x("Meno"));
    jLabelStredisko.setText(Nat.x("Organizácia"));
    jLabeZostatok.setText(Nat.x("Zostatok"));
    jPanelPocetAndSuma.add(jLabelPocet, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    jPanelPocetAndSuma.add(jPocet, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 20), 0, 0));
    jPanelPocetAndSuma.add(jLabelSuma, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    jPanelPocetAndSuma.add(jSuma, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.add(jPanelPocetAndSuma, new GridBagConstraints(0, 0, 4, 1, 1.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
    this.add(jLabelOsc, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
      ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    this.add(jMeno, new GridBagConstraints(1, 1, 3, 1, 1.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jLabelStredisko, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
      ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    this.add(jStredisko, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jLabeZostatok, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
      ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 20, 1, 10), 0, 0));
    this.add(jZostatok, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    this.add(platby, new GridBagConstraints(0, 3, 4, 1, 1.0, 1.0
      ,GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(6, 0, 0, 0), 0, 0));
    
    // Recomputes only when the count field fires its action event; doSave calls recalc itself, so
    // the sum is right even without that event.
    jPocet.addActionListener(new ActionListener()
    {
    @Override
    public void actionPerformed(ActionEvent e)
      {
      recalc();
      }
    });
    
    jMeno.setReadOnly(true);
    jMeno.setColumns(40);
    jStredisko.setReadOnly(true);
    jZostatok.setReadOnly(true);
    jZostatok.setColumns(12);
    jZostatok.setMinDecimals(2);
    jPocet.setFieldSize('±', 3);
    jPocet.setColumns(4);
    jSuma.setFieldSize('±', 11, 2);
    jSuma.setMinDecimals(2);
    jSuma.setColumns(12);
    
    platby.initialize(KasaShare.config.limitUctenka, false, false);
    platby.setFieldSuma(jSuma);
    
    setCenaJedn();
    setOptimalHeight();
    }
    
  /**
   * With a unit price the sum is derived and made read-only; without one the count row is hidden
   * and the sum is typed.
   */
  private void setCenaJedn()
    {
    cenaJedn = Food.kreditCenaJedn;
    if(cenaJedn.signum() != 0)
      jSuma.setReadOnly(true);
    else
      {
      jLabelPocet.setVisible(false);
      jPocet.setVisible(false);
      }
    }
  
  /**
   * Example: unit price 2.50 and count 4 give 10.00 in jSuma. With a zero price nothing happens,
   * so a typed sum is kept.
   */
  private void recalc()
    {
    if(cenaJedn.signum() != 0)
      {
      int pocet = jPocet.getInteger();
      BigDecimal suma = cenaJedn.multiply(new BigDecimal(pocet));
      
      //zaokruhlim, aby tam bolo 160.30 a nie 160.299
      suma = KasaUtilities.sumaDecimals(suma);
      
      jSuma.setBigDecimal(suma);
      }
    }
  
  
  /**
   * Shared with every fiscal call. Its printed flag makes print() a no-op on repeat, and canExists
   * is turned on for reopened vouchers before printTry consults existsInFiskal.
   */
  private FiskalDocResult docPrinted = new FiskalDocResult();
  
  /**
   * A nonzero cdok marks the voucher as already stored, and the same value switches on dodatocne.
   * In that case the amounts are rebuilt from the voucher and frozen. showCard needs
   * voucher.foodCard to be non-null.
   */
  private void setData(Voucher voucher)
    {
    this.voucher = voucher;
    modified = false;
    saved = voucher.cdok != 0;
    dodatocne = saved;
    
    if(saved)
      {
      setTitle(Voucher.DODATOCNE_OPERATION_NAME);
      resolveCenaJednByVoucher();
      jSuma.setBigDecimal(voucher.suma);
      platby.setUhradaAndPlatbyByVoucher(voucher.suma, voucher);
      afterSaved();
      docPrinted.canExists = true;
      }
    
    showCard();
    setOptimalHeight();
    }
  
  private void resolveCenaJednByVoucher()
    {
    if(cenaJedn.signum() != 0)
      {
      // Derives the count back from the sum, to 4 decimals. For 10.00 at 2.50 the result is
      // 4.0000, so the count is 4. For 10.00 at 3.00 the result is 3.3333, so the count becomes 1
      // and the unit price becomes 10.00, which lets printTryAsVoucher print 1 × 10.00.
      BigDecimal pocet = voucher.suma.divide(Food.kreditCenaJedn, 4, BigDecimal.ROUND_HALF_UP);
      if(KasaUtilities.isInteger(pocet))
        jPocet.setInteger(pocet.intValue());
      else
        {
        jPocet.setInteger(1);
        cenaJedn = voucher.suma;
        }
      }
    }
  
  private void showCard()
    {
    FoodCard card = voucher.foodCard;
    jMeno.setText(card.getOscAndMeno());
    jStredisko.setText(card.getStredisko());
    jZostatok.setBigDecimal(card.zostatok.limitAmountMonth);
    }


  /**
   * Warns only when this session stored the voucher but the flow did not finish; a reopened
   * voucher closes without asking.
   */
  @Override
  public boolean doCancel() throws Exception 
    {
    if(saved && !dodatocne)
      return TngSwing.msgAsk(Nat.x("Doklad bol uložený, ale nebol odoslaný alebo vytlačený. Naozaj si želáte pokračovať bez odoslania alebo vytlačenia?"));
    
    return true;
    }
  
  /**
   * For a new voucher: recompute, reject a zero sum (pointing at the count or the sum depending on
   * the mode), require the storno right for a negative sum, then hand the payments to the voucher.
   * After that, both modes credit, print and export.
   */
  @Override
  public boolean doSave() throws Exception 
    {
    if(!dodatocne)
      {
      recalc();
      BigDecimal suma = jSuma.getBigDecimal();
      if(suma.signum() == 0)
        if(Food.kreditCenaJedn.signum() != 0)
          return TngSwing.msgNovalid(Nat.x("Zadajte počet jednotiek pre dobitie kreditu"), jPocet);
        else
          return TngSwing.msgNovalid(Nat.x("Zadajte sumu"), jSuma);
 
      //## storno
      if(suma.signum() < 0)
        if(!KasaShare.getAccess(Pokladnik.PRAVO_STORNO))
          return false;
      
      if(!platby.setPlatbyToVoucher(voucher, suma))
        return false;
      
      // Outside mode 1 the top-up is printed as cash in/out, which names only one payment (see
      // getPlatbaNazov), so more than one payment is refused.
      if(Food.kreditPredaj != 1)
        if(voucher.platby.size() > 1)
          return TngSwing.msgNovalid(Nat.x("Dobitie kreditu môže mať len jednu platbu"), jSuma);
      
      voucher.typdokladu = 'G';
      voucher.suma = suma;
      
      save();
      }
    
    transact();
    print();
    
    voucher.exportAfterSave();
    
    return true;
    }
  
  
  /**
   * Does nothing once saved is set, so a doSave repeated after crediting or printing failed does
   * not store a second copy.
   */
  private void save() throws Exception
    {
    if(saved)
      return;
    
    voucher.setNewHeaderBeforeSave(KasaShare.connectionLocal);
    voucher.saveAndCommit(KasaShare.connectionLocal);
    
    saved = true;
    afterSaved();
    }
  
  /**
   * Freezes count, sum and payments so they cannot drift from what was stored.
   */
  private void afterSaved()
    {
    jPocet.setReadOnly(true);
    jSuma.setReadOnly(true);
    platby.freezePlatby();
    }
  
  
  /**
   * Retries until printing succeeds or the user declines. The device is unjoined on both paths.
   * Declining returns without saving fiscal data and without setting modified, and no exception is
   * thrown, so doSave still goes on to export.
   */
  private void print() throws Exception
    {
    if(docPrinted.printed)
      return;
    
    if(dodatocne)
      voucher.setBeforePrintDodatocne();
    
    while(true)
      {
      try
        {
        KasaShare.fiskal.join("Food Credit");
        printTry();
        FiskalUtilities.getAndShowFreeMemoryInJoin();
        KasaShare.fiskal.unjoin("Food Credit");
        }
      catch(Throwable e)
        {
        KasaShare.fiskal.unjoin("Food Credit");
        TngSwing.exceptionShow(e);
        if(!TngSwing.msgAsk(Nat.x("Doklad nebol vytlačený. Opakovať?")))
          return;
        
        continue;
        }

      voucher.saveFiscalDataAndCommit(KasaShare.connectionLocal, docPrinted, dodatocne);
      
      modified = true;
      break;
      }
    }
  
  /**
   * Runs through a PanelWorker and skips printing when existsInFiskal reports the document as
   * already present on the device.
   */
  private void printTry() throws Exception
    {
    PanelWorker w = new PanelWorker(Nat.x("tlač dokladu"))
    {
    @Override
    public void compute() throws Exception
      {
      if(!voucher.existsInFiskal(docPrinted))
        {
        if(Food.kreditPredaj != 1)
          printTryAsCashInOut();
        else
          printTryAsVoucher();
        }
      }
    };
    
    w.execute();
    }
  
  /**
   * A positive sum is a cash-in. A negative (storno) sum is a cash-out of its absolute value, so
   * -20.00 is sent as cashOut 20.00.
   */
  private void printTryAsCashInOut() throws Exception
    {
    if(voucher.suma.signum() > 0)
      KasaShare.fiskal.cashIn(KasaShare.config.kasaKod,
                              FiskalUtilities.getFiskalCashier(),
                              createInfo(),
                              voucher.suma,
                              voucher.xx, voucher.cdok, voucher.datum, docPrinted);
    else
      KasaShare.fiskal.cashOut(KasaShare.config.kasaKod,
                               FiskalUtilities.getFiskalCashier(),
                               createInfo(),
                               voucher.suma.negate(),
                               voucher.xx, voucher.cdok, voucher.datum, docPrinted);
    }
  
  private void printTryAsVoucher() throws Exception
    {
    FoodCard card = voucher.foodCard;
    
    // With a unit price the item is count × unit price; otherwise it is 1 × the voucher sum.
    boolean hasPocet = cenaJedn.signum() != 0;
    BigDecimal mnozstvo = hasPocet ? new BigDecimal(jPocet.getInteger()) : BigDecimal.ONE;
    BigDecimal cena = hasPocet ? cenaJedn : voucher.suma;
    
    KasaShare.fiskal.voucherStart(KasaShare.config.kasaKod,
                                  FiskalUtilities.getFiskalCashier(),
                                  "",
                                  voucher.xx, voucher.cdok, voucher.datum);
    
    KasaShare.fiskal.voucherItem(Food.kreditNazov, Nat.x("ks"),
                                 mnozstvo, cena, voucher.suma,
                                 null, Food.kreditSadzbaDph, 'A', true);

    KasaShare.fiskal.voucherInfo(Food.getCardOscOrName(card));
    KasaShare.fiskal.voucherInfo(Food.getTransactionInfo(voucher));
    KasaShare.fiskal.voucherInfo(getNewZostatokInfo(card));
    List<FiskalPay> fiskalPlatby = voucher.createFiskalPays();
    KasaShare.fiskal.voucherEnd(fiskalPlatby, docPrinted);
    }
  
  /**
   * Builds the text block printed with cash in/out: a heading, then the card, the transaction, the
   * new balance and the payment name.
   */
  private String createInfo()
    {
    FoodCard card = voucher.foodCard;
    
    DokladBuilder doklad = new DokladBuilder();
    doklad.initializeWidthByFiskalVoucherInfo();
    doklad.addCenter(Nat.x("KARTA"));
    doklad.addLeft(Food.getCardOscOrName(card));
    doklad.addLeft(Food.getTransactionInfo(voucher));
    doklad.addLeft(getNewZostatokInfo(card));
    doklad.addLeft(Nat.x("Platba") + ": " + getPlatbaNazov());
    return doklad.toString();
    }
  
  private String getNewZostatokInfo(FoodCard card)
    {
    // Passes the sum negated, so a top-up of 10.00 is sent as -10.00.
    BigDecimal append = voucher.suma.negate();
    return card.getNewCerpanieOrZostatokInfo(append);
    }
  
  private String getPlatbaNazov()
    {
    // Falls back to HOTOVOST when getPlatbyCountWithoutPrijate returns 0; otherwise uses the type
    // of the first payment in the list.
    PlatbaDruh p = PlatbaDruh.HOTOVOST;
    int pocet = voucher.getPlatbyCountWithoutPrijate();
    if (pocet > 0)
      p = voucher.platby.get(0).platbaDruh;
    
    return p.nazov;
    }
  
  private void transact() throws Exception
    {
    // modified changes only when Food.doKredit returns true.
    if(Food.doKredit(voucher))
      modified = true;
    }
  

  
//===================== run
  private static boolean isPossible(FoodCard card)
    {
    // Checks in order: a card is present, the card is a debit type, the cashier has the sale
    // right, and the fiscal pre-check for type 'G' passes; the first failure stops the rest.
    if(card == null)
      return TngSwing.msgWarning(Nat.x("Načítajte čipovú kartu na ktorú si želáte dobiť kredit"));
    
    if(!card.isDebet())
      return TngSwing.msgWarning(Nat.x("Typ čipovej karty %1 nie je možné dobiť", card.getTypNazov()));
    
    if(!KasaShare.getAccess(Pokladnik.PRAVO_PREDAJ))
      return false;
    
    if(!FiskalUtilities.checkBeforePrintDoklad('G'))
      return false;
    
    return true;
    }
  
  /**
   * Returns saved, which is true once the voucher is stored even if printing was then declined.
   */
  public static boolean runModalNew(FoodCard card)
    {
    if(!isPossible(card))
      return false;
    
    PanelFoodKredit p = new PanelFoodKredit();
    Voucher voucher = new Voucher();
    voucher.foodCard = card;
    p.setData(voucher);
    TngDlg.runModal(p, 19);
    return p.saved;
    }
  
  /**
   * The voucher must carry a nonzero cdok, otherwise setData treats it as new; the result is
   * modified, not saved.
   */
  public static boolean runModalDodatocne(Voucher voucher)
    {
    if(!isPossible(voucher.foodCard))
      return false;
    
    PanelFoodKredit p = new PanelFoodKredit();
    p.setData(voucher);
    TngDlg.runModal(p, 3);
    return p.modified;
    }
  
  }
