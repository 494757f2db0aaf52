/*
 * Shows the stock levels of one product code as a read-only grid of labelled numbers inside a
 * scrolling dialog. The static runModal checks the code, its category and the till's connection
 * mode, then builds a panel whose setData loads the "StavyZasob" sub-parameters into a ZasobyInfo,
 * fills the grid and sizes the panel before the dialog opens. The dialog's custom button becomes a
 * settings button. When its save action comes back as 2, doSave opens the configuration dialog; on
 * success the current dialog is cancelled and a fresh one is built, so the new settings take
 * effect.
 */
package panels;

import design.Design;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import kasa.KasaConfig;
import kasa.KasaShare;
import kasa.Stavy;
import kasa.ZasobyInfo;

import library.Nat;
import library.TngParams;

import swing.Icons;
import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngScrollPane;
import swing.component.TngTextFieldBigDecimal;

public class PanelZasobyInfo extends TngPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private JPanel panel = new JPanel();
  private GridBagLayout gridBagLayout2 = new GridBagLayout();
  private TngScrollPane scrollPane = new TngScrollPane();
  private TngLabel jLabelKodNazov = new TngLabel();
  /**
   * Kept so config can rebuild an identical panel for the same product after the settings change.
   */
  private String kod;
  private String nazov;
  /**
   * The same object is passed to the configuration dialog, which saves its changes into it before
   * this panel is rebuilt from it.
   */
  private TngParams params;
  private ZasobyInfo zasobyInfo;

  /**
   * Private: instances come only from runModal and config, and both call setData before the dialog
   * opens.
   */
  private PanelZasobyInfo() throws Exception
  {
    jbInit();
  }

  private void jbInit() throws Exception
  {
    setTitle(Nat.x("Stavy zásob"));
    setSize(new Dimension(165, 82));
    setLayout(gridBagLayout1);
    panel.setLayout(gridBagLayout2);
    panel.setOpaque(false);

    scrollPane.getViewport().add(panel, null);

    add(jLabelKodNazov, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 8, 0), 0, 0));
    add(scrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
        ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    jLabelKodNazov.setHorizontalAlignment(SwingConstants.CENTER);
    jLabelKodNazov.changeFontAbsolute(Font.BOLD,18);
  }

  @Override
  public boolean doBeforeShow()
  {
    // Only when hosted in a TngDlg is the dialog's custom button turned into a settings button.
    Container parent = getTopLevelAncestor();
    if (parent instanceof TngDlg)
    {
      TngDlg d = (TngDlg)parent;
      d.jCustom.setIcon(Icons.getIcon("button_settings.png"));
      d.jCustom.setText(Nat.x("Nastaviť"));
    }
    return true;
  }

  @Override
  public void doAfterShow()
  {
    Container parent = getTopLevelAncestor();
    if (parent instanceof TngDlg)
    {
      ((TngDlg)parent).setButtonFocus();
    }
  }


  @Override
  public boolean doSave() throws Exception
  {
    // The cast assumes the panel sits in a TngDlg; returning false in every case means this dialog
    // never saves anything of its own.
    if (((TngDlg)getTopLevelAncestor()).getSaveAction() == 2)
      config();
    return false;
  }

  private void setData(String kod, String nazov) throws Exception
  {
    this.kod = kod;
    this.nazov = nazov;
    this.params = KasaShare.getSubParams("StavyZasob");
    zasobyInfo = new ZasobyInfo();
    zasobyInfo.loadFromParams(params);
    jLabelKodNazov.setText(kod + " - " + nazov);
    showValues();
    setOptimumSize();
  }

  /**
   * Caps the preferred size at the screen size minus margins, adding room for any scrollbar that
   * the cap will bring in.
   */
  private void setOptimumSize()
  {
    int maxWidth = Design.width - 100;
    int maxHeight = Design.height - 180;
    Dimension d = getPreferredSize();
    // Example: if Design.width is 1024, maxWidth is 924; a preferred width of 1000 shrinks to 924,
    // and the height grows by the horizontal scrollbar's height so that the last row is not
    // hidden.
    if (d.width > maxWidth)
    {
      d.width = maxWidth;
      int grow = scrollPane.getHorizontalScrollBar().getPreferredSize().height;
      d.height += grow;
    }
    if (d.height > maxHeight)
    {
      d.height = maxHeight;
      int grow = scrollPane.getVerticalScrollBar().getPreferredSize().width;
      // The vertical scrollbar's width is added only while the total stays within maxWidth, so the
      // width limit is never exceeded.
      if (d.width + grow <= maxWidth)
        d.width += grow;
    }
    setSize(d);
  }

  private void showValues() throws Exception
  {
    // Clears any earlier rows so that a repeated call does not duplicate them.
    panel.removeAll();
    List<ZasobyInfo.Item> items = zasobyInfo.loadVisibleValues(kod);
    // One flag for all rows keeps the columns aligned: with decimals every field shows at least 3
    // decimals in 10 columns, otherwise 0 decimals in 8 columns.
    boolean decimals = zasobyInfo.hasAnyDecimals(items);
    for (int i=0; i < items.size(); i++)
    {
      ZasobyInfo.Item item = items.get(i);
      // label
      TngLabel jLabel = new TngLabel();
      jLabel.setText(item.label);
      // value
      TngTextFieldBigDecimal jValue = new TngTextFieldBigDecimal();
      jValue.setMinDecimals(decimals ? 3 : 0);
      jValue.setColumns(decimals ? 10 : 8);
      jValue.setReadOnly(true);
      jValue.setBigDecimal(item.value);
      // The null check runs first because signum cannot be called on a missing value; zero or
      // negative stock is drawn in the warning colour.
      if ((item.value != null) && (item.value.signum() <= 0))
        jValue.setForeground(Design.COLOR_WARNING);
      // add
      panel.add(jLabel, new GridBagConstraints(0, i, 1, 1, 1.0, 0.0
          ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 14, 0, 8), 0, 0));
      panel.add(jValue, new GridBagConstraints(1, i, 1, 1, 0.0, 0.0
          ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 14), 0, 0));
    }
  }

  private void config() throws Exception
  {
    if (PanelZasobyInfoConfig.runModal(params))
    {
      // The open stock dialog is cancelled before a new panel re-reads the saved parameters and
      // takes its place.
      dlgCancelAction();
      PanelZasobyInfo p = new PanelZasobyInfo();
      p.setData(kod, nazov);
      TngDlg.runModal(p, 12);
    }
  }

  static public void runModal(String kod, String nazov, char kategoria)
  {
    try
    {
      // A null or empty code exits silently; the ignored-category and no-central-database cases
      // tell the user why before they return.
      if (kod == null || kod.length() == 0)
        return;
      if (Stavy.isIgnored(kod, kategoria))
      {
        TngSwing.msgInfo(Nat.x("Pre tovar s kódom %1 kategórie '%2' sa stav zásob nesleduje", kod, kategoria));
        return;
      }
      if (KasaShare.config.kasaMode == KasaConfig.KASA_MODE_BEZ_CENTRALY)
      {
        TngSwing.msgWarning(Nat.x("Pokladnica nemá nastavené pripojenie k centrálnej databáze"));
        return;
      }
      PanelZasobyInfo p = new PanelZasobyInfo();
      p.setData(kod, nazov);
      TngDlg.runModal(p, 12);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }
}
