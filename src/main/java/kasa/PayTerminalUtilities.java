/*
 * Wraps each operation of the shared payment terminal in KasaShare.terminal as a static call for
 * the cashier screens. Most operations first pass through checkTerminal, which warns when no
 * terminal is configured, opens a closed one under a progress worker with user-driven retries, and
 * for money and report operations also runs the fiscal printer check. The terminal call then runs
 * inside a PanelWorkerConsole and fills a TerminalResult, whose success flag becomes the return
 * value. Callers that need authorization details afterwards pass in their own TerminalResult,
 * while the other methods create one locally. resolveRealizeError handles a failed confirmation by
 * cancelling the receipt, reverting a single card payment first when there is one, and then ending
 * the terminal session.
 */
package kasa;

import devices.Fiskal;
import devices.Terminal;
import devices.TerminalResult;

import java.math.BigDecimal;

import library.Nat;
import library.TngUtilities;

import panels.PanelWorker;
import panels.PanelWorkerConsole;
import panels.TngDlg;
import panels.terminal.PanelDocuments;
import panels.terminal.PanelRefundToCardSolo;
import panels.terminal.PanelTopMobile;
import panels.terminal.PanelUnikasaTerminal;

import swing.TngSwing;

public final class PayTerminalUtilities {
    /**
     * Holds only static members, so no instances are made.
     */
    private PayTerminalUtilities() {
    }

    /**
     * Card payment needs only a configured terminal, with no capability query, unlike the meal,
     * cheque and other checks below.
     */
    public static boolean canPayCard() {
        return KasaShare.terminal != null;
    }

    /**
     * Each capability query returns false when no terminal is configured, otherwise the terminal's
     * own answer, so menus can be enabled without opening the device.
     */
    public static boolean canPayMeal() {
        if (KasaShare.terminal == null)
            return false;
        return KasaShare.terminal.canPayMeal();
    }

    public static boolean canPayCheque() {
        if (KasaShare.terminal == null)
            return false;
        return KasaShare.terminal.canPayCheque();
    }

    public static boolean canLastTransaction() {
        if (KasaShare.terminal == null)
            return false;
        return KasaShare.terminal.canLastTransaction();
    }

    public static boolean canActualize() {
        if (KasaShare.terminal == null)
            return false;
        return KasaShare.terminal.canActualize();
    }

    public static boolean canTopMobile() {
        if (KasaShare.terminal == null)
            return false;
        return KasaShare.terminal.canTopMobile();
    }

//----------------------------------------------------------------------------

    public static boolean checkTerminal() {
        return checkTerminal(false);
    }

    public static boolean checkTerminalAndPrinter() {
        return checkTerminal(true);
    }

    /**
     * Steps run in a fixed order: configuration, then opening, then the optional printer check,
     * and the first failing step ends the call with false. With no terminal, the result is
     * whatever msgWarning returns.
     */
    private static boolean checkTerminal(boolean withFiskalPrinter) {
        Terminal terminal = KasaShare.terminal;
        if (terminal == null)
            return TngSwing.msgWarning(Nat.x("Platobný terminál nie je povolený v konfigurácii"));
        if (!terminal.isOpened()) {
            // tryOpenWithWorker reports nothing back, so the open state is read again from the
            // terminal, and false here means the user stopped retrying.
            tryOpenWithWorker(terminal);
            if (!terminal.isOpened())
                return false;
        }
        if (withFiskalPrinter) {
            if (!FiskalUtilities.checkBeforePrintText())
                return false;
        }
        return true;
    }

    /**
     * Runs tryOpen under a PanelWorker progress panel, and an exception from execute is shown
     * instead of being passed to the caller.
     */
    public static void tryOpenWithWorker(Terminal terminal) {
        try {
            PanelWorker w = new PanelWorker(Nat.x("inicializácia platobného terminálu")) {
                public void compute() throws Exception {
                    tryOpen(terminal);
                }
            };
            w.execute();
        } catch (Throwable er) {
            TngSwing.exceptionShow(er);
        }
    }

    /**
     * Loops until the terminal opens or the user declines a retry. The loop condition and the
     * message read KasaShare.terminal, not the parameter, so the terminal passed in must be that
     * shared instance, as checkTerminal passes it.
     */
    public static void tryOpen(Terminal terminal) {
        if ((terminal == null) || terminal.isOpened())
            return;
        do {
            try {
                terminal.open();
            } catch (Throwable e) {
                // A failed open is followed by close before the error is shown, so the next pass
                // starts from a closed terminal.
                terminal.close();
                TngSwing.exceptionShow(e);
            }
        } while (!KasaShare.terminal.isOpened() &&
                TngSwing.msgAsk(Nat.x("Došlo k chybe pri otváraní platobného terminálu %1. Skontrolujte, či je platobný terminál zapnutý a či je správne pripojený. Želáte si zopakovať otvorenie platobného terminálu?", KasaShare.terminal.getName())));
    }

//---------------------------------------------------------------------------

