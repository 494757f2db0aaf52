/*
 * Editor for the function-key layout, shown as a grid of three-line buttons where each button
 * stands for one key position. setData loads an Fkeys model from params and draws the buttons;
 * clicking a button opens a dialog for that position, swapping two grid positions swaps them in
 * the model, and the default button resets the model. All edits stay in the fk object until doSave
 * writes it back to params, and the static apply loads the saved params into the shared
 * KasaShare.fkeys.
 */
package panels.config;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import kasa.Fkey;
import kasa.Fkeys;
import kasa.KasaShare;

import library.Nat;
import library.TngParams;
import library.TngUtilities;

import panels.TngDlg;
import panels.TngPanel;
import panels.buttons.ToolsButton3Lines;
import panels.buttons.ToolsButtonDefault;
import panels.tools.PanelToolsMatrixGridEdit;

import swing.TngSwing;

public class PanelConfigFkeys extends TngPanel implements ActionListener
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private GridBagLayout gridBagLayout2 = new GridBagLayout();
  private JPanel jPanelSpace = new JPanel();
  private ToolsButtonDefault btnDefault = new ToolsButtonDefault();
  /**
   * The swap override swaps the entries in fk and then redraws every button, so the order lives in
   * the model and the buttons only mirror it.
   */
  private PanelToolsMatrixGridEdit jPanelButtons = new PanelToolsMatrixGridEdit(3, 14, 3, 0, 2)
  {
    protected void swap(int sourceIndex, int targetIndex)
    {
      fk.swap(sourceIndex, targetIndex);
      refreshButtons();
    }
  };
  private TngParams params;
  /**
   * Created anew in setData; every handler below assumes setData has already run.
   */
  private Fkeys fk;

  public PanelConfigFkeys()
  {
    try
    {
      jbInit();
    }
    catch(Exception e)
    {
      TngSwing.exceptionShow(e); //NOI18N
    }
  }

  private void jbInit() throws Exception
  {
    setLayout(gridBagLayout1);
    jPanelSpace.setLayout(gridBagLayout2);
    jPanelSpace.setOpaque(false);

    btnDefault.setText(Nat.x("Predvolené"));
    // Ctrl+Delete triggers the same reset as clicking the button.
    btnDefault.setHitKey(KeyEvent.VK_DELETE, KeyEvent.CTRL_MASK);
    btnDefault.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        btnDefault_actionPerformed();
      }
    });

    add(jPanelButtons, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    add(btnDefault, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 32, 0, 0), 0, 13));
    // Shares grid cell (1,0) with btnDefault and takes the spare width and height, which keeps the
    // grid and button at the top left.
    add(jPanelSpace, new GridBagConstraints(1, 0, 1, 2, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // This panel receives clicks from all grid buttons; actionPerformed relies on the action
    // commands that refreshButtons sets.
    jPanelButtons.setActionListener(this);
  }

  public void actionPerformed(ActionEvent e)
  {
    // The action command holds the button index as text, for example "5" gives index 5; text that
    // is not a number gives -1 and raises the exception.
    int btnIndex = TngUtilities.strToInt(e.getActionCommand(), -1);
    if( btnIndex < 0 )
      throw new IllegalArgumentException("Unknown ActionCommand: "+e.getActionCommand()+""); //NOI18N

    PanelConfigFkey p = new PanelConfigFkey();
    p.setData(fk, btnIndex);
    // The dialog gets the fk model and the index; after OK every button is redrawn, after cancel
    // nothing is.
    if( !TngDlg.runModal(p, 3) )
      return; // cancel

    refreshButtons();
  }

  private void btnDefault_actionPerformed()
  {
    if( !TngSwing.msgAsk(Nat.x("Naozaj si želáte nastaviť predvolenú konfiguráciu funkčných klávesov?")) )
      return;

    // Resets only the model held in memory; the params stay unchanged until doSave.
    fk.setDefault();
    refreshButtons();
  }

  private void refreshButtons()
  {
    for(int i=0; i < jPanelButtons.count(); i++)
    {
      ToolsButton3Lines btn = jPanelButtons.getButton(i);
      // Each button gets its own index as its action command before it is redrawn, which
      // actionPerformed then parses.
      btn.setActionCommand(Integer.toString(i));
      refreshButton(i);
    }
  }

  private void refreshButton(int btnIndex)
  {
    ToolsButton3Lines btn = jPanelButtons.getButton(btnIndex);
    Fkey fkey = fk.findByButton(btnIndex);
    // A position with no key gets a blank button with no label, no hotkey text and a null
    // background.
    if( fkey == null )
    {
      btn.setText("");
      btn.setHitKeyText("");
      btn.setBackground(null);
    }
    else
    {
      btn.setText(fkey.label);
      btn.setHitKeyText(fkey.getHitkeyText());
      btn.setBackground(fkey.getColor());
    }
  }

  public void setData(TngParams params)
  {
    this.params = params;
    fk = new Fkeys();
    fk.loadFromParams(params); // nacita konfiguraciu
    refreshButtons();
  }

  public boolean doSave() throws Exception
  {
    // Writes the edited model into params; saving is never refused, so it always returns true.
    fk.saveToParams(params); // ulozi konfiguraciu
    return true;
  }

  /**
   * Loads the params into the shared KasaShare.fkeys, separate from this panel's fk, so saved
   * settings take effect elsewhere.
   */
  public static void apply(TngParams params)
  {
    KasaShare.fkeys.loadFromParams(params);
  }
}
