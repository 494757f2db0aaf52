/*
 * Fills a fixed column of five left-aligned labels with the program title, version, build, licence
 * text and licence lock, and keeps the two licence lines current. The constructor builds the
 * layout through jbInit. refreshLicence reads the shared licence from KasaShare once during
 * construction and again each time the card becomes visible, so a licence changed elsewhere
 * appears the next time the card is opened.
 */
package panels.tools;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.SwingConstants;

import kasa.AppInfo;
import kasa.KasaShare;
import kasa.Licence;

import library.Nat;

import swing.TngSwing;
import swing.component.TngLabel;

/**
 * Card "Pomoc": name, version and build of the program and the state of its licence.
 */
public class ToolsPanelOPrograme extends ToolsPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jNazov = new TngLabel();
  private TngLabel jVerzia = new TngLabel();
  private TngLabel jBuild = new TngLabel();
  private TngLabel jLicencia = new TngLabel();
  private TngLabel jZamok = new TngLabel();

  public ToolsPanelOPrograme()
  {
    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      // A failure while building is shown to the user instead of thrown, so the card is still
      // created even if only some of its labels were set.
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception
  {
    setLayout(gridBagLayout1);
    setOpaque(false);
    jNazov.setText(AppInfo.APPLICATION_TITLE);
    jNazov.changeFontAbsolute(Font.BOLD, 28);
    jVerzia.setText(Nat.x("Verzia %1", AppInfo.VERSION));
    jVerzia.changeFontAbsolute(Font.BOLD, 16);
    jBuild.setText(Nat.x("Zostavenie %1", AppInfo.BUILD));
    jLicencia.changeFontAbsolute(Font.BOLD, 14);
    for (TngLabel l : new TngLabel[] {jNazov, jVerzia, jBuild, jLicencia, jZamok})
      l.setHorizontalAlignment(SwingConstants.LEFT);
    // Every row sits in column 0 with a left inset of 40 pixels; the larger top and bottom insets
    // set the title, version and build apart from the licence lines.
    add(jNazov, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(40, 40, 10, 0), 0, 0));
    add(jVerzia, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 40, 4, 0), 0, 0));
    add(jBuild, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 40, 20, 0), 0, 0));
    add(jLicencia, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 40, 4, 0), 0, 0));
    // Only this last row has a vertical weight of 1.0, so it takes the spare height and, anchored
    // north-west, keeps the whole block at the top left.
    add(jZamok, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 40, 0, 0), 0, 0));
    // the licence may change in the settings: its state is read whenever the card is shown
    addComponentListener(new ComponentAdapter()
    {
      public void componentShown(ComponentEvent e)
      {
        refreshLicence();
      }
    });
    refreshLicence();
  }

  private void refreshLicence()
  {
    jLicencia.setText(KasaShare.licence.getInfo());
    // An error state paints the licence text red; otherwise it is dark green (red 0, green 128,
    // blue 0).
    jLicencia.setForeground(KasaShare.licence.isError() ? Color.RED : new Color(0x00, 0x80, 0x00));
    jZamok.setText(Nat.x("Zámok licencie: %1", Licence.getLock()));
  }
}
