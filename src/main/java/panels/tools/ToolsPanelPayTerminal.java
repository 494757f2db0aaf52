/*
 * Lists the payment terminal's operations as two groups of tool buttons. Each button is built from
 * a label, an optional icon file name and an action that calls one PayTerminalUtilities method,
 * and the buttons appear in the order they are added here.
 */
package panels.tools;

import kasa.PayTerminalUtilities;

import library.Nat;

import swing.TngSwing;

/**
 * Card "Terminál": operations of the payment terminal.
 */
public class ToolsPanelPayTerminal extends ToolsPanel
{
  public ToolsPanelPayTerminal()
  {
    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      // Exceptions from building the groups are shown rather than thrown, so the card still exists
      // even if a later tool could not be added.
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception
  {
    addGroup(Nat.x("Platobný terminál"));
    addTool(Nat.x("Test pripojenia autorizačného centra"), null, () -> PayTerminalUtilities.testLinkAC());
    addTool(Nat.x("Test pripojenia služby AVAS"), null, () -> PayTerminalUtilities.testLinkAVAS());
    addTool(Nat.x("Stav poslednej transakcie"), null, () -> PayTerminalUtilities.lastTransaction());
    addTool(Nat.x("Aktualizácia terminálu"), null, () -> PayTerminalUtilities.actualize());

    addGroup(Nat.x("Uzávierky a doklady"));
    addTool(Nat.x("Prehľadová uzávierka"), "icon_print.png", () -> PayTerminalUtilities.reportDX());
    addTool(Nat.x("Denná uzávierka"), "icon_print.png", () -> PayTerminalUtilities.reportDZ());
    addTool(Nat.x("Vrátenie sumy na kartu"), null, () -> PayTerminalUtilities.refundCard());
    addTool(Nat.x("Doklady terminálu"), "open_document.png", () -> PayTerminalUtilities.viewDocuments());
    addTool(Nat.x("Tlač posledného dokladu"), "print.png", () -> PayTerminalUtilities.printLastDocument());
    addTool(Nat.x("Informácie"), null, () -> PayTerminalUtilities.showInfo());
  }
}
