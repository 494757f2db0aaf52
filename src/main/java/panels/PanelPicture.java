/*
 * Shows a single image in a modal dialog. Each runModal builds a fresh panel through the private
 * constructor, passes a title and image file to setData, then hands the panel to TngDlg.runModal,
 * so these two static methods are the only way to open it. One overload takes a file directly and
 * falls back to the no_image.png icon when it is null. The other looks the file up by tovarKod
 * and, when nothing is found, shows an info message instead of opening the dialog.
 */
package panels;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import kasa.KasaUtilities;

import library.Nat;

import swing.Icons;
import swing.TngSwing;
import swing.component.TngPicture;

//=============================================================================== PanelPicture
public class PanelPicture extends TngPanel
{
  
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngPicture jPicture = new TngPicture();

  //------------------------------------------------------------------------------------- <init>
  private PanelPicture() throws Exception
  {
    jbInit();
  }

  //----------------------------------------------------------------------------------- jbInit
  private void jbInit() throws Exception
  {
    setSize(new Dimension(700, 500));
    setLayout(gridBagLayout1);
    setTitle(Nat.nox("Picture"));
    // Weights of 1.0 with BOTH fill let the picture take the whole panel and resize with it.
    add(jPicture, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }

  //-------------------------------------------------------------------------------------- setData
  private void setData(String title, File file)
  {
    setTitle(title);
    // Only the File overload of runModal can pass null here; the tovarKod overload returns before
    // building the panel.
    if (file == null)
    {
      jPicture.setImage(Icons.getIcon("no_image.png"));
    }
    else
    {
      jPicture.setImage(file);
    }
  }

  //------------------------------------------------------------------------ runModal
  public static void runModal(String title, File file)
  {
    try
    {
      PanelPicture p = new PanelPicture();
      p.setData(title, file);
      TngDlg.runModal(p, TngDlg.FLAG_NEXT);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  //------------------------------------------------------------------------ runModal
  public static void runModal(String tovarKod, String tovarNazov)
  {
    try
    {
      File file = KasaUtilities.findTovarImage(tovarKod);
      if (file == null)
      {
        TngSwing.msgInfo(Nat.x("Pre tovar s kódom %1 nebol nájdený žiaden obrázok", tovarKod));
        return;
      }

      PanelPicture p = new PanelPicture();
      p.setData(tovarNazov, file);
      TngDlg.runModal(p, TngDlg.FLAG_NEXT);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }

} /////////////////////////////////////////////////////////////////////// PanelPicture