    public static boolean testLinkAC() {
        // The operations from here on follow one pattern: the result object is created before the
        // worker so the anonymous compute() can fill it, and an exception from execute is only
        // shown, leaving the return value to whatever success the terminal call set.
        if (!checkTerminal(false))
            return false;
        final TerminalResult res = new TerminalResult();
        try {
            PanelWorkerConsole w = new PanelWorkerConsole(Nat.x("Test pripojenia autorizačného centra")) {
                public void compute() throws Exception {
                    KasaShare.terminal.testLinkAC(res, this);
                }
            };
            w.execute();
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
        // Only success gets a message here, and a failure returns false without one.
        if (res.success)
            TngSwing.msgInfo(Nat.x("Test pripojenia autorizačného centra prebehol úspešne"));
        return res.success;
    }

    public static boolean testLinkAVAS() {
        if (!checkTerminal(false))
            return false;
        final TerminalResult res = new TerminalResult();
        try {
            PanelWorkerConsole w = new PanelWorkerConsole(Nat.x("Test pripojenia služby AVAS")) {
                public void compute() throws Exception {
                    KasaShare.terminal.testLinkAVAS(res, this);
                }
            };
            w.execute();
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
        if (res.success)
            TngSwing.msgInfo(Nat.x("Test pripojenia služby AVAS prebehol úspešne"));
        return res.success;
    }

    public static void lastTransaction() {
        // On success a non-null info text means the last transaction needs attention, so it is
        // shown as a warning; without info a plain confirmation appears, and a failure shows
        // nothing here.
        if (!checkTerminal(true))
            return;
        final TerminalResult res = new TerminalResult();
        try {
            PanelWorkerConsole w = new PanelWorkerConsole(Nat.x("Stav poslednej transakcie")) {
                public void compute() throws Exception {
                    KasaShare.terminal.lastTransaction(res, this);
                }
            };
            w.execute();
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
        if (!res.success)
            return;
        if (res.info != null)
            TngSwing.msgWarning(res.info);
        else
            TngSwing.msgInfo(Nat.x("Posledná transakcia bola úspešná"));
    }

//---------------------------------------------------------------------------

    public static boolean actualize() {
        if (!checkTerminal(false))
            return false;
        final TerminalResult res = new TerminalResult();
        try {
            PanelWorkerConsole w = new PanelWorkerConsole(Nat.x("Aktualizácia terminálu")) {
                public void compute() throws Exception {
                    KasaShare.terminal.actualize(res, this);
                }
            };
            w.execute();
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
        if (res.success)
            TngSwing.msgInfo(Nat.x("Aktualizácia terminálu prebehla úspešne"));
        return res.success;
    }

//----------------------------------------------------------------------------

    public static boolean reportDX() {
        // Both closing reports also require the fiscal printer check and show no message of their
        // own, only returning success.
        if (!checkTerminal(true))
            return false;
        final TerminalResult res = new TerminalResult();
        try {
            PanelWorkerConsole w = new PanelWorkerConsole(Nat.x("Prehľadová uzávierka terminálu")) {
                public void compute() throws Exception {
                    KasaShare.terminal.reportDX(res, this);
                }
            };
            w.execute();
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
        return res.success;
    }

    public static boolean reportDZ() {
        if (!checkTerminal(true))
            return false;
        final TerminalResult res = new TerminalResult();
        try {
            PanelWorkerConsole w = new PanelWorkerConsole(Nat.x("Denná uzávierka terminálu")) {
                public void compute() throws Exception {
                    KasaShare.terminal.reportDZ(res, this);
                }
            };
            w.execute();
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
        return res.success;
    }

//----------------------------------------------------------------------------

    public static boolean payFromCard(final BigDecimal valueWithCashback, final BigDecimal cashback, final String vs, final TerminalResult res) {
        if (!checkTerminal(true))
            return false;
        try {
            PanelWorkerConsole w = new PanelWorkerConsole(Nat.x("Platba bankovou kartou")) {
                public void compute() throws Exception {
                    KasaShare.terminal.cardPay(valueWithCashback, cashback, vs, res, this);
                }
            };
            w.execute();
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
        return res.success;
    }

    /**
     * Reverts by authorization code and amount and returns only the success flag.
     * zrusDokladAfterRealizeError uses it to undo a card payment.
     */
    public static boolean revertCard(final String autrCode, final BigDecimal suma) {
        if (!checkTerminal(true))
            return false;
        final TerminalResult res = new TerminalResult();
        try {
            PanelWorkerConsole w = new PanelWorkerConsole(Nat.x("Zrušenie transakcie bankovou kartou")) {
                public void compute() throws Exception {
                    KasaShare.terminal.cardRevert(autrCode, suma, res, this);
                }
            };
            w.execute();
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
        return res.success;
    }

    public static boolean refundToCard(final BigDecimal suma, final String vs, final TerminalResult res) {
        if (!checkTerminal(true))
            return false;
        try {
            PanelWorkerConsole w = new PanelWorkerConsole(Nat.x("Vrátenie sumy na bankovú kartu")) {
                public void compute() throws Exception {
                    KasaShare.terminal.cardRefund(suma, vs, res, this);
                }
            };
            w.execute();
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
        return res.success;
    }

    /**
     * Same as refundToCard but without vs, calling cardRefundSolo.
     */
    public static boolean refundToCardSolo(final BigDecimal suma, final TerminalResult res) {
        if (!checkTerminal(true))
            return false;
        try {
            PanelWorkerConsole w = new PanelWorkerConsole(Nat.x("Samostatné vrátenie sumy na bankovú kartu")) {
                public void compute() throws Exception {
                    KasaShare.terminal.cardRefundSolo(suma, res, this);
                }
            };
            w.execute();
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
        return res.success;
    }


//----------------------------------------------------------------------------

    public static boolean payFromMeal(final BigDecimal suma, final TerminalResult res) {
        if (!checkTerminal(true))
            return false;
        try {
            PanelWorkerConsole w = new PanelWorkerConsole(Nat.x("Platba stravnou kartou")) {
                public void compute() throws Exception {
                    KasaShare.terminal.mealPay(suma, res, this);
                }
            };
            w.execute();
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
        return res.success;
    }

    public static boolean revertMeal(final String autrCode, final BigDecimal suma) {
        if (!checkTerminal(true))
            return false;
        final TerminalResult res = new TerminalResult();
        try {
            PanelWorkerConsole w = new PanelWorkerConsole(Nat.x("Zrušenie transakcie stravnou kartou")) {
                public void compute() throws Exception {
                    KasaShare.terminal.mealRevert(autrCode, suma, res, this);
                }
            };
            w.execute();
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
        return res.success;
    }

//----------------------------------------------------------------------------

    public static boolean reserveChegue(final String barcode, final TerminalResult res) {
        if (!checkTerminal(false))
            return false;
        try {
            PanelWorkerConsole w = new PanelWorkerConsole(Nat.x("Úhrada poštovej poukážky")) {
                public void compute() throws Exception {
                    KasaShare.terminal.chegueReserve(barcode, res, this);
                }
            };
            w.execute();
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
        return res.success;
    }

//----------------------------------------------------------------------------

    public static boolean reserveMobile(final String barcode, final TerminalResult res) {
        if (!checkTerminal(false))
            return false;
        try {
            PanelWorkerConsole w = new PanelWorkerConsole(Nat.x("Dobitie mobilu")) {
                public void compute() throws Exception {
                    KasaShare.terminal.mobileReserve(barcode, res, this);
                }
            };
            w.execute();
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
        return res.success;
    }

    public static boolean revertMobile(final String barcode, final String autrCode) {
        if (!checkTerminal(false))
            return false;
        final TerminalResult res = new TerminalResult();
        try {
            PanelWorkerConsole w = new PanelWorkerConsole(Nat.x("Zrušenie dobitia mobilu")) {
                public void compute() throws Exception {
                    KasaShare.terminal.mobileRevert(barcode, autrCode, res, this);
                }
            };
            w.execute();
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
        return res.success;
    }

    public static void topMobile() {
        PanelTopMobile.runModal();
    }

    public static void payCheque() {
        PanelUnikasaTerminal.runModalNew();
    }

    /**
     * The dialog opens only when the panel itself reports that a refund is possible.
     */
    public static void refundCard() {
        PanelRefundToCardSolo p = new PanelRefundToCardSolo();
        if (p.isPossible())
            TngDlg.runModal(p, 19);
    }
//----------------------------------------------------------------------------

    public static boolean needRealize() {
        // False without a terminal, so callers skip confirmation when none is configured.
        if (KasaShare.terminal == null)
            return false;
        return KasaShare.terminal.needRealize();
    }

    public static void endSession() {
        // Both session calls are silent no-ops when no terminal is configured.
        if (KasaShare.terminal != null)
            KasaShare.terminal.endSession();
    }

    public static void abortSession() {
        if (KasaShare.terminal != null)
            KasaShare.terminal.abortSession();
    }

    public static boolean realize() {
        // Unlike the operations above, realize and unrealize skip checkTerminal, so
        // KasaShare.terminal must be set before calling them.
        final TerminalResult res = new TerminalResult();
        try {
            PanelWorkerConsole w = new PanelWorkerConsole(Nat.x("Potvrdenie")) {
                public void compute() throws Exception {
                    KasaShare.terminal.realize(res, this);
                }
            };
            w.execute();
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
        return res.success;
    }

    public static void unrealize() {
        try {
            PanelWorkerConsole w = new PanelWorkerConsole(Nat.x("Zrušenie")) {
                public void compute() throws Exception {
                    KasaShare.terminal.unrealize(this);
                }
            };
            w.execute();
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
    }

    public static void saveDocumentsAvas() {
        try {
            // Errors are shown but not returned, so the caller cannot tell whether saving
            // succeeded.
            KasaShare.terminal.saveDocumentsAvas();
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
    }

    public static void viewDocuments() {
        // Only configuration is checked, and the document panel opens without opening the
        // terminal.
        if (KasaShare.terminal == null) {
            TngSwing.msgWarning(Nat.x("Platobný terminál nie je povolený v konfigurácii"));
            return;
        }
        TngDlg.runModal(new PanelDocuments(), 67);
    }

    public static boolean printLastDocument() {
        if (KasaShare.terminal == null) {
            return TngSwing.msgWarning(Nat.x("Platobný terminál nie je povolený v konfigurácii"));
        }
        String document = null;
        try {
            // A failure to fetch the document is shown and returns false before anything is sent
            // to the printer.
            document = KasaShare.terminal.getDocumentLast();
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
            return false;
        }
        return FiskalUtilities.fiskalPrintText(document, Fiskal.FLAG_FEED_AND_CUT);
    }

    public static void showInfo() {
        // Requires an opened terminal, then shows its info text in a 600 by 600 text window.
        if (!checkTerminal(false))
            return;
        String info = KasaShare.terminal.getInfo();
        TngSwing.textShow(Nat.x("Platobný terminál"), info, 600, 600, false);
    }

//------------------------------------------------------------------------------------


    public static boolean resolveRealizeError(Voucher voucher, String messageCode, String title, String autrCodes) {
        // True means the receipt was cancelled and is marked with flgstav 'E'. False means it
        // stays, a message with the receipt code, amount and authorization codes is saved, and the
        // user is told to have the authorization centre mark the transaction confirmed. The
        // finally block ends the terminal session on every path, exceptions included.
        try {
            if (zrusDokladAfterRealizeError(voucher, title)) {
                voucher.flgstav = 'E';
                return true;
            } else {
                String detail = Nat.x("Došlo k chybe pri potvrdzovaní transakcie, doklad: %1, suma: %2, AC: %3", voucher.cdok, voucher.suma, autrCodes);
                Message.saveAndCommit(messageCode, 2, title, detail, true);
                TngSwing.msgWarning(title + ".\n" + Nat.x("Je potrebné oznámiť autorizačnému centru, aby označili transakciu za potvrdenú."));
                return false;
            }
        } finally {
            endSession();
        }
    }

    /**
     * Counts bank-card payments on the voucher, keeping the last one. With more than one it gives
     * up, since only one card payment can be reverted here. With none it force-cancels the
     * receipt. With one, for example cash plus a card payment, it reverts the card payment by its
     * authorization code and amount, then cancels.
     */
    private static boolean zrusDokladAfterRealizeError(Voucher voucher, String title) {
        int count = 0;
        VoucherPlatba last = null;
        for (int i = 0; i < voucher.platby.size(); i++) {
            VoucherPlatba p = voucher.platby.get(i);
            if (p.platbaDruh.isBankovaKarta()) {
                count++;
                last = p;
            }
        }
        if (count > 1)
            return false;
        if (count == 0) {
            if (!KasaUtilities.zrusDokladForce(voucher))
                return false;
            TngSwing.msgWarning(title + ".\n" + Nat.x("Doklad bol zrušený."));
            return true;
        }
        // A failed revert returns false before the receipt is touched, so the receipt and the
        // payment stay consistent.
        if (!revertCard(last.getAutrCode(), last.suma))
            return false;
        if (!KasaUtilities.zrusDokladForce(voucher)) {
            // The payment is already reversed, so true is returned and the user is told to cancel
            // or delete the receipt by hand.
            TngUtilities.errorLog(Nat.x("Doklad %1 nebol zrušený ale storno platby prebehlo", voucher.xx));
            TngSwing.msgError(title + ". " + Nat.x("Automatické zrušenie dokladu nebolo úspešné, ale storno platby prebehlo. Je potrebné doklad ručne zrušiť alebo zmazať."));
            return true;
        }
        TngSwing.msgWarning(title + ".\n" + Nat.x("Doklad bol zrušený, platba bankovou kartou bola stornovaná."));
        return true;
    }
}
