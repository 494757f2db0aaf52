/*
 * Lets the operator pick a food card, either by scanning it on a card reader or by typing a
 * personal number or a card code, and keeps the result for the caller to read through getCard. A
 * scan arrives through codeReaded, which fills the card-code field and then calls dlgOkAction; a
 * typed entry is confirmed the usual way. doSave turns what was entered into a FoodCard. The
 * custom "cancel card" button comes first, then the personal number, then the card code. The two
 * entry fields clear each other as the user types, so normally only one of them holds a value.
 */
package panels.plugin;

import devices.ReadersListener;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import library.Nat;

import panels.TngDlg;
import panels.TngPanel;

import plugin.FoodCard;

import swing.Icons;
import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngTextFieldUpperCase;

public class PanelFoodCard extends TngPanel implements ReadersListener
  {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jInfo = new TngLabel();
  private TngLabel jPicture = new TngLabel();
  private JPanel jPanelOsc = new JPanel();
  private TngLabel jLabel1 = new TngLabel();
  private TngLabel jLabel2 = new TngLabel();
  private TngTextFieldUpperCase jOsc = new TngTextFieldUpperCase(8);
  private TngTextFieldUpperCase jKartaId = new TngTextFieldUpperCase(10);
  private GridBagLayout gridBagLayout2 = new GridBagLayout();
  /**
   * Reset to null at the start of each doSave and left null when a lookup fails. The custom button
   * stores an empty FoodCard instead, so a caller can tell "cancel card" apart from "nothing
   * found".
   */
  private FoodCard card;
  
  public PanelFoodCard()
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
    this.setLayout(gridBagLayout1);
    this.setTitle(Nat.x("Načítanie čipovej karty"));
    jInfo.setText(Nat.x("<HTML>Priložte čipovú kartu<br>k skeneru čipových kariet.<br><br>Ak si želáte čítanie karty<br>prerušiť, stlačte &lt;ESC&gt;</HTML>"));
    jPicture.setIcon(Icons.getIcon("card_read.png"));
    jPanelOsc.setLayout(gridBagLayout2);
    jPanelOsc.setOpaque(false);
    jLabel1.setText(Nat.x("Osobné číslo"));
    jLabel2.setText(Nat.x("Karta"));
    jOsc.addKeyListener(new KeyAdapter()
    {
    @Override
    public void keyTyped(KeyEvent e)
      {
      jOsc_keyTyped(e);
      }
    });
    jKartaId.addKeyListener(new KeyAdapter()
    {
    @Override
    public void keyTyped(KeyEvent e)
      {
      jKarta_keyTyped(e);
      }
    });
    this.add(jInfo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
      , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
    this.add(jPicture, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
      , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanelOsc.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
      , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    jPanelOsc.add(jOsc, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
      , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanelOsc.add(jLabel2, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
      , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 10), 0, 0));
    jPanelOsc.add(jKartaId, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
      , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.add(jPanelOsc, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0
      , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
    // Display widths in columns; they are set separately from the constructor arguments, so the
    // widths can differ from them (10 versus 12 for the card field).
    jOsc.setColumns(8);
    jKartaId.setColumns(12);
    
    setOptimalSize();
    }

  /**
   * The check `>= ' '` ignores control characters such as backspace (8), Enter (10) and ESC (27).
   * Only a printable character typed into the personal-number field wipes the card code, so moving
   * around or editing does not clear the other field.
   */
  private void jOsc_keyTyped(KeyEvent e)
    {
    if(e.getKeyChar() >= ' ')
      jKartaId.empty();
    }
  
  private void jKarta_keyTyped(KeyEvent e)
    {
    if(e.getKeyChar() >= ' ')
      jOsc.empty();
    }
  
  /**
   * Relabels the dialog's custom button only when the top-level ancestor is a TngDlg. It always
   * returns true, so showing the panel is never blocked.
   */
  @Override
  public boolean doBeforeShow() 
    {
    Container parent = this.getTopLevelAncestor();
    if(parent instanceof TngDlg)
      {
      TngDlg d = (TngDlg)parent;
      d.jCustom.setIcon(Icons.getIcon("button_nocard.png"));
      d.jCustom.setText(Nat.x("Zrušiť kartu"));
      }
    return true;
    }


  /**
   * Requires the panel to sit inside a TngDlg, because of the unchecked casts below. When both
   * fields are filled, for example after a scan following typed input, since setText fires no
   * keyTyped, the personal number wins. The method returns false when the lookup finds nothing, so
   * the dialog stays open.
   */
  @Override
  public boolean doSave() throws Exception 
    {
    card = null;
    
    // custom button: cancel card
    if(((TngDlg)this.getTopLevelAncestor()).getSaveAction() == 2)
      {
      ((TngDlg)this.getTopLevelAncestor()).setSaved();
      card = new FoodCard();
      return true;
      }
    
    if(!jOsc.isEmpty())
      {
      card = FoodCard.loadCardByOsc(jOsc.getText(), true);
      return card != null;
      }
    else if(!jKartaId.isEmpty())
      {
      card = FoodCard.loadCardByKartaId(jKartaId.getText());
      return card != null;
      }
    else
      return TngSwing.msgNovalid(Nat.x("Zadajte osobné číslo alebo kód karty"), jOsc);
    }

  /**
   * A code longer than the field's maximum length only produces a warning and changes nothing. For
   * example, with a maximum of 10 a 12-character code is rejected outright, not cut down to 10
   * characters.
   */
  @Override
  public void codeReaded(Object device, String code, int type)
    {
    if(code.length() > jKartaId.getMaxLength())
      TngSwing.msgWarning(Nat.x("Kód karty %1 má viac ako %2 znakov", code, jKartaId.getMaxLength()));
    else
      {
      jKartaId.setText(code);
      this.dlgOkAction();
      }
    }
    
    
  /**
   * Hides or shows the manual-entry row, resizes to fit, then pins the minimum size to that result
   * so the dialog cannot shrink below it.
   */
  public void setData(boolean canManualFind)
    {
    jPanelOsc.setVisible(canManualFind);
    this.setOptimalSize();
    this.setMinimumSize(this.getSize());
    }
  
  public FoodCard getCard()
    {
    return card;
    }
  }
