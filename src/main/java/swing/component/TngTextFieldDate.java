package swing.component;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import library.TngUtilities;

/**
 * Pole na dátum dd.MM.yyyy. Šípky hore/dole (a +/-) posunú dátum o deň.
 * setSelectableOnly: dátum sa nedá písať, len posúvať.
 */
public class TngTextFieldDate extends TngTextField
{
  public TngTextFieldDate()
  {
    super(10);
    setColumns(8);
    setHorizontalAlignment(SwingConstants.CENTER);
    bindDay(KeyEvent.VK_UP, +1);
    bindDay(KeyEvent.VK_ADD, +1);
    bindDay(KeyEvent.VK_DOWN, -1);
    bindDay(KeyEvent.VK_SUBTRACT, -1);
  }

  private void bindDay(int key, final int days)
  {
    String name = "tngDay" + key;
    getInputMap().put(KeyStroke.getKeyStroke(key, 0), name);
    getActionMap().put(name, new AbstractAction()
    {
      public void actionPerformed(ActionEvent e) { if (isEnabled()) changeDay(days); }
    });
  }

  /** dátum poľa; null pre prázdne alebo nesprávne pole */
  public Date getDate()
  {
    return TngUtilities.strToDate(getText().trim());
  }

  public void setDate(Date date)
  {
    setText(date == null ? "" : TngUtilities.dateToStr(date));
  }

  public void setSelectableOnly(boolean selectableOnly)
  {
    setEditable(!selectableOnly);
  }

  /** posun o dni (prázdne pole od dnešného dňa) a vyvolanie akcie */
  public void changeDay(int days)
  {
    Date d = getDate();
    if (d == null) d = TngUtilities.dateOnly(new Date());
    setDate(TngUtilities.dateAddDays(d, days));
    postActionEvent();
  }

  @Override
  protected boolean acceptText(String text)
  {
    return text.matches("[0-9.]*");
  }
}
