/*
 * Collects new payments of one PlatbaDruh in a modal dialog, either as one typed amount or as a
 * series of scanned barcodes. runModal passes the caller's platbyNew and platbyExists lists to
 * setData, which also loads barcode parameters through loadPlatba. The panel appends to platbyNew
 * directly, so the caller reads the result from that same list. Barcodes arrive through
 * codeReaded; useBarcode validates each one and addSkennedPlatba appends it at once and locks the
 * fields. doSave checks the shown amount and adds a single typed payment only when platbyNew is
 * still empty.
 */
package panels;

import devices.Readers;
import devices.ReadersListener;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.util.List;

import kasa.PlatbaDruh;
import kasa.PlatbaPoddruh;
import kasa.PlatbaPoddruhParams;
import kasa.VoucherPlatba;

import library.Nat;
import library.TngUtilities;

import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngTextField;
import swing.component.TngTextFieldBigDecimal;

//======================================================================================== PanelPlatbaInsert
public class PanelPlatbaInsert extends TngPanel implements ReadersListener
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelLimit = new TngLabel();
  private TngLabel jLabelSuma = new TngLabel();
  private TngLabel jLabelPoznamka = new TngLabel();
  private TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();
  private TngTextField jPoznamka = new TngTextField(30);

  private PlatbaDruh platbaDruh;
  private boolean negative;
  /**
   * Used only for the isBankovaKarta, isStravnyListok and isStravnaKarta kinds.
   */
  private BigDecimal sumaLimit;
  private List<VoucherPlatba> platbyNew; // vsetky dorobene platby
  private List<VoucherPlatba> platbyExists; // vsetky aktualne existujuce platby
  /**
   * Stays null when the kind has no PlatbaPoddruh or resolving its parameters failed; while null,
   * every scanned barcode is refused.
   */
  private PlatbaPoddruhParams params;

  public PanelPlatbaInsert() throws Exception
  {
    jbInit();
  }

  private void jbInit() throws Exception
  {
    setSize(new Dimension(300, 60));
    setLayout(gridBagLayout1);
    jLabelLimit.setText("?");
    jLabelSuma.setText(Nat.x("Suma"));
    jLabelPoznamka.setText(Nat.x("Poznámka"));
    add(jLabelLimit, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));

    add(jLabelSuma, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jSuma, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelPoznamka, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jPoznamka, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    jSuma.setFieldSize('±', 11, 2);
    jSuma.setMinDecimals(2);
    jSuma.setColumns(12);
    jPoznamka.setColumns(30);
    jLabelLimit.changeFontRelative(Font.BOLD, 1.1f);
  }

  //----------------------------------------------------------------------------------- doSave
  @Override
  public boolean doSave() throws Exception
  {
    BigDecimal suma = jSuma.getBigDecimal();
    if (suma.signum() == 0)
    {
      return TngSwing.msgNovalid(Nat.x("Zadajte sumu"), jSuma);
    }
    if (!negative && suma.signum() < 0)
    {
      return TngSwing.msgNovalid(Nat.x("Suma musí byť kladná"), jSuma);
    }
    if (negative && suma.signum() > 0)
    {
      return TngSwing.msgNovalid(Nat.x("Suma musí byť záporná"), jSuma);
    }

    if (platbaDruh.isBankovaKarta() || platbaDruh.isStravnyListok() || platbaDruh.isStravnaKarta())
    {
      // Both sides are taken absolute so one test covers payments and refunds: a limit of 30.00
      // and an amount of 35.00 exceed it whichever sign they carry.
      BigDecimal aZ = sumaLimit.abs();
      BigDecimal aS = suma.abs();
      if (aZ.compareTo(aS) < 0)
      {
        String msg;
        if (negative)
        {
          msg = Nat.x("Suma vrátenia presiahla zostávajúcu sumu vrátenia %1 pre tento druhu platby", TngUtilities.numberToString(sumaLimit));
        }
        else
        {
          msg = Nat.x("Suma platby presiahla zostávajúcu sumu %1 pre tento druhu platby", TngUtilities.numberToString(sumaLimit));
        }
        // Only isBankovaKarta makes the excess a hard stop; the other two kinds warn and continue.
        if (platbaDruh.isBankovaKarta())
        {
          return TngSwing.msgNovalid(msg, jSuma);
        }
        else
        {
          TngSwing.msgWarning(msg);
        }
      }
    }

    // suma
    if (platbyNew.isEmpty()) // (not is set on skenne)
    {
      // Only a typed amount creates a payment here; when platbyNew already holds entries, such as
      // those added by addSkennedPlatba, jSuma just shows their total and nothing more is added.
      VoucherPlatba p = new VoucherPlatba(platbaDruh, suma, jPoznamka.getText().trim());
      platbyNew.add(p);
    }

    // done
    return true;
  }

  // volane z useBarcode()
  private void addSkennedPlatba(VoucherPlatba platba)
  {
    // Entries go into the caller's list as soon as they are scanned, not in doSave.
    platbyNew.add(platba); // zaradim na koniec
    // After the first scan both fields are locked, since jSuma now holds a computed total and
    // jPoznamka a count rather than user input.
    jSuma.setReadOnly(true);
    jPoznamka.setReadOnly(true);
    jPoznamka.setText(Nat.x("Počet: %1", platbyNew.size()));
    // The total is recomputed over the whole list on each scan: after vouchers of 10.00 and 5.00
    // the field shows 15.00 and the note reports a count of 2.
    BigDecimal sum = BigDecimal.ZERO;
    for (VoucherPlatba p : platbyNew)
    {
      sum = sum.add(p.suma);
    }
    jSuma.setBigDecimal(sum);
  }

  //--------------------------------------------------------------- codeReaded
  @Override
  public void codeReaded(Object device, String code, int type)
  {
    if (type == Readers.TYPE_BARCODE)
    {
      // The boolean from useBarcode is ignored; all feedback comes from the messages it shows.
      useBarcode(code);
    }
    else
    {
      Readers.showMsgUnusedCode(code);
    }
  }

  /**
   * Checks run in the order params, uniqueness, mask, value range; the first failure shows a
   * message and stops, and only a barcode passing all of them becomes a payment.
   */
  private boolean useBarcode(String barcode)
  {
    if (params == null)
    {
      return TngSwing.msgWarning(Nat.x("Použitie čiarových kódov pre tento druh platby nie je povolené"));
    }
    try
    {
      String h = checkUnique(barcode);
      if (h != null)
      {
        return TngSwing.msgWarning(h);
      }

      String mask = params.getParamDMask();
      if (!TngUtilities.isEmpty(mask))
      {
        // String.matches needs the whole barcode to match the regular expression; an empty mask
        // skips the check.
        boolean matches = barcode.matches(mask);
        if (!matches)
        {
          return TngSwing.msgWarning(Nat.x("Čiarový kód %1 nie je určený pre tento druh platby", barcode));
        }
      }

      String serial = params.getParamDSerial(barcode);
      String poznamka = null;
      if (!TngUtilities.isEmpty(serial))
      {
        poznamka = Nat.x("Sériové číslo: %1", serial);
      }

      BigDecimal valueMin = params.getParamDValueMin();
      BigDecimal valueMax = params.getParamDValueMax();
      // The amount comes from the barcode through params, not from jSuma.
      BigDecimal suma = params.getParamDValue(barcode);
      String ask = null;
      if (valueMin != null && valueMin.compareTo(suma) > 0)
      {
        ask = Nat.x("Suma %1 je nižšia ako minimálne povolená suma %2 pre tento druh platby",
          TngUtilities.numberToString(suma), TngUtilities.numberToString(valueMin));
      }
      // Runs after the minimum check and would overwrite its message, so if both bounds were
      // crossed only the maximum text is asked.
      if (valueMax != null && valueMax.compareTo(suma) < 0)
      {
        ask = Nat.x("Suma %1 je vyššia ako maximálne povolená suma %2 pre tento druh platby",
          TngUtilities.numberToString(suma), TngUtilities.numberToString(valueMax));
      }
      // An out-of-range amount is not rejected outright: the user may accept it, and declining
      // returns false without adding anything.
      if (ask != null)
      {
        if (!TngSwing.msgAsk(ask + ".\n" + Nat.x("Želáte si napriek tomu použiť platbu s touto sumou?")))
        {
          return false;
        }
      }

      VoucherPlatba p = new VoucherPlatba(platbaDruh, suma, poznamka);
      p.setBarcode(barcode);

      // pridam polozku
      addSkennedPlatba(p);
      return true;
    }
    catch (Exception e)
    {
      // Any exception from params or the regular expression is shown and the barcode is dropped.
      TngSwing.exceptionShow(e);
    }
    return false;
  }

  /**
   * Returns the message for a barcode already used, or null when it is new.
   */
  private String checkUnique(String barcode)
  {
    // najprv skontrolujem vsetky aktualne zoskenovane platby
    for (VoucherPlatba p : platbyNew)
    {
      if (barcode.equals(p.getBarcode()))
      {
        return Nat.x("Čiarový kód %1 ste už naskenovali pred chvíľkou", barcode);
      }
    }

    // potom existujuce platby
    for (VoucherPlatba p : platbyExists)
    {
      // Existing payments of another kind are skipped, so the same barcode may appear under a
      // different PlatbaDruh.
      if (platbaDruh.kod != p.platbaDruh.kod) continue; // iny druh
      if (barcode.equals(p.getBarcode()))
      {
        return Nat.x("Čiarový kód %1 je už použitý v zozname platieb", barcode);
      }
    }
    return null;
  }

  //------------------------------------------------------------------------ poddruhy
  private void loadPlatba()
  {
    // skontrolujem ci ide o podporovany poddruh, ak ano, nacitam si jeho parametre
    try
    {
      // A failure here is shown and leaves params null, which disables scanning instead of
      // aborting setData.
      PlatbaPoddruh platbaPoddruh = PlatbaPoddruh.find(platbaDruh.poddruh);
      if (platbaPoddruh == null)
      {
        return;
      }
      params = platbaPoddruh.resolveParams();
    }
    catch (Exception e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  private void setData(PlatbaDruh platbaDruh, boolean negative, BigDecimal sumaInitial, BigDecimal sumaLimit, List<VoucherPlatba> platbyNew, List<VoucherPlatba> platbyExists)
  {
    this.platbaDruh = platbaDruh;
    this.negative = negative;
    this.sumaLimit = sumaLimit;
    this.platbyNew = platbyNew;
    this.platbyExists = platbyExists;

    // Must run before any barcode arrives, since useBarcode reads params.
    loadPlatba(); // load params

    if (negative)
    {
      setTitle(Nat.x("Vrátenie platby") + " " + platbaDruh.nazov);
    }
    else
    {
      setTitle(platbaDruh.nazov);
    }
    // Only prefills the field; the user may change it until the first scan locks it.
    jSuma.setBigDecimal(sumaInitial); // defaultna suma

    // zostatok
    if (platbaDruh.isBankovaKarta() || platbaDruh.isStravnyListok() || platbaDruh.isStravnaKarta())
    {
      if (negative)
      {
        jLabelLimit.setText(Nat.x("Zostávajúca suma pre vrátenie platby tohto druhu je %1", TngUtilities.numberToString(sumaLimit)));
      }
      else
      {
        jLabelLimit.setText(Nat.x("Zostávajúca suma pre platbu tohto druhu je %1", TngUtilities.numberToString(sumaLimit)));
      }
    }
    else
    {
      jLabelLimit.setVisible(false);
    }
    setOptimalSize();
  }

  //------------------------------------------------------------------------ runModal
  public static boolean runModal(PlatbaDruh platbaDruh, boolean negative, BigDecimal sumaInitial, BigDecimal sumaLimit, List<VoucherPlatba> platbyNew, List<VoucherPlatba> platbyExists)
  {
    try
    {
      PanelPlatbaInsert p = new PanelPlatbaInsert();
      p.setData(platbaDruh, negative, sumaInitial, sumaLimit, platbyNew, platbyExists);
      return TngDlg.runModal(p, 19);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
  }

} //////////////////////////////////////////////////////////////// PanelPlatbaInsert
