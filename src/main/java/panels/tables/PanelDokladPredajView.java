/*
 * Shows one stored sales document as a dialog panel: a header panel plus a table of its item rows,
 * read from the local connection by joining document rows with the goods table. setData takes the
 * voucher, resets the result flags, shows or hides the per-document buttons and filters the table
 * to that voucher's key. Every toolbar handler reads the voucher field, so setData has to run
 * before any button is used. Storno, cancel and deferred printing report back through isUpdated,
 * isInserted and getInsertedXx. Storno and cancel close the dialog on success; a deferred print
 * leaves it open and refreshes the header.
 */
package panels.tables;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingConstants;

import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Pokladnik;
import kasa.PrintDodaciList;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.VoucherSaver;

import library.Nat;
import library.TngColumn;
import library.TngColumnSql;
import library.TngUtilities;

import panels.PanelDocuments;
import panels.PanelPoznamkaPolozka;
import panels.PanelUlozPredaj;
import panels.buttons.ToolsButtonDefault;
import panels.plugin.PanelFoodUloz;
import panels.terminal.PanelTopMobileUloz;

import plugin.Czech;
import plugin.Food;

import swing.Icons;
import swing.TngSwing;
import swing.table.TngTableModelSql;
import swing.table.TngTableRow;
import swing.table.TngVisualizer;
import swing.table.TngVisualizerCena;
import swing.table.TngVisualizerDate;
import swing.table.TngVisualizerMnozstvo;
import swing.table.TngVisualizerPercent;

public class PanelDokladPredajView extends PanelTableSelect {
  private ToolsButtonDefault jCopyOrDodatocne = new ToolsButtonDefault();
  private ToolsButtonDefault jPrintDodaciList = new ToolsButtonDefault();
  private ToolsButtonDefault jZrusOrStorno = new ToolsButtonDefault();
  private ToolsButtonDefault jEet = new ToolsButtonDefault();
  private ToolsButtonDefault jDocuments = new ToolsButtonDefault();
  private ToolsButtonDefault jPrintKupony = new ToolsButtonDefault();

  private PanelDokladHeader panelHeader = new PanelDokladHeader();

  /**
   * Positions of the columns in the array built by tableInitialize; tableRowValues reads row
   * values by the same indices, so both must keep this order. IDX_COUNT sizes the array.
   */
  private static final int IDX_XN = 0;
  private static final int IDX_KOD = 1;
  private static final int IDX_NAZOV = 2;
  private static final int IDX_MN = 3;
  private static final int IDX_MJ = 4;
  private static final int IDX_CENA = 5;
  private static final int IDX_SUMA = 6;
  private static final int IDX_ZLAVA = 7;
  private static final int IDX_CENSKUP = 8;
  private static final int IDX_AKCIA = 9;
  private static final int IDX_CENNIK = 10;
  private static final int IDX_CENA_T = 11;
  private static final int IDX_ZL_TYP = 12;
  private static final int IDX_ZL_T = 13;
  private static final int IDX_ZL_TA = 14;
  private static final int IDX_ZL_TS = 15;
  private static final int IDX_ZL_TZ = 16;
  private static final int IDX_SADZBA = 17;
  private static final int IDX_FLG_DPH = 18;
  private static final int IDX_VYRCISLO = 19;
  private static final int IDX_ZARUKA = 20;
  private static final int IDX_POZNAMKA = 21;
  private static final int IDX_PREDAVAC = 22;
  private static final int IDX_TOVSKUP = 23;
  private static final int IDX_DOTACIA = 24;
  private static final int IDX_ZMAZANY = 25;
  private static final int IDX_BLOK = 26;
  private static final int IDX_COUNT = 27;

  /**
   * Set only by setData; the button handlers all act on this object.
   */
  private Voucher voucher;
  /**
   * Becomes true after a successful cancel or deferred print; setData resets it to false.
   */
  private boolean updated;
  /**
   * Key of the storno voucher saved by stornoDoklad; it stays null until a storno succeeds, which
   * is what isInserted tests.
   */
  private String insertedXx;

  public PanelDokladPredajView() {
    super(false, false);
    try {
      // If setup throws, the error is shown and the panel is still built, possibly with some
      // buttons not wired.
      jbInit();
    }
    catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception {
    setTitle(Nat.x("Doklad"));
    setFilterVisible(false);

    jPrintDodaciList.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jPrintDodaciList_actionPerformed();
      }
    });
    jPrintDodaciList.setHitKey(KeyEvent.VK_F3);
    jPrintDodaciList.setIcon(Icons.getIcon("print.png"));
    jPrintDodaciList.setHorizontalAlignment(SwingConstants.CENTER);
    addQuickComponent(null, jPrintDodaciList);

    jCopyOrDodatocne.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jCopyOrDodatocne_actionPerformed();
      }
    });
    jCopyOrDodatocne.setHitKey(KeyEvent.VK_F4);
    jCopyOrDodatocne.setIcon(Icons.getIcon("fiscal.png"));
    jCopyOrDodatocne.setHorizontalAlignment(SwingConstants.CENTER);
    addQuickComponent(null, jCopyOrDodatocne);

    jEet.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Czech.showEetInfo(voucher);
      }
    });
    jEet.setHitKey(KeyEvent.VK_F5);
    jEet.setIcon(Icons.getIcon("etrzby.png"));
    jEet.setHorizontalAlignment(SwingConstants.CENTER);
    addQuickComponent(null, jEet);

    jDocuments.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jDocuments_actionPerformed();
      }
    });
    jDocuments.setHitKey(KeyEvent.VK_F6);
    jDocuments.setIcon(Icons.getIcon("documents.png"));
    jDocuments.setHorizontalAlignment(SwingConstants.CENTER);
    addQuickComponent(null, jDocuments);

    jPrintKupony.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jPrintKupony_actionPerformed();
      }
    });
    jPrintKupony.setHitKey(KeyEvent.VK_F9);
    jPrintKupony.setIcon(Icons.getIcon("poukazka.png"));
    jPrintKupony.setHorizontalAlignment(SwingConstants.CENTER);
    addQuickComponent(null, jPrintKupony);

    jZrusOrStorno.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        deletePressed();
      }
    });
    jZrusOrStorno.setHitKey(KeyEvent.VK_F8);
    jZrusOrStorno.setIcon(Icons.getIcon("delete.png"));
    jZrusOrStorno.setHorizontalAlignment(SwingConstants.CENTER);
    addQuickComponent(null, jZrusOrStorno);

    // Decided once when the panel is built, unlike the Documents, Coupons and EET buttons, which
    // setData re-evaluates for each voucher.
    jPrintDodaciList.setVisible(PrintDodaciList.canPrint());

    addInfoComponent(panelHeader);
  }

  public void tableInitialize() {
    super.tableInitialize();
    TngTableModelSql tm = getTable().getTableModel();
    tm.setConnection(KasaShare.connectionLocal);

    final TngColumn[] c = new TngColumn[IDX_COUNT];
    c[IDX_XN] = new TngColumnSql(Nat.x("#"), "R.xn", new TngVisualizer(4));
    c[IDX_KOD] = new TngColumnSql(Nat.x("Kód"), "R.kod");
    // Uses the name stored on the row when present and falls back to the goods name otherwise.
    c[IDX_NAZOV] = new TngColumnSql(Nat.x("Názov"), "NVL(R.znazov,T.nazov)");
    c[IDX_MN] = new TngColumnSql(Nat.x("Množstvo"), "R.mn", new TngVisualizerMnozstvo());
    c[IDX_MJ] = new TngColumnSql(Nat.x("Mj"), "T.mj");
    c[IDX_CENA] = new TngColumnSql(Nat.x("Cena"), "R.cena", new TngVisualizerCena());
    c[IDX_SUMA] = new TngColumnSql(Nat.x("Spolu"), "R.suma", new TngVisualizerCena());
    c[IDX_ZLAVA] = new TngColumnSql(Nat.x("Zľava"), "R.zlava", new TngVisualizerPercent());
    c[IDX_CENSKUP] = new TngColumnSql(Nat.x("Censkup"), "R.censkup");
    c[IDX_AKCIA] = new TngColumnSql(Nat.x("Akcia"), "R.akcia");
    c[IDX_CENNIK] = new TngColumnSql(Nat.x("Cenník"), "R.cennik", new TngVisualizerCena());
    c[IDX_CENA_T] = new TngColumnSql(Nat.x("J.cena"), "R.cena_t", new TngVisualizerCena());
    c[IDX_ZL_TYP] = new TngColumnSql(Nat.x("Zľ.typ"), "R.zl_typ", new TngVisualizer(0));
    c[IDX_ZL_T] = new TngColumnSql(Nat.x("Zľ.tov."), "R.zl_t", new TngVisualizerPercent());
    c[IDX_ZL_TA] = new TngColumnSql(Nat.x("Zľ.akcia"), "R.zl_ta", new TngVisualizerPercent());
    c[IDX_ZL_TS] = new TngColumnSql(Nat.x("Zľ.skup."), "R.zl_ts", new TngVisualizerPercent());
    c[IDX_ZL_TZ] = new TngColumnSql(Nat.x("Zľ.zár."), "R.zl_tz", new TngVisualizerPercent());
    c[IDX_SADZBA] = new TngColumnSql(Nat.x("Dph"), "R.sadzba_dph", new TngVisualizerPercent());
    c[IDX_FLG_DPH] = new TngColumnSql(Nat.x("Režim Dph"), "R.flg_dph", new TngVisualizer(0));
    c[IDX_VYRCISLO] = new TngColumnSql(Nat.x("Sériové číslo"), "R.vyr_cislo");
    c[IDX_ZARUKA] = new TngColumnSql(Nat.x("Záruka"), "R.zaruka", new TngVisualizerDate());
    c[IDX_POZNAMKA] = new TngColumnSql(Nat.x("Poznámka"), "R.poznamka");
    c[IDX_PREDAVAC] = new TngColumnSql(Nat.x("Predavač"), "R.predavac");
    c[IDX_TOVSKUP] = new TngColumnSql(Nat.x("Tovskup"), "T.druh");
    c[IDX_DOTACIA] = new TngColumnSql(Nat.x("Dotácia"), "R.dotacia", new TngVisualizer(0));
    c[IDX_ZMAZANY] = new TngColumnSql(Nat.x("Zrušený"), "R.zmazany", new TngVisualizer(0));
    // Hidden system column loaded only so tableRowValues can pass the BLOK value to the row
    // colouring.
    c[IDX_BLOK] = new TngColumnSql(Nat.nox("BLOK"), "R.blok").setHiddenSys();

    // These columns are hidden unless the matching feature is on: Food for the subsidy column, an
    // fkeys permission for serial number, warranty and seller, and a config switch for the VAT
    // mode.
    if (!Food.isEnabled()) c[IDX_DOTACIA].setHiddenSys();
    if (!KasaShare.fkeys.isAllowed(11)) c[IDX_VYRCISLO].setHiddenSys();
    if (!KasaShare.fkeys.isAllowed(12)) c[IDX_ZARUKA].setHiddenSys();
    if (!KasaShare.fkeys.isAllowed(23)) c[IDX_PREDAVAC].setHiddenSys();
    if (!KasaShare.config.povolitZmenitFlgDph) c[IDX_FLG_DPH].setHiddenSys();

    tm.setColumns(c);
    tm.setSqlTables("pckasadokr R,tovary T");
    // The (+) outer join keeps rows whose code has no goods record; their T columns are null, and
    // the name then comes from R.znazov only.
    tm.setSqlFilterJoin("R.kod=T.xx(+)");
    tm.setSqlOrder("R.xn");
  }

  // farba riadku podla stavu polozky
  protected void tableRowValues(TngTableRow r) {
    // The row colour comes from the cancelled flag, code, BLOK value, discount type and quantity
    // of the row.
    r.foregroundColor = VoucherItem.getRowColor(r.values[IDX_ZMAZANY], r.values[IDX_KOD], r.values[IDX_BLOK], r.values[IDX_ZL_TYP], r.values[IDX_MN]);
  }

  private void jPrintDodaciList_actionPerformed() {
    if (voucher.zmazany) {
      TngSwing.msgWarning(Nat.x("Doklad je zrušený. Nie je možné vytlačiť dodací list."));
      return;
    }

    KasaUtilities.printDodaciList(voucher, 1);
  }

  protected void deletePressed() {
    // F8 does two things: for flgstav 'F', which stornoDokladCheck treats as a document not yet
    // printed, it cancels the document; otherwise it issues a storno document.
    if (voucher.flgstav == 'F') {
      zrusDoklad();
    }
    else {
      stornoDoklad();
    }
  }

  // storno dokladu
  private void stornoDoklad() {
    // A failed or abandoned storno keeps the dialog open; on success insertedXx is already set
    // when the dialog closes.
    if (!stornoDoklad(voucher)) return;
    // storno uspesne - zavri dialog
    dlgCancelAction();
  }

  // storno vybraneho dokladu. Vrati true, ak je storno uspesne.
  private boolean stornoDoklad(Voucher voucher) {
    if (!stornoDokladCheck()) return false;

    Voucher voucherStorno = null;
    try {
      // The storno is built on a new Voucher loaded by the same key, so the note and storno() act
      // on that object and not on the displayed voucher.
      voucherStorno = new Voucher();
      voucherStorno.load(KasaShare.connectionLocal, voucher.xx);
      if (!resolveStornoNotice(voucherStorno))
        return false;
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return false;
    }
    voucherStorno.storno();

    // A storno needing Food payment is saved through the Food dialog, which is told whether the
    // original type is 'J'. Any other storno goes to VoucherSaver, which is told whether the
    // original has an invoice. In both branches insertedXx is set only after the save returns
    // true.
    if (Food.needFoodPlatba(voucherStorno)) {
      if (!PanelFoodUloz.runModalNew(voucherStorno, voucher.typdokladu == 'J')) return false;
      insertedXx = voucherStorno.xx;
    }
    else {
      if (!VoucherSaver.saveStornoVoucher(voucherStorno, voucher.faktura != null)) return false;
      insertedXx = voucherStorno.xx;
    }

    return true;
  }

  /**
   * The checks run from cheap to interactive: cancelled, not yet printed ('F'), type 'K', then the
   * confirmation, and only after that the storno access right.
   */
  private boolean stornoDokladCheck() {
    if (voucher.zmazany) {
      TngSwing.msgWarning(Nat.x("Doklad je zrušený. Nie je možné vystaviť storno doklad."));
      return false;
    }
    if (voucher.flgstav == 'F') {
      TngSwing.msgWarning(Nat.x("Doklad ešte nebol vytlačený. Nie je možné vystaviť storno doklad."));
      return false;
    }
    if (voucher.typdokladu == 'K') {
      TngSwing.msgWarning(Nat.x("Doklad dobitia mobilov nie je možné stornovať"));
      return false;
    }

    // pyta sa, ci naozaj chce storno
    if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte vystaviť storno doklad?"))) return false;

    // check pravo na storno
    if (!KasaShare.getAccess(Pokladnik.PRAVO_STORNO)) return false;

    return true;
  }

  // ak je ponastavena povinna poznamka pri storne, otvori dialogu na zadanie dovodu a 
  // pripise danu poznamku k dokladu. Vrati false v pripade, ze uzivatel zrusil storno.
  private boolean resolveStornoNotice(Voucher voucher) {
    // When the config does not require a reason, the storno goes ahead without asking.
    if (!KasaShare.config.povinnaPoznamkaPriStorne) return true;

    // The AtomicReference carries the entered text out of the modal dialog.
    AtomicReference<String> refPoznamka = new AtomicReference<>();
    if (!PanelPoznamkaPolozka.runModal(Nat.x("Dôvod stornovania dokladu"), Nat.x("Zadajte dôvod stornovania dokladu"), refPoznamka)) return false;
    // The same reason overwrites the note of every item. A voucher with no items gets no note but
    // still returns true.
    for (int i = 0; i < voucher.count(); i++) {
      VoucherItem vi = voucher.get(i);
      vi.poznamka = refPoznamka.get();
    }
    return true;
  }

  // zrusenie dokladu
  private void zrusDoklad() {
    // If the cancel fails or is declined, the dialog stays open and updated keeps its value.
    if (!KasaUtilities.zrusDoklad(voucher)) return;
    updated = true;
    // doklad vymazany - zavri dialog
    dlgCancelAction();
  }

  private void jCopyOrDodatocne_actionPerformed() {
    // F4 does two things, like F8: an unprinted ('F') document gets its deferred print, and a
    // printed one gets a copy.
    if (voucher.flgstav == 'F') {
      dodatocnyDoklad();
    }
    else {
      copyDoklad();
    }
  }

  // tlac kopiu dokladu
  private void copyDoklad() {
    // check zruseny doklad
    if (voucher.zmazany) {
      TngSwing.msgWarning(Nat.x("Doklad je zrušený, nie je možné vytlačiť kópiu tohto dokladu"));
      return;
    }

    // The copy is chosen by document type. 'B' reprints the invoice if there is one, else the
    // delivery note. 'J' and 'K' print non-fiscal copies. 'I' reprints the invoice. Any other type
    // goes to the fiscal copy only if needFiscal() is true, otherwise a warning is shown.
    if (voucher.typdokladu == 'B') {
      if (voucher.faktura != null)
        KasaUtilities.printFaktura(voucher, 1);
      else
        KasaUtilities.printDodaciList(voucher, 1);
    }
    else if (voucher.typdokladu == 'J') {
      Food.printNonFiscal(voucher, 1);
    }
    else if (voucher.typdokladu == 'K') {
      PanelTopMobileUloz.printNonFiscal(voucher);
    }
    else if (voucher.typdokladu == 'I') {
      KasaUtilities.printFaktura(voucher, 1);
    }
    else if (voucher.needFiscal()) {
      // The second argument is true for a negative total, for example a suma of -12.50 gives
      // signum -1 and so true.
      FiskalUtilities.copyAnyDocument(voucher.typdokladu,
          voucher.suma.signum() < 0,
          voucher.uzavd,
          voucher.dandoklad,
          voucher.datum,
          voucher.xx);
    }
    else {
      TngSwing.msgWarning(Nat.x("Nie je možné vytlačiť kópiu tohto dokladu"));
    }
  }

  // tlac dodatocneho dokladu
  private void dodatocnyDoklad() {
    // check zruseny doklad
    if (voucher.zmazany) {
      TngSwing.msgWarning(Nat.x("Doklad je zrušený. Nie je možné dodatočne vytlačiť doklad."));
      return;
    }

    if (!voucher.needFiscal()) {
      TngSwing.msgWarning(Nat.x("Pre tento typ dokladu nie je možná dodatočná tlač dokladu"));
      return;
    }

    // check pre FOOD platbu - musi byt transakcia
    if (voucher.foodCard != null && voucher.kartatrans == null) {
      TngSwing.msgWarning(Nat.x("Nebola vykonaná transakcia FOOD predaja. Nie je možná dodatočná tlač dokladu."));
      return;
    }

    // check, ci je doklad z rovnakeho obdobia RRRRMM
    SimpleDateFormat fmtRRRRMM = new SimpleDateFormat("yyyyMM");
    String currentRRRRMM = TngUtilities.dateTimeToStr(new Date(), fmtRRRRMM);
    String dokladRRRRMM = TngUtilities.dateTimeToStr(voucher.datum, fmtRRRRMM);
    if (!currentRRRRMM.equals(dokladRRRRMM)) // ked je rovnake YYYYmm tak moze tlacit
    {
      if (!TngSwing.msgAsk(Nat.x("Doklad bol vytvorený v inom mesiaci ako je aktuálny mesiac. Naozaj si želáte dodatočne vytlačiť doklad?")))
        return;
    }

    // The sales access right is checked only after all warnings and the month confirmation have
    // passed.
    if (!KasaShare.getAccess(Pokladnik.PRAVO_PREDAJ)) return;

    // tlac dodatocneho dokladu
    if (!printDodatocne()) return;

    // Runs only after a successful print; the header is then redrawn from the same voucher object.
    updated = true;
    panelHeader.refreshHeader(voucher);
  }

  private boolean printDodatocne() {
    // The Food payment dialog handles vouchers that need a Food payment; all others go to the
    // standard save dialog.
    if (Food.needFoodPlatba(voucher)) {
      return PanelFoodUloz.runModalDodatocne(voucher);
    }
    else {
      return PanelUlozPredaj.runModalDodatocne(voucher);
    }
  }

  private void jPrintKupony_actionPerformed() {
    voucher.printKupony();
  }

  private void jDocuments_actionPerformed() {
    PanelDocuments.runModal(voucher);
  }

  /**
   * Read by the caller after the dialog closes, to decide whether the displayed document changed.
   */
  public boolean isUpdated() {
    return updated;
  }

  /**
   * True only after a storno voucher has been saved for the current data.
   */
  public boolean isInserted() {
    return insertedXx != null;
  }

  public String getInsertedXx() {
    return insertedXx;
  }

  /**
   * Resetting both flags here means the results reported to the caller describe only actions taken
   * on this voucher.
   */
  public void setData(Voucher voucher) {
    this.voucher = voucher;
    updated = false;
    insertedXx = null;

    panelHeader.refreshHeader(voucher);
    // zobrazi button dokumenty, ak je to mozne
    jDocuments.setVisible(PanelDocuments.isPossible());
    // zobrazi tlacitko na tlac kuponu
    jPrintKupony.setVisible(voucher.existsKuponForPrint());
    // zobrazi tlacidlo ak je zapnuty eet alebo existuje EET transakcia
    jEet.setVisible(Czech.isEet() || voucher.pkp != null);

    TngTableModelSql tm = getTable().getTableModel();
    // The table shows only item rows whose R.xh equals the voucher's key.
    tm.setSqlFilterMain("R.xh='" + voucher.xx + "'");
  }

}
